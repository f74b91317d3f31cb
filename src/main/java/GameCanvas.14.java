import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All game state is static, so one tournament exists per running app; writeSaveBuffer copies most
 * of these fields byte by byte.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static long startTime = 0L;
    public static int mode = 1;
    private static Graphics graphics;
    private static byte[] buffer;
    public static int currentScreen;
    private static Image barImage;
    private static Image boardImage;
    private static Image arrowsImage;
    private static Image cupImage;
    private static int frameCounter;
    private static int groupIndex;
    private static int scrollOffset;
    private static int durationIndex;
    // [0] = player's team, [1] = current opponent
    private static int[] matchTeams;
    private static int selectionOffset;
    private static int selectionStyle;
    public static byte flagByte;
    private static int resumeDelay;
    public static int resumeCounter;
    public static int resumeLimit;
    public static int positionX;
    public static int positionY;
    public static int positionX2;
    public static int positionY2;
    public static int cursorX;
    public static int cursorY;
    public static int cursorX2;
    public static int cursorY2;
    public static int speedBarLength;
    public static int speedBarGauge;
    public static int tapX;
    public static int tapY;
    private static Random random;
    private static String[] teamNames;
    public static int savedStage;
    private static byte[] matchMinutes;
    private static int matchDuration;
    // per team: [1] points, [1..5] results, short at [5] read by readShort
    private static byte[][] teamStats;
    /**
     * drawBracket reads entries 0-15 as the first stage, 16-23 as the next, 24-27 after that and
     * 28-29 as the final pair.
     */
    private static byte[] bracket;
    public static short[] bracketOffsets;
    private static byte[] teamCountries;
    private static byte[] extraBytes;
    // [category][row][0] = value, [1] = team << 8 | player
    private static short[][][] records;
    private static short[] firstTotals;
    private static short[] secondTotals;
    private static short[] thirdTotals;
    private static int round;
    private static int statCategory;
    private static int playerTeam;
    private static byte[] fixtures;
    private static int fixtureIndex;
    private static byte optionByte;
    private static boolean optionEnabled;
    private static int teamCount;
    private static int tableMode;
    private static int bracketView;
    private static int gameMode;
    private static boolean secondOption;
    public static int resultHome;
    public static int resultAway;
    private static int unlockMask;
    public static boolean playerIsHome;
    public static RecordStore recordStore;
    private static byte[] saveBuffer;
    private static boolean saveLoaded;
    // round-robin table: schedule[a][b] is the round in which a meets b
    private static byte[][] schedule;
    private static byte[] ranking;
    private static int playerRank;

    /**
     * In modes up to 3 the team byte is a global index (countryOffset 0); in group modes it is
     * local to the group and is offset by groupIndex * teamCount / 2.
     */
    private static void drawStatistics() {
        int stride = gameMode <= 3 ? teamCount : teamCount >> 1;
        int countryOffset = gameMode <= 3 ? 0 : teamCount >> 1;
        drawTitle(26, 30, getText(140 + statCategory - 1), 1, 1, false, false);
        drawPanel(2, 47, 123, 75, selectionOffset, selectionStyle, 1);
        drawLabelById(182, 2, 109, 123, 11);
        if (gameMode > 3) {
            Overlay.current.clear();
            drawHeaderBar(64, 70, 55, 1);
        }
        drawHeaderBar(64, 80, 40, 0);
        String[] headers = {getText(138), getText(139), getText(143 + statCategory - 1)};
        for (int col = 0; col < 3; col++) {
            drawString(graphics, headers[col], 30 + col * 34 - 2 + (col == 2 ? 6 : 0), 54, 1, 1, 0);
        }
        for (int row = 0; row < 4; row++) {
            int team = (records[statCategory - 1][row + scrollOffset][1] & 0xff00) >> 8;
            // the player's team blinks
            if (groupIndex * stride + team != playerTeam || frameCounter % 10 < 5) {
                drawFlag(graphics, teamCountries[groupIndex * countryOffset + team], 10, 64 + row * 12);
            }
            drawString(graphics, new StringBuffer().append("").append(row + 1 + scrollOffset).toString(), 30, 64 + row * 12, 1, 1, 0);
            byte country = teamCountries[groupIndex * countryOffset + team];
            int player = records[statCategory - 1][row + scrollOffset][1] & 0xff;
            drawString(graphics, new StringBuffer().append("").append(getPlayerName(country, player)).toString(), 63, 64 + row * 12, 1, 1, 0);
            String value = String.valueOf(records[statCategory - 1][row + scrollOffset][0]);
            if (statCategory == 3) {
                // shown with two decimals
                int fraction = records[statCategory - 1][row + scrollOffset][0] % 100;
                value = String.valueOf(new StringBuffer().append(records[statCategory - 1][row + scrollOffset][0] / 100).append(".")
                        .append(fraction == 0 ? "0" : "").append(fraction).toString());
            }
            drawString(graphics, value, 102, 64 + row * 12, 1, 1, 0);
        }
    }

    /**
     * A group is count consecutive teamStats rows starting at groupIndex * count. Only four rows
     * are drawn, so scrollOffset + 3 must stay below count.
     */
    private static void drawGroupTable() {
        int count = tableMode == 1 ? 4 : teamCount >> 1;
        byte[] order = new byte[count];
        for (int i = 0; i < count; i++) {
            order[i] = (byte) i;
        }
        byte[] points = new byte[count];
        short[] goals = new short[count];
        for (int i = 0; i < count; i++) {
            points[i] = teamStats[groupIndex * count + i][1];
            goals[i] = readShort(teamStats[groupIndex * count + i], 5);
        }
        // sort by points, then by the short value
        for (int i = 0; i < count; i++) {
            for (int j = i + 1; j < count; j++) {
                if (points[i] < points[j] || points[i] == points[j] && goals[i] < goals[j]) {
                    byte tmpPoints = points[i];
                    points[i] = points[j];
                    points[j] = tmpPoints;
                    byte tmpOrder = order[i];
                    order[i] = order[j];
                    order[j] = tmpOrder;
                    short tmpGoals = goals[i];
                    goals[i] = goals[j];
                    goals[j] = tmpGoals;
                }
            }
        }
        // 65 is 'A', so group 0 is titled "A" and group 1 "B".
        drawTitle(26, 30, new StringBuffer().append(getText(gameMode > 3 ? 20 : 106)).append(" ").append((char) (65 + groupIndex)).toString(), 1,
                1, false, false);
        graphics.setClip(0, 0, 128, 149);
        drawPanel(2, 47, 123, 70, selectionOffset, selectionStyle, 1);
        if (currentScreen == 126) {
            graphics.setColor(0);
            graphics.fillRect(3, 47 + selectionOffset + 1, 122, 25);
            graphics.setColor(16776960);
            graphics.fillRect(4, 47 + selectionOffset + 2, 120, 23);
        }
        if (round > 0) {
            drawPanel(2, 47, 123, 77, selectionOffset, selectionStyle, 1);
            drawLabelById(182, 2, 112, 123, 11);
        }
        drawHeaderBar(64, 70, 56, 1);
        graphics.setColor(0);
        for (int col = 0; col < 6; col++) {
            drawTextById(graphics, 100 + col, 30 + col * 17 - 5, 54, 1, 1, 0);
        }
        // scroll so that the player's team is visible
        if (tableMode == 2 && frameCounter == 1) {
            for (int i = 0; i < count; i++) {
                if (playerTeam == order[i]) {
                    scrollOffset = i;
                    break;
                }
            }
            if (scrollOffset > count - 4) {
                scrollOffset = count - 4;
            }
        }
        for (int row = 0; row < 4; row++) {
            int y = 64 + row * 12 + 2;
            if (groupIndex * count + order[row + scrollOffset] != playerTeam || frameCounter % 10 < 5) {
                drawFlag(graphics, teamCountries[groupIndex * count + order[row + scrollOffset]], 10, y);
            }
            drawString(graphics, new StringBuffer().append("").append(row + 1 + scrollOffset).toString(), 26, y, 1, 1, 0);
            for (int col = 1; col < 5; col++) {
                drawString(graphics, new StringBuffer().append("").append(teamStats[groupIndex * count + order[row + scrollOffset]][col]).toString(), 26 + col * 17,
                        y, 1, 1, 0);
            }
            short goalValue = readShort(teamStats[groupIndex * count + order[row + scrollOffset]], 5);
            drawString(graphics, new StringBuffer().append("").append(goalValue).toString(), 110, y, 1, 1, 0);
        }
    }

    /**
     * Even bracketView shows bracket[0..15], eight per side; odd shows bracket[16..23], four per
     * side at double spacing, and skips the first-stage lines.
     */
    private static void drawBracket() {
        int half = bracketView % 2;
        for (int i = 0; i < 8 / (1 + half); i++) {
            int y = 13 + 8 * (1 + half) + i * (13 + half * 13);
            int leftX = -2 + half * 6;
            graphics.setClip(0, 0, 128, 149);
            drawString(graphics, teamNames[teamCountries[bracket[half * 16 + i]]], leftX + 4, y, 1, 0, 0);
            if (bracket[half * 16 + i] != matchTeams[0] || frameCounter % 10 < 5) {
                drawFlag(graphics, teamCountries[bracket[half * 16 + i]], leftX + 23, y);
            }
            int rightX = 129 - half * 6;
            graphics.setClip(0, 0, 128, 149);
            drawString(graphics, teamNames[teamCountries[bracket[half * 16 + i + 8 / (1 + half)]]], rightX - 19, y, 1, 0, 0);
            if (bracket[half * 16 + i + 8 / (1 + half)] != matchTeams[0] || frameCounter % 10 < 5) {
                drawFlag(graphics, teamCountries[bracket[half * 16 + i + 8 / (1 + half)]], rightX - 31, y);
            }
        }
        graphics.setClip(0, 0, 128, 149);
        // bracket lines: red for the player's path, yellow for played, grey for pending
        for (int level = 4; level > 0; level--) {
            if (bracketView != 1 || level != 4) {
                for (int j = 0; j < 2 << level - 1; j++) {
                    int dir = j % 4 <= 1 ? 1 : -1;
                    int side;
                    int sign = (side = j % 2) * 2 - 1;
                    if (round > 6 - level) {
                        if (level == 1) {
                            if (bracket[28 + side] == matchTeams[0]) {
                                graphics.setColor(16723968);
                            } else {
                                graphics.setColor(16776960);
                            }
                        } else if (bracket[(4 - level) * (10 - 2 * (4 - level)) * 2 + side * bracketOffsets[level - 1] + j / 2] == matchTeams[0]) {
                            graphics.setColor(16723968);
                        } else {
                            graphics.setColor(16776960);
                        }
                    } else {
                        graphics.setColor(3368550);
                    }
                    int startPos = 10 * (bracketOffsets[4 - level] - 1) + j / 2 * bracketOffsets[4 + (4 - level)];
                    int endPos = 10 * (bracketOffsets[4 - (level - 1)] - 1) + j / 2 / 2 * bracketOffsets[4 + (4 - (level - 1))];
                    // Scales slot positions by 13/18 in integer steps, e.g. position 10 gives 1300
                    // / 18 = 72, then 7.
                    int startY = startPos * 13 * 10 / 18 / 10;
                    int endY = endPos * 13 * 10 / 18 / 10;
                    for (int k = 0; k < 1; k++) {
                        graphics.drawLine(-2 + 131 * side - 35 * sign - 6 * (4 - level) * sign, 25 + startY + k * dir,
                                -2 + 131 * side - 35 * sign - 6 * (4 - level + 1) * sign, 25 + startY + k * dir);
                    }
                    if (level != 1) {
                        // The joining line is lit only when the team in the next-stage slot came
                        // from this slot and that stage has been played (round > 7 - level).
                        if (bracket[16 + (4 - level) * (10 - 2 * (4 - level)) + side * bracketOffsets[level - 2] + j / 2 / 2]
                                == bracket[(4 - level) * (10 - 2 * (4 - level)) * 2 + side * bracketOffsets[level - 1] + j / 2]
                                && round > 6 - level + 1) {
                            if (bracket[16 + (4 - level) * (10 - 2 * (4 - level)) + side * bracketOffsets[level - 2] + j / 2 / 2] == matchTeams[0]) {
                                graphics.setColor(16723968);
                            } else {
                                graphics.setColor(16776960);
                            }
                        } else {
                            graphics.setColor(3368550);
                        }
                        for (int k = 0; k < 1; k++) {
                            graphics.drawLine(-2 + 131 * side - 35 * sign - 6 * (4 - level + 1) * sign + k * sign, 25 + startY,
                                    -2 + 131 * side - 35 * sign - 6 * (4 - level + 1) * sign + k * sign, 25 + endY);
                        }
                    }
                }
            }
        }
        drawLabel(getText(182), 1, 126, 126, 11);
        int[] frames;
        // Picks a cup frame per gameMode, which must be 0 to 5; the 20x22 clip shows one 20-pixel
        // frame of the strip, e.g. frame 3 draws the image at x = -6.
        int frame = (frames = new int[]{4, 4, 3, 1, 0, 2})[gameMode];
        graphics.setClip(54, 64, 20, 22);
        graphics.drawImage(cupImage, 54 - frame * 20, 64, 0);
    }

    /**
     * Keeps nine unlock flags, one byte each with 1 meaning set, in record 1 of "lockinfo".
     * Exceptions are swallowed, so a failed load leaves unlockMask unchanged.
     */
    private static void storeUnlocks(boolean save) {
        try {
            byte[] data = new byte[9];
            recordStore = RecordStore.openRecordStore("lockinfo", true);
            if (save) {
                for (int i = 0; i < 9; i++) {
                    if ((unlockMask & 1 << i) != 0) {
                        data[i] = 1;
                    } else {
                        data[i] = 0;
                    }
                }
                recordStore.setRecord(1, data, 0, data.length);
            } else if (recordStore.getNumRecords() > 0) {
                recordStore.getRecord(1, data, 0);
                // Cleared only after the record was read, so bits not set in the record are
                // dropped.
                unlockMask = 0;
                for (int i = 0; i < 9; i++) {
                    if (data[i] == 1) {
                        unlockMask |= 1 << i;
                    }
                }
            } else {
                // Loading from an empty store writes the current mask as the first record, so
                // later saves can use setRecord on record 1.
                for (int i = 0; i < 9; i++) {
                    if ((unlockMask & 1 << i) != 0) {
                        data[i] = 1;
                    } else {
                        data[i] = 0;
                    }
                }
                recordStore.addRecord(data, 0, data.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Items 44 to 52 map to bits 0 to 8, e.g. item 46 checks bit 2; every other item counts as
     * locked.
     */
    private static boolean isUnlocked(int item) {
        if (item >= 44 && item < 53 && (unlockMask & 1 << item - 44) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Fixed 426-byte layout: 0 round, 1 player team, 2 team count, 3-258 32 team rows of 8 bytes,
     * 259-290 bracket, 291 duration index, 292 stage, 293-324 countries, 325-327 option flags,
     * 328-329 last result, 330-339 extra bytes, 340-371 and 372-403 16 shorts each, 404-425 11
     * shorts. readSaveBuffer must use the same offsets.
     */
    private static void writeSaveBuffer() {
        saveBuffer[0] = (byte) round;
        saveBuffer[1] = (byte) playerTeam;
        saveBuffer[2] = (byte) teamCount;
        for (int i = 0; i < 32; i++) {
            System.arraycopy(teamStats[i], 0, saveBuffer, 3 + i * 8, 8);
        }
        System.arraycopy(bracket, 0, saveBuffer, 259, 32);
        saveBuffer[291] = (byte) durationIndex;
        saveBuffer[292] = (byte) savedStage;
        for (int i = 0; i < 32; i++) {
            saveBuffer[293 + i] = teamCountries[i];
        }
        if (optionEnabled) {
            saveBuffer[325] = 1;
        } else {
            saveBuffer[325] = 0;
        }
        saveBuffer[326] = optionByte;
        saveBuffer[327] = (byte) (secondOption ? 1 : 0);
        saveBuffer[328] = (byte) resultHome;
        saveBuffer[329] = (byte) resultAway;
        for (int i = 0; i < 10; i++) {
            saveBuffer[330 + i] = extraBytes[i];
        }
        // shorts are stored low byte first
        for (int i = 0; i < 16; i++) {
            saveBuffer[340 + 2 * i] = (byte) (firstTotals[i] & 0xff);
            saveBuffer[340 + 2 * i + 1] = (byte) ((firstTotals[i] & 0xff00) >> 8);
        }
        for (int i = 0; i < 16; i++) {
            saveBuffer[372 + 2 * i] = (byte) (secondTotals[i] & 0xff);
            saveBuffer[372 + 2 * i + 1] = (byte) ((secondTotals[i] & 0xff00) >> 8);
        }
        for (int i = 0; i < 11; i++) {
            saveBuffer[404 + 2 * i] = (byte) (thirdTotals[i] & 0xff);
            saveBuffer[404 + 2 * i + 1] = (byte) ((thirdTotals[i] & 0xff00) >> 8);
        }
    }

    /**
     * Reads the offsets written by writeSaveBuffer. teamCount is set before allocateSchedule uses
     * it; gameMode is not saved, so it must already be set for the schedule to be rebuilt.
     */
    private static void readSaveBuffer() {
        round = saveBuffer[0];
        matchTeams[0] = playerTeam = saveBuffer[1];
        teamCount = saveBuffer[2];
        for (int i = 0; i < 32; i++) {
            System.arraycopy(saveBuffer, 3 + i * 8, teamStats[i], 0, 8);
        }
        System.arraycopy(saveBuffer, 259, bracket, 0, 32);
        durationIndex = saveBuffer[291];
        // Minutes to milliseconds, e.g. 5 gives 300000; the saved index must be valid for
        // matchMinutes.
        matchDuration = matchMinutes[durationIndex] * 60 * 1000;
        savedStage = saveBuffer[292];
        for (int i = 0; i < 32; i++) {
            teamCountries[i] = saveBuffer[293 + i];
        }
        optionEnabled = saveBuffer[325] == 1;
        optionByte = saveBuffer[326];
        secondOption = saveBuffer[327] == 1;
        resultHome = saveBuffer[328];
        resultAway = saveBuffer[329];
        for (int i = 0; i < 10; i++) {
            extraBytes[i] = saveBuffer[330 + i];
        }
        for (int i = 0; i < 16; i++) {
            firstTotals[i] = (short) (saveBuffer[340 + 2 * i] & 0xff);
            // The high byte is sign extended before the or, so a stored -2 (FE, FF) gives 254 |
            // 0xFFFFFF00, which the compound assignment narrows back to -2.
            firstTotals[i] |= saveBuffer[340 + 2 * i + 1] << 8;
        }
        for (int i = 0; i < 16; i++) {
            secondTotals[i] = (short) (saveBuffer[372 + 2 * i] & 0xff);
            secondTotals[i] |= saveBuffer[372 + 2 * i + 1] << 8;
        }
        for (int i = 0; i < 11; i++) {
            thirdTotals[i] = (short) (saveBuffer[404 + 2 * i] & 0xff);
            thirdTotals[i] |= saveBuffer[404 + 2 * i + 1] << 8;
        }
        if (gameMode > 3) {
            // The schedule is not saved; buildSchedule rebuilds the same table from the same
            // teamCount.
            allocateSchedule();
            buildSchedule();
        }
        resumeCounter = 5;
        resumeLimit = 5;
        resumeDelay = 2;
    }

    private static void storeGame(boolean save, String storeName) {
        try {
            if (gameMode <= 3) {
                // Both branches allocate 426 bytes, the exact size of the layout; the buffer lives
                // only for this call.
                saveBuffer = new byte[426];
            } else {
                saveBuffer = new byte[426];
            }
            recordStore = RecordStore.openRecordStore(storeName, true);
            if (save) {
                // Record 1 is overwritten once it exists; the first save adds it, and RecordStore
                // gives the first record id 1.
                if (recordStore.getNumRecords() > 0) {
                    writeSaveBuffer();
                    recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
                } else {
                    writeSaveBuffer();
                    recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
                }
            } else if (recordStore.getNumRecords() > 0) {
                recordStore.getRecord(1, saveBuffer, 0);
                readSaveBuffer();
                // Set only when a record was read; with an empty store the current state is left
                // as it is.
                saveLoaded = true;
            }
            recordStore.closeRecordStore();
            saveBuffer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One table sized for half the teams serves both groups; ranking covers all teams.
     */
    private static void allocateSchedule() {
        schedule = new byte[teamCount >> 1][teamCount >> 1];
        ranking = new byte[teamCount];
    }

    /**
     * Clears all eight bytes of the first teamCount rows only, and restarts at round 0.
     */
    private static void resetStats() {
        round = 0;
        for (int i = 0; i < teamCount; i++) {
            for (int j = 0; j < 8; j++) {
                teamStats[i][j] = 0;
            }
        }
    }

    /**
     * Only the first teamCount entries are set to -1; the rest keep their values.
     */
    private static void resetCountries() {
        for (int i = 0; i < teamCount; i++) {
            teamCountries[i] = -1;
        }
    }

    /**
     * Fills only the upper triangle, so schedule[a][b] with a < b is the round, 1 to size - 1, in
     * which a meets b; both groups share the table. With size 4 this gives round 1: 0-1, 2-3;
     * round 2: 0-2, 1-3; round 3: 0-3, 1-2.
     */
    private static void buildSchedule() {
        int size = teamCount >> 1;
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                schedule[i][j] = 0;
            }
        }
        // Team 0 meets team col in round col; every later row is derived from this one.
        for (byte col = 1; col < size; col++) {
            schedule[0][col] = col;
        }
        for (byte row = 1; row < size - 1; row++) {
            for (int col = row + 1; col < size; col++) {
                // Start one round after the entry in the row above, and skip rounds in which team
                // row already meets a lower-numbered team (column row above it).
                byte roundNumber = (byte) (schedule[row - 1][col] + 1);
                int found = 0;
                while (found == 0) {
                    if (roundNumber > size - 1) {
                        // Wraps past the last round, e.g. 4 with size 4 becomes 1.
                        roundNumber -= size - 1;
                    }
                    int taken = 0;
                    for (int k = 0; k < row; k++) {
                        if (schedule[k][row] == roundNumber) {
                            taken = 1;
                            roundNumber++;
                            break;
                        }
                    }
                    if (taken == 0) {
                        found = 1;
                    }
                }
                schedule[row][col] = roundNumber;
            }
        }
    }

    /**
     * Each match takes four bytes of fixtures, and only the first two (home, away) are written;
     * size / 2 matches per group in two groups fill exactly teamCount * 2 entries.
     */
    private static void prepareRound() {
        for (int i = 0; i < teamCount * 2; i++) {
            fixtures[i] = -1;
        }
        int match = 0;
        for (int group = 0; group < 2; group++) {
            for (int home = 0; home < teamCount >> 1; home++) {
                for (int away = 0; away < teamCount >> 1; away++) {
                    if (schedule[home][away] == round + 1) {
                        fixtures[4 * match] = (byte) (group == 0 ? home : home + 16);
                        fixtures[4 * match + 1] = (byte) (group == 0 ? away : away + 16);
                        // If the player's team has no fixture this round, matchTeams[1] keeps its
                        // previous value and loadTeamData loads that team.
                        if (fixtures[match * 4] == matchTeams[0]) {
                            matchTeams[1] = fixtures[match * 4 + 1];
                            playerIsHome = true;
                        } else if (fixtures[match * 4 + 1] == matchTeams[0]) {
                            matchTeams[1] = fixtures[match * 4];
                            playerIsHome = false;
                        }
                        match++;
                    }
                }
            }
        }
        loadTeamData(1, teamCountries[matchTeams[1]], 0);
    }

    /**
     * Plays every fixture whose schedule entry equals round, while prepareRound picks round + 1,
     * so round must be advanced between the two. Second-group teams start at index 16.
     */
    private static void applyResults() {
        fixtureIndex = 0;
        int size = teamCount >> 1;
        for (int group = 0; group < 2; group++) {
            int offset = group == 0 ? 0 : 16;
            for (int home = 0; home < size; home++) {
                for (int away = 0; away < size; away++) {
                    if (schedule[home][away] == round) {
                        // Result 3 is a home win, 2 a draw, anything else an away win: 3 bumps
                        // home column 2 and away column 4, 2 bumps column 3 for both, otherwise
                        // home column 4 and away column 2.
                        byte result = simulateMatch(home + offset, away + offset);
                        teamStats[home + offset][5 - result]++;
                        teamStats[away + offset][1 + result]++;
                        // 3 points for a win, 1 each for a draw
                        if (result == 3) {
                            teamStats[home + offset][1] += 3;
                        } else if (result == 2) {
                            teamStats[home + offset][1]++;
                            teamStats[away + offset][1]++;
                        } else {
                            teamStats[away + offset][1] += 3;
                        }
                    }
                }
            }
        }
    }

    /**
     * Ranks each group on its own, by points and then by the short at column 5; the second group's
     * range starts at 16, as in prepareRound. The three arrays are swapped together so ranking
     * stays in step with its keys.
     */
    private static void sortRanking() {
        int size = teamCount >> 1;
        byte[] points = new byte[teamCount];
        short[] goals = new short[teamCount];
        for (int i = 0; i < teamCount; i++) {
            ranking[i] = (byte) i;
            points[i] = teamStats[i][1];
            goals[i] = readShort(teamStats[i], 5);
        }
        for (int group = 0; group < 2; group++) {
            for (int i = group == 0 ? 0 : 16; i < size + (group == 0 ? 0 : 16); i++) {
                for (int j = i + 1; j < size + (group == 0 ? 0 : 16); j++) {
                    if (points[i] < points[j] || points[i] == points[j] && goals[i] < goals[j]) {
                        byte tmpPoints = points[i];
                        points[i] = points[j];
                        points[j] = tmpPoints;
                        byte tmpTeam = ranking[i];
                        ranking[i] = ranking[j];
                        ranking[j] = tmpTeam;
                        short tmpGoals = goals[i];
                        goals[i] = goals[j];
                        goals[j] = tmpGoals;
                    }
                }
            }
        }
        // playerRank is an index into ranking, so for a team in the second group it counts from
        // 16.
        for (int i = 0; i < teamCount; i++) {
            if (ranking[i] == matchTeams[0]) {
                playerRank = i;
            }
        }
    }
}
