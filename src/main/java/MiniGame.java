/*
 * Runs four mini-games on a BattleScreen: a prize wheel, a card-pairs memory game, a shell game
 * where boxes swap and the player picks the box holding a named character, and a catching game.
 * Each game has a begin method that sets BattleScreen.state and resets or loads its data, plus a
 * draw method, an update method and a key handler. All of them switch on the shared phase field,
 * where phase 0 is a rules page whose start is gated by loadCapacity(price, true). begin with
 * subType -1 loads text and resources, 1 starts play, and 0 returns to the rules page once a
 * result popup closes. Fields such as counter, timer, spread, picks, table and images mean
 * different things in different games; rules pages exit by nulling resources and setting state
 * -10, and results go to screen.gold, game.flags and catchPet.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 小游戏系统.
 * 包含四个小游戏:
 * 1. 抽奖游戏 (State 71): 旋转选奖
 * 2. 记忆翻牌游戏 (State 72): 找相同图标
 * 3. 猜箱子游戏 (State 69): 箱子交换后指出指定角色所在的箱子
 * 4. 接物游戏 (State 73): 左右移动接住掉落的物品
 */
public final class MiniGame {
  /**
   * Host screen whose cursor, confirm, price, hint text, gold and flag fields all four games read
   * and write directly.
   */
  private BattleScreen screen;
  private short timer;          // 计时/倒计时
  private byte phase;           // 当前阶段, 0 为规则界面
  private byte spinLength;      // 抽奖转动的总步数
  private byte spinCount;       // 抽奖已转动的步数
  private byte stepDelay;       // 抽奖每步间隔的帧数
  private byte[] prizes;        // 抽奖转盘上的奖品
  private byte[][] cards;       // 记忆游戏每张牌的图案
  private byte[][] cardStates;  // 记忆游戏每张牌的状态: 0 背面, 1 翻开中, 2 正面, 3 合上中
  private byte counter = 3;     // 可错次数/动画帧数/掉落间隔
  private byte pairsLeft = 3;   // 记忆游戏剩余的牌对
  private byte level;           // 难度等级
  /**
   * Memory game: negated half size of the card grid, which centres it on 120,147. Drop game: left
   * x of the player row, kept between 8 and 200 for three sprites.
   */
  private short offsetX;
  private short offsetY;
  private Image[] boxImages;
  /**
   * Extra downward shift of the characters in the shell game, grown by 5 per frame up to 40 so
   * they sink out of the clip band.
   */
  private byte sinkOffset = 0;
  /**
   * Shell game: half the horizontal distance between the two swapping boxes, used as the arc
   * radius. Drop game: number of drops in the current wave.
   */
  private byte spread = 0;
  /**
   * Correct picks in the current shell series; reset whenever beginMatch shows the rules page.
   */
  private byte wins = 0;
  private byte swapCount = 0;
  /**
   * Number of swaps for the current shell round, drawn at random by shuffleNpcs.
   */
  private byte swapTotal = 20;
  private byte swapFrames = 0;
  /**
   * Shell game: the two box indices being swapped, left one first. Drop game: reallocated each
   * wave as one occupied flag per column.
   */
  private byte[] picks;
  /**
   * Shell round outcome: 0 unset, 1 right box, -1 wrong box, 2 series won and waiting for the
   * popup, 3 round won with more rounds to go.
   */
  private byte result;
  private byte[][] table;       // 各难度的参数表
  private byte[][][] spriteFrames;
  private byte[][][][] spriteActions;
  /**
   * Entry 0 indexes images, spriteFrames and spriteActions and travels with the box when boxes are
   * re-sorted; entry 1 is -1 for an empty box.
   */
  private int[][] boxes;        // 每个箱子: 角色槽位, 角色编号, x, y
  private Image[] images;
  private short[][] mapFrames;
  private short[][][] mapActions;
  private short score;
  /**
   * Indexed [column][slot]; type 127 marks a free slot, a positive speed means falling and a
   * negative one means caught and floating up.
   */
  private short[][][] drops;    // 掉落物: 类型, x, y, 速度
  /**
   * Number of drop columns; at 16 pixels each they span x 0 to 224.
   */
  private byte maxParticles = 15;
  /**
   * Slots per column, so this many waves can overlap before slotIndex wraps and reuses a slot.
   */
  private byte slotCount = 10;
  /**
   * Action index passed to player.draw; the key handler sets 5 and drawDrop puts it back to 6
   * after each frame, so walking shows only on frames with a move key.
   */
  private byte playerAction;
  private byte playerSize;
  /**
   * Slot that the next wave writes into, cycling 0 to slotCount - 1.
   */
  private byte slotIndex;

  public MiniGame(BattleScreen screen) {
    this.screen = screen;
  }

  /**
   * 开始抽奖游戏.
   *
   * @param subType 小于 1 时显示规则 (-1 时还加载规则文本), 1=开始抽奖
   * @param difficulty 难度等级 (0-2)
   */
  public final void begin(int subType, int difficulty) {
    // Any subType sets the lottery state. Below 1 it resets to the rules page; labels and rule
    // text load only for -1, so a 0 call after a finished draw reuses the text already on the
    // screen.
    BattleScreen.state = 71;
    if (subType < 1) {
      this.level = (byte) difficulty;
      this.phase = 0;
      this.screen.linesPerPage = 9;
      this.screen.cursorRow = 0;
      if (subType == -1) {
        this.screen.setLabels(new String[]{"游戏规则", "抽奖界面"});
        this.screen.loadText(this.screen.readText("data/gameb.d"), 186, 0);
      }
      this.screen.price = 200;
      this.screen.hintText = "价格：" + this.screen.price;
      // maxScroll is the first line of the last full page; a rule text shorter than one page gives
      // a negative value, clamped to 0.
      this.screen.maxScroll = (byte) (this.screen.textLines.length - this.screen.linesPerPage);
      if (this.screen.maxScroll < 0) {
        this.screen.maxScroll = 0;
      }
    } else if (subType == 1) {
      this.phase = 1;
      // 物品编号与数量成对排列
      byte[] dropRates = new byte[]{1, 5, 3, 5, 6, 1, 7, 2, 9, 4, 16, 5, 17, 2};
      if (difficulty == 2) {
        // On the hardest level the single copy of item 6 becomes item 11, which updateLottery
        // treats as a pet prize.
        dropRates[4] = 11;
      }
      this.screen.cursorCol = 0;
      this.timer = 0;
      this.stepDelay = 1;
      this.prizes = null;
      this.prizes = new byte[24];
      int currentIndex = 0;
      // Every item value is nonzero, so 0 in prizes marks an unused slot; rejection sampling
      // scatters the copies at random.
      for (int i = 0; i < dropRates.length; i += 2) {
        for (int j = 0; j < dropRates[i + 1]; j++) {
          byte randomIndex;
          do {
            randomIndex = (byte) BattleScreen.randomInt(this.prizes.length);
          } while (this.prizes[randomIndex] != 0);
          this.prizes[randomIndex] = dropRates[i];
        }
      }
      this.screen.hintText = "按“5”键抽奖.....";
    }
  }

