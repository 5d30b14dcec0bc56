/*
 * Starts the game once, up to the main menu with music on, and runs three tests in name order on
 * it. Each test relies on the page the one before it left: turning the sound off ends on page 7,
 * where the high-scores test begins and to which it returns, and the level choice starts from
 * there too.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu controller's pages, reached from the main menu by keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	private static DCLoop game;

	@BeforeClass
	public static void toMainMenu() throws Exception {
		game = GameDriver.toMainMenu(true);
	}

	private static boolean musicPlaying() throws Exception {
		// MidiPlayer's private playing flag is read by reflection on the game's own player.
		return (Boolean) GameDriver.field(MidiPlayer.class, game.midiPlayer, "playing");
	}

	@Test
	public void a_soundOffSetsFlagThreeAndStopsTheMusic() throws Exception {
		assertTrue(musicPlaying());
		GameDriver.choose(2, 28);
		GameDriver.choose(1, 7);
		// Polled rather than asserted at once, so a stop that lands just after page 7 shows still
		// passes within the driver's bound.
		GameDriver.waitFor(() -> !musicPlaying());
		assertEquals(1, RenderState.getIntSlot(3));
	}

	@Test
	public void b_highScoresAndBack() throws Exception {
		GameDriver.choose(1, 27);
		// Mode 2 means the high-score screen, not the menu controller, owns the keys.
		assertEquals(2, RenderState.getMode());
		GameDriver.soft(GameDriver.SOFT_RIGHT, ImageBank.getString(9));
		GameDriver.waitPage(7);
		assertEquals(0, RenderState.getMode());
	}

	@Test
	public void c_onlyAnOpenLevelReachesTheLoader() throws Exception {
		GameDriver.choose(0, 9);
		GameDriver.choose(1, 26);
		// Levels 1 to 5 are open: the sixth is refused, the fifth is loaded.
		GameDriver.choose(5, 26);
		// Five rows down is the sixth level, which is not open, so page 26 stays and no level is
		// set.
		assertEquals(0, DCLoop.currentLevel);
		GameDriver.key(GameDriver.UP);
		GameDriver.choose(0, 15);
		// One row up is the fifth level, whose zero-based index is 4.
		assertEquals(4, DCLoop.currentLevel);
	}
}
