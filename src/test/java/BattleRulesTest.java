import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules the battle's jobs rest on, each in a wild battle on 青木林 (plant field) against a
 * level-1 嫩芽兔 (plant), met with every roll at 0; the party leads with a 火狐 (beast).
 */
public class BattleRulesTest extends BattleSteps {
	/** The rule tests' battle: every roll at 0 while the encounter is made. */
	static BattleScene battle() {
		return battle(0);
	}

	/** Attack with the skill at row of the skill list (sorted highest id first). */
	static void attack(int row) {
		command(0);
		while (s.selected != row)
			key(DOWN);
		key(FIRE);
		menu();
	}

	static void hp(Pet p, int hp) {
		p.shortStats[2] = p.shortStats[0] = (short) hp;
	}

	/** The damage formula of a landed hit with power, the side's modifier mod (percent) and no talents. */
	static int damage(Pet a, Pet t, int power, int mod) {
		int d = a.stats[4] * power * (1000 - t.stats[5] * 5) / 10000 - t.stats[5] / 10 - a.stats[2] / (power * 2);
		d += 6 - (a.stats[2] - 1) / 10;
		int gap = Math.max(-10, a.stats[2] - t.stats[2]);
		d = d * ((gap > 4 ? 5 : gap) * 4 + 100) / 100;
		return Math.max(1, d * (mod + 100) / 100);
	}

	@Test
	public void damageFollowsItsFormulaWithTheElementAffinity() throws Exception {
		battle();
		Pet fox = pet(), rabbit = enemy();
		byte[][] mods = (byte[][]) field(s, "actionTable");
		assertEquals("the beast beats plants (+30) off its own field (-20)", 10, mods[1][1]);
		assertEquals("the plant is beaten by the beast (-30) on its own field", -30, mods[0][1]);
		hp(fox, 300);
		hp(rabbit, 300);
		rolls(0);
		attack(0);   // 撞击, power 8, for both
		assertEquals(damage(fox, rabbit, 8, 10), 300 - rabbit.shortStats[0]);
		assertEquals(damage(rabbit, fox, 8, -30), 300 - fox.shortStats[0]);
		leave();
	}

	@Test
	public void statusLastsItsTurnsCountedOnTheSufferersActions() throws Exception {
		battle();
		Pet fox = pet(), rabbit = enemy();
		fox.stats[11] = 11;   // 裂爪: 25 % 撕裂 (tear, 3 turns, a tenth of HP on each own action)
		fox.stats[3] = 100;   // the fox acts first
		hp(rabbit, 300);
		rolls(0);
		attack(1);
		assertEquals(2, rabbit.state);
		assertEquals("one turn gone with the rabbit's action", 2, rabbit.alive);
		int left = 300 - damage(fox, rabbit, 10, 10);
		assertEquals(left - left / 10, rabbit.shortStats[0]);
		attack(1);
		assertEquals(1, rabbit.alive);
		attack(1);
		assertEquals("cleared", 7, rabbit.state);
		leave();
	}

	@Test
	public void corrosionHurtsItsSuffererByTheSkillThatCausedIt() throws Exception {
		battle();
		Pet fox = pet(), rabbit = enemy();
		byte[][] skills = (byte[][]) field(s, "skillTable2");
		byte tear = skills[11][3];
		skills[11][3] = 5;    // 裂爪 corrodes (腐蚀) for this test: (11 + 1)² + 4 on each of the sufferer's actions
		fox.stats[11] = 11;
		fox.stats[3] = 100;
		hp(rabbit, 300);
		rolls(0);
		try {
			attack(1);
		} finally {
			skills[11][3] = tear;
		}
		assertEquals(5, rabbit.state);
		assertEquals(300 - damage(fox, rabbit, 10, 10) - 148, rabbit.shortStats[0]);
		leave();
	}

	@Test
	public void captureChanceFollowsItsFormula() throws Exception {
		// ball 9 (+30) on a level-1 rabbit at full HP with no evolution left (factor 9/10):
		// (50 + 30 - 1 + 60 / 1 - 100) * 9 / 10 = 35
		int[] roll = {35, 34};
		for (int i = 0; i < roll.length; i++) {
			battle();
			assertEquals(0, enemy().stats[8]);
			s.addItemCount(9, 1);
			int pets = s.activeCount;
			rolls(roll[i]);
			command(1);
			pick(9);
			key(FIRE);
			key(FIRE);
			world();
			assertEquals(roll[i] < 35 ? pets + 1 : pets, s.activeCount);
		}
	}

	@Test
	public void escapeChanceFollowsTheLevelsAndIsBlockedByCharm() throws Exception {
		battle();
		int chance = pet().stats[2] - enemy().stats[2] + 60;
		rolls(chance);
		command(4);
		assertEquals("逃跑失败！", message());
		menu();
		pet().state = 3;   // 魅惑
		pet().alive = 2;
		rolls(0);
		command(4);
		assertEquals("被怪物的电眼魅惑了，无法逃跑！", message());
		Pet fox = pet();
		fox.stats[16] = 41;   // 遁术: always escapes
		rolls(99);
		command(4);
		waitForScreen(-20);
		fox.stats[16] = -1;
	}

	@Test
	public void experienceGoesToThePetsThatFoughtAndCarriesOverALevel() throws Exception {
		secondPetInTheParty();
		battle();
		Pet fox = pet(), other = s.party[1];
		int level = fox.stats[2], cap = 210 * level / 10 - 2;
		// (4 * 1 + 100) for one level-1 enemy and one fighter, times (9 - 2 * level gap (0..4)) / 10
		int gain = 104 * (9 - 2 * Math.min(Math.max(level - 1, 0), 4)) / 10;
		fox.shortStats[4] = (short) (cap - 3);
		other.shortStats[4] = 0;
		enemy().shortStats[0] = 1;
		rolls(0);
		command(0);
		key(FIRE);
		world();
		assertEquals(level + 1, fox.stats[2]);
		assertEquals(gain - 3, fox.shortStats[4]);
		assertEquals(0, other.shortStats[4]);
		assertEquals(fox.shortStats[2], fox.shortStats[0]);
	}

	@Test
	public void enemyHealsBelowHalfAndPushesOutAPetItBeats() throws Exception {
		secondPetInTheParty();
		battle();
		battleType(2);   // special skills are tried outside wild battles
		Pet fox = pet(), rabbit = enemy();
		fox.stats[3] = 100;
		rabbit.stats[16] = 26;   // 回春: +30 HP below half HP, 30 % of the time
		rabbit.shortStats[2] = 200;
		rabbit.shortStats[0] = 90;
		rolls(0);
		attack(0);
		assertEquals(90 - damage(fox, rabbit, 8, 10) + 30, rabbit.shortStats[0]);
		rabbit.stats[16] = 30;   // 震退: pushes out a party pet that its element beats, 20 % of the time
		rabbit.stats[6] = 0;     // metal beats the beast
		attack(0);
		assertTrue("the fox was pushed out", pet().stats[0] != 10);
		battleType(4);
		leave();
	}
}