  /**
   * Shows the rules page in phase 0 and the prize ring in later phases; what is drawn depends only
   * on phase and screen fields.
   */
  public final void drawLottery(Graphics graphics) {
    this.screen.clearScreen();
    this.screen.drawPanel(2, 2, 236, 316, 1);
    this.screen.drawPanel(4, 26, 228, 272, 0);
    this.screen.drawBubble(4, 314, 228, 45, 0);
    this.screen.drawBubble(4, 10, 228, 45, 1);
    this.screen.drawProgressBar(12, 246, 210, 44, 0);
    this.screen.drawProgressBar(10, 34, 216, 195, 0);
    this.screen.drawOutlinedText(this.screen.labels[this.phase != 0 ? 1 : 0], 120, 4, 17, 3, 0);
    this.screen.drawWrappedText(this.screen.hintText, 120, 258, 0, 12);
    this.screen.drawCurrency(120, 292, false);
    if (this.phase == 0) {
      this.screen.drawPageArrows(true, true);
      this.screen.drawScrollbar(215, 36, 190, this.screen.cursorRow, this.screen.maxScroll + 1, false);
      byte endIndex;
      // Draws at most linesPerPage rule lines from cursorRow, stopping early at the end of the
      // text; endIndex holds the first visible line so each row sits 21 pixels below the last.
      for (byte i = this.screen.cursorRow;
          i < (endIndex = this.screen.cursorRow) + this.screen.linesPerPage
              && i < this.screen.textLines.length;
          i++) {
        this.screen.drawOutlinedText(this.screen.textLines[i].toString(), 21, 37 + (i - endIndex) * 21, 0, 0, 0);
      }
      if (this.screen.confirmState == 1) {
        this.screen.drawDialog("是否抽奖？", 248, 0);
      }
    } else {
      // Walks the 24 prizes round a rectangle, with yPos passed as the x and xPos as the y. Steps
      // 0-7 move right by 22 (x 35 to 189), 8-12 move down by 24 (y 82 to 178), 13-19 move left
      // and 20-23 move up, ending at 35,82 just below the first cell.
      int yPos = 13;
      int xPos = 58;
      for (int i = 0; i < this.prizes.length; i++) {
        if (i < 8) {
          yPos += 22;
        } else if (i < 13) {
          xPos += 24;
        } else if (i < 20) {
          yPos -= 22;
        } else {
          xPos -= 24;
        }
        // cursorCol is the cell under the moving highlight.
        if (i == this.screen.cursorCol) {
          this.screen.fillColorRect(9064449, yPos - 1, xPos, 19, 19);
        }
        this.screen.drawItem(this.prizes[i], yPos, xPos + 1, 0, graphics);
        if (i == this.screen.cursorCol) {
          graphics.setColor(16777215);
          graphics.drawRect(yPos - 2, xPos - 1, 20, 20);
        }
      }
      // The centre box repeats whichever prize the highlight is on.
      this.screen.fillColorRect(9064449, 111, 110, 19, 19);
      this.screen.drawItem(this.prizes[this.screen.cursorCol], 112, 111, 0, graphics);
      graphics.setColor(16777215);
      graphics.drawRect(110, 109, 20, 20);
    }
  }

  public final void handleLotteryKey(int key) {
    // All keys are ignored while the game reports busy.
    if (this.screen.game.isBusy()) {
      return;
    }
    // Phase 0 handles scrolling and leaving: clear on the bare page drops the text and prizes and
    // exits to state -10, while clear with the dialog open only closes it.
    if (this.phase == 0) {
      if (BattleScreen.isNavKeyUp(key)) {
        this.screen.cursorRow =
            BattleScreen.cycleIndex(this.screen.cursorRow, 0, this.screen.maxScroll, key);
        if (this.screen.cursorRow < 0) {
          this.screen.cursorRow = 0;
        }
      } else if (BattleScreen.isClearKey(key)) {
        this.screen.clearMessage();
        if (this.screen.confirmState == 0) {
          this.screen.labels = null;
          this.screen.textLines = null;
          this.prizes = null;
          BattleScreen.state = -10;
        } else {
          this.screen.confirmState = 0;
        }
      }
    }
    // The first action opens the dialog; a second action starts the draw only if
    // loadCapacity(price, true) succeeds, otherwise confirmState stays 1 and the dialog remains.
    if (BattleScreen.isActionKey(key)) {
      this.screen.clearMessage();
      if (this.phase == 0) {
        if (this.screen.confirmState == 1 && this.screen.loadCapacity(this.screen.price, true)) {
          this.screen.confirmState = 0;
          begin(1, this.level);
          return;
        } else {
          this.screen.confirmState = 1;
          return;
        }
      }
      if (this.phase == 1) {
        // Action during the idle spin of phase 1 fixes the remaining length at 8 to 20 steps and
        // enters phase 2; later phases ignore it.
        this.spinLength = (byte) (BattleScreen.randomInt(13) + 8);
        this.spinCount = 0;
        this.phase = 2;
        this.screen.hintText = "抽奖正在执行中.....";
      }
    }
  }

  public final void updateLottery() {
    if (this.phase == 0) {
      return;
    }
    // Phases 1 and 2 step the highlight every stepDelay frames, wrapping from 23 to 0.
    if (this.phase < 3 && ++this.timer % this.stepDelay == 0) {
      if (++this.screen.cursorCol > this.prizes.length - 1) {
        this.screen.cursorCol = 0;
      }
      // In phase 2 every third step adds a frame to stepDelay so the spin slows: with spinLength
      // 10 the delay becomes 2, 3 and 4 after steps 3, 6 and 9, and phase 3 begins after step 11.
      if (this.phase == 2) {
        if (++this.spinCount > this.spinLength) {
          this.phase = 3;
        }
        if (this.spinCount % 3 == 0) {
          this.stepDelay++;
        }
      }
    } else if (this.phase == 4 && this.screen.hasPopup == 0) {
      begin(0, this.level);
    } else if (this.phase == 3) {
      this.screen.game.flags[4] |= 1 << this.level;
      this.phase = 4;
      this.screen.hintText = "抽奖结束。";
      if (this.prizes[this.screen.cursorCol] != 16) {
        if (this.prizes[this.screen.cursorCol] == 11) {
          if (this.screen.game.flags[5] == 0) {
            this.screen.game.flags[5] = 1;
            this.screen.catchPet(80, 25, 0, -1);
            return;
          }
        }
        // No message is shown when addItemCount returns -1.
        if (this.screen.addItemCount(this.prizes[this.screen.cursorCol], 1) != -1) {
          this.screen.showMessage(
              "获得："
                  + this.screen.getDescription(this.prizes[this.screen.cursorCol])
                  + "x1",
              -1);
        }
      } else {
        short gold = (short) ((BattleScreen.randomInt(21) + 10) * 10);
        this.screen.gold += gold;
        this.screen.showMessage("获得：" + gold + "金", -1);
      }
    }
  }

