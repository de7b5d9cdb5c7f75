import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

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
   private static int musicVolume = 1;
   private static int sfxVolume = 0;
   static boolean paused = false;
   private static boolean busy2 = false;
   static Image[] images = new Image[184];
   private static int[] gridCells = new int[128];
   private static String[] labels2;
   private static String[] hints;
   static final int[] cellCounts = new int[36];
   static final long[] colMasks = new long[13];
   static final int[] buffer = new int[12];
   private static boolean hasVoice = false;
   private static Image iconLeft = null;
   private static Image iconMid = null;
   private static Image iconRight = null;
   private static Image frameImage = null;
   private static Image splashImage = null;
   private static int hitCount2 = 0;
   private static int keysPressed = 0;
   private static String[] actionNames;
   private static int[] actionBindings = new int[2];
   private static int sceneIndex;
   static int progress;
   private static byte[] byteBufferA;
   private static short[] recordOffsets;
   private static byte[] byteBufferB;

   // Builds an image from PNG data, optionally swapping palette colours and flipping the pixels,
   // or reuses an already loaded image that shares the same key.
   private static void loadImage(int index, byte[] data, int offset, int length) {
      char entry;
      int shareFlags = (entry = "".charAt(index)) & 0xb;
      int key = entry & 0xffff ^ shareFlags;
      int first;
      // step back to the start of this group of entries
      for(first = index; "".charAt(first) != '\0'; first--) {
      }

      int match;
      while(true) {
         if(images[first] != null && ((key ^ "".charAt(first)) & ~0xb) == 0) {
            match = first;
            break;
         }

         first++;
         if(first >= "".length() || "".charAt(first) == '\0') {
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
            if(byteBufferB == null) {
               byteBufferB = new byte[11068];
               System.arraycopy(source, src, byteBufferB, 0, 8);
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
                  System.arraycopy(source, src, byteBufferB, dst, size - src);
                  break;
               }

               int chunkLength = readIntBE(source, src, 4);
               int chunkType = readIntBE(source, src + 4, 4);
               System.arraycopy(source, src, byteBufferB, dst, chunkLength + 12);
               // PLTE chunk: replace matching palette colours
               if(recolor != 0 && chunkType == 1347179589) {
                  int pos = recordOffsets[paletteIndex];
                  int pairCount = byteBufferA[pos++] & 255;

                  for(int entryIndex = 0; entryIndex < chunkLength / 3; ++entryIndex) {
                     byte red = byteBufferB[dst + 8 + entryIndex * 3];
                     byte green = byteBufferB[dst + 8 + entryIndex * 3 + 1];
                     byte blue = byteBufferB[dst + 8 + entryIndex * 3 + 2];
                     int found = -1;

                     for(int pair = 0; pair < pairCount; ++pair) {
                        if(red == byteBufferA[pos + pair * 6] && green == byteBufferA[pos + pair * 6 + 1] && blue == byteBufferA[pos + pair * 6 + 2]) {
                           found = pair;
                           break;
                        }
                     }

                     int pairPos = pos + found * 6;
                     if(found != -1) {
                        System.arraycopy(byteBufferA, pairPos + 3, byteBufferB, dst + 8 + entryIndex * 3, 3);
                     }
                  }

                  int crc = crc32(byteBufferB, dst + 4, chunkLength + 4);
                  writeIntBE(byteBufferB, crc, dst + chunkLength + 8, 4);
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
                           int valueA = byteBufferB[posA] >> shiftA & pixelMask;
                           int valueB = byteBufferB[posB] >> shiftB & pixelMask;
                           byteBufferB[posA] &= ~(pixelMask << shiftA);
                           byteBufferB[posB] &= ~(pixelMask << shiftB);
                           byteBufferB[posA] |= valueB << shiftA;
                           byteBufferB[posB] |= valueA << shiftB;
                        }
                     }

                     // recompute the zlib Adler-32 checksum of the stored data
                     int pos = pixels;
                     int end = pos + (chunkLength - 11);
                     int sumA = 1;
                     int sumB = 0;

                     while(pos < end) {
                        sumB = ((sumA = (sumA + (byteBufferB[pos++] & 0xff)) % 65521) + sumB) % 65521;
                     }

                     writeIntBE(byteBufferB, (sumB << 16) + sumA, dst + chunkLength + 4, 4);
                     int crc = crc32(byteBufferB, dst + 4, chunkLength + 4);
                     writeIntBE(byteBufferB, crc, dst + chunkLength + 8, 4);
                     flipX = 0;
                     flipY = 0;
                  }
               }

               src += chunkLength + 12;
               dst += chunkLength + 12;
            }

            decoded = byteBufferB;
         } else {
            decoded = source;
         }

         images[index] = Image.createImage(decoded, 0, length);

         for(; shareFlags != 0 && images[--index] == null; shareFlags = "".charAt(index) & 0xb) {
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
      if(this.getWidth() > canvasHeight + 10) {
         paused2 = true;
         this.getWidth();
         this.getHeight();
      } else {
         paused2 = false;
      }

      graphics = g;
      if(paused) {
         showNotify();
      }

      if(busy2 && !paused) {
         g.setColor(0);
         g.setClip(0, 0, screenWidth, screenHeight);
         g.fillRect(0, 0, screenWidth, screenHeight);
         busy2 = false;
      }

      if(progress < 0) {
         if(Game.initialized) {
            drawFrame(g);
            if(ready) {
               int barMode = musicVolume;
               int barColor = sfxVolume;
               g.translate(-g.getTranslateX(), -g.getTranslateY());
               g.setClip(0, 0, canvasHeight, animTick2);
               if(barColor > -1 && barMode == 1) {
                  g.setColor(barColor);
                  g.fillRect(0, animTick2 - getSelectedIndex(), canvasHeight, getSelectedIndex());
               }

               int leftAction;
               if((leftAction = actionBindings[0]) != -1) {
                  String label = actionNames[leftAction];
                  int labelY = animTick2 - sceneIndex;
                  if(barMode == 3 && barColor >= 0) {
                     int labelWidth = measureText(label, 2);
                     g.setColor(barColor);
                     g.fillRect(0, labelY, labelWidth + 2, sceneIndex);
                  }

                  g.setColor(16777215);
                  drawTextRun(g, label, 0, label.length(), 0, labelY, 2, 1);
               }

               int rightAction;
               if((rightAction = actionBindings[1]) != -1) {
                  String label = actionNames[rightAction];
                  int labelX = canvasHeight - 1;
                  int labelY = animTick2 - sceneIndex;
                  if(barMode == 3 && barColor >= 0) {
                     int labelWidth = measureText(label, 2);
                     g.setColor(barColor);
                     g.fillRect(labelX - 1 - labelWidth, labelY, labelWidth + 2, sceneIndex);
                  }

                  g.setColor(16777215);
                  drawTextRun(g, label, 0, label.length(), labelX, labelY, 2, 3);
               }
            }
         }
      } else if(paused2) {
         g.setClip(0, 0, animTick2, canvasHeight);
         System.out.println("");
         drawImageIfPresent(g, splashImage, 0, 0, 20);
      } else {
         g.setClip(0, 0, canvasHeight, animTick2);
         g.setColor(0);
         g.fillRect(0, 0, canvasHeight, animTick2);
         int barWidth = canvasHeight * 80 / 100;
         int barY;
         if(iconLeft != null) {
            int logoBlock = iconLeft.getHeight() + 10 + 10;
            int logoY;
            int eyeY;
            int leftEyeY = eyeY = (logoY = (animTick2 - logoBlock) / 2) + 110;
            int rightEyeY = eyeY;
            drawImageIfPresent(g, iconLeft, canvasHeight / 2, logoY, 17);
            barY = logoY + (logoBlock - 10);
            if(frameImage != null || iconMid != null || iconRight != null) {
               int baseX;
               int leftEyeX = baseX = (canvasHeight - iconLeft.getWidth()) / 2;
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
                  g.setClip(baseX + 10, eyeY - 4, frameImage.getWidth(), frameImage.getHeight());
                  drawImageIfPresent(g, frameImage, baseX + 10, eyeY - 4, 20);
                  g.setClip(leftEyeX + 14, leftEyeY, 6, 6);
                  drawImageIfPresent(g, iconMid, leftEyeX + 14, leftEyeY - 24, 20);
                  g.setClip(rightEyeX + 23, rightEyeY, 6, 6);
                  drawImageIfPresent(g, iconMid, rightEyeX + 23, rightEyeY - 24, 20);
               } else {
                  g.setClip(baseX + 14 - 4, eyeY - 4, iconRight.getWidth(), iconRight.getHeight());
                  drawImageIfPresent(g, iconRight, baseX + 14 - 4, eyeY - 4, 20);
               }
            }
         } else {
            barY = (animTick2 - 10) / 2;
         }

         if(progress > 0) {
            g.setClip(0, 0, canvasHeight, animTick2);
            g.setColor(8947848);
            g.fillRoundRect((canvasHeight - barWidth) / 2, barY, barWidth, 10, 3, 3);
            drawColorBar(g, (canvasHeight - barWidth) / 2, barY + 1, barWidth / 2, 7, 136, 136, 136, 238, 238, 238, false);
            drawColorBar(g, (canvasHeight - barWidth) / 2 + barWidth / 2, barY + 1, barWidth / 2, 7, 238, 238, 238, 136, 136, 136, false);
            int filled = Math.min(progress * (barWidth - 2) / 100, barWidth - 2);
            g.setColor(13369344);
            g.fillRoundRect((canvasHeight - barWidth) / 2 + 1, barY + 1, filled, 8, 3, 3);
         }
      }

      graphics = null;
   }

   protected final void keyPressed(int keyCode) {
      if(hasVoice) {
         int mask = keyMask(keyCode);
         keysPressed |= mask;
         hitCount2 |= mask;
      } else {
         System.out.println("");
      }

   }

   protected final void keyReleased(int keyCode) {
      hitCount2 &= ~keyMask(keyCode);
   }

   public BoardCanvas() {
      super(false);
      instance = this;
      this.setFullScreenMode(true);
      canvasHeight = 240;
      animTick2 = 320;
      updateClipSize();
   }

   private static void updateClipSize() {
      screenWidth = canvasHeight;
      screenHeight = animTick2;
      if(ready && musicVolume == 1) {
         screenHeight -= getSelectedIndex();
      }

      centerX = (screenWidth >> 1) + (screenWidth & 1);
      centerY = (screenHeight >> 1) + (screenHeight & 1);
   }
}
