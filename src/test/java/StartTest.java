import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The application manager starts DCLoop and its loop runs the start-up menus. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
	private static DCLoop game;

	@Test
	public void a_midletStartsAndItsLoopRuns() throws Exception {
		game = GameDriver.start();
		assertSame(game.canvas, Display.getDisplay(game).getCurrent());
		GameDriver.waitFor(() -> game.value == 1 && PopupPanel.type == 1);
	}
}