  /**
   * 开始记忆翻牌游戏.
   *
   * @param subType 小于 1 时显示规则 (-1 时还加载规则文本), 其他=开始游戏
   * @param difficulty 难度等级 (0-2)
   */
  public final void beginMemory(int subType, int difficulty) {
    // Every call resets the 100-frame preview timer, the miss allowance and the pair count, even
    // when only showing rules.
    BattleScreen.state = 72;
    this.screen.confirmState = 0;
    this.screen.linesPerPage = 9;
    // Rows by columns for levels 0-2: 12, 18 or 24 cards, so 6, 9 or 12 pairs.
    byte[][] gridSizes = {{3, 4}, {3, 6}, {4, 6}};
    this.timer = 100;
    // counter is one more than the allowed misses: level 0 gives 4, displayed as 3.
    this.counter = (byte) ((difficulty << 1) + 4);
    this.pairsLeft = (byte) (gridSizes[this.level][0] * gridSizes[this.level][1] / 2);
    if (subType < 1) {
      this.screen.cursorRow = 0;
      this.phase = 0;
      // Price is 200, 400 or 600 by difficulty.
      this.screen.price = difficulty * 200 + 200;
      this.screen.hintText = "价格：" + this.screen.price;
      // cards and cardStates are allocated only here, so a start call relies on an earlier -1 call
      // having sized them for the level.
      if (subType == -1) {
        this.screen.loadText(this.screen.readText("data/gamec.d"), 186, 0);
        this.level = (byte) difficulty;
        this.cards = null;
        this.cards = new byte[gridSizes[this.level][0]][gridSizes[this.level][1]];
        this.cardStates = null;
        this.cardStates = new byte[gridSizes[this.level][0]][gridSizes[this.level][1]];
        this.screen.maxScroll = (byte) (this.screen.textLines.length - this.screen.linesPerPage);
      }
    } else {
      // Negated half of the grid's width and height, centring it on 120,147; 6 columns give -102
      // and a left edge at x 18.
      this.offsetX = (short) (-(34 * gridSizes[this.level][1]) >> 1);
      this.offsetY = (short) (-(44 * gridSizes[this.level][0]) >> 1);
      BattleScreen other = this.screen;
      this.screen.cursorRow = 0;
      other.cursorCol = 0;
      this.phase = 1;
      byte[] tempCards = new byte[this.pairsLeft];
      // All cards start face up (state 2) for the preview, and are cleared so 0 marks an empty
      // cell during placement.
      for (int i = 0; i < this.cardStates.length; i++) {
        for (int j = 0; j < this.cardStates[i].length; j++) {
          this.cardStates[i][j] = 2;
          this.cards[i][j] = 0;
        }
      }
      // 选出互不相同的图案
      for (int i = 0; i < tempCards.length; ) {
        byte cardValue = (byte) (BattleScreen.randomInt(35) + 1);
        int k;
        for (k = tempCards.length - 1; k > -1 && tempCards[k] != cardValue; k--) {
        }
        if (k == -1) {
          tempCards[i] = cardValue;
          i++;
        }
      }
      // 每个图案随机放入两个空位
      for (int i = 0; i < tempCards.length; i++) {
        for (int count = 0; count < 2; count++) {
          byte randomPos;
          do {
            randomPos =
                (byte) BattleScreen.randomInt(gridSizes[this.level][0] * gridSizes[this.level][1]);
          } while (this.cards[randomPos / gridSizes[this.level][1]][randomPos % gridSizes[this.level][1]]
              != 0);
          this.cards[randomPos / gridSizes[this.level][1]][randomPos % gridSizes[this.level][1]] = tempCards[i];
        }
      }
    }
  }

  public final void drawMemory(Graphics graphics) {
    this.screen.clearScreen();
    this.screen.drawPanel(2, 2, 236, 316, 1);
    this.screen.drawPanel(4, 26, 228, 272, 0);
    this.screen.drawBubble(4, 314, 228, 45, 0);
    this.screen.drawBubble(4, 10, 228, 45, 1);
    this.screen.drawPageArrows(true, true);
    if (this.phase == 0) {
      this.screen.drawProgressBar(12, 246, 210, 44, 0);
      this.screen.drawProgressBar(10, 34, 216, 195, 0);
      this.screen.drawOutlinedText("游戏规则", 120, 4, 17, 3, 0);
      this.screen.drawWrappedText(this.screen.hintText, 120, 260, 0, 12);
      this.screen.drawCurrency(120, 292, false);
      this.screen.drawScrollbar(215, 36, 190, this.screen.cursorRow, this.screen.maxScroll + 1, false);
      byte endIndex;
      for (byte i = this.screen.cursorRow;
          i < (endIndex = this.screen.cursorRow) + this.screen.linesPerPage
              && i < this.screen.textLines.length;
          i++) {
        this.screen.drawOutlinedText(this.screen.textLines[i].toString(), 21, 37 + (i - endIndex) * 21, 0, 0, 0);
      }
      if (this.screen.confirmState == 1) {
        this.screen.drawDialog("是否继续？", 248, 0);
      }
    } else {
      this.screen.drawProgressBar(12, 266, 210, 34, 0);
      for (int i = 0; i < this.cards.length; i++) {
        for (int col = 0; col < this.cards[i].length; col++) {
          int xPos = 120 + this.offsetX + col * 34;
          int yPos = 147 + this.offsetY + i * 44;
          // State 3 is drawn like 1, as the thin edge-on card.
          byte state = this.cardStates[i][col] == 3 ? (byte) 1 : this.cardStates[i][col];
          if (state == 0) {
            this.screen.drawProgressBar(xPos, yPos, 30, 40, 5);
            this.screen.drawUiRegion(25, xPos + 15, yPos + 20, 3, 0, graphics);
          } else if (state == 1) {
            this.screen.drawProgressBar(xPos + 15 - 2, yPos - 3, 5, 46, 1);
            // Drawing also advances the flip: 1 becomes 2 (face up) and 3 becomes 4, which wraps
            // to 0 (face down), so each flip lasts one drawn frame.
            if (++this.cardStates[i][col] > 3) {
              this.cardStates[i][col] = 0;
            }
          } else {
            this.screen.drawProgressBar(xPos, yPos, 30, 40, 1);
            this.screen.drawItem(this.cards[i][col], xPos + 15, yPos + 20, 3, graphics);
            this.screen.drawSymbolString("" + this.cards[i][col], xPos + 30, yPos + 40, 1, 0);
          }
        }
      }
      // The blinking cursor uses the same 34 by 44 pitch as the cards.
      this.screen.drawBlinkRect(
          6724095,
          120 + this.offsetX + this.screen.cursorCol * 34,
          147 + this.offsetY + this.screen.cursorRow * 44,
          30,
          40,
          3);
      // During the preview the countdown shows timer / 10, from 10 down; afterwards the title and
      // misses left, counter - 1, shown as 0 once counter is negative.
      if (this.timer > 0) {
        this.screen.drawSymbolString("" + (this.timer / 10), 120, 22, 0, 1);
      } else {
        this.screen.drawOutlinedText("游戏开始", 120, 4, 17, 3, 0);
        this.screen.drawOutlinedText(
            "可错次数：" + (this.counter < 0 ? 0 : this.counter - 1) + "次", 120, 291, 33, 3, 0);
      }
      if (this.screen.confirmState == 1) {
        this.screen.drawDialog("游戏中是否退出？", 266, 0);
      }
    }
  }

