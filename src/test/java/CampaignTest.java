import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A campaign through world 1, its closing dialog and its best total in the high scores. */
public class CampaignTest
{
	@Test
	public void worldOneRiddenToItsEndPutsItsTotalFirstInTheHighScores() throws Exception {
		final DCLoop game = GameDriver.toMainMenu(false);
		GameDriver.choose(0, 9);
		// Continue is hidden: Campaign, then World 1 and its intro.
		GameDriver.choose(0, 10);
		GameDriver.choose(0, 13);
		GameDriver.key(53);
		int total = GameDriver.ride(game, true, true, null);
		for (int level = 1; level < 5; level++) {
			GameDriver.waitPage(40);
			GameDriver.soft(GameDriver.SOFT_LEFT, ImageBank.getString(58));
			total += GameDriver.ride(game, true, true, null);
		}
		GameDriver.waitPage(39);
		String text = GameDriver.shownText();
		assertTrue(text, text.indexOf(" " + total + ".") > 0);

		// OK leads to the main menu, or, when the total has opened world 2, to its intro (shown at
		// once): then its first level is left through the pause page.
		GameDriver.soft(GameDriver.SOFT_LEFT, ImageBank.getString(7));
		if (RenderState.getSaveVersion() == 14) {
			GameDriver.waitPage(14);
			GameDriver.key(53);
			GameDriver.waitPage(36);
			GameDriver.key(GameDriver.SOFT_RIGHT);
			GameDriver.waitPage(35);
			GameDriver.choose(3, 7);
		}
		GameDriver.waitPage(7);
		// The high scores show their list, then give the soft key its Back.
		GameDriver.choose(1, 27);
		GameDriver.waitSoft(GameDriver.SOFT_RIGHT, ImageBank.getString(9));
		text = GameDriver.shownText();
		assertTrue(text, text.indexOf("1.  " + total + " ") >= 0);
	}
}
