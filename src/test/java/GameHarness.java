import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM in MicroEmulator without a window. With the system class
 * loader the game's classes and statics are the test's own, so tests (default package) may call
 * the canvas's protected key methods and read its fields.
 */
public final class GameHarness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final long TIMEOUT = 20000;
	private static PetGameCanvas canvas;

	private GameHarness() {
	}

	/** The game's canvas, starting the emulator and XConnection on the first call. */
	public static synchronized PetGameCanvas canvas() {
		if (canvas == null) {
			System.setProperty("java.awt.headless", "true");
			Thread t = new Thread(new Runnable() {
				public void run() {
					// the JAD template gives getAppProperty its values, e.g. Term
					Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "src/main/jad/petgame.jad",
							"--appclassloader", "system", "XConnection"});
				}
			}, "microemu");
			t.setDaemon(true);
			t.start();
			waitFor("the game's canvas", new Condition() {
				public boolean holds() {
					MIDlet m = MIDletBridge.getCurrentMIDlet();
					return m instanceof XConnection && Display.getDisplay(m).getCurrent() instanceof PetGameCanvas;
				}
			});
			canvas = (PetGameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
		return canvas;
	}

	/**
	 * Presses a key and releases it once run() has taken it (most screens clear keyPending) or
	 * after 300 ms (five 60 ms frames, less than the 360 ms before a held key repeats).
	 */
	public static void press(int key) {
		canvas().keyPressed(key);
		for (int i = 0; i < 15 && PetGameCanvas.keyPending; i++)
			sleep(20);
		canvas.keyReleased(key);
		sleep(120);
	}

	/** From the start: no music, title entry 1 (new game), confirm, then waits for the world walking screen (-20). */
	public static PetGameCanvas newGame() {
		final PetGameCanvas c = canvas();
		waitFor("the music question", new Condition() {
			public boolean holds() {
				return c.screenState == 10;
			}
		});
		press(SOFT_RIGHT);
		waitFor("the title menu", new Condition() {
			public boolean holds() {
				return c.screenState == 40 && scene().items != null;
			}
		});
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		waitFor("the world", new Condition() {
			public boolean holds() {
				return c.screenState == 30 && BattleScene.screenId == -20;
			}
		});
		return c;
	}

	/** The canvas's BattleScene (its private field game). */
	public static BattleScene scene() {
		return (BattleScene) field(canvas(), "game");
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Polls every 20 ms until c holds; fails after TIMEOUT. */
	public static void waitFor(String what, Condition c) {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (true) {
			try {
				if (c.holds())
					return;
			} catch (Exception e) {
				// not yet there (e.g. a field still null)
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			sleep(20);
		}
	}

	/** Reads a field, private or inherited, e.g. field(canvas(), "game") then field(game, "items"). */
	public static Object field(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException("no field " + name + " in " + o.getClass());
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