  public final void updateMemory() {
    // Checks run in priority order: loss, win, pending pair check, preview countdown.
    if (this.counter < 1) {
      // counter 0 shows the failure popup once and moves to -1; at -1 it waits for the popup to
      // close and returns to the rules page.
      if (this.counter == 0) {
        this.counter = -1;
        this.screen.showMessage("游戏失败！！！", -1);
      } else if (this.counter == -1 && this.screen.hasPopup == 0) {
        beginMemory(0, this.level);
      }
    } else if (this.pairsLeft < 1) {
      // A win pays counter * 125 + 100 once (level 0 with no misses: 4 * 125 + 100 = 600), sets
      // this level's bit in flags[6] and, on level 2, counts wins in flags[7] up to 20.
      if (this.pairsLeft == 0) {
        this.pairsLeft = -1;
        this.screen.gold += this.counter * 125 + 100;
        this.screen.showMessage("获得金钱：" + (this.counter * 125 + 100), -1);
        this.screen.game.flags[6] |= 1 << this.level;
        if (this.level == 2 && this.screen.game.flags[7] < 20) {
          this.screen.game.flags[7]++;
        }
      } else if (this.pairsLeft == -1 && this.screen.hasPopup == 0) {
        // After the popup closes, the 20th level-2 win gives the pet once by moving flags[7] to
        // 21.
        if (this.screen.game.flags[7] == 20) {
          this.screen.game.flags[7] = 21;
          this.screen.catchPet(81, 25, 0, -1);
        }
        beginMemory(0, this.level);
      }
    } else if (this.phase >= 3) {
      if (++this.phase > 10) {
        this.phase = 1;
      } else if (this.phase == 10) {
        // selectedRow and selectedIndex hold the first card of the pair, cursorRow and cursorCol
        // the second. A mismatch turns both back (state 3) and costs one miss; a match leaves them
        // face up.
        if (this.cards[this.screen.cursorRow][this.screen.cursorCol]
            != this.cards[this.screen.selectedRow][this.screen.selectedIndex]) {
          this.cardStates[this.screen.cursorRow][this.screen.cursorCol] = 3;
          this.cardStates[this.screen.selectedRow][this.screen.selectedIndex] = 3;
          this.counter--;
        } else {
          this.pairsLeft--;
        }
      }
    } else if (this.timer > 0 && --this.timer == 0) {
      for (int i = 0; i < this.cardStates.length; i++) {
        for (int j = 0; j < this.cardStates[i].length; j++) {
          this.cardStates[i][j] = 3;
        }
      }
    }
  }

  public final void handleMemoryKey(int key) {
    // All keys are ignored while the game reports busy.
    if (this.screen.game.isBusy()) {
      return;
    }
    if (this.phase == 0) {
      if (BattleScreen.isNavKeyUp(key)) {
        this.screen.cursorRow =
            BattleScreen.cycleIndex(this.screen.cursorRow, 0, this.screen.maxScroll, key);
        if (this.screen.cursorRow < 0) {
          this.screen.cursorRow = 0;
        }
      } else if (BattleScreen.isClearKey(key)) {
        this.screen.clearMessage();
        if (this.screen.confirmState == 0) {
          this.screen.labels = null;
          this.screen.textLines = null;
          this.cards = null;
          this.cardStates = null;
          BattleScreen.state = -10;
        } else {
          this.screen.confirmState = 0;
        }
      } else if (BattleScreen.isActionKey(key)) {
        this.screen.clearMessage();
        // Same gated start as the lottery: the first action opens the dialog, the second deals if
        // loadCapacity succeeds.
        if (this.screen.confirmState == 1 && this.screen.loadCapacity(this.screen.price, true)) {
          beginMemory(1, this.level);
          return;
        } else {
          this.screen.confirmState = 1;
        }
      }
    } else if (this.phase < 3) {
      if (BattleScreen.isNavKeyUp(key)) {
        this.screen.cursorRow =
            BattleScreen.cycleIndex(this.screen.cursorRow, 0, this.cards.length - 1, key);
      } else if (BattleScreen.isNavKeyDown(key)) {
        this.screen.cursorCol =
            BattleScreen.cycleIndex(this.screen.cursorCol, 0, this.cards[this.screen.cursorRow].length - 1, key);
      } else if (BattleScreen.isActionKey(key)) {
        this.screen.clearMessage();
        // With the quit dialog open, action abandons the game and returns to the rules page.
        if (this.screen.confirmState == 1) {
          beginMemory(0, this.level);
        } else if (this.cardStates[this.screen.cursorRow][this.screen.cursorCol] == 0) {
          this.cardStates[this.screen.cursorRow][this.screen.cursorCol]++;
          if (++this.phase == 2) {
            this.screen.selectedIndex = this.screen.cursorCol;
            this.screen.selectedRow = this.screen.cursorRow;
          }
        }
      } else if (BattleScreen.isClearKey(key)) {
        // Clear toggles the quit dialog.
        this.screen.confirmState ^= 1;
      }
    }
  }

  /**
   * Below 1 resets wins and shows rules, -1 also loads box images and allocates the per-box
   * arrays, and 1 starts a round without touching wins.
   */
  public final void beginMatch(int subType, int difficulty) {
    BattleScreen.state = 69;
    if (subType < 1) {
      this.result = 0;
      this.screen.cursorRow = 0;
      this.screen.cursorCol = 0;
      this.wins = 0;
      this.phase = 0;
      this.screen.confirmState = 0;
      this.screen.linesPerPage = 9;
      this.screen.price = difficulty * 200 + 200;
      this.screen.hintText = "价格：" + this.screen.price;
      if (subType == -1) {
        this.screen.loadText(this.screen.readText("data/gamed.d"), 186, 0);
        this.screen.maxScroll = (byte) (this.screen.textLines.length - this.screen.linesPerPage);
        this.level = (byte) difficulty;
        this.boxImages = null;
        this.boxImages = new Image[2];
        this.boxImages[0] = BattleScreen.loadImage("data/brow/m0");
        this.boxImages[1] = BattleScreen.loadImage("data/brow/m1");
        this.picks = null;
        this.picks = new byte[2];
        this.table = null;
        // Rows: 0 box x offsets (x = offset + 100, so 40, 117 and 190), 1 swap speed per level, 2
        // characters per level, 3 wins needed per level, 4 candidate indices into monsterStats.
        this.table = new byte[][]{{-60, 17, 90}, {8, 13, 20}, {1, 2, 3}, {6, 4, 2}, {83, 30, 55}};
        this.boxes = null;
        this.boxes = new int[3][4];
        this.images = null;
        this.images = new Image[3];
        this.spriteFrames = null;
        this.spriteFrames = new byte[3][][];
        this.spriteActions = null;
        this.spriteActions = new byte[3][][][];
      }
    } else {
      // counter times the phase 1 intro from 0.
      this.counter = 0;
      this.phase = 1;
      shuffleNpcs();
    }
  }

