import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class BoardCanvas extends GameCanvas {
    static Graphics graphics;
    static int canvasState;
    private static int moveCounter;
    private static String imagePath = "/i";
    private static int[] glyphTable = new int[128];
    private static int[] fontSizes = {8, 0, 16};
    private static int[] fontStyles = {0, 1, 2, 4};
    private static Font defaultFont = Font.getDefaultFont();
    private static Font[] fonts;
    private static String[] texts;
    private static int[] textValues;
    private static boolean[] textFlags;
    static final char lastChar = (char) (BoardCanvas.charRange - 1);
    static final int LAYER_BONUS;
    static final int LAYER_LOCKED;
    static final int LAYER_EXTRA;
    static final int LAYER_GEM_1;
    static final int LAYER_GEM_2;
    static final int LAYER_GEM_3;
    static final int LAYER_GEM_4;
    static final int LAYER_GEM_5;
    static final int LAYER_PENALTY;
    static final int LAYER_GEM_0;
    static final short[] particles = new short[400];
    static final int[] particleCells = new int[36];
    static final int[] particleCounts = new int[36];
    static final long[] board = new long[BoardCanvas.LAYER_COUNT];
    static final long[] boardBackup = new long[BoardCanvas.LAYER_COUNT];
    static final long[] newBoard = new long[BoardCanvas.LAYER_COUNT];
    static final long[] matchMasks = new long[13];
    static final int[] matchScores = new int[13];
    static final boolean[] matchFlags = new boolean[13];
    private static int[] labelX = new int[30];
    private static int[] labelY = new int[30];
    private static int[] labelWidth = new int[30];
    private static int[] labelHeight = new int[30];
    private static int[] labelValue = new int[30];
    private static boolean[] labelDone = new boolean[30];
    private static int[] labelTimer = new int[30];
    static final int[] levelStats = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static int[] cellColor = new int[36];
    private static int[] cellColorTarget = new int[36];
    private static int[] comboX = new int[36];
    private static int[] comboY = new int[36];
    static int lockChanceMax = 0;
    static int maxLocked = 0;
    static boolean locksEnabled = true;
    static int selectedCell = -1;
    static int particleGroups = 0;
    static boolean match7Done = false;
    static boolean match8Done = false;
    static long gemsCleared = 0L;
    static boolean tripleMatch = false;
    static boolean quadMatch = false;
    static boolean boardResetting = false;
    static long columnMask = 0L;
    static int matchCount;
    static int selectedRow;
    static int selectedColumn;
    static int pairedRow = -1;
    static int pairedColumn = -1;
    static int rowShift;
    static int columnShift;
    static int bonusTarget = -1;
    static int chainLevel = 1;
    static int firstLockMove = -1;
    static int secondLockMove = -1;
    static long newLockMask = 0L;
    static int frameCounter;
    static int progress = 0;
    static int progressMax;
    static int cursorRow = -1;
    static int cursorColumn = 3;
    private static boolean skipLockOnce = false;
    static boolean boardFilled = false;
    private static int filledRows = 0;
    static final boolean[] optionFlags = new boolean["hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length()];
    static int boardX = 0;
    static int boardY = 0;
    private static int[][] effectTable = new int[12][64];
    static int modeGemCount = 0;
    static int bonusLabelWidth = 0;
    static int comboLabelWidth = 0;
    private static int textLabelHeight = 0;
    private static int digitWidth = 0;
    private static int digitHeight = 0;

    static void handleShiftKeys(boolean horizontal) {
        if (horizontal) {
            int offset = pairedRowOffset(cursorRow, board);
            selectedRow = cursorRow;
            selectedColumn = -1;
            // A paired row moves with the selected one; -1 means there is no paired row.
            pairedRow = offset != 0 ? selectedRow + offset : -1;
            // 0x1000, held or repeating, shifts the row by -5 and takes precedence over 0x2000,
            // which shifts it by +5.
            if ((Game.keyState & 0x1000) == 0 && !isKeyRepeated(4096, 5)) {
                if ((Game.keyState & 0x2000) != 0 || isKeyRepeated(8192, 5)) {
                    rowShift = 5;
                    Game.playEffect(9);
                    setShiftStep(0);
                }
            } else {
                rowShift = -5;
                Game.playEffect(9);
                setShiftStep(0);
            }
            if ((Game.keyState & 0x1000) == 0 && !isKeyRepeated(4096, 5)) {
                if ((Game.keyState & 0x2000) != 0 || isKeyRepeated(8192, 5)) {
                    rowShift = 5;
                    Game.playEffect(9);
                    setShiftStep(0);
                }
                return;
            }
            rowShift = -5;
            Game.playEffect(9);
            setShiftStep(0);
        } else {
            int offset = pairedColumnOffset(cursorColumn, board);
            selectedRow = -1;
            selectedColumn = cursorColumn;
            pairedColumn = offset != 0 ? selectedColumn + offset : -1;
            // 0x4000 shifts the column by -5 and returns, so it wins over 0x8000.
            if ((Game.keyState & 0x4000) != 0 || isKeyRepeated(16384, 5)) {
                columnShift = -5;
                setShiftStep(0);
                Game.playEffect(9);
                return;
            }
            if ((Game.keyState & 0x8000) != 0 || isKeyRepeated(32768, 5)) {
                columnShift = 5;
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
                if (matchCount > 0) {
                    return step;
                }
            }
            return -1;
        }
        int savedCell = selectedCell;
        // A paired column is tried shifted by the selected cell's row one way and by 4 minus that
        // row the other way. For cell 14 that is 2 and 2. A selectedCell of -1 gives 0 and 4, so
        // only the reverse attempt runs.
        int firstSteps = selectedCell / 6;
        int secondSteps = 4 - selectedCell / 6;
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
        // selectedCell is put back so the trial shifts leave it as the caller set it.
        selectedCell = savedCell;
        return result;
    }

    static int findRowShift(int row, long[] cells, long[] backup) {
        if (isRowLocked(cells, row)) {
            return -1;
        }
        if (pairedRowOffset(row, cells) == 0) {
            for (int step = 1; step < 7; step++) {
                shiftRow(row, false, cells, false);
                if (matchCount > 0) {
                    return step;
                }
            }
            return -1;
        }
        int savedCell = selectedCell;
        // Rows use the same split by the selected cell's column: cell 9 gives 3 and 1.
        int firstSteps = selectedCell % 6;
        int secondSteps = 4 - selectedCell % 6;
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
        selectedCell = savedCell;
        return result;
    }

    // Returns the number of steps, plus 256 when the match was found while shifting in reverse.
    static int tryRowShift(int row, long[] cells, int savedCell, int steps, boolean reverse) {
        if (isRowLocked(cells, row)) {
            return -1;
        }
        if (reverse) {
            selectedCell = savedCell;
            for (int step = 1; step < steps + 1; step++) {
                shiftRow(row, true, cells, false);
                if (matchCount > 0) {
                    // Only a match whose first cell at or after the row start lies in this row
                    // counts. A match elsewhere turns reverse off instead, so the forward pass
                    // below also runs once the reverse steps end.
                    if (firstBitFrom(matchMasks[0], row * 6) / 6 == row) {
                        selectedCell = savedCell;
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
                if (matchCount > 0 && firstBitFrom(matchMasks[0], row * 6) / 6 == row) {
                    selectedCell = savedCell;
                    return step;
                }
            }
        }
        selectedCell = savedCell;
        return -1;
    }

    // Returns the number of steps, plus 256 when the match was found while shifting in reverse.
    static int tryColumnShift(int column, long[] cells, int savedCell, int steps, boolean reverse) {
        if (isColumnLocked(cells, column)) {
            return -1;
        }
        if (reverse) {
            selectedCell = savedCell;
            for (int step = 1; step < steps + 1; step++) {
                shiftColumn(column, true, cells, false);
                if (matchCount > 0) {
                    // This is the same test for columns: the first matched cell inside columnMask
                    // shifted to this column must fall in the column. Other matches switch to the
                    // forward pass after the reverse steps.
                    if (firstBitFrom(matchMasks[0] & columnMask << column, 0) % 6 == column) {
                        selectedCell = savedCell;
                        return step + 256;
                    }
                    reverse = false;
                }
            }
        }
        if (!reverse) {
            for (int step = 1; step < steps + 1; step++) {
                shiftColumn(column, false, cells, false);
                if (matchCount > 0 && firstBitFrom(matchMasks[0] & columnMask << column, 0) % 6 == column) {
                    selectedCell = savedCell;
                    return step;
                }
            }
        }
        selectedCell = savedCell;
        return -1;
    }

    static boolean trySpawnLock(long[] cells) {
        if (skipLockOnce) {
            skipLockOnce = false;
            return false;
        }
        // No new lock is placed while the previous one is still in newLockMask, in demo mode, in
        // game mode 4 or in sub-mode 3.
        if (!Game.demoMode && Game.gameMode != 4 && Game.subMode != 3 && locksEnabled && maxLocked != 0 && newLockMask == 0L) {
            int locked;
            if ((locked = countLocked(cells)) >= maxLocked) {
                return false;
            }
            if (Game.lockChance > lockChanceMax) {
                Game.lockChance = lockChanceMax;
            }
            // The clamped value is stored back and then lowered by 3 per locked cell. A lockChance
            // of 40 with a max of 30 and two locked cells leaves 24 before the roll.
            Game.lockChance -= locked * 3;
            if (random(100) <= Game.lockChance) {
                int cell;
                // pick a random cell that is neither a penalty nor already locked
                for (cell = random(36); hasBits(1L << cell, LAYER_PENALTY, cells) || hasBits(1L << cell, LAYER_LOCKED, cells); cell = random(36)) {}
                // Only two moves ever record a lock. Once both are set, no further lock is placed,
                // even though a cell has already been drawn.
                if (firstLockMove == -1) {
                    firstLockMove = moveCounter;
                } else {
                    if (secondLockMove != -1) {
                        return false;
                    }
                    secondLockMove = moveCounter;
                }
                Game.events[Game.eventCount] = 301;
                Game.eventCount++;
                cells[LAYER_LOCKED] |= 1L << cell;
                newLockMask |= 1L << cell;
                return true;
            }
            return false;
        }
        return false;
    }

    private static int countLocked(long[] cells) {
        // The 36 cells span bits 0 to 35, so the upper word is counted separately to catch cells
        // 32 to 35.
        return countBits((int) cells[LAYER_LOCKED]) + countBits((int) (cells[LAYER_LOCKED] >> 32));
    }

    static void paintCells(long mask, int layer) {
        // A mask with every bit set is ignored rather than repainting the whole board.
        if (mask == -1L) {
            return;
        }
        if (layer == -1) {
            // This picks one of the four layer indices from LAYER_GEM_1 to LAYER_GEM_1 + 3.
            layer = random(4) + LAYER_GEM_1;
        }
        // Every gem layer is cleared first, so the masked cells end up only in the chosen gem
        // layer.
        clearBits(mask, LAYER_GEM_0, board);
        clearBits(mask, LAYER_GEM_1, board);
        clearBits(mask, LAYER_GEM_2, board);
        clearBits(mask, LAYER_GEM_3, board);
        clearBits(mask, LAYER_GEM_4, board);
        clearBits(mask, LAYER_GEM_5, board);
        board[layer] |= mask;
    }

    static void setCellLayer(long mask, int layer, long[] cells) {
        cells[LAYER_GEM_0] &= ~mask;
        cells[LAYER_GEM_1] &= ~mask;
        cells[LAYER_GEM_2] &= ~mask;
        cells[LAYER_GEM_3] &= ~mask;
        cells[LAYER_GEM_4] &= ~mask;
        cells[LAYER_GEM_5] &= ~mask;
        cells[layer] |= mask;
    }

    static boolean isColumnLocked(long[] cells, int column) {
        int offset = pairedColumnOffset(column, cells);
        boolean locked = columnBits(column, LAYER_LOCKED, cells) > 0L;
        // Paired columns move together, so a lock in either one blocks the shift.
        boolean pairedLocked = !locked && offset != 0 && columnBits(column + offset, LAYER_LOCKED, cells) > 0L;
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
        for (int slot = 0; slot < labelX.length; slot++) {
            // A timer of -1 marks a free slot. When all 30 slots are busy, the label is dropped.
            if (labelTimer[slot] == -1) {
                labelX[slot] = x;
                labelY[slot] = y;
                labelWidth[slot] = width;
                labelHeight[slot] = height;
                labelValue[slot] = value;
                labelDone[slot] = false;
                labelTimer[slot] = 0;
                return;
            }
        }
    }

    static void scoreMatches() {
        if (boardResetting) {
            // During a reset, labels are moved to x -1 and no new ones are added. Their timers are
            // left as they are.
            for (int slot = 0; slot < labelX.length; slot++) {
                labelX[slot] = -1;
                labelDone[slot] = false;
            }
            return;
        }
        if (matchCount > 0) {
            if (matchCount == 3) {
                tripleMatch = true;
            } else if (matchCount == 4) {
                quadMatch = true;
            }
            for (int match = 0; match < matchCount; match++) {
                int gems = countCells(matchMasks[match]);
                int firstCell = firstBitFrom(matchMasks[match], 0);
                int lastCell = lastBit(matchMasks[match]);
                if (Game.extraGemFlags[match]) {
                    // The extra gem flag adds one gem and is consumed here.
                    gems++;
                    Game.extraGemFlags[match] = false;
                }
                if ((board[LAYER_PENALTY] & matchMasks[match]) != 0L) {
                    Game.penaltyMatches++;
                    // A penalty cell costs three gems, so a three-cell match scores no gems. It
                    // also zeroes the lock chance.
                    gems -= 3;
                    Game.penaltyTotal++;
                    Game.lockChance = 0;
                }
                if ((board[LAYER_BONUS] & matchMasks[match]) != 0L) {
                    Game.bonusCollected += countCells(board[LAYER_BONUS] & matchMasks[match]);
                    Game.events[Game.eventCount] = 303;
                    Game.eventCount++;
                }
                gemsCleared += (long) gems;
                if (Game.gameMode == 4) {
                    modeGemCount += gems;
                }
                if (gems == 7) {
                    match7Done = true;
                } else if (gems == 8) {
                    match8Done = true;
                }
                boolean bonusMatch;
                if (bonusTarget != -1 && matchFlags[match]) {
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
                if (matchScores[match] >= 1000) {
                    digits = 4;
                } else if (matchScores[match] >= 100) {
                    digits = 3;
                }
                addLabel(centerX - digitWidth * digits / 2, centerY, digitWidth * digits, digitHeight, matchScores[match]);
                if (bonusMatch) {
                    Game.lockChance = 0;
                    int labelCenterX = centerX;
                    int labelCenterY = centerY;
                    int width = digitWidth * 3;
                    addLabel(labelCenterX - width / 2, labelCenterY, width, digitHeight, 250);
                    // Negative label values stand for text rather than digits: -1000 here, -2000
                    // for combos and -chainLevel for chain labels.
                    addLabel(labelCenterX - bonusLabelWidth / 2, labelCenterY, bonusLabelWidth, textLabelHeight, -1000);
                }
                if (chainLevel > 1) {
                    int width = digitWidth << 1;
                    addLabel(centerX - width / 2, centerY, width, digitHeight, -chainLevel);
                    // Chain level 3 divides the lock chance by 4. It is divided again for every
                    // match in the chain.
                    Game.lockChance /= 1 << chainLevel - 1;
                }
            }
            if (matchCount > 1 && chainLevel == 1) {
                Game.events[Game.eventCount] = 302;
                Game.eventCount++;
                for (int match = 0; match < matchCount; match++) {
                    int firstCell = firstBitFrom(matchMasks[match], 0);
                    int lastCell = lastBit(matchMasks[match]);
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
                    comboX[match] = middleX;
                    comboY[match] = middleY;
                }
                // The combo label sits halfway between the midpoints of the first and last
                // matches.
                int centerX = comboX[0] + (comboX[matchCount - 1] - comboX[0]) / 2;
                int centerY = comboY[0] + (comboY[matchCount - 1] - comboY[0]) / 2;
                addLabel(centerX - digitWidth * 3 / 2, centerY, digitWidth * 3, digitHeight, 250);
                addLabel(centerX - comboLabelWidth / 2, centerY, comboLabelWidth, textLabelHeight, -2000);
            }
            if (matchCount > 0 && chainLevel > 0) {
                switch (chainLevel) {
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
                if (chainLevel > 6) {
                    Game.events[Game.eventCount] = 110;
                    Game.eventCount++;
                }
            }
        }
    }

    static void clearLabels() {
        for (int slot = 0; slot < labelX.length; slot++) {
            labelTimer[slot] = -1;
        }
    }

    static void resetBoard() {
        // This makes the next trySpawnLock call return without locking, so no lock lands on the
        // fresh board.
        skipLockOnce = true;
        boardResetting = true;
        Game.events[Game.eventCount] = 400;
        Game.eventCount++;
        for (int layer = 0; layer < newBoard.length; layer++) {
            newBoard[layer] = 0L;
        }
        fillBoard(newBoard, -1L, false);
        Game.changeState(1, true);
        selectedColumn = 0;
        boardFilled = false;
        // This restarts scrollInBoard, which copies newBoard in one row per call.
        filledRows = 0;
        board[LAYER_PENALTY] = 0L;
        selectedCell = -1;
        board[LAYER_LOCKED] = 0L;
        board[LAYER_BONUS] = 0L;
        Game.stateTimer = 0;
    }

    static void scrollInBoard() {
        // Rows arrive only while stateTimer is 12, one row every sixth frame. After six rows,
        // boardFilled is set.
        if (Game.stateTimer == 12) {
            if (filledRows < 6) {
                if (frameCounter % 6 == 0) {
                    for (int cell = 6 * filledRows; cell < 6 * (filledRows + 1); cell++) {
                        int row = cell / 6;
                        int column = cell % 6;
                        // frameCounter % 6 is 0 inside this branch, so the source row equals the
                        // row being filled.
                        int targetRow = row + frameCounter % 6;
                        int color = colorAt(1L << targetRow * 6 + column, newBoard);
                        // odd columns scroll in from below, even ones from above
                        if (column % 2 == 1) {
                            if (--targetRow < 0) {
                                targetRow = 5;
                            }
                        } else if (++targetRow > 5) {
                            targetRow = 0;
                        }
                        // Row 0 of an odd column lands in row 5, and row 0 of an even column lands
                        // in row 1. cellColor and cellColorTarget both get the colour, so nothing
                        // fades in.
                        int target = targetRow * 6 + column;
                        placeGem(board, color, 1L << target);
                        cellColorTarget[target] = color;
                        cellColor[target] = color;
                    }
                    filledRows++;
                    return;
                }
            } else {
                boardFilled = true;
            }
        }
    }

    static void spawnParticles(int count, int type) {
        boolean stop = false;
        int start = 0;
        int needed = 0;
        int group = 1;
        short size = particles[0];
        int fitting = 0;
        for (int index = 0; index < count; index++) {
            needed += particleCounts[index];
        }
        // walk the existing particle groups to find the end of the used part of the buffer
        while (!stop && size > 0 && start + (size << 3) < particles.length) {
            // A group holds a count header plus eight shorts per particle, so the next header is 8
            // * size + 1 further on. The walk stops at an empty header or once particleGroups
            // groups are passed.
            int next = start + ((size << 3) + 1);
            if ((size = particles[next]) > 0 && group <= particleGroups) {
                start = next;
                stop = false;
            } else {
                if (group <= particleGroups) {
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
        if (particles.length - start > (needed << 3) + count) {
            particleGroups += count;
            initParticles(start, count, type);
            return;
        }
        int used = 0;
        for (int index = 0; index < count && (used += (particleCounts[index] << 3) + index + 1) <= start - particles.length; index++) {
            fitting++;
        }
        if (fitting > 0) {
            particleGroups += fitting;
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
                int row = particleCells[index] / 6;
                int column = particleCells[index] % 6;
                x = boardX + column * 36;
                y = boardY + row * 36;
                if (particleCells[index] != selectedCell) {
                    x += 9;
                    y += 18;
                } else {
                    x += 31;
                    y += 54;
                }
            } else if (type == 3) {
                // For type 3, a cell value packs x * 1000 + y, so 120045 gives x 120 and y 45.
                y = particleCells[index] % 1000;
                x = (particleCells[index] - y) / 1000;
            } else {
                // These are integer steps: progress 50 of 100 gives 50 * 187 / 100 = 93, so x is
                // 129. progressMax must not be zero.
                x = 36 + progress * 100 / progressMax * 187 / 100;
                y = 274 + random(8) - 8;
            }
            // Each group starts with its particle count n, followed by eight slices of n shorts.
            // The slice a short falls in decides which of the branches below writes it.
            particles[pos] = (short) particleCounts[index];
            int p;
            for (p = pos + 1; p < pos + (particleCounts[index] << 3) + index + 1; p++) {
                if (p < pos + particleCounts[index] + 1) {
                    if (type == 1) {
                        particles[p] = (short) random(8);
                    } else if (type == 3) {
                        particles[p] = 0;
                    } else {
                        particles[p] = 0;
                    }
                } else if (p < pos + (particleCounts[index] << 1) + 1) {
                    particles[p] = (short) x;
                } else if (p < pos + particleCounts[index] * 3 + 1) {
                    particles[p] = (short) y;
                } else if (p < pos + (particleCounts[index] << 2) + 1) {
                    if (type == 1) {
                        particles[p] = (short) gemColor((long) (1 << particleCells[index]));
                    } else if (type == 3) {
                        particles[p] = 3;
                    } else if (type == 5) {
                        particles[p] = 7;
                    } else if (type == 2) {
                        particles[p] = (short) random(5);
                    }
                } else if (p < pos + particleCounts[index] * 5 + 1) {
                    if (type == 1) {
                        particles[p] = 1;
                    } else {
                        particles[p] = 0;
                    }
                } else if (p < pos + particleCounts[index] * 6 + 1) {
                    if (type == 3) {
                        particles[p] = (short) x;
                    } else if (type == 1) {
                        particles[p] = (short) (10 + random(10));
                    } else if (type == 4) {
                        particles[p] = (short) random(10);
                    } else if (type == 5) {
                        particles[p] = (short) (10 + random(20));
                    } else if (type == 2) {
                        particles[p] = (short) (10 + random(10));
                    }
                } else if (p < pos + particleCounts[index] * 7 + 1) {
                    if (type == 3) {
                        particles[p] = (short) y;
                    } else if (type == 1) {
                        particles[p] = (short) -(2 * (2 + random(2)));
                    } else if (type != 4 && type != 5) {
                        if (type == 2) {
                            particles[p] = (short) random(10);
                            if (random(2) == 1) {
                                particles[p] = (short) -particles[p];
                            }
                        }
                    } else {
                        particles[p] = (short) (5 + random(10));
                        if (random(2) == 1) {
                            particles[p] = (short) -particles[p];
                        }
                    }
                } else if (p < pos + (particleCounts[index] << 3) + 1) {
                    particles[p] = (short) type;
                }
            }
            // This leaves pos just past the group. The loop ends at pos + 8n + index + 1, so
            // subtracting index gives pos + 8n + 1, which matches the 1 + 8n shorts per group that
            // the walk in spawnParticles assumes.
            pos = p - index;
        }
    }
}
