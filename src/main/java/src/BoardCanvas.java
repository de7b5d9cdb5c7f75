import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The application's main screen, a full screen game canvas.
 */
public final class BoardCanvas extends GameCanvas {

    /** Our singleton instance. */
    static BoardCanvas instance;
    /** The main graphics surface. */
    static Graphics graphics;

    /** The screen width. */
    static int screenWidth;
    /** The screen height. */
    static int screenHeight;

    /** Whether the game is paused. */
    static boolean paused = false;

    /** Set when the canvas has just been shown again. */
    private static boolean busy2 = false;

    /** Path of a resource; its class is also used to reach <code>getResourceAsStream()</code>. */
    private static String label = "/i";
    /** The application texts. */
    static String[] labels = new String[176];

    /** Color of the text scroll indicator. */
    private static int backgroundColor = 0xffffff;
    private static String statusText;
    private static int cursorX2;
    private static int cursorY2;
    private static int margin;
    private static int scrollY;
    private static int areaHeight;
    private static int fontId;
    private static int keyRepeatCount;
    private static int[] gridCells = new int[128];
    private static boolean ready2;
    private static int stageIndex;

    /** The default system font. */
    private static Font defaultFont = Font.getDefaultFont();

    /** System fonts, selected by the font ids from {@link #bitmapFontCount} on. */
    private static Font[] fonts;
    /** Glyph data of the bitmap fonts: x, y and width of each character. */
    private static String[] labels2;
    /** Character ranges covered by each bitmap font. */
    private static String[] hints;
    /** Image of each bitmap font. */
    private static int[] values;
    /** Heights of the bitmap fonts. */
    private static int[] charHeights;
    /** Colors of the system fonts; a negative value keeps the current color. */
    private static int[] fontColors;
    /** Whether a bitmap font holds upper case characters only. */
    private static boolean[] enabled;

    /** Number of bitmap fonts; higher font ids select system fonts. */
    private static int bitmapFontCount;

    // Indexes into boardMasks.
    static final int BULB;
    static final int OBS;
    static final int AUX;
    static final int SPARE;
    static final int TARGET;
    static final int LIT;

    private static int[] keyStates = new int[5];

    static final short[] cellChars = new short[20 * 20];

    static final long[] boardMasks = new long[MASK_COUNT];
    static final long[] colMasks = new long[13];

    private static int[] effectState = new int[30];
    private static int[] cellLeft = new int[6 * 6];
    private static int[] cellTop = new int[6 * 6];
    private static int[] blinkValues = new int[6 * 6];
    static final int[] cellFlags = new int[6 * 6];

    static int selectedIndex = -1;
    static int dragFrom = -1, dragCount = -1;
    private static int dragOffset = -1;
    static int lineCount2;
    private static int maxCount;
    static int hitCount;
    static long randomSeed;

    private static String[] itemNames;

    static int count, exitIndex;

    /** When set, showing the canvas again also issues the extra sound controls. */
    static boolean introShown = false;

    private static int[][] bitCounts = new int[12][64];

    private static int hitCount2 = 0;