  private void shuffleNpcs() {
    byte[] selectedNpcs = new byte[3];
    for (int i = 0; i < selectedNpcs.length; i++) {
      selectedNpcs[i] = -1;
    }
    // 按难度选出互不相同的角色
    for (int i = 0; i < this.table[2][this.level]; i++) {
      selectedNpcs[i] =
          this.table[4][BattleScreen.randomInt(this.table[4].length)];
      int j = 0;
      while (j < i) {
        if (selectedNpcs[j] == selectedNpcs[i]) {
          selectedNpcs[i] =
              this.table[4][BattleScreen.randomInt(this.table[4].length)];
          j = 0;
        } else {
          j++;
        }
      }
    }
    // Swaps the last entry with entry 0 or 1 so characters do not always sit on the left: one
    // character [a,-1,-1] ends in box 0 or 2, two characters [a,b,-1] end as [-1,b,a] or [a,-1,b].
    byte swapIndex = (byte) BattleScreen.randomInt(2);
    byte temp = selectedNpcs[selectedNpcs.length - 1];
    selectedNpcs[selectedNpcs.length - 1] = selectedNpcs[swapIndex];
    selectedNpcs[swapIndex] = temp;
    for (int i = 0; i < 3; i++) {
      if (selectedNpcs[i] != -1) {
        byte monsterId = this.screen.monsterStats[selectedNpcs[i]][0];
        this.images[i] =
            BattleScreen.loadImage("data/npc2/" + monsterId);
        byte[] resourceData =
            this.screen.loadResource("data/npc2/" + monsterId + ".data", -1);
        // readOffset is reset so frames and then actions are read in order from the start of this
        // character's data.
        this.screen.readOffset = 0;
        this.spriteFrames[i] = this.screen.readByteMatrix(resourceData);
        this.spriteActions[i] = this.screen.readByteCube(resourceData);
      }
    }
    // Box i starts holding sprite slot i at its home x and y 0 above the field; updateMatch drops
    // it to 150.
    for (int i = 0; i < 3; i++) {
      this.boxes[i][0] = i;
      this.boxes[i][1] = selectedNpcs[i];
      this.boxes[i][2] = this.table[0][i] + 100;
      this.boxes[i][3] = 0;
    }
    // Swaps per round: 2-3 on level 0, 3-5 on level 1, 4-7 on level 2.
    this.swapTotal = (byte) (BattleScreen.randomInt(2 + this.level) + 2 + this.level);
    this.swapCount = 0;
    this.sinkOffset = 0;
  }

  public final void drawMatch(Graphics graphics) {
    this.screen.clearScreen();
    this.screen.drawPanel(2, 2, 236, 316, 1);
    this.screen.drawPanel(4, 26, 228, 272, 0);
    this.screen.drawBubble(4, 314, 228, 45, 0);
    this.screen.drawBubble(4, 10, 228, 45, 1);
    this.screen.drawPageArrows(true, true);
    if (this.phase == 0) {
      this.screen.drawProgressBar(12, 246, 210, 44, 0);
      this.screen.drawProgressBar(10, 34, 216, 195, 0);
      this.screen.drawOutlinedText("游戏规则", 120, 4, 17, 3, 0);
      this.screen.drawWrappedText(this.screen.hintText, 120, 258, 0, 12);
      this.screen.drawCurrency(120, 292, false);
      this.screen.drawScrollbar(215, 36, 190, this.screen.cursorRow, this.screen.maxScroll + 1, false);
      byte endIndex;
      for (byte i = this.screen.cursorRow;
          i < (endIndex = this.screen.cursorRow) + this.screen.linesPerPage
              && i < this.screen.textLines.length;
          i++) {
        this.screen.drawOutlinedText(this.screen.textLines[i].toString(), 21, 37 + (i - endIndex) * 21, 0, 0, 0);
      }
      if (this.screen.confirmState == 1) {
        this.screen.drawDialog("是否继续？", 248, 0);
      }
    } else {
      this.screen.drawOutlinedText(
          "胜利次数：" + this.wins + "/" + this.table[3][this.level], 120, 4, 17, 5, 0);
      if (this.phase == 1) {
        // Characters are clipped to the band y 105-165, so raising sinkOffset from counter 40 on
        // makes them drop out of sight into the boxes.
        graphics.setClip(0, 105, 240, 60);
        for (int i = 0; i < this.boxes.length; i++) {
          if (this.boxes[i][1] != -1) {
            this.screen.drawSprite(
                graphics,
                this.images[i],
                this.spriteFrames[i],
                this.spriteActions[i],
                0,
                this.boxes[i][2],
                165 + (this.counter < 40 ? (byte) 0 : this.sinkOffset),
                0);
          }
        }
        graphics.setClip(0, 0, 240, 320);
        // Boxes appear from counter 20 on, falling from y 0.
        if (this.counter >= 20) {
          for (int i = 0; i < this.boxes.length; i++) {
            this.screen.drawImageAt(
                this.boxImages[1], this.boxes[i][2], this.boxes[i][3], 17);
          }
        }
      } else if (this.phase == 2) {
        for (int i = 0; i < this.boxes.length; i++) {
          this.screen.drawImageAt(
              this.boxImages[1], this.boxes[i][2], this.boxes[i][3], 17);
        }
      } else if (this.phase == 3) {
        for (int i = 0; i < this.boxes.length; i++) {
          this.screen.drawImageAt(
              this.boxImages[1], this.boxes[i][2], this.boxes[i][3], 17);
        }
        // The open box image marks the chosen box and is raised 5 pixels for three of every four
        // frames of counter, which wraps after 20.
        this.screen.drawImageAt(
            this.boxImages[0],
            this.boxes[this.screen.cursorCol][2] - 1,
            this.boxes[this.screen.cursorCol][3] - (this.counter % 4 <= 2 ? 5 : 0),
            17);
        if (++this.counter > 20) {
          this.counter = 0;
        }
        // The target, the character in box cursorRow, stands above the middle box at x 117 and is
        // named in the prompt via getSkillName.
        this.screen.drawSprite(
            graphics,
            this.images[this.boxes[this.screen.cursorRow][0]],
            this.spriteFrames[this.boxes[this.screen.cursorRow][0]],
            this.spriteActions[this.boxes[this.screen.cursorRow][0]],
            0,
            this.table[0][1] + 100,
            135,
            0);
        this.screen.drawOutlinedText(
            "请指出" + this.screen.getSkillName(this.boxes[this.screen.cursorRow][1])
                + "所在箱子",
            120,
            256,
            17,
            5,
            0);
      } else if (this.phase == 4) {
        // Phase 4 reveals the chosen box: its closed image, the character below it at y + 35 if it
        // holds one, the target, and a verdict from result.
        this.screen.drawSprite(
            graphics,
            this.images[this.boxes[this.screen.cursorRow][0]],
            this.spriteFrames[this.boxes[this.screen.cursorRow][0]],
            this.spriteActions[this.boxes[this.screen.cursorRow][0]],
            0,
            this.table[0][1] + 100,
            135,
            0);
        this.screen.drawImageAt(
            this.boxImages[1], this.boxes[this.screen.cursorCol][2], this.boxes[this.screen.cursorCol][3], 17);
        if (this.boxes[this.screen.cursorCol][1] != -1) {
          this.screen.drawSprite(
              graphics,
              this.images[this.boxes[this.screen.cursorCol][0]],
              this.spriteFrames[this.boxes[this.screen.cursorCol][0]],
              this.spriteActions[this.boxes[this.screen.cursorCol][0]],
              0,
              this.boxes[this.screen.cursorCol][2],
              this.boxes[this.screen.cursorCol][3] + 35,
              0);
        }
        if (this.result > 0) {
          this.screen.drawOutlinedText("您真厉害！", 120, 256, 17, 5, 0);
        } else {
          this.screen.drawOutlinedText("说不定下次就能行的。", 120, 256, 17, 5, 0);
        }
      }
    }
  }

