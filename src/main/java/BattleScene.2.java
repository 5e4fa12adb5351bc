import javax.microedition.lcdui.Image;

public final class BattleScene extends UiRenderer {
    ScoreMenu battleScene;
    public boolean needsRefresh = false;
    /**
     * -1 means no prior state is pending. A successful capture raises needsRefresh only when this
     * is set.
     */
    private byte lastState = -1;
    public Bag bag;
    public Pet[] party;
    private Pet[] storedPets;
    private Pet[] enemies;
    public int baseAmount = 1000;
    public byte maxPartySize = 3;
    public byte maxStorageSize = 10;
    public byte[] byteFlags;
    public byte bottomPadding = 1;
    public byte activeSlot;
    public byte activeCount;
    private byte storageCount;
    public byte enemyCount;
    public byte battlePhase;
    /**
     * Static, so every BattleScene shares the current screen.
     */
    static int screenId = 1;
    private byte turnState = 0;
    private byte stateFlag;
    private byte enemyAiMode;
    private byte level = 0;
    private byte[][][] skillTable;
    StringBuffer[] petDisplay;
    private byte cursorY;
    private byte animFrame = 0;
    public byte captureCount;
    private short bonusX;
    private short animTimer;
    public byte battleMode;
    private short cooldowns;
    private byte[][] actionTable;
    private byte[] actionState;
    private byte forceSwitchMode = 1;
    private Image[] battleImages = new Image[2];
    private Image[] effectImages = new Image[2];
    public byte[][] dataTable;
    /**
     * One entry per party slot. Cleared once that slot has been announced on line 94.
     */
    private boolean[] teamsEnabled = {true, true, true, true, true};
    private byte[][] stats;
    private byte[][][][] frameData = new byte[2][][][];
    public byte specialBattle = 0;
    private byte currentPlayer = 0;
    private byte currentIndex;
    private byte[][] cells;
    // entry 0 holds the number of pets in the order, the pet indices follow
    private byte[] turnOrder;
    private short[][] shortStates;
    private short[] attackTrack;
    public byte[][] namePointers;
    private byte[][] skillTable2;
    private byte levelUpIndex;

