import javax.microedition.lcdui.Image;

// Battle screen and its nested menus.
public final class BattleScene extends UiRenderer {
    SubScreen battleScene;
    String numberText = "0";
    public int phase = 0;
    public boolean confirmMode = false;
    public Bag bag;
    public Pet[] party;
    private Pet[] storedPets;
    private Pet[] enemies;
    public int gold = 1000;
    public int medals = 10;
    public byte maxPartySize = 3;
    public byte pageSize = 10;
    public byte[] catchCounts;
    public byte actionMode = 1;
    public byte lastAction;
    public byte hitCount;
    public byte selectedItem = -1;
    public byte battlePhase;
    static int screenId = 1;
    private byte subState = 0;
    private byte subIndex;
    private byte battleState;
    private byte mode = 0;
    private byte[][][] skillTable;
    private byte[] itemCounts;
    private StringBuffer[] szArray;
    private StringBuffer[] roundText;
    private byte[][] itemIds;
    private short[][] itemPrices;
    private byte confirmState = 0;
    public byte savedScroll = 0;
    public byte savedCursor = 0;
    private byte gridSize = 8;
    private byte pageOffset = 0;
    private byte[][] bookItems;
    int unitPrice = 0;
    private byte[][] boxData;
    private int keyCode;
    public byte captureCount;
    private short animTimer;
    private Image[] images = new Image[2];
    public byte[][] statTable;
    private byte[][] battleTable;
    public byte viewFlag = 0;
    private byte retryCount = 0;
    private byte evolveTarget;
    public byte[][] nameTable;
    private byte[] flagBytes;
    /**
     * Cells 0 to 7 hold skill ids, and cell 8 serves as their count for cursor movement.
     */
    private byte[] gridCells = new byte[9];
    private byte[][] skillTable2;