  public final void updateMatch() {
    // Intro: 20 idle frames, then boxes fall 25 pixels per frame until y 150 (6 frames), then
    // counter runs on to 40 and sinkOffset grows 5 per frame to 40 before swapping starts.
    if (this.phase == 1) {
      if (this.counter < 20) {
        this.counter++;
      } else if (this.boxes[0][3] < 150) {
        for (int i = 0; i < 3; i++) {
          this.boxes[i][3] += 25;
        }
      } else if (++this.counter >= 40) {
        if (this.sinkOffset < 40) {
          this.sinkOffset += 5;
        } else {
          this.phase = 2;
          this.counter = 0;
        }
      }
    } else if (this.phase == 2) {
      // counter 0 means no swap is running: start the next one, or once swapTotal is reached pick
      // a random box holding a character as the target and enter phase 3.
      if (this.counter <= 0) {
        if (this.swapCount < this.swapTotal) {
          // 随机选两个箱子开始交换
          this.counter = 1;
          this.swapCount++;
          this.picks[0] = (byte) BattleScreen.randomInt(3);
          do {
            this.picks[1] = (byte) BattleScreen.randomInt(3);
          } while (this.picks[1] == this.picks[0]);
          // picks[0] is made the left box so it travels right and picks[1] left.
          if (this.boxes[this.picks[1]][2] < this.boxes[this.picks[0]][2]) {
            byte temp = this.picks[1];
            this.picks[1] = this.picks[0];
            this.picks[0] = temp;
          }
          // With boxes at x 40 and 117 on level 0 (speed 8): spread = 77 / 2 = 38 and swapFrames =
          // 76 / 8 = 9.
          this.spread =
              (byte)
                  (BattleScreen.abs(
                          this.boxes[this.picks[1]][2] - this.boxes[this.picks[0]][2])
                      / 2);
          this.swapFrames =
              (byte)
                  ((this.spread << 1)
                      / this.table[1][this.level]);
        } else {
          this.counter = 0;
          this.phase = 3;
          do {
            this.screen.cursorRow = (byte) BattleScreen.randomInt(this.boxes.length);
          } while (this.boxes[this.screen.cursorRow][1] == -1);
        }
      } else if (this.counter > this.swapFrames) {
        // 交换结束, 按 x 坐标重新排序并归位
        this.counter = 0;
        int[] temp = new int[4];
        for (int i = 0; i < this.boxes.length; i++) {
          for (int j = 0; j < this.boxes.length; j++) {
            if (this.boxes[j][2] > this.boxes[i][2]) {
              System.arraycopy(this.boxes[i], 0, temp, 0, temp.length);
              System.arraycopy(this.boxes[j], 0, this.boxes[i], 0, this.boxes[j].length);
              System.arraycopy(temp, 0, this.boxes[j], 0, temp.length);
            }
          }
        }
        for (int i = 0; i < 3; i++) {
          this.boxes[i][2] = this.table[0][i] + 100;
          this.boxes[i][3] = 150;
        }
      } else {
        // 两个箱子沿圆弧交换位置
        this.counter++;
        this.boxes[this.picks[0]][2] += (this.spread << 1) / this.swapFrames;
        int tempCalc = (this.spread << 1) / this.swapFrames * this.counter;
        this.boxes[this.picks[0]][3] =
            150
                - BattleScreen.integerSqrt(
                    this.spread * this.spread
                        - (tempCalc - this.spread) * (tempCalc - this.spread));
        this.boxes[this.picks[1]][2] -= (this.spread << 1) / this.swapFrames;
        this.boxes[this.picks[1]][3] =
            150
                + BattleScreen.integerSqrt(
                    this.spread * this.spread
                        - (tempCalc - this.spread) * (tempCalc - this.spread));
      }
    } else if (this.phase == 4) {
      // Slides an outer chosen box toward the centre x 117: box 0 moves (17 - -60) / 7 = 11 per
      // frame, box 2 moves -73 / 7 = -10, stopping once past the centre; box 1 stays.
      if (this.screen.cursorCol == 2
              && this.boxes[this.screen.cursorCol][2] > this.table[0][1] + 100
          || (this.screen.cursorCol == 0
              && this.boxes[this.screen.cursorCol][2] < this.table[0][1] + 100)) {
        this.boxes[this.screen.cursorCol][2] += (this.table[0][1] - this.table[0][this.screen.cursorCol]) / 7;
      }
    }
  }

  public final void handleMatchKey(int key) {
    if (this.phase == 0) {
      if (BattleScreen.isNavKeyUp(key)) {
        this.screen.cursorRow =
            BattleScreen.cycleIndex(this.screen.cursorRow, 0, this.screen.maxScroll, key);
        if (this.screen.cursorRow < 0) {
          this.screen.cursorRow = 0;
        }
      } else if (BattleScreen.isClearKey(key)) {
        this.screen.clearMessage();
        // Leaving frees every shell-game resource along with the card arrays.
        if (this.screen.confirmState == 0) {
          this.screen.labels = null;
          this.screen.textLines = null;
          this.cards = null;
          this.cardStates = null;
          this.boxImages = null;
          this.picks = null;
          this.table = null;
          this.boxes = null;
          this.images = null;
          this.spriteFrames = null;
          this.spriteActions = null;
          BattleScreen.state = -10;
        } else {
          this.screen.confirmState = 0;
        }
      } else if (BattleScreen.isActionKey(key)) {
        this.screen.clearMessage();
        if (this.screen.confirmState == 1 && this.screen.loadCapacity(this.screen.price, true)) {
          beginMatch(1, this.level);
          return;
        } else {
          this.screen.confirmState = 1;
        }
      }
    } else if (this.phase == 3) {
      // Phase 3: isNavKeyDown moves across the three boxes; action locks the choice and records
      // whether it is the target box.
      if (BattleScreen.isNavKeyDown(key)) {
        this.screen.cursorCol =
            BattleScreen.cycleIndex(this.screen.cursorCol, 0, this.boxes.length - 1, key);
      } else if (BattleScreen.isActionKey(key)) {
        this.screen.clearMessage();
        this.phase = 4;
        this.result = (byte) (this.screen.cursorCol == this.screen.cursorRow ? 1 : -1);
      }
    } else if (this.phase == 4 && BattleScreen.isActionKey(key)) {
      this.screen.clearMessage();
      // A correct pick adds a win. Reaching table[3][level] wins pays price + level*level*150 + (2
      // - level)*25, i.e. 250, 575 or 1200 for levels 0-2, sets this level's bit in flags[8] and
      // counts level-2 series in flags[9] up to 3.
      if (this.result == 1) {
        this.wins++;
        if (this.wins >= this.table[3][this.level]) {
          int reward = this.screen.price + this.level * this.level * 150 + (2 - this.level) * 25;
          this.screen.gold += reward;
          this.screen.showMessage("获得金钱：" + reward, 0);
          this.screen.game.flags[8] |= 1 << this.level;
          if (this.level == 2 && this.screen.game.flags[9] < 3) {
            this.screen.game.flags[9]++;
          }
          this.result = 2;
        } else {
          this.result = 3;
        }
        // Not enough wins yet: deal a new round at once, keeping wins.
        if (this.result == 3) {
          beginMatch(1, this.level);
          return;
        }
      } else if (this.result == -1 || (this.result == 2 && this.screen.hasPopup == 0)) {
        if (this.result == 2 && this.screen.game.flags[9] == 3) {
          this.screen.game.flags[9] = 4;
          this.screen.catchPet(83, 25, 0, -1);
        } else if (this.result == -1 && this.screen.game.flags[9] < 3) {
          this.screen.game.flags[9] = 0;
        }
        beginMatch(0, this.level);
      }
    }
  }

