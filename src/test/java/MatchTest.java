import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A whole friendly as a player plays it: from the main menu through the set-up screens, the
 * tutorial left with the left soft key, the intro skipped, kick-offs and set pieces taken with
 * '5', replays closed with the right soft key, to the result screen and back to the main menu.
 */
public class MatchTest {
    static Phone phone;
    static MatchKeys keys;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        keys = new MatchKeys(phone);
        phone.toMainMenu();
    }

    @AfterClass
    public static void stop() {
        phone.stop();
    }

    int matchPeriod() {
        return phone.getInt("GameCanvas", "matchPeriod");
    }

    @Test
    public void aFriendlyIsPlayedToTheResultScreenAndItsRecordIsSaved() throws Exception {
        keys.friendly(true);
        assertEquals("the first friendly starts as the tutorial", 6, phone.getInt("GameCanvas", "screenId"));
        keys.leaveTutorial();
        keys.skipToKickOff();
        assertEquals(1, matchPeriod());

        int goals = 0;
        int lastState = 2;
        int[] atFullTime = null;
        boolean secondHalf = false;
        // Eight minutes at most for the whole match.
        long end = System.currentTimeMillis() + 8 * 60 * 1000;
        while (!(phone.mode() == 2 && phone.menuScreen() == 106)) {
            assertTrue("the match did not end in time", System.currentTimeMillis() < end);
            int mode = phone.mode();
            if (mode == 2 && phone.menuScreen() == 50) {
                // the goal replay: OK closes it
                phone.tap(Phone.SOFT_RIGHT);
                continue;
            }
            int s = keys.state();
            if (mode == 4) {
                // A goal is counted only on entering state 1; coming from state 14 it is the same
                // goal.
                if (s == 1 && lastState != 1 && lastState != 14) {
                    goals++;
                }
                // The first state 9 in the second half is the final whistle; its score is kept.
                if (s == 9 && matchPeriod() == 2 && atFullTime == null) {
                    atFullTime = new int[] {keys.score(0), keys.score(1)};
                }
                if (matchPeriod() == 2) {
                    secondHalf = true;
                }
                lastState = s;
                // '5' moves on set pieces ready to be taken (step 5 or more), a goal after 90
                // ticks, state 14 and the whistle after 60 ticks; otherwise three frames pass.
                if (s >= 2 && s <= 8 && keys.step() >= 5 || s == 1 && keys.tick() > 90 || s == 14
                        || s == 9 && keys.tick() > 60) {
                    phone.tap('5');
                    continue;
                }
            }
            phone.frames(3);
        }
        assertTrue("half time was played", secondHalf);
        assertNotNull("full time was whistled", atFullTime);
        int home = keys.score(0);
        int away = keys.score(1);
        assertArrayEquals("the result screen shows the score of the final whistle", atFullTime, new int[] {home, away});
        assertEquals(goals, home + away);
        // the goal log behind the result screen: one entry per goal, byte 0 the scoring side
        assertEquals(goals, phone.getInt("GameCanvas", "goalCount"));
        byte[] log = (byte[]) phone.get("GameCanvas", "goalLog");
        int homeLogged = 0;
        for (int i = 0; i < goals; i++) {
            // Entries are six bytes each; byte 0 is the scoring side.
            homeLogged += log[i * 6] == 0 ? 1 : 0;
        }
        assertEquals(home, homeLogged);

        // '*' shows the player ratings and back
        phone.tap('*');
        assertEquals(true, phone.get("GameCanvas", "lineupShown"));
        phone.tap('*');
        assertEquals(false, phone.get("GameCanvas", "lineupShown"));

        int team = ((int[]) phone.get("GameCanvas", "indexMap"))[0];
        // Column 0 win, 1 draw, 2 loss for the home team; teamRecords holds three bytes per team.
        int column = home > away ? 0 : home == away ? 1 : 2;
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitFor(() -> phone.menuScreen() == 101, 5000);
        assertEquals(1, phone.getInt("GameCanvas", "focusIndex"));
        assertEquals(1, ((byte[]) phone.get("GameCanvas", "teamRecords"))[3 * team + column]);

        // the record was saved: a new start reads it back
        phone.restart();
        phone.toMainMenu();
        assertEquals(1, phone.getInt("GameCanvas", "focusIndex"));
        assertEquals(1, ((byte[]) phone.get("GameCanvas", "teamRecords"))[3 * team + column]);
    }
}
