package BattleShip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 2: a game against the CPU to its end, with the hand-over screen between turns (job 15), the
// CPU shooting back (job 13) and the result, then the menu again (job 19).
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