    /**
     * Handles one key press by dispatching on the static screenId. Paths that return early skip
     * the final clearing of PetGameCanvas.keyPending, so that key stays pending.
     */
    public final void onKeyPressed(int key) {
		this.keyCode = key;
		if (screenId == 98) {
			if (this.keyCode == 48) {// 键盘0
				screenId = this.game.lastScreenId;
				this.game.updateMusic(this.game.musicWrapper.previousTrack, true);
			}
			PetGameCanvas.keyPending = false;
			return;
		}

		if (this.captureCount > 0) {
			PetGameCanvas.keyPending = false;
			return;
		}
			
		if (this.captureCount < 0) {
			if (this.animTimer == 0 && isSelectKey(this.keyCode))
				this.captureCount = 0;
			PetGameCanvas.keyPending = false;
			return;
		} else {
			switch (screenId) {
			case 60:
				PetGameCanvas.keyPending = false;
				screenId = 61;
				setItems(new String[]{"\u7ee7\u7eed", 
						"\u653e\u5f03"});
				this.selectedItem = 0;
				break;
			case 67:
				if (this.keyCode == -7) {
					initBook(false);
					PetGameCanvas.keyPending = false;
					break;
				}
				break;
			case 65: {
				if (this.game.isBusy())
					return;
				handleMenuSelect(this.keyCode);
				break;
			}
			case 61: {
				if (isSelectKey(this.keyCode)) {
					if (this.selectedItem == 1) {
						screenId = 0;
						this.menuItems = null;
						enterMenu();
					} else if (this.selectedItem == 0) {
						reset();
					}
					this.selectedItem = -1;
				} else if (isUpKey(this.keyCode))
					this.selectedItem = (byte) (this.selectedItem ^ 0x1);
				PetGameCanvas.keyPending = false;
				break;
			}
			case -10: {
				this.bag.onKeyRelease(this.keyCode);
				break;
			}
			case -20:
				if (this.game.isBusy())
					return;
				this.bag.onKeyInput(this.keyCode);
				break;
			case -21:
				// This uses break rather than return, so the keyPending clearing at the end still
				// runs.
				if (this.game.isBusy())
					break;
				if (this.battlePhase == 1 && this.animTimer == 0)
					this.battlePhase = 0;
				break;
			case -15:
				if (this.game.isBusy())
					return;
				if (this.battlePhase == 1 && this.animTimer == 0)
					this.battlePhase = 0;
				break;
			case 22: {
				handleKey();
				break;
			}
			case -127: {
				if (this.keyCode == -7) {
					if (this.confirmMode) {
						// battleScene is cleared on both -7 paths. Every other key here needs it
						// to be non-null.
						this.battleScene = null;
						this.confirmMode = false;
						exitBattle(true);
					} else {
						this.bag.show(5, false, false, 6);
						this.scrollTop = 3;
						this.counter = 1;
						this.battleScene = null;
					}
				} else {
					this.battleScene.processKey(this.keyCode);
				}
				PetGameCanvas.keyPending = false;
				break;
			}
			case -125: {
				this.battleScene.handleSecondaryKey(this.keyCode);
				PetGameCanvas.keyPending = false;
				break;
			}
			case -31: {
				if (this.game.isBusy())
					break;
				switch (this.subState) {
				case 2:
					if (isDownKey(this.keyCode)) {
						this.menuIndex = wrapIndex(this.menuIndex, 0,
								this.menuItems.length - 1, this.keyCode);
						break;
					}
					if (isSelectKey(this.keyCode)) {
						if (this.menuIndex == 0) {
							// A pet whose stats[9] is 0 cannot attack.
							if ((this.party[this.battleTable[1][0]]).stats[9] == 0) {
								showMessage("\u5ba0\u7269\u5fe0\u8bda\u5ea6\u4e3a0\uff0c\u8bf7\u7acb\u523b\u8865\u5145\uff01",
										-1);
								break;
							}
							sortStats(this.party[this.battleTable[1][0]]);
							this.subState = 3;
							// 跳过被动技能
							while (this.gridCells[this.retryCount] > 32)
								this.retryCount = (byte) (this.retryCount + 1);
							this.selected = this.retryCount;
							// Tries to keep the cursor about four rows below the top. For example,
							// selected 7 gives scrollTop 3. Any result below 1 becomes 0, so
							// selected 5 also gives 0.
							this.scrollTop = (byte) (this.selected - 4);
							if (this.scrollTop < 1)
								this.scrollTop = 0;
						} else if (this.menuIndex == 1) {
							if ((this.party[this.battleTable[1][0]]).state == 4)// 禁锁
							{
								showMessage(
										"\u7981\u9522\u4e2d\u65e0\u6cd5\u4f7f\u7528\u9053\u5177\uff01",
										-1);
								break;
							}
							openItemBox(0);
						} else if (this.menuIndex == 2) {
							if ((this.party[this.battleTable[1][0]]).state == 4)// 禁锁
							{
								showMessage(
										"\u7981\u9522\u4e2d\u65e0\u6cd5\u66f4\u6362\u5ba0\u7269\uff01",
										-1);
								break;
							}
							this.actionMode = -2;
							openPetMenu();
						} else if (this.menuIndex == 3) {
							initShop(0, 0);
						} else if (this.menuIndex == 4) {// 逃跑
							// Escape is possible only when battleState is 4.
							if (this.battleState != 4) {
								showMessage("\u65e0\u6cd5\u9003\u8dd1\uff01", 0);
								break;
							}
							// The escape threshold is own stats[2] minus enemy stats[2] plus 60.
							// For example, 30 against 40 gives 50, and any roll of 50 or more
							// fails.
							short escapeChance = (short) ((this.party[this.battleTable[1][0]]).stats[2] - (this.enemies[this.battleTable[0][0]]).stats[2] + 60);
							int n = 0;
							if (randomInt(100) >= escapeChance)
								n = 1;
							// Effect 41 forces success whatever the roll. It is checked before
							// state 3 or 4, which would otherwise block the escape outright (n =
							// 2).
							if (hasEffectB(
									this.party[this.battleTable[1][0]], 41)) {
								n = 0;
							} else if (this.party[this.battleTable[1][0]].state == 3
									|| this.party[this.battleTable[1][0]].state == 4) {
								n = 2;
							}
							if (n == 0) {
								sortBySpeed();
								releaseResources();
								clearBusy();
								break;
							}
							// On failure the enemy side gets flag 1 in column 4 and the party gets
							// 0. The turn then moves on through subState 9. In the blocked case
							// only the message is shown and subState stays 2.
							if (n == 1) {
								showMessage("\u9003\u8dd1\u5931\u8d25\uff01",
										1);
								this.battleTable[0][4] = 1;
								this.battleTable[1][4] = 0;
								this.subState = 9;
								break;
							}
							showMessage(
									"\u88ab\u602a\u7269"
											+ ((
													this.party[this.battleTable[1][0]]).state == 4 ? "\u7981\u9522\u4e2d"
													: "\u7684\u7535\u773c\u9b45\u60d1\u4e86")
											+ "\uff0c" + "\u65e0\u6cd5\u9003\u8dd1\uff01",
									1);
						} else {
							break;
						}
					}
					break;
				case 3:// 出招
					if (isUpKey(this.keyCode)) {
						updateSelection(0, this.gridCells[8], 5, this.keyCode);
						this.scrollX = 64;
						this.retryCount = (byte) this.selected;
						break;
					}
					if (isSelectKey(this.keyCode)) {
						if (this.gridCells[this.selected] > 32) {
							showMessage(
									"\u88ab\u52a8\u6280\u80fd\u65e0\u6cd5\u4f7f\u7528!",
									0);
							break;
						}
						// The skill's cost in skillTable2[id][1] must not exceed shortStats[1].
						if ((this.party[this.battleTable[1][0]]).shortStats[1] < this.skillTable2[this.gridCells[this.selected]][1]) {
							showMessage(
									"\u9700\u8981\u7684\u6cd5\u529b\u503c\u4e0d\u591f\uff01",
									0);
							break;
						}
						this.battleTable[this.mode][2] = this.gridCells[this.selected];
						this.subState = 9;
					} else if (isBackKey(this.keyCode)) {
						this.subState = 2;
					}
					break;
				case 4:
				case 5:
					if (isUpKey(this.keyCode)) {
						updateSelection(0, 6, this.gridCells[8], this.keyCode);
						break;
					}
					if (isSelectKey(this.keyCode)) {
						break;
					}
					if (isBackKey(this.keyCode))
						this.subState = 2;
					break;
				default:
					break;
				}
				break;
			}
			case 68:// 图鉴
				if (this.game.isBusy())
					return;
				if (isSelectKey(this.keyCode)
						&& this.catchCounts[this.bookItems[this.menuIndex][this.selected]] != 0) {
					BattleScene battlescene = this;
					screenId = 67;
					battlescene
							.loadNpcSprites(
									(new StringBuffer())
											.append("")
											.append((battlescene.nameTable[battlescene.bookItems[battlescene.menuIndex][battlescene.selected]][0]))
											.toString(), 1);
					break;
				}
				if (this.keyCode == -7) {
					this.menuItems = null;
					this.bookItems = null;
					setPhase(0);
					startBattle(3);
					break;
				}
				if (isDownKey(this.keyCode)) {
					this.menuIndex = wrapIndex(this.menuIndex, 0, 4,
							this.keyCode);
					this.selected = 0;
					this.scrollTop = 0;
					// These are the cumulative page ends of the book tabs. Tab k starts at
					// mutual[k-1] and holds mutual[k] - mutual[k-1] entries. For example, tab 2
					// gives offset 10 with 5 entries. menuIndex wraps within 0..4, so
					// mutual[menuIndex] stays in range.
					byte mutual[] = { 5, 10, 15, 20, 25 };
					if (this.menuIndex == 0) {
						this.pageOffset = 0;
						this.hitCount = 5;
						break;
					}
					this.pageOffset = mutual[this.menuIndex - 1];
					this.hitCount = (byte) (mutual[this.menuIndex] - mutual[this.menuIndex - 1]);
					break;
				}
				if (isUpKey(this.keyCode))
					updateSelection(0, this.hitCount, this.gridSize,
							this.keyCode);
				break;
			case 25: {
				if (this.game.isBusy()) {
					return;
				}
				if (this.selectedItem == -1) {
					if (isSelectKey(this.keyCode)
							&& this.itemCounts[this.stateZ] > 0) {
						byte idx = this.stateZ;
						String mutual = "\u8fd4\u56de";
						byte row = this.selected;
						byte itemId = this.skillTable[idx][row][0];
						// The use option is offered for category 0 or items 16 and 17. It is
						// dropped for 14 and 15 when actionMode is -1, and for 8 to 11 otherwise.
						// Category 2 offers learning instead. Everything else gets only the back
						// option.
						if ((idx == 0 || itemId == 16 || itemId == 17) && (
								this.actionMode == -1 ? (itemId != 14 && itemId != 15)
										: (itemId != 9 && itemId != 10 && itemId != 11 && itemId != 8)))
							mutual = "\u4f7f\u7528#n\u8fd4\u56de";
						else if (idx == 2)
							mutual = "\u5b66\u4e60#n\u8fd4\u56de";
						
						loadTextArray(mutual, 128, 0);
						this.selectedItem = 0;
						break;
					}
					if (isDownKey(this.keyCode)) {
						this.stateZ = wrapIndex(this.stateZ, 0,
								this.menuItems.length - 1, this.keyCode);
						// Each category keeps its own cursor and scroll in scratchA and scratchB.
						// The cursor is clamped to the last item, so an empty category leaves
						// selected at -1.
						this.scrollTop = (byte) this.scratchB[this.stateZ];
						this.selected = (byte) this.scratchA[this.stateZ];
						if (this.selected >= this.itemCounts[this.stateZ])
							this.selected = (byte) (this.itemCounts[this.stateZ] - 1);
						break;
					}
					if (isBackKey(this.keyCode)) {
						if (this.mode == 9) {
							this.mode = 5;
							this.stateA = 0;
							this.subIndex = 0;
							this.stateA = 0;
							openPetMenu();
						} else if (this.actionMode == -1) {
							this.mode = 1;
							initMenu();
							loadNpcSprites((new StringBuffer())
									.append("")
									.append(this.nameTable[this.party[0].stats[0]][0])
									.toString(), 1);
							this.boxData = null;
						} else {
							setPhase(0);
							startBattle(2);
							this.boxData = null;
						}
						break;
					}
					if (isUpKey(this.keyCode)) {
						if (this.itemCounts[this.stateZ] > 0)
							updateSelection(0, this.itemCounts[this.stateZ],
								this.gridSize, this.keyCode);
						this.scratchA[this.stateZ] = (byte) this.selected;
						this.scratchB[this.stateZ] = (byte) this.scrollTop;
					}
				} else {
						handlePopupKey();
					}
				break;
			}
			case 35:
				if (this.game.isBusy()) {
					return;
				}
				if (stateY == 0) {
					Pet pets[] = (mode == 6 ? this.storedPets : this.party);
					if (this.selectedItem == -1) {
						if (isSelectKey(this.keyCode)
								&& this.hitCount != 0) {
							if (this.actionMode == 1) {
								if (this.mode == 15) {
									runAction();
									break;
								}
								
								if (this.mode == 13) {
									// The item id is evolveTarget + 3. Ids of 35 and up have a
									// level requirement at flagBytes[id - 35]. For example,
									// evolveTarget 33 reads flagBytes[1].
									if (this.evolveTarget + 3 >= 35 && (this.flagBytes[this.evolveTarget + 3 - 35] > this.game.levelRequirements[3])) {
										drawFrameBox(-5, 44, 138, 68, 2);
										this.showMessage("\u8bad\u7ec3\u5e08"
												+ this.flagBytes[this.evolveTarget + 3 - 35]
												+ "\u7ea7\u624d\u80fd\u5b66"
												, 0);
										break;
									}
									if (hasEffectB(
											pets[this.selected],
											this.evolveTarget)) {
										this.showMessage(
												getPetName(((pets[this.selected]).stats[0]))
														+ "\u5df2\u62e5\u6709\u8be5\u6280\u80fd"
														, 0);
										break;
									}
									// 两个技能栏都已占用
									if (pets[this.selected].stats[16] != -1 && pets[this.selected].stats[17] != -1) {
										sortStats(pets[this.selected]);
										this.images[1] = null;
										switchView(1, 0);
										break;
									}
									if (pets[this.selected].stats[16] == -1) {
										pets[this.selected].stats[16] = this.evolveTarget;
									} else {
										pets[this.selected].stats[17] = this.evolveTarget;
									}
									this.showMessage(
											getPetName((pets[this.selected].stats[0]))
													+ "\u4e60\u5f97:"
													+ getElementName(this.evolveTarget)
											, 0);
									// The item is consumed only after the skill has been written
									// to a slot.
									removeItem(this.evolveTarget + 3, 1);
									openItemBox(2);
									break;
								}
								// Storing, selling or releasing is offered only while the list
								// holds more than one pet.
								StringBuffer buffer = (new StringBuffer()).append("\u5929\u8d4b#n\u6280\u80fd");
								if (this.mode == 4) {
									if (pets[this.selected].stats[8] > 0)
										buffer.append("#n\u8fdb\u5316");
									if (this.hitCount > 1)
										buffer.append("#n\u5b58\u653e#n\u5356\u5ba0");
								} else if (this.mode == 6) {
									buffer.append("#n\u53d6\u51fa#n\u5356\u5ba0");
								} else {
									if (this.selected != 0)
										buffer.append("#n\u53c2\u6218");
									if (pets[this.selected].stats[8] > 0)
										buffer.append("#n\u8fdb\u5316");
									if (this.hitCount > 1)
										buffer.append("#n\u653e\u751f");
								}
								loadTextArray(buffer.toString(), 128, 3);
								this.selectedItem = 0;
							} else if (this.actionMode < 0) {
								if (this.mode == 15) {
									runAction();
									break;
								}
								if (this.selected != 0)
									loadTextArray("\u53c2\u6218#n\u6280\u80fd",
											128, 3);
								else
									loadTextArray("\u6280\u80fd", 128, 3);
								this.selectedItem = 0;
							}
							break;
						}
						if (isBackKey(this.keyCode)) {
							if (this.mode == 13) {
								openItemBox(2);
							} else if (this.actionMode == 1) {
								if (this.mode == 15) {
									openItemBox(0);
									this.mode = 3;
								} else if (this.mode == 6 || this.mode == 4) {
									setPhase(0);
									openStorage(this.mode == 6 ? 1 : 0);
								} else {
									setPhase(0);
									startBattle(1);
								}
							} else if (this.actionMode == -2) {
								// Leaving the swap menu is allowed only if the pet in slot 0 has
								// shortStats[0] above 0. Its sprite is reloaded only when the
								// cursor had moved off slot 0.
								if (pets[0].shortStats[0] > 0) {
									if (this.selected != 0)
										loadNpcSprites((new StringBuffer())
												.append("")
												.append((this.nameTable[pets[0].stats[0]][0]))
												.toString(), 1);
									initMenu();
									sortStats(pets[0]);
								} else {
									showMessage("\u5f53\u524d\u5ba0\u7269\u4e0d\u80fd\u53c2\u6218",
											0);
								}
								this.actionMode = -1;
							} else if (this.actionMode == -1) {
								if (this.mode == 15) {
									openItemBox(0);
								} else {
									showMessage("\u5f53\u524d\u5ba0\u7269\u4e0d\u80fd\u53c2\u6218",
											0);
								}
							}
							break;
						}
						if (isUpKey(this.keyCode)) {
							if (this.hitCount == 0)
								break;
							updateSelection(0, this.hitCount, this.gridSize,
									this.keyCode);
							loadNpcSprites((new StringBuffer()).append("")
									.append((this.nameTable[pets[this.selected].stats[0]][0]))
									.toString(), 1);
							showPet(pets[this.selected]);
							this.listScrollX = 64;
							break;
						}
						else break;
					}
					handleMenuSelect(this.keyCode);
					break;
				}
				if (stateY == 1) {
					if (isSelectKey(this.keyCode) && this.mode == 13) {
						// Skills with ids up to 25 cannot be replaced. If the chosen cell matches
						// slot 16, slot 16 is overwritten. Any other cell overwrites slot 17.
						if (this.gridCells[this.selected] <= 25) {
							showMessage("\u8be5\u6280\u80fd\u4e0d\u80fd\u66ff\u6362\uff01",
									0);
							break;
						}
						if (this.gridCells[this.selected] == this.party[this.stateA].stats[16]) {
							this.party[this.stateA].stats[16] = this.evolveTarget;
						} else {
							this.party[this.stateA].stats[17] = this.evolveTarget;
						}
						this.showMessage(
								getPetName((this.party[this.stateA].stats[0]))
										+ "\u4e60\u5f97:"
										+ getElementName(this.evolveTarget)
								, 0);
						removeItem(this.evolveTarget + 3, 1);
						openItemBox(2);
						break;
					}
					if (isBackKey(this.keyCode)) {
						if (this.actionMode > 0) { 
							this.images[1] = null;
						}
						// Restores the list position saved in stateZ and stateA before the skill
						// view opened.
						this.scrollTop = (byte) this.stateZ;
						this.selected = (byte) this.stateA;
						this.stateY = 0;
						this.selectedItem = -1;
						break;
					}
					if (isDownKey(this.keyCode) && this.mode != 13) {
						this.selectedItem = (byte) (this.selectedItem ^ 0x1);
						this.selected = 0;
						this.scrollTop = 0;
						break;
					}
					if (isUpKey(this.keyCode)) {
						this.scrollX = 64;
						if (this.selectedItem == 0) {
							updateSelection(0, this.gridCells[8], 3,
									this.keyCode);
						} else {
							if (this.mode == 6) {
								// Toggling between the two entries is only possible when stats[19]
								// is above 0.
								if ((this.storedPets[this.stateA].stats[19]) > 0)
									this.selected = (byte) (this.selected ^ 0x1);
								break;
							}
							if ((this.party[this.stateA].stats[19]) > 0) {
								this.selected = (byte) (this.selected ^ 0x1);
							}
						}
					}
					break;
				}
				if (this.stateY != 2)
					break;
				handleSkillKey(this.keyCode);
				break;
			case 51:
				if (this.keyCode == 48) {
					this.bag.pageNo = 0;
					this.bag.subMode = 2;
					PetGameCanvas.keyPending = false;
					this.bag.selectedIndex = -1;
					clearBusy();
				}
				break;
			case 18:
				if (this.game.isBusy())
					break;
				if (this.selectedItem == -1) {
					if (isDownKey(this.keyCode) && this.stateX != 0) {
						this.menuIndex = wrapIndex(this.menuIndex, 0, 2,
								this.keyCode);
						this.selected = 0;
						this.scrollTop = 0;
						break;
					}
					if (isUpKey(this.keyCode)) {
						// In sell mode (stateX 1) the count is the number of owned items. In buy
						// mode it is the length of the catalog tab.
						updateSelection(0,
								(this.stateX == 1 ? this.itemCounts[this.menuIndex]
										: this.itemIds[this.menuIndex].length),
								this.gridSize, this.keyCode);
						break;
					}
					if (isSelectKey(this.keyCode)) {
						this.selectedItem = 1;
						this.unitPrice = getItemPrice(
								this.menuIndex,
								(this.stateX != 1 ? this.selected
										: (int) this.skillTable[this.menuIndex][this.selected][0]),
								(this.stateX != 1));
						// The highest quantity is the held amount when selling and 99 when buying.
						// A held amount below 1 cancels the selection.
						this.hitCount = (this.stateX == 1 ? this.skillTable[this.menuIndex][this.selected][1] : 99);
						if (this.stateX == 1 && this.hitCount < 1) {
							this.selectedItem = -1;
						}
						break;
					}
					if (isBackKey(this.keyCode)) {
						this.itemIds = null;
						this.itemPrices = null;
						this.savedScroll = 0;
						this.savedCursor = 0;
						if (this.actionMode == -1) {
							initMenu();
							this.menuIndex = 3;
						} else {
							clearBusy();
						}
					}
				} else {
					if (this.confirmState == 0 && isDownKey(this.keyCode)) {
						// selectedItem now holds the quantity and wraps within 1..hitCount.
						// Changing it is allowed only before the confirm step.
						this.selectedItem = wrapIndex(this.selectedItem, 1,
								this.hitCount, this.keyCode);
						break;
					}
					if (isSelectKey(this.keyCode)) {
						// A trade needs two presses. The first sets confirmState 1 and the second
						// commits.
						if (this.confirmState == 1) {
							if (this.stateX == 1) {// Sell
								// For example, 3 items at a unit price of 15 credit 45 gold. After
								// the items are removed, the cursor and scroll step back one if
								// the cursor is now past the end.
								this.gold += this.unitPrice * this.selectedItem;
								removeItem(this.skillTable[this.menuIndex][this.selected][0], this.selectedItem);
								if (this.selected >= this.itemCounts[this.menuIndex]) {
									this.selected = (byte) (this.selected - 1);
									if (this.selected < 0)
										this.selected = 0;
									this.scrollTop = (byte) (this.scrollTop - 1);
									if (this.scrollTop < 0) {
										this.scrollTop = 0;
									}
								}
							} else {//Buy
								byte id = (byte) this.itemIds[this.menuIndex][this.selected];
								int ammo_quantity = this.selectedItem;
								// Tab 2 is paid in medals and the other tabs in gold.
								int prop_type = (byte) (this.menuIndex != 2 ? 1
										: 0);
								boolean b;
								// The purchase is refused when the findItemSlot value plus the
								// quantity exceeds 99.
								if (findItemSlot(-2, id, true) + ammo_quantity > 99) {
									this.showMessage("数量已到上限", 0);
									b = false;
								} else if (prop_type != 0) {
									if (this.gold >= this.unitPrice
											* ammo_quantity) {
										this.gold = this.gold
												- (this.unitPrice * ammo_quantity);
										b = true;
									} else {
										if (this.gold < this.unitPrice
												* ammo_quantity) {
											this.showMessage("金钱不足！", 0);
											// The list position is saved before the bag opens, so
											// the shop can restore it later.
											this.savedScroll = this.scrollTop;
											this.savedCursor = this.selected;
											this.bag.show(0, true, false, 4);
										} else {
											this.showMessage("背包空间不足。", 0);
										}
										b = false;
									}
								} else {
									if (this.medals >= this.unitPrice
											* ammo_quantity) {
										this.medals = this.medals
												- (this.unitPrice * ammo_quantity);
										b = true;
									} else {
										if (this.medals < this.unitPrice
												* ammo_quantity) {
											this.showMessage("徽章不足！", 0);
											this.savedScroll = this.scrollTop;
											this.savedCursor = this.selected;
											this.bag.show(2, true, false, 4);
										} else {
											this.showMessage("背包空间不足。", 0);
										}
										b = false;
									}
								}
								// Items are added only after the payment has been deducted.
								if (b) {
									addItemCount(
											this.itemIds[this.menuIndex][this.selected],
											this.selectedItem);
								}
							}
							this.confirmState = 0;
							this.selectedItem = -1;
						} else {
							this.confirmState = 1;
						}
					} else if (isBackKey(this.keyCode)) {
						if (this.confirmState == 0) {
							this.selectedItem = -1;
						} else {
							this.confirmState = 0;
						}
					}
				}
				break;
			case 69:
				if (this.game.isBusy())
					return;
				break;
			case 97:
				if (this.game.isBusy())
					return;
				if (isSelectKey(this.keyCode)) {
					if (this.stateZ == 0) {
						if (this.stateA == 0) {
							// On page 0, entry 0 needs a second press to move to screen 100.
							if (this.confirmState == 1) {
								screenId = 100;
								this.battlePhase = 0;
								this.confirmState = 0;
							} else {
								this.confirmState = 1;
							}
						} else if (this.stateA == 1) {
							openPetMenu();
						} else if (this.stateA == 2) {
							openItemBox(0);
						} else if (this.stateA == 3) {
							initBook(true);
						} else if (this.stateA == 4) {
							exitBattle(true);
							this.menuItems = null;
						}
						break;
					}
					// On page 1, the distinct confirmState values 2 and 3 tie a pending
					// confirmation to its own entry.
					if (this.stateA == 0) {
						if (this.confirmState == 2) {
							reset();
						} else
							this.confirmState = 2;
					} else if (this.stateA == 1) {
						this.game.openPage(0);
					} else if (this.stateA == 2) {
						this.game.showPage(1);
					} else if (this.stateA == 3) {
						if (this.confirmState == 3) {
							screenId = 0;
							this.menuItems = null;
							enterMenu();
							this.confirmState = 0;
						} else {
							this.confirmState = 3;
						}
					}
					break;
				}
				if (isBackKey(this.keyCode)) {
					if (this.confirmState == 0) {
						this.menuItems = null;
						exitBattle(true);
					} else {
						setPhase(0);
						screenId = 97;
						this.confirmState = 0;
					}
					break;
				}
				// While a confirmation is pending, only select and back are handled.
				if (this.confirmState != 0) {
					break;
				}
				if (isDownKey(this.keyCode)) {
					// Flips between the two menu pages and puts the cursor back on the first
					// entry.
					this.stateZ = (byte) (this.stateZ ^ 0x1);
					this.stateA = 0;
					showMenu(this.stateZ);
					break;
				}
				if (isUpKey(this.keyCode))
					this.stateA = wrapIndex(this.stateA, 0,
							this.menuItems.length - 1, this.keyCode);
				break;
			default:
				break;
			}
			// The soft keys and key 53 are always released here. Other keys stay pending.
			if (this.keyCode == -6 || this.keyCode == 53 || this.keyCode == -5 || this.keyCode == -7) 
				PetGameCanvas.keyPending = false;
		}
	}
	
}
