import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
	public static long startTime;
	public static long lastTime;
	public static int mode = 1;
	public static int phase2;
	public static boolean running2 = true;
	private static Graphics graphics;
	public static boolean paused;
	public static short[] charWidths;
	public static byte[] byteBuffer;
	public static int[] intBuffer;
	private static int[] intValues;
	private static byte[] saveBuffer3;
	public static int mode2;
	public static int counter;
	private static boolean confirmed;
	private static boolean ready;
	private static int frameIndex;
	public static int scrollOffset;
	private static Image panelImage;
	private static Image bannerImage2;
	private static Image backdropImage;
	private static Sprite activeLayer;
	private static Sprite badgeSprite;
	public static Graphics screenGraphics;
	public static byte[] cellState;
	public static int extraSlots;
	public static int colCount;
	public static int shownLines;
	public static String currentText;
	public static int hintIndex;
	private static int inputDelay;
	private static int textWidth;
	private static boolean clipEnabled;
	public static int clipX;
	public static int clipWidth;
	public static int scrollTop;
	public static String appProperty;
	public static String[] messageLines;
	private static boolean confirmed2;
	private static boolean dialogClosing;
	public static byte[][][] layerData;
	private static int[] levelIndex;
	public static int animStep;
	public static int offsetY;
	public static int fadeStep;
	public static int baseX;
	public static boolean captionPending;
	private static int barValue;
	private static int barMax;
	public static byte compareMask;
	public static int animationTick;
	public static boolean dirty;
	public static boolean gameOver;
	public static int cityId;
	public static int animTick;
	public static int cursorX;
	public static int cursorY2;
	public static int difficulty;
	public static int eventFlag;
	public static String caption;
	public static int screenId;
	private static byte[] logEntries;
	private static String[] labels2;
	public static String[] hints;
	public static String[][] cardNames;
	public static byte[] cellData;
	public static boolean inPlayMode;

	public static void buildStageInfo() {
		int stage;
		// The sum of both scores must be at least 1, or the stage index goes negative. The cap
		// keeps the index at 99, so logEntries needs 100 records of 6 bytes each.
		if ((stage = GameState.playerOne.score + GameState.playerTwo.score - 1) > 99) {
			stage = 99;
		}
		// Bytes 0 and 2 of a record differ, so the label from byte 2's side gets the extra suffix
		// string appended.
		if (logEntries[stage * 6] != logEntries[stage * 6 + 2]) {
			if (logEntries[stage * 6 + 2] == 0) {
				hintIndex = 0;
				currentText = lookupStageLabel(stage, hintIndex);
			} else {
				hintIndex = 1;
				currentText = cardNames[1][logEntries[stage * 6 + 1]];
			}
			currentText = new StringBuffer().append(currentText).append(getString(379)).toString();
		} else if (logEntries[stage * 6] == 0) {
			hintIndex = 0;
			currentText = lookupStageLabel(stage, hintIndex);
		} else {
			hintIndex = 1;
			currentText = cardNames[1][logEntries[stage * 6 + 1]];
		}
		// Byte 3 of the record is appended with an apostrophe after it, whichever branch picked
		// the label.
		currentText = new StringBuffer().append(currentText).append(" ")
				.append(logEntries[stage * 6 + 3]).append("'").toString();
	}

	/**
	 * Scans 16 records of 12 bytes in cellData and matches byte 8 against the entry's byte 1. A
	 * match returns the name with a trailing space; no match returns an empty string.
	 */
	private static String lookupStageLabel(int stage, int row) {
		for (int col = 0; col < 16; col++) {
			if (logEntries[stage * 6 + 1] == cellData[0 + col * 12 + 8]) {
				return new StringBuffer().append(cardNames[row][col]).append(" ")
						.toString();
			}
		}
		return "";
	}

	private static void drawMenuSprite(int x, int y) {
		activeLayer.drawFrame(graphics, 0, x, y, 0);
	}

	private static void drawBackdrop(boolean skipRefresh, boolean withLines) {
		graphics.setClip(0, 0, 128, 149);
		if (!skipRefresh && dirty && !gameOver) {
			drawCursor(cursorX, cursorY2);
			paintWorld();
		}
		if (backdropImage == null) {
			try {
				// The scratch buffer exists only while the image loads. On failure backdropImage
				// stays null and loading is retried on the next call.
				intBuffer = new int[352];
				backdropImage = loadImage(getString(329), 0);
				intBuffer = null;
			} catch (Exception ex) {
			}
		}
		if (withLines && backdropImage != null) {
			graphics.setClip(0, 0, 128, 149);
			// The same image is drawn at every even row, so it needs to be at least 2 pixels tall
			// to cover the area without gaps.
			for (int y = 0; y < 149; y += 2) {
				graphics.drawImage(backdropImage, 0, y, 0);
			}
		}
	}

	private static void drawButtons(int labelId, boolean showLeft, boolean showRight) {
		drawMenuPanel(0, 4);
		drawGradientBackdrop();
		drawLocalizedText(graphics, labelId, 87, 3, 0, 1, 0);
		if (showLeft) {
			drawLocalizedText(graphics,
					mode2 == 114 ? 0 : 177, 5, 141, 1, 0, 2);
		}
		if (showRight) {
			drawLocalizedText(graphics,
					mode2 == 105 && !inPlayMode ? 17 : mode2 == 120 ? 12 : 176, 123,
					141, 1, 2, 2);
		}
	}

	private static void drawMenuPanel(int x, int y) {
		Entity.menu.open(0, false);
		Entity.menu.sprite.draw(graphics, x + 0, y, false, false, Entity.menu.frameNo, 0);
	}

	private static void drawLocalizedBox(int id, int x, int y, int w, int h) {
		drawTextBox(getString(id), x, y, w, h);
	}

	private static void drawTextBox(String text, int x, int y, int w, int h) {
		graphics.setColor(0);
		graphics.fillRect(x + 1, y, w - 1, h + 1);
		graphics.setColor(16777215);
		graphics.fillRect(x + 2, y + 1, w - 3, h - 1);
		clipEnabled = true;
		clipX = x + 2;
		clipWidth = w - 4;
		// inputDelay is the scrolling x of the text, and drawing is limited to the box interior
		// through clipX and clipWidth.
		textWidth = drawText(graphics, text, inputDelay, y + 4, 1, 0, 2);
		clipEnabled = false;
		inputDelay -= 3;
		// Once the text's right edge has moved left of the box, it restarts at x 128, the screen
		// width.
		if (inputDelay + textWidth < x) {
			inputDelay = 128;
		}
	}

	private static int measureText(String text) {
		int start = 0;
		int from = 0;
		int widest = 0;
		// 94 is '^', the line separator. Text with no separator is measured in one call.
		if (text.indexOf(94) == -1) {
			return stringWidth(text, 1);
		}
		for (; start < text.length(); start++) {
			if (text.charAt(start) == '^' || start == text.length() - 1) {
				String part = "";
				if (from < start) {
					part = text.substring(from, start);
				}
				int partWidth = stringWidth(part, 1);
				if (widest < partWidth) {
					widest = partWidth;
				}
				from = start + 1;
			}
		}
		return widest;
	}

	/**
	 * Gives the number of '^' plus one, so an empty string counts as one line.
	 */
	private static int countLines(String text) {
		int lines = 1;
		int i = 0;
		while (i < text.length()) {
			if (text.charAt(i++) == '^') {
				lines++;
			}
		}
		return lines;
	}

	private static String fitText(String text, int x, int maxX) {
		if (x + measureText(text) > maxX) {
			text = wrapText(text, maxX - x, 1);
		}
		return text;
	}

	private static String wrapText(String text, int width, int lines) {
		int begin = 0;
		int end = 1;
		String result = "";
		int pos = 0;
		// In the other modes, a single '^' between characters is removed first, and a space is
		// inserted if neither neighbour is one. "ab^cd" becomes "ab cd", while "^^" is kept as a
		// hard break.
		if (mode2 != 123 && mode2 != 121 && mode2 != 112) {
			while (pos < text.length()) {
				if (pos != 0 && pos != text.length() - 1 && text.charAt(pos - 1) != '^'
						&& text.charAt(pos) == '^' && text.charAt(pos + 1) != '^') {
					String head = text.substring(0, pos);
					String tail = text.substring(pos + 1, text.length());
					String gap = "";
					if (text.charAt(pos - 1) != ' ' && text.charAt(pos + 1) != ' ') {
						gap = " ";
						pos++;
					}
					text = new StringBuffer().append(head).append(gap).append(tail)
							.toString();
				} else {
					pos++;
				}
			}
		}
		// Precondition: text has at least two characters, because charAt(end) starts at index 1.
		// Lines grow one character at a time while they are narrower than width.
		do {
			int measured;
			if ((measured = stringWidth(text.substring(begin, end), lines)) < width
					&& text.charAt(end) != '^') {
				end++;
			} else {
				if (text.charAt(end) != '^') {
					if (text.charAt(end) == ' ') {
						end--;
					}
					// Backs up to the last space so words stay whole. A segment with no space is
					// cut at the width limit.
					for (; end >= 0 && text.charAt(end) != ' '
							&& text.substring(begin, end).indexOf(32) != -1; end--) {
					}
				}
				result = new StringBuffer().append(result)
						.append(text.substring(begin, end)).append("^").toString();
				// The break character at end is dropped and the next line starts after it.
				end = (begin = end + 1) + 1;
			}
		} while (end < text.length());
		String last;
		return last = new StringBuffer().append(result).append(text.substring(begin, end))
				.toString();
	}

	private static int drawLocalizedWrapped(int id, int x, int y, int step, int spare,
			int flags, int style, int count) {
		return drawWrappedLines(getString(id), x, y, step, flags, style, count);
	}

	private static int drawWrappedLines(String text, int x, int y, int step, int flags,
			int align, int count) {
		int textWidth = measureText(text);
		int left = x;
		// Bit 2 means right-aligned and bit 1 means centred. Only the wrap check uses the shifted
		// left edge; drawing still passes x and flags.
		if ((flags & 2) != 0) {
			left -= textWidth;
		} else if ((flags & 1) != 0) {
			left -= textWidth >> 1;
		}
		String wrapped;
		// Lines are wrapped against a right edge of 124.
		int length = (wrapped = fitText(text, left, 124)).length();
		int begin = 0;
		int lines = 0;
		while (begin < length) {
			int end;
			if ((end = wrapped.indexOf(94, begin)) == -1) {
				end = length;
			}
			// Lines outside the screen are skipped but still advance y and count, so the return
			// value is the full line count.
			if (y > 0 && y < 149) {
				String line = wrapped.substring(begin, end);
				// In these modes only lines between y 34 and 104 are drawn, the visible list
				// window.
				if (mode2 != 123 && mode2 != 119 && mode2 != 121
						&& (mode2 != 113 || animationTick <= 56) && mode2 != -1
						|| y >= 34 && y <= 104) {
					if (count == -1) {
						drawText(
								graphics,
								line,
								x,
								y,
								mode2 == 112 ? 0
										: mode2 != 125
												&& (mode2 != 113 || animationTick > 56
														|| confirmed && ready) ? 1 : 1,
								flags, align);
					} else if (y >= scrollTop && y <= scrollTop + step * (count - 1)) {
						drawText(graphics, line, x, y, 1, flags, 2);
					}
				}
			}
			y += step;
			begin = end + 1;
			lines++;
		}
		return lines;
	}

	private static int drawMenuList(String text, int startY) {
		// The split lines are cached. Set messageLines to null to rebuild them after the text
		// changes.
		if (messageLines == null) {
			if (mode2 == 121) {
				messageLines = splitBySeparator(fitText(text, 8, 124));
			} else if (mode2 == 123) {
				messageLines = splitBySeparator(fitText(text, 8, 128));
			} else {
				messageLines = splitBySeparator(text);
				if (appProperty == null) {
					appProperty = ((MIDlet) GloftRF07.midlet)
							.getAppProperty(getString(402));
				}
				StringBuffer buffer = new StringBuffer();
				String[] lines = messageLines;
				// In this mode the text must split into at least five parts, because the app
				// property is appended to the fifth.
				lines[4] = buffer.append(lines[4]).append(appProperty).toString();
			}
		}
		int y = startY;
		for (int i = 0; i < messageLines.length; i++) {
			y += 9;
			if (y >= 34) {
				if (y > 104) {
					break;
				}
				// A leading '-' marks a centred line, and the dash itself is not drawn.
				if (mode2 != 121 && messageLines[i].indexOf(45) == 0) {
					drawText(graphics, messageLines[i].substring(1,
							messageLines[i].length()), 64, y, 1, 1, 1);
				} else {
					drawText(
							graphics,
							messageLines[i],
							mode2 != 121 && mode2 != 123 ? 64 : 8,
							y,
							1,
							mode2 != 121 && mode2 != 123 ? 1 : 0,
							0);
				}
			}
		}
		return messageLines.length;
	}

	private static String[] splitBySeparator(String text) {
		int count = 0;
		int length = text.length();
		int found;
		// Counts the parts. A trailing '^' adds no empty part: "a^" gives ["a"], "a^^b" gives
		// ["a", "", "b"], and "" gives an empty array.
		for (int from = 0; from < length; from = found + 1) {
			found = text.indexOf(94, from);
			count++;
			if (found == -1) {
				break;
			}
		}
		String[] parts = new String[count];
		int begin = 0;
		int pos = 0;
		int index = 0;
		while (pos < length) {
			int end;
			// indexOf returns -1 when no separator is left, which is always below begin, so the
			// rest of the text becomes the last part.
			if ((end = text.indexOf(94, pos)) < begin) {
				end = length;
			}
			parts[index] = text.substring(begin, end);
			begin = pos = end + 1;
			index++;
		}
		return parts;
	}

	private static void drawProgressDialog() {
		// A phase2 of 0 means no dialog is shown.
		if (phase2 == 0) {
			return;
		}
		graphics.setClip(0, 0, 128, 149);
		if (confirmed2) {
			clearScreen(0);
			graphics.drawImage(panelImage, 64, 58, 17);
			drawProgressBar(42, 109, 43, phase2 + 13, 31);
			return;
		}
		if (dialogClosing) {
			clearScreen(0);
			dialogClosing = false;
		}
		drawPanel(19, 65, 88, 24, 8, barMax, 1);
		drawLocalizedText(graphics, 196, 64, 73, 1, 1, 0);
		if (phase2 != 0) {
			drawProgressBar(29, 83, 68, phase2, 22);
		}
	}

	private static void drawDetailScreen() {
		if (phase2 == 0) {
			return;
		}
		clearScreen(5133);
		drawPanel(2, 34, 123, 96, barValue, barMax, 1);
		drawCharacterLabel(26, 14, getString(146), 1, 1, false, false);
		// Each level covers 23 phase steps, so phase2 46 selects levelIndex[2].
		int levelId = levelIndex[phase2 / 23];
		String text;
		drawWrappedLines(text = wrapText(getString(197 + levelId), 120, 1), 64, 41, 9, 1, 0, -1);
		if (screenId == 2) {
			drawLocalizedText(graphics, 41, 64, 113, 1, 1, 0);
		} else if (screenId == 6) {
			drawLocalizedText(graphics, 39 + GameState.frameOffset, 64, 113, 1, 1, 0);
		} else if (phase2 < 10) {
			if (hints[0] != null) {
				drawText(
						graphics,
						new StringBuffer().append(labels2[0]).append(" ")
								.append(getString(302)).append(" ").append(labels2[1])
								.toString(),
						64, 113, 1, 1, 0);
			}
		} else if ((phase2 - 10) / 3 < 11) {
			drawText(graphics, cardNames[0][(phase2 - 10) / 3], 64, 113, 1, 1, 0);
		}
		drawProgressBar(34, 124, 58, phase2, 44);
		if (layerData != null && levelId < layerData.length && layerData[levelId] != null) {
			// These writes change layerData in place on every draw. Each one writes the same fixed
			// values, so repeating it leaves the result the same.
			if (levelId == 8) {
				layerData[levelId][1][2] = 3;
				layerData[levelId][1][5] = 116;
			} else if (levelId == 12) {
				layerData[levelId][2][2] = 9;
				layerData[levelId][2][5] = 118;
			} else if (levelId == 19) {
				layerData[levelId][1][5] = 118;
			} else if (levelId == 14) {
				layerData[levelId][0][2] = 107;
			} else if (levelId == 20) {
				layerData[levelId][0][2] = 115;
				layerData[levelId][1][2] = 115;
				layerData[levelId][0][3] = layerData[levelId][1][3];
				layerData[levelId][0][4] = layerData[levelId][1][4];
				layerData[levelId][0][5] = layerData[levelId][1][5];
				layerData[levelId][0][6] = layerData[levelId][1][6];
			}
			// Row layout: byte 0 is the sprite, bytes 1-2 the frame, byte 3 x, bytes 4-5 y, byte 6
			// the flip flag, and byte 7 the last draw argument. The positions are shifted by -15
			// and -35.
			for (int i = 0; i < layerData[levelId].length; i++) {
				if (layerData[levelId][i][0] == 2) {
					Sprite.sprites[layerData[levelId][i][0]].flip = difficulty == 1 ? 1
							: 0;
				}
				Sprite.sprites[layerData[levelId][i][0]]
						.draw(graphics,
								layerData[levelId][i][3] - 15,
								readShort(layerData[levelId][i], 4) - 35,
								layerData[levelId][i][6] == 1,
								false,
								readShort(layerData[levelId][i], 1),
								layerData[levelId][i][7]);
			}
			return;
		}
	}

	private static void drawProgressBar(int x, int y, int w, int value, int max) {
		graphics.setClip(0, 0, 128, 149);
		if (confirmed2) {
			graphics.setColor(1515606);
			graphics.fillRect(x, y + 2, w, 1 + (confirmed2 ? 1 : 0));
			graphics.setColor(16742144);
			// value is clamped to max and max must be nonzero. Fill width is value*w/max, so 11 of
			// 44 over 58 pixels gives 14.
			if (value > max) {
				value = max;
			}
			graphics.fillRect(x, y + 2, value * w / max, 1 + (confirmed2 ? 1 : 0));
			graphics.setColor(13421772);
			graphics.drawRect(x - 2, y, w + 3, 4 + (confirmed2 ? 1 : 0));
			return;
		}
		graphics.setColor(16777215);
		graphics.fillRect(x, y, w, 4);
		graphics.setColor(0);
		graphics.drawRect(x, y, w - 1, 3);
		graphics.setColor(16742144);
		if (value > max) {
			value = max;
		}
		// Two pixels come off for the border. A zero value gives a negative width and nothing is
		// filled.
		graphics.fillRect(x + 1, y + 1, value * w / max - 2, 2);
	}

	private static void drawCharacterCard(int x, int y, int id, int w, int h, boolean left,
			boolean right) {
		drawCharacterLabel(x, y, getString(id), w, h, left, right);
	}

	private static void drawCharacterLabel(int x, int y, String text, int w, int h,
			boolean left, boolean right) {
		graphics.setClip(0, 0, 128, 149);
		drawMarker(x, y, 16753664, 16740608);
		Entity.dialog.open(2, true);
		Entity.dialog.reset();
		Entity.dialog.sprite.draw(graphics, x + (left ? -5 : 6), y, left, false,
				Entity.dialog.frameNo, 0);
		drawText(graphics, text,
				x + (left ? right ? -25 : -5 : right ? 20 : 6), y - 4, w, left ? 2 : 0, h);
	}

	private static void drawSlideBanner(int id) {
		String text = getString(id);
		graphics.setClip(0, 49, 128, 31);
		// Frames before 23 sweep two lines in from opposite sides, 36 pixels per frame. Callers
		// must reset animStep, offsetY and fadeStep before starting.
		if (animStep < 23) {
			graphics.setColor(16777215);
			graphics.drawLine(0, 49 + offsetY, animStep * 36, 49 + offsetY);
			graphics.drawLine(128 - animStep * 36, 78 - offsetY, 128, 78 - offsetY);
		} else {
			graphics.setColor(16777215);
			graphics.drawLine(fadeStep, 49 + offsetY, 128, 49 + offsetY);
		}
		if (animStep > 3) {
			if (GameState.eventState == 0 && GameState.turnPhase >= 3 && GameState.turnPhase <= 8
					&& cityId != 99 && animStep == 4) {
				playTrack(4);
			}
			graphics.setColor(16753664);
			graphics.fillRect(0, 50 + offsetY, 128, 28 - offsetY * 2);
			graphics.setClip(0, 0, 128, 149);
			if (animStep < 17) {
				badgeSprite.drawFrame(graphics, eventFlag == 0 ? 0 : 1, 96, 26, 0);
			}
			if (animStep < 18) {
				drawText(graphics, text, 53, 60, 0, 1, 0);
			}
			// Frames 18 to 22 close the band 3 pixels per side. After five frames offsetY is 15,
			// and the height 28-30 is negative, so nothing is filled.
			if (animStep > 17 && animStep < 23) {
				offsetY += 3;
			}
			if (animStep > 22) {
				// After frame 22 the top line is erased from the left, 64 pixels per frame.
				fadeStep += 64;
			}
		}
		animStep++;
	}

	private static void drawStatsPanel() {
		if (screenId == 2) {
			return;
		}
		graphics.setClip(0, 0, 128, 149);
		drawSlide(103, 20, 50, 16753664);
		if (animStep > 3 && animStep < 45) {
			drawIconOnScreen(GameState.leftIndex, 33, 110);
			drawIconFrame(graphics, 33, 110, 0);
			drawIconOnScreen(GameState.rightIndex, 85, 110);
			drawIconFrame(graphics, 85, 110, 0);
			drawText(graphics, labels2[GameState.leftIndex], 30, 109, 0, 2, 0);
			drawText(graphics, labels2[GameState.rightIndex], 98, 109, 0, 0, 0);
			// During turn phase 1, a score other than the last picked side's blinks: it is shown
			// for 3 of every 6 ticks.
			if (GameState.turnPhase != 1 || GameState.lastPicked == GameState.leftIndex
					|| GameState.tick % 6 < 3) {
				GameState ld = inPlayMode ? GameState.playerOne : GameState.playerTwo;
				drawText(
						graphics,
						new StringBuffer().append("").append(ld.score).toString(),
						64 - (ld.score > 9 ? 4 : 8) - 1, 109, 0, 2, 0);
			}
			if (GameState.turnPhase != 1 || GameState.lastPicked == GameState.rightIndex
					|| GameState.tick % 6 < 3) {
				GameState ld = inPlayMode ? GameState.playerTwo : GameState.playerOne;
				drawText(graphics, new StringBuffer().append("").append(ld.score)
						.toString(), 64 + (ld.score > 9 ? 6 : 10) - 1, 109, 0, 0, 0);
				drawText(graphics, getString(375), 64, 109, 0, 1, 0);
			}
		}
	}

	private static void showCaption(int id, int unused) {
		getString(id);
		drawCaptionScreen();
	}

	private static void drawCaptionScreen() {
		drawBorder();
		drawSlide(95, 33, 35, 16753664);
		if (animStep > 3 && animStep < 30) {
			if (captionPending) {
				drawQueue(0, animStep < 17 ? 3 : 0);
				// On frame 26 the queue ends and shownLines catches up to colCount.
				if (animStep == 26) {
					captionPending = false;
					shownLines = colCount;
				}
			} else {
				int offset = GameState.turnPhase == 7 ? 8 : 0;
				drawWrappedLines(caption, 65, 100 + offset, 9, 1, 0, -1);
			}
			drawMenuSprite(5, 66);
		}
	}

	private static void drawQueue(int slot, int mode) {
		drawIconOnScreen(slot, 17, 108);
		graphics.setColor(13421772);
		for (int i = 0; i < shownLines - extraSlots; i++) {
			graphics.setClip(0, 100, 121, 45);
			graphics.setColor(mode == 3 ? 39168 : 16737792);
			int y = 105 + 8 * i;
			graphics.fillTriangle(107, y - (mode == 3 ? 0 : 5), 116,
					y - (mode == 3 ? 0 : 5), 111, y - (mode == 3 ? 5 : 0));
			// The index i + mode + 3 - shownLines must stay inside cellState for every row drawn.
			drawText(graphics, cardNames[0][cellState[i + mode + 3 - shownLines]], 37,
					100 + 8 * i, 1, 0, mode == 3 ? 2 : 0);
		}
	}

	private static void drawFrame(int x, int y, int w, int h) {
		graphics.setClip(0, 0, 128, 149);
		graphics.setColor(1679902);
		// The corners are cut back 2 pixels, and a single pixel at each inner diagonal rounds
		// them.
		graphics.drawLine(x, y + 2, x, y + h - 3);
		graphics.drawLine(x + w - 1, y + 2, x + w - 1, y + h - 3);
		graphics.drawLine(x + 2, y, x + w - 3, y);
		graphics.drawLine(x + 2, y + h - 1, x + w - 3, y + h - 1);
		graphics.drawLine(x + 1, y + 1, x + 1, y + 1);
		graphics.drawLine(x + w - 2, y + 1, x + w - 2, y + 1);
		graphics.drawLine(x + 1, y + h - 2, x + 1, y + h - 2);
		graphics.drawLine(x + w - 2, y + h - 2, x + w - 2, y + h - 2);
	}

	private static void drawBar(int x, int y, int mode, int count) {
		int color = mode == 0 ? 255 : 16776960;
		// Each segment changes only the green byte by 0x18. Over ten segments the green change
		// reaches 0xD8 and never borrows into the next channel, e.g. 255 + 9*6144 = 55551.
		int step = mode == 0 ? 6144 : -6144;
		graphics.setClip(x - 1, y - 1, 43, 6);
		graphics.setColor(0);
		// Ten 4-pixel segments fit the 41-pixel background, so a count above 10 is clipped.
		graphics.fillRect(x, y, 41, 4);
		for (int i = 0; i < count; i++) {
			graphics.setColor(color + i * step);
			graphics.fillRect(x + i * 4, y, 4, 4);
			graphics.setColor(0);
			graphics.drawRect(x + i * 4, y, 4, 3);
		}
		graphics.setColor(16777215);
		graphics.drawRect(x - 1, y - 1, 42, 5);
	}
}
