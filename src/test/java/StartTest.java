/*
 * Follows one MIDlet through its life in name order: the application manager starts it and its
 * loop reaches the language menu, Exit from the main menu destroys it, and the settings record it
 * wrote is read back. The last test then shortens that record so that a new instance fails in its
 * constructor, and checks the failure that reaches the caller.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The application manager starts DCLoop, its loop runs the start-up menus, and Exit ends it; a failed start-up is reported. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
	private static DCLoop game;

	@Test
	public void a_midletStartsAndItsLoopRuns() throws Exception {
		game = GameDriver.start();
		// The canvas must be the current displayable before the loop's state is checked.
		GameDriver.waitFor(() -> Display.getDisplay(game).getCurrent() == game.canvas);
		GameDriver.waitFor(() -> game.value == 1 && PopupPanel.type == 1);
	}

	@Test
	public void b_exitEndsTheMidletAndStoresItsLanguage() throws Exception {
		// The game already runs, so this reuses it and only answers the start-up menus.
		GameDriver.toMainMenu(false);
		GameDriver.choose(3, 29);
		GameDriver.choose(1, 7);
		GameDriver.choose(6, 30);
		// A null context means the application manager has destroyed the MIDlet.
		GameDriver.waitFor(() -> MIDletBridge.getMIDletContext(game) == null);
		final RecordStore settings = RecordStore.openRecordStore("settings", false);
		// The first int of record 1, read as four big-endian bytes, must be 1.
		assertEquals(1, new DataInputStream(new ByteArrayInputStream(settings.getRecord(1))).readInt());
	}

	@Test
	public void c_aStartUpThatFailsIsReportedToTheApplicationManager() throws Exception {
		// A settings record too short for the language index it holds.
		final RecordStore settings = RecordStore.openRecordStore("settings", false);
		// Two bytes are fewer than the four that readInt needs, so reading them ends in an
		// EOFException.
		settings.setRecord(1, new byte[2], 0, 2);
		settings.closeRecordStore();
		try {
			new DCLoop();
			fail("the MIDlet was made without its settings");
		} catch (RuntimeException e) {
			// The constructor surfaces that failure as a RuntimeException whose message names the
			// EOFException.
			assertTrue(e.getMessage(), e.getMessage().indexOf("EOFException") >= 0);
		}
	}
}
