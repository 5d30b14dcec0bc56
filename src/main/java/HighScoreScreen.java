import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Displays high score lists with optional level selection and player name entry.
 *
 * <p>This screen shows scores for each level with ranks and formatted
 * score values. It supports:
 * <ul>
 *   <li><b>Level selection</b> - Browse high scores by level when multiple levels exist</li>
 *   <li><b>Score display</b> - Shows the top 5 scores per level</li>
 *   <li><b>New entry detection</b> - Reports the rank reached by a submitted score</li>
 *   <li><b>Name entry</b> - Captures a player name for a new high score</li>
 * </ul>
 *
 * <p><b>Display Modes:</b>
 * <ul>
 *   <li>{@code state=2}: Display high scores of the selected level</li>
 *   <li>{@code state=4}: Display high scores after a score was submitted</li>
 *   <li>{@code state=5}: Level selector (when multiple levels exist)</li>
 *   <li>{@code state=6}: Name input dialog</li>
 * </ul>
 */
public final class HighScoreScreen implements Drawable {

    private String[][] names = null;

    private int[][][] scores = null;

    private String playerName;

    private int[] newScore;
    private int rank;
    private int selectedLevel;

    private GameMIDlet midlet;

    private ScreenController screens;

    private int state;
    private int previousState;
    private int pendingState;
    private int pendingResult = 0;
    private int stateCode = 7;
    private boolean backPressed;

    private Command[] commands;

    private static MainCanvas commandRegistry;

    private static boolean newEntry;

    private static int[][] levelTable;

    private static Command okCommand;

    private static Command backCommand;

    /**
     * Initializes the screen and loads high scores from RMS.
     *
     * <p>If no saved scores exist, initializes empty score arrays and stores them.
     * The {@code levelTable} from GameMIDlet determines how many score
     * lists are created.
     *
     * @param midlet   the MIDlet for formatting scores and accessing level data
     * @param screens  the ScreenController for navigation callbacks
     * @param canvas   the command registry the softkeys are removed from
     */
    public final void init(GameMIDlet midlet, ScreenController screens, MainCanvas canvas)
    {
        commandRegistry = canvas;
        this.midlet = midlet;
        this.screens = screens;
        Display.getDisplay(midlet);
        levelTable = this.midlet.getLevelLayouts();
        // Six slots per level: five shown and saved, plus one overflow slot used while shifting in
        // insertScore.
        names = new String[levelTable.length][6];
        int tempVar;
        // The first column of each levelTable row holds the level's title text id; the rest are
        // column headers, one per score value. A row of length 1 still gets one score value so
        // every row can be compared on index 0.
        tempVar = levelTable[0].length - 1;
        if (tempVar == 0) {
            tempVar = 1;
        }
        newScore = new int[tempVar];
        scores = new int[levelTable.length][6][tempVar];
        try {
            DataInputStream dis;
            // Opening only checks that the record exists; the stream is closed again and
            // loadScores reopens it for reading.
            if ((dis = RenderState.openReader("HoF")) != null) {
                dis.close();
                RenderState.closeStreams();
                loadScores();
            } else {
                RenderState.closeStreams();
                // With no saved record, every name is empty and every score is zero, and this
                // blank table is written at once so later loads find a complete record.
                playerName = "";
                for (int k = 0; k < scores.length; k ++) {
                    for (int entry = 0; entry < scores[k].length; entry++) {
                        names[k][entry] = "";
                        for (int an = 0; an < scores[k][entry].length; an++)
                            scores[k][entry][an] = 0;
                    }
                }
                saveScores();
            }
            return;
        } catch (Exception t) {
            return;
        }
    }

    /** Saves all high scores to RMS storage. */
    private void saveScores()
    {
        int k;
        int entry;
        try {
            DataOutputStream dos;
            (dos = RenderState.openWriter("HoF")).writeUTF(playerName);
            for (k = 0; k < levelTable.length; k++) {
                for (entry = 0; entry < 5; entry++) {
                    dos.writeUTF(names[k][entry]);
                    for (int an = 0; an < scores[k][entry].length; an++) {
                        dos.writeInt(scores[k][entry][an]);
                    }
                }
            }
            dos.close();
            RenderState.closeStreams();
            return;
        } catch (Exception t) {
            return;
        }
    }

    /**
     * Submits a score for potential high score list entry.
     *
     * <p>If the score qualifies for the top 5, it is inserted with an empty
     * name. The score list is shown afterwards in either case.
     *
     * @param level      the level index to submit the score to
     * @param score      the score values
     * @param playerName not used
     * @return the rank achieved (1-5 if in top 5, 6 otherwise)
     */
    public final int submitScore(int level, int[] score, String playerName)
    {
        // The flag is cleared by buildScoreText, so the rank message shows on the first score
        // screen after a submission only.
        newEntry = true;
        rank = 6;
        for (int k = 0; k < score.length; k++) {
            newScore[k] = score[k];
        }
        selectedLevel = level;
        // Only a first value strictly above the fifth entry's value qualifies, so a tie with fifth
        // place is not listed and rank stays 6.
        if (newScore[0] > scores[level][4][0]) {
            insertScore(newScore, "");
            state = 4;
        } else {
            state = 4;
        }
        return rank;
    }

