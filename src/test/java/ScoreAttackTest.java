import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Score attack: the runs chosen are played one after the other, then their scores are listed. */
public class ScoreAttackTest
{
	@Test
	public void twoRunsOfLevelOneAreListedWithTheirScores() throws Exception {
		final DCLoop game = GameDriver.toMainMenu(false);
		GameDriver.choose(0, 9);
		GameDriver.choose(2, 11);
		GameDriver.choose(0, 26);
		GameDriver.key(53);
		final int first = GameDriver.ride(game, true, true, null);
		final int second = GameDriver.ride(game, true, false, null);
		GameDriver.waitPage(38);
		final String text = GameDriver.shownText();
		assertTrue(text, text.indexOf(ImageBank.getString(81) + " : " + first + " ") >= 0);
		assertTrue(text, text.indexOf(ImageBank.getString(82) + " : " + second + " ") >= 0);
	}
}
