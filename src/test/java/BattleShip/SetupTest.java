package BattleShip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// On the way to a versus game: the name, the era and the captain.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SetupTest {
	// The name starts as the one in the settings; right adds a letter, up changes it. The
	// name entry does not read 5, and its press is gone before the era screen opens.
	@Test
	public void a_nameEntryEditsTheDefaultName() throws Exception {
		final MainPRG game = GameHost.start();
		GameHost.openFromTitle(1);
		GameHost.waitShown();
		GameHost.next(GameHost.FIRE);
		GameHost.next(GameHost.FIRE);
		assertEquals("Player 1", game.playerName);
		GameHost.press(GameHost.RIGHT);
		GameHost.press(GameHost.UP);
		assertEquals("Player 1B", game.playerName);
		GameHost.press(53);
		GameHost.next(GameHost.FIRE);
		assertFalse(GameHost.inMethod("gameLoop"));
		assertEquals("Player 1B", game.players[0].name);
		assertEquals("CPU", game.players[1].name);
	}

	// The era screen moves between 1602, 1942 and 2323; 2323 brings its own sea and grid.
	@Test
	public void b_eraChosenSetsItsGraphics() throws Exception {
		MainPRG game = GameHost.game;
		assertEquals(1, game.era);
		GameHost.press(GameHost.RIGHT);
		GameHost.press(GameHost.RIGHT);
		GameHost.press(GameHost.RIGHT);
		assertEquals(3, game.era);
		GameHost.next(GameHost.FIRE);
		assertEquals(game.canvas.imageHeight(98) > 0, true);
		assertEquals(5, game.maxFrames);
	}

	// The captain brings the special weapon; the CPU gets another one.
	@Test
	public void c_captainChosenGivesTheWeapon() throws Exception {
		MainPRG game = GameHost.game;
		assertEquals(1, game.players[0].weaponType);
		GameHost.press(GameHost.RIGHT);
		assertEquals(2, game.players[0].weaponType);
		GameHost.next(GameHost.FIRE);
		assertEquals(2, game.players[0].weaponType);
		assertNotEquals(2, game.players[1].weaponType);
		GameHost.placeFleet();
		GameHost.startBattle();
		GameHost.waitForShooter(0);
		assertEquals(0x613a50, GameHost.pixel(game.boardX + game.cellWidth, game.boardY + 3));
	}
}
