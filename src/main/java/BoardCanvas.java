import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class BoardCanvas extends GameCanvas {
      static Graphics graphics;
      static BoardCanvas instance;
      static int screenWidth;
      static int screenHeight;
      private static int centerX;
      private static int centerY;
      private static int canvasFullWidth;
      private static int canvasFullHeight;
      private static boolean canvasTooWide = false;
      private static boolean softKeysOn = false;
      private static int softKeyBarMode = 0x01;
      private static int softKeyBarColor = 0x00;
      static boolean paused = false;
      private static boolean clearScreenPending = false;
      private static String imagePackPath = "/i";
      static Image[] images = new Image[0xB8];
      static String[] labels = new String[0xB0];
      private static int scrollbarColor = 0xFFFFFF;
      private static String wrappedText;
      private static int wrapLineCount;
      private static int wrapTopLine;
      private static int wrapVisibleLines;
      private static int wrapRequestedWidth;
      private static int areaHeight;
      private static int fontId;
      private static int wrapLineHeight;
      private static int[] wrapLineSpans = new int[0x80];
      private static boolean wrapHasScrollbar;
      private static int wrapLineWidth;
      private static int[] fontSizes = new int[] {0x08, 0x00, 0x10};
      private static int[] fontStyles = new int[] {0x00, 0x01, 0x02, 0x04};
      private static int[] fontFaces = new int[] {0x00, 0x20, 0x40};
      private static Font defaultFont = Font.getDefaultFont();
      private static Font[] fonts;
      private static String[] fontGlyphData;
      private static String[] fontCharRanges;
      private static int[] fontImageIds;
      private static int[] charHeights;
      private static int[] fontColors;
      private static boolean[] fontUppercase;
      private static int bitmapFontCount;
      private static int fontCount;
      private static int pieceKindCount = "012345678".length();
      private static int plainKindCount = pieceKindCount - 1;
      static final char specialKind = (char) (pieceKindCount - 1);
      static final int LAYER_BONUS;
      static final int LAYER_LOCKED;
      static final int LAYER_CLEARED;
      private static int slotThree;
      private static int slotFour;
      private static int slotFive;
      private static int firstPupilFrameLayer;
      private static int slotSeven;
      private static int slotEight;
      private static int slotNine;
      private static int lastPupilFrameLayer;
      static final int LAYER_PLAIN;
      private static int slotTwelve;
      static final int LAYER_LOOK_LEFT;
      static final int LAYER_LOOK_RIGHT;
      static final int LAYER_LOOK_UP;
      static final int LAYER_LOOK_DOWN;
      static final int LAYER_LOOK_AHEAD;
      static final int LAYER_PENALTY;
      static final int LAYER_BLOCK;
      static final int SLOT_TWENTY;
      static final int SLOT_TWENTY_ONE;
      private static int wobbleMinusLayer;
      private static int wobblePlusLayer;
      private static int wobbleFastLayer;
      private static int secondWobbleMinusLayer;
      private static int secondWobblePlusLayer;
      // numbers the slots one after another from pieceKindCount and keeps how many there are
      private static int layerCount = (secondWobblePlusLayer = (secondWobbleMinusLayer = (wobbleFastLayer = (wobblePlusLayer = (wobbleMinusLayer
            = (SLOT_TWENTY_ONE = (SLOT_TWENTY = (LAYER_BLOCK = (LAYER_PENALTY = (LAYER_LOOK_AHEAD = (LAYER_LOOK_DOWN
            = (LAYER_LOOK_UP = (LAYER_LOOK_RIGHT = (LAYER_LOOK_LEFT = (slotTwelve = (LAYER_PLAIN = (lastPupilFrameLayer = (slotNine
            = (slotEight = (slotSeven = (firstPupilFrameLayer = (slotFive = (slotFour = (slotThree = (LAYER_CLEARED = (LAYER_LOCKED
            = (LAYER_BONUS = pieceKindCount)
            + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1)
            + 1) + 1) + 1) + 1) + 1 - pieceKindCount;
      static final int BUFFER_SIZE = pieceKindCount + layerCount;
      private static int puzzleBlockOffset = plainKindCount * 3 << 1;
      private static int[] keyStates = new int[5];
      static final short[] particleData = new short[0x190];
      static final int[] particleOrigins = new int[0x24];
      static final int[] particleCounts = new int[0x24];
      static final int[] refillKinds = new int[4];
      private static int allKindsMask = (1 << pieceKindCount) - 1;
      static final long[] boardMasks = new long[BUFFER_SIZE];
      static final long[] moveTestMasks = new long[BUFFER_SIZE];
      private static long[] goalMasks = new long[BUFFER_SIZE];
      static final long[] incomingMasks = new long[BUFFER_SIZE];
      static final int[] ages = new int[0x24];
      static final long[] matchGroupMasks = new long[0x0D];
      static final int[] matchGroupKinds = new int[0x0D];
      static final int[] matchGroupScores = new int[0x0D];
      static final boolean[] matchGroupHasBonus = new boolean[0x0D];
      private static int[] intTable10 = new int[0x0A];
      private static int[] scoreLabelX = new int[0x1E];
      private static int[] scoreLabelY = new int[0x1E];
      private static int[] scoreLabelWidth = new int[0x1E];
      private static int[] effectLife = new int[0x1E];
      private static int[] scoreLabelValue = new int[0x1E];
      private static boolean[] effectFaded = new boolean[0x1E];
      private static int[] scoreLabelTimer = new int[0x1E];
      static final int[] groupOutlineLengths = new int[0x0C];
      static final int[] counters2 = new int[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
      private static int[] clearedCellTimers = new int[0x24];
      private static int[] cellTop = new int[0x24];
      private static int[] blinkTimers = new int[0x24];
      private static int[] blinkValues = new int[0x24];
      private static int[] cellStack = new int[0x24];
      private static int[] cellType = new int[0x24];
      static final int[] cellFallInfo = new int[0x24];
      private static int[] cellState = new int[0x24];
      private static int[] labelY = new int[0x24];
      static int maxLockChance = 0;
      static int maxLockedCells = 0;
      static boolean locksEnabled = true;
      static int blockTopLeftCell = -1;
      static int particleGroupCount = 0;
      static boolean moveMatchReported = false;
      static int nextState = -1;
      static boolean newBlockPlaced = false;
      static int extraDropColumn = -1;
      static int extraDropCount = -1;
      private static int dragOffset = -1;
      static boolean soundPlaying = false;
      static boolean madeSevenGemGroup = false;
      static boolean madeEightGemGroup = false;
      static boolean fullscreen = false;
      static boolean debugMode = false;
      static long totalGemsCleared = 0L;
      static boolean madeThreeGroupsAtOnce = false;
      static boolean madeFourGroupsAtOnce = false;
      static int mode2 = 0x02;
      static boolean boardResetting = false;
      static long firstColumnMask = 0L;
      private static long goalBlockMask = 0L;
      static int matchGroupCount;
      private static int floodStackSize;
      static int bandRow;
      static int columnA;
      static int rowB = -1;
      static int columnB = -1;
      static int rowSlideSpeed;
      static int columnSlideSpeed;
      static int jumpCount;
      static int shotCount;
      private static int maxFallDistance;
      static int fallStepCount;
      static int bonusMatchIndex = -1;
      static int focusCol = -1;
      static int pickedIndex = -1;
      static int comboLevel = 0x01;
      static int firstRingExtra = -1;
      static int secondRingExtra = -1;
      static long shrinkingRingCells = 0L;
      static int frameCounter;
      static int bobTick;
      static int timerSeconds;
      static int spareRow;
      static boolean hidden;
      static boolean musicOn;
      static int fadeLevel = 0;
      static int fadeTarget;
      static int barFill = 0;
      static int barTarget;
      static int pathLength = 0;
      static int hintFromRow;
      static int hintFromColumn;
      static int hintToRow;
      static int hintToColumn;
      static boolean squareBlocksEnabled = true;
      private static int frameTick;
      static int activeRow = -1;
      static int activeColumn = 0x03;
      static int cameraTargetX = -1;
      static int cameraTargetY = -1;
      static int outlinedGroups = 0;
      static int bonusLevel = 0;
      static long timeStamp;
      private static boolean skipNextLock = false;
      static boolean scrollInDone = false;
      private static int scrollInRows = 0;
      private static long animMask = 0L;
      private static String[] puzzleWorlds;
      static int puzzlesPerWorld;
      static int worldCount;
      static int solvedPuzzles0to24 = 0;
      static int solvedPuzzles25to49 = 0;
      static int solvedPuzzles50to74 = 0;
      static int solvedPuzzles75to99 = 0;
      private static int blockGoalCell = -1;
      private static int drawFlags;
      static boolean musicPlaying = false;
      private static int dialogInputFlags;
      private static int dialogType;
      private static boolean rightArrowPressed = false;
      private static boolean leftArrowPressed = false;
      static final boolean[] collectionUnlocked = new boolean["hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length()];
      private static int[] collectionOrder = new int["hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length()];
      private static int collectionPosition = 0x00;
      private static String[] dialogLines = new String[0x20];
      private static int dialogItemCount;
      private static int dialogSelection;
      private static int screenFrames;
      private static boolean busy = false;
      static int state = 0x01;
      static int lastState = -1;
      static final int[] softKeyLabelIds = new int[] {10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21};
      static final int[] softKeySides = new int[] {0, 1, 1, 1, 0, 0, 0, 1, 0, 1, 0, 0};
      static int lastIndex2 = 0x00;
      static int prevIndex = 0x00;
      private static int hoverIndex = -1;
      private static int initialsCursor = 0x00;
      private static int initialsLetter = 0x00;
      private static int scrollTextOffset;
      private static int eyeKindCount = 0x03;
      private static short[] decorPupilLooks = new short[0x14];
      private static short[] decorDropOffsets = new short[0x14];
      private static int decorBlinkSlot = -1;
      private static int decorFrames = 0x00;
      private static String dialogHintKeys = null;
      private static int[] collectionSparkles = new int[0x10];
      private static int itemTextWidth = 0x00;
      private static int bannerRise;
      private static int menuHintWidth;
      private static boolean keysEnabled = false;
      private static int scoreRowSlideFrames = 0x0A;
      private static int cursorX3 = 0x00;
      private static int cursorY3 = 0x00;
      private static int charTableLen = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".length();
      static int margin2;
      private static int cursorArrowFrame = 0x00;
      static int boardX = 0x00;
      static int boardY = 0x00;
      private static int hudY = 0x00;
      private static int panelY = 0x6C;
      static int boardSize = 0xD8;
      // puzzle preview fill colour per kind
      private static int[] previewFillColors = new int[] {0xE02020, 0xFF8C00, 0xFFE020, 0x30D040, 0x20D0E0, 0x3070FF, 0xA040FF, 0xFF40C0, 0xE0E0E0};
      // puzzle preview edge colour per kind (darker)
      private static int[] previewEdgeColors = new int[] {0x7B1111, 0x8C4D00, 0x8C7B11, 0x1A7223, 0x11727B, 0x1A3D8C, 0x58238C, 0x8C2369, 0x7B7B7B};
      private static int[] emptyIntsE = new int[] {};
      private static int[][] groupOutlines = new int[0x0C][0x40];
      static final int[] spawnedEffects = new int[0x28];
      static final int[] cellSparkles = new int[0x28];
      static final String[] footerLayouts = new String[] {"\027\000\u0102", "\031\000\u0102", "\032\000\u0102",
            "\033\000\u0102"};
      private static String[] captionsB = new String[] {"\034\000\000", "\035\000\000", "\036\000\000",
            "\037\000\000"};
      static int footerLayoutIndex = 0;
      private static int[] bufQ = new int[0x20];
      private static int[] bufR = new int[0x20];
      private static int[] bufS = new int[0x20];
      private static int[] bufT = new int[0x20];
      static boolean bufferReady;
      static int endlessGemsCleared = 0;
      static int bonusCount = 0;
      static int bonusPulseFrame;
      static int markerLift = 0x00;
      private static int dropTimer = 0x00;
      private static int arrowFrame = 0x07;
      private static int letterSlideX = 0x400 * canvasFullWidth;
      private static int bounceY = 0x00;
      private static int letterSlideStep = -0x2000;
      private static int bounceVel = 0x1C00;
      private static int slideBounceFloor = 0x6000;
      private static int slideTime = 0x00;
      private static boolean bounceActive = false;
      static int bonusLabelWidth = 0x00;
      static int comboLabelWidth = 0x00;
      private static int labelTextHeight = 0x00;
      private static int scoreDigitWidth = 0x00;
      private static int scoreDigitHeight = 0x00;
      private static int digitSheetColumns = 0x0B;
      private static int[] outlineEdgeStarts = new int[0x80];
      private static int[] outlineEdgeEnds = new int[0x80];
      private static int[] radialDirections = new int[0x20];
      static final int[] cellOffsets = new int[0x24];
      private static int cellMove = 0x00;
      private static int[] tearDrops = new int[0x10];
      static int pendingIndex = -1;
      private static Image loadingLogo = null;
      private static Image loadingPupils = null;
      private static Image loadingClosedEyes = null;
      private static Image loadingEyeWhites = null;
      private static Image wideScreenImage = null;
      static boolean animating2 = false;
      static int leaveTick = 0;
      static boolean gameOver = false;
      private static int markerFrameSize;
      private static int markerNudge;
      private static int markerWidth;
      private static int bonusFrameHeight;
      private static int bonusLift;
      private static int footerY = boardY + boardSize + 35;
      private static int ageLimit;
      private static int ageHalfCycle;
      private static int arrowBobPhase = 0;
      private static Graphics backBuffer;
      static boolean complete;
      private static boolean confirmDialog = false;
      private static boolean cancelDialog = false;
      private static boolean soundEnabled = true;
      private static Player soundPlayer = null;
      private static String[] soundLocators = new String[25];
      private static Object[] soundData = new Object[25];
      private static String soundBankPath = "/s";
      private static final String[] soundMimeTypes = new String[] {"audio/midi", "audio/x-tone-seq", "audio/mpeg", "audio/amr", "audio/wav"};
      private static boolean looping;
      private static int currentSound = 0xFFFFFFFF;
      private static int pausedLoopSound = 0xFFFFFFFF;
      private static VolumeControl volumeControl;
      private static int heldKeys = 0x00;
      private static int keysPressed = 0x00;
      private static boolean dead = false;
      private static int respawnTimer = 0x00;
      private static String[] actionNames;
      private static int[] actionSlots;
      private static int[] actionBindings = new int[2];
      private static int softKeyBarHeight;
      static int progress;
      private static long lastLoadRepaint;
      private static long loadStartTime;
      private static Random random;
      private static byte[] paletteSwapData;
      private static short[] paletteRecordOffsets;
      private static int[] crcTable;
      private static byte[] pngBuffer;

      static
      {
            progress = -1;
            lastLoadRepaint = 0L;
            random = new Random();
      }

      private static void drawTile(Graphics g, int tileIndex, int cx, int cy, int tileAnchor)

      {
            int tileTransform = 0x0;
            int tw = 0;
            int th = 0;

            int colIdx = 0 ^ "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(tileIndex);

            // flag bits select the sprite transform: 2 = mirror, 1 = mirror + rot180, 5 = rot90
            if ((colIdx & 0x01) != 0)
            {
                  tileTransform = 2;
            }

            if ((colIdx & 0x02) != 0)
            {
                  tileTransform ^= 1;
            }

            if ((colIdx & 0x08) != 0)
            {
                  tileTransform ^= 5;
            }

            if (images[tileIndex] != null)
            {
                  tw = images[tileIndex].getWidth();
                  th = images[tileIndex].getHeight();
                  g.drawRegion(images[tileIndex], 0, 0, tw, th,
                        tileTransform,
                        cx, cy, tileAnchor);
            }
      }

      private static void drawImageIfPresent(Graphics g, Image img, int x, int y, int imageAnchor)
      {
            if (img != null)
            {
			g.drawImage(img, x, y, imageAnchor);
            }
      }

   // Builds an image from PNG data, optionally swapping palette colours and flipping the pixels,
   // or reuses an already loaded image that shares the same key.
   private static void loadImage(int index, byte[] data, int offset, int length) {
      char entry;
      int shareFlags = (entry = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(index)) & 0xb;
      int key = entry & 0xffff ^ shareFlags;
      int first;
      // step back to the start of this group of entries
      for(first = index; "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(first) != '\0'; first--) {
      }

      int match;
      while(true) {
         if(images[first] != null && ((key ^ "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(first)) & ~0xb) == 0) {
            match = first;
            break;
         }

         first++;
         if(first >= "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".length() || "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(first) == '\0') {
            match = -1;
            break;
         }
      }

      if(match == -1) {
         int flags = key;
         int size = length;
         int start = 0;
         byte[] source = data;
         byte[] decoded;
         if(flags != 0) {
            int src = start;
            int dst = 0;
            if(pngBuffer == null) {
               pngBuffer = new byte[11068];
               System.arraycopy(source, src, pngBuffer, 0, 8);
            }

            int flipX = (flags & 1) != 0?1:0;
            int flipY = (flags & 2) != 0?1:0;
            int recolor = (flags & 4) != 0?1:0;
            int paletteIndex = flags >> 8;
            src += 8;
            dst += 8;
            int width = 0;
            int height = 0;
            byte bitDepth = 0;
            int pixelMask = 0;
            int rowBytes = 0;
            int pixelsPerByte = 0;

            while(src < start + size - 8) {
               if(recolor == 0 && flipX == 0 && flipY == 0) {
                  System.arraycopy(source, src, pngBuffer, dst, size - src);
                  break;
               }

               int chunkLength = readIntBE(source, src, 4);
               int chunkType = readIntBE(source, src + 4, 4);
               System.arraycopy(source, src, pngBuffer, dst, chunkLength + 12);
               // PLTE chunk: replace matching palette colours
               if(recolor != 0 && chunkType == 1347179589) {
                  int pos = paletteRecordOffsets[paletteIndex];
                  int pairCount = paletteSwapData[pos++] & 255;

                  for(int entryIndex = 0; entryIndex < chunkLength / 3; ++entryIndex) {
                     byte red = pngBuffer[dst + 8 + entryIndex * 3];
                     byte green = pngBuffer[dst + 8 + entryIndex * 3 + 1];
                     byte blue = pngBuffer[dst + 8 + entryIndex * 3 + 2];
                     int found = -1;

                     for(int pair = 0; pair < pairCount; ++pair) {
                        if(red == paletteSwapData[pos + pair * 6] && green == paletteSwapData[pos + pair * 6 + 1] && blue == paletteSwapData[pos + pair * 6 + 2]) {
                           found = pair;
                           break;
                        }
                     }

                     if(found != -1) {
                        System.arraycopy(paletteSwapData, pos + found * 6 + 3, pngBuffer, dst + 8 + entryIndex * 3, 3);
                     }
                  }

                  writeIntBE(pngBuffer, crc32(pngBuffer, dst + 4, chunkLength + 4), dst + chunkLength + 8, 4);
                  recolor = 0;
               } else if(flipX != 0 || flipY != 0) {
                  // IHDR chunk
                  if(chunkType == 1229472850) {
                     width = readIntBE(source, src + 8, 4);
                     height = readIntBE(source, src + 12, 4);
                     bitDepth = source[src + 16];
                     pixelsPerByte = 8 / bitDepth;
                     pixelMask = (1 << bitDepth) - 1;
                     rowBytes = width * bitDepth / 8 + 1;
                     if(width * bitDepth % 8 != 0) {
                        ++rowBytes;
                     }
                  // IDAT chunk: swap pixels in place
                  } else if(chunkType == 1229209940) {
                     int pixels = dst + 15;
                     int columns;
                     int rows;
                     if(flipX != 0) {
                        columns = width / 2 + width % 2;
                        rows = height;
                     } else {
                        columns = width;
                        rows = height / 2 + height % 2;
                     }

                     int oddMiddle = flipX != 0 && flipY != 0 && width % 2 != 0?1:0;

                     for(int column = 0; column < columns; ++column) {
                        if(oddMiddle != 0 && column == columns - 1) {
                           rows /= 2;
                        }

                        for(int row = 0; row < rows && (oddMiddle == 0 || column != columns - 1 || row <= height / 2); ++row) {
                           int byteA = row * rowBytes + 1 + column / pixelsPerByte;
                           int slotA = column % pixelsPerByte;
                           int byteB;
                           int slotB;
                           if((flipX & flipY) != 0) {
                              byteB = (height - row - 1) * rowBytes + 1 + (width - column - 1) / pixelsPerByte;
                              slotB = (width - column - 1) % pixelsPerByte;
                           } else if(flipX != 0) {
                              byteB = row * rowBytes + 1 + (width - column - 1) / pixelsPerByte;
                              slotB = (width - column - 1) % pixelsPerByte;
                           } else {
                              byteB = (height - row - 1) * rowBytes + 1 + column / pixelsPerByte;
                              slotB = column % pixelsPerByte;
                           }

                           int shiftA = (pixelsPerByte - slotA - 1) * bitDepth;
                           int shiftB = (pixelsPerByte - slotB - 1) * bitDepth;
                           int posA = byteA + pixels;
                           int posB = byteB + pixels;
                           int valueA = pngBuffer[posA] >> shiftA & pixelMask;
                           int valueB = pngBuffer[posB] >> shiftB & pixelMask;
                           pngBuffer[posA] &= ~(pixelMask << shiftA);
                           pngBuffer[posB] &= ~(pixelMask << shiftB);
                           pngBuffer[posA] |= valueB << shiftA;
                           pngBuffer[posB] |= valueA << shiftB;
                        }
                     }

                     // recompute the zlib Adler-32 checksum of the stored data
                     int pos = pixels;
                     int end = pos + (chunkLength - 11);
                     int sumA = 1;
                     int sumB = 0;

                     while(pos < end) {
                        sumB = ((sumA = (sumA + (pngBuffer[pos++] & 0xff)) % 65521) + sumB) % 65521;
                     }

                     writeIntBE(pngBuffer, (sumB << 16) + sumA, dst + chunkLength + 4, 4);
                     writeIntBE(pngBuffer, crc32(pngBuffer, dst + 4, chunkLength + 4), dst + chunkLength + 8, 4);
                     flipX = 0;
                     flipY = 0;
                  }
               }

               src += chunkLength + 12;
               dst += chunkLength + 12;
            }

            decoded = pngBuffer;
         } else {
            decoded = source;
         }

         images[index] = Image.createImage(decoded, 0, length);

         for(; shareFlags != 0 && images[--index] == null; shareFlags = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(index) & 0xb) {
            images[index] = images[index + 1];
         }
      } else {
         images[index] = images[match];
      }

   }

   private static int getImageWidth(int index) {
      return images[index] != null?images[index].getWidth():0;
   }

   private static int getImageHeight(int index) {
      return images[index] != null?images[index].getHeight():0;
   }

   public final void paint(Graphics g) {
      if(this.getWidth() > canvasFullWidth + 10) {
         canvasTooWide = true;
         this.getWidth();
         this.getHeight();
      } else {
         canvasTooWide = false;
      }

      graphics = g;
      if(paused) {
         showNotify();
      }

      if(clearScreenPending && !paused) {
         g.setColor(0);
         g.setClip(0, 0, screenWidth, screenHeight);
         g.fillRect(0, 0, screenWidth, screenHeight);
         clearScreenPending = false;
      }

      if(progress < 0) {
         if(Game.initialized) {
            drawFrame(g);
            if(softKeysOn) {
               int barMode = softKeyBarMode;
               int barColor = softKeyBarColor;
               g.translate(-g.getTranslateX(), -g.getTranslateY());
               g.setClip(0, 0, canvasFullWidth, canvasFullHeight);
               if(barColor > -1 && barMode == 1) {
                  g.setColor(barColor);
                  g.fillRect(0, canvasFullHeight - getSoftKeyBarHeight(), canvasFullWidth, getSoftKeyBarHeight());
               }

               int leftAction;
               if((leftAction = actionBindings[0]) != -1) {
                  String label = actionNames[leftAction];
                  int labelY = canvasFullHeight - softKeyBarHeight;
                  if(barMode == 3 && barColor >= 0) {
                     int labelWidth = textWidth(label, 2);
                     g.setColor(barColor);
                     g.fillRect(0, labelY, labelWidth + 2, softKeyBarHeight);
                  }

                  g.setColor(16777215);
                  drawTextRun(g, label, 0, label.length(), 0, labelY, 2, 1);
               }

               int rightAction;
               if((rightAction = actionBindings[1]) != -1) {
                  String label = actionNames[rightAction];
                  int labelX = canvasFullWidth - 1;
                  int labelY = canvasFullHeight - softKeyBarHeight;
                  if(barMode == 3 && barColor >= 0) {
                     int labelWidth = textWidth(label, 2);
                     g.setColor(barColor);
                     g.fillRect(labelX - 1 - labelWidth, labelY, labelWidth + 2, softKeyBarHeight);
                  }

                  g.setColor(16777215);
                  drawTextRun(g, label, 0, label.length(), labelX, labelY, 2, 3);
               }
            }
         }
      } else if(canvasTooWide) {
         g.setClip(0, 0, canvasFullHeight, canvasFullWidth);
         System.out.println("");
         drawImageIfPresent(g, wideScreenImage, 0, 0, 20);
      } else {
         g.setClip(0, 0, canvasFullWidth, canvasFullHeight);
         g.setColor(0);
         g.fillRect(0, 0, canvasFullWidth, canvasFullHeight);
         int barWidth = canvasFullWidth * 80 / 100;
         int barY;
         if(loadingLogo != null) {
            int logoBlock = loadingLogo.getHeight() + 10 + 10;
            int logoY;
            int eyeY;
            int leftEyeY = eyeY = (logoY = (canvasFullHeight - logoBlock) / 2) + 110;
            int rightEyeY = eyeY;
            drawImageIfPresent(g, loadingLogo, canvasFullWidth / 2, logoY, 17);
            barY = logoY + (logoBlock - 10);
            if(loadingEyeWhites != null || loadingPupils != null || loadingClosedEyes != null) {
               int baseX;
               int leftEyeX = baseX = (canvasFullWidth - loadingLogo.getWidth()) / 2;
               int rightEyeX = baseX;
               if(progress < 15) {
                  leftEyeX -= 2;
                  rightEyeX -= 2;
                  leftEyeY += 2;
                  rightEyeY += 2;
               } else if(progress >= 20) {
                  if(progress < 35) {
                     leftEyeY += 2;
                     rightEyeY += 2;
                  } else if(progress >= 55 && progress < 80) {
                     leftEyeX += 2;
                     rightEyeX += 2;
                     leftEyeY += 2;
                     rightEyeY += 2;
                  }
               }

               if(progress % 10 != 0) {
                  g.setClip(baseX + 10, eyeY - 4, loadingEyeWhites.getWidth(), loadingEyeWhites.getHeight());
                  drawImageIfPresent(g, loadingEyeWhites, baseX + 10, eyeY - 4, 20);
                  g.setClip(leftEyeX + 14, leftEyeY, 6, 6);
                  drawImageIfPresent(g, loadingPupils, leftEyeX + 14, leftEyeY - 24, 20);
                  g.setClip(rightEyeX + 23, rightEyeY, 6, 6);
                  drawImageIfPresent(g, loadingPupils, rightEyeX + 23, rightEyeY - 24, 20);
               } else {
                  g.setClip(baseX + 14 - 4, eyeY - 4, loadingClosedEyes.getWidth(), loadingClosedEyes.getHeight());
                  drawImageIfPresent(g, loadingClosedEyes, baseX + 14 - 4, eyeY - 4, 20);
               }
            }
         } else {
            barY = (canvasFullHeight - 10) / 2;
         }

         if(progress > 0) {
            g.setClip(0, 0, canvasFullWidth, canvasFullHeight);
            g.setColor(8947848);
            g.fillRoundRect((canvasFullWidth - barWidth) / 2, barY, barWidth, 10, 3, 3);
            drawColorBar(g, (canvasFullWidth - barWidth) / 2, barY + 1, barWidth / 2, 7, 136, 136, 136, 238, 238, 238, false);
            drawColorBar(g, (canvasFullWidth - barWidth) / 2 + barWidth / 2, barY + 1, barWidth / 2, 7, 238, 238, 238, 136, 136, 136, false);
            int filled = Math.min(progress * (barWidth - 2) / 100, barWidth - 2);
            g.setColor(13369344);
            g.fillRoundRect((canvasFullWidth - barWidth) / 2 + 1, barY + 1, filled, 8, 3, 3);
         }
      }

      graphics = null;
   }

   protected final void keyPressed(int keyCode) {
      if(keysEnabled) {
         int mask = keyMask(keyCode);
         keysPressed |= mask;
         heldKeys |= mask;
      } else {
         System.out.println("");
      }

   }

   protected final void keyReleased(int keyCode) {
      heldKeys &= ~keyMask(keyCode);
   }

   public BoardCanvas() {
      super(false);
      instance = this;
      this.setFullScreenMode(true);
      canvasFullWidth = 240;
      canvasFullHeight = 320;
      updateClipSize();
   }

   private static void updateClipSize() {
      screenWidth = canvasFullWidth;
      screenHeight = canvasFullHeight;
      if(softKeysOn && softKeyBarMode == 1) {
         screenHeight -= getSoftKeyBarHeight();
      }

      centerX = (screenWidth >> 1) + (screenWidth & 1);
      centerY = (screenHeight >> 1) + (screenHeight & 1);
   }

   private static void pushCell(int cell) {
      cellStack[floodStackSize++] = cell;
   }

   static void findMatchGroups(long[] masks, boolean recordPieces) {
      masks[SLOT_TWENTY] = 0;

      if (Game.gameMode == 2) return;

      long covered = 0, bit, pieceMask;
      long limitMask = -1;
      matchGroupCount = 0;

      for (int cell = 0, index = -1, cur, row, col, size; cell < 36; cell++) {
         if ((index = indexOfPiece(bit = 1L << cell, masks)) >= 0 && index < masks.length) {
            limitMask = masks[index];
         }

         if ((covered & bit) == 0) {
            floodStackSize = 0;
            size = 1;

            if ((bit & masks[LAYER_BLOCK]) != 0) {
               if (blockTopLeftCell != cell) {
                  continue;
               }
               addBlockCells();
               // 195 = bits 0, 1, 6 and 7: the 2x2 block
               pieceMask = 195L << blockTopLeftCell;
            } else {
               pushCell(cell);
               pieceMask = bit;
            }

            while (floodStackSize > 0) {
               row = (cur = cellStack[--floodStackSize]) / 6;
               if ((col = cur % 6) < 5) {
                  long neighbour = 1L << cur + 1;
                  if ((pieceMask & neighbour) == 0 && (limitMask & neighbour) != 0) {
                     if ((neighbour & masks[LAYER_BLOCK]) != 0) {
                        addBlockCells();
                        pieceMask |= 195L << blockTopLeftCell;
                     } else {
                        pushCell(cur + 1);
                        pieceMask |= neighbour;
                     }
                     size++;
                  }
               }
               if (row < 5) {
                  long neighbour = 1L << cur + 6;
                  if ((pieceMask & neighbour) == 0 && (limitMask & neighbour) != 0) {
                     if ((neighbour & masks[LAYER_BLOCK]) != 0) {
                        addBlockCells();
                        pieceMask |= 195L << blockTopLeftCell;
                     } else {
                        pushCell(cur + 6);
                        pieceMask |= neighbour;
                     }
                     size++;
                  }
               }
               if (col > 0) {
                  long neighbour = 1L << cur - 1;
                  if ((pieceMask & neighbour) == 0 && (limitMask & neighbour) != 0) {
                     if ((neighbour & masks[LAYER_BLOCK]) != 0) {
                        addBlockCells();
                        pieceMask |= 195L << blockTopLeftCell;
                     } else {
                        pushCell(cur - 1);
                        pieceMask |= neighbour;
                     }
                     size++;
                  }
               }
               if (row > 0) {
                  long neighbour = 1L << cur - 6;
                  if ((pieceMask & neighbour) == 0 && (limitMask & neighbour) != 0) {
                     if ((neighbour & masks[LAYER_BLOCK]) != 0) {
                        addBlockCells();
                        pieceMask |= 195L << blockTopLeftCell;
                     } else {
                        pushCell(cur - 6);
                        pieceMask |= neighbour;
                     }
                     size++;
                  }
               }
            }

            if (size >= 3) {
               matchGroupKinds[matchGroupCount] = index;
               matchGroupMasks[matchGroupCount++] = pieceMask;
            }
            covered |= pieceMask;
         }
      }

      if (matchGroupCount == 0) {
         outlinedGroups = 0;
      }

      if (matchGroupCount > 0 && recordPieces && comboLevel < 2) {
         for (int cell = 0; cell < matchGroupCount; cell++) {
            int cur, size = -1;
            outlinedGroups |= 1 << cell;
            counters2[cell] = 0;

            // collect the outline edges of the matched group
            for (cur = 0; cur < 36; cur++) {
               if ((matchGroupMasks[cell] & 1L << cur) != 0) {
                  int col = cur % 6, row;
                  if ((row = cur / 6) == 0 || (matchGroupMasks[cell] & 1L << cur - 6) == 0) {
                     outlineEdgeStarts[++size] = boardX + col * 36;
                     outlineEdgeStarts[size + 1] = boardY + row * 36;
                     outlineEdgeEnds[size] = boardX + col * 36 + 36;
                     outlineEdgeEnds[size + 1] = boardY + row * 36;
                     size++;
                  }
                  if (col == 0 || (matchGroupMasks[cell] & 1L << cur - 1) == 0) {
                     outlineEdgeStarts[++size] = boardX + col * 36;
                     outlineEdgeStarts[size + 1] = boardY + row * 36 + 36;
                     outlineEdgeEnds[size] = boardX + col * 36;
                     outlineEdgeEnds[size + 1] = boardY + row * 36;
                     size++;
                  }
                  if (row == 5 || (matchGroupMasks[cell] & 1L << cur + 6) == 0) {
                     outlineEdgeStarts[++size] = boardX + col * 36 + 36;
                     outlineEdgeStarts[size + 1] = boardY + row * 36 + 36;
                     outlineEdgeEnds[size] = boardX + col * 36;
                     outlineEdgeEnds[size + 1] = boardY + row * 36 + 36;
                     size++;
                  }
                  if (col == 5 || (matchGroupMasks[cell] & 1L << cur + 1) == 0) {
                     outlineEdgeStarts[++size] = boardX + col * 36 + 36;
                     outlineEdgeStarts[size + 1] = boardY + row * 36;
                     outlineEdgeEnds[size] = boardX + col * 36 + 36;
                     outlineEdgeEnds[size + 1] = boardY + row * 36 + 36;
                     size++;
                  }
               }
            }

            // chain the edges into one outline
            int idx = 0;
            groupOutlines[cell][idx++] = outlineEdgeStarts[0];
            groupOutlines[cell][idx++] = outlineEdgeStarts[1];
            groupOutlines[cell][idx++] = outlineEdgeEnds[0];
            groupOutlines[cell][idx++] = outlineEdgeEnds[1];
            int step = 2;

            while (step != size + 3) {
               for (int k = 2; k < size; k += 2) {
                  if (groupOutlines[cell][step] == outlineEdgeStarts[k] && groupOutlines[cell][step + 1] == outlineEdgeStarts[k + 1]) {
                     groupOutlines[cell][idx++] = outlineEdgeEnds[k];
                     groupOutlines[cell][idx++] = outlineEdgeEnds[k + 1];
                  }
               }
               step += 2;
            }

            if (step > dropTimer) {
               dropTimer = step;
            }
            groupOutlineLengths[cell] = step;
         }

         for (int cell = 0; cell < matchGroupCount; cell++) {
            masks[SLOT_TWENTY] |= matchGroupMasks[cell];
         }

         if (!moveMatchReported && comboLevel == 1) {
            moveMatchReported = true;
            Game.events[Game.eventCount] = 99;
            Game.eventCount++;
         }
      }
   }

   // pushes the four cells of the 2x2 block
   private static void addBlockCells() {
      pushCell(blockTopLeftCell);
      pushCell(blockTopLeftCell + 1);
      pushCell(blockTopLeftCell + 6);
      pushCell(blockTopLeftCell + 6 + 1);
   }

   static int indexOfPiece(long bit, long[] masks) {
      for (int i = 0; i < pieceKindCount; i++) {
         if ((masks[i] & bit) != 0) {
            return i;
         }
      }
      return -1;
   }

   private static int pieceDistance(long bit) {
      for (int i = firstPupilFrameLayer; i <= lastPupilFrameLayer; i++) {
         if ((boardMasks[i] & bit) != 0) {
            return lastPupilFrameLayer - i;
         }
      }
      return 0;
   }

   private static long cellBit(int col, int row) {
      return (1L << row * 6 + col);
   }

   static void setBits(long bits, int index, long[] masks) {
      masks[index] |= bits;
   }

   static boolean hasBits(long bits, int index, long[] masks) {
      return (masks[index] & bits) != 0 ? true : false;
   }

   static void clearBits(long bits, int index, long[] masks) {
      masks[index] &= ~bits;
   }

   static void placePiece(long[] masks, int index, long bits) {
      for (int i = 0; i < BUFFER_SIZE; i++) {
         masks[i] &= ~bits;
      }
      masks[index] |= bits;
   }

   private static long readRowBits(int rowOfBits, int index, long[] masks) {
      return ((masks[index] >> (rowOfBits * 6)) & 0x3f);
   }

   private static void writeRowBits(int rowOfBits, int index, long bits, long[] masks) {
      int shift = rowOfBits * 6;
      masks[index] &= ~(0x3fL << shift);
      masks[index] |= bits << shift;
   }

   static void shiftRow(int row, boolean forward, long[] masks, boolean recordPieces) {
      if (blockTopLeftCell != -1 && pairedRowOffset(row, masks) != 0) {
         int col = blockTopLeftCell % 6;
         if (forward) {
            if (col >= 4) {
               return;
            }
            blockTopLeftCell++;
         } else {
            if (col <= 0) {
               return;
            }
            blockTopLeftCell--;
         }
      }

      for (int c = 0; c < BUFFER_SIZE; c++) {
         writeRowBits(row, c, rotateBits(readRowBits(row, c, masks), forward), masks);
         if ((readRowBits(row, LAYER_BLOCK, masks) & 0x3f) != 0) {
            if (row != 0) {
               if (row == 5) {
                  writeRowBits(row - 1, c, rotateBits(readRowBits(row - 1, c, masks), forward), masks);
                  continue;
               }
               if ((readRowBits(row - 1, LAYER_BLOCK, masks) & 0x3f) != 0) {
                  writeRowBits(row - 1, c, rotateBits(readRowBits(row - 1, c, masks), forward), masks);
                  continue;
               }
            }
            writeRowBits(row + 1, c, rotateBits(readRowBits(row + 1, c, masks), forward), masks);
         }
      }

      int c, last, carry, k;

      if (forward) {
         last = (c = row * 6) + 6 - 1;
         carry = ages[last];
         for (k = last; k > c; k--) {
            ages[k] = ages[k - 1];
         }
         ages[c] = carry;
      } else {
         last = (c = row * 6) + 6 - 1;
         carry = ages[c];
         for (k = c; k < last; k++) {
            ages[k] = ages[k + 1];
         }
         ages[last] = carry;
      }
      findMatchGroups(masks, recordPieces);
   }

   private static long readColumnBits(int columnOfBits, int index, long[] masks) {
      long result = 0;
      for (int c = 0; c < 6; c++) {
         if ((masks[index] & cellBit(columnOfBits, c)) > 0) {
            result += 1L << c;
         }
      }
      return result;
   }

   private static void writeColumnBits(int columnOfBits, int index, long bits, long[] masks) {
      for (int c = 0; c < 6; c++) {
         clearBits(cellBit(columnOfBits, c), index, masks);
      }
      for (int c = 0; c < 6; c++) {
         if ((bits & 1 << c) > 0) {
            masks[index] |= cellBit(columnOfBits, c);
         }
      }
   }

   static void shiftColumn(int col, boolean forward, long[] masks, boolean recordPieces) {
      if (blockTopLeftCell != -1 && pairedColumnOffset(col, masks) != 0) {
         int row = blockTopLeftCell / 6;
         if (forward) {
            if (row >= 4) {
               return;
            }
            blockTopLeftCell += 6;
         } else {
            if (row <= 0) {
               return;
            }
            blockTopLeftCell -= 6;
         }
      }

      for (int r = 0; r < BUFFER_SIZE; r++) {
         writeColumnBits(col, r, rotateBits(readColumnBits(col, r, masks), forward), masks);
         if ((readColumnBits(col, LAYER_BLOCK, masks) & 0x3f) != 0) {
            if (col != 0) {
               if (col == 5) {
                  writeColumnBits(col - 1, r, rotateBits(readColumnBits(col - 1, r, masks), forward), masks);
                  continue;
               }
               if ((readColumnBits(col - 1, LAYER_BLOCK, masks) & 0x3f) != 0) {
                  writeColumnBits(col - 1, r, rotateBits(readColumnBits(col - 1, r, masks), forward), masks);
                  continue;
               }
            }
            writeColumnBits(col + 1, r, rotateBits(readColumnBits(col + 1, r, masks), forward), masks);
         }
      }

      int r, first, last, carry, k;

      if (forward) {
         r = col + 30;
         first = col;
         carry = ages[r];
         for (k = r; k > first; k -= 6) {
            ages[k] = ages[k - 6];
         }
         ages[k] = carry;
      } else {
         r = col;
         last = col + 30;
         carry = ages[r];
         for (k = r; k < last; k += 6) {
            ages[k] = ages[k + 6];
         }
         ages[k] = carry;
      }

      if (!boardResetting) {
         findMatchGroups(masks, recordPieces);
      }
   }

   // rotates six bits by one place
   private static long rotateBits(long bits, boolean forward) {
      if (forward) {
         return ((bits << 1) & 0x3f | (bits >> 5));
      } else {
         return ((bits >> 1) | ((bits << 5) & 0x3f));
      }
   }

   static int pairedColumnOffset(int col, long[] masks) {
      if (col >= 0 && col < 6 && (readColumnBits(col, LAYER_BLOCK, masks) & 0x3f) != 0) {
         if (col == 0) return 1;
         if (col == 5) return -1;
         if ((readColumnBits(col - 1, LAYER_BLOCK, masks) & 0x3f) != 0) return -1;
         return 1;
      }
      return 0;
   }

   static int pairedRowOffset(int row, long[] masks) {
      if (row >= 0 && row < 6 && (readRowBits(row, LAYER_BLOCK, masks) & 0x3f) != 0) {
         if (row == 0) return 1;
         if (row == 5) return -1;
         if ((readRowBits(row - 1, LAYER_BLOCK, masks) & 0x3f) != 0) return -1;
         return 1;
      }
      return 0;
   }

   static void loadLevel(int mode) {
      Game.levelIndex++;
      particleData[0] = -1;
      Game.resetBoard();
      blockTopLeftCell = -1;

      for (int i = 0; i < BUFFER_SIZE; i++) {
         boardMasks[i] = 0;
      }

      matchGroupCount = 0;
      blockTopLeftCell = -1;

      if (mode != 2) {
         searchPlacement(boardMasks, -1L, false);
      }

      barFill = 0;
      pathLength = 0;
      int half = ("\000\000\036\012\001\050\017\002\062\024\003\074\031\004\106\036\005\120\043\006\132\050\007\144\055\010\156\067\012\170"
         .length() - 1) / 3;
      barTarget = "\000\000\036\012\001\050\017\002\062\024\003\074\031\004\106\036\005\120\043\006\132\050\007\144\055\010\156\067\012\170"
         .charAt(Math.min(Game.levelIndex - 1, half) * 3 + 2);
      drawFlags |= 4;

      for (int i = 0; i < 36; i++) {
         if (ageLimit > 0) {
            ages[i] = nextRandom(ageLimit);
         }
         clearedCellTimers[i] = -2;
         blinkTimers[i] = -2;
         blinkValues[i] = cellTop[i] = -1;
      }

      for (int i = 0; i < matchGroupHasBonus.length; i++) {
         matchGroupHasBonus[i] = false;
      }
      for (int i = 0; i < intTable10.length; i++) {
         intTable10[i] = -1;
      }

      for (int i = 0; i < 30; i++) {
         scoreLabelTimer[i] = scoreLabelX[i] = scoreLabelY[i] = scoreLabelWidth[i] = effectLife[i] = -1;
         effectFaded[i] = false;
      }

      int levelNo;

      if ((levelNo = Game.levelIndex) <= half) {
         maxLockedCells = "\000\000\036\012\001\050\017\002\062\024\003\074\031\004\106\036\005\120\043\006\132\050\007\144\055\010\156\067\012\170"
            .charAt((levelNo - 1) * 3 + 1);
         maxLockChance = "\000\000\036\012\001\050\017\002\062\024\003\074\031\004\106\036\005\120\043\006\132\050\007\144\055\010\156\067\012\170"
            .charAt((levelNo - 1) * 3);
      } else {
         maxLockedCells = 10;
         maxLockChance = 55;
      }

      Game.startLevel();
      activeColumn = 3;
      activeRow = -1;
      cameraTargetY = -1;
      cameraTargetX = -1;
   }

   static void loadPuzzle(int puzzleWorld, int puzzleNumber, boolean reversed) {
      int offset = puzzleNumber * 50;
      String text = puzzleWorlds[puzzleWorld];

      for (int i = 0, index; i < plainKindCount; i++) {
         if (isPuzzleSolved(puzzleWorld, puzzleNumber) && !reversed) {
            index = i * 3 + plainKindCount * 3 + offset;
         } else {
            index = i * 3 + offset;
         }
         boardMasks[i] = text.charAt(index) | (long) text.charAt(index + 1) << 16 | (long) text.charAt(index + 2) << 32;
      }

      for (int i = 0, index; i < plainKindCount; i++) {
         index = i * 3 + plainKindCount * 3 + offset;
         goalMasks[i] = text.charAt(index) | (long) text.charAt(index + 1) << 16 | (long) text.charAt(index + 2) << 32;
      }

      int base = offset + puzzleBlockOffset;

      if (isPuzzleSolved(puzzleWorld, puzzleNumber) && !reversed) {
         blockTopLeftCell = (short) text.charAt(base + 1);
      } else {
         blockTopLeftCell = (short) text.charAt(base);
      }

      boardMasks[LAYER_BLOCK] = 0;
      goalBlockMask = 0;

      if (blockTopLeftCell != -1) {
         boardMasks[LAYER_BLOCK] = 195L << blockTopLeftCell;
         blockGoalCell = (short) text.charAt(base + 1);
         goalBlockMask = 195L << blockGoalCell;
      } else {
         blockGoalCell = -1;
      }
   }

   static boolean isSolved() {
      for (int i = 0; i < plainKindCount; i++) {
         if (boardMasks[i] != goalMasks[i]) {
            return false;
         }
      }

      if (boardMasks[LAYER_BLOCK] != goalBlockMask) {
         return false;
      }
      return true;
   }

   static void markSolved() {
      int i;
      if ((i = Game.levelIndex * puzzlesPerWorld + Game.stage) < 25) {
         solvedPuzzles0to24 |= 1 << i;
         return;
      }

      if (i < 50) {
         solvedPuzzles25to49 |= 1 << i - 25;
         return;
      }

      if (i < 75) {
         solvedPuzzles50to74 |= 1 << i - 50;
         return;
      }

      solvedPuzzles75to99 |= 1 << i - 75;
   }

   static boolean isPuzzleSolved(int puzzleWorld, int puzzleNumber) {
      int i;

      if ((i = puzzleWorld * puzzlesPerWorld + puzzleNumber) < 25) {
         if ((solvedPuzzles0to24 & 1 << i) != 0) {
            return true;
         }
         return false;
      }

      if (i < 50) {
         if ((solvedPuzzles25to49 & 1 << i - 25) != 0) {
            return true;
         }
         return false;
      }

      if (i < 75) {
         if ((solvedPuzzles50to74 & 1 << i - 50) != 0) {
            return true;
         }
         return false;
      } if ((solvedPuzzles75to99 & 1 << i - 75) != 0) {
         return true;
      }
      return false;
   }

  static boolean isWorldPassed(int puzzleWorld) {
    int mask = 31 << (puzzleWorld * 5 % 25);
    if (puzzleWorld < 5) {
      return (bitCount(solvedPuzzles0to24 & mask) >= 3);
    }
    if (puzzleWorld < 10) {
      return (bitCount(solvedPuzzles25to49 & mask) >= 3);
    }
    if (puzzleWorld < 15) {
      return (bitCount(solvedPuzzles50to74 & mask) >= 3);
    }
    return (bitCount(solvedPuzzles75to99 & mask) >= 3);
  }

  static void advanceBoard() {
    if (particleData[0] > 0) {
      int blockStart = 0;
      int linkTotal = 1;
      short groupParticleCount = particleData[0];
      int orbitIndex = 0;
      // each block is a length entry followed by eight rows of that many entries
      for (int pos = 1; pos <= blockStart + groupParticleCount + 1; pos++) {
        if (pos == blockStart + groupParticleCount + 1) {
          linkTotal++;
          if ((blockStart = pos + (groupParticleCount << 3) - groupParticleCount) + 1 >= particleData.length && linkTotal > particleGroupCount
              || ((groupParticleCount = particleData[blockStart]) <= 0 || linkTotal > particleGroupCount)) {
            break;
          }
          pos = blockStart;
        } else if (particleData[pos] != -1) {
          short particleX = particleData[(pos + groupParticleCount * 2) - groupParticleCount];
          short particleY = particleData[(pos + groupParticleCount * 3) - groupParticleCount];
          short particleDx = particleData[(pos + groupParticleCount * 6) - groupParticleCount];
          short particleDy = particleData[(pos + groupParticleCount * 7) - groupParticleCount];
          short particleSpeed = particleData[(pos + groupParticleCount * 5) - groupParticleCount];
          short particleType = particleData[(pos + groupParticleCount * 8) - groupParticleCount];
          short particleTimer = particleData[(pos + groupParticleCount * 1) - groupParticleCount];
          if (particleType == 1) {
            if (particleTimer == 0) {
              int stepX;
              if (particleDy > 0) {
                int pathScale;
                if ((pathScale = Math.min(particleDy + particleSpeed, 25)) != 0) {
                  int distance = Math.abs(100 * (10 - particleX));
                  if (particleX < 10) {
                    distance = -distance;
                  }
                  stepX = distance / (100 * (particleY - 280) / pathScale);
                } else {
                  stepX = 0;
                }
              } else {
                stepX = particleData[(pos + groupParticleCount * 6) - groupParticleCount] -= particleSpeed;
              }
              int stepY;
              if (stepX > 0) {
                stepY = particleData[(pos + groupParticleCount * 7) - groupParticleCount] -= particleSpeed;
              } else {
                stepY = Math.min(particleDy + particleSpeed, 25);
                particleData[(pos + groupParticleCount * 7) - groupParticleCount] = (short) stepY;
              }
              particleData[(pos + groupParticleCount * 3) - groupParticleCount] += stepY;
              particleData[(pos + groupParticleCount * 5) - groupParticleCount] = (short) Math.min(particleSpeed + 1, 10);
              particleData[(pos + groupParticleCount * 2) - groupParticleCount] += stepX;
              if (particleData[(pos + groupParticleCount * 3) - groupParticleCount] >= 280 || particleData[(pos + groupParticleCount * 2) - groupParticleCount] >= (canvasFullWidth << 1)
                  || particleData[(pos + groupParticleCount * 2) - groupParticleCount] < -canvasFullWidth) {
                if (++barFill >= barTarget && Game.gameMode != 4) {
                  Game.limitReached = !Game.scripted;
                  barFill = barTarget;
                }
                particleData[(pos + groupParticleCount * 1) - groupParticleCount] = -1;
              }
            } else {
              particleData[(pos + groupParticleCount * 3) - groupParticleCount] += 2;
              particleData[pos]--;
            }
          } else if (particleType == 3) {
            short step = ++particleData[(pos + groupParticleCount * 1) - groupParticleCount];
            int orbitX = particleDx + fixedToInt(fixedMultiply(radialDirections[orbitIndex], 1024 * ((step << 3) + 18)));
            int orbitY = particleDy + fixedToInt(fixedMultiply(radialDirections[orbitIndex + 1], 1024 * ((step << 3) + 18)));
            particleData[(pos + groupParticleCount * 2) - groupParticleCount] = (short) orbitX;
            particleData[(pos + groupParticleCount * 3) - groupParticleCount] = (short) orbitY;
            if (step >= 12) {
              particleData[(pos + groupParticleCount * 1) - groupParticleCount] = -1;
            }
            orbitIndex += 2;
          } else if (particleType == 4) {
            particleData[(pos + groupParticleCount * 1) - groupParticleCount]++;
            short speed = ++particleData[(pos + groupParticleCount * 5) - groupParticleCount];
            short drift = --particleData[(pos + groupParticleCount * 6) - groupParticleCount];
            particleData[(pos + groupParticleCount * 2) - groupParticleCount] += drift;
            if (particleDy < 0) {
              particleData[(pos + groupParticleCount * 3) - groupParticleCount] += particleDy - speed;
            } else {
              particleData[(pos + groupParticleCount * 3) - groupParticleCount] += particleDy + speed;
            }
            short posY = particleData[(pos + groupParticleCount * 3) - groupParticleCount];
            short posX = particleData[(pos + groupParticleCount * 2) - groupParticleCount];
            if (posY < 0 || posY > canvasFullHeight || posX < 0 || posX > canvasFullWidth || particleData[(pos + groupParticleCount * 1) - groupParticleCount] > 4) {
              particleData[(pos + groupParticleCount * 1) - groupParticleCount] = -1;
            }
          } else if (particleType == 5) {
            particleData[(pos + groupParticleCount * 1) - groupParticleCount]++;
            particleData[(pos + groupParticleCount * 5) - groupParticleCount]++;
            particleData[(pos + groupParticleCount * 2) - groupParticleCount] += particleDx;
            particleData[(pos + groupParticleCount * 3) - groupParticleCount] += particleDy;
            short posY = particleData[(pos + groupParticleCount * 3) - groupParticleCount];
            short posX = particleData[(pos + groupParticleCount * 2) - groupParticleCount];
            if (posY < 0 || posY > canvasFullHeight || posX < 0 || posX > canvasFullWidth || particleData[(pos + groupParticleCount * 1) - groupParticleCount] >= particleData[(pos + groupParticleCount * 4) - groupParticleCount]) {
              particleData[(pos + groupParticleCount * 1) - groupParticleCount] = -1;
            }
          } else if (particleType == 2) {
            short speed = ++particleData[(pos + groupParticleCount * 5) - groupParticleCount];
            short rise = particleData[(pos + groupParticleCount * 7) - groupParticleCount] += speed;
            short drift = --particleData[(pos + groupParticleCount * 6) - groupParticleCount];
            particleData[(pos + groupParticleCount * 2) - groupParticleCount] += drift;
            particleData[(pos + groupParticleCount * 3) - groupParticleCount] -= rise;
            short posY = particleData[(pos + groupParticleCount * 3) - groupParticleCount];
            short posX = particleData[(pos + groupParticleCount * 2) - groupParticleCount];
            if (posY < 0 || posY > canvasFullHeight || posX < 0 || posX > canvasFullWidth) {
              particleData[(pos + groupParticleCount * 1) - groupParticleCount] = -1;
            }
          }
        }
      }
    }
    int totalBlocks = 0;
    short blockLength;
    if ((blockLength = particleData[0]) > 0) {
      for (int particleSlot = 1; particleSlot <= blockLength + 1
            && particleData[(particleSlot + blockLength * 1) - blockLength] == -1; particleSlot++) {
        if (particleData[(particleSlot + blockLength * 1) - blockLength] == -1) {
          totalBlocks++;
        }
        if (totalBlocks == blockLength) {
          int nextBlockIndex = blockLength + 1 + (blockLength << 3) - blockLength;
          if (particleGroupCount != 1 && nextBlockIndex < particleData.length) {
            if (particleData[nextBlockIndex] <= 0) {
              particleData[0] = -1;
              particleGroupCount = 0;
              break;
            }
            for (int shiftIndex = nextBlockIndex; shiftIndex < particleData.length; shiftIndex++) {
              particleData[shiftIndex - nextBlockIndex] = particleData[shiftIndex];
              particleData[shiftIndex] = -1;
            }
            particleGroupCount--;
            break;
          }
          particleData[0] = -1;
          particleGroupCount = 0;
          break;
        }
      }
    }
    if (fadeTarget < 0) fadeTarget += Math.min(-fadeTarget, Math.max(-fadeTarget / 5, 10));
    else if (fadeTarget > 0) fadeTarget -= Math.min(fadeTarget, Math.max(fadeTarget / 5, 10));
    for (int cell = 0; cell < 36; cell++) {
      if (frameTick == 0) {
        ages[cell]++;
        animMask |= 1L << cell;
      }
      if (ages[cell] >= ageLimit) ages[cell] = 0;
      if (blinkTimers[cell] != -2) {
        blinkTimers[cell]++;
        if (blinkTimers[cell] == 8) {
          blinkTimers[cell] = -2;
          blinkValues[cell] = -1;
        }
      }
      if (clearedCellTimers[cell] != -2) {
        clearedCellTimers[cell]++;
        if (clearedCellTimers[cell] == 3) blinkTimers[cell] = -1;
        if (clearedCellTimers[cell] == 4) {
          clearedCellTimers[cell] = -2;
          cellTop[cell] = -1;
        }
      }
    }
    frameTick = (frameTick + 1) % 4;
  }

  static boolean searchPlacement(long[] blockMasks, long pieceMask, boolean isFinal) {
    int retries = 0;
    int savedBlockTopLeftCell = blockTopLeftCell;
    boolean savedNewBlockPlaced = newBlockPlaced;
    long savedBlockMask = blockMasks[LAYER_BLOCK];
    int foundBlockTopLeftCell;
    while (true) {
      int untriedKinds = allKindsMask;
      int advance = 1;
      int stackDepth = 0;
      int placed = 0;
      int maxPieces;
      if (pieceMask != -1L) {
        maxPieces = bitCountLong(pieceMask);
      } else {
        maxPieces = 36;
      }
      // backtracking fill of every cell in pieceMask
      while (true) {
        long cellBit = 1L << stackDepth;
        int progressed = 0;
        if ((pieceMask & cellBit) != 0L) {
          while (untriedKinds != 0) {
            int pieceKind;
            if (!Game.scripted) {
              int position = nextRandom(bitCount(untriedKinds));
              int c = -1;
              for (pieceKind = 0; pieceKind < pieceKindCount && ((1 << pieceKind & untriedKinds) == 0 || ++c != position); pieceKind++) {}
            } else {
              pieceKind = "\000\001\002\003\004\005\002\003\004\005\006\007\004\005\006\007\000\001\006\007\000\001\002\003\000\001\002\003\004\005\002\003\004\005\006\007".charAt(Game.scriptStep * 3 + placed);
            }
            untriedKinds &= ~(1 << pieceKind);
            placePiece(blockMasks, pieceKind, cellBit);
            if (!Game.scripted) {
              boolean anchorAllowed = isFinal;
              long cellsToFill = pieceMask;
              int candidateKind = pieceKind;
              int stackIndex = stackDepth;
              long[] updatedMasks = blockMasks;

              int row = stackIndex / 6;
              int col = stackIndex % 6;
              int allowed;
              // rejects a piece that would match with neighbours already placed
              check: {
                if (!anchorAllowed) {
                  if (candidateKind == specialKind) {
                    allowed = 0;
                    break check;
                  }
                } else if (candidateKind == specialKind && bitCountLong(updatedMasks[specialKind]) > 3) {
                  allowed = 0;
                  break check;
                }
                if (row != 0 && col != 0) {
                  long mask = 66L << stackIndex - 6 - 1;
                  if ((cellsToFill & mask) == mask && (updatedMasks[candidateKind] & mask) == mask) {
                    allowed = 0;
                    break check;
                  }
                  long diagonal = 65L << stackIndex - 6 - 1;
                  if ((cellsToFill & diagonal) == diagonal && (updatedMasks[candidateKind] & diagonal) == diagonal) {
                    allowed = 0;
                    break check;
                  }
                }
                if (row != 0) {
                  long mask = 3L << stackIndex - 6;
                  if ((cellsToFill & mask) == mask && (updatedMasks[candidateKind] & mask) == mask) {
                    allowed = 0;
                    break check;
                  }
                  if (col != 0) {
                    long pair = 3L << stackIndex - 6 - 1;
                    if ((cellsToFill & pair) == pair && (updatedMasks[candidateKind] & pair) == pair) {
                      allowed = 0;
                      break check;
                    }
                  }
                }
                if (col > 1) {
                  long mask = 3L << stackIndex - 2;
                  if ((cellsToFill & mask) == mask && (updatedMasks[candidateKind] & mask) == mask) {
                    allowed = 0;
                    break check;
                  }
                }
                if (row > 1) {
                  long mask = 65L << stackIndex - 12;
                  if ((cellsToFill & mask) == mask && (updatedMasks[candidateKind] & mask) == mask) {
                    allowed = 0;
                  } else {
                    allowed = 1;
                  }
                } else {
                  allowed = 1;
                }
              }
              if (allowed == 0 || placed == maxPieces - 1 && pieceMask == -1L && !findMatchingMove(blockMasks)) {
                continue;
              }
            }
            placed++;
            int selIndex = firstPupilFrameLayer + nextRandom(5);
            long bit = cellBit;
            for (int slot = firstPupilFrameLayer; slot <= lastPupilFrameLayer; slot++) {
              clearBits(bit, slot, boardMasks);
            }
            boardMasks[selIndex] |= bit;
            paintCells(cellBit, -1);
            cellType[stackDepth++] = untriedKinds;
            advance = 1;
            untriedKinds = allKindsMask;
            progressed = 1;
            break;
          }
        } else if (advance != 0) {
          cellType[stackDepth++] = untriedKinds;
          advance = 1;
          untriedKinds = allKindsMask;
          progressed = 1;
        }
        if (stackDepth >= 36) {
          break;
        }
        if (progressed == 0) {
          if (stackDepth > 0) {
            untriedKinds = cellType[--stackDepth];
            advance = 0;
            continue;
          }
          return false;
        }
      }

      matchGroupCount = 0;
      if (squareBlocksEnabled && pieceMask != -1L && blockTopLeftCell < 0
          && (Game.levelIndex > 1 || Game.gameMode == 4)) {
        int untriedBlockKinds = (1 << specialKind) - 1;
        for (int rowIndex = 0; rowIndex < 5; rowIndex++) {
          int colIndex = 0;
          while (colIndex < 5) {
            // a 2x2 square of pieces
            long squareMask = (3L | 192L) << rowIndex * 6 + colIndex;
            if ((pieceMask & squareMask) != squareMask || boardResetting) {
              colIndex++;
              continue;
            }
            if (specialKind > 0) {
              int blockKind;
              int blockKindBit;
              do {
                blockKind = nextRandom(specialKind);
                blockKindBit = 1 << blockKind;
              } while ((untriedBlockKinds & blockKindBit) == 0);
              untriedBlockKinds = ~blockKindBit;
              int target = blockKind;
              int squareCell = rowIndex * 6 + colIndex;
              int blocksA = 0;
              int rowsScanned = 0;
              int offset;
              for (int scan = offset = squareCell % 6; scan < 36; scan += 6) {
                if (cellFallInfo[scan] < 0) {
                  blocksA++;
                }
                if (cellFallInfo[scan + 1] < 0) {
                  rowsScanned++;
                }
              }
              extraDropColumn = -1;
              extraDropCount = 0;
              if (rowsScanned < blocksA) {
                extraDropCount = blocksA - rowsScanned;
                extraDropColumn = offset + 1;
              } else if (rowsScanned > blocksA) {
                extraDropCount = rowsScanned - blocksA;
                extraDropColumn = offset;
              }
              int colsScanned = 0;
              int ci = 0;
              blockTopLeftCell = squareCell;
              boardMasks[LAYER_BLOCK] = 0L;
              for (int j = offset + 30; j >= 0; j -= 6) {
                if (cellFallInfo[j] < 0) {
                  colsScanned++;
                  if (offset == extraDropColumn) {
                    if (colsScanned == 1) {
                      boardMasks[LAYER_BLOCK] |= 1L << j;
                    } else if (colsScanned == 2) {
                      blockTopLeftCell = j;
                      boardMasks[LAYER_BLOCK] |= 1L << j;
                    }
                  } else if (colsScanned == extraDropCount + 1) {
                    boardMasks[LAYER_BLOCK] |= 1L << j;
                  } else if (colsScanned == extraDropCount + 2) {
                    blockTopLeftCell = j;
                    boardMasks[LAYER_BLOCK] |= 1L << j;
                  }
                }
                if (cellFallInfo[j + 1] < 0) {
                  ci++;
                  if (offset != extraDropColumn) {
                    if (ci < 3) {
                      boardMasks[LAYER_BLOCK] |= 1L << j + 1;
                    }
                  } else if (ci > extraDropCount && ci < extraDropCount + 3) {
                    boardMasks[LAYER_BLOCK] |= 1L << j + 1;
                  }
                }
              }
              if (target < 0 || target >= specialKind) {
                target = nextRandom(specialKind);
              }
              nextState = target;
              newBlockPlaced = true;
              for (int i = 0; i < BUFFER_SIZE; i++) {
                if (i != LAYER_BLOCK) {
                  boardMasks[i] &= ~boardMasks[LAYER_BLOCK];
                }
              }
              boardMasks[target] |= boardMasks[LAYER_BLOCK];
              Game.matchForced = true;
            }
            break;
          }
          if (newBlockPlaced) {
            break;
          }
        }
      }
      if (extraDropColumn >= 0) {
        for (int refillIndex = 0; refillIndex < extraDropCount; refillIndex++) {
          if (isFinal && bitCountLong(blockMasks[specialKind]) < 3) {
            refillKinds[refillIndex] = nextRandom(pieceKindCount);
          } else {
            refillKinds[refillIndex] = nextRandom(pieceKindCount - 1);
          }
        }
      }
      if (pieceMask == -1L || Game.gameMode != 4 && Game.levelIndex > 1) {
        return true;
      }
      System.arraycopy(blockMasks, 0, goalMasks, 0, goalMasks.length);
      for (int fallCell = 35; fallCell >= 0; fallCell--) dropCell(goalMasks, fallCell);
      if (!newBlockPlaced && extraDropColumn >= 0) {
        for (int j = 0; j < extraDropCount; j++)
          placePiece(goalMasks, refillKinds[j], 1L << extraDropColumn + (extraDropCount - j - 1) * 6);
      }
      foundBlockTopLeftCell = blockTopLeftCell;
      blockTopLeftCell = findBitFrom(goalMasks[LAYER_BLOCK], 0);
      if (findMatchingMove(goalMasks)) {
        break;
      }
      if (retries++ > 10) pieceMask = -1L;
      blockTopLeftCell = savedBlockTopLeftCell;
      newBlockPlaced = savedNewBlockPlaced;
      blockMasks[LAYER_BLOCK] = savedBlockMask;
    }
    blockTopLeftCell = foundBlockTopLeftCell;
    return true;
  }

  static void dropCell(long[] blockBitsCopy, int fallingCell) {
    int gravityCurrentLines = 0;
    if (cellFallInfo[fallingCell] >= 0) gravityCurrentLines = cellFallInfo[fallingCell];
    if (gravityCurrentLines > 0)
      for (int gravityLine = 0; gravityLine < gravityCurrentLines; gravityLine++) {
        int gravMovingUp = fallingCell + gravityLine * 6;
        long gravMovingMask = 1L << gravMovingUp;
        long gravMovingDownMask = 1L << gravMovingUp + 6;
        int gravMovingUpCell = indexOfPiece(gravMovingMask, blockBitsCopy);
        int gravMovingDownCell = indexOfPiece(gravMovingDownMask, blockBitsCopy);
        if (gravMovingUpCell >= 0 && gravMovingUpCell < pieceKindCount && gravMovingDownCell >= 0 && gravMovingDownCell < pieceKindCount) {
          blockBitsCopy[gravMovingUpCell] &= ~gravMovingMask;
          if (gravMovingDownCell >= 0) {
            blockBitsCopy[gravMovingDownCell] &= ~gravMovingDownMask;
            blockBitsCopy[gravMovingDownCell] |= gravMovingMask;
          }
          blockBitsCopy[gravMovingUpCell] |= gravMovingDownMask;
          if (gravMovingUp < 30) {
            int savedAge = ages[gravMovingUp];
            ages[gravMovingUp] = ages[gravMovingUp + 6];
            ages[gravMovingUp + 6] = savedAge;
          }
          for (int gravIndexForFlag = pieceKindCount; gravIndexForFlag < BUFFER_SIZE; gravIndexForFlag++) {
            long gravFlagCheck = 0L;
            if ((blockBitsCopy[gravIndexForFlag] & gravMovingMask) != 0L) gravFlagCheck = 0L | gravMovingDownMask;
            if ((blockBitsCopy[gravIndexForFlag] & gravMovingDownMask) != 0L) gravFlagCheck |= gravMovingMask;
            blockBitsCopy[gravIndexForFlag] &= ~(gravMovingMask | gravMovingDownMask);
            blockBitsCopy[gravIndexForFlag] |= gravFlagCheck;
          }
        }
      }
  }

  static boolean findMatchingMove(long[] gridCopy) {
    boolean moveFound = false;
    for (int row = 0; row < 6; row++) {
      System.arraycopy(gridCopy, 0, moveTestMasks, 0, moveTestMasks.length);
      int shiftResult = findRowShift(row, moveTestMasks, gridCopy);
      moveFound = shiftResult >= 0;
      if (moveFound) {
        hintToRow = row;
        hintFromRow = row;
        if ((shiftResult & 0x100) != 0) {
          int pieceBit = findBitFrom(gridCopy[matchGroupKinds[0]], row * 6);
          shiftResult -= 256;
          int lastBit = pieceBit + shiftResult;
          hintFromColumn = pieceBit % 6;
          hintToColumn = lastBit % 6;
        } else {
          int maskBit = findBitFrom(matchGroupMasks[0], row * 6);
          hintFromColumn = maskBit % 6 + shiftResult;
          hintToColumn = maskBit % 6;
        }
        if (hintFromColumn >= 6) hintFromColumn = (6 + hintFromColumn) % 6;
        matchGroupCount = 0;
        return true;
      }
    }
    if (!moveFound) {
      for (int col = 0; col < 6; col++) {
        System.arraycopy(gridCopy, 0, moveTestMasks, 0, moveTestMasks.length);
        int shiftResult = findColumnShift(col, moveTestMasks, gridCopy);
        if (shiftResult >= 0) {
          int maskBit;
          if ((shiftResult & 256) != 0) {
            int pieceBit = findBitFrom(gridCopy[matchGroupKinds[0]] & firstColumnMask << col, 0);
            maskBit = findBitFrom(matchGroupMasks[0] & firstColumnMask << col, 0);
            hintFromRow = pieceBit / 6;
            hintToRow = maskBit / 6;
          } else {
            maskBit = findBitFrom(matchGroupMasks[0] & firstColumnMask << col, 0);
            hintFromRow = maskBit / 6 + shiftResult;
          }
          if (hintFromRow >= 6) hintFromRow %= 6;
          hintToRow = maskBit / 6;
          hintToColumn = col;
          hintFromColumn = col;
          matchGroupCount = 0;
          return true;
        }
      }
    }
    matchGroupCount = 0;
    return false;
  }


    static void handleShiftKeys(boolean horizontal) {
        if (horizontal) {
            int offset = pairedRowOffset(activeRow, boardMasks);
            bandRow = activeRow;
            columnA = -1;
            // A paired row moves with the selected one; -1 means there is no paired row.
            rowB = offset != 0 ? bandRow + offset : -1;
            // 0x1000, held or repeating, shifts the row by -5 and takes precedence over 0x2000,
            // which shifts it by +5.
            if ((Game.keysPressed & 0x1000) == 0 && !isTimedKeyDown(4096, 5)) {
                if ((Game.keysPressed & 0x2000) != 0 || isTimedKeyDown(8192, 5)) {
                    rowSlideSpeed = 5;
                    Game.playEffect(9);
                    setShiftStep(0);
                }
            } else {
                rowSlideSpeed = -5;
                Game.playEffect(9);
                setShiftStep(0);
            }
            if ((Game.keysPressed & 0x1000) == 0 && !isTimedKeyDown(4096, 5)) {
                if ((Game.keysPressed & 0x2000) != 0 || isTimedKeyDown(8192, 5)) {
                    rowSlideSpeed = 5;
                    Game.playEffect(9);
                    setShiftStep(0);
                }
                return;
            }
            rowSlideSpeed = -5;
            Game.playEffect(9);
            setShiftStep(0);
        } else {
            int offset = pairedColumnOffset(activeColumn, boardMasks);
            bandRow = -1;
            columnA = activeColumn;
            columnB = offset != 0 ? columnA + offset : -1;
            // 0x4000 shifts the column by -5 and returns, so it wins over 0x8000.
            if ((Game.keysPressed & 0x4000) != 0 || isTimedKeyDown(16384, 5)) {
                columnSlideSpeed = -5;
                setShiftStep(0);
                Game.playEffect(9);
                return;
            }
            if ((Game.keysPressed & 0x8000) != 0 || isTimedKeyDown(32768, 5)) {
                columnSlideSpeed = 5;
                setShiftStep(0);
                Game.playEffect(9);
            }
        }
    }

    static int findColumnShift(int column, long[] cells, long[] backup) {
        if (isColumnLocked(cells, column)) {
            return -1;
        }
        if (pairedColumnOffset(column, cells) == 0) {
            // An unpaired column is shifted up to six times, and the first step count that
            // produces a match is returned. The shifts stay applied to cells.
            for (int step = 1; step < 7; step++) {
                shiftColumn(column, false, cells, false);
                if (matchGroupCount > 0) {
                    return step;
                }
            }
            return -1;
        }
        int savedCell = blockTopLeftCell;
        // A paired column is tried shifted by the selected cell's row one way and by 4 minus that
        // row the other way. For cell 14 that is 2 and 2. A blockTopLeftCell of -1 gives 0 and 4, so
        // only the reverse attempt runs.
        int firstSteps = blockTopLeftCell / 6;
        int secondSteps = 4 - blockTopLeftCell / 6;
        int result = -1;
        if (firstSteps != 0) {
            result = tryColumnShift(column, cells, savedCell, firstSteps, false);
        }
        if (result <= 0 && secondSteps != 0) {
            if (firstSteps != 0) {
                // undo the first attempt before trying the other direction
                System.arraycopy(backup, 0, cells, 0, cells.length);
            }
            result = tryColumnShift(column, cells, savedCell, secondSteps, true);
        }
        // blockTopLeftCell is put back so the trial shifts leave it as the caller set it.
        blockTopLeftCell = savedCell;
        return result;
    }

    static int findRowShift(int row, long[] cells, long[] backup) {
        if (isRowLocked(cells, row)) {
            return -1;
        }
        if (pairedRowOffset(row, cells) == 0) {
            for (int step = 1; step < 7; step++) {
                shiftRow(row, false, cells, false);
                if (matchGroupCount > 0) {
                    return step;
                }
            }
            return -1;
        }
        int savedCell = blockTopLeftCell;
        // Rows use the same split by the selected cell's column: cell 9 gives 3 and 1.
        int firstSteps = blockTopLeftCell % 6;
        int secondSteps = 4 - blockTopLeftCell % 6;
        int result = -1;
        if (firstSteps != 0) {
            result = tryRowShift(row, cells, savedCell, firstSteps, false);
        }
        if (result <= 0 && secondSteps != 0) {
            if (firstSteps != 0) {
                // undo the first attempt before trying the other direction
                System.arraycopy(backup, 0, cells, 0, cells.length);
            }
            result = tryRowShift(row, cells, savedCell, secondSteps, true);
        }
        blockTopLeftCell = savedCell;
        return result;
    }

    // Returns the number of steps, plus 256 when the match was found while shifting in reverse.
    static int tryRowShift(int row, long[] cells, int savedCell, int steps, boolean reverse) {
        if (isRowLocked(cells, row)) {
            return -1;
        }
        if (reverse) {
            blockTopLeftCell = savedCell;
            for (int step = 1; step < steps + 1; step++) {
                shiftRow(row, true, cells, false);
                if (matchGroupCount > 0) {
                    // Only a match whose first cell at or after the row start lies in this row
                    // counts. A match elsewhere turns reverse off instead, so the forward pass
                    // below also runs once the reverse steps end.
                    if (findBitFrom(matchGroupMasks[0], row * 6) / 6 == row) {
                        blockTopLeftCell = savedCell;
                        // The added 256 marks a reverse result, so two reverse steps return 258.
                        return step + 256;
                    }
                    reverse = false;
                }
            }
        }
        if (!reverse) {
            for (int step = 1; step < steps + 1; step++) {
                shiftRow(row, false, cells, false);
                if (matchGroupCount > 0 && findBitFrom(matchGroupMasks[0], row * 6) / 6 == row) {
                    blockTopLeftCell = savedCell;
                    return step;
                }
            }
        }
        blockTopLeftCell = savedCell;
        return -1;
    }

    // Returns the number of steps, plus 256 when the match was found while shifting in reverse.
    static int tryColumnShift(int column, long[] cells, int savedCell, int steps, boolean reverse) {
        if (isColumnLocked(cells, column)) {
            return -1;
        }
        if (reverse) {
            blockTopLeftCell = savedCell;
            for (int step = 1; step < steps + 1; step++) {
                shiftColumn(column, true, cells, false);
                if (matchGroupCount > 0) {
                    // This is the same test for columns: the first matched cell inside firstColumnMask
                    // shifted to this column must fall in the column. Other matches switch to the
                    // forward pass after the reverse steps.
                    if (findBitFrom(matchGroupMasks[0] & firstColumnMask << column, 0) % 6 == column) {
                        blockTopLeftCell = savedCell;
                        return step + 256;
                    }
                    reverse = false;
                }
            }
        }
        if (!reverse) {
            for (int step = 1; step < steps + 1; step++) {
                shiftColumn(column, false, cells, false);
                if (matchGroupCount > 0 && findBitFrom(matchGroupMasks[0] & firstColumnMask << column, 0) % 6 == column) {
                    blockTopLeftCell = savedCell;
                    return step;
                }
            }
        }
        blockTopLeftCell = savedCell;
        return -1;
    }

    static boolean trySpawnLock(long[] cells) {
        if (skipNextLock) {
            skipNextLock = false;
            return false;
        }
        // No new lock is placed while the previous one is still in shrinkingRingCells, in demo mode, in
        // game mode 4 or in sub-mode 3.
        if (!Game.scripted && Game.gameMode != 4 && Game.subMode != 3 && locksEnabled && maxLockedCells != 0 && shrinkingRingCells == 0L) {
            int locked;
            if ((locked = countLocked(cells)) >= maxLockedCells) {
                return false;
            }
            if (Game.lockChance > maxLockChance) {
                Game.lockChance = maxLockChance;
            }
            // The clamped value is stored back and then lowered by 3 per locked cell. A lockChance
            // of 40 with a max of 30 and two locked cells leaves 24 before the roll.
            Game.lockChance -= locked * 3;
            if (nextRandom(100) <= Game.lockChance) {
                int cell;
                // pick a random cell that is neither a penalty nor already locked
                for (cell = nextRandom(36); hasBits(1L << cell, LAYER_PENALTY, cells) || hasBits(1L << cell, LAYER_LOCKED, cells); cell = nextRandom(36)) {}
                // Only two moves ever record a lock. Once both are set, no further lock is placed,
                // even though a cell has already been drawn.
                if (firstRingExtra == -1) {
                    firstRingExtra = canvasFullWidth;
                } else {
                    if (secondRingExtra != -1) {
                        return false;
                    }
                    secondRingExtra = canvasFullWidth;
                }
                Game.events[Game.eventCount] = 301;
                Game.eventCount++;
                cells[LAYER_LOCKED] |= 1L << cell;
                shrinkingRingCells |= 1L << cell;
                return true;
            }
            return false;
        }
        return false;
    }

    private static int countLocked(long[] cells) {
        // The 36 cells span bits 0 to 35, so the upper word is counted separately to catch cells
        // 32 to 35.
        return bitCount((int) cells[LAYER_LOCKED]) + bitCount((int) (cells[LAYER_LOCKED] >> 32));
    }

    static void paintCells(long mask, int layer) {
        // A mask with every bit set is ignored rather than repainting the whole board.
        if (mask == -1L) {
            return;
        }
        if (layer == -1) {
            // This picks one of the four layer indices from LAYER_LOOK_LEFT to LAYER_LOOK_LEFT + 3.
            layer = nextRandom(4) + LAYER_LOOK_LEFT;
        }
        // Every gem layer is cleared first, so the masked cells end up only in the chosen gem
        // layer.
        clearBits(mask, SLOT_TWENTY_ONE, boardMasks);
        clearBits(mask, LAYER_LOOK_LEFT, boardMasks);
        clearBits(mask, LAYER_LOOK_RIGHT, boardMasks);
        clearBits(mask, LAYER_LOOK_UP, boardMasks);
        clearBits(mask, LAYER_LOOK_DOWN, boardMasks);
        clearBits(mask, LAYER_LOOK_AHEAD, boardMasks);
        boardMasks[layer] |= mask;
    }

    static void setCellLayer(long mask, int layer, long[] cells) {
        cells[SLOT_TWENTY_ONE] &= ~mask;
        cells[LAYER_LOOK_LEFT] &= ~mask;
        cells[LAYER_LOOK_RIGHT] &= ~mask;
        cells[LAYER_LOOK_UP] &= ~mask;
        cells[LAYER_LOOK_DOWN] &= ~mask;
        cells[LAYER_LOOK_AHEAD] &= ~mask;
        cells[layer] |= mask;
    }

    static boolean isColumnLocked(long[] cells, int column) {
        int offset = pairedColumnOffset(column, cells);
        boolean locked = readColumnBits(column, LAYER_LOCKED, cells) > 0L;
        // Paired columns move together, so a lock in either one blocks the shift.
        boolean pairedLocked = !locked && offset != 0 && readColumnBits(column + offset, LAYER_LOCKED, cells) > 0L;
        return locked || pairedLocked;
    }

    static boolean isRowLocked(long[] cells, int row) {
        int offset = pairedRowOffset(row, cells);
        // 63 shifted by row * 6 covers the row's six cells; row 2, for example, is bits 12 to 17.
        boolean locked = (cells[LAYER_LOCKED] & 63L << row * 6) > 0L;
        boolean pairedLocked = !locked && offset != 0 && (cells[LAYER_LOCKED] & 63L << (row + offset) * 6) > 0L;
        return locked || pairedLocked;
    }

    private static void addLabel(int x, int y, int width, int height, int value) {
        for (int slot = 0; slot < scoreLabelX.length; slot++) {
            // A timer of -1 marks a free slot. When all 30 slots are busy, the label is dropped.
            if (scoreLabelTimer[slot] == -1) {
                scoreLabelX[slot] = x;
                scoreLabelY[slot] = y;
                scoreLabelWidth[slot] = width;
                effectLife[slot] = height;
                scoreLabelValue[slot] = value;
                effectFaded[slot] = false;
                scoreLabelTimer[slot] = 0;
                return;
            }
        }
    }

    static void scoreMatches() {
        if (boardResetting) {
            // During a reset, labels are moved to x -1 and no new ones are added. Their timers are
            // left as they are.
            for (int slot = 0; slot < scoreLabelX.length; slot++) {
                scoreLabelX[slot] = -1;
                effectFaded[slot] = false;
            }
            return;
        }
        if (matchGroupCount > 0) {
            if (matchGroupCount == 3) {
                madeThreeGroupsAtOnce = true;
            } else if (matchGroupCount == 4) {
                madeFourGroupsAtOnce = true;
            }
            for (int match = 0; match < matchGroupCount; match++) {
                int gems = bitCountLong(matchGroupMasks[match]);
                int firstCell = findBitFrom(matchGroupMasks[match], 0);
                int lastCell = highestSetBit(matchGroupMasks[match]);
                if (Game.extraGemFlags[match]) {
                    // The extra gem flag adds one gem and is consumed here.
                    gems++;
                    Game.extraGemFlags[match] = false;
                }
                if ((boardMasks[LAYER_PENALTY] & matchGroupMasks[match]) != 0L) {
                    Game.penaltyMatches++;
                    // A penalty cell costs three gems, so a three-cell match scores no gems. It
                    // also zeroes the lock chance.
                    gems -= 3;
                    Game.penaltyTotal++;
                    Game.lockChance = 0;
                }
                if ((boardMasks[LAYER_BONUS] & matchGroupMasks[match]) != 0L) {
                    Game.bonusCollected += bitCountLong(boardMasks[LAYER_BONUS] & matchGroupMasks[match]);
                    Game.events[Game.eventCount] = 303;
                    Game.eventCount++;
                }
                totalGemsCleared += gems;
                if (Game.gameMode == 4) {
                    endlessGemsCleared += gems;
                }
                if (gems == 7) {
                    madeSevenGemGroup = true;
                } else if (gems == 8) {
                    madeEightGemGroup = true;
                }
                boolean bonusMatch;
                if (bonusMatchIndex != -1 && matchGroupHasBonus[match]) {
                    bonusMatch = true;
                } else {
                    bonusMatch = false;
                }
                // lastCell is the highest set bit, so adding half the absolute gap to the first
                // cell's centre gives the match centre. Cells 6 to 8 put it at boardX + 54, boardY
                // + 54.
                int firstX = boardX + 18 + firstCell % 6 * 36;
                int firstY = boardY + 18 + firstCell / 6 * 36;
                int lastX = boardX + 18 + lastCell % 6 * 36;
                int lastY = boardY + 18 + lastCell / 6 * 36;
                int dx = firstX - lastX;
                int dy = firstY - lastY;
                int centerX = firstX + Math.abs(dx / 2);
                int centerY = firstY + Math.abs(dy / 2);
                int digits = 2;
                // The label width follows the score's digit count: 2 below 100, 3 below 1000 and 4
                // otherwise.
                if (matchGroupScores[match] >= 1000) {
                    digits = 4;
                } else if (matchGroupScores[match] >= 100) {
                    digits = 3;
                }
                addLabel(centerX - scoreDigitWidth * digits / 2, centerY, scoreDigitWidth * digits, scoreDigitHeight, matchGroupScores[match]);
                if (bonusMatch) {
                    Game.lockChance = 0;
                    int labelCenterX = centerX;
                    int labelCenterY = centerY;
                    int width = scoreDigitWidth * 3;
                    addLabel(labelCenterX - width / 2, labelCenterY, width, scoreDigitHeight, 250);
                    // Negative label values stand for text rather than digits: -1000 here, -2000
                    // for combos and -comboLevel for chain labels.
                    addLabel(labelCenterX - bonusLabelWidth / 2, labelCenterY, bonusLabelWidth, labelTextHeight, -1000);
                }
                if (comboLevel > 1) {
                    int width = scoreDigitWidth << 1;
                    addLabel(centerX - width / 2, centerY, width, scoreDigitHeight, -comboLevel);
                    // Chain level 3 divides the lock chance by 4. It is divided again for every
                    // match in the chain.
                    Game.lockChance /= 1 << comboLevel - 1;
                }
            }
            if (matchGroupCount > 1 && comboLevel == 1) {
                Game.events[Game.eventCount] = 302;
                Game.eventCount++;
                for (int match = 0; match < matchGroupCount; match++) {
                    int firstCell = findBitFrom(matchGroupMasks[match], 0);
                    int lastCell = highestSetBit(matchGroupMasks[match]);
                    // These midpoints use cell corners, not the +18 centre offset used for score
                    // labels.
                    int firstX = boardX + firstCell % 6 * 36;
                    int firstY = boardY + firstCell / 6 * 36;
                    int lastX = boardX + lastCell % 6 * 36;
                    int lastY = boardY + lastCell / 6 * 36;
                    int dx = firstX - lastX;
                    int dy = firstY - lastY;
                    int middleX = firstX + dx / 2;
                    int middleY = firstY + dy / 2;
                    cellStack[match] = middleX;
                    cellType[match] = middleY;
                }
                // The combo label sits halfway between the midpoints of the first and last
                // matches.
                int centerX = cellStack[0] + (cellStack[matchGroupCount - 1] - cellStack[0]) / 2;
                int centerY = cellType[0] + (cellType[matchGroupCount - 1] - cellType[0]) / 2;
                addLabel(centerX - scoreDigitWidth * 3 / 2, centerY, scoreDigitWidth * 3, scoreDigitHeight, 250);
                addLabel(centerX - comboLabelWidth / 2, centerY, comboLabelWidth, labelTextHeight, -2000);
            }
            if (matchGroupCount > 0 && comboLevel > 0) {
                switch (comboLevel) {
                    case 1:
                        Game.events[Game.eventCount] = 101;
                        Game.eventCount++;
                        break;
                    case 2:
                        Game.events[Game.eventCount] = 105;
                        Game.eventCount++;
                        break;
                    case 3:
                        Game.events[Game.eventCount] = 108;
                        Game.eventCount++;
                        break;
                    case 4:
                        Game.events[Game.eventCount] = 110;
                        Game.eventCount++;
                        break;
                    case 5:
                        Game.events[Game.eventCount] = 110;
                        Game.eventCount++;
                        break;
                    case 6:
                        Game.events[Game.eventCount] = 110;
                        Game.eventCount++;
                        break;
                    default:
                        break;
                }
                // Levels above 6 fall to the default case, so every level from 4 up queues exactly
                // one event 110.
                if (comboLevel > 6) {
                    Game.events[Game.eventCount] = 110;
                    Game.eventCount++;
                }
            }
        }
    }

    static void clearLabels() {
        for (int slot = 0; slot < scoreLabelX.length; slot++) {
            scoreLabelTimer[slot] = -1;
        }
    }

    static void resetBoard() {
        // This makes the next trySpawnLock call return without locking, so no lock lands on the
        // fresh board.
        skipNextLock = true;
        boardResetting = true;
        Game.events[Game.eventCount] = 400;
        Game.eventCount++;
        for (int layer = 0; layer < incomingMasks.length; layer++) {
            incomingMasks[layer] = 0L;
        }
        searchPlacement(incomingMasks, -1L, false);
        Game.changeState(1, true);
        columnA = 0;
        scrollInDone = false;
        // This restarts scrollInBoard, which copies incomingMasks in one row per call.
        scrollInRows = 0;
        boardMasks[LAYER_PENALTY] = 0L;
        blockTopLeftCell = -1;
        boardMasks[LAYER_LOCKED] = 0L;
        boardMasks[LAYER_BONUS] = 0L;
        Game.stateTimer = 0;
    }

    static void scrollInBoard() {
        // Rows arrive only while stateTimer is 12, one row every sixth frame. After six rows,
        // scrollInDone is set.
        if (Game.stateTimer == 12) {
            if (scrollInRows < 6) {
                if (frameCounter % 6 == 0) {
                    for (int cell = 6 * scrollInRows; cell < 6 * (scrollInRows + 1); cell++) {
                        int row = cell / 6;
                        int column = cell % 6;
                        // frameCounter % 6 is 0 inside this branch
                        int targetRow = row + frameCounter % 6;
                        // odd columns scroll in from below, even ones from above
                        if (column % 2 == 1) {
                            if (--targetRow < 0) {
                                targetRow = 5;
                            }
                        } else if (++targetRow > 5) {
                            targetRow = 0;
                        }
                        // Call n fills row n-1 of odd columns (row 5 first) and row n+1 of even
                        // ones (row 1 first), each with its own piece of incomingMasks. cellTop and
                        // blinkValues both get the colour, so nothing fades in.
                        int target = targetRow * 6 + column;
                        int color = indexOfPiece(1L << target, incomingMasks);
                        placePiece(boardMasks, color, 1L << target);
                        blinkValues[target] = color;
                        cellTop[target] = color;
                    }
                    scrollInRows++;
                    return;
                }
            } else {
                scrollInDone = true;
            }
        }
    }

    static void spawnParticles(int count, int type) {
        boolean stop = false;
        int start = 0;
        int needed = 0;
        int group = 1;
        short size = particleData[0];
        int fitting = 0;
        for (int index = 0; index < count; index++) {
            needed += particleCounts[index];
        }
        // walk the existing particle groups to find the end of the used part of the buffer
        while (!stop && size > 0 && start + (size << 3) < particleData.length) {
            // A group holds a count header plus eight shorts per particle, so the next header is 8
            // * size + 1 further on. The walk stops at an empty header or once particleGroupCount
            // groups are passed.
            int next = start + ((size << 3) + 1);
            if ((size = particleData[next]) > 0 && group <= particleGroupCount) {
                start = next;
                stop = false;
            } else {
                if (group <= particleGroupCount) {
                    start = next;
                }
                stop = true;
            }
            group++;
        }
        if (start == -1) {
            start = 0;
        }
        // There must be room for eight shorts per particle plus one header per group. For two
        // groups of 5 particles, that is more than 82 free shorts.
        if (particleData.length - start > (needed << 3) + count) {
            particleGroupCount += count;
            initParticles(start, count, type);
            return;
        }
        int used = 0;
        for (int index = 0; index < count && (used += (particleCounts[index] << 3) + index + 1) <= start - particleData.length; index++) {
            fitting++;
        }
        if (fitting > 0) {
            particleGroupCount += fitting;
            initParticles(start, fitting, type);
            return;
        }
    }

    private static void initParticles(int start, int count, int type) {
        int pos = start;
        for (int index = 0; index < count; index++) {
            int x;
            int y;
            if (type == 1) {
                int row = particleOrigins[index] / 6;
                int column = particleOrigins[index] % 6;
                x = boardX + column * 36;
                y = boardY + row * 36;
                if (particleOrigins[index] != blockTopLeftCell) {
                    x += 9;
                    y += 18;
                } else {
                    x += 31;
                    y += 54;
                }
            } else if (type == 3) {
                // For type 3, a cell value packs x * 1000 + y, so 120045 gives x 120 and y 45.
                y = particleOrigins[index] % 1000;
                x = (particleOrigins[index] - y) / 1000;
            } else {
                // These are integer steps: barFill 50 of 100 gives 50 * 187 / 100 = 93, so x is
                // 129. barTarget must not be zero.
                x = 36 + barFill * 100 / barTarget * 187 / 100;
                y = 274 + nextRandom(8) - 8;
            }
            // Each group starts with its particle count n, followed by eight slices of n shorts.
            // The slice a short falls in decides which of the branches below writes it.
            particleData[pos] = (short) particleCounts[index];
            int p;
            for (p = pos + 1; p < pos + (particleCounts[index] << 3) + index + 1; p++) {
                if (p < pos + particleCounts[index] + 1) {
                    if (type == 1) {
                        particleData[p] = (short) nextRandom(8);
                    } else if (type == 3) {
                        particleData[p] = 0;
                    } else {
                        particleData[p] = 0;
                    }
                } else if (p < pos + (particleCounts[index] << 1) + 1) {
                    particleData[p] = (short) x;
                } else if (p < pos + particleCounts[index] * 3 + 1) {
                    particleData[p] = (short) y;
                } else if (p < pos + (particleCounts[index] << 2) + 1) {
                    if (type == 1) {
                        particleData[p] = (short) pieceDistance(1 << particleOrigins[index]);
                    } else if (type == 3) {
                        particleData[p] = 3;
                    } else if (type == 5) {
                        particleData[p] = 7;
                    } else if (type == 2) {
                        particleData[p] = (short) nextRandom(5);
                    }
                } else if (p < pos + particleCounts[index] * 5 + 1) {
                    if (type == 1) {
                        particleData[p] = 1;
                    } else {
                        particleData[p] = 0;
                    }
                } else if (p < pos + particleCounts[index] * 6 + 1) {
                    if (type == 3) {
                        particleData[p] = (short) x;
                    } else if (type == 1) {
                        particleData[p] = (short) (10 + nextRandom(10));
                    } else if (type == 4) {
                        particleData[p] = (short) nextRandom(10);
                    } else if (type == 5) {
                        particleData[p] = (short) (10 + nextRandom(20));
                    } else if (type == 2) {
                        particleData[p] = (short) (10 + nextRandom(10));
                    }
                } else if (p < pos + particleCounts[index] * 7 + 1) {
                    if (type == 3) {
                        particleData[p] = (short) y;
                    } else if (type == 1) {
                        particleData[p] = (short) -(2 * (2 + nextRandom(2)));
                    } else if (type != 4 && type != 5) {
                        if (type == 2) {
                            particleData[p] = (short) nextRandom(10);
                            if (nextRandom(2) == 1) {
                                particleData[p] = (short) -particleData[p];
                            }
                        }
                    } else {
                        particleData[p] = (short) (5 + nextRandom(10));
                        if (nextRandom(2) == 1) {
                            particleData[p] = (short) -particleData[p];
                        }
                    }
                } else if (p < pos + (particleCounts[index] << 3) + 1) {
                    particleData[p] = (short) type;
                }
            }
            // This leaves pos just past the group. The loop ends at pos + 8n + index + 1, so
            // subtracting index gives pos + 8n + 1, which matches the 1 + 8n shorts per group that
            // the walk in spawnParticles assumes.
            pos = p - index;
        }
    }

	static void setCursor(int newCursorRow, int newCursorColumn) {
		activeRow = newCursorRow;
		activeColumn = newCursorColumn;
		
		if (pairedColumnOffset(newCursorColumn, boardMasks) != 0) {
			activeColumn = blockTopLeftCell % 6;
		}
		if (pairedRowOffset(activeRow, boardMasks) != 0) {
			activeRow = blockTopLeftCell / 6;
		}
	}

	static void resetState() {
		int i;
		for (i = 0; i < 16; i++) {
			collectionSparkles[i] = -1;
		}
		for (i = 0; i < "hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length(); i++) {
			collectionUnlocked[i] = false;
			collectionOrder[i] = i;
		}
		for (i = 0; i < 20; i++) {
			decorPupilLooks[i] = (short)nextRandom(5);
			decorDropOffsets[i] = 1;
		}
		clearActionBindings();
	}
	
	static boolean updateAnimation() {
		boolean shouldRender = true;
		screenFrames++;
		if ((drawFlags & 1) != 0) {
			shouldRender = false;
		}
		
		switch (state) {
			case 4:
			case 9:
				decorFrames++;
				break;
			case 8:
			case 10:
				break;
			case 11:
				{
					int step = fontHeight(2);
					// initial delay before the text starts scrolling
					if (scrollTextOffset < 0) {
						scrollTextOffset++;
						decorFrames++;
						break;
					}
					if (wrapTopLine < wrapLineCount - wrapVisibleLines) {
						if (++scrollTextOffset >= step) {
							scrollTextOffset -= step;
							scrollBy(1);
						}
						decorFrames++;
						break;
					}
					// pause at the end before leaving the screen
					if (scrollTextOffset < areaHeight) {
						scrollTextOffset++;
						decorFrames++;
						break;
					}
					openDialog(4);
					bufferReady = false;
					setScreen(0);
					decorFrames++;
					break;
				}
			default:
				return shouldRender;
		}
		
		shouldRender = false;
		return shouldRender;
	}
	
	static boolean processKeys() {
		int keyStates = Game.keysPressed;

		if ((Game.keysPressed & 0x800000) != 0 && isActionBound(1, 1)) {
			if (state != 8 && state != 10 && state != 11 && state != 12) {
				if ((drawFlags & 1) != 0 && dialogType == 2) {
					openDialog(1);
				} else if (state != 4 && state != 9) {
					openDialog(0);
				} else {
					decorFrames = 0;
					for (int i = 0; i < 20; i++) {
						decorDropOffsets[i] = 1;
					}
					openDialog(0);
				}
			} else {
				openDialog(4);
			}
			bufferReady = false;
			setScreen(0);
			return false;
		}
		
		if ((dialogInputFlags & 1) != 0) {
			if ((keyStates & 0x10000) != 0) {
				if (hoverIndex < 0) {
					hoverIndex = dialogSelection;
				} else {
					hoverIndex = -1;
				}

				int pending = 1;
				checkFunc:
				{
					switch (dialogType) {
						case 0:
							if (dialogLines[dialogSelection] == labels[30]) {
								if (Game.gameMode > 0 && !Game.gameFinished) {
									Game.saveState();
								}
								openDialog(1);
								pending = 0;
								break checkFunc;
							}
							if (dialogLines[dialogSelection] == labels[35]) {
								openDialog(4);
								pending = 0;
								break checkFunc;
							}
							if (dialogLines[dialogSelection] == labels[32]) {
								clearActionBindings();
								Game.sortHighScores();
								setScreen(9);
								bindAction(1);
								decorFrames = 0;
								for (int i = 0; i < 20; i++) {
									decorDropOffsets[i] = 1;
								}
								pending = 1;
								break checkFunc;
							}
							if (dialogLines[dialogSelection] == labels[34]) {
								openDialog(3);
								pending = 0;
								break checkFunc;
							}
							if (dialogLines[dialogSelection] == labels[31]) {
								clearActionBindings();
								setScreen(4);
								bindAction(1);
								decorFrames = 0;
								for (int i = 0; i < 20; i++) {
									decorDropOffsets[i] = 1;
								}
								pending = 1;
								break checkFunc;
							}
							if (dialogLines[dialogSelection] == labels[36]) {
								openDialog(5);
								pending = 0;
								break checkFunc;
							}
							if (dialogLines[dialogSelection] == labels[70]) {
								openDialog(7);
								pending = 0;
								break checkFunc;
							}
							if (dialogLines[dialogSelection] == labels[33]) {
								resumePlay();
								pending = 1;
								break checkFunc;
							}
							pending = 0;
							break checkFunc;
						case 1:
							{
								int choice;
								if (dialogLines[dialogSelection] == labels[37]) {
									System.out.println("");
									choice = 1;
									squareBlocksEnabled = true;
								} else if (dialogLines[dialogSelection] == labels[38]) {
									choice = 2;
								} else if (dialogLines[dialogSelection] == labels[39]) {
									choice = 3;
									squareBlocksEnabled = true;
								} else {
									choice = 4;
									squareBlocksEnabled = true;
								}
								boolean exists = false;
								if (choice != 2) {
									String recordName = "g1";
									if (choice == 3) {
										recordName = "g3";
									} else if (choice == 4) {
										recordName = "g4";
									}
									exists = recordExists(recordName);
								}
								if (!exists) {
									if (choice != 2 && !Game.introSeen) {
										Game.pendingMode = choice;
										Game.openIntroScreen(false);
									} else {
										Game.pendingMode = 0;
										startGame(choice);
									}
									pending = 1;
									break checkFunc;
								}
								Game.selectedMode = choice;
								openDialog(2);
								pending = 0;
								break checkFunc;
							}
						case 2:
							if (dialogLines[dialogSelection] == labels[41]) {
								Game.savedLevel = -1;
								Game.gameMode = Game.selectedMode;
								lastState = 0;
								Game.lives = 4;
								Game.bonus = 0;
								prevIndex = 0;
								Game.continueGame();
								resumePlay();
								pending = 1;
								break checkFunc;
							}
							openDialog(6);
							pending = 0;
							break checkFunc;
						case 3:
							if (dialogLines[dialogSelection] == labels[70]) {
								openDialog(7);
							}
							pending = 0;
							break checkFunc;
						case 4:
							if (dialogLines[dialogSelection] == labels[92]) {
								pending = 1;
								setScreen(8);
								break checkFunc;
							}
							if (dialogLines[dialogSelection] == labels[94]) {
								pending = 1;
								setScreen(10);
								break checkFunc;
							}
							if (dialogLines[dialogSelection] == labels[91]) {
								if (Game.gameMode > 0) {
									Game.saveState();
								}
								if (Game.selectedMode == 0 || Game.gameMode == 0) {
									Game.returnToTitle = true;
								}
								Game.quitRequested = true;
								Game.openIntroScreen(false);
								pending = 1;
								break checkFunc;
							}
							setScreen(11);
							pending = 1;
							break checkFunc;
						case 5:
							if (dialogLines[dialogSelection] == labels[43]) {
								Game.instance.destroyApp(true);
								break checkFunc;
							}
							if (dialogLines[dialogSelection] == labels[44]) {
								openDialog(0);
								pending = 0;
							}
							break checkFunc;
						case 6:
							if (dialogLines[dialogSelection] == labels[43]) {
								if (Game.selectedMode != 2 && !Game.introSeen) {
									Game.pendingMode = Game.selectedMode;
									Game.openIntroScreen(false);
								} else {
									startGame(Game.selectedMode);
								}
								pending = 1;
								break checkFunc;
							}
							if (dialogLines[dialogSelection] == labels[44]) {
								openDialog(2);
								pending = 0;
							}
							break checkFunc;
						case 7:
							break;
						default:
							break checkFunc;
					}
					// confirmation to reset all progress
					if (dialogLines[dialogSelection] == labels[43]) {
						Game.hintMove = true;
						Game.hintSlide = true;
						Game.hintMatch = true;
						Game.hintCombo = true;
						Game.hintBonus = true;
						Game.hintGoal = true;
						Game.savedScore = 0;
						Game.savedLevel = -1;
						Game.savedStage = -1;
						Game.savedLevel = -1;
						Game.introSeen = false;
						openDialog(3);
						pending = 0;
					} else if (dialogLines[dialogSelection] == labels[44]) {
						openDialog(3);
						pending = 0;
					}
				}
				if (pending != 0) {
					closeDialog(1);
				}
				return false;
			}
			if ((keyStates & 0x8000) != 0) {
				dialogSelection = (dialogSelection + 1) % dialogItemCount;
				if (dialogType != 5 && dialogType != 7 && dialogType != 6 && dialogType != 2) {
					menuHintWidth = wrapText(dialogLines[dialogSelection + dialogItemCount], 0, dialogLines[dialogSelection + dialogItemCount].length(), 145, 70, 2, false);
				}
				return false;
			}
			if ((keyStates & 0x4000) != 0) {
				dialogSelection = (dialogSelection + dialogItemCount - 1) % dialogItemCount;
				if (dialogType != 5 && dialogType != 7 && dialogType != 6 && dialogType != 2) {
					menuHintWidth = wrapText(dialogLines[dialogSelection + dialogItemCount], 0, dialogLines[dialogSelection + dialogItemCount].length(), 145, 70, 2, false);
				}
				return false;
			}
			if ((keyStates & 0x3000) != 0) {
				int nextRow = dialogSelection;
				if (dialogType == 3) {
					if (dialogLines[nextRow] == labels[57]) {
						boolean on = !soundEnabled;
						soundEnabled = on;
						musicPlaying = on;
						if (!on) {
							controlSound(7, 1, 0);
						} else {
							controlSound(7, 0, 1);
						}
					} else if (dialogLines[nextRow] == labels[60]) {
						if ((keyStates & 0x1000) != 0) {
							Game.language = (5 + Game.language - 1) % 5;
						} else {
							Game.language = (Game.language + 1) % 5;
						}
						Game.applyLanguage();
						openDialog(3);
						dialogSelection = 1;
						menuHintWidth = wrapText(dialogLines[dialogSelection + dialogItemCount], 0, dialogLines[dialogSelection + dialogItemCount].length(), 145, 70, 2, false);
					} else if (dialogLines[nextRow] == labels[64]) {
						Game.vibrationSetting = Game.vibrationSetting == 1 ? 0 : 1;
					} else if (dialogLines[nextRow] == labels[67]) {
						Game.tipsEnabled = !Game.tipsEnabled;
					}
				}
				return false;
			}
			if ((keyStates & 0x400000) != 0) {
				return true;
			}
			return false;
		}

		if (state == 5) {
			keysEnabled = true;
			if ((keyStates & 0x800000) != 0) {
				soundEnabled = false;
				clearActionBindings();
				openDialog(0);
				setScreen(0);
				return false;
			}
			if ((keyStates & 0x400000) != 0) {
				soundEnabled = true;
				clearActionBindings();
				openDialog(0);
				setScreen(0);
				return false;
			}
		} else if (state == 4) {
			rightArrowPressed = false;
			leftArrowPressed = false;
			
			if ((keyStates & 0x10000) != 0) {
				return false;
			}
			if ((keyStates & 0x2000) != 0) {
				collectionPosition++;
				if (collectionPosition == "hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length()) {
					collectionPosition = 0;
				}
				rightArrowPressed = true;
				itemTextWidth = wrapStringIndex("\172\173\174\175\176\177\200\201\202\203\204\205\206\207\210\211\212\213\214\215\216\217"
						.charAt(collectionOrder[collectionPosition]), screenWidth - 2, screenHeight - 14 - fontHeight(1) - 123, 1, false);
				return false;
			}
			if ((keyStates & 0x1000) != 0) {
				collectionPosition--;
				if (collectionPosition == -1) {
					collectionPosition = "hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length() - 1;
				}
				leftArrowPressed = true;
				itemTextWidth = wrapStringIndex("\172\173\174\175\176\177\200\201\202\203\204\205\206\207\210\211\212\213\214\215\216\217"
						.charAt(collectionOrder[collectionPosition]), screenWidth - 2, screenHeight - 14 - fontHeight(1) - 123, 1, false);
				return false;
			}
		} else if (state == 8) {
			if ((keyStates & 0x4000) != 0) {
				scrollBy(-1);
				return false;
			}
			if ((keyStates & 0x8000) != 0) {
				scrollBy(1);
				return false;
			}
		} else if (state == 10) {
			if ((keyStates & 0x4000) != 0) {
				scrollBy(-1);
				return false;
			}
			if ((keyStates & 0x8000) != 0) {
				scrollBy(1);
				return false;
			}
		} else if (state == 13) {
			// name entry: three characters from the 59 printable ones starting at space
			if ((keyStates & 0x8000) != 0) {
				initialsLetter = (initialsLetter - 1 + 59) % 59;
			} else if ((keyStates & 0x4000) != 0) {
				initialsLetter = (initialsLetter + 1) % 59;
			} else if ((keyStates & 0x1000) != 0) {
				initialsCursor = (initialsCursor - 1 + 3) % 3;
				initialsLetter = Game.playerInitials[initialsCursor] - 32;
			} else if ((keyStates & 0x2000) != 0) {
				initialsCursor = (initialsCursor + 1) % 3;
				initialsLetter = Game.playerInitials[initialsCursor] - 32;
			} else if ((keyStates & 0x10000) != 0) {
				initialsCursor = (initialsCursor + 1) % 3;
				initialsLetter = Game.playerInitials[initialsCursor] - 32;
			} else if ((keyStates & 0x400000) != 0) {
				initialsCursor = 0;
				clearActionBindings();
				Game.sortHighScores();
				Game.saveState();
				closeDialog(1);
				setScreen(9);
				bindAction(1);
				return false;
			}
			Game.playerInitials[initialsCursor] = (char) (32 + initialsLetter);
		}
		
		return true;
	}

	// the second argument is ignored; the repeat period is fixed at 5 frames
	private static boolean isTimedKeyDown(int keyMask, int delay) {
		if (Game.frameCounter % 5 == 4 && (Game.keysHeld & keyMask) != 0) {
			return true;
		}
		return false;
	}
	
	static void setScreen(int newState) {
		screenFrames = 0;
		state = newState;
		Game.fullRepaint = true;

		if (state == 5) {
			wrapStringIndex(29, screenWidth - 4, centerY, 1, false);
			clearActionBindings();
			bindAction(8);
			bindAction(9);
		} else if (state == 8) {
			wrapStringIndex(162, screenWidth - 4, 
					screenHeight - 6 - fontHeight(1) - getSoftKeyBarHeight(), 2, true);
			scrollbarColor = 0xF2F200;
		} else if (state == 10) {
			wrapStringIndex(100, screenWidth - 4, 
					screenHeight - getSoftKeyBarHeight() - 8 - 
					fontHeight(1) - 123, 2, true);

			scrollbarColor = 0xF2F200;
			wrapStringIndex(100, screenWidth - 4, 
					screenHeight - getSoftKeyBarHeight() - 8 - 
					fontHeight(1) - 123, 2, true);
		} else if (state == 11) {
			int y = screenHeight - 
					getSoftKeyBarHeight() - 
					6 - 
					61;
			wrapStringIndex(160, 
					screenWidth - 4, 
					y, 
					2, false);
			
			scrollTextOffset = -y;
		} else if (state == 13) {
			initialsLetter = 33;
			
			for (int i = 0; i < 3; i++) {
				Game.playerInitials[i] = 'A';
			}
			
			clearActionBindings();
			bindAction(11);
		} else if (state == 4) {
			// unlocked entries first, then the locked ones
			int index = 0;
			for (int i = 0; i < "hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length(); i++) {
				if (collectionUnlocked[i]) {
					collectionOrder[index++] = i;
				}
			}
			
			for (int i = 0; i < "hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length(); i++) {
				if (!collectionUnlocked[i]) {
					collectionOrder[index++] = i;
				}
			}
			
			itemTextWidth = wrapStringIndex("\172\173\174\175\176\177\200\201\202\203\204\205\206\207\210\211\212\213\214\215\216\217"
					.charAt(collectionOrder[collectionPosition]), screenWidth - 2, screenHeight - 14 - fontHeight(1) - 123, 1, false);
		} else if (state == 9) {
			bindAction(1);
		} else {
			Game.fullRepaint = false;
		}
	}

	private static void paintScreen(Graphics graphics)
	{
		if ((drawFlags & 1) != 0)
		{
			// menu screen
			Graphics g2 = graphics;
			boolean showHint = true;
			g2.setClip(0, 0, screenWidth, screenHeight);
			g2.setColor(0);
			g2.fillRect(0, 0, screenWidth, screenHeight);
			decorFrames++;
			drawList(g2, 10, 20);
			g2.fillRect(28, 42, 184, 220);
			drawTileTriples(g2, "\001\034\052");
			drawTile(g2, 173, (screenWidth - getImageWidth(173)) / 2, 0, 20);
			g2.setClip(0, 0, screenWidth, screenHeight);
			int lineHeight = fontHeight(1);
			int midX = centerX;
			int y = getImageHeight(173);
			if (dialogType == 3)
			{
				int itemY = 49;
				for (int item = 0; item < dialogItemCount; item++)
				{
					if (item == dialogSelection)
					{
						int markerSize = getImageWidth(63);
						int markerY = itemY + (lineHeight - markerSize) / 2;
						int itemWidth = textWidth(dialogLines[item], 1);
						int markerX = midX - itemWidth / 2 - markerSize - markerSize / 2;
						g2.setClip(markerX, markerY, markerSize, markerSize);
						int frame;
						int frameOffset;
						if ((frame = 2 + screenFrames / 3 % 5) < 5)
						{
							frameOffset = frame * markerSize;
						}
						else
						{
							frameOffset = (10 - frame - 1) * getImageWidth(63);
						}
						drawTile(g2, "\113\114\077\115\116\117\120\121\122".charAt(2), markerX, markerY - frameOffset, 20);
						g2.setClip(0, 0, screenWidth, screenHeight);
						int rightMarkerX = markerX + (itemWidth + markerSize * 2);
						g2.setClip(rightMarkerX, markerY, markerSize, markerSize);
						drawTile(g2, "\113\114\077\115\116\117\120\121\122".charAt(2), rightMarkerX, markerY - frameOffset, 20);
						g2.setClip(0, 0, screenWidth, screenHeight);
					}
					drawTextRun(g2, dialogLines[item], 0, dialogLines[item].length(), midX, itemY, 1, 2);
					drawTextRun(g2, dialogLines[item], 0, dialogLines[item].length(), midX, itemY, 1, 2);
					itemY += lineHeight;
					if (item == dialogSelection)
					{
						// current value of the selected option
						String value = null;
						if (dialogLines[item] == labels[57])
						{
							value = labels[soundEnabled ? 58 : 59];
						}
						else if (dialogLines[item] == labels[60])
						{
							value = labels["\u0000\u0001\u0002\u0003\u0004".charAt(Game.language)];
						}
						else if (dialogLines[item] == labels[64])
						{
							value = labels[Game.vibrationSetting == 0 ? 65 : 66];
						}
						else if (dialogLines[item] == labels[67])
						{
							value = labels[!Game.tipsEnabled ? 'E' : 'D'];
						}
						if (value != null)
						{
							g2.setColor(16777215);
							drawTextRun(g2, value, 0, value.length(), midX, itemY, 5, 2);
							int valueWidth = textWidth(value, 5);
							int wobble = screenFrames / 2 % 3;
							for (int size = 4; size >= 0; size--)
							{
								int leftX = midX - valueWidth / 2 - wobble - 9 + size;
								int arrowY = itemY + (lineHeight - size) / 2;
								g2.drawLine(leftX, arrowY, leftX, arrowY + size);
								int rightX = midX + valueWidth / 2 + wobble + 9 - size;
								g2.drawLine(rightX, arrowY, rightX, arrowY + size);
							}
							itemY += fontHeight(5);
						}
					}
				}
				drawWrapped(g2, centerX - (menuHintWidth >> 1), 190, 2);
			}
			else
			{
				y -= 3;
				if (dialogType == 5)
				{
					drawStringIndex(g2, 25, midX, y, 1, 2);
					y += lineHeight * 2;
					showHint = false;
					int slotY = centerY + (centerY >> 2);
					drawCharacter(g2, centerX + 50, slotY, 7, 2, 0, true);
					drawCharacter(g2, centerX, slotY, 6, 0, 0, true);
					drawCharacter(g2, centerX - 50, slotY, 4, 1, 0, true);
				}
				if (dialogType == 7)
				{
					drawWrapped(g2, midX - 69, 64, 2);
					y += lineHeight * 4;
					showHint = false;
				}
				if (dialogType == 6)
				{
					drawWrapped(g2, midX - 69, 62, 2);
					y += lineHeight * 4;
					showHint = false;
				}
				else if (dialogType == 2)
				{
					y += lineHeight * 2;
					showHint = false;
				}
				for (int item = 0; item < dialogItemCount; item++)
				{
					if (item == dialogSelection)
					{
						int markerSize = getImageWidth(63);
						int markerY = y + (lineHeight - markerSize) / 2;
						int itemWidth = textWidth(dialogLines[item], 1);
						int markerX = midX - itemWidth / 2 - markerSize - markerSize / 2;
						g2.setClip(markerX, markerY, markerSize, markerSize);
						int frame;
						int frameOffset;
						if ((frame = 2 + screenFrames / 3 % 5) < 5)
						{
							frameOffset = frame * markerSize;
						}
						else
						{
							frameOffset = (10 - frame - 1) * markerSize;
						}
						drawTile(g2, "\113\114\077\115\116\117\120\121\122".charAt(2), markerX, markerY - frameOffset, 20);
						g2.setClip(0, 0, screenWidth, screenHeight);
						int rightMarkerX = markerX + (itemWidth + markerSize * 2);
						g2.setClip(rightMarkerX, markerY, markerSize, markerSize);
						drawTile(g2, "\113\114\077\115\116\117\120\121\122".charAt(2), rightMarkerX, markerY - frameOffset, 20);
						g2.setClip(0, 0, screenWidth, screenHeight);
					}
					drawTextRun(g2, dialogLines[item], 0, dialogLines[item].length(), midX, y, 1, 2);
					y += lineHeight;
				}
				if (showHint)
				{
					if (dialogType != 1 && dialogType != 4)
					{
						drawWrapped(g2, centerX - (menuHintWidth >> 1), 195, 2);
					}
					else
					{
						drawWrapped(g2, centerX - (menuHintWidth >> 1), 180, 2);
					}
				}
			}
			drawList(g2, 1, 9);
			return;
		}
		if (state == 5)
		{
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			drawWrapped(graphics, 2, centerY, 2);
			return;
		}
		if (state != 9 && state != 13)
		{
			if (state == 4)
			{
				Graphics g2 = graphics;
				int selectedChar = collectionOrder[collectionPosition];
				int size = getImageWidth(42) / 2;
				int itemW = getImageHeight(42) / 4;
				drawBackground(g2);
				if (collectionUnlocked[selectedChar])
				{
					drawCollectibleIcon(g2, selectedChar, centerX, 85);
					for (int particle = 0; particle < 16; particle += 4)
					{
						if (collectionSparkles[particle + 2] < 0)
						{
							collectionSparkles[particle + 2] = 10 * (nextRandom(2) + 1);
							collectionSparkles[particle] = nextRandom(size) - (size >> 1);
							collectionSparkles[particle + 1] = nextRandom(itemW);
							collectionSparkles[particle + 3] = 0;
						}
						else
						{
							collectionSparkles[particle + 3] = collectionSparkles[particle + 2] / 3;
							drawIconFrame(g2, centerX + collectionSparkles[particle], 40 + collectionSparkles[particle + 1], collectionSparkles[particle + 3]);
							--collectionSparkles[particle + 2];
						}
					}
				}
				else
				{
					drawTile(g2, 125, centerX, 40, 17);
				}
				drawList(g2, 1, 9);
				g2.setClip(0, 0, screenWidth, screenHeight);
				int arrowY = 40 + getImageHeight(125) / 2 - 7;
				if (rightArrowPressed)
				{
					drawArrow(g2, centerX + screenWidth / 4, arrowY, 2, 16, 8388608);
				}
				else
				{
					drawArrow(g2, centerX + screenWidth / 4, arrowY, 2, 16, 16711680);
				}

				if (leftArrowPressed)
				{
					drawArrow(g2, centerX - screenWidth / 4, arrowY, 1, 16, 8388608);
				}
				else
				{
					drawArrow(g2, centerX - screenWidth / 4, arrowY, 1, 16, 16711680);
				}

				drawTile(g2, 174, 0, 0, 20);
				drawTile(g2, 175, screenWidth, 0, 24);
				int textY = screenHeight / 16;
				drawStringIndex(g2, "hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".charAt(selectedChar), centerX, textY, 1, 2);
				textY += 115;
				drawWrapped(g2, centerX - (itemTextWidth >> 1), textY, 2);
				int charsLeft = Game.countUnlocked();
				int labelWidth = textWidth(labels[101], 2);
				int digitsWidth;
				if (charsLeft > 9)
				{
					digitsWidth = charAdvance((char) (48 + charsLeft / 10), 2) + charAdvance((char) (48 + charsLeft % 10), 2);
				}
				else
				{
					digitsWidth = charAdvance((char) (charsLeft + 48), 2);
				}

				int leftX = centerX - (labelWidth + digitsWidth >> 1);
				int numberX = leftX + labelWidth + charAdvance(' ', 2);
				int labelY = textY + screenHeight / 5;
				drawStringIndex(g2, 101, leftX, labelY, 2, 1);
				drawNumber(g2, charsLeft, numberX, labelY, 2);
				labelWidth = textWidth(labels[102], 2);


				if (("hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length() - charsLeft) > 9)
				{
					digitsWidth = charAdvance((char) (48 + ("hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length() - charsLeft) / 10), 2)
							+ charAdvance((char) (48 + ("hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length() - charsLeft) % 10), 2);
				}
				else
				{
					digitsWidth = charAdvance((char) (48 + ("hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length() - charsLeft)), 2);
				}

				leftX = centerX - (labelWidth + digitsWidth >> 1);
				numberX = leftX + labelWidth + charAdvance(' ', 2);
				labelY += fontHeight(2);
				drawStringIndex(g2, 102, leftX, labelY, 2, 1);
				drawNumber(g2, "hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length() - charsLeft, numberX, labelY, 2);
				return;
			}
			else if (state == 3)
			{
				if (Game.state != 12 && Game.state != 11)
				{
					Graphics g2 = graphics;
					graphics.setClip(0, 0, screenWidth, screenHeight);
					if (Game.state != 3 && Game.state != 10)
					{
						boolean selected = hasBits(cellBit(hintFromColumn, hintFromRow), LAYER_BLOCK, boardMasks);

						int border = (selected ? getImageWidth(119) << 1 : getImageWidth(157)) >> 1;

						int selectedX = selected ? blockTopLeftCell % 6 * 36 + 36 : hintFromColumn * 36 + 18;
						int selectedY = selected ? blockTopLeftCell / 6 * 36 + 36 : hintFromRow * 36 + 18;

						int targetX = selected ? hintToColumn * 36 + 36 : hintToColumn * 36 + 18;
						int targetY = selected ? hintToRow * 36 + 36 : hintToRow * 36 + 18;

						int selectedRawX = boardX + selectedX;
						int selectedRawY = boardY + selectedY;

						int targetRawX = boardX + targetX;
						int targetRawY = boardY + targetY;

						if (selected)
						{
							drawTile(g2, 119, selectedRawX, selectedRawY, 40);
							drawTile(g2, 120, selectedRawX, selectedRawY, 36);
							drawTile(g2, 118, selectedRawX, selectedRawY, 24);
							drawTile(g2, 121, selectedRawX, selectedRawY, 20);
						}
						else
						{
							drawTile(g2, 157, selectedRawX, selectedRawY, 3);
						}

						if (hintFromRow <= hintToRow && hintFromRow >= hintToRow)
						{
							if (hintFromColumn < hintToColumn || hintFromColumn > hintToColumn)
							{
								drawTile(g2, 115, selectedRawX + border, targetRawY, 6);
								drawTile(g2, 114, selectedRawX - border + 1 - 1, targetRawY, 10);
							}
						}
						else
						{
							drawTile(g2, 158, targetRawX, selectedRawY - border, 33);
							drawTile(g2, 159, targetRawX, selectedRawY + border, 17);
						}
						graphics.setClip(0, 0, screenWidth, screenHeight);
						return;
					}
				}
			}
			else if (state == 8)
			{
				Graphics g2 = graphics;
				graphics.setClip(0, 0, screenWidth, screenHeight);
				g2.setColor(0);
				g2.fillRect(0, 0, screenWidth, screenHeight);
				drawStringIndex(g2, 98, centerX, 2, 1, 2);
				drawWrapped(g2, 2, 4 + fontHeight(1), 1);
				return;
			}
			else if (state == 10)
			{
				Graphics g2 = graphics;
				graphics.setClip(0, 0, screenWidth, screenHeight);
				g2.setColor(0);
				g2.fillRect(0, 0, screenWidth, screenHeight);
				int left = (screenWidth - 240) / 2;
				drawSprite(g2, left, 45, 3);
				drawSprite(g2, left + 159, 19, 9);
				drawSprite(g2, left + 25, 24, 2);
				drawSprite(g2, left + 184, 44, 7);
				drawSprite(g2, left + 86, 2, 8);
				drawSprite(g2, left + 140, 47, 6);
				drawSprite(g2, left + 60, 56, 1);
				drawSprite(g2, left + 93, 54, 0);
				int lineHeight = fontHeight(1);
				int titleY = 153 - lineHeight * 2;
				int glyphWidth = charAdvance('v', 5);
				drawStringIndex(g2, 99, (screenWidth - textWidth(labels[99], 1)) / 2, titleY, 1, 1);
				g2.setColor(16776960);
				drawTextRun(g2, "v", 0, 1, 1, 0, 5, 1);
				drawTextRun(g2, Game.versionText, 0, Game.versionText.length(), 1 + (glyphWidth + 1), 0, 5, 1);
				drawWrapped(g2, 2, lineHeight + 6 + 123 - lineHeight * 2 + 30, 2);
				return;
			}
			else if (state == 11)
			{
				Graphics g2 = graphics;
				graphics.setClip(0, 0, screenWidth, screenHeight);
				g2.setColor(0);
				g2.fillRect(0, 0, screenWidth, screenHeight);
				int left = (screenWidth - 240) / 2;
				g2.setClip(0, 65, screenWidth, screenHeight - 65 - getSoftKeyBarHeight());
				drawWrapped(g2, 2, 65 - scrollTextOffset, 2);
				drawSprite(g2, left, 45, 3);
				drawSprite(g2, left + 159, 19, 9);
				drawSprite(g2, left + 25, 24, 2);
				drawSprite(g2, left + 184, 44, 7);
				drawSprite(g2, left + 86, 2, 8);
				drawSprite(g2, left + 140, 47, 6);
				drawSprite(g2, left + 60, 56, 1);
				drawSprite(g2, left + 93, 54, 0);
			}
		}
		else
		{
			Graphics g2 = graphics;
			int lineHeight = fontHeight(4);
			g2.setClip(0, 0, screenWidth, screenHeight);
			int space = charAdvance(' ', 4);
			drawBackground(g2);
			drawList(g2, 1, 9);
			drawTile(g2, 174, 0, 0, 20);
			drawTile(g2, 175, screenWidth, 0, 24);
			drawStringIndex(g2, 95, centerX, 16, 4, 2);
			int y = 34;
			if (state != 9)
			{
				if (state == 13)
				{
					// name entry for a new high score
					y += lineHeight + lineHeight;
					drawNumber(g2, Game.highScores[0], centerX - numberWidth(Game.highScores[0], 4) / 2, y, 4);

					y += lineHeight + lineHeight;
					drawStringIndex(g2, 97, centerX, y, 4, 2);

					y += lineHeight + lineHeight;
					int nameWidth = charsWidth(Game.playerInitials, 0, 3, 4) + space;
					int cursorPos = centerX - nameWidth + charsWidth(Game.playerInitials, 0, initialsCursor, 4);
					drawNumber(g2, Game.highScores[0], centerX, y, 4);
					drawCharsBlock(g2, Game.playerInitials, 0, 3, centerX - nameWidth, y, 4);
					int halfArrow = getImageWidth(24) >> 1;
					g2.setClip(cursorPos, y - getImageHeight(24), halfArrow, getImageHeight(24));
					drawTile(g2, 24, cursorPos - halfArrow, y - getImageHeight(24), 20);
					g2.setClip(cursorPos, y + lineHeight, halfArrow, getImageHeight(24));
					drawTile(g2, 24, cursorPos, y + lineHeight, 20);
				}
				return;
			}
			// high score table, rows slide in one after another
			int slideDistance = canvasFullWidth / 2;
			int rowDelay = 0;
			int nameWidth = charsWidth(Game.playerInitials, 0, 3, 4) + space;

			for (int entry = Game.highScores.length - 1; entry >= 0; --entry)
			{
				int offset = 0;
				int elapsed;
				if ((elapsed = screenFrames - rowDelay) > 0)
				{
					if (elapsed < scoreRowSlideFrames)
					{
						offset = slideDistance - slideDistance / scoreRowSlideFrames * elapsed;
					}

					y += lineHeight;
					drawNumber(g2, Game.highScores[entry], centerX + 30 + offset, y, 4);
					drawCharsBlock(g2, Game.playerInitials, entry * 3, 3, centerX - 30 - nameWidth - offset, y, 4);
					rowDelay += 5;
				}
			}
		}
	}

	private static void drawCollectibleIcon(Graphics g, int item, int x, int y)
	{
		int image;
		if (item < 8)
		{
			image = 42;
		}
		else if (item < 16)
		{
			image = 39;
		}
		else
		{
			image = 37;
		}

		int columnOffset = 0;
		if (item % 8 > 3)
		{
			columnOffset = getImageWidth(42) / 2;
		}

		int rowOffset = item % 4 * (getImageHeight(42) / 4);
		int left = x - getImageWidth(42) / 4;
		int top = y - getImageHeight(42) / 8;
		g.setClip(left, top, getImageWidth(42) / 2, getImageHeight(42) / 4);
		drawTile(g, image, left - columnOffset, top - rowOffset, 20);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void drawBackground(Graphics g)
	{
		for (int y = 0; y < screenHeight; y += getImageHeight(110))
		{
			drawTile(g, 110, 0, y, 20);
		}

	}

	private static void drawIntro(Graphics g, boolean showText)
	{
		clearLabels();
		g.setClip(30, 60, 173, 155);
		drawBackground(g);
		g.setClip(0, 0, screenWidth, 200);
		drawTileTriples(g, "\255\036\000");
		g.setClip(0, 0, screenWidth, screenHeight);
		drawTileTriples(g, "\256\000\000\257\330\000");
		g.setClip(0, 0, screenWidth, screenHeight);
		if (showText)
		{
			drawStringIndex(g, 153, centerX, 65, 2, 2);
			drawWrapped(g, 60, 90, 2);
		}

	}

	private static void drawBanner(Graphics g)
	{
		if (Game.run)
		{
			return;
		}
		else
		{
			int minY = boardY + (boardSize >> 1) - getImageHeight(180);
			int bannerY = boardY + (boardSize >> 1) - bannerRise * 3;
			int bannerX = boardX + (boardSize >> 1);
			int halfHeight = getImageHeight(180) >> 1;
			if (bannerY <= centerY - halfHeight && minY <= centerY - halfHeight)
			{
				drawCharacter(g, bannerX, bannerY > minY ? bannerY : minY, 6, 1, 2, false);
			}

		}
	}

	private static void drawLabelPanel(Graphics g, int textIndex, int textY)
	{
		int width = screenWidth;
		int labelWidth;
		if (textIndex != -1)
		{
			labelWidth = textWidth(labels[textIndex], 1);
		}
		else
		{
			labelWidth = 100;
		}

		int capWidth = getImageWidth(163);
		int capHeight = getImageHeight(163);
		int top = boardY + panelY - (capHeight >> 1);
		int halfCap = capWidth / 2;
		int leftX = centerX - labelWidth / 2 - width / 20 - halfCap;
		int rightX = centerX + labelWidth / 2 + width / 20;
		if (labelWidth > (screenWidth << 1) / 3)
		{
			leftX += width / 20;
			rightX -= width / 20;
		}

		int fillX = leftX + halfCap;
		int fillY = top;
		int fillWidth = rightX - fillX + 1;
		g.setClip(fillX, fillY, fillWidth, capHeight);

		for (int x = fillX; x < fillX + fillWidth; x += getImageWidth(9))
		{
			drawTile(g, 9, x, fillY, 20);
		}

		g.setClip(leftX, top, halfCap, capHeight);
		drawTile(g, 163, leftX, top, 20);
		g.setClip(rightX, top, halfCap, capHeight);
		drawTile(g, 163, rightX - halfCap, top, 20);
		g.setClip(0, 0, screenWidth, screenHeight);
		if (textIndex != -1)
		{
			drawStringIndex(g, textIndex, centerX, textY, 1, 2);
		}

	}

    static void openDialog(int type) {
        Game.dialogOpen = true;
        hoverIndex = -1;
        if (!musicPlaying) {
            musicPlaying = true;
            controlSound(7, 0, 1);
        }
        System.currentTimeMillis();
        clearActionBindings();
        dialogType = type;
        String titleKeys = null;
        if (dialogType == 0) {
            titleKeys = "!\u001e\u001f \"#$";
            dialogHintKeys = "GHIJKLM";
        } else if (dialogType == 1) {
            titleKeys = "%&'(";
            dialogHintKeys = "WXYZ";
            bindAction(1);
        } else if (dialogType == 4) {
            titleKeys = "[\\]^";
            dialogHintKeys = "RSTU";
            bindAction(1);
        } else if (dialogType == 3) {
            titleKeys = "9<@CF";
            dialogHintKeys = "NOPQV";
            bindAction(1);
        } else if (dialogType != 5 && dialogType != 6 && dialogType != 7) {
            if (dialogType == 2) {
                titleKeys = ")*";
                bindAction(1);
            }
        } else {
            titleKeys = "+,";
            if (dialogType == 7) {
                wrapStringIndex(27, 138, 110, 1, false);
            }
            if (dialogType == 6) {
                wrapStringIndex(26, 138, 110, 1, false);
            }
        }
        dialogItemCount = titleKeys.length();
        // positions of entries that are left out of this dialog
        int[] skipped = {-1, -1, -1};
        if (dialogType == 0) {
            if (Game.gameMode < 1) {
                skipped[0] = 0;
                dialogItemCount--;
            }
        } else if (dialogType == 3 && "\u0000\u0001\u0002\u0003\u0004".length() <= 1) {
            skipped[0] = 1;
            dialogItemCount--;
        }
        int shift = 0;
        for (int index = 0; index < dialogItemCount; index++) {
            if (skipped[2] >= 0 && index + 2 >= skipped[2]) {
                shift = 3;
            } else if (skipped[1] >= 0 && index + 1 >= skipped[1]) {
                shift = 2;
            } else if (skipped[0] >= 0 && index >= skipped[0]) {
                shift = 1;
            }
            dialogLines[index] = labels[titleKeys.charAt(index + shift)];
            dialogLines[index + dialogItemCount] = labels[dialogHintKeys.charAt(index + shift)];
        }
        fontHeight(1);
        dialogInputFlags |= 1;
        dialogSelection = 0;
        drawFlags |= 1;
        if (dialogType != 5 && dialogType != 7 && dialogType != 6 && dialogType != 2) {
            menuHintWidth = wrapText(dialogLines[dialogSelection + dialogItemCount], 0,
                    dialogLines[dialogSelection + dialogItemCount].length(), 145, 70, 2, false);
        }
    }

    private static void closeDialog(int i) {
        dialogInputFlags = drawFlags &= ~1;
    }

    private static void resumePlay() {
        Game.dialogOpen = false;
        clearLabels();
        if (Game.gameMode != 2) {
            musicPlaying = false;
            controlSound(7, 1, 0);
        } else if (!musicPlaying) {
            musicPlaying = true;
            controlSound(7, 0, 1);
        }
        if (Game.gameMode >= 1) {
            setScreen(lastState);
            Game.setState(Game.savedState);
            Game.currentScore = Game.savedGameScore;
            lastIndex2 = prevIndex;
            if (Game.state <= 1) {
                Game.setState(4);
            }
            if (Game.state == 12) {
                Game.pendingState = -1;
                Game.state = Game.previousState;
                Game.hideTipBox();
            }
            clearActionBindings();
            bindAction(0);
            if (Game.gameMode == 2) {
                if (isPuzzleSolved(Game.levelIndex, Game.stage)) {
                    if (Game.state != 3) {
                        wrapStringIndex(175, 212, fontHeight(2) << 1, 2, false);

                    } else {
                        wrapStringIndex(173, 212, fontHeight(2) << 1, 2, false);

                    }
                }
                if (Game.extraPending) {
                    bindAction(7);
                }
                Game.extraPending = false;
                bindAction(3);
            } else {
                if (matchGroupCount <= 0 && !findMatchingMove(boardMasks)) {
                    Game.setState(10);
                }
                bindAction(2);
            }
            bufferReady = true;
        }
    }

    static void startGame(int newGameMode) {
        Game.gameFinished = false;
        Game.stopped = false;
        fullscreen = false;
        Game.gameMode = newGameMode;
        Game.elapsed = 0;
        footerLayoutIndex = nextRandom(footerLayouts.length);
        busy = false;
        Game.moveCount = 0;
        fadeLevel = 0;
        fadeTarget = 0;
        Game.levelIndex = 0;
        mode2 = 2;
        if (Game.clearScoreOnStart) {
            Game.currentScore = 0;
        }
        Game.setState(4);
        if (newGameMode == 3) {
            Game.levelIndex = 4;
        }
        loadLevel(newGameMode);
        if (newGameMode == 3) {
            Game.levelIndex = 5;
        } else {
            if (newGameMode == 2) {
                int i = 0;
                int firstUnsolvedBit;
                if ((firstUnsolvedBit = findBitFrom(~(long) solvedPuzzles0to24, 0)) >= 0
                        && firstUnsolvedBit < 25) {
                    i = firstUnsolvedBit;
                } else if ((firstUnsolvedBit = findBitFrom(~(long) solvedPuzzles25to49, 0)) >= 0
                        && firstUnsolvedBit < 25) {
                    i = firstUnsolvedBit + 25;
                } else if ((firstUnsolvedBit = findBitFrom(~(long) solvedPuzzles50to74, 0)) >= 0
                        && firstUnsolvedBit < 25) {
                    i = firstUnsolvedBit + 50;
                } else if ((firstUnsolvedBit = findBitFrom(~(long) solvedPuzzles75to99, 0)) >= 0
                        && firstUnsolvedBit < 25) {
                    i = firstUnsolvedBit + 75;
                }
                Game.levelIndex = i / 5;
                Game.stage = i % 5;
                if (isPuzzleSolved(Game.levelIndex, Game.stage)) {
                    wrapStringIndex(175, 212, fontHeight(2) << 1, 2, false);
                }
                particleData[0] = -1;
                loadPuzzle(Game.levelIndex, Game.stage, false);
            }
        }
        if (newGameMode == 4) {
            endlessGemsCleared = 0;
        }
        matchGroupCount = 0;
        clearActionBindings();
        bindAction(0);
        if (newGameMode == 2) {
            if (Game.tipsEnabled) {
                Game.showTutorial(6);
            }
            bindAction(3);

        } else {
            bindAction(2);
            if (musicPlaying) {
                musicPlaying = false;
                controlSound(7, 1, 0);
            }

        }
        Game.dialogOpen = false;
        bufferReady = true;
        setScreen(1);
    }

    static boolean unlockCollectible(int i) {
        if (!collectionUnlocked[i]) {
            Game.unlockedMask |= 1 << i;
            for (int labelSlot = 0; labelSlot < scoreLabelX.length; labelSlot++) {
                scoreLabelTimer[labelSlot] = -1;
            }
            collectionUnlocked[i] = true;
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
        // now and then one slot is drawn with the alternate tile
        if (nextRandom(20) == 0) {
            decorBlinkSlot = first + nextRandom(last - first) - 1;
            decorPupilLooks[decorBlinkSlot] = (short) nextRandom(5);
        } else {
            decorBlinkSlot = -1;
        }
        for (int spriteSlot = last - 1; spriteSlot >= first - 1; spriteSlot--) {
            short startX = (short) "\002\u0108\033\u0108\064\u0108\115\u0108\146\u0108\177\u0108\230\u0108\261\u0108\312\u0108\ufff8\062\ufff8\134\ufff8\206\ufff8\260\ufff8\332\324\062\324\134\324\206\324\260\324\332\ufff8\004"
                    .charAt(spriteSlot << 1);
            int startY = Math.min((short) "\002\u0108\033\u0108\064\u0108\115\u0108\146\u0108\177\u0108\230\u0108\261\u0108\312\u0108\ufff8\062\ufff8\134\ufff8\206\ufff8\260\ufff8\332\324\062\324\134\324\206\324\260\324\332\ufff8\004"
                    .charAt((spriteSlot << 1) + 1),
                    (short) "\000\uffc8\002\uffc8\004\uffc8\006\uffc8\010\uffc8\012\uffc8\014\uffc8\016\uffc8\020\uffc8\000\ufef2\002\uff1c\004\uff46\006\uff70\010\uff9a\012\ufef2\014\uff1c\016\uff46\020\uff70\022\uff9a\024\ufec4"
                    .charAt((spriteSlot << 1) + 1) + decorDropOffsets[spriteSlot]);
            if ((short) "\000\uffc8\002\uffc8\004\uffc8\006\uffc8\010\uffc8\012\uffc8\014\uffc8\016\uffc8\020\uffc8\000\ufef2\002\uff1c\004\uff46\006\uff70\010\uff9a\012\ufef2\014\uff1c\016\uff46\020\uff70\022\uff9a\024\ufec4"
                    .charAt(spriteSlot << 1) < decorFrames && startY
                    < (short) "\002\u0108\033\u0108\064\u0108\115\u0108\146\u0108\177\u0108\230\u0108\261\u0108\312\u0108\ufff8\062\ufff8\134\ufff8\206\ufff8\260\ufff8\332\324\062\324\134\324\206\324\260\324\332\ufff8\004"
                    .charAt((spriteSlot << 1) + 1)) {
                decorDropOffsets[spriteSlot] += (short) Math.min(decorDropOffsets[spriteSlot] + 1, 20);
            }
            graphics.setClip(startX, startY,
                    getImageWidth("\210\211\212\213\214\215\264\216\217\220\210\211\212\213\214\215\264\216\217\220"
                    .charAt(spriteSlot)),
                    getImageHeight("\210\211\212\213\214\215\264\216\217\220\210\211\212\213\214\215\264\216\217\220"
                    .charAt(spriteSlot)));
            drawTile(graphics,
                    "\210\211\212\213\214\215\264\216\217\220\210\211\212\213\214\215\264\216\217\220"
                    .charAt(spriteSlot), startX, startY, 20);
            if (spriteSlot != decorBlinkSlot) {
                short overlayKind = (short) "\000\000\001\001\002\002\000\000\001\001\002\002\000\000\001\001\002\002\000\000\001\001\002\002\000\000\001\001\002\002\000\000\001\001\002\002\000\000\001\001"
                        .charAt(spriteSlot << 1);
                short overlayFrameY = (short) "\000\000\000\014\000\030".charAt((overlayKind << 1) + 1);
                short overlayWidth = (short) "\030\014\030\014\030\014".charAt(overlayKind << 1);
                short overlayHeight = (short) "\030\014\030\014\030\014".charAt((overlayKind << 1) + 1);
                int overlayX = startX
                        + (short) "\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032"
                        .charAt(spriteSlot << 1);
                int overlayY = startY
                        + (short) "\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032"
                        .charAt((spriteSlot << 1) + 1);
                graphics.setClip(overlayX, overlayY, overlayWidth, overlayHeight);
                drawTile(graphics, flip != 0 ? 7 : 152, overlayX, overlayY - overlayFrameY, 20);
                short dotKind = (short) "\000\000\001\001\002\002\000\000\001\001\002\002\000\000\001\001\002\002\000\000\001\001\002\002\000\000\001\001\002\002\000\000\001\001\002\002\000\000\001\001"
                        .charAt((spriteSlot << 1) + 1);
                short dotFrameY = (short) "\000\000\000\004\000\010\000\014\000\020".charAt((dotKind << 1) + 1);
                short dotWidth = (short) "\004\004\004\004\004\004\004\004\004\004".charAt(dotKind << 1);
                short dotHeight = (short) "\004\004\004\004\004\004\004\004\004\004".charAt((dotKind << 1) + 1);
                int dotTableIndex = overlayKind
                        * ("\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006"
                        .length() / eyeKindCount) + (decorPupilLooks[spriteSlot] << 1);
                int firstDotX = overlayX
                        + (short) "\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006"
                        .charAt(dotTableIndex);
                int firstDotY = overlayY
                        + (short) "\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006"
                        .charAt(dotTableIndex + 1);
                graphics.setClip(firstDotX, firstDotY, dotWidth, dotHeight);
                drawTile(graphics, 19, firstDotX, firstDotY - dotFrameY, 20);
                int secondDotX = overlayX
                        + (short) "\020\004\016\004\022\004\020\002\020\006\020\004\016\004\022\004\020\002\020\006\020\004\016\004\022\004\020\002\020\006"
                        .charAt(dotTableIndex);
                int secondDotY = overlayY
                        + (short) "\020\004\016\004\022\004\020\002\020\006\020\004\016\004\022\004\020\002\020\006\020\004\016\004\022\004\020\002\020\006"
                        .charAt(dotTableIndex + 1);
                graphics.setClip(secondDotX, secondDotY, dotWidth, dotHeight);
                drawTile(graphics, 19, secondDotX, secondDotY - dotFrameY, 20);
            } else {
                "\000\000\000\014\000\030"
                        .charAt(((short) "\000\000\001\001\002\002\000\000\001\001\002\002\000\000\001\001\002\002\000\000\001\001\002\002\000\000\001\001\002\002\000\000\001\001\002\002\000\000\001\001"
                        .charAt(spriteSlot << 1) << 1) + 1);
                int overlayX = startX
                        + (short) "\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032"
                        .charAt(spriteSlot << 1);
                int overlayY = startY
                        + (short) "\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032"
                        .charAt((spriteSlot << 1) + 1);
                graphics.setClip(overlayX, overlayY, getImageWidth(84), getImageHeight(84));
                drawTile(graphics, 84, overlayX, overlayY, 20);
            }

        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawSprite(Graphics g, int originX, int originY, int itemIndex) {
        int renderFlipX = ((drawFlags & 1) != 0 && dialogType == 5) ? 1 : 0;
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        int tileW, height, pairX, pairY, ax, ay;
        int shadowOffset;

        {
            g.setClip(originX, originY, getImageWidth("\210\211\212\213\214\215\264\216\217\220\210\211\212\213\214\215\264\216\217\220".charAt(itemIndex)), getImageHeight("\210\211\212\213\214\215\264\216\217\220\210\211\212\213\214\215\264\216\217\220".charAt(itemIndex)));
            drawTile(g, "\210\211\212\213\214\215\264\216\217\220\210\211\212\213\214\215\264\216\217\220".charAt(itemIndex), originX, originY, 20);
        }

        // Frame drawn on top of the base image, clipped to its own cell.
        int spriteTypeIdx = (short) "\000\000\001\001\002\002\000\000\001\001\002\002\000\000\001\001\002\002\000\000\001\001\002\002\000\000\001\001\002\002\000\000\001\001\002\002\000\000\001\001".charAt(itemIndex << 1);
        int spriteOverlayFrameY       = (short) "\000\000\000\014\000\030".charAt((spriteTypeIdx << 1) + 1);

        tileW = (short) "\030\014\030\014\030\014".charAt(spriteTypeIdx << 1);
        height = (short) "\030\014\030\014\030\014".charAt((spriteTypeIdx << 1) + 1);
        ax = originX + (short) "\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032".charAt(itemIndex << 1);
        ay = originY + (short) "\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032\006\032".charAt((itemIndex << 1) + 1);
        g.setClip(ax, ay, tileW, height);
        drawTile(g, (renderFlipX != 0 ? 7 : 152), ax, ay - spriteOverlayFrameY, 20);

        // Marker cell positioned relative to the frame, chosen by the item's id.
        int item         = (short) "\000\000\001\001\002\002\000\000\001\001\002\002\000\000\001\001\002\002\000\000\001\001\002\002\000\000\001\001\002\002\000\000\001\001\002\002\000\000\001\001".charAt((itemIndex << 1) + 1);
        shadowOffset = (short) "\000\000\000\004\000\010\000\014\000\020".charAt((item << 1) + 1);
        tileW  = (short) "\004\004\004\004\004\004\004\004\004\004".charAt(item << 1);
        height   = (short) "\004\004\004\004\004\004\004\004\004\004".charAt((item << 1) + 1);

        int icons = spriteTypeIdx * ("\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006".length() / eyeKindCount) + (decorPupilLooks[itemIndex] << 1);
        pairX  = ax + (short) "\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006".charAt(icons);
        pairY  = ay + (short) "\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006".charAt(icons + 1);
        g.setClip(pairX, pairY, tileW, height);
        drawTile(g,  19, pairX, pairY - shadowOffset, 20);

         pairX = ax + (short) "\020\004\016\004\022\004\020\002\020\006\020\004\016\004\022\004\020\002\020\006\020\004\016\004\022\004\020\002\020\006".charAt(icons);
         pairY = ay + (short) "\020\004\016\004\022\004\020\002\020\006\020\004\016\004\022\004\020\002\020\006\020\004\016\004\022\004\020\002\020\006".charAt(icons + 1);
        g.setClip(pairX, pairY, tileW, height);
        drawTile(g,  19, pairX, pairY - shadowOffset, 20);

        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);

    }
    static void resetBoardLayout() {
        cursorX3 = 0;
        cursorY3 = 0;
        hudY    = 7;
        boardX    = 12;
        boardY    = 27;

        for (int i = 0; i < 30; ++i)bufQ[i] = -1;
        for (int i = 0; i < 30; ++i)bufR[i] = -1;
        for (int i = 0; i < 30; ++i)bufS[i] = -1;
        for (int i = 0; i < 30; ++i) bufT[i] = -1;

        for (int i = 0; i < 40; ++i) spawnedEffects[i] = -1;
        for (int i = 0; i < 32; ++i) cellSparkles[i] = -1;
        for (int i = 0; i < 16; ++i) tearDrops[i] = -1;

        // Quarter turn in fixed point; each pair holds sine values of the complementary angles.
        int quarterTurn = 1608, angle = 0;
        int step = 402, i = 0;
        while (i < radialDirections.length) {
            radialDirections[i]     = fixedSine(quarterTurn - angle);
            radialDirections[i + 1] = fixedSine(angle);
            angle += step;
            i += 2;
        }

        for (int cell = 0; cell < 36; ++cell) cellOffsets[cell] = 0;
    }

    // The text holds triples of (tile, x, y)
    private static void drawTileTriples(Graphics g, String text) {
        for (int pos = 0; pos < text.length(); pos += 3) {
            short tile = (short) text.charAt(pos);
            short x = (short) text.charAt(pos + 1);
            short y = (short) text.charAt(pos + 2);
            drawTile(g, tile, x, y, 20);
        }

    }

    private static void drawPuzzlePreview(Graphics g, int centerX, int top, int cellSize, int previewWorld, int previewPuzzle) {
        int step = cellSize + 1;
        int layerBase = plainKindCount * 3;
        int size = 6 * step;
        int levelOffset = previewPuzzle * 50;
        String data = puzzleWorlds[previewWorld];
        int arrowFrame = 0;
        int upFrame = 0;
        int left = centerX - (size >> 1) - 4 - 1;
        int right = centerX + (size >> 1) - 4 + 1;
        int bigSize = (cellSize << 1) + 1;
        int middleY = top + (size >> 1);
        g.setColor(15865875);
        g.fillRect(left, top, size + 2 + 2, size + 2 + 1);
        top += 2;
        g.setColor(0);
        g.fillRect(left + 2, top, size + 1, size);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Cell of the 2x2 piece, or -1 when the level has none
        short bigCell = (short) data.charAt(levelOffset + puzzleBlockOffset) != -1 ? (short) data.charAt(levelOffset + puzzleBlockOffset + 1) : (short) -1;

        for (int layer = 0; layer < plainKindCount; layer++) {
            int pos = (layer * 3 + layerBase + levelOffset);
            long bits = data.charAt(pos) | (long) data.charAt(pos + 1) << 16 | (long) data.charAt(pos + 2) << 32;
            int fillColor = previewFillColors[layer];
            int edgeColor = previewEdgeColors[layer];

            for (int cell = 0; cell < 36; cell++) {
                int x = left + 2 + 1 + cell % 6 * step;
                int y = top + cell / 6 * step;
                boolean coveredByBig = bigCell != -1 && (cell == bigCell + 1 || cell == bigCell + 6 || cell == bigCell + 6 + 1);
                if (cell == bigCell && (bits & 1L << cell) != 0L) {
                    g.setColor(edgeColor);
                    g.fillRect(x, y, bigSize, bigSize);
                    g.setColor(fillColor);
                    g.fillRect(x + 2, y, bigSize - 3, bigSize);
                    g.fillRect(x, y + 2, bigSize, bigSize - 3);
                } else if (!coveredByBig && (bits & 1L << cell) != 0L) {
                    g.setColor(edgeColor);
                    g.fillRect(x, y, cellSize, cellSize);
                    g.setColor(fillColor);
                    g.fillRect(x + 1, y, cellSize - 2, cellSize);
                    g.fillRect(x, y + 1, cellSize, cellSize - 2);
                }
            }
        }

        if (isPuzzleSolved(previewWorld, previewPuzzle) && (Game.selecting || Game.selectedStage != previewPuzzle)) {
            drawTile(g, 15, centerX, top + (size >> 1), 3);
        }

        if (previewPuzzle == Game.selectedStage && Game.selecting) {
            int imageWidth;
            int imageHeight;
            int halfWidth;
            int x;
            int y;
            if (arrowBobPhase == 1) {
                arrowFrame = getImageWidth(170) >> 1;
                upFrame = getImageWidth(12) >> 1;
                arrowBobPhase = 0;
            } else {
                ++arrowBobPhase;
            }

            if (previewPuzzle != 0) {
                imageWidth = getImageWidth(170);
                imageHeight = getImageHeight(170);
                halfWidth = imageWidth >> 1;
                x = left - halfWidth;
                y = middleY - (imageHeight >> 1);
                g.setClip(x, y, halfWidth, getImageHeight(170));
                drawTile(g, 170, x - arrowFrame, y, 20);
            }

            if (previewPuzzle != puzzlesPerWorld - 1) {
                imageWidth = getImageWidth(169);
                imageHeight = getImageHeight(169);
                halfWidth = imageWidth >> 1;
                x = right;
                y = middleY - (imageHeight >> 1);
                g.setClip(x, y, halfWidth, getImageHeight(169));
                drawTile(g, 169, x - arrowFrame, y, 20);
            }

            if (isWorldPassed(previewWorld) && previewWorld != worldCount) {
                imageWidth = getImageWidth(12);
                imageHeight = getImageHeight(12);
                halfWidth = imageWidth >> 1;
                x = left + (right - left >> 1) - (halfWidth >> 1) + 1;
                y = top - imageHeight;
                g.setClip(x, y, halfWidth, imageHeight);
                drawTile(g, 12, x - upFrame, y, 20);
            }

            if (previewWorld != 0) {
                imageWidth = getImageWidth(11);
                imageHeight = getImageHeight(11);
                halfWidth = imageWidth >> 1;
                x = left + (right - left >> 1) - (halfWidth >> 1) + 1;
                y = top + size;
                g.setClip(x, y, halfWidth, imageHeight);
                drawTile(g, 11, x - upFrame, y, 20);
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawSelection(Graphics g) {
        int width = screenWidth;
        int height = screenHeight;
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (boardResetting || Game.selecting) {
            return;
        }

        int column = activeColumn;
        int row = activeRow;
        if (Game.state == 9) {
            g.setColor(8323072);
            if (column > -1) {
                if (pairedColumnOffset(column, boardMasks) != 0) {
                    g.fillRect(boardX + blockTopLeftCell % 6 * 36 + 4, boardY, 64, boardSize);
                } else {
                    g.fillRect(boardX + column * 36 + 4, boardY, 28, boardSize);
                }
            } else {
                if (pairedRowOffset(row, boardMasks) != 0) {
                    g.fillRect(boardX, boardY + blockTopLeftCell / 6 * 36 + 4, boardSize, 64);
                } else {
                    g.fillRect(boardX, boardY + row * 36 + 4, boardSize, 28);
                }
            }
        } else if (Game.state == 5 || state == 1 || state == 3) {
            if (hidden) {
                return;
            }

            if (column > -1) {
                cursorArrowFrame = Game.gameMode == 2 ? 3 : Math.abs(3 - Math.abs(frameCounter % 6));
                int arrowShift = getImageHeight(145) - 25 - 25 * cursorArrowFrame;
                int topShift = 48 * cursorArrowFrame;
                int bottomShift = getImageHeight(133) - 48 - topShift;
                int slide = pairedColumnOffset(column, boardMasks);

                for (int rowStep = -1; rowStep < 6; rowStep++) {
                    int x = boardX + column * 36 + 3;
                    int y = boardY + rowStep * 36 + 24 + columnSlideSpeed;
                    if (slide == 0) {
                        g.setClip(0, 0, width, height);
                        g.clipRect(x, y, 30, 25);
                        drawTile(g, 145, x, y - arrowShift, 20);
                    } else {
                        g.setClip(0, 0, width, height);
                        g.clipRect(x, y, 30, 25);
                        drawTile(g, 145, x, y - arrowShift, 20);
                        int otherX = boardX + (column + slide) * 36 + 3;
                        g.setClip(0, 0, width, height);
                        g.clipRect(otherX, y, 30, 25);
                        drawTile(g, 146, otherX, y - arrowShift, 20);
                    }
                }

                if (slide != 0) {
                    int cellX = boardX + blockTopLeftCell % 6 * 36;
                    int cellY = boardY + blockTopLeftCell / 6 * 36;
                    int leftX = cellX + 3;
                    int topY = cellY - 16 + columnSlideSpeed;
                    int rightX = cellX + 72 - 3;
                    int bottomY = cellY + 5 + 36 + columnSlideSpeed;
                    g.setClip(0, 0, width, height);
                    g.clipRect(leftX, topY, 30, 48);
                    drawTile(g, 133, leftX, topY - topShift, 20);
                    g.setClip(0, 0, width, height);
                    g.clipRect(leftX, bottomY, 30, 48);
                    drawTile(g, 132, leftX, bottomY - bottomShift, 20);
                    g.setClip(0, 0, width, height);
                    g.clipRect(rightX - 30, topY, 30, 48);
                    drawTile(g, 135, rightX, topY - topShift, 24);
                    g.setClip(0, 0, width, height);
                    g.clipRect(rightX - 30, bottomY, 30, 48);
                    drawTile(g, 134, rightX, bottomY - bottomShift, 24);
                }
            } else if (row > -1) {
                cursorArrowFrame = Game.gameMode == 2 ? 3 : Math.abs(3 - Math.abs(bobTick % 6));
                int lowerShift = 30 * cursorArrowFrame;
                int upperShift = getImageHeight(127) - 30 - lowerShift;
                int slide = pairedRowOffset(row, boardMasks);

                for (int columnStep = -1; columnStep < 6; columnStep++) {
                    int x = boardX + columnStep * 36 + 24 + rowSlideSpeed;
                    int y = boardY + row * 36 + 3;
                    if (slide == 0) {
                        g.setClip(0, 0, width, height);
                        g.clipRect(x, y, 25, 30);
                        drawTile(g, 127, x, y - upperShift, 20);
                    } else {
                        g.setClip(0, 0, width, height);
                        g.clipRect(x, y, 25, 30);
                        drawTile(g, 127, x, y - upperShift, 20);
                        int otherY = boardY + (row + slide) * 36 + 3;
                        g.setClip(0, 0, width, height);
                        g.clipRect(x, otherY, 25, 30);
                        drawTile(g, 128, x, otherY - lowerShift, 20);
                    }
                }

                if (slide != 0) {
                    int cellX = boardX + blockTopLeftCell % 6 * 36;
                    int cellY = boardY + blockTopLeftCell / 6 * 36;
                    int leftX = cellX - 16 + rowSlideSpeed;
                    int topY = cellY + 3;
                    int rightX = cellX + 72 + rowSlideSpeed + 16;
                    int bottomY = cellY + 36 + 3;
                    g.setClip(0, 0, width, height);
                    g.clipRect(leftX, topY, 48, 30);
                    drawTile(g, 71, leftX, topY - upperShift, 20);
                    g.setClip(0, 0, width, height);
                    g.clipRect(leftX, bottomY, 48, 30);
                    drawTile(g, 72, leftX, bottomY - lowerShift, 20);
                    g.setClip(0, 0, width, height);
                    g.clipRect(rightX - 48, topY, 48, 30);
                    drawTile(g, 73, rightX, topY - upperShift, 24);
                    g.setClip(0, 0, width, height);
                    g.clipRect(rightX - 48, bottomY, 48, 30);
                    drawTile(g, 74, rightX, bottomY - lowerShift, 24);
                }
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawMarkers(Graphics g, int cell, int x, int y) {
        if (hasBits(1L << cell, SLOT_TWENTY_ONE, boardMasks)) {
            y -= markerLift;
        }

        // cellSparkles holds groups of five values: x, y, ..., frame
        for (int entry = 0; entry < 40; entry += 5) {
            g.setClip(0, 0, screenWidth, screenHeight);
            int frameX = cellSparkles[entry + 4] / 3 * 9;
            int markX = x + 18 + cellSparkles[entry];
            int markY = y + 18 + cellSparkles[entry + 1];
            g.clipRect(markX, markY, 9, 9);
            drawTile(g, 38, markX - frameX, markY, 20);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void updateCellWobble(int cell, boolean frozen) {
        long bit = 1L << cell;
        int stepSize = 2;
        if ((boardMasks[wobbleFastLayer] & bit) == 0L) {
            stepSize = 1;
        }

        if ((boardMasks[wobblePlusLayer] & bit) != 0L) {
            if (!frozen) {
                cellOffsets[cell] += stepSize;
            }

            if (cellOffsets[cell] < 0 || (boardMasks[wobbleFastLayer] & bit) != 0L) {
                if (cellOffsets[cell] >= 2) {
                    cellOffsets[cell] = 2;
                    boardMasks[wobbleMinusLayer] |= bit;
                    boardMasks[wobblePlusLayer] &= ~bit;
                    boardMasks[wobbleFastLayer] &= ~bit;
                }
            } else {
                cellOffsets[cell] = 0;
                boardMasks[wobblePlusLayer] &= ~bit;
            }
        } else if ((boardMasks[wobbleMinusLayer] & bit) != 0L) {
            if (!frozen) {
                cellOffsets[cell] -= stepSize;
            }

            if (cellOffsets[cell] > 0 || (boardMasks[wobbleFastLayer] & bit) != 0L) {
                if (cellOffsets[cell] <= -2) {
                    cellOffsets[cell] = -2;
                    boardMasks[wobblePlusLayer] |= bit;
                    boardMasks[wobbleMinusLayer] &= ~bit;
                    boardMasks[wobbleFastLayer] &= ~bit;
                }
            } else {
                cellOffsets[cell] = 0;
                boardMasks[wobbleMinusLayer] &= ~bit;
            }
        } else if ((boardMasks[secondWobblePlusLayer] & bit) != 0L) {
            if (!frozen) {
                cellOffsets[cell] += stepSize;
            }

            if (cellOffsets[cell] < 0 || (boardMasks[wobbleFastLayer] & bit) != 0L) {
                if (cellOffsets[cell] >= 2) {
                    cellOffsets[cell] = 2;
                    boardMasks[secondWobbleMinusLayer] |= bit;
                    boardMasks[secondWobblePlusLayer] &= ~bit;
                    boardMasks[wobbleFastLayer] &= ~bit;
                }
            } else {
                cellOffsets[cell] = 0;
                boardMasks[secondWobblePlusLayer] &= ~bit;
            }
        } else if ((boardMasks[secondWobbleMinusLayer] & bit) != 0L) {
            if (!frozen) {
                cellOffsets[cell] -= stepSize;
            }

            if (cellOffsets[cell] > 0 || (boardMasks[wobbleFastLayer] & bit) != 0L) {
                if (cellOffsets[cell] <= -2) {
                    cellOffsets[cell] = -2;
                    boardMasks[secondWobblePlusLayer] |= bit;
                    boardMasks[secondWobbleMinusLayer] &= ~bit;
                    boardMasks[wobbleFastLayer] &= ~bit;
                }
            } else {
                cellOffsets[cell] = 0;
                boardMasks[secondWobbleMinusLayer] &= ~bit;
            }
        }

    }

    private static void drawCell(Graphics g, int cell, int x, int y, int forcedPiece, boolean large) {
        drawCellWithMark(g, cell, x, y, forcedPiece, large, x, y);
    }

    private static void drawCellWithMark(Graphics g, int cell, int x, int y, int forcedPiece, boolean large, int markX, int markY) {
        g.setClip(boardX, boardY, boardSize, boardSize);
        long bit;
        int piece;
        if ((piece = indexOfPiece(bit = 1L << cell, boardMasks)) == -1) {
            return;
        }

        int frameOffset = 0;
        int tileSize;
        if (forcedPiece < 0 && large) {
            tileSize = 72;
        } else {
            tileSize = 36;
        }

        if (!large) {
            int age;
            if ((age = ages[cell]) > ageHalfCycle) {
                age = ageLimit - age;
            }

            frameOffset = age * tileSize;
        }

        if (piece >= 0) {
            if (forcedPiece < 0 && large) {
                if (cell == blockTopLeftCell) {
                    g.clipRect(x, y, tileSize, tileSize);
                    char tile = "\125\126\127\130\131\132\133\134\135".charAt(piece);
                    drawTile(g, tile, x, y, 20);
                    drawPiece(g, markX, markY, piece, bit, true);
                }
            } else {
                if (forcedPiece >= 0) {
                    piece = forcedPiece;
                }

                g.clipRect(x, y, tileSize, tileSize);
                char tile = "\113\114\077\115\116\117\120\121\122".charAt(piece);
                drawTile(g, tile, x, y - frameOffset, 20);
                drawPiece(g, markX, markY, piece, bit, false);
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawPiece(Graphics g, int x, int y, int piece, long bit, boolean large) {
        if (!large) {
            x += 9;
            y += 18;
        } else {
            x += 31;
            y += 52;
        }

        if (Game.gameMode != 2 && (boardMasks[LAYER_PLAIN] & bit) == 0L || Game.gameMode == 2 && !Game.selecting) {
            if ((boardMasks[LAYER_BONUS] & bit) != 0L) {
                y = y - bonusLift;
                x = x - 2;
                g.clipRect(x, y, getImageWidth(111), bonusFrameHeight);
                int frame;
                // Frames 0..8 play forward to 4 and back again
                if ((frame = bonusPulseFrame) > 4) {
                    frame = 8 - frame;
                }

                drawTile(g, 111, x, y - frame * bonusFrameHeight, 20);
                drawMarker(g, x + 2, y + 2, bit);
            } else {
                // a penalty piece wears its own badge
                drawTile(g, (boardMasks[LAYER_PENALTY] & bit) != 0L ? 183 : 160, x, y, 20);
                drawMarker(g, x, y, bit);
            }
        } else {
            char tile = "\136\137\140\141\142\143\144\145\146".charAt(piece);
            drawTile(g, tile, x, y, 20);
        }

    }

    private static void drawMarker(Graphics g, int x, int y, long bit) {
        int frameY = markerFrameSize * pieceDistance(bit);
        x += 2;
        y += 2;
        if ((boardMasks[LAYER_LOOK_AHEAD] & bit) == 0L) {
            if ((boardMasks[LAYER_LOOK_LEFT] & bit) != 0L) {
                x -= markerNudge;
            } else if ((boardMasks[LAYER_LOOK_RIGHT] & bit) != 0L) {
                x += markerNudge;
            } else if ((boardMasks[LAYER_LOOK_UP] & bit) != 0L) {
                y -= markerNudge;
            } else if ((boardMasks[LAYER_LOOK_DOWN] & bit) != 0L) {
                y += markerNudge;
            }
        }

        g.clipRect(x, y, markerWidth, markerFrameSize);
        drawTile(g, 171, x, y - frameY, 20);
    }

    private static void drawClippedIcon(Graphics g, int x, int y, int frame, int minX) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if (minX > 0) {
            g.clipRect(Math.max(minX, x), y, getImageWidth(160), getImageHeight(160));
        } else {
            g.clipRect(x, y, getImageWidth(160), getImageHeight(160));
        }

        drawTile(g, 160, x, y, 20);
        x += 2;
        y += 2;
        frame *= markerFrameSize;
        g.clipRect(Math.max(minX, x), y, markerWidth, markerFrameSize);
        drawTile(g, 171, x, y - frame, 20);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawMarkedCircles(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(0, 0, screenWidth, screenHeight);
        int bitCount = countLocked(boardMasks);
        int cell = -1;
        int marked = 0;

        for (int n = 0; n < bitCount; n++) {
            int diameter = 36;
            if ((cell = findBitFrom(boardMasks[LAYER_LOCKED], cell + 1)) == -1) {
                break;
            }

            int y = boardY + cell / 6 * 36;
            int x = boardX + cell % 6 * 36;
            if ((shrinkingRingCells & 1L << cell) != 0L) {
                ++marked;
                if (marked == 2 || firstRingExtra == -1) {
                    diameter += secondRingExtra;
                } else if (marked == 1) {
                    diameter += firstRingExtra;
                }
            }
            // every locked piece keeps its ring; a new lock's ring shrinks onto its cell
            int rings = diameter / 36;
            rings = Math.max(rings, 4);
            g.setColor(8355711);
            g.drawArc(x, y, diameter, diameter, 0, 360);
            int ring;
            for (ring = 1; ring <= rings; ++ring) {
                g.setColor(15921906);
                g.drawArc(x + ring, y + ring, diameter - (ring << 1), diameter - (ring << 1), 0, 360);
            }

            for (ring = 1; ring <= rings; ++ring) {
                g.setColor(11382189);
                g.drawArc(x + ring, y + ring, diameter - (ring << 1), diameter - (ring << 1), rings - ring, 90 + rings - ring * 3);
            }

            for (ring = 1; ring <= rings; ++ring) {
                g.setColor(12237498);
                g.drawArc(x + ring, y + ring, diameter - (ring << 1), diameter - (ring << 1), 190 + rings - ring, 70 + rings - (ring << 2));
            }

            g.setColor(8355711);
            g.drawArc(x + rings + 1, y + rings + 1, diameter - (rings << 1), diameter - (rings << 1), 0, 360);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }

    }

    // draws a number digit by digit and returns its width
    private static int drawStyledNumber(Graphics g, int numberValue, int x, int y, int digitFont, int digitStyle) {
        int leadingWidth = 0;
        if (numberValue > 9) {
            leadingWidth = 0 + drawStyledNumber(g, numberValue / 10, x, y, digitFont, digitStyle);
        }
        char digit = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".charAt(numberValue % 10 + digitStyle * (charTableLen / 4));
        drawChar(g, digit, x + leadingWidth, y, digitFont);
        return leadingWidth + charAdvance(digit, digitFont);
    }

    static void addEffect(int x, int y, int type) {
        int slot = 0;
        while (spawnedEffects[slot] >= 0) {
            slot += 4;
            if (slot >= spawnedEffects.length) {
                return;
            }
        }
        spawnedEffects[slot] = x;
        spawnedEffects[slot + 1] = y;
        spawnedEffects[slot + 2] = 8;
        spawnedEffects[slot + 3] = nextRandom(4);
    }

    // draws one 9x9 frame of image 38
    private static void drawIconFrame(Graphics graphics, int x, int y, int frame) {
        int shift;
        if (frame == 3) {
            shift = 2;
        } else if (frame == 4) {
            shift = 4;
        } else {
            if (frame > 4) {
                return;
            }
            shift = 0;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(x, y, 9, 9);
        drawTile(graphics, 38, x - (frame - shift) * 9, y, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawDialog(Graphics graphics) {
        if (Game.titleText >= 0) {
            int lineHeight = fontHeight(2);
            int boxHeight;
            if (Game.hintText < 0 && Game.messageTick < 40) {
                boxHeight = lineHeight * 2 + 4 * getImageHeight(151) + getImageHeight(51);
            } else {
                boxHeight = lineHeight * 3 + 4;
                if (Game.extraText >= 0) {
                    boxHeight += lineHeight;
                }
            }
            boxHeight += 8;
            int textY = boardY + boardSize / 2 - boxHeight / 2;
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setClip(boardX, textY, boardSize, boxHeight);
            graphics.setColor(0);
            graphics.fillRoundRect(boardX, textY, boardSize, boxHeight, 18, 18);
            graphics.setColor(16777215);
            graphics.drawRoundRect(boardX + 2, textY + 2, boardSize - 4 - 1, boxHeight - 4 - 1, 18, 18);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            if (Game.hintText < 0 && Game.state == 4 && Game.messageTick < 40) {
                // key icons, showing the pressed frame for held keys
                int leftWidth = getImageWidth(131) >> 1;
                int leftFrame;
                if ((Game.keysHeld & 0x1000) != 0) {
                    leftFrame = leftWidth + 1;
                } else {
                    leftFrame = 0;
                }
                int leftX = centerX - leftWidth * 2;
                int leftY = centerY - leftWidth / 2;
                graphics.setClip(leftX, leftY, leftWidth, getImageHeight(131));
                drawTile(graphics, 131, leftX - leftFrame, leftY, 20);
                int rightWidth = getImageWidth(130) >> 1;
                int rightFrame;
                if ((Game.keysHeld & 0x2000) != 0) {
                    rightFrame = 0;
                } else {
                    rightFrame = rightWidth;
                }
                int rightX = centerX + rightWidth;
                int rightY = centerY - rightWidth / 2;
                graphics.setClip(rightX, rightY, rightWidth, getImageHeight(130));
                drawTile(graphics, 130, rightX - rightFrame, rightY, 20);
                int downWidth = getImageWidth(151) >> 1;
                int downX = centerX - downWidth / 2;
                int downY = centerY + downWidth;
                int downFrame;
                if ((Game.keysHeld & 0x8000) != 0) {
                    downFrame = downWidth;
                } else {
                    downFrame = 0;
                }
                graphics.setClip(downX, downY, downWidth, getImageHeight(151));
                drawTile(graphics, 151, downX - downFrame, downY, 20);
                int upWidth = getImageWidth(150) >> 1;
                int upX = centerX - upWidth / 2;
                int upY = centerY - (upWidth << 1);
                int upFrame;
                if ((Game.keysHeld & 0x4000) != 0) {
                    upFrame = upWidth;
                } else {
                    upFrame = 0;
                }
                graphics.setClip(upX, upY, upWidth, getImageHeight(150));
                drawTile(graphics, 150, upX - upFrame, upY, 20);
                int fireWidth = getImageWidth(51) >> 1;
                int fireX = centerX - fireWidth / 2;
                int fireY = centerY - fireWidth / 2;
                int fireFrame;
                if ((Game.keysHeld & 0x10000) != 0) {
                    fireFrame = fireWidth;
                } else {
                    fireFrame = 0;
                }
                graphics.setClip(fireX, fireY, fireWidth, getImageHeight(51));
                drawTile(graphics, 51, fireX - fireFrame, fireY, 20);
                textY += 4;
            } else {
                textY = boardY + boardSize / 2 - lineHeight * 3 / 2;
                if (Game.extraText >= 0) {
                    textY -= lineHeight / 2;
                }
            }
            int textX = centerX;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawStringIndex(graphics, Game.titleText, textX, textY, 2, 2);
            drawStringIndex(graphics, Game.bodyText, textX, textY + lineHeight, 2, 2);
            if (Game.hintText >= 0) {
                drawStringIndex(graphics, Game.hintText, textX, textY + lineHeight * 2, 2, 2);
            }
            if (Game.extraText >= 0) {
                drawStringIndex(graphics, Game.extraText, textX, textY + lineHeight * 3, 2, 2);
            }
        }
    }

    // draws a filled triangle pointing in the given direction
    private static void drawArrow(Graphics graphics, int x, int y, int direction, int size, int color) {
        if (color >= 0) {
            graphics.setColor(color);
        }
        for (int k = 0; k < 9; k++) {
            if (direction == 2) {
                graphics.drawLine(x + k, y + k, x + k, y + k + 16 - k * 2);
            } else if (direction == 1) {
                graphics.drawLine(x - k, y + k, x - k, y + k + 16 - k * 2);
            } else if (direction == 3) {
                graphics.drawLine(x + k, y - k, x + k + 16 - k * 2, y - k);
            } else {
                graphics.drawLine(x + k, y + k, x + k + 16 - k * 2, y + k);
            }
        }
    }

    private static void drawBouncingLetter(Graphics graphics) {
        bounceVel -= 1024;
        if ((bounceY += bounceVel) < 0 && fixedToInt(letterSlideX) == 0) {
            bounceY = 0;
            bounceVel = 0;
            bounceActive = false;
        } else if (bounceY < slideBounceFloor && fixedToInt(letterSlideX) != 0) {
            bounceVel = -bounceVel;
            bounceY = slideBounceFloor;
        }
        if (fixedToInt(letterSlideX += letterSlideStep) < 0) {
            letterSlideX = 0;
        }
        int baseY = canvasFullHeight - 36;
        int letter = bonusCount - 1;
        int letterX = letter * 18 + fixedToInt(letterSlideX);
        int height = fixedToInt(bounceY);
        graphics.setClip(letterX + 28, baseY - height, 36, 36);
        drawTile(graphics, "\113\114\077\115\116".charAt(letter), letterX + 28 - 1, baseY - height - 1, 20);
        int markX = letterX + 28 + 9;
        int markY = baseY - height + 18;
        graphics.clipRect(markX, markY, getImageWidth(160), getImageHeight(160));
        drawTile(graphics, 160, markX, markY, 20);
        drawMarker(graphics, markX, markY, letter);
    }

    // each level needs 200 gems plus 10 per level already reached
    static int calcLevel() {
        int level = 0;
        for (int needed = 0; needed <= endlessGemsCleared; needed += 200 + level * 10) {
            level++;
        }
        level--;
        return level;
    }

    // letters drop out one after another; clears the flag once all are gone
    private static void drawLettersLeaving(Graphics graphics) {
        leaveTick++;
        int baseY = canvasFullHeight - 36;
        int delay = 0;
        int finished = 1;
        for (int k = 0; k < "\113\114\077\115\116".length(); k++) {
            int drop = (leaveTick - delay) << 2;
            if (delay > leaveTick) {
                int letterX = k * 18;
                graphics.setClip(letterX + 28, baseY, 36, 36);
                drawTile(graphics, "\113\114\077\115\116".charAt(k), letterX + 28 - 1, baseY - 1, 20);
                int markX = letterX + 28 - 1 + 9;
                int markY = baseY - 1 + 18;
                graphics.clipRect(markX, markY, getImageWidth(160), getImageHeight(160));
                drawTile(graphics, 160, markX, markY, 20);
                drawMarker(graphics, markX, markY, k);
                finished = 0;
            } else {
                int letterX = k * 18;
                int offset = -drop;
                if (drop < 86 + k * 36) {
                    graphics.setClip(letterX + 28, baseY - offset, 36, 36);
                    drawTile(graphics, "\113\114\077\115\116".charAt(k), letterX + 28 - 1, baseY - offset - 1, 20);
                    int markX = letterX + 28 - 1 + 9;
                    int markY = baseY - offset - 1 + 18;
                    graphics.clipRect(markX, markY, getImageWidth(160), getImageHeight(160));
                    drawTile(graphics, 160, markX, markY, 20);
                    drawMarker(graphics, markX, markY, k);
                    finished = 0;
                }
            }
            delay += 8;
        }
        if (finished != 0) {
            animating2 = false;
            leaveTick = 0;
        }
    }

    private static void drawGroupEffects(Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int limit = lastPupilFrameLayer + 1 - firstPupilFrameLayer;
        int blockStart = 0;
        int blockNumber = 1;
        if (particleData[0] > 0 && particleGroupCount > 0) {
            short count = particleData[0];
            for (int pos = 1; pos <= blockStart + count + 1; pos++) {
                if (pos + 1 < particleData.length) {
                    if (pos == blockStart + count + 1) {
                        // move on to the next block
                        blockNumber++;
                        if ((blockStart = pos + (count << 3) - count) + 1 >= particleData.length || blockNumber > particleGroupCount) {
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            return;
                        }
                        if ((count = particleData[blockStart]) <= 0 || blockNumber > particleGroupCount) {
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            return;
                        }
                        pos = blockStart;
                    } else if (particleData[pos + count * 1 - count] != -1) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        // field k of this entry lies at pos + count * k - count
                        short frame = particleData[pos + count * 1 - count];
                        short type = particleData[pos + count * 8 - count];
                        short x = particleData[pos + count * 2 - count];
                        short y = particleData[pos + count * 3 - count];
                        short depth = particleData[pos + count * 4 - count];
                        int progressX = 36 + barFill * 100 / barTarget * 187 / 100;
                        switch (type) {
                            case 1:
                            case 2:
                                if (depth < limit && depth >= 0) {
                                    if (type == 1) {
                                        drawClippedIcon(graphics, x, y, depth, 0);
                                        break;
                                    }
                                    drawClippedIcon(graphics, x, y, depth, progressX);
                                }
                                break;
                            case 3:
                                {
                                    int step;
                                    if (frame < 3) {
                                        step = frame;
                                    } else if (frame >= 8) {
                                        step = 3 - (frame - 8);
                                    } else {
                                        step = 3;
                                    }
                                    char offsetY = "\000\000\000\014\000\036\000\066".charAt(step * 2 + 1);
                                    graphics.clipRect(x, y,
                                            "\014\014\022\022\030\030\036\036".charAt(step * 2),
                                            "\014\014\022\022\030\030\036\036".charAt(step * 2 + 1));
                                    drawTile(graphics, 6, x, y - offsetY, 20);
                                    break;
                                }
                            case 4:
                                {
                                    int step = 0;
                                    if (frame >= 2) {
                                        step = 4 - frame;
                                    }
                                    int frameX = step * (getImageWidth(38) / 3);
                                    graphics.clipRect(Math.max(x, progressX), y, getImageWidth(38) / 3, getImageHeight(38));
                                    drawTile(graphics, 38, x - frameX, y, 20);
                                    break;
                                }
                            case 5:
                                {
                                    int step = frame;
                                    if (frame >= 3) {
                                        step = 6 - frame;
                                    }
                                    char offsetY = "\000\000\000\014\000\036\000\066".charAt(step * 2 + 1);
                                    char width = "\014\014\022\022\030\030\036\036".charAt(step * 2);
                                    char height = "\014\014\022\022\030\030\036\036"
                                            .charAt(step * 2 + 1);
                                    graphics.clipRect(Math.max(x, progressX), y, width, height);
                                    drawTile(graphics, 6, x, y - offsetY, 20);
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                }
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // draws a face with eyes and pupils; when crying, drops fall from the pupils
    private static void drawCharacter(Graphics graphics, int x, int y, int face, int eyeState, int lookState, boolean crying) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int blink = nextRandom(80) == 0 ? 1 : 0;
        char faceImage = "\210\211\212\213\214\215\264\216\217\220\210\211\212\213\214\215\264\216\217\220".charAt(face);
        int faceX = x - (getImageWidth(faceImage) >> 1);
        int faceHeight = getImageHeight(faceImage);
        int faceY = y - (faceHeight >> 1);
        short eyeOffsetY = (short) "\000\000\000\014\000\030".charAt((eyeState << 1) + 1);
        short eyeWidth = (short) "\030\014\030\014\030\014".charAt(eyeState << 1);
        short eyeHeight = (short) "\030\014\030\014\030\014".charAt((eyeState << 1) + 1);
        int eyesX = x - (getImageWidth(152) >> 1);
        int eyesY = faceY + faceHeight - eyeHeight - eyeHeight / 5;
        short pupilOffsetY = (short) "\000\000\000\004\000\010\000\014\000\020".charAt((lookState << 1) + 1);
        short pupilWidth = (short) "\004\004\004\004\004\004\004\004\004\004".charAt(lookState << 1);
        short pupilHeight = (short) "\004\004\004\004\004\004\004\004\004\004".charAt((lookState << 1) + 1);
        int leftIndex = eyeState
                * ("\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006"
                .length() / eyeKindCount) + (lookState << 1);
        int leftX = eyesX
                + (short) "\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006"
                .charAt(leftIndex);
        int leftY = eyesY
                + (short) "\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006\004\004\002\004\006"
                .charAt(leftIndex + 1);
        int rightIndex = eyeState
                * ("\020\004\016\004\022\004\020\002\020\006\020\004\016\004\022\004\020\002\020\006\020\004\016\004\022\004\020\002\020\006"
                .length() / eyeKindCount) + (lookState << 1);
        int rightX = eyesX
                + (short) "\020\004\016\004\022\004\020\002\020\006\020\004\016\004\022\004\020\002\020\006\020\004\016\004\022\004\020\002\020\006"
                .charAt(rightIndex);
        int rightY = eyesY
                + (short) "\020\004\016\004\022\004\020\002\020\006\020\004\016\004\022\004\020\002\020\006\020\004\016\004\022\004\020\002\020\006"
                .charAt(rightIndex + 1);
        graphics.setClip(faceX, faceY, getImageWidth(faceImage), faceHeight);
        drawTile(graphics, faceImage, faceX, faceY, 20);
        if (blink == 0) {
            graphics.setClip(eyesX, eyesY, eyeWidth, eyeHeight);
            drawTile(graphics, crying ? 7 : 152, eyesX, eyesY - eyeOffsetY, 20);
            graphics.setClip(leftX, leftY, pupilWidth, pupilHeight);
            drawTile(graphics, 19, leftX, leftY - pupilOffsetY, 20);
            graphics.setClip(rightX, rightY, pupilWidth, pupilHeight);
            drawTile(graphics, 19, rightX, rightY - pupilOffsetY, 20);
        } else {
            graphics.setClip(eyesX, eyesY, getImageWidth(84), getImageHeight(84));
            drawTile(graphics, 84, eyesX, eyesY, 20);
        }
        if (crying) {
            for (int k = 0; k < 16; k += 4) {
                if (tearDrops[k + 3] < 0 && nextRandom(20) == 0) {
                    if (nextRandom(2) == 0) {
                        tearDrops[k] = leftX;
                        tearDrops[k + 1] = leftY + pupilHeight;
                        tearDrops[k + 2] = nextRandom(20) + 20;
                        tearDrops[k + 3] = 0;
                    } else {
                        tearDrops[k] = rightX;
                        tearDrops[k + 1] = rightY + pupilHeight;
                        tearDrops[k + 2] = nextRandom(20) + 20;
                        tearDrops[k + 3] = 0;
                    }
                }
                if (tearDrops[k + 3] >= 0) {
                    tearDrops[k + 1]++;
                    tearDrops[k + 3]++;
                    if (tearDrops[k + 3] >= tearDrops[k + 2]) {
                        tearDrops[k + 3] = -1;
                    } else {
                        int frame;
                        if ((frame = tearDrops[k + 3] / (tearDrops[k + 2] / 3)) > 2) {
                            frame = 2;
                        }
                        char dropHeight = "\004\000\006\004\010\012".charAt(frame << 1);
                        char dropOffsetY = "\004\000\006\004\010\012".charAt((frame << 1) + 1);
                        graphics.setClip(tearDrops[k], tearDrops[k + 1], getImageWidth(122), dropHeight);
                        drawTile(graphics, 122, tearDrops[k], tearDrops[k + 1] - dropOffsetY, 20);
                        graphics.setClip(tearDrops[k], tearDrops[k + 1], getImageWidth(122), dropHeight);
                        drawTile(graphics, 122, tearDrops[k], tearDrops[k + 1] - dropOffsetY, 20);
                    }
                }
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    public static void stopSound() {
        controlSound(-1, 1, 0);
        if (soundPlayer != null) {
            soundPlayer.close();
            soundPlayer = null;
        }
    }

    public static void playSound(int index, int soundMode) {
        controlSound(index, soundMode, 0);
    }
    public static void controlSound(int index, int mode, int loopFlags) {
        switch (mode) {
            case 0:
                if (!soundEnabled || index < 0 || index >= soundData.length) {
                    break;
                }
                try {
                    char spanId = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(index);
                    if (spanId == -1) {
                        currentSound = index;
                        return;
                    }
                    controlSound(-1, 1, 0);
                    looping = (loopFlags & 1) != 0;
                    InputStream stream = null;
                    if (soundData[index] == null) {
                        soundPlayer = Manager.createPlayer(soundLocators[index]);
                    } else {
                        stream = new ByteArrayInputStream((byte[]) soundData[index]);
                        soundPlayer = Manager.createPlayer(stream, soundMimeTypes[spanId]);
                    }
                    if (soundPlayer != null) {
                        soundPlayer.realize();
                        soundPlayer.prefetch();
                        volumeControl = (VolumeControl) ((Controllable) soundPlayer).getControl("VolumeControl");
                        if (volumeControl != null) {
                            volumeControl.setLevel(45);
                        }
                        if (looping) {
                            soundPlayer.setLoopCount(-1);
                        } else {
                            soundPlayer.setLoopCount(1);
                        }
                        soundPlayer.start();
                    }
                    if (stream != null) {
                        stream.close();
                    }
                    currentSound = index;
                } catch (Exception e) {
                }
                break;
            case 1:
                currentSound = -1;
            case 2:
                try {
                    if (soundPlayer != null) {
                        soundPlayer.stop();
                        soundPlayer.deallocate();
                        soundPlayer.close();
                        soundPlayer = null;
                    }
                    if (looping) {
                        pausedLoopSound = currentSound;
                    }
                    currentSound = -1;
                } catch (Exception e) {
                }
                break;
            case 3:
                if (!soundEnabled) {
                    controlSound(-1, 1, 0);
                } else if (pausedLoopSound != -1) {
                    if (looping) {
                        controlSound(pausedLoopSound, 0, 1);
                    }
                    pausedLoopSound = -1;
                }
                break;
        }
    }
	private static void loadSoundTable(int arg0, boolean arg1) {
		DataInputStream dis;
		try {
			dis = new DataInputStream(soundBankPath.getClass().getResourceAsStream(soundBankPath));
			int count = dis.readUnsignedByte();
			dis.readUnsignedShort();
			for (int i = 0; i < count; i++) {
				dis.readInt(); 
				int[] indices = new int[dis.readUnsignedByte()];
				int flag = dis.readUnsignedByte();
				int skipBytes = dis.readUnsignedByte();
				for (int j = 0; j < indices.length; j++) {
					indices[j] = dis.readUnsignedByte();
					dis.skip(skipBytes);
				}
				
				byte[] buffer = null;
				if (flag == 2) {
					// entry is given by name, not by data
					String name = dis.readUTF();
					for (int j = 0; j < indices.length; ++j) {
						soundLocators[indices[j]] = name;
					}
				} 
				else {
					int bufferSize = dis.readUnsignedShort(); 
          			buffer = new byte[bufferSize];
					readFully(dis, buffer, 0, bufferSize);
				}

				for (int j = 0; j < indices.length; ++j)
          			soundData[indices[j]] = buffer;
			}
			dis.close();
		} catch (Exception e) {
		} 
	}
  
    private static void drawColorBar(Graphics graphics, int x, int y, int size,
            int flag, int r1, int g1, int b1, int r2, int g2, int b2,
            boolean mode) {
        int steps = size;
        int stepR = 10000 * (r2 - r1) / steps;
        int stepG = 10000 * (g2 - g1) / steps;
        int stepB = 10000 * (b2 - b1) / steps;
        int curR = r1 * 10000;
        int curG = g1 * 10000;
        int curB = b1 * 10000;
        for (int i = 0; i < steps; ++i) {
            graphics.setColor(curR / 10000, curG / 10000, curB / 10000);
            graphics.drawLine(x + i, y, x + i, y + 7);
            curR += stepR;
            curG += stepG;
            curB += stepB;
        }
    }

	static void showSoftKeyBar(boolean arg0, int arg1, int arg2) {
		softKeysOn = true;
		softKeyBarMode = 2;
		softKeyBarColor = -1;
		updateClipSize();
	}

    private static int keyMask(int key) {
        int mask = 0;
        for (int i = 0; i < "".length(); ++i) {
            if ((char) key == "".charAt(i)) {
                return mask;
            }
        }
        switch (key) {
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                mask |= 1 << key - 48;
                break;
            case 42:
                mask |= 4096 >> 2;
                break;
            case 35:
                mask |= 8192 >> 2;
                break;
        }
        boolean isVendorKey = false;
        for (int i = 0; i < "\ufffa\ufff9123456789".length(); ++i) {
            if (key == (short) "\ufffa\ufff9123456789".charAt(i)) {
                mask |= 1 << "\026\027\001\016\003\014\020\015\007\017\011".charAt(i);
                isVendorKey = true;
            }
        }
        for (int i = 0; i < "".length(); ++i) {
            if (key == "".charAt(i)) {
                break;
            }
        }
        int gameAction = 0;
        if (instance != null) {
            try {
                gameAction = ((Canvas) instance).getGameAction(key);
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (!isVendorKey) {
            switch (gameAction) {
            default:
            	break;
            case 8: // FIRE
                mask |= 0x10000;
                break;
            case 1: // UP
                mask |= 0x4000;
                break;
            case 6: // DOWN
                mask |= 0x8000;
                break;
            case 5: // RIGHT
                mask |= 0x2000;
                break;
            case 2: // LEFT
                mask |= 0x1000;
                break;
            }
        }
        // drop soft-key bits whose slot has no bound action
        if ((mask & 4194304) != 0 && actionBindings[0] < 0) {
            mask = mask & ~4194304;
        }
        if ((mask & 8388608) != 0 && actionBindings[1] < 0) {
            mask = mask & ~8388608;
        }
        return mask;
    }
	
	static int takePressedKeys() {
		int pressedKeyBits = keysPressed;
		keysPressed = 0;
		return pressedKeyBits;
	}
	
	
	static int getHeldKeys() {
		return heldKeys;
	}
	
	
	static void setActions(int[] actions, int[] slots) {
        if (actionNames == null || actionNames.length != actions.length) {
            actionNames = new String[actions.length];
        }
        actionSlots = slots;
        for (int i = 0; i < actions.length; ++i) {
            actionNames[i] = labels[actions[i]];
        }
        System.arraycopy(slots, 0, actionSlots, 0, actionSlots.length);
    }
    
    static void clearActionBindings() {
        for (int i = 0; i < 2; ++i) {
            actionBindings[i] = -1;
        }
    }
    
    static void bindAction(int id) {
        actionBindings[actionSlots[id]] = id;
    }
    
    private static int getSoftKeyBarHeight() {
        if (!softKeysOn) {
            return 0;
        }
        return softKeyBarHeight;
    }
    
    static boolean isActionBound(int bindingSlot, int boundAction) {
        if (actionBindings[bindingSlot] == boundAction) {
            return true;
        }
        return false;
    }


    public static void loadResources(){
        try {
            loadingLogo = Image.createImage("/l.png");
            loadingPupils = Image.createImage("/l1.png");
            loadingClosedEyes = Image.createImage("/l2.png");
            loadingEyeWhites = Image.createImage("/l3.png");
            wideScreenImage = Image.createImage("/w.png");
        }catch (Exception e){

        }
		
		
		// load font
		try {
			Runtime.getRuntime().gc();
			InputStream is = "".getClass().getResourceAsStream("/f");
			DataInputStream dis = new DataInputStream(is);
			
			bitmapFontCount = dis.readByte() & 0xff;
			if (bitmapFontCount > 0) {
				fontGlyphData = new String[bitmapFontCount];
				fontCharRanges = new String[bitmapFontCount];
				charHeights = new int [bitmapFontCount];
				fontUppercase = new boolean[bitmapFontCount];
				fontImageIds = new int[bitmapFontCount];
			 
				for (int i = 0; i < bitmapFontCount; i++) {
					fontImageIds[i] = dis.readShort() & 0xffff;
					charHeights[i] = dis.readByte() & 0xff;
					fontUppercase[i] = (dis.readByte() & 0xff) != 0;
					fontGlyphData[i] = dis.readUTF();
					fontCharRanges[i] = dis.readUTF();
			 	}
			}
		
		// load system fonts: size, style and face flags, then a colour
			fontCount = dis.readByte() & 0xff;
			if (fontCount > 0) {
				fonts = new Font[fontCount];
				fontColors = new int[fontCount];
				for (int i = 0, i2 = 0, size = 0, style = 0, face = 0, bitmask = 0; i < fontCount; i++, size = style = face = bitmask = 0) {
					for (bitmask = dis.readByte(), i2 = 0; i2 < fontSizes.length; i2++) { 
						if ((bitmask & (1 << i2)) != 0) {
							size = fontSizes[i2];
							break;
					 	}
					}
					
					for (bitmask = dis.readByte(), i2 = 0; i2 < fontStyles.length; i2++) {
						if ((bitmask & (1 << i2)) != 0) {
							style |= fontStyles[i2];
						}
					}
					
					for (bitmask = dis.readByte(), i2 = 0; i2 < fontFaces.length; i2++) {
						if ((bitmask & (1 << i2)) != 0) {
							face = fontFaces[i2];
							break;
						}
					}

					fontColors[i] = dis.readInt();
					fonts[i] = Font.getFont(face, style, size);
				}
			}
		
			dis.close();
			Runtime.getRuntime().gc();
    	} catch (Exception ignored) {
    	}

    	loadSoundTable(1, true);
		loadRecordOffsets();
		loadImages(0, true);
		
		softKeyBarHeight = fontHeight(2);
		
        updateClipSize();

        markerFrameSize = getImageWidth(171);
        getImageWidth(171);
        markerNudge = getImageHeight(171) / 5;

        markerWidth = getImageWidth(171);
        getImageHeight(160);
        getImageWidth(160);
        bonusLift = getImageHeight(111) / 5;
        bonusFrameHeight = bonusLift >> 1;
        margin2 = getImageWidth(6);

        ageLimit = (getImageHeight(75) / 36 << 1) - 2;
        ageHalfCycle = ageLimit / 2;

        labelTextHeight = fontHeight(1);
        scoreDigitWidth = getImageWidth(20) / digitSheetColumns;
        scoreDigitHeight = getImageHeight(20) / 4;
	}

    private static void reportProgress(int percentDone) {
        if (progress < 0 && percentDone >= 0) {
            loadStartTime = System.currentTimeMillis();
        }
        if (percentDone >= 0 && !paused) {
            progress = percentDone;
            long now = System.currentTimeMillis();
            // stretch loading to at least 5 seconds in total
            long pauseTime = (progress * 5000) / 100 - (now - loadStartTime);
            if (pauseTime > 0) {
                try {
                    Thread.sleep(pauseTime);
                } catch (Exception e) {
                }
            }
            if (now - lastLoadRepaint > 100) {
                ((Canvas) instance).repaint();
                ((Canvas) instance).serviceRepaints();
                lastLoadRepaint = now;
            }
        }
        if (percentDone < 0) {
            progress = 100;
            ((Canvas) instance).repaint();
            ((Canvas) instance).serviceRepaints();
            progress = percentDone;
            loadingLogo = null;
            loadingPupils = null;
            loadingClosedEyes = null;
            loadingEyeWhites = null;
        }
    }


    public static boolean saveRecord(String name, byte[] data, int offset, int size) {
        RecordStore rs = null;
        boolean saved = false;
		// delete record
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
		
        try {
        	
			// put "new record" into rs
			rs = RecordStore.openRecordStore(name, true);
			rs.addRecord(data, offset, size);
            // close rs
			rs.closeRecordStore();
			
			saved = true;
        } catch (Exception e) {
			saved = false;
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (Exception e2) {
			}
        }
		
		return saved;
    }

    public static boolean deleteRecord(String name) {
    	boolean deleted = false;
        
		try {
			RecordStore.deleteRecordStore(name);
			deleted = true;
		} catch (Exception e) {
		}
		
		return deleted;
    }

    public static byte[] loadRecord(String name) {
        RecordStore rs = null;
		byte[] data = null;

		try {
			rs = RecordStore.openRecordStore(name, false);
            // get record
			data = rs.getRecord(1);
            
			rs.closeRecordStore();
		} catch (Exception e) {
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (Exception e2) {
			}
		}
		return data;
    }

    private static boolean recordExists(String name) {
        RecordStore rs = null;
        try {
			rs = RecordStore.openRecordStore(name, false);
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

/**
 * Reads a fixed length of data, looping over several reads until the wanted length is filled or the stream ends.
 * @param stream   data input stream
 * @param buffer   buffer to store the data; its length must be at least the length to read
 * @param offset   data starting offset
 * @param length   the length of data to read
 * @return   the number of bytes actually read, or -1 if none
 */
    private static int readFully(InputStream stream, byte[] buffer, int offset, int length) {
        int readCount = 0;
        
        int total = 0;
        try {
			if (stream != null && buffer != null) {
		    	if (length <= buffer.length) {
					total  = 0;
					while (total  < length) {
		            	readCount = stream.read(buffer, offset + total, length - total);
		                if (readCount <= 0) {
		                    break;
		                }
		                total += readCount;
					}
				}
            }
        } catch (Exception e) {
        }

        return total > 0 ? total : -1;
    }
	
	
	
    static int nextRandom(int randomBound) {
        return (random.nextInt() & 0x7fffffff) % randomBound;
    }

    private static void loadImages(int arg0, boolean arg1) {
        InputStream is = imagePackPath.getClass().getResourceAsStream(imagePackPath);
        DataInputStream dis = new DataInputStream(is);
        int imgSize = 0;
        
        try {
        	byte[] imgData = new byte[0x2b3c];
            int rawSize = 0;

        	for (int i = 0; i < 184; i++) {
				dis.readInt();
            	rawSize = dis.readUnsignedShort();
            	if (rawSize != 0) {
					dis.readInt();
               	 imgSize = rawSize;
                readFully(dis, imgData, 0, rawSize);
				}
				
            	if (images[i] == null) {
                	loadImage(i, imgData, 0, imgSize);
                	reportProgress(i * 0x64 / 184);
            	}
       		 }
			
			dis.close();
        } catch (Exception e) {
            try {
                dis.close();
            } catch (Exception e2) {
            }
        }
        reportProgress(-1);
    }

    private static void loadRecordOffsets() {
        InputStream is = imagePackPath.getClass().getResourceAsStream("/p");
        int size = 0;
        paletteSwapData = new byte[0x566];
        readFully(is, paletteSwapData, 0, paletteSwapData.length);
        try {
            is.close();
        } catch (Exception e) {
        }

        short totalCount = paletteSwapData[0];
        short offset = 1;

        paletteRecordOffsets = new short[totalCount];

        // each record: one count byte followed by count entries of 6 bytes
        for (int i = 0; i < totalCount; ++i) {
            size = paletteSwapData[offset];
            paletteRecordOffsets[i] = offset;
            offset = (short) (offset + 1 + 6 * size);
        }
    }
	
	
	public static final int readIntBE(byte[] buffer, int offset, int length) {
        int value = 0;
		for (int shift = (length - 1) << 3, byteIndex = 0; byteIndex < length; byteIndex++)
    		value |= (buffer[offset + byteIndex] & 0xFF) << shift - (byteIndex << 3);
    	return value;
	}
	
	public static void writeIntBE(byte[] buffer, int value, int offset, int length) {
		for (int shift = (length - 1) << 3, byteIndex = 0; byteIndex < length; byteIndex++)
    		buffer[offset+byteIndex] = (byte)(value >> shift - (byteIndex << 3));
	}

	
	public static final long readLongBE(byte[] buffer, int offset, int length) {
        long value = 0L;
	        for (int shift = (length - 1) << 3, byteIndex = 0; byteIndex < length; byteIndex++)
    		value |= (buffer[offset+byteIndex] & 0xFFL) << shift - (byteIndex << 3);
        return value;
	}
	
	public static void writeLongBE(byte[] buffer, long value, int offset, int length) {
		for (int shift = (length - 1) << 3, byteIndex = 0; byteIndex < length; byteIndex++)
			buffer[offset+byteIndex] = (byte)(value >> shift - (byteIndex << 3) & 0xFFL);
	}
	

	public static char readCharLE(byte[] buffer, int offset) {
		return (char)((buffer[offset] & 0xFF) + (buffer[offset+1] << 8));
	}
	
	
	public static void writeCharLE(byte[] buffer, char ch, int offset) {
		buffer[offset] = (byte)ch;
	    buffer[offset+1] = (byte)(ch >> 8);
	}
	
	
	private static int crc32(byte[] buffer, int offset, int length) {
		if (crcTable == null) {
      		crcTable = new int[256];
			for (int n = 0; n <= (256-1); n++) {
				int c = n;
					for (int k = 8; k > 0; k--) {
						if ((c & 1) == 1)  {
							c = 0xedb88320 ^ (c >>> 1); 
						} else { 
							c = c >>> 1; 
						}
					}
				crcTable[n] = c;
			}
		}

		int crc = 0xFFFFFFFF;
		int byteIndex = offset;
		while (length-- != 0)
			crc = crcTable[(crc ^ buffer[byteIndex++]) & 0xFF] ^ (crc >>> 8);
		return crc ^ (0xFFFFFFFF);
	}
	
	static int bitCount(int value) {
		int onesCount = 0; 
		if (value < 0) { 
			onesCount++; 
			value &= 0x7FFFFFFF; 
		}
		while (value != 0) {
			onesCount++;
			value &= value - 1;
		}
		return onesCount;
    	}
	
	static int findBitFrom(long searchBits, int startBit) { // index of the lowest set bit of searchBits at or above startBit, or -1
        searchBits >>= startBit;
        int offset = 0;
        while (searchBits != 0) {
            if ((searchBits & 1) == 1) {
                return startBit + offset;
            }
            searchBits >>= 1;
            offset++;
        }
        return -1;
    }
	
    static int highestSetBit(long value) {
        if (value == 0) {
        	return -1;
        }
        value |= (value >> 1);
        value |= (value >> 2);
        value |= (value >> 4);
        value |= (value >> 8);
        value |= (value >> 16);
        value |= (value >> 32);
        return bitCountLong(value >> 1);
    }
	
    static int bitCountLong(long value) {
        value -= ((value >>> 1) & 0x5555555555555555L);
        value = (value & 0x3333333333333333L) + ((value >>> 2) & 0x3333333333333333L);
        value = (value + (value >>> 4)) & 0x0f0f0f0f0f0f0f0fL;
        value = (value * 0x0101010101010101L);
        return (int) (value >>> 56);
    }


    /**
    * Suspends the game when the canvas is hidden.
    */
    protected final void hideNotify() {
        Game.instance.pauseApp();
    }

    /**
    * Called when the canvas becomes visible again.
    */
    protected final void showNotify()
    {
        setFullScreenMode(true);
        controlSound(-1, 3, 0);
        if (musicPlaying) {
            controlSound(-1, 1, 0);
            controlSound(7, 0, 1);
        }
        // Reset counters.
        heldKeys = keysPressed = 0;
        paused = false;
        clearScreenPending = true;
    }


    /**
    * Loads the application texts into {@link #labels}: the common ones
    * first, if not loaded yet, then the set selected by the given index.
    */
    static void loadLanguageTexts(int languageIndex) {
        if (labels[0] == null) {
            loadStrings("/t", 0, 10);
        }
        loadStrings(new StringBuffer().append("/t-").append(labels["\u0005\u0006\u0007\b\t".charAt(languageIndex)]).toString(), 10, 166);
    }

    /**
    * Reads strings from a resource into {@link #labels}.
    * @param path where the strings file is located.
    * @param offset first index of {@link #labels} to fill.
    * @param size number of strings to read.
    */
    private static void loadStrings(String path, int offset, int size) {
        try {
            InputStream in = path.getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(in);
            for (int i = 0; i < size; i++) {
                labels[offset + i] = dis.readUTF();
            }
            dis.close();
        } catch (Exception e) {
            // Ignore.
        }
    }

    /**
    * Splits a text into lines and sets all the attributes to render it.
    * @param i  Index of the string to split.
    * @param width  Maximum width on the viewport the text shall obey.
    * @param height  Height of the viewport.
    * @param fid id of the font to be used.
    * @param withScrollBar  Whether to leave room for a scroll bar.
    * @return the usable line width.
    */
    static int wrapStringIndex(int i, int width, int height, int fid, boolean withScrollBar) {
        return wrapText(labels[i], 0, labels[i].length(), width, height, fid, withScrollBar);
    }

    /**
    * Splits a text into lines and sets all the attributes to render it.
    * @param text  String to split.
    * @param offset  Offset of <code>text</code> to start evaluating the text.
    * @param length  Length of the <code>text</code> substring to evaluate.
    * @param maxLineWidth  Maximum width on the viewport the text shall obey.
    * @param viewHeight  Height of the viewport.
    * @param fid  id of the font to be used.
    * @param withScrollBar  Whether to leave room for a scroll bar.
    * @return the usable line width.
    */
    private static int wrapText(String text, int offset, int length, final int maxLineWidth, final int viewHeight, final int fid,boolean withScrollBar)
    {
        // A leading '@' defines an extra line-break character.
        char altChar = 0;
        if (text.charAt(0) == '@') {
            altChar = text.charAt(1);
            offset+=2;
            length-=2;
        }
        // Decode the string and surf across it, detecting
        // where to break the text.

        // Reset rendering attributes.
        wrappedText = text;
        wrapRequestedWidth = maxLineWidth;
        areaHeight = viewHeight;
        fontId = fid;
        wrapLineHeight = fontHeight(fid);
        wrapVisibleLines = wrapLineCount = wrapTopLine = 0;

        // Number of full lines that fit the viewport.
        wrapVisibleLines = areaHeight / wrapLineHeight;
        // The width of the line, used for alignment.
        wrapLineWidth = wrapRequestedWidth;

        // The text will need to have a scroller on the right side.
        wrapHasScrollbar = withScrollBar;
        if (wrapHasScrollbar) {
            // Leave room for the scrollbar.
            wrapLineWidth -= 7;
        }

        int width = 0;
        int startOfLine = offset;
        int startOfWord = offset;
        int widthSinceStartOfWord = 0;
        int startOfLineBeforeWord = offset;

        int endOfLineBeforeWord = offset;

        final int endOfText = offset + length;
        for (int i = offset; i < endOfText; i++) {
            final char c = text.charAt(i);

            if (c != '\n' && c != altChar) {
                final int charWidth = charAdvance(c, fid);
                int widthSoFar = width + charWidth;

                if (c == ' ' || c == '\t')
                {
                    if (endOfLineBeforeWord < i - 1) {
                        startOfLineBeforeWord = i;
                    }
                    // Start a new word.
                    startOfWord = i + 1;
                    widthSinceStartOfWord = 0;
                    endOfLineBeforeWord = i;
                    width = widthSoFar;

                } else if (widthSoFar > wrapLineWidth) {
                    // The line is full: break it.
                    if (startOfWord > startOfLine) {
                        // Not the 1st word of the line: break before this
                        // word and move it to the next line.
                        wrapLineSpans[wrapLineCount++] = startOfLine << 16 | startOfLineBeforeWord - startOfLine;
                        startOfLine = startOfWord;
                        width = widthSinceStartOfWord + charWidth;
                    } else {
                        // The 1st word of the line is larger than what is available:
                        // put the chars before this one in this line.
                        wrapLineSpans[wrapLineCount++] = startOfLine << 16 | i - startOfLine;
                        widthSinceStartOfWord = width = charWidth;
                        startOfWord = i;
                        startOfLine = i;
                    }
                } else {
                    // Width does not exceed the limit: the entire line fits
                    width = widthSoFar;
                    widthSinceStartOfWord += charWidth;
                }
            } else {
                // Break line at '\n' or at the extra line-break character.
                wrapLineSpans[wrapLineCount++] = startOfLine << 16 | i - startOfLine;
                width = 0;
                startOfWord = startOfLine = i + 1;
                widthSinceStartOfWord = 0;
            }
        }

        if (width > 0) {
            wrapLineSpans[wrapLineCount++] = startOfLine << 16 | endOfText - startOfLine;
        }

        // Never show more lines than there are.
        if (wrapLineCount < wrapVisibleLines) {
            wrapVisibleLines = wrapLineCount;
        }

        return wrapLineWidth;
    }

    /**
    * Renders the wrapped text in the screen viewport.
    * @param g  Virtual graphics device where to render.
    * @param x  Top-left corner of the screen viewport text area.
    * @param y  Top-left corner of the screen viewport text area.
    * @param align  Text alignment (2 centered, 3 right aligned, else left).
    */
    private static void drawWrapped(final Graphics g, int x, int y, final int align) {
        if (wrapLineCount > 0) {
            // Render what's on screen.
            int lineY = y;
            int lineX = x;
            if (align == 2) {
                lineX += wrapLineWidth / 2;
            } else if (align == 3) {
                lineX += wrapLineWidth;
            }

            for (int i = wrapTopLine, end = wrapTopLine + wrapVisibleLines; i < end; i++) {
                int offset = (wrapLineSpans[i] >> 16) & 0xffff;
                final int len = wrapLineSpans[i] & 0xffff;
                if (len > 0) {
                    drawTextRun(g, wrappedText, offset, len, lineX, lineY, fontId, align);
                }
                lineY += wrapLineHeight;
            }

            // Paint the scroller only if there
            // are more full lines than the visible ones.
            if (wrapHasScrollbar && wrapVisibleLines < wrapLineCount) {
                // Draw arrows.
                g.setColor(scrollbarColor);
                final int scrollBarX = x + wrapLineWidth + 1;
                for (int i = 0; i < 5; i++) {
                    g.drawLine(
                        scrollBarX + (2 + 0) - (i / 2), y + 1 + i,
                        scrollBarX + (2 + 0) + (i / 2), y + 1 + i);
                    g.drawLine(
                        scrollBarX + (2 + 0) - (i / 2), y + (areaHeight - 1) - i,
                        scrollBarX + (2 + 0) + (i / 2), y + (areaHeight - 1) - i);
                }

                // Draw the bar.
                y += 5 + 2;
                final int scrollTrackHeight = areaHeight - 10 - 4;
                final int scrollThumbHeight = Math.min(wrapVisibleLines * scrollTrackHeight / wrapLineCount, areaHeight);
                g.fillRect(scrollBarX, y + (scrollTrackHeight - scrollThumbHeight) * wrapTopLine / (wrapLineCount - wrapVisibleLines), 5, scrollThumbHeight);
            }
        }
    }

    /**
    * @param linesCount indicates the line scroll direction, as well as the
    *          number of lines to scroll.
    */
    private static void scrollBy(int linesCount) {
        if (linesCount < 0) {
            wrapTopLine = Math.max(0, wrapTopLine + linesCount);
        } else {
            wrapTopLine = Math.min(wrapLineCount - wrapVisibleLines, wrapTopLine + linesCount);
        }
    }

    /**
    * Renders the number in the screen viewport.
    * @param g  Virtual graphics device where to render.
    * @param n  Number to render.
    * @param x  Top-left corner of the number to render.
    * @param y  Top-left corner of the number to render.
    * @param fid  id of the font to render with.
    * @return the width of the number in pixels.
    */
    private static int drawNumber(Graphics g, int n, int x, int y, int fid)
    {
        int width = 0;
        if (n < 0) {
            drawChar(g, '-', x, y, fid);
            width += charAdvance('-', fid);
            n = -n;
        }

        if (n > 9) {
            width += drawNumber(g, n / 10, x + width, y, fid);
        }
        char c = (char) ('0' + (n % 10));
        drawChar(g, c, x + width, y, fid);
        width += charAdvance(c, fid);
        return width;
    }

    /**
    * Computes the total width of the given number.
    * @param n  Number to check.
    * @param fid  id of the font to check, either default bitmap or a custom one.
    * @return the width of the formatted number in pixels.
    */
    private static int numberWidth(int n, final int fid)
    {
        int width = 0;
        if (n < 0) {
            width += charAdvance('-', fid);
            n = -n;
        }
        if (n > 9) {
            width += numberWidth(n / 10, fid);
        }
        width += charAdvance((char) ('0' + n % 10), fid);
        return width;
    }

    /**
    * Renders the text in the screen viewport.
    * @param g  Virtual graphics device where to render.
    * @param i  Index of the text to render.
    * @param x  Anchor point x coordinate.
    * @param y  Anchor point y coordinate.
    * @param fid  id of the font to render with.
    * @param align  Text alignment (2 centered, 3 right aligned, else left).
    */
    private static void drawStringIndex(
        final Graphics g, final int i, int x, final int y,final int fid, final int align)
    {
        final String str = labels[i];

        drawTextRun(g, str, 0, str.length(), x, y, fid, align);
    }


    /**
    * Renders the text in the screen viewport.
    * @param g  Virtual graphics device where to render.
    * @param s  String to render.
    * @param offset  Offset of <code>s</code> to start rendering the text.
    * @param length  Length of the <code>s</code> substring to render.
    * @param x  Anchor point x coordinate.
    * @param y  Anchor point y coordinate.
    * @param fontId  id of the font to render with.
    * @param align  Text alignment (2 centered, 3 right aligned, else left).
    */
    private static void drawTextRun(
        final Graphics g, final String s, int offset, int length,
        int x, final int y, final int fontId, final int align)
    {
        if (align == 2) {
            // Center text: has to calculate the width.
            x -= textWidthRange(s, offset, length, fontId) / 2;
        } else if (align == 3) {
            // Right aligned text: has to subtract the width.
            x -= textWidthRange(s, offset, length, fontId);
        }

        int px = 0;
        for (int i = offset, end = offset + length; i < end; i++) {
            px += drawChar(g, s.charAt(i), x + px, y, fontId);
        }
    }

    /**
    * Converts a fixed point number (10 fraction bits) to integer.
    * @param v  Number to convert.
    * @return the converted value, rounded towards zero.
    */
    private static int fixedToInt(int v) {
        return v >= 0 ? v >> 10 : -(-v >> 10);
    }

    /**
    * Multiplication between two fixed point numbers (10 fraction bits).
    * @param v1  First operand.
    * @param v2  Second operand.
    * @return the product.
    */
    private static int fixedMultiply(int v1, int v2) {
        return (int) ((long) v1 * v2 >> 10);
    }

    /**
    * Computes the sine of the angle.
    * @param angle  Angle in fixed point radians, within one full circle
    *               either way (6432 is 2 * PI).
    * @return the sine of the angle, in fixed point format.
    */
    private static int fixedSine(int angle)
    {
        int sign = 1;
        // Sine is odd: handle negative angles by inverting the sign.
        if (angle < 0) {
            angle = -angle;
            sign = -1;
        }

        // Get rid of angles > radians(90) (1608).
        int step = 1;
        if (angle > 1608 && angle <= 3216) {
            // Sine is symmetrical around radians(90) -
            // subtract from radians(180).
            angle = 3216 - angle;
        } else if (angle > 3216 && angle <= 4824) {
            // Mirrored at radians(180) - remove 180 and invert step.
            angle -= 3216;
            step = -1;
        } else if (angle > 4824) {
            // Subtract it from full circle.
            angle = 6432 - angle;
            step = -1;
        }

        // Odd polynomial approximation:
        //   x * (1 - 170/1024 * x^2 + 7/1024 * x^4)
        final int x2 = fixedMultiply(angle, angle);
        int poly = fixedMultiply(7, x2);
        poly -= 170;
        poly = fixedMultiply(poly, x2);
        poly += 1024;
        return sign * step * fixedMultiply(poly, angle);
    }

    /**
    * Checks whether the given character is defined in the bitmap font.
    * @param c  Character value to check.
    * @param fontId  id of the bitmap font to check.
    * @return the offset of the character in the glyph data, or
    *         <code>-1</code> if the character is not defined.
    */
    private static int findCharOffset(char c, int fontId) {
        if (fontUppercase[fontId] && c != '\u00df') {
            c = Character.toUpperCase(c);
        }

        final String hint = fontCharRanges[fontId];
        final int length = hint.length();
        int offset = 0;
        for (int i = 0; i < length; i += 2) {
            final char from = hint.charAt(i);
            final char to = hint.charAt(i + 1);
            if (c >= from && c <= to) {
                return (offset + c - from) * 3;
            }
            offset += to - from + 1;
        }
        return -1;
    }


    /**
    * Returns the height of a font.
    * @param fid  id of the font, either default bitmap or a custom one.
    * @return the height of the given font.
    */
    static int fontHeight(int fid) {
        if (fid < bitmapFontCount) {
            // Default bitmap font.
            return charHeights[fid];
        } else {
            // System font.
            return fonts[fid - bitmapFontCount].getHeight();
        }
    }

    /**
    * Returns the width of a character having a font.
    * @param c  Character to check the width.
    * @param fid  id of the font, either default bitmap or a custom one.
    * @return the width of the character.
    */
    private static int charAdvance(char c, int fid) {
        if (fid < bitmapFontCount) {
            // It's a default font: is the character to display special?
            int glyphOffset = findCharOffset(c, fid);
            if (glyphOffset >= 0) {
                // It's a special character: get the custom data.
                return fontGlyphData[fid].charAt(glyphOffset + 2);
            } else {
                // It's a standard character: get the width from the system.
                return defaultFont.charWidth(c);
            }
        } else {
            // It's a custom font: let the system calculate the character size.
            return fonts[fid - bitmapFontCount].charWidth(c);
        }
    }

    /**
    * Returns the width of the first <code>length</code> characters of an
    * array, measured with font 4; <code>offset</code> and <code>fid</code>
    * are not used.
    * @param chars  Character array to check the width.
    * @param offset  Not used.
    * @param length  Number of characters to check.
    * @param fid  Not used.
    * @return the width of the characters.
    */
    private static int charsWidth(
        final char[] chars, int offset, int length, final int fid)
    {
        int total = 0;
        for (int i = 0; i < length; i++) {
            total += charAdvance(chars[i], 4);
        }
        return total;
    }

    /**
    * Returns the width of a string having a font.
    * @param str  String to check the width.
    * @param fid  id of the font, either default bitmap or a custom one.
    * @return the width of the string.
    */
    static int textWidth(final String str, final int fid) {
        int total = 0;
        final int length = str.length();
        for (int i = 0; i < length; i++) {
            total += charAdvance(str.charAt(i), fid);
        }
        return total;
    }

    /**
    * Returns the width of a string having a font.
    * @param str  String to check the width.
    * @param offset  Offset of <code>str</code> to start checking.
    * @param length  Length of the <code>str</code> slice to check.
    * @param fid  id of the font, either default bitmap or a custom one.
    * @return the width of the string.
    */
    private static int textWidthRange(
        final String str, int offset, int length, final int fid)
    {
        int total = 0;
        for (int i = offset, l = offset + length; i < l; i++) {
            total += charAdvance(str.charAt(i), fid);
        }
        return total;
    }

    /**
    * Renders a single character.
    * @param g  Virtual graphics device where to render.
    * @param ch  Character to render.
    * @param x  Top left corner of the character to draw.
    * @param y  Top left corner of the character to draw.
    * @param fid  id of the font, either default bitmap or a custom one.
    * @return the width of the rendered character, in pixels.
    */
    private static int drawChar(
        Graphics g, char ch, int x, int y, final int fid)
    {
        final int width;
        if (fid < bitmapFontCount) {
            // It's a default font: is the character to display special?
            int glyphOffset = findCharOffset(ch, fid);
            if (glyphOffset >= 0) {
                // It's a special character: get the custom data.
                width = fontGlyphData[fid].charAt(glyphOffset + 2);
                int oldClipX = g.getClipX();
                int oldClipY = g.getClipY();
                int oldClipWidth = g.getClipWidth();
                int oldClipHeight = g.getClipHeight();
                g.clipRect(x, y, width, charHeights[fid]);
                drawTile(
                    g, fontImageIds[fid],
                    x - fontGlyphData[fid].charAt(glyphOffset),
                    y - fontGlyphData[fid].charAt(glyphOffset + 1),
                    Graphics.LEFT | Graphics.TOP);
                g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
            } else {
                // It's a standard character: just use the system.
                g.setFont(defaultFont);
                g.drawChar(ch, x, y, Graphics.LEFT | Graphics.TOP);
                width = defaultFont.charWidth(ch);
            }
        } else {
            // It's a custom font.
            final int systemFontIndex = fid - bitmapFontCount;
            final Font aFont = fonts[systemFontIndex];
            g.setFont(aFont);
            if (fontColors[systemFontIndex] >= 0) {
                g.setColor(fontColors[systemFontIndex]);
            }
            g.drawChar(ch, x, y, Graphics.LEFT | Graphics.TOP);
            width = aFont.charWidth(ch);
        }
        return width;
    }

    /**
    * Renders three characters of an array with font 4;
    * <code>length</code> and <code>fid</code> are not used.
    * @param g  Graphics to render on.
    * @param chars  Character array to render.
    * @param offset  Offset of the <code>chars</code> to render from.
    * @param length  Not used.
    * @param x  Top left corner where to start the rendering.
    * @param y  Top left corner where to start the rendering.
    * @param fid  Not used.
    * @return Total width of the rendered characters in pixels.
    */
    private static int drawCharsBlock(
        final Graphics g, final char[] chars, int offset, int length,
        int x, final int y,final int fid) {
        int total = 0;
        for (int i = offset, end = offset + 3; i < end; i++) {
            total += drawChar(g, chars[i], x + total, y, 4);
        }
        return total;
    }

    /**
    * Resets the state arrays and loads the puzzle worlds of resource "/mb".
    */
    static void loadPuzzleData() {

            particleData[0] = -1;

            for (int i = 0; i < 5; i++) {
                keyStates[i] = -1;
            }
            for (int i = 0; i < scoreLabelTimer.length; i++) {
                scoreLabelTimer[i] = -1;
            }

            final InputStream in = imagePackPath.getClass().getResourceAsStream("/mb");
            final DataInputStream dis = new DataInputStream(in);
            try
            {
                // The first two bytes are the number of puzzle worlds.
                puzzleWorlds = new String[worldCount = dis.readShort()];
                for (int i = 0; i < worldCount; i++)
                {
                    puzzleWorlds[i] = dis.readUTF();
                    if (puzzlesPerWorld == 0) {
                        puzzlesPerWorld = puzzleWorlds[i].length() / 50;
                    }
                }
                in.close();
            } catch (Exception e)
            {
                // Ignore.
            }
    }

    /**
    * Rebuilds the per-cell column data in {@link #cellFallInfo} from the
    * {@link #LAYER_CLEARED} mask of the 6 x 6 board.
    */
    static void computeFallDistances()
    {
            long clearMask = boardMasks[LAYER_CLEARED];
            maxFallDistance = 0;
            extraDropCount = 0;
            extraDropColumn = -1;

            for (int i = 0; i < cellFallInfo.length; i++) {
                cellFallInfo[i] = 0;
            }
            for (int i = 0; i < cellFallInfo.length; i++)
            {
                long bit = 1L << i;
                if ((clearMask & bit) != 0)
                {
                    int idx = indexOfPiece(bit, boardMasks);
                    clearedCellTimers[i] = -1;
                    cellTop[i] = idx;
                    blinkValues[i] = idx;
                    cellFallInfo[i] = -1;
                    if (i >= 6)
                    {
                        // Count the free cells above this one.
                        for (int j = i - 6; j >= 0; j -= 6)
                        {
                            if ((clearMask & (1L << j)) == 0) {
                                if (++cellFallInfo[j] > maxFallDistance) {
                                    maxFallDistance = cellFallInfo[j];
                                }
                            }
                        }
                    }
                }
            }
            for (int i = 0; i < cellFallInfo.length; i++)
            {
                if (cellFallInfo[i] < 0)
                {
                    // Occupied cell: store its rank from the bottom and the
                    // number of occupied cells in its column.
                    int clearedInColumn = 0, rank = 1;
                    for (int j = i % 6; j < i % 6 + cellFallInfo.length; j += 6)
                    {
                        if (cellFallInfo[j] < 0)
                        {
                            if (j > i) {
                                rank++;
                            }
                            clearedInColumn++;
                        }
                    }
                    cellFallInfo[i] = -(rank << 16 | clearedInColumn);
                    if (clearedInColumn > maxFallDistance) {
                        maxFallDistance = clearedInColumn;
                    }
                }
            }
            if ((clearMask & boardMasks[LAYER_BLOCK]) == 0 && blockTopLeftCell >= 0 && (cellFallInfo[blockTopLeftCell] != 0 || cellFallInfo[blockTopLeftCell + 1] != 0))
            {
                int leftCleared = 0, rightCleared = 0;
                for (int j = blockTopLeftCell + 6*2; j < cellFallInfo.length; j += 6)
                {
                    if (cellFallInfo[j] < 0) {
                        leftCleared++;
                    }
                    if (cellFallInfo[j + 1] < 0) {
                        rightCleared++;
                    }
                }
                if (leftCleared > rightCleared) {
                    extraDropColumn = blockTopLeftCell % 6 + 1;
                    extraDropCount = leftCleared - rightCleared;
                    dragOffset = rightCleared;
                } else if (rightCleared > leftCleared) {
                    extraDropColumn = blockTopLeftCell % 6;
                    extraDropCount = rightCleared - leftCleared;
                    dragOffset = leftCleared;
                } else {
                    extraDropColumn = -1;
                    extraDropCount = 0;
                    dragOffset = 0;
                }
                if (extraDropColumn >= 0)
                {
                    for (int col = extraDropColumn; col < cellFallInfo.length; col += 6)
                    {
                        int fallDistance, rank;
                        if (cellFallInfo[col] >= 0)
                        {
                            cellFallInfo[col] += extraDropCount;
                            fallDistance = cellFallInfo[col];
                        } else
                        {
                            rank = -cellFallInfo[col] >> 16;
                            cellFallInfo[col] = -(rank << 16 | (fallDistance = (-cellFallInfo[col] & 0xffff) + extraDropCount));
                        }
                        if (fallDistance > maxFallDistance) {
                            maxFallDistance = fallDistance;
                        }
                    }
                }
            }
            // Number of steps to cover the total, the step size
            // growing by one up to 14.
            int limit = maxFallDistance * cellFallInfo.length;
            int step = 0, fallSteps = 0;
            while (limit > step)
            {
                limit -= step;
                if (step < 14) {
                    step++;
                }
                fallSteps++;
            }
            fallStepCount = fallSteps;
            Game.animationStep = 0;

    }


    /**
    * Propagates the {@link #LAYER_LOCKED} cells over the board and merges the
    * result into the {@link #LAYER_CLEARED} and {@link #SLOT_TWENTY} masks.
    */
    static void addBlastsToClearMask()
    {
            shrinkingRingCells = 0;
            long pendingBlasts = 0, blastArea = 0;
            long lockedCells = boardMasks[LAYER_LOCKED];

            if (lockedCells == 0) {
                return;
            }

            for (int m = 0; m < matchGroupCount; m++) {
                pendingBlasts |= lockedCells & matchGroupMasks[m];
            }

            if (pendingBlasts == 0) {
                return;
            }

            long unexplodedLocks = lockedCells & ~pendingBlasts;
            long borderBlasts = pendingBlasts & 0xfe186187fL;
            long innerBlasts = pendingBlasts & ~0xfe186187fL;
            long cornerBlasts = borderBlasts & 0x840000021L;
            int m = findBitFrom(pendingBlasts, 0);

            while (m != -1)
            {
                long bit = 1L << m;
                if ((pendingBlasts & bit) != 0)
                {
                    if (cornerBlasts != 0)
                    {
                        if ((cornerBlasts & 1) != 0) {
                            blastArea |= 0xc2L;
                            pendingBlasts |= unexplodedLocks & 0xc2L;
                        }
                        if ((cornerBlasts & 1073741824L) != 0) {
                            blastArea |= 0x83000000L;
                            pendingBlasts |= unexplodedLocks & 0x83000000L;
                        }
                        if ((cornerBlasts & 32) != 0) {
                            blastArea |= 0xc10L;
                            pendingBlasts |= unexplodedLocks & 0xc10L;
                        }
                        if ((cornerBlasts & 34359738368L) != 0) {
                            blastArea |= 0x430000000L;
                            pendingBlasts |= unexplodedLocks & 0x430000000L;
                        }
                    }
                    if (borderBlasts != 0)
                    {
                        long t1 = borderBlasts & 30L, t2 = borderBlasts & 0x780000000L, t3 = borderBlasts & 0x1041040L, t4 = borderBlasts & 0x20820800L, ringPattern;
                        if (t1 != 0)
                        {
                            for (int h = 1; h < 5; h++)
                            {
                                if ((t1 & 1L << h) != 0)
                                {
                                    ringPattern = 453L << h - 1;
                                    blastArea |= ringPattern;
                                    pendingBlasts |= unexplodedLocks & ringPattern;
                                }
                            }
                        }
                        if (t2 != 0)
                        {
                            for (int v = 1; v < 5; v++)
                            {
                                if ((t2 & 1L << v + 30) != 0)
                                {
                                    ringPattern = 5486149632L << v - 1;
                                    blastArea |= ringPattern;
                                    pendingBlasts |= unexplodedLocks & ringPattern;
                                }
                            }
                        }
                        if (t3 != 0)
                        {
                            for (int blastCell = 6; blastCell < 25; blastCell += 6)
                            {
                                if ((t3 & 1L << blastCell) != 0)
                                {
                                    ringPattern = 12419L << blastCell - 6;
                                    blastArea |= ringPattern;
                                    pendingBlasts |= unexplodedLocks & ringPattern;
                                }
                            }
                        }
                        if (t4 != 0)
                        {
                            for (int blastCell = 11; blastCell < 30; blastCell += 6)
                            {
                                if ((t4 & 1L << blastCell) != 0)
                                {
                                    ringPattern = 197680L << blastCell - 11;
                                    blastArea |= ringPattern;
                                    pendingBlasts |= unexplodedLocks & ringPattern;
                                }
                            }
                        }
                    }
                    if (innerBlasts != 0)
                    {
                        for (int blastCell = findBitFrom(innerBlasts, 0); blastCell != -1; blastCell = findBitFrom(innerBlasts, blastCell + 1))
                        {
                            long ringPattern = 28999L << blastCell - 7;
                            blastArea |= ringPattern;
                            pendingBlasts |= unexplodedLocks & ringPattern;
                        }
                    }
                }
                pendingBlasts &= ~bit;
                if ((bit & unexplodedLocks) > 0) {
                    unexplodedLocks &= ~bit;
                }
                borderBlasts = pendingBlasts & 0xfe186187fL;
                innerBlasts = pendingBlasts & ~0xfe186187fL;
                cornerBlasts = borderBlasts & 0x840000021L;
                m = findBitFrom(pendingBlasts, 0);
            }
            if ((blastArea & boardMasks[LAYER_BLOCK]) != 0) {
                blastArea |= boardMasks[LAYER_BLOCK];
            }
            boardMasks[LAYER_CLEARED] |= blastArea & 68719476735L;
            shrinkingRingCells = lockedCells & boardMasks[LAYER_CLEARED];
            long t2 = 0;
            boardMasks[SLOT_TWENTY] = 0;

            for (int r = 0; r < 6; r++)
            {
                long t1 = 0;
                for (int c = 0; c < 6; c++)
                {
                    if ((blastArea & cellBit(r, c)) > 0) {
                        t1 += (1L << c);
                    }
                }
                if (t1 != 0)
                {
                    // Fill every bit below the highest one, then drop the
                    // row's own bits.
                    long t = t1 | t1 >> 1;
                    t |= t >> 2;
                    t |= t >> 4;
                    t |= t >> 8;
                    t |= t >> 16;
                    t |= t >> 32;
                    t &= ~t1 ^ 0xffffffffffffffc0L;
                    writeColumnBits(r, SLOT_TWENTY, t, boardMasks);
                }
            }

            if ((t2 = boardMasks[LAYER_BLOCK] & boardMasks[SLOT_TWENTY]) != 0)
            {
                for (int r = 0; r < 6; r++)
                {
                    long t1 = 0;
                    for (int c = 0; c < 6; c++)
                    {
                        if ((t2 & cellBit(r, c)) > 0) {
                            t1 += (1L << c);
                        }
                    }
                    if (t1 != 0)
                    {
                        long t = t1 | t1 >> 1;
                        t |= t >> 2;
                        t |= t >> 4;
                        t |= t >> 8;
                        t |= t >> 16;
                        t |= t >> 32;
                        t &= ~t1 ^ 0xffffffffffffffc0L;
                        writeColumnBits(r, SLOT_TWENTY, t, boardMasks);
                    }
                }
            }
    }

    /** Restarts the line-slide animation at the given step (of 5 per cell). */
    static void setShiftStep(int step) {
        slideTime = step;
    }

    /**
     * Draws a frame once loading is done: dialogs and the full-screen screens through
     * paintScreen, the intro screen, or the game screen.
     */
    private static void drawFrame(Graphics g) {
        if ((drawFlags & 1) != 0 || state != 1 && state != 3 && state != 12) {
            paintScreen(g);
            return;
        }
        if (state == 12) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawIntro(g, Game.pendingMode > 0);
            return;
        }
        drawSelection(g);
        drawTileTriples(g, footerLayouts[footerLayoutIndex]);
        // the grabbed line, and the 2x2 block's paired line, are drawn shifted while they slide
        int slideRow = -1, slideColumn = -1, pair = 0;
        int shift = Game.slideDirection > 0 ? slideTime * 36 / 5 : -slideTime * 36 / 5;
        if (Game.state == 9 && slideTime > 0) {
            if (activeRow > -1) {
                slideRow = activeRow;
                pair = pairedRowOffset(activeRow, boardMasks);
            } else {
                slideColumn = activeColumn;
                pair = pairedColumnOffset(activeColumn, boardMasks);
            }
        }
        for (int cell = 0; cell < 36; cell++) {
            int row = cell / 6, column = cell % 6;
            int x = boardX + column * 36, y = boardY + row * 36;
            updateCellWobble(cell, Game.state == 12);
            if (Game.state == 11 && cellFallInfo[cell] > 0) {
                y += Math.min(Game.fallPixels, cellFallInfo[cell] * 36);
            } else if (Game.state == 11 && cellFallInfo[cell] < 0) {
                int count = -cellFallInfo[cell] & 0xffff, rank = -cellFallInfo[cell] >> 16;
                // a new piece comes down from above the board into the top rows of its column
                y = boardY + (count - rank) * 36 - count * 36 + Math.min(Game.fallPixels, count * 36);
            }
            int dx = 0, dy = 0;
            if (slideRow >= 0 && (row == slideRow || pair != 0 && row == slideRow + pair)) {
                dx = shift;
            } else if (slideColumn >= 0 && (column == slideColumn || pair != 0 && column == slideColumn + pair)) {
                dy = shift;
            }
            boolean large = (boardMasks[LAYER_BLOCK] & 1L << cell) != 0;
            if (large && cell != blockTopLeftCell) {
                continue;
            }
            drawCell(g, cell, x + dx, y + dy, -1, large);
            if (dx != 0 || dy != 0) {
                int wrap = large ? 0 : boardSize;
                drawCell(g, cell, x + dx - (dx > 0 ? wrap : dx < 0 ? -wrap : 0), y + dy - (dy > 0 ? wrap : dy < 0 ? -wrap : 0), -1, large);
            }
            drawMarkers(g, cell, x + dx, y + dy);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (Game.state == 11) {
            // outlines of the groups found by the player's move
            g.setColor(0xFFFFFF);
            for (int m = 0; m < 12; m++) {
                if ((outlinedGroups & 1 << m) != 0) {
                    for (int i = 0; i + 3 < groupOutlineLengths[m]; i += 2) {
                        g.drawLine(groupOutlines[m][i], groupOutlines[m][i + 1], groupOutlines[m][i + 2], groupOutlines[m][i + 3]);
                    }
                }
            }
        }
        drawMarkedCircles(g);
        drawGroupEffects(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        // score labels rise and fade out after 30 frames
        for (int i = 0; i < scoreLabelTimer.length; i++) {
            if (scoreLabelTimer[i] >= 0 && scoreLabelX[i] >= 0) {
                int value = scoreLabelValue[i], y = scoreLabelY[i] - scoreLabelTimer[i];
                if (value >= 0) {
                    drawStyledNumber(g, value, scoreLabelX[i], y, 2, 0);
                } else {
                    drawStringIndex(g, value == -1000 ? 146 : value == -2000 ? 147 : 148, scoreLabelX[i] + scoreLabelWidth[i] / 2, y, 2, 2);
                    if (value > -1000) {
                        drawStyledNumber(g, -value, scoreLabelX[i] + scoreLabelWidth[i] / 2 + textWidth(labels[148], 2) / 2 + 2, y, 2, 0);
                    }
                }
                if (++scoreLabelTimer[i] > 30) {
                    scoreLabelTimer[i] = -1;
                }
            }
        }
        // the HUD: score, level or puzzle, and the progress bar
        int hudY = boardY + boardSize + 4;
        drawStringIndex(g, 22, boardX, hudY, 2, 0);
        drawStyledNumber(g, Game.currentScore, boardX + textWidth(labels[22], 2) + 4, hudY, 2, 0);
        int levelLabel = Game.gameMode == 2 ? 24 : 23;
        int levelNo = Game.gameMode == 2 ? Game.levelIndex * puzzlesPerWorld + (Game.selecting ? Game.selectedStage : Game.stage) + 1 : Game.levelIndex;
        drawStringIndex(g, levelLabel, boardX + boardSize - 28, hudY, 2, 3);
        drawStyledNumber(g, levelNo, boardX + boardSize - 24, hudY, 2, 0);
        if (Game.gameMode != 2 && Game.gameMode != 4 && barTarget > 0) {
            g.setColor(0x404040);
            g.fillRect(36, 266, 187, 8);
            g.setColor(0x30C030);
            g.fillRect(36, 266, barFill * 187 / barTarget, 8);
        }
        if (Game.selecting) {
            drawPuzzlePreview(g, centerX, boardY + 40, 14, Game.levelIndex, Game.selectedStage);
        } else if (Game.gameMode == 2) {
            // the goal of the puzzle in play, and the text about it once it is solved
            if (isPuzzleSolved(Game.levelIndex, Game.stage)) {
                drawWrapped(g, centerX - (wrapLineWidth >> 1), hudY + 18, 2);
            } else {
                drawPuzzlePreview(g, centerX, hudY + 14, 5, Game.levelIndex, Game.stage);
            }
        }
        drawDialog(g);
        if (state == 3) {
            paintScreen(g);
        }
    }
}
