import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

/**
 * The keys a player presses to reach a friendly match, and reflection reads of the match state,
 * shared by the match test classes.
 */
final class MatchKeys {
    final Phone p;

    MatchKeys(Phone p) {
        this.p = p;
    }

    int state() {
        return p.getInt("GameState", "state");
    }

    int step() {
        return p.getInt("GameState", "stateStep");
    }

    int tick() {
        return p.getInt("GameState", "animTick");
    }

    Object team(int i) throws Exception {
        return ((Object[]) p.get("GameState", "teams"))[i];
    }

    Object unit(int team, int i) throws Exception {
        return ((Object[]) field(team(team), "players"))[i];
    }

    int score(int team) throws Exception {
        return (Integer) field(team(team), "score");
    }

    boolean attacking(int team) throws Exception {
        return (Boolean) field(team(team), "attacking");
    }

    /**
     * getDeclaredField sees only one class's own fields, so the loop walks up to reach fields
     * declared in superclasses; throws when no class declares the name.
     */
    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void setField(Object o, String name, Object value) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(o, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs step on the event thread between two frames, so no frame sees it half done. */
    void onGame(Step step) throws Exception {
        // The latch and the one-element array carry completion and any exception back from the
        // event thread.
        CountDownLatch done = new CountDownLatch(1);
        Exception[] failed = new Exception[1];
        Display.getDisplay(p.midlet()).callSerially(() -> {
            try {
                step.run();
            } catch (Exception e) {
                failed[0] = e;
            } finally {
                done.countDown();
            }
        });
        // An event thread that never runs the step fails the test instead of hanging it.
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("event thread busy");
        }
        if (failed[0] != null) {
            // Rethrown on the test thread so the failure is reported in the test.
            throw failed[0];
        }
    }

    /** Calls a static method of a game class; int arguments only. */
    Object call(String cls, String name, int... args) throws Exception {
        // Only int parameters are matched; a method taking any other type is not found.
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        Method m = p.cls(cls).getDeclaredMethod(name, types);
        m.setAccessible(true);
        // A null receiver: static methods only.
        return m.invoke(null, values);
    }

    /**
     * Main menu row 0 to the kick-off screen: both teams as offered, kits, the shortest match
     * length (and no extra time when noExtraTime), tactics, squad, then the match loads.
     */
    void friendly(boolean noExtraTime) throws Exception {
        p.tap(Phone.SELECT);
        p.waitFor(() -> p.menuScreen() == 103, 5000);
        p.tap(Phone.SELECT);
        // Two frames so the first SELECT is handled before the second; both teams stay as offered.
        p.frames(2);
        p.tap(Phone.SELECT);
        p.waitFor(() -> p.menuScreen() == 104, 5000);
        p.tap(Phone.SELECT);
        p.waitFor(() -> p.menuScreen() == 102, 5000);
        // LEFT until the duration index is 0, the shortest length, with at most five presses.
        for (int i = 0; i < 5 && p.getInt("GameCanvas", "durationIndex") != 0; i++) {
            p.tap(Phone.LEFT);
        }
        if (noExtraTime) {
            p.tap(Phone.DOWN);
            p.tap(Phone.DOWN);
            // Two DOWN reach the extra-time row; RIGHT until rankIndex is 1, at most three
            // presses.
            for (int i = 0; i < 3 && p.getInt("GameCanvas", "rankIndex") != 1; i++) {
                p.tap(Phone.RIGHT);
            }
        }
        p.tap(Phone.SELECT);
        p.waitFor(() -> p.menuScreen() == 107, 5000);
        p.tap(Phone.SELECT);
        p.waitFor(() -> p.menuScreen() == 105, 5000);
        p.tap(Phone.SELECT);
        p.waitFor(() -> p.mode() == 4, 30000);
    }

    /** The tutorial the first friendlies start with: the left soft key starts the match instead. */
    void leaveTutorial() throws Exception {
        p.waitFor(() -> p.getInt("GameCanvas", "screenId") == 6, 5000);
        p.tap(Phone.SOFT_LEFT);
        p.waitFor(() -> p.mode() == 4 && state() == 11, 5000);
    }

    /** Intro, line-ups and walk-out skipped with '5', up to the kick-off ready to be taken. */
    void skipToKickOff() throws Exception {
        // At most 20 presses of '5', three frames apart, until state 2, the kick-off.
        for (int i = 0; i < 20 && state() != 2; i++) {
            p.tap('5');
            p.frames(3);
        }
        p.waitFor(() -> state() == 2 && step() == 5, 10000);
    }
}
