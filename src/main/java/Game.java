/*
 * Runs a match-three game on a 6x6 board as a MIDlet, with all game state held in static fields
 * that BoardCanvas reads and writes. startApp starts one thread whose run method loads resources
 * and settings and then calls frame about every 50 ms. frame reads the keys, lets the canvas
 * handle menus and animation, and calls update only on a board screen with no dialog open. update
 * dispatches on the phase in state, and phases change through setState, changeState and
 * showTutorial, which returns to the interrupted phase when the tip closes. Settings are kept in
 * one record and the running game in a per-mode record, and settle must run before pausing or
 * saving so that no scroll-in or fall is left half done.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: its lifecycle, the game thread with the main loop, and the game state that
 * {@link BoardCanvas} reads and writes.
 */
public class Game extends MIDlet implements Runnable {
    /**
     * The running MIDlet, set once by the first startApp; a later startApp sees it set and only
     * shows the canvas again, and handleEvent uses it to reach the Display for vibration.
     */
    static Game instance;
    /**
     * Set at the end of run's setup; frame saves a changed setting only once this is true.
     */
    static boolean initialized;
    static boolean fullRepaint;
    /**
     * While true, frame does not call update; openIntroScreen clears it.
     */
    static boolean dialogOpen;
    static int frameCounter;
    /**
     * Key bits pressed since the last frame, as used here: 0x1000 left, 0x2000 right, 0x4000 up
     * (row - 1), 0x8000 down, 0x10000 FIRE, 0x400000 opens the pause menu, 0x800000 is the right
     * soft key.
     */
    static int keysPressed;
    /**
     * Key bits held down right now; cursor uses only the arrow bits 0xF000 of it for key repeat.
     */
    static int keysHeld;
    /**
     * Event codes queued during a frame; frame passes the first eventCount of them to handleEvent
     * and then sets the count back to 0.
     */
    static final int[] events = new int[64];
    static int eventCount;

    // phase of the running game: 1 board scrolls in, 3 level done, 4 level message, 5 cursor,
    // 9 line grabbed, 10 no move left, 11 matches clearing and falling, 12 tip over the board
    static int state = 1;
    /**
     * The phase to go back to: kept by openPauseMenu, or read from the saved game by continueGame,
     * which turns anything but 5 or 10 into 5.
     */
    static int savedState;
    /**
     * The phase a tip interrupted; phase 12 returns to it unless pendingState is set, and
     * saveState writes it in place of 12.
     */
    static int previousState;
    /**
     * -1 for none; the phase that follows a scroll-in (used when above 1) or a tip (used when
     * above 0), set by changeState with resume.
     */
    static int pendingState = -1;
    /**
     * Frames since the last setState, counting up to 12 and stopping there; settle sets it to 12
     * at once.
     */
    static int stateTimer;
    /**
     * 0 when no game runs; 2 is puzzle mode, which never scrolls in or saves its game, 4 has no
     * locks and no penalty cells, and 1 and 3 reset lockChance on a new board; also indexes SAVES.
     */
    static int gameMode;
    static int selectedMode;
    /**
     * The mode the intro screen starts on FIRE when above 0; intro clears it before starting.
     */
    static int pendingMode;
    static int subMode;
    static boolean scripted;
    static int scriptStep;
    /**
     * The level in the other modes and the world in puzzle mode; levels 3, 5 and 10 unlock items
     * outside puzzle mode.
     */
    static int levelIndex;
    /**
     * The puzzle within the world; selectedStage is the one shown while selecting is true in phase
     * 4, and it becomes stage only on FIRE.
     */
    static int stage;
    static int selectedStage;
    static boolean selecting;
    // the score of the running game
    static int currentScore;
    /**
     * The score at the moment the pause menu opened, or the score read back by continueGame.
     */
    static int savedGameScore;
    static boolean clearScoreOnStart = true;
    /**
     * Set when the level's goal is met; update then ends the level as soon as the player is idle,
     * and phase 10 turns it into a level end instead of game over.
     */
    static boolean limitReached;
    static boolean matchForced;
    /**
     * Grows by 5 at the end of each move whose cascades are over; set to 0 on a new board in modes
     * 1 and 3, and kept in the saved game.
     */
    static int lockChance;
    /**
     * For each match group of the last clear, whether it touched a locked cell; 13 entries bound
     * the groups clearMatches can mark.
     */
    static final boolean[] extraGemFlags = new boolean[13];
    /**
     * Any value above 0 unlocks collection item 19.
     */
    static int penaltyMatches;
    static int penaltyTotal;
    /**
     * Reaching 1 and 10 unlocks items 8 and 9.
     */
    static int bonusCollected;
    /**
     * Fall frames already shown in phase 11; resolve drops the pieces once it reaches
     * BoardCanvas.fallStepCount.
     */
    static int animationStep;
    /**
     * Completed slides, counted once per cell moved and kept in the saved game.
     */
    static int moveCount;
    static int elapsed;
    /**
     * Set by gameOver so saveState stops writing the running game; continueGame clears it.
     */
    static boolean gameFinished;
    static boolean stopped;
    static boolean run;
    static boolean extraPending;
    static int lives;
    static int bonus;

    /**
     * Text ids of the message or tip box, -1 for no line; setState fills title and body per phase
     * and showTutorial fills all four.
     */
    static int titleText = -1;
    static int bodyText = -1;
    static int hintText = -1;
    static int extraText = -1;
    /**
     * Frames since the last phase change or tip; it makes FIRE count only after 5 to 40 frames and
     * ends timed phases after 60.
     */
    static int messageTick;
    /**
     * Each hint flag stays true until its tip has been shown once; all are kept with the settings,
     * so a tip is not shown again after a restart.
     */
    static boolean hintMove = true;
    static boolean hintSlide = true;
    static boolean hintMatch = true;
    static boolean hintCombo = true;
    static boolean hintBonus = true;
    static boolean hintGoal = true;
    /**
     * Set when the intro starts a game on FIRE, and kept with the settings.
     */
    static boolean introSeen;
    static boolean quitRequested;
    /**
     * When set, closing the intro screen also ends the game by setting gameMode to 0; intro clears
     * it and quitRequested.
     */
    static boolean returnToTitle;
    /**
     * Kept in and read from the settings record only.
     */
    static int savedLevel = -1;
    static int savedScore;
    static int savedStage = -1;
    /**
     * Index passed to loadLanguageTexts; it forms bits 10 and up of the settings key.
     */
    static int language;
    /**
     * 0 makes events 301 and 400 vibrate the phone for 100 ms.
     */
    static int vibrationSetting;
    /**
     * When false, showTutorial shows nothing and returns false.
     */
    static boolean tipsEnabled = true;
    /**
     * Bit i set means collection item i is unlocked; run copies the bits into
     * BoardCanvas.collectionUnlocked at start.
     */
    static int unlockedMask;
    /**
     * The MIDlet-Version property, or an empty string when the property is absent.
     */
    static String versionText = "";
    // high scores, lowest first; entry 0 is the one being entered
    static final int[] highScores = new int[10];
    /**
     * Three initials per high-score entry: entry i uses indexes i * 3 to i * 3 + 2, so 10 entries
     * need 30 chars; all are '-' when no settings were saved yet.
     */
    static final char[] playerInitials = new char[30];

