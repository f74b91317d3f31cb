import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {

	public static long startTime = 0L;

	public static long lastTime = 0L;

	public static int mode = 1;

	/** Frame counter; used here for blinking. */
	public static int phase2 = 0;

	/** Shared graphics context used by the drawing helpers. */
	private static Graphics graphics;

	private static boolean exitRequested = false;

	public static byte[] byteBuffer;

	public static int[][] tileMap;

	public static int mode2;

	/** First visible row of the list drawn in mode 101. */
	public static int scrollOffset;

	private static Image arrowImage;

	private static Image imgArrowDown;

	private static Image iconsImage;

	public static boolean cursorBlink;

	/** Index of the currently selected menu item. */
	private static int currentGroup;

	/** Last selected item, used to restart the cursor animation on change. */
	private static int lastCursor;

	/** Step counter for the line and bar transitions. */
	public static int animStep;

	/** Vertical inset of the sliding bar. */
	public static int offsetY;

	/** Horizontal position of the moving line in the transitions. */
	public static int fadeStep;

	public static int baseX;

	public static int currentLevel;

	/** X coordinates of the hexagon corners, one row per shape. */
	public static int[][] gridValues;

	/** Y coordinates of the hexagon corners, one row per shape. */
	public static int[][] polyY;

	/** Vertical hexagon corner factor, in 1/256 units. */
	private static int sinScale;

	/** Horizontal hexagon corner factor, in 1/256 units. */
	private static int cosScale;

	/** Screen X of the last projected field position. */
	public static int cursorX2;

	/** Screen Y of the last projected field position. */
	public static int cursorY;

	/** Frame counter of the intro screen. */
	public static int animationTick;

	public static boolean dirty;

	public static int areaX;

	public static int areaY;

	public static int areaWidth;

	public static int animFrame;

	public static int cellHeight;

	public static int lastKey;

	public static int bannerX2;

	public static int bannerY;

	public static int bannerWidth;

	public static int boardTop;

	public static int leftBound;

	public static int boardSize2;

	public static byte[] indexTableA;

	public static byte[] fieldOffsets;

	private static String[] labels2;

	public static byte[][] compareBytes;

	private static int difficultyLevel;

	public static boolean extendedMenu;

	/**
	 * Renders a vertical list of text items with the animated cursor and
	 * optional value boxes on the right.
	 *
	 * @param graphics
	 *            rendering context
	 * @param addrX
	 *            horizontal indent (pixels) for each row
	 * @param startY
	 *            Y pixel where the first row is drawn
	 * @param count
	 *            total number of items
	 * @param highlight
	 *            index of item to draw highlighted
	 * @param values
	 *            text string indices of the items
	 * @param showBar
	 *            if true, draw a value box beside each item
	 */
	private static void drawList(final Graphics graphics, final int addrX, int startY, final int count,
			final int highlight, final int[] values, final boolean showBar) {
		graphics.setClip(0, 0, 128, 149);
		// In mode 101 a six-row window starting at scrollOffset is drawn regardless of count, so
		// values needs scrollOffset+6 entries.
		for (int i = 0 + ((mode2 == 101) ? scrollOffset : 0); i < ((mode2 == 101) ? (scrollOffset + 6) : count); ++i) {
			// Selecting a different item restarts the cursor animation at frame 3.
			if (lastCursor != currentGroup) {
				lastCursor = currentGroup;
				Characters.canvas.frameIndex = 3;
			}
			if (i == currentGroup && Characters.canvas.frameIndex != 2) {
				Characters.canvas.drawOptionsList();
			}
			Characters.canvas.running2.draw(graphics, 0, startY + 5, false, false, (i == currentGroup) ? Characters.canvas.frameIndex : 3, 0);
			boolean b;
			if (b = (mode2 == 101 && i == 5 && !extendedMenu)) {
				// phase2 % 8 >= 4 shows the arrow on four frames out of every eight.
				if (!GameCanvas.exitRequested && phase2 % 8 >= 4) {
					graphics.setClip(addrX + 110 + GameCanvas.currentLevel - 30, startY + 5 - 2, 21, 9);
					graphics.drawImage(arrowImage, addrX + 110 + GameCanvas.currentLevel - 30, startY + 5 - 2, 0);
				}
			}
			// The highlighted row's text is drawn only while the cursor frame is 1 or 2. Style 1
			// marks the highlighted row, 3 marks row 5 of mode 101 without extendedMenu, and 0 is
			// used for all other rows.
			if (highlight != i || Characters.canvas.frameIndex == 1 || Characters.canvas.frameIndex == 2) {
				int n;
				if (highlight == i) {
					n = 1;
				} else if (b) {
					n = 3;
				} else {
					n = 0;
				}
				drawLocalizedText(graphics, values[i], addrX, startY + 4, 1, 0, n);
			}
			if (showBar) {
				if (mode2 == 120 && (i > 2 || (count == 2 && i > 0))) {
					// The continue also skips the 13-pixel advance, so the following rows are
					// drawn at this same Y.
					continue;
				}
				graphics.setColor(0);
				graphics.drawRect(114, startY - 1, 61, 14);
				graphics.setColor(16777215);
				graphics.fillRect(115, startY, 60, 13);
				if (i == currentGroup) {
					drawActorLabel(144, startY - 4, 18, 1);
				}
			}
			startY += 13;
		}
	}

	/**
	 * Draws a colour gradient along the bottom edge of the screen.
	 */
	private static void drawGradientBackdrop() {
		graphics.setClip(0, 0, 128, 149);
		for (int i = 0; i < 7; ++i) {
			// 2827 is 0x0B0B, which lowers green and blue by 11 per line. Over six steps blue
			// falls from 68 to 2 without borrowing into green, so i 6 gives 0xFF8A02.
			graphics.setColor(16763972 - i * 2827);
			graphics.drawLine(0, 149 - i, 128, 149 - i);
		}
	}

	/**
	 * Draws a rectangular panel with a cut top-left corner and a configurable
	 * border style.
	 *
	 * @param sx
	 *            left edge in screen pixels
	 * @param sy
	 *            top edge in screen pixels
	 * @param width
	 *            panel width
	 * @param height
	 *            panel height
	 * @param shadow
	 *            size of the cut corner in pixels
	 * @param fillColor
	 *            RGB colour used to fill the panel interior
	 * @param style
	 *            0 = black outline, otherwise a coloured outline; 1 also draws a
	 *            drop shadow
	 */
	private static void drawPanel(final int sx, final int sy, final int width,
			final int height, final int shadow, final int fillColor, final int style) {
		// The clip extends past width and height to cover the outline at sx+width and sy+height
		// and the one-pixel shadow beyond it.
		graphics.setClip(sx - 1, sy - 1, width + 3, height + 5);
		graphics.setColor(fillColor);
		// The two overlapping rectangles leave a shadow-sized square empty at the top-left. The
		// triangle fills its lower-right half, which forms the cut corner.
		graphics.fillRect(sx + shadow, sy, width - shadow, height);
		graphics.fillRect(sx, sy + shadow, width, height - shadow);
		graphics.fillTriangle(sx + shadow, sy, sx, sy + shadow, sx + shadow, sy + shadow);
		if (style == 0) {
			graphics.setColor(0);
		} else {
			graphics.setColor(8962835);
		}
		graphics.drawLine(sx + shadow, sy, sx + width, sy);
		graphics.drawLine(sx + shadow, sy, sx, sy + shadow);
		graphics.drawLine(sx, sy + shadow, sx, sy + height);
		graphics.drawLine(sx + width, sy, sx + width, sy + height);
		graphics.drawLine(sx, sy + height, sx + width, sy + height);
		graphics.setColor(5525841);
		if (style == 1) {
			graphics.drawLine(sx + width + 1, sy + 1, sx + width + 1, sy + height);
			graphics.drawLine(sx + 1, sy + height + 1, sx + width + 1, sy + height + 1);
		}
		// Later drawing relies on the full-screen clip being restored here.
		graphics.setClip(0, 0, 128, 149);
	}

	/**
	 * Draws the six-axis stat chart background with its axis labels.
	 *
	 * @param mask
	 *            bit set selecting which axis labels are highlighted
	 * @param cx
	 *            chart centre X in screen pixels
	 * @param cy
	 *            chart centre Y in screen pixels
	 * @param r
	 *            chart radius in pixels
	 * @param fullHex
	 *            selects the alternative text for the top and top-left labels
	 */
	private static void drawStatChart(final byte mask, final int cx, final int cy, final int r, final boolean fullHex) {
		gridValues[0][3] = cx;
		gridValues[0][0] = cx;
		polyY[0][0] = cy - r;
		// Corners run clockwise from the top: 0 top, 1 upper-right, 2 lower-right, 3 bottom, 4
		// lower-left, 5 upper-left. The scales are in 1/256 units, so >> 8 converts back to
		// pixels.
		gridValues[0][2] = (gridValues[0][1] = cx + (r * cosScale >> 8));
		polyY[0][5] = (polyY[0][1] = cy - (r * sinScale >> 8));
		polyY[0][4] = (polyY[0][2] = cy + (r * sinScale >> 8));
		polyY[0][3] = cy + r;
		gridValues[0][5] = (gridValues[0][4] = cx - (r * cosScale >> 8));

		// Mask bits per label: 0x1 top, 0x8 upper-right, 0x10 lower-right, 0x2 bottom, 0x20
		// lower-left, 0x4 upper-left.
		drawLocalizedText(graphics, 76 + (fullHex ? 2 : 0), gridValues[0][0], polyY[0][0] - 6, 1, 1, ((mask & 0x1) == 0x0)? 0 : 1);
		drawLocalizedText(graphics, 74, gridValues[0][1] + 1, polyY[0][1] - 6, 1, 0, ((mask & 0x8) == 0x0)? 0 : 1);
		drawLocalizedText(graphics, 368, gridValues[0][2] + 1, polyY[0][2] + 3, 1, 0, ((mask & 0x10) == 0x0)? 0 : 1);
		drawLocalizedText(graphics, 77, gridValues[0][3], polyY[0][3] + 3, 1, 1, ((mask & 0x2) == 0x0)? 0 : 1);
		drawLocalizedText(graphics, 369, gridValues[0][4] - 1, polyY[0][4] + 3, 1, 2, ((mask & 0x20) == 0x0)? 0 : 1);
		drawLocalizedText(graphics, 75 + (fullHex ? 0 : 4), gridValues[0][5] - 1, polyY[0][5] - 6, 1, 2, ((mask & 0x4) == 0x0)? 0 : 1);

		graphics.setColor(3618872);
		graphics.setClip(0, 0, 128, 149);
		// A fan of four triangles from corner 0 fills the hexagon.
		for (int k = 1; k < gridValues[0].length - 1; ++k) {
			graphics.fillTriangle(gridValues[0][0], polyY[0][0], gridValues[0][k], polyY[0][k], gridValues[0][k + 1], polyY[0][k + 1]);
		}
		// The radius is rounded down to a multiple of 6. For example, r 40 gives 36, so the ticks
		// fall at 36, 27, 18 and 9 px.
		drawHexOutline(cx, cy, r / 6 * 6);
		graphics.setColor(12566975);
		// Joining corners n and n+3 draws the three axes through the centre.
		for (int n = 0; n < gridValues[0].length >> 1; ++n) {
			graphics.drawLine(gridValues[0][n], polyY[0][n], gridValues[0][n + 3], polyY[0][n + 3]);
		}
	}

	/**
	 * Draws four tick marks on each axis of the stat chart.
	 *
	 * @param cx
	 *            centre X
	 * @param cy
	 *            centre Y
	 * @param radius
	 *            hex radius
	 */
	private static void drawHexOutline(final int cx, final int cy, final int radius) {
		final int[] array = new int[6];
		final int[] arrayY = new int[6];
		array[3] = cx;
		array[0] = cx;
		arrayY[0] = cy - radius;
		array[1] = array[2] = cx + (radius * cosScale >> 8);
		arrayY[1] = arrayY[5] = cy - (radius * sinScale >> 8);
		arrayY[2] = arrayY[4] = cy + (radius * sinScale >> 8);
		arrayY[3] = cy + radius;
		array[4] = array[5] = cx - (radius * cosScale >> 8);
		graphics.setColor(12566975);
		for (int i = 0; i < array.length; ++i) {
			for (int j = 0; j < 4; ++j) {
				// slant of the tick, across the axis
				int n4;
				if (i == 0 || i == 3) {
					n4 = 0;
				} else if (i == 1 || i == 4) {
					n4 = -1;
				} else {
					n4 = 1;
				}
				// Ticks sit at 4/4, 3/4, 2/4 and 1/4 of each axis and are three pixels wide; "-
				// -1" adds one. Integer division truncates toward zero.
				graphics.drawLine(cx + (array[i] - cx) * (4 - j) / 4 - 1,
						cy + (arrayY[i] - cy) * (4 - j) / 4 + n4, cx + (array[i] - cx) * (4 - j) / 4 - -1,
						cy + (arrayY[i] - cy) * (4 - j) / 4 - n4);
			}
		}
	}

	/**
	 * Draws a hexagon outline whose corners are pulled towards the centre by
	 * the values read from a stat table.
	 *
	 * @param cx
	 *            centre X of the hexagon
	 * @param cy
	 *            centre Y of the hexagon
	 * @param len
	 *            pixels per stat step
	 * @param compat
	 *            stat table
	 * @param n
	 *            offset of the entry within the stat table
	 * @param idx2
	 *            row of gridValues/polyY to store the corners in
	 * @param color
	 *            RGB outline colour
	 */
	private static void drawHexShape(final int cx, final int cy, final int len, final byte[] compat, int n, final int idx2, final int color) {
		Object o = null;
		byte[] array;
		// This is an identity comparison. Only the exact arrays compareBytes[0] and
		// compareBytes[1] use indexTableA; any other table uses fieldOffsets, even one with equal
		// contents.
		if (compat != compareBytes[0] && compat != compareBytes[1]) {
			array = fieldOffsets;
		} else {
			array = indexTableA;
		}
		// Both offset tables need six entries, and compat must hold index offset + n for each of
		// them. Entry order: 0 top, 1 bottom, 2 upper-left, 3 upper-right, 4 lower-right, 5
		// lower-left.
		final int val = compat[array[0] + n];
		int val2 = compat[array[1] + n];
		int val3 = compat[array[2] + n];
		int val4 = compat[array[3] + n];
		int val5 = compat[array[4] + n];
		int val6 = compat[array[5] + n];
		// An idx2 of 0 overwrites the corners that drawStatChart stores in row 0.
		gridValues[idx2][0] = cx;
		// A stat v sits (4 - v)*len from the centre, so 4 lies on the centre and 0 on the outer
		// ring. For example, len 6 and v 1 give 18 px.
		polyY[idx2][0] = cy - (4 - val) * len;
		gridValues[idx2][1] = cx + ((4 - val4) * len * cosScale >> 8);
		polyY[idx2][1] = cy - ((4 - val4) * len * sinScale >> 8);
		gridValues[idx2][2] = cx + ((4 - val5) * len * cosScale >> 8);
		polyY[idx2][2] = cy + ((4 - val5) * len * sinScale >> 8);
		gridValues[idx2][3] = cx;
		polyY[idx2][3] = cy + (4 - val2) * len;
		gridValues[idx2][4] = cx - ((4 - val6) * len * cosScale >> 8);
		polyY[idx2][4] = cy + ((4 - val6) * len * sinScale >> 8);
		gridValues[idx2][5] = cx - ((4 - val3) * len * cosScale >> 8);
		polyY[idx2][5] = cy - ((4 - val3) * len * sinScale >> 8);
		graphics.setColor(color);
		// The modulo closes the outline by joining corner 5 back to corner 0.
		for (int i = 0; i < gridValues[0].length; ++i) {
			graphics.drawLine(gridValues[idx2][i % gridValues[0].length], polyY[idx2][i % gridValues[0].length],
					gridValues[idx2][(i + 1) % gridValues[0].length], polyY[idx2][(i + 1) % gridValues[0].length]);
		}
	}

	/**
	 * Draws a small 3x3 dot with an outline.
	 *
	 * @param sx
	 *            screen X
	 * @param sy
	 *            screen Y
	 * @param fillColor
	 *            fill colour for the dot
	 * @param lineColor
	 *            colour for the outline
	 */
	private static void drawMarker(final int sx, final int sy, final int fillColor, final int lineColor) {
		graphics.setColor(fillColor);
		graphics.fillRect(sx, sy, 3, 3);
		graphics.setColor(lineColor);
		// The outline stops short of the corners and leaves them unset.
		graphics.drawLine(sx - 1, sy, sx - 1, sy + 2);
		graphics.drawLine(sx + 3, sy, sx + 3, sy + 2);
		graphics.drawLine(sx, sy - 1, sx + 2, sy - 1);
		graphics.drawLine(sx, sy + 3, sx + 2, sy + 3);
	}

	/**
	 * Draws one step of a white line that slides in from the right, stops at
	 * {@code v} and later slides out to the right.
	 *
	 * @param v
	 *            X position where the line stops
	 * @param y
	 *            Y pixel of the line
	 * @param delay
	 *            animation step at which the line starts moving
	 * @param duration
	 *            number of steps the line slides in
	 * @param slideCount
	 *            step offset at which the line starts sliding out
	 */
	private static void scrollBanner(final int v, final int y, final int delay, final int duration, final int slideCount) {
		// Three phases are keyed to animStep - delay. Steps 0..duration slide the line in, step
		// duration+2 only parks fadeStep at v, and steps slideCount..duration+slideCount slide it
		// out. Where the ranges overlap, the first matching branch wins.
		if (GameCanvas.animStep - delay < duration + 1 && GameCanvas.animStep - delay >= 0) {
			graphics.setClip(0, y - 1, 128, 2);
			graphics.setColor(16777215);
			graphics.drawLine(128 - fadeStep, y, 128 - fadeStep + 70, y);
			if (128 - fadeStep - 1 > v) {
				// The line moves half the travel distance per step. With v 64 the steps are 32 px,
				// so the line stops at X 64 after two steps.
				fadeStep += 128 - v >> 1;
			}
		} else if (GameCanvas.animStep - delay > duration + 1 && GameCanvas.animStep - delay < duration + 3) {
			fadeStep = v;
		} else if (GameCanvas.animStep - delay < duration + slideCount + 1 && GameCanvas.animStep - delay >= slideCount) {
			graphics.setClip(0, y - 1, 128, 2);
			graphics.setColor(16777215);
			graphics.drawLine(fadeStep, y, fadeStep + 70, y);
			if (fadeStep < 128) {
				fadeStep += 128 - v >> 1;
			}
		}
		// Every call advances the shared animStep, so two banners drawn in one frame advance it
		// twice.
		++GameCanvas.animStep;
	}

	/**
	 * Draws one step of a horizontal bar that opens from two sliding lines and
	 * then closes again.
	 *
	 * @param y
	 *            Y pixel of the bar
	 * @param w
	 *            bar height
	 * @param delay
	 *            animation step at which the bar starts closing
	 * @param color
	 *            bar fill colour
	 */
	private static void drawSlide(final int y, final int w, final int delay, final int color) {
		// After delay + 20 steps nothing is drawn, and animStep is no longer advanced.
		if (GameCanvas.animStep > delay + 20) {
			return;
		}
		final int n = w >> 1;
		// On each of the five steps delay-5..delay-1, offsetY grows by repeat. With w 24, repeat
		// is 3 and offsetY reaches 15, so the fill height 24-1-30 goes negative and fillRect draws
		// nothing.
		final int repeat = n / 4;
		graphics.setClip(0, y, 128, w + 1);
		graphics.setColor(0);
		if (GameCanvas.animStep < delay) {
			// The lines grow 36 px per step and span all 128 px by step 4, the first step that
			// fills.
			graphics.drawLine(0, y + GameCanvas.offsetY, GameCanvas.animStep * 36,
					y + GameCanvas.offsetY);
			graphics.drawLine(128 - GameCanvas.animStep * 36, y + w - GameCanvas.offsetY, 128,
					y + w - GameCanvas.offsetY);
		} else {
			// After delay only the middle line remains. It starts at fadeStep, which moves 64 px
			// per step, so from 0 it leaves the screen in two steps.
			graphics.drawLine(GameCanvas.fadeStep, y + w / 2, 128, y + w / 2);
		}
		if (GameCanvas.animStep > 3) {
			graphics.setColor(color);
			graphics.fillRect(0, y + 1 + GameCanvas.offsetY, 128, w - 1 - GameCanvas.offsetY * 2);
			if (GameCanvas.animStep > delay - 6 && GameCanvas.animStep < delay) {
				GameCanvas.offsetY += repeat;
			}
			if (GameCanvas.animStep > delay) {
				GameCanvas.fadeStep += 64;
			}
		}
		++GameCanvas.animStep;
	}

	/**
	 * Sets the field area and derives the corners of its perspective outline.
	 *
	 * @param x
	 *            left X
	 * @param y
	 *            top Y
	 * @param width
	 *            area width
	 * @param height
	 *            area height
	 */
	private static void setViewport(final int x, final int y, final int width, final int height) {
		areaX = x + 0;
		areaY = y;
		areaWidth = width;
		animFrame = height;
		// The top edge is inset 40 px on each side and the bottom edge 5 px. For example, x 0 and
		// width 128 give a top edge from 40 to 88 and a bottom edge from 5 to 123.
		cellHeight = areaX + 40;
		lastKey = areaY + 15;
		leftBound = areaWidth - 80;
		bannerY = areaX + 5;
		bannerWidth = areaY + animFrame - 10;
		boardTop = areaWidth - 10;
	}

	/**
	 * Draws a selector at the projected position of each of the 11 units
	 * whose state is 0.
	 */
	private static void drawRows() {
		for (int i = 0; i < 11; i++) {
			Unit currentInfo;
			int id = (currentInfo = GameState.players[0].units[i]).slot;
			computeProjection(0,
					-(-16 + (currentInfo.leftBound + 16) / 2 << 5), currentInfo.boardSize2 << 5);

			if (GameState.player.units[i].state == 0) {
				drawSelector(cursorX2, cursorY, id, i == currentGroup && (!cursorBlink || GameCanvas.dirty));
			}
		}
	}

	/**
	 * Projects a field position onto the screen, storing the result in
	 * cursorX2 and cursorY. In mode 4 the depth is mirrored for any player
	 * other than the local one.
	 *
	 * @param playerId
	 *            player whose half of the field is drawn
	 * @param iPos
	 *            depth position on the field
	 * @param row
	 *            sideways position on the field
	 */
	private static void computeProjection(final int playerId, final int iPos, final int row) {
		int n = iPos;
		// Outside mode 4 nothing is mirrored, so every player is projected like the local one.
		if (playerId != GameState.localPlayerId && mode == 4) {
			n = 528 - iPos;
		}
		// Depth 0..528 maps linearly onto the rows from lastKey down to bannerWidth. For example,
		// lastKey 15, bannerWidth 139 and depth 264 give n3 = 264*124*2/1056 = 62. A height of 25
		// in setViewport makes that span zero, and this line then divides by zero.
		final int n3 = n * (bannerWidth - lastKey) * 2 / 1056;
		// The field width at this row is interpolated from leftBound at the top to boardTop at the
		// bottom. The X offset is row*width/672, so a row of ±336 reaches the edges of the field
		// at that depth.
		final int n5 =
				row * ((boardTop * n3 + leftBound * (bannerWidth - lastKey - n3)) / (bannerWidth - lastKey))
						* 2 / 672;
		cursorX2 = (n5 >> 1) + (areaWidth >> 1) + areaX;
		cursorY = lastKey + n3;
	}

	/**
	 * Draws the perspective field lines for the given player within a clip
	 * region, with the player's label in mode 4.
	 *
	 * @param playerId
	 *            player whose half of the field is drawn
	 * @param x
	 *            clip left X
	 * @param y
	 *            clip top Y
	 * @param width
	 *            clip width
	 * @param height
	 *            clip height
	 */
	private static void drawTrack(final int playerId, final int x, final int y, final int width, final int height) {
		graphics.setClip(x, y, width, height);
		if (imgArrowDown != null && mode == 4) {
			drawCharacterLabel(31, areaY + 1, labels2[playerId], 1, 1, false, true);
			drawIconOnScreen(playerId, 38, areaY - 3);
		}
		graphics.setColor(16777215);
		graphics.setClip(x, y, width, height);
		graphics.drawLine(cellHeight, lastKey, cellHeight + leftBound, lastKey);
		graphics.drawLine(bannerY, bannerWidth, bannerY + boardTop, bannerWidth);
		graphics.drawLine(cellHeight, lastKey, bannerY, bannerWidth);
		graphics.drawLine(cellHeight + leftBound, lastKey, bannerY + boardTop, bannerWidth);

		// The box side lines end on the bottom edge for the local player and on the top edge for
		// the other player.
		computeProjection(playerId, 468, -92);
		int n4 = cursorX2;
		int n3 = cursorY;
		computeProjection(playerId, 528, -92);
		graphics.drawLine(n4, n3, cursorX2,
				(playerId == GameState.localPlayerId) ? bannerWidth : lastKey);
		computeProjection(playerId, 468, 92);
		graphics.drawLine(n4, n3, cursorX2, cursorY);
		n4 = cursorX2;
		n3 = cursorY;
		computeProjection(playerId, 528, 92);
		graphics.drawLine(n4, n3, cursorX2,
				(playerId == GameState.localPlayerId) ? bannerWidth : lastKey);

		computeProjection(playerId, 373, -197);
		n4 = cursorX2;
		n3 = cursorY;
		if (playerId == GameState.localPlayerId) {
			// An arc from 0 to 180 is the upper half of its ellipse, and 0 to -180 is the lower
			// half.
			graphics.drawArc(n4 + 18, n3 - 7, 2 * ((areaWidth >> 1) + areaX - n4 - 25) + 15, 14, 0, 180);
		} else {
			graphics.drawArc(n4 + 10, n3 - 5, 2 * ((areaWidth >> 1) + areaX - n4 - 18) + 15, 10, 0, -180);
		}
		computeProjection(playerId, 528, -197);
		graphics.drawLine(n4, n3, cursorX2,
				(playerId == GameState.localPlayerId) ? bannerWidth : lastKey);
		computeProjection(playerId, 373, 197);
		graphics.drawLine(n4, n3, cursorX2, cursorY);
		n4 = cursorX2;
		n3 = cursorY;
		computeProjection(playerId, 528, 197);
		graphics.drawLine(n4, n3, cursorX2,
				(playerId == GameState.localPlayerId) ? bannerWidth : lastKey);

		if (playerId == GameState.localPlayerId) {
			graphics.drawArc((areaWidth >> 1) + areaX - 15, lastKey - 7, 30, 15, 0, -180);
		} else {
			graphics.drawArc((areaWidth >> 1) + areaX - 30, bannerWidth - 15, 60, 30, 0, 180);
		}
	}

	/**
	 * Draws the title image at the top-left corner of the screen.
	 */
	private static void drawTitle() {
		graphics.setColor(16777215);
		graphics.setClip(0, 0, 128, 149);
		graphics.drawImage(iconsImage, 0, 0, 0);
	}

	private static void drawIntro() {
		graphics.setClip(0, 0, 128, 149);
		graphics.setColor(14150576);
		graphics.fillRect(0, 16, 128, 116);
		graphics.setColor(14938544);
		graphics.fillRect(0, 24, 128, 100);
		// Intro timeline by tick: 0 and 45 switch soft keys, 10..44 show the unit and the bouncing
		// title, border lines appear after 49, the sprite stops at 56, and scrolling text starts
		// at 57.
		if (animationTick > 49) {
			graphics.setColor(16736768);
			graphics.drawLine(0, 16, 128, 16);
			graphics.drawLine(0, 131, 128, 131);
			graphics.setColor(0);
			graphics.drawLine(0, 17, 128, 17);
			graphics.drawLine(0, 132, 128, 132);
		}
		if (animationTick == 0) {
			Characters.canvas2.drawSoftKeys(15, true);
		}
		if (animationTick < 56) {
			Characters.canvas2.running2.draw(graphics, 64, 74, false, false,
					Characters.canvas2.frameIndex, 0);
		}
		if (animationTick < 10 || (animationTick < 56 && animationTick > 45)) {
			Characters.canvas2.drawOptionsList();
		} else if (animationTick == 45) {
			Characters.canvas2.drawSoftKeys(16, true);
		}
		// vertical bounce offsets for the title text
		final byte[] rawData = { 0, 1, 2, 1, 0, -1, -2, -1 };
		if (animationTick < 45 && animationTick >= 10) {
			drawUnit(difficultyLevel, 0);
			// The bounce index tick/2 % 8 repeats every 16 ticks.
			drawLocalizedWrapped(new StringBuffer().append(getString(27 + difficultyLevel))
					.append(getString(388)).toString(), 64
					+ rawData[animationTick / 2 % 8], 21, 10, 1, 1, -1);
		}
		if (animationTick > 56) {
			drawScrollingText(getString(195));
		}
		++animationTick;
	}

	/**
	 * Resets the step counters used by the screen-transition animations.
	 */
	public static void resetAnimation() {
		// All transitions share these counters, so they must be reset before each new transition
		// starts.
		animStep = 0;
		fadeStep = 0;
		offsetY = 0;
	}

	/**
	 * Replaces the first occurrence of a character in {@code s} with
	 * {@code replacement}.
	 *
	 * @param s
	 *            source string
	 * @param c
	 *            character to find
	 * @param replacement
	 *            replacement string
	 */
	public static String replaceChar(final String s, final char c, final String replacement) {
		final StringBuffer sb = new StringBuffer(s);
		int index;
		// Only the first occurrence is replaced. With no match, the input string itself is
		// returned.
		if ((index = s.indexOf(c)) != -1) {
			sb.deleteCharAt(index);
			sb.insert(index, replacement);
			return sb.toString();
		}
		return s;
	}

	/**
	 * Replaces the first occurrence of a character in the string resource
	 * identified by {@code textId} with {@code replacement}.
	 *
	 * @param textId
	 *            string-table index
	 * @param c
	 *            character to find
	 * @param replacement
	 *            replacement string
	 */
	public static String replaceCharFromId(final int textId, final char c, final String replacement) {
		return replaceChar(getString(textId), c, replacement);
	}

	public static String replaceCharWithNumber(final String s, final char c, final int replacement) {
		// The int is passed to getString, so it is a string-table index rather than a number to
		// format.
		return replaceChar(s, c, getString(replacement));
	}

	public static String replaceCharFromIds(final int textId, final char c, int replacementId) {
		return replaceChar(getString(textId), c, getString(replacementId));
	}
}
