package BattleShip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// In 1942 and 2323, each era's own animation of the three special weapons runs to its end
// and strikes every cell of the weapon's pattern.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpecialEraTest {
	static int shown(int[][] grid) {
		int cells = 0;
		for (int x = 0; x < 15; x++)
			for (int y = 0; y < 15; y++)
				cells += SpecialTest.shown(grid[x][y]) ? 1 : 0;
		return cells;
	}

	// A versus battle in the era, then the storm, the bomber and the torpedo in turn.
	static void strikeAllThree(int era) throws Exception {
		final MainPRG game = GameHost.versusBattle(era);
		int[][] aims = {{3, 3}, {10, 12}, {6, 6}};
		int[] cells = {9, 7, 10};
		for (int weapon = 1; weapon <= 3; weapon++) {
			GameHost.waitForShooter(0);
			game.players[0].weaponType = weapon;
			game.players[0].bonusAvailable = true;
			int before = shown(game.players[1].grid);
			game.cursorX = aims[weapon - 1][0];
			game.cursorY = aims[weapon - 1][1];
			GameHost.press(55);
			GameHost.press(GameHost.FIRE);
			if (weapon > 1)
				GameHost.press(GameHost.FIRE);
			SpecialTest.waitForTheEnd(game);
			assertEquals("weapon " + weapon, before + cells[weapon - 1], shown(game.players[1].grid));
		}
		GameHost.waitForShooter(0);
		GameHost.press(35);
		GameHost.press(GameHost.OK);
	}

	@Test
	public void a_1942() throws Exception {
		strikeAllThree(2);
	}

	@Test
	public void b_2323() throws Exception {
		strikeAllThree(3);
	}

	// A second 1942 torpedo (a_1942 fired the first), turned to the left edge, runs to its end
	// and strikes every cell of its line.
	@Test
	public void c_second1942TorpedoFromTheLeftEdge() throws Exception {
		final MainPRG game = GameHost.versusBattle(2);
		game.players[0].weaponType = 3;
		game.players[0].bonusAvailable = true;
		GameHost.press(55);
		GameHost.press(GameHost.LEFT);
		assertEquals(4, game.direction);
		final int y = game.aimRow;
		GameHost.press(GameHost.FIRE);
		GameHost.press(GameHost.FIRE);
		SpecialTest.waitForTheEnd(game);
		for (int x = 0; x < 10; x++)
			assertTrue("cell " + x + " is " + game.players[1].grid[x][y], SpecialTest.shown(game.players[1].grid[x][y]));
	}
}