    /**
     * Name of the record holding settings, progress and high scores.
     */
    private static final String SETTINGS = "set";
    /**
     * Saved-game record name per gameMode 0 to 4; modes 0, 1 and 2 share the first name.
     */
    private static final String[] SAVES = {"g1", "g1", "g1", "g3", "g4"};
    /**
     * Target length of one frame, which gives about 20 frames per second.
     */
    private static final int FRAME_MS = 50;
    // sound slot per queued event: 99, 101, 105, 108, 110, 301, 302, 303, 400
    private static final int[] EVENT_CODES = {99, 101, 105, 108, 110, 301, 302, 303, 400};
    private static final int[] EVENT_SOUNDS = {0, 1, 2, 3, 4, 5, 6, 8, 11};
    // the tips' lines: title, body and two more (-1 for none), tips 0..6
    private static final int[] TIPS = {45, 46, 154, 155, 47, 48, 156, 157, 49, 50, 158, -1, 51, 52, 159, -1,
        53, 54, 161, -1, 55, 56, 163, 164, 61, 62, 169, 170};
    /**
     * Ends the main loop after the current frame; set only by destroyApp.
     */
    private static boolean quit;
    /**
     * Makes the pause menu open once per pause rather than on every paused frame.
     */
    private static boolean pauseShown;
    /**
     * The settings key at the last save or load; frame saves when the current key differs.
     */
    private static int settingsKey;
    /**
     * 0 while no slide is under way; otherwise its sign gives the direction of the slide in
     * progress.
     */
    static int slideDirection;
    /**
     * Pixel offset of the falling pieces: each fall frame adds min(step, 14), so steps 1 to 4 give
     * 1 + 2 + 3 + 4 = 10.
     */
    static int fallPixels;
    /**
     * Frames the arrows have been held, for the key repeat in cursor.
     */
    private static int heldFrames;
    /**
     * The last row and column the cursor stood on, so switching between row and column cursor
     * returns to the same line.
     */
    private static int cursorRow = 2;
    private static int cursorColumn = 3;

    /**
     * The first call builds the canvas and starts the game thread; a call after a pause only shows
     * the canvas again, since the thread still runs.
     */
    protected void startApp() {
        if (instance == null) {
            instance = this;
            String version = getAppProperty("MIDlet-Version");
            versionText = version != null ? version : "";
            new BoardCanvas();
            Display.getDisplay(this).setCurrent(BoardCanvas.instance);
            new Thread(this).start();
        } else {
            Display.getDisplay(this).setCurrent(BoardCanvas.instance);
        }
    }

    /**
     * The paused flag makes the next frames stop advancing and open the pause menu.
     */
    protected void pauseApp() {
        BoardCanvas.paused = true;
        BoardCanvas.controlSound(-1, 2, 0);
    }

    /**
     * settle before saving turns a scroll-in or fall into a resting phase, so the running game can
     * still be written, since saveState skips phase 11.
     */
    protected void destroyApp(boolean unconditional) {
        quit = true;
        settle();
        saveState();
        BoardCanvas.stopSound();
        notifyDestroyed();
    }

    /**
     * The order matters: settings must be loaded before loadLanguageTexts, which needs the saved
     * language, and the unlock bits before they are copied into collectionUnlocked.
     */
    public void run() {
        BoardCanvas.loadResources();
        loadSettings();
        BoardCanvas.loadLanguageTexts(language);
        BoardCanvas.loadPuzzleData();
        BoardCanvas.resetState();
        for (int i = 0; i < BoardCanvas.collectionUnlocked.length; i++) {
            BoardCanvas.collectionUnlocked[i] = (unlockedMask & 1 << i) != 0;
        }
        BoardCanvas.resetBoardLayout();
        BoardCanvas.setActions(BoardCanvas.softKeyLabelIds, BoardCanvas.softKeySides);
        BoardCanvas.showSoftKeyBar(false, 0, 0);
        // the mask of column 0: cells 0, 6, 12, 18, 24 and 30
        BoardCanvas.firstColumnMask = 0x041041041L;
        BoardCanvas.setScreen(5);
        initialized = true;
        // Each pass runs one frame, paints it and waits for the paint, then sleeps the rest of the
        // 50 ms but at least 5 ms: a 30 ms frame sleeps 20 ms, a 48 ms frame sleeps 5.
        while (!quit) {
            long start = System.currentTimeMillis();
            // A RuntimeException in one frame is printed and the loop goes on, so the game thread
            // does not end.
            try {
                frame();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            BoardCanvas.instance.repaint();
            BoardCanvas.instance.serviceRepaints();
            long rest = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                // An interrupt ends the game thread.
                return;
            }
        }
    }

