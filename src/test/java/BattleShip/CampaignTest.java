package BattleShip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The campaign, its story between the battles and the next era after two won battles;
// the story saved in TBSett after a won battle and resumed at a new start.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
	/**
	 * Waits until the game thread sleeps inside showTextScreen's frame loop with the transition
	 * shown; the 300 ms after gives that loop time to take keys.
	 */
	static void waitForStory() throws Exception {
		GameHost.waitFor("the story", new GameHost.Condition() {
			public boolean holds() {
				return GameHost.waitsIn("showTextScreen") & GameHost.game.canvas.transitionMode == GameHost.game.transitionShown;
			}
		});
		Thread.sleep(300);
	}

	/**
	 * The story's placement counts only at its first step with the board fully shown and no
	 * transition running; the 300 ms after lets the first key land there.
	 */
	static void waitForPlacement() throws Exception {
		GameHost.waitFor("the placement", new GameHost.Condition() {
			public boolean holds() {
				return GameHost.waitsIn("runPlacementScreen") & GameHost.game.placementStep == 1 & GameHost.game.canvas.transitionMode == GameHost.game.transitionShown
						& !GameHost.game.canvas.transitionActive;
			}
		});
		Thread.sleep(300);
	}

	// From the title menu: new game, campaign, and yes to the saved story, up to its placement.
	static void resumeStory() throws Exception {
		// Entry 1 is the new game; RIGHT then moves from versus to campaign.
		GameHost.openFromTitle(1);
		GameHost.waitShown();
		GameHost.press(GameHost.RIGHT);
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("the question", new GameHost.Condition() {
			public boolean holds() {
				return GameHost.waitsIn("showLoadStoryPrompt");
			}
		});
		GameHost.press(GameHost.OK);
		waitForPlacement();
	}

	@Test
	public void a_twoWonBattlesLeadToTheNextEra() throws Exception {
		MainPRG game = GameHost.start();
		GameHost.openFromTitle(1);
		GameHost.waitShown();
		GameHost.press(GameHost.RIGHT);
		GameHost.next(GameHost.FIRE);
		GameHost.next(GameHost.FIRE);
		GameHost.press(GameHost.FIRE);
		waitForStory();
		assertTrue(game.storyText[0].length() > 0);
		GameHost.press(GameHost.FIRE);
		waitForPlacement();
		// Both battles are fought in era 1: the first goes back to placement, the second leads to
		// the next era's story.
		for (int battle = 1; battle <= 2; battle++) {
			GameHost.placeFleet();
			GameHost.startBattle();
			GameHost.winBattle();
			assertEquals(1, game.era);
			if (battle == 1)
				waitForPlacement();
		}
		waitForStory();
		assertEquals(2, game.battleNumber);
		// Read before the press, while the next era's story is still held.
		String story = game.storyText[0];
		GameHost.press(GameHost.FIRE);
		waitForPlacement();
		assertEquals(2, game.era);
		assertTrue(story.indexOf("1942") >= 0);
	}

	@Test
	public void b_savedStoryResumesAtItsBattle() throws Exception {
		// Runs after a_ by name order, on the state saved after its second battle; the fields are
		// blanked first, so the asserts below prove loadStoryState sets them.
		MainPRG game = GameHost.game;
		game.era = 1;
		game.battleNumber = 0;
		game.players[0].name = "";
		game.loadStoryState();
		assertEquals(2, game.era);
		assertEquals(2, game.battleNumber);
		assertEquals("Player 1", game.players[0].name);
		assertEquals(2, game.gameModality);
		// BACK leaves the placement for the story, a second BACK leaves for the title.
		GameHost.press(GameHost.BACK);
		waitForStory();
		GameHost.press(GameHost.BACK);
		GameHost.waitForTitle();
		resumeStory();
		assertEquals(2, game.era);
		assertEquals(2, game.battleNumber);
	}

	// Two more battles in 1942, the story of 2323, its two battles, then the end: the splash, the
	// story no longer offered, and the title menu.
	@Test
	public void c_campaignEndsAfter2323() throws Exception {
		MainPRG game = GameHost.game;
		// After battle 4 the era changes, so its story shows before the next placement. The era
		// reads 2 up to battle 3 and 3 from battle 4.
		for (int battle = 3; battle <= 6; battle++) {
			GameHost.placeFleet();
			GameHost.startBattle();
			GameHost.winBattle();
			if (battle == 4) {
				waitForStory();
				GameHost.press(GameHost.FIRE);
			}
			// Battle 6 ends the campaign, so no placement follows it.
			if (battle < 6)
				waitForPlacement();
			assertEquals(battle < 4 ? 2 : 3, game.era);
		}
		GameHost.waitFor("the end", new GameHost.Condition() {
			public boolean holds() {
				return GameHost.waitsIn("showCampaignComplete");
			}
		});
		// Record 5 holds "false" once the campaign is over, so the story is no longer offered.
		assertEquals("false", game.canvas.readRecord(5));
		GameHost.press(GameHost.FIRE);
		GameHost.waitForTitle();
	}

	// At a new start of the MIDlet: the story saved after the first battle of 1602 is
	// resumed; the CPU, two ships behind, uses its special weapon and the battle goes on to its
	// end; then the story of 1942 shows its first line on the screen.
	@Test
	public void d_storyResumedAtANewStart() throws Exception {
		MainPRG game = GameHost.game;
		game.era = 1;
		game.battleNumber = 1;
		// Saved as after the first battle of era 1, then read back by the new MIDlet.
		game.saveStoryState();
		game = GameHost.restart();
		resumeStory();
		GameHost.placeFleet();
		GameHost.startBattle();
		GameHost.waitForShooter(0);
		// Ships are taken in order 2, 3, 4: 8 shots sink ships 2 and 3 (2 + 3 = 5 cells) and hit 3
		// of ship 4's 4 cells, leaving the CPU two ships behind.
		int shots = 8;
		for (int ship = 2; ship <= 4; ship++)
			for (int x = 0; x < 15; x++)
				for (int y = 0; y < 15 & shots > 0; y++)
					if (game.players[1].grid[x][y] == ship) {
						GameHost.fireAt(x, y);
						shots--;
					}
		final Player cpu = game.players[1];
		GameHost.waitFor("the CPU's special weapon", new GameHost.Condition() {
			public boolean holds() throws Exception {
				// Key 48 is the 0 that passes each turn banner shown on the way.
				if (GameHost.waitsIn("showTurnBanner"))
					GameHost.press(48);
				return cpu.specialRunning;
			}
		});
		GameHost.winBattle();
		waitForStory();
		// The first text line starts one pixel below image 16; any non-black pixel in a font-high
		// strip there means it is drawn.
		final int top = game.canvas.imageHeight(16) + 1;
		GameHost.waitFor("the story's first line", new GameHost.Condition() {
			public boolean holds() {
				for (int x = 0; x < GameHost.game.canvas.screenWidth; x++)
					for (int y = top; y < top + GameHost.game.canvas.fontHeight(); y++)
						if (GameHost.pixel(x, y) != 0)
							return true;
				return false;
			}
		});
	}
}
