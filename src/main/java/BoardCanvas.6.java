import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class BoardCanvas extends GameCanvas
{
	static Graphics graphics;
	static BoardCanvas instance;
	static int screenWidth;
	static int screenHeight;
	private static int centerY;
	static boolean paused = false;
	private static String label = "";
	static String[] labels = new String[176];
	private static int backgroundColor = 0xFFFFFF;
	private static String statusText;
	private static int contentHeight;
	private static int scrollPos;
	private static int visibleHeight;
	private static int scrollEndDelay;
	private static int[] bitOffsets = {
		0, 1, 2, 4
	};
	private static int[] dirBits = {
		0, 32, 64
	};
	private static String[] labels2;
	private static boolean[] enabled;
	static final int ROW_HEIGHT;
	static final int COLUMN_WIDTH;
	static final int MAX_ENTRIES;
	static final int bankF;
	static final int MODE_NONE;
	static final int FRAME_LIMIT;
	static final int MAX_LEVEL;
	static final int CURSOR_MAX;
	static final int BUTTON_COUNT;
	static final int[] np = new int[36];
	static final long[] boardMasks = new long[MASK_COUNT];
	private static long[] bitSetB = new long[MASK_COUNT];
	static final long[] masks = new long[13];
	static final int[] counters = new int[13];
	private static int[] effectLife = new int[30];
	private static int[] effectValue = new int[30];
	private static int[] effectState = new int[30];
	static final int[] slotCounts = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	private static int[] cellLeft = new int[36];
	private static int[] cellTop = new int[36];
	private static int[] cellType = new int[36];
	static final int[] dirtyTiles = new int[36];
	private static int[] cellState = new int[36];
	static int bonusLimit = 0;
	static int selectedIndex = -1;
	static boolean confirmed = false;
	static boolean cancelled = false;
	static boolean halted = false;
	static long bitMask = 0L;
	static boolean hidden;
	static boolean musicOn;
	static boolean firstDraw = true;
	static int cursorX = -1;
	static int cursorY = 3;
	private static int drawFlags;
	static boolean introShown = false;
	private static int leftPlayerScore;
	private static int mode;
	private static boolean leftPressed = false;
	private static boolean rightPressed = false;
	static final boolean[] flagTable = new boolean["hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length()];
	private static int[] charOrder = new int["hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length()];
	private static int charIndex = 0;
	private static String[] lines = new String[32];
	private static int lineCount;
	private static int lineIndex;
	private static int stateTime;
	static int state = 1;
	static int lastState = -1;
	static int prevIndex = 0;
	private static int hoverIndex = -1;
	private static int colorIndex = 0;
	private static int colorValue = 0;
	private static int equippedItem;
	private static short[] itemIds = new short[20];
	private static short[] itemCounts = new short[20];
	private static int frameCount = 0;
	private static int[] intTable16 = new int[16];
	private static int charCursorX = 0;
	private static int textWidth;
	private static boolean hasVoice = false;
	static boolean bufferReady;
	private static boolean soundEnabled = true;

	static void setCursor(int cx, int cy) {
		cursorX = cx;
		cursorY = cy;
		
		if (horizontalSlide(cy, boardMasks) != 0) {
			cursorY = selectedIndex % 6;
		}
		if (verticalSlide(cursorX, boardMasks) != 0) {
			cursorX = selectedIndex / 6;
		}
	}

	static void resetState() {
		int i;
		for (i = 0; i < 16; i++) {
			intTable16[i] = -1;
		}
		for (i = 0; i < "hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length(); i++) {
			flagTable[i] = false;
			charOrder[i] = i;
		}
		for (i = 0; i < 20; i++) {
			itemIds[i] = (short)nextRandom(5);
			itemCounts[i] = 1;
		}
		clearActionBindings();
	}
	
	static boolean updateAnimation() {
		boolean shouldRender = true;
		stateTime++;
		if ((drawFlags & 1) != 0) {
			shouldRender = false;
		}
		
		switch (state) {
			case 4:
			case 9:
				frameCount++;
				break;
			case 8:
			case 10:
				break;
			case 11:
				{
					int step = fontHeight(2);
					// initial delay before the text starts scrolling
					if (equippedItem < 0) {
						equippedItem++;
						frameCount++;
						break;
					}
					if (scrollPos < contentHeight - visibleHeight) {
						if (++equippedItem >= step) {
							equippedItem -= step;
							scrollBy(1);
						}
						frameCount++;
						break;
					}
					// pause at the end before leaving the screen
					if (equippedItem < scrollEndDelay) {
						equippedItem++;
						frameCount++;
						break;
					}
					setMode(4);
					bufferReady = false;
					setScreen(0);
					frameCount++;
					break;
				}
			default:
				return shouldRender;
		}
		
		shouldRender = false;
		return shouldRender;
	}
	
	static boolean processKeys() {
		int keyStates = Game.keysPressed;

		if ((Game.keysPressed & 0x800000) != 0 && isActionBound(1, 1)) {
			if (state != 8 && state != 10 && state != 11 && state != 12) {
				if ((drawFlags & 1) != 0 && mode == 2) {
					setMode(1);
				} else if (state != 4 && state != 9) {
					setMode(0);
				} else {
					frameCount = 0;
					for (int i = 0; i < 20; i++) {
						itemCounts[i] = 1;
					}
					setMode(0);
				}
			} else {
				setMode(4);
			}
			bufferReady = false;
			setScreen(0);
			return false;
		}
		
		if ((leftPlayerScore & 1) != 0) {
			if ((keyStates & 0x10000) != 0) {
				if (hoverIndex < 0) {
					hoverIndex = lineIndex;
				} else {
					hoverIndex = -1;
				}

				int pending = 1;
				checkFunc:
				{
					switch (mode) {
						case 0:
							if (lines[lineIndex] == labels[30]) {
								if (Game.gameMode > 0 && !Game.gameFinished) {
									Game.saveState();
								}
								setMode(1);
								pending = 0;
								break checkFunc;
							}
							if (lines[lineIndex] == labels[35]) {
								setMode(4);
								pending = 0;
								break checkFunc;
							}
							if (lines[lineIndex] == labels[32]) {
								clearActionBindings();
								Game.clearGame();
								setScreen(9);
								bindAction(1);
								frameCount = 0;
								for (int i = 0; i < 20; i++) {
									itemCounts[i] = 1;
								}
								pending = 1;
								break checkFunc;
							}
							if (lines[lineIndex] == labels[34]) {
								setMode(3);
								pending = 0;
								break checkFunc;
							}
							if (lines[lineIndex] == labels[31]) {
								clearActionBindings();
								setScreen(4);
								bindAction(1);
								frameCount = 0;
								for (int i = 0; i < 20; i++) {
									itemCounts[i] = 1;
								}
								pending = 1;
								break checkFunc;
							}
							if (lines[lineIndex] == labels[36]) {
								setMode(5);
								pending = 0;
								break checkFunc;
							}
							if (lines[lineIndex] == labels[70]) {
								setMode(7);
								pending = 0;
								break checkFunc;
							}
							if (lines[lineIndex] == labels[33]) {
								updateFrame();
								pending = 1;
								break checkFunc;
							}
							pending = 0;
							break checkFunc;
						case 1:
							{
								int choice;
								if (lines[lineIndex] == labels[37]) {
									System.out.println("");
									choice = 1;
									firstDraw = true;
								} else if (lines[lineIndex] == labels[38]) {
									choice = 2;
								} else if (lines[lineIndex] == labels[39]) {
									choice = 3;
									firstDraw = true;
								} else {
									choice = 4;
									firstDraw = true;
								}
								boolean exists = false;
								if (choice != 2) {
									String recordName = "";
									if (choice == 3) {
										recordName = "";
									} else if (choice == 4) {
										recordName = "";
									}
									exists = recordExists(recordName);
								}
								if (!exists) {
									if (choice != 2 && !Game.introSeen) {
										Game.pendingMode = choice;
										Game.showLoading(false);
									} else {
										Game.pendingMode = 0;
										startGame(choice);
									}
									pending = 1;
									break checkFunc;
								}
								Game.selectedMode = choice;
								setMode(2);
								pending = 0;
								break checkFunc;
							}
						case 2:
							if (lines[lineIndex] == labels[41]) {
								Game.savedLevel = -1;
								Game.gameMode = Game.selectedMode;
								lastState = 0;
								Game.lives = 4;
								Game.bonus = 0;
								prevIndex = 0;
								Game.continueGame();
								updateFrame();
								pending = 1;
								break checkFunc;
							}
							setMode(6);
							pending = 0;
							break checkFunc;
						case 3:
							if (lines[lineIndex] == labels[70]) {
								setMode(7);
							}
							pending = 0;
							break checkFunc;
						case 4:
							if (lines[lineIndex] == labels[92]) {
								pending = 1;
								setScreen(8);
								break checkFunc;
							}
							if (lines[lineIndex] == labels[94]) {
								pending = 1;
								setScreen(10);
								break checkFunc;
							}
							if (lines[lineIndex] == labels[91]) {
								if (Game.gameMode > 0) {
									Game.saveState();
								}
								if (Game.selectedMode == 0 || Game.gameMode == 0) {
									Game.returnToTitle = true;
								}
								Game.quitRequested = true;
								Game.showLoading(false);
								pending = 1;
								break checkFunc;
							}
							setScreen(11);
							pending = 1;
							break checkFunc;
						case 5:
							if (lines[lineIndex] == labels[43]) {
								Game.midlet.destroyApp(true);
								break checkFunc;
							}
							if (lines[lineIndex] == labels[44]) {
								setMode(0);
								pending = 0;
							}
							break checkFunc;
						case 6:
							if (lines[lineIndex] == labels[43]) {
								if (Game.selectedMode != 2 && !Game.introSeen) {
									Game.pendingMode = Game.selectedMode;
									Game.showLoading(false);
								} else {
									startGame(Game.selectedMode);
								}
								pending = 1;
								break checkFunc;
							}
							if (lines[lineIndex] == labels[44]) {
								setMode(2);
								pending = 0;
							}
							break checkFunc;
						case 7:
							break;
						default:
							break checkFunc;
					}
					// confirmation to reset all progress
					if (lines[lineIndex] == labels[43]) {
						Game.hintMove = true;
						Game.hintSwap = true;
						Game.hintMatch = true;
						Game.hintCombo = true;
						Game.hintBonus = true;
						Game.hintTime = true;
						Game.savedScore = 0;
						Game.savedLevel = -1;
						Game.savedStage = -1;
						Game.savedLevel = -1;
						Game.introSeen = false;
						setMode(3);
						pending = 0;
					} else if (lines[lineIndex] == labels[44]) {
						setMode(3);
						pending = 0;
					}
				}
				if (pending != 0) {
					clearPending(1);
				}
				return false;
			}
			if ((keyStates & 0x8000) != 0) {
				lineIndex = (lineIndex + 1) % lineCount;
				if (mode != 5 && mode != 7 && mode != 6 && mode != 2) {
					textWidth = wrapText(lines[lineIndex + lineCount], 0, lines[lineIndex + lineCount].length(), 145, 70, 2, false);
				}
				return false;
			}
			if ((keyStates & 0x4000) != 0) {
				lineIndex = (lineIndex + lineCount - 1) % lineCount;
				if (mode != 5 && mode != 7 && mode != 6 && mode != 2) {
					textWidth = wrapText(lines[lineIndex + lineCount], 0, lines[lineIndex + lineCount].length(), 145, 70, 2, false);
				}
				return false;
			}
			if ((keyStates & 0x3000) != 0) {
				int nextRow = lineIndex;
				if (mode == 3) {
					if (lines[nextRow] == labels[57]) {
						boolean on = !soundEnabled;
						soundEnabled = on;
						introShown = on;
						if (!on) {
							controlSound(7, 1, 0);
						} else {
							controlSound(7, 0, 1);
						}
					} else if (lines[nextRow] == labels[60]) {
						if ((keyStates & 0x1000) != 0) {
							Game.language = (5 + Game.language - 1) % 5;
						} else {
							Game.language = (Game.language + 1) % 5;
						}
						Game.applyLanguage();
						setMode(3);
						lineIndex = 1;
						textWidth = wrapText(lines[lineIndex + lineCount], 0, lines[lineIndex + lineCount].length(), 145, 70, 2, false);
					} else if (lines[nextRow] == labels[64]) {
						Game.settingValue = Game.settingValue == 1 ? 0 : 1;
					} else if (lines[nextRow] == labels[67]) {
						Game.settingFlag = !Game.settingFlag;
					}
				}
				return false;
			}
			if ((keyStates & 0x400000) != 0) {
				return true;
			}
			return false;
		}

		if (state == 5) {
			hasVoice = true;
			if ((keyStates & 0x800000) != 0) {
				soundEnabled = false;
				clearActionBindings();
				setMode(0);
				setScreen(0);
				return false;
			}
			if ((keyStates & 0x400000) != 0) {
				soundEnabled = true;
				clearActionBindings();
				setMode(0);
				setScreen(0);
				return false;
			}
		} else if (state == 4) {
			leftPressed = false;
			rightPressed = false;
			
			if ((keyStates & 0x10000) != 0) {
				return false;
			}
			if ((keyStates & 0x2000) != 0) {
				charIndex++;
				if (charIndex == "hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length()) {
					charIndex = 0;
				}
				leftPressed = true;
				charCursorX = wrapStringIndex(""
						.charAt(charOrder[charIndex]), screenWidth - 2, screenHeight - 14 - fontHeight(1) - 123, 1, false);
				return false;
			}
			if ((keyStates & 0x1000) != 0) {
				charIndex--;
				if (charIndex == -1) {
					charIndex = "hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length() - 1;
				}
				rightPressed = true;
				charCursorX = wrapStringIndex(""
						.charAt(charOrder[charIndex]), screenWidth - 2, screenHeight - 14 - fontHeight(1) - 123, 1, false);
				return false;
			}
		} else if (state == 8) {
			if ((keyStates & 0x4000) != 0) {
				scrollBy(-1);
				return false;
			}
			if ((keyStates & 0x8000) != 0) {
				scrollBy(1);
				return false;
			}
		} else if (state == 10) {
			if ((keyStates & 0x4000) != 0) {
				scrollBy(-1);
				return false;
			}
			if ((keyStates & 0x8000) != 0) {
				scrollBy(1);
				return false;
			}
		} else if (state == 13) {
			// name entry: three characters from the 59 printable ones starting at space
			if ((keyStates & 0x8000) != 0) {
				colorValue = (colorValue - 1 + 59) % 59;
			} else if ((keyStates & 0x4000) != 0) {
				colorValue = (colorValue + 1) % 59;
			} else if ((keyStates & 0x1000) != 0) {
				colorIndex = (colorIndex - 1 + 3) % 3;
				colorValue = Game.playerInitials[colorIndex] - 32;
			} else if ((keyStates & 0x2000) != 0) {
				colorIndex = (colorIndex + 1) % 3;
				colorValue = Game.playerInitials[colorIndex] - 32;
			} else if ((keyStates & 0x10000) != 0) {
				colorIndex = (colorIndex + 1) % 3;
				colorValue = Game.playerInitials[colorIndex] - 32;
			} else if ((keyStates & 0x400000) != 0) {
				colorIndex = 0;
				clearActionBindings();
				Game.clearGame();
				Game.saveState();
				clearPending(1);
				setScreen(9);
				bindAction(1);
				return false;
			}
			Game.playerInitials[colorIndex] = (char) (32 + colorValue);
		}
		
		return true;
	}

	// the second argument is ignored; the repeat period is fixed at 5 frames
	private static boolean isTimedKeyDown(int keyMask, int delay) {
		if (Game.frameCounter % 5 == 4 && (Game.keysHeld & keyMask) != 0) {
			return true;
		}
		return false;
	}
	
	static void setScreen(int newState) {
		stateTime = 0;
		state = newState;
		Game.fullRepaint = true;

		if (state == 5) {
			wrapStringIndex(29, screenWidth - 4, centerY, 1, false);
			clearActionBindings();
			bindAction(8);
			bindAction(9);
		} else if (state == 8) {
			wrapStringIndex(162, screenWidth - 4, 
					screenHeight - 6 - fontHeight(1) - getSelectedIndex(), 2, true);
			backgroundColor = 0xF2F200;
		} else if (state == 10) {
			wrapStringIndex(100, screenWidth - 4, 
					screenHeight - getSelectedIndex() - 8 - 
					fontHeight(1) - 123, 2, true);

			backgroundColor = 0xF2F200;
			wrapStringIndex(100, screenWidth - 4, 
					screenHeight - getSelectedIndex() - 8 - 
					fontHeight(1) - 123, 2, true);
		} else if (state == 11) {
			int y = screenHeight - 
					getSelectedIndex() - 
					6 - 
					61;
			wrapStringIndex(160, 
					screenWidth - 4, 
					y, 
					2, false);
			
			equippedItem = -y;
		} else if (state == 13) {
			colorValue = 33;
			
			for (int i = 0; i < 3; i++) {
				Game.playerInitials[i] = 'A';
			}
			
			clearActionBindings();
			bindAction(11);
		} else if (state == 4) {
			// unlocked entries first, then the locked ones
			int index = 0;
			for (int i = 0; i < "hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length(); i++) {
				if (flagTable[i]) {
					charOrder[index++] = i;
				}
			}
			
			for (int i = 0; i < "hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length(); i++) {
				if (!flagTable[i]) {
					charOrder[index++] = i;
				}
			}
			
			charCursorX = wrapStringIndex(""
					.charAt(charOrder[charIndex]), screenWidth - 2, screenHeight - 14 - fontHeight(1) - 123, 1, false);
		} else if (state == 9) {
			bindAction(1);
		} else {
			Game.fullRepaint = false;
		}
	}
}
