import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Controls the stack of user interfaces: shows its own menu pages, moves between every page of
 * the game, and lends the soft keys and the list keys to the dialogs other screens show.
 *
 * The page shown is RenderState's save version and its owner is RenderState's mode (0 this
 * controller, 1 the MIDlet, 2 the high scores, 4 exit). A move is kept pending with the mode set
 * to 0, so that the run loop enters the controller; update() then shows the page and hands it to
 * its owner.
 */
final class ScreenController implements ScreenListener
{
	/**
	 * The menu pages: page, title, then per item its label, target (-1 back), flag, value given to
	 * the flag (flag 0 sets none) and the counter that hides (1) or greys (2) it.
	 */
	private static final int[][] MENUS = {
		{7, 0, 15, 9, 0, 0, 0, 16, 27, 14, 1, 0, 17, 28, 0, 0, 0, 18, 29, 0, 0, 2, 19, 22, 0, 0, 0, 20, 23, 0, 0, 0, 21, 30, 0, 0, 0},
		{9, 15, 22, 20, 0, 0, 12, 23, 10, 0, 0, 0, 24, 26, 15, 4, 0, 25, 11, 15, 8, 0},
		{10, 23, 26, 13, 16, 5, 15, 27, 13, 16, 6, 16, 28, 13, 16, 7, 17},
		{11, 25, 29, 26, 17, 9, 0, 30, 26, 17, 10, 0, 31, 26, 17, 11, 0},
		{28, 17, 32, -1, 3, 0, 0, 33, -1, 3, 1, 0},
		{29, 18},
		{35, 34, 35, 15, 13, 1, 0, 36, 17, 0, 0, 0, 17, 28, 0, 0, 0, 37, 16, 0, 0, 0}};

	/** Where the MIDlet's pages lead: page, result, target. Result 2 goes back elsewhere. */
	private static final int[] RESULTS = {15, 1, 36, 17, 1, 15, 19, 1, 7, 22, 1, 17, 23, 1, 25, 25, 2, 7, 26, 1, 17, 36, 1, 21, 36, 2, 35};

	private final MainCanvas canvas;
	private Command select;
	private Command back;
	/** The pages opened, the one shown on top. */
	private final int[] stack = new int[48];
	private int depth;
	private int pending = -1;
	/** Targets set by switchTo for results 1 and 2, used once. */
	private final int[] next = new int[3];
	/** The menu shown and, per row, its item's place in the menu (the locale for languages). */
	private int[] menu;
	private final int[] rows = new int[8];
	/** What the shown popup is (0 a list, 1 a message, 2 a bubble, 3 a text entry) and its rows. */
	private int type;
	private int count;

	ScreenController(final MainCanvas canvas) {
		this.canvas = canvas;
	}

	final int[] getPalette() {
		return Units.paletteNight;
	}

	final synchronized void open(final int page) {
		pending = page;
		RenderState.setMode(0);
	}

	final void switchTo(final int result, final int page) {
		next[result] = page;
	}

	final void handleResult(final int result) {
		int target = next[result];
		next[result] = 0;
		final int page = RenderState.getSaveVersion();
		for (int i = 0; target == 0 && i < RESULTS.length; i += 3) {
			if (RESULTS[i] == page && RESULTS[i + 1] == result) {
				target = RESULTS[i + 2];
			}
		}
		if (target == 0 && result == 2) {
			target = depth > 1 ? stack[depth - 2] : 7;
		}
		if (target != 0) {
			open(target);
		}
	}

	final void showCommands(final int type, final int count, final Command[] commands) {
		this.type = type;
		this.count = count;
		menu = null;
		RenderState.selectedIndex = 0;
		if (commands != null) {
			clearSoftKeys();
			for (int i = 0; i < commands.length; i++) {
				canvas.setSoftKey(commands[i], null);
			}
		}
	}

	private void clearSoftKeys() {
		if (select != null) {
			canvas.removeSoftKey(select);
			canvas.removeSoftKey(back);
		}
	}

