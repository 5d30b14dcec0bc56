import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;

/**
 * Starts DCLoop in MicroEmulator's headless host, in this JVM, and drives it through MainCanvas's
 * key methods as a player does. Each step waits until the screen it acts on has taken over.
 */
final class GameDriver
{
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2;
	/** A bound no loaded machine reaches: a wait that passes it has met a hang. */
	private static final long BOUND = 180000;

	interface Step
	{
		void run() throws Exception;
	}

	/** Starts the MIDlet with the host's start options, as its window takes them. */
	static DCLoop start(final String... options) throws Exception {
		final String[] args = new String[options.length + 5];
		System.arraycopy(new String[] { "--rms", "memory", "--appclassloader", "system" }, 0, args, 0, 4);
		System.arraycopy(options, 0, args, 4, options.length);
		args[args.length - 1] = "DCLoop";
		org.microemu.app.Headless.main(args);
		waitFor(() -> GameMIDlet.getInstance() != null && GameMIDlet.getInstance().value != -1);
		return (DCLoop) GameMIDlet.getInstance();
	}

	/** Starts the game unless it runs and answers the start-up menus: English, music on or off; the intro ends by itself. */
	static DCLoop toMainMenu(final boolean music) throws Exception {
		final DCLoop game = GameMIDlet.getInstance() == null ? start() : (DCLoop) GameMIDlet.getInstance();
		soft(SOFT_LEFT, "English");
		// The language is read in before the sound question's labels are read here.
		waitFor(() -> game.value == 2);
		soft(music ? SOFT_LEFT : SOFT_RIGHT, ImageBank.getString(music ? 11 : 12));
		waitPage(7);
		return game;
	}

	static void key(final int code) {
		final MainCanvas canvas = GameMIDlet.getInstance().canvas;
		canvas.keyPressed(code);
		canvas.keyReleased(code);
	}

	/** Presses a soft key once the screen shown has given it the command with that label. */
	static void soft(final int code, final String label) throws Exception {
		waitSoft(code, label);
		key(code);
	}

	static void waitSoft(final int code, final String label) throws Exception {
		final MainCanvas canvas = GameMIDlet.getInstance().canvas;
		waitFor(() -> {
			final Command command = (Command) field(MainCanvas.class, canvas, code == SOFT_LEFT ? "leftCommand" : "rightCommand");
			return command != null && label.equals(command.getLabel());
		});
	}

	/** Moves the selection down the given rows, chooses with 5 and waits for the page it leads to. */
	static void choose(final int rows, final int page) throws Exception {
		for (int i = 0; i < rows; i++) {
			key(DOWN);
		}
		key(53);
		waitPage(page);
	}

	/** Waits until the page is shown, no move is pending and the page's owner has taken the keys (exit: none). */
	static void waitPage(final int page) throws Exception {
		final GameMIDlet game = GameMIDlet.getInstance();
		final ScreenController controller = game.mainScreenController;
		waitFor(() -> {
			synchronized (controller) {
				final int mode = RenderState.getMode();
				final Object owner = mode == 0 ? controller : mode == 1 ? game : mode == 2 ? game.highScoreScreen : null;
				return RenderState.getSaveVersion() == page && (Integer) field(ScreenController.class, controller, "pending") < 0
						&& field(GameMIDlet.class, game, "displayScreen") == owner;
			}
		});
	}

	/**
	 * Rides the level until the train leaves the screen: 6 held (pressed, then repeated as a held
	 * key is, until released) or not, 5 closing hints and prompts and, with arms, raising the arms
	 * as a target passes; pause runs once past x 1000. Returns the level score.
	 */
	static int ride(final DCLoop game, final boolean drive, final boolean arms, Step pause) throws Exception {
		waitPage(36);
		final MainCanvas canvas = game.canvas;
		if (drive) {
			canvas.keyPressed(54);
		}
		final long end = System.currentTimeMillis() + BOUND;
		int score = 0;
		for (long repeat = 0; RenderState.getSaveVersion() == 36; Thread.sleep(20)) {
			final long now = System.currentTimeMillis();
			if (now > end) {
				throw new AssertionError("the ride did not end, train at " + (MathUtil.xPos[0] >> 12));
			}
			score = Math.max(score, game.levelScore);
			if (drive && now - repeat >= 100) {
				canvas.keyRepeated(54);
				repeat = now;
			}
			if (DCLoop.hintShown || DCLoop.promptShown) {
				key(53);
			} else if (arms && Units.targetType != -1 && Units.targetX - DCLoop.cameraX < GameMIDlet.screenWidth * 2 / 3) {
				key(53);
			} else if (pause != null && MathUtil.xPos[0] > 1000 << 12) {
				pause.run();
				pause = null;
				if (drive) {
					canvas.keyPressed(54);
				}
			}
		}
		if (drive) {
			canvas.keyReleased(54);
		}
		return Math.max(score, game.levelScore);
	}

	/** The text of the message shown, its lines joined by spaces. */
	static String shownText() throws Exception {
		final StringBuffer text = new StringBuffer();
		for (final String[] page : (String[][]) field(PopupPanel.class, null, "pages")) {
			for (final String line : page) {
				text.append(line).append(' ');
			}
		}
		return text.toString();
	}

	static Object field(final Class<?> owner, final Object target, final String name) throws Exception {
		final Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	static void waitFor(final Callable<Boolean> condition) throws Exception {
		final long end = System.currentTimeMillis() + BOUND;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on page " + RenderState.getSaveVersion() + ", mode " + RenderState.getMode());
			}
			Thread.sleep(10);
		}
	}
}
