/*
 * Runs the title menu's jobs in name order with sound on, sharing one canvas and scene in static
 * fields. title() builds them on the first call and registers a listener that records each
 * emulator message as a page request. It starts the game again when the previous job set
 * exitRequested. Jobs that open a page wait through waitPage for a matching request and then check
 * that the game asked to end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The title menu's jobs in order, sound on; the jobs that end the game start it again for the next. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitlePagesTest extends GameHarness {
	/**
	 * These fields are static so the state one job reaches carries into the next, in the name
	 * order fixed above.
	 */
	static PetGameCanvas c;
	static BattleScene s;
	/** The pages the game asked the phone to open (the emulator reports them as info messages). */
	static final Vector pages = new Vector();

	/** The title menu with sound on: starts the game, or starts it anew as the phone would once a job ended it. */
	static void title() {
		if (c == null) {
			c = canvas();
			// Registered only on the first call, so each message is recorded once.
			Message.addListener(new MessageListener() {
				public void showMessage(int level, String title, String text, Throwable t) {
					pages.addElement(text);
				}
			});
		} else if (c.exitRequested) {
			c = startAgain();
		} else {
			// The previous job left the game running on the title, so the title is not reached
			// again.
			return;
		}
		s = titleMenu(true);
	}

	static void waitPage(final String part) {
		waitFor("a page request with " + part, new Condition() {
			public boolean holds() {
				// Only the latest request is compared, so an earlier matching page cannot satisfy
				// a later wait.
				return pages.size() > 0 && ((String) pages.lastElement()).indexOf(part) >= 0;
			}
		});
		assertTrue(c.exitRequested);
	}

	@Test
	public void job1MusicPlaysTheTitleTuneAndVolumeSteps() {
		title();
		waitFor("the run loop to start the tune", new Condition() {
			public boolean holds() {
				// trackId -1 shows the run loop has taken the request. The title tune is track 2,
				// looping with -1.
				return c.music.trackId == -1;
			}
		});
		assertEquals(2, c.music.currentTrack);
		assertEquals(-1, c.music.loopCount);
		assertNotNull(c.music.player);
		titleEntry(2);
		// Each fire steps the volume by 30, wrapping from 90 to 0 and from 0 back to 30; soundOn
		// is false only at 0.
		int[] steps = {60, 90, 0, 30};
		for (int i = 0; i < steps.length; i++) {
			press(FIRE);
			final int step = steps[i];
			assertEquals(step, c.volume);
			assertEquals(step != 0, c.soundOn);
			// 0 closes the player; a step up from it opens the tune again
			waitFor("the player at volume " + step, new Condition() {
				public boolean holds() {
					return (c.music.player.getState() == Player.CLOSED) == (step == 0);
				}
			});
		}
		assertEquals(2, c.music.currentTrack);
		MusicPlayer m = new MusicPlayer(c);
		m.playTrack(2, -1, true);
		m.release();                // stopped before a frame served the request
		m.playTrack(2, -1, false);  // the same tune again without a restart opens it anew
		assertTrue(m.player.getState() != Player.CLOSED);
		m.release();
	}

	@Test
	public void job2HelpPagesAndBack() {
		title();
		titleEntry(3);
		press(FIRE);
		assertEquals(4, subState());
		// The help's page count is polled because it is not yet set when the key press returns.
		waitFor("the help's pages", new Condition() {
			public boolean holds() {
				return s.pageCount > 1;
			}
		});
		press(RIGHT);
		assertEquals(1, s.currentPage);
		press(LEFT);
		assertEquals(0, s.currentPage);
		// Back on the title, the cursor stays on entry 3.
		press(SOFT_RIGHT);
		assertEquals(0, subState());
		assertEquals(3, s.stateZ);
	}

	@Test
	public void job3AboutPagesAndBack() {
		title();
		titleEntry(4);
		press(FIRE);
		assertEquals(5, subState());
		press(DOWN);
		assertEquals(1, s.currentPage);
		// nine lines, six to a page
		assertEquals(2, s.pageCount);
		// Leaving the about pages also resets currentPage to 0.
		press(SOFT_RIGHT);
		assertEquals(0, subState());
		assertEquals(4, s.stateZ);
		assertEquals(0, s.currentPage);
	}

	@Test
	public void job4ScoreMenuUploadAndPk() {
		title();
		titleEntry(5);
		press(FIRE);
		assertEquals(8, subState());
		ScoreMenu m = s.scoreMenu;
		press(DOWN);
		assertEquals(1, ((Byte) field(m, "descriptions")).intValue());
		press(RIGHT);
		assertEquals(2, field(m, "currentPage"));
		while (BattleScene.screenId != -125)
			press(SOFT_LEFT);
		// The digits 1 to 9 and then 0 give 1234567890. LEFT puts the cursor before the 0, and *
		// deletes the 9, leaving 123456780.
		press('*');
		for (int k = '1'; k <= '9'; k++)
			press(k);
		press('0');
		press(LEFT);
		press('*');
		assertEquals("123456780", s.countText);
		press(SOFT_RIGHT);
		assertEquals(-127, BattleScene.screenId);
		press(UP);
		while (BattleScene.screenId != -125)
			press(SOFT_LEFT);
		// The first SOFT_LEFT shows sendState 1 and the second sends. The emulator's failure ends
		// in sendState 3.
		press(SOFT_LEFT);
		assertEquals(1, m.sendState);
		press(SOFT_LEFT);
		// the emulator has no sms protocol: the upload fails and says so
		waitFor("the upload's result", new Condition() {
			public boolean holds() {
				return s.scoreMenu.sendState == 3;
			}
		});
		press(SOFT_LEFT);
		assertEquals(8, subState());
		press(SOFT_RIGHT);
		assertEquals(0, subState());
		// FIRE reopens the score menu and two DOWNs move to the entry whose page is awaited.
		// SOFT_LEFT is then pressed, at most ten times, until the game asks to exit.
		press(FIRE);
		press(DOWN);
		press(DOWN);
		for (int i = 0; i < 10 && !c.exitRequested; i++)
			press(SOFT_LEFT);
		waitPage("/g/pk");
	}

	@Test
	public void job5QqGameCentre() {
		title();
		titleEntry(6);
		press(FIRE);
		assertEquals(9, subState());
		// SOFT_RIGHT returns to the title; reopening the entry and pressing SOFT_LEFT sends the
		// game-centre page request.
		press(SOFT_RIGHT);
		assertEquals(0, subState());
		press(FIRE);
		press(SOFT_LEFT);
		waitPage("/g/center");
	}

	@Test
	public void job6ExitAsksThenQuits() {
		title();
		titleEntry(7);
		press(FIRE);
		assertEquals(101, c.screenState);
		// screenState 101 asks first. SOFT_RIGHT declines back to 40, and a second ask confirmed
		// with SOFT_LEFT ends the game.
		press(SOFT_RIGHT);
		assertEquals(40, c.screenState);
		press(FIRE);
		press(SOFT_LEFT);
		waitFor("the game to end", new Condition() {
			public boolean holds() {
				return c.exitRequested;
			}
		});
	}

	@Test
	public void job7RecommendationsTurnChooseAndDownload() {
		title();
		press(SOFT_RIGHT);
		assertEquals(10, subState());
		// The recommendations turn to page 1 without any key being pressed.
		waitFor("the next page by itself", new Condition() {
			public boolean holds() {
				return field(c, "pageIndex").equals(Integer.valueOf(1));
			}
		});
		// A digit chooses a page directly, as the digit minus one. LEFT from page 0 wraps to 2,
		// and RIGHT from page 2 wraps to 0.
		int[] keys = {'3', '2', '1', LEFT, RIGHT};
		int[] pageIndex = {2, 1, 0, 2, 0};
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
			assertEquals(Integer.valueOf(pageIndex[i]), field(c, "pageIndex"));
		}
		press(SOFT_RIGHT);
		assertEquals(0, subState());
		// Reopened, the keys 2 and 5 lead to a download request carrying RES_ID_2 and the charging
		// fields.
		press(SOFT_RIGHT);
		press('2');
		press('5');
		// Term is 0 in the JAD
		waitPage("resId=RES_ID_2&chargeMethod=S&feeType=F&brand=Motorola&series=0");
	}

	@Test
	public void job8PauseOnTheTitleAndInABattle() {
		title();
		// Hiding on the title pauses into screenState 103, and the key 0 resumes to 40.
		c.hideNotify();
		assertEquals(103, c.screenState);
		c.showNotify();
		press('0');
		assertEquals(40, c.screenState);
		newGameFromTheTitle();
		// A caught pet and battle type 4 start an encounter. Hiding then closes the music player,
		// and showing puts up screen 98 until 0 returns to battle screen -31 with track 2 playing
		// again.
		s.catchPet(0, 5, -1, -1);
		s.setBattleType(4);
		s.startEncounter();
		waitForScreen(-31);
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
