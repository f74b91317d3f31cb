import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

/**
 * The keys a player presses on the way through a cup or a league, shared by the competition
 * tests (CompetitionTest, CupTest, CompetitionSaveTest).
 */
final class CompetitionKeys {
	final Phone p;

	CompetitionKeys(Phone p) {
		this.p = p;
	}

	/** Starts the game and answers the sound question and the title, up to the main menu. */
	static CompetitionKeys boot() throws Exception {
		CompetitionKeys k = new CompetitionKeys(Phone.start());
		k.p.toMainMenu();
		return k;
	}

	int getInt(String field) {
		return p.getInt("GameCanvas", field);
	}

	boolean flag(String field) {
		try {
			// A null or non-Boolean value gives false instead of throwing.
			return Boolean.TRUE.equals(get(field));
		} catch (Exception e) {
			// The checked exception is wrapped so that flag can be called inside a waitFor
			// condition.
			throw new IllegalStateException(field, e);
		}
	}

	Object get(String field) throws Exception {
		return p.get("GameCanvas", field);
	}

	/** Calls a static method of GameCanvas without arguments (a rule of the competition). */
	Object call(String method) throws Exception {
		Method m = p.cls("GameCanvas").getDeclaredMethod(method);
		m.setAccessible(true);
		// The null receiver only works for a static method; for an instance method, invoke throws.
		return m.invoke(null);
	}

	/**
	 * Presses and releases a key, each time waiting until the game has taken it from its key
	 * queue (5 places) and drawn that frame, so no key is lost while a frame is slow.
	 */
	void tap(int key) throws Exception {
		p.press(key);
		// Waiting after the press as well as after the release means this class never has more
		// than one key in the queue at a time.
		handled();
		p.release(key);
		handled();
	}

	private void handled() throws InterruptedException {
		// The key counts as taken once the queue's tail has caught up with its front and the game
		// is not paused.
		p.waitFor(() -> getInt("queueTail") == getInt("queueFront") && !flag("paused"), 10000);
	}

	/**
	 * Presses a key that leaves the screen and waits until the next one is up; screens 111 and
	 * 122 only work out the next step and pass on at once.
	 */
	void leave(int key) throws Exception {
		int m = p.mode(), s = p.menuScreen();
		tap(key);
		// Both mode and screen are compared because a step may change only one of them. Screens
		// 111 and 122 pass on at once, so they never count as arrived.
		p.waitFor(() -> (p.mode() != m || p.menuScreen() != s) && p.menuScreen() != 111 && p.menuScreen() != 122, 8000);
	}

	/** Moves the menu cursor down to row r. */
	void row(int r) throws Exception {
		// The loop stops after 12 taps, so an unreachable row fails the assert instead of looping
		// forever.
		for (int i = 0; i < 12 && getInt("currentGroup") != r; i++) {
			tap(Phone.DOWN);
		}
		assertEquals(r, getInt("currentGroup"));
	}

	/** Types keys one after the other (a code). */
	void type(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			// A char widens to int, so each key is tapped as its character code; '2', for example,
			// is 50.
			tap(keys.charAt(i));
		}
	}

	/** Main menu row (1 cups, 2 leagues) and competition row of screen 129 → screen 110. */
	void competition(int menuRow, int level) throws Exception {
		row(menuRow);
		leave(Phone.SELECT);
		assertEquals(129, p.menuScreen());
		row(level);
		leave(Phone.SELECT);
		assertEquals(110, p.menuScreen());
	}

	/** From the standings (114): fixtures, kits, tactics, squad, and the match starts. */
	void toMatch() throws Exception {
		for (int expected : new int[] {116, 104, 107, 105}) {
			leave(Phone.SOFT_RIGHT);
			assertEquals(expected, p.menuScreen());
		}
		leave(Phone.SOFT_RIGHT);
		p.waitFor(() -> p.mode() == 4, 30000);
	}

	/**
	 * Skips the line-up show and the kick-off with FIRE until the ball is in play, then forces
	 * the result with the debug menu (left soft key, then '4' 3-0, '5' 0-0 or '6' 0-3), and waits
	 * for the result screen (106).
	 */
	void forceResult(char result) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		// State 0 is taken as the ball in play. FIRE is tapped until then, for at most 60 seconds.
		while (p.getInt("GameState", "state") != 0) {
			tap(Phone.SELECT);
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the ball is not in play: state " + p.getInt("GameState", "state"));
			}
		}
		tap(Phone.SOFT_LEFT);
		p.waitFor(() -> flag("debugMenuOpen"), 3000);
		tap(result);
		p.waitFor(() -> p.mode() == 2 && p.menuScreen() == 106, 30000);
	}
}
