import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BoardCanvas extends GameCanvas {

   static Graphics graphics;
   static int screenHeight;
   static boolean paused = false;
   private static String label = "";
   static Image[] images = new Image[184];
   static String[] labels = new String[26 + 150];
   private static String statusText;
   private static int[] shifts = { 8, 0, 16 };
   private static String[] labels2;
   private static String[] hints;
   private static int cellCount = "".length();
   private static int cols = "".length() - 1;
   private static int firstIndex;
   private static int scanBase;
   static final int bankF;
   static final int MODE_NONE;
   static final int MODE_ALT;
   static final int MAX_LEVEL;
   static final int MODE_LIST;
   static final int CURSOR_MAX;
   static final int BUFFER_SIZE = cellCount + BoardCanvas.chainTotal;
   private static int cellOffset = cols * 3 << 1;
   static final short cellChars[] = new short[400];
   static final long boardMasks[] = new long[BUFFER_SIZE];
   private static long bitSetB[] = new long[BUFFER_SIZE];
   static final int ages[] = new int[36];
   static final long colMasks[] = new long[13];
   static final int indices[] = new int[13];
   static final boolean boolTable13[] = new boolean[13];
   private static int intTable10[] = new int[10];
   private static int effectX[] = new int[30], effectY[] = new int[30];
   private static int effectDelay[] = new int[30], effectLife[] = new int[30];
   private static boolean effectFaded[] = new boolean[30];
   private static int effectState[] = new int[30];
   static final int buffer[] = new int[12];
   static final int counters2[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
   private static int cellLeft[] = new int[36], cellTop[] = new int[36];
   private static int blinkTimers[] = new int[36], blinkValues[] = new int[36];
   private static int cellStack[] = new int[36];
   static int frameCount2 = 0;
   static int bonusLimit = 0;
   static boolean active = true;
   static int selectedIndex = -1;
   static boolean exitRequested = false;
   static boolean animating = false;
   private static long goalSelected = 0;
   static int lineCount2;
   private static int highScore;
   static int comboLevel = 1;
   static int dropCounter = 0;
   static int dropLimit;
   static int pathLength = 0;
   static int cameraX = -1;
   static int cameraY = 3;
   static int cameraTargetX = -1;
   static int cameraTargetY = -1;
   static int cameraShift = 0;
   private static String itemNames[];
   static int count;
   static int hpCurrent = 0;
   static int hpMax = 0;
   static int ammoCurrent = 0;
   static int ammoMax = 0;
   private static int pendingAction = -1;
   private static int drawFlags;
   static final boolean flagTable[] = new boolean["hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length()];
   static int boardX = 0;
   static int boardY = 0;
   private static int bitCounts[][] = new int[12][64];
   private static int dropTimer = 0;
   private static int edgeX1[] = new int[128];
   private static int edgeX2[] = new int[128];
   private static int ageLimit;

   private static void pushCell(int cell) {
      cellStack[highScore++] = cell;
   }

   static void findSolutions(long[] masks, boolean recordPieces) {
      masks[CURSOR_MAX] = 0;

      if (Game.mode == 2) return;

      long mask1 = 0, covered = 0, mask3 = 0, bit, pieceMask;
      long limitMask = -1;
      lineCount2 = 0;

      for (int cell = 0, index = -1, cur, row, col, size; cell < 36; cell++) {
         if ((index = indexOfPiece(bit = 1L << cell, masks)) >= 0 && index < masks.length) {
            limitMask = masks[index];
         }

         if ((covered & bit) == 0) {
            highScore = 0;
            size = 1;

            if ((bit & masks[MODE_LIST]) != 0) {
               if (selectedIndex != cell) {
                  continue;
               }
               addBlockCells();
               // 195 = bits 0, 1, 6 and 7: the 2x2 block
               pieceMask = 195L << selectedIndex;
            } else {
               pushCell(cell);
               pieceMask = bit;
            }

            while (highScore > 0) {
               row = (cur = cellStack[--highScore]) / 6;
               if ((col = cur % 6) < 5) {
                  long neighbour = 1L << cur + 1;
                  if ((pieceMask & neighbour) == 0 && (limitMask & neighbour) != 0) {
                     if ((neighbour & masks[MODE_LIST]) != 0) {
                        addBlockCells();
                        pieceMask |= 195L << selectedIndex;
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
                     if ((neighbour & masks[MODE_LIST]) != 0) {
                        addBlockCells();
                        pieceMask |= 195L << selectedIndex;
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
                     if ((neighbour & masks[MODE_LIST]) != 0) {
                        addBlockCells();
                        pieceMask |= 195L << selectedIndex;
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
                     if ((neighbour & masks[MODE_LIST]) != 0) {
                        addBlockCells();
                        pieceMask |= 195L << selectedIndex;
                     } else {
                        pushCell(cur - 6);
                        pieceMask |= neighbour;
                     }
                     size++;
                  }
               }
            }

            if (size >= 3) {
               indices[lineCount2] = index;
               colMasks[lineCount2++] = pieceMask;
            }
            covered |= pieceMask;
         }
      }

      if (lineCount2 == 0) {
         cameraShift = 0;
      }

      if (lineCount2 > 0 && recordPieces && comboLevel < 2) {
         for (int cell = 0; cell < lineCount2; cell++) {
            int cur, size = -1;
            cameraShift |= 1 << cell;
            counters2[cell] = 0;

            // collect the outline edges of the matched group
            for (cur = 0; cur < 36; cur++) {
               if ((colMasks[cell] & 1L << cur) != 0) {
                  int col = cur % 6, row;
                  if ((row = cur / 6) == 0 || (colMasks[cell] & 1L << cur - 6) == 0) {
                     edgeX1[++size] = boardX + col * 36;
                     edgeX1[size + 1] = boardY + row * 36;
                     edgeX2[size] = boardX + col * 36 + 36;
                     edgeX2[size + 1] = boardY + row * 36;
                     size++;
                  }
                  if (col == 0 || (colMasks[cell] & 1L << cur - 1) == 0) {
                     edgeX1[++size] = boardX + col * 36;
                     edgeX1[size + 1] = boardY + row * 36 + 36;
                     edgeX2[size] = boardX + col * 36;
                     edgeX2[size + 1] = boardY + row * 36;
                     size++;
                  }
                  if (row == 5 || (colMasks[cell] & 1L << cur + 6) == 0) {
                     edgeX1[++size] = boardX + col * 36 + 36;
                     edgeX1[size + 1] = boardY + row * 36 + 36;
                     edgeX2[size] = boardX + col * 36;
                     edgeX2[size + 1] = boardY + row * 36 + 36;
                     size++;
                  }
                  if (col == 5 || (colMasks[cell] & 1L << cur + 1) == 0) {
                     edgeX1[++size] = boardX + col * 36 + 36;
                     edgeX1[size + 1] = boardY + row * 36;
                     edgeX2[size] = boardX + col * 36 + 36;
                     edgeX2[size + 1] = boardY + row * 36 + 36;
                     size++;
                  }
               }
            }

            // chain the edges into one outline
            int idx = 0;
            bitCounts[cell][idx++] = edgeX1[0];
            bitCounts[cell][idx++] = edgeX1[1];
            bitCounts[cell][idx++] = edgeX2[0];
            bitCounts[cell][idx++] = edgeX2[1];
            int step = 2;

            while (step != size + 3) {
               for (int k = 2; k < size; k += 2) {
                  if (bitCounts[cell][step] == edgeX1[k] && bitCounts[cell][step + 1] == edgeX1[k + 1]) {
                     bitCounts[cell][idx++] = edgeX2[k];
                     bitCounts[cell][idx++] = edgeX2[k + 1];
                  }
               }
               step += 2;
            }

            if (step > dropTimer) {
               dropTimer = step;
            }
            buffer[cell] = step;
         }

         for (int cell = 0; cell < lineCount2; cell++) {
            masks[CURSOR_MAX] |= colMasks[cell];
         }

         if (!exitRequested && comboLevel == 1) {
            exitRequested = true;
            Game.eventQueue[Game.eventCount] = 99;
            Game.eventCount++;
         }
      }
   }

   // pushes the four cells of the 2x2 block
   private static void addBlockCells() {
      pushCell(selectedIndex);
      pushCell(selectedIndex + 1);
      pushCell(selectedIndex + 6);
      pushCell(selectedIndex + 6 + 1);
   }

   static int indexOfPiece(long bit, long[] masks) {
      for (int i = 0; i < cellCount; i++) {
         if ((masks[i] & bit) != 0) {
            return i;
         }
      }
      return -1;
   }

   private static int pieceDistance(long bit) {
      for (int i = firstIndex; i < bankF; i++) {
         if ((boardMasks[i] & bit) != 0) {
            return scanBase - i;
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

   private static long readColumn(int col, int index, long[] masks) {
      return ((masks[index] >> (col * 6)) & 0x3f);
   }

   private static void writeColumn(int col, int index, long bits, long[] masks) {
      int shift = col * 6;
      masks[index] &= ~(0x3fL << shift);
      masks[index] |= bits << shift;
   }

   static void shiftRow(int row, boolean forward, long[] masks, boolean recordPieces) {
      if (selectedIndex != -1 && verticalSlide(row, masks) != 0) {
         int col = selectedIndex % 6;
         if (forward) {
            if (col >= 4) {
               return;
            }
            selectedIndex++;
         } else {
            if (col <= 0) {
               return;
            }
            selectedIndex--;
         }
      }

      for (int c = 0; c < BUFFER_SIZE; c++) {
         writeColumn(row, c, rotateBits(readColumn(row, c, masks), forward), masks);
         if ((readColumn(row, MODE_LIST, masks) & 0x3f) != 0) {
            if (row != 0) {
               if (row == 5) {
                  writeColumn(row - 1, c, rotateBits(readColumn(row - 1, c, masks), forward), masks);
                  continue;
               }
               if ((readColumn(row - 1, MODE_LIST, masks) & 0x3f) != 0) {
                  writeColumn(row - 1, c, rotateBits(readColumn(row - 1, c, masks), forward), masks);
                  continue;
               }
            }
            writeColumn(row + 1, c, rotateBits(readColumn(row + 1, c, masks), forward), masks);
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
      findSolutions(masks, recordPieces);
   }

   private static long readRow(int row, int index, long[] masks) {
      long result = 0;
      for (int c = 0; c < 6; c++) {
         if ((masks[index] & cellBit(row, c)) > 0) {
            result += 1L << c;
         }
      }
      return result;
   }

   private static void writeRow(int row, int index, long bits, long[] masks) {
      for (int c = 0; c < 6; c++) {
         clearBits(cellBit(row, c), index, masks);
      }
      for (int c = 0; c < 6; c++) {
         if ((bits & 1 << c) > 0) {
            long bitCell = cellBit(row, c);
            masks[index] |= bitCell;
         }
      }
   }

   static void shiftColumn(int col, boolean forward, long[] masks, boolean recordPieces) {
      if (selectedIndex != -1 && horizontalSlide(col, masks) != 0) {
         int row = selectedIndex / 6;
         if (forward) {
            if (row >= 4) {
               return;
            }
            selectedIndex += 6;
         } else {
            if (row <= 0) {
               return;
            }
            selectedIndex -= 6;
         }
      }

      for (int r = 0; r < BUFFER_SIZE; r++) {
         writeRow(col, r, rotateBits(readRow(col, r, masks), forward), masks);
         if ((readRow(col, MODE_LIST, masks) & 0x3f) != 0) {
            if (col != 0) {
               if (col == 5) {
                  writeRow(col - 1, r, rotateBits(readRow(col - 1, r, masks), forward), masks);
                  continue;
               }
               if ((readRow(col - 1, MODE_LIST, masks) & 0x3f) != 0) {
                  writeRow(col - 1, r, rotateBits(readRow(col - 1, r, masks), forward), masks);
                  continue;
               }
            }
            writeRow(col + 1, r, rotateBits(readRow(col + 1, r, masks), forward), masks);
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

      if (!animating) {
         findSolutions(masks, recordPieces);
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

   static int horizontalSlide(int col, long[] masks) {
      if (col >= 0 && col < 6 && (readRow(col, MODE_LIST, masks) & 0x3f) != 0) {
         if (col == 0) return 1;
         if (col == 5) return -1;
         if ((readRow(col - 1, MODE_LIST, masks) & 0x3f) != 0) return -1;
         return 1;
      }
      return 0;
   }

   static int verticalSlide(int row, long[] masks) {
      if (row >= 0 && row < 6 && (readColumn(row, MODE_LIST, masks) & 0x3f) != 0) {
         if (row == 0) return 1;
         if (row == 5) return -1;
         if ((readColumn(row - 1, MODE_LIST, masks) & 0x3f) != 0) return -1;
         return 1;
      }
      return 0;
   }

   static void loadLevel(int mode) {
      Game.levelIndex++;
      cellChars[0] = -1;
      Game.resetBoard();
      selectedIndex = -1;

      for (int i = 0; i < BUFFER_SIZE; i++) {
         boardMasks[i] = 0;
      }

      lineCount2 = 0;
      selectedIndex = -1;

      if (mode != 2) {
         searchPlacement(boardMasks, -1L, false);
      }

      dropCounter = 0;
      pathLength = 0;
      int half = (""
         .length() - 1) / 3;
      dropLimit = ""
         .charAt(Math.min(Game.levelIndex - 1, half) * 3 + 2);
      int flag = 4;
      drawFlags |= flag;

      for (int i = 0; i < 36; i++) {
         if (ageLimit > 0) {
            ages[i] = nextRandom(ageLimit);
         }
         cellLeft[i] = -2;
         blinkTimers[i] = -2;
         blinkValues[i] = cellTop[i] = -1;
      }

      for (int i = 0; i < boolTable13.length; i++) {
         boolTable13[i] = false;
      }
      for (int i = 0; i < intTable10.length; i++) {
         intTable10[i] = -1;
      }

      for (int i = 0; i < 30; i++) {
         effectState[i] = effectX[i] = effectY[i] = effectDelay[i] = effectLife[i] = -1;
         effectFaded[i] = false;
      }

      int levelNo;

      if ((levelNo = Game.levelIndex) <= half) {
         bonusLimit = ""
            .charAt((levelNo - 1) * 3 + 1);
         frameCount2 = ""
            .charAt((levelNo - 1) * 3);
      } else {
         bonusLimit = 10;
         frameCount2 = 55;
      }

      Game.startLevel();
      cameraY = 3;
      cameraX = -1;
      cameraTargetY = -1;
      cameraTargetX = -1;
   }

   static void loadLevelData(int item, int level, boolean reversed) {
      int offset = level * 50;
      String text = itemNames[item];

      for (int i = 0, index; i < cols; i++) {
         if (isMarked(item, level) && !reversed) {
            index = i * 3 + cols * 3 + offset;
         } else {
            index = i * 3 + offset;
         }
         boardMasks[i] = text.charAt(index) | (long) text.charAt(index + 1) << 16 | (long) text.charAt(index + 2) << 32;
      }

      for (int i = 0, index; i < cols; i++) {
         index = i * 3 + cols * 3 + offset;
         bitSetB[i] = text.charAt(index) | (long) text.charAt(index + 1) << 16 | (long) text.charAt(index + 2) << 32;
      }

      int base = offset + cellOffset;

      if (isMarked(item, level) && !reversed) {
         selectedIndex = (short) text.charAt(base + 1);
      } else {
         selectedIndex = (short) text.charAt(base);
      }

      boardMasks[MODE_LIST] = 0;
      goalSelected = 0;

      if (selectedIndex != -1) {
         boardMasks[MODE_LIST] = 195L << selectedIndex;
         pendingAction = (short) text.charAt(base + 1);
         goalSelected = 195L << pendingAction;
      } else {
         pendingAction = -1;
      }
   }

   static boolean isSolved() {
      for (int i = 0; i < cols; i++) {
         if (boardMasks[i] != bitSetB[i]) {
            return false;
         }
      }

      if (boardMasks[MODE_LIST] != goalSelected) {
         return false;
      }
      return true;
   }

   static void markSolved() {
      int i;
      if ((i = Game.levelIndex * count + Game.stageIndex) < 25) {
         hpCurrent |= 1 << i;
         return;
      }

      if (i < 50) {
         hpMax |= 1 << i - 25;
         return;
      }

      if (i < 75) {
         ammoCurrent |= 1 << i - 50;
         return;
      }

      ammoMax |= 1 << i - 75;
   }

   static boolean isMarked(int col, int row) {
      int i;

      if ((i = col * count + row) < 25) {
         if ((hpCurrent & 1 << i) != 0) {
            return true;
         }
         return false;
      }

      if (i < 50) {
         if ((hpMax & 1 << i - 25) != 0) {
            return true;
         }
         return false;
      }

      if (i < 75) {
         if ((ammoCurrent & 1 << i - 50) != 0) {
            return true;
         }
         return false;
      } if ((ammoMax & 1 << i - 75) != 0) {
         return true;
      }
      return false;
   }
}
