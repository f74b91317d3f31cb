import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All game state is static. The instance fields only track which music should resume after the app
 * is hidden.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int bannerY2;
    public static long lastTickTime = 0L;
    public static int mode = 1;
    private static Graphics graphics;
    public static boolean paused;
    private static boolean exitRequested = false;
    public static int[] intBuffer;
    private static int cursorRow;
    private static int cursorCol;
    private static int colMin;
    private static int colMax;
    private static int[] scratchBuffer;
    public static int mode2;
    public static int counter;
    private static int frameIndex;
    public static int boardSize3;
    public static int scrollOffset;
    private static Sprite defaultFont;
    public static Graphics screenGraphics;
    public static int gameStage;
    private static int frameCounter;
    private static int stateTicks;
    private static int currentGroup;
    private static int difficultyIndex;
    private static int[] indexMap;
    public static int frameSkip2;
    private static boolean confirmed2;
    private static boolean dialogClosing;
    private static int rankIndex;
    public static int phase;
    public static boolean dirty;
    public static boolean gameOver;
    private static boolean needsRedraw;
    public static int cityId;
    public static int difficulty;
    public static int colorIndex;
    public static int colorA;
    public static int formCount;
    private static boolean drawPanels;
    private static boolean soundOn;
    private static boolean vibrationOn;
    public static int infoLeft;
    public static int infoTop;
    public static int infoWidth;
    public static int busy;
    public static int panelX;
    public static int panelY;
    public static int panelHeight;
    public static short[][] hitCounts;
    private static Player[] musicPlayers;
    private static int currentMusic;
    public static int selectedTeam;
    private static byte[] cardFlags;
    private static int difficultyLevel;
    public static int optionIndex;
    public static int optionCount;
    private static int cheatTimer;
    public static RecordStore saveStore;
    public static int focusIndex;
    private static byte[] saveBuffer2;
    private static byte[] cardCosts;
    private static int lastSaveSlot;
    private static byte[] cardOptions;
    private static int cheatIndex;
    public static boolean cheatActivated;
    private static boolean debugMenuOpen;
    private static int[] cheatSequence;
    private static int unlockIndex;
    private static boolean unlockActivated;
    private static boolean hidden;
    public boolean resumeNeeded = false;
    public int resumeState;
    public static String[] storeUrls;
    public static String[] wholeGameUrls;
    public static String[] bonusSiteUrls;
    private static boolean altIconSet;
    private static Image[] menuIcons;
    private static int menuPage;
    private static int confirmFlag;
    private static int itemCount;
    private static int blinkPhase;
    private static int cursorRow2;
    private static int[] gameIndexMap;
    private static int[] bonusIndexMap;
    private static int[] gameTextIds;
    private static int[] bonusTextIds;
    private static int[] pageTextIds;
    /**
     * Indexed by menu page 0-6. A 1 means the page is skipped and a 0 means it is shown. There
     * must be at least one 0, or the page-skipping recursion never ends.
     */
    private static int[] pageEnabled;
    private static boolean bannerVisible;
    private static int animTick2;
    public static boolean extendedMenu;
    public static Sprite bannerView;

    // Copies the persistent state into the save buffer.
    private static void writeSaveBuffer() {
        // Layout (must match readSaveBuffer): 0-281 card costs, 282 last slot, 283-294 card
        // options, 295 focus, 296-297 sound and vibration, 298-305 match settings. When
        // frameCounter is 120, bytes 0-295 keep whatever the buffer already held.
        if (frameCounter != 120) {
            for (int i = 0; i < 282; i++) {
                saveBuffer2[i] = cardCosts[i];
            }
            saveBuffer2[282] = (byte) lastSaveSlot;
            System.arraycopy(cardOptions, 0, saveBuffer2, 283, 12);
            saveBuffer2[295] = (byte) focusIndex;
        }
        saveBuffer2[296] = (byte) (soundOn ? 1 : 0);
        saveBuffer2[297] = (byte) (vibrationOn ? 1 : 0);
        // While dirty is set, bytes 298-305 are left as they are, so an interrupted match does not
        // overwrite the stored settings.
        if (dirty) {
            return;
        }
        // Each value is narrowed to a signed byte, so anything above 127 reads back negative:
        // (byte) 200 is read back as -56.
        saveBuffer2[298] = (byte) selectedTeam;
        saveBuffer2[299] = (byte) difficultyIndex;
        saveBuffer2[300] = (byte) (exitRequested ? 1 : 0);
        saveBuffer2[301] = (byte) colorA;
        saveBuffer2[302] = (byte) difficulty;
        saveBuffer2[303] = (byte) colorIndex;
        saveBuffer2[304] = (byte) formCount;
        saveBuffer2[305] = (byte) rankIndex;
    }

    // Restores the persistent state from the save buffer.
    private static void readSaveBuffer() {
        for (int i = 0; i < 282; i++) {
            cardCosts[i] = saveBuffer2[i];
        }
        lastSaveSlot = saveBuffer2[282];
        System.arraycopy(saveBuffer2, 283, cardOptions, 0, 12);
        focusIndex = saveBuffer2[295];
        soundOn = saveBuffer2[296] == 1;
        vibrationOn = saveBuffer2[297] == 1;
        // Mirrors the dirty check in writeSaveBuffer, so an interrupted match keeps its current
        // settings instead of loading the stored ones.
        if (dirty) {
            return;
        }
        selectedTeam = saveBuffer2[298];
        difficultyIndex = saveBuffer2[299];
        exitRequested = saveBuffer2[300] == 1;
        colorA = saveBuffer2[301];
        difficulty = saveBuffer2[302];
        colorIndex = saveBuffer2[303];
        formCount = saveBuffer2[304];
        rankIndex = saveBuffer2[305];
    }

    private static void saveOrLoad(boolean save) {
        try {
            if (save) {
                saveStore = RecordStore.openRecordStore("game_sav", true);

                writeSaveBuffer();
                // setRecord needs record 1 to exist. The load path creates it on first run,
                // because the first record added to a new store gets id 1, so a load must happen
                // before the first save.
                saveStore.setRecord(1, saveBuffer2, 0, saveBuffer2.length);
            } else {
                saveStore = RecordStore.openRecordStore("game_sav", true);
                if (saveStore.getNumRecords() > 0) {
                    // saveBuffer2 must be at least as long as the stored record, or getRecord
                    // throws and the load is silently dropped.
                    saveStore.getRecord(1, saveBuffer2, 0);
                    readSaveBuffer();
                } else {
                    writeSaveBuffer();
                    saveStore.addRecord(saveBuffer2, 0, saveBuffer2.length);
                }
            }

            // Any exception skips this close and is discarded with no retry.
            saveStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static void storeSlotAndSave() {
        int slot = difficultyLevel;
        // Two bytes per slot in the 12-byte cardOptions, so slot must be 0-5. For example, slot 3
        // writes bytes 6 and 7, which land at 289 and 290 in the save buffer.
        cardOptions[slot * 2] = 1;
        cardOptions[slot * 2 + 1] = cardFlags[indexMap[0]];
        lastSaveSlot = slot;
        saveOrLoad(true);
    }

    private static void updateCheatMode() {

        if (!cheatActivated) {
            if (stateTicks == 1) {
                cheatIndex = 0;
            }

            // The match is tested before the any-key check, so the correct key advances the
            // sequence instead of resetting it. A wrong key restarts the sequence from 0.
            if (isKeyPressed(cheatSequence[cheatIndex])) {
                cheatIndex++;
            } else if (anyKeyPressed()) {
                cheatIndex = 0;
            }

            // Once the whole sequence is entered, the flag stops the lookup above, which would
            // otherwise index one past the end.
            if (cheatIndex == cheatSequence.length) {
                cheatActivated = true;
            }
        }

        if (cheatActivated) {
            graphics.setClip(0, 0, 128, 149);
            graphics.setColor(16777215);
            graphics.drawString("Cheat mode enabled", 0, 20, 0);
        }
    }

    private static void updateDebugMenu() {
        // The debug menu is only available while matchPhase is 0.
        if (GameState.matchPhase != 0) {
            return;
        }

        if (isKeyPressed(4096)) {
            debugMenuOpen = !debugMenuOpen;
            if (!debugMenuOpen) {
                drawPanels = true;
            }
        }

        if (debugMenuOpen) {
            clearScreen(0);
            graphics.setColor(16777215);
            graphics.drawString(getString(392), 0, 0, 0);
            graphics.drawString(getString(393), 0, 24, 0);
            graphics.drawString(getString(394), 0, 36, 0);
            graphics.drawString(getString(395), 0, 48, 0);
            graphics.drawString(getString(396), 0, 60, 0);

            // Forces a 3-0, 0-0 or 0-3 result with cityId 99 and ends the match at once.
            if (isKeyPressed(64)) {
                GameState.homeTeam.goals = 3;
                GameState.awayTeam.goals = 0;
                cityId = 99;
                finishMatch();
                debugMenuOpen = false;
            } else if (isKeyPressed(256)) {
                GameState.homeTeam.goals = 0;
                GameState.awayTeam.goals = 0;
                cityId = 99;
                finishMatch();
                debugMenuOpen = false;
            } else if (isKeyPressed(4)) {
                GameState.homeTeam.goals = 0;
                GameState.awayTeam.goals = 3;
                cityId = 99;
                finishMatch();
                debugMenuOpen = false;
            }

            // Panels are flagged for redraw whenever the menu closes, because it cleared the whole
            // screen.
            if (!debugMenuOpen) {
                drawPanels = true;
            }
        }
    }

    private static void updateUnlockCombo() {
        if (!unlockActivated) {

            if (stateTicks == 1) {
                unlockIndex = 0;
            }

            // Fixed four-key combo. A key outside the expected step resets the progress to 0.
            if ((unlockIndex == 0 && isKeyPressed(1024))
                    || (unlockIndex == 1 && isKeyPressed(128))
                    || (unlockIndex == 2 && isKeyPressed(2))
                    || (unlockIndex == 3 && isKeyPressed(1024))) {
                unlockIndex++;
            } else if (anyKeyPressed()) {
                unlockIndex = 0;
            }

            // cheatTimer restarts at 0 on activation.
            if (unlockIndex == 4) {
                unlockActivated = true;
                cheatTimer = 0;
            }
        }
        if (unlockActivated) {
            graphics.setClip(0, 0, 128, 149);
            graphics.setColor(16777215);
            graphics.drawString(getString(401), 0, 180, 0);
        }
    }

    public final void hideNotify() {
        hidden = true;
        busy = 0;

        // Being hidden during mode 4 or mode 2/50 leaves the match, and dirty then makes save and
        // load skip the match settings.
        if (mode == 4 || (mode == 2 && mode2 == 50)) {

            if (mode == 2 && mode2 == 50) {
                gameOver = true;
            } else {

                setScreen(2);
            }

            setScreen2(3);
            dirty = true;
        }
        try {
            // Only tracks 8, 0, 6 and 5 are remembered, and a resume is requested only if the
            // track was actually playing.
            if (currentMusic == 8
                    || currentMusic == 0
                    || currentMusic == 6
                    || currentMusic == 5
            ) {
                if (musicPlayers[currentMusic].getState() == Player.STARTED) {
                    resumeNeeded = true;
                }
                resumeState = currentMusic;
            }
            stopCurrentPlayer();
        } catch (Exception e) {
        }

        // Input is cleared so that keys held when the app was hidden are not seen later. The same
        // is done on show.
        resetInput();
        System.gc();
    }

    public final void showNotify() {
        hidden = false;
        if (mode == 5 && !confirmed2) {
            dialogClosing = true;
        }
        needsRedraw = true;
        currentGroup = 0;

        if (mode2 == 101) {
            gameStage = 0;
            scrollOffset = 0;
        }

        frameSkip2 = 0;
        if (mode == 1) {
            currentGroup = 1;
        }
        if ((mode == 2 && (mode2 == 124 || mode2 == 53) && currentGroup == 0) || mode == 9) {
            currentGroup = 1;
        }
        System.gc();
        // Only track 8 is restarted, and not in mode 6. The title music is reloaded before it
        // plays. The flag is cleared in every case, so other remembered tracks stay silent.
        if (resumeNeeded) {
            if (resumeState == 8 && mode != 6) {
                releaseTitleMusic();
                loadTitleMusic();
                playTrack(resumeState);
            }
            resumeNeeded = false;

        }
        resetInput();
    }

    private static void loadMenuResources() {
        try {
            if (menuIcons == null) {

                // Slots 0-2 are loaded lazily per page and freed when the page is left. Slots 5-8
                // are indexed as 4+entry for the whole-game list (entry 4 uses icon0). Slots 9-12
                // are indexed as 8+entry for the bonus list.
                menuIcons = new Image[13];
                menuIcons[3] = Image.createImage("/logo.png");
                menuIcons[4] = Image.createImage("/logo_sports.png");
                menuIcons[5] = Image.createImage("/icon1.png");
                menuIcons[6] = Image.createImage("/icon2.png");
                menuIcons[7] = Image.createImage("/icon3.png");
                menuIcons[8 + 0] = Image.createImage("/icon0.png");
                menuIcons[9 + 0] = Image.createImage("/icon4.png");
                menuIcons[9 + 1] = Image.createImage("/icon5.png");
                if (altIconSet) {
                    menuIcons[9 + 2] = Image.createImage("/icon7.png");
                } else {
                    menuIcons[9 + 2] = Image.createImage("/icon6.png");
                }

                menuIcons[9 + 3] = Image.createImage("/icon0.png");
            }
            if (gameIndexMap == null) {
                gameIndexMap = new int[4];
            }
            if (bonusIndexMap == null) {
                bonusIndexMap = new int[4];
            }

            for (int i = 0; i < 3; i++) {
                if (storeUrls[i] != null && storeUrls[i].compareTo("DEL") == 0) {
                    pageEnabled[i] = 1;
                }
            }
            // countValidUrls already returns the skip-flag value: 1 when the list has no usable
            // entry.
            pageEnabled[3] = countValidUrls(wholeGameUrls);
            pageEnabled[4] = countValidUrls(bonusSiteUrls);
            // Page 5 is shown only when its URL is set, is not "DEL" and contains string 362.
            pageEnabled[5] = (storeUrls[5] != null && storeUrls[5].compareTo("DEL") != 0 && storeUrls[5].indexOf(getString(362)) >= 0) ? 0 : 1;
            pageEnabled[6] = (storeUrls[6] != null && storeUrls[6].compareTo("DEL") == 0) ? 1 : 0;
            // False only when exactly one page is shown. With no page shown, it is true.
            bannerVisible = hasMultiplePages(pageEnabled);

            if (bannerView == null) {
                bannerView = new Sprite();
                bannerView.loadFlags = 12;
                bannerView.load(getString(361));
            }

            drawMenuPage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        animTick2++;
    }

    private static void drawMenuPage() {
        // A skipped page advances the page by one and draws nothing this frame. The next frame
        // tries the new page.
        if (pageEnabled[menuPage] == 1) {
            menuPage++;
            return;
        }

        // Cycles 0-4. The warning overlays below are hidden only when it is 0, so they blink on
        // for four frames out of five.
        blinkPhase = (blinkPhase + 1) % 5;

        graphics.setClip(0, 0, 128, 149);

        // 38 two-pixel bands grow outwards from y=74 and cover from y=-2 to 150, the full
        // 149-pixel height. Blue fades from 240 down to 18. Page 5 fades from (152,163) down to
        // (4,15).
        for (int i = 0; i <= 37; i++) {
            if (menuPage != 5) {
                graphics.setColor(0, 0, 240 - i * 6);
            } else {
                graphics.setColor(0, 152 - 4 * i, 163 - 4 * i);
            }

            graphics.fillRect(0, 74 - (i + 1) * 2, 128, 2);
            graphics.fillRect(0, 74 + i * 2, 128, 2);
        }

        int line;
        int lines;
        String s;

        // Set for any page whose URL contains string 362. Only a page change or leaving the menu
        // clears it.
        if (storeUrls[menuPage] != null && storeUrls[menuPage].indexOf(getString(362)) >= 0)
            confirmFlag = 1;

        bannerView.drawFrame(graphics, 3, 0, 141, 0, 0, 0);
        if (menuPage == 3 || menuPage == 4 || (storeUrls[menuPage] != null && storeUrls[menuPage].indexOf(getString(362)) >= 0)) {
            bannerView.drawFrame(graphics, 2, 120, 141, 0, 0, 0);
        }
        switch (menuPage) {
            case 0:
            case 1:
            case 2:
                if (menuIcons[menuPage] == null)
                    try {
                        menuIcons[menuPage] = Image.createImage("/" + menuPage + ".png");
                    } catch (Exception e) {
                    }

                graphics.drawImage(menuIcons[menuPage], 64, 6, 17);
                drawWrappedLines(getString(pageTextIds[menuPage]), 64, 120, 10, 1, 2, -1);
                if (blinkPhase != 0 && confirmFlag == 1) {
                    lines = countLines2(s = getString(357));
                    graphics.setColor(16711680);
                    graphics.fillRect(29, 59, 70, lines > 1 ? 27 : 13);
                    drawWrappedLines(s, 64, 64, 10, 1, 0, -1);
                }
                break;
            case 3:
                graphics.drawImage(menuIcons[3], 64, 2, 17);
                drawText(graphics, getString(343), 64, 35, 1, 5, 4);
                lines = 0;

                for (line = 1; line < 5; line++) {
                    if (wholeGameUrls[line - 1] != null && wholeGameUrls[line - 1].compareTo("DEL") != 0 && wholeGameUrls[line - 1].indexOf(getString(362)) >= 0) {

                        // Maps visible row (0-based) to list entry (1-4), so hidden entries leave
                        // no gaps. itemCount ends as the visible count plus one, so cursor rows
                        // run from 1 to the count.
                        gameIndexMap[lines] = line;
                        lines++;

                        graphics.setClip(0, 0, 149, 128);

                        // Rows are 19 pixels apart. For example, the 2nd visible entry has its
                        // text at y=76 and its highlight box at y=70.
                        drawText(graphics, getString(gameTextIds[line]), 30, 38 + lines * 19, 1, 0, line == 4 ? 4 : 0);
                        graphics.drawImage(menuIcons[4 + line], 13, 34 + lines * 19, 20);

                        itemCount = lines + 1;
                    }
                }

                graphics.setColor(16711680);
                graphics.drawRect(12, 32 + cursorRow2 * 19, 103, 18);
                break;
            case 4:
                graphics.drawImage(menuIcons[3], 64, 2, 17);
                drawText(graphics, getString(344), 64, 35, 1, 5, 4);
                lines = 0;

                for (line = 1; line < 5; line++) {
                    if (bonusSiteUrls[line - 1] != null && bonusSiteUrls[line - 1].compareTo("DEL") != 0 && bonusSiteUrls[line - 1].indexOf(getString(362)) >= 0) {

                        bonusIndexMap[lines] = line;
                        lines++;

                        graphics.setClip(0, 0, 149, 128);
                        s = getString(bonusTextIds[line]);
                        // A '^' splits the last entry's label over two lines
                        int idx = s.indexOf("^");
                        if (line == 4 && idx > 0) {
                            // Both the '^' and the character before it are dropped.
                            drawText(graphics, s.substring(0, idx - 1), 30, 38 + lines * 19 - 2, 1, 0, line == 4 ? 4 : 0);
                            drawText(graphics, s.substring(idx + 1, s.length()), 30, 38 + lines * 19 + 5, 1, 0, line == 4 ? 4 : 0);

                        } else {
                            drawText(graphics, getString(bonusTextIds[line]), 30, 38 + lines * 19, 1, 0, line == 4 ? 4 : 0);
                        }
                        graphics.drawImage(menuIcons[8 + line], 13, 34 + lines * 19, 20);

                        itemCount = lines + 1;
                    }
                }

                graphics.setColor(16711680);
                graphics.drawRect(12, 32 + cursorRow2 * 19, 103, 18);
                break;
            case 5:
                graphics.drawImage(menuIcons[4], 64, 2, 17);
                drawText(graphics, getString(346), 64, 55, 1, 5, 0);
                drawText(graphics, getString(348), 64, 65, 1, 5, 4);
                if (blinkPhase != 0 && confirmFlag == 1) {
                    graphics.setClip(19, 119, 89, 18);
                    graphics.setColor(16711680);
                    graphics.fillRect(19, 119, 89, 18);
                    drawWrappedLines(getString(358), 64, 124, 10, 1, 0, -1);
                }
                break;
            case 6:
                graphics.drawImage(menuIcons[3], 64, 2, 17);
                drawText(graphics, getString(345), 64, 35, 1, 5, 4);
                drawText(graphics, getString(346), 64, 55, 1, 5, 0);

                drawText(graphics, getString(347), 64, 65, 1, 5, 4);
                drawLocalizedWrapped(349, 64, 75, 10, 1, 1, 0, -1);
                if (blinkPhase != 0 && confirmFlag == 1) {
                    graphics.setClip(19, 119, 89, 18);
                    graphics.setColor(16711680);
                    graphics.fillRect(19, 119, 89, 18);
                    drawWrappedLines(getString(358), 64, 124, 10, 1, 0, -1);
                }
                break;
        }

        if (bannerVisible) {
            bannerView.drawFrame(graphics, 0, animTick2 % 2, 64, 0, 0, 0);
            bannerView.drawFrame(graphics, 1, 128 - animTick2 % 2 - 1, 64, 0, 0, 0);
        }

        handleMenuInput();

    }

    private static void handleMenuInput() {
        if (isKeyPressed(4)) {
            confirmFlag = 0;
            cursorRow2 = 1;

            // Icons of pages 0-2 are freed on leaving the page. drawMenuPage reloads them from
            // "/<page>.png".
            if (menuPage >= 0 && menuPage <= 2)
                menuIcons[menuPage] = null;

            menuPage++;
            // Seven pages wrap around: forward from 6 gives 0, back from 0 gives 6.
            if (menuPage > 6) {
                menuPage -= 7;
            }

            if (pageEnabled[menuPage] == 1) {
                movePageForward(6);
            }
        } else if (isKeyPressed(64)) {

            confirmFlag = 0;
            cursorRow2 = 1;

            if (menuPage >= 0 && menuPage <= 2)
                menuIcons[menuPage] = null;

            menuPage--;
            if (menuPage < 0) {
                menuPage += 7;
            }
            if (pageEnabled[menuPage] == 1) {
                movePageBack();
            }
        } else if (isKeyPressed(1)) {
            // The cursor wraps within rows 1 to itemCount-1. For example, with itemCount 3, up
            // from row 1 goes to row 2.
            if (cursorRow2 <= 1) {
                cursorRow2 = itemCount;
            }
            cursorRow2--;
        } else if (isKeyPressed(16)) {
            cursorRow2++;
            if (cursorRow2 >= itemCount) {
                cursorRow2 = 1;
            }
        } else if (isKeyPressed(4096)) {
            try {

                menuPage = 0;
                animTick2 = 0;
                confirmFlag = 0;
                blinkPhase = 0;
                // All menu resources are dropped so the next menu entry reloads them. setScreen2
                // below still runs if the sleep or setScreen throws.
                menuIcons = null;
                bonusIndexMap = null;
                gameIndexMap = null;
                bannerView = null;

                System.gc();

                Thread.sleep(200L);

                counter = 101;
                setScreen(5);
            } catch (Exception e) {
            }
            setScreen2(101);
        } else if ((isKeyPressed(8448)) && (menuPage == 3 || menuPage == 4 || (storeUrls[menuPage] != null && storeUrls[menuPage].indexOf(getString(362)) >= 0))) {
            setScreen2(133);
        }
    }

    private static void movePageBack() {
        confirmFlag = 0;
        cursorRow2 = 1;
        menuPage--;
        if (menuPage < 0) {
            menuPage += 7;
        }
        if (pageEnabled[menuPage] == 1)
            movePageBack();
    }

    private static void movePageForward(int lastPage) {
        confirmFlag = 0;
        cursorRow2 = 1;
        menuPage++;
        if (menuPage > lastPage) {
            // Wraps to 0 after lastPage: with lastPage 6, page 7 becomes 0. It recurses until it
            // reaches a page whose flag is 0.
            menuPage -= lastPage + 1;
        }
        if (pageEnabled[menuPage] == 1) {
            movePageForward(lastPage);
        }
    }

    // Returns 1 when none of the four entries holds a usable URL, else 0.
    private static int countValidUrls(String[] urls) {
        int valid = 1;

        // Starts at 1 and gains one per usable entry, so a final 1 means no entry was usable.
        int count = 1;

        for (int i = 1; i < 5; i++) {
            count++;
            if (urls[i - 1] == null || urls[i - 1].compareTo("DEL") == 0 || urls[i - 1].indexOf(getString(362)) < 0) {
                count--;
            }
        }

        if (count == 1) {
            valid = 1;
        } else {
            valid = 0;
        }

        return valid;
    }

    private static boolean hasMultiplePages(int[] disabledFlags) {
        int count = 0;
        for (int i = 0; i < disabledFlags.length; i++) {
            if (disabledFlags[i] == 0) {
                count++;
            }
        }
        if (count == 1) {
            return false;
        }
        return true;
    }

    private static void loadStoreUrls() {
        storeUrls = new String[7];
        wholeGameUrls = new String[4];
        bonusSiteUrls = new String[4];

        try {
            storeUrls[0] = ((MIDlet) GloftRF07.instance).getAppProperty("URL-ASP3");
            storeUrls[1] = ((MIDlet) GloftRF07.instance).getAppProperty("URL-MDPL");
            storeUrls[2] = ((MIDlet) GloftRF07.instance).getAppProperty("URL-TO07");
            // Pages 3 and 4 always hold "DEL". Their skip flags come from the whole-game and bonus
            // lists instead.
            storeUrls[3] = "DEL";
            storeUrls[4] = "DEL";
            storeUrls[5] = ((MIDlet) GloftRF07.instance).getAppProperty("URL-SPORTS");
            storeUrls[6] = ((MIDlet) GloftRF07.instance).getAppProperty("URL-OPERATOR");

            wholeGameUrls[0] = ((MIDlet) GloftRF07.instance).getAppProperty("URL-WH-RG07");
            wholeGameUrls[1] = ((MIDlet) GloftRF07.instance).getAppProperty("URL-WH-GANG");
            wholeGameUrls[2] = ((MIDlet) GloftRF07.instance).getAppProperty("URL-WH-SCDA");
            wholeGameUrls[3] = ((MIDlet) GloftRF07.instance).getAppProperty("URL-WH");
            bonusSiteUrls[0] = ((MIDlet) GloftRF07.instance).getAppProperty("URL-BS-MMN");
            bonusSiteUrls[1] = ((MIDlet) GloftRF07.instance).getAppProperty("URL-BS-AND1");
            bonusSiteUrls[2] = ((MIDlet) GloftRF07.instance).getAppProperty("URL-BS-KIKO");

            // The check runs on the raw, untrimmed property. If it fails, the alternate icon set
            // and label ids are used and the entry is re-read from URL-BS-SPTM.
            if (bonusSiteUrls[2] == null || bonusSiteUrls[2].indexOf("http://") == -1 || bonusSiteUrls[2] == "DEL") {
                altIconSet = true;

                bonusTextIds = new int[]{
                        344, 353, 354, 356, 360
                };

                bonusSiteUrls[2] = ((MIDlet) GloftRF07.instance).getAppProperty("URL-BS-SPTM");
            }

            bonusSiteUrls[3] = ((MIDlet) GloftRF07.instance).getAppProperty("URL-BS");

            // Nulls become "" and other values are trimmed, so later lookups get strings.
            for (int i = 0; i < storeUrls.length; i++) {
                if (storeUrls[i] == null)
                    storeUrls[i] = "";
                else
                    storeUrls[i] = storeUrls[i].trim();
            }

            for (int i = 0; i < 4; i++) {

                if (wholeGameUrls[i] == null)
                    wholeGameUrls[i] = "";
                else
                    wholeGameUrls[i] = wholeGameUrls[i].trim();

                if (bonusSiteUrls[i] == null)
                    bonusSiteUrls[i] = "";
                else
                    bonusSiteUrls[i] = bonusSiteUrls[i].trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The extended menu sets boardSize3 to 8 instead of 9.
        extendedMenu = allUrlsMissing();
        if (extendedMenu) {
            boardSize3 = 8;
        } else {
            boardSize3 = 9;
        }
    }

    private static boolean allUrlsMissing() {
        int count = 0;
        if (storeUrls != null) {
            for (int i = 0; i < storeUrls.length; i++) {
                if (storeUrls[i] == null) {
                    return false;
                }
                if (storeUrls[i].compareTo("") == 0) {
                    return false;
                }
                // Any store entry other than exactly "DEL", including "", gives false. After
                // loadStoreUrls, entries 3 and 4 always pass this check.
                if (storeUrls[i].compareTo("DEL") != 0) {
                    return false;
                }
            }
        }
        if (wholeGameUrls != null) {
            for (int i = 0; i < wholeGameUrls.length; i++) {
                if (wholeGameUrls[i] == null) {
                    count++;
                } else if (wholeGameUrls[i].compareTo("DEL") == 0) {
                    count++;
                } else if (storeUrls[i].compareTo("") == 0) {
                    count++;
                }
            }
            // All four whole-game entries must count as missing.
            if (count == 4) {
                return true;
            }
            return false;
        }
        if (bonusSiteUrls != null) {
            for (int i = 0; i < bonusSiteUrls.length; i++) {
                if (bonusSiteUrls[i] == null) {
                    count++;
                } else if (bonusSiteUrls[i].compareTo("DEL") == 0) {
                    count++;
                } else if (storeUrls[i].compareTo("") == 0) {
                    count++;
                }
            }
            if (count == 4) {
                return true;
            }
            return false;
        }
        return true;
    }

    private static void drawSplashScreen() {
        // The first call draws the menu page once so the frame state is set up before the overlay.
        if (animTick2 == 0) {
            drawMenuPage();
            animTick2++;
        }
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(51);
        graphics.fillRect(0, 120, 128, 29);

        graphics.setColor(0);
        // Starting at -149 makes the 45-degree lines cover the whole 128x149 area at a 3-pixel
        // spacing.
        for (int i = -149; i < 128; i += 3) {
            graphics.drawLine(i, 0, i + 149, 149);
        }

        drawPanel(2, 26, 123, 60, 7, 14150576, 1);

        drawWrappedLines(getString(297), 64, 35, 10, 1, 0, -1);


        bannerView.drawFrame(graphics, 2, 120, 141, 0, 0, 0);
        bannerView.drawFrame(graphics, 3, 0, 141, 0, 0, 0);

        handleStoreInput();
    }

    private static void handleStoreInput() {
        if (isKeyPressed(8448)) {
            // shutdown runs before any platformRequest, and also runs when no URL is opened.
            shutdown();
            try {
                // A visible row maps back to a list entry, then to an array slot. For example, row
                // 1 uses gameIndexMap[0]; if that holds entry 2, the URL used is wholeGameUrls[1].
                if (menuPage == 3) {
                    ((MIDlet) GloftRF07.instance).platformRequest(wholeGameUrls[gameIndexMap[cursorRow2 - 1] - 1]);
                } else if (menuPage == 4) {
                    ((MIDlet) GloftRF07.instance).platformRequest(bonusSiteUrls[bonusIndexMap[cursorRow2 - 1] - 1]);
                }
                // When the page carries the flagged link, its own URL is requested as well.
                if (confirmFlag == 1)
                    ((MIDlet) GloftRF07.instance).platformRequest(storeUrls[menuPage]);
                return;
            } catch (Exception e) {
                return;
            }
        }
        if (isKeyPressed(4096)) {
            setScreen2(132);
        }
    }
}
