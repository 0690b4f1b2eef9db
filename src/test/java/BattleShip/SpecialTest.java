package BattleShip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 12: the special weapon of 1602's first captain: 7 starts the aim at the cursor, the arrows
// move it, fire sends the storm, and the nine cells of the plus are struck and shown.
public class SpecialTest {
	@Test
	public void stormStrikesThePlusAroundTheAim() throws Exception {
		final MainPRG game = GameHost.versusBattle();
		assertEquals(1, game.players[0].weaponType);
		assertTrue(game.players[0].bonusAvailable);
		int specials = game.players[0].specialCount;
		game.cursorX = 6;
		game.cursorY = 6;
		GameHost.press(55);
		assertTrue(game.players[0].firing);
		GameHost.press(GameHost.RIGHT);
		assertEquals(7, game.cellCol2);
		final int x = game.cellCol2, y = game.cellRow2;
		GameHost.press(GameHost.FIRE);
		assertTrue(game.players[0].placing);
		final int[][] cpu = game.players[1].grid;
		GameHost.waitFor("the storm to end", new GameHost.Condition() {
			public boolean holds() {
				return !game.players[0].placing;
			}
		});
		assertEquals(specials - 1, game.players[0].specialCount);
		int[][] plus = {{0, 0}, {-1, 0}, {-2, 0}, {1, 0}, {2, 0}, {0, -1}, {0, -2}, {0, 1}, {0, 2}};
		for (int i = 0; i < plus.length; i++) {
			int cell = cpu[x + plus[i][0]][y + plus[i][1]];
			assertTrue("cell " + i + " is " + cell, cell == 1 | cell >= 20 & cell <= 50 | cell <= -20);
		}
	}
}
