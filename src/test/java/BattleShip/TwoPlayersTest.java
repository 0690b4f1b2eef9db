package BattleShip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 3: two players on one phone: two names, a fleet each, and the hand-over screen that waits
// for 0 between the placements and between the turns.
public class TwoPlayersTest {
	@Test
	public void twoPlayersPlaceAndTakeTurns() throws Exception {
		GameHost.toPlacement(1, 2);
		final MainPRG game = GameHost.game;
		assertEquals("Player 1", game.players[0].name);
		assertEquals("Player 2", game.players[1].name);
		GameHost.placeFleet();
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("the hand-over", new GameHost.Condition() {
			public boolean holds() {
				return GameHost.waitsIn("playIntroAnimation");
			}
		});
		GameHost.press(48);
		GameHost.waitFor("the second placement", new GameHost.Condition() {
			public boolean holds() {
				return game.placementStep == 1 & !game.placementDone;
			}
		});
		Thread.sleep(300);
		GameHost.placeFleet();
		assertEquals(14, 225 - PlacementTest.cells(game.players[1].grid, 0));
		GameHost.startBattle();
		GameHost.waitForShooter(0);
		for (int shot = 0; shot < 8; shot++)
			GameHost.fireAt(14, shot);
		GameHost.waitFor("the turn banner", new GameHost.Condition() {
			public boolean holds() {
				return GameHost.waitsIn("showTurnBanner");
			}
		});
		GameHost.press(48);
		GameHost.waitForShooter(1);
		GameHost.fireAt(0, 0);
		assertTrue(game.players[0].grid[0][0] >= 99);
	}
}
