/*
 * Runs a four-item score menu with paged text and a number-entry upload screen. `open` must run
 * first, because `pageTexts` is null until it builds the texts. It sets the catch score and stores
 * the higher of that score and `game.score`. `splitText` cuts the selected text into 7-character
 * lines and sets `pageCount`; `drawLines` shows two of those lines per page. `handleKey` moves the
 * selection and pages through the menu. `handleInputKey` edits `game.countText` and advances
 * `sendState`, which `tick` acts on. Both paint methods read these same fields.
 */
import javax.microedition.lcdui.Graphics;

public final class ScoreMenu
{
	private BattleScene game;
	private String[] menuItems = { "查看积分", "积分上传", "手游PK台", "积分规则" };
	private int currentPage;
	private int pageCount;
	private String[] pageLines;

	public final void handleKey(int i)
	{
		// Key -6 pages forward until the last page, then acts on the selected item. Item 1 opens
		// the upload screen (-125) with prompt text 4. Item 2 opens the web page and exits. Items
		// 0 and 3 do nothing.
		if (i == -6)
		{
			if (currentPage < pageCount)
			{
				currentPage++;
			} else
			{
				switch (descriptions)
				{
					case 1:
						BattleScene.screenId = -125;
						pageLines = splitText(pageTexts[4], (byte) 7);
						break;

					case 2:
						game.game.connection.wap(1, null, "手游PK台");
						game.game.exitRequested = true;
						game.game.connection.destroyApp(true);
						break;

					default:
						break;
				}
			}
		} else
		{
			
			if (i == -1)
			{
				// Post-decrement wraps the selection from 0 to 3, and the -2 branch wraps it from
				// 3 to 0. Every change goes back to page 1 and re-splits the text.
				if (descriptions-- == 0)
				{
					descriptions = 3;
				}
				currentPage = 1;
				pageLines = splitText(pageTexts[descriptions], (byte) 7);
			} else
			{
				if (i == -2)
				{
					if (descriptions++ == 3)
					{
						descriptions = 0;
					}
					currentPage = 1;
					pageLines = splitText(pageTexts[descriptions], (byte) 7);
				} else
				{
					
					if (i != -7)
					{
						// Paging stays within 1..pageCount.
						if (i == -3)
						{
							if (currentPage > 1)
							{
								currentPage--;
							}
						} else if (i == -4)
						{
							if (currentPage < pageCount)
							{
								currentPage++;
							}
						}
					}
				}
			}
		}
		// This is called after every key, whatever branch was taken.
		game.clearGameFlag();
	}

	private String[] pageTexts;

	public ScoreMenu(BattleScene battlescene)
	{
		pageTexts = null;
		descriptions = 0;
		timeText = 0;
		cursorCol = 0;
		sendState = 0;
		game = battlescene;
	}

	public final void tick()
	{
		if (sendState == 2)
		{
			// The send happens in `tick` after confirmation, not in the key handler. A true result
			// leads to state 4, false to state 3.
			sendState = SMSSender.getInstance(game.game.connection, game).send((byte) 1, (byte) 0)
					? (byte) 4 : (byte) 3;
		}
		
		// Only while editing, `timeText` counts 0..11 and wraps. `paintUpload` draws the cursor
		// while it is below 5, and each key resets it to 0 so the cursor shows at once.
		if (sendState == 0 && timeText++ > 10)
		{
			timeText = 0;
		}
	}

	public final void open()  //加载积分
	{
		descriptions = 0;
		game.catchScore = 0;
		if (game.catchCounts == null)
		{
			game.loadCollection();
		}
		// `<<` binds looser than `*` and `/`, so 10 species gives 10*100/25 = 40%, shifted to 80
		// points.
		game.catchScore = game.catchCounts[26] * 100 / 25 << 1;
		System.out.println("---------gr.tempScore----------"+game.score);
		// On a tie the else branch runs, so the catch score is saved again.
		if (game.score > game.catchScore)  //总积分和游戏分数比较
		{
			game.cursor = game.score;  //总积分赋值给累计最高
		} else
		{
			game.cursor = game.catchScore; //游戏分数赋值给累计最高
			// the highest is kept in the "wsh" store (a little-endian int) that loadSettings reads
			game.score = game.cursor;
			game.game.settingsData = new byte[] {(byte) game.cursor, (byte) (game.cursor >> 8), (byte) (game.cursor >> 16), (byte) (game.cursor >> 24)};
			game.game.saveSettings();
		}
		// Texts 0–3 match the menu items. Text 4 is the upload prompt used by `handleKey`. Score
		// points convert to the second score at half value.
		pageTexts = (new String[] {
				"您目前的宠物捕获度为" + (game.catchCounts[26] * 100 / 25) + "%,"
				+ "获得的游戏积分为" + game.catchScore + "分!"   //游戏积分
				+ "累计最高游戏积分" + game.cursor + "分!"   //累计最高
				+ "累计最高QQ积分" + game.cursor / 2 + "分!",   //游戏积分再除2
				
				"您的游戏积分兑换成QQ积分是"
						+ (game.cursor / 2) + "分（每2分游戏积分可兑换1分QQ积分）。"
						+ "免费上传QQ积分（不含通信费）"
						+ ",赢取大奖！",
				"通过QQ手游PK台的WAP页面查看自己的QQ游戏积分排名，挑战QQ手游PK台，PK英雄榜，赢取大奖！是否查看？",
				"您每捕获一种宠物图鉴里的新怪兽就可以获得对应积分！每2分游戏积分可兑换1分QQ积分。努力探索吧!祝您游戏愉快!",
				"确定键免费上传积分，返回键返回游戏积分查询菜单！" }
		);
		pageLines = splitText(pageTexts[descriptions], (byte) 7);
		currentPage = 1;
		}

