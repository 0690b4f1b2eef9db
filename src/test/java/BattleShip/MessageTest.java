package BattleShip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A captain's message is split into lines that fit the balloon, and shown for the
// seconds its digit gives, in steps of two lines; the story's text is read the same way.
public class MessageTest {
	@Test
	public void messageLinesAndSeconds() throws Exception {
		MainPRG game = GameHost.start();
		// Wide enough for " one two three" plus the margin, so that is the first line.
		int width = game.canvas.textWidth(" one two three") + game.textMargin;
		String[] lines = game.wrapText("one two three four five six seven eight nine ten 6 * ", width);
		assertEquals(" one two three", lines[0]);
		StringBuffer words = new StringBuffer();
		int count = 0;
		// An empty line ends the list; each line starts with a space.
		while (lines[count].length() > 0) {
			assertTrue(game.canvas.textWidth(lines[count]) <= width - game.textMargin);
			words.append(lines[count++]);
		}
		assertEquals(" one two three four five six seven eight nine ten ", words.toString());
		// Lines are shown two at a time: 5 lines give 3 groups.
		assertEquals((count + 1) / 2, game.lineGroups);
		// The digit 6 gives 6000 ms, split evenly across the groups: 3 groups take 2000 ms each.
		assertEquals(6000 / game.lineGroups, game.messageDuration);
		String speech = game.canvas.messages[0].trim();
		assertEquals('*', speech.charAt(speech.length() - 1));
	}

	// A story section is read from its first line up to the line that is only "#".
	@Test
	public void storySectionEndsAtItsHashLine() throws Exception {
		MainPRG game = GameHost.start();
		// Section 2 is the 1942 story, wrapped to 4 pixels less than the screen.
		game.loadStory(2, game.canvas.screenWidth - 4);
		assertEquals("THE YEAR 1942", game.storyText[0]);
		assertTrue(game.storyText[game.storyLineCount - 1].endsWith("battles."));
		for (int i = 0; i < game.storyLineCount; i++)
			assertTrue(game.canvas.textWidth(game.storyText[i]) <= game.canvas.screenWidth - 4 & !game.storyText[i].equals("#"));
	}
}
