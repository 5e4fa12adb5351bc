/**
 * Holds one creature's data as a byte array `stats` and a short array `shortStats`, filled from
 * the species' base row `battlescene.animFrames2[species]` and scaled by the level in `stats[2]`.
 * The constructor builds a pet and `evolve` rebuilds one for a new species. Both then share
 * `battlescene.catchCounts`: 0 marks a species as never recorded, 1 as met, 2 as collected, and
 * index 25 counts species recorded for the first time. `updateValues` applies a bonus rate to
 * `shortStats[2]` and copies the result into `shortStats[0]`.
 */
public final class Pet
{
	public Pet()
	{
	}

	public final boolean isInState(int i)
	{
		// A new pet has `alive` set to 0, so it reports false for every state.
		if (state == i && alive != 0)
		{
			return true;
		}
		return false;
	}

	public final void setLevel(BattleScene battlescene, int i)
	{
		if (i > -1)
		{
			stats[8] = (byte) i;
		} else
		{
			stats[8] = (byte) BattleScene.randomInt(stats[8] + 1);
		}
		updateValues(battlescene);
	}

	public final void updateValues(BattleScene battlescene)
	{
		// Effect 2 is checked first, so its rate wins when both effects apply; for example 40 with
		// a rate of 25 gives 40 + 1000/100 = 50.
		if (BattleScene.hasEffectA(this, 2))
		{
			shortStats[2] += shortStats[2] * battlescene.bonusRates[2] / 100;
		} else if (BattleScene.hasEffectA(this, 1))
		{
			shortStats[2] += shortStats[2] * battlescene.bonusRates[1] / 100;
		}
		if (shortStats[2] < 1)
		{
			shortStats[2] = 1;
		}
		shortStats[0] = shortStats[2];
	}

	public final void evolve(BattleScene battlescene, int i, int j)
	{
		stats[0] = (byte) i;
		byte[] base = battlescene.animFrames2[i];
		// Integer division truncates: base 5, growth 3, level 12 gives 5 + 36/10 = 8.
		stats[3] = (byte) (base[2] + base[9] * stats[2] / 10);
		stats[4] = (byte) (base[3] + base[10] * stats[2] / 10);
		stats[5] = (byte) (base[4] + base[11] * stats[2] / 10);
		stats[7] = base[5];
		stats[8] -= j;
		shortStats[2] = (short) (base[0] + base[7] * stats[2] / 10);
		shortStats[3] = (short) (base[1] + base[8] * stats[2] / 10);
		updateValues(battlescene);
		// This must run after `updateValues`, which sets only `shortStats[0]`.
		shortStats[1] = shortStats[3];
		if (battlescene.catchCounts[i] != 2)
		{
			// A species seen here for the first time is also counted in index 25.
			if (battlescene.catchCounts[i] == 0)
			{
				battlescene.catchCounts[25]++;
			}
			battlescene.onPetCollected();
			battlescene.catchCounts[i] = 2;
		}
	}

	public Pet(BattleScene battlescene, int i, int j, int k)
	{
		shortStats = new short[5];
		stats = new byte[20];
		stats[0] = (byte) i;
		stats[2] = (byte) j;
		byte[] base = battlescene.animFrames2[i];
		stats[3] = (byte) (base[2] + base[9] * j / 10);
		stats[4] = (byte) (base[3] + base[10] * j / 10);
		stats[5] = (byte) (base[4] + base[11] * j / 10);
		stats[6] = base[6];
		stats[7] = base[5];
		stats[8] = base[12];
		stats[10] = 25;
		stats[11] = -1;
		stats[12] = -1;
		stats[13] = -1;
		stats[14] = -1;
		stats[15] = -1;
		stats[16] = -1;
		stats[17] = -1;
		if (k == -1)
		{
			stats[18] = (byte) ((stats[6] << 1) + 4);
			stats[19] = (byte) 2;
		} else
		{
			stats[18] = (byte) ((stats[6] << 1) + 3 + BattleScene.randomInt(2));
			stats[19] = (byte) BattleScene.randomInt(3);
		}
		stats[9] = 100;
		shortStats[2] = (short) (base[0] + base[7] * j / 10);
		shortStats[3] = (short) (base[1] + base[8] * j / 10);
		shortStats[1] = shortStats[3];
		shortStats[0] = shortStats[2];
		shortStats[4] = 0;
		battlescene.assignRoll(this);
		if (battlescene.catchCounts[i] == 0)
		{
			battlescene.catchCounts[i] = 1;
			battlescene.catchCounts[25]++;
		}
		state = 7;
		alive = 0;
	}

	short shortStats[];
	byte stats[];
	byte state;
	byte alive;
}
