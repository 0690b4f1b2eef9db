package BattleShip;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The loading bar, then the title menu with its five entries, left and right moving
// between them, the tune playing.
public class StartTest {
	@Test
	public void loadsAndMovesThroughTheTitleMenu() throws Exception {
		MainPRG game = GameHost.start();
		assertEquals(game.canvas.loadingSteps, game.canvas.loadingProgress);
		assertEquals(javax.microedition.media.Player.STARTED, game.canvas.sounds[1].getState());
		assertEquals(1, game.menuIndex);
		assertEquals("New game", game.canvas.texts[game.menuIndex]);
		GameHost.waitShown();
		GameHost.press(GameHost.LEFT);
		assertEquals(1, game.menuIndex);
		for (int entry = 2; entry <= 5; entry++) {
			GameHost.press(GameHost.RIGHT);
			assertEquals(entry, game.menuIndex);
		}
		GameHost.press(GameHost.RIGHT);
		assertEquals(5, game.menuIndex);
		assertEquals("Exit", game.canvas.texts[game.menuIndex]);
	}
}
