import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test harness: runs a MIDlet inside MicroEmulator without a window, on the device in
 * stubs/device.xml, so its classes come from MicroEmulator's MIDlet class loader (which also
 * rewrites getResourceAsStream). One Phone at a time per JVM (MicroEmulator keeps static state;
 * surefire gives each test class its own JVM). Records live in memory: each Phone starts with an
 * empty record store, and restart() keeps it.
 *
 * <pre>
 * Phone p = Phone.start();                  // the MIDlet class from target/classes, game.jad
 * p.waitFor(() -> p.getInt("GameCanvas", "mode") == 5, 20000);
 * p.tap(Phone.SELECT); p.frames(5);
 * BufferedImage shot = p.screen();
 * p.stop();
 * </pre>
 */
public final class Phone {
	/** Key codes sent by stubs/device.xml; digits, '*' and '#' send their characters. */
	public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
	/** The game is drawn at about 10 frames a second. */
	public static final int FRAME_MS = 100;

	/**
	 * Only one Phone runs at a time; start() stops the previous one.
	 */
	private static Phone current;

	private final Common common;
	private final NoUiDisplayComponent display;

	private Phone(List<String> args) throws Exception {
		Headless headless = new Headless();
		// Headless keeps its emulator in a private field; reflection reaches it without opening a
		// window.
		common = (Common) field(Headless.class, "emulator").get(headless);
		EmulatorContext context = (EmulatorContext) field(Common.class, "emulatorContext").get(common);
		display = (NoUiDisplayComponent) context.getDisplayComponent();
		// --rms memory keeps records in memory, so every Phone begins with an empty store.
		List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--classpath", new File(".").getAbsoluteFile().toURI().toString(), "--device", "stubs/device.xml"));
		if (!Boolean.getBoolean("phone.log")) {
			params.add("--quiet"); // MicroEmulator's log; -Dphone.log=true shows it
		}
		params.addAll(args);
		// MicroEmulator falls back to this device if stubs/device.xml cannot be loaded; the name
		// check below catches that.
		DeviceEntry fallback = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
		common.initParams(params, fallback, J2SEDevice.class);
		// This fails at once, rather than running with the fallback device's keys and screen.
		if (!DeviceFactory.getDevice().getName().startsWith("Game phone")) {
			throw new IllegalStateException("stubs/device.xml did not load");
		}
	}

	/** Starts the game's MIDlet from target/classes with the properties of game.jad. */
	public static Phone start() throws Exception {
		return start("GloftRF07", "target/classes", "game.jad");
	}

	/** Starts MIDlet class {@code midlet} found in {@code classPath}; jad may be null. */
	public static synchronized Phone start(String midlet, String classPath, String jad) throws Exception {
		// MicroEmulator keeps static state, so the previous instance must end first.
		if (current != null) {
			current.stop();
		}
		List<String> args = new ArrayList<String>(Arrays.asList("--appclasspath", classPath, midlet));
		if (jad != null) {
			args.addAll(Arrays.asList("--propertiesjad", jad));
		}
		current = new Phone(args);
		current.launch();
		return current;
	}

	private void launch() throws Exception {
		// The launch is done once a MIDlet other than the earlier one is current and its
		// MIDletAccess is registered.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		common.initMIDlet(true);
		waitFor(() -> midlet() != before && MIDletBridge.getMIDletAccess(midlet()) != null, 10000);
	}

	/** Destroys the MIDlet, ends its threads, and starts a new instance (new classes, same records). */
	public void restart() throws Exception {
		kill();
		launch();
	}

	/** Destroys the MIDlet and ends its threads. */
	public synchronized void stop() {
		kill();
		if (current == this) {
			current = null;
		}
	}

