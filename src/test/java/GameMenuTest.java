import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The in-game menu (screen 97) and the screens it opens, one test per job, run from the world of a new game. */
public class GameMenuTest extends MenuSteps {
	@Test
	public void theMenuMovesOverItsEntriesAndPagesAndBackLeavesIt() {
		menu();
		assertEquals(5, s.items.length);
		press(DOWN, DOWN);
		assertEquals(2, s.stateA);
		press(UP, UP, UP);                      // wraps from the first entry to 返回游戏
		assertEquals("返回游戏", s.items[s.stateA]);
		press(RIGHT);
		assertEquals(1, s.stateZ);
		assertEquals("读取进度", s.items[s.stateA]);
		press(LEFT);
		assertEquals("保存游戏", s.items[s.stateA]);
		press(BACK);
		waitForScreen(-20);
	}

	@Test
	public void saveThenReloadBringsBackPartyItemsMoneyAndPlace() {
		party(pet(10, 5, 0));
		bag(0, 3);
		s.gold = 70000;
		s.medals = 7;
		place(6, 6);
		menu();
		press(FIRE, FIRE);                      // 保存游戏, confirmed
		waitForScreen(-20);
		party(pet(0, 5, 0), pet(1, 5, 0));
		bag();
		s.gold = 1;
		s.medals = 0;
		place(2, 7);
		menu();
		press(RIGHT, FIRE, FIRE);               // page 1: 读取进度, confirmed
		waitForScreen(-20);
		assertEquals(1, s.activeCount);
		assertEquals(10, s.party[0].stats[0]);
		assertEquals(3, itemCount(0));
		assertEquals(70000, s.gold);
		assertEquals(7, s.medals);
		assertEquals(6, intField(s.bag, "px"));
		assertEquals(6, intField(s.bag, "py"));
	}

	@Test
	public void petsPagesReorderReleaseEvolveAndLearn() {
		party(pet(10, 5, 0), pet(0, 5, 1));
		stored(pet(5, 5, 0));
		bag(18, 2, 35, 1);
		menu();
		press(DOWN, FIRE);                      // 查看宠物
		waitForScreen(35);
		assertEquals(2, s.hitCount);
		assertEquals("" + s.party[0].stats[4], ((Object[]) field(s, "statValues"))[0].toString());
		press(FIRE);
		pick("天赋");
		assertEquals(1, s.stateY);
		int x = s.scrollX;
		sleep(300);
		assertTrue("the talent's description scrolls", s.scrollX != x);
		press(RIGHT);                           // the skill page
		assertEquals(0, s.selectedItem);
		press(BACK, DOWN, FIRE);
		pick("参战");                            // the second pet goes first
		assertEquals(0, s.party[0].stats[0]);
		press(FIRE);
		pick("放生");
		assertEquals(2, s.activeCount);         // asks first
		press(FIRE);
		assertEquals(1, s.activeCount);
		waitForNoMessage();
		press(FIRE);
		pick("进化");
		press(FIRE);                            // 确定进化: two 铁矿石 for 铁甲鼠
		waitFor("the evolution", new Condition() {
			public boolean holds() {
				return s.stateY == 0 && s.captureCount == 0;
			}
		});
		assertEquals(1, s.party[0].stats[0]);
		assertEquals(0, itemCount(18));
		press(BACK);
		waitForScreen(97);
		press(DOWN, FIRE, LEFT, FIRE);          // 人物背包, the scroll tab
		pick("学习");
		press(FIRE);                            // onto the first pet
		waitForScreen(25);
		assertEquals(32, s.party[0].stats[16]);
		assertEquals(0, itemCount(35));
		waitForNoMessage();
		press(BACK, BACK);
		waitForScreen(-20);
	}

	@Test
	public void itemsShowTheirCategoriesAndHealAPet() {
		party(pet(10, 5, 0));
		s.party[0].shortStats[0] = 5;
		bag(0, 2, 20, 1, 35, 1);
		menu();
		press(DOWN, DOWN, FIRE);                // 人物背包
		waitForScreen(25);
		assertEquals(3, s.items.length);
		assertEquals("[1, 1, 1]", java.util.Arrays.toString((byte[]) field(s, "itemCounts")));
		press(FIRE);
		pick("使用");                            // 小药水: 30 and 20 % of the maximum
		press(FIRE);
		waitForScreen(25);
		assertEquals(5 + 30 + s.party[0].shortStats[2] / 5, s.party[0].shortStats[0]);
		assertEquals(1, itemCount(0));
		press(RIGHT, FIRE);                     // an ore: only 返回
		assertEquals(1, s.actionNames.length);
		press(FIRE, RIGHT, FIRE);               // a scroll: 学习 or 返回
		assertEquals("学习", s.actionNames[0].toString());
		press(BACK, BACK);
		waitForScreen(97);
		assertEquals(2, s.stateA);
		press(BACK);
		waitForScreen(-20);
	}

	@Test
	public void theBookShowsTabsMarksAndACaughtPetsPage() {
		byte[] seen = s.catchCounts;
		new Pet(s, 13, 5, -1);                  // seen in a battle
		catchPet(10, 5);                        // caught
		menu();
		press(UP, UP, FIRE);                    // 宠物图鉴
		waitForScreen(68);
		press(RIGHT, RIGHT);                    // tab 3 holds species 10..14
		assertEquals(10, intField(s, "pageOffset"));
		assertEquals(2, seen[10]);
		assertEquals(1, seen[13]);
		setField(s, "iconImages", new javax.microedition.lcdui.Image[2]);
		press(FIRE);                            // 火狐's page and picture
		waitForScreen(67);
		assertNotNull(((Object[]) field(s, "iconImages"))[1]);
		press(BACK, DOWN, DOWN, DOWN, DOWN, FIRE);  // species 14 was never seen: no page
		assertEquals(68, BattleScene.screenId);
		press(BACK);
		waitForScreen(97);
		assertEquals(3, s.stateA);
		press(BACK);
		waitForScreen(-20);
	}

