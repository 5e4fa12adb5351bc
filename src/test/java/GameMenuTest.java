import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** The in-game menu (screen 97) and the screens it opens, one test per job, run from the world of a new game. */
public class GameMenuTest extends MenuSteps {
	@Before
	public void inTheWorld() {
		s = world();
	}

	@Test
	public void theMenuMovesOverItsEntriesAndPagesAndBackLeavesIt() {
		menu();
		assertEquals(5, s.items.length);
		keys(DOWN, DOWN);
		assertEquals(2, s.stateA);
		keys(UP, UP, UP);                       // wraps from the first entry to 返回游戏
		assertEquals("返回游戏", s.items[s.stateA]);
		keys(RIGHT);
		assertEquals(1, s.stateZ);
		assertEquals("读取进度", s.items[s.stateA]);
		keys(LEFT);
		assertEquals("保存游戏", s.items[s.stateA]);
		keys(BACK);
		waitScreen(-20);
	}

	@Test
	public void saveThenReloadBringsBackPartyItemsMoneyAndPlace() {
		party(pet(10, 5, 0));
		bag(0, 3);
		s.gold = 70000;
		s.medals = 7;
		place(6, 6);
		menu();
		keys(FIRE, FIRE);                       // 保存游戏, confirmed
		waitScreen(-20);
		party(pet(0, 5, 0), pet(1, 5, 0));
		bag();
		s.gold = 1;
		s.medals = 0;
		place(2, 7);
		menu();
		keys(RIGHT, FIRE, FIRE);                // page 1: 读取进度, confirmed
		waitScreen(-20);
		assertEquals(1, s.activeCount);
		assertEquals(10, s.party[0].stats[0]);
		assertEquals(3, count(0));
		assertEquals(70000, s.gold);
		assertEquals(7, s.medals);
		assertEquals(6, num(s.bag, "px"));
		assertEquals(6, num(s.bag, "py"));
	}

	@Test
	public void petsPagesReorderReleaseEvolveAndLearn() {
		party(pet(10, 5, 0), pet(0, 5, 1));
		stored(pet(5, 5, 0));
		bag(18, 2, 35, 1);
		menu();
		keys(DOWN, FIRE);                       // 查看宠物
		waitScreen(35);
		assertEquals(2, s.hitCount);
		assertEquals("" + s.party[0].stats[4], ((Object[]) get(s, "descriptions2"))[0].toString());
		keys(FIRE);
		pick("天赋");
		assertEquals(1, s.stateY);
		int x = s.scrollX;
		GameHarness.sleep(300);
		assertTrue("the talent's description scrolls", s.scrollX != x);
		keys(RIGHT);                            // the skill page
		assertEquals(0, s.selectedItem);
		keys(BACK, DOWN, FIRE);
		pick("参战");                            // the second pet goes first
		assertEquals(0, s.party[0].stats[0]);
		keys(FIRE);
		pick("放生");
		assertEquals(2, s.activeCount);         // asks first
		keys(FIRE);
		assertEquals(1, s.activeCount);
		quiet();
		keys(FIRE);
		pick("进化");
		keys(FIRE);                             // 确定进化: two 铁矿石 for 铁甲鼠
		GameHarness.waitFor("the evolution", new GameHarness.Condition() {
			public boolean holds() {
				return s.stateY == 0 && s.captureCount == 0;
			}
		});
		assertEquals(1, s.party[0].stats[0]);
		assertEquals(0, count(18));
		keys(BACK);
		waitScreen(97);
		keys(DOWN, FIRE, LEFT, FIRE);           // 人物背包, the scroll tab
		pick("学习");
		keys(FIRE);                             // onto the first pet
		waitScreen(25);
		assertEquals(32, s.party[0].stats[16]);
		assertEquals(0, count(35));
		quiet();
		keys(BACK, BACK);
		waitScreen(-20);
	}

	@Test
	public void itemsShowTheirCategoriesAndHealAPet() {
		party(pet(10, 5, 0));
		s.party[0].shortStats[0] = 5;
		bag(0, 2, 20, 1, 35, 1);
		menu();
		keys(DOWN, DOWN, FIRE);                 // 人物背包
		waitScreen(25);
		assertEquals(3, s.items.length);
		assertEquals("[1, 1, 1]", java.util.Arrays.toString((byte[]) get(s, "itemCounts")));
		keys(FIRE);
		pick("使用");                            // 小药水: 30 and 20 % of the maximum
		keys(FIRE);
		waitScreen(25);
		assertEquals(5 + 30 + s.party[0].shortStats[2] / 5, s.party[0].shortStats[0]);
		assertEquals(1, count(0));
		keys(RIGHT, FIRE);                      // an ore: only 返回
		assertEquals(1, s.actionNames.length);
		keys(FIRE, RIGHT, FIRE);                // a scroll: 学习 or 返回
		assertEquals("学习", s.actionNames[0].toString());
		keys(BACK, BACK);
		waitScreen(97);
		assertEquals(2, s.stateA);
		keys(BACK);
		waitScreen(-20);
	}

