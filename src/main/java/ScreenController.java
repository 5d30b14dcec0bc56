import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Controls the stack of user interfaces. Declared here with what its callers need to compile;
 * its pages and moves come with their own change.
 */
final class ScreenController implements ScreenListener
{
	ScreenController(final MainCanvas canvas) {
	}

	final int[] getPages() {
		return Units.paletteNight;
	}

	final void showCommands(final int type, final int count, final Command[] commands) {
	}

	final void handleResult(final int result) {
	}

	final void switchTo(final int result, final int page) {
	}

	final void open(final int page) {
	}

	public final void update() {
	}

	public final void dismiss() {
	}

	public final void onPress(final int x, final int y) {
	}

	public final void paint(final Graphics g, final boolean b) {
	}

	public final void onDrag(final int key, final int action) {
	}

	public final void onRelease(final int x, final int y) {
	}

	public final void onCommand(final Command command) {
	}
}
