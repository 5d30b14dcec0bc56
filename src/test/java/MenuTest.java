import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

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
		final Field playing = MidiPlayer.class.getDeclaredField("playing");
		playing.setAccessible(true);
		return playing.getBoolean(game.midiPlayer);
	}

	@Test
	public void a_soundOffSetsFlagThreeAndStopsTheMusic() throws Exception {
		assertTrue(musicPlaying());
		GameDriver.key(GameDriver.DOWN);
		GameDriver.key(GameDriver.DOWN);
		GameDriver.key(53);
		GameDriver.waitPage(28);
		GameDriver.key(GameDriver.DOWN);
		GameDriver.key(53);
		GameDriver.waitPage(7);
		GameDriver.waitFor(() -> !musicPlaying());
		assertEquals(1, RenderState.getIntSlot(3));
	}

	@Test
	public void b_highScoresAndBack() throws Exception {
		GameDriver.key(GameDriver.DOWN);
		GameDriver.key(53);
		GameDriver.waitPage(27);
		assertEquals(2, RenderState.getMode());
		GameDriver.pressUntil(GameDriver.SOFT_RIGHT, () -> RenderState.getSaveVersion() == 7);
		assertEquals(0, RenderState.getMode());
	}

	@Test
	public void c_onlyAnOpenLevelReachesTheLoader() throws Exception {
		GameDriver.key(53);
		GameDriver.waitPage(9);
		GameDriver.key(GameDriver.DOWN);
		GameDriver.key(53);
		GameDriver.waitPage(26);
		for (int i = 0; i < 5; i++) {
			GameDriver.key(GameDriver.DOWN);
		}
		GameDriver.key(53);
		Thread.sleep(500);
		assertEquals(26, RenderState.getSaveVersion());
		GameDriver.key(GameDriver.UP);
		GameDriver.key(53);
		GameDriver.waitPage(15);
	}
}
