package BattleShip;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Exit in the title menu ends the game thread and the MIDlet; the host goes back to its launcher.
public class ExitTest {
	@Test
	public void exitEndsTheMidlet() throws Exception {
		MainPRG game = GameHost.start();
		GameHost.exitFromTitle();
		// After exit the bridge holds no context for the old MIDlet, and another MIDlet is
		// current.
		assertNull(MIDletBridge.getMIDletContext(game));
		assertNotSame(game, MIDletBridge.getCurrentMIDlet());
	}
}