    /** One frame: keys, menus and screens, then the running game. */
    static void frame() {
        // Nothing advances while paused; the pause menu opens only in a running game on a board
        // screen with no dialog open.
        if (BoardCanvas.paused) {
            if (!pauseShown && gameMode > 0 && !dialogOpen && isBoardScreen()) {
                openPauseMenu();
                // the menu starts its music: keep it for the resume instead
                BoardCanvas.controlSound(-1, 2, 0);
            }
            // Set even when no menu was opened, so the check is not repeated each paused frame.
            pauseShown = true;
            return;
        }
        pauseShown = false;
        keysPressed = BoardCanvas.takePressedKeys();
        keysHeld = BoardCanvas.getHeldKeys();
        frameCounter++;
        BoardCanvas.frameCounter++;
        BoardCanvas.bobTick++;
        // processKeys reports whether the keys are meant for the game, and updateAnimation whether
        // the board runs this frame.
        boolean keysForGame = BoardCanvas.processKeys();
        boolean running = BoardCanvas.updateAnimation();
        // Canvas screen 12 is the one openIntroScreen sets; it gets its own key handling.
        if (BoardCanvas.state == 12) {
            intro(keysForGame);
        } else if (running && !dialogOpen && isBoardScreen()) {
            if (keysForGame && (keysPressed & 0x400000) != 0) {
                openPauseMenu();
            } else {
                // update runs even when the keys are not for the game, so timers, slides and falls
                // keep going.
                update(keysForGame ? keysPressed : 0);
            }
        }
        // Events are handled after update, so the sounds and tips of this frame's moves come out
        // in the same frame.
        for (int i = 0; i < eventCount; i++) {
            handleEvent(events[i]);
        }
        eventCount = 0;
        // Any change of a kept setting is saved: for example turning tips off flips bit 1 of the
        // key.
        if (currentSettingsKey() != settingsKey && initialized) {
            saveState();
        }
    }

    // the kept settings and flags, to notice a change
    private static int currentSettingsKey() {
        // Bits 0 to 8 hold the flags in this order, bit 9 the vibration setting and bits 10 up the
        // language: language 1 with only sound and tips on gives 1024 + 1 + 2 = 1027.
        boolean[] flags = {BoardCanvas.isSoundEnabled(), tipsEnabled, introSeen, hintMove, hintSlide, hintMatch, hintCombo, hintBonus, hintGoal};
        int key = language << 10 | vibrationSetting << 9;
        for (int i = 0; i < flags.length; i++) {
            key |= flags[i] ? 1 << i : 0;
        }
        return key;
    }

    /**
     * Canvas screens 1 and 3 show the board; only there does the game run and can the pause menu
     * open.
     */
    private static boolean isBoardScreen() {
        return BoardCanvas.state == 1 || BoardCanvas.state == 3;
    }

    /**
     * settle first, so the pause never keeps a half-done scroll or fall; the canvas screen, game
     * phase and score are kept for the resume.
     */
    private static void openPauseMenu() {
        settle();
        BoardCanvas.lastState = BoardCanvas.state;
        BoardCanvas.prevIndex = BoardCanvas.lastIndex2;
        savedState = state;
        savedGameScore = currentScore;
        BoardCanvas.openDialog(0);
        BoardCanvas.setScreen(0);
    }

    /** The intro (first game) or title screen opened by {@link #openIntroScreen}. */
    private static void intro(boolean keysForGame) {
        // Waits 10 frames, then reacts only to FIRE or the pause key (mask 0x410000) when the keys
        // are for the game.
        if (++messageTick < 10 || !keysForGame || (keysPressed & 0x410000) == 0) {
            return;
        }
        // A pending mode starts that game; introSeen is saved before it starts.
        if (pendingMode > 0) {
            introSeen = true;
            int mode = pendingMode;
            pendingMode = 0;
            saveState();
            BoardCanvas.startGame(mode);
            return;
        }
        // With no mode pending, the menu dialog opens instead.
        if (returnToTitle) {
            gameMode = 0;
        }
        quitRequested = false;
        returnToTitle = false;
        BoardCanvas.openDialog(0);
        BoardCanvas.setScreen(0);
    }

    /** Advances the running game by one frame. */
    static void update(int keys) {
        // The timer stops at 12 so that it cannot overflow in a long phase.
        if (stateTimer < 12) {
            stateTimer++;
        }
        messageTick++;
        elapsed++;
        BoardCanvas.advanceBoard();
        // Each ring extra shrinks by 12 per frame down to 0, for example 30, 18, 6, 0; once both
        // reach 0, the ring cells are cleared and both extras set to -1.
        if (BoardCanvas.firstRingExtra > 0) {
            BoardCanvas.firstRingExtra = Math.max(0, BoardCanvas.firstRingExtra - 12);
        }
        if (BoardCanvas.secondRingExtra > 0) {
            BoardCanvas.secondRingExtra = Math.max(0, BoardCanvas.secondRingExtra - 12);
        }
        if (BoardCanvas.shrinkingRingCells != 0 && BoardCanvas.firstRingExtra <= 0 && BoardCanvas.secondRingExtra <= 0) {
            BoardCanvas.shrinkingRingCells = 0;
            BoardCanvas.firstRingExtra = -1;
            BoardCanvas.secondRingExtra = -1;
        }
        switch (state) {
            case 1:
                scrollIn();
                break;
            case 3:
                // In puzzle mode only FIRE after 40 frames moves on; in the other modes FIRE after
                // 40 frames or 60 frames without a key do.
                if (messageTick > 40 && (keys & 0x10000) != 0 || gameMode != 2 && messageTick > 60) {
                    nextLevel();
                }
                break;
            case 4:
                // Puzzle mode uses phase 4 as the puzzle chooser; the others show the level
                // message until FIRE after 10 frames or 60 frames pass.
                if (gameMode == 2) {
                    selectPuzzle(keys);
                } else if (messageTick > 60 || messageTick > 10 && (keys & 0x10000) != 0) {
                    setState(5);
                }
                break;
            case 5:
                cursor(keys);
                break;
            case 9:
                slide(keys);
                break;
            case 10:
                // No move is left: if the goal was met, the level ends; otherwise the game ends
                // after 60 frames.
                if (limitReached) {
                    limitReached = false;
                    setState(3);
                } else if (messageTick > 60) {
                    gameOver();
                }
                break;
            case 11:
                resolve();
                break;
            case 12:
                // FIRE after 10 frames closes the tip; state is set directly, not by setState, so
                // the interrupted phase keeps its timer, and hideTipBox clears the lines.
                if (messageTick > 10 && (keys & 0x10000) != 0) {
                    state = pendingState > 0 ? pendingState : previousState;
                    pendingState = -1;
                    hideTipBox();
                }
                break;
        }
        // A met goal ends the level only while the player is idle: in phase 5, or in phase 9 with
        // no slide moving.
        if (limitReached && (state == 5 || state == 9 && slideDirection == 0)) {
            limitReached = false;
            BoardCanvas.setScreen(1);
            setState(3);
        }
    }

