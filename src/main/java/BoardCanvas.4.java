import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class BoardCanvas extends GameCanvas {

  static Graphics graphics;
  static int counter;
  private static int canvasHeight;
  private static int animTick2;
  private static boolean enabled;
  private static Font defaultFont = Font.getDefaultFont();
  private static int cellCount = "".length();
  static final char anchorCell = (char) (BoardCanvas.cellCount - 1);
  static final int FIRST_SLOT;
  static final int SECOND_SLOT;
  private static int firstIndex;
  static final int bankF;
  static final int THIRD_SLOT;
  static final int FOURTH_SLOT;
  static final int MODE_LIST;
  static final int BUFFER_SIZE = BoardCanvas.cellCount + BoardCanvas.chainTotal;
  static final short[] cellChars = new short[400];
  static final int[] counts = new int[4];
  private static int freeMask = (1 << BoardCanvas.cellCount) - 1;
  static final long[] boardMasks = new long[BoardCanvas.BUFFER_SIZE];
  static final long[] bitsB = new long[BoardCanvas.BUFFER_SIZE];
  private static long[] bitSetB = new long[BoardCanvas.BUFFER_SIZE];
  static final int[] ages = new int[36];
  static final long[] colMasks = new long[13];
  static final int[] indices = new int[13];
  static final int[] buffer = new int[12];
  static final int[] counters2 = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  private static int[] cellLeft = new int[36];
  private static int[] cellTop = new int[36];
  private static int[] blinkTimers = new int[36];
  private static int[] blinkValues = new int[36];
  private static int[] cellType = new int[36];
  static final int[] cellFlags = new int[36];
  static int selectedIndex = -1;
  static int chainLevel = 0;
  static int nextState = -1;
  static boolean dragging = false;
  static int dragFrom = -1;
  static int dragCount = -1;
  static boolean animating = false;
  static long bitMask = 0L;
  static int lineCount2;
  static int fadeTarget;
  static int dropCounter = 0;
  static int dropLimit;
  static int cursorX;
  static int cursorY;
  static int creditsScroll;
  static int helpPage;
  static boolean firstDraw = true;
  private static int frameTick;
  private static long animMask = 0L;
  static int hpCurrent = 0;
  static int hpMax = 0;
  static int ammoCurrent = 0;
  static int ammoMax = 0;
  static final boolean[] flagTable = new boolean["hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length()];
  private static int[][] bitCounts = new int[12][64];
  private static int[] orbitAngles = new int[32];
  private static int ageLimit;

  static boolean isLineComplete(int line) {
    int mask = 31 << (line * 5 % 25);
    if (line < 5) {
      return (BoardCanvas.bitCount(BoardCanvas.hpCurrent & mask) >= 3);
    }
    if (line < 10) {
      return (BoardCanvas.bitCount(BoardCanvas.hpMax & mask) >= 3);
    }
    if (line < 15) {
      return (BoardCanvas.bitCount(BoardCanvas.ammoCurrent & mask) >= 3);
    }
    return (BoardCanvas.bitCount(BoardCanvas.ammoMax & mask) >= 3);
  }

  static void advanceBoard() {
    if (BoardCanvas.cellChars[0] > 0) {
      int blockStart = 0;
      int linkTotal = 1;
      short prevBlockLen = BoardCanvas.cellChars[0];
      int orbitIndex = 0;
      // each block is a length entry followed by eight rows of that many entries
      for (int pos = 1; pos <= blockStart + prevBlockLen + 1; pos++) {
        if (pos == blockStart + prevBlockLen + 1) {
          linkTotal++;
          if ((blockStart = pos + (prevBlockLen << 3) - prevBlockLen) + 1 >= BoardCanvas.cellChars.length && linkTotal > BoardCanvas.chainLevel
              || ((prevBlockLen = BoardCanvas.cellChars[blockStart]) <= 0 || linkTotal > BoardCanvas.chainLevel)) {
            break;
          }
          pos = blockStart;
        } else if (BoardCanvas.cellChars[pos] != -1) {
          short blockTypeBase = BoardCanvas.cellChars[(pos + prevBlockLen * 2) - prevBlockLen];
          int extra = 0;
          short pathLength = BoardCanvas.cellChars[(pos + prevBlockLen * 3) - prevBlockLen];
          short elapsedPathTime = BoardCanvas.cellChars[(pos + prevBlockLen * 6) - prevBlockLen];
          short typeSpecificData1 = BoardCanvas.cellChars[(pos + prevBlockLen * 7) - prevBlockLen];
          short typeSpecificData2 = BoardCanvas.cellChars[(pos + prevBlockLen * 5) - prevBlockLen];
          short typeSpecificData3 = BoardCanvas.cellChars[(pos + prevBlockLen * 8) - prevBlockLen];
          short pathTime = BoardCanvas.cellChars[(pos + prevBlockLen * 1) - prevBlockLen];
          if (typeSpecificData3 == 1) {
            if (pathTime == 0) {
              int offsetPerSquare1 = 0;
              int offsetPerSquare2 = 0;
              int offsetPerSquare3 = 0;
              int stepX;
              if (typeSpecificData1 > 0) {
                int pathScale;
                if ((pathScale = Math.min(typeSpecificData1 + typeSpecificData2, 25)) != 0) {
                  int distance = Math.abs(100 * (10 - blockTypeBase));
                  if (blockTypeBase < 10) {
                    distance = -distance;
                  }
                  stepX = distance / (100 * (pathLength - 280) / pathScale);
                } else {
                  stepX = 0;
                }
              } else {
                stepX = BoardCanvas.cellChars[(pos + prevBlockLen * 6) - prevBlockLen] -= typeSpecificData2;
              }
              int stepY;
              if (stepX > 0) {
                stepY = BoardCanvas.cellChars[(pos + prevBlockLen * 7) - prevBlockLen] -= typeSpecificData2;
              } else {
                stepY = Math.min(typeSpecificData1 + typeSpecificData2, 25);
                BoardCanvas.cellChars[(pos + prevBlockLen * 7) - prevBlockLen] = (short) stepY;
              }
              BoardCanvas.cellChars[(pos + prevBlockLen * 3) - prevBlockLen] += stepY;
              int speed = Math.min(typeSpecificData2 + 1, 10);
              BoardCanvas.cellChars[(pos + prevBlockLen * 5) - prevBlockLen] = (short) speed;
              BoardCanvas.cellChars[(pos + prevBlockLen * 2) - prevBlockLen] += stepX;
              if (BoardCanvas.cellChars[(pos + prevBlockLen * 3) - prevBlockLen] >= 280 || BoardCanvas.cellChars[(pos + prevBlockLen * 2) - prevBlockLen] >= (BoardCanvas.canvasHeight << 1)
                  || BoardCanvas.cellChars[(pos + prevBlockLen * 2) - prevBlockLen] < -BoardCanvas.canvasHeight) {
                if (++BoardCanvas.dropCounter >= BoardCanvas.dropLimit && Game.mode != 4) {
                  Game.limitReached = !Game.scripted;
                  BoardCanvas.dropCounter = BoardCanvas.dropLimit;
                }
                BoardCanvas.cellChars[(pos + prevBlockLen * 1) - prevBlockLen] = -1;
              }
            } else {
              BoardCanvas.cellChars[(pos + prevBlockLen * 3) - prevBlockLen] += 2;
              BoardCanvas.cellChars[pos]--;
            }
          } else if (typeSpecificData3 == 3) {
            short step = ++BoardCanvas.cellChars[(pos + prevBlockLen * 1) - prevBlockLen];
            int orbitX = elapsedPathTime + fixedToInt(fixedMultiply(BoardCanvas.orbitAngles[orbitIndex], 1024 * ((step << 3) + 18)));
            int orbitY = typeSpecificData1 + fixedToInt(fixedMultiply(BoardCanvas.orbitAngles[orbitIndex + 1], 1024 * ((step << 3) + 18)));
            BoardCanvas.cellChars[(pos + prevBlockLen * 2) - prevBlockLen] = (short) orbitX;
            BoardCanvas.cellChars[(pos + prevBlockLen * 3) - prevBlockLen] = (short) orbitY;
            if (step >= 12) {
              BoardCanvas.cellChars[(pos + prevBlockLen * 1) - prevBlockLen] = -1;
            }
            orbitIndex += 2;
          } else if (typeSpecificData3 == 4) {
            BoardCanvas.cellChars[(pos + prevBlockLen * 1) - prevBlockLen]++;
            short speed = ++BoardCanvas.cellChars[(pos + prevBlockLen * 5) - prevBlockLen];
            short drift = --BoardCanvas.cellChars[(pos + prevBlockLen * 6) - prevBlockLen];
            BoardCanvas.cellChars[(pos + prevBlockLen * 2) - prevBlockLen] += drift;
            if (typeSpecificData1 < 0) {
              BoardCanvas.cellChars[(pos + prevBlockLen * 3) - prevBlockLen] += typeSpecificData1 - speed;
            } else {
              BoardCanvas.cellChars[(pos + prevBlockLen * 3) - prevBlockLen] += typeSpecificData1 + speed;
            }
            short posY = BoardCanvas.cellChars[(pos + prevBlockLen * 3) - prevBlockLen];
            short posX = BoardCanvas.cellChars[(pos + prevBlockLen * 2) - prevBlockLen];
            if (posY < 0 || posY > BoardCanvas.animTick2 || posX < 0 || posX > BoardCanvas.canvasHeight || BoardCanvas.cellChars[(pos + prevBlockLen * 1) - prevBlockLen] > 4) {
              BoardCanvas.cellChars[(pos + prevBlockLen * 1) - prevBlockLen] = -1;
            }
          } else if (typeSpecificData3 == 5) {
            BoardCanvas.cellChars[(pos + prevBlockLen * 1) - prevBlockLen]++;
            BoardCanvas.cellChars[(pos + prevBlockLen * 5) - prevBlockLen]++;
            BoardCanvas.cellChars[(pos + prevBlockLen * 2) - prevBlockLen] += elapsedPathTime;
            BoardCanvas.cellChars[(pos + prevBlockLen * 3) - prevBlockLen] += typeSpecificData1;
            short posY = BoardCanvas.cellChars[(pos + prevBlockLen * 3) - prevBlockLen];
            short posX = BoardCanvas.cellChars[(pos + prevBlockLen * 2) - prevBlockLen];
            if (posY < 0 || posY > BoardCanvas.animTick2 || posX < 0 || posX > BoardCanvas.canvasHeight || BoardCanvas.cellChars[(pos + prevBlockLen * 1) - prevBlockLen] >= BoardCanvas.cellChars[(pos + prevBlockLen * 4) - prevBlockLen]) {
              BoardCanvas.cellChars[(pos + prevBlockLen * 1) - prevBlockLen] = -1;
            }
          } else if (typeSpecificData3 == 2) {
            short speed = ++BoardCanvas.cellChars[(pos + prevBlockLen * 5) - prevBlockLen];
            short rise = BoardCanvas.cellChars[(pos + prevBlockLen * 7) - prevBlockLen] += speed;
            short drift = --BoardCanvas.cellChars[(pos + prevBlockLen * 6) - prevBlockLen];
            BoardCanvas.cellChars[(pos + prevBlockLen * 2) - prevBlockLen] += drift;
            BoardCanvas.cellChars[(pos + prevBlockLen * 3) - prevBlockLen] -= rise;
            short posY = BoardCanvas.cellChars[(pos + prevBlockLen * 3) - prevBlockLen];
            short posX = BoardCanvas.cellChars[(pos + prevBlockLen * 2) - prevBlockLen];
            if (posY < 0 || posY > BoardCanvas.animTick2 || posX < 0 || posX > BoardCanvas.canvasHeight) {
              BoardCanvas.cellChars[(pos + prevBlockLen * 1) - prevBlockLen] = -1;
            }
          }
        }
      }
    }
    int blockOffset = 0;
    int xpos = 0;
    int totalBlocks = 0;
    short blockLength;
    if ((blockLength = BoardCanvas.cellChars[0]) > 0) {
      for (int xi = 1; xi <= blockLength + 1
            && BoardCanvas.cellChars[(xi + blockLength * 1) - blockLength] == -1; xi++) {
        if (BoardCanvas.cellChars[(xi + blockLength * 1) - blockLength] == -1) {
          totalBlocks++;
        }
        if (totalBlocks == blockLength) {
          int nextBlockIndex = blockLength + 1 + (blockLength << 3) - blockLength;
          if (BoardCanvas.chainLevel != 1 && nextBlockIndex < BoardCanvas.cellChars.length) {
            if (BoardCanvas.cellChars[nextBlockIndex] <= 0) {
              BoardCanvas.cellChars[0] = -1;
              BoardCanvas.chainLevel = 0;
              break;
            }
            for (int xii = nextBlockIndex; xii < BoardCanvas.cellChars.length; xii++) {
              BoardCanvas.cellChars[xii - nextBlockIndex] = BoardCanvas.cellChars[xii];
              BoardCanvas.cellChars[xii] = -1;
            }
            BoardCanvas.chainLevel--;
            break;
          }
          BoardCanvas.cellChars[0] = -1;
          BoardCanvas.chainLevel = 0;
          break;
        }
      }
    }
    if (BoardCanvas.fadeTarget < 0) BoardCanvas.fadeTarget += Math.min(-BoardCanvas.fadeTarget, Math.max(-BoardCanvas.fadeTarget / 5, 10));
    else if (BoardCanvas.fadeTarget > 0) BoardCanvas.fadeTarget -= Math.min(BoardCanvas.fadeTarget, Math.max(BoardCanvas.fadeTarget / 5, 10));
    for (int cell = 0; cell < 36; cell++) {
      if (BoardCanvas.frameTick == 0) {
        BoardCanvas.ages[cell]++;
        BoardCanvas.animMask |= 1L << cell;
      }
      if (BoardCanvas.ages[cell] >= BoardCanvas.ageLimit) BoardCanvas.ages[cell] = 0;
      if (BoardCanvas.blinkTimers[cell] != -2) {
        BoardCanvas.blinkTimers[cell]++;
        if (BoardCanvas.blinkTimers[cell] == 8) {
          BoardCanvas.blinkTimers[cell] = -2;
          BoardCanvas.blinkValues[cell] = -1;
        }
      }
      if (BoardCanvas.cellLeft[cell] != -2) {
        BoardCanvas.cellLeft[cell]++;
        if (BoardCanvas.cellLeft[cell] == 3) BoardCanvas.blinkTimers[cell] = -1;
        if (BoardCanvas.cellLeft[cell] == 4) {
          BoardCanvas.cellLeft[cell] = -2;
          BoardCanvas.cellTop[cell] = -1;
        }
      }
    }
    BoardCanvas.frameTick = (BoardCanvas.frameTick + 1) % 4;
  }

  static boolean searchPlacement(long[] blockMasks, long pieceMask, boolean isFinal) {
    int retries = 0;
    int restoreSelected = BoardCanvas.selectedIndex;
    boolean restoreDragging = BoardCanvas.dragging;
    long restoreCell = blockMasks[BoardCanvas.MODE_LIST];
    int foundSelected;
    while (true) {
      int freeCells = BoardCanvas.freeMask;
      int scanIndex = 0;
      int scanCount = 0;
      int advance = 1;
      int stackDepth = 0;
      int placed = 0;
      int maxPieces;
      if (pieceMask != -1L) {
        maxPieces = BoardCanvas.bitCountLong(pieceMask);
      } else {
        maxPieces = 36;
      }
      // backtracking fill of every cell in pieceMask
      while (true) {
        long cellBit = 1L << stackDepth;
        int occupied = (pieceMask & cellBit) != 0L ? 1 : 0;
        int progressed = 0;
        if (occupied != 0) {
          while (freeCells != 0) {
            int cell;
            if (!Game.scripted) {
              int position = BoardCanvas.nextRandom(BoardCanvas.bitCount(freeCells));
              int c = -1;
              for (cell = 0; cell < BoardCanvas.cellCount && ((1 << cell & freeCells) == 0 || ++c != position); cell++) {}
            } else {
              cell = "".charAt(Game.scriptStep * 3 + placed);
            }
            freeCells &= ~(1 << cell);
            BoardCanvas.placePiece(blockMasks, cell, cellBit);
            if (!Game.scripted) {
              boolean drawGoblinAim = isFinal;
              long currentFinalPiece = pieceMask;
              int cellIndex = cell;
              int stackIndex = stackDepth;
              long[] updatedMasks = blockMasks;

              int row = stackIndex / 6;
              int col = stackIndex % 6;
              int allowed;
              // rejects a piece that would match with neighbours already placed
              check: {
                if (!drawGoblinAim) {
                  if (cellIndex == BoardCanvas.anchorCell) {
                    allowed = 0;
                    break check;
                  }
                } else if (cellIndex == BoardCanvas.anchorCell && BoardCanvas.bitCountLong(updatedMasks[BoardCanvas.anchorCell]) > 3) {
                  allowed = 0;
                  break check;
                }
                if (row != 0 && col != 0) {
                  long mask = 66L << stackIndex - 6 - 1;
                  if ((currentFinalPiece & mask) == mask && (updatedMasks[cellIndex] & mask) == mask) {
                    allowed = 0;
                    break check;
                  }
                  long diagonal = 65L << stackIndex - 6 - 1;
                  if ((currentFinalPiece & diagonal) == diagonal && (updatedMasks[cellIndex] & diagonal) == diagonal) {
                    allowed = 0;
                    break check;
                  }
                }
                if (row != 0) {
                  long mask = 3L << stackIndex - 6;
                  if ((currentFinalPiece & mask) == mask && (updatedMasks[cellIndex] & mask) == mask) {
                    allowed = 0;
                    break check;
                  }
                  if (col != 0) {
                    long pair = 3L << stackIndex - 6 - 1;
                    if ((currentFinalPiece & pair) == pair && (updatedMasks[cellIndex] & pair) == pair) {
                      allowed = 0;
                      break check;
                    }
                  }
                }
                if (col > 1) {
                  long mask = 3L << stackIndex - 2;
                  if ((currentFinalPiece & mask) == mask && (updatedMasks[cellIndex] & mask) == mask) {
                    allowed = 0;
                    break check;
                  }
                }
                if (row > 1) {
                  long mask = 65L << stackIndex - 12;
                  if ((currentFinalPiece & mask) == mask && (updatedMasks[cellIndex] & mask) == mask) {
                    allowed = 0;
                  } else {
                    allowed = 1;
                  }
                } else {
                  allowed = 1;
                }
              }
              if (allowed == 0 || placed == maxPieces - 1 && pieceMask == -1L && !BoardCanvas.findSwap(blockMasks)) {
                continue;
              }
            }
            placed++;
            int selIndex = BoardCanvas.firstIndex + BoardCanvas.nextRandom(5);
            long bit = cellBit;
            for (int slot = BoardCanvas.firstIndex; slot < BoardCanvas.bankF; slot++) {
              BoardCanvas.clearBits(bit, slot, BoardCanvas.boardMasks);
            }
            BoardCanvas.boardMasks[selIndex] |= bit;
            BoardCanvas.placeCell(cellBit, -1);
            BoardCanvas.cellType[stackDepth++] = freeCells;
            advance = 1;
            freeCells = BoardCanvas.freeMask;
            progressed = 1;
            break;
          }
        } else if (advance != 0) {
          BoardCanvas.cellType[stackDepth++] = freeCells;
          advance = 1;
          freeCells = BoardCanvas.freeMask;
          progressed = 1;
        }
        if (stackDepth >= 36) {
          break;
        }
        if (progressed == 0) {
          if (stackDepth > 0) {
            freeCells = BoardCanvas.cellType[--stackDepth];
            advance = 0;
            continue;
          }
          return false;
        }
      }

      BoardCanvas.lineCount2 = 0;
      if (BoardCanvas.firstDraw && pieceMask != -1L && BoardCanvas.selectedIndex < 0
          && (Game.level > 1 || Game.mode == 4)) {
        int matchSlotsLeft = (1 << BoardCanvas.anchorCell) - 1;
        int matchCount = 0;
        int blocksB = 0;
        for (int rowIndex = 0; rowIndex < 5; rowIndex++) {
          int colIndex = 0;
          while (colIndex < 5) {
            // a 2x2 square of pieces
            long l2 = (3L | 192L) << rowIndex * 6 + colIndex;
            if ((pieceMask & l2) != l2 || BoardCanvas.animating) {
              colIndex++;
              continue;
            }
            int matchCell = rowIndex * 6 + colIndex;
            if (BoardCanvas.anchorCell > 0) {
              int cancelFactor;
              int choiceBit;
              do {
                cancelFactor = BoardCanvas.nextRandom(BoardCanvas.anchorCell);
                choiceBit = 1 << cancelFactor;
              } while ((matchSlotsLeft & choiceBit) == 0);
              matchSlotsLeft = ~choiceBit;
              int target = cancelFactor;
              int searchedColumn = matchCell;
              int blocksA = 0;
              int rowsScanned = 0;
              int offset;
              for (int scan = offset = searchedColumn % 6; scan < 36; scan += 6) {
                if (BoardCanvas.cellFlags[scan] < 0) {
                  blocksA++;
                }
                if (BoardCanvas.cellFlags[scan + 1] < 0) {
                  rowsScanned++;
                }
              }
              BoardCanvas.dragFrom = -1;
              BoardCanvas.dragCount = 0;
              if (rowsScanned < blocksA) {
                BoardCanvas.dragCount = blocksA - rowsScanned;
                BoardCanvas.dragFrom = offset + 1;
              } else if (rowsScanned > blocksA) {
                BoardCanvas.dragCount = rowsScanned - blocksA;
                BoardCanvas.dragFrom = offset;
              }
              int colsScanned = 0;
              int ci = 0;
              BoardCanvas.selectedIndex = searchedColumn;
              BoardCanvas.boardMasks[BoardCanvas.MODE_LIST] = 0L;
              for (int j = offset + 30; j >= 0; j -= 6) {
                if (BoardCanvas.cellFlags[j] < 0) {
                  colsScanned++;
                  if (offset == BoardCanvas.dragFrom) {
                    if (colsScanned == 1) {
                      BoardCanvas.boardMasks[BoardCanvas.MODE_LIST] |= 1L << j;
                    } else if (colsScanned == 2) {
                      BoardCanvas.selectedIndex = j;
                      BoardCanvas.boardMasks[BoardCanvas.MODE_LIST] |= 1L << j;
                    }
                  } else if (colsScanned == BoardCanvas.dragCount + 1) {
                    BoardCanvas.boardMasks[BoardCanvas.MODE_LIST] |= 1L << j;
                  } else if (colsScanned == BoardCanvas.dragCount + 2) {
                    BoardCanvas.selectedIndex = j;
                    BoardCanvas.boardMasks[BoardCanvas.MODE_LIST] |= 1L << j;
                  }
                }
                if (BoardCanvas.cellFlags[j + 1] < 0) {
                  ci++;
                  if (offset != BoardCanvas.dragFrom) {
                    if (ci < 3) {
                      BoardCanvas.boardMasks[BoardCanvas.MODE_LIST] |= 1L << j + 1;
                    }
                  } else if (ci > BoardCanvas.dragCount && ci < BoardCanvas.dragCount + 3) {
                    BoardCanvas.boardMasks[BoardCanvas.MODE_LIST] |= 1L << j + 1;
                  }
                }
              }
              if (target < 0 || target >= BoardCanvas.anchorCell) {
                target = BoardCanvas.nextRandom(BoardCanvas.anchorCell);
              }
              BoardCanvas.nextState = target;
              BoardCanvas.dragging = true;
              for (int i = 0; i < BoardCanvas.BUFFER_SIZE; i++) {
                if (i != BoardCanvas.MODE_LIST) {
                  BoardCanvas.boardMasks[i] &= ~BoardCanvas.boardMasks[BoardCanvas.MODE_LIST];
                }
              }
              BoardCanvas.boardMasks[target] |= BoardCanvas.boardMasks[BoardCanvas.MODE_LIST];
              Game.matchForced = true;
            }
            break;
          }
          if (BoardCanvas.dragging) {
            break;
          }
        }
      }
      if (BoardCanvas.dragFrom >= 0) {
        for (int i13 = 0; i13 < BoardCanvas.dragCount; i13++) {
          if (isFinal && BoardCanvas.bitCountLong(blockMasks[BoardCanvas.anchorCell]) < 3) {
            BoardCanvas.counts[i13] = BoardCanvas.nextRandom(BoardCanvas.cellCount);
          } else {
            BoardCanvas.counts[i13] = BoardCanvas.nextRandom(BoardCanvas.cellCount - 1);
          }
        }
      }
      if (pieceMask == -1L || Game.mode != 4 && Game.level > 1) {
        return true;
      }
      System.arraycopy(blockMasks, 0, BoardCanvas.bitSetB, 0, BoardCanvas.bitSetB.length);
      for (int gravJ = 35; gravJ >= 0; gravJ--) BoardCanvas.rotateCells(BoardCanvas.bitSetB, gravJ);
      if (!BoardCanvas.dragging && BoardCanvas.dragFrom >= 0) {
        for (int j = 0; j < BoardCanvas.dragCount; j++)
          BoardCanvas.placePiece(BoardCanvas.bitSetB, BoardCanvas.counts[j], 1L << BoardCanvas.dragFrom + (BoardCanvas.dragCount - j - 1) * 6);
      }
      foundSelected = BoardCanvas.selectedIndex;
      BoardCanvas.selectedIndex = BoardCanvas.findBitFrom(BoardCanvas.bitSetB[BoardCanvas.MODE_LIST], 0);
      if (BoardCanvas.findSwap(BoardCanvas.bitSetB)) {
        break;
      }
      if (retries++ > 10) pieceMask = -1L;
      BoardCanvas.selectedIndex = restoreSelected;
      BoardCanvas.dragging = restoreDragging;
      blockMasks[BoardCanvas.MODE_LIST] = restoreCell;
    }
    BoardCanvas.selectedIndex = foundSelected;
    return true;
  }

  static void rotateCells(long[] blockBitsCopy, int gravMovingCol) {
    int gravityCurrentLines = 0;
    if (BoardCanvas.cellFlags[gravMovingCol] >= 0) gravityCurrentLines = BoardCanvas.cellFlags[gravMovingCol];
    int gravMoved = 0;
    if (gravityCurrentLines > 0)
      for (int gravityLine = 0; gravityLine < gravityCurrentLines; gravityLine++) {
        int gravMovingUp = gravMovingCol + gravityLine * 6;
        long gravMovingMask = 1L << gravMovingUp;
        long gravMovingDownMask = 1L << gravMovingUp + 6;
        int gravMovingUpCell = BoardCanvas.indexOfPiece(gravMovingMask, blockBitsCopy);
        int gravMovingDownCell = BoardCanvas.indexOfPiece(gravMovingDownMask, blockBitsCopy);
        if (gravMovingUpCell >= 0 && gravMovingUpCell < BoardCanvas.cellCount && gravMovingDownCell >= 0 && gravMovingDownCell < BoardCanvas.cellCount) {
          blockBitsCopy[gravMovingUpCell] &= ~gravMovingMask;
          if (gravMovingDownCell >= 0) {
            blockBitsCopy[gravMovingDownCell] &= ~gravMovingDownMask;
            blockBitsCopy[gravMovingDownCell] |= gravMovingMask;
          }
          blockBitsCopy[gravMovingUpCell] |= gravMovingDownMask;
          if (gravMovingUp < 30) {
            int x41 = BoardCanvas.ages[gravMovingUp];
            BoardCanvas.ages[gravMovingUp] = BoardCanvas.ages[gravMovingUp + 6];
            BoardCanvas.ages[gravMovingUp + 6] = x41;
          }
          for (int gravIndexForFlag = BoardCanvas.cellCount; gravIndexForFlag < BoardCanvas.BUFFER_SIZE; gravIndexForFlag++) {
            long gravFlagCheck = 0L;
            if ((blockBitsCopy[gravIndexForFlag] & gravMovingMask) != 0L) gravFlagCheck = 0L | gravMovingDownMask;
            if ((blockBitsCopy[gravIndexForFlag] & gravMovingDownMask) != 0L) gravFlagCheck |= gravMovingMask;
            blockBitsCopy[gravIndexForFlag] &= ~(gravMovingMask | gravMovingDownMask);
            blockBitsCopy[gravIndexForFlag] |= gravFlagCheck;
          }
        }
      }
  }

  static boolean findSwap(long[] gridCopy) {
    boolean swappableFound = false;
    for (int row = 0; row < 6; row++) {
      System.arraycopy(gridCopy, 0, BoardCanvas.bitsB, 0, BoardCanvas.bitsB.length);
      int swapResult = BoardCanvas.searchMoveAlt(row, BoardCanvas.bitsB, gridCopy);
      swappableFound = swapResult >= 0;
      if (swappableFound) {
        BoardCanvas.creditsScroll = row;
        BoardCanvas.cursorX = row;
        if ((swapResult & 0x100) != 0) {
          int pieceBit = BoardCanvas.findBitFrom(gridCopy[BoardCanvas.indices[0]], row * 6);
          swapResult -= 256;
          int lastBit = pieceBit + swapResult;
          BoardCanvas.cursorY = pieceBit % 6;
          BoardCanvas.helpPage = lastBit % 6;
        } else {
          int maskBit = BoardCanvas.findBitFrom(BoardCanvas.colMasks[0], row * 6);
          BoardCanvas.cursorY = maskBit % 6 + swapResult;
          BoardCanvas.helpPage = maskBit % 6;
        }
        if (BoardCanvas.cursorY >= 6) BoardCanvas.cursorY = (6 + BoardCanvas.cursorY) % 6;
        BoardCanvas.lineCount2 = 0;
        return true;
      }
    }
    if (!swappableFound) {
      for (int col = 0; col < 6; col++) {
        System.arraycopy(gridCopy, 0, BoardCanvas.bitsB, 0, BoardCanvas.bitsB.length);
        int swapResult = BoardCanvas.searchMove(col, BoardCanvas.bitsB, gridCopy);
        if (swapResult >= 0) {
          int maskBit;
          if ((swapResult & 256) != 0) {
            int pieceBit = BoardCanvas.findBitFrom(gridCopy[BoardCanvas.indices[0]] & BoardCanvas.bitMask << col, 0);
            maskBit = BoardCanvas.findBitFrom(BoardCanvas.colMasks[0] & BoardCanvas.bitMask << col, 0);
            BoardCanvas.cursorX = pieceBit / 6;
            BoardCanvas.creditsScroll = maskBit / 6;
          } else {
            maskBit = BoardCanvas.findBitFrom(BoardCanvas.colMasks[0] & BoardCanvas.bitMask << col, 0);
            BoardCanvas.cursorX = maskBit / 6 + swapResult;
          }
          if (BoardCanvas.cursorX >= 6) BoardCanvas.cursorX %= 6;
          BoardCanvas.creditsScroll = maskBit / 6;
          BoardCanvas.helpPage = col;
          BoardCanvas.cursorY = col;
          BoardCanvas.lineCount2 = 0;
          return true;
        }
      }
    }
    BoardCanvas.lineCount2 = 0;
    return false;
  }

}