    private static int keysPressed = 0;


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
        if (introShown) {
            controlSound(-1, 1, 0);
            controlSound(7, 0, 1);
        }
        // Reset counters.
        hitCount2 = keysPressed = 0;
        paused = false;
        busy2 = true;
    }


    /**
    * Loads the application texts into {@link #labels}: the common ones
    * first, if not loaded yet, then the set selected by the given index.
    */
    static void loadTitle(int i) {
        if (labels[0] == null) {
            loadStrings("/t", 0, 10);
        }
        loadStrings(new StringBuffer().append("/t-").append(labels["\u0005\u0006\u0007\b\t".charAt(i)]).toString(), 10, 166);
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
    * @param b  Whether to leave room for a scroll bar.
    * @return the usable line width.
    */
    static int wrapStringIndex(int i, int width, int height, int fid, boolean b) {
        return wrapText(labels[i], 0, labels[i].length(), width, height, fid, b);
    }

    /**
    * Splits a text into lines and sets all the attributes to render it.
    * @param text  String to split.
    * @param offset  Offset of <code>text</code> to start evaluating the text.
    * @param length  Length of the <code>text</code> substring to evaluate.
    * @param rw  Maximum width on the viewport the text shall obey.
    * @param screenHeight  Height of the viewport.
    * @param fid  id of the font to be used.
    * @param b  Whether to leave room for a scroll bar.
    * @return the usable line width.
    */
    private static int wrapText(String text, int offset, int length, final int rw, final int screenHeight, final int fid,boolean b)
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
        statusText = text;
        scrollY = rw;
        areaHeight = screenHeight;
        fontId = fid;
        keyRepeatCount = fontHeight(fid);
        margin = cursorX2 = cursorY2 = 0;

        // Number of full lines that fit the viewport.
        margin = areaHeight / keyRepeatCount;
        // The width of the line, used for alignment.
        stageIndex = scrollY;

        // The text will need to have a scroller on the right side.
        ready2 = b;
        if (ready2) {
            // Leave room for the scrollbar.
            stageIndex -= 7;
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

            int endOfLine = (c == '\n' || c == altChar ? 1 : 0);
            if (endOfLine == 0) {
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

                } else if (widthSoFar > stageIndex) {
                    // The line is full: break it.
                    if (startOfWord > startOfLine) {
                        // Not the 1st word of the line: break before this
                        // word and move it to the next line.
                        gridCells[cursorX2++] = startOfLine << 16 | startOfLineBeforeWord - startOfLine;
                        startOfLine = startOfWord;
                        width = widthSinceStartOfWord + charWidth;
                    } else {
                        // The 1st word of the line is larger than what is available:
                        // put the chars before this one in this line.
                        gridCells[cursorX2++] = startOfLine << 16 | i - startOfLine;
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
                gridCells[cursorX2++] = startOfLine << 16 | i - startOfLine;
                width = 0;
                startOfWord = startOfLine = i + 1;
                widthSinceStartOfWord = 0;
            }
        }

        if (width > 0) {
            gridCells[cursorX2++] = startOfLine << 16 | endOfText - startOfLine;
        }

        // Never show more lines than there are.
        if (cursorX2 < margin) {
            margin = cursorX2;
        }

        return stageIndex;
    }

    /**
    * Renders the wrapped text in the screen viewport.
    * @param g  Virtual graphics device where to render.
    * @param x  Top-left corner of the screen viewport text area.
    * @param y  Top-left corner of the screen viewport text area.
    * @param align  Text alignment (2 centered, 3 right aligned, else left).
    */
    private static void drawWrapped(final Graphics g, int x, int y, final int align) {
        if (cursorX2 > 0) {
            // Render what's on screen.
            int py = y;
            int px = x;
            if (align == 2) {
                px += stageIndex / 2;
            } else if (align == 3) {
                px += stageIndex;
            }

            for (int i = cursorY2, end = cursorY2 + margin; i < end; i++) {
                int offset = (gridCells[i] >> 16) & 0xffff;
                final int len = gridCells[i] & 0xffff;
                if (len > 0) {
                    drawTextRun(g, statusText, offset, len, px, py, fontId, align);
                }
                py += keyRepeatCount;
            }

            // Paint the scroller only if there
            // are more full lines than the visible ones.
            if (ready2 && margin < cursorX2) {
                // Draw arrows.
                g.setColor(backgroundColor);
                final int ax = x + stageIndex + 1;
                for (int i = 0; i < 5; i++) {
                    g.drawLine(
                        ax + (2 + 0) - (i / 2), y + 1 + i,
                        ax + (2 + 0) + (i / 2), y + 1 + i);
                    g.drawLine(
                        ax + (2 + 0) - (i / 2), y + (areaHeight - 1) - i,
                        ax + (2 + 0) + (i / 2), y + (areaHeight - 1) - i);
                }

                // Draw the bar.
                y += 5 + 2;
                final int bh = areaHeight - 10 - 4;
                final int bl = Math.min(margin * bh / cursorX2, areaHeight);
                g.fillRect(ax, y + (bh - bl) * cursorY2 / (cursorX2 - margin), 5, bl);
            }
        }
    }

    /**
    * @param linesCount indicates the line scroll direction, as well as the
    *          number of lines to scroll.
    */
    private static void scrollBy(int linesCount) {
        if (linesCount < 0) {
            cursorY2 = Math.max(0, cursorY2 + linesCount);
        } else {
            cursorY2 = Math.min(cursorX2 - margin, cursorY2 + linesCount);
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
        final char c = (char)('0' + (n % 10));
        width += charAdvance(c, fid);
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
        if (enabled[fontId] && c != '\u00df') {
            c = Character.toUpperCase(c);
        }

        final String hint = hints[fontId];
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
            int cfo = findCharOffset(c, fid);
            if (cfo >= 0) {
                // It's a special character: get the custom data.
                return labels2[fid].charAt(cfo + 2);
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
            int cfo = findCharOffset(ch, fid);
            if (cfo >= 0) {
                // It's a special character: get the custom data.
                width = labels2[fid].charAt(cfo + 2);
                int oldClipX = g.getClipX();
                int oldClipY = g.getClipY();
                int oldClipWidth = g.getClipWidth();
                int oldClipHeight = g.getClipHeight();
                g.clipRect(x, y, width, charHeights[fid]);
                drawTile(
                    g, values[fid],
                    x - labels2[fid].charAt(cfo),
                    y - labels2[fid].charAt(cfo + 1),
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
            final int ffid = fid - bitmapFontCount;
            final Font aFont = fonts[ffid];
            g.setFont(aFont);
            if (fontColors[ffid] >= 0) {
                g.setColor(fontColors[ffid]);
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
    * Resets the state arrays and loads the texts of resource "/mb".
    */
    static void loadMessages() {

            cellChars[0] = -1;

            for (int i = 0; i < 5; i++) {
                keyStates[i] = -1;
            }
            for (int i = 0; i < effectState.length; i++) {
                effectState[i] = -1;
            }

            final InputStream in = label.getClass().getResourceAsStream("/mb");
            final DataInputStream dis = new DataInputStream(in);
            try
            {
                // The first two bytes are the number of texts.
                itemNames = new String[exitIndex = dis.readShort()];
                for (int i = 0; i < exitIndex; i++)
                {
                    itemNames[i] = dis.readUTF();
                    if (count == 0) {
                        count = itemNames[i].length() / 50;
                    }
                }
                in.close();
            } catch (Exception e)
            {
                // Ignore.
            }
    }

    /**
    * Rebuilds the per-cell column data in {@link #cellFlags} from the
    * {@link #OBS} mask of the 6 x 6 board.
    */
    static void updateMasks()
    {
            long o = boardMasks[OBS];
            maxCount = 0;
            dragCount = 0;
            dragFrom = -1;

            for (int i = 0; i < cellFlags.length; i++) {
                cellFlags[i] = 0;
            }
            for (int i = 0; i < cellFlags.length; i++)
            {
                long bit = (long) 1 << i;
                if ((o & bit) != 0)
                {
                    int idx = indexOfPiece(bit, boardMasks);
                    cellLeft[i] = -1;
                    cellTop[i] = idx;
                    blinkValues[i] = idx;
                    cellFlags[i] = -1;
                    if (i >= 6)
                    {
                        // Count the free cells above this one.
                        for (int j = i - 6; j >= 0; j -= 6)
                        {
                            if ((o & ((long) 1 << j)) == 0) {
                                if (++cellFlags[j] > maxCount) {
                                    maxCount = cellFlags[j];
                                }
                            }
                        }
                    }
                }
            }
            for (int i = 0; i < cellFlags.length; i++)
            {
                if (cellFlags[i] < 0)
                {
                    // Occupied cell: store its rank from the bottom and the
                    // number of occupied cells in its column.
                    int count1 = 0, count2 = 1;
                    for (int j = i % 6; j < i % 6 + cellFlags.length; j += 6)
                    {
                        if (cellFlags[j] < 0)
                        {
                            if (j > i) {
                                count2++;
                            }
                            count1++;
                        }
                    }
                    cellFlags[i] = -(count2 << 16 | count1);
                    if (count1 > maxCount) {
                        maxCount = count1;
                    }
                }
            }
            boolean b = (o & boardMasks[TARGET]) == 0;
            if (b && selectedIndex >= 0 && (cellFlags[selectedIndex] != 0 || cellFlags[selectedIndex + 1] != 0))
            {
                int count1 = 0, count2 = 0;
                for (int j = selectedIndex + 6*2; j < cellFlags.length; j += 6)
                {
                    if (cellFlags[j] < 0) {
                        count1++;
                    }
                    if (cellFlags[j + 1] < 0) {
                        count2++;
                    }
                }
                if (count1 > count2) {
                    dragFrom = selectedIndex % 6 + 1;
                    dragCount = count1 - count2;
                    dragOffset = count2;
                } else if (count2 > count1) {
                    dragFrom = selectedIndex % 6;
                    dragCount = count2 - count1;
                    dragOffset = count1;
                } else {
                    dragFrom = -1;
                    dragCount = 0;
                    dragOffset = 0;
                }
                if (dragFrom >= 0)
                {
                    for (int col = dragFrom; col < cellFlags.length; col += 6)
                    {
                        int count3, top;
                        if (cellFlags[col] >= 0)
                        {
                            cellFlags[col] += dragCount;
                            count3 = cellFlags[col];
                        } else
                        {
                            top = -cellFlags[col] >> 16;
                            cellFlags[col] = -(top << 16 | (count3 = (-cellFlags[col] & 0xffff) + dragCount));
                        }
                        if (count3 > maxCount) {
                            maxCount = count3;
                        }
                    }
                }
            }
            // Number of steps to cover the total, the step size
            // growing by one up to 14.
            int limit = maxCount * cellFlags.length;
            int step = 0, count = 0;
            while (limit > step)
            {
                limit -= step;
                if (step < 14) {
                    step++;
                }
                count++;
            }
            hitCount = count;
            Game.animationStep = 0;

    }


    /**
    * Propagates the {@link #BULB} cells over the board and merges the
    * result into the {@link #OBS} and {@link #LIT} masks.
    */
    static void applyMasks()
    {
            randomSeed = 0;
            long diff = 0, tmp = 0;
            long bulb = boardMasks[BULB];

            if (bulb == 0) {
                return;
            }

            for (int m = 0; m < lineCount2; m++) {
                diff |= bulb & colMasks[m];
            }

            if (diff == 0) {
                return;
            }

            long tb = bulb & ~diff;
            long crn = diff & 0xfe186187fL;
            long obx = diff & ~0xfe186187fL;
            long fp = crn & 0x840000021L;
            int m = findBitFrom(diff, 0);

            while (m != -1)
            {
                long bit = (long) 1 << m;
                if ((diff & bit) != 0)
                {
                    if (fp != 0)
                    {
                        if ((fp & 1) != 0) {
                            tmp |= 0xc2L;
                            diff |= tb & 0xc2L;
                        }
                        if ((fp & 1073741824L) != 0) {
                            tmp |= 0x83000000L;
                            diff |= tb & 0x83000000L;
                        }
                        if ((fp & 32) != 0) {
                            tmp |= 0xc10L;
                            diff |= tb & 0xc10L;
                        }
                        if ((fp & 34359738368L) != 0) {
                            tmp |= 0x430000000L;
                            diff |= tb & 0x430000000L;
                        }
                    }
                    if (crn != 0)
                    {
                        long t1 = crn & 30L, t2 = crn & 0x780000000L, t3 = crn & 0x1041040L, t4 = crn & 0x20820800L, tmp2;
                        if (t1 != 0)
                        {
                            for (int h = 1; h < 5; h++)
                            {
                                if ((t1 & (long) 1 << h) != 0)
                                {
                                    tmp2 = 453L << h - 1;
                                    tmp |= tmp2;
                                    diff |= tb & tmp2;
                                }
                            }
                        }
                        if (t2 != 0)
                        {
                            for (int v = 1; v < 5; v++)
                            {
                                if ((t2 & (long) 1 << v + 30) != 0)
                                {
                                    tmp2 = 5486149632L << v - 1;
                                    tmp |= tmp2;
                                    diff |= tb & tmp2;
                                }
                            }
                        }
                        if (t3 != 0)
                        {
                            for (int cd = 6; cd < 25; cd += 6)
                            {
                                if ((t3 & (long) 1 << cd) != 0)
                                {
                                    tmp2 = 12419L << cd - 6;
                                    tmp |= tmp2;
                                    diff |= tb & tmp2;
                                }
                            }
                        }
                        if (t4 != 0)
                        {
                            for (int cd = 11; cd < 30; cd += 6)
                            {
                                if ((t4 & (long) 1 << cd) != 0)
                                {
                                    tmp2 = 197680L << cd - 11;
                                    tmp |= tmp2;
                                    diff |= tb & tmp2;
                                }
                            }
                        }
                    }
                    if (obx != 0)
                    {
                        for (int cd = findBitFrom(obx, 0); cd != -1; cd = findBitFrom(obx, cd + 1))
                        {
                            long tmp2 = 28999L << cd - 7;
                            tmp |= tmp2;
                            diff |= tb & tmp2;
                        }
                    }
                }
                diff &= ~bit;
                if ((bit & tb) > 0) {
                    tb &= ~bit;
                }
                crn = diff & 0xfe186187fL;
                obx = diff & ~0xfe186187fL;
                fp = crn & 0x840000021L;
                m = findBitFrom(diff, 0);
            }
            if ((tmp & boardMasks[TARGET]) != 0) {
                tmp |= boardMasks[TARGET];
            }
            boardMasks[OBS] |= tmp & 68719476735L;
            randomSeed = bulb & boardMasks[OBS];
            long t2 = 0;
            boardMasks[LIT] = 0;

            for (int r = 0; r < 6; r++)
            {
                long t1 = 0;
                for (int c = 0; c < 6; c++)
                {
                    if ((tmp & cellBit(r, c)) > 0) {
                        t1 += ((long) 1 << c);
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
                    writeRow(r, LIT, t, boardMasks);
                }
            }

            if ((t2 = boardMasks[TARGET] & boardMasks[LIT]) != 0)
            {
                for (int r = 0; r < 6; r++)
                {
                    long t1 = 0;
                    for (int c = 0; c < 6; c++)
                    {
                        if ((t2 & cellBit(r, c)) > 0) {
                            t1 += ((long) 1 << c);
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
                        writeRow(r, LIT, t, boardMasks);
                    }
                }
            }
    }


}
