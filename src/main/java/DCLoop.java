/*
 * Drives a game's screen flow as a GameMIDlet subclass: the screen number from
 * RenderState.getSaveVersion() decides what tick, enter, paintScreen, keyPressed and onCommand do.
 * Two splash images are timed by updateMenu and drawn by paintMenu. Loading screens step stepIndex
 * through one unload or load call per tick while paintBars shows progress, and wipe screens
 * animate black bars through wipeTick and wipeTickEnd. Dialogs set leftCommand and rightCommand
 * and can store a follow-up screen number, and a command or FIRE then runs runAction for that
 * screen. Handlers record a pending result in nextAction, which update() passes to
 * mainScreenController and clears; onExit writes progress to the "loopRMS" record and onResume
 * clears it.
 */
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCLoop extends GameMIDlet implements Drawable {
   /**
    * Created in the constructor; tick scrolls it every frame, screens 22 and 23 draw its dialog
    * and commands, and screen 25 uses it to open a browser.
    */
   private static TrialScreen menu;
   static final int[][] levelLayouts;
   private Image introImageOne;
   private Image introImageTwo;
   /**
    * -1 when the intro is not running, 0 while the first image shows and 1 while the second shows;
    * keyPressed treats every key as a skip while it is not -1.
    */
   private int introState = -1;
   /**
    * The elapsed value after which the current intro image gives way to the next.
    */
   private int introDeadline = -1;
   /**
    * Set by keyPressed during the intro and cleared by updateMenu once it has moved the intro on.
    */
   private boolean skipRequested;
   /**
    * Set by every updateMenu call during the intro and cleared by paintMenu after it draws, so
    * each image is drawn once per update.
    */
   private boolean needsRedraw;
   /**
    * 0 means nothing pending; update() passes 1 or 2 to mainScreenController.handleResult and then
    * resets the value to 0.
    */
   int nextAction = 0;
   Command leftCommand;
   Command rightCommand;
   /**
    * Reused arrays handed to showDialog; in pairCommands the right command is always placed at
    * index 0 and the left one at index 1.
    */
   private final Command[] singleCommands = new Command[1];
   private final Command[] pairCommands = new Command[2];
   /**
    * Follows int slot 3 in onIdle: a slot value of 0 means sound is on.
    */
   private boolean soundEnabled = false;
   private boolean initialized = false;
   MathUtil input;
   private Command continueCommand;
   private Command emptyCommand;
   private Command backCommand;
   private Command nextCommand;
   private Command retryCommand;
   private Command okCommand;
   private Command cancelCommand;
   private Image backgroundImage;
   private Units renderer;
   /**
    * The values 3, 4 and 8 select different end-of-level flows in tick; runAction sets 3, the play
    * command on screen 22 sets 4, and openLevel reads the mode from int slot 15.
    */
   int gameMode;
   /**
    * Reused argument arrays for ImageBank.getFormattedString, sized for the one, two or three
    * values each message takes.
    */
   String[] numberArgs = new String[1];
   String[] textArgs = new String[2];
   String[] statusArgs = new String[3];
   /**
    * How many of the 15 level items on screen 26 can be picked; openLevel rejects any index at or
    * above it. It starts at 5, checkLevelUnlock raises it by 5 per newly opened world, and
    * resetRound sets it to 15, so it fits the single byte onExit writes.
    */
   int maxLevel = 5;
   int levelCounter;
   int hintState;
   /**
    * Set by showPrompt and put back to -1 by resetGame.
    */
   int pendingTarget = -1;
   boolean unusedFlag;
   boolean audioPaused;
   boolean unusedFlagC;
   /**
    * Starts true; resetGame clears it and startDemo or key 0 after the combo set it. It gates the
    * score submission in tick and the choice between the final and level-end dialogs.
    */
   boolean demo = true;
   boolean demoPending;
   boolean levelEndPending;
   boolean levelReady = true;
   boolean scoreUpdated;
   int elapsed;
   /**
    * Levels come in worlds of five: currentLevel / 5 is the world used to index bestScores and
    * currentLevel % 5 == 4 marks the last level of a world. For example, level 14 is in world 2
    * and is its last level.
    */
   static int currentLevel;
   int levelScore;
   int extraScore;
   int penalty;
   int bonusLeft;
   int finalScore;
   int streak;
   int lastTick;
   /**
    * Used as a level index rather than only a score: string 89 + roundScore names it, screen 13
    * sets it to a multiple of 5, showNextRound adds one, and a mode-3 restart copies it into
    * currentLevel.
    */
   int roundScore;
   /**
    * Compared with the world's target in checkLevelUnlock and stored as that world's best in
    * computeBonus.
    */
   static int totalScore;
   int bonusCount;
   int livesLeft;
   int timeLeft;
   /**
    * levelScores is read at indexes 0 through scoreTier (at most 3); bestScores keeps one best
    * total per world 0 to 2.
    */
   static int[] levelScores = new int[4];
   static int[] bestScores = new int[3];
   /**
    * While hintShown or promptShown is set, tick consumes no input and the up and down keys page
    * the bubble instead.
    */
   static boolean hintShown;
   static boolean promptShown;
   /**
    * Set by showMessage; while set, showHint and showMessage open no further bubble.
    */
   static boolean hintOpening;
   /**
    * One bit per hint: showMessage sets the bit so a hint with a nonzero bit is shown once only,
    * while bit 0 is never recorded. resetState clears it and onExit saves it.
    */
   static int unlockedMask;
   static int scrollOffset;
   // The camera (pixels) and its vertical move this frame; scrollOffset holds the horizontal one.
   static int cameraX;
   static int cameraY;
   int cameraMoveY;
   // What the ride screen draws of the HUD.
   boolean hideMeter;
   boolean showLabels;
   boolean showHeader;
   boolean showTarget;
   /**
    * loadScores sets scoreTier from int slot 17; in mode 8, tick runs screen 15 again and raises
    * scoreCounter by one each time until it reaches scoreTier.
    */
   private static int scoreTier;
   static int scoreCounter;
   /**
    * Set by checkLevelUnlock when totalScore has reached the world's target score.
    */
   private boolean canAdvance;
   /**
    * Set once the key combo completes; onExit then no longer saves, and keys 7 and 0 switch to
    * resetRound and the 2000-point bonus.
    */
   boolean finished;
   int comboIndex;
   private boolean tutorialSeen;
   private Command playCommand;
   private Command exitCommand;
   /**
    * Holds mapKey results, so on a keypad the sequence is 7, 8, 6, 3, 2, 8, 6, 4.
    */
   int[] comboSequence = new int[]{9, 3, 1, 6, 2, 3, 1, 0};
   /**
    * -1 before a loading screen has started; each tick of a loading screen runs the step for the
    * current value and then increments it.
    */
   int stepIndex = -1;
   /**
    * Frame counters for wipeBars and wipeBarsEnd; each paint of a wipe adds one.
    */
   int wipeTick = 0;
   int wipeTickEnd = 0;

   /**
    * Counter 11 is zeroed and image 3 is loaded here; enter() later shows that image on the soft
    * key.
    */
   public DCLoop() {
      menu = new TrialScreen(this);
      this.tutorialSeen = false;
      RenderState.setCounter(11, 0);
      this.backgroundImage = ImageBank.loadImage(3);
   }

   /**
    * input and renderer are created only here, and the other methods use both without a null
    * check; the initialized flag keeps a repeated call from building them again.
    */
   protected final void onStartGame() {
      if(!this.initialized) {
         RenderState.setCounter(10, 1);
         RenderState.setCounter(12, 1);
         this.input = new MathUtil(this);
         this.renderer = new Units(this);
         PathData.extraCount = 2;
         new ParticleSystem(Units.variantC);
         Units.setTheme(2);
         this.initialized = true;
      }

   }

   /**
    * Clearing both direction flags keeps a key released during the pause from staying held once
    * play resumes.
    */
   protected final void onPause() {
      if(this.soundEnabled) {
         this.playSound(64, -1, true);
      }

      this.input.leftHeld = false;
      this.input.rightHeld = false;
   }

   /**
    * Reacts to the current screen. On a loading or wipe screen the step counter is moved back by
    * one, so the step that was under way when play stopped runs again on the next tick.
    */
   protected final void onFirstStart() {
      int mode = RenderState.getSaveVersion();
      midiPlayer.stop();
      if(isTransient(mode) && this.stepIndex > -1) {
         --this.stepIndex;
      }

      // Screen 15 restarts either at its first group-load step (1) or from the very beginning
      // (-1), never part way through.
      if(mode == 15) {
         if(this.stepIndex >= 1) {
            this.stepIndex = 1;
         } else {
            this.stepIndex = -1;
         }
      } else {
         // Screens 35 to 40 and the loading and wipe screens go on through input.advance(); any
         // other screen reports result 2.
         if(mode != 35 && mode != 36 && mode != 37 && mode != 38 && mode != 39 && !isTransient(mode) && mode != 40) {
            this.nextAction = 2;
            return;
         }

         this.input.advance();
      }

   }

   protected final void onResume() {
      // The saved record is deleted before the in-memory state goes back to its defaults.
      RenderState.clearRecord("loopRMS");
      this.resetState();
   }

   /**
    * Counters 16 and 17 are set nonzero here, which checkLevelUnlock reads as worlds 1 and 2 still
    * being locked.
    */
   private final void resetState() {
      this.maxLevel = 5;
      this.levelCounter = 0;
      unlockedMask = 0;
      PathData.scrollPos = 0;
      RenderState.setCounter(12, 1);
      RenderState.setIntSlot(9, 0);
      RenderState.setCounter(16, 2);
      RenderState.setCounter(17, 2);
      PathData.extraCount = 0;
      Units.setTheme(0);
      ParticleSystem.setImageTable(Units.variantA);
   }

   /**
    * Selects the particle image table for a world through levelData.
    */
   static final void playLevel(int i) {
      ParticleSystem.setImageTable(levelData(i));
   }

   static final int[] levelData(int i) {
      // World 1 maps to variantB and world 2 to variantC; any other value, including 0, gets
      // variantA.
      return i == 1?Units.variantB:(i == 2?Units.variantC:Units.variantA);
   }

   /**
    * Saves progress unless the combo has finished. Values are written in a fixed order (byte
    * maxLevel, counters 16 and 17, byte scrollPos, byte counter 12, totalScore, livesLeft,
    * timeLeft, roundScore, three best scores, levelCounter, unlockedMask), and any reader must
    * follow that order.
    */
   protected final void onExit() {
      if(this.finished) {
         return;
      }

      DataOutputStream out;
      if((out = RenderState.openWriter("loopRMS")) == null) {
         return;
      } else {
         try {
            this.writeHeader(out);
            this.writeProgress(out);
            out.writeInt(this.levelCounter);
            out.writeInt(unlockedMask);
            RenderState.closeStreams();
         } catch (IOException e) {
            ;
         }

      }
   }

   private final void writeHeader(DataOutputStream out) throws IOException {
      out.writeByte(this.maxLevel);
      out.writeInt(RenderState.getCounter(16));
      out.writeInt(RenderState.getCounter(17));
   }

   private final void writeProgress(DataOutputStream out) throws IOException {
      // writeByte keeps just the low eight bits of the value.
      out.writeByte(PathData.scrollPos);
      out.writeByte(RenderState.getCounter(12));
      out.writeInt(totalScore);
      out.writeInt(this.livesLeft);
      out.writeInt(this.timeLeft);
      out.writeInt(this.roundScore);

      for(int i = 0; i < bestScores.length; ++i) {
         out.writeInt(bestScores[i]);
      }

   }

   protected final void onEnterMenu() {
      // The two intro images are loaded only while the menu intro runs; onLeaveMenu drops them.
      this.introImageOne = ImageBank.loadImage(4);
      this.introImageTwo = ImageBank.loadImage(6);
   }

   protected final void onLeaveMenu() {
      this.introImageOne = null;
      this.introImageTwo = null;
      // Both images are released and the heap is collected before the path data and level graphics
      // are allocated, which leaves room for them.
      PathData.allocate();
      System.gc();
      this.renderer.loadLevel(PathData.extraCount);
      System.gc();
      // Every dialog command is built here, so enter, showDialog and the show methods need this
      // call to have run first.
      this.continueCommand = new Command(ImageBank.getString(8), Command.BACK, 1);
      this.emptyCommand = new Command("", Command.BACK, 1);
      this.backCommand = new Command(ImageBank.getString(9), Command.BACK, 1);
      this.nextCommand = new Command(ImageBank.getString(12), Command.BACK, 1);
      this.retryCommand = new Command(ImageBank.getString(58), Command.OK, 1);
      this.okCommand = new Command(ImageBank.getString(7), Command.OK, 1);
      // Screen 17 removes the right command, also when quick play reaches it before any dialog set one.
      this.rightCommand = this.okCommand;
      this.cancelCommand = new Command(ImageBank.getString(11), Command.OK, 1);
      // The same slot-3 test as onIdle: a value of 0 means sound is on, so the music starts.
      if(RenderState.getIntSlot(3) == 0) {
         this.playSound(64, -1, false);
      }

   }

   /**
    * elapsed counts from the last time reset; the first call arms a 2000 ms deadline for the
    * first image.
    */
   protected final boolean updateMenu(int loopTime, int elapsed) {
      boolean showing = true;
      if(this.introState == -1) {
         // For example, a first call at elapsed 100 shows image one until elapsed passes 2100.
         this.introDeadline = elapsed + 2000;
         this.introState = 0;
         this.needsRedraw = true;
      }

      if(this.introState == 0) {
         // A skip moves on at once. Either way the second image gets a fresh 5000 ms from that
         // moment, so leaving the first at 2101 keeps the second until 7101.
         if(this.introDeadline < elapsed || this.skipRequested) {
            this.introDeadline = elapsed + 5000;
            this.introState = 1;
            this.skipRequested = false;
         }

         this.needsRedraw = true;
      }

      if(this.introState == 1) {
         if(this.introDeadline < elapsed || this.skipRequested) {
            // Returning false signals the intro is over; introState goes back to -1 so keyPressed
            // stops treating keys as skips.
            this.introState = -1;
            showing = false;
            this.skipRequested = false;
         }

         this.needsRedraw = true;
      }

      return showing;
   }

   protected final void paintMenu(Graphics g) {
      // Each image fills the screen with its own background colour and is drawn centred, since
      // anchor 3 is HCENTER | VCENTER.
      if(this.needsRedraw) {
         if(this.introState == 0) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if(this.introImageOne != null) {
               g.drawImage(this.introImageOne, screenWidth >> 1, screenHeight >> 1, 3);
            }
         } else if(this.introState == 1) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(3355477);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if(this.introImageTwo != null) {
               g.drawImage(this.introImageTwo, screenWidth >> 1, screenHeight >> 1, 3);
            }
         }

         this.needsRedraw = false;
      }

   }

   /**
    * Runs once per frame for the current screen. Screens 8 and 17 do nothing here because their
    * work is in painting, and the listed controller screens are handed to mainScreenController.
    */
   public final void tick(int loopTime, int elapsed) {
      menu.scroll(loopTime);
      this.elapsed = elapsed;
      switch(RenderState.getSaveVersion()) {
      case 8:
      case 17:
         return;
      case 13:
      case 14:
      case 20:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 35:
      case 37:
      case 38:
      case 39:
      case 40:
         mainScreenController.tick(loopTime, elapsed);
         return;
      case 15:
         // Screen 15 loads in order: step -1 unloads the world's groups, step 0 resets the round,
         // steps 1 to 5 load groups 0 to 4 for the current world, and step 6 closes the streams
         // and flags the end.
         if(this.stepIndex == -1) {
            this.levelEndPending = false;
            this.renderer.unloadGroup(PathData.extraCount);
            ++this.stepIndex;
         } else if(this.stepIndex >= 1 && this.stepIndex < 6) {
            this.renderer.loadGroup(this.stepIndex - 1, currentLevel / 5);
            ++this.stepIndex;
         } else if(this.stepIndex == 0) {
            ++this.stepIndex;
            // Slot 13 set to 1 skips the reset once and is cleared, so the current round state is
            // kept.
            if(RenderState.getIntSlot(13) == 1) {
               RenderState.setIntSlot(13, 0);
            } else {
               this.resetGame();
               // In mode 3, counter 12 at 0 resumes at the level held in roundScore; otherwise
               // both scores start again from 0.
               if(this.gameMode == 3) {
                  if(RenderState.getCounter(12) == 0) {
                     currentLevel = this.roundScore;
                     this.levelScore = 0;
                  } else {
                     this.roundScore = 0;
                     totalScore = 0;
                  }
               }

               this.input.startRound();
            }
         } else if(this.stepIndex == 6) {
            ++this.stepIndex;
            this.levelEndPending = true;
            ImageBank.closeStreams();
         }

         // The screen finishes only once loading has ended and more than 1000 ms have passed, so
         // the bar stays visible for at least a second.
         if(this.levelEndPending && elapsed > 1000) {
            this.stepIndex = -1;
            this.levelEndPending = false;
            this.nextAction = 1;
         }

         return;
      case 16:
         // Screens 16 and 21 unload the whole world and then call loadLevel six times (steps 0 to
         // 5) before the one-second wait; 16 then goes to screen 19 and 21 to screen 18, each with
         // the end-wipe counter reset.
         if(this.stepIndex == -1) {
            this.renderer.unloadAll(currentLevel / 5);
            ++this.stepIndex;
         } else if(this.stepIndex >= 0 && this.stepIndex < 6) {
            this.renderer.loadLevel(PathData.extraCount);
            ++this.stepIndex;
         } else if(this.stepIndex == 6) {
            ++this.stepIndex;
            this.levelReady = true;
            ImageBank.closeStreams();
         }

         if(this.levelReady && elapsed > 1000) {
            this.stepIndex = -1;
            this.levelReady = false;
            this.wipeTickEnd = 0;
            this.startScreen(19);
         }

         return;
      case 18:
         if(this.gameMode == 8) {
            // In mode 8 screen 15 is started again while scoreCounter is below scoreTier; a tier
            // of 2 gives two more loading passes before the scores show.
            if(scoreTier > scoreCounter) {
               ++scoreCounter;
               this.demoPending = false;
               this.startScreen(15);
               return;
            }

            // wipeBarsEnd on screen 18 keeps adding one per paint without finishing, so this waits
            // until the wipe has run 29 frames.
            if(this.wipeTickEnd < 29) {
               return;
            }

            RenderState.setCounter(10, 1);
            this.showScores();
            return;
         }

         if(this.gameMode == 4) {
            if(this.wipeTickEnd < 29) {
               return;
            }

            this.showContinue();
            return;
         }

         if(this.gameMode == 3) {
            if(this.wipeTickEnd < 29) {
               return;
            }

            // At a roundScore that is a multiple of 5, demoPending becomes the inverse of demo.
            if(this.roundScore % 5 == 0) {
               this.demoPending = !this.demo;
            }

            this.showLevelEnd();
            return;
         }

         RenderState.setCounter(10, 1);
         return;
      case 19:
         // Screen 19 leaves after its 29-frame wipe and, unlike the others, goes on to the input
         // step below.
         if(this.wipeTickEnd < 29) {
            return;
         }

         this.nextAction = 1;
         break;
      case 21:
         if(this.stepIndex == -1) {
            this.renderer.unloadAll(currentLevel / 5);
            ++this.stepIndex;
         } else if(this.stepIndex >= 0 && this.stepIndex < 6) {
            this.renderer.loadLevel(PathData.extraCount);
            ++this.stepIndex;
         } else if(this.stepIndex == 6) {
            ++this.stepIndex;
            this.levelReady = true;
            ImageBank.closeStreams();
         }

         if(this.levelReady && elapsed > 1000) {
            this.stepIndex = -1;
            this.levelReady = false;
            this.wipeTickEnd = 0;
            this.startScreen(18);
         }

         return;
      default:
         break;
      }

      // Input is consumed only while no hint bubble or prompt is open.
      if(!hintShown && !promptShown) {
         // When input.consume returns true, the bookkeeping below runs and the screen reports
         // result 1.
         if(this.input.consume(loopTime, elapsed)) {
            if(!this.finished && this.demo) {
               if(this.gameMode == 3 && currentLevel % 5 == 4) {
                  this.checkLevelUnlock();
               }

               int bestTotal = this.computeBonus();
               // A new best is submitted only for the last level of a world in mode 3, and the
               // score sent is the sum of all world bests.
               if(this.scoreUpdated && currentLevel % 5 == 4 && this.gameMode == 3) {
                  this.scoreUpdated = false;
                  this.highScoreScreen.submitScore(0, new int[]{bestTotal}, null);
               }

               RenderState.setIntSlot(11, 0);
            }

            this.nextAction = 1;
         }

      }
   }

   private int computeBonus() {
      // For example, with bests {100, 250, 0}, a total of 300 on level 9 (world 1) makes the bests
      // {100, 300, 0}, returns 400 and sets scoreUpdated; outside that case the level score is
      // returned unchanged.
      if(this.gameMode == 3 && currentLevel % 5 == 4) {
         int score = totalScore;
         int level = currentLevel / 5;
         if(score > bestScores[level]) {
            this.scoreUpdated = true;
            bestScores[level] = score;
         } else {
            this.scoreUpdated = false;
         }

         int sum = 0;

         for(int i = 0; i < bestScores.length; ++i) {
            sum += bestScores[i];
         }

         return sum;
      } else {
         return this.levelScore;
      }
   }

   protected final void onIdle() {
      // Keeps the player in step with slot 3 and acts only on a change: music starts when sound
      // turns on and stops when it turns off.
      boolean prevEnabled = this.soundEnabled;
      if(RenderState.getIntSlot(3) == 0) {
         this.soundEnabled = true;
      } else {
         this.soundEnabled = false;
      }

      midiPlayer.setEnabled(this.soundEnabled);
      if(!prevEnabled && this.soundEnabled) {
         this.playSound(64, -1, false);
      } else if(prevEnabled && !this.soundEnabled) {
         midiPlayer.stop();
      }

   }

   /**
    * Sets up the screen just entered: pending results and elapsed time are cleared and the empty
    * command is put on the soft key, which most screens then remove again.
    */
   public final void enter() {
      // Restores a saved text bubble when counter 10 or 12 is 1 and PopupPanel is in its saved mode.
      if((RenderState.getCounter(10) == 1 || RenderState.getCounter(12) == 1) && PopupPanel.boxSaved) {
         PopupPanel.showBox(PopupPanel.savedX, PopupPanel.savedY, PopupPanel.savedWidth, PopupPanel.savedHeight, PopupPanel.savedBorder, PopupPanel.savedAlign, PopupPanel.savedColors);
         PopupPanel.setText(PopupPanel.savedText);
      }

      this.nextAction = 0;
      this.leftCommand = this.emptyCommand;
      canvas.setSoftKey(this.leftCommand, this.backgroundImage);
      this.elapsed = 0;
      switch(RenderState.getSaveVersion()) {
      case 8:
         return;
      case 13: {
         this.resetRoundScore();
         int difficulty;
         // Slot 16 at 5 gives round index 0 and 6 gives 1, while any other value gives 2; a value
         // of 6 therefore starts roundScore at 5 and shows title 135 with text 46.
         int roundIdx = (difficulty = RenderState.getIntSlot(16)) == 5?0:(difficulty == 6?1:2);
         this.roundScore = roundIdx * 5;
         canvas.removeSoftKey(this.leftCommand);
         this.rightCommand = this.okCommand;
         this.leftCommand = this.backCommand;
         this.pairCommands[0] = this.rightCommand;
         this.pairCommands[1] = this.leftCommand;
         this.showDialog(134 + roundIdx, this.pairCommands, ImageBank.getString(45 + roundIdx), -1);
         return;
      }
      case 15:
         canvas.removeSoftKey(this.leftCommand);
         if(this.gameMode == 3) {
            // Mode 3 clears counter 12, the flag that enter tests together with counter 10 before
            // restoring a saved bubble, and counter 10 is cleared in every mode.
            RenderState.setCounter(12, 0);
         }

         RenderState.setCounter(10, 0);
         return;
      case 16:
         canvas.removeSoftKey(this.leftCommand);
         this.onExit();
         return;
      case 17:
         canvas.removeSoftKey(this.leftCommand);
         canvas.removeSoftKey(this.rightCommand);
         ParticleSystem.clearAll();
         return;
      case 18:
      case 19: {
         canvas.removeSoftKey(this.leftCommand);
         ParticleSystem.clearAll();
         int world;
         // The world used for graphics and theme is the one stored in PathData.extraCount, not
         // derived from currentLevel.
         playLevel(world = PathData.extraCount);
         Units.setTheme(world);
         if(this.soundEnabled) {
            this.playSound(64, -1, true);
            return;
         }

         break;
      }
      case 20:
         canvas.removeSoftKey(this.leftCommand);
         this.rightCommand = this.okCommand;
         this.leftCommand = this.backCommand;
         this.pairCommands[0] = this.rightCommand;
         this.pairCommands[1] = this.leftCommand;
         // String 89 + roundScore names the level, followed by lives and total score; nextScreen
         // -1 leaves the screen number as it is.
         this.statusArgs[0] = ImageBank.getString(89 + this.roundScore);
         this.statusArgs[1] = String.valueOf(this.livesLeft);
         this.statusArgs[2] = String.valueOf(totalScore);
         this.showDialog(44, this.pairCommands, ImageBank.getFormattedString(67, this.statusArgs), -1);
         return;
      case 21:
         canvas.removeSoftKey(this.leftCommand);
         // On the last level of a world in mode 3 with demo set, counter 12 is set before the
         // save, so the saved byte records it.
         if(currentLevel % 5 == 4 && this.demo && this.gameMode == 3) {
            RenderState.setCounter(12, 1);
         }

         this.onExit();
         return;
      case 22:
         midiPlayer.stop();
         this.playCommand = new Command(ImageBank.getString(168), Command.OK, 0);
         this.exitCommand = new Command(ImageBank.getString(170), Command.BACK, 0);
         // Screen 22 loads its menu screen before setting the commands, while screen 23 sets the
         // commands first.
         menu.loadScreen(1);
         menu.setLeftCommand(this.playCommand);
         menu.setRightCommand(this.exitCommand);
         menu.addCommands();
         return;
      case 23:
         midiPlayer.stop();
         this.playCommand = new Command(ImageBank.getString(167), Command.OK, 0);
         this.exitCommand = new Command(ImageBank.getString(169), Command.BACK, 0);
         menu.setLeftCommand(this.playCommand);
         menu.setRightCommand(this.exitCommand);
         menu.loadScreen(3);
         menu.addCommands();
         return;
      case 24:
         this.nextAction = 2;
         return;
      case 25: {
         // The screen opens controller screen 7 until the tutorial has been seen; after that it
         // reports result 2.
         if(!this.tutorialSeen) {
            mainScreenController.open(7);
            mainScreenController.update();
         } else {
            this.nextAction = 2;
         }

         String downloadUrl;
         try {
            if(!"null".equals("null")) {
               downloadUrl = "null";
            } else {
               // The URL comes from the Download-URL application property; any exception leaves it
               // null, and the value is handed to menu before launchBrowser(false).
               downloadUrl = this.getAppProperty("Download-URL");
            }
         } catch (Exception e) {
            downloadUrl = null;
         }

         menu.browserUrl = downloadUrl;
         menu.launchBrowser(false);
         break;
      }
      case 26: {
         canvas.removeSoftKey(this.leftCommand);
         this.rightCommand = this.okCommand;
         this.leftCommand = this.backCommand;
         this.pairCommands[0] = this.rightCommand;
         this.pairCommands[1] = this.leftCommand;
         PopupPanel.showMenu(15, null, ImageBank.getString(42), 1, 0, 0, -1, -1, null);

         int itemIdx;
         for(itemIdx = 0; itemIdx < 15; ++itemIdx) {
            // Items below maxLevel get mode 0 and the rest mode 2; with maxLevel 5, items 0 to 4
            // use mode 0 and 5 to 14 use mode 2. The loop leaves itemIdx at 15, which is passed as
            // the item count.
            int mode = itemIdx < this.maxLevel?0:2;
            PopupPanel.setItem(itemIdx, null, ImageBank.getString(89 + itemIdx), mode);
         }

         mainScreenController.showCommands(0, itemIdx, this.pairCommands);
         return;
      }
      case 36: {
         // World 0 plays track 65, while worlds 1 and 2 pass -1 to playSound.
         int level = currentLevel / 5;
         int track = 0;
         if(level == 0) {
            track = 65;
         } else if(level == 1) {
            track = -1;
         } else if(level == 2) {
            track = -1;
         }

         playLevel(level);
         Units.setTheme(level);
         if(this.soundEnabled) {
            this.playSound(track, -1, false);
            return;
         }

         break;
      }
      case 37:
      case 38:
      case 39:
      case 40:
         return;
      default:
         break;
      }
   }

   private final void loadScores() {
      // Clears every per-tier score. Slot 17 values 9, 10 and 11 give tiers 1, 2 and 3, and any
      // other value keeps the previous tier.
      for(int i = 0; i < levelScores.length; ++i) {
         levelScores[i] = 0;
      }

      int mode = RenderState.getIntSlot(17);
      scoreCounter = 0;
      if(mode == 9) {
         scoreTier = 1;
      } else if(mode == 10) {
         scoreTier = 2;
      } else if(mode == 11) {
         scoreTier = 3;
      }

   }

   private final void clearScores() {
      scoreCounter = 0;
   }

   public final void update() {
      // Each pending result reaches the controller once, because nextAction is reset after the
      // switch.
      switch(this.nextAction) {
      case 1:
         canvas.removeSoftKey(this.leftCommand);
         mainScreenController.handleResult(1);
         break;
      case 2:
         canvas.removeSoftKey(this.leftCommand);
         mainScreenController.handleResult(2);
         break;
      default:
         break;
      }

      this.nextAction = 0;
   }

   public final void paint(Graphics g, boolean boolVar) {
      this.paintScreen(g, boolVar);
   }

   public final void paintScreen(Graphics g, boolean boolVar) {
      // Screen 23 draws its dialog and then carries on into the screen 22 steps, which scroll the
      // bubble and draw the dialog again.
      switch(RenderState.getSaveVersion()) {
      case 13:
      case 14:
      case 20:
      case 26:
      case 37:
      case 38:
      case 39:
      case 40:
      case 48:
         this.paintOverlay(g);
         PopupPanel.scroll(0);
         PopupPanel.paint(g);
         break;
      case 15:
      case 16:
      case 21:
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         // The progress bar appears only after the first loading step has run.
         if(this.stepIndex != -1) {
            this.paintBars(g);
         }
         break;
      case 17:
         this.wipeBars(g, true);
         break;
      case 18:
         this.paintOverlay(g);
         PopupPanel.scroll(0);
         PopupPanel.paint(g);
         this.wipeBarsEnd(g, false);
         break;
      case 19:
         this.paintOverlay(g);
         PopupPanel.scroll(0);
         PopupPanel.paint(g);
         this.wipeBarsEnd(g, true);
         break;
      case 23:
         menu.paintDialog(g);
      case 22:
         PopupPanel.scroll(0);
         menu.paintDialog(g);
         break;
      case 36:
         this.renderer.paint(g, boolVar);
         menu.releaseResources();
         break;
      default:
         break;
      }

      // The monospace face at large size is left set for the next frame's text.
      g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE));
   }

   /**
    * Draws 11 black bars centred on multiples of v = screenHeight / 10, each wipeTick * v / 28
    * tall. At height 320, v is 32, so the bars are 16 pixels at tick 14 and 32 at tick 28, when
    * they meet and cover the screen.
    */
   final void wipeBars(Graphics g, boolean finish) {
      g.setColor(0);
      int v = screenHeight / 10;
      int wipeH = this.wipeTick * v / 28;

      for(int i = 0; i < 11; ++i) {
         g.fillRect(0, i * v - wipeH / 2, screenWidth, wipeH);
      }

      ++this.wipeTick;
      // Only a finishing wipe stops at 28 frames, hides the bubble and reports result 1.
      if(finish && this.wipeTick >= 28) {
         this.wipeTick = 0;
         PopupPanel.hide();
         this.nextAction = 1;
      }

   }

   /**
    * The reverse of wipeBars: bars start v tall and shrink to zero by tick 28, uncovering the
    * screen.
    */
   final void wipeBarsEnd(Graphics g, boolean finish) {
      g.setColor(0);
      int v = screenHeight / 10;
      int wipeH = v - this.wipeTickEnd * v / 28;

      for(int i = 0; i < 11; ++i) {
         g.fillRect(0, i * v - wipeH / 2, screenWidth, wipeH);
      }

      ++this.wipeTickEnd;
      // When not asked to finish, wipeTickEnd keeps counting, which the 29-tick checks in tick()
      // depend on.
      if(finish && this.wipeTickEnd >= 28) {
         this.wipeTickEnd = 0;
         PopupPanel.hide();
         this.nextAction = 1;
      }

   }

   /**
    * Runs the confirm action for a screen, from FIRE, key 5 or the right command. Screens 13 and
    * 14 break out of the switch to the wipe at the end, while the others return on their own.
    */
   private final void runAction(int screen, boolean fromCommand) {
      switch(screen) {
      case 13:
         this.gameMode = 3;
         break;
      case 14:
         break;
      case 20:
         // Screen 20 sets mode 3 and then falls into the screen 40 steps: a wipe, with int slot 9
         // set to 1.
         this.gameMode = 3;
      case 40:
         this.startWipe();
         RenderState.setIntSlot(9, 1);
         return;
      case 26:
         this.openLevel();
         return;
      case 37:
         this.resetGame();
         this.startWipe();
         return;
      case 38:
         mainScreenController.open(7);
         mainScreenController.update();
         return;
      case 39:
         // A next round is offered only while demo and canAdvance are set and roundScore is at
         // most 10; otherwise controller screen 7 opens.
         if(this.demo && this.canAdvance && this.roundScore <= 10) {
            this.showNextRound();
            return;
         }

         mainScreenController.open(7);
         mainScreenController.update();
         return;
      default:
         // An unlisted screen reports result 1, but only when a command triggered the action.
         if(fromCommand) {
            this.nextAction = 1;
         }

         return;
      }

      this.startWipe();
   }

   public final void keyPressed(int keyCode, int gameAction) {
      int screen = RenderState.getSaveVersion();
      // Keys do nothing on the loading and wipe screens; during the intro any key only requests a
      // skip.
      if(!isTransient(screen)) {
         if(this.introState == -1) {
            // Key 5 or FIRE runs the current screen's action; other keys go to the controller
            // first.
            if(keyCode != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE) {
               PopupPanel.scroll(0);
               mainScreenController.keyPressed(keyCode, gameAction);
            } else {
               this.runAction(screen, false);
            }

            // Besides the screen action, the key is mapped to a game key: 0 left, 1 right, 2 up, 3
            // down, 4 fire, and 6, 9 and 10 for combo and extra keys.
            switch(this.mapKey(keyCode, gameAction)) {
            case 0:
               this.input.leftHeld = true;
               this.trackCombo(0);
               break;
            case 1:
               this.input.rightHeld = true;
               this.trackCombo(1);
               break;
            case 2:
               if(!hintShown && !promptShown) {
                  this.trackCombo(2);
               } else {
                  PopupPanel.scroll(-1);
               }
               break;
            case 3:
               if(!hintShown && !promptShown) {
                  this.trackCombo(3);
               } else if(!PopupPanel.isLastPage()) {
                  PopupPanel.scroll(1);
               }
               break;
            case 4:
               // Fire closes an open hint or prompt and switches the screen to 36 before setting
               // fireHeld.
               if(hintShown || promptShown) {
                  promptShown = false;
                  hintShown = false;
                  PopupPanel.hide();
                  RenderState.setSaveVersion(36);
               }

               this.input.fireHeld = true;
               break;
            case 5:
            case 7:
            case 8:
            default:
               break;
            case 6:
               this.trackCombo(6);
               break;
            case 9:
               if(this.finished) {
                  this.resetRound();
               } else {
                  this.trackCombo(9);
               }
               break;
            case 10:
               if(this.finished) {
                  this.levelScore += 2000;
                  this.demoPending = true;
                  this.demo = true;
               }
            }
         } else {
            this.skipRequested = true;
         }

      }
   }

   // Completing the key sequence saves once, then stops saving and enables the extra keys.
   private void trackCombo(int key) {
      // A wrong key sends the index back to 0 and is not itself tried as the first key of the
      // sequence, so 9, 9, 3 does not count as a start.
      if(key == this.comboSequence[this.comboIndex]) {
         ++this.comboIndex;
      } else {
         this.comboIndex = 0;
      }

      // Reaching the full sequence length resets the index first, so the next key starts a fresh
      // match; finished then disables further saves in onExit.
      if(this.comboIndex == this.comboSequence.length) {
         this.comboIndex = 0;
         this.onExit();
         this.finished = true;
      }

   }

   public final void keyReleased(int keyCode, int gameAction) {
      // Releasing either direction key clears both held flags.
      switch(this.mapKey(keyCode, gameAction)) {
      case 0:
         this.input.leftHeld = false;
         this.input.rightHeld = false;
         break;
      case 1:
         this.input.rightHeld = false;
         this.input.leftHeld = false;
      }

   }

   private final boolean isTransient(int screen) {
      // Screens 16 to 19 and 21 are the loading and wipe screens, where keys and commands are
      // ignored.
      return screen == 18 || screen == 21 || screen == 17 || screen == 16 || screen == 19;
   }

   public final void onCommand(Command cmd) {
      int var_int = RenderState.getSaveVersion();
      // Commands are ignored on the loading and wipe screens and on screen 25.
      if(!isTransient(var_int)) {
         if(var_int != 25) {
            if(var_int == 22 || var_int == 23 || var_int == 24) {
               if(cmd == this.playCommand) {
                  menu.removeCommands();
                  // Play from screen 22 starts a fresh mode-4 game at level 0. Play marks the
                  // tutorial as seen on screen 23 and as not seen on screen 24, and on all three
                  // screens it reports result 1.
                  if(var_int == 22) {
                     currentLevel = 0;
                     this.clearScores();
                     this.gameMode = 4;
                  }

                  if(var_int != 22) {
                     if(var_int == 23) {
                        this.tutorialSeen = true;
                     } else {
                        this.tutorialSeen = false;
                     }
                  }

                  this.nextAction = 1;
               }

               if(cmd == this.exitCommand) {
                  // Exit from screen 22 reports result 2, while on screens 23 and 24 it opens
                  // controller screen 7 and reports nothing.
                  if(RenderState.getSaveVersion() == 22) {
                     menu.removeCommands();
                     this.nextAction = 2;
                  } else {
                     menu.removeCommands();
                     mainScreenController.open(7);
                     mainScreenController.update();
                     this.nextAction = 0;
                  }
               }
            }

            // The left command has its own action on screens 20, 36, 37 and 40; on any other
            // screen it reports result 2.
            if(cmd == this.leftCommand) {
               switch(var_int) {
               case 20:
                  mainScreenController.open(9);
                  mainScreenController.update();
                  break;
               case 36:
                  this.input.advance();
                  break;
               case 37:
               case 40:
                  mainScreenController.open(7);
                  mainScreenController.update();
                  break;
               default:
                  this.nextAction = 2;
               }
            }

            if(cmd == this.rightCommand) {
               this.runAction(var_int, true);
            }

         }
      }
   }

   public final int[][] getLevelLayouts() {
      return levelLayouts;
   }

   public final String buildText(int level, int column, int value) {
      // Only the value is turned into text; level and column do not change the result.
      return String.valueOf(value);
   }

   private final int mapKey(int keyCode, int gameAction) {
      // Keypad codes are the characters '0' to '9'. Key 1 has no mapping and falls through to the
      // game-action table, where UP, LEFT, RIGHT, DOWN and FIRE become 2, 0, 1, 3 and 4 and
      // everything else becomes -1.
      switch(keyCode) {
      case 48:
         return 10;
      case 50:
         return 2;
      case 51:
         return 6;
      case 52:
         return 0;
      case 53:
         return 4;
      case 54:
         return 1;
      case 55:
         return 9;
      case 56:
         return 3;
      case 57:
         return 11;
      default:
         switch(gameAction) {
         case 1:
            return 2;
         case 2:
            return 0;
         case 3:
         case 4:
         case 7:
         default:
            return -1;
         case 5:
            return 1;
         case 6:
            return 3;
         case 8:
            return 4;
         }
      }
   }

   protected final void onKey(int loopTime, int elapsed) {
      PopupPanel.scroll(0);
   }

   protected final void paintOverlay(Graphics g) {
      // No background is drawn on the loading screens or screen 36, and on the end-wipe screens it
      // starts only from the third frame.
      switch(RenderState.getSaveVersion()) {
      case 15:
      case 16:
      case 21:
      case 36:
         return;
      case 18:
      case 19:
         if(this.wipeTickEnd < 2) {
            return;
         }
         break;
      default:
         break;
      }

      this.renderer.drawCachedBackground(g);
      // The background scrolls 4 pixels per frame. Each frame has a 3 percent chance of an edge
      // particle and a 5 percent chance of a burst.
      scrollOffset += 4;
      int offset = scrollOffset;
      if(MathUtil.random(100) < 3) {
         ParticleSystem.spawnEdge();
      }

      if(MathUtil.random(100) < 5) {
         ParticleSystem.spawnBurst(offset);
      }

      ParticleSystem.updateAll(-1, 0);
      // Particle layer 2 is drawn before the ground and layers 1 and 0 after it, so only layer 2
      // appears behind the ground.
      ParticleSystem.drawAll(g, offset, 0, 2);
      this.renderer.drawGround(g, scrollOffset);
      ParticleSystem.drawAll(g, offset, 0, 1);
      ParticleSystem.drawAll(g, offset, 0, 0);
   }

   final void openLevel() {
      // A selection at or beyond maxLevel is ignored and reports nothing.
      if(RenderState.selectedIndex >= this.maxLevel) {
         ;
      } else {
         currentLevel = RenderState.selectedIndex;
         this.gameMode = RenderState.getIntSlot(15);
         if(this.gameMode == 8) {
            this.loadScores();
         } else {
            this.clearScores();
         }

         this.nextAction = 1;
      }
   }

   final void startDemo(boolean var_boolean0) {
      this.demoPending = true;
      this.demo = var_boolean0;
   }

   private final void resetRound() {
      // Opens every level: counters 15 to 17 are zeroed, so checkLevelUnlock finds no locked world
      // to add.
      this.maxLevel = 15;
      RenderState.setCounter(15, 0);
      RenderState.setCounter(16, 0);
      RenderState.setCounter(17, 0);
      PathData.extraCount = 2;
   }

   final void checkLevelUnlock() {
      if(this.gameMode == 3) {
         int world;
         int target;
         // world is currentLevel / 5 clamped via MathUtil.min; the target score for that world
         // decides canAdvance.
         if((target = Units.targetScore(world = MathUtil.min(2, currentLevel / 5))) <= totalScore) {
            this.canAdvance = true;
         } else {
            this.canAdvance = false;
         }

         if(this.demo && this.canAdvance && currentLevel % 5 == 4) {
            ++world;
            int nextWorld;
            int counter;
            // The next world is clamped to 2, and its counter (15, 16 or 17) unlocks it if
            // nonzero, adding five levels. From level 14 the world stays at 2, so nothing new
            // opens there.
            if(RenderState.getCounter(counter = (nextWorld = MathUtil.min(2, world)) == 0?15:(nextWorld == 1?16:17)) != 0) {
               RenderState.setCounter(counter, 0);
               this.maxLevel += 5;
            }

            PathData.extraCount = nextWorld;
            playLevel(nextWorld);
         }
      }

   }

   /**
    * Clears the per-level state before a level starts, including the random seed, both wipe
    * counters and the targets kept in Units.
    */
   final void resetGame() {
      this.demoPending = false;
      this.demo = false;
      this.levelScore = 0;
      this.penalty = 0;
      this.levelEndPending = false;
      this.levelReady = false;
      MathUtil.seed = 0;
      this.hintState = 0;
      this.pendingTarget = -1;
      this.wipeTickEnd = 0;
      this.wipeTick = 0;
      this.input.reset();
      Units.targetX = -1;
      Units.targetType = -1;
      this.renderer.smoothedValue = 0;
   }

   final void resetRoundScore() {
      this.roundScore = 0;
      totalScore = 0;
      // Each new round starts with 2 lives and timeLeft at 2.
      this.livesLeft = 2;
      this.timeLeft = 2;
   }

   final void startWipe() {
      // Screen 17 runs wipeBars with finish set, which ends after 28 frames with result 1.
      this.wipeTick = 0;
      this.startScreen(17);
   }

   private final void startScreen(int index) {
      resetTime();
      mainScreenController.switchTo(1, index);
      mainScreenController.handleResult(1);
      mainScreenController.update();
      // enter() is called directly so the new screen's setup runs straight after the switch.
      this.enter();
   }

   final void showScores() {
      canvas.removeSoftKey(this.leftCommand);
      canvas.removeSoftKey(this.rightCommand);
      this.rightCommand = this.okCommand;
      this.singleCommands[0] = this.rightCommand;
      StringBuffer sb = new StringBuffer();

      // One line per tier from 0 to scoreTier, so tier 2 shows three lines; afterwards the screen
      // becomes 38.
      for(int i = 0; i <= scoreTier; ++i) {
         sb.append(ImageBank.getString(81 + i));
         sb.append(" : ");
         sb.append(levelScores[i]);
         sb.append(ImageBank.getString(85));
      }

      this.showDialog(68, this.singleCommands, sb.toString(), 38);
   }

   final void showContinue() {
      canvas.removeSoftKey(this.leftCommand);
      canvas.removeSoftKey(this.rightCommand);
      this.rightCommand = this.cancelCommand;
      this.leftCommand = this.nextCommand;
      this.pairCommands[0] = this.rightCommand;
      this.pairCommands[1] = this.leftCommand;
      String text;
      if(this.demo) {
         this.numberArgs[0] = String.valueOf(this.levelScore);
         text = ImageBank.getFormattedString(65, this.numberArgs);
      } else {
         text = ImageBank.getString(66);
      }

      // The title is the current level's name string, and the screen becomes 37.
      this.showDialog(89 + currentLevel, this.pairCommands, text, 37);
   }

   final void showFinal() {
      RenderState.setCounter(12, 1);
      RenderState.setIntSlot(9, 0);
      canvas.removeSoftKey(this.leftCommand);
      canvas.removeSoftKey(this.rightCommand);
      this.rightCommand = this.okCommand;
      this.singleCommands[0] = this.rightCommand;
      int idx = currentLevel / 5;
      int bestScore = 0;

      for(int i = 0; i < bestScores.length; ++i) {
         bestScore += bestScores[i];
      }

      this.numberArgs[0] = String.valueOf(bestScore);
      // The text is 48 plus the world, moved three strings on when the world target was missed;
      // world 1 without canAdvance uses string 52.
      int textId = 48 + idx;
      if(!this.canAdvance) {
         textId += 3;
      }

      this.showDialog(44, this.singleCommands, ImageBank.getFormattedString(textId, this.numberArgs), 39);
   }

   final void showHint(int textId, int bit) {
      if(!hintShown && !hintOpening) {
         // A hint whose bit is already in unlockedMask is skipped; bit 0 never blocks.
         if(bit != 0 && (unlockedMask >> bit & 1) == 1) {
            return;
         }

         this.showMessage(ImageBank.getString(textId), bit);
      }
   }

   final void showMessage(String text, int bit) {
      if(!hintShown && !hintOpening) {
         if(bit != 0) {
            if((unlockedMask >> bit & 1) == 1) {
               return;
            }

            unlockedMask |= 1 << bit;
         }

         hintOpening = true;
         // The bubble is inset 20 pixels on every side.
         int width = screenWidth - 40;
         int height = screenHeight - 40;
         mainScreenController.showCommands(2, 0, null);
         PopupPanel.showBox(20, 20, width, height, 0, 1, null);
         PopupPanel.setText(text);
         mainScreenController.update();
      }
   }

   final void showPrompt(int keyIndex) {
      promptShown = true;
      this.pendingTarget = keyIndex;
      this.showText("");
   }

   final void showText(String text) {
      // The low 16 bits of frame size 52 give the text height. With screenHeight 320 and a height
      // of 40, the box is 100 tall from y 110, centred on 160.
      int metric = Units.frameSizes[52] & 0xffff;
      int top = (screenHeight >> 1) - ((metric >> 1) + 30);
      int width = screenWidth;
      int height = 60 + metric;
      mainScreenController.showCommands(2, 0, null);
      PopupPanel.showBox(0, top, width, height, 0, 1, null);
      PopupPanel.setText(text);
      mainScreenController.update();
   }

   final void paintBars(Graphics g) {
      int midY = screenHeight >> 1;
      // With width 240 the bar is 224 wide and starts at x 8. At elapsed 500 with stepIndex 3 both
      // limits are 112, so it is half filled.
      int barW = screenWidth - screenWidth / 15;
      // The fill width follows elapsed time (full width at 1000 ms) and load progress
      // (stepIndex/6), combined by MathUtil.min.
      int filln = MathUtil.min(this.elapsed * barW / 1000, barW * this.stepIndex / 6);
      Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      int h = smallFont.getHeight();
      int barBlockH = h * 2 / 3;
      int x = screenWidth / 30;
      int colors = Units.lightShades.length;
      int segmentH;
      // One stripe per lightShades colour, each a share of two thirds of the font height;
      // shadeColors is read with the same indexes.
      int totalH = (segmentH = barBlockH / colors) * colors;

      int segmentHeight;
      for(segmentHeight = 0; segmentHeight < colors; ++segmentHeight) {
         g.setColor(Units.lightShades[segmentHeight]);
         g.fillRect(x, midY + segmentHeight * segmentH, barW, segmentH);
      }

      for(segmentHeight = 0; segmentHeight < colors; ++segmentHeight) {
         g.setColor(Units.shadeColors[segmentHeight]);
         g.fillRect(x, midY + segmentHeight * segmentH, filln - 1, segmentH);
      }

      g.setColor(8978227);
      g.fillRect(x + 2, midY + 2, filln - 3, 1);
      g.setColor(0);
      g.fillRect(x, midY, 1, 1);
      g.fillRect(x + barW - 1, midY, 1, 1);
      g.fillRect(x + barW - 1, midY + totalH - 1, 1, 1);
      g.fillRect(x, midY + totalH - 1, 1, 1);
      g.setColor(Units.shadeColors[0]);
      g.setFont(smallFont);
      String[] lines = PopupPanel.wrap(ImageBank.getString(78), screenWidth - 16, smallFont);
      h = smallFont.getHeight();

      for(int line = 0; line < lines.length; ++line) {
         // The message is wrapped 16 pixels narrower than the screen and drawn from a third of the
         // way down, with anchor 17 (HCENTER | TOP).
         g.drawString(lines[line], screenWidth / 2, screenHeight / 3 + line * h, 17);
      }

   }

   private final void showLevelEnd() {
      // The last level of a world with demo set gets the final dialog; any other level gets retry
      // and continue, then screen 40.
      if(currentLevel % 5 == 4 && this.demo) {
         this.showFinal();
      } else {
         canvas.removeSoftKey(this.leftCommand);
         this.rightCommand = this.retryCommand;
         this.leftCommand = this.continueCommand;
         this.pairCommands[0] = this.rightCommand;
         this.pairCommands[1] = this.leftCommand;
         this.statusArgs[0] = ImageBank.getString(89 + this.roundScore);
         this.statusArgs[1] = String.valueOf(this.streak);
         this.statusArgs[2] = String.valueOf(this.bonusLeft);
         this.showDialog(44, this.pairCommands, ImageBank.getFormattedString(67, this.statusArgs), 40);
      }
   }

   private final void showDialog(int titleIdx, Command[] commands, String text, int nextScreen) {
      mainScreenController.showCommands(1, 0, commands);
      PopupPanel.showMessage(null, ImageBank.getString(titleIdx), 1, 0, 0, -1, -1, null);
      PopupPanel.setText(text);
      // A nextScreen of -1 keeps the current screen number.
      if(nextScreen != -1) {
         RenderState.setSaveVersion(nextScreen);
      }

      mainScreenController.update();
   }

   private final void showNextRound() {
      int var_int = this.roundScore;
      this.resetRoundScore();
      // The round after the current one survives the reset. For example, roundScore 4 becomes 5,
      // shows string 46 and moves to screen 14.
      this.roundScore = var_int + 1;
      canvas.removeSoftKey(this.leftCommand);
      this.rightCommand = this.okCommand;
      this.singleCommands[0] = this.rightCommand;
      this.showDialog(44, this.singleCommands, ImageBank.getString(45 + this.roundScore / 5), 14);
   }

   /**
    * When set, the next playSound call is dropped and the flag cleared.
    */
   private boolean ignoreNextCall;

   final void playSound(int var_int, int var_byte1, boolean pause) {
      if(this.ignoreNextCall) {
         this.ignoreNextCall = false;
      } else {
         // A pausing call resumes the player if audioPaused is set; otherwise the track starts
         // from playMusic, as in the non-pausing case.
         if(pause) {
            if(this.audioPaused) {
               midiPlayer.resume();
               return;
            }

            midiPlayer.playMusic(var_int, var_byte1);
         } else {
            midiPlayer.playMusic(var_int, var_byte1);
         }

      }
   }

   public final void onKeyPressed(int var_int) {
      super.onKeyPressed(var_int);
   }

   static {
      // One high-score level: its title is string 54 and it has one score column (string 5).
      levelLayouts = new int[][]{{54, 5}};
   }
}