    /** Phase 1: the board scrolls in row by row; then the phase it interrupted follows. */
    private static void scrollIn() {
        // Once the scroll-in is done, an empty block layer means no 2x2 block, so its cell is set
        // to -1; then the pending phase follows, or phase 5.
        BoardCanvas.scrollInBoard();
        if (BoardCanvas.scrollInDone) {
            BoardCanvas.scrollInDone = false;
            BoardCanvas.boardResetting = false;
            if (BoardCanvas.boardMasks[BoardCanvas.LAYER_BLOCK] == 0) {
                BoardCanvas.blockTopLeftCell = -1;
            }
            setState(pendingState > 1 ? pendingState : 5);
            pendingState = -1;
        }
    }

    /** Ends a scroll-in or a fall at once, before the game is paused, saved or left. */
    private static void settle() {
        // Each pass forces the timer to 12 and rounds the canvas frame counter down to a multiple
        // of 6 (17 becomes 12) before the next scroll step, until the scroll-in finishes.
        while (state == 1 && gameMode > 0) {
            stateTimer = 12;
            BoardCanvas.frameCounter -= BoardCanvas.frameCounter % 6;
            scrollIn();
        }
        // Setting the step to the end makes resolve drop the pieces at once; the loop goes on
        // through every cascade until the phase leaves 11.
        while (state == 11) {
            animationStep = BoardCanvas.fallStepCount;
            resolve();
        }
    }

    /** Phase 5: the arrows move the cursor, FIRE grabs its line, the right soft key hints. */
    private static void cursor(int keys) {
        // The frame that shows tip 0 ignores the keys.
        if (hintMove && showTutorial(0)) {
            hintMove = false;
            return;
        }
        // a held arrow repeats after a short wait
        int arrows = keysHeld & 0xF000;
        // An arrow held past 8 frames repeats on every third frame: on frames 9, 12, 15 and so on.
        heldFrames = arrows != 0 ? heldFrames + 1 : 0;
        int held = keys | (heldFrames > 8 && heldFrames % 3 == 0 ? arrows : 0);
        int row = BoardCanvas.activeRow;
        int column = BoardCanvas.activeColumn;
        // With a column cursor, left and right move it and up or down switches to the row cursor
        // on cursorRow; with a row cursor it is the other way round.
        if (column > -1) {
            if ((held & 0x1000) != 0) {
                moveCursor(-1, column - 1, -1);
            } else if ((held & 0x2000) != 0) {
                moveCursor(-1, column + 1, 1);
            } else if ((held & 0xC000) != 0) {
                BoardCanvas.setCursor(cursorRow, -1);
            }
        } else if ((held & 0x4000) != 0) {
            // row + 5 is the row above, wrapped by moveCursor: from row 0 it goes to row 5.
            moveCursor(row + 5, -1, -1);
        } else if ((held & 0x8000) != 0) {
            moveCursor(row + 1, -1, 1);
        } else if ((held & 0x3000) != 0) {
            BoardCanvas.setCursor(-1, cursorColumn);
        }
        if (BoardCanvas.activeRow > -1) {
            cursorRow = BoardCanvas.activeRow;
        } else {
            cursorColumn = BoardCanvas.activeColumn;
        }
        // FIRE grabs the line only when it is not locked.
        if ((keys & 0x10000) != 0) {
            boolean locked = BoardCanvas.activeRow > -1
                    ? BoardCanvas.isRowLocked(BoardCanvas.boardMasks, BoardCanvas.activeRow)
                    : BoardCanvas.isColumnLocked(BoardCanvas.boardMasks, BoardCanvas.activeColumn);
            if (!locked) {
                setState(9);
            }
        } else if ((keys & 0x800000) != 0) {
            // In puzzle mode the right soft key reloads the puzzle with true as its last argument;
            // otherwise, on canvas screen 1 and with a matching move on the board, it opens screen
            // 3.
            if (gameMode == 2) {
                BoardCanvas.loadPuzzle(levelIndex, stage, true);
            } else if (BoardCanvas.state == 1 && BoardCanvas.findMatchingMove(BoardCanvas.boardMasks)) {
                BoardCanvas.setScreen(3);
            }
        }
    }

    // moves the cursor to the next line in the given direction, stepping over the 2x2 block's pair;
    // a row is given as 0..11 (wrapped), a column with row -1
    private static void moveCursor(int row, int column, int step) {
        // setCursor may leave the cursor on the same line, such as the other line of the block's
        // pair; up to 3 tries step on. Adding step + 6 keeps the row positive: from row 2 going
        // up, a first try at row 1 that stays on 2 goes on to (1 + 5 + 6) % 6 = 0.
        int before = BoardCanvas.activeRow > -1 ? BoardCanvas.activeRow : BoardCanvas.activeColumn;
        for (int tries = 0; tries < 3; tries++) {
            if (row > -1) {
                row = (row + 6) % 6;
                BoardCanvas.setCursor(row, -1);
                if (BoardCanvas.activeRow != before) {
                    return;
                }
                row += step + 6;
            } else {
                column = (column + 6) % 6;
                BoardCanvas.setCursor(-1, column);
                if (BoardCanvas.activeColumn != before) {
                    return;
                }
                column += step;
            }
        }
    }