	@Test
	public void theBookShowsTabsMarksAndACaughtPetsPage() {
		byte[] seen = s.catchCounts;
		new Pet(s, 13, 5, -1);                  // seen in a battle
		s.catchPet(10, 5, -1, -1);              // caught
		quiet();
		menu();
		keys(UP, UP, FIRE);                     // 宠物图鉴
		waitScreen(68);
		keys(RIGHT, RIGHT);                     // tab 3 holds species 10..14
		assertEquals(10, num(s, "pageOffset"));
		assertEquals(2, seen[10]);
		assertEquals(1, seen[13]);
		set(s, "iconImages", new javax.microedition.lcdui.Image[2]);
		keys(FIRE);                             // 火狐's page and picture
		waitScreen(67);
		assertNotNull(((Object[]) get(s, "iconImages"))[1]);
		keys(BACK, DOWN, DOWN, DOWN, DOWN, FIRE);   // species 14 was never seen: no page
		assertEquals(68, BattleScene.screenId);
		keys(BACK);
		waitScreen(97);
		assertEquals(3, s.stateA);
		keys(BACK);
		waitScreen(-20);
	}

	@Test
	public void storageTakesAndGivesBackPetsAndGrowsWithTheCatch() {
		party(pet(10, 5, 0), pet(0, 5, 0));
		stored();
		place(9, 3);
		keys(UP, FIRE);                         // the storage keeper (9,2)
		waitScreen(65);
		pick("存放");
		keys(DOWN, FIRE);
		pick("存放");
		assertEquals(1, s.activeCount);
		assertEquals(1, num(s, "storedCount"));
		keys(BACK);
		waitScreen(65);
		pick("取出");
		keys(FIRE);
		pick("取出");
		assertEquals(2, s.activeCount);
		assertEquals(0, num(s, "storedCount"));
		keys(BACK, BACK);
		waitScreen(-20);
		s.catchCounts[26] = 3;
		s.catchPet(24, 5, -1, -1);              // a fourth kind, then back in the world
		quiet();
		menu();
		keys(BACK);
		waitScreen(-20);
		assertEquals(2, GameHarness.canvas().tableData[3]);
		assertEquals(4, s.maxPartySize);
		assertEquals(10, s.pageSize);
	}

	@Test
	public void shopsBuyWithGoldAndMedalsAndSell() {
		bag();
		s.gold = 30;
		place(6, 6);
		keys(UP, FIRE);                         // the merchant (6,5)
		waitScreen(18);
		keys(FIRE, FIRE, FIRE);                 // one 小药水 for 20
		assertEquals(10, s.gold);
		assertEquals(1, count(0));
		keys(FIRE, FIRE, FIRE);
		assertEquals("金钱不足！", message());
		assertEquals(10, s.gold);
		quiet();
		keys(BACK, RIGHT, UP, FIRE);            // the badge merchant (7,5)
		waitScreen(18);
		s.medals = 10;
		keys(FIRE, FIRE, FIRE);                 // one 大师球 for 8 medals
		assertEquals(2, s.medals);
		assertEquals(1, count(11));
		keys(BACK, RIGHT, UP, FIRE);            // the sell counter (8,5)
		waitScreen(18);
		keys(FIRE, FIRE, FIRE);                 // the 小药水 for a fifth of 20
		assertEquals(14, s.gold);
		assertEquals(0, count(0));
		keys(BACK);
		waitScreen(-20);
	}

	@Test
	public void pageOneStepsTheVolumeShowsHelpAndGoesToTheTitle() {
		PetGameCanvas c = GameHarness.canvas();
		menu();
		keys(RIGHT, DOWN, FIRE);                // 音量
		assertEquals(30, c.volume);
		keys(FIRE, FIRE, FIRE);                 // 60, 90, off
		assertEquals(0, c.volume);
		keys(DOWN, FIRE);                       // 游戏帮助
		assertEquals(4, num(c, "subState"));
		assertEquals(1, num(c, "helpIndex"));
		keys(BACK);
		waitScreen(97);
		assertEquals("游戏帮助", s.items[s.stateA]);
		keys(DOWN, FIRE);                       // 回主菜单, asks first
		assertEquals(30, c.screenState);
		keys(FIRE);
		assertEquals(40, c.screenState);
	}
}

