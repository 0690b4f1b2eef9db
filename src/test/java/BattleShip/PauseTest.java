package BattleShip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// Pause with # and resume, the host's pause (the turn stays with the player), and leaving
// the battle for the menu (the next game starts with no cell animating).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
	@Test
	public void a_hashPausesAndResumesTheBattle() throws Exception {
		final MainPRG game = GameHost.versusBattle(1);
		// Key 35 is #, which pauses and resumes.
		GameHost.press(35);
		assertTrue(GameHost.waitsIn("handleGameInput"));
		GameHost.press(GameHost.FIRE);
		// FIRE fires nothing while paused.
		assertEquals(0, game.players[0].shotCount);
		GameHost.press(35);
		assertFalse(GameHost.waitsIn("handleGameInput"));
		GameHost.fireAt(0, 0);
		assertEquals(1, game.players[0].shotCount);
	}

	@Test
	public void b_hostPauseWaitsUntilTheGameIsShownAgain() throws Exception {
		// Runs after a_ by name order, in the same battle.
		final MainPRG game = GameHost.game;
		MIDletBridge.getMIDletAccess(game).pauseApp();
		GameHost.waitFor("the pause screen", new GameHost.Condition() {
			public boolean holds() {
				return GameHost.waitsIn("showPauseScreen");
			}
		});
		// The game stays on its pause screen until the canvas is shown again.
		MIDletBridge.getMIDletAccess(game).startApp();
		GameHost.waitFor("the canvas to be shown", new GameHost.Condition() {
			public boolean holds() {
				return game.canvas.isShown;
			}
		});
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("the battle again", new GameHost.Condition() {
			public boolean holds() {
				return !GameHost.inMethod("showPauseScreen");
			}
		});
		GameHost.waitShown();
		Thread.sleep(300);
		assertFalse(game.canvas.pauseRequested);
		// The turn is still player 0's.
		assertEquals(0, game.currentPlayer);
	}

	@Test
	public void c_confirmInThePauseLeavesForTheMenu() throws Exception {
		final MainPRG game = GameHost.game;
		GameHost.waitForShooter(0);
		// A hit on a ship whose explosion still runs when the battle is left: the next game
		// starts with the cell lock free, or no other cell could animate.
		game.players[0].frameDelay = 1000;
		int cell = 0;
		// Scans cells column by column for the first CPU ship cell (2 to 5).
		while (game.players[1].grid[cell / 15][cell % 15] < 2 | game.players[1].grid[cell / 15][cell % 15] > 5)
			cell++;
		GameHost.fireAt(cell / 15, cell % 15);
		// Paused while the explosion runs, slowed to 1000 ms per frame.
		GameHost.press(35);
		assertTrue(GameHost.waitsIn("handleGameInput"));
		GameHost.press(GameHost.OK);
		GameHost.waitForTitle();
		GameHost.openFromTitle(1);
		GameHost.waitShown();
		// -1 means the cell lock is free.
		assertEquals(-1, game.animatingCell);
	}
}
