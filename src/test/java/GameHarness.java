import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM in MicroEmulator without a window, and holds the steps the tests share: the test
 * classes extend it. With the system class loader the game's classes and statics are the test's own, so tests (default
 * package) may call the canvas's protected key methods and read its fields.
 */
public abstract class GameHarness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/** The right soft key, back on most screens. */
	public static final int BACK = SOFT_RIGHT;
	static final long TIMEOUT = 20000;
	private static PetGameCanvas canvas;
	private static boolean newGameStarted;

	protected GameHarness() {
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

	/** Starts the game anew, as the phone would once a job ended it; the harness then uses the new game's canvas. */
	public static synchronized PetGameCanvas startAgain() {
		final XConnection[] x = new XConnection[1];
		Thread t = new Thread(new Runnable() {
			public void run() {
				x[0] = new XConnection();
				try {
					MIDletBridge.getMIDletAccess(x[0]).startApp();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		canvas = (PetGameCanvas) field(x[0], "canvas");
		return canvas;
	}

	/** The canvas's BattleScene (its private field game). */
	public static BattleScene scene() {
		return (BattleScene) field(canvas(), "game");
	}

	/** The canvas's subState: the title menu's page (0 the entries, 4 help, 5 about, 8 score, 9 QQ, 10 recommendations). */
	public static int subState() {
		return intField(canvas(), "subState");
	}

	/**
	 * Presses each key in turn and releases it as soon as the game has taken it: run() cleared keyPending (most
	 * screens) or started the key's repeat cooldown (screens that throttle key repeat leave the key pending), so a
	 * press is taken once, never twice. A key the screen does not take is released after 300 ms, less than the
	 * 360 ms before a held key repeats. The world drops a key while the player steps, so a key waits for the step.
	 */
	public static void press(int... keys) {
		for (int key : keys) {
			final PetGameCanvas c = canvas();
			// a cooldown left from the last key would hold this one back and read as taken
			waitFor("the key repeat cooldown to run out and the player's step to end", new Condition() {
				public boolean holds() {
					return intField(c, "keyCooldown") == 0 && !stepping();
				}
			});
			c.keyPressed(key);
			for (int i = 0; i < 30 && PetGameCanvas.keyPending && intField(c, "keyCooldown") == 0; i++)
				sleep(10);
			c.keyReleased(key);
			nextFrame(System.currentTimeMillis() + TIMEOUT);   // the frame that took the key has ended
			sleep(120);
		}
	}

	/** Whether the player is between two tiles of the world, where the game drops keys. */
	static boolean stepping() {
		BattleScene s = scene();
		return canvas().screenState == 30 && BattleScene.screenId == -20 && s.bag != null && intField(s.bag, "moving") != 0;
	}

	/**
	 * From the start: answers the music question (screenState 10) with the left soft key (sound on) or the right one
	 * (no music), then waits for the title menu's entries; returns the scene.
	 */
	public static BattleScene titleMenu(boolean soundOn) {
		waitFor("the music question", new Condition() {
			public boolean holds() {
				return canvas().screenState == 10;
			}
		});
		press(soundOn ? SOFT_LEFT : SOFT_RIGHT);
		waitForTitleMenu();
		return scene();
	}

	/** Waits for the title menu's entries: enterMenu sets screenState and subState first, then the items (UiRenderer's items). */
	public static void waitForTitleMenu() {
		waitFor("the title menu", new Condition() {
			public boolean holds() {
				return canvas().screenState == 40 && subState() == 0 && scene().items != null;
			}
		});
	}

	/** Moves the title menu's cursor right onto entry (0 continue, 1 new game, 2 volume ... 7 exit). */
	public static void titleEntry(int entry) {
		while (scene().stateZ != entry)
			press(RIGHT);
	}

	/** From the start: no music, title entry 1 (new game), confirm, then waits for the world walking screen (-20). */
	public static PetGameCanvas newGame() {
		titleMenu(false);
		newGameFromTheTitle();
		return canvas();
	}

	/** From the title menu: entry 1 (new game), confirm, then waits for the world walking screen (-20). */
	public static void newGameFromTheTitle() {
		titleEntry(1);
		press(FIRE, FIRE);
		waitForScreen(-20);
	}

	/**
	 * The world of a new game (started once per JVM, or again from the title; after a failed test it goes back to the
	 * world), no message up and no wild battles.
	 */
	public static BattleScene worldOfANewGame() {
		if (!newGameStarted) {
			newGame();
			newGameStarted = true;
		} else if (canvas().screenState == 40) {
			newGameFromTheTitle();
		} else if (BattleScene.screenId != -20) {
			BattleScene.screenId = -10;         // after a failed test: back to the world
		}
		waitForWorld();
		BattleScene s = scene();
		s.noEncounter = 1;
		return s;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Polls every 20 ms until c holds, and still holds once the game's frame that was running then has ended: the game
	 * changes its state on its own thread a frame at a time (a step ends, then its tile's message comes up), so only a
	 * state seen between two frames is the one a player sees. Fails after TIMEOUT, telling the game's state.
	 */
	public static void waitFor(String what, Condition c) {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (true) {
			try {
				if (c.holds()) {
					nextFrame(end);
					if (c.holds())
						return;
				}
			} catch (Exception e) {
				// not yet there (e.g. a field still null)
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + gameState());
			sleep(20);
		}
	}

	/** Waits until the run loop starts its next frame; at once where it has not started or has ended. */
	static void nextFrame(long end) {
		if (canvas == null || canvas.exitRequested)
			return;
		Object start = field(canvas, "frameStartTime");
		if (start.equals(Long.valueOf(0)))
			return;
		while (start.equals(field(canvas, "frameStartTime")) && !canvas.exitRequested && System.currentTimeMillis() < end)
			sleep(5);
	}

	/** The game's state for a failure message: screens, message, and the battle's order where there is one. */
	static String gameState() {
		if (canvas == null)
			return "";
		try {
			BattleScene s = scene();
			return " (state " + canvas.screenState + " sub " + subState() + " screen " + BattleScene.screenId + " scene sub "
					+ intField(s, "subState") + " mode " + intField(s, "mode") + " phase " + s.battlePhase + " msg "
					+ s.captureCount + " " + message() + " ready " + Arrays.deepToString((byte[][]) field(s, "battleTable"))
					+ " keyCooldown " + intField(canvas, "keyCooldown") + " keyPending " + PetGameCanvas.keyPending + " moving "
					+ (s.bag == null ? "-" : String.valueOf(intField(s.bag, "moving"))) + ")";
		} catch (RuntimeException e) {
			return " (state unknown: " + e + ")";
		}
	}

	/** Waits for the screen id (BattleScene.screenId) in the game (screenState 30). */
	public static void waitForScreen(final int id) {
		waitFor("screen " + id, new Condition() {
			public boolean holds() {
				return canvas().screenState == 30 && BattleScene.screenId == id;
			}
		});
	}

	/** Waits for the screen id in the game with no message box up (keys are swallowed while one is). */
	public static void waitForScreenWithoutMessage(final int id) {
		waitFor("screen " + id + ", no message", new Condition() {
			public boolean holds() {
				return canvas().screenState == 30 && BattleScene.screenId == id && scene().captureCount == 0;
			}
		});
	}

	/** Waits for the world walking screen (-20) with no message up. */
	public static void waitForWorld() {
		waitForScreenWithoutMessage(-20);
	}

	/** Waits until no message box is up (keys are swallowed while one is). */
	public static void waitForNoMessage() {
		waitFor("the message box to close", new Condition() {
			public boolean holds() {
				return scene().captureCount == 0;
			}
		});
	}

	/** The text of the message box. */
	public static String message() {
		StringBuffer b = new StringBuffer();
		StringBuffer[] lines = scene().messageLines;
		for (int i = 0; lines != null && i < lines.length; i++)
			b.append(lines[i]);
		return b.toString();
	}

	/** Every later randomInt(n) gives v % n (0: every roll passes, 99: every percent roll fails); a negative v: fair rolls. */
	public static void rolls(final int v) {
		if (v < 0) {
			fairRolls();
			return;
		}
		setStaticField(UiRenderer.class, "random", new Random() {
			public int nextInt() {
				return v;
			}
		});
	}

	/** The game's rolls random again. */
	public static void fairRolls() {
		setStaticField(UiRenderer.class, "random", new Random());
	}

	/** Puts the player on tile (x, y) of map 0 facing down. */
	public static void place(int x, int y) {
		BattleScene s = scene();
		s.bag.warpTo(0, 0);
		setField(s.bag, "px", x);
		setField(s.bag, "py", y);
		setField(s.bag, "facing", 1);
	}

	/**
	 * Catches a pet of the species at the level, as the world's gift spots give one, and waits for its message to
	 * close on the screen it came up on.
	 */
	public static void catchPet(int species, int level) {
		int screen = BattleScene.screenId;
		scene().catchPet(species, level, -1, -1);
		waitForScreenWithoutMessage(screen);
	}

	/** How many of item id the bag holds. */
	public static int itemCount(int item) {
		return scene().findItemSlot(-2, item, true);
	}

	/** The pets in the party and in storage. */
	public static int petCount() {
		BattleScene s = scene();
		return s.activeCount + intField(s, "storedCount");
	}

	/** Reads a field, private or inherited, e.g. field(canvas(), "game") then field(game, "items"). */
	public static Object field(Object o, String name) {
		try {
			return declaredField(o.getClass(), name).get(o);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads a number field, private or inherited, as an int. */
	public static int intField(Object o, String name) {
		return ((Number) field(o, name)).intValue();
	}

	/** Writes a field, private or inherited. */
	public static void setField(Object o, String name, Object value) {
		try {
			declaredField(o.getClass(), name).set(o, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes a static field of c, e.g. UiRenderer's random. */
	public static void setStaticField(Class<?> c, String name, Object value) {
		try {
			declaredField(c, name).set(null, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The field of c or of a superclass, made accessible. */
	private static Field declaredField(Class<?> c, String name) {
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new IllegalArgumentException("no field " + name + " in " + c);
	}

	/** Calls a method, private or inherited, by its name and number of arguments. */
	public static Object call(Object o, String name, Object... args) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(o, args);
				}
		throw new NoSuchMethodException(name);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