/** Steps and set-ups shared by GameMenuTest and GameMenuRulesTest. */
abstract class MenuSteps {
	static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
			FIRE = GameHarness.FIRE, MENU = GameHarness.SOFT_LEFT, BACK = GameHarness.SOFT_RIGHT;
	static boolean started;
	BattleScene s;

	/** The world of a new game (started once per JVM, or again from the title), no wild battles. */
	static BattleScene world() {
		final PetGameCanvas c = GameHarness.canvas();
		if (!started) {
			GameHarness.newGame();
			started = true;
		} else if (c.screenState == 40) {
			keys(RIGHT, FIRE, FIRE);
		} else if (BattleScene.screenId != -20) {
			BattleScene.screenId = -10;         // after a failed test: back to the world
		}
		waitScreen(-20);
		BattleScene s = GameHarness.scene();
		s.noEncounter = 1;
		quiet();
		return s;
	}

	static void keys(int... ks) {
		for (int k : ks)
			GameHarness.press(k);
	}

	static void waitScreen(final int id) {
		GameHarness.waitFor("screen " + id, new GameHarness.Condition() {
			public boolean holds() {
				return GameHarness.canvas().screenState == 30 && BattleScene.screenId == id;
			}
		});
	}

	/** Waits until no message box is up (keys are swallowed while one is). */
	static void quiet() {
		GameHarness.waitFor("the message box to close", new GameHarness.Condition() {
			public boolean holds() {
				return GameHarness.scene().captureCount == 0;
			}
		});
	}

	static Object get(Object o, String name) {
		return GameHarness.field(o, name);
	}

	static int num(Object o, String name) {
		return ((Number) get(o, name)).intValue();
	}

	static void set(Object o, String name, Object v) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				f.set(o, v);
				return;
			} catch (Exception e) {
				// look in the superclass
			}
		throw new IllegalArgumentException(name);
	}

	static Object call(Object o, String name, Object... args) throws Exception {
		for (Method m : o.getClass().getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		throw new NoSuchMethodException(name);
	}

	/** The text of the message box. */
	static String message() {
		StringBuilder b = new StringBuilder();
		for (StringBuffer l : GameHarness.scene().messageLines)
			b.append(l);
		return b.toString();
	}

	/** Moves the cursor of the open option list onto label, then presses fire. */
	static void pick(String label) {
		BattleScene s = GameHarness.scene();
		for (int i = 0; i < 6; i++) {
			Object[] list = BattleScene.screenId == 97 ? s.items : BattleScene.screenId == 25 ? s.actionNames : s.buttonTexts;
			if (list[BattleScene.screenId == 97 ? s.stateA : s.selectedItem].toString().equals(label)) {
				GameHarness.press(FIRE);
				return;
			}
			GameHarness.press(DOWN);
		}
		throw new AssertionError("no entry " + label);
	}

	static void menu() {
		GameHarness.press(MENU);
		waitScreen(97);
	}

	/** A pet of the species at the level, able to evolve evolutions times. */
	static Pet pet(int species, int level, int evolutions) {
		Pet p = new Pet(GameHarness.scene(), species, level, -1);
		p.stats[8] = (byte) evolutions;
		return p;
	}

	static void party(Pet... pets) {
		BattleScene s = GameHarness.scene();
		for (int i = 0; i < pets.length; i++)
			s.party[i] = pets[i];
		s.activeCount = (byte) pets.length;
	}

	static void stored(Pet... pets) {
		BattleScene s = GameHarness.scene();
		for (int i = 0; i < pets.length; i++)
			((Pet[]) get(s, "storedPets"))[i] = pets[i];
		set(s, "storedCount", (byte) pets.length);
	}

	/** Empties the bag and puts count of each given item id in, in this order. */
	static void bag(int... idAndCount) {
		BattleScene s = GameHarness.scene();
		set(s, "itemCounts", new byte[3]);
		for (int i = 0; i < 3; i++)
			s.scratchA[i] = s.scratchB[i] = 0;
		for (int i = 0; i < idAndCount.length; i += 2)
			s.addItemCount(idAndCount[i], idAndCount[i + 1]);
	}

	static int count(int item) {
		return GameHarness.scene().findItemSlot(-2, item, true);
	}

	/** Puts the player on tile (x, y) of map 0 facing down. */
	static void place(int x, int y) {
		BattleScene s = GameHarness.scene();
		s.bag.warpTo(0, 0);
		set(s.bag, "px", x);
		set(s.bag, "py", y);
		set(s.bag, "facing", 1);
	}
}