  /**
   * Below 1 resets the round and shows rules, loading art, tables and text on -1; 1 starts the
   * phase 1 countdown.
   */
  public final void beginDrop(int subType, int difficulty) {
    BattleScreen.state = 73;
    if (subType < 1) {
      this.phase = 0;
      this.playerAction = 6;
      this.counter = 0;
      // timer 60 is the pre-game countdown, run down in drawDrop.
      this.timer = 60;
      this.slotIndex = 0;
      this.screen.cursorRow = 0;
      this.screen.confirmState = 0;
      this.score = 0;
      this.screen.linesPerPage = 9;
      this.screen.price = 10;
      this.screen.hintText = "价格：" + this.screen.price;
      if (subType == -1) {
        this.images = null;
        this.images = new Image[1];
        this.images[0] = BattleScreen.loadImage("data/map/1");
        byte[] resourceData = this.screen.loadResource("data/gamee.data", -1);
        this.screen.readOffset = 0;
        this.mapFrames = this.screen.readShortMatrix(resourceData, 2);
        this.mapActions = this.screen.readShortCube(resourceData, 2);
        this.drops = null;
        this.drops = new short[this.maxParticles][this.slotCount][4];
        this.table = null;
        // Three rows per level L: row 3L is the score per drop type, 3L+1 the item drawn for it
        // (negative entries are drawn as that number), 3L+2 cumulative chance limits out of 100.
        // Row 9 holds the three fall speeds in pixels per frame.
        this.table =
            new byte[][]{
              {1, 2, 3, 4, 8, -8},
              {0, 1, 2, 4, 11, 27},
              {20, 40, 60, 75, 80, 100},
              {2, 4, 6, 8, 15, -20},
              {18, 22, 24, 20, 21, 26},
              {20, 35, 50, 65, 70, 100},
              {10, 13, 16, 20, 30, -85},
              {19, 25, 23, 7, 17, 34},
              {20, 35, 50, 65, 75, 100},
              {6, 12, 17}
            };
        this.screen.readOffset = 0;
        this.level = (byte) difficulty;
        // gamee.d holds one rule text per level.
        StringBuffer[] gameText =
            this.screen.readStringBuffers(this.screen.loadResource("data/gamee.d", -1));
        this.screen.loadText(gameText[this.level].toString(), 186, 0);
        this.screen.maxScroll = (byte) (this.screen.textLines.length - this.screen.linesPerPage);
        this.playerSize = 3;
      }
      // Centres playerSize sprites of 16 pixels: with 3, offsetX = 120 - 16 = 104.
      this.offsetX = (short) (120 - (this.playerSize - 1 << 3));
      // Marks every slot free (type 127), clearing drops left from the last game.
      for (int i = this.drops.length - 1; i > -1; i--) {
        for (int j = this.drops[i].length - 1; j > -1; j--) {
          this.drops[i][j][0] = 127;
        }
      }
    } else {
      this.phase = 1;
    }
  }

  public final void drawDrop(Graphics graphics) {
    this.screen.clearScreen();
    if (this.phase == 0) {
      this.screen.drawPanel(2, 2, 236, 316, 1);
      this.screen.drawPanel(4, 26, 228, 272, 0);
      this.screen.drawBubble(4, 314, 228, 45, 0);
      this.screen.drawBubble(4, 10, 228, 45, 1);
      this.screen.drawPageArrows(true, true);
      this.screen.drawProgressBar(12, 246, 210, 44, 0);
      this.screen.drawProgressBar(10, 34, 216, 195, 0);
      this.screen.drawOutlinedText("游戏规则", 120, 4, 17, 3, 0);
      this.screen.drawWrappedText(this.screen.hintText, 120, 260, 0, 12);
      this.screen.drawCurrency(120, 292, false);
      this.screen.drawScrollbar(215, 36, 190, this.screen.cursorRow, this.screen.maxScroll + 1, false);
      byte endIndex;
      for (byte i = this.screen.cursorRow;
          i < (endIndex = this.screen.cursorRow) + this.screen.linesPerPage
              && i < this.screen.textLines.length;
          i++) {
        // Rule lines of the form <id>text draw item id as an icon and the text after > beside it.
        if (this.screen.textLines[i].toString().charAt(0) != '<') {
          this.screen.drawOutlinedText(this.screen.textLines[i].toString(), 21, 37 + (i - endIndex) * 21, 0, 0, 0);
        } else {
          // "<编号>说明" 形式的行先画物品图标
          byte objectId =
              (byte)
                  Integer.parseInt(
                      this.screen.textLines[i]
                          .toString()
                          .substring(
                              1, this.screen.textLines[i].toString().indexOf(">")));
          this.screen.drawItem(objectId, 31, 40 + (i - endIndex) * 21, 0, graphics);
          this.screen.drawOutlinedText(
              this.screen.textLines[i]
                  .toString()
                  .substring(
                      this.screen.textLines[i].toString().indexOf(">") + 1,
                      this.screen.textLines[i].length()),
              57,
              37 + (i - endIndex) * 21,
              0,
              0,
              0);
        }
      }
      if (this.screen.confirmState == 1) {
        this.screen.drawDialog("是否继续？", 248, 0);
      }
      return;
    }
    this.screen.drawShortSprite(
        graphics, this.images[0], this.mapFrames, this.mapActions, 0, 120, 160, 0);
    // Drops are clipped above y 260, where the player row is drawn.
    graphics.setClip(0, 0, 240, 260);
    for (int i = this.drops.length - 1; i > -1; i--) {
      for (int j = this.drops[i].length - 1; j > -1; j--) {
        if (this.drops[i][j][0] != 127) {
          // Falling drops are moved here, one speed step per drawn frame; at y 320 the slot is
          // freed.
          if (this.drops[i][j][3] > 0) {
            if (this.table[this.level * 3 + 1][this.drops[i][j][0]] > -1) {
              this.screen.drawItem(
                  this.table[this.level * 3 + 1][this.drops[i][j][0]],
                  this.drops[i][j][1],
                  this.drops[i][j][2],
                  36,
                  graphics);
            } else {
              this.screen.drawSymbolString(
                  ""
                      + this.table[this.level * 3 + 1][this.drops[i][j][0]],
                  this.drops[i][j][1],
                  this.drops[i][j][2],
                  0,
                  1);
            }
            if (this.drops[i][j][2] < 320) {
              this.drops[i][j][2] += this.drops[i][j][3];
            } else {
              this.drops[i][j][0] = 127;
            }
          } else if (this.drops[i][j][3] < 0) {
            // 已接住: 上飘显示分数
            this.drops[i][j][2] += this.drops[i][j][3];
            this.screen.drawSymbolString(
                (this.table[this.level * 3][this.drops[i][j][0]] > 0 ? "+" : "")
                    + this.table[this.level * 3][this.drops[i][j][0]],
                this.drops[i][j][1],
                this.drops[i][j][2],
                0,
                0);
            this.drops[i][j][3]++;
          } else {
            this.drops[i][j][0] = 127;
          }
        }
      }
    }
    graphics.setClip(0, 0, 240, 320);
    // The player is drawn playerSize times side by side, 16 pixels apart.
    for (int i = 0; i < this.playerSize; i++) {
      this.screen.player.draw(
          graphics, 0, this.offsetX + (i << 4), 260, this.playerAction);
    }
    this.playerAction = 6;
    if (this.phase < 4) {
      this.screen.drawOutlinedText("分数：" + this.score, 120, 300, 17, 7, 0);
      // The phase 1 countdown runs here: timer 60 shows 6 down to 0, then the start text while
      // timer is negative; when the check sees -21 the 510-frame round begins.
      if (this.phase == 1) {
        if (this.timer-- < -20) {
          this.timer = 510;
          this.phase = 2;
        }
      }
      // During play the same slot shows the round timer / 10, from 51 down.
      if (this.phase == 3) {
        this.screen.drawOutlinedText("游戏结束", 120, 10, 17, 6, 0);
      } else if (this.timer > -1) {
        this.screen.drawOutlinedText("" + this.timer / 10, 120, 10, 17, 6, 0);
      } else {
        this.screen.drawOutlinedText("游戏开始", 120, 10, 17, 6, 0);
      }
    }
    this.screen.drawPageArrows(this.phase == 0, this.phase == 0);
  }