    /** Phase 9: the grabbed line slides one cell per key press; FIRE lets it go. */
    private static void slide(int keys) {
        // The frame that shows tip 1 ignores the keys.
        if (hintSlide && showTutorial(1)) {
            hintSlide = false;
            return;
        }
        boolean horizontal = BoardCanvas.activeRow > -1;
        // With no slide moving, FIRE lets the line go and returns to phase 5; otherwise the keys
        // set the slide speed, which also gives the direction.
        if (slideDirection == 0) {
            if ((keys & 0x10000) != 0) {
                setState(5);
                return;
            }
            BoardCanvas.handleShiftKeys(horizontal);
            slideDirection = horizontal ? BoardCanvas.rowSlideSpeed : BoardCanvas.columnSlideSpeed;
            int block = BoardCanvas.blockTopLeftCell;
            // The block's column (horizontal) or row (vertical); a paired line cannot push the 2x2
            // block past the border, so a slide towards it is cancelled when its edge is at 4 or
            // more going forward, or at 0 going back.
            int edge = horizontal ? block % 6 : block / 6;
            boolean pair = horizontal ? BoardCanvas.pairedRowOffset(BoardCanvas.activeRow, BoardCanvas.boardMasks) != 0
                    : BoardCanvas.pairedColumnOffset(BoardCanvas.activeColumn, BoardCanvas.boardMasks) != 0;
            if (block != -1 && pair && (slideDirection > 0 ? edge >= 4 : slideDirection < 0 && edge <= 0)) {
                stopSlide();
            }
            return;
        }
        int speed = horizontal ? BoardCanvas.rowSlideSpeed : BoardCanvas.columnSlideSpeed;
        // The speed counts toward 0 by 1 per frame: from 5 the shown steps are 1, 2, 3 and 4, then
        // the line really shifts.
        speed -= speed > 0 ? 1 : -1;
        // the slide's step (of 5 per cell) follows from the speed, which counts down from 5
        BoardCanvas.setShiftStep(5 - Math.abs(speed));
        if (horizontal) {
            BoardCanvas.rowSlideSpeed = speed;
        } else {
            BoardCanvas.columnSlideSpeed = speed;
        }
        if (speed != 0) {
            return;
        }
        // Only here, at the end of the animation, do the board masks move.
        BoardCanvas.setShiftStep(0);
        boolean forward = slideDirection > 0;
        slideDirection = 0;
        if (horizontal) {
            BoardCanvas.shiftRow(BoardCanvas.activeRow, forward, BoardCanvas.boardMasks, true);
        } else {
            BoardCanvas.shiftColumn(BoardCanvas.activeColumn, forward, BoardCanvas.boardMasks, true);
        }
        moveCount++;
        if (BoardCanvas.state == 3) {
            BoardCanvas.setScreen(1);
        }
        // Puzzle mode has no matches: a solved puzzle is marked, its message wrapped, unlocks
        // checked, the level ended and the progress saved.
        if (gameMode == 2) {
            if (BoardCanvas.isSolved()) {
                BoardCanvas.markSolved();
                BoardCanvas.wrapStringIndex(173, 212, BoardCanvas.fontHeight(2) << 1, 2, false);
                checkUnlocks();
                setState(3);
                saveState();
            }
            return;
        }
        // Matches start a cascade at combo level 1; the phase must be 11 before clearMatches
        // starts the fall.
        if (BoardCanvas.matchGroupCount > 0) {
            BoardCanvas.comboLevel = 1;
            setState(11);
            clearMatches();
        }
    }

    private static void stopSlide() {
        slideDirection = 0;
        BoardCanvas.setShiftStep(0);
        BoardCanvas.rowSlideSpeed = 0;
        BoardCanvas.columnSlideSpeed = 0;
    }

    /** Scores the matches found, starts their particles and the fall of the pieces above them. */
    private static void clearMatches() {
        // Each group scores gems * 10 * combo level, plus 250 when it covers a bonus cell: 4 gems
        // at combo 2 with a bonus give 80 + 250 = 330.
        long cleared = 0;
        BoardCanvas.bonusMatchIndex = -1;
        int particles = 0;
        for (int m = 0; m < BoardCanvas.matchGroupCount; m++) {
            long match = BoardCanvas.matchGroupMasks[m];
            int gems = BoardCanvas.bitCountLong(match);
            boolean bonusCell = (BoardCanvas.boardMasks[BoardCanvas.LAYER_BONUS] & match) != 0;
            BoardCanvas.matchGroupScores[m] = gems * 10 * BoardCanvas.comboLevel + (bonusCell ? 250 : 0);
            BoardCanvas.matchGroupHasBonus[m] = bonusCell;
            if (bonusCell) {
                BoardCanvas.bonusMatchIndex = m;
            }
            extraGemFlags[m] = (BoardCanvas.boardMasks[BoardCanvas.LAYER_LOCKED] & match) != 0;
            currentScore += BoardCanvas.matchGroupScores[m];
            cleared |= match;
        }
        // Several groups in one first clear, not a cascade, give 250 more.
        if (BoardCanvas.matchGroupCount > 1 && BoardCanvas.comboLevel == 1) {
            currentScore += 250;
        }
        BoardCanvas.scoreMatches();
        // At most 12 particles, one per cleared cell, from the lowest cell index up.
        for (int cell = 0; cell < 36 && particles < 12; cell++) {
            if ((cleared & 1L << cell) != 0) {
                BoardCanvas.particleOrigins[particles] = cell;
                BoardCanvas.particleCounts[particles++] = 1;
            }
        }
        BoardCanvas.spawnParticles(particles, 1);
        BoardCanvas.boardMasks[BoardCanvas.LAYER_CLEARED] = cleared;
        BoardCanvas.addBlastsToClearMask();
        BoardCanvas.computeFallDistances();
        // searchPlacement may change outlinedGroups, so it is kept and put back.
        int outlined = BoardCanvas.outlinedGroups;
        BoardCanvas.searchPlacement(BoardCanvas.boardMasks, BoardCanvas.boardMasks[BoardCanvas.LAYER_CLEARED], true);
        BoardCanvas.outlinedGroups = outlined;
        fallPixels = 0;
        checkUnlocks();
    }