    /** Updates the display based on the current state. */
    private void updateDisplay()
    {
        if (commands != null) {
            for (int k = 0; k < commands.length; k++) {
                commandRegistry.removeSoftKey(commands[k]);
            }
            commands = null;
        }
        // With a single level the selector is skipped and the list for level 0 is shown directly.
        if (state == 5) {
            if (levelTable.length != 1) {
                int numItems = levelTable.length;
                PopupPanel.showMenu(numItems, null, ImageBank.getString(178), 0, 0,
                        0, -1, -1,
                        null);
                for (int k = 0; k < numItems; k++)
                    PopupPanel.setItem(k, null, ImageBank.getString(levelTable[k][0]),
                            0);
                // -2 is the state that BACK/CANCEL moves to through onCommand; on the next press
                // it sets pendingResult to 2, which leaves the screen.
                pendingState = -2;
                okCommand = new Command(ImageBank.getString(6), Command.OK, 1);
                backCommand = new Command(ImageBank.getString(9), Command.BACK, 1);
                commands = new Command[] { okCommand, backCommand };
                screens.showCommands(0, numItems,
                        commands);
            } else {
                selectedLevel = 0;
                state = 2;
                updateDisplay();
            }
        } else if (state == 6) {
            PopupPanel.showMessage(
                null,
                ImageBank.getString(180),
                0, 0,
                0,
                -1, -1,
                null);
                
            RenderState.setStringSlot(0, playerName);
                
            okCommand = new Command(ImageBank.getString(7), Command.OK, 1);
            commands = new Command[] { okCommand };
            screens.showCommands(3, 0, commands);
        } else if (state == 2) {
            pendingState = -2;
            PopupPanel.showMessage(null, ImageBank.getString(levelTable[selectedLevel][0]), 0, 0, 0, -1, -1, "");
            String scoreMessage = buildScoreText();
            PopupPanel.setText(scoreMessage);
            new Command(ImageBank.getString(177), Command.OK, 1);
            backCommand = new Command(ImageBank.getString(9), Command.BACK, 1);
            commands = new Command[] { backCommand };
            screens.showCommands(1, 1,
                    commands);
        } else if (state == 4) {
            pendingState = -2;
            PopupPanel.showMessage(null, ImageBank.getString(levelTable[selectedLevel][0]), 0, 0,
                    0, -1, -1, "");
            String scoreMessage = buildScoreText();
            PopupPanel.setText(scoreMessage);
            new Command(ImageBank.getString(177), Command.BACK, 1);
            okCommand = new Command(ImageBank.getString(9), Command.BACK, 1);
            commands = new Command[] { okCommand };
            screens.showCommands(1, 1,
                    commands);
        }
        // From the score list of one level, BACK returns to the level selector only when there is
        // more than one level.
        if (state == 2) {
            if (levelTable.length != 1) {
                pendingState = 5;
            } else {
                pendingState = -2;
            }
        }
        if (state == -2) {
            pendingResult = 2;
        }
        if (state == -1) {
            pendingResult = 1;
        }
        // The shown mode is kept here because state is reset to 0 once the display has been built;
        // key and command handling look at previousState.
        previousState = state;
    }

    /** Applies the confirmed choice of the currently shown dialog. */
    private void applyPending()
    {
        // For the level list this is the chosen item index; for the name dialog the name is read
        // from string slot 0.
        int dialogId = RenderState.selectedIndex;
        switch (previousState) {
            default:
                break;
            case 5:
                selectedLevel = dialogId;
                state = 2;
                return;
            case 6:
                state = 4;
                playerName = RenderState.getStringSlot(0);
                // The same name is inserted at the player's rank and kept as the default for the
                // next entry.
                insertScore(newScore, playerName);
                return;
        }
    }

    private void loadScores()
    {
        int k;
        int entry;
        try {
            DataInputStream dis = RenderState.openReader("HoF");
            playerName = dis.readUTF();
            for (k = 0; k < levelTable.length; k++) {
                for (entry = 0; entry < 5; entry++) {
                    names[k][entry] = dis.readUTF();
                    for (int an = 0; an < scores[k][entry].length; an++) {
                        scores[k][entry][an] = dis.readInt();
                    }
                }
            }
            dis.close();
            RenderState.closeStreams();
            return;
        } catch (Exception t) {
            return;
        }
    }

