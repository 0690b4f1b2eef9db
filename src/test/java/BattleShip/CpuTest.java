package BattleShip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The CPU opponent's rules, run on the game's own state while it waits in the title menu.
public class CpuTest {
	// After a hit the CPU's next shot goes next to it, along the ship.
	@Test
	public void huntsAroundAHit() throws Exception {
		MainPRG game = GameHost.start();
		game.clearGrid(0);
		int[][] grid = game.players[0].grid;
		// The cell at 5,5 is the hit to follow; ship 3 lies beside it at 6,5 and 7,5.
		grid[5][5] = 30;
		grid[6][5] = 3;
		grid[7][5] = 3;
		game.players[0].shipCellsLeft[1] = 2;
		game.players[0].longestShip = 5;
		game.currentPlayer = 1;
		game.activePlayer = 0;
		game.difficulty = 1;
		game.initGameState();
		game.collectHitCells();
		assertEquals(1, game.cellCount);
		game.takeShot();
		// A shot adds 99 to a cell: ship cell 3 becomes 102, water 0 becomes 99.
		assertEquals(102, grid[6][5]);
		// Turns handed back, so the game waiting in the title menu is left as it was.
		game.currentPlayer = 0;
		game.activePlayer = 1;
	}

	// A hit whose two axes both end in misses (its ship sunk since the list was made, or a
	// neighbour of another ship): the CPU gives the target up and shoots elsewhere.
	@Test(timeout = 10000)
	public void givesUpATargetBlockedOnBothAxes() throws Exception {
		MainPRG game = GameHost.start();
		game.clearGrid(0);
		int[][] grid = game.players[0].grid;
		grid[5][5] = 30;
		grid[6][5] = 20;
		// All four neighbours are misses and 6,5 holds 20, so neither axis can be followed.
		grid[4][5] = grid[7][5] = grid[5][4] = grid[5][6] = 1;
		game.players[0].shipCellsLeft[0] = 1;
		game.players[0].shipCellsLeft[1] = 2;
		game.currentPlayer = 1;
		game.activePlayer = 0;
		game.initGameState();
		game.collectHitCells();
		game.takeShot();
		// No cell was shot before, so exactly one cell of 99 or more proves one shot was taken
		// elsewhere.
		int shots = 0;
		for (int x = 0; x < 15; x++)
			for (int y = 0; y < 15; y++)
				shots += grid[x][y] >= 99 ? 1 : 0;
		assertEquals(1, shots);
		game.currentPlayer = 0;
		game.activePlayer = 1;
	}

	// With no hit to follow, the CPU's shot from a random cell already shot at searches on to
	// the one cell left free.
	@Test(timeout = 10000)
	public void findsTheLastFreeCell() throws Exception {
		MainPRG game = GameHost.start();
		int[][] grid = game.players[0].grid;
		for (int x = 0; x < 15; x++)
			for (int y = 0; y < 15; y++)
				grid[x][y] = 100;
		// Every other cell reads as already shot (100); 0,5 is the only free one.
		grid[0][5] = 0;
		game.currentPlayer = 1;
		game.activePlayer = 0;
		game.initGameState();
		// An empty hit list forces the random shot.
		game.cellCount = 0;
		game.takeShot();
		assertEquals(99, grid[0][5]);
		// The grid is shared with later tests in this JVM.
		game.clearGrid(0);
		game.currentPlayer = 0;
		game.activePlayer = 1;
	}

	// Hard never loosens the search around a hit; easy sometimes does.
	@Test
	public void easyLoosensTheSearchAndHardDoesNot() throws Exception {
		MainPRG game = GameHost.start();
		game.aiMoveIndex = 0;
		game.difficulty = 1;
		// Hard (1) must keep the mark in all 100 tries; easy (0) must clear it in at least one.
		for (int i = 0; i < 100; i++) {
			game.cellMarked[0] = true;
			game.loosenSearch();
			assertTrue(game.cellMarked[0]);
		}
		game.difficulty = 0;
		boolean loosened = false;
		for (int i = 0; i < 100; i++) {
			game.cellMarked[0] = true;
			game.loosenSearch();
			loosened |= !game.cellMarked[0];
		}
		assertTrue(loosened);
	}
}