    /** Phase 11: the pieces fall; then the next cascade, or the end of the move. */
    private static void resolve() {
        // While the fall runs, only the offset grows; each frame adds more, up to 14 pixels.
        if (animationStep < BoardCanvas.fallStepCount) {
            animationStep++;
            fallPixels += Math.min(animationStep, 14);
            return;
        }
        long[] board = BoardCanvas.boardMasks;
        // Every cell is dropped, from the highest index down to 0.
        for (int cell = 35; cell >= 0; cell--) {
            BoardCanvas.dropCell(board, cell);
        }
        // Unless a new block was placed, the extra pieces go into one column: with column 2 and 3
        // pieces, piece 0 goes to cell 14, piece 1 to 8 and piece 2 to 2.
        if (!BoardCanvas.newBlockPlaced && BoardCanvas.extraDropColumn >= 0) {
            for (int j = 0; j < BoardCanvas.extraDropCount; j++) {
                BoardCanvas.placePiece(board, BoardCanvas.refillKinds[j], 1L << BoardCanvas.extraDropColumn + (BoardCanvas.extraDropCount - j - 1) * 6);
            }
        }
        BoardCanvas.newBlockPlaced = false;
        BoardCanvas.extraDropColumn = -1;
        BoardCanvas.blockTopLeftCell = BoardCanvas.findBitFrom(board[BoardCanvas.LAYER_BLOCK], 0);
        board[BoardCanvas.LAYER_CLEARED] = 0;
        board[BoardCanvas.SLOT_TWENTY] = 0;
        for (int i = 0; i < BoardCanvas.cellFallInfo.length; i++) {
            BoardCanvas.cellFallInfo[i] = 0;
        }
        fallPixels = 0;
        // New matches after the drop start the next cascade at a higher combo level.
        BoardCanvas.findMatchGroups(board, true);
        if (BoardCanvas.matchGroupCount > 0) {
            BoardCanvas.comboLevel++;
            clearMatches();
            return;
        }
        // The move is over: the combo resets, a lock may spawn, a special cell may appear, and
        // phase 10 follows when no matching move is left, phase 5 otherwise.
        BoardCanvas.comboLevel = 1;
        BoardCanvas.moveMatchReported = false;
        lockChance += 5;
        BoardCanvas.trySpawnLock(board);
        placeSpecialCell();
        if (!BoardCanvas.findMatchingMove(board)) {
            BoardCanvas.matchGroupCount = 0;
            setState(10);
        } else {
            BoardCanvas.matchGroupCount = 0;
            setState(5);
        }
    }

    // now and then a free cell becomes a bonus cell, and from level 2 a penalty cell
    private static void placeSpecialCell() {
        // One random cell is tried per move; nothing happens when it already holds a bonus, lock,
        // penalty or block, or in puzzle mode.
        long[] board = BoardCanvas.boardMasks;
        int cell = BoardCanvas.nextRandom(36);
        long bit = 1L << cell;
        long taken = board[BoardCanvas.LAYER_BONUS] | board[BoardCanvas.LAYER_LOCKED] | board[BoardCanvas.LAYER_PENALTY] | board[BoardCanvas.LAYER_BLOCK];
        if ((taken & bit) != 0 || gameMode == 2) {
            return;
        }
        int roll = BoardCanvas.nextRandom(100);
        // A roll below 10 places a bonus cell when the board has none; a roll above 94 places a
        // penalty cell when there is none, from levelIndex 2 on and outside mode 4.
        if (board[BoardCanvas.LAYER_BONUS] == 0 && roll < 10) {
            board[BoardCanvas.LAYER_BONUS] |= bit;
        } else if (board[BoardCanvas.LAYER_PENALTY] == 0 && levelIndex > 1 && gameMode != 4 && roll > 94) {
            board[BoardCanvas.LAYER_PENALTY] |= bit;
        }
    }

    /** Phase 4 in puzzle mode: LEFT/RIGHT pick the puzzle, UP/DOWN the world, FIRE starts it. */
    private static void selectPuzzle(int keys) {
        // On the first frame of selection, the chooser starts at the current puzzle.
        if (!selecting) {
            selecting = true;
            selectedStage = stage;
        }
        // Left and right stay within 0 to puzzlesPerWorld - 1; up moves to the next world only
        // when the current one is passed.
        if ((keys & 0x1000) != 0) {
            selectedStage = Math.max(selectedStage - 1, 0);
        } else if ((keys & 0x2000) != 0) {
            selectedStage = Math.min(selectedStage + 1, BoardCanvas.puzzlesPerWorld - 1);
        } else if ((keys & 0x4000) != 0 && levelIndex < BoardCanvas.worldCount - 1 && BoardCanvas.isWorldPassed(levelIndex)) {
            levelIndex++;
        } else if ((keys & 0x8000) != 0 && levelIndex > 0) {
            levelIndex--;
        } else if ((keys & 0x10000) != 0 && messageTick > 5) {
            stage = selectedStage;
            selecting = false;
            BoardCanvas.loadPuzzle(levelIndex, stage, false);
            if (BoardCanvas.isPuzzleSolved(levelIndex, stage)) {
                BoardCanvas.wrapStringIndex(175, 212, BoardCanvas.fontHeight(2) << 1, 2, false);
            }
            setState(5);
        }
    }

    private static void nextLevel() {
        // In puzzle mode the next puzzle wraps to 0 after the world's last and the chooser opens;
        // other modes load the next level behind the level message.
        if (gameMode == 2) {
            stage = (stage + 1) % BoardCanvas.puzzlesPerWorld;
            setState(4);
            return;
        }
        setState(4);
        BoardCanvas.loadLevel(gameMode);
        checkUnlocks();
    }

    /** Phase 10 has run its course: the game ends with the name entry, the table or the menu. */
    private static void gameOver() {
        // The running game's record is deleted and the mode set to 0, so no saved game remains.
        gameFinished = true;
        BoardCanvas.deleteRecord(SAVES[gameMode]);
        gameMode = 0;
        BoardCanvas.clearActionBindings();
        BoardCanvas.bufferReady = false;
        // Entry 0 is the lowest score: a better score takes its place, unlocks item 21 and opens
        // screen 13; otherwise the table is sorted and shown on screen 9.
        if (currentScore > highScores[0]) {
            highScores[0] = currentScore;
            BoardCanvas.unlockCollectible(21);
            BoardCanvas.setScreen(13);
        } else {
            sortHighScores();
            BoardCanvas.setScreen(9);
            BoardCanvas.bindAction(1);
        }
        saveState();
    }

    /**
     * A code can play a sound, open its tip once and vibrate; codes not in the table play nothing.
     */
    private static void handleEvent(int code) {
        for (int i = 0; i < EVENT_CODES.length; i++) {
            if (EVENT_CODES[i] == code) {
                playEffect(EVENT_SOUNDS[i]);
            }
        }
        if (code == 99 && hintMatch && showTutorial(2)) {
            hintMatch = false;
        } else if (code == 302 && hintCombo && showTutorial(3)) {
            hintCombo = false;
        } else if (code == 303 && hintBonus && showTutorial(4)) {
            hintBonus = false;
        } else if (code == 301 && hintGoal && showTutorial(5)) {
            hintGoal = false;
        }
        if ((code == 301 || code == 400) && vibrationSetting == 0) {
            Display.getDisplay(instance).vibrate(100);
        }
    }

