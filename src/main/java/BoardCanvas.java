import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class BoardCanvas extends GameCanvas {
      static Graphics graphics;
      static BoardCanvas instance;
      static int screenWidth;
      static int screenHeight;
      private static int centerX;
      private static int centerY;
      private static int canvasHeight;
      private static int animTick2;
      private static boolean paused2 = false;
      private static boolean ready = false;
      private static int musicVolume = 0x01;
      private static int sfxVolume = 0x00;
      static boolean paused = false;
      private static boolean busy2 = false;
      private static String label = "";
      static Image[] images = new Image[0xB8];
      static String[] labels = new String[0xB0];
      private static int backgroundColor = 0xFFFFFF;
      private static String statusText;
      private static int cursorX2;
      private static int cursorY2;
      private static int margin;
      private static int scrollY;
      private static int areaHeight;
      private static int fontId;
      private static int keyRepeatCount;
      private static int[] gridCells = new int[0x80];
      private static boolean ready2;
      private static int stageIndex;
      private static int[] shifts = new int[] {0x08, 0x00, 0x10};
      private static int[] bitOffsets = new int[] {0x00, 0x01, 0x02, 0x04};
      private static int[] dirBits = new int[] {0x00, 0x20, 0x40};
      private static Font defaultFont = Font.getDefaultFont();
      private static Font[] fonts;
      private static String[] labels2;
      private static String[] hints;
      private static int[] values;
      private static int[] charHeights;
      private static int[] fontColors;
      private static boolean[] enabled;
      private static int bitmapFontCount;
      private static int fontCount;
      private static int cellCount = "".length();
      private static int cols = cellCount - 1;
      static final char anchorCell = (char) (cellCount - 1);
      static final int SLOT_ZERO;
      static final int SLOT_ONE;
      static final int SLOT_TWO;
      private static int slotThree;
      private static int slotFour;
      private static int slotFive;
      private static int slotSix;
      private static int slotSeven;
      private static int slotEight;
      private static int slotNine;
      private static int slotTen;
      static final int bankF;
      private static int slotTwelve;
      static final int SLOT_THIRTEEN;
      static final int SLOT_FOURTEEN;
      static final int SLOT_FIFTEEN;
      static final int SLOT_SIXTEEN;
      static final int SLOT_SEVENTEEN;
      static final int SLOT_EIGHTEEN;
      static final int SLOT_NINETEEN;
      static final int SLOT_TWENTY;
      static final int SLOT_TWENTY_ONE;
      private static int slotTwentyTwo;
      private static int slotTwentyThree;
      private static int slotTwentyFour;
      private static int slotTwentyFive;
      private static int slotTwentySix;
      // numbers the slots one after another from cellCount and keeps how many there are
      private static int slotCount = (slotTwentySix = (slotTwentyFive = (slotTwentyFour = (slotTwentyThree = (slotTwentyTwo
            = (SLOT_TWENTY_ONE = (SLOT_TWENTY = (SLOT_NINETEEN = (SLOT_EIGHTEEN = (SLOT_SEVENTEEN = (SLOT_SIXTEEN
            = (SLOT_FIFTEEN = (SLOT_FOURTEEN = (SLOT_THIRTEEN = (slotTwelve = (bankF = (slotTen = (slotNine
            = (slotEight = (slotSeven = (slotSix = (slotFive = (slotFour = (slotThree = (SLOT_TWO = (SLOT_ONE
            = (SLOT_ZERO = cellCount)
            + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1)
            + 1) + 1) + 1) + 1) + 1 - cellCount;
      static final int BUFFER_SIZE = cellCount + slotCount;
      private static int cellOffset = cols * 3 << 1;
      private static int[] keyStates = new int[5];
      static final short[] cellChars = new short[0x190];
      static final int[] cellIndexes = new int[0x24];
      static final int[] cellCounts = new int[0x24];
      static final int[] counts = new int[4];
      private static int freeMask = (1 << cellCount) - 1;
      static final long[] boardMasks = new long[BUFFER_SIZE];
      static final long[] bitsB = new long[BUFFER_SIZE];
      private static long[] bitSetB = new long[BUFFER_SIZE];
      static final long[] longBuffer4 = new long[BUFFER_SIZE];
      static final int[] ages = new int[0x24];
      static final long[] colMasks = new long[0x0D];
      static final int[] indices = new int[0x0D];
      static final int[] counters = new int[0x0D];
      static final boolean[] boolTable13 = new boolean[0x0D];
      private static int[] intTable10 = new int[0x0A];
      private static int[] effectX = new int[0x1E];
      private static int[] effectY = new int[0x1E];
      private static int[] effectDelay = new int[0x1E];
      private static int[] effectLife = new int[0x1E];
      private static int[] effectValue = new int[0x1E];
      private static boolean[] effectFaded = new boolean[0x1E];
      private static int[] effectState = new int[0x1E];
      static final int[] buffer = new int[0x0C];
      static final int[] counters2 = new int[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
      private static int[] cellLeft = new int[0x24];
      private static int[] cellTop = new int[0x24];
      private static int[] blinkTimers = new int[0x24];
      private static int[] blinkValues = new int[0x24];
      private static int[] cellStack = new int[0x24];
      private static int[] cellType = new int[0x24];
      static final int[] cellFlags = new int[0x24];
      private static int[] cellState = new int[0x24];
      private static int[] labelY = new int[0x24];
      static int frameCount2 = 0;
      static int bonusLimit = 0;
      static boolean active = true;
      static int selectedIndex = -1;
      static int chainLevel = 0;
      static boolean exitRequested = false;
      static int nextState = -1;
      static boolean dragging = false;
      static int dragFrom = -1;
      static int dragCount = -1;
      private static int dragOffset = -1;
      static boolean soundPlaying = false;
      static boolean hasSeven = false;
      static boolean hasEight = false;
      static boolean fullscreen = false;
      static boolean debugMode = false;
      static long bitMask = 0L;
      static boolean confirmed = false;
      static boolean cancelled = false;
      static int mode2 = 0x02;
      static boolean animating = false;
      static long elapsedTime = 0L;
      private static long goalSelected = 0L;
      static int lineCount2;
      private static int highScore;
      static int bandRow;
      static int columnA;
      static int rowB = -1;
      static int columnB = -1;
      static int offsetRow;
      static int horizontalMove;
      static int jumpCount;
      static int shotCount;
      private static int maxCount;
      static int hitCount;
      static int comboIndex = -1;
      static int focusCol = -1;
      static int pickedIndex = -1;
      static int comboLevel = 0x01;
      static int firstId = -1;
      static int lastIndex = -1;
      static long goalBits = 0L;
      static int frameCounter;
      static int bobTick;
      static int timerSeconds;
      static int spareRow;
      static boolean hidden;
      static boolean musicOn;
      static int fadeLevel = 0;
      static int fadeTarget;
      static int dropCounter = 0;
      static int dropLimit;
      static int pathLength = 0;
      static int cursorX;
      static int cursorY;
      static int creditsScroll;
      static int helpPage;
      static boolean firstDraw = true;
      private static int frameTick;
      static int cameraX = -1;
      static int cameraY = 0x03;
      static int cameraTargetX = -1;
      static int cameraTargetY = -1;
      static int cameraShift = 0;
      static int bonusLevel = 0;
      static long timeStamp;
      private static boolean isTouchDevice = false;
      static boolean finished = false;
      private static int menuDepth = 0;
      private static long animMask = 0L;
      private static String[] itemNames;
      static int count;
      static int exitIndex;
      static int hpCurrent = 0;
      static int hpMax = 0;
      static int ammoCurrent = 0;
      static int ammoMax = 0;
      private static int pendingAction = -1;
      private static int drawFlags;
      static boolean introShown = false;
      private static int leftPlayerScore;
      private static int mode;
      private static boolean leftPressed = false;
      private static boolean rightPressed = false;
      static final boolean[] flagTable = new boolean["hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length()];
      private static int[] charOrder = new int["hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length()];
      private static int charIndex = 0x00;
      private static String[] lines = new String[0x20];
      private static int lineCount;
      private static int logScrollOffset;
      private static int logCursor;
      private static boolean busy = false;
      static int state = 0x01;
      static int lastState = -1;
      static final int[] emptyIntsA = new int[] {};
      static final int[] emptyIntsB = new int[] {};
      static int lastIndex2 = 0x00;
      static int prevIndex = 0x00;
      private static int hoverIndex = -1;
      private static int colorIndex = 0x00;
      private static int colorValue = 0x00;
      private static int equippedItem;
      private static int columnCount = 0x03;
      private static short[] itemIds = new short[0x14];
      private static short[] itemCounts = new short[0x14];
      private static int activeSlot = -1;
      private static int frameCount = 0x00;
      private static String lastSaveName = null;
      private static int[] intTable16 = new int[0x10];
      private static int charCursorX = 0x00;
      private static int depth;
      private static int textWidth;
      private static boolean hasVoice = false;
      private static int spacing = 0x0A;
      private static int cursorX3 = 0x00;
      private static int cursorY3 = 0x00;
      private static int charTableLen = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".length();
      static int margin2;
      private static int bobOffset = 0x00;
      static int boardX = 0x00;
      static int boardY = 0x00;
      private static int hudY = 0x00;
      private static int panelY = 0x6C;
      static int boardSize = 0xD8;
      private static int[] emptyIntsC = new int[] {};
      private static int[] emptyIntsD = new int[] {};
      private static int[] emptyIntsE = new int[] {};
      private static int[][] bitCounts = new int[0x0C][0x40];
      static final int[] animFrames = new int[0x28];
      static final int[] animFrameIds = new int[0x28];
      static final String[] captions = new String[] {"", "", "",
            ""};
      private static String[] captionsB = new String[] {"", "", "",
            ""};
      static int animStep = 0;
      private static int[] bufQ = new int[0x20];
      private static int[] bufR = new int[0x20];
      private static int[] bufS = new int[0x20];
      private static int[] bufT = new int[0x20];
      static boolean bufferReady;
      static int bonusPoints = 0;
      static int bonusCount = 0;
      static int choiceResult;
      static int choiceHover = 0x00;
      private static int dropTimer = 0x00;
      private static int arrowFrame = 0x07;
      private static int shakeX = 0x400 * canvasHeight;
      private static int bounceY = 0x00;
      private static int bounceDecel = -0x2000;
      private static int bounceVel = 0x1C00;
      private static int bounceLimit = 0x6000;
      private static int slideTime = 0x00;
      private static boolean bounceActive = false;
      static int bulletCount = 0x00;
      static int enemyCount = 0x00;
      private static int barWidth = 0x00;
      private static int barHeight = 0x00;
      private static int barOffset = 0x00;
      private static int barDivisor = 0x0B;
      private static int[] edgeX1 = new int[0x80];
      private static int[] edgeX2 = new int[0x80];
      private static int[] orbitAngles = new int[0x20];
      static final int[] cellOffsets = new int[0x24];
      private static int cellMove = 0x00;
      private static int[] bufX = new int[0x10];
      static int pendingIndex = -1;
      private static Image iconLeft = null;
      private static Image iconMid = null;
      private static Image iconRight = null;
      private static Image frameImage = null;
      private static Image splashImage = null;
      static boolean animating2 = false;
      static int animTick = 0;
      static boolean gameOver = false;
      private static int logoX;
      private static int logoY;
      private static int menuX;
      private static int hintHeight;
      private static int hintOffset;
      private static int footerY = boardY + boardSize + 35;
      private static int ageLimit;
      private static int bannerY;
      private static int bannerFrame = 0;
      private static Graphics backBuffer;
      static boolean complete;
      private static boolean confirmDialog = false;
      private static boolean cancelDialog = false;
      private static boolean soundEnabled = true;
      private static Player bgmPlayer = null;
      private static String[] menuLabels = new String[25];
      private static Object[] menuPayloads = new Object[25];
      private static String lastMessage = "";
      private static final String[] helpLines = new String[] {"", "", "", "", ""};
      private static boolean looping;
      private static int currentSound = 0xFFFFFFFF;
      private static int activePlayerId = 0xFFFFFFFF;
      private static VolumeControl volumeControl;
      private static int hitCount2 = 0x00;
      private static int keysPressed = 0x00;
      private static boolean dead = false;
      private static int respawnTimer = 0x00;
      private static String[] actionNames;
      private static int[] actionSlots;
      private static int[] actionBindings = new int[2];
      private static int sceneIndex;
      static int progress;
      private static long animSeed;
      private static long flowSeed;
      private static Random random;
      private static byte[] byteBufferA;
      private static short[] recordOffsets;
      private static int[] crcTable;
      private static byte[] byteBufferB;

      static
      {
            int[] pair = {2, 4};
            progress = -1;
            animSeed = 0L;
            random = new Random();
      }

      private static void drawTile(Graphics g, int tx, int cx, int cy, int md)

      {
            int tileTransform = 0x0;
            int tw = 0;
            int th = 0;

            int colIdx = 0 ^ "".charAt(tx);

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

            if (images[tx] != null)
            {
                  tw = images[tx].getWidth();
                  th = images[tx].getHeight();
                  g.drawRegion(images[tx], 0, 0, tw, th,
                        tileTransform,
                        cx, cy, md);
            }
      }

      private static void drawImageIfPresent(Graphics g, Image img, int x, int y, int md)
      {
            if (img != null)
            {
			g.drawImage(img, x, y, md);
            }
      }


}
