package BattleShip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The special weapons: 7 starts the aim at the cursor, the arrows move it, fire sends
// the attack, and the cells it covers are struck and shown.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpecialTest {
	static boolean shown(int cell) {
		return cell == 1 | cell >= 20 & cell <= 50 | cell <= -20;
	}

	static void waitForTheEnd(final MainPRG game) throws Exception {
		GameHost.waitFor("the attack to end", new GameHost.Condition() {
			public boolean holds() {
				return !game.players[0].specialRunning;
			}
		});
	}

	// The submarine of 1602 (weapon 3): its torpedo runs ten cells from the board's edge.
	@Test
	public void b_torpedoStrikesTheLineFromTheEdge() throws Exception {
		final MainPRG game = GameHost.game;
		GameHost.waitForShooter(0);
		game.players[0].weaponType = 3;
		game.cursorX = 2;
		game.cursorY = 7;
		GameHost.press(55);
		assertTrue(game.players[0].aimingSpecial);
		assertEquals(0, game.aimCol);
		GameHost.press(GameHost.FIRE);
		GameHost.press(GameHost.FIRE);
		assertTrue(game.players[0].specialRunning);
		final int y = game.aimRow;
		waitForTheEnd(game);
		for (int x = 0; x < 10; x++)
			assertTrue("cell " + x + " is " + game.players[1].grid[x][y], shown(game.players[1].grid[x][y]));
	}

	// The storm of 1602 (weapon 1) strikes the plus around the aim.
	@Test
	public void a_stormStrikesThePlusAroundTheAim() throws Exception {
		final MainPRG game = GameHost.versusBattle(1);
		assertEquals(1, game.players[0].weaponType);
		assertTrue(game.players[0].bonusAvailable);
		int specials = game.players[0].specialCount;
		game.cursorX = 6;
		game.cursorY = 6;
		GameHost.press(55);
		assertTrue(game.players[0].aimingSpecial);
		GameHost.press(GameHost.RIGHT);
		assertEquals(7, game.aimCol);
		final int x = game.aimCol, y = game.aimRow;
		GameHost.press(GameHost.FIRE);
		assertTrue(game.players[0].specialRunning);
		final int[][] cpu = game.players[1].grid;
		waitForTheEnd(game);
		assertEquals(specials - 1, game.players[0].specialCount);
		int[][] plus = {{0, 0}, {-1, 0}, {-2, 0}, {1, 0}, {2, 0}, {0, -1}, {0, -2}, {0, 1}, {0, 2}};
		for (int i = 0; i < plus.length; i++) {
			int cell = cpu[x + plus[i][0]][y + plus[i][1]];
			assertTrue("cell " + i + " is " + cell, shown(cell));
		}
	}

	// The bomber of 1602 (weapon 2), aimed upwards: the centre and two cells each side of it,
	// and the row above at one and three cells each side.
	@Test
	public void c_bomberStrikesItsSevenCells() throws Exception {
		final MainPRG game = GameHost.game;
		GameHost.waitForShooter(0);
		game.players[0].weaponType = 2;
		game.players[0].bonusAvailable = true;
		game.cursorX = 10;
		game.cursorY = 11;
		GameHost.press(55);
		GameHost.press(GameHost.FIRE);
		GameHost.press(GameHost.FIRE);
		assertTrue(game.players[0].specialRunning);
		assertEquals(1, game.direction);
		final int x = game.aimCol, y = game.aimRow;
		waitForTheEnd(game);
		int[][] cells = {{0, 0}, {-2, 0}, {2, 0}, {-3, -1}, {-1, -1}, {1, -1}, {3, -1}};
		for (int i = 0; i < cells.length; i++) {
			int cell = game.players[1].grid[x + cells[i][0]][y + cells[i][1]];
			assertTrue("cell " + i + " is " + cell, shown(cell));
		}
	}
}