    /** Unlocks the collection items whose condition is met. */
    static void checkUnlocks() {
        // Puzzles solved in total, counted from the four bit masks.
        int solved = BoardCanvas.bitCount(BoardCanvas.solvedPuzzles0to24) + BoardCanvas.bitCount(BoardCanvas.solvedPuzzles25to49)
                + BoardCanvas.bitCount(BoardCanvas.solvedPuzzles50to74) + BoardCanvas.bitCount(BoardCanvas.solvedPuzzles75to99);
        // Condition i unlocks collection item i: 21 conditions for items 0 to 20.
        boolean[] met = {BoardCanvas.madeThreeGroupsAtOnce, BoardCanvas.madeFourGroupsAtOnce, BoardCanvas.madeSevenGemGroup, BoardCanvas.madeEightGemGroup,
            BoardCanvas.comboLevel >= 2, BoardCanvas.comboLevel >= 3, BoardCanvas.comboLevel >= 4, BoardCanvas.comboLevel >= 5,
            bonusCollected >= 1, bonusCollected >= 10, BoardCanvas.totalGemsCleared >= 100, BoardCanvas.totalGemsCleared >= 1000,
            BoardCanvas.totalGemsCleared >= 5000, levelIndex >= 3 && gameMode != 2, levelIndex >= 5 && gameMode != 2,
            levelIndex >= 10 && gameMode != 2, solved >= 1, solved >= 5, solved >= 10, penaltyMatches > 0,
            BoardCanvas.endlessGemsCleared >= 200};
        boolean changed = false;
        for (int i = 0; i < met.length; i++) {
            if (met[i] && BoardCanvas.unlockCollectible(i)) {
                changed = true;
            }
        }
        // Saved only when unlockCollectible reported a new item.
        if (changed) {
            saveState();
        }
    }

    /**
     * Resets both timers and sets the box lines for the new phase; phase 12 keeps the tip's lines.
     */
    static void setState(int s) {
        state = s;
        stateTimer = 0;
        messageTick = 0;
        if (s == 4 && gameMode != 2) {
            titleText = 23;
            bodyText = 150;
        } else if (s == 3) {
            titleText = gameMode == 2 ? 173 : 96;
            bodyText = gameMode == 2 ? 149 : 150;
        } else if (s == 10) {
            titleText = 103;
            bodyText = 144;
        } else if (s != 12) {
            titleText = -1;
        }
        if (s != 12) {
            hintText = -1;
            extraText = -1;
        }
    }

    /** Enters phase s; with resume, the phase before it follows once s is over. */
    static void changeState(int s, boolean resume) {
        // With resume, the current phase follows afterwards, but phase 5 when the current one is 0
        // or 1.
        if (resume) {
            pendingState = state > 1 ? state : 5;
        }
        setState(s);
    }

    /** Leaves the tip phase: hides its box. */
    static void hideTipBox() {
        titleText = -1;
        bodyText = -1;
        hintText = -1;
        extraText = -1;
    }

    /** Shows tip n (0..6) over the board until FIRE; false when tips are off or another one shows. */
    static boolean showTutorial(int n) {
        // No tip opens over another tip; the interrupted phase keeps its stateTimer.
        if (!tipsEnabled || state == 12) {
            return false;
        }
        previousState = state;
        state = 12;
        messageTick = 0;
        titleText = TIPS[n * 4];
        bodyText = TIPS[n * 4 + 1];
        hintText = TIPS[n * 4 + 2];
        extraText = TIPS[n * 4 + 3];
        return true;
    }

    /** Starts the level's board: it scrolls in, except in puzzle mode. */
    static void resetBoard() {
        // Puzzle boards are loaded by loadPuzzle, so only the other modes reset the board here.
        limitReached = false;
        if (gameMode == 1 || gameMode == 3) {
            lockChance = 0;
        }
        if (gameMode != 2) {
            BoardCanvas.resetBoard();
        }
    }

    /**
     * Clears any slide, selection, ring and combo left over; mode 4 plays without locks.
     */
    static void startLevel() {
        stopSlide();
        selecting = false;
        BoardCanvas.shrinkingRingCells = 0;
        BoardCanvas.firstRingExtra = -1;
        BoardCanvas.secondRingExtra = -1;
        BoardCanvas.comboLevel = 1;
        if (gameMode == 4) {
            BoardCanvas.locksEnabled = false;
        } else {
            BoardCanvas.locksEnabled = true;
        }
    }

    /** Opens the intro (first game) or the title screen; see {@link #intro}. */
    static void openIntroScreen(boolean flag) {
        // Wraps text 63 and opens canvas screen 12, where frame calls intro.
        BoardCanvas.clearActionBindings();
        BoardCanvas.bufferReady = false;
        dialogOpen = false;
        messageTick = 0;
        BoardCanvas.wrapStringIndex(63, 113, 110, 2, false);
        BoardCanvas.setScreen(12);
    }

    static void playEffect(int slot) {
        // Effects play only with sound on and no music playing.
        if (BoardCanvas.isSoundEnabled() && !BoardCanvas.musicPlaying) {
            BoardCanvas.controlSound(slot, 0, 0);
        }
    }

    /**
     * Reloads the texts and soft key labels in the new language, then saves the setting.
     */
    static void applyLanguage() {
        BoardCanvas.loadLanguageTexts(language);
        BoardCanvas.setActions(BoardCanvas.softKeyLabelIds, BoardCanvas.softKeySides);
        saveState();
    }

    static int countUnlocked() {
        // Counts the set bits of the unlock mask, one per unlocked item.
        return BoardCanvas.bitCount(unlockedMask);
    }

