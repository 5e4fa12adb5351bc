import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints whichever screen the shared static screenId selects. Damage is kept per side in damage[],
 * with index 0 for the enemy pet and index 1 for the party pet. mode is the side that is acting.
 */
public final class BattleScene extends UiRenderer {
    OverlayScreen battleScene;
    public boolean needsRefresh = false;
    private byte lastState = -1;
    public int cursor = 0;
    public BagScreen bag;
    public Pet[] party;
    private Pet[] storedPets;
    private Pet[] enemies;
    public int gold = 1000;
    public byte maxPartySize = 3;
    public byte pageSize = 10;
    public byte[] catchCounts;
    public byte pendingEvent;
    private byte savedIndex;
    public byte hitCount;
    public byte selectedItem = -1;
    public byte battlePhase;
    static int screenId = 1;
    private byte subState = 0;
    private byte battleState;
    private byte mode = 0;
    private byte[][][] skillTable;
    private byte[] itemCounts;
    StringBuffer[] actionNames;
    private StringBuffer[] descriptions, descriptions2;
    StringBuffer[] buttonTexts;
    private byte[][] itemIds;
    private short[][] itemPrices;
    private byte confirmState = 0;
    private byte gridSize = 8;
    private byte[][] bookItems;
    int unitPrice = 0;
    private byte cursorY;
    public byte captureCount;
    private short bonusX;
    public byte animOffset;
    private Image[] ballSprites;
    private short baseX;
    private short monsterY;
    private short monsterH;
    private byte[][] actionTable;
    private byte[] actionState;
    private byte turnFlag = 1;
    private byte actionPower;
    private short[] damage = new short[2];
    private int barPosition = 0;
    private byte[][] battleTable;
    public byte sceneStep = 0;
    private byte battleResult;
    private short[][] battleState2;
    public byte[] bonusRates;
    public byte[][] nameTable;
    private byte[] flagBytes;
    private StringBuffer[] abilityNames;
    private StringBuffer[] buttonLabels;
    private StringBuffer[] dialogTexts;
    private StringBuffer[] optionTexts;
    private byte[] gridCells = new byte[9];
    private byte[][] skillTable2;
    private byte evolveIndex;


