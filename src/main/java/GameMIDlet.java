import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
* The base of the midlets. It helps to control the games by:
*
* Controlling the threads
*
* Controlling the resources
*
* Managing the game logic using a FSM
*/
public abstract class GameMIDlet extends MIDlet
		implements Runnable, ScreenListener {

	/**
	 * False when no stored settings were found.
	 */
	private boolean useDefaultLanguage = true;


	/**
	 * Stores the durations of the last eight loops.
	 */
	private int[] timeList;

	/**
	 * The last time that the system check the time.
	 */
	private long previousTime = -1L;

	/**
	 * Sum of the durations of the last eight loops.
	 */
	private int runningTime = -1;

	/**
	 * Index of the loop.
	 */
	private int timeIndex = -1;

	/**
	 * Total time elapsed since the last reset.
	 */
	private int elapsedTime = -1;

	/**
	 * The actual screen that is been shown on the screen.
	 */
	private ScreenListener displayScreen;

	/**
	 * Main canvas.
	 */
	protected MainCanvas canvas;

	/**
	 * Sound manager.
	 */
	protected MidiPlayer midiPlayer;

	/**
	 * Controls the stack of user interfaces.
	 */
	protected ScreenController mainScreenController;

	/**
	 * The actual game.
	 */
	protected HighScoreScreen highScoreScreen;

	/**
	 * True when destroyApp has been called.
	 */
	private boolean shutdownInProgress;

	/**
	 * True if the system has been started.
	 */
	private boolean initialized;

	/**
	 * True when the system must finish the execution.
	 */
	private boolean finalized;

	/**
	 * True when the system must pause its execution.
	 */
	private boolean pauseRequest;

	/**
	 * True when the system done some operations to release the resources.
	 */
	private boolean resourcesReleased;

	/**
	 * True once the screen has been painted since the last update.
	 */
	private boolean repaintRequest;

	/**
	 * Flag handed to the screen on each paint.
	 */
	private boolean paintFlag;

	/**
	 * True while a repaint is being requested.
	 */
	public boolean isPainting;

	/**
	 * State of the start-up menus.
	 */
	public int value = -1;

	/**
	 * True while the start-up menus of a new game are shown.
	 */
	private boolean freshGame;

	/**
	 * True once the sound menu has been built.
	 */
	private boolean soundMenuShown;

	/**
	 * Last command received while the start-up menus run.
	 */
	private Command command;

	/**
	 * Soft key that turns the music off.
	 */
	private Command K_SOFT_R;

	/**
	 * Soft key that confirms the current choice.
	 */
	private Command K_SOFT_L;

	/**
	 * Number of languages in the Games.
	 */
	private int numberOfLanguages;

	/**
	 * Stores the names of all the Languages available.
	 */
	String[] languageNames;

	/**
	 * True when the language menu has been built.
	 */
	private boolean languageMenuShown;

	/**
	 * The current thread.
	 */
	private Thread thread;

	/**
	 * Holds the default value of the screen width.
	 */
	public static int screenWidth;

	/**
	 * Holds the default value of the screen height.
	 */
	public static int screenHeight;

	/**
	 * This instance.
	 */
	private static GameMIDlet instance;


	/**
	 * Creates a new instance of GameMIDlet.
	 */
	public GameMIDlet() {
		// Set before the try block, so getInstance returns this object even when a later step
		// throws.
		instance = this;
		try {
			// Must stay eight entries: getLoopTime wraps the index with "& 7" and divides the
			// sum with ">> 3".
			timeList = new int[8];

			// Needs timeList allocated first, since it fills all eight slots.
			resetTime();

			canvas = GameFactory.newCanvas();
			screenWidth = canvas.getWidth();
			screenHeight = canvas.getHeight();

			midiPlayer = GameFactory.newSoundManager();
			// Music stays off until the player picks "on" in the sound menu (updateState, value
			// 2).
			midiPlayer.setEnabled(false);

			mainScreenController = new ScreenController(canvas);

			DataInputStream preferencesIn;

			// A stored settings record holds one int, the language index, written by saveSettings.
			// When it is present, useDefaultLanguage stays true and the language menu is skipped.
			if ((preferencesIn = RenderState.openReader("settings")) != null) {
				RenderState.setIntSlot(2, preferencesIn.readInt());
				preferencesIn.close();
			} else {
				// With no stored settings, updateState shows the language menu, unless only one
				// language exists.
				useDefaultLanguage = false;
			}

			RenderState.closeStreams();

			// Must run after slot 2 is filled, because init selects the locale stored in that
			// slot.
			ImageBank.init();

			// Count the available languages.
			numberOfLanguages = ImageBank.loadLanguageNames().length;
			// Only one language ...
			if (numberOfLanguages == 1) {
				RenderState.setCounter(2, 1);
			}

			PopupPanel.init(mainScreenController.getPalette());
			RenderState.setCounter(4, 1);

			highScoreScreen = GameFactory.newHighScoreScreen();
			highScoreScreen.init(this, mainScreenController, canvas);

			RenderState.setCounter(8, 1);
			RenderState.setCounter(9, 1);
			RenderState.setCounter(7, 1);
			RenderState.setCounter(6, 1);
		} catch (Throwable th) {
			// A failed start-up is reported to the application manager, which then does not start
			// the MIDlet.
			throw new RuntimeException(th.toString());
		}
	} // constructor()

	/**
	 * Returns the only instance of this class.
	 * @return the only instance of this class.
	 */
	public static final GameMIDlet getInstance() {
		return instance;
	} // method getInstance()

	/**
	 * Clean up the resources used.
	 */
	private void releaseResources() {
		if (!resourcesReleased) {
			ImageBank.closeStreams();
			resourcesReleased = true;
		}
	}

	/**
	 * The first call builds everything and starts the loop thread. Later calls, after pauseApp,
	 * only resume. initialized is set last, so a throw before it makes the next call repeat the
	 * start-up.
	 */
	protected final void startApp() {
		try {
		    if (initialized == true) {
				// If the game has been started
		        resumeApp();
			} else {
				// If the game has no started
				// While true, pickScreen returns null and the loop drives the start-up menus
				// through updateState and paintState.
				freshGame = true;

				onStartGame();
				// Application specific initialization...
				onResume();
				canvas.midlet = this;
				canvas.showScreen(true);
				// Start a new thread to control all the execution.
				thread = new Thread(this);
				thread.start();

				initialized = true;
			}
		} catch (Throwable th) {
		}
	}

	/**
	 * Application specific initialization.
	 */
	protected abstract void onStartGame();

	protected final void pauseApp() {
	    try {
		midiPlayer.restart();

		// application specific code follows ...
	       pauseRequest = true;

		onPause();
	    } catch (Throwable th) {
		}
    } // method pauseApp()

    /**
     * Application specific pause code.
     */
    protected abstract void onPause();

	protected final void resumeApp() {
	    try {
			// value is -1 before the start-up menus begin and again after they end, so
			// onFirstStart runs on resume in both cases.
			if (value == -1) {
				// Application specific initialization...
				onFirstStart();
			}

	    	RenderState.enabled = true;
	    	// Restarts the clock so the time spent paused is not counted as the next loop's
	    	// duration.
	    	previousTime = System.currentTimeMillis();
			pauseRequest = false;

	    	// Prepare the menu.
	    	if (value != -1) {
				PopupPanel.scroll(0);
	    	}
		}catch (Throwable th) {
		}
    }// method resumeApp()

	/**
	 * Application specific resume code.
	 */
    protected abstract void onResume();

    /**
     * Application specific first start code.
     */
    protected abstract void onFirstStart();

    protected final void destroyApp(boolean unconditional) {
        try {
			// Makes run leave its loop, then save, call onExit and release resources.
			finalized = true;
	    	// Tells run not to call notifyDestroyed, because the application manager is already
	    	// destroying the MIDlet.
	    	shutdownInProgress = true;

			if (thread != null) {
				// wait for the game loop to end
				thread.join();
				thread = null;
			}
		}catch (Throwable th) {
	    }
    }

    /**
     * Application specific shutdown code.
     */
    protected abstract void onExit();

    /**
     * Initializes and executes the game.
     */
    public final void run() {
		try {
	    	while (!(finalized)) {
				if (!pauseRequest) {
					// Compute the time to substract to the frames duration
					int loopTime = getLoopTime();
					// Select the display screen
					displayScreen = pickScreen();

					if (displayScreen != null) {
						// The actual context is controlling some ui, not
						// the midlet.
						displayScreen.update();

						// Now that the pickScreen may change, we check if
						// it has changed.
						ScreenListener screen2 = pickScreen();

						// We may have to initialize a new context.
						if (displayScreen != screen2) {
							if (screen2 != null) {
								// enter is called on the incoming screen, and timing is reset so
								// the switch does not skew the loop average.
								screen2.enter();
								resetTime();
							}
					    	displayScreen = screen2;
						} else {
							if (displayScreen == mainScreenController) {
								onIdle();
							}
						}

						//Verify again if the MIDlet is not paused
				    	if ((!finalized) && (!pauseRequest)) {
							if (displayScreen != this) {
								onKey(loopTime, elapsedTime);
							}
							// repaintRequest is set by paintScene, so tick runs only after a
							// frame has actually been drawn.
							if (repaintRequest) {
								displayScreen.tick(loopTime, elapsedTime);
								repaintRequest = false;
							}
							// Refresh the screen.
							requestRepaint();
					    }
					} else {
					   if (freshGame) {
						   // Returns false on the frame the menus are left, and that frame is not
						   // repainted.
						   boolean ok = updateState(loopTime, elapsedTime);
						   if ((!finalized) && (!pauseRequest) && ok) {
							   // refresh the screen
							   requestRepaint();
						   }
					   }
					}
			    }

				// Other processes could be running...
				yieldThread(thread);
			}

	    	// the game has been finalized
			if (finalized) {
				midiPlayer.restart();
				// Settings are not saved while the language menu (value 1) is still showing.
				if (value != 1) {
					// Save the user's preferences; a failed save does not stop the exit.
					try {
						saveSettings();
					} catch (Exception e) {
					}
				}
				// application specific finalization code
				onExit();
				// Release all the resources
				releaseResources();

				if (!shutdownInProgress) {
					notifyDestroyed();
				}
			}
		}catch (Throwable th) {
		}
    } // method run()
    /**
     * Writes the single int the constructor reads back: the language index in slot 2.
     */
    private void saveSettings() throws Exception {
	DataOutputStream preferencesOut;
	(preferencesOut = RenderState.openWriter("settings")).writeInt(RenderState.
		getIntSlot(2));
	preferencesOut.close();
	RenderState.closeStreams();
    }
    public final void yieldThread(Thread thread2) {
		try {
			Thread.yield();
		} catch (Exception e) {
		}
    }

    public final void requestRepaint() {
		// paintScene draws only while this flag is set. serviceRepaints blocks until the paint is
		// done, so system-initiated repaints at other times return at once.
		isPainting = true;
		// asks the displayable to be painted as soon as possible
		canvas.repaint();
		canvas.serviceRepaints();
		isPainting = false;
    }

    public final void paintScene(Graphics g) {

		if (!isPainting) {
			return;
		}

		if (displayScreen != null) {
			// The user is playing...
			if (displayScreen != this && RenderState.enabled ) {
				paintOverlay(g);
			}
			displayScreen.paint(g, paintFlag);

		} else {
			// The user is using one of the menus ...
			if (freshGame) {
				paintState(g);
			}
		}
		// Tells the loop a frame was drawn, which lets it call tick next time.
		repaintRequest = true;
	}

		public void onKeyPressed(int keyCode) {
			int gameAction;

			try {
				// Canvas.getGameAction throws for key codes that are not valid. Those are treated
				// as no game action (0).
				gameAction = canvas.getGameAction(keyCode);
			} catch (Exception ex) {
				gameAction = 0;
			}

			// Read once: the loop thread may set the field to null at any time.
			ScreenListener screen = displayScreen;
			if (screen != null) {
				screen.keyPressed(keyCode, gameAction);
				return ;
			}
			if (freshGame) {
				handleMenuKey(keyCode, gameAction);
			}
		}

		/**
		 * Handles a released key.
		 *
		 * @param keyCode keyCode which is released.
		 */
		public final void onKeyReleased(int keyCode) {
			ScreenListener screen = displayScreen;
			if (screen != null) {
				screen.keyReleased(keyCode, canvas.getGameAction(keyCode));
			}
		}

		public final void onKeyRepeated(int keyCode) {
			if (displayScreen != null) {
				return;
			}
		}


		public final void dispatchCommand(Command command2) {
			ScreenListener screen = displayScreen;
			if (screen != null) {
				screen.onCommand(command2);
			} else {
				if (freshGame) {
					command = command2;
					// In the midlet's own menu a command is handled, then treated as a press of
					// key 5 with the FIRE game action.
					if (value == 3)
					{
						onCommand(command2);
						handleMenuKey(Canvas.KEY_NUM5, Canvas.FIRE);
					}
				}
			}
		}

		public abstract int[][] getLevelLayouts ();

		public abstract String buildText (int str, int delayFrames, int styleIndex);

		public abstract void keyPressed (int keyCode, int gameAction);

		public abstract void onCommand (Command cmd);

		private void enterMenu() {
			onEnterMenu();
		}

		protected abstract void onEnterMenu ();

		/**
		 * Application specific menu code.
		 */
		private void exitMenu() {
			onLeaveMenu();
		}

		protected abstract void onLeaveMenu ();

		private void handleMenuKey(int keyCode, int gameAction) {
			switch (value) {
				case -1:
				case 0:
					break;
				case 1: // language menu
					// Scroll down
					if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN)
					{
						// Make sure that you can't go past the last language
						if (RenderState.selectedIndex < (numberOfLanguages - 1))
						{
							++RenderState.selectedIndex;
							PopupPanel.scroll(1);
							canvas.removeSoftKey(K_SOFT_L);
							K_SOFT_L = new Command(languageNames[RenderState.selectedIndex], Command.OK, 1);
							canvas.setSoftKey(K_SOFT_L, null);
						}
					} else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP)
					{

						// Now we need to make sure that you can't go any lower than 0
						if (RenderState.selectedIndex > 0)
						{
							--RenderState.selectedIndex;
							PopupPanel.scroll(-1);
							canvas.removeSoftKey(K_SOFT_L);
							K_SOFT_L = new Command(languageNames[RenderState.selectedIndex], Command.OK, 1);
							canvas.setSoftKey(K_SOFT_L, null);
						}
					} else if ((keyCode == Canvas.KEY_NUM5) || (gameAction == Canvas.FIRE))
					{
						// FIRE is treated like the left soft key. updateState applies the choice
						// on its next call.
						command = K_SOFT_L;
					}
						break;
				case 2: // sound menu
					// Only "music on" is reachable by key. "Off" needs the right soft key.
					if ((keyCode == Canvas.KEY_NUM5) || (gameAction == Canvas.FIRE))
					{
						command = K_SOFT_L;
					}
					break;
				case 3: // midlet's menu
					keyPressed(keyCode, gameAction);
					return;
				case 4:
					break;
				default:
					break;
			}
		}

		private boolean updateState(int loopTime, int elapsed)
		{
			boolean space = true;
			PopupPanel.scroll(0);

			switch (value)
			{
				case -1:
					// initialize the system
					enterMenu();
					value = 1;
					space = updateState(loopTime, elapsed);
					break;
				case 1:
					// The menu is shown only when no stored settings were found and more than one
					// language exists.
					if (!useDefaultLanguage && numberOfLanguages != 1)
					{
						if (!languageMenuShown)
						{
							boolean go = false;
							// userLanguage comes from parameter 7 of the "p" resource. A matching
							// two-letter code selects that language and skips the menu.
							if (RenderState.userLanguage != null) // User's language
							{
								String[] codes = ImageBank.getLocaleCodes();
								for (int i = 0; i < codes.length; i++)
								{
									if (codes[i].equals(RenderState.userLanguage))
									{
										ImageBank.selectLocale(i);
										RenderState.setIntSlot(2, i);
										value = 2;
										go = true;
										break;
									}
								}
							}

							if (!go)
							{
								String[] names = ImageBank.loadLanguageNames();
								languageNames = new String[numberOfLanguages];

								for (int i = 0; i < numberOfLanguages; ++i)
								{
									// Each language's own name is string 6 of its file. Locale 0
									// is selected again afterwards, so the menu text uses it until
									// a choice is made.
									ImageBank.selectLocale(i);
									languageNames[i] = ImageBank.getString(6);
								}
								ImageBank.selectLocale(0);

								PopupPanel.showMenu(names.length, null, "", 1, 0, 0, screenWidth, screenHeight, null);

								for (int i = 0; i < names.length; i++)
								{
									PopupPanel.setItem(i, null, names[i], 0);
								}

								// Preselects the language that matches the device locale, or the
								// first one when none matches.
								RenderState.selectedIndex = ImageBank.findLocaleIndex();
								if (RenderState.selectedIndex == -1)
								{
									RenderState.selectedIndex = 0;
								}

								K_SOFT_L = new Command(languageNames[RenderState.selectedIndex], Command.OK, 1);
								canvas.setSoftKey(K_SOFT_L, null);
								PopupPanel.scroll(0);

								languageMenuShown = true;
							}
							// Returns after building the menu, so a command is looked at from the
							// next frame on.
							break;
						}
						if ((command != null))
						{
							if (command == K_SOFT_L)
							{
								PopupPanel.hide();
								canvas.removeSoftKey(K_SOFT_L);
								K_SOFT_L = null;

								ImageBank.selectLocale(RenderState.selectedIndex);
								RenderState.setIntSlot(2, RenderState.selectedIndex);
								value = 2;
							}
							// Any command other than the left soft key is dropped.
							command = null;
						}
					}
					else
					{
						value = 2;
					}
					break;

				case 2:
					if (!soundMenuShown)
					{
						K_SOFT_L = new Command(ImageBank.getString(11), Command.OK, 1);
						K_SOFT_R = new Command(ImageBank.getString(12), Command.CANCEL, 1);
						canvas.setSoftKey(K_SOFT_L, null);
						canvas.setSoftKey(K_SOFT_R, null);
						Image img;

						img = ImageBank.loadImage(0);

						PopupPanel.showMessage(img, "", 1, 0, 0, screenWidth, screenHeight, null);
						PopupPanel.setText(ImageBank.getString(13));
						soundMenuShown = true;
					}

					else
					{
						// Any command hides the menu and moves on. Commands other than the two
						// soft keys leave the music setting as it is.
						if (command != null)
						{
							if (command == K_SOFT_L)
							{
								RenderState.setIntSlot(3, 0); // Music ON
								if (midiPlayer != null)
								{
									midiPlayer.setEnabled(true);
								}
							} else if (command == K_SOFT_R) {
								RenderState.setIntSlot(3, 1); // Music OFF
								if (midiPlayer != null)
								{
									midiPlayer.setEnabled(false);
								}
							}

							PopupPanel.hide();
							canvas.removeSoftKey(K_SOFT_L);
							canvas.removeSoftKey(K_SOFT_R);
							K_SOFT_L = null;
							K_SOFT_R = null;
							value = 3;
						}
					}
					break;
				case 3:
					if (!(updateMenu(loopTime, elapsed)))
					{
						exitMenu();
						// Leaving the menus: with freshGame false, pickScreen chooses screens from
						// RenderState's mode from now on.
						value = -1;
						freshGame = false;
						space = false;
						RenderState.setSaveVersion(0);
					}
					break;
				default:
					break;
			}
			return space;
		}

		/**
		 * Application specific menu update. Returns false to leave the menu.
		 *
		 * @param loopTime average duration of the last eight loops
		 * @param elapsed time elapsed since the last reset
		 */
		protected abstract boolean updateMenu (int loopTime, int elapsed);

		protected abstract void onKey (int loopTime, int elapsed);

		protected abstract void onIdle ();

		private void paintState(Graphics g) {
			switch (value) {
				case 0:
					break;
				case 1:
					PopupPanel.paint(g);
					break;
				case 2:
					PopupPanel.paint(g);
					break;
				case 3:
					paintMenu(g);
					break;
				case 4:
				   break;
				default:
					break;
			}
		}

		protected abstract void paintMenu (Graphics g);

		protected abstract void paintOverlay (Graphics g);

		/**
		 * Resets the system time. It allows us to get the elapsed time and compute
		 * how much time the system must wait. Also prepares the internal
		 * parameters of the Time logic.
		 */
    protected final void resetTime() {
	this.previousTime = System.currentTimeMillis();
	// Initialize the time logic.
	this.elapsedTime = 0;
	// Prepare to take measures.
	this.timeIndex = 0;
	for (int i = 0; i < 8; i++) {
	    // Seeds all eight slots with 40 ms (sum 8 × 40 = 320), so the first averages read 40
	    // instead of 0.
	    this.timeList[i] = 40;
	}
	this.runningTime = 320;
    }

    /**
     * Measures the time since the previous call and returns the average
     * duration of the last eight loops.
     */
    private int getLoopTime() {
	int iTimeValue = 0;
	long currentTime = System.currentTimeMillis();
	// time elapsed since the previous loop
	iTimeValue = (int)(currentTime - this.previousTime);
	// Gets the raw, unclamped duration. Only the eight-slot ring uses the clamped value.
	elapsedTime += iTimeValue;
	previousTime = currentTime;

	// To avoid some problems with the average time.
	if (iTimeValue > 500) {
		// A single stall cannot dominate the average. After a 900 ms pause with seven slots at 40,
		// the sum is 500 + 280 = 780 and the average is 97.
		iTimeValue = 500;
	}

	// Update the average time in the system.
	runningTime -= this.timeList[this.timeIndex];
	runningTime += iTimeValue;
	this.timeList[this.timeIndex] = iTimeValue;
	// "+" binds tighter than "&", so the index wraps from 7 to 0.
	this.timeIndex = (this.timeIndex + 1 & 7);
	// Now compute the average value for the system.
	return (this.runningTime >> 3);
    }

    /**
     * Chooses the screen that handles the current mode, or null while the
     * midlet runs its own start-up menus.
     */
    private ScreenListener pickScreen() {
		if (freshGame) {
			return null;
		}

		// Mode 4 ends the loop. Unlisted modes keep the current screen.
		switch (RenderState.getMode()) {
			case 0:
				return mainScreenController;
			case 1:
				return this;
			case 2:
				return highScoreScreen;
			case 3:
				return displayScreen;
			case 6:
				return displayScreen;
			case 4:
				finalized = true;
				return null;
			default:
				return displayScreen;
		}
    }

} // GameMIDlet
