import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The title menu's jobs in order, sound on; the jobs that end the game start it again for the next. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitlePagesTest {
	static PetGameCanvas c;
	static BattleScene s;
	/** The pages the game asked the phone to open (the emulator reports them as info messages). */
	static final Vector pages = new Vector();

	static int sub() {
		return ((Integer) GameHarness.field(c, "subState")).intValue();
	}

	/** Presses a key on the current canvas (GameHarness.press keeps the first game's canvas). */
	static void press(int key) {
		c.keyPressed(key);
		for (int i = 0; i < 15 && PetGameCanvas.keyPending; i++)
			GameHarness.sleep(20);
		c.keyReleased(key);
		GameHarness.sleep(120);
	}

	static void waitUntil(String what, GameHarness.Condition cond) {
		GameHarness.waitFor(what, cond);
	}

	/** The title menu with sound on: starts the game, or starts it anew as the phone would once a job ended it. */
	static void title() {
		if (c == null) {
			c = GameHarness.canvas();
			Message.addListener(new MessageListener() {
				public void showMessage(int level, String title, String text, Throwable t) {
					pages.addElement(text);
				}
			});
		} else if (c.exitRequested) {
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
			c = (PetGameCanvas) GameHarness.field(x[0], "canvas");
		} else {
			return;
		}
		waitUntil("the music question", new GameHarness.Condition() {
			public boolean holds() {
				return c.screenState == 10;
			}
		});
		press(GameHarness.SOFT_LEFT);
		waitUntil("the title menu", new GameHarness.Condition() {
			public boolean holds() {
				return c.screenState == 40 && sub() == 0 && ((BattleScene) GameHarness.field(c, "game")).items != null;
			}
		});
		s = (BattleScene) GameHarness.field(c, "game");
	}

	static void entry(int i) {
		while (s.stateZ != i)
			press(GameHarness.RIGHT);
	}

	static void waitPage(final String part) {
		waitUntil("a page request with " + part, new GameHarness.Condition() {
			public boolean holds() {
				return pages.size() > 0 && ((String) pages.lastElement()).indexOf(part) >= 0;
			}
		});
		assertTrue(c.exitRequested);
	}

	@Test
	public void job1MusicPlaysTheTitleTuneAndVolumeSteps() {
		title();
		waitUntil("the run loop to start the tune", new GameHarness.Condition() {
			public boolean holds() {
				return c.music.trackId == -1;
			}
		});
		assertEquals(2, c.music.currentTrack);
		assertEquals(-1, c.music.loopCount);
		assertNotNull(c.music.player);
		entry(2);
		int[] steps = {60, 90, 0, 30};
		for (int i = 0; i < steps.length; i++) {
			press(GameHarness.FIRE);
			final int step = steps[i];
			assertEquals(step, c.volume);
			assertEquals(step != 0, c.soundOn);
			// 0 closes the player; a step up from it opens the tune again
			waitUntil("the player at volume " + step, new GameHarness.Condition() {
				public boolean holds() {
					return (c.music.player.getState() == Player.CLOSED) == (step == 0);
				}
			});
		}
		assertEquals(2, c.music.currentTrack);
	}

	@Test
	public void job2HelpPagesAndBack() {
		title();
		entry(3);
		press(GameHarness.FIRE);
		assertEquals(4, sub());
		waitUntil("the help's pages", new GameHarness.Condition() {
			public boolean holds() {
				return s.pageCount > 1;
			}
		});
		press(GameHarness.RIGHT);
		assertEquals(1, s.currentPage);
		press(GameHarness.LEFT);
		assertEquals(0, s.currentPage);
		press(GameHarness.SOFT_RIGHT);
		assertEquals(0, sub());
		assertEquals(3, s.stateZ);
	}

	@Test
	public void job3AboutPagesAndBack() {
		title();
		entry(4);
		press(GameHarness.FIRE);
		assertEquals(5, sub());
		press(GameHarness.DOWN);
		assertEquals(1, s.currentPage);
		// nine lines, six to a page
		assertEquals(2, s.pageCount);
		press(GameHarness.SOFT_RIGHT);
		assertEquals(0, sub());
		assertEquals(4, s.stateZ);
		assertEquals(0, s.currentPage);
	}

	@Test
	public void job4ScoreMenuUploadAndPk() {
		title();
		entry(5);
		press(GameHarness.FIRE);
		assertEquals(8, sub());
		ScoreMenu m = s.battleScene;
		press(GameHarness.DOWN);
		assertEquals(1, ((Byte) GameHarness.field(m, "descriptions")).intValue());
		press(GameHarness.RIGHT);
		assertEquals(2, GameHarness.field(m, "currentPage"));
		while (BattleScene.screenId != -125)
			press(GameHarness.SOFT_LEFT);
		press('*');
		for (int k = '1'; k <= '9'; k++)
			press(k);
		press('0');
		press(GameHarness.LEFT);
		press('*');
		assertEquals("123456780", s.countText);
		press(GameHarness.SOFT_RIGHT);
		assertEquals(-127, BattleScene.screenId);
		press(GameHarness.UP);
		while (BattleScene.screenId != -125)
			press(GameHarness.SOFT_LEFT);
		press(GameHarness.SOFT_LEFT);
		assertEquals(1, m.sendState);
		press(GameHarness.SOFT_LEFT);
		// the emulator has no sms protocol: the upload fails and says so
		waitUntil("the upload's result", new GameHarness.Condition() {
			public boolean holds() {
				return s.battleScene.sendState == 3;
			}
		});
		press(GameHarness.SOFT_LEFT);
		assertEquals(8, sub());
		press(GameHarness.SOFT_RIGHT);
		assertEquals(0, sub());
		press(GameHarness.FIRE);
		press(GameHarness.DOWN);
		press(GameHarness.DOWN);
		for (int i = 0; i < 10 && !c.exitRequested; i++)
			press(GameHarness.SOFT_LEFT);
		waitPage("/g/pk");
	}

	@Test
	public void job5QqGameCentre() {
		title();
		entry(6);
		press(GameHarness.FIRE);
		assertEquals(9, sub());
		press(GameHarness.SOFT_RIGHT);
		assertEquals(0, sub());
		press(GameHarness.FIRE);
		press(GameHarness.SOFT_LEFT);
		waitPage("/g/center");
	}

	@Test
	public void job6ExitAsksThenQuits() {
		title();
		entry(7);
		press(GameHarness.FIRE);
		assertEquals(101, c.screenState);
		press(GameHarness.SOFT_RIGHT);
		assertEquals(40, c.screenState);
		press(GameHarness.FIRE);
		press(GameHarness.SOFT_LEFT);
		waitUntil("the game to end", new GameHarness.Condition() {
			public boolean holds() {
				return c.exitRequested;
			}
		});
	}

	@Test
	public void job7RecommendationsTurnChooseAndDownload() {
		title();
		press(GameHarness.SOFT_RIGHT);
		assertEquals(10, sub());
		waitUntil("the next page by itself", new GameHarness.Condition() {
			public boolean holds() {
				return GameHarness.field(c, "pageIndex").equals(Integer.valueOf(1));
			}
		});
		int[] keys = {'3', '2', '1', GameHarness.LEFT, GameHarness.RIGHT};
		int[] pageIndex = {2, 1, 0, 2, 0};
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
			assertEquals(Integer.valueOf(pageIndex[i]), GameHarness.field(c, "pageIndex"));
		}
		press(GameHarness.SOFT_RIGHT);
		assertEquals(0, sub());
		press(GameHarness.SOFT_RIGHT);
		press('2');
		press('5');
		// Term is 0 in the JAD
		waitPage("resId=RES_ID_2&chargeMethod=S&feeType=F&brand=Motorola&series=0");
	}

	@Test
	public void job8PauseOnTheTitleAndInABattle() {
		title();
		c.hideNotify();
		assertEquals(103, c.screenState);
		c.showNotify();
		press('0');
		assertEquals(40, c.screenState);
		entry(1);
		press(GameHarness.FIRE);
		press(GameHarness.FIRE);
		waitUntil("the world", new GameHarness.Condition() {
			public boolean holds() {
				return c.screenState == 30 && BattleScene.screenId == -20;
			}
		});
		s.catchPet(0, 5, -1, -1);
		s.setBattleType(4);
		s.startEncounter();
		waitUntil("the battle's commands", new GameHarness.Condition() {
			public boolean holds() {
				return BattleScene.screenId == -31;
			}
		});
		c.hideNotify();
		assertEquals(Player.CLOSED, c.music.player.getState());
		c.showNotify();
		assertEquals(98, BattleScene.screenId);
		press('0');
		assertEquals(-31, BattleScene.screenId);
		assertEquals(2, c.music.currentTrack);
		assertFalse(c.music.player.getState() == Player.CLOSED);
	}
}
