package BattleShip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A game against the CPU to its end, with the hand-over screen between turns, the
// CPU shooting back and the result, then the menu again.
public class VersusTest {
	@Test
	public void gameAgainstTheCpuToTheEnd() throws Exception {
		GameHost.toPlacement(1, 1, 1);
		final MainPRG game = GameHost.game;
		assertEquals("CPU", game.players[1].name);
		GameHost.placeFleet();
		GameHost.startBattle();
		assertTrue(GameHost.winBattle());
		assertTrue(game.players[1].turnCount > 0);
		GameHost.waitForTitle();
	}
}
