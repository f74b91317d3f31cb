import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    public static int mode = 1;
    public static byte[][] board;
    private static int cursorRow;
    private static int cursorCol;
    private static int colMin;
    private static int colMax;
    private static Image bannerImage;
    public static Graphics hudScreen;
    public static Graphics screenGraphics;

    private static int currentGroup;
    private static int lastCursor;
    private static int[] indexMap;

    public static byte compareMask;
    public static byte[] mapData;
    public static Sprite engine;

    public static int animFrame;
    public static int cellHeight;
    public static int bannerWidth;
    public static int boardTop;
    public static int blinkFrame;
    public static int pageCount2;
    public static int moveCount;
    public static int columnOffset;

    private static Random random;
    public static byte[] dbData;
    public static boolean canAdvance;

    private static Player[] musicPlayers;
    private static int currentMusic;

    public static int difficulty2;

    // per slot: [0] strength, [1] points, [2..4] result counters, [5..6] balance as a short, [7] scored
    private static byte[][] cellStates;
    private static byte[] pairOrder;
    private static byte[] groupOffsets;
    private static byte[] cardFlags;
    private static byte[] optionFlags;

    private static short[][][] levelTable;
    private static short[] ratingsA;
    private static short[] colBonus;
    private static short[] extraBonus;
    private static byte primaryWeight;
    private static byte otherCount;
    private static int stage;
    private static int focusSlot;
    /**
     * Four bytes per logged match: slotA, slotB, slotA's score, slotB's score. -1 means unset.
     */
    private static byte[] candidateList;
    private static int logSize;
    private static byte defaultWeight;
    private static boolean blockedFlag;
    private static int boardCells;
    private static boolean placeLocked;
    private static int freeSlots;
    private static int boardVariant;
    public static boolean inPlayMode;
    private static int difficultyLevel;
    private static boolean firstPlayer;

    public static void playTrack(int index) {
        if (index < 0 || index >= musicPlayers.length || !canAdvance)
            return;

        // a track that is already playing (7 counts as playing while 8 runs) is not restarted
        if (musicPlayers[index] == null ||
                (((currentMusic == index) || (index == 7 && currentMusic == 8)) &&
                (musicPlayers[currentMusic] != null && musicPlayers[currentMusic].getState() == Player.STARTED)))
            return;

        try {
            stopCurrentPlayer();
            // Set before start, so if start throws it still names the new track.
            currentMusic = index;
            musicPlayers[currentMusic].start();
        } catch (Exception ex) {
        }
    }

    private static void stopCurrentPlayer() throws Exception {
        if (musicPlayers[currentMusic] == null)
            return;
        if (musicPlayers[currentMusic].getState() == Player.STARTED)
            musicPlayers[currentMusic].stop();
        // Checked after stop, since stopping a started Player leaves it PREFETCHED, so a stopped
        // track is deallocated too.
        if (musicPlayers[currentMusic].getState() == Player.PREFETCHED)
            musicPlayers[currentMusic].deallocate();
    }

    /**
     * Any difficulty2 other than 0 or 1, negatives included, gives third.
     */
    public static int pickByMode(int first, int second, int third) {
        if (difficulty2 == 0)
            return first;
        if (difficulty2 == 1)
            return second;
        return third;
    }

    /**
     * Plays slotA against slotB, updates both balances and scored totals, and logs the score.
     * Returns slotA's result: 3 win, 2 draw, 1 loss.
     */
    private static byte evaluatePair(int slotA, int slotB) {
        byte result;

        if (slotA != focusSlot && slotB != focusSlot) {
            // neither side is the focused one: the result is drawn from the two strengths
            int[] strength = new int[2];
            strength[0] = cellStates[slotA][0];
            strength[1] = cellStates[slotB][0];
            int average = (strength[0] + strength[1]) / 2;
            int stronger = strength[0] >= strength[1] ? 0 : 1;

            // Example: strengths 60 and 30 give average 45 and diff 5. Strengths 31 and 30 give 0,
            // which is raised to 1. valA is the stronger side's score and randVal the weaker
            // side's.
            int diff = (strength[stronger] - average) / 3;
            if (diff == 0)
                diff = 1;

            int valA = diff + randomRange(-2, 2);
            if (valA < 0)
                valA = 0;
            int randVal = randomRange(0, 2);
            // From stage 3 on, a tie gives the stronger side one more goal.
            if (stage > 2 && randVal == valA)
                valA++;

            int composite = readShort(cellStates[slotA], 5);
            if (stronger == 0) {
                composite += valA - randVal;
            } else {
                composite += randVal - valA;
            }
            // The balance is stored high byte in [5], low byte in [6]. Only 16 bits are kept.
            cellStates[slotA][5] = (byte) ((composite & 0xff00) >> 8);
            cellStates[slotA][6] = (byte) (composite & 0xff);
            cellStates[slotA][7] += (stronger == 0) ? valA : randVal;

            composite = readShort(cellStates[slotB], 5);
            if (stronger == 0) {
                composite += randVal - valA;
            } else {
                composite += valA - randVal;
            }
            cellStates[slotB][5] = (byte) ((composite & 0xff00) >> 8);
            cellStates[slotB][6] = (byte) (composite & 0xff);
            cellStates[slotB][7] += (stronger == 0) ? randVal : valA;

            // The entry at logSize is read before the lines below overwrite it.
            boolean moreLogged = (candidateList[logSize * 4 + 2] + candidateList[logSize * 4 + 3] > (byte) valA + (byte) randVal) ^ inPlayMode;
            candidateList[logSize * 4 + 0] = (byte) slotA;
            candidateList[logSize * 4 + 1] = (byte) slotB;
            candidateList[logSize * 4 + 2] = (byte) ((stronger == 0) ? valA : randVal);
            candidateList[logSize * 4 + 3] = (byte) ((stronger == 0) ? randVal : valA);
            logSize++;

            // Here the result follows slotA's balance after the match, not the score. Below zero
            // is a loss, above zero a win, and zero depends on moreLogged. A draw is never
            // returned.
            if (difficultyLevel == 3 && stage >= 3 && firstPlayer) {
                result = (readShort(cellStates[slotA], 5) <= 0
                        && (readShort(cellStates[slotA], 5) != 0 || !moreLogged)) ? (byte) 1 : 3;
            } else {
                result = (valA > randVal) ? ((stronger == 0) ? (byte) 3 : 1) :
                        ((valA == randVal) ? (byte) 2 : ((stronger == 0) ? (byte) 1 : 3));
            }
        } else {
            // One side is the focused slot, so the real score from GameState is applied.
            // playerSide's goals belong to the focused slot.
            candidateList[logSize * 4 + 0] = (byte) slotA;
            candidateList[logSize * 4 + 1] = (byte) slotB;
            int composite = readShort(cellStates[slotA], 5);
            if (slotA == focusSlot) {
                candidateList[logSize * 4 + 2] = (byte) GameState.playerSide.goals;
                candidateList[logSize * 4 + 3] = (byte) GameState.rivalSide.goals;
                composite += GameState.playerSide.goals - GameState.rivalSide.goals;
            } else {
                candidateList[logSize * 4 + 3] = (byte) GameState.playerSide.goals;
                candidateList[logSize * 4 + 2] = (byte) GameState.rivalSide.goals;
                composite += GameState.rivalSide.goals - GameState.playerSide.goals;
            }
            cellStates[slotA][5] = (byte) ((composite & 0xff00) >> 8);
            cellStates[slotA][6] = (byte) (composite & 0xff);
            cellStates[slotA][7] += (slotA == focusSlot) ? primaryWeight : otherCount;

            composite = readShort(cellStates[slotB], 5);
            if (slotA == focusSlot) {
                composite += GameState.rivalSide.goals - GameState.playerSide.goals;
            } else {
                composite += GameState.playerSide.goals - GameState.rivalSide.goals;
            }
            cellStates[slotB][5] = (byte) ((composite & 0xff00) >> 8);
            cellStates[slotB][6] = (byte) (composite & 0xff);
            cellStates[slotB][7] += (slotA == focusSlot) ? otherCount : primaryWeight;

            logSize++;

            if (difficultyLevel == 3 && stage >= 3 && firstPlayer) {
                // A balance of zero or more counts as a win, so there is no draw.
                result = (readShort(cellStates[slotA], 5) >= 0) ? (byte) 3 : 1;
            } else {
                // defaultWeight is the focused slot's result. 4 - defaultWeight turns it into
                // slotA's view when the focus is slotB: 3 becomes 1 and 2 stays 2.
                result = (byte) ((slotA == focusSlot) ? defaultWeight : (4 - defaultWeight));
            }
        }
        return result;
    }

    /**
     * Plays every match of the current stage. From stage 7 on it only clears the log.
     */
    private static void buildPairs() {
        logSize = 0;
        // 64 bytes hold 16 matches of 4 bytes. The group stage logs boardCells / 2 matches, so
        // boardCells must stay at most 32.
        for (int i = 0; i < 64; i++)
            candidateList[i] = -1;

        // Slots form groups of four, and each of the three group stages plays two matches per
        // group, so every pair meets once. Stage 0 plays (0,1) and (2,3), stage 1 plays (0,2) and
        // (1,3), and stage 2 plays (0,3) and (1,2). buildPairMoves lists the same pairs and must
        // stay in step.
        if (stage < 3) {
            for (int i = 0; i < (boardCells / 4); i++) {
                byte result = evaluatePair(i * 4, i * 4 + stage + 1);
                // 5 - result and 1 + result count a win in [2], a draw in [3] and a loss in [4]
                // for each side. A win is worth 3 points and a draw 1 each.
                cellStates[i * 4][5 - result]++;
                cellStates[i * 4 + stage + 1][1 + result]++;

                if (result == 3)
                    cellStates[i * 4][1] += 3;
                else if (result == 2) {
                    cellStates[i * 4][1] += 1;
                    cellStates[i * 4 + stage + 1][1] += 1;
                } else
                    cellStates[i * 4 + stage + 1][1] += 3;

                result = evaluatePair(i * 4 + (4 - stage) / 2, i * 4 + 3 - stage / 2);
                cellStates[i * 4 + (4 - stage) / 2][5 - result]++;
                cellStates[i * 4 + 3 - stage / 2][1 + result]++;

                if (result == 3)
                    cellStates[i * 4 + (4 - stage) / 2][1] += 3;
                else if (result == 2) {
                    cellStates[i * 4 + (4 - stage) / 2][1] += 1;
                    cellStates[i * 4 + 3 - stage / 2][1] += 1;
                } else
                    cellStates[i * 4 + 3 - stage / 2][1] += 3;
            }

            // Groups are ranked after the last group stage, or straight after stage 0 when
            // difficultyLevel is 3 and firstPlayer is set. The order is points, then balance,
            // highest first. Group i's top two go to base + 2i and base + 2i + 1, where base is 16
            // for odd boardVariant and 0 otherwise.
            if ((stage == 2 && difficultyLevel != 3) || (stage == 0 && (difficultyLevel == 3 && firstPlayer))) {
                for (int i = 0; i < boardCells / 4; i++) {
                    byte[] temp = new byte[4];
                    short[] temp2 = new short[4];
                    for (int j = 0; j < 4; j++) {
                        temp[j] = cellStates[i * 4 + j][1];
                        temp2[j] = readShort(cellStates[i * 4 + j], 5);
                    }
                    byte[] order = {0, 1, 2, 3};
                    for (int j = 0; j < 4; j++) {
                        for (int k = j + 1; k < 4; k++) {
                            if (temp[j] < temp[k] || (temp[j] == temp[k] && temp2[j] < temp2[k])) {
                                byte tmp = temp[j];
                                temp[j] = temp[k];
                                temp[k] = tmp;
                                tmp = order[j];
                                order[j] = order[k];
                                order[k] = tmp;
                                short tmpS = temp2[j];
                                temp2[j] = temp2[k];
                                temp2[k] = tmpS;
                            }
                        }
                    }
                    if (i * 4 <= focusSlot && focusSlot <= i * 4 + 3) {
                        // on a full tie the focused slot is moved up to second place
                        if (order[3] + i * 4 == focusSlot) {
                            if (temp[3] == temp[1] && temp2[3] == temp2[1]) {
                                byte tmp = order[3];
                                order[3] = order[1];
                                order[1] = tmp;
                            }
                        } else if (order[2] + i * 4 == focusSlot) {
                            if (temp[2] == temp[1] && temp2[2] == temp2[1]) {
                                byte tmp = order[2];
                                order[2] = order[1];
                                order[1] = tmp;
                            }
                        }
                        // blockedFlag ends false only when the focused slot finished first or
                        // second in its group.
                        if (order[0] + i * 4 == focusSlot || order[1] + i * 4 == focusSlot)
                            blockedFlag = false;
                        else
                            blockedFlag = true;
                    }
                    pairOrder[(boardVariant % 2) * 16 + i * 2] = (byte) (order[0] + i * 4);
                    pairOrder[(boardVariant % 2) * 16 + i * 2 + 1] = (byte) (order[1] + i * 4);
                }
                // Runners-up of the first half of the groups swap places with winners of the
                // second half. Example, boardCells 32: positions 1<->8, 3<->10, 5<->12 and 7<->14.
                // Pair (0,1) then becomes winner of group 0 against winner of group 4, and (8,9)
                // becomes their runners-up.
                for (int i = 0; i < boardCells / 8; i++) {
                    byte tmp = pairOrder[(boardVariant % 2) * 16 + i * 2 + 1];
                    pairOrder[(boardVariant % 2) * 16 + i * 2 + 1] = pairOrder[(boardVariant % 2) * 16 + i * 2 + boardCells / 4];
                    pairOrder[(boardVariant % 2) * 16 + i * 2 + boardCells / 4] = tmp;
                }
            }
        } else if (stage < 7) {
            // Stages 3 to 6 play 8, 4, 2 and 1 matches. Pairs are read from the round at
            // groupOffsets[stage - 3], and winner i goes to groupOffsets[stage - 2] + i.
            // blockedFlag is cleared only if indexMap[0] goes through.
            blockedFlag = true;
            for (int i = 0; i < powerOf(2, 6 - stage); i++) {
                byte winner = evaluatePair(pairOrder[groupOffsets[stage - 3] + i * 2],
                        pairOrder[groupOffsets[stage - 3] + i * 2 + 1]);
                // Only a 3 sends the first slot on. Any other result, a draw included, sends the
                // second.
                if (winner == 3) {
                    pairOrder[groupOffsets[stage - 2] + i] = pairOrder[groupOffsets[stage - 3] + i * 2];
                    if (pairOrder[groupOffsets[stage - 3] + i * 2] == indexMap[0])
                        blockedFlag = false;
                } else {
                    pairOrder[groupOffsets[stage - 2] + i] = pairOrder[groupOffsets[stage - 3] + i * 2 + 1];
                    if (pairOrder[groupOffsets[stage - 3] + i * 2 + 1] == indexMap[0])
                        blockedFlag = false;
                }
            }
        }
    }

    /**
     * Lists the current stage's pairs and stores the opponent of indexMap[0] in indexMap[1].
     * inPlayMode is !firstPlayer when indexMap[0] is listed first and firstPlayer when it is
     * second. If indexMap[0] has no match, both keep their old values.
     */
    private static void buildPairMoves() {
        logSize = 0;
        for (int i = 0; i < 64; i++)
            candidateList[i] = -1;

        if (stage < 3) {
            for (int i = 0; i < boardCells >> 2; i++) {
                candidateList[logSize * 4 + 0] = (byte) (i * 4 + 0);
                candidateList[logSize * 4 + 1] = (byte) (i * 4 + stage + 1);
                logSize++;
                candidateList[logSize * 4 + 0] = (byte) (i * 4 + (4 - stage) / 2);
                candidateList[logSize * 4 + 1] = (byte) (i * 4 + 3 - stage / 2);
                logSize++;
            }

            // The search runs only after the whole list is built, so returning early does not
            // shorten it.
            for (int i = 0; i < boardCells >> 1; i++) {
                if (candidateList[i << 2] == indexMap[0]) {
                    indexMap[1] = candidateList[(i << 2) + 1];
                    inPlayMode = (!firstPlayer);
                    return;
                }
                if (candidateList[(i << 2) + 1] == indexMap[0]) {
                    indexMap[1] = candidateList[(i << 2) + 0];
                    inPlayMode = firstPlayer;
                    return;
                }
            }
        } else if (stage < 7) {
            for (int i = 0; i < powerOf(2, 6 - stage); i++) {
                candidateList[logSize * 4 + 0] = pairOrder[groupOffsets[stage - 3] + i * 2];
                candidateList[logSize * 4 + 1] = pairOrder[groupOffsets[stage - 3] + i * 2 + 1];

                if (candidateList[logSize * 4 + 0] == indexMap[0]) {
                    indexMap[1] = candidateList[logSize * 4 + 1];
                    inPlayMode = (!firstPlayer);
                } else if (candidateList[logSize * 4 + 1] == indexMap[0]) {
                    indexMap[1] = candidateList[logSize * 4 + 0];
                    inPlayMode = firstPlayer;
                }
                logSize++;
            }
        }
    }

    /**
     * An exponent of zero or below gives 1. powerOf(2, 3) is 8.
     */
    private static int powerOf(int base, int exp) {
        int result = 1;
        for (int i = 0; i < exp; i++)
            result *= base;
        return result;
    }

    private static void resetBoard() {
        stage = 0;
        for (int i = 0; i < cellStates.length; i++) {
            for (int j = 0; j < 8; j++)
                cellStates[i][j] = 0;
            // Only the first cellStates.length entries of pairOrder are reset, so pairOrder must
            // be at least that long.
            pairOrder[i] = -1;
        }
    }

    /**
     * With placeLocked, the entries of two positions are swapped, -1 marking an empty one, and the
     * focus follows its entry. Otherwise value slotA is removed from any position holding it and
     * placed at position slotB.
     */
    private static void swapSlots(byte slotA, byte slotB) {
        byte saved = 0;

        saved = cardFlags[slotB];

        if (placeLocked) {
            if (cardFlags[slotB] == -1 && cardFlags[slotA] == -1)
                return;
            cardFlags[slotB] = cardFlags[slotA];
            cardFlags[slotA] = (byte) saved;
            if (cardFlags[slotA] != -1)
                cellStates[slotA][0] = dbData[cardFlags[slotA]];
            if (focusSlot == slotA || focusSlot == slotB)
                focusSlot = (focusSlot == slotA) ? slotB : slotA;
        } else {
            for (int i = 0; i < boardCells; i++) {
                if (cardFlags[i] == slotA) {
                    cardFlags[i] = -1;
                    saved = 0;
                    if (i == focusSlot)
                        focusSlot = slotB;
                    if (cardFlags[slotB] != -1)
                        freeSlots--;
                }
            }
            cardFlags[slotB] = slotA;
            if (freeSlots == 0)
                focusSlot = slotB;
            // freeSlots grows only when position slotB was empty and slotA was held nowhere.
            if (saved == -1)
                freeSlots++;
        }

        if (cardFlags[slotB] != -1)
            cellStates[slotB][0] = dbData[cardFlags[slotB]];
        lastCursor = -1;
    }

    /**
     * Without refill, positions 0..31 get entries 0..31, and the cell under the cursor becomes
     * focusSlot and indexMap[0]. With refill, each empty position among the first nCells gets a
     * random set board entry not already dealt.
     */
    private static void setupDeal(boolean refill, int nCells) {
        if (!refill) {
            for (int i = 0; i < 32; i++)
                cardFlags[i] = (byte) i;
            focusSlot = indexMap[0] = board[cursorRow][cursorCol];
        } else {
            for (int i = 0; i < nCells; i++) {
                if (cardFlags[i] == -1) {
                    boolean conflict = false;
                    int total = 0;
                    for (int col = colMin; col < colMax; col++)
                        for (int row = 0; row < 4; row++)
                            if (board[row][col] != -1) total++;
                    // At least one set, undealt entry must exist for the search below to end.
                    int fromVal = randomRange(0, total - 1);
                    byte fromBlank = board[fromVal / (colMax - colMin + 1)][((fromVal % (colMax - colMin + 1)) + colMin)];
                    // step to the next entry until one is found that is set and not dealt yet
                    do {
                        conflict = false;
                        for (int j = 0; j < nCells; j++) {
                            if (cardFlags[j] == fromBlank || (fromBlank == -1)) {
                                conflict = true;
                                fromVal++;
                                fromVal = fromVal % total;
                                fromBlank = board[fromVal / (colMax - colMin + 1)][((fromVal % (colMax - colMin + 1)) + colMin)];
                                break;
                            }
                        }
                    } while (conflict);

                    cardFlags[i] = (byte) fromBlank;
                    if (freeSlots == 0)
                        focusSlot = randomRange(0, nCells - 1);
                }
            }
        }
        loadUnitTypes();
        loadLongNames();
        freeSlots = boardCells;
    }

    private static void clearArrays() {
        for (int i = 0; i < ratingsA.length; i++) ratingsA[i] = 0;
        for (int i = 0; i < colBonus.length; i++) colBonus[i] = 0;
        for (int i = 0; i < extraBonus.length; i++) extraBonus[i] = 0;
        for (int i = 0; i < optionFlags.length; i++) optionFlags[i] = 0;
    }

    private static void buildSortedTable() {
        int nTiers = (difficultyLevel <= 3) ? boardCells : (boardCells >> 1);
        int offset = (difficultyLevel <= 3) ? 0 : (boardCells >> 1);
        int oh = focusSlot;
        boolean flag = true;
        if (offset != 0) {
            oh = (focusSlot % offset);
            flag = (currentGroup == (focusSlot / offset));
        }

        int[] tierCount = {0, 0, 0};
        // Table 0 has two rows per slot. With flag set, the focused slot's two rows are left out
        // and 16 rows for it come from ratingsA, giving 2 * nTiers - 2 + 16. Table 1 is likewise
        // nTiers - 1 + 16, and table 2 is 10 rows plus 11 from extraBonus. Example: boardCells 32,
        // difficultyLevel 4 and flag set give 46, 31 and 21 rows.
        tierCount[0] = (nTiers << 1) + (flag ? 14 : 0);
        tierCount[1] = nTiers + (flag ? 15 : 0);
        tierCount[2] = 10 + (flag ? 11 : 0);

        levelTable = new short[3][][];
        levelTable[0] = new short[tierCount[0]][2];
        levelTable[1] = new short[tierCount[1]][2];
        levelTable[2] = new short[tierCount[2]][2];

        // each entry is {value, (slot << 8) | kind}
        for (int k = 0; k < tierCount[0]; k++) {
            // From the focused slot's pair of rows on, the slot read shifts up by one ((k + 2) >>
            // 1), so the focused slot is skipped. The even row gets [7] / 3 + [7] % 3 and the odd
            // row [7] / 3, so [7] = 7 gives 3 and 2.
            if ((k >> 1) >= oh && flag) {
                if (k >> 1 >= oh && k < (nTiers << 1) - 2) {
                    if (k % 2 == 0) {
                        levelTable[0][k][0] = (short) (cellStates[currentGroup * offset + ((k + 2) >> 1)][7] / 3 +
                                cellStates[currentGroup * offset + ((k + 2) >> 1)][7] % 3);
                        levelTable[0][k][1] = (10);
                    } else {
                        levelTable[0][k][0] = (short) (cellStates[currentGroup * offset + ((k + 2) >> 1)][7] / 3);
                        levelTable[0][k][1] = (9);
                    }
                    levelTable[0][k][1] |= (((k + 2) >> 1) << 8);
                } else if (k >= (nTiers << 1) - 2) {
                    levelTable[0][k][1] = (short) (k - ((nTiers << 1) - 2));
                    levelTable[0][k][1] |= (oh << 8);
                    // Kinds 0..15 read ratingsA[0..15]. While flag is set, ratingsA and colBonus
                    // need 16 entries and extraBonus 11.
                    levelTable[0][k][0] = ratingsA[k - (nTiers << 1) + 2];
                }
            } else {
                if (k % 2 == 0) {
                    levelTable[0][k][0] = (short) (cellStates[currentGroup * offset + (k >> 1)][7] / 3 +
                            cellStates[currentGroup * offset + (k >> 1)][7] % 3);
                    levelTable[0][k][1] = (10);
                } else {
                    levelTable[0][k][0] = (short) (cellStates[currentGroup * offset + (k >> 1)][7] / 3);
                    levelTable[0][k][1] = (9);
                }
                levelTable[0][k][1] |= ((k >> 1) << 8);
            }
        }

        // A byte counter, here and in the table 2 loop, limits a table to 127 rows. With
        // boardCells 32, table 1 holds at most 47.
        for (byte k = 0; k < tierCount[1]; k++) {
            if ((k >= oh) && flag) {
                if ((k >= oh) && k < (nTiers - 1)) {
                    levelTable[1][k][1] = (short) (findUnitLevel(k + 1));
                    levelTable[1][k][1] |= ((k + 1) << 8);
                    // Half of the slot's even table 0 row, rounded up, so 3 gives 2. Reading table
                    // 0 by position only works because it is not sorted yet.
                    levelTable[1][k][0] = (short) (levelTable[0][(k + 1) << 1][0] / 2 +
                            levelTable[0][(k + 1) << 1][0] % 2);
                } else if (k >= (nTiers - 1)) {
                    levelTable[1][k][1] = (short) (k - (nTiers - 1));
                    levelTable[1][k][1] |= (oh << 8);
                    levelTable[1][k][0] = (colBonus[k - (nTiers - 1)]);
                }
            } else {
                levelTable[1][k][1] = (short) (findUnitLevel(k));
                levelTable[1][k][1] |= (k << 8);
                levelTable[1][k][0] = (short) (levelTable[0][k << 1][0] / 2 + levelTable[0][k << 1][0] % 2);
            }
        }

        // Tables are sorted in this order on purpose. Table 1 above was filled from table 0 while
        // it was still in slot order. Table 2 is built inside the k == 2 pass, after tables 0 and
        // 1 are sorted, so it copies keys from their highest-valued rows.
        for (int k = 0; k < 3; k++) {
            if (k == 2) {
                int h = 0;
                for (byte m = 0; m < tierCount[k]; m++) {
                    if (m < 10) {
                        // The first ten rows take 800 plus optionFlags[m] as value, but their keys
                        // come from the five best rows of table 0, then of table 1. Rows whose
                        // slot is oh are skipped, and h restarts at 0 when the source table
                        // changes.
                        levelTable[2][m][0] = (short) (optionFlags[m] + 800);
                        if (m == 5)
                            h = 0;
                        // skip entries that belong to the focused slot
                        while (((levelTable[m < 5 ? 0 : 1][h][1] & 0xff00) >> 8) == oh)
                            h++;
                        levelTable[2][m][1] = levelTable[m < 5 ? 0 : 1][h][1];
                        h++;
                    } else {
                        levelTable[2][m][1] = (short) (m - 10);
                        levelTable[2][m][1] |= (oh << 8);
                        levelTable[2][m][0] = (extraBonus[m - 10]);
                    }
                }
            }
            // Exchange sort, highest value first. The strict < never swaps two equal values with
            // each other.
            for (int m = 0; m < tierCount[k]; m++) {
                for (int n = m + 1; n < tierCount[k]; n++) {
                    if (levelTable[k][m][0] < levelTable[k][n][0]) {
                        short[] aux = levelTable[k][m];
                        levelTable[k][m] = levelTable[k][n];
                        levelTable[k][n] = aux;
                    }
                }
            }
        }
    }
}