    /** Sorts the high-score table (scores with their initials) lowest first. */
    static void sortHighScores() {
        // An insertion sort that moves each entry's three initials along with its score: scores
        // 50, 10 swap entries 0 and 1 and chars 0 to 2 with 3 to 5.
        for (int i = 1; i < highScores.length; i++) {
            for (int j = i; j > 0 && highScores[j] < highScores[j - 1]; j--) {
                int score = highScores[j];
                highScores[j] = highScores[j - 1];
                highScores[j - 1] = score;
                for (int k = 0; k < 3; k++) {
                    char c = playerInitials[j * 3 + k];
                    playerInitials[j * 3 + k] = playerInitials[j * 3 - 3 + k];
                    playerInitials[j * 3 - 3 + k] = c;
                }
            }
        }
    }

    /** Keeps the settings and progress, and the running game of its mode. */
    static void saveState() {
        // The settings part must be written in exactly the order loadSettings reads it; each
        // initial is written as a 2-byte char, matching readChar.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(language);
            out.writeBoolean(BoardCanvas.isSoundEnabled());
            out.writeByte(vibrationSetting);
            out.writeBoolean(tipsEnabled);
            out.writeInt(unlockedMask);
            out.writeInt(BoardCanvas.solvedPuzzles0to24);
            out.writeInt(BoardCanvas.solvedPuzzles25to49);
            out.writeInt(BoardCanvas.solvedPuzzles50to74);
            out.writeInt(BoardCanvas.solvedPuzzles75to99);
            boolean[] flags = {introSeen, hintMove, hintSlide, hintMatch, hintCombo, hintBonus, hintGoal};
            for (int i = 0; i < flags.length; i++) {
                out.writeBoolean(flags[i]);
            }
            out.writeLong(BoardCanvas.totalGemsCleared);
            out.writeInt(savedScore);
            out.writeInt(savedLevel);
            out.writeInt(savedStage);
            for (int i = 0; i < highScores.length; i++) {
                out.writeInt(highScores[i]);
                out.writeChars(new String(playerInitials, i * 3, 3));
            }
            byte[] data = bytes.toByteArray();
            BoardCanvas.saveRecord(SETTINGS, data, 0, data.length);
            // Refreshing the key stops frame from saving the same settings again.
            settingsKey = currentSettingsKey();
            // The running game is written only in modes 1, 3 and 4, before game over and outside a
            // cascade; a tip phase is saved as the phase it interrupted.
            if (gameMode > 0 && gameMode != 2 && !gameFinished && (state == 12 ? previousState : state) != 11) {
                // The same stream is reused after reset, so the game record holds only the fields
                // below.
                bytes.reset();
                out.writeInt(state == 12 ? previousState : state);
                out.writeInt(currentScore);
                out.writeInt(levelIndex);
                out.writeInt(BoardCanvas.blockTopLeftCell);
                out.writeInt(BoardCanvas.barFill);
                out.writeInt(BoardCanvas.barTarget);
                out.writeInt(BoardCanvas.maxLockChance);
                out.writeInt(BoardCanvas.maxLockedCells);
                out.writeInt(lockChance);
                out.writeInt(moveCount);
                out.writeInt(BoardCanvas.endlessGemsCleared);
                for (int i = 0; i < BoardCanvas.BUFFER_SIZE; i++) {
                    out.writeLong(BoardCanvas.boardMasks[i]);
                }
                data = bytes.toByteArray();
                BoardCanvas.saveRecord(SAVES[gameMode], data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a record, the defaults stay and all initials become '-'.
     */
    private static void loadSettings() {
        byte[] data = BoardCanvas.loadRecord(SETTINGS);
        if (data == null) {
            for (int i = 0; i < playerInitials.length; i++) {
                playerInitials[i] = '-';
            }
            return;
        }
        // A failure midway keeps the fields read so far and the defaults for the rest.
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            language = in.readByte();
            BoardCanvas.setSoundEnabled(in.readBoolean());
            vibrationSetting = in.readByte();
            tipsEnabled = in.readBoolean();
            unlockedMask = in.readInt();
            BoardCanvas.solvedPuzzles0to24 = in.readInt();
            BoardCanvas.solvedPuzzles25to49 = in.readInt();
            BoardCanvas.solvedPuzzles50to74 = in.readInt();
            BoardCanvas.solvedPuzzles75to99 = in.readInt();
            introSeen = in.readBoolean();
            hintMove = in.readBoolean();
            hintSlide = in.readBoolean();
            hintMatch = in.readBoolean();
            hintCombo = in.readBoolean();
            hintBonus = in.readBoolean();
            hintGoal = in.readBoolean();
            BoardCanvas.totalGemsCleared = in.readLong();
            savedScore = in.readInt();
            savedLevel = in.readInt();
            savedStage = in.readInt();
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = in.readInt();
                for (int k = 0; k < 3; k++) {
                    playerInitials[i * 3 + k] = in.readChar();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Taking the key after loading keeps the first frame from saving unchanged settings.
        settingsKey = currentSettingsKey();
    }

    /** Restores the saved game of {@link #gameMode}; resumePlay then shows it. */
    static void continueGame() {
        // Reads the fields in the order saveState writes them; the phase goes to savedState and
        // the score to savedGameScore, not to state and currentScore.
        byte[] data = BoardCanvas.loadRecord(SAVES[gameMode]);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            savedState = in.readInt();
            savedGameScore = in.readInt();
            levelIndex = in.readInt();
            BoardCanvas.blockTopLeftCell = in.readInt();
            BoardCanvas.barFill = in.readInt();
            BoardCanvas.barTarget = in.readInt();
            BoardCanvas.maxLockChance = in.readInt();
            BoardCanvas.maxLockedCells = in.readInt();
            lockChance = in.readInt();
            moveCount = in.readInt();
            BoardCanvas.endlessGemsCleared = in.readInt();
            for (int i = 0; i < BoardCanvas.BUFFER_SIZE; i++) {
                BoardCanvas.boardMasks[i] = in.readLong();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        gameFinished = false;
        stopSlide();
        selecting = false;
        // Only phases 5 and 10 are resumed as saved; any other, such as 9, becomes 5.
        if (savedState != 5 && savedState != 10) {
            savedState = 5;
        }
        BoardCanvas.matchGroupCount = 0;
        BoardCanvas.comboLevel = 1;
        BoardCanvas.shrinkingRingCells = 0;
        // The canvas is set back to screen 1 and told its buffer holds the board.
        BoardCanvas.lastState = 1;
        BoardCanvas.bufferReady = true;
    }
}