    /**
     * Per-tick update, dispatched on screenId. Cases that return end the tick. Cases that break,
     * including "break battle" from nested switches, fall out of the outer switch.
     */
    public final void updateBattle() {
        battle: switch (screenId) {
            case -125:
                battleScene.tick();
                return;
            case -87:
                return;
            case -86:
            case -15:
                if (battlePhase == 0) {
                    // cells is indexed by the pet's stats[1], which must equal its party slot.
                    // Line 647 keeps that true for captured pets. The flag is cleared so each
                    // pet's gains are shown only once. When the flag is set, stats[1][0] does not
                    // advance, so the same slot is checked again after the animation and then
                    // moves on.
                    if (cells[this.party[stats[1][0]].stats[1]][0] == 1) {
                        cells[this.party[stats[1][0]].stats[1]][0] = 0;
                        battlePhase = 1;
                        // Phase 1 holds the screen while animTimer is stepped down by decayAnim on
                        // each tick.
                        animTimer = 52;
                        System.out.println("+++++++++++++++++++++++++++++++");
                        recalcStats(stats[1][0], true);
                        loadTextArray(new StringBuffer().append("\u751f\u547d:+").append(shortStates[stats[1][0]][0]).append("#n")
                                .append("\u6cd5\u529b").append(":+").append(shortStates[stats[1][0]][1]).toString(), 128, 0);
                        loadTextArray(new StringBuffer().append("\u529b\u91cf:+").append(shortStates[stats[1][0]][3]).append("#n")
                                .append("\u9632\u5fa1").append(":+").append(shortStates[stats[1][0]][4]).append("#n")
                                .append("\u654f\u6377").append(":+").append(shortStates[stats[1][0]][5]).toString(), 128, 1);
                        loadNpcSprites(new StringBuffer().append("").append(namePointers[this.party[stats[1][0]].stats[0]][0]).toString(), 1);
                    } else {
                        stats[1][0]++;
                    }
                    if (stats[1][0] >= activeCount) {
                        releaseResources();
                        clearBusy();
                        StringBuffer buffer = new StringBuffer("");
                        for (byte slot = 0; slot < activeCount; slot++) {
                            // teamsEnabled has 5 entries, so activeCount must not exceed 5.
                            // Clearing the entry makes each slot announced only once while this
                            // scene lives.
                            if (this.party[slot].stats[8] > 0 && teamsEnabled[slot] && getAffinity(this.party[slot].stats[7], this.party[slot].stats[2]) == -1) {
                                buffer.append(new StringBuffer().append(getPetName(this.party[slot].stats[0])).append(",").toString());
                                teamsEnabled[slot] = false;
                            }
                        }
                        // Names are joined with a trailing comma, and the message shows only when
                        // at least one pet qualified.
                        if (!buffer.toString().equals("")) {
                            buffer.append("\u53ef\u4ee5\u8fdb\u5316\u4e86");
                            showMessage(buffer.toString(), 0);
                        }
                        return;
                    }
                    break;
                }
                if (battlePhase == 1) {
                    animTimer = decayAnim(animTimer, 4, true);
                    return;
                }
                break;
            case -50:
                {
                    BattleScene self = this;
                    switch (turnState) {
                        case 0:
                            // The turn starts only when both actionState entries reach 2.
                            if (self.actionState[1] == 2 && self.actionState[0] == 2) {
                                // bottomPadding -2 also resets the side and both ready flags
                                // before the turn starts.
                                if (self.bottomPadding == -2) {
                                    self.level = 0;
                                    self.stats[1][4] = 0;
                                    self.stats[0][4] = 0;
                                }
                                self.bottomPadding = -1;
                                self.initMenu();
                                // currentIndex -1 skips target evaluation and goes straight to the
                                // result check in state -3 for side 1.
                                if (self.currentIndex == -1) {
                                    self.turnState = -3;
                                    self.level = 1;
                                } else {
                                    byte side = self.level;
                                    BattleScene scene = self;
                                    screenId = -31;
                                    // Side 1 goes to state 2, and side 0 goes to state 1, where
                                    // the enemy picks its skill. Both sides evaluate each other
                                    // before acting.
                                    scene.turnState = side == 1 ? (byte) 2 : (byte) 1;
                                    scene.level = (byte) side;
                                    if (side == 1) {
                                        scene.sortStats(scene.party[scene.stats[1][0]]);
                                    }
                                    scene.evaluateTarget(scene.party[scene.stats[1][0]], scene.enemies[scene.stats[0][0]], 1);
                                    scene.evaluateTarget(scene.enemies[scene.stats[0][0]], scene.party[scene.stats[1][0]], 0);
                                }
                                if (self.currentPlayer == 0) {
                                    self.currentPlayer = 1;
                                    byte excitement;
                                    byte penalty;
                                    // The offset is stats[9] - 99, and integer division truncates
                                    // toward zero. So stats[9] 60 gives -39 / 20 * 20 = -20 and
                                    // the message shows, while 85 gives -14 / 20 = 0 and it does
                                    // not. Only stats[9] of 79 or less triggers it, and only on
                                    // the first turn because currentPlayer is set just above.
                                    if ((penalty = (byte) ((excitement = (byte) (self.party[self.stats[1][0]].stats[9] - 99)) > 1 ? 20
                                            : excitement / 20 * 20)) < 0) {
                                        self.showMessage("\u5174\u594b\u5ea6\u964d\u4f4e\uff0c\u653b\u51fb\u529b\u4e0b\u964d\uff0c\u8bf7\u53ca\u65f6\u8865\u5145\uff01",
                                                -1);
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case -31:
                {
                    BattleScene self = this;
                    actionTable[1][0] = (byte) moveTowardTarget(self.actionTable[1][0], self.actionTable[1][1], 1, false);
                    self.actionTable[0][0] = (byte) moveTowardTarget(self.actionTable[0][0], self.actionTable[0][1], 1, false);
                    switch (self.turnState) {
                        case -5:
                            {
                                // Once every entry in turnOrder has been processed, control moves
                                // to screen -15. stats[1][0] is reset to 0 there so the level-up
                                // pass starts from the first party slot.
                                if (self.battlePhase == 0 && self.stepIndex >= self.turnOrder[0]) {
                                    BattleScene scene = self;
                                    screenId = -15;
                                    scene.battlePhase = 0;
                                    scene.stats[1][0] = 0;
                                    scene.level = 3;
                                    scene.bottomPadding = 1;
                                    scene.effectImages[0] = null;
                                    scene.battleImages[0] = null;
                                    break battle;
                                }
                                // Adds 1 because turnOrder[0] holds the count.
                                byte petIndex = self.turnOrder[self.stepIndex + 1];
                                if (self.battlePhase == 0) {
                                    // A living pet loses 1 of stats[9] per turn, and a fainted one
                                    // loses 10, unless it has effect 36.
                                    if (self.party[petIndex].shortStats[0] > 0) {
                                        if (!hasEffectB(self.party[petIndex], 36)) {
                                            self.party[petIndex].stats[9]--;
                                        }
                                        self.stats[1][0] = petIndex;
                                        self.attackTrack[1] = self.party[petIndex].shortStats[0];
                                        self.attackTrack[2] = self.party[petIndex].shortStats[4];
                                        self.loadNpcSprites(new StringBuffer().append("").append(self.namePointers[self.party[petIndex].stats[0]][0])
                                                .toString(), 1);
                                        if (self.advanceAttack(petIndex, 0)) {
                                            self.battlePhase = 1;
                                        }
                                    } else {
                                        self.stepIndex++;
                                        if (!hasEffectB(self.party[petIndex], 36)) {
                                            self.party[petIndex].stats[9] -= 10;
                                        }
                                    }
                                } else if (self.battlePhase == 1) {
                                    self.advanceAttack(petIndex, 1);
                                    self.battlePhase = 2;
                                } else if (self.battlePhase == 2 && self.attackTrack[2] == self.party[petIndex].shortStats[4]) {
                                    if (!self.advanceAttack(petIndex, 2)) {
                                        self.battlePhase = 15;
                                    } else {
                                        self.battlePhase = 1;
                                    }
                                } else if (self.battlePhase > 2
                                        && ((self.battlePhase < 21 ? 1 : 0) & (self.attackTrack[2] == self.party[petIndex].shortStats[4] ? 1 : 0)) != 0
                                        && --self.battlePhase == 3) {
                                    self.battlePhase = 0;
                                    self.stepIndex++;
                                }
                                // attackTrack[2] is stepped toward shortStats[4] by
                                // moveTowardTarget with step 8. Phase 2 and the countdown wait
                                // until the two are equal.
                                self.attackTrack[2] = moveTowardTarget(self.attackTrack[2], self.party[petIndex].shortStats[4], 8, false);
                                break battle;
                            }
                        case -4:
                            if (self.captureCount == 0) {
                                if (++self.updateCounter >= self.petDisplay.length) {
                                    self.petDisplay = null;
                                    self.computePower(true);
                                    break battle;
                                }
                                self.showMessage(self.petDisplay[self.updateCounter].toString(), 0);
                            }
                            break;
                        case -3:
                            // Waits until the action animation of both sides (level and level ^ 1)
                            // has finished.
                            if (self.actionTable[self.level][2] == 0 && self.actionTable[self.level ^ 1][2] == 0) {
                                // level 0 means the enemy just acted, so the party pet is checked.
                                // The else path below handles level 1 and checks the enemy pet.
                                if (self.level == 0) {
                                    if (self.party[self.stats[1][0]].shortStats[0] < 1) {
                                        if (self.stats[1][3] == 1) {
                                            // The party pet is replaced unless it has effect 34,
                                            // the roll is below skillTable2[34][2], and
                                            // skillTable2[34][4] is 0. If all three hold,
                                            // startAttack is called instead.
                                            if (!hasEffectB(self.party[self.stats[1][0]], 34) || randomInt(100) >= self.skillTable2[34][2]
                                                    || self.skillTable2[34][4] != 0) {
                                                BattleScene scene = self;
                                                byte slot = 1;
                                                // The search for a living replacement starts at slot
                                                // 1. The loop body always ends in one pass, either
                                                // opening the pet menu or taking the no-pet-left
                                                // path.
                                                while (true) {
                                                    int found;
                                                    if (slot < scene.activeCount) {
                                                        if (scene.party[slot].shortStats[0] <= 0) {
                                                            slot++;
                                                            continue;
                                                        }
                                                        scene.level = 1;
                                                        scene.openPetMenu();
                                                        found = 1;
                                                    } else {
                                                        found = 0;
                                                    }
                                                    if (found == 0) {
                                                        // With no living pet left, a special battle ends
                                                        // through finishBattle(false). Otherwise the bag
                                                        // handles it, opening screen 60 the first time and
                                                        // calling showScreen if its menu is already open.
                                                        if (self.specialBattle != 0) {
                                                            self.specialBattle = 0;
                                                            self.packState();
                                                            self.releaseResources();
                                                            self.clearBusy();
                                                            self.finishBattle(false);
                                                            break battle;
                                                        }
                                                        if (self.bag.menuOpen) {
                                                            self.bag.showScreen(-4, true, true, 5);
                                                            break;
                                                        }
                                                        self.bag.menuOpen = true;
                                                        screenId = 60;
                                                    }
                                                    break;
                                                }
                                            } else {
                                                self.startAttack(self.party, 0);
                                            }
                                            if (self.currentIndex == 0 && self.enemies[self.stats[0][0]].shortStats[0] < 1) {
                                                self.currentIndex = -1;
                                            }
                                        } else {
                                            self.stats[1][1] = 2;
                                        }
                                        self.stats[0][4] = 1;
                                        break battle;
                                    }
                                    if (self.currentIndex == 0 && self.enemies[self.stats[0][0]].shortStats[0] < 1) {
                                        self.level = 1;
                                        break battle;
                                    }
                                    // A forced switch happens when the enemy's chosen skill id is
                                    // 30 and another party pet is available. The new pet is
                                    // swapped into slot 0 so stats[1][0] can be reset to 0.
                                    if (self.forceSwitchMode != -1 && self.stats[0][2] == 30 && self.advanceTarget(self.party, 1, self.activeCount)) {
                                        if (self.stats[1][0] != 0) {
                                            swapPets(self.party[self.stats[1][0]], self.party[0]);
                                        }
                                        self.stats[1][0] = 0;
                                        self.setupEnemyPet();
                                        screenId = -50;
                                        self.turnState = 0;
                                        self.stats[0][4] = 1;
                                        self.stats[1][4] = 1;
                                        self.showMessage("\u6c89\u7761\u4e4b\u6b4c\u6548\u679c\uff0c\u602a\u7269\u5f3a\u5236\u6362\u573a\uff01",
                                                1);
                                        self.level = 1;
                                        break battle;
                                    }
                                    // isInState(0) clears alive and hands the next action to the
                                    // enemy by setting its ready flag and clearing the party's.
                                    if (self.party[self.stats[1][0]].isInState(0)) {
                                        self.party[self.stats[1][0]].alive = 0;
                                        self.stats[0][4] = 1;
                                        self.stats[1][4] = 0;
                                        self.showMessage("\u77f3\u5316\u6548\u679c\u65e0\u6cd5\u884c\u52a8\uff0c\u53d7\u5230\u7684\u4f24\u5bb3\u51cf\u5c1130%",
                                                -1);
                                    }
                                    // Moves on to state 9 only once captureCount is 0; otherwise
                                    // this check repeats on the next tick.
                                    if (self.captureCount == 0) {
                                        self.turnState = 9;
                                        decayTimer(self.enemies[self.stats[0][0]]);
                                        break battle;
                                    }
                                    break;
                                }
                                if (self.enemies[self.stats[0][0]].shortStats[0] < 1) {
                                    if (self.stats[0][3] == 1) {
                                        if (self.currentIndex == 0 && self.party[self.stats[1][0]].shortStats[0] < 1) {
                                            self.level = 0;
                                            break battle;
                                        }
                                        // This mirrors line 222 for the enemy side, but it reads
                                        // skillTable2[34][3] where the party side reads [4].
                                        if (hasEffectB(self.enemies[self.stats[0][0]], 34) && randomInt(100) < self.skillTable2[34][2] && self.skillTable2[34][3] == 0) {
                                            self.startAttack(self.enemies, 1);
                                        } else if (self.advanceTarget(self.enemies, 0, self.enemyCount)) {
                                            self.setupPlayerPet();
                                            screenId = -50;
                                            self.turnState = 0;
                                        } else {
                                            System.out.println("\u6218\u6597\u7ed3\u675f\uff0c\u83b7\u5f97\u5b9d\u7bb1+++++++++++++++++++++++++++");
                                            self.grantReward();
                                        }
                                        // A currentIndex of -1 is restored to 0 here and both
                                        // sides are marked ready again.
                                        if (self.currentIndex == -1) {
                                            self.currentIndex = 0;
                                            self.stats[1][4] = 1;
                                            self.stats[0][4] = 1;
                                        }
                                    } else {
                                        self.stats[0][1] = 2;
                                    }
                                    self.stats[1][4] = 1;
                                    break battle;
                                }
                                if (self.currentIndex == 0 && self.party[self.stats[1][0]].shortStats[0] < 1) {
                                    self.level = 0;
                                    break battle;
                                }
                                // Mirror of line 273: party skill id 30 forces the enemy to switch
                                // when another enemy is available.
                                if (self.forceSwitchMode != -1 && self.stats[1][2] == 30 && self.advanceTarget(self.enemies, 0, self.enemyCount)) {
                                    self.setupPlayerPet();
                                    screenId = -50;
                                    self.turnState = 0;
                                    self.stats[0][4] = 1;
                                    self.stats[1][4] = 1;
                                    break battle;
                                }
                                self.turnState = 9;
                                decayTimer(self.party[self.stats[1][0]]);
                                break battle;
                            }
                            break;
                        case 1:
                            {
                                // the enemy picks the skill it will use this turn
                                BattleScene scene = self;
                                byte lastSkill = 5;
                                byte roll = (byte) randomInt(100);
                                // Scans skill slots stats[10] to stats[15] downward, with -1
                                // marking an empty slot. skillCount is the highest filled slot +
                                // 1, so a gap below a filled slot still counts as a slot.
                                for (; lastSkill > -1 && scene.enemies[scene.stats[0][0]].stats[lastSkill + 10] == -1; lastSkill--) {}
                                byte skillCount = (byte) (lastSkill + 1);
                                if (scene.enemyAiMode != 4) {
                                    byte slot = 0;
                                    byte chance = (byte) randomInt(100);
                                    // Checks the two special skill slots stats[16] and stats[17].
                                    // "break" leaves the switch and records the slot, and
                                    // "continue" tries the next slot. A hit stores slot + 6, so 6
                                    // or 7, which line 482 turns into stats[16] or stats[17] by
                                    // adding 10.
                                    for (; slot < 2; slot++) {
                                        switch (scene.enemies[scene.stats[0][0]].stats[slot + 16]) {
                                            case 26:
                                                if (isHpBelow(scene.enemies[scene.stats[0][0]], 50) && chance < 30) {
                                                    break;
                                                }
                                                continue;
                                            case 27:
                                                if (isHpBelow(scene.enemies[scene.stats[0][0]], 50) && chance < 20) {
                                                    break;
                                                }
                                                continue;
                                            case 28:
                                                if (isHpBelow(scene.enemies[scene.stats[0][0]], 30) && chance < 30) {
                                                    break;
                                                }
                                                continue;
                                            case 30:
                                                if (scene.matchupScore(scene.party[scene.stats[1][0]], scene.enemies[scene.stats[0][0]]) < 0
                                                        && chance < 20) {
                                                    break;
                                                }
                                                continue;
                                            case 31:
                                                if (chance < 50) {
                                                    break;
                                                }
                                                continue;
                                            default:
                                                continue;
                                        }
                                        scene.stats[0][2] = (byte) (slot + 6);
                                        break;
                                    }
                                    // slot ends at 2 only when neither special skill fired, and
                                    // only then is a regular slot chosen by roll.
                                    if (slot > 1) {
                                        // Weights by skill count. With 2 skills, a roll below 20
                                        // takes slot 0 and the rest take slot 1. With 3, below 5
                                        // takes slot 0, above 40 takes slot 2, and the rest take
                                        // slot 1. With 4, slot 0 is never picked. With more, the
                                        // weights are 60/25/10/5 over the top four slots.
                                        switch (skillCount) {
                                            case 1:
                                                scene.stats[0][2] = 0;
                                                break;
                                            case 2:
                                                if (roll < 20) {
                                                    scene.stats[0][2] = 0;
                                                    break;
                                                }
                                                scene.stats[0][2] = 1;
                                                break;
                                            case 3:
                                                if (roll < 5) {
                                                    scene.stats[0][2] = 0;
                                                    break;
                                                }
                                                if (roll > 40) {
                                                    scene.stats[0][2] = 2;
                                                    break;
                                                }
                                                scene.stats[0][2] = 1;
                                                break;
                                            case 4:
                                                if (roll < 15) {
                                                    scene.stats[0][2] = 1;
                                                    break;
                                                }
                                                if (roll < 40) {
                                                    scene.stats[0][2] = 2;
                                                    break;
                                                }
                                                scene.stats[0][2] = 3;
                                                break;
                                            default:
                                                if (roll < 60) {
                                                    scene.stats[0][2] = (byte) (skillCount - 1);
                                                    break;
                                                }
                                                if (roll < 85) {
                                                    scene.stats[0][2] = (byte) (skillCount - 2);
                                                    break;
                                                }
                                                if (roll < 95) {
                                                    scene.stats[0][2] = (byte) (skillCount - 3);
                                                    break;
                                                }
                                                scene.stats[0][2] = (byte) (skillCount - 4);
                                                break;
                                        }
                                    }
                                } else {
                                    // In enemyAiMode 4, special skills are never tried and the
                                    // weights lean toward the higher slots. With 2 skills, a roll
                                    // below 65 takes slot 1. With 3, below 45 takes slot 2, above
                                    // 75 takes slot 1, and 45 to 75 takes slot 0.
                                    switch (skillCount) {
                                        case 1:
                                            scene.stats[0][2] = 0;
                                            break;
                                        case 2:
                                            if (roll < 65) {
                                                scene.stats[0][2] = 1;
                                                break;
                                            }
                                            scene.stats[0][2] = 0;
                                            break;
                                        case 3:
                                            if (roll < 45) {
                                                scene.stats[0][2] = 2;
                                                break;
                                            }
                                            if (roll > 75) {
                                                scene.stats[0][2] = 1;
                                                break;
                                            }
                                            scene.stats[0][2] = 0;
                                            break;
                                        default:
                                            if (roll < 45) {
                                                scene.stats[0][2] = (byte) (skillCount - 1);
                                                break;
                                            }
                                            if (roll < 75) {
                                                scene.stats[0][2] = (byte) (skillCount - 2);
                                                break;
                                            }
                                            if (roll < 95) {
                                                scene.stats[0][2] = (byte) (skillCount - 3);
                                                break;
                                            }
                                            scene.stats[0][2] = (byte) (skillCount - 4);
                                            break;
                                    }
                                }
                                // From here stats[0][2] holds the skill id, not the slot index.
                                // The checks for 30 in state -3 compare against this id.
                                scene.stats[0][2] = scene.enemies[scene.stats[0][0]].stats[scene.stats[0][2] + 10];
                                self.setPetReady(0);
                                break battle;
                            }
                        case 9:
                            {
                                // Both ready flags clear means the round is over. Both are set
                                // again, and the status text for the party pet's first matching
                                // state is shown; states are checked in order 1 to 5.
                                if (self.stats[1][4] == 0 && self.stats[0][4] == 0) {
                                    self.stats[1][4] = 1;
                                    self.stats[0][4] = 1;
                                    self.level = 1;
                                    self.initMenu();
                                    String effectText = "";
                                    if (self.party[self.stats[1][0]].isInState(1)) {
                                        effectText = "\u660f\u7761\u6548\u679c\uff0c\u547d\u4e2d\u7387\u4e0b\u964d50%";
                                    } else if (self.party[self.stats[1][0]].isInState(2)) {
                                        effectText = "\u6495\u88c2\u6548\u679c\uff0c\u51cf\u5c11\u5f53\u524d\u8840\u91cf\u768410%";
                                    } else if (self.party[self.stats[1][0]].isInState(3)) {
                                        effectText = "\u9b45\u60d1\u6548\u679c\uff0c\u4e0d\u80fd\u9003\u8dd1\uff0c\u589e\u52a0\u6355\u83b7\u5ba0\u7269\u7684\u51e0\u7387";
                                    } else if (self.party[self.stats[1][0]].isInState(4)) {
                                        effectText = "\u7981\u9522\u6548\u679c\uff0c\u4e0d\u80fd\u9003\u8dd1\uff0c\u589e\u52a0\u53d7\u5230\u7684\u4f24\u5bb320%\uff0c\u4e0d\u80fd\u6362\u602a\uff0c\u4e0d\u80fd\u4f7f\u7528\u9053\u5177";
                                    } else if (self.party[self.stats[1][0]].isInState(5)) {
                                        effectText = "\u8150\u8680\u6548\u679c\uff0c\u6bcf\u56de\u5408\u53d7\u5230\u4e00\u5b9a\u4f24\u5bb3";
                                    }
                                    if (!effectText.equals("")) {
                                        self.showMessage(effectText, -1);
                                    }
                                    break battle;
                                }
                                BattleScene scene;
                                byte side;
                                if (self.stats[1][4] != 0 && self.stats[0][4] != 0) {
                                    // The pet with the higher stats[3] acts first, and a tie goes
                                    // to the party. When only one side is ready, that side acts.
                                    if (self.party[self.stats[1][0]].stats[3] >= self.enemies[self.stats[0][0]].stats[3]) {
                                        scene = self;
                                        side = 1;
                                    } else {
                                        scene = self;
                                        side = 0;
                                    }
                                } else {
                                    scene = self;
                                    if (self.stats[1][4] != 0) {
                                        side = 1;
                                    } else {
                                        side = 0;
                                    }
                                }
                                scene.level = side;
                                if (self.level == 1) {
                                    self.stats[1][4] = 0;
                                    if (self.party[self.stats[1][0]].isInState(0)) {
                                        self.party[self.stats[1][0]].alive = 0;
                                        self.stats[0][4] = 1;
                                        self.showMessage("\u77f3\u5316\u6548\u679c\u65e0\u6cd5\u884c\u52a8\uff0c\u53d7\u5230\u7684\u4f24\u5bb3\u51cf\u5c1130%",
                                                -1);
                                        break battle;
                                    }
                                    // With stats[9] below 41, the party pet loses the turn on a
                                    // roll below 25.
                                    if (self.party[self.stats[1][0]].stats[9] < 41 && randomInt(100) < 25) {
                                        self.showMessage("\u5fe0\u8bda\u5ea6\u8fc7\u4f4e\uff0c\u5ba0\u7269\u4e0d\u670d\u4ece\u4e3b\u4eba\u547d\u4ee4",
                                                -1);
                                        break battle;
                                    }
                                    self.setPetReady(1);
                                    break battle;
                                }
                                // The enemy side acts only when captureCount is 0. isInState(0)
                                // makes it lose the action, and otherwise state 1 picks its skill.
                                if (self.captureCount == 0) {
                                    self.stats[0][4] = 0;
                                    if (self.enemies[self.stats[0][0]].isInState(0)) {
                                        self.enemies[self.stats[0][0]].alive = 0;
                                        break battle;
                                    }
                                    self.turnState = 1;
                                    break battle;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case -30:
                // With no active slot, battlePhase counts 8 ticks before the turn starts.
                if (activeSlot == -1 && ++battlePhase >= 8) {
                    BattleScene self = this;
                    screenId = -50;
                    self.turnState = 0;
                    self.bonusX = 28;
                    self.level = 1;
                    return;
                }
                break;
            case -21:
                {
                    BattleScene self = this;
                    if (battlePhase == 0) {
                        // Same level-up display as screen -15, but it walks levelUpIndex instead
                        // of stats[1][0].
                        if (self.cells[self.levelUpIndex][0] == 1) {
                            self.cells[self.levelUpIndex][0] = 0;
                            self.battlePhase = 1;
                            self.animTimer = 52;
                            System.out.println("-----------------------------------------");
                            self.recalcStats(self.levelUpIndex, true);
                            self.loadTextArray(new StringBuffer().append("\u751f\u547d:+").append(self.shortStates[self.levelUpIndex][0]).append("#n")
                                    .append("\u6cd5\u529b").append(":+").append(self.shortStates[self.levelUpIndex][1]).toString(), 128, 0);
                            self.loadTextArray(new StringBuffer().append("\u529b\u91cf:+").append(self.shortStates[self.levelUpIndex][3]).append("#n")
                                    .append("\u9632\u5fa1").append(":+").append(self.shortStates[self.levelUpIndex][4]).append("#n")
                                    .append("\u654f\u6377").append(":+").append(self.shortStates[self.levelUpIndex][5]).toString(), 128, 1);
                            self.loadNpcSprites(new StringBuffer().append("").append(self.namePointers[self.party[self.levelUpIndex].stats[0]][0]).toString(), 1);
                        } else {
                            self.levelUpIndex++;
                        }
                        if (self.levelUpIndex >= self.activeCount) {
                            // A nextScreen of -1 returns to screen -20 and drops the level-up
                            // data. Otherwise the bag caches are dropped and the battle resumes on
                            // nextScreen with both ready flags cleared.
                            if (self.bag.nextScreen == -1) {
                                screenId = -20;
                                self.cells = null;
                                self.shortStates = null;
                                self.battleImages[1] = null;
                                break;
                            }
                            self.bag.cache = null;
                            self.bag.cacheB = null;
                            self.bag.cacheC = null;
                            screenId = self.bag.nextScreen;
                            self.loadNpcSprites(new StringBuffer().append("").append(self.namePointers[self.party[self.stats[1][0]].stats[0]][0]).toString(),
                                    1);
                            self.stats[1][3] = 0;
                            self.stats[1][1] = 0;
                            self.stats[0][4] = 0;
                            self.stats[1][4] = 0;
                            break;
                        }
                    } else if (self.battlePhase == 1) {
                        self.animTimer = decayAnim(self.animTimer, 4, true);
                    }
                    return;
                }
            case -20:
                bag.updateWorld();
                return;
            case -19:
                if (cooldowns == 0 && battlePhase == 0) {
                    byte itemId = skillTable[stateZ][selected][0];
                    removeItem(itemId, 1);
                    short baseChance;
                    // Capture chance: 50, plus 30 times the table entry for itemId 9, 10 or 11,
                    // minus enemy stats[2], plus 60 / stats[2], minus current HP as a percentage
                    // of shortStats[2], then scaled by (7 - 2 * (stats[8] - 1)) / 10. Example:
                    // itemId 9, stats[2] 10, HP 50 of 100, stats[8] 1 gives 50 + 30 - 10 + 6 - 50
                    // = 26, then 26 * 7 / 10 = 18. Any other itemId throws
                    // ArrayIndexOutOfBoundsException, and stats[2] or shortStats[2] of zero throws
                    // ArithmeticException.
                    short chance = (short) ((baseChance = (short) (50 + (new byte[]{1, 3, 14})[itemId - 9] * 30 - enemies[stats[0][0]].stats[2]
                            + 60 / enemies[stats[0][0]].stats[2] - enemies[stats[0][0]].shortStats[0] * 100 / enemies[stats[0][0]].shortStats[2]))
                            * (7 - 2 * (enemies[stats[0][0]].stats[8] - 1)) / 10);
                    if (enemies[stats[0][0]].state == 3) {
                        chance += 30;
                    }
                    if (hasEffectB(this.party[stats[1][0]], 38)) {
                        chance += skillTable2[38][0];
                    }
                    // The item was already removed, so a full party and full storage still consume
                    // it. The turn then passes to the enemy through state 9.
                    if (storageCount == maxStorageSize && activeCount == maxPartySize) {
                        showMessage("\u6240\u80fd\u643a\u5e26\u7684\u5ba0\u7269\u5df2\u7ecf\u8fbe\u5230\u4e0a\u9650\uff01", -1);
                        stats[0][4] = 1;
                        stats[1][4] = 0;
                        screenId = -31;
                        turnState = 9;
                        break;
                    }
                    // On success the enemy is added as the last party slot, and its stats[1] is
                    // set to that slot index for the cells lookups.
                    if (randomInt(100) < chance) {
                        stats[0][1] = 2;
                        stats[0][3] = 1;
                        showMessage(new StringBuffer().append("\u6355\u83b7").append(getPetName(enemies[stats[0][0]].stats[0]))
                                .append("\u5df2\u6210\u529f\uff01").toString(), 0);
                        addToParty(enemies[stats[0][0]], -1, false);
                        this.party[activeCount - 1].stats[1] = (byte) (activeCount - 1);
                        screenId = -31;
                        computePower(false);
                        // lastState -1 means there is nothing to restore. Otherwise needsRefresh
                        // is raised once and lastState is cleared.
                        if (lastState != -1) {
                            needsRefresh = true;
                            lastState = -1;
                            break;
                        }
                    } else {
                        battlePhase = 1;
                        StringBuffer buffer = new StringBuffer(new StringBuffer()
                                .append("\u6ca1\u6709\u6355\u83b7\u5230").append(getPetName(enemies[stats[0][0]].stats[0])).toString());
                        // Without effect 37, and with the enemy in neither state 3 nor 4, the
                        // escape text is added. battlePhase stays 1, so line 675 ends the battle
                        // once captureCount is 0. Otherwise the enemy gets the next action.
                        if (!hasEffectB(this.party[stats[1][0]], 37) && enemies[stats[0][0]].state != 4 && enemies[stats[0][0]].state != 3) {
                            String[] escapeLines = {"\u6d41\u7740\u6cea\u9003\u8dd1\u4e86\uff01",
                                    "\u62fc\u4e86\u547d\u7684\u9003\u8dd1\u4e86\uff01",
                                    "\u76ef\u4e86\u4f60\u4e00\u773c\uff0c\u9003\u8d70\u4e86\uff01"};
                            buffer.append(new StringBuffer().append("#n").append(getPetName(enemies[stats[0][0]].stats[0]))
                                    .append(escapeLines[randomInt(3)]).toString());
                        } else {
                            stats[0][4] = 1;
                            stats[1][4] = 0;
                            screenId = -31;
                            turnState = 9;
                        }
                        showMessage(buffer.toString(), -1);
                    }
                    return;
                }
                if (battlePhase == 1 && captureCount == 0) {
                    packState();
                    releaseResources();
                    clearBusy();
                    return;
                }
                break;
            case -11:
                exitBattle(false);
                return;
            case -10:
                bag.updateMenu();
                return;
            case 35:
                // animFrame wraps after 50 ticks and sets cursorY back to 1.
                if (++animFrame > 50) {
                    animFrame = 0;
                    cursorY = 1;
                }
                if (stepIndex == 2 && battlePhase == -1 && animTimer == 0) {
                    showStatMenu();
                    // level 6 shows a stored pet, and any other level shows a party pet, both
                    // indexed by selected.
                    showPetInfo(level == 6 ? storedPets[selected] : this.party[selected]);
                }
                break;
            case 69:
                return;
            case 73:
                return;
            case 100:
                if (battlePhase == 1) {
                    closeMenu();
                    battlePhase = 0;
                    exitBattle(true);
                    return;
                }
                break;
            default:
                break;
        }
    }
}
