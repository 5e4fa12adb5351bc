/**
 * Holds one battle monster's state in two arrays, byte stats and short shortStats, derived from
 * the BattleScreen.baseStats row picked by the monster id. The constructor and transform build
 * each stat as a base value plus a growth value scaled by the side value in tenths. recalcAttack
 * then applies a status bonus and copies the result to the current-attack slot. Creating or
 * transforming a unit also updates BattleScreen.catchStates, whose entry 84 counts ids moved out
 * of state 0.
 */
public final class BattleUnit
{
    byte[] stats;
    short[] shortStats;
    byte action;
    byte activeFlag;
	
	public BattleUnit(BattleScreen battle, int actionModeId, int side, int extra) {
		shortStats = new short[5];
        stats = new byte[20];
        stats[0] = (byte) actionModeId;
        stats[2] = (byte) side;
        byte[] monsterData = battle.baseStats[actionModeId];
        // Integer arithmetic computes base + growth * side / 10, so base 5, growth 12 and side 3
        // give 5 + 36/10 = 8; the byte cast wraps results above 127.
        stats[3] = (byte) (monsterData[2] + (monsterData[9] * side / 10));
        stats[4] = (byte) (monsterData[3] + (monsterData[10] * side / 10));
        stats[5] = (byte) (monsterData[4] + (monsterData[11] * side / 10));
        stats[6] = monsterData[6];
        stats[7] = monsterData[5]; // 属性（金木水火土）
        stats[8] = monsterData[12];
        stats[10] = 25;
        stats[11] = -1;
        stats[12] = -1;
        stats[13] = -1;
        stats[14] = -1;
        stats[15] = -1;
        stats[16] = -1;
        stats[17] = -1;
        // With extra == -1 the two values are fixed at twice stats[6] plus 4, and 2; any other
        // extra draws them with BattleScreen.randomInt.
        if (extra == -1) {
        	this.stats[18] = (byte) ((this.stats[6] << 1) + 4);
            this.stats[19] = 2;
        } else {
            this.stats[18] = (byte) ((this.stats[6] << 1) + 3 + BattleScreen.randomInt(2));
            this.stats[19] =  (byte) BattleScreen.randomInt(3);
        }
        this.stats[9] = 100;
        this.shortStats[2] = (short) (monsterData[0] + (monsterData[7] * side / 10));/* 攻击力  */
        this.shortStats[3] = (short) (monsterData[1] + (monsterData[8] * side / 10));/* 生命  */
        // Current life and current attack start equal to the maxima held in slots 3 and 2.
        this.shortStats[1] = this.shortStats[3];/* 生命   */
        this.shortStats[0] = this.shortStats[2];/* 攻击力  */
        this.shortStats[4] = 0;/* 会心点数  */
        
        battle.assignSkill(this);
        // Only an id in state 0 moves to 1 and bumps the count in catchStates[84]; ids already at
        // 1 or 2 change nothing.
        if (battle.catchStates[actionModeId] == 0) {
            battle.catchStates[actionModeId] = 1; // 设置捕捉状态
            ++battle.catchStates[84];
        } 
        
		// 7站立，0-6 向左方位，8-14，向右方位
        this.action = 7;
        this.activeFlag = 0;        
	}

	public BattleUnit() {
	}
	
	public final boolean hasAction(int action)
    {
        // True only when the current action matches and activeFlag is non-zero.
        if (this.action == action && this.activeFlag !=0) {
            return true;
        }
        return false;
    }
	
	public final void setLevel(BattleScreen battle, int lvl) {
        if (lvl > -1) {
            this.stats[8] = (byte) lvl;
        } else {
            // A negative lvl replaces stats[8] with randomInt(stats[8] + 1).
            this.stats[8] = (byte) BattleScreen.randomInt(this.stats[8] + 1);
        }
        this.recalcAttack(battle);
    }
	
	public final void recalcAttack(BattleScreen game) {
        // Status 2 wins over status 1, so at most one bonus applies. For example, attack 40 with
        // bonusPercent 25 becomes 40 + 1000/100 = 50. Each call adds to shortStats[2] as it
        // stands.
        if (BattleScreen.hasStatusOne(this, 2)) {
            this.shortStats[2] += this.shortStats[2] * game.bonusPercent[2] / 100;
        } else if (BattleScreen.hasStatusOne(this, 1)) {
            this.shortStats[2] += this.shortStats[2] * game.bonusPercent[1] / 100;
        }
        // The clamp keeps attack at least 1 even when the bonus is negative.
        if (this.shortStats[2] < 1) {
            this.shortStats[2] = 1;
        }
        this.shortStats[0] = this.shortStats[2];

    }
	
	public final void transform(BattleScreen battle, int actionModeId, int level) {
        this.stats[0] = (byte) actionModeId;
        byte[] monsterData;
        monsterData = battle.baseStats[actionModeId];
        // This uses the constructor's formula with the side value kept in stats[2]; stats[6],
        // stats[18] and stats[19] keep their values.
        this.stats[3] = (byte) (monsterData[2] + ((monsterData[9] * this.stats[2]) / 10));
        this.stats[4] = (byte) (monsterData[3] + ((monsterData[10] * this.stats[2]) / 10));
        this.stats[5] = (byte) (monsterData[4] + ((monsterData[11] * this.stats[2]) / 10));
        this.stats[7] = monsterData[5];
        // The level drops by the given amount, and no lower bound is applied here.
        this.stats[8] -= level;
        this.shortStats[2] = (short) (monsterData[0] + ((monsterData[7] * this.stats[2]) / 10));/* 攻击力  */
        this.shortStats[3] = (short) (monsterData[1] + ((monsterData[8] * this.stats[2]) / 10));/* 生命  */
        // Life is refilled to the new maximum after recalcAttack resets current attack.
        this.recalcAttack(battle);
        this.shortStats[1] = this.shortStats[3];/* 生命   */
        // onCollect runs for each id not yet in state 2. The counter at 84 grows only for ids
        // still at 0, and the id ends in state 2.
        if (battle.catchStates[actionModeId] != 2) {
            if (battle.catchStates[actionModeId] == 0 ) {
              	++ battle.catchStates[84];
            }
            battle.onCollect();
            battle.catchStates[actionModeId] = 2; 
        }
    }
}
