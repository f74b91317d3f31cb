import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet class: the application manager creates it, and it shows the one game canvas and
 * runs the canvas's thread. Pausing is left to the canvas (hideNotify/showNotify).
 */
public class GloftRF07 extends MIDlet {
	/** This MIDlet; the canvas calls destroyApp and getAppProperty through it. */
	public static GloftRF07 instance;

	private GameCanvas canvas;
	private boolean destroyed;

	public GloftRF07() {
		instance = this;
	}

	protected void startApp() {
		// The canvas and its thread are created on the first start only, so a later startApp never
		// starts a second game loop.
		if (canvas == null) {
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		} else if (Display.getDisplay(this).getCurrent() == canvas) {
			// A resume after pauseApp. Setting the canvas again would make MicroEmulator run its
			// hideNotify after its showNotify and leave the game hidden, so it is told directly.
			canvas.showNotify();
		} else {
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	/** Leaving (the emulator's window minimised): the canvas pauses a match and stops the music. */
	protected void pauseApp() {
		if (canvas != null) {
			canvas.hideNotify();
		}
	}

	/** Public so the canvas can call it when its loop ends; safe to call twice. */
	public void destroyApp(boolean unconditional) {
		if (destroyed) {
			return;
		}
		// The flag is set before notifyDestroyed, so a call made while destroying returns at once.
		destroyed = true;
		notifyDestroyed();
	}
}
