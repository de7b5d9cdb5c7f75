import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class BoardCanvas extends GameCanvas {
    static Graphics graphics;
    static int screenWidth;
    static int screenHeight;
    private static String label = "";
    static String[] labels = new String[176];
    private static Font defaultFont = Font.getDefaultFont();
    private static Font[] fonts;
    private static String[] labels2;
    private static String[] hints;
    private static int cols = "".length() - 1;

    // Indices into boardMasks
    static final int ROW_HEIGHT;
    static final int COLUMN_WIDTH;
    static final int MAX_ENTRIES;
    static final int bankF;
    static final int MODE_NONE;
    static final int MODE_ALT;
    static final int FRAME_LIMIT;
    static final int MAX_LEVEL;
    static final int SPEED_BASE;
    static final int BUTTON_COUNT;
    private static int bankHold;
    private static int bankRedraw;
    private static int bankChanged;
    private static int bankSlideA;
    private static int bankSlideB;
    static final int BUFFER_SIZE = ((BoardCanvas) null).baseBankCount + ((BoardCanvas) null).extraBankCount;
    // Offset into an item's string where its board data starts
    private static int cellOffset = ((BoardCanvas) null).cols * 3 << 1;
    static final long[] boardMasks = new long[((BoardCanvas) null).BUFFER_SIZE];
    static final int[] ages = new int[36];
    private static int[] spinCounts = new int[36];
    static int selectedIndex = -1;
    static boolean animating = false;
    static int offsetRow;
    static int horizontalMove;
    static int firstId = -1;
    static int lastIndex = -1;
    static long flags = 0L;
    static int frameCounter;
    static int bobTick;
    static boolean hidden;
    // Row whose slide cursor is shown, -1 for none
    static int cameraX = -1;
    // Column whose slide cursor is shown, -1 for none
    static int cameraY = 3;
    private static String[] itemNames;
    static int count;
    static int exitIndex;
    static int state = 1;
    private static int bobOffset = 0;
    static int boardX = 0;
    static int boardY = 0;
    static int boardSize = 216;
    private static int[] emptyIntsC = {};
    private static int[] emptyIntsD = {};
    private static int[][] bitCounts = new int[12][64];
    static final int[] animFrameIds = new int[40];
    static int choiceResult;
    static int choiceHover = 0;
    static final int[] cellOffsets = new int[36];
    private static int logoX;
    private static int logoY;
    private static int menuX;
    private static int hintHeight;
    private static int hintOffset;
    private static int ageLimit;
    private static int bannerY;
    private static int bannerFrame = 0;

    // The text holds triples of (tile, x, y)
    private static void drawText(Graphics g, String text) {
        for (int pos = 0; pos < text.length(); pos += 3) {
            short tile = (short) text.charAt(pos);
            short x = (short) text.charAt(pos + 1);
            short y = (short) text.charAt(pos + 2);
            drawTile(g, tile, x, y, 20);
        }

    }

    private static void drawItemCell(Graphics g, int centerX, int top, int cellSize, int itemIndex, int level) {
        int step = cellSize + 1;
        int layerBase = cols * 3;
        int size = 6 * step;
        int levelOffset = level * 50;
        String data = itemNames[itemIndex];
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
        short bigCell = (short) data.charAt(levelOffset + cellOffset) != -1 ? (short) data.charAt(levelOffset + cellOffset + 1) : (short) -1;

        for (int layer = 0; layer < cols; layer++) {
            int pos = (layer * 3 + layerBase + levelOffset);
            long bits = data.charAt(pos) | (long) data.charAt(pos + 1) << 16 | (long) data.charAt(pos + 2) << 32;
            int fillColor = emptyIntsC[layer];
            int edgeColor = emptyIntsD[layer];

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

        if (isMarked(itemIndex, level) && (Game.selecting || Game.selectedLevel != level)) {
            drawTile(g, 15, centerX, top + (size >> 1), 3);
        }

        if (level == Game.selectedLevel && Game.selecting) {
            int imageWidth;
            int imageHeight;
            int halfWidth;
            int x;
            int y;
            if (bannerFrame == 1) {
                arrowFrame = getImageWidth(170) >> 1;
                upFrame = getImageWidth(12) >> 1;
                bannerFrame = 0;
            } else {
                ++bannerFrame;
            }

            if (level != 0) {
                imageWidth = getImageWidth(170);
                imageHeight = getImageHeight(170);
                halfWidth = imageWidth >> 1;
                x = left - halfWidth;
                y = middleY - (imageHeight >> 1);
                g.setClip(x, y, halfWidth, getImageHeight(170));
                drawTile(g, 170, x - arrowFrame, y, 20);
            }

            if (level != count - 1) {
                imageWidth = getImageWidth(169);
                imageHeight = getImageHeight(169);
                halfWidth = imageWidth >> 1;
                x = right;
                y = middleY - (imageHeight >> 1);
                g.setClip(x, y, halfWidth, getImageHeight(169));
                drawTile(g, 169, x - arrowFrame, y, 20);
            }

            if (isLineComplete(itemIndex) && itemIndex != exitIndex) {
                imageWidth = getImageWidth(12);
                imageHeight = getImageHeight(12);
                halfWidth = imageWidth >> 1;
                x = left + (right - left >> 1) - (halfWidth >> 1) + 1;
                y = top - imageHeight;
                g.setClip(x, y, halfWidth, imageHeight);
                drawTile(g, 12, x - upFrame, y, 20);
            }

            if (itemIndex != 0) {
                imageWidth = getImageWidth(11);
                imageHeight = getImageHeight(11);
                halfWidth = imageWidth >> 1;
                x = left + (right - left >> 1) - (halfWidth >> 1) + 1;
                y = top + size;
                g.setClip(x, y, halfWidth, imageHeight);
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
        if (animating || Game.selecting) {
            return;
        }

        int column = cameraY;
        int row = cameraX;
        if (Game.phase == 9) {
            g.setColor(8323072);
            if (column > -1) {
                if (horizontalSlide(column, boardMasks) != 0) {
                    g.fillRect(boardX + selectedIndex % 6 * 36 + 4, boardY, 64, 216);
                } else {
                    g.fillRect(boardX + column * 36 + 4, boardY, 28, 216);
                }
            } else {
                if (verticalSlide(row, boardMasks) != 0) {
                    g.fillRect(boardX, boardY + selectedIndex / 6 * 36 + 4, 216, 64);
                } else {
                    g.fillRect(boardX, boardY + row * 36 + 4, 216, 28);
                }
            }
        } else if (Game.phase == 5 || state == 1 || state == 3) {
            if (hidden) {
                return;
            }

            if (column > -1) {
                bobOffset = Game.mode == 2 ? 3 : Math.abs(3 - Math.abs(frameCounter % 6));
                int arrowShift = getImageHeight(145) - 25 - 25 * bobOffset;
                int topShift = 48 * bobOffset;
                int bottomShift = getImageHeight(133) - 48 - topShift;
                int slide = horizontalSlide(column, boardMasks);

                for (int rowStep = -1; rowStep < 6; rowStep++) {
                    int x = boardX + column * 36 + 3;
                    int y = boardY + rowStep * 36 + 24 + horizontalMove;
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
                    int cellX = boardX + selectedIndex % 6 * 36;
                    int cellY = boardY + selectedIndex / 6 * 36;
                    int leftX = cellX + 3;
                    int topY = cellY - 16 + horizontalMove;
                    int rightX = cellX + 72 - 3;
                    int bottomY = cellY + 5 + 36 + horizontalMove;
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
                bobOffset = Game.mode == 2 ? 3 : Math.abs(3 - Math.abs(bobTick % 6));
                int lowerShift = 30 * bobOffset;
                int upperShift = getImageHeight(127) - 30 - lowerShift;
                int slide = verticalSlide(row, boardMasks);

                for (int columnStep = -1; columnStep < 6; columnStep++) {
                    int x = boardX + columnStep * 36 + 24 + offsetRow;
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
                    int cellX = boardX + selectedIndex % 6 * 36;
                    int cellY = boardY + selectedIndex / 6 * 36;
                    int leftX = cellX - 16 + offsetRow;
                    int topY = cellY + 3;
                    int rightX = cellX + 72 + offsetRow + 16;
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
        if (hasBits(1L << cell, BUTTON_COUNT, boardMasks)) {
            y -= choiceHover;
        }

        // animFrameIds holds groups of five values: x, y, ..., frame
        for (int entry = 0; entry < 40; entry += 5) {
            g.setClip(0, 0, screenWidth, screenHeight);
            int frameX = animFrameIds[entry + 4] / 3 * 9;
            int markX = x + 18 + animFrameIds[entry];
            int markY = y + 18 + animFrameIds[entry + 1];
            g.clipRect(markX, markY, 9, 9);
            drawTile(g, 38, markX - frameX, markY, 20);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void updateCounter(int cell, boolean frozen) {
        long bit = 1L << cell;
        int stepSize = 2;
        if ((boardMasks[bankChanged] & bit) == 0L) {
            stepSize = 1;
        }

        if ((boardMasks[bankRedraw] & bit) != 0L) {
            if (!frozen) {
                cellOffsets[cell] += stepSize;
            }

            if (cellOffsets[cell] < 0 || (boardMasks[bankChanged] & bit) != 0L) {
                if (cellOffsets[cell] >= 2) {
                    cellOffsets[cell] = 2;
                    boardMasks[bankHold] |= bit;
                    boardMasks[bankRedraw] &= ~bit;
                    boardMasks[bankChanged] &= ~bit;
                }
            } else {
                cellOffsets[cell] = 0;
                boardMasks[bankRedraw] &= ~bit;
            }
        } else if ((boardMasks[bankHold] & bit) != 0L) {
            if (!frozen) {
                cellOffsets[cell] -= stepSize;
            }

            if (cellOffsets[cell] > 0 || (boardMasks[bankChanged] & bit) != 0L) {
                if (cellOffsets[cell] <= -2) {
                    cellOffsets[cell] = -2;
                    boardMasks[bankRedraw] |= bit;
                    boardMasks[bankHold] &= ~bit;
                    boardMasks[bankChanged] &= ~bit;
                }
            } else {
                cellOffsets[cell] = 0;
                boardMasks[bankHold] &= ~bit;
            }
        } else if ((boardMasks[bankSlideB] & bit) != 0L) {
            if (!frozen) {
                cellOffsets[cell] += stepSize;
            }

            if (cellOffsets[cell] < 0 || (boardMasks[bankChanged] & bit) != 0L) {
                if (cellOffsets[cell] >= 2) {
                    cellOffsets[cell] = 2;
                    boardMasks[bankSlideA] |= bit;
                    boardMasks[bankSlideB] &= ~bit;
                    boardMasks[bankChanged] &= ~bit;
                }
            } else {
                cellOffsets[cell] = 0;
                boardMasks[bankSlideB] &= ~bit;
            }
        } else if ((boardMasks[bankSlideA] & bit) != 0L) {
            if (!frozen) {
                cellOffsets[cell] -= stepSize;
            }

            if (cellOffsets[cell] > 0 || (boardMasks[bankChanged] & bit) != 0L) {
                if (cellOffsets[cell] <= -2) {
                    cellOffsets[cell] = -2;
                    boardMasks[bankSlideB] |= bit;
                    boardMasks[bankSlideA] &= ~bit;
                    boardMasks[bankChanged] &= ~bit;
                }
            } else {
                cellOffsets[cell] = 0;
                boardMasks[bankSlideA] &= ~bit;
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
            if ((age = ages[cell]) > bannerY) {
                age = ageLimit - age;
            }

            frameOffset = age * tileSize;
        }

        if (piece >= 0) {
            if (forcedPiece < 0 && large) {
                if (cell == selectedIndex) {
                    g.clipRect(x, y, tileSize, tileSize);
                    char tile = "".charAt(piece);
                    drawTile(g, tile, x, y, 20);
                    drawPiece(g, markX, markY, piece, bit, true);
                }
            } else {
                if (forcedPiece >= 0) {
                    piece = forcedPiece;
                }

                g.clipRect(x, y, tileSize, tileSize);
                char tile = "".charAt(piece);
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

        if (Game.mode != 2 && (boardMasks[bankF] & bit) == 0L || Game.mode == 2 && !Game.selecting) {
            if ((boardMasks[ROW_HEIGHT] & bit) != 0L) {
                y = y - hintOffset;
                x = x - 2;
                g.clipRect(x, y, getImageWidth(111), hintHeight);
                int frame;
                // Frames 0..8 play forward to 4 and back again
                if ((frame = choiceResult) > 4) {
                    frame = 8 - frame;
                }

                drawTile(g, 111, x, y - frame * hintHeight, 20);
                drawMarker(g, x + 2, y + 2, bit);
            } else {
                drawTile(g, 160, x, y, 20);
                drawMarker(g, x, y, bit);
            }
        } else {
            char tile = "".charAt(piece);
            drawTile(g, tile, x, y, 20);
        }

    }

    private static void drawMarker(Graphics g, int x, int y, long bit) {
        int distance = pieceDistance(bit);
        int frameY = logoX * distance;
        x += 2;
        y += 2;
        if ((boardMasks[SPEED_BASE] & bit) == 0L) {
            if ((boardMasks[MODE_NONE] & bit) != 0L) {
                x -= logoY;
            } else if ((boardMasks[MODE_ALT] & bit) != 0L) {
                x += logoY;
            } else if ((boardMasks[FRAME_LIMIT] & bit) != 0L) {
                y -= logoY;
            } else if ((boardMasks[MAX_LEVEL] & bit) != 0L) {
                y += logoY;
            }
        }

        g.clipRect(x, y, menuX, logoX);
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
        frame *= logoX;
        g.clipRect(Math.max(minX, x), y, menuX, logoX);
        drawTile(g, 171, x, y - frame, 20);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawMarkedCircles(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(0, 0, screenWidth, screenHeight);
        int bitCount = countBitsInBoard(boardMasks);
        int cell = -1;
        int marked = 0;

        for (int n = 0; n < bitCount; n++) {
            int originX = boardX;
            int originY = boardY;
            int diameter = 36;
            if ((cell = findBitFrom(boardMasks[COLUMN_WIDTH], cell + 1)) == -1) {
                break;
            }

            int y = originY + cell / 6 * 36;
            int x = originX + cell % 6 * 36;
            if ((flags & 1L << cell) != 0L) {
                ++marked;
                if (marked == 2 || firstId == -1) {
                    diameter += lastIndex;
                } else if (marked == 1) {
                    diameter += firstId;
                }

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

    }
}