    /**
     * Builds the formatted score text for display. Includes rank achievement
     * message (if new entry), column headers and the formatted score list.
     *
     * @return the complete score text string with \\n line break markers
     */
    private String buildScoreText()
    {
        StringBuffer text = new StringBuffer();
        // rank is at most 5 only when the submitted score entered the list.
        if (rank <= 5 && newEntry) {
            text.append(ImageBank.getFormattedString(173, new String[] { String.valueOf(rank) })).append("\\n");
        } else if (newEntry) {
            // 5 is the shortlist size.
            text.append(ImageBank.getFormattedString(174, new String[] { "5" })).append("\\n");
        }
        // Column headers are written only when a level has more than one score value.
        if (levelTable[selectedLevel].length > 2) {
            text.append("  ");
            for (int k = 1; k < levelTable[selectedLevel].length; k++) {
                text.append(ImageBank.getString(levelTable[selectedLevel][k])).append("  ");
            }
            text.append("\\n");
        }
        for (int k = 0; k < 5; k++) {
            text.append(k + 1).append(".");
            for (int an = 0; an < scores[selectedLevel][k].length; an++)
                text.append("  ").append(midlet.buildText(selectedLevel, an, scores[selectedLevel][k][an]));
            // No line break after the fifth row, so the text does not end in an empty line.
            if (k < 4) {
                text.append("\\n");
            }
        }
        newEntry = false;
        return text.toString();
    }

    /**
     * Inserts a new score into the high score list at the appropriate position.
     *
     * @param vals  the score values
     * @param s     the name stored with the score
     */
    private void insertScore(int[] vals, String s)
    {
        // The copy keeps the stored row separate from the caller's array, which in submitScore is
        // the reused newScore field.
        int[] newScore = new int[vals.length];
        boolean inserted = false;
        for (int k = 0; k < vals.length; k++)
            newScore[k] = vals[k];
        // Walks from the last shown slot (index 4) upward. Each slot the new score beats is copied
        // one place down and lowers rank by one, starting from the 6 set in submitScore. A score
        // of 50 against 90,70,40,30,10 shifts slots 4,3,2 and stops at slot 1, so rank ends at 3.
        for (int j1 = 4; j1 >= 0; j1--) {
            if (vals[0] > scores[selectedLevel][j1][0] && inserted == false) {
                // This moves the row reference, not a copy, so slots j1 and j1+1 share one array
                // until j1 is overwritten. Index 5 is the sixth, never-shown slot that takes the
                // entry pushed off the list.
                scores[selectedLevel][j1 + 1] = scores[selectedLevel][j1];
                names[selectedLevel][j1 + 1] = names[selectedLevel][j1];
                rank--;
                if (j1 == 0) {
                    scores[selectedLevel][j1] = newScore;
                    names[selectedLevel][j1] = s;
                    inserted = true;
                }
            }
            // Only the first value of each row is compared, and a tie does not displace the
            // existing entry; the new row lands just below the equal score.
            if (vals[0] <= scores[selectedLevel][j1][0]
                    && inserted == false) {
                scores[selectedLevel][j1 + 1] = newScore;
                names[selectedLevel][j1 + 1] = s;
                inserted = true;
            }
        }
        saveScores();
    }

    /** Hands a pending result over to the screen controller. */
    public final void update()
    {
        // The result is handed over once and then cleared, so each exit is reported a single time.
        if (pendingResult != 0) {
            screens.switchTo(2, stateCode);
            screens.handleResult(pendingResult);
            pendingResult = 0;
        }
    }

    public final void enter()
    {
        // Flag 14 requests a return to the level selector; it is cleared so the reset happens only
        // once.
        if (RenderState.getIntSlot(14) == 1) {
            newEntry = false;
            state = 5;
            RenderState.setIntSlot(14, 0);
        }
    }

    public final void tick(int loopTime, int elapsed)
    {
        // The display is rebuilt only on the first press after a state change, and 0 marks it as
        // already shown.
        if (state != 0) {
            updateDisplay();
            state = 0;
        }
        // A confirm seen by onCommand or keyPressed is applied on the next press instead of being
        // passed to the controller.
        if (backPressed) {
            applyPending();
            backPressed = false;
        } else
            screens.tick(loopTime, elapsed);
    }

    public final void keyReleased(int keyCode, int gameAction)
    {
    }

    public final void keyPressed(int keyCode, int gameAction)
    {
        // In the name dialog every input goes to the controller. Otherwise 5 or FIRE counts as a
        // confirm only in the level selector.
        if (keyCode != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE
                || previousState == 6)
            screens.keyPressed(keyCode, gameAction);
        else if (previousState == 5) {
            backPressed = true;
        }
    }

    public final void onCommand(Command command)
    {
        switch (command.getCommandType()) {
            case Command.BACK /* 2 */:
            case Command.CANCEL /* 3 */:
                // In the name dialog the command goes to the controller; elsewhere BACK moves to
                // the state chosen when the screen was built.
                if (previousState == 6) {
                    screens.onCommand(command);
                } else {
                    state = pendingState;
                }
                break;
            case Command.OK /* 4 */:
                backPressed = true;
                break;
        }
    }

    /** Paints the screen - high scores are drawn via PopupPanel. */
    public final void paint(Graphics g, boolean animate)
    {
        PopupPanel.paint(g);
    }
}