	private void kill() {
		MIDlet m = midlet();
		try {
			// A MIDlet loaded by the emulator's own class loader is not the game, so it is left
			// alone.
			if (m != null && m.getClass().getClassLoader() != Common.class.getClassLoader()) {
				MIDletBridge.getMIDletAccess(m).destroyApp(true);
			}
		} catch (Throwable e) {
			// A failing destroyApp must not stop the threads from being ended below.
		}
		// Every live MIDletThread is interrupted and given 1 s to end before it is forced.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof MIDletThread && t.isAlive()) {
				t.interrupt();
				try {
					t.join(1000);
					if (t.isAlive()) {
						t.stop(); // still present in Java 17; the game thread has no other way out
					}
				} catch (Throwable e) {
					// UnsupportedOperationException on newer JDKs; the thread is then left behind.
				}
			}
		}
	}

	/** The running MIDlet, as loaded by MicroEmulator. */
	public MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	/** A class of the MIDlet as loaded by MicroEmulator's MIDlet class loader. */
	public Class<?> cls(String name) throws ClassNotFoundException {
		// The class must come from the MIDlet's loader; the test's own loader would give a
		// separate class with separate statics.
		return Class.forName(name, true, midlet().getClass().getClassLoader());
	}

	/** Reads a static field (any access) of a MIDlet class. */
	public Object get(String className, String fieldName) throws Exception {
		return field(cls(className), fieldName).get(null);
	}

	public int getInt(String className, String fieldName) {
		try {
			// Reading it as a Number covers byte, short and int fields. The exception names the
			// field so failures show what was read.
			return ((Number) get(className, fieldName)).intValue();
		} catch (Exception e) {
			throw new IllegalStateException(className + "." + fieldName, e);
		}
	}

	/** Writes a static field of a MIDlet class (for setting up a test). */
	public void set(String className, String fieldName, Object value) throws Exception {
		field(cls(className), fieldName).set(null, value);
	}

	private DisplayAccess displayAccess() {
		return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
	}

	/** Sends a key event to the current Displayable, as the device does, and waits until it is handled. */
	public void press(int keyCode) throws InterruptedException {
		// The key goes straight to the current Displayable, without a window.
		displayAccess().keyPressed(keyCode);
		flush();
	}

	public void release(int keyCode) throws InterruptedException {
		displayAccess().keyReleased(keyCode);
		flush();
	}

	/** Waits until MicroEmulator's event thread has handled the events queued so far. */
	public void flush() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the events already queued, so the latch only drops once they
		// have been handled.
		Display.getDisplay(midlet()).callSerially(done::countDown);
		if (!done.await(10, TimeUnit.SECONDS)) {
			throw new AssertionError("event thread busy for 10 s");
		}
	}

	/** GameCanvas.mode, the top-level mode (1 loading, 2 menus, 4 match, ...). */
	public int mode() {
		return getInt("GameCanvas", "mode");
	}

	/** GameCanvas.menuScreen, the sub-screen shown in mode 2 (101 main menu, ...). */
	public int menuScreen() {
		return getInt("GameCanvas", "menuScreen");
	}

	/** From a fresh start (also after restart()) to the main menu: the sound question, the title, any key. */
	public void toMainMenu() throws InterruptedException {
		toMainMenu(false);
	}

	/** As toMainMenu(), answering the sound question with music on or off. */
	public void toMainMenu(boolean music) throws InterruptedException {
		// The first load can be slow, hence 60 s. Mode 9 is the sound question, where UP picks Yes
		// and the right soft key confirms; mode 8 is the title, which any key, here '7', leaves.
		waitFor(() -> mode() == 9, 60000);
		if (music) {
			tap(UP);
		}
		tap(SOFT_RIGHT);
		waitFor(() -> mode() == 8, 5000);
		tap('7');
		waitFor(() -> mode() == 2 && menuScreen() == 101, 5000);
	}

	/** Presses a key, holds it for two frames, and releases it. */
	public void tap(int keyCode) throws InterruptedException {
		press(keyCode);
		// Holding for two frames ensures at least one frame passes with the key down.
		frames(2);
		release(keyCode);
	}

	/** Lets n frames pass (by time: the game runs at about 10 fps). */
	public void frames(int n) throws InterruptedException {
		// This waits by time only; the cast keeps n * FRAME_MS in long arithmetic.
		Thread.sleep((long) n * FRAME_MS);
	}

	/** Waits until cond holds; fails after timeoutMs. */
	public void waitFor(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			try {
				// cond is checked before the deadline, so it runs at least once even with a
				// timeout of 0; after that it is polled every 20 ms.
				if (cond.getAsBoolean()) {
					return;
				}
			} catch (RuntimeException e) {
				// Not ready yet (e.g. a class or field not loaded); try again.
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in " + timeoutMs + " ms");
			}
			Thread.sleep(20);
		}
	}

	/** A copy of the phone's screen as last painted (128x160). */
	public BufferedImage screen() {
		J2SEMutableImage img = (J2SEMutableImage) display.getDisplayImage();
		if (img == null) {
			throw new IllegalStateException("nothing painted yet");
		}
		// The copy does not change when the game paints again. TYPE_INT_RGB drops alpha, so getRGB
		// comparisons see only colour.
		BufferedImage copy = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = copy.getGraphics();
		g.drawImage(img.getImage(), 0, 0, null);
		g.dispose();
		return copy;
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		// Superclasses are searched too, so inherited fields are found; setAccessible opens
		// private ones.
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(c.getName() + "." + name);
	}
}
