import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules a match rests on, in one friendly reached with keys: where the ball leaves the pitch
 * decides between a goal, a goal kick, a corner and a throw-in; half time swaps the ends; the
 * pause menu opens the tactics, resumes and quits to the main menu (last, as it ends the match).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchRulesTest {
    static Phone phone;
    static MatchKeys keys;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        keys = new MatchKeys(phone);
        phone.toMainMenu();
        keys.friendly(true);
        keys.leaveTutorial();
        keys.skipToKickOff();
        // '5' takes the kick-off; state 0 is open play.
        phone.tap('5');
        phone.waitFor(() -> keys.state() == 0, 20000);
    }

    @AfterClass
    public static void stop() {
        phone.stop();
    }

    /** Open play with the ball just put at world (x, y), last touched by the given player. */
    void ballAt(int x, int y, int team, int player) throws Exception {
        // Done on the event thread so no frame sees the ball half placed.
        keys.onGame(() -> {
            // The set piece is reset and the transition cleared so play goes straight on from the
            // placed ball.
            keys.call("GameState", "startSetPiece", 0, 0, 0, 0);
            phone.set("GameState", "inTransition", false);
            phone.set("GameState", "transitionStep", 0);
            keys.call("Unit", "loseBall");
            // With no shooter the placed ball is not a shot; lastToucher decides who gets the
            // restart.
            phone.set("Unit", "shooter", null);
            phone.set("Unit", "lastToucher", keys.unit(team, player));
            Object ball = phone.get("Entity", "ball");
            // Positions carry 8 fraction bits: world x 535 is stored as 535 << 8 = 136960.
            MatchKeys.setField(ball, "x", x << 8);
            MatchKeys.setField(ball, "y", y << 8);
            MatchKeys.setField(ball, "z", 0);
            MatchKeys.setField(ball, "velX", 0);
            MatchKeys.setField(ball, "velY", 0);
            MatchKeys.setField(ball, "velZ", 0);
        });
    }

    // +1 when the home team attacks the goal at +x
    int homeEnd() throws Exception {
        return keys.attacking(0) ? 1 : -1;
    }

    @Test
    public void ballOverTheGoalLineBetweenThePostsIsAGoalForTheAttackers() throws Exception {
        int home = keys.score(0);
        int away = keys.score(1);
        int logged = phone.getInt("GameCanvas", "goalCount");
        // x 535 on the goal line the home team attacks, y 10 between the posts.
        ballAt(homeEnd() * 535, 10, 0, 9);
        phone.waitFor(() -> keys.state() == 1, 2000);
        assertEquals(home + 1, keys.score(0));
        assertEquals(away, keys.score(1));
        assertEquals(logged + 1, phone.getInt("GameCanvas", "goalCount"));
        // the conceding side's score stays still, the scorer's blinks; they kick off next
        assertEquals(1, phone.getInt("GameState", "concedingTeam"));
        assertEquals(1, phone.getInt("GameState", "setPieceTeam"));

        // the away team attacks the other goal
        ballAt(-homeEnd() * 535, -20, 1, 9);
        phone.waitFor(() -> keys.state() == 1, 2000);
        assertEquals(away + 1, keys.score(1));
        assertEquals(0, phone.getInt("GameState", "setPieceTeam"));
    }

    @Test
    public void ballOverTheGoalLineOutsideThePostsIsAGoalKickOrACorner() throws Exception {
        int end = homeEnd();
        // last touched by the attackers: goal kick for the defenders
        ballAt(end * 540, 120, 0, 9);
        phone.waitFor(() -> keys.state() == 3, 2000);
        assertEquals(1, phone.getInt("GameState", "setPieceTeam"));
        assertEquals(end, Integer.signum(phone.getInt("GameState", "setPieceX")));

        // last touched by a defender: corner for the attackers
        int corners = (Integer) MatchKeys.field(keys.team(0), "corners");
        ballAt(end * 540, -120, 1, 3);
        phone.waitFor(() -> keys.state() == 4, 2000);
        assertEquals(0, phone.getInt("GameState", "setPieceTeam"));
        assertEquals(corners + 1, MatchKeys.field(keys.team(0), "corners"));
        assertTrue("the corner is taken from the corner flag", phone.getInt("GameState", "setPieceY") < -300 << 8);

        // the corner is played: the ball goes to its spot while the screen is covered
        phone.waitFor(() -> keys.state() == 4 && keys.step() == 5, 10000);
        int bx = (Integer) MatchKeys.field(phone.get("Entity", "ball"), "x");
        assertEquals(phone.getInt("GameState", "setPieceX"), bx);
    }

    @Test
    public void ballOverTheTouchlineIsAThrowInForTheOtherTeam() throws Exception {
        // y 345 is beyond the touchline; the away team touched last, so the home team throws.
        ballAt(100, 345, 1, 5);
        phone.waitFor(() -> keys.state() == 5, 2000);
        assertEquals(0, phone.getInt("GameState", "setPieceTeam"));

        ballAt(-60, -345, 0, 5);
        phone.waitFor(() -> keys.state() == 5, 2000);
        assertEquals(1, phone.getInt("GameState", "setPieceTeam"));
        // a throw-in: home attacking or not, the clock stands still until the ball is back in play
        assertEquals(-336 << 8, phone.getInt("GameState", "setPieceY"));
    }

    @Test
    public void aShotParriedAndTouchedAgainByTheKeeperIsOneShotOnTarget() throws Exception {
        int end = homeEnd();
        Object keeper = keys.unit(1, 0);
        Object striker = keys.unit(0, 9);
        // home is the live stats row, so home[2] read at the end sees the update; onTarget is
        // copied now.
        short[] home = ((short[][]) phone.get("GameCanvas", "matchStats"))[0];
        int onTarget = home[2];
        int score = keys.score(0);
        ballAt(0, 0, 0, 9);
        keys.onGame(() -> {
            Object random = phone.get("GameCanvas", "random");
            // the keeper parries whatever he does not catch: randomRange(0, 99) gives 99
            phone.set("GameCanvas", "random", new java.util.Random() {
                public int nextInt() {
                    return 99;
                }
            });
            phone.set("Unit", "shooter", striker);
            phone.set("Unit", "lastToucher", striker);
            java.lang.reflect.Method touch = keeper.getClass().getDeclaredMethod("keeperAi");
            touch.setAccessible(true);
            // Two keeper touches of one shot, both parried, so ballOwner stays null.
            for (int i = 0; i < 2; i++) {
                // a fast ball at the keeper's feet, going for the goal
                Object ball = phone.get("Entity", "ball");
                MatchKeys.setField(ball, "x", MatchKeys.field(keeper, "x"));
                MatchKeys.setField(ball, "y", MatchKeys.field(keeper, "y"));
                MatchKeys.setField(ball, "velX", end * 20 << 8);
                // kickWait 0 so the keeper acts on each call.
                MatchKeys.setField(keeper, "kickWait", 0);
                touch.invoke(keeper);
                assertNull("parried", phone.get("Unit", "ballOwner"));
            }
            // Restored within the same step, so no frame runs with the fixed random.
            phone.set("GameCanvas", "random", random);
            // the rebound goes in: the same shot, counted once
            Object ball = phone.get("Entity", "ball");
            MatchKeys.setField(ball, "x", end * 535 << 8);
            MatchKeys.setField(ball, "y", 0);
            MatchKeys.setField(ball, "velX", 0);
            MatchKeys.setField(ball, "velY", 0);
        });
        phone.waitFor(() -> keys.state() == 1, 2000);
        assertEquals(score + 1, keys.score(0));
        // Two parries and a goal still count as one shot on target.
        assertEquals(onTarget + 1, home[2]);
    }

    @Test
    public void halfTimeSwapsTheEndsAndTheOtherTeamKicksOff() throws Exception {
        boolean homeAttacking = keys.attacking(0);
        int kickOff = phone.getInt("GameState", "activeTeam");
        assertEquals(1, phone.getInt("GameCanvas", "matchPeriod"));
        // the clock at the end of the half, the ball in midfield
        ballAt(0, 0, 0, 9);
        // elapsedMillis is a long, hence the cast; set on the event thread between frames.
        keys.onGame(() -> phone.set("GameCanvas", "elapsedMillis", (long) phone.getInt("GameCanvas", "matchDurationMs")));
        phone.waitFor(() -> keys.state() == 9, 3000);
        // The half-time state must run past tick 60 before '5' moves it on.
        phone.waitFor(() -> keys.tick() > 60, 10000);
        phone.tap('5');
        phone.waitFor(() -> keys.state() == 2, 3000);
        assertEquals(2, phone.getInt("GameCanvas", "matchPeriod"));
        assertEquals(!homeAttacking, keys.attacking(0));
        assertEquals(homeAttacking, keys.attacking(1));
        // The team that did not kick off the first half kicks off the second.
        assertEquals(1 - kickOff, phone.getInt("GameState", "activeTeam"));
        assertEquals(1 - kickOff, phone.getInt("GameState", "setPieceTeam"));
        // the second half starts at minute 45
        assertEquals(45, phone.getInt("GameCanvas", "matchMinute"));
    }

    @Test
    public void pauseOpensTheTacticsResumesAndQuitsToTheMainMenu() throws Exception {
        ballAt(0, 0, 0, 9);
        phone.waitFor(() -> keys.state() == 0, 2000);
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitFor(() -> phone.mode() == 2 && phone.menuScreen() == 3, 2000);
        // rows: resume, squad, tactics, replay, options, quit, exit
        phone.tap(Phone.DOWN);
        phone.tap(Phone.SELECT);
        phone.waitFor(() -> phone.menuScreen() == 105, 2000);
        phone.tap(Phone.SOFT_LEFT);
        phone.waitFor(() -> phone.menuScreen() == 3, 2000);
        // Back from the squad leaves the cursor on resume, so two DOWN reach tactics.
        phone.tap(Phone.DOWN);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.SELECT);
        phone.waitFor(() -> phone.menuScreen() == 107, 2000);
        phone.frames(3);
        phone.tap(Phone.SOFT_LEFT);
        phone.waitFor(() -> phone.menuScreen() == 3, 2000);
        // SELECT on resume returns to the match, mode 4.
        phone.tap(Phone.SELECT);
        phone.waitFor(() -> phone.mode() == 4, 2000);

        // play goes on after the tactics board was drawn (the replay ring is not disturbed)
        long frame = (Long) phone.get("GameCanvas", "startTime");
        phone.frames(10);
        // startTime moving by more than 5 in 10 frames shows the game loop runs again.
        assertTrue((Long) phone.get("GameCanvas", "startTime") > frame + 5);

        phone.tap(Phone.SOFT_RIGHT);
        phone.waitFor(() -> phone.menuScreen() == 3, 2000);
        // Five DOWN from resume reach quit.
        for (int i = 0; i < 5; i++) {
            phone.tap(Phone.DOWN);
        }
        phone.tap(Phone.SELECT);
        phone.waitFor(() -> phone.menuScreen() == 124, 2000);
        // the question starts on "No"
        phone.tap(Phone.UP);
        phone.tap(Phone.SELECT);
        phone.waitFor(() -> phone.mode() == 2 && phone.menuScreen() == 101, 10000);
    }
}
