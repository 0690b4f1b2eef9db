package BattleShip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Difficulty, volume and hints set in the options and kept in TBSett across a restart.
public class OptionsTest {
	@Test
	public void settingsAreSavedAndReadBack() throws Exception {
		MainPRG game = GameHost.start();
		GameHost.openFromTitle(2);
		// RIGHT raises difficulty to 1; DOWN then LEFT sets volume to 90; DOWN then RIGHT turns
		// hints off.
		GameHost.press(GameHost.RIGHT);
		assertEquals(1, game.difficulty);
		GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.LEFT);
		assertEquals(90, game.canvas.volume);
		GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.RIGHT);
		assertFalse(game.hintsEnabled);
		// BACK stores the settings, so the restarted MIDlet reads them back.
		GameHost.press(GameHost.BACK);
		GameHost.waitForTitle();
		game = GameHost.restart();
		assertEquals(1, game.difficulty);
		assertEquals(90, game.canvas.volume);
		assertFalse(game.hintsEnabled);
		// The player name defaults to "Player 1".
		assertEquals("Player 1", game.playerName);
	}

	// Confirm leaves the options with the stored settings put back.
	@Test
	public void confirmRestoresTheStoredSettings() throws Exception {
		MainPRG game = GameHost.start();
		GameHost.openFromTitle(2);
		GameHost.press(GameHost.RIGHT);
		// OK leaves without the change: difficulty and hints are put back.
		GameHost.press(GameHost.OK);
		GameHost.waitForTitle();
		assertEquals(0, game.difficulty);
		assertTrue(game.hintsEnabled);
	}
}
