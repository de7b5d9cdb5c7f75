import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class BoardCanvas extends GameCanvas
{
	static Graphics graphics;
	static BoardCanvas instance;

	static int screenWidth,
			screenHeight;

	private static int centerX,
			centerY,
			textHeight;

	static boolean paused = false;

	private static String update = "";
	static String[] instructions = new String[176];
	private static int[] playerStarts =
	{0, 32, 64};
	private static String[] labels2,
			textLines;
	static final int MAX_ENTRIES;
	static final int MODE_NONE;
	static final int MODE_ALT;
	static final int MODE_LIST;

	static final long[] boardMasks = new long[BOARD_MASK_COUNT];
	static final long[] colMasks = new long[13];
	static final int[] counters = new int[13];
	static final int[] buffer = new int[12];

	static int selectedIndex = -1,
			cursorX,
			cursorY,
			creditsScroll,
			helpPage;

	private static int drawFlags;
	private static int mode;

	private static boolean leftPressed = false,
			rightPressed = false;


	final static boolean[] accessibleColumns = new boolean["hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length()];
	static private int[] accessibleColumnIndices = new int["hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length()];
	private static int index = 0;

	private static String[] menuItems = new String[32];
	private static int menuItemCount,
			menuSelection,
			frameCounter;

	static int state = 1;

	private static int nameCursor = 0;
	private static int equippedItem;
	private static int menuPaintCount = 0;

	private static int[] creditsParticleState = new int[16];

	private static int infoTextWidth = 0;
	private static int bannerOffset,
			menuTextWidth;

	// number of frames a score row takes to slide in
	private static int slideFrames = 10;

	static int boardOriginX = 0;
	static int boardOriginY = 0;
	private static int equipY = 108;
	static int boardSize = 216;

	private static boolean soundEnabled = true;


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
			menuPaintCount++;
			drawBorder(g2, 10, 20);
			g2.fillRect(28, 42, 184, 220);
			drawCaption(g2, "");
			int titleWidth = getImageWidth(173);
			drawTile(g2, 173, (screenWidth - titleWidth) / 2, 0, 20);
			g2.setClip(0, 0, screenWidth, screenHeight);
			int lineHeight = fontHeight(1);
			int midX = centerX;
			int y = getImageHeight(173);
			if (mode == 3)
			{
				int itemY = 49;
				for (int item = 0; item < menuItemCount; item++)
				{
					if (item == menuSelection)
					{
						int markerSize = getImageWidth(63);
						int markerY = itemY + (lineHeight - markerSize) / 2;
						int itemWidth = textWidth(menuItems[item], 1);
						int markerX = midX - itemWidth / 2 - markerSize - markerSize / 2;
						g2.setClip(markerX, markerY, markerSize, markerSize);
						int frame;
						int frameOffset;
						if ((frame = 2 + frameCounter / 3 % 5) < 5)
						{
							frameOffset = frame * markerSize;
						}
						else
						{
							frameOffset = (10 - frame - 1) * getImageWidth(63);
						}
						drawTile(g2, (int) "".charAt(2), markerX, markerY - frameOffset, 20);
						g2.setClip(0, 0, screenWidth, screenHeight);
						int rightMarkerX = markerX + (itemWidth + markerSize * 2);
						g2.setClip(rightMarkerX, markerY, markerSize, markerSize);
						drawTile(g2, (int) "".charAt(2), rightMarkerX, markerY - frameOffset, 20);
						g2.setClip(0, 0, screenWidth, screenHeight);
					}
					drawSubstring(g2, menuItems[item], 0, menuItems[item].length(), midX, itemY, 1, 2);
					drawSubstring(g2, menuItems[item], 0, menuItems[item].length(), midX, itemY, 1, 2);
					itemY += lineHeight;
					if (item == menuSelection)
					{
						// current value of the selected option
						String value = null;
						if (menuItems[item] == instructions[57])
						{
							value = instructions[soundEnabled ? 58 : 59];
						}
						else if (menuItems[item] == instructions[60])
						{
							value = instructions["".charAt(Game.optionValue)];
						}
						else if (menuItems[item] == instructions[64])
						{
							value = instructions[Game.optionMode == 0 ? 65 : 66];
						}
						else if (menuItems[item] == instructions[67])
						{
							value = instructions[!Game.optionSwitch ? 'E' : 'D'];
						}
						if (value != null)
						{
							g2.setColor(16777215);
							drawSubstring(g2, value, 0, value.length(), midX, itemY, 5, 2);
							int valueWidth = textWidth(value, 5);
							int wobble = frameCounter / 2 % 3;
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
				drawWrapped(g2, centerX - (menuTextWidth >> 1), 190, 2);
			}
			else
			{
				y -= 3;
				if (mode == 5)
				{
					drawText(g2, 25, midX, y, 1, 2);
					y += lineHeight * 2;
					showHint = false;
					int slotY = centerY + (centerY >> 2);
					drawSlot(g2, centerX + 50, slotY, 7, 2, 0, true);
					drawSlot(g2, centerX, slotY, 6, 0, 0, true);
					drawSlot(g2, centerX - 50, slotY, 4, 1, 0, true);
				}
				if (mode == 7)
				{
					drawWrapped(g2, midX - 69, 64, 2);
					y += lineHeight * 4;
					showHint = false;
				}
				if (mode == 6)
				{
					drawWrapped(g2, midX - 69, 62, 2);
					y += lineHeight * 4;
					showHint = false;
				}
				else if (mode == 2)
				{
					y += lineHeight * 2;
					showHint = false;
				}
				for (int item = 0; item < menuItemCount; item++)
				{
					if (item == menuSelection)
					{
						int markerSize = getImageWidth(63);
						int markerY = y + (lineHeight - markerSize) / 2;
						int itemWidth = textWidth(menuItems[item], 1);
						int markerX = midX - itemWidth / 2 - markerSize - markerSize / 2;
						g2.setClip(markerX, markerY, markerSize, markerSize);
						int frame;
						int frameOffset;
						if ((frame = 2 + frameCounter / 3 % 5) < 5)
						{
							frameOffset = frame * markerSize;
						}
						else
						{
							frameOffset = (10 - frame - 1) * markerSize;
						}
						drawTile(g2, (int) "".charAt(2), markerX, markerY - frameOffset, 20);
						g2.setClip(0, 0, screenWidth, screenHeight);
						int rightMarkerX = markerX + (itemWidth + markerSize * 2);
						g2.setClip(rightMarkerX, markerY, markerSize, markerSize);
						drawTile(g2, (int) "".charAt(2), rightMarkerX, markerY - frameOffset, 20);
						g2.setClip(0, 0, screenWidth, screenHeight);
					}
					drawSubstring(g2, menuItems[item], 0, menuItems[item].length(), midX, y, 1, 2);
					y += lineHeight;
				}
				if (showHint)
				{
					if (mode != 1 && mode != 4)
					{
						drawWrapped(g2, centerX - (menuTextWidth >> 1), 195, 2);
					}
					else
					{
						drawWrapped(g2, centerX - (menuTextWidth >> 1), 180, 2);
					}
				}
			}
			drawBorder(g2, 1, 9);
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
				int selectedChar = accessibleColumnIndices[index];
				int size = getImageWidth(42) / 2;
				int itemW = getImageHeight(42) / 4;
				drawBackground(g2);
				if (accessibleColumns[selectedChar])
				{
					drawCell(g2, selectedChar, centerX, 85);
					for (int particle = 0; particle < 16; particle += 4)
					{
						if (creditsParticleState[particle + 2] < 0)
						{
							creditsParticleState[particle + 2] = 10 * (randomInt(2) + 1);
							creditsParticleState[particle] = randomInt(size) - (size >> 1);
							creditsParticleState[particle + 1] = randomInt(itemW);
							creditsParticleState[particle + 3] = 0;
						}
						else
						{
							creditsParticleState[particle + 3] = creditsParticleState[particle + 2] / 3;
							drawIcon(g2, centerX + creditsParticleState[particle], 40 + creditsParticleState[particle + 1], creditsParticleState[particle + 3]);
							--creditsParticleState[particle + 2];
						}
					}
				}
				else
				{
					drawTile(g2, 125, centerX, 40, 17);
				}
				drawBorder(g2, 1, 9);
				g2.setClip(0, 0, screenWidth, screenHeight);
				int arrowY = 40 + getImageHeight(125) / 2 - 7;
				if (!leftPressed)
				{
					drawArrow(g2, centerX + screenWidth / 4, arrowY, 2, 16, 16711680);
				}

				if (rightPressed)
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
				drawText(g2, "hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".charAt(selectedChar), centerX, textY, 1, 2);
				textY += 115;
				drawWrapped(g2, centerX - (infoTextWidth >> 1), textY, 2);
				int charsLeft = Game.countUnlocked();
				int labelWidth = textWidth(instructions[101], 2);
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
				drawText(g2, 101, leftX, labelY, 2, 1);
				drawNumber(g2, charsLeft, numberX, labelY, 2);
				labelWidth = textWidth(instructions[102], 2);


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
				drawText(g2, 102, leftX, labelY, 2, 1);
				drawNumber(g2, "hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length() - charsLeft, numberX, labelY, 2);
				return;
			}
			else if (state == 3)
			{
				if (Game.scores != 12 && Game.scores != 11)
				{
					Graphics g2 = graphics;
					graphics.setClip(0, 0, screenWidth, screenHeight);
					if (Game.scores != 3 && Game.scores != 10)
					{
						long mask = cellBit(cursorY, cursorX);
						boolean selected = hasBits(mask, MODE_LIST, boardMasks);

						int border = (selected ? getImageWidth(119) << 1 : getImageWidth(157)) >> 1;

						int selectedX = selected ? selectedIndex % 6 * 36 + 36 : cursorY * 36 + 18;
						int selectedY = selected ? selectedIndex / 6 * 36 + 36 : cursorX * 36 + 18;

						int targetX = selected ? helpPage * 36 + 36 : helpPage * 36 + 18;
						int targetY = selected ? creditsScroll * 36 + 36 : creditsScroll * 36 + 18;

						int selectedRawX = boardOriginX + selectedX;
						int selectedRawY = boardOriginY + selectedY;

						int targetRawX = boardOriginX + targetX;
						int targetRawY = boardOriginY + targetY;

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

						if (cursorX <= creditsScroll && cursorX >= creditsScroll)
						{
							if (cursorY < helpPage || cursorY > helpPage)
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
				drawText(g2, 98, centerX, 2, 1, 2);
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
				int titleWidth = textWidth(instructions[99], 1);
				drawText(g2, 99, (screenWidth - titleWidth) / 2, titleY, 1, 1);
				g2.setColor(16776960);
				drawSubstring(g2, "", 0, 1, 1, 0, 5, 1);
				drawSubstring(g2, Game.footerText, 0, Game.footerText.length(), 1 + (glyphWidth + 1), 0, 5, 1);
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
				g2.setClip(0, 65, screenWidth, screenHeight - 65 - getSelectedIndex());
				drawWrapped(g2, 2, 65 - equippedItem, 2);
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
			drawBorder(g2, 1, 9);
			drawTile(g2, 174, 0, 0, 20);
			drawTile(g2, 175, screenWidth, 0, 24);
			drawText(g2, 95, centerX, 16, 4, 2);
			int y = 34;
			if (state != 9)
			{
				if (state == 13)
				{
					// name entry for a new high score
					y += lineHeight + lineHeight;
					int scoreWidth = numberWidth(Game.scoreNames[0], 4);
					drawNumber(g2, Game.scoreNames[0], centerX - scoreWidth / 2, y, 4);

					y += lineHeight + lineHeight;
					drawText(g2, 97, centerX, y, 4, 2);

					y += lineHeight + lineHeight;
					int nameWidth = charsWidth(Game.levelName, 0, 3, 4) + space;
					int cursorPos = centerX - nameWidth + charsWidth(Game.levelName, 0, nameCursor, 4);
					drawNumber(g2, Game.scoreNames[0], centerX, y, 4);
					drawCharsBlock(g2, Game.levelName, 0, 3, centerX - nameWidth, y, 4);
					int halfArrow = getImageWidth(24) >> 1;
					g2.setClip(cursorPos, y - getImageHeight(24), halfArrow, getImageHeight(24));
					drawTile(g2, 24, cursorPos - halfArrow, y - getImageHeight(24), 20);
					g2.setClip(cursorPos, y + lineHeight, halfArrow, getImageHeight(24));
					drawTile(g2, 24, cursorPos, y + lineHeight, 20);
				}
				return;
			}
			// high score table, rows slide in one after another
			int slideDistance = textHeight / 2;
			int rowDelay = 0;
			int nameWidth = charsWidth(Game.levelName, 0, 3, 4) + space;

			for (int entry = Game.scoreNames.length - 1; entry >= 0; --entry)
			{
				int offset = 0;
				int elapsed;
				if ((elapsed = frameCounter - rowDelay) > 0)
				{
					if (elapsed < slideFrames)
					{
						offset = slideDistance - slideDistance / slideFrames * elapsed;
					}

					y += lineHeight;
					drawNumber(g2, Game.scoreNames[entry], centerX + 30 + offset, y, 4);
					drawCharsBlock(g2, Game.levelName, entry * 3, 3, centerX - 30 - nameWidth - offset, y, 4);
					rowDelay += 5;
				}
			}
		}
	}

	private static void drawCell(Graphics g, int cell, int x, int y)
	{
		int image;
		if (cell < 8)
		{
			image = 42;
		}
		else if (cell < 16)
		{
			image = 39;
		}
		else
		{
			image = 37;
		}

		int columnOffset = 0;
		if (cell % 8 > 3)
		{
			columnOffset = getImageWidth(42) / 2;
		}

		int rowOffset = cell % 4 * (getImageHeight(42) / 4);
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
		resetEffects();
		g.setClip(30, 60, 173, 155);
		drawBackground(g);
		g.setClip(0, 0, screenWidth, 200);
		drawCaption(g, "");
		g.setClip(0, 0, screenWidth, screenHeight);
		drawCaption(g, "");
		g.setClip(0, 0, screenWidth, screenHeight);
		if (showText)
		{
			drawText(g, 153, centerX, 65, 2, 2);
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
			int minY = boardOriginY + (boardSize >> 1) - getImageHeight(180);
			int bannerY = boardOriginY + (boardSize >> 1) - bannerOffset * 3;
			int bannerX = boardOriginX + (boardSize >> 1);
			int halfHeight = getImageHeight(180) >> 1;
			if (bannerY <= centerY - halfHeight && minY <= centerY - halfHeight)
			{
				drawSlot(g, bannerX, bannerY > minY ? bannerY : minY, 6, 1, 2, false);
			}

		}
	}

	private static void drawLabelPanel(Graphics g, int textIndex, int textY)
	{
		int width = screenWidth;
		int labelWidth;
		if (textIndex != -1)
		{
			labelWidth = textWidth(instructions[textIndex], 1);
		}
		else
		{
			labelWidth = 100;
		}

		int capWidth = getImageWidth(163);
		int capHeight = getImageHeight(163);
		int top = boardOriginY + equipY - (capHeight >> 1);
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
			drawText(g, textIndex, centerX, textY, 1, 2);
		}

	}
}