	public final void handleInputKey(int i)
	{
		timeText = 0;
		if (sendState == 0)
		{
			// Digits are inserted at length + cursorCol. For example, "12345" with cursorCol -2
			// splits at 3 to give "123" + digit + "45". Any other key leaves `s` empty, so the
			// text is rebuilt unchanged, and it still reaches the delete test below.
			if (game.countText.length() < 13)
			{
				String s = "";
				switch (i)
				{
					case 48:
						s = "0";
						break;

					case 49:
						s = "1";
						break;

					case 50:
						s = "2";
						break;

					case 51:
						s = "3";
						break;

					case 52:
						s = "4";
						break;

					case 53:
						s = "5";
						break;

					case 54:
						s = "6";
						break;

					case 55:
						s = "7";
						break;

					case 56:
						s = "8";
						break;

					case 57:
						s = "9";
						break;
				}
				game.countText = (new StringBuffer())
						.append(game.countText.substring(0, game.countText.length() + cursorCol))
						.append(s)
						.append(
								game.countText.substring(game.countText.length() + cursorCol, game.countText.length()))
						.toString();
			}
			// '*' or the clear key deletes the character before the cursor
			if (i == 42 || i == -8)
			{
				// At the start of the text there is nothing before the cursor, so nothing is
				// removed.
				if (game.countText.length() + cursorCol - 1 >= 0)
				{
					game.countText = (new StringBuffer()).append(
							game.countText.substring(0, game.countText.length() + cursorCol - 1)).append(
							game.countText.substring(game.countText.length() + cursorCol, game.countText.length()))
							.toString();
				}
			} else if (i == -6)
			{
				// Key -6 asks for confirmation. Key -7 leaves for screen -127, showing text 2.
				sendState = 1;
			} else if (i == -7)
			{
				descriptions = 2;
				pageLines = splitText(pageTexts[descriptions], (byte) 7);
				currentPage = 1;
				BattleScene.screenId = -127;
			} else if (i == -3)
			{
				// cursorCol stays in -length..0. The test uses the old value: with length 3 and
				// cursorCol -3 it drops to -4, then is clamped back to -3.
				if (cursorCol-- <= -game.countText.length())
				{
					cursorCol = (byte) -game.countText.length();
				}
			} else if (i == -4)
			{
				if (cursorCol++ >= 0)
				{
					cursorCol = 0;
				}
			}
		} else if (sendState == 1)
		{
			// In confirmation, -6 starts sending and -7 returns to editing.
			if (i == -6)
			{
				sendState = 2;
			} else if (i == -7)
			{
				sendState = 0;
			}
		} else if (sendState == 3 || sendState == 4)
		{
			// Once a result is shown, only -6 leaves, resetting to editing and the menu screen.
			if (i == -6)
			{
				sendState = 0;
				descriptions = 2;
				pageLines = splitText(pageTexts[descriptions], (byte) 7);
				currentPage = 1;
				BattleScene.screenId = -127;
			}
		}
		game.clearGameFlag();
	}

	public final void paintMenu(Graphics g)
	{

		game.fillBackground();
		game.drawFrameBox(2, 2, 124, 145, 1);
		game.drawFrameBox(4, 23, 116, 104, 0);
		game.drawPanel(4, 147, 116, 49, 0);
		game.drawPanel(4, 10, 116, 45, 1);
		game.drawColoredText("宠物王国4白金", 64, 2, 17, 9);
		for (int i = 0; i < menuItems.length; i++)
		{
			if (i == descriptions)
			{
				game.drawButton(15, 26 + descriptions * 18, 94, 17, 1);
			} else
			{
				game.drawButton(15, 26 + i * 18, 94, 17, 0);
			}
			game.drawColoredText(menuItems[i], 64, 26 + i * 18, 17, 1);
		}
		game.drawArrow(42, 139, 7, 4, -3);
		game.drawArrow(86, 139, 7, 4, -4);
		BattleScene.drawStringAt(g, (new StringBuffer()).append("").append(currentPage).append("/").append(pageCount)
				.toString(), 62, 129, 17);
		// The `arrowPulse` field on `game` cycles through -3..4, advancing once per paint.
		if (++game.arrowPulse > 4)
		{
			game.arrowPulse = -3;
		}
		{
			// The clip keeps page lines inside the text area and is left set after this method.
			g.setClip(0, 0, 128, 149);
			drawLines(g, pageLines, 2);
		}
		// The right arrow is hidden only on the last page of items 0 and 3, where -6 has no
		// action.
		if (currentPage >= pageCount && (descriptions == 0 || descriptions == 3))
		{
			game.drawSideArrows(false, true);
		} else
		{
			game.drawSideArrows(true, true);
		}
	}

