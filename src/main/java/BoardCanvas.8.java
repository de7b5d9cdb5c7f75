import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class BoardCanvas extends GameCanvas {
    static Graphics graphics;
    static BoardCanvas instance;
    static int screenHeight;
    static int screenWidth;
    static String[] texts = new String[176];
    private static int[] bitOffsets = {
        0,
        1,
        2,
        4
    };
    private static String[] primaryTexts;
    private static String[] secondaryTexts;
    static final int FRAME_DELAY;
    static final int BUTTON_COUNT;
    static final int COLUMN_WIDTH;
    static final int ROW_HEIGHT;
    static final int CURSOR_MAX;
    static final int PAGE_SIZE;
    static final int MAX_LEVEL;
    static final int COLUMN_HALF;
    static final int ANIM_FRAMES;
    static final int MODE_MENU;
    static final int MODE_ALT;
    static final int BUFFER_SIZE = cellCount + chainTotal;
    static final short[] cellChars = new short[400];
    static final long[] boardMasks = new long[BUFFER_SIZE];
    static final long[] bitsB = new long[BUFFER_SIZE];
    private static long[] bitSetB = new long[BUFFER_SIZE];
    static final int[] counters = new int[13];
    private static int[] effectX = new int[30];
    private static int[] effectState = new int[30];
    static final int[] buffer = new int[12];
    private static int[] cellLeft = new int[36];
    private static int[] cellType = new int[36];
    private static int[] cellState = new int[36];
    private static int[] blinkValues = new int[36];
    static int bonusLimit = 0;
    static boolean fullscreen = false;
    static int mode = 2;
    static int lineCount2;
    static int fadeLevel = 0;
    static int fadeTarget;
    static int hpCurrent = 0;
    static int hpMax = 0;
    static int ammoCurrent = 0;
    static int ammoMax = 0;
    private static int drawFlags;
    static boolean introShown = false;
    private static int leftPlayerScore;
    private static int dialogType;
    static final boolean[] flagTable = new boolean["hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length()];
    private static String[] lines = new String[32];
    private static int entryCount;
    private static int pageIndex;
    private static boolean busy = false;
    static int lastState = -1;
    static int lastIndex2 = 0;
    static int prevIndex = 0;
    private static int hoverIndex = -1;
    private static int columnCount = 3;
    private static short[] itemIds = new short[20];
    private static short[] itemCounts = new short[20];
    private static int activeSlot = -1;
    private static int frameCount = 0;
    private static String lastSaveName = null;
    private static int textLines;
    private static int[][] bitCounts = new int[12][64];
    static final String[] captions = {
        "",
        "",
        "",
        ""
    };
    static int animStep = 0;
    static boolean bufferReady;
    static int bonusPoints = 0;

    static void openDialog(int type) {
        Game.dialogOpen = true;
        hoverIndex = -1;
        if (!introShown) {
            introShown = true;
            controlSound(7, 0, 1);
        }
        System.currentTimeMillis();
        clearActionBindings();
        dialogType = type;
        String titleKeys = null;
        if (dialogType == 0) {
            titleKeys = "";
            lastSaveName = "GHIJKLM";
        } else if (dialogType == 1) {
            titleKeys = "%&'(";
            lastSaveName = "WXYZ";
            bindAction(1);
        } else if (dialogType == 4) {
            titleKeys = "[\\]^";
            lastSaveName = "RSTU";
            bindAction(1);
        } else if (dialogType == 3) {
            titleKeys = "";
            lastSaveName = "";
            bindAction(1);
        } else if (dialogType != 5 && dialogType != 6 && dialogType != 7) {
            if (dialogType == 2) {
                titleKeys = "";
                bindAction(1);
            }
        } else {
            titleKeys = "";
            if (dialogType == 7) {
                wrapStringIndex(27, 138, 110, 1, false);
            }
            if (dialogType == 6) {
                wrapStringIndex(26, 138, 110, 1, false);
            }
        }
        entryCount = titleKeys.length();
        // positions of entries that are left out of this dialog
        int[] skipped = {-1, -1, -1};
        if (dialogType == 0) {
            if (Game.gameMode < 1) {
                skipped[0] = 0;
                entryCount--;
            }
        } else if (dialogType == 3 && "".length() <= 1) {
            skipped[0] = 1;
            entryCount--;
        }
        int shift = 0;
        for (int index = 0; index < entryCount; index++) {
            if (skipped[2] >= 0 && index + 2 >= skipped[2]) {
                shift = 3;
            } else if (skipped[1] >= 0 && index + 1 >= skipped[1]) {
                shift = 2;
            } else if (skipped[0] >= 0 && index >= skipped[0]) {
                shift = 1;
            }
            lines[index] = texts[titleKeys.charAt(index + shift)];
            lines[index + entryCount] = texts[lastSaveName.charAt(index + shift)];
        }
        fontHeight(1);
        leftPlayerScore |= 1;
        pageIndex = 0;
        drawFlags |= 1;
        if (dialogType != 5 && dialogType != 7 && dialogType != 6 && dialogType != 2) {
            textLines = layoutText(lines[pageIndex + entryCount], 0,
                    lines[pageIndex + entryCount].length(), 145, 70, 2, false);
        }
    }

    private static void clearPending(int i) {
        leftPlayerScore = drawFlags &= ~1;
    }

    private static void updateFrame() {
        Game.dialogOpen = false;
        resetEffects();
        if (Game.gameMode != 2) {
            introShown = false;
            int i = 1;
            int val = 7;
            controlSound(val, i, 0);
        } else if (!introShown) {
            introShown = true;
            controlSound(7, 0, 1);
        }
        if (Game.gameMode >= 1) {
            setScreen(lastState);
            Game.setState(Game.savedState);
            Game.progress = Game.savedProgress;
            lastIndex2 = prevIndex;
            if (Game.state <= 1) {
                Game.setState(4);
            }
            if (Game.state == 12) {
                Game.pendingState = -1;
                Game.state = Game.previousState;
                Game.restoreState();
            }
            clearActionBindings();
            bindAction(0);
            if (Game.gameMode == 2) {
                if (isMarked(Game.world, Game.stage)) {
                    if (Game.state != 3) {
                        wrapStringIndex(175, 212, fontHeight(2) << 1, 2, false);

                    } else {
                        wrapStringIndex(173, 212, fontHeight(2) << 1, 2, false);

                    }
                }
                Game.extraPending = false;
                if (Game.extraPending) {
                    bindAction(7);
                }
                bindAction(3);
            } else {
                if (lineCount2 <= 0 && !findSwap(boardMasks)) {
                    Game.setState(10);
                }
                bindAction(2);
            }
            bufferReady = true;
        }
    }

    static void startGame(int id) {
        Game.finished = false;
        Game.stopped = false;
        fullscreen = false;
        Game.gameMode = id;
        Game.elapsed = 0;
        animStep = nextRandom(captions.length);
        busy = false;
        Game.moveCount = 0;
        fadeLevel = 0;
        fadeTarget = 0;
        Game.world = 0;
        mode = 2;
        if (Game.resetProgress) {
            Game.progress = 0;
        }
        Game.setState(4);
        if (id == 3) {
            Game.world = 4;
        }
        loadLevel(id);
        if (id == 3) {
            Game.world = 5;
        } else {
            if (id == 2) {
                int i = 0;
                int firstDifferentBit;
                if ((firstDifferentBit = findBitFrom(~(long) hpCurrent, 0)) >= 0
                        && firstDifferentBit < 25) {
                    i = firstDifferentBit;
                } else if ((firstDifferentBit = findBitFrom(~(long) hpMax, 0)) >= 0
                        && firstDifferentBit < 50) {
                    i = firstDifferentBit + 25;
                } else if ((firstDifferentBit = findBitFrom(~(long) ammoCurrent, 0)) >= 0
                        && firstDifferentBit < 75) {
                    i = firstDifferentBit + 50;
                } else if ((firstDifferentBit = findBitFrom(~(long) ammoMax, 0)) >= 0
                        && firstDifferentBit < 100) {
                    i = firstDifferentBit + 75;
                }
                Game.world = i / 5;
                Game.stage = i % 5;
                if (isMarked(Game.world, Game.stage)) {
                    wrapStringIndex(175, 212, fontHeight(2) << 1, 2, false);
                }
                cellChars[0] = -1;
                loadLevelData(Game.world, Game.stage, false);
            }
        }
        if (id == 4) {
            bonusPoints = 0;
        }
        lineCount2 = 0;
        clearActionBindings();
        bindAction(0);
        if (id == 2) {
            if (Game.tutorialEnabled) {
                Game.showTutorial(6);
            }
            bindAction(3);

        } else {
            bindAction(2);
            if (introShown) {
                introShown = false;
                int i = 1;
                int val = 7;
                controlSound(val, i, 0);
            }

        }
        Game.dialogOpen = false;
        bufferReady = true;
        setScreen(1);
    }

    static boolean claimSlot(int i) {
        if (!flagTable[i]) {
            Game.unlockedMask |= 1 << i;
            for (int i2 = 0; i2 < effectX.length; i2++) {
                effectState[i2] = -1;
            }
            flagTable[i] = true;
            return true;
        }
        return false;
    }

    private static void drawList(Graphics graphics, int first, int last) {
        int flip = (drawFlags & 1) != 0 && dialogType == 5 ? 1 : 0;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        int spare4 = 0;
        int spare5 = 0;
        int spare6 = 0;
        int spare7 = 0;
        int spare8 = 0;
        int spare9 = 0;
        int spare10 = 0;
        // now and then one slot is drawn with the alternate tile
        if (nextRandom(20) == 0) {
            activeSlot = first + nextRandom(first - last) - 1;
            itemIds[activeSlot] = (short) nextRandom(5);
        } else {
            activeSlot = -1;
        }
        for (int i14 = last - 1; i14 >= first - 1; i14--) {
            short startX = (short) ""
                    .charAt(i14 << 1);
            int startY = Math.min((short) ""
                    .charAt((i14 << 1) + 1),
                    (short) ""
                    .charAt((i14 << 1) + 1) + itemCounts[i14]);
            if ((short) ""
                    .charAt(i14 << 1) < frameCount && startY
                    < (short) ""
                    .charAt((i14 << 1) + 1)) {
                itemCounts[i14] += (short) Math.min(itemCounts[i14] + 1, 20);
            }
            graphics.setClip(startX, startY,
                    getImageWidth(""
                    .charAt(i14)),
                    getImageHeight(""
                    .charAt(i14)));
            drawTile(graphics,
                    (int) ""
                    .charAt(i14), (int) startX, startY, 20);
            if (i14 != activeSlot) {
                short s2 = (short) ""
                        .charAt(i14 << 1);
                short s3 = (short) "".charAt((s2 << 1) + 1);
                short s4 = (short) "".charAt(s2 << 1);
                short s5 = (short) "".charAt((s2 << 1) + 1);
                int i15 = startX
                        + (short) ""
                        .charAt(i14 << 1);
                int i16 = startY
                        + (short) ""
                        .charAt((i14 << 1) + 1);
                graphics.setClip(i15, i16, s4, s5);
                drawTile(graphics, flip != 0 ? 7 : 152, i15, i16 - s3, 20);
                short s6 = (short) ""
                        .charAt((i14 << 1) + 1);
                short s7 = (short) "".charAt((s6 << 1) + 1);
                short s8 = (short) "".charAt(s6 << 1);
                short s9 = (short) "".charAt((s6 << 1) + 1);
                int i17 = s2
                        * (""
                        .length() / columnCount) + (itemIds[i14] << 1);
                int i18 = i15
                        + (short) ""
                        .charAt(i17);
                int i19 = i16
                        + (short) ""
                        .charAt(i17 + 1);
                graphics.setClip(i18, i19, s8, s9);
                drawTile(graphics, 19, i18, i19 - s7, 20);
                int i20 = i15
                        + (short) ""
                        .charAt(i17);
                int i21 = i16
                        + (short) ""
                        .charAt(i17 + 1);
                graphics.setClip(i20, i21, s8, s9);
                drawTile(graphics, 19, i20, i21 - s7, 20);
            } else {
                ""
                        .charAt(((short) ""
                        .charAt(i14 << 1) << 1) + 1);
                int i15 = startX
                        + (short) ""
                        .charAt(i14 << 1);
                int i16 = startY
                        + (short) ""
                        .charAt((i14 << 1) + 1);
                graphics.setClip(i15, i16, getImageWidth(84), getImageHeight(84));
                drawTile(graphics, 84, i15, i16, 20);
            }

        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
