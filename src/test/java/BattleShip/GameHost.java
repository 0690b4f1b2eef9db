package BattleShip;

import org.microemu.MIDletBridge;

// Runs the real MainPRG in MicroEmulator's headless host (one per test JVM), presses keys on its
// canvas and waits for the game to reach a state.
final class GameHost {
	static final int UP = GameCanvas.KEY_UP, DOWN = GameCanvas.KEY_DOWN, LEFT = GameCanvas.KEY_LEFT, RIGHT = GameCanvas.KEY_RIGHT;
	static final int FIRE = GameCanvas.KEY_FIRE, BACK = GameCanvas.KEY_SOFT_LEFT, OK = GameCanvas.KEY_SOFT_RIGHT;
	/**
	 * One game per JVM, shared by every test; each test leaves it able to return to the title
	 * menu.
	 */
	static MainPRG game;

	interface Condition {
		boolean holds() throws Exception;
	}

	static MainPRG start() throws Exception {
		// Later calls reuse the running MIDlet and only wait for the title menu.
		if (game != null) {
			waitForTitle();
			return game;
		}
		Thread host = new Thread(new Runnable() {
			public void run() {
				// The system class loader lets the instanceof check and casts to MainPRG below
				// match the MIDlet's own class; "memory" keeps the record stores in memory for the
				// host's lifetime.
				org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "BattleShip.MainPRG"});
			}
		});
		// A daemon thread, so the host does not keep the JVM alive after the tests.
		host.setDaemon(true);
		host.start();
		waitFor("the MIDlet", new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() instanceof MainPRG;
			}
		});
		game = (MainPRG) MIDletBridge.getCurrentMIDlet();
		waitForTitle();
		return game;
	}

	// Chooses exit in the title menu and waits until the game thread has ended.
	static void exitFromTitle() throws Exception {
		final MainPRG old = game;
		// Entry 5 is exit; only RIGHT is pressed.
		while (game.menuIndex != 5)
			press(RIGHT);
		press(FIRE);
		waitFor("the game thread to end", new Condition() {
			public boolean holds() {
				return !old.gameThread.isAlive();
			}
		});
	}

	// Ends the game from the title menu's exit and starts the MIDlet again in the same host, its
	// record stores kept.
	static MainPRG restart() throws Exception {
		final MainPRG old = game;
		exitFromTitle();
		((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		// The new instance is told from the old one by identity.
		waitFor("the MIDlet again", new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() instanceof MainPRG & MIDletBridge.getCurrentMIDlet() != old;
			}
		});
		game = (MainPRG) MIDletBridge.getCurrentMIDlet();
		waitForTitle();
		return game;
	}

	// The title menu's bar, (36,90,114), drawn 60 pixels above the footer.
	static boolean titleMenuShown() {
		// 0x245a72 is (36,90,114); the alpha byte is dropped by pixel().
		return pixel(5, game.canvas.screenHeight - game.canvas.imageHeight(17) - 50) == 0x245a72;
	}

	// Moves the title menu to the entry, once it is open for keys, and opens it.
	static void openFromTitle(int entry) throws Exception {
		waitShown();
		// Steps one entry per press toward the target, in either direction.
		while (game.menuIndex != entry)
			press(game.menuIndex < entry ? RIGHT : LEFT);
		press(FIRE);
		waitFor("the title menu to close", new Condition() {
			public boolean holds() {
				return !titleMenuShown();
			}
		});
		// Lets the opened screen's loop start before the next key.
		Thread.sleep(300);
	}

	// Presses the key that leaves a screen and waits until the next one is open for keys.
	static void next(int key) throws Exception {
		press(key);
		// The sleeps on both sides of waitShown keep the next press from landing on the closing
		// screen or before the new one reads keys.
		Thread.sleep(300);
		waitShown();
		Thread.sleep(200);
	}

	// From the title menu through mode, players, names, era and captains to the placement of the
	// first player's fleet; modality 1 versus, 2 campaign; the era is chosen in a versus game.
	static void toPlacement(int modality, int players, int era) throws Exception {
		start();
		openFromTitle(1);
		waitShown();
		// RIGHT moves the mode from versus to campaign.
		if (modality == 2)
			press(RIGHT);
		next(FIRE);
		if (modality == 1) {
			if (players == 2)
				press(DOWN);
			next(FIRE);
			if (players == 2)
				next(FIRE);
			next(FIRE);
			while (game.era != era)
				press(game.era < era ? RIGHT : LEFT);
		}
		next(FIRE);
		next(FIRE);
		if (players == 2)
			next(FIRE);
		waitFor("the placement", new Condition() {
			public boolean holds() {
				// Step 1 with placement not done is the first player's fleet.
				return game.placementStep == 1 & !game.placementDone;
			}
		});
		Thread.sleep(300);
	}

	static void waitShown() throws Exception {
		waitFor("an open screen", new Condition() {
			public boolean holds() {
				return game.canvas.transitionMode == game.transitionShown & !game.canvas.transitionActive;
			}
		});
	}

	// Places the four ships upright in columns 1, 4, 7 and 10 from row 1, the hints cleared first.
	static void placeFleet() throws Exception {
		// With hints on, the first FIRE on a ready board clears the hints instead of placing a
		// ship.
		if (game.boardReady & game.hintsEnabled)
			press(FIRE);
		for (int ship = 0; ship < 4; ship++) {
			// shipIndex moves on after each placed ship, so each FIRE places the next one.
			game.shipX[game.shipIndex] = 1 + 3 * ship;
			game.shipY[game.shipIndex] = 1;
			press(FIRE);
		}
	}

	// A versus battle against the CPU, at player 0's first salvo.
	static MainPRG versusBattle(int era) throws Exception {
		toPlacement(1, 1, era);
		placeFleet();
		startBattle();
		waitForShooter(0);
		return game;
	}

	// Confirms the placed fleet and closes the help that hints show before the battle.
	static void startBattle() throws Exception {
		press(FIRE);
		waitFor("the battle", new Condition() {
			public boolean holds() {
				// Either the battle starts or the hints' help opens first; BACK closes the help.
				return game.inBattle | game.canvas.textViewerOpen;
			}
		});
		if (game.canvas.textViewerOpen)
			press(BACK);
		waitFor("the battle", new Condition() {
			public boolean holds() {
				return game.inBattle;
			}
		});
	}

	// Waits until the player may aim and fire, passing the help, the turn banners and the
	// "press 0" boxes on the way, each with a press and its release: a 0 still down once the box
	// has closed would open the help on the board, and that help would take the next 5.
	static void waitForShooter(final int player) throws Exception {
		waitFor("player " + player + " to shoot", new Condition() {
			public boolean holds() throws Exception {
				if (game.canvas.textViewerOpen)
					press(BACK);
				// Key 48 is 0; key 53, used in fireAt, is 5.
				if (game.aimed | waitsIn("showTurnBanner") | waitsIn("showHandOverScreen"))
					press(48);
				// Only with every overlay gone, no strike pending and no turn ending, may the next
				// press fire.
				return game.currentPlayer == player & game.state == 0 & !game.players[player].strikeArrived & !game.animDone
						& game.canvas.transitionMode == game.transitionShown & !game.canvas.transitionActive & !inMethod("showMessageLoop");
			}
		});
		Thread.sleep(300);
	}

	// Whether the game thread is inside the method now, e.g. a blocking screen.
	static boolean inMethod(String name) {
		StackTraceElement[] stack = game.gameThread.getStackTrace();
		for (int i = 0; i < stack.length; i++)
			if (stack[i].getMethodName().equals(name))
				return true;
		return false;
	}

	// Whether the game thread waits in the loop of the method, between two frames.
	static boolean waitsIn(String name) {
		StackTraceElement[] stack = game.gameThread.getStackTrace();
		// Stops one short, as the caller frame at i + 1 is read: the method whose loop called
		// GameCanvas.sleep.
		for (int i = 0; i < stack.length - 1; i++)
			if (stack[i].getClassName().equals("BattleShip.GameCanvas") & stack[i].getMethodName().equals("sleep"))
				return stack[i + 1].getMethodName().equals(name);
		return false;
	}

	// A shot with 5 at the cell, the cursor put there; it waits until the game has taken the shot,
	// so a press the game reads late neither lands on the next cell nor stays for the next salvo.
	static void fireAt(int x, int y) throws Exception {
		// The count before the press; a change shows the game took this shot.
		final int shots = game.players[game.currentPlayer].shotCount;
		game.cursorX = x;
		game.cursorY = y;
		press(53);
		waitFor("the shot at " + x + "," + y, new Condition() {
			public boolean holds() {
				return game.players[game.currentPlayer].shotCount != shots;
			}
		});
	}

	// The player fires the shots left in the salvo, at the other fleet's ships or else at water
	// below row 8, and waits for the hand-over or, once player 1's last ship sinks, the result.
	static void fireSalvo(int player, boolean atShips) throws Exception {
		waitForShooter(player);
		int[][] grid = game.players[1 - player].grid;
		// Two shots per ship still afloat, less those fired: 4 ships with 3 fired leaves 5.
		int shots = 2 * game.players[player].ships - game.players[player].shotCount;
		for (int x = 0; x < 15 & shots > 0; x++)
			for (int y = 0; y < 15 & shots > 0; y++)
				if (atShips ? grid[x][y] >= 2 & grid[x][y] <= 5 : grid[x][y] == 0 & y > 8) {
					fireAt(x, y);
					shots--;
				}
		waitFor("the hand-over or the result", new Condition() {
			public boolean holds() {
				// & binds before |: a turn banner, or the result loop once the CPU has no ships.
				return waitsIn("showTurnBanner") | waitsIn("showMessageLoop") & game.players[1].ships == 0;
			}
		});
	}

	// Player 0 fires every salvo at the CPU's ships until the last one sinks, then closes the
	// result; returns whether a turn banner was shown on the way.
	static boolean winBattle() throws Exception {
		boolean banner = false;
		while (game.players[1].ships > 0) {
			fireSalvo(0, true);
			// Read after each salvo, before the banner is passed.
			banner |= waitsIn("showTurnBanner");
		}
		waitFor("the result", new Condition() {
			public boolean holds() {
				return waitsIn("showMessageLoop");
			}
		});
		press(FIRE);
		return banner;
	}

	static void waitForTitle() throws Exception {
		waitFor("the title menu", new Condition() {
			public boolean holds() {
				return titleMenuShown();
			}
		});
	}

	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		game.canvas.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	// A checksum of the screen, to tell two pictures apart.
	static int screen() {
		int w = game.canvas.screenWidth, h = game.canvas.screenHeight;
		int[] rgb = new int[w * h];
		game.canvas.buffer.getRGB(rgb, 0, w, 0, 0, w, h);
		// Equal pictures give equal values; two pictures that differ almost always give different
		// ones.
		return java.util.Arrays.hashCode(rgb);
	}

	static void waitFor(String what, Condition condition) throws Exception {
		// Polls every 20 ms for up to 30 s; on timeout the message names up to six frames of the
		// game thread and the turn state.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				StringBuffer where = new StringBuffer();
				if (game != null) {
					StackTraceElement[] stack = game.gameThread.getStackTrace();
					for (int i = 0; i < stack.length && i < 6; i++)
						where.append(' ').append(stack[i].getMethodName());
					where.append("; player ").append(game.currentPlayer).append(" state ").append(game.state).append(" shots ")
							.append(game.players[game.currentPlayer].shotCount).append(" arrived ").append(game.players[game.currentPlayer].strikeArrived)
							.append(" turn over ").append(game.animDone).append(" round ").append(game.animTimer).append(" lock ").append(game.animatingCell).append(" transition ").append(game.canvas.transitionMode)
							.append(game.canvas.transitionActive).append(" placement ").append(game.placementStep);
				}
				throw new AssertionError("timed out waiting for " + what + "; the game is in" + where);
			}
			Thread.sleep(20);
		}
	}

	// A press seen by one pass of the game loop (110 ms), then the release.
	static void press(int key) throws Exception {
		// Held 160 ms, longer than one 110 ms pass, so one pass sees it; the 120 ms after keeps
		// the next press apart.
		hold(key, 160);
		Thread.sleep(120);
	}

	static void hold(int key, long millis) throws Exception {
		game.canvas.keyPressed(key);
		Thread.sleep(millis);
		game.canvas.keyReleased(key);
	}
}
