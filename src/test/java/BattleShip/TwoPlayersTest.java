/*
 * Drives one two-player game held in GameHost.game: the first test, run first by name order,
 * places both fleets and plays a turn each, and the second continues that same game to the end and
 * back to the title. Each key press is followed by a waitFor poll until the game waits in the
 * expected screen method.
 */
package BattleShip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Two players on one phone: two names, a fleet each, and the hand-over screen that waits
// for 0 between the placements and between the turns; for two players, the winner's
// result, the hand-over, the loser's result and the title menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwoPlayersTest {
	@Test
	public void a_twoPlayersPlaceAndTakeTurns() throws Exception {
		GameHost.toPlacement(1, 2, 1);
		final MainPRG game = GameHost.game;
		assertEquals("Player 1", game.players[0].name);
		assertEquals("Player 2", game.players[1].name);
		GameHost.placeFleet();
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("the hand-over", new GameHost.Condition() {
			public boolean holds() {
				return GameHost.waitsIn("showHandOverScreen");
			}
		});
		// Key code 48 is the 0 key, which the hand-over screen waits for.
		GameHost.press(48);
		GameHost.waitFor("the second placement", new GameHost.Condition() {
			public boolean holds() {
				return game.placementStep == 1 & !game.placementDone;
			}
		});
		Thread.sleep(300);
		GameHost.placeFleet();
		// The 15 by 15 grid has 225 cells; with 211 still 0, the second fleet covers 14.
		assertEquals(14, 225 - PlacementTest.cells(game.players[1].grid, 0));
		GameHost.startBattle();
		GameHost.waitForShooter(0);
		// Eight shots, rows 0 to 7 of column 14, make up the salvo before the turn banner.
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

	@Test
	public void b_sinkingTheLastShipEndsTheGameForBoth() throws Exception {
		final MainPRG game = GameHost.game;
		// Turns alternate from player 0 until the second player has no ships left.
		for (int player = 1; game.players[1].ships > 0; player = 1 - player)
			GameHost.fireSalvo(player, player == 0);
		// The winner, player 0, is still the current player when the last ship sinks.
		assertEquals(0, game.currentPlayer);
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("the hand-over", new GameHost.Condition() {
			public boolean holds() {
				return GameHost.waitsIn("showHandOverScreen");
			}
		});
		GameHost.press(48);
		GameHost.waitFor("the loser's result", new GameHost.Condition() {
			public boolean holds() {
				return GameHost.waitsIn("showMessageLoop") & game.currentPlayer == 1;
			}
		});
		GameHost.press(GameHost.FIRE);
		GameHost.waitForTitle();
	}
}