	public final void paintUpload(Graphics g)
	{
		game.fillBackground();
		game.drawFrameBox(2, 2, 124, 145, 1);
		game.drawFrameBox(4, 23, 116, 104, 0);
		game.drawPanel(4, 143, 116, 45, 0);
		game.drawPanel(4, 10, 116, 45, 1);
		game.drawColoredText("积分上传", 64, 2, 17, 9);
		BattleScene.drawStringAt(g, "请输入QQ号:", 7, 27, 0);
		BattleScene.drawStringAt(g, "QQ:", 7, 42, 0);
		BattleScene.drawStringAt(g, "C 键或 * 键退格", 117, 99, 0x28);
		int charWidth = PetGameCanvas.textFont.stringWidth("Q");
		g.setColor(0x5a6b4c);
		// The box width fits 13 characters, the input limit.
		g.fillRect(5, 60, charWidth * 13, 17);
		g.setColor(0);
		g.drawRect(5, 60, charWidth * 13, 17);
		g.setColor(0xffffff);
		BattleScene.drawStringAt(g, game.countText, 5, 60, 0);
		final int numWidth = PetGameCanvas.textFont.stringWidth("0");
		{
			// blinking input cursor
			if (timeText < 5)
			{
				// The cursor x is measured from the end of the text, shifted back by cursorCol
				// digit widths.
				int xx = 8 + game.countText.length() * numWidth + cursorCol * numWidth;
				int yy = 60;
				g.drawLine(xx, yy, xx, yy + 12);
			}
		}
		if (sendState == 0)
		{
			BattleScene.drawStringAt(g, "返回", 3, 148, 0X24);
			BattleScene.drawStringAt(g, "免费上传", 125, 148, 0x28);
		} else if (sendState == 1)
		{
			game.drawFrameBox(10, 107, 108, 26, 0);
			g.setColor(0);
			BattleScene.drawStringAt(g, "确定发送吗?", 64, 112, 17);
			game.drawSideArrows(true, true);
		} else if (sendState == 2)
		{
			game.drawFrameBox(10, 107, 108, 26, 0);
			g.setColor(0);
			BattleScene.drawStringAt(g, "短信发送中……", 64, 112, 17);
		}
		// States 3 and 4 are tested in their own chain after states 0–2.
		if (sendState == 4)
		{
			game.drawFrameBox(10, 107, 108, 26, 0);
			g.setColor(0);
			BattleScene.drawStringAt(g, "积分已成功上传！", 64, 112, 17);
			game.drawSideArrows(true, false);
		} else if (sendState == 3)
		{
			game.drawFrameBox(10, 107, 108, 26, 0);
			g.setColor(0);
			BattleScene.drawStringAt(g, "积分上传失败!", 64, 112, 17);
			game.drawSideArrows(true, false);
		}
	}

	// splits the text into lines of 7 characters, two lines per page
	private String[] splitText(String s, byte byte0)
	{
		byte len = (byte) 7;
		// The line count is the ceiling of length/7, and pages are the ceiling of lines/2. For
		// example, 30 characters gives 5 lines and 3 pages. An empty string gives 0 lines and
		// pageCount 0.
		int i = s.length() / len + (s.length() % len == 0 ? 0 : 1);
		pageCount = i / 2 + (i % 2 == 0 ? 0 : 1);
		String[] as = new String[i];
		for (int k = 0; k < as.length; k++)
		{
			int l = k * len;
			int i1 = l + len;
			if (i1 > s.length())
			{
				i1 = s.length();
			}
			as[k] = s.substring(l, i1);
		}

		return as;
	}

	// draws the two lines of the current page
	private void drawLines(Graphics g, String as[], int i)
	{
		int j = currentPage - 1 << 1;
		g.setColor(0);
		int k = 0;
		for (int l = j; l < j + 2; l++)
		{
			if (l < as.length)
			{
				// For k = 0 and k = 1 the y values are 99 and 114.
				g.drawString(as[l], 64,
						149 - 15 * ((2 - k) + 1) - 5, 17);

				k++;
			}
		}
	}

	/**
	 * The selected menu index, 0–3, which also picks the page text.
	 */
	private byte descriptions;
	byte timeText;
	/**
	 * Cursor offset from the end of `countText`; 0 means after the last character.
	 */
	byte cursorCol;
	// 0 input, 1 confirm, 2 sending, 3 failed, 4 sent
	byte sendState;

}