    public final void paint(Graphics g) {
        this.graphics = g;
        InputHandler.prepare(g);
        switch (screenId) {
            case -127:
                this.battleScene.paintMenu(g);
                break;
            case -125:
                this.battleScene.paintUpload(g);
                break;
            case -50:
                this.drawBattleScreen();
                this.drawBattleHud(true);
                this.drawSideGauge(g, 0, 90, 10, false, this.sceneFlags[2] == 0);
                this.drawSideGauge(g, 82, 90, 10, true, this.sceneFlags[3] == 0);
                switch (this.subState) {
                case 0:
                    if (this.battleState > 2) {
                        // actionState[0] moves from -1 to 0 only when sceneFlags[2] is 0 and
                        // sceneFlags[0] is 12. It then slides in by 2 per frame until bonusX is 0,
                        // and then holds at 2.
                        if (this.sceneFlags[2] == 0 && this.actionState[0] == -1 && this.sceneFlags[0] == 12) {
                            this.actionState[0] = 0;
                        }
                        else if (this.actionState[0] == 0 || this.actionState[0] == 2) {
                            // The sprite frame is the species' nameTable slot times 3 plus the
                            // side's frame in battleTable[...][1]. Slot 4 and frame 1 give frame
                            // 13.
                            byte petSlot = this.nameTable[this.enemies[this.battleTable[0][0]].stats[0]][1];
                            this.advanceAnimation(0, 0, petSlot * 3 + this.battleTable[0][1], 100 + this.bonusX, 55, false, 0);
                            this.bonusX = moveTowardTarget(this.bonusX, 0, 2, false);
                            if (this.bonusX == 0) {
                                this.actionState[0] = 2;
                            }
                        }
                    }
                    else if (this.battleState < 2) {
                        this.animatePet(this.enemies, 0, 100, 55);
                    }
                    this.animatePet(this.party, 1, 32, 108);
                    break;
                default:
                    break;
                }
                break;
            case -31:
                this.drawBattleScreen();
                this.updateSecondUnit();
                this.drawFrameBox(60, 94, 68, 23, 0);
                this.drawUiFrame(this.party[this.battleTable[1][0]].stats[6] + 5, 66, 105, 3, 0, graphics);
                this.drawColoredText(this.getPetName(this.party[this.battleTable[1][0]].stats[0]).toString(), 100, 96, 17, 5);
                this.drawButton(74, 79, 52, 14, 5);
                this.drawUiFrame(34, 74, 82, 0, 0, graphics);
                // actionTable[side][0] is an offset from 100, so -20 is shown as 80%.
                this.drawSymbolText(new StringBuffer().append(100 + this.actionTable[1][0]).append("%").toString(), 124, 92, 1, 1);
                this.updateFirstUnit();
                this.drawFrameBox(0,0,76,23,0);
                this.drawUiFrame(this.enemies[this.battleTable[0][0]].stats[6] + 5, 9, 11, 3, 0, graphics);
                this.drawColoredText(this.getPetName(this.enemies[this.battleTable[0][0]].stats[0]).toString(), 43, 2, 17, 5);
                this.drawColoredText(new StringBuffer().append(this.enemies[this.battleTable[0][0]].stats[2]).append("级").toString(), 14, 37, 0, 0);
                this.drawButton(2, 24, 52, 14, 5);
                this.drawUiFrame(34, 2, 27, 0, 0, graphics);
                this.drawSymbolText(new StringBuffer().append(100 + this.actionTable[0][0]).append("%").toString(), 52, 37, 1, 1);
                // Frame 25 is shown when catchCounts for this species is 2, and 26 for any other
                // count.
                this.drawUiFrame(this.catchCounts[this.enemies[this.battleTable[0][0]].stats[0]] == 2 ? 25 : 26, 56, 24, 0, 0, graphics);
                this.drawBattleHud(this.subState != 2);
                switch (this.subState) {
                case 3: //选择技能
                        this.drawFrameBox(-6, 30, 140, 136, 1);
                        this.drawTab(120, 40, 99, this.selected, this.gridCells[8], true);
                        this.drawSkillList(4, 40, 112, 18, 5, this.scrollTop, this.selected);
                        // gridCells holds up to eight optionTexts indices, and gridCells[8] holds
                        // the count passed to drawTab.
                        this.drawMarqueeText(optionTexts[gridCells[selected]].toString(), 129, 24, 0, 0, 2);
                        this.drawSideArrows(true, true);
                        break;
                case -5: {
                    // experience gained by the player's pet after the battle
                    if (this.battleState2[this.battleTable[1][0]][2] > -1) {
                        String expText = new StringBuffer().append(this.getPetName(this.party[this.battleTable[1][0]].stats[0]))
                                .append("经验:").toString();
                        this.drawColoredText(expText, 4, 149, 36, 0);
                        this.drawSymbolText(new StringBuffer().append("").append(this.battleState2[this.battleTable[1][0]][2]).toString(),
                                this.textWidth(expText) + 4, 149, 0, 1);
                        break;
                    }
                    if (this.battleState2[this.battleTable[1][0]][2] == -1) {
                        this.drawColoredText("您的宠物已经无法获得经验", 4, 149, 36, 7);
                        this.startTimer(600);
                    }
                    break;
                }
                case -1: { //开始攻击
                    if (this.battleTable[this.mode][1] == 0) {
                        if (this.mode == 1) {
                            // Only the player's side (mode 1) pays the skill's skillTable2[...][1]
                            // cost from shortStats[1]. The cost is paid before the hit is
                            // resolved, so skill 32 then drains whatever remains.
                            this.party[this.battleTable[this.mode][0]].shortStats[1] -= this.skillTable2[this.battleTable[this.mode][2]][1];
                            clampStats(this.party[this.battleTable[this.mode][0]]);
                        }
                        final Pet cmdp =  this.mode == 1 ? this.party[this.battleTable[1][0]] : this.enemies[this.battleTable[0][0]];
                        final Pet cmdt =  this.mode == 1 ? this.enemies[this.battleTable[0][0]] : this.party[this.battleTable[1][0]];
                        final byte cmdi = this.battleTable[this.mode][2];
                        // turnFlag -2 skips the roll and all damage computation for this attack.
                        // applyDamage below still runs with the values already in the damage
                        // array.
                        if (this.turnFlag != -2) {
                            // hit chance from the speed difference
                            this.barPosition = cmdp.stats[3] - cmdt.stats[3];
                            // This is the hit threshold, and the attack misses when the roll i3
                            // reaches it. Attacker speed 30 against target speed 20 gives 92 + 5 +
                            // bonus. The bonus in battleTable[mode][6] is the 20 stored after a
                            // miss, and it is cleared at line 168 once used. State 1 halves the
                            // threshold.
                            this.barPosition = 92 + this.barPosition / 2 + this.battleTable[this.mode][6];
                            if (cmdp.isInState(1)) {
                                this.barPosition >>= 1;
                            }
                            // The roll is drawn before the skill branch, so it is consumed even by
                            // skills that never use it.
                            byte i3 = (byte) randomInt(100);
                            this.turnFlag = 1;
                            this.battleTable[this.mode][6] = 0;
                            // Skills 26-29 and 32 skip the hit roll and the damage formula. 26-28
                            // store a negative amount, so power 5 gives -50. 29 stores a random
                            // amount below its power. 32 moves the attacker's whole shortStats[1]
                            // into the damage and zeroes it.
                            if ((cmdi > 25 && cmdi < 30) || cmdi == 32) {
                                switch (cmdi) {
                                case 26:
                                case 27:
                                case 28:
                                    this.damage[this.mode ^ 1] = (short)(-this.skillTable2[cmdi][0] * 10);
                                    break;
                                case 29:
                                    this.damage[this.mode ^ 1] = (short) randomInt((int) this.skillTable2[cmdi][0]);
                                    break;
                                case 32:
                                    this.damage[this.mode ^ 1] = cmdp.shortStats[1];
                                    cmdp.shortStats[1] = 0;
                                    break;
                                default:
                                    break;
                                }
                            } else if (i3 >= this.barPosition && !hasEffectB(cmdp, 35)) {
                                this.turnFlag = -1;
                                this.actionPower = 1;
                                this.battleTable[this.mode][6] = 20;
                                this.damage[this.mode ^ 1] = 0;
                            } else {
                                int defender = this.mode ^ 1;
                                byte initialAtk = cmdp.stats[2];
                                byte initialDef = cmdt.stats[2];
                                int modifier = 0;
                                byte cLevel = cmdp.stats[4];
                                byte cDefense = cmdt.stats[5];
                                byte skillPower = this.skillTable2[cmdi][0];
                                int atkDiff = initialAtk - initialDef;
                                // Base damage from the attacker's stats[4], the skill power and
                                // the target's stats[5], minus two penalties. For example,
                                // stats[4] 20, power 10, stats[5] 40 and attacker stats[2] 15 give
                                // 20*10*800/10000 = 16, minus 40/10 = 4, minus 15/20 = 0, which is
                                // 12. The skill power is a divisor here, so skillTable2[cmdi][0]
                                // must be nonzero.
                                this.damage[defender] = (short)(cLevel * skillPower * (1000 - cDefense * 5) / 10000 - cDefense / 10
                                        - initialAtk / (skillPower << 1));
                                // Adds 6 and subtracts one for every ten of the attacker's
                                // stats[2] above 1. With stats[2] 15, the 12 from above becomes 12
                                // + 6 - 1 = 17.
                                this.damage[defender] = (short)(this.damage[defender] + 6 - (initialAtk - 1) / 10);
                                // 等级差
                                if (atkDiff > 4) {
                                    atkDiff = 5;
                                }
                                else if (atkDiff < -10) {
                                    atkDiff = -10;
                                }
                                this.damage[defender] = (short)(this.damage[defender] * ((atkDiff << 2) + 100) / 100);
                                // 状态
                                if (cmdt.state == 0) {
                                    modifier = -30;
                                }
                                else if (cmdt.state == 4) {
                                    modifier = 20;
                                }
                                this.damage[defender] = (short)(this.damage[defender] * (this.actionTable[this.mode][1] + modifier + 100) / 100);
                                this.damage[defender] = (short)(this.damage[defender] * 100 / 100);
                                this.actionPower = 1;
                                // Only the first of these three rolls that passes takes effect. A
                                // later roll is drawn only when the earlier effect is absent or
                                // its roll failed, and that changes how many random numbers a turn
                                // uses. Effect 10 also sets actionPower to 2, which
                                // drawDamageNumber receives.
                                if (hasEffectA(cmdp, 9) && randomInt(100) < this.bonusRates[9]) {
                                    this.damage[defender] = (short)(this.damage[defender] >> 1);
                                }
                                else if (hasEffectA(cmdp, 10) && randomInt(100) < this.bonusRates[10]) {
                                    this.damage[defender] = (short)(this.damage[defender] * 15 / 10);
                                    this.actionPower = 2;
                                }
                                else if (hasEffectB(cmdt, 33) && randomInt(100) < this.skillTable2[33][0]) {
                                    this.damage[defender] = (short)(this.damage[defender] >> 1);
                                }

                                // The floor of 1 is applied after every multiplier, so a landed
                                // hit always deals at least 1.
                                if (this.damage[defender] < 1) {
                                    this.damage[defender] = 1;
                                }

                                if (cmdi == 31) {
                                    // Skill 31 puts a negative share of the dealt damage into the
                                    // attacker's own slot. For example, 40 damage with
                                    // skillTable2[31][3] = 25 gives -10. Line 294 applies it only
                                    // when it is nonzero.
                                    this.damage[this.mode] = (short)(-this.damage[this.mode ^ 1] * this.skillTable2[31][3] / 100);
                                }
                                else if (cmdi < 25) {
                                    // the skill may inflict a status on a target that has none
                                    byte skill = this.battleTable[this.mode][2];
                                    // Statuses are only inflicted on a target in state 7. Effects
                                    // 5/6, 7/8 and 11/12 add bonusRates to the chance for states
                                    // 0, 4 and 2, and only the first matching effect counts.
                                    if (cmdt.state == 7) {
                                        byte inflicted = this.skillTable2[skill][3];
                                        byte chance;
                                        if ((chance = this.skillTable2[skill][2]) != 0) {
                                            if (inflicted == 0) {
                                                if (hasEffectA(cmdt, 5)) {
                                                    chance += this.bonusRates[5];
                                                } else if (hasEffectA(cmdt, 6)) {
                                                    chance += this.bonusRates[6];
                                                }
                                            } else if (inflicted == 4) {
                                                if (hasEffectA(cmdt, 7)) {
                                                    chance += this.bonusRates[7];
                                                } else if (hasEffectA(cmdt, 8)) {
                                                    chance += this.bonusRates[8];
                                                }
                                            } else if (inflicted == 2) {
                                                if (hasEffectA(cmdt, 11)) {
                                                    chance += this.bonusRates[11];
                                                } else if (hasEffectA(cmdt, 12)) {
                                                    chance += this.bonusRates[12];
                                                }
                                            }
                                            if (randomInt(100) < chance) {
                                                cmdt.state = inflicted;
                                                // Sets the status duration. States 2, 3, 4 and 5
                                                // last 3 turns, state 0 lasts 1 and state 1 lasts 2.
                                                // Any other state keeps the earlier statusTurns.
                                                if (cmdt.state != 3 && cmdt.state != 4 && cmdt.state != 2
                                                        && cmdt.state != 5) {
                                                    if (cmdt.state == 0) {
                                                        cmdt.statusTurns = 1;
                                                    } else if (cmdt.state == 1) {
                                                        cmdt.statusTurns = 2;
                                                    }
                                                } else {
                                                    cmdt.statusTurns = 3;
                                                }
                                                if (cmdt.state == 5) {
                                                    // State 5 records skill + 1 so its end-of-turn
                                                    // damage can be derived at line 316. Storing the
                                                    // index plus one keeps 0 free to mean nothing
                                                    // recorded.
                                                    this.battleTable[this.mode][5] = (byte) (skill + 1);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            this.turnFlag = 0;
                        }
                        // Skills 26-28 put their negative amount in the defender's damage slot but
                        // apply it to the attacker's own pet.
                        if (cmdi >= 26 && cmdi <= 28) {
                            this.applyDamage(this.mode == 1 ? this.party[this.battleTable[1][0]] : this.enemies[this.battleTable[0][0]], this.mode ^ 1, false);
                        } else {
                            this.applyDamage(this.mode == 1 ? this.enemies[this.battleTable[0][0]] : this.party[this.battleTable[1][0]], this.mode ^ 1, false);
                        }
                        if (cmdi == 31 && this.damage[this.mode] != 0) {
                            this.applyDamage(this.mode == 1 ? this.party[this.battleTable[1][0]] : this.enemies[this.battleTable[0][0]], this.mode, true);
                        }
                        // Moving to -2 keeps this block from resolving the same attack again on
                        // the next paint.
                        this.subState = -2;
                    }
                    break;
                }
                case -2: { //结束攻击
                    this.drawDamageNumber(this.getSlotPosition(this.mode, true) - 15, this.getSlotPosition(this.mode, false) - 34, this.mode ^ 1, this.actionPower);
                    if (this.battleTable[this.mode][2] == 31 && this.damage[this.mode] != 0) {
                        this.drawDamageNumber(this.getSlotPosition(this.mode ^ 1, true) - 15, this.getSlotPosition(this.mode ^ 1, false) - 34, this.mode, 1);
                    }
                    // End-of-turn effects run once the defender's actionTable[...][2] reaches 0.
                    // The acting side's pet takes its status damage, and the other side's pet gets
                    // any effect-4 regain.
                    if (this.actionTable[this.mode ^ 1][2] == 0) {
                        this.battleResult = 0;
                        this.subState = -3;
                        final Pet[] ownTeam = this.mode == 0 ? this.enemies : this.party;
                        byte ownSide = this.mode;
                        this.damage[ownSide] = 0;
                        if (ownTeam[this.battleTable[ownSide][0]].isInState(2)) {
                            // State 2 costs a tenth of shortStats[0], so 85 gives 8. Effect 3 then
                            // raises this by bonusRates[3] percent.
                            this.damage[ownSide] = (short)(ownTeam[this.battleTable[ownSide][0]].shortStats[0] / 10);
                        }
                        else if (ownTeam[this.battleTable[ownSide][0]].isInState(5)) {
                            // State 5 damage is n*n + 4 for the stored skill + 1, so a stored 4
                            // gives 20.
                            this.damage[ownSide] = (short)(this.battleTable[ownSide][5] * this.battleTable[ownSide][5] + 4);
                        }
                        if (hasEffectA(ownTeam[this.battleTable[ownSide][0]], 3)) {
                            this.damage[ownSide] += this.damage[ownSide] * this.bonusRates[3] / 100;
                        }
                        if (this.damage[ownSide] != 0) {
                            this.applyDamage(ownTeam[this.battleTable[ownSide][0]], ownSide, false);
                        }
                        final Pet[] otherTeam = this.mode == 0 ? this.party : this.enemies;
                        int otherSide = this.mode ^ 1;
                        this.damage[otherSide] = 0;
                        // Effect 4 returns shortStats[2] * bonusRates[4] / 100 as negative damage,
                        // and only while shortStats[0] is above 0. For example, 120 at 5% gives
                        // -6.
                        if (otherTeam[this.battleTable[otherSide][0]].shortStats[0] > 0 && hasEffectA(otherTeam[this.battleTable[otherSide][0]], 4)) {
                            this.damage[otherSide] = (short)(-otherTeam[this.battleTable[otherSide][0]].shortStats[2] * this.bonusRates[4] / 100);
                            this.applyDamage(otherTeam[this.battleTable[otherSide][0]], otherSide, true);
                        }
                    }
                    break;
                }
                case -3:
                    if (this.damage[this.mode] != 0) {
                        // These are the enemy (100, 55) and player (32, 108) anchors that
                        // animatePet uses, shifted up and left for the number.
                        this.drawDamageNumber((this.mode == 0 ? 100 : 32) - 15, (this.mode == 0 ? 55 : 108) - 34, this.mode, 1);
                    }
                    if (this.damage[this.mode ^ 1] != 0) {
                        this.drawDamageNumber((this.mode == 1 ? 100 : 32) - 15, (this.mode == 1 ? 55 : 108) - 34, this.mode ^ 1, 1);
                    }
                    break;
                default:
                    break;
                }
                break;
            case -30:
                drawGradientBackground(0, 0, 128, 149, 1 + battlePhase, 6, 1, 2, 16777215, 4802889);
                break;
            case -21:
                if (this.battlePhase == 1) {
                    this.drawEvolution(0, this.evolveIndex, true);
                }
                break;
            case -20:
                bag.paintList(g);
                break;
            case -19:
                this.drawBattleScreen();
                this.drawBattleHud(true);
                this.updateSecondUnit();
                this.updateFirstUnit();
                // monsterH gains the current monsterY before each step of 2 toward 14, so the drop
                // speeds up. From 0 it gains 0+2+...+12 = 42 in total.
                if (this.monsterY < 14) {
                    this.monsterH += this.monsterY;
                    this.monsterY = moveTowardTarget(this.monsterY, 14, 2, false);
                }
                // The sprite slides in from the right by 6 per frame until baseX reaches 0, and
                // then stays at x 100.
                this.baseX = moveTowardTarget(this.baseX, 0, 6, false);
                drawImageAt(this.ballSprites[0], 100 - this.baseX, this.monsterH, 33);
                break;
            case -15:
                if (this.battlePhase == 1) {
                    this.drawEvolution(0, this.battleTable[1][0], false);
                }
                break;
            case -10:
                bag.paintMenu(g);
                break;
            case 18:
                fillBackground();
                drawFrameBox(2, 2, 124, 145, 1);
                drawFrameBox(3, 21, 123, 116, 0);
                drawPanel(3, 21, 123, 128, 2);
                if (stateX == 0) {
                    drawColoredText(items[stateW], 64, 4, 17, 7);
                } else {
                    drawColoredText(items[stateW], 64, 4, 17, 5);
                    drawNavArrows(64, 10, 48, true, true);
                }
                // On the stateX 1 tab this counts itemCounts, and on other tabs the itemIds row
                // length. When it is positive it is then reused to hold the selected id, which
                // amount2 copies.
                byte amount = (byte) (stateX == 1 ? itemCounts[stateW] : itemIds[stateW].length);
                drawItemGrid(13, 25, 93, gridSize, scrollTop, selected, stateW, amount, stateX == 1 ? 2 : 1);
                if (amount > 0) {
                    amount = stateX == 1 ? skillTable[stateW][selected][0] : itemIds[stateW][selected];
                    drawWrapped(abilityNames[amount].toString(), 64, 24 + gridSize * 18, 8);
                }
                drawCurrency(64, 128, stateX != 1 && stateW == 2);
                if (selectedItem != -1) {
                    // Ids from 35 upward carry a trainer level requirement in flagBytes[id - 35],
                    // so id 37 reads flagBytes[2]. Buying shows the warning while trainerLevels[3]
                    // is below it.
                    if (confirmState == 1 && stateX != 1 && itemIds[stateW][selected] >= 35 && this.flagBytes[this.itemIds[this.stateW][this.selected] - 35] > this.game.trainerLevels[3]) {
                        drawFrameBox(-5, 44, 138, 68, 2);
                        drawWrapped(new StringBuffer().append("训练师").append(this.flagBytes[this.itemIds[this.stateW][this.selected] - 35]).append("级才能学").toString(), 64, 59, 12);
                        drawDialog("是否购买？", 89, 0);
                    } else {
                        // bit 0x10: buying, bit 1: priced in gold
                        int flags = stateX == 1 ? 1 : stateW == 2 ? 0x10 : 0x11;
                        final int rowGap = 30;
                        final int boxY = 66;
                        final int boxY2 = 74;
                        final int textX = 64;
                        byte amount2 = amount;
                        drawFrameBox(-2, 44, 132, 60, 1);
                        // Buying needs room for the extra "现有" line, so the block starts at y 46
                        // instead of 56.
                        int labelY = 44 + ((flags & 0x10) != 0 ? 2 : 12);
                        drawColoredText(new StringBuffer().append("数量：").append(selectedItem).append("/").append(this.hitCount).toString(), textX, labelY, 17, 7);
                        StringBuffer buffer = new StringBuffer();
                        if ((flags & 0x10) != 0) {
                            buffer.append("需要：");
                        } else {
                            buffer.append("获得：");
                        }
                        // selectedItem is the chosen quantity here, so the total is unitPrice
                        // times quantity. For example, 150 × 3 gives 450.
                        buffer.append(unitPrice * selectedItem);
                        if ((flags & 1) != 0) {
                            buffer.append("金");
                        } else {
                            buffer.append("徽章");
                        }
                        drawColoredText(buffer.toString(), textX, labelY + 15 + 4, 17, 5);
                        if ((flags & 0x10) != 0) {
                            drawColoredText(new StringBuffer().append("现有：").append(this.findItemSlot(-2, amount2, true)).toString(), textX, labelY + 38, 17, 7);
                        }
                        drawNavArrows(textX, 72, boxY, true, stateX != 2);
                        if (confirmState == 1) {
                            drawDialog(new StringBuffer().append("是否").append((flags & 0x10) != 0 ? "购买" : "卖出").append("？").toString(), 89, 0);
                        }
                    }
                }
                drawSideArrows(true, true);
                break;
            case 22:
                drawDebug();
                break;
            case 25:
                byte lastIndex = (byte) (items.length - 1);
                fillBackground();
                drawFrameBox(2, 2, 124, 145, 1);
                drawFrameBox(4, 21, 120, 109, 0);
                drawPanel(4, 103, 120, 45, 2);
                // With a single entry in items, the title is shown without the tab arrows.
                if (lastIndex == 0) {
                    drawColoredText(items[lastIndex], 64, 4, 17, 5);
                } else {
                    drawColoredText(items[stateZ], 64, 4, 17, 5);
                    drawNavArrows(64, 10, 48, true, true);
                }
                drawItemGrid(13, 25, 93, gridSize, scrollTop, selected, stateZ, itemCounts[stateZ], 0);
                if (itemCounts[stateZ] > 0) {
                    drawWrapped(abilityNames[skillTable[stateZ][selected][0]].toString(), 64, 24 + gridSize * 18, 8);
                }
                drawCurrency(64, 128, stateZ == 2);
                drawSideArrows(true, true);
                if (selectedItem != -1) {
                    drawOptions((Object[])actionNames, 42, 50, 42, -1, 8, (int)selectedItem);
                }
                break;
            case 35:
                if (this.stateY == 0) { // 主面板
                    // Mode 6 browses storedPets against pageSize, and other modes browse the party
                    // against maxPartySize.
                    Pet[] activeTeam = this.mode == 6 ? this.storedPets : this.party;
                    fillBackground();
                    drawFrameBox(2, 2, 124, 145, 1);
                    drawFrameBox(6, 11, 50, 56, 0);
                    if (this.hitCount != 0) {
                        drawPetStats(activeTeam[this.selected], 36, 5, 60, 2, 2, activeTeam[this.selected].shortStats[4]);
                        drawSymbolText(new StringBuffer().append(activeTeam[this.selected].stats[2]).append("级").toString(), 8, 15, 0, 0);
                        drawUiFrame(activeTeam[this.selected].stats[6] + 5, 15, 16, 17, 0, graphics);
                        // cursorY picks the frame within the species' three frames. It returns to
                        // 0 when advanceAnimation reports the animation is done.
                        if (this.advanceAnimation(1, 1, this.nameTable[activeTeam[this.selected].stats[0]][1] * 3 + this.cursorY, 29, 61, this.cursorY != 1, 0)) {
                            this.cursorY = 0;
                        }
                    }
                    if (this.hitCount != 0) {
                        drawMonsterIcon(activeTeam[this.selected], 8, 66);
                        if (activeTeam[this.selected].stats[8] == 0) {
                            drawScrollText(new StringBuffer().append(this.buttonLabels[activeTeam[this.selected].stats[6]].toString()).append(" ").append("不可进化").append(" ").append(this.getDialogText(activeTeam[this.selected].stats[0])).toString(), 128, 22, 2, 0, 2);
                        }
                        else {
                            drawScrollText(new StringBuffer().append(this.buttonLabels[activeTeam[this.selected].stats[6]].toString()).append(" ").append("可进化").append(activeTeam[this.selected].stats[8]).append("次").append(" ").append(this.getDialogText(activeTeam[this.selected].stats[0])).toString(), 128, 22, 2, 0, 2);
                        }
                    }
                    this.drawItems(this.actionNames, 4, 78, 0, 3, 16, 0);
                    this.drawItems(this.descriptions, 81, 78, 0, 3, 16, 0);
                    if (this.hitCount != 0) {
                        this.drawItems(this.descriptions2, 111, 78, 0, 3, 16, 0);
                        this.drawPetStats(activeTeam[this.selected], 31, 90, 48, 0, 0, activeTeam[this.selected].shortStats[0]);
                        this.drawPetStats(activeTeam[this.selected], 31, 104, 48, 1, 0, activeTeam[this.selected].shortStats[1]);
                        this.drawPrompt(activeTeam[this.selected].stats[7], 29, 113, 0);
                    }
                    if (this.hitCount != 0) {
                        this.drawMonsterList(activeTeam, 84, 12, this.gridSize, this.hitCount, this.scrollTop, this.selected);
                    }
                    this.drawTab(113, 12, 62, this.selected, this.hitCount, true);
                    this.drawSymbolText(new StringBuffer().append(this.hitCount).append("/").append(this.mode == 6 ? this.pageSize : this.maxPartySize).toString(), 88, 12, 0, 0);
                    if (this.selectedItem != -1) {
                        this.drawOptions((Object[])this.buttonTexts, 50, 30, 42, -1, 8, (int)this.selectedItem);
                        if (this.confirmState == 1) {
                            this.drawDialog(this.label, 59, 0);
                        }
                    }
                    this.drawSideArrows(this.hitCount != 0, true);
                    break;
                }
                if (this.stateY == 1) {
                    Pet selectedPet = this.mode == 6 ? this.storedPets[this.stateA] : this.party[this.stateA];
                    fillBackground();
                    this.drawBookGrid(0, 0, 128, 77, this.bag.fadeLevel);
                    this.drawFrameBox(2, 55, 124, 94, 1);
                    this.drawFrameBox(5, 74, 116, 78, 0);
                    String title = this.selectedItem == 0 ? "普通技能" : "天赋技能";
                    int offset = this.selectedItem == 0 ? 1 : 0;
                    byte selSnapshot = this.selectedItem;
                    this.drawColoredText(title, 64, 57 - offset, 17, 7);
                    if (this.advanceAnimation(1, 1, this.nameTable[selectedPet.stats[0]][1] * 3 + this.cursorY, 100 - this.stateB, 55 - this.stateC, this.cursorY != 1, 0)) {
                        this.cursorY = 0;
                    }
                    this.stateB = (byte)scaleValue(this.stateB, 3, false);
                    this.stateC = (byte)scaleValue(this.stateC, 3, false);
                    if (this.selectedItem == 0) {
                        this.drawSkillList(15, 79, 88, 17, 3, this.scrollTop, this.selected);
                        // A cell of -1 means the slot has no skill, so no description is scrolled.
                        if (this.gridCells[this.selected] != -1) {
                            this.drawMarqueeText(this.optionTexts[this.gridCells[this.selected]].toString(), 130, 14, 0, 0, 2);
                        }
                        this.drawTab(108, 84, 50, this.selected, this.gridCells[8], false);
                    }
                    else {
                        this.drawPetBox(selectedPet, 15, 82, 88, 18, this.selected);
                        // stats[18 + selected] holds the talent entry, and a value of 0 or less
                        // means there is none. The tab then counts one entry instead of two.
                        if (selectedPet.stats[18 + this.selected] > 0) {
                            this.drawMarqueeText(this.dialogTexts[selectedPet.stats[18 + this.selected]].toString(), 130, 14, 0, 0, 2);
                        }
                        this.drawTab(108, 84, 50, this.selected, selectedPet.stats[18 + this.selected] > 0 ? (byte)2 : (byte)1, false);
                    }
                    this.drawNavArrows(64, 64, 52, true, true);
                    this.drawSideArrows(false, true);
                    break;
                }
                if (this.stateY != 2) {
                    break;
                }
                this.drawEvolution(1, this.stateA, false);
                break;
            case 51:
                bag.drawPage(g, 30, true);
                int baseY = 139;
                String endText = "结束";
                drawColoredText(new StringBuffer().append("按0键").append(endText).toString(), 64, 139, 33, 0);
                break;
            case 60:
                // This runs on every paint while this screen is shown, not just once.
                this.game.stopBattleMusic();
                this.drawDialog("战斗失败了,训练师的梦想不能实现了!", 74, 0);
                break;
            case 61:
                this.game.stopBattleMusic();
                this.drawDialog("你要继续游戏，确定吗？", 104, 0);
                this.drawOptions(items, 36, 44, 56, 0, 7, selectedItem);
                break;
            case 65:
                this.drawFrameBox(28, 36, 72, 106, 1);
                this.drawOptions((Object[])buttonTexts, 46, 59, 36, 0, 7, (int)selectedItem);
                this.drawColoredText("寄存宠物", 64, 38, 17, 4);
                this.drawSideArrows(true, true);
                break;
            case 67:
                this.drawLocationPage(this.bookItems[this.stateW][this.selected]);
                break;
            case 68:
                fillBackground();
                this.drawFrameBox(2, 2, 124, 145, 1);
                this.drawFrameBox(4, 23, 116, 109, 0);
                this.drawPanel(4, 103, 116, 45, 2);
                this.drawPanel(4, 25, 116, 45, 1);
                this.drawSideArrows(this.catchCounts[this.bookItems[this.stateW][this.selected]] != 0, true);
                // catchCounts[0..24] are per-species, [25] is the number discovered and [26] the
                // number caught, each out of 25. Discovery is passed in tenths of a percent, so 10
                // discovered gives 400.
                this.drawColoredText(new StringBuffer().append("发现度 ").append(formatDecimal(this.catchCounts[25] * 1000 / 25)).append("%").toString(), 116, 20, 24, 0);
                this.drawColoredText(new StringBuffer().append("捕捉种类 ").append(this.catchCounts[26]).append("/").append(25).toString(), 64, 124, 17, 0);
                this.drawColoredText(this.buttonLabels[this.stateW].toString(), 43, 2, 0, 2);
                this.drawBookList(30, 45, 68, this.gridSize, this.hitCount, this.scrollTop, this.selected);
                this.drawNavArrows(64, 10, 42, true, true);
                break;
            case 97: //主菜单
                this.drawFrameBox(-5, 0, 138, 23, 0);
                this.drawColoredText(new StringBuffer().append("训练师等级：").append(this.game.trainerLevels[3]).toString(), 64, 2, 17, 5);
                this.drawFrameBox(22, 22, 84, 145, 1);
                this.drawOptions(items, 32, 38, 64, -1, 8, this.stateA);
                if (this.stateZ == 1) {
                    this.drawSoundIcon(70, 61, this.game.musicVolume, this.stateA == 1);
                }
                this.drawColoredText("菜单", 49, 22, 17, this.stateZ == 0 ? 7 : 4);
                this.drawColoredText("系统", 79, 22, 17, this.stateZ == 0 ? 4 : 7);
                this.drawNavArrows(64, 32, 50, true, true);
                this.drawFrameBox(-5, 132, 138, 21, 0);
                this.drawScrollText(this.label, 132, 16, 3, 0, 2);
                String saveText;
                if (this.confirmState != 0) {
                    saveText = "是否保存游戏?";
                    if (this.confirmState == 2) {
                        saveText = "是否读取进度?";
                    }
                    else if (this.confirmState == 3) {
                        saveText = "之前未保存的部分将会丢失，是否继续？";
                    }
                    this.drawDialog(saveText, 60, 0);
                }
                this.drawSideArrows(true, true);
                break;
            case 98:
                this.game.stopBattleMusic();
                this.drawFrameBox(-5, 104, 138, 45, 0);
                this.drawWrapped("游戏暂停，按0键返回。", 64, 117, 8);
                break;
            case 100:
                // Painting this screen sets battlePhase as a side effect.
                this.battlePhase = 1;
                this.drawDialog("保存游戏中", 20, 0);
                break;
            default:
                break;
        }
        // The message box is drawn after the screen so it appears over every screen.
        if (this.captureCount != 0) { //message box
            this.drawMessage();
        }
    }
}