	@Test
	public void storageTakesAndGivesBackPetsAndGrowsWithTheCatch() {
		party(pet(10, 5, 0), pet(0, 5, 0));
		stored();
		place(9, 3);
		press(UP, FIRE);                        // the storage keeper (9,2)
		waitForScreen(65);
		pick("存放");
		press(DOWN, FIRE);
		pick("存放");
		assertEquals(1, s.activeCount);
		assertEquals(1, intField(s, "storedCount"));
		press(BACK);
		waitForScreen(65);
		pick("取出");
		press(FIRE);
		pick("取出");
		assertEquals(2, s.activeCount);
		assertEquals(0, intField(s, "storedCount"));
		press(BACK, BACK);
		waitForScreen(-20);
		s.catchCounts[26] = 3;
		catchPet(24, 5);                        // a fourth kind, then back in the world
		menu();
		press(BACK);
		waitForScreen(-20);
		assertEquals(2, canvas().tableData[3]);
		assertEquals(4, s.maxPartySize);
		assertEquals(10, s.pageSize);
	}

	@Test
	public void shopsBuyWithGoldAndMedalsAndSell() {
		bag();
		s.gold = 30;
		place(6, 6);
		press(UP, FIRE);                        // the merchant (6,5)
		waitForScreen(18);
		press(FIRE, FIRE, FIRE);                // one 小药水 for 20
		assertEquals(10, s.gold);
		assertEquals(1, itemCount(0));
		press(FIRE, FIRE, FIRE);
		assertEquals("金钱不足！", message());
		assertEquals(10, s.gold);
		waitForNoMessage();
		press(BACK, RIGHT, UP, FIRE);           // the badge merchant (7,5)
		waitForScreen(18);
		s.medals = 10;
		press(FIRE, FIRE, FIRE);                // one 大师球 for 8 medals
		assertEquals(2, s.medals);
		assertEquals(1, itemCount(11));
		press(BACK, RIGHT, UP, FIRE);           // the sell counter (8,5)
		waitForScreen(18);
		press(FIRE, FIRE, FIRE);                // the 小药水 for a fifth of 20
		assertEquals(14, s.gold);
		assertEquals(0, itemCount(0));
		press(BACK);
		waitForScreen(-20);
	}

	@Test
	public void pageOneStepsTheVolumeShowsHelpAndGoesToTheTitle() {
		PetGameCanvas c = canvas();
		menu();
		press(RIGHT, DOWN, FIRE);               // 音量
		assertEquals(30, c.volume);
		press(FIRE, FIRE, FIRE);                // 60, 90, off
		assertEquals(0, c.volume);
		press(DOWN, FIRE);                      // 游戏帮助
		assertEquals(4, subState());
		assertEquals(1, intField(c, "helpIndex"));
		press(BACK);
		waitForScreen(97);
		assertEquals("游戏帮助", s.items[s.stateA]);
		press(DOWN, FIRE);                      // 回主菜单, asks first
		assertEquals(30, c.screenState);
		press(FIRE);
		assertEquals(40, c.screenState);
	}
}

/** Steps and set-ups shared by GameMenuTest and GameMenuRulesTest, each test run from the world of a new game. */
abstract class MenuSteps extends GameHarness {
	BattleScene s;

	@Before
	public void inTheWorld() {
		s = worldOfANewGame();
	}

	/** Moves the cursor of the open option list onto label, then presses fire. */
	static void pick(String label) {
		BattleScene s = scene();
		for (int i = 0; i < 6; i++) {
			Object[] list = BattleScene.screenId == 97 ? s.items : BattleScene.screenId == 25 ? s.actionNames : s.buttonTexts;
			if (list[BattleScene.screenId == 97 ? s.stateA : s.selectedItem].toString().equals(label)) {
				press(FIRE);
				return;
			}
			press(DOWN);
		}
		throw new AssertionError("no entry " + label);
	}

	/** Opens the in-game menu (screen 97). */
	static void menu() {
		press(SOFT_LEFT);
		waitForScreen(97);
	}

	/** A pet of the species at the level, able to evolve evolutions times. */
	static Pet pet(int species, int level, int evolutions) {
		Pet p = new Pet(scene(), species, level, -1);
		p.stats[8] = (byte) evolutions;
		return p;
	}

	static void party(Pet... pets) {
		BattleScene s = scene();
		for (int i = 0; i < pets.length; i++)
			s.party[i] = pets[i];
		s.activeCount = (byte) pets.length;
	}

	static void stored(Pet... pets) {
		BattleScene s = scene();
		for (int i = 0; i < pets.length; i++)
			((Pet[]) field(s, "storedPets"))[i] = pets[i];
		setField(s, "storedCount", (byte) pets.length);
	}

	/** Empties the bag and puts count of each given item id in, in this order. */
	static void bag(int... idAndCount) {
		BattleScene s = scene();
		setField(s, "itemCounts", new byte[3]);
		for (int i = 0; i < 3; i++)
			s.scratchA[i] = s.scratchB[i] = 0;
		for (int i = 0; i < idAndCount.length; i += 2)
			s.addItemCount(idAndCount[i], idAndCount[i + 1]);
	}
}