	public final synchronized void update() {
		if (RenderState.getSaveVersion() == 0 && pending < 0) {
			pending = 7;
		}
		if (pending < 0) {
			return;
		}
		final int page = pending;
		pending = -1;
		clearSoftKeys();
		// Opening a page already on the stack goes back down to it; the main menu empties it.
		if (page == 7) {
			depth = 0;
		}
		int i = depth;
		while (i > 0 && stack[i - 1] != page) {
			i--;
		}
		if (i > 0) {
			depth = i;
		} else {
			stack[depth++] = page;
		}
		RenderState.setSaveVersion(page);
		final int owner = page == 27 ? 2 : page == 30 ? 4 : find(page) != null ? 0 : 1;
		RenderState.setMode(owner);
		if (owner == 0) {
			enter();
		}
	}

	private static int[] find(final int page) {
		for (int i = 0; i < MENUS.length; i++) {
			if (MENUS[i][0] == page) {
				return MENUS[i];
			}
		}
		return null;
	}

	/** Builds the menu page shown. */
	public final void enter() {
		menu = pending < 0 ? find(RenderState.getSaveVersion()) : null;
		if (menu == null) {
			return;
		}
		final String[] languages = ImageBank.loadLanguageNames();
		final int items = menu[0] == 29 ? languages.length : (menu.length - 2) / 5;
		PopupPanel.showMenu(items, null, ImageBank.getString(menu[1]), 1, 0, 0, -1, -1, null);
		count = 0;
		for (int i = 0; i < items; i++) {
			final int item = 2 + i * 5;
			final int state = menu[0] == 29 ? 0 : RenderState.getCounter(menu[item + 4]);
			if (state != 1) {
				PopupPanel.setItem(count, null, menu[0] == 29 ? languages[i] : ImageBank.getString(menu[item]), state);
				rows[count++] = menu[0] == 29 ? i : item;
			}
		}
		type = 0;
		RenderState.selectedIndex = 0;
		PopupPanel.scroll(0);
		select = new Command(ImageBank.getString(7), Command.OK, 1);
		back = new Command(ImageBank.getString(9), Command.BACK, 1);
		canvas.setSoftKey(select, null);
		if (depth > 1) {
			canvas.setSoftKey(back, null);
		}
	}

	/** Chooses the selected item of the menu shown; a grey item cannot be chosen. */
	private void choose() {
		final int row = rows[RenderState.selectedIndex];
		if (menu[0] == 29) {
			ImageBank.selectLocale(row);
			RenderState.setIntSlot(2, row);
			handleResult(2);
		} else if (RenderState.getCounter(menu[row + 4]) != 2) {
			if (menu[row + 2] != 0) {
				RenderState.setIntSlot(menu[row + 2], menu[row + 3]);
			}
			if (menu[row + 1] == -1) {
				handleResult(2);
			} else {
				open(menu[row + 1]);
			}
		}
	}

	public final void tick(final int loopTime, final int elapsed) {
	}

	public final void keyReleased(final int keyCode, final int gameAction) {
	}

	public final void paint(final Graphics g, final boolean b) {
		PopupPanel.paint(g);
	}

	/** 2/UP and 8/DOWN move the list selection or page the message; 5/FIRE chooses a menu item. */
	public final void keyPressed(final int key, final int action) {
		final int move = key == Canvas.KEY_NUM2 || action == Canvas.UP ? -1 : key == Canvas.KEY_NUM8 || action == Canvas.DOWN ? 1 : 0;
		if (type == 0) {
			RenderState.selectedIndex = MathUtil.max(0, MathUtil.min(count - 1, RenderState.selectedIndex + move));
			PopupPanel.scroll(0);
		} else if (type == 1) {
			PopupPanel.scroll(move);
		}
		if ((key == Canvas.KEY_NUM5 || action == Canvas.FIRE) && menu != null) {
			choose();
		}
	}

	public final void onCommand(final Command command) {
		if (command == select) {
			choose();
		} else if (command == back) {
			handleResult(2);
		}
	}
}
