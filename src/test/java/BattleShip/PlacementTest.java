package BattleShip;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Placing ships by hand; the CPU's fleet placed for it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlacementTest {
	static int cells(int[][] grid, int value) {
		int count = 0;
		for (int x = 0; x < grid.length; x++)
			for (int y = 0; y < grid[x].length; y++)
				if (grid[x][y] == value)
					count++;
		return count;
	}

	@Test
	public void fleetPlacedByHandMovesRotatesIsRefusedAndTakenBack() throws Exception {
		GameHost.toPlacement(1, 1, 1);
		MainPRG game = GameHost.game;
		if (game.boardReady)
			GameHost.press(GameHost.FIRE);
		// Held 250 ms, the ship moves more than one step left, ending at column 4 to 6.
		GameHost.hold(GameHost.LEFT, 250);
		Thread.sleep(200);
		int x = game.shipX[0];
		assertEquals(true, x < 7 && x >= 4);
		// Key 55 is 7, which turns the ship along x.
		GameHost.press(55);
		assertEquals(game.dirAlongX, game.shipDirs[0]);
		GameHost.press(GameHost.FIRE);
		int[][] grid = game.players[0].grid;
		// Ship 0 is 5 long, so its cells hold 5 from x to x + 4 on row 8.
		for (int i = 0; i < 5; i++)
			assertEquals(5, grid[x + i][8]);
		assertEquals(1, game.shipIndex);
		// The next ship starts over the first one: refused.
		game.shipX[1] = x;
		// Put where it would cross ship 0.
		game.shipY[1] = 6;
		GameHost.press(GameHost.FIRE);
		assertEquals(1, game.shipIndex);
		// Ship 1's cells hold 4; none are written when it is refused.
		assertEquals(0, cells(grid, 4));
		// Moved off it, it is placed; back takes it away again.
		game.shipX[1] = 0;
		game.shipY[1] = 0;
		GameHost.press(GameHost.FIRE);
		assertEquals(4, cells(grid, 4));
		GameHost.press(GameHost.BACK);
		// BACK removes only the last ship; ship 0's five cells stay.
		assertEquals(0, cells(grid, 4));
		assertEquals(5, cells(grid, 5));
	}

	@Test
	public void placedFleetStartsTheBattleWithTheCpuFleet() throws Exception {
		// Runs after the first test by name order, on its placement with ship 1 taken back.
		final MainPRG game = GameHost.game;
		game.shipX[1] = 0;
		game.shipY[1] = 0;
		GameHost.press(GameHost.FIRE);
		// The placement board is drawn 16 pixels above boardY: the ship's image (one colour) lies
		// on its top cell there.
		final int[] colour = new int[1];
		// Pixel 2,2 of the ship's image for its direction, taken as its one colour.
		game.canvas.images[game.shipSpriteBase + 4 + 10 * game.shipDirs[1]].getRGB(colour, 0, 1, 2, 2, 1, 1);
		GameHost.waitFor("the ship's image on its top cell", new GameHost.Condition() {
			public boolean holds() {
				for (int x = game.boardX; x < game.boardX + game.cellWidth; x++)
					if (GameHost.pixel(x, game.boardY - 16 + game.cellHeight / 2) == (colour[0] & 0xffffff))
						return true;
				return false;
			}
		});
		game.shipX[2] = 12;
		game.shipY[2] = 0;
		GameHost.press(GameHost.FIRE);
		game.shipX[3] = 14;
		game.shipY[3] = 10;
		GameHost.press(GameHost.FIRE);
		// Step 5 follows the fourth ship.
		assertEquals(5, game.placementStep);
		GameHost.startBattle();
		int[][] cpu = game.players[1].grid;
		// The CPU's fleet is placed when the battle starts: a ship of length n holds n cells of
		// value n.
		for (int length = 2; length <= 5; length++)
			assertEquals(length, cells(cpu, length));
	}
}
