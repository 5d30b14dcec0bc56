import java.util.concurrent.Callable;

/**
 * Starts DCLoop in MicroEmulator's headless host, in this JVM, and drives it through MainCanvas's
 * key methods as a player does.
 */
final class GameDriver
{
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	static DCLoop start() throws Exception {
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "DCLoop" });
		waitFor(() -> GameMIDlet.getInstance() != null && GameMIDlet.getInstance().value != -1);
		return (DCLoop) GameMIDlet.getInstance();
	}

	/** Starts the game unless it runs, and answers the start-up menus: first language, music on or off, intro skipped. */
	static DCLoop toMainMenu(final boolean music) throws Exception {
		final DCLoop game = GameMIDlet.getInstance() == null ? start() : (DCLoop) GameMIDlet.getInstance();
		pressUntil(53, () -> game.value == 2);
		pressUntil(music ? SOFT_LEFT : SOFT_RIGHT, () -> game.value == 3);
		pressUntil(53, () -> RenderState.getSaveVersion() == 7);
		return game;
	}

	/** Presses a key again while a press made before the screen could take it changed nothing. */
	static void pressUntil(final int code, final Callable<Boolean> condition) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			if (i == 20) {
				throw new AssertionError("no change on page " + RenderState.getSaveVersion());
			}
			key(code);
			for (int t = 0; t < 150 && !condition.call(); t++) {
				Thread.sleep(20);
			}
		}
		Thread.sleep(150);
	}

	static void key(final int code) throws Exception {
		final MainCanvas canvas = GameMIDlet.getInstance().canvas;
		canvas.keyPressed(code);
		canvas.keyReleased(code);
		Thread.sleep(150);
	}

	/** Moves the selection down the given rows, chooses with 5 and waits for the page it leads to. */
	static void choose(final int rows, final int page) throws Exception {
		for (int i = 0; i < rows; i++) {
			key(DOWN);
		}
		key(53);
		waitPage(page);
	}

	static void waitPage(final int page) throws Exception {
		waitFor(() -> RenderState.getSaveVersion() == page);
		Thread.sleep(150);
	}

	static void waitFor(final Callable<Boolean> condition) throws Exception {
		final long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on page " + RenderState.getSaveVersion() + ", mode " + RenderState.getMode());
			}
			Thread.sleep(20);
		}
	}
}
