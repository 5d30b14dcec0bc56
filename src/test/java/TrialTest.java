/*
 * Starts the MIDlet with the attributes of the packaged jad and answers its start-up menus once.
 * The quick-play test then rides level one without driving and returns to the main menu, which
 * leaves it where the offer test begins. That test collects the messages the emulator shows and
 * checks that the full-game offer asks for the jad's Download-URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** Quick play and the full-game offer, with the MIDlet started on the packaged jad's attributes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest
{
	private static DCLoop game;

	@BeforeClass
	public static void toMainMenu() throws Exception {
		// The host gets "--rms memory --appclassloader system --propertiesjad target/dcloop.jad
		// DCLoop", with the two options placed before the class name.
		game = GameDriver.start("--propertiesjad", "target/dcloop.jad");
		GameDriver.toMainMenu(false);
	}

	@Test
	public void a_quickPlayRidesLevelOneAndReturnsToTheMainMenu() throws Exception {
		GameDriver.choose(4, 22);
		GameDriver.soft(GameDriver.SOFT_LEFT, ImageBank.getString(168));
		// Undriven, the train stands, and ride returns once page 36 is left.
		GameDriver.ride(game, false, false, null);
		assertEquals(0, DCLoop.currentLevel);
		GameDriver.waitPage(37);
		GameDriver.soft(GameDriver.SOFT_RIGHT, ImageBank.getString(12));
		GameDriver.waitPage(7);
	}

	@Test
	public void b_theFullGameOfferAsksTheDeviceForTheDownloadUrl() throws Exception {
		final Vector<String> requests = new Vector<>();
		// The emulator reports the platform request as a message, and the listener keeps its text.
		Message.addListener((level, title, text, throwable) -> requests.add(text));
		String url = null;
		try (BufferedReader jad = new BufferedReader(new FileReader("target/dcloop.jad"))) {
			for (String line; (line = jad.readLine()) != null;) {
				if (line.startsWith("Download-URL: ")) {
					// Fourteen characters skip the prefix "Download-URL: ", so the last such
					// line's value is kept.
					url = line.substring(14);
				}
			}
		}
		GameDriver.choose(5, 23);
		GameDriver.soft(GameDriver.SOFT_LEFT, ImageBank.getString(167));
		GameDriver.waitPage(7);
		// The request may arrive after page 7 is shown, so it is waited for.
		GameDriver.waitFor(() -> !requests.isEmpty());
		assertTrue(requests.get(0), requests.get(0).endsWith(": " + url));
	}
}
