/*
 * Both tests drive the one running game through GameHost, help as title entry 3 and about as entry
 * 4, and judge the viewer by its open flag and by checksums of the drawn screen buffer.
 */
package BattleShip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Help and about open the paged text viewer; the arrows turn its pages and back leaves it.
public class HelpAboutTest {
	@Test
	public void helpPagesTurnAndBackLeaves() throws Exception {
		MainPRG game = GameHost.start();
		GameHost.openFromTitle(3);
		assertTrue(game.canvas.textViewerOpen);
		int first = GameHost.screen();
		GameHost.press(GameHost.RIGHT);
		// The checksum must change after right and come back to the first page's value after left.
		assertNotEquals(first, GameHost.screen());
		GameHost.press(GameHost.LEFT);
		assertEquals(first, GameHost.screen());
		GameHost.press(GameHost.BACK);
		GameHost.waitForTitle();
		assertFalse(game.canvas.textViewerOpen);
	}

	@Test
	public void aboutOpensAndFireLeaves() throws Exception {
		MainPRG game = GameHost.start();
		GameHost.openFromTitle(4);
		assertTrue(game.canvas.textViewerOpen);
		GameHost.press(GameHost.FIRE);
		GameHost.waitForTitle();
		assertFalse(game.canvas.textViewerOpen);
		assertEquals(4, game.menuIndex);
	}
}
