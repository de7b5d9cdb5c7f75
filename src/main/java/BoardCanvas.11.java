import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class BoardCanvas extends GameCanvas {

    static Graphics g;

    static int sc_w;
    static int sc_h;

    // screen centre used by the dialog
    private static int sc_x, sc_y;

    // bottom line of the animated letters
    private static int bottomY;

    private static boolean loading2_init = false;
    private static boolean loading2_done = false;

    private static String[] burst;

    private static String[] scroll;
    static final int MAX_ENTRIES;

    private static int scroll_id;

    static final int MODE_ALT;
    static final int MODE_SCR;
    static final int FRAME_LIMIT;
    static final int MAX_LEVEL;
    static final int MODE_NONE;
    static final int NUM_COL;
    private static int[] key_flag = new int[5];

    // packed blocks: a count followed by eight fields of that many entries each
    static final short[] groups = new short[400];
    static final int[] index = new int[36];

    static final long[] sts = new long[STS_SIZE];

    static final int[] dys = new int[36];

    private static int[] scoreExtends = new int[30];

    static int time = 0;
    static int carType = -1;
    static int progress = 0;
    static int progressMax;
    static final boolean[] colorTypes = new boolean["hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length()];
    private static int numSet = 3;
    private static int charTableLen = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".length();

    // dialog box position and size
    static int box_x = 0;
    static int box_y = 0;
    static int box_size = 216;

    // four ints per effect: x, y, 8, random value; a negative x marks a free slot
    static final int[] effects = new int[40];

    static int score = 0;
    static int bounceLetter = 0;

    // bouncing letter, fixed point values
    private static int bounceX = 1024 * bounceStart;
    private static int bounceY = 0;
    private static int bounceSpeedX = -8192;
    private static int bounceSpeedY = 7168;
    private static int bounceFloor = 24576;
    private static boolean bouncing = false;

    // four ints per drop: x, y, lifetime, age (negative when unused)
    private static int[] drops = new int[16];

    static boolean lettersLeaving = false;
    static int leaveTick = 0;
    private static boolean soundEnabled = true;
    private static Player player = null;

    // draws a number digit by digit and returns its width
    private static int drawNo(Graphics g, int no, int x, int y, int font_k, int typo) {
        int d = 0;
        if (no > 9) {
            d = 0 + drawNo(g, no / 10, x, y, font_k, typo);
        }
        char digit = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".charAt(no % 10 + typo * (charTableLen / 4));
        drawChar(g, digit, x + d, y, font_k);
        return d + charAdvance(digit, font_k);
    }

    static void addEffect(int x, int y, int type) {
        int slot = 0;
        while (effects[slot] >= 0) {
            slot += 4;
            if (slot >= effects.length) {
                return;
            }
        }
        effects[slot] = x;
        effects[slot + 1] = y;
        effects[slot + 2] = 8;
        effects[slot + 3] = random(4);
    }

    // draws one 9x9 frame of image 38
    private static void drawIconFrame(Graphics graphics, int x, int y, int frame) {
        int unusedOffset = 0;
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
        graphics.setClip(0, 0, sc_w, sc_h);
        graphics.clipRect(x, y, 9, 9);
        drawImage(graphics, 38, x - (frame - shift) * 9, y, 20);
        graphics.setClip(0, 0, sc_w, sc_h);
    }

    private static void drawDialog(Graphics graphics) {
        if (Game.titleText >= 0) {
            int lineHeight = fontHeight(2);
            int boxHeight;
            if (Game.hintText < 0 && Game.messageTick < 40) {
                boxHeight = lineHeight * 2 + 4 * imageHeight(151) + imageHeight(51);
            } else {
                boxHeight = lineHeight * 3 + 4;
                if (Game.extraText >= 0) {
                    boxHeight += lineHeight;
                }
            }
            boxHeight += 8;
            int textY = box_y + box_size / 2 - boxHeight / 2;
            int corner = 18;
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setClip(box_x, textY, box_size, boxHeight);
            graphics.setColor(0);
            graphics.fillRoundRect(box_x, textY, box_size, boxHeight, 18, 18);
            graphics.setColor(16777215);
            graphics.drawRoundRect(box_x + 2, textY + 2, box_size - 4 - 1, boxHeight - 4 - 1, 18, 18);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            if (Game.hintText < 0 && Game.state == 4 && Game.messageTick < 40) {
                // key icons, showing the pressed frame for held keys
                int leftWidth = imageWidth(131) >> 1;
                int leftFrame;
                if ((Game.keyStates & 0x1000) != 0) {
                    leftFrame = leftWidth + 1;
                } else {
                    leftFrame = 0;
                }
                int leftX = sc_x - leftWidth * 2;
                int leftY = sc_y - leftWidth / 2;
                graphics.setClip(leftX, leftY, leftWidth, imageHeight(131));
                drawImage(graphics, 131, leftX - leftFrame, leftY, 20);
                int rightWidth = imageWidth(130) >> 1;
                int rightFrame;
                if ((Game.keyStates & 0x2000) != 0) {
                    rightFrame = 0;
                } else {
                    rightFrame = rightWidth;
                }
                int rightX = sc_x + rightWidth;
                int rightY = sc_y - rightWidth / 2;
                graphics.setClip(rightX, rightY, rightWidth, imageHeight(130));
                drawImage(graphics, 130, rightX - rightFrame, rightY, 20);
                int downWidth = imageWidth(151) >> 1;
                int downX = sc_x - downWidth / 2;
                int downY = sc_y + downWidth;
                int downFrame;
                if ((Game.keyStates & 0x8000) != 0) {
                    downFrame = downWidth;
                } else {
                    downFrame = 0;
                }
                graphics.setClip(downX, downY, downWidth, imageHeight(151));
                drawImage(graphics, 151, downX - downFrame, downY, 20);
                int upWidth = imageWidth(150) >> 1;
                int upX = sc_x - upWidth / 2;
                int upY = sc_y - (upWidth << 1);
                int upFrame;
                if ((Game.keyStates & 0x4000) != 0) {
                    upFrame = upWidth;
                } else {
                    upFrame = 0;
                }
                graphics.setClip(upX, upY, upWidth, imageHeight(150));
                drawImage(graphics, 150, upX - upFrame, upY, 20);
                int fireWidth = imageWidth(51) >> 1;
                int fireX = sc_x - fireWidth / 2;
                int fireY = sc_y - fireWidth / 2;
                int fireFrame;
                if ((Game.keyStates & 0x10000) != 0) {
                    fireFrame = fireWidth;
                } else {
                    fireFrame = 0;
                }
                graphics.setClip(fireX, fireY, fireWidth, imageHeight(51));
                drawImage(graphics, 51, fireX - fireFrame, fireY, 20);
                textY += 4;
            } else {
                textY = box_y + box_size / 2 - lineHeight * 3 / 2;
                if (Game.extraText >= 0) {
                    textY -= lineHeight / 2;
                }
            }
            int textX = sc_x;
            graphics.setClip(0, 0, sc_w, sc_h);
            drawText(graphics, Game.titleText, textX, textY, 2, 2);
            drawText(graphics, Game.bodyText, textX, textY + lineHeight, 2, 2);
            if (Game.hintText >= 0) {
                drawText(graphics, Game.hintText, textX, textY + lineHeight * 2, 2, 2);
            }
            if (Game.extraText >= 0) {
                drawText(graphics, Game.extraText, textX, textY + lineHeight * 3, 2, 2);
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
        bounceSpeedY -= 1024;
        if ((bounceY += bounceSpeedY) < 0 && fromFixed(bounceX) == 0) {
            bounceY = 0;
            bounceSpeedY = 0;
            bouncing = false;
        } else if (bounceY < bounceFloor && fromFixed(bounceX) != 0) {
            bounceSpeedY = -bounceSpeedY;
            bounceY = bounceFloor;
        }
        if (fromFixed(bounceX += bounceSpeedX) < 0) {
            bounceX = 0;
        }
        int baseY = bottomY - 36;
        int letter = bounceLetter - 1;
        int letterX = letter * 18 + fromFixed(bounceX);
        int height = fromFixed(bounceY);
        graphics.setClip(letterX + 28, baseY - height, 36, 36);
        drawImage(graphics, (int) "".charAt(letter), letterX + 28 - 1, baseY - height - 1, 20);
        int markX = letterX + 28 + 9;
        int markY = baseY - height + 18;
        graphics.clipRect(markX, markY, imageWidth(160), imageHeight(160));
        drawImage(graphics, 160, markX, markY, 20);
        drawLetterMark(graphics, markX, markY, (long) letter);
    }

    // each level needs 200 points plus 10 per level already reached
    static int calcLevel() {
        int level = 0;
        for (int needed = 0; needed <= score; needed += 200 + level * 10) {
            level++;
        }
        level--;
        return level;
    }

    // letters drop out one after another; clears the flag once all are gone
    private static void drawLettersLeaving(Graphics graphics) {
        leaveTick++;
        int baseY = bottomY - 36;
        int delay = 0;
        int finished = 1;
        for (int k = 0; k < "".length(); k++) {
            int drop = (leaveTick - delay) << 2;
            if (delay > leaveTick) {
                int letterX = k * 18;
                int offset = 0;
                graphics.setClip(letterX + 28, baseY, 36, 36);
                drawImage(graphics, (int) "".charAt(k), letterX + 28 - 1, baseY - 1, 20);
                int markX = letterX + 28 - 1 + 9;
                int markY = baseY - 1 + 18;
                graphics.clipRect(markX, markY, imageWidth(160), imageHeight(160));
                drawImage(graphics, 160, markX, markY, 20);
                drawLetterMark(graphics, markX, markY, (long) k);
                finished = 0;
            } else {
                int letterX = k * 18;
                int offset = -drop;
                if (drop < 86 + k * 36) {
                    graphics.setClip(letterX + 28, baseY - offset, 36, 36);
                    drawImage(graphics, (int) "".charAt(k), letterX + 28 - 1, baseY - offset - 1, 20);
                    int markX = letterX + 28 - 1 + 9;
                    int markY = baseY - offset - 1 + 18;
                    graphics.clipRect(markX, markY, imageWidth(160), imageHeight(160));
                    drawImage(graphics, 160, markX, markY, 20);
                    drawLetterMark(graphics, markX, markY, (long) k);
                    finished = 0;
                }
            }
            delay += 8;
        }
        if (finished != 0) {
            lettersLeaving = false;
            leaveTick = 0;
        }
    }

    private static void drawGroupEffects(Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int limit = MODE_ALT - scroll_id;
        int startX = 0;
        int startY = 0;
        int blockStart = 0;
        int blockNumber = 1;
        if (groups[0] > 0 && time > 0) {
            short count = groups[0];
            for (int pos = 1; pos <= blockStart + count + 1; pos++) {
                if (pos + 1 < groups.length) {
                    if (pos == blockStart + count + 1) {
                        // move on to the next block
                        blockNumber++;
                        if ((blockStart = pos + (count << 3) - count) + 1 >= groups.length || blockNumber > time) {
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            return;
                        }
                        if ((count = groups[blockStart]) <= 0 || blockNumber > time) {
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            return;
                        }
                        pos = blockStart;
                    } else if (groups[pos + count * 1 - count] != -1) {
                        graphics.setClip(0, 0, sc_w, sc_h);
                        // field k of this entry lies at pos + count * k - count
                        short frame = groups[pos + count * 1 - count];
                        short type = groups[pos + count * 8 - count];
                        short x = groups[pos + count * 2 - count];
                        short y = groups[pos + count * 3 - count];
                        short depth = groups[pos + count * 4 - count];
                        int progressX = 36 + progress * 100 / progressMax * 187 / 100;
                        int spareA = 0;
                        int spareB = 0;
                        int spareC = 0;
                        switch (type) {
                            case 1:
                            case 2:
                                if (depth < limit && depth >= 0) {
                                    if (type == 1) {
                                        drawBlock(graphics, x, y, depth, 0);
                                        break;
                                    }
                                    drawBlock(graphics, x, y, depth, progressX);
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
                                    char offsetY = "".charAt(step * 2 + 1);
                                    graphics.clipRect(x, y,
                                            "".charAt(step * 2),
                                            "".charAt(step * 2 + 1));
                                    drawImage(graphics, 6, x, y - offsetY, 20);
                                    break;
                                }
                            case 4:
                                {
                                    int step = 0;
                                    if (frame >= 2) {
                                        step = 4 - frame;
                                    }
                                    int frameX = step * (imageWidth(38) / 3);
                                    graphics.clipRect(Math.max(x, progressX), y, imageWidth(38) / 3, imageHeight(38));
                                    drawImage(graphics, 38, x - frameX, y, 20);
                                    break;
                                }
                            case 5:
                                {
                                    int step = frame;
                                    if (frame >= 3) {
                                        step = 6 - frame;
                                    }
                                    char offsetY = "".charAt(step * 2 + 1);
                                    char width = "".charAt(step * 2);
                                    char height = ""
                                            .charAt(step * 2 + 1);
                                    graphics.clipRect(Math.max(x, progressX), y, width, height);
                                    drawImage(graphics, 6, x, y - offsetY, 20);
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
        int blink = random(80) == 0 ? 1 : 0;
        char faceImage = "".charAt(face);
        int faceX = x - (imageWidth(faceImage) >> 1);
        int faceHeight = imageHeight(faceImage);
        int faceY = y - (faceHeight >> 1);
        short eyeOffsetY = (short) "".charAt((eyeState << 1) + 1);
        short eyeWidth = (short) "".charAt(eyeState << 1);
        short eyeHeight = (short) "".charAt((eyeState << 1) + 1);
        int eyesX = x - (imageWidth(152) >> 1);
        int eyesY = faceY + faceHeight - eyeHeight - eyeHeight / 5;
        short pupilOffsetY = (short) "".charAt((lookState << 1) + 1);
        short pupilWidth = (short) "".charAt(lookState << 1);
        short pupilHeight = (short) "".charAt((lookState << 1) + 1);
        int leftIndex = eyeState
                * (""
                .length() / numSet) + (lookState << 1);
        int leftX = eyesX
                + (short) ""
                .charAt(leftIndex);
        int leftY = eyesY
                + (short) ""
                .charAt(leftIndex + 1);
        int rightIndex = eyeState
                * (""
                .length() / numSet) + (lookState << 1);
        int rightX = eyesX
                + (short) ""
                .charAt(rightIndex);
        int rightY = eyesY
                + (short) ""
                .charAt(rightIndex + 1);
        graphics.setClip(faceX, faceY, imageWidth(faceImage), faceHeight);
        drawImage(graphics, (int) faceImage, faceX, faceY, 20);
        if (blink == 0) {
            graphics.setClip(eyesX, eyesY, eyeWidth, eyeHeight);
            drawImage(graphics, crying ? 7 : 152, eyesX, eyesY - eyeOffsetY, 20);
            graphics.setClip(leftX, leftY, pupilWidth, pupilHeight);
            drawImage(graphics, 19, leftX, leftY - pupilOffsetY, 20);
            graphics.setClip(rightX, rightY, pupilWidth, pupilHeight);
            drawImage(graphics, 19, rightX, rightY - pupilOffsetY, 20);
        } else {
            graphics.setClip(eyesX, eyesY, imageWidth(84), imageHeight(84));
            drawImage(graphics, 84, eyesX, eyesY, 20);
        }
        if (crying) {
            for (int k = 0; k < 16; k += 4) {
                if (drops[k + 3] < 0 && random(20) == 0) {
                    if (random(2) == 0) {
                        drops[k] = leftX;
                        drops[k + 1] = leftY + pupilHeight;
                        drops[k + 2] = random(20) + 20;
                        drops[k + 3] = 0;
                    } else {
                        drops[k] = rightX;
                        drops[k + 1] = rightY + pupilHeight;
                        drops[k + 2] = random(20) + 20;
                        drops[k + 3] = 0;
                    }
                }
                if (drops[k + 3] >= 0) {
                    drops[k + 1]++;
                    drops[k + 3]++;
                    if (drops[k + 3] >= drops[k + 2]) {
                        drops[k + 3] = -1;
                    } else {
                        int frame;
                        if ((frame = drops[k + 3] / (drops[k + 2] / 3)) > 2) {
                            frame = 2;
                        }
                        char dropHeight = "".charAt(frame << 1);
                        char dropOffsetY = "".charAt((frame << 1) + 1);
                        graphics.setClip(drops[k], drops[k + 1], imageWidth(122), dropHeight);
                        drawImage(graphics, 122, drops[k], drops[k + 1] - dropOffsetY, 20);
                        graphics.setClip(drops[k], drops[k + 1], imageWidth(122), dropHeight);
                        drawImage(graphics, 122, drops[k], drops[k + 1] - dropOffsetY, 20);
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
        int volume = 1;
        int track = -1;
        controlSound(-1, volume, 0);
        if (player != null) {
            player.close();
            player = null;
        }
    }

}
