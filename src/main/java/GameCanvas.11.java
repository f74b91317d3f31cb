import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Runnable {
    public static long startTime = 0L;
    public static long lastTime = 0L;
    private static Graphics graphics;
    public static int mode = 1;
    public static boolean running2 = true;
    public static boolean hasFinished;
    public static int columnOffset;
    public static short[] charWidths;
    public static byte[] byteBuffer;
    public static boolean hasEnoughMemory;
    public static int[] cupShifts;
    public static int[] intBuffer;
    public static int[][] tileMap;
    private static byte[] saveBuffer3;
    public static int mode2;
    public static int counter;
    private static int frameIndex;
    public static int scrollOffset;
    private static Image bannerImage;
    private static Image bannerImage2;
    private static Sprite activeLayer;
    private static Sprite defaultFont;
    public static Graphics backGraphics;
    public static int gameStage;
    public static boolean cursorBlink;
    private static int frameCounter;
    private static boolean clipEnabled;
    public static int clipX;
    public static int clipWidth;
    public static int scrollTop;
    public static int animStep;
    public static int cursorX2;
    public static int cursorY;
    public static int phase;
    public static String[] hintLines;
    private static boolean needsRedraw;
    public static int cityId;
    public static int boardSize;
    public static int cursorX;
    public static int cursorY2;
    public static int cellCount;
    public static int difficulty;
    public static int eventState;
    public static int eventFlag;
    public static int colorIndex;
    public static int focusY;
    public static int focusWidth;
    public static String caption;
    public static int blinkFrame;
    public static int sliderPos;
    public static boolean sliderRight;
    public static int sliderRange;
    public static boolean sliderVisible;
    public static final byte[] charSpacing;
    public static byte[] fontHeights;
    public static byte[] fontBaselines;
    private static short[] packetBuffer;
    public static int leftBound;
    public static int boardSize2;
    public static int currentValue;
    public static boolean ringWrapped;
    private static int packetLength;
    public static boolean blinkOn;
    private static int replayCount;
    private static short[] itemSlots;
    public static int busy;
    public static int columnOffset2;
    private static int heldMask;
    public static int gridStart;
    public static int gridEnd;
    public static int hintSlot;
    public static int bottomLimit;
    private static int[] keyQueue;
    private static long[] keyTimes;
    private static byte queueTail;
    private static byte queueFront;
    public static int screenId;
    public static String[] hints;
    public static String[][] cardNames;
    public static boolean inPlayMode;


    private static void paintMenu(int n) {
        if (n == 2) {
            return;
        }
        if (n != 0) {
            GameCanvas.drawSoftKeys(120, false);
            if (GameState.screenTimer > 5 && GameState.screenTimer < 266 || GameState.screenTimer > 286 && GameState.screenTimer < 546) {
                GameCanvas.graphics.setClip(0, 0, 128, 149);
                GameCanvas.graphics.setColor(16753664);
                GameCanvas.graphics.fillRect(0, 117, 128, 17);
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.drawRect(-1, 117, 130, 16);
            }
            if (GameState.screenTimer > 5 && GameState.screenTimer < 280) {
                GameCanvas.scrollBanner(27, 123, 0, 3, 255);
            }
            if (GameState.screenTimer - 280 == 0) {
                GameCanvas.resetAnimation();
            }
            if (GameState.screenTimer > 286) {
                GameCanvas.scrollBanner(27, 123, 0, 3, 255);
            }
        }
        // Outside the first team's window, only ticks 291..549 continue, and they are drawn as n =
        // 2 for the second team.
        if ((GameState.screenTimer < 10 || GameState.screenTimer > 270) && n != 0) {
            if (GameState.screenTimer <= 290 || GameState.screenTimer >= 550) {
                return;
            }
            n = 2;
        }
        if (n == 0) {
            if (GameState.screenTimer < 10 || GameState.screenTimer >= 90) {
                if (GameState.screenTimer == 90) {
                    GameCanvas.resetAnimation();
                    return;
                }
                if (GameState.screenTimer > 90) {
                    GameCanvas.drawSlide(105, 33, 80, 16753664);
                    if (GameCanvas.animStep > 3 && GameCanvas.animStep < 75) {
                        int n2;
                        int n3 = GameCanvas.animStep - 4;
                        // The caption needs more than three lines so n4 is positive. After 10
                        // still steps it scrolls one 9-pixel line every n5 steps, one pixel per
                        // step. Example: 7 lines gives n5 = 62/4 = 15, and at n3 = 40 the offset
                        // is 0 + (30/15)*9 = 18.
                        int n4 = GameCanvas.countLines(GameCanvas.caption) - 3;
                        int n5 = 62 / n4;
                        GameCanvas.graphics.setClip(0, 107, 128, 31);
                        GameCanvas.graphics.setColor(16753664);
                        GameCanvas.graphics.fillRect(0, 117, 128, 31);
                        GameCanvas.scrollTop = 110;
                        GameCanvas.drawWrappedText(GameCanvas.caption, 64, 110 - (n3 <= 10 ? 0 : ((n2 = (n3 - 10) % n5) < 9 ? n2 + (n3 - 10) / n5 * 9 : (n3 - 10) / n5 * 9 + 9)), 9, 1, 0, 3);
                        GameCanvas.drawMenuSprite(5, 77);
                    }
                }
            } else {
                GameCanvas.animStep++;
                // The lines grow in over the first two steps (0, 32, 64 px) and retract from the
                // other end on steps 47 and 48.
                int n6 = (GameCanvas.animStep > 2 ? 2 : GameCanvas.animStep) * 32;
                int n7 = GameCanvas.animStep < 47 ? 0 : (GameCanvas.animStep < 49 ? (GameCanvas.animStep - 2 - 45 + 1) * 32 : 64);
                if (n6 != n7) {
                    GameCanvas.graphics.setColor(-40448);
                    GameCanvas.graphics.drawLine(128 - n6, 76, 128 - n7, 76);
                    GameCanvas.graphics.setColor(-19712);
                    GameCanvas.graphics.drawLine(n7, 84, n6, 84);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.drawLine(128 - n6, 77, 128 - n7, 77);
                    GameCanvas.graphics.drawLine(n7, 85, n6, 85);
                }
                if (GameCanvas.animStep > 2) {
                    if (GameCanvas.animStep < 46) {
                        defaultFont.paintFrame(GameCanvas.graphics, 1, 128 - defaultFont.moduleWidths[1] >> 1, 76, 0);
                    }
                    if (GameCanvas.animStep > 7 && GameCanvas.animStep < 47) {
                        int n8 = GameCanvas.animStep < 17 ? (GameCanvas.animStep - 2 - 5) * 12 : (GameCanvas.animStep < 27 ? 120 : (GameCanvas.animStep - 2 - 15) * 12);
                        GameCanvas.drawText(GameCanvas.graphics, hints[GameState.homeTeam], n8 - 94, 61, 0, 0, 0);
                        GameCanvas.drawIconOnScreen(GameState.homeTeam, n8 - 94 - 20, 61);
                        GameCanvas.drawText(GameCanvas.graphics, hints[GameState.awayTeam], 128 - n8 + 104, 91, 0, 2, 0);
                        GameCanvas.drawIconOnScreen(GameState.awayTeam, 128 - n8 + 100 + 5, 92);
                    }
                }
            }
            return;
        }
        // Picks which team this pass shows; inPlayMode swaps the order of the two teams.
        int n9 = GameCanvas.inPlayMode ? n - 1 : 2 - n;
        GameCanvas.setViewport(0, 23, 128, 80);
        GameCanvas.drawTrack(n9, 0, 0, 128, 128);
        // Ticks since this team's window opened. The name shows for ticks 0-17 and the labelled
        // hint line for 18-35. From tick 36 each of the 11 players is highlighted for 20 ticks in
        // turn.
        int n10 = n == 1 ? GameState.screenTimer - 10 : GameState.screenTimer - 280 - 10;
        if (n10 >= 0 && n10 < 18) {
            GameCanvas.drawText(GameCanvas.graphics, hints[n9], 47, 117 + GameCanvas.fontHeights[1] - 4, 1, 0, 0);
        } else if (n10 >= 18 && n10 < 36) {
            GameCanvas.drawText(GameCanvas.graphics, new StringBuffer().append(GameCanvas.getString(119)).append(": ").append(hintLines[n9]).toString(), 47, 117 + GameCanvas.fontHeights[1] - 4, 1, 0, 0);
        }
        Unit unit = null;
        int n11 = 11;
        for (int i = 0; i < n11; ++i) {
            unit = GameState.teams[n9].players[i];
            int n14 = -16 + (unit.baseX + 16) / 2;
            int n15 = (n10 - 36) / 20;
            GameCanvas.computeProjection(n9, -(n14 << 5), unit.baseY << 5);
            // The highlighted marker blinks, visible for 5 ticks out of every 10.
            GameCanvas.drawSelector(cursorX2 - 1, cursorY, unit.role, n15 == i && (n9 == 0 ? GameState.screenTimer % 10 < 5 : (GameState.screenTimer - 280) % 10 < 5));
            if (n15 != i || n10 < 36) continue;
            GameCanvas.drawText(GameCanvas.graphics, new StringBuffer().append(GameCanvas.getString(121 + unit.role)).append(GameCanvas.getString(372)).append(cardNames[n9][i]).toString(), 47, 117 + GameCanvas.fontHeights[1] - 4, 1, 0, 0);
        }
        if (GameState.matchState - 11 > 0 && n10 < 250) {
            GameCanvas.drawIconOnScreen(n9, 32, 122);
            GameCanvas.graphics.setClip(0, 0, 128, 149);
            GameCanvas.drawMenuSprite(2, 99);
        }
    }

    private static void drawSelector(int n, int n2, int n3, boolean bl) {
        Entity entity = Entity.marker;
        // Role picks the marker animation; selected and unselected markers use different sets.
        if (mode == 2) {
            (entity = Entity.markerAlt).setAnimation(6 + n3, true);
        } else if (bl) {
            if (n3 == 0) {
                entity.setAnimation(1, false);
            } else if (n3 == 1) {
                entity.setAnimation(4, false);
            } else if (n3 == 2) {
                entity.setAnimation(3, false);
            } else {
                entity.setAnimation(2, false);
            }
        } else if (n3 == 0) {
            entity.setAnimation(6, false);
        } else if (n3 == 1) {
            entity.setAnimation(9, false);
        } else if (n3 == 2) {
            entity.setAnimation(8, false);
        } else {
            entity.setAnimation(7, false);
        }
        // Only the selected marker animates. In mode 2 it advances only while mode2 is 105, and
        // then only on two frames out of every four.
        if (bl && (mode != 2 || frameCounter % 4 > 1 && mode2 == 105)) {
            entity.nextFrame();
        }
        entity.sprite.drawFrame(graphics, n, n2, false, false, entity.frame, 0);
    }

    private static int drawLocalizedText(Graphics graphics, int n, int n2, int n3, int n4, int n5, int n6) {
        return GameCanvas.drawText(graphics, GameCanvas.getString(n), n2, n3, n4, n5, n6);
    }

    private static int drawText(Graphics graphics, String string, int n, int n2, int n3, int n4, int n5) {
        if (string == null) {
            return 0;
        }
        return GameCanvas.drawFormattedText(graphics, string, 0, string.length(), n, n2, n4, n3, n5);
    }

    // Lines are separated by '^'
    private static int countLines2(String string) {
        int n2 = 1;
        int n3 = -1;
        // The search starts two past the last match and never looks at index 0, so a '^' in the
        // first position, or one right after another, adds no line.
        while ((n3 = string.indexOf(94, n3 + 2)) > 0) {
            ++n2;
        }
        return n2;
    }

    private static void drawTitleBanner() {
        String string;
        GameCanvas.drawSoftKeys(gameStage < 2 ? 42 : 43, false);
        ++blinkFrame;
        // blinkFrame cycles through 0..15.
        if (blinkFrame > 15) {
            blinkFrame = 0;
        }
        GameCanvas.countLines2((string = GameCanvas.fitText(GameCanvas.getString(GameState.messageId), 1, 124)));
        int n3 = GameCanvas.countLines2(string) * 10 + 5;
        // The box is 10 px per wrapped line plus 5. animStep is kept below 44 so the slide stays
        // in its final position.
        if (GameCanvas.animStep < 44) {
            GameCanvas.drawSlide(110 - n3 + 22, n3, 50, 16753664);
            if (GameCanvas.animStep >= 44) {
                GameCanvas.animStep = 43;
            }
        }
        GameCanvas.drawLocalizedWrapped(GameState.messageId, 66, 105 - n3 + 32, 10, 1, 1, 0, -1);
        GameCanvas.drawMenuSprite(3, 83 - n3 + 30 - 9);
    }

    private static void drawSoftKeys(int n, boolean bl) {
        GameCanvas.graphics.setClip(0, 0, 128, 149);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 128, 17);
        // The bottom bar is 17 px tall when bl is set, otherwise 11.
        GameCanvas.graphics.fillRect(0, 149 - (bl ? 17 : 11), 128, bl ? 17 : 11);
        // Screen 6 with message 282 or 271 shows a label on each side. Elsewhere on screen 6 the
        // label sits at the left, on other screens at the right.
        if (GameCanvas.screenId == 6 && (GameState.messageId == 282 || GameState.messageId == 271)) {
            GameCanvas.drawLocalizedText(GameCanvas.graphics, 135, 3, 141, 1, 0, 0);
            GameCanvas.drawLocalizedText(GameCanvas.graphics, 134, 124, 141, 1, 2, 0);
            return;
        }
        if (n != -1) {
            GameCanvas.drawLocalizedText(GameCanvas.graphics, n, screenId == 6 ? 3 : 124, 141, 1, GameCanvas.screenId == 6 ? 0 : 2, 0);
        }
    }

    private static void drawBottomBar() {
        if (GameState.matchState == 11 || GameState.matchState == 14) {
            GameCanvas.drawSoftKeys(-1, true);
            return;
        }
        if (GameState.matchState == 12) {
            GameCanvas.drawSoftKeys(-1, false);
        }
    }

    private static void drawProgressSlider() {
        sliderVisible = (GameState.matchState == 0 && cityId != 99 || GameState.sliderEnabled) && (Unit.activeUnit == null || Unit.activeUnit.action.step == 0) && Unit.focusUnit != null && Unit.focusUnit.isActive() && Unit.rangeStart != Unit.rangeEnd;
        if (!sliderVisible) {
            if (GameState.matchState == 0) {
                sliderRight = true;
                sliderPos = 33;
            }
            return;
        }
        sliderRange = 62;
        // Both values map world units onto the 62-pixel bar; the visibility check above guarantees
        // rangeEnd differs from rangeStart here. For a range of -28672..28672, the window is
        // 14336*62/57344 = 15 px wide and starts at 2 + 21504*62/57344 = 25.
        int n = 14336 * sliderRange / (Unit.rangeEnd - Unit.rangeStart);
        int n2 = 2 + (-7168 - Unit.rangeStart) * sliderRange / (Unit.rangeEnd - Unit.rangeStart);
        // Clamps the window to pixels 2..64, trimming whichever end runs past the bar.
        int n3 = n2 + n <= 64 ? n : 64 - n2;
        if (n2 < 2) {
            n3 = n2 + n3 - 2;
            n2 = 2;
        }
        int n4 = n3 < 2 ? 2 : n3;
        int n5 = n2 - 2 > 62 ? 64 : n2;
        graphics.setClip(2, 113, 62, 5);
        graphics.drawImage(bannerImage, 2, 96, 0);
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(0);
        graphics.fillRect(3, 114, n5 - 2, 3);
        graphics.fillRect(n5 + n4, 114, 64 - n5 - n4 - 1, 3);
        if (Unit.phase != 3 && (Unit.focusUnit == null || Unit.focusUnit.state != 4) || GameState.matchState != 0 && GameState.subState != 10) {
            // The marker bounces between 2 and 64 in 6-pixel steps. While the bar is hidden in
            // match state 0, it is reset to 33, moving right.
            sliderPos += sliderRight ? 6 : -6;
            if (sliderPos >= 64) {
                sliderPos = 64;
                sliderRight = false;
            } else if (sliderPos <= 2) {
                sliderPos = 2;
                sliderRight = true;
            }
        }
        graphics.setClip(sliderPos - 3, 112, 7, 7);
        graphics.drawImage(bannerImage, sliderPos - 3 - 49, 89, 0);
    }

    private static void drawArrows(int n, int n2, int n3, int n4) {
        Entity.arrow.setAnimation(23 + n4, false);
        Entity.arrow.nextFrame();
        // Direction 1 draws a mirrored horizontal pair; any other value draws a vertical pair, the
        // lower one flipped.
        if (n4 == 1) {
            Entity.arrow.sprite.drawFrame(graphics, n - n3, n2, true, false, Entity.arrow.frame, 0);
            Entity.arrow.sprite.drawFrame(graphics, n + n3, n2, false, false, Entity.arrow.frame, 0);
        } else {
            Entity.arrow.sprite.drawFrame(graphics, n, n2 - n3, false, false, Entity.arrow.frame, 0);
            Entity.arrow.sprite.drawFrame(graphics, n, n2 + n3, false, true, Entity.arrow.frame, 0);
        }
    }

    // Draws characters [n, n2) of the string; bit 2 of n5 right-aligns, bit 1 centers, bit 4 centers vertically
    private static int drawFormattedText(Graphics graphics, String string, int n, int n2, int n3, int n4, int n5, int n6, int n7) {
        if (string == null) {
            return 0;
        }
        if (clipEnabled) {
            graphics.setClip(clipX, 0, clipWidth, 149);
        } else {
            graphics.setClip(0, 0, 128, 149);
        }
        Sprite sprite = Sprite.sprites[10 + n6];
        sprite.palette = n7;
        int n9 = fontHeights[n6] - fontBaselines[n6];
        columnOffset = GameCanvas.measureText(string, n6);
        // Alignment offsets use the width of the whole string, measured in the same font, not only
        // the characters in [n, n2).
        if ((n5 & 2) != 0) {
            n3 -= columnOffset;
        } else if ((n5 & 1) != 0) {
            n3 -= columnOffset >> 1;
        }
        if ((n5 & 4) != 0) {
            n4 -= n9 >> 1;
        }
        for (int i = n; i < n2; ++i) {
            int n10;
            char c = string.charAt(i);
            // Marker and icon characters are drawn with their own clip, which is restored
            // afterwards; they do not move the pen.
            if (c == '~' || c == '$' || c == '|') {
                int n11 = graphics.getClipX();
                int n12 = graphics.getClipY();
                int n13 = graphics.getClipWidth();
                int n14 = graphics.getClipHeight();
                if (c == '|') {
                    GameCanvas.drawMarker(n3, n4 + 2, 16753664, 16740608);
                } else {
                    graphics.setClip(0, 0, 128, 149);
                    if (c == '~') {
                        graphics.translate(0, 7);
                    }
                    Entity.icons.sprite.drawFrameModule(graphics, c == '~' ? 13 : 33, 0, c == '~' ? n3 + 4 : n3 + 9, c == '~' ? n4 : n4 + 3, 0, 0, 0);
                    if (c == '~') {
                        graphics.translate(0, -7);
                    }
                }
                graphics.setClip(n11, n12, n13, n14);
                continue;
            }
            // Characters with no glyph leave a 2-pixel gap.
            if ((n10 = GameCanvas.charToGlyphIndex(c)) == -1) {
                n3 += 2;
                continue;
            }
            int n15 = GameCanvas.glyphAdvance(sprite, n10);
            // Commas sit one pixel higher than other glyphs.
            if (c == ',') {
                sprite.drawModule(graphics, n10, n3, n4 - 1, 0, 0, 0);
            } else {
                sprite.drawModule(graphics, n10, n3, n4, 0, 0, 0);
            }
            // Neighbouring glyphs overlap by one pixel.
            n3 += n15 - 1;
        }
        return columnOffset;
    }

    private static int charToGlyphIndex(char c) {
        int n;
        if (c >= 'A' && c <= 'Z') {
            // Lower-case letters reuse the upper-case glyphs, and digits follow the 26 letters.
            n = c - 65 + 0;
        } else if (c >= 'a' && c <= 'z') {
            n = c - 97 + 0;
        } else if (c >= '0' && c <= '9') {
            n = c - 48 + 26;
        } else {
            n = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=ÄÖÜß¡¿ÁÀÃÈÉÊÎÏÍÓÔÕÚÙÑÇÒ©@&Â".indexOf(c);
        }
        if (n == -1) {
            // A second lookup 32 code points lower maps Latin-1 lower-case accented letters onto
            // their upper-case glyphs. The result is -1 when neither lookup matches.
            n = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=ÄÖÜß¡¿ÁÀÃÈÉÊÎÏÍÓÔÕÚÙÑÇÒ©@&Â".indexOf(c - 32);
        }
        return n;
    }

    private static int measureText(String string, int n) {
        int n2 = 0;
        int n3 = string.length();
        Sprite sprite = Sprite.sprites[10 + n];
        // Font 1 packs glyphs one pixel tighter; unknown characters count as 2 plus the font's
        // spacing.
        int n4 = n == 1 ? -1 : 0;
        for (int i = 0; i < n3; ++i) {
            char c = string.charAt(i);
            int n5 = GameCanvas.charToGlyphIndex(c);
            if (n5 == -1) {
                n2 += 2 + GameCanvas.charSpacing[n];
                continue;
            }
            n2 += GameCanvas.glyphAdvance(sprite, n5) + n4;
        }
        return n2;
    }

    private static int glyphAdvance(Sprite sprite, int n) {
        // The advance is the width of the first module in the glyph's frame; frame data holds four
        // bytes per module.
        int n2 = sprite.frameData[sprite.frameOffsets[n] << 2] & 255;
        return sprite.moduleWidths[n2];
    }

    /**
     * Recording and replay writes go ahead only when this returns false, which needs mode 4 and
     * one of the listed match states.
     */
    private static boolean canSendPackets() {
        return mode == 4 && (GameState.matchState == 0 || GameState.subState == 11 || GameState.matchState == 1 && GameState.subState == 0 && GameState.screenTimer <= 14) ? false : true;
    }

    private static void beginFrame() {
        if (GameCanvas.canSendPackets()) {
            return;
        }
        // Slot 0 is left for the record length; slots 1 and 2 carry the camera origin and draw
        // entries start at 3.
        packetLength = 3;
        packetBuffer[1] = (short)cursorX;
        packetBuffer[2] = (short)cursorY2;
    }

    public static void writePacket(int n, int n2, int n3, boolean bl, boolean bl2, int n4, int n5) {
        if (GameCanvas.canSendPackets()) {
            return;
        }
        // Packs sprite index into the high byte and palette into the low byte. Replay reads these
        // back with a signed shift and a mask, so the palette must stay below 256 and the sprite
        // index below 128.
        packetBuffer[packetLength++] = (short)((n << 8) + n5);
        // The low bit carries the flip flag, so coordinates must fit in 15 signed bits to survive
        // the round trip through a short.
        packetBuffer[packetLength++] = (short)((n2 << 1) + (bl ? 1 : 0));
        packetBuffer[packetLength++] = (short)((n3 << 1) + (bl2 ? 1 : 0));
        packetBuffer[packetLength++] = (short)n4;
    }

    // Appends the current frame to the 1290-entry ring buffer, dropping the oldest frames when full
    private static void endFrame() {
        if (GameCanvas.canSendPackets()) {
            return;
        }
        int n = leftBound >= boardSize2 && ringWrapped ? leftBound - boardSize2 : 1290 - boardSize2 + leftBound;
        // Reserves the trailing length slot, so the final length counts header, draw entries and
        // trailer.
        ++packetLength;
        while (n <= packetLength) {
            n += itemSlots[leftBound];
            leftBound += itemSlots[leftBound];
            if (leftBound < 1290) continue;
            leftBound -= 1290;
        }
        packetBuffer[0] = (short)packetLength;
        packetBuffer[packetLength - 1] = (short)packetLength;
        // A record that ends exactly at 1290 takes the split path with an empty second copy, so
        // boardSize2 wraps to 0 and never equals 1290.
        if (boardSize2 + packetLength < 1290) {
            System.arraycopy(packetBuffer, 0, itemSlots, boardSize2, packetLength);
            boardSize2 += packetLength;
        } else {
            int n2 = 1290 - boardSize2;
            System.arraycopy(packetBuffer, 0, itemSlots, boardSize2, n2);
            System.arraycopy(packetBuffer, n2, itemSlots, 0, packetLength - n2);
            boardSize2 = packetLength - n2;
        }
        ringWrapped = true;
    }

    private static boolean receivePacket() {
        try {
            int n;
            // Mask 68 covers keys 4 and 64, which step forward and back. While blinkOn is set,
            // frames play forward on their own, paced by an 80 ms busy wait.
            if (blinkOn || isKeyTriggered(68) || isKeyDown(68)) {
                if (blinkOn) {
                    long l = System.currentTimeMillis() + 80L;
                    while (System.currentTimeMillis() < l) {
                    }
                }
                if (!blinkOn && (isKeyTriggered(4) || isKeyDown(4)) || blinkOn) {
                    // Reaching the write head ends automatic playback and reports the end of the
                    // recording.
                    if (currentValue == boardSize2) {
                        blinkOn = false;
                        return true;
                    }
                    packetLength = itemSlots[currentValue];
                    ++replayCount;
                    if (currentValue + packetLength < 1290) {
                        System.arraycopy(itemSlots, currentValue, packetBuffer, 0, packetLength);
                    } else {
                        n = 1290 - currentValue;
                        System.arraycopy(itemSlots, currentValue, packetBuffer, 0, n);
                        System.arraycopy(itemSlots, 0, packetBuffer, n, packetLength - n);
                    }
                    currentValue += packetLength;
                    if (currentValue >= 1290) {
                        currentValue -= 1290;
                    }
                } else if (!blinkOn && (isKeyTriggered(64) || isKeyDown(64))) {
                    // The previous record's length is read from its trailing slot just before
                    // currentValue, wrapping from 0 to 1289.
                    n = currentValue - 1;
                    if (currentValue == leftBound) {
                        return false;
                    }
                    // Stepping back stops at the oldest kept record, and also once every forward
                    // step taken in this replay has been undone.
                    if (replayCount <= 0) {
                        return false;
                    }
                    --replayCount;
                    if (n < 0) {
                        n += 1290;
                    }
                    packetLength = itemSlots[n];
                    if (currentValue - packetLength >= 0) {
                        System.arraycopy(itemSlots, currentValue - packetLength, packetBuffer, 0, packetLength);
                    } else {
                        // The record straddles the wrap: its tail from the start of the ring goes
                        // after its head from the end of the ring.
                        System.arraycopy(itemSlots, 0, packetBuffer, packetLength - currentValue, currentValue);
                        System.arraycopy(itemSlots, 1290 - (packetLength - currentValue), packetBuffer, 0, packetLength - currentValue);
                    }
                    currentValue -= packetLength;
                    if (currentValue < 0) {
                        currentValue += 1290;
                    }
                }
                GameCanvas.setCameraOrigin(packetBuffer[1], packetBuffer[2]);
                int n2 = 3;
                // Stops before packetLength - 1 so the trailing length slot is never read as a
                // draw entry.
                while (n2 < packetLength - 1) {
                    int n3 = packetBuffer[n2] >> 8;
                    int n4 = packetBuffer[n2] & 255;
                    int n5 = packetBuffer[n2 + 1] >> 1;
                    int n6 = packetBuffer[n2 + 2] >> 1;
                    boolean bl = (packetBuffer[n2 + 1] & 1) == 1;
                    boolean bl2 = (packetBuffer[n2 + 2] & 1) == 1;
                    short s = packetBuffer[n2 + 3];
                    Sprite.sprites[n3].drawFrame(graphics, n5, n6, bl, bl2, s, n4);
                    n2 += 4;
                }
            }
        }
        catch (Exception exception) {
        }
        return false;
    }

    private static void replayPackets() {
        GameCanvas.setCameraOrigin(packetBuffer[1], packetBuffer[2]);
        int n = 3;
        while (n < packetLength - 1) {
            int n2 = packetBuffer[n] >> 8;
            int n3 = packetBuffer[n] & 255;
            int n4 = packetBuffer[n + 1] >> 1;
            int n5 = packetBuffer[n + 2] >> 1;
            boolean bl = (packetBuffer[n + 1] & 1) == 1;
            boolean bl2 = (packetBuffer[n + 2] & 1) == 1;
            short s = packetBuffer[n + 3];
            Sprite.sprites[n2].drawFrame(graphics, n4, n5, bl, bl2, s, n3);
            n += 4;
        }
    }

    public static void resetInput() {
        busy = 0;
        columnOffset2 = 0;
        heldMask = 0;
        hintSlot = 0;
        gridEnd = 0;
        gridStart = 0;
        bottomLimit = 0;
        int n = 0;
        while (n < 6) {
            GameCanvas.keyQueue[n] = 0;
            GameCanvas.keyTimes[n] = 0L;
            ++n;
        }
        queueFront = 0;
        queueTail = 0;
    }

    private static boolean queueKey(int n) {
        // One of the 6 slots always stays empty so a full queue can be told from an empty one. At
        // most 5 keys wait, and further keys are dropped with false.
        if ((queueTail + 1) % 6 == queueFront) {
            return false;
        }
        GameCanvas.keyQueue[queueTail] = n;
        queueTail = (byte)((queueTail + 1) % 6);
        return true;
    }

    private static int dequeueKey() {
        if (queueTail == queueFront) {
            return bottomLimit;
        }
        int n = GameCanvas.keyQueue[queueFront];
        queueFront = (byte)((queueFront + 1) % 6);
        return n;
    }

    // Two presses of the same key in quick succession count as a double press
    private static void updateInput() {
        // An empty queue yields bottomLimit as the current key state. New presses are bits set now
        // but not last frame; heldMask gets bits just released.
        int n = GameCanvas.dequeueKey();
        columnOffset2 = n & ~busy;
        heldMask = busy & ~n;
        busy = n;
        ++gridStart;
        if (columnOffset2 != 0) {
            // A second press of the same key within 5 frames, or 10 for key 256, sets hintSlot for
            // one frame. Clearing gridEnd stops a third press from counting again.
            if (gridEnd != 0 && ((columnOffset2 == 256 && gridStart < 10 || gridStart < 5) && gridEnd == columnOffset2)) {
                hintSlot = columnOffset2;
                gridEnd = 0;
                return;
            }
            gridStart = 0;
            hintSlot = 0;
            gridEnd = columnOffset2;
            return;
        }
        if (hintSlot != 0) {
            hintSlot = 0;
        }
    }

    public static boolean isKeyDown(int n) {
        // In mode 2 with mode2 50, the key bits 1, 4, 16 and 64 also match the bits 16384, 32768,
        // 65536 and 131072.
        if (mode == 2 && mode2 == 50) {
            if ((n & 1) != 0) {
                n |= 16384;
            }
            if ((n & 4) != 0) {
                n |= 32768;
            }
            if ((n & 16) != 0) {
                n |= 65536;
            }
            if ((n & 64) != 0) {
                n |= 131072;
            }
        }
        return (busy & n) != 0;
    }

    public static boolean isAnyKeyDown() {
        if (columnOffset2 != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyPressed(int n) {
        return (hintSlot & n) != 0;
    }
}
