package BattleShip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A salvo of two shots a ship left, undoing a shot with 7, then hits, misses and a sunk
// ship shown on the board; a held arrow keeps moving the cursor; the CPU's salvo after it.
public class SalvoTest {
	static int[] find(int[][] grid, int value) {
		for (int x = 0; x < grid.length; x++)
			for (int y = 0; y < grid[x].length; y++)
				if (grid[x][y] == value)
					return new int[] {x, y};
		return null;
	}

	@Test
	public void salvoHitsMissesSinksAndUndoes() throws Exception {
		final MainPRG game = GameHost.versusBattle(1);
		int x = game.cursorX;
		GameHost.hold(GameHost.RIGHT, 450);
		assertTrue(game.cursorX >= x + 2);
		int[][] target = game.players[1].grid;
		int[] water = find(target, 0);
		GameHost.fireAt(water[0], water[1]);
		assertEquals(99, target[water[0]][water[1]]);
		assertEquals(1, game.players[0].shotCount);
		GameHost.press(55);
		assertEquals(0, target[water[0]][water[1]]);
		assertEquals(0, game.players[0].shotCount);
		int[] two = find(target, 2);
		int[] other = target[two[0] + 1][two[1]] == 2 ? new int[] {two[0] + 1, two[1]} : new int[] {two[0], two[1] + 1};
		GameHost.fireAt(two[0], two[1]);
		GameHost.fireAt(other[0], other[1]);
		for (int shot = 2; shot < 8; shot++) {
			int[] cell = find(target, 0);
			GameHost.fireAt(cell[0], cell[1]);
		}
		assertEquals(8, game.players[0].shotCount);
		final int[][] board = target;
		final int[] second = other;
		GameHost.waitFor("the salvo to be shown", new GameHost.Condition() {
			public boolean holds() {
				return game.players[1].ships == 3 & board[second[0]][second[1]] == 20 & PlacementTest.cells(board, 1) == 6;
			}
		});
		assertEquals(-20, target[two[0]][two[1]]);
		assertEquals(20, target[other[0]][other[1]]);
		assertEquals(6, PlacementTest.cells(target, 1));
		// The CPU's salvo: two shots a ship it has left, and none more while the turn passes.
		GameHost.waitForShooter(0);
		int shots = 0;
		for (int[] column : game.players[0].grid)
			for (int cell : column)
				shots += cell != 0 & (cell < 2 | cell > 5) ? 1 : 0;
		assertEquals(2 * game.players[1].ships, shots);
		assertEquals(0, game.players[1].shotCount);
	}
}
