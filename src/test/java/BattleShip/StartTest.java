package BattleShip;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	// The title menu's bar, (36,90,114), drawn 60 pixels above the footer.
	static boolean titleMenuShown(MainPRG game) {
		int[] pixel = new int[1];
		game.canvas.buffer.getRGB(pixel, 0, 1, 5, game.canvas.screenHeight - game.canvas.imageHeight(17) - 50, 1, 1);
		return (pixel[0] & 0xffffff) == 0x245a72;
	}

	@Test
	public void loadsAndShowsTheTitleMenu() throws Exception {
		final MainPRG game = GameHost.start();
		GameHost.waitFor("the title menu", new GameHost.Condition() {
			public boolean holds() {
				return titleMenuShown(game);
			}
		});
		assertEquals(1, game.menuIndex);
		assertEquals("New game", game.canvas.texts[game.menuIndex]);
	}
}
