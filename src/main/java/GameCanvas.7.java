import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are static, so every screen shares one copy of this state.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static int bannerY2;
    public static long startTime = 0L;
    public static long lastTime = 0L;
    public static int mode = 1;
    public static boolean running = true;
    private static Graphics graphics;
    public static boolean paused;
    public static byte[] byteBuffer;
    public static byte[][] cupBytes;
    public static int[][] tileMap;
    public static byte[][] board;
    private static int cursorRow;
    private static int cursorCol;
    private static int colMax;
    private static byte[] dataRecord;
    private static byte[] saveBuffer3;
    public static int mode1;
    public static int counter;
    private static boolean confirmed;
    private static boolean ready;
    private static int frameIndex;
    private static boolean flagG;
    private static int selectedKeyCode;
    private static int drawX;
    public static int boardSize3;
    private static Image iconImage;
    private static Image boardImage;
    private static Image arrowImage;
    private static Image imageIcon;
    private static Image bannerImage;
    private static Image backdropImage;
    private static Sprite activeLayer;
    private static Image backgroundImage;
    private static Image iconsImage;
    public static Graphics backGraphics;
    public static Graphics screenGraphics;
    private static int drawY;
    private static int frameCounter;
    private static int currentGroup;
    private static int lastCursor;
    private static int cursorSubRow;
    private static int cursorSubCol;
    private static int difficultyIndex;
    private static int activeTab;
    private static int[] indexMap;
    public static int compareIndex;
    public static int extraSlots;
    public static byte[] unitBonuses3;
    private static int scrollY;
    public static String[] messageLines;
    private static boolean dialogClosing;
    public static int animStep;
    public static int offsetY;
    public static int currentLevel;
    private static int barValue;
    private static int barMax;
    private static int boxX;
    private static int boxWidth;
    public static byte compareMask;
    public static int cursorX2;
    public static int cursorY;
    public static int maxTurns;
    public static int animationTick;
    public static boolean isFinished;
    private static int rankIndex;
    public static int pairIndex;
    private static int difficulty2;
    public static int forcedRow;
    public static int phase;
    public static String[] hintLines;
    public static boolean dirty;
    public static boolean gameOver;
    private static int lastSelection;
    private static boolean needsRedraw;
    private static int[] visibleItemIds;
    public static int cityId;
    public static int row;
    public static int col;
    public static boolean refreshFlag;
    public static int difficulty;
    public static int eventState;
    public static int eventFlag;
    public static int colorIndex;
    public static int focusY;
    private static boolean hasExtraA;
    private static boolean hasExtraB;
    public static int leftBound;
    public static int boardSize2;
    public static int currentValue;
    public static boolean blinkOn;
    public static int screenId;
    public static short[][] hitCounts;
    private static int dataLength;
    private static byte[] saveBuffer;
    public static byte[] indexTable3;
    public static byte[] indexTable2;
    private static String[] codeNames;
    public static String[] hints;
    public static String[][] queueCodes;
    public static byte[][] queueData;
    public static byte[] queueIndices;
    public static boolean isUnderDifficulty3;
    public static int speedIndex;
    private static byte[] cardIds;
    private static byte[] cardFlags;
    private static int stage;
    private static int flickPhase;
    private static int focusSlot;
    private static int boardCells;
    private static int gameMode;
    private static boolean awaitingInput;
    private static boolean placeLocked;
    private static boolean autoRepeat;
    private static int autoCounter;
    private static int bonusValue;
    private static int difficultyLevel;
    private static boolean firstPlayer;
    public static int pageCount;
    public static boolean inPlayMode;
    private static boolean hasCards;
    public static int focusIndex;
    private static byte[] cardCosts;
    private static byte[] cardOptions;
    public static boolean extendedMenu;

    /**
     * Draws one frame of the screen selected by mode1 and advances frameCounter once. Every blink
     * and half-rate animation counts on this, and all cases fall through to that increment.
     */
    private static void drawScreen() {
        switch (mode1) {
            case 3:
                {
                    // The short menu is used when cityId is 99, when GameState.matchMode is
                    // nonzero, or when screenId is 2 or 6. It drops three entries from dataRecord.
                    boolean shortMenu = !(cityId != 99 && GameState.matchMode == 0 && screenId != 2 && screenId != 6
                            && (GameState.matchMode != 9 || !checkMatchFlag()));
                    // The count must match the visibleItemIds chosen below: 3 entries after game
                    // over, 4 for the short menu, and 7 otherwise.
                    int itemCount = gameOver ? saveBuffer3.length : shortMenu ? dataRecord.length - 3 : dataRecord.length;
                    if (needsRedraw || Entity.titleEntity.animState != 2) {
                        if (gameOver) {
                            replayPackets();
                        } else {
                            centerView(row, col);
                            renderScene();
                            drawBottomBar();
                        }
                        drawBackdrop(true, true);
                        if (gameOver) {
                            visibleItemIds = new int[]{91, 96, 97};
                        } else if (shortMenu) {
                            visibleItemIds = new int[]{91, 95, 96, 97};
                        } else {
                            visibleItemIds = new int[]{91, 92, 93, 94, 95, 96, 97};
                        }
                        drawList(graphics, 21, 22, itemCount, currentGroup, visibleItemIds, false);
                        needsRedraw = false;
                    }
                    drawButtons(147, !gameOver, true);
                    currentGroup = moveCursor(1, 16, currentGroup, itemCount, true);
                    int selection = currentGroup;
                    // the short menu leaves out three entries, so map back to the full list index
                    if (shortMenu && !gameOver && selection > 0) {
                        // For example, the short list's second row (selection 1) is the full
                        // list's entry 4, so dataRecord[4] is opened. Row 0 is the same in both
                        // lists and is not shifted.
                        selection += 3;
                    }
                    if (isKeyPressed(8448)) {
                        // screen 4 is set first. Any row other than 0 then replaces it through
                        // setScreen2 below.
                        setScreen(selection == 0 && !gameOver ? 4 : 2);
                        if (selection == 0) {
                            if (gameOver) {
                                replayPackets();
                                setScreen2(50);
                                gameOver = false;
                            } else {
                                dirty = false;
                            }
                            backdropImage = null;
                            // Leaving here skips the back-key check, so a confirm and a back press
                            // in the same frame never both act.
                            break;
                        }
                        setScreen2(gameOver ? saveBuffer3[selection] : dataRecord[selection]);
                        // Full-list entries 5 and 6 become lastSelection 0 and 1. In the game-over
                        // list, row n becomes n - 1. Screen 124 shows button set 96 +
                        // lastSelection from this value.
                        if (selection == 5 || selection == 6) {
                            lastSelection = selection - 5;
                        }
                        if (gameOver) {
                            lastSelection = selection - 1;
                        }
                        break;
                    }
                    // The back key works only during play. After game over it does nothing, so the
                    // menu can only be left through a listed entry.
                    if (isKeyPressed(4096) && !gameOver) {
                        setScreen(4);
                        dirty = false;
                    }
                    break;
                }
            case 50:
                {
                    updateReplay();
                    if (isKeyPressed(256)) {
                        blinkOn = !blinkOn;
                    }
                    // The replay stays open until key 8192 is pressed, or until key 256 is pressed
                    // once currentValue has reached boardSize2. Before the end, 256 only toggles
                    // blinkOn.
                    if (!isKeyPressed(8192) && (currentValue != boardSize2 || !isKeyPressed(256))) {
                        drawTopBar(120, false);
                        if (frameCounter % 10 < 5) {
                            drawText(graphics, "R", 5, 3, 0, 0, 0);
                        }
                        for (int side = 0; side < 2; side++) {
                            // Side 0 reacts to key 64 and side 1 to key 4, whether pressed or
                            // held. Either one highlights its arrow and clears blinkOn, so the
                            // play triangle is drawn instead of the two bars.
                            if ((!isKeyPressed(64) && !isKeyHeld(64) || side != 0)
                                    && (!isKeyPressed(4) && !isKeyHeld(4) || side != 1)) {
                                graphics.setColor(16777215);
                            } else {
                                graphics.setColor(251, 207, 2);
                                blinkOn = false;
                            }
                            drawText(graphics, side == 0 ? "4" : "6", (side == 0 ? 5 : 75) - 4, 141, 1, 0, 0);
                            // setClip restores the full 128 by 149 drawing area, because earlier
                            // drawing may leave a narrower clip.
                            graphics.setClip(0, 0, 128, 149);
                            graphics.fillRect((side == 0 ? 20 : 62) - 4, 140, 2, 8);
                            graphics.fillTriangle((side == 0 ? 20 : 64) - 4, 140, (side == 0 ? 12 : 72) - 4, 144,
                                    (side == 0 ? 20 : 64) - 4, 148);
                        }
                        graphics.setColor(16777215);
                        graphics.drawRect(20, 141, 36, 5);
                        graphics.setColor(228, 140, 6);
                        int elapsed = currentValue - leftBound;
                        int total = boardSize2 - leftBound;
                        if (elapsed < 0) {
                            // A negative difference means currentValue has passed the 1290 wrap
                            // point while leftBound has not, so adding 1290 restores the forward
                            // distance. For example, leftBound 1200 and currentValue 50 give 50 +
                            // 1290 - 1200 = 140.
                            elapsed = currentValue + 1290 - leftBound;
                        }
                        // A total of zero (boardSize2 equal to leftBound) would divide by zero
                        // below; wrapping turns it into 1290. For example, leftBound 1200 and
                        // boardSize2 100 give 190, so elapsed 140 fills 35 * 140 / 190 = 25
                        // pixels.
                        if (total <= 0) {
                            total = boardSize2 + 1290 - leftBound;
                        }
                        // The bar is 35 pixels wide inside its frame, and elapsed is never larger
                        // than total while the replay stays within its range.
                        graphics.fillRect(21, 142, 35 * elapsed / total, 4);
                        // At the end of the replay a solid square replaces the play and pause
                        // glyphs. Otherwise the glyph blinks with frameCounter.
                        if (currentValue == boardSize2) {
                            graphics.fillRect(79, 140, 8, 8);
                        } else if (frameCounter % 10 < 5) {
                            if (blinkOn) {
                                graphics.fillRect(78, 140, 3, 8);
                                graphics.fillRect(83, 140, 3, 8);
                            } else {
                                graphics.fillTriangle(79, 139, 87, 143, 79, 147);
                            }
                        }
                        drawText(graphics, "5", 90, 141, 1, 0, 0);
                        break;
                    }
                    // blinkOn is set back to true on exit, so the next replay starts showing the
                    // two-bar glyph.
                    blinkOn = true;
                    refreshFlag = true;
                    GameState.replayDone = true;
                    setScreen(4);
                    break;
                }
            case 51:
                // Case 51 rewinds to leftBound and then hands over to case 50. This is the only
                // shown path that resets currentValue.
                refreshFlag = true;
                currentValue = leftBound;
                setScreen2(50);
                break;
            case 101:
                // Track 8 starts only on the frame where frameCounter is 1. Below difficulty 3,
                // running is cleared, so the track is not started again.
                if (frameCounter == 1 && running) {
                    playTrack(8);
                    if (isUnderDifficulty3) {
                        running = false;
                    }
                }
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!dirty) {
                        graphics.setClip(0, 0, 128, 149);
                        drawTitle();
                    }
                    if (extendedMenu) {
                        visibleItemIds = new int[]{18, 19, 20, 21, 22, 23, 25, 26};
                    } else {
                        visibleItemIds = new int[]{18, 19, 20, 21, 22, 24, 23, 25, 26};
                    }
                    drawList(graphics, 13, 34, 6, currentGroup, visibleItemIds, false);
                    drawActorLabel(49, 70, 39, 0);
                }
                drawButtons(0, false, true);
                processState();
                drawDetailScreen();
                break;
            case 102:
                {
                    if (needsRedraw) {
                        drawBackdrop(true, false);
                        needsRedraw = false;
                    }
                    if (!dirty) {
                        graphics.setClip(0, 0, 128, 149);
                        drawTitle();
                    }
                    // Seven rows fit only in gameMode 0, and drawY 120 always forces two. The
                    // offset keeps the panel centred: top is 23 for seven rows and 37 for two.
                    int rowCount = gameMode == 0 ? 7 : 2;
                    int offset = gameMode == 0 ? 10 : -16;
                    if (drawY == 120) {
                        rowCount = 2;
                        offset = -16;
                    }
                    visibleItemIds = new int[]{45, 46, 47, 48, 49, 50, 51};
                    int top = 74 - rowCount * 8 + offset - 5;
                    drawPanel(boxX, top + 4, boxWidth, rowCount * 12 + 11, barValue, barMax, 1);
                    for (int item = 0; item < rowCount; item++) {
                        if (item == currentGroup) {
                            graphics.setColor(0);
                            graphics.fillRect(boxX + 1, top + 12 + item * 12, boxWidth - 1, 13);
                            graphics.setColor(16753664);
                            graphics.fillRect(boxX + 2, top + 12 + 1 + item * 12, boxWidth - 2, 12);
                        }
                        graphics.setColor(0);
                        graphics.drawRect(69, top + 12 + item * 12, 55, 12);
                        graphics.setColor(16777215);
                        graphics.fillRect(70, top + 12 + 1 + item * 12, 54, 11);
                        if (item == currentGroup) {
                            drawArrows(97, top + 7 + item * 12 + 11, 22, 1);
                        }
                        drawText(graphics, getString(visibleItemIds[item]), 5, top + 16 + item * 12, 1, 0,
                                item == currentGroup ? 1 : 0);
                        String value = "";
                        // For every setting the highest value shows string 52, and lower values
                        // index their own string range. The counts given to moveCursor below must
                        // keep that highest value reachable.
                        switch (item) {
                            case 0:
                                value = new StringBuffer().append("").append(cardIds[difficultyIndex]).toString();
                                break;
                            case 1:
                                value = getString(58 + speedIndex);
                                break;
                            case 2:
                                value = getString(rankIndex == 2 ? 52 : 134 + rankIndex);
                                break;
                            case 3:
                                value = getString(eventFlag == 2 ? 52 : 53 + eventFlag);
                                break;
                            case 4:
                                value = getString(difficulty == 3 ? 52 : 63 + difficulty);
                                break;
                            case 5:
                                value = getString(eventState == 2 ? 52 : 66 + eventState);
                                break;
                            case 6:
                                value = getString(colorIndex == 4 ? 52 : 68 + colorIndex);
                                break;
                            default:
                                break;
                        }
                        drawText(graphics, value, 96, top + 16 + 12 * item, 1, 1, 2);
                    }
                    drawButtons(1, true, drawY != 120);
                    currentGroup = moveCursor(1, 16, currentGroup, rowCount, true);
                    // Keys 64 and 4 change only the value on the highlighted row. The third
                    // argument is the number of allowed values.
                    if (currentGroup == 0) {
                        difficultyIndex = moveCursor(64, 4, difficultyIndex, 5, false);
                    } else if (currentGroup == 1) {
                        speedIndex = moveCursor(64, 4, speedIndex, 5, false);
                    } else if (currentGroup == 2) {
                        rankIndex = moveCursor(64, 4, rankIndex, 3, false);
                    } else if (currentGroup == 3) {
                        eventFlag = moveCursor(64, 4, eventFlag, 3, false);
                    } else if (currentGroup == 4) {
                        difficulty = moveCursor(64, 4, difficulty, 4, false);
                    } else if (currentGroup == 5) {
                        eventState = moveCursor(64, 4, eventState, 3, false);
                    } else if (currentGroup == 6) {
                        colorIndex = moveCursor(64, 4, colorIndex, 5, false);
                    }
                    processState();
                    break;
                }
            case 103:
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    compareMask = 0;
                    // Bit n is set when side 0's stat indexTable3[n] is above side 1's. This
                    // happens only with a second tab active in gameMode 0, otherwise the mask
                    // stays 0.
                    if (activeTab > 0 && gameMode == 0) {
                        for (int stat = 0; stat < 6; stat++) {
                            if (queueData[0][indexTable3[stat]] > queueData[1][indexTable3[stat]]) {
                                compareMask += 1 << stat;
                            }
                        }
                    }
                    needsRedraw = false;
                }
                if (!dirty) {
                    graphics.setClip(0, 0, 128, 149);
                    drawTitle();
                }
                if (awaitingInput) {
                    drawCharacterLabel(26, 30,
                            new StringBuffer().append(getString(difficultyLevel > 3 ? 20 : 106)).append(" ")
                            .append((char) (65 + currentGroup)).toString(), 1, 1, false, false);
                    drawPanel(2, 47, 123, 79, barValue, barMax, 1);
                    drawLocalizedTextBox(183, 2, 114, 123, 11);
                    drawLocalizedText(graphics, 364, 30, 51, 1, 1, 0);
                    drawLocalizedText(graphics, 139, 59, 51, 1, 1, 0);
                    drawLocalizedText(graphics, 365, 97, 51, 1, 1, 0);
                    // Each group holds 4 slots up to difficultyLevel 3, or half of boardCells
                    // above that. Four rows are shown starting at cursorSubCol, wrapping inside
                    // the group. For example, with a group size of 4, group 1 and cursorSubCol 2
                    // show slots 6, 7, 4 and 5.
                    int groupSize = difficultyLevel <= 3 ? 4 : boardCells >> 1;
                    for (int line = cursorSubCol; line < 4 + cursorSubCol; line++) {
                        int slot = line % groupSize + groupSize * currentGroup;
                        // The row at cursorSubRow is drawn orange. The locked lastCursor row is
                        // drawn green without the black outline, unless it is also the cursor row.
                        if (slot % groupSize == cursorSubRow || slot == lastCursor && placeLocked) {
                            if (slot != lastCursor || slot % groupSize == cursorSubRow) {
                                graphics.setColor(0);
                                graphics.fillRect(2, 63 + (line - cursorSubCol) * 12, 123, 12);
                            }
                            graphics.setColor(slot % groupSize == cursorSubRow ? 16753664 : 8962835);
                            graphics.fillRect(3, 64 + (line - cursorSubCol) * 12, 122, 11);
                        }
                        // The focused slot's icon blinks on a five-frame period. A cardFlags value
                        // of -1 marks an empty slot and draws a grey box and string 384 instead.
                        if (slot != focusSlot || frameCounter % 10 < 5) {
                            if (cardFlags[slot] != -1) {
                                drawUpArrow(graphics, cardFlags[slot], 12, 66 + (line - cursorSubCol) * 12);
                            } else {
                                graphics.setClip(0, 0, 128, 149);
                                graphics.setColor(3618872);
                                graphics.fillRect(12, 66 + (line - cursorSubCol) * 12, 9, 7);
                            }
                            draw(graphics, 12, 66 + (line - cursorSubCol) * 12);
                        }
                        drawText(graphics, new StringBuffer().append("").append(line % groupSize + 1).toString(), 30,
                                67 + (line - cursorSubCol) * 12 - 1, 1, 1, 0);
                        drawText(graphics, new StringBuffer().append("")
                                .append(cardFlags[slot] != -1 ? codeNames[cardFlags[slot]] : getString(384)).toString(),
                                59, 67 + (line - cursorSubCol) * 12 - 1, 1, 1, 0);
                        drawText(graphics, new StringBuffer().append("")
                                .append(slot == focusSlot ? getString(366) : getString(367)).toString(), 97,
                                67 + (line - cursorSubCol) * 12 - 1, 1, 1, 0);
                    }
                    drawActorLabel(64, 77, 54, 1);
                } else {
                    graphics.setClip(0, 0, 128, 149);
                    for (int entry = 0; entry < (gameMode == 0 ? 2 : 1); entry++) {
                        drawPanel(2, 16 + entry * 35, 51, 32, 3, activeTab == entry ? 16753664 : 16777215, 0);
                        if (activeTab == 0 && entry == 1) {
                            graphics.fillRect(8, 54, 9, 7);
                        } else {
                            drawArrowPair(graphics, indexMap[entry], 8, 19 + entry * 35);
                        }
                        drawText(graphics, activeTab == 0 && entry == 1 ? getString(385) : codeNames[indexMap[entry]],
                                31, 20 + entry * 35, 1, 1, activeTab == entry ? 1 : 2);
                        drawLocalizedText(graphics, 119, 27, 30 + entry * 35, 1, 1, activeTab == entry ? 1 : 2);
                        drawText(graphics, activeTab == 0 && entry == 1 ? getString(383) : hintLines[entry], 27,
                                39 + entry * 35, 1, 1, activeTab == entry ? 1 : 2);
                    }
                    drawStatChart(compareMask, 90, 49, 20, false);
                    if (gameMode == 0) {
                        drawHexShape(90, 49, 4, queueData[0], 0, 1, 65280);
                        if (activeTab > 0) {
                            drawHexShape(90, 49, 4, queueData[1], 0, 2, 16753664);
                        }
                    }
                    if (gameMode == 1 || gameMode == 2) {
                        drawHexShape(90, 49, 4, queueData[0], 0, 1, 65280);
                    }
                    graphics.setClip(0, 0, 128, 149);
                    drawPanel(2, 88, 123, 37, barValue, barMax, 1);
                    // Each card has three cost bytes starting at 3 * cell, where cell is the board
                    // value under the cursor.
                    byte cell = board[cursorRow][cursorCol];
                    if (gameMode != 0 && difficultyLevel != 0) {
                        drawLocalizedTextBox(184, 2, 113, 123, 11);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(3, 113, 122, 11);
                        graphics.setColor(16777215);
                        graphics.fillRect(4, 114, 120, 9);
                        // costs are stored as unsigned bytes
                        drawText(graphics, new StringBuffer()
                                .append(cardCosts[3 * cell] + (cardCosts[3 * cell] < 0 ? 256 : 0)).append("  ")
                                .append(getString(173)).append(getString(373))
                                .append(cardCosts[3 * cell + 1] + (cardCosts[3 * cell + 1] < 0 ? 256 : 0))
                                .append(getString(372))
                                .append(getString(174)).append(getString(373))
                                .append(cardCosts[3 * cell + 2] + (cardCosts[3 * cell + 2] < 0 ? 256 : 0))
                                .append(getString(371))
                                .append(getString(175)).toString(), 68, 115, 1, 1, 2);
                    }
                    drawActorLabel(64, 92, 52, 1);
                    // The panel shows a page of 2 rows by 8 columns that contains the cursor. For
                    // example, cursor row 5, column 19 gives pageRow 2 and pageCol 2, which covers
                    // rows 4 and 5 and columns 16 to 23.
                    int pageCol = cursorCol >> 3;
                    int pageRow = cursorRow >> 1;
                    for (int r = 0; r < 2; r++) {
                        for (int c = 0; c < 8; c++) {
                            // A board value of -1 is an empty cell and is not drawn, and neither
                            // is a unit for which isLocked returns true.
                            byte unit = board[pageRow * 2 + r][pageCol * 8 + c];
                            if (unit != -1 && !isLocked(unit)) {
                                drawArrowPair(graphics, unit, 14 + c * 13, 93 + r * 10);
                            }
                        }
                    }
                    graphics.setClip(0, 0, 128, 149);
                    graphics.setColor(frameCounter % 2 == 0 ? 16750899 : 16729139);
                    // The cursor frame uses the position inside the page, and its colour
                    // alternates on every frame.
                    graphics.drawRect(14 + cursorCol % 8 * 13 - 2, 93 + cursorRow % 2 * 10 - 2, 12, 10);
                }
                drawButtons(2, true, gameMode != 0);
                processState();
                handleSquadInput();
                break;
            case 104:
                {
                    if (needsRedraw) {
                        drawBackdrop(true, false);
                        needsRedraw = false;
                    }
                    if (!dirty) {
                        graphics.setClip(0, 0, 128, 149);
                        drawTitle();
                    }
                    Entity.scoreboardEntity.setAnimation(11, false);
                    Entity.scoreboardEntity.animation.draw(graphics, 0, 40, false, false,
                            Entity.scoreboardEntity.animState, 0);
                    drawText(graphics, hints[GameState.playerSide], 24, 30, 1, 0, 1);
                    drawText(graphics, hints[1 - GameState.playerSide], 104, 53, 1, 2, 1);
                    // In gameMode 0, indexMap holds unit ids directly. In other modes it holds
                    // positions in cardFlags, which hold the ids.
                    drawArrowPair(graphics, gameMode == 0 ? indexMap[GameState.playerSide]
                            : cardFlags[indexMap[GameState.playerSide]], 8, 28);
                    drawArrowPair(graphics, gameMode == 0 ? indexMap[1 - GameState.playerSide]
                            : cardFlags[indexMap[1 - GameState.playerSide]], 112, 52);
                    graphics.setClip(0, 0, 128, 149);
                    drawPanel(4, 66, 119, 44, barValue, barMax, 1);
                    graphics.setColor(0);
                    graphics.drawRect(5, 98, 117, 11);
                    graphics.setColor(16777215);
                    graphics.fillRect(6, 99, 116, 9);
                    // inPlayMode swaps which half of pairIndex goes on the left. For example,
                    // pairIndex 2 shows strings 81 and 80 in play mode, and 80 and 81 otherwise.
                    drawLocalizedText(graphics, 80 + (inPlayMode ? pairIndex / 2 : pairIndex % 2), 41, 100, 1, 1, 2);
                    drawLocalizedText(graphics, 80 + (inPlayMode ? pairIndex % 2 : pairIndex / 2), 87, 100, 1, 1, 2);
                    drawArrows(64, 103, 47, 1);
                    graphics.setClip(0, 0, 128, 149);
                    ((Entity) Entity.playerEntity).animating = true;
                    // The player animation advances only on even frames, so it runs at half the
                    // frame rate.
                    if (frameCounter % 2 == 0) {
                        Entity.playerEntity.step();
                    }
                    Entity.playerEntity.setAnimation(68, false);
                    Entity.playerEntity.animation.draw(graphics, 41, 91, ((Entity) Entity.playerEntity).flipX,
                            ((Entity) Entity.playerEntity).flipY, Entity.playerEntity.animState, GameState.playerSide);
                    Entity.playerEntity.animation.draw(graphics, 87, 91, ((Entity) Entity.playerEntity).flipX,
                            ((Entity) Entity.playerEntity).flipY, Entity.playerEntity.animState, GameState.opponentSide);
                    drawButtons(3, true, true);
                    processState();
                    break;
                }
            case 105:
                if (needsRedraw) {
                    drawBackdrop(!dirty, dirty);
                    drawBottomBar();
                    needsRedraw = false;
                    compareMask = 0;
                    if (compareIndex != -1) {
                        // Each unit has 12 bytes in queueIndices. Bit n is set when the current
                        // group's stat indexTable2[n] is lower than that of the compared unit.
                        // With compareIndex -1 the mask stays 0.
                        int base = currentGroup * 12;
                        int otherBase = compareIndex * 12;
                        for (int stat = 0; stat < 6; stat++) {
                            if (queueIndices[base + indexTable2[stat]] < queueIndices[otherBase + indexTable2[stat]]) {
                                compareMask |= (byte) (1 << stat);
                            }
                        }
                    }
                }
                if (!dirty) {
                    graphics.setClip(0, 0, 128, 149);
                    graphics.drawImage(iconsImage, 0, 0, 0);
                } else {
                    // While dirty, needsRedraw is forced on, so the backdrop and bottom bar are
                    // drawn again on every frame.
                    needsRedraw = true;
                }
                drawBoardPanel();
                drawButtons(11, true, !dirty);
                processState();
                break;
            case 106:
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!dirty) {
                    graphics.setClip(0, 0, 128, 149);
                    drawTitle();
                }
                graphics.setClip(0, 0, 128, 149);
                drawPanel(2, 50 + (autoRepeat ? -7 : 0), 123, 83, barValue, barMax, 1);
                if (!isFinished) {
                    drawTextBox(getString(182), 3, 121 + (autoRepeat ? -8 : 0), 122, 11);
                }
                if (autoRepeat) {
                    drawCharacterLabel(28, 30, hints[autoCounter], 1, 1, false, true);
                    drawIconOnScreen(autoCounter, 35, 26);
                    drawActorLabel(64, 70, 55, 1);
                    scrollY--;
                    // Team lists have 11 player rows. Team 0 also gets 3 - extraSlots extra rows,
                    // which show string 380 and bonusValue.
                    int lineCount = 11 + (autoCounter == 0 ? 3 - extraSlots : 0);
                    if (scrollY + lineCount * 12 + 3 < 59) {
                        scrollY = 115;
                    }
                    byte[] order = new byte[16];
                    int count = 0;
                    // Slots 0 to 10 are always listed. Slots 11 to 15 are listed only when
                    // unitBonuses3 maps them somewhere other than themselves, so order stays
                    // packed from index 0.
                    for (int i = 0; i < 16; i++) {
                        if (i < 11 || unitBonuses3[i] != i) {
                            order[count] = unitBonuses3[i];
                            count++;
                        }
                    }
                    for (int line = 0; line < lineCount; line++) {
                        if (scrollY + line * 12 + 3 >= 59 && scrollY + line * 12 + 3 <= 115) {
                            drawText(graphics, new StringBuffer().append("").append(line + 1).toString(), 9,
                                    scrollY + line * 12 + 3 - 10, 1, 0, 0);
                            drawText(graphics, line < 11
                                    ? getString(121 + GameState.teams[autoCounter].players[line].position)
                                    : getString(380), 20, scrollY + line * 12 + 3 - 10, 1, 0, 0);
                            drawText(graphics, queueCodes[autoCounter][order[line]], 64, scrollY + line * 12 + 3 - 10,
                                    1, 1, 0);
                            drawText(graphics, new StringBuffer().append("")
                                    .append(line < 11 ? GameState.teams[autoCounter].players[line].rating : bonusValue)
                                    .append(getString(381)).toString(), 94, scrollY + line * 12 + 3 - 10, 1, 0, 0);
                        }
                    }
                } else {
                    int homeUnit = gameMode == 0 ? indexMap[GameState.playerSide]
                            : cardFlags[indexMap[GameState.playerSide]];
                    drawArrowPair(graphics, homeUnit, 32, 26);
                    drawText(graphics, codeNames[homeUnit], 6, 26, 1, 0, 1);
                    int awayUnit = gameMode == 0 ? indexMap[GameState.opponentSide]
                            : cardFlags[indexMap[GameState.opponentSide]];
                    drawArrowPair(graphics, awayUnit, 86, 26);
                    drawText(graphics, codeNames[awayUnit], 105, 26, 1, 0, 1);
                    drawText(graphics, new StringBuffer().append("")
                            .append(inPlayMode ? GameState.homeTeam.score : GameState.awayTeam.score)
                            .append(getString(374))
                            .append(inPlayMode ? GameState.awayTeam.score : GameState.homeTeam.score).toString(),
                            66, 25, 0, 1, 0);
                    Entity.scoreboardEntity.animation.draw(graphics, 34, 40, false, false, 5, 0);
                    int lineCount;
                    // cityId 100 shows only the 10 stats rows with no log. Otherwise, when the
                    // total score is over 100, a fixed 110 rows are used instead of 10 +
                    // dataLength.
                    if (cityId == 100) {
                        lineCount = 10;
                    } else if (GameState.homeTeam.score + GameState.awayTeam.score > 100) {
                        lineCount = 110;
                    } else {
                        lineCount = 10 + dataLength;
                    }
                    int logCount = dataLength;
                    // The credits-style list moves up one pixel per frame. Once the last row has
                    // passed above y 59 it restarts at y 115, and only rows between 59 and 115 are
                    // drawn.
                    scrollY--;
                    if (scrollY + lineCount * 12 + 3 < 59) {
                        scrollY = 115;
                    }
                    for (int line = 0; line < lineCount; line++) {
                        int statIndex = line - logCount;
                        if (scrollY + line * 12 + 3 >= 59 && scrollY + line * 12 + 3 <= 115) {
                            String text = getString(163 + statIndex);
                            // Log rows replace the stats text with one 6-byte saveBuffer record.
                            // Byte 1 is a unit, byte 2 selects the side, and byte 3 is a number,
                            // -1 for string 116, or -2 for nothing.
                            if (line < logCount) {
                                text = "";
                                if (saveBuffer[line * 6] != saveBuffer[line * 6 + 2]) {
                                    text = new StringBuffer().append(text).append(getString(379)).toString();
                                }
                                // On side 0 the unit is found by matching byte 1 against byte 8 of
                                // each unit's 12-byte record in queueIndices. If nothing matches,
                                // no name is added. Side 1 uses byte 1 directly as the index into
                                // queueCodes[1].
                                if (saveBuffer[line * 6 + 2] == 0) {
                                    for (int unit = 0; unit < 16; unit++) {
                                        if (saveBuffer[line * 6 + 1] == queueIndices[unit * 12 + 8]) {
                                            text = new StringBuffer().append(text).append(queueCodes[0][unit])
                                                    .append(" ").toString();
                                            break;
                                        }
                                    }
                                } else {
                                    text = new StringBuffer().append(text)
                                            .append(queueCodes[1][saveBuffer[line * 6 + 1]]).append(" ").toString();
                                }
                                if (saveBuffer[line * 6 + 3] == -1) {
                                    text = new StringBuffer().append(text).append(getString(116)).toString();
                                } else if (saveBuffer[line * 6 + 3] != -2) {
                                    text = new StringBuffer().append(text).append(" ").append(saveBuffer[line * 6 + 3])
                                            .append("'").toString();
                                }
                            }
                            if (line > logCount - 1) {
                                // Stats rows come after the dataLength log rows, so statIndex
                                // counts from 0 at the first stats row.
                                int leftValue = hitCounts[GameState.playerSide][statIndex];
                                int rightValue = hitCounts[GameState.opponentSide][statIndex];
                                // Stats 8 and 9 are shown as percentages of stats 10 and 11 on the
                                // same side. A zero divisor shows 0 instead of dividing. For
                                // example, 3 of 12 gives 100 * 3 / 12 = 25.
                                if (statIndex == 8 || statIndex == 9) {
                                    leftValue = hitCounts[GameState.playerSide][statIndex + 2] == 0 ? 0
                                            : 100 * hitCounts[GameState.playerSide][statIndex]
                                            / hitCounts[GameState.playerSide][statIndex + 2];
                                    rightValue = hitCounts[GameState.opponentSide][statIndex + 2] == 0 ? 0
                                            : 100 * hitCounts[GameState.opponentSide][statIndex]
                                            / hitCounts[GameState.opponentSide][statIndex + 2];
                                }
                                // The larger value of the two sides is drawn in the highlight
                                // style. Equal values highlight neither side.
                                drawText(graphics, new StringBuffer().append("").append(leftValue)
                                        .append(statIndex > 7 ? '%' : ' ').toString(),
                                        5 + (statIndex > 7 ? 8 : 5), scrollY + line * 12, 1, statIndex > 7 ? 1 : 0,
                                        leftValue > rightValue ? 1 : 0);
                                drawText(graphics, new StringBuffer().append("").append(rightValue)
                                        .append(statIndex > 7 ? '%' : ' ').toString(),
                                        123, scrollY + line * 12, 1, 2, leftValue < rightValue ? 1 : 0);
                            }
                            drawText(graphics, text, 64, scrollY + line * 12 + (line > logCount - 1 ? 6 : 2) - 6, 1, 1,
                                    0);
                        }
                    }
                }
                drawButtons(7, false, true);
                processState();
                break;
            case 107:
                {
                    if (needsRedraw) {
                        drawBackdrop(!dirty, dirty);
                        drawBottomBar();
                        needsRedraw = false;
                    }
                    if (!dirty) {
                        graphics.setClip(0, 0, 128, 149);
                        drawTitle();
                    }
                    drawPanel(4, 29, 119, 41, barValue, barMax, 1);
                    setViewport(-6, 13, 81, 55);
                    graphics.drawImage(boardImage, 8, 34, 0);
                    drawRows();
                    for (int option = 0; option < 2; option++) {
                        graphics.setColor(0);
                        graphics.drawRect(3, 88 + option * 18, 78, 10);
                        graphics.setColor(16777215);
                        graphics.fillRect(4, 89 + option * 18, 77, 9);
                        // A change of row restarts the option animation from state 4. The
                        // highlighted option then steps until it reaches state 6, while the other
                        // option is held at state 4.
                        if (lastCursor != currentGroup) {
                            lastCursor = currentGroup;
                            Entity.optionEntity.animState = 4;
                        }
                        if (option == currentGroup && Entity.optionEntity.animState != 6) {
                            Entity.optionEntity.step();
                        }
                        Entity.optionEntity.animation.draw(graphics, 34, 98 + option * 18, false, false,
                                option == currentGroup ? Entity.optionEntity.animState : 4, 0);
                    }
                    drawArrows(42, 83 + 18 * currentGroup + 10, 33, 1);
                    drawText(graphics, hintLines[0], 42, 90, 1, 1, 2);
                    drawLocalizedText(graphics, 82 + difficulty2, 42, 108, 1, 1, 2);
                    drawBar(73, 44, 1, forcedRow);
                    drawLocalizedText(graphics, 85, 64, 33, 1, 0, 0);
                    drawText(graphics, new StringBuffer().append("").append(forcedRow * 10).toString(), 112, 33, 1, 1,
                            1);
                    drawBar(73, 62, 0, phase);
                    drawLocalizedText(graphics, 83, 64, 51, 1, 0, 0);
                    drawText(graphics, new StringBuffer().append("").append(phase * 10).toString(), 112, 51, 1, 1, 1);
                    drawButtons(90, true, !dirty);
                    processState();
                    break;
                }
            case 110:
                if (needsRedraw) {
                    drawBackdrop(true, false);
                }
                if (!dirty) {
                    graphics.setClip(0, 0, 128, 149);
                    drawTitle();
                }
                if (needsRedraw) {
                    if (currentGroup == 0) {
                        drawLocalizedText(graphics, 154 + (difficultyLevel < 3 ? 0 : 1) * 2, 64, 74, 1, 1, 0);
                        drawLocalizedText(graphics, 158, 64, 87, 1, 1, 0);
                        drawWrappedLines(wrapText(getString(159), 95, 1), 64, 100, 9, 1, 0, -1);
                    } else if (hasCards && stage >= 0) {
                        drawUpArrow(graphics, cardFlags[indexMap[0]], 20, 79);
                        loadUnit(0, cardFlags[indexMap[0]], 0);
                        drawText(graphics, hints[0], 35, 79, 1, 0, 0);
                    } else {
                        drawWrappedLines(getString(155 + (difficultyLevel < 3 ? 0 : 1) * 2), 64, 84, 9, 1, 0, -1);
                    }
                }
                visibleItemIds = new int[]{98, 99};
                drawList(graphics, 21, 29, 2, currentGroup, visibleItemIds, false);
                // The confirm button is enabled on row 0, or when cards exist and stage is not -1.
                drawButtons(99, true, stage != -1 && hasCards || currentGroup == 0);
                processState();
                break;
            case 111:
            case 122:
                processState();
                break;
            case 112:
                {
                    drawTitle();
                    animationTick++;
                    // The text shifts by up to 2 pixels either way. Each step lasts 4 ticks, so a
                    // full sway takes 32 ticks.
                    byte[] wobble = {0, 1, 2, 1, 0, -1, -2, -1};
                    drawButtons(137, false, true);
                    drawWrappedLines(new StringBuffer().append(getString(386)).append(getString(27 + difficultyLevel))
                            .append(getString(387)).toString(), 64 + wobble[animationTick / 4 % 8] + 10, 34, 20, 1, 0,
                            -1);
                    processState();
                    break;
                }
            case 113:
                graphics.setClip(0, 0, 128, 149);
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                drawTitle();
                if (confirmed && ready) {
                    drawCharacterLabel(26, 30, getString(136), 1, 1, false, false);
                    drawPanel(2, 40, 123, 76, barValue, barMax, 1);
                    String text = wrapText(getString(224), 107, 1);
                    countLines2(text);
                    drawWrappedLines(text, 9, 44, 10, 0, 0, -1);
                    graphics.setClip(0, 0, 128, 149);
                    graphics.setColor(0);
                    graphics.fillRect(29, 98, 70, 17);
                    graphics.setColor(16753664);
                    graphics.fillRect(30, 99, 69, 16);
                    drawArrowPair(graphics, selectedKeyCode, 36, 104);
                    loadUnit(1, selectedKeyCode, 0);
                    drawText(graphics, hints[1], 71, 104, 1, 1, 1);
                } else {
                    drawIntro();
                }
                drawButtons(37, false, true);
                processState();
                break;
            case 114:
            case 126:
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                drawTitle();
                // Case 126 shares this layout with 114, but it never shows the board and passes
                // false to drawButtons.
                if (flickPhase > 0 && (stage > 0 || firstPlayer)) {
                    drawLevelList();
                } else if (stage >= 3 && gameMode != 2 && mode1 != 126) {
                    drawBoard();
                } else {
                    drawRanking();
                }
                drawButtons(5 + (difficultyLevel < 3 ? 0 : 1), mode1 == 114, true);
                processState();
                break;
            case 115:
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!dirty) {
                    graphics.setClip(0, 0, 128, 149);
                    drawTitle();
                }
                drawOptionsList();
                drawButtons(8, false, true);
                processState();
                break;
            case 116:
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!dirty) {
                    graphics.setClip(0, 0, 128, 149);
                    drawTitle();
                }
                drawOptionsList();
                drawButtons(5 + (difficultyLevel < 3 ? 0 : 1), true, true);
                processState();
                break;
            case 119:
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!dirty) {
                    graphics.setClip(0, 0, 128, 149);
                    drawTitle();
                }
                drawScrollingText(getString(195));
                drawButtons(25, true, false);
                processState();
                break;
            case 120:
                {
                    if (needsRedraw) {
                        drawBackdrop(!dirty, dirty);
                        drawBottomBar();
                        needsRedraw = false;
                    }
                    if (!dirty) {
                        graphics.setClip(0, 0, 128, 149);
                        drawTitle();
                    }
                    boolean compact = screenId == 2 || screenId == 6;
                    // Not dirty shows 6 rows. Dirty shows 2 rows for screenId 2 or 6, and 4
                    // otherwise. Ids start at 33, or at 35 in the compact case.
                    int itemCount = dirty ? compact ? 2 : 4 : 6;
                    visibleItemIds = new int[itemCount];
                    for (int item = 0; item < itemCount; item++) {
                        visibleItemIds[item] = 33 + item + (compact ? 2 : 0);
                    }
                    int top = 74 - itemCount * 8 + 3;
                    drawPanel(boxX, top + 5, boxWidth, itemCount * 12 + 11, barValue, barMax, 1);
                    for (int item = 0; item < itemCount; item++) {
                        if (item == currentGroup) {
                            graphics.setColor(0);
                            graphics.fillRect(boxX + 1, top + 12 + item * 12, boxWidth - 1, 13);
                            graphics.setColor(16753664);
                            graphics.fillRect(boxX + 2, top + 12 + 1 + item * 12, boxWidth - 2, 12);
                        }
                        // Only the first one or three rows carry an on/off value box. Each row
                        // reads its own flag, and row 0 reads isUnderDifficulty3 in the compact
                        // layout.
                        int toggleCount = compact ? 1 : 3;
                        int arrowShift = 0;
                        if (toggleCount == 3) {
                            arrowShift = -12;
                        }
                        if (item < toggleCount) {
                            graphics.setColor(0);
                            graphics.drawRect(69, top + 12 + item * 12, 55, 12);
                            graphics.setColor(16777215);
                            graphics.fillRect(70, top + 12 + 1 + item * 12, 54, 11);
                            if (item == currentGroup) {
                                drawArrows(97, top + 7 + item * 12 + 11, 22 + arrowShift / 2, 1);
                            }
                        }
                        drawLocalizedText(graphics, visibleItemIds[item], 5, top + 16 + item * 12, 1, 0,
                                item == currentGroup ? 1 : 0);
                        if (item < (compact ? 1 : 3)) {
                            boolean enabled = item == 0 && (compact ? isUnderDifficulty3 : hasExtraA)
                                    || item == 1 && hasExtraB || item == 2 && isUnderDifficulty3;
                            drawLocalizedText(graphics, 148 + (enabled ? 0 : 1), 96, top + 16 + 12 * item, 1, 1, 2);
                        }
                    }
                    drawButtons(23, true, true);
                    processState();
                    break;
                }
            case 121:
                if (needsRedraw) {
                    drawBackdrop(!dirty, dirty);
                    needsRedraw = false;
                }
                if (!dirty) {
                    graphics.setClip(0, 0, 128, 149);
                    drawTitle();
                }
                drawScrollingText(getString(223));
                drawButtons(36, true, false);
                processState();
                break;
            case 123:
                graphics.setClip(0, 0, 128, 149);
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                    drawTitle();
                }
                drawPanel(2, 22, 123, 103, 5, 14150576, 1);
                drawScrollingText(getString(191 + frameIndex));
                drawButtons(188 + (flagG ? 1 : 0), true, true);
                // Confirm goes to screen 102 when flagG is set and to 122 otherwise. Back goes to
                // 110. Either way messageLines is cleared on leaving.
                if (isKeyPressed(8448)) {
                    setScreen2(flagG ? 102 : 122);
                    messageLines = null;
                }
                if (isKeyPressed(4096)) {
                    setScreen2(110);
                    messageLines = null;
                }
                break;
            case 124:
                // After game over the packets are replayed and the backdrop drawn on every frame,
                // not just when needsRedraw is set.
                if (gameOver) {
                    replayPackets();
                    drawBackdrop(true, true);
                } else {
                    if (needsRedraw || Entity.titleEntity.animState != 2) {
                        drawBackdrop(!dirty, dirty);
                        drawBottomBar();
                        needsRedraw = false;
                    }
                    if (!dirty) {
                        drawTitle();
                    }
                }
                visibleItemIds = new int[]{134, 135};
                drawList(graphics, 20, 51, 2, currentGroup, visibleItemIds, false);
                drawButtons(96 + lastSelection, false, true);
                processState();
                break;
            case 125:
                {
                    graphics.setClip(0, 0, 128, 149);
                    if (needsRedraw) {
                        drawBackdrop(true, false);
                        needsRedraw = false;
                    }
                    if (!dirty) {
                        drawTitle();
                    }
                    drawPanel(2, 26, 123, 92, 9, barMax, 1);
                    graphics.setColor(0);
                    graphics.fillRect(4, 102, 120, 15);
                    graphics.setColor(16777215);
                    graphics.fillRect(5, 103, 118, 13);
                    drawActorLabel(64, 100, 44, 1);
                    drawText(graphics, getString(27 + currentGroup), 64, 107, 1, 1, 2);
                    scrollY = 33;
                    // cardOptions holds two bytes per group: a flag, where 1 means available, then
                    // a unit id. An unavailable group shows string 153 instead of its unit.
                    int locked = cardOptions[currentGroup * 2] == 1 ? 0 : 1;
                    if (locked == 1) {
                        graphics.setColor(16777215);
                        drawWrappedLines(wrapText(getString(153), 107, 1), 64, 31, 10, 1, 0, -1);
                    } else {
                        loadUnit(0, cardOptions[currentGroup * 2 + 1], 0);
                        String caption = getString(44);
                        drawUpArrow(graphics, cardOptions[currentGroup * 2 + 1], 29, 31);
                        drawText(graphics, hints[0], 44, 31, 1, 0, 0);
                        drawText(graphics, caption, 64, 43, 1, 1, 0);
                    }
                    drawUnit(currentGroup, locked);
                    // The unit is reloaded as soon as the cursor moves, so the next frame shows
                    // the new group's unit. There are six groups.
                    if (isKeyPressed(64) || isKeyPressed(4)) {
                        currentGroup = moveCursor(64, 4, currentGroup, 6, true);
                        loadUnit(0, cardOptions[currentGroup * 2 + 1], 0);
                    }
                    drawButtons(37, true, false);
                    processState();
                    break;
                }
            case 129:
                {
                    // drawX 0 picks entries 27 to 29, and any other value picks 30 to 32. The
                    // button set follows the same choice.
                    int firstItem = drawX == 0 ? 27 : 30;
                    if (needsRedraw) {
                        drawBackdrop(true, false);
                        if (!dirty) {
                            graphics.setClip(0, 0, 128, 149);
                            drawTitle();
                        }
                        visibleItemIds = new int[]{firstItem, firstItem + 1, firstItem + 2};
                        drawList(graphics, 13, 35, 3, currentGroup, visibleItemIds, false);
                    }
                    drawButtons(19 + drawX, true, true);
                    processState();
                    break;
                }
            case 131:
                if (needsRedraw) {
                    drawBackdrop(!dirty, dirty);
                    needsRedraw = false;
                }
                if (!dirty) {
                    drawTitle();
                }
                visibleItemIds = new int[]{39, 40, 41};
                drawList(graphics, 13, 34, 3, currentGroup, visibleItemIds, false);
                drawButtons(22, true, true);
                processState();
                // Here the cursor moves after processState, unlike the other list screens, so
                // processState sees the previous row.
                currentGroup = moveCursor(1, 16, currentGroup, 3, true);
                break;
            case 132:
                loadMenuResources();
                break;
            case 133:
                drawSplashScreen();
                break;
            default:
                break;
        }
        // This runs after every case, including those that leave the switch early.
        frameCounter++;
    }
}
