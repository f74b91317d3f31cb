import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet class: the application manager creates it, and it shows the one game canvas and
 * runs the canvas's thread. Pausing is left to the canvas (hideNotify/showNotify).
 */
public class GloftRF07 extends MIDlet {
	/** This MIDlet; the canvas calls destroyApp and getAppProperty through these two names. */
	public static GloftRF07 midlet;
	public static GloftRF07 instance;

	private GameCanvas canvas;
	private boolean destroyed;

	public GloftRF07() {
		midlet = this;
		instance = this;
	}

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		} else {
			// A resume: showing the canvas again makes it call showNotify.
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp() {
	}

	/** Public so the canvas can call it when its loop ends; safe to call twice. */
	public void destroyApp(boolean unconditional) {
		if (destroyed) {
			return;
		}
		destroyed = true;
		notifyDestroyed();
	}
}
