import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class BoardCanvas extends GameCanvas {
    static Graphics screenGraphics;
    private static String[] messages;
    private static String[] labels;
    static final int baseOffset;
    static final int baseLimit;

    /** Draw flag bitmask; bit 0 selects the alternate tile in mode 5. */
    private static int drawFlags;
    private static int mode;
    private static int columnCount    = 3;

   private static short[] itemIds = new short[20];

    private static int selectedColumn = 0;
    private static int shopScrollY = 0;
    static int boardX = 0;
    static int boardY = 0;
    private static int hudY = 0;

    static final int[] animFrames  = new int[40];
    static final int[] animFrameIds  = new int[40];
    private static int[] markerSlots = new int[32];
    private static int[] ownerSlots = new int[32];
    private static int[] linkSlots = new int[32];
    private static int[] targetSlots = new int[32];

     /** Interleaved pairs of fixed-point sine values filled in {@link #resetState2}. */
     private static int[] orbitAngles = new int[32];

    static final int[] cellOffsets = new int[36];
    private static int[] flagSlots = new int[16];

    private static void drawSprite(Graphics g, int originX, int originY, int itemIndex) {
        int renderFlipX = ((drawFlags & 1) != 0 && mode == 5) ? 1 : 0;
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        int tileW, height, pairX, pairY, ax, ay;
        int shadowOffset;

        {
            g.setClip(originX, originY, BoardCanvas.getImageWidth("".charAt(itemIndex)), BoardCanvas.getImageHeight("".charAt(itemIndex)));
            BoardCanvas.drawTile(g, "".charAt(itemIndex), originX, originY, 20);
        }

        // Frame drawn on top of the base image, clipped to its own cell.
        int spriteTypeIdx = (short) "".charAt(itemIndex << 1);
        int frame1       = (short) "".charAt((spriteTypeIdx << 1) + 1);

        tileW = (short) "".charAt(spriteTypeIdx << 1);
        height = (short) "".charAt((spriteTypeIdx << 1) + 1);
        ax = originX + (short) "".charAt(itemIndex << 1);
        ay = originY + (short) "".charAt((itemIndex << 1) + 1);
        g.setClip(ax, ay, tileW, height);
        drawTile(g, (renderFlipX != 0 ? 7 : 152), ax, ay - frame1, 20);

        // Marker cell positioned relative to the frame, chosen by the item's id.
        int item         = (short) "".charAt((itemIndex << 1) + 1);
        shadowOffset = (short) "".charAt((item << 1) + 1);
        tileW  = (short) "".charAt(item << 1);
        height   = (short) "".charAt((item << 1) + 1);

        int icons = spriteTypeIdx * ("".length() / columnCount) + (itemIds[itemIndex] << 1);
        pairX  = ax + (short) "".charAt(icons);
        pairY  = ay + (short) "".charAt(icons + 1);
        g.setClip(pairX, pairY, tileW, height);
        drawTile(g,  19, pairX, pairY - shadowOffset, 20);

         pairX = ax + (short) "".charAt(icons);
         pairY = ay + (short) "".charAt(icons + 1);
        g.setClip(pairX, pairY, tileW, height);
        drawTile(g,  19, pairX, pairY - shadowOffset, 20);

        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);

    }
    static void resetState2() {
        selectedColumn = 0;
        shopScrollY = 0;
        hudY    = 7;
        boardX    = 12;
        boardY    = 27;

        for (int i = 0; i < 30; ++i)markerSlots[i] = -1;
        for (int i = 0; i < 30; ++i)ownerSlots[i] = -1;
        for (int i = 0; i < 30; ++i)linkSlots[i] = -1;
        for (int i = 0; i < 30; ++i) targetSlots[i] = -1;

        for (int i = 0; i < 40; ++i) animFrames[i] = -1;
        for (int i = 0; i < 32; ++i) animFrameIds[i] = -1;
        for (int i = 0; i < 16; ++i) flagSlots[i] = -1;

        // Quarter turn in fixed point; each pair holds sine values of the complementary angles.
        int quarterTurn = 1608, angle = 0;
        int step = 402, i = 0;
        while (i < orbitAngles.length) {
            orbitAngles[i]     = fixedSine(quarterTurn - angle);
            orbitAngles[i + 1] = fixedSine(angle);
            angle += step;
            i += 2;
        }

        for (int ii = 0; ii < 36; ++ii) cellOffsets[ii] = 0;
    }
}