  public final void updateDrop() {
    if (this.phase == 2) {
      // Every 6 to 10 frames a wave of spread drops spawns, each in a different column: 2-5 on
      // level 0, 3-7 on level 1, 4-9 on level 2.
      if (this.counter == 0) {
        // 在随机的空列中生成一批掉落物
        this.counter = (byte) (BattleScreen.randomInt(5) + 6);
        this.spread =
            (byte)
                (BattleScreen.randomInt(4 + this.level)
                    + 2
                    + this.level);
        this.picks = null;
        this.picks = new byte[this.maxParticles];
        for (int i = 0; i < this.spread; i++) {
          byte slot;
          do {
            slot = (byte) BattleScreen.randomInt(this.maxParticles);
          } while (this.picks[slot] != 0);
          // Maps a roll of 0-99 to the first type whose cumulative limit exceeds it; the last
          // limit is 100, so every roll maps. Level 0, roll 70: limits 20, 40, 60, 75 give type 3.
          byte dropType = (byte) BattleScreen.randomInt(100);
          for (int j = 0; j < this.table[this.level * 3 + 1].length; j++) {
            if (dropType < this.table[this.level * 3 + 2][j]) {
              dropType = (byte) j;
              break;
            }
          }
          this.picks[slot] = 1;
          this.drops[slot][this.slotIndex][0] = dropType;
          // Column c falls at x = c * 16 from y 0.
          this.drops[slot][this.slotIndex][1] = (short) (slot << 4);
          this.drops[slot][this.slotIndex][2] = 0;
          // Speed is 6, 12 or 17 at random.
          this.drops[slot][this.slotIndex][3] =
              this.table[9][BattleScreen.randomInt(3)];
        }
        // All drops of one wave share slotIndex, which then advances and wraps, so a slot is
        // reused slotCount waves later.
        if (this.slotIndex++ >= this.slotCount - 1) {
          this.slotIndex = 0;
        }
      } else {
        this.counter--;
      }
      // Tests each active, uncaught drop's 16x16 box (its y is the bottom edge) against the player
      // rectangle at y 225, 30 high and 16 per sprite wide from 8 left of offsetX; a hit starts
      // the float-up and adds the type's score, which may be negative.
      for (int i = this.drops.length - 1; i > -1; i--) {
        for (int j = this.drops[i].length - 1; j > -1; j--) {
          if (this.drops[i][j][0] != 127 && this.drops[i][j][3] >= 0) {
            if (BattleScreen.collides(
                this.drops[i][j][1],
                this.drops[i][j][2] - 16,
                16,
                16,
                this.offsetX - 8,
                225,
                16 * this.playerSize,
                30)) {
              this.drops[i][j][3] = -6;
              this.score += this.table[this.level * 3][this.drops[i][j][0]];
            }
          }
        }
      }
      // The round lasts 510 update frames, then phase 3 holds for 50.
      if (this.timer == 0) {
        this.phase = 3;
        this.timer = 50;
        return;
      }
      this.timer--;
    } else if (this.phase == 3) {
      // Runs once: sets this level's bit in flags[10], counts level-2 rounds scoring 500 or more
      // in flags[11] up to 10, and adds score / 5 to gold (520 gives 104; a negative score costs
      // gold), with gold kept at 0 or more.
      if (this.timer == 0) {
        this.phase = 4;
        this.screen.game.flags[10] |= 1 << this.level;
        if (this.level == 2 && this.screen.game.flags[11] < 10) {
          if (this.score > 499) {
            this.screen.game.flags[11]++;
          }
        }
        this.score = (short) (this.score / 5);
        this.screen.gold += this.score;
        if (this.screen.gold < 0) {
          this.screen.gold = 0;
        }
        this.screen.showMessage(
            (this.score < 0 ? "失去：" : "获得：")
                + BattleScreen.abs(this.score)
                + "金",
            0);
      } else {
        this.timer--;
      }
    } else if (this.phase == 4 && this.screen.hasPopup == 0) {
      if (this.screen.game.flags[11] == 10) {
        this.screen.game.flags[11] = 11;
        this.screen.catchPet(82, 25, 0, -1);
      }
      beginDrop(0, this.level);
    }
  }

  public final void handleDropKey(int key) {
    if (this.phase == 0) {
      // Only scrolling checks isBusy in this handler.
      if (BattleScreen.isNavKeyUp(key)) {
        if (this.screen.game.isBusy()) {
          return;
        }
        this.screen.cursorRow =
            BattleScreen.cycleIndex(this.screen.cursorRow, 0, this.screen.maxScroll, key);
        if (this.screen.cursorRow < 0) {
          this.screen.cursorRow = 0;
        }
      } else if (BattleScreen.isClearKey(key)) {
        this.screen.clearMessage();
        if (this.screen.confirmState == 0) {
          this.screen.labels = null;
          this.screen.textLines = null;
          this.drops = null;
          this.images = null;
          this.mapFrames = null;
          this.mapActions = null;
          BattleScreen.state = -10;
        } else {
          this.screen.confirmState = 0;
        }
      } else if (BattleScreen.isActionKey(key)) {
        this.screen.clearMessage();
        if (this.screen.confirmState == 1 && this.screen.loadCapacity(this.screen.price, true)) {
          beginDrop(1, this.level);
          return;
        } else {
          this.screen.confirmState = 1;
          return;
        }
      }
    } else if (key == -3) {
      if (this.offsetX > 8) {
        this.offsetX -= 6;
        this.playerAction = 5;
        this.screen.player.direction = 3;
      }
    } else if (key == -4
        && this.offsetX < 232 - (this.playerSize - 1 << 4)) {
      this.offsetX += 6;
      this.playerAction = 5;
      this.screen.player.direction = 4;
    }
  }
}
