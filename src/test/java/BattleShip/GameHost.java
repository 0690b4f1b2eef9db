package BattleShip;

import org.microemu.MIDletBridge;

// Runs the real MainPRG in MicroEmulator's headless host, once per test JVM, and lets the tests
// press keys on its canvas and wait for the game to reach a state.
final class GameHost {
	static MainPRG game;

	static synchronized MainPRG start() throws Exception {
		if (game != null)
			return game;
		Thread host = new Thread(new Runnable() {
			public void run() {
				org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "BattleShip.MainPRG"});
			}
		});
		host.setDaemon(true);
		host.start();
		long end = System.currentTimeMillis() + 30000;
		while (!(MIDletBridge.getCurrentMIDlet() instanceof MainPRG)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the MIDlet did not start");
			Thread.sleep(50);
		}
		game = (MainPRG) MIDletBridge.getCurrentMIDlet();
		return game;
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	// A press long enough for one pass of the game loop to see it, then the release.
	static void press(int key) throws Exception {
		game.canvas.keyPressed(key);
		Thread.sleep(250);
		game.canvas.keyReleased(key);
		Thread.sleep(150);
	}
}
