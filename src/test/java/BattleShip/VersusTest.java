package BattleShip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 2: a game against the CPU to its end, with the hand-over screen between turns (job 15), the
// CPU shooting back (job 13) and the result, then the menu again (job 19).
public class VersusTest {
	@Test
	public void gameAgainstTheCpuToTheEnd() throws Exception {
		GameHost.toPlacement(1, 1);
		final MainPRG game = GameHost.game;
		assertEquals("CPU", game.players[1].name);
		GameHost.placeFleet();
		GameHost.startBattle();
		final int[][] cpu = game.players[1].grid;
		final int[][] mine = game.players[0].grid;
		boolean handedOver = false;
		while (game.players[1].ships > 0) {
			GameHost.waitForShooter(0);
			int shots = 2 * game.players[0].ships;
			for (int x = 0; x < 15 & shots > 0; x++)
				for (int y = 0; y < 15 & shots > 0; y++)
					if (cpu[x][y] >= 2 & cpu[x][y] <= 5) {
						SalvoTest.fireAt(game, x, y);
						shots--;
					}
			GameHost.waitFor("the hand-over or the result", new GameHost.Condition() {
				public boolean holds() {
					return GameHost.waitsIn("showTurnBanner") | GameHost.waitsIn("showMessageLoop") & game.players[1].ships == 0;
				}
			});
			handedOver |= GameHost.waitsIn("showTurnBanner");
		}
		assertTrue(handedOver);
		assertTrue(PlacementTest.cells(mine, 1) + PlacementTest.cells(mine, 20) + PlacementTest.cells(mine, 30) + PlacementTest.cells(mine, 40) + PlacementTest.cells(mine, 50) > 0);
		GameHost.waitFor("the result", new GameHost.Condition() {
			public boolean holds() {
				return GameHost.waitsIn("showMessageLoop");
			}
		});
		GameHost.press(GameHost.FIRE);
		GameHost.waitForTitle();
	}
}
