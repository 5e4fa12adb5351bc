/*
 * Runs a fixed-size mobile game screen as a state machine: a background thread started by
 * game_start loops over frames, advancing the current game_state, painting synchronously and then
 * feeding the held key to keyProcess. paint(Graphics) and keyProcess both switch on the same
 * game_state and menu_state values, so every state number used in one must be handled in the
 * other. Most game logic, drawing helpers and record storage live in GameRun, which this class
 * drives and shares its Graphics with. hideNotify and showNotify pause and resume the state
 * machine, and CwaSound plays music only after the sound question screen has run game_init.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends FullCanvas implements Runnable, Constants {

	int error;
	String errorString = "";
	static DirectGraphics directGraphics;
	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,Font.SIZE_SMALL);
	Image image_logo;
	XConnection game;
	GameRun gameRun;
	public Image screenTemp;
	public Graphics offG;
	public int game_state;
	public int menu_state;
	boolean quitGame = false;
	public static boolean keyRepeat;
	public static int key;
	/**
	 * Frames left before a held key may repeat again; run lowers it by one per frame.
	 */
	private byte key_delay = 0;
	/**
	 * Repeat gap loaded into key_delay on each accepted repeat; it shrinks toward 1 so holding a
	 * key speeds up, and keyReleased puts it back to 6.
	 */
	private byte key_time = 6;
	public boolean sound_play = false;
	int loop_s;
	int logo_c = 0;
	int temp_loop = 0;
	CwaSound cwaSound;
	boolean sound_on = false;
	private byte fisrt_paint;

	
	public byte[] otherV;

	
	/**
	 * g is still null here because paint(Graphics) has not run yet; paint(Graphics) later hands
	 * the real Graphics to gameRun.
	 */
	public MainCanvas(XConnection xc) {
		game = xc;
		gameRun = new GameRun(this,g,directGraphics);
		SMSSender.loadSMS();
	}

	//音乐参数
	public byte musicId=0;
	public byte volume=30;
	public byte [] qqScore=new byte[]{0};
	
	
	int sleep_time;
	/**
	 * Runs only once the logo sequence ends, so cwaSound stays null until then and every sound
	 * call checks for that.
	 */
	private final void game_init() {

		cwaSound = new CwaSound(this);
		cwaSound.volume = volume;

		screenTemp = Image.createImage(192, 220);
		offG = screenTemp.getGraphics();

	}

	public final void game_start() {
		new Thread(this).start();
	}

	/**
	 * Saves through rmsOptions mode 4 before stopping sound; both members may still be null if the
	 * app stops early.
	 */
	public final void game_stop() {
		if (gameRun != null)
			gameRun.rmsOptions(0, null, 4);

		if (cwaSound != null)
			soundStop();
	}

	long starttime = 0;
	long timetaken = 0;
	/**
	 * Frame counter for the loading state: it loads at 1 and 10, leaves at 20, and is reset to 0
	 * then bumped to 1 by the same frame.
	 */
	int wshMon = 0;

	/**
	 * Each pass is one frame of at least 60 ms; if the work took 25 ms the thread sleeps 35 ms,
	 * and a positive sleep_time replaces that wait once. Any exception ends the loop, and the app
	 * is destroyed on both normal and error exit.
	 */
	public void run() {
		try {
			while (!quitGame) {
				starttime = System.currentTimeMillis();
				if (cwaSound != null) {
					if (sound_on)
						cwaSound.soundPlay(sound_play);
				}

				switch (game_state) {

				case 30: // 游戏中
					gameRun.run_gameRun();
					break;
				case 50: // 载入
					switch (wshMon) {
					case 1:
						gameRun.loadMon(0);
						break;

					case 10:
						gameRun.loadMon(1);
						break;
					case 20:
						gameRun.goMAIN_MENU();
						wshMon = 0;
						break;

					}

					wshMon++;

					break;

				case 20: // 切换地图
					// createOver of -1 jumps the transition counter straight to 20; otherwise it
					// climbs one step per frame until it reaches 20.
					if (gameRun.createOver == -1) {
						gameRun.time_count = 20;
						paint();
					} else if (gameRun.time_count < 20)
						gameRun.time_count += 1;
					// battle_c cycles through 0 to 100 and is passed to drawChangeMap.
					if (++gameRun.battle_c > 100)
						gameRun.battle_c = 0;
					// The map is started only when all three conditions meet, after saving through
					// rmsOptions mode 4.
					if (gameRun.threadType == 0
							&& gameRun.createOver == -1
							&& gameRun.time_count == 20) {

						gameRun.rmsOptions(0, null, 4);

						
						gameRun.start();
					}
					break;
				}

				// repaint plus serviceRepaints paints before the key is processed, so each frame
				// shows the state as it was updated above.
				paint();
				if (keyRepeat == true) {
					keyProcess();
				}
				if (key_delay > 0) {
					key_delay--;
				}

				timetaken = System.currentTimeMillis() - starttime;

				if (sleep_time>0) {
					Thread.sleep(sleep_time);
					sleep_time = 0;
				} else if (timetaken < 60) {
					Thread.sleep(60 - timetaken);
				}

			}
		} catch (Exception e) {

			this.errorString = "r" + e.toString();
			e.printStackTrace();

		}
		game.destroyApp(true);
	}

	Image flashImage = null;
	Image[] menuImages = new Image[3];

	private short[][] movie_m;
	private short[][][] movie_f;
	private short[][][] movie_a;

	private byte movieFrame;
	private byte movieFrameTick;

	void createFlashImage() {

		flashImage = gameRun.createImage("fengmian");
		menuImages[0] = gameRun.createImage("data/npc2/12");
		menuImages[1] = gameRun.createImage("data/npc2/mk");
		menuImages[2] = gameRun.createImage("data/npc2/13");
	}

	

	/**
	 * Moves to the next frame when the tick count passes that frame's duration in
	 * movie_a[0][frame][1], and returns true from the last frame on; movie_a must be set before
	 * calling.
	 */
	private boolean setMenuFrame_C() {

		if (movieFrame < movie_a[0].length - 1) {
			movieFrameTick++;
			if (movieFrameTick > movie_a[0][movieFrame][1]) {
				movieFrame++;
				movieFrameTick = 0;
			}
		}

		if (movieFrame >= movie_a[0].length - 1) {
			return true;
		}
		return false;

	}

	void goMain_menu() {
		musicId = 2;
		setMusic(musicId, true);
		game_state = 40;
		menu_state = 0;
		fisrt_paint = 0;
		
	}

	/**
	 * serviceRepaints makes painting synchronous on the loop thread instead of waiting for the
	 * system queue.
	 */
	public void paint() {
		this.repaint();
		this.serviceRepaints();
	}

	byte battle_c = 9;
	Graphics g;

	String strTemp = "";
	int[] rgbData = null;

	boolean bblack = false;

	void drawScreen(int num) {
		g.setColor(num);
		g.fillRect(0, 0, 176, 204);
	}

	
	/**
	 * Stores the current Graphics in g and in gameRun each time, since drawRectBG, drawScreen and
	 * the GameRun helpers draw through those fields.
	 */
	protected void paint(Graphics g) {

		this.g = g;
		directGraphics = DirectUtils.getDirectGraphics(g);
		g.setFont(MainCanvas.font);
		if (gameRun == null) {
			gameRun = new GameRun(this, g, directGraphics);
		}
		gameRun.g = g;
		g.setClip(0, 0, 176, 204);
		try {
			switch (game_state) {
			case 0: // 开机画面

				paintMobileLogo();
				break;
			case 10: // 询问是否打开音乐
				gameRun.fillRect(0, 0, 0, 176, 204);
				g.setColor(0xff722c);
				g.drawString("是否打开音乐", 88, 102,
						Graphics.TOP | Graphics.HCENTER);

				g.drawString("否", 172, 196,
						Graphics.RIGHT | Graphics.BOTTOM);
				g.drawString("是", 4, 196, Graphics.BOTTOM
						| Graphics.LEFT);
				break;
			case 11:
				g.drawImage(image_logo, 0, 0, 20);
				break;
			case 20: // 切换地图
				if (null == dialog) {
					initChangeMapS();
				}
				gameRun.drawChangeMap(true, gameRun.time_count,
						gameRun.battle_c);
				break;
			case 30: // 游戏中
				gameRun.paint_gameRun(g);
				break;

			case 40: // 主菜单

				switch (menu_state) {
				case 0:

					
					gameRun.fillRect(0x12a3ff, 0, 0, 176, 204);
					gameRun.drawImage(flashImage,88,51, 3);

					// Even selections show the first menu image at x 78 and odd ones the second at
					// x 84.
					if (gameRun.selectx == 0 || gameRun.selectx == 2
							|| gameRun.selectx == 4 || gameRun.selectx == 6) {
						gameRun.drawImage(menuImages[0], 78,127,
								3);
					} else if (gameRun.selectx == 1 || gameRun.selectx == 3
							|| gameRun.selectx == 5) {
						gameRun.drawImage(menuImages[1], 84,127,
								3);
					}
					gameRun.drawImage(menuImages[2], 108, 132, 3);
					if (gameRun.selectx == 2)
						gameRun.drawVolume(96, 187, volume, true);
					gameRun.drawStringC(gameRun.action_str[gameRun.selectx],
							88, 203, Graphics.BOTTOM | Graphics.HCENTER, 7, 0);
					gameRun.drawTriangle(88, 193, 64, true, true);
					gameRun.drawYESNO(true, false);
					break;
				case 2:
					gameRun.drawKuang(0, 138, 176, 44, 2);

					gameRun.showStringM(gameRun.gogoString, 88, 140,
							9);
					gameRun.drawYESNO(true, true);
					break;
				case 4:
					gameRun.drawKuang(0, 0, 176, 204, 1);
					gameRun.drawHelpStr(g, gameRun.aboutB, 
							gameRun.line_max, 88, 
							10, Graphics.HCENTER
									| Graphics.TOP);
					gameRun.drawYESNO(false, true);
					break;
				case 5:
					gameRun.drawKuang(0, 0, 176, 204, 1);
					g.setColor(0xffffff);
					gameRun.drawAboutStr(g, wsh_about,
							gameRun.line_max, 88, 10, Graphics.HCENTER
									| Graphics.TOP);
					gameRun.drawYESNO(false, true);
					break;
				}

				break;

			case 50: // 载入
				g.setColor(0);
				g.fillRect(0, 0, 176, 204);
				g.setColor(0xffffffff);
				g.drawString("载入中...", 176, 204, Graphics.BOTTOM|Graphics.RIGHT);
				break;
			case 101: // 退出确认

				gameRun.showString(strTemp, 132, 0);
				gameRun.drawYESNO(true, true);
				break;
			case 103: // 暂停
				drawRectBG();
				gameRun.drawKuang(-5, 150, 186, 54, 0);
				gameRun.showStringM("游戏暂停，按0键返回。", 88, 166, 10);
				break;
			// The error text is drawn again at x -128 and -256 so that later 128-pixel slices of a
			// long message appear on the next lines.
			case 9999: // 错误信息
				g.setColor(0xff0000);
				g.drawString(game_state + " " + error + ":" + errorString, 0,
						20, Graphics.TOP | Graphics.LEFT);
				g.drawString(errorString, -128, 40, Graphics.TOP
						| Graphics.LEFT);
				g.drawString(errorString, -256, 60, Graphics.TOP
						| Graphics.LEFT);
				g.drawString("   " + gameRun.run_state, 0, 80, Graphics.TOP
						| Graphics.LEFT);
				break;
			}

		} catch (Exception e) {
			g.setClip(0, 0, 176, 204);
			g.setColor(0);
			e.printStackTrace();
			g.drawString(e.toString() + error + "game" + game_state, 20, 20,
					Graphics.TOP | Graphics.LEFT);

		}

	}

	public void initChangeMapS() {

	}

	// 遇到#时换行
	// width为行宽，为0时只在#处换行
	public StringBuffer[] groupString(String str, int maxWidth) {

		byte i;
		short j;

		StringBuffer[] tempK = new StringBuffer[100];
		// 正在处理的字组成的字符串
		StringBuffer strTemp = new StringBuffer();
		// 剩下要处理的字符串

		StringBuffer strB = new StringBuffer(str);
		short strBLong = (short) str.length();

		byte maxLine = -1;
		boolean newLine = false;

		// The inner loop always breaks after one pass, so each outer step consumes at most one
		// character. A character that overflows the width is put back and j is lowered, so it
		// starts the next line. A '#' ends the current line and is dropped, but a '#' met on an
		// empty line is kept as text.
		for (j = 0; j < strBLong; j++) {

			for (i = 0;; i++) {
				if (strB.charAt(0) == '#' && strTemp.length() != 0) {
					strB.deleteCharAt(0);
					newLine = true;
					maxLine += 1;
					break;
				}
				strTemp.append(strB.charAt(0));
				if (maxWidth == 0 || font.stringWidth(strTemp.toString()) <= maxWidth) {
					strB.deleteCharAt(0);
				} else if (maxWidth != 0) {
					j--;
					strTemp.deleteCharAt(strTemp.length() - 1);
					newLine = true;
					maxLine += 1;
					break;
				} else {
					strB.deleteCharAt(0);
				}

				// The final character closes the last line even when it fits.
				if (j == strBLong - 1 && newLine == false) {
					newLine = true;
					maxLine += 1;
					break;
				}
				break;
			}

			if (newLine == true) {
				newLine = false;
				tempK[maxLine] = strTemp;
				strTemp = null;
				strTemp = new StringBuffer();
			}
		}

		// Trims to the lines actually filled; an empty string leaves maxLine at -1 and returns an
		// empty array.
		StringBuffer[] originalStr = new StringBuffer[maxLine + 1];
		System.arraycopy(tempK, 0, originalStr, 0, maxLine + 1);
		tempK = null;
		strB = null;
		strTemp = null;
		return originalStr;
	}

	public String[] wsh_about = {
	"游戏名：",
			"宠物王国4-白金",
			"开发商：",
			"星辰游戏",
			"客服电话：", "010-55501234" };

	/**
	 * Returns false when a repeat is allowed now, reloading the delay; with key_time at 6 the
	 * repeat gaps run 6, 5, 4, 3, 2, 1, 1 frames.
	 */
	public boolean key_delay() {
		if (key_delay == 0) {
			key_delay = key_time;
			if (key_time > 1)
				key_time--;
			return false;
		}
		return true;
	}

	byte spareByte;

	/**
	 * Goes on only when rmsOptions mode 5 returns null; otherwise it shows a storage message and
	 * stays in the menu. Menu images are dropped and one frame is painted in state 20 before the
	 * save calls and the loading thread start.
	 */
	private void newGame() {
		if (gameRun.rmsOptions(0, null, 5) == null) {
			
			
			System.gc();
			gameRun.map.firstDrawMap=0;
			game_state = 20;
			gameRun.time_count = 0;
			
			flashImage = null;

			movie_m = null;
			movie_a = null;
			movie_f = null;
			
			paint();
			gameRun.rmsOptions(0, null, 3);
			// otherV must be rebuilt before rmsOptions writes it as record 10.
			initOtherV();
			
			gameRun.rmsOptions(10, otherV, 2);
			new CreateThread(gameRun, 0);
		} else {
			gameRun.say("存储空间不足！", 0);
		}
	}

	int temp_state = 0;

	/**
	 * Saves, clears held keys, and swaps the menu and state 11 for the pause screen, remembering
	 * where to return in temp_state. Gameplay goes to state 100 unless run_state is -20 or -21.
	 */
	protected void hideNotify() {
		gameRun.rmsOptions(0, null, 4);
		keyRepeat = false;
		key_delay = 0;

		switch (game_state) {
		case 40:

			temp_state = 40;
			game_state = 103;

			break;

		case 30:
			if (gameRun.run_state != -20 && gameRun.run_state != -21)
				game_state = 100;
			break;
		case 11:
			temp_state = 11;
			game_state = 103;
			break;

		}

		if (sound_on)
			soundStop();

	}

	/**
	 * Returning from state 100 resumes gameplay with run_state 98, keeping the earlier run_state
	 * in temp_state unless it was already 98; every other state just replays the current music.
	 */
	protected void showNotify() {
		switch (game_state) {
		case 100:
			game_state = 30;
			if (gameRun.run_state == 98) {
				gameRun.run_state = 98;
			} else {
				temp_state = gameRun.run_state;
			}
			gameRun.run_state = 98;
			break;
		default:
			fisrt_paint = 0;
			if (cwaSound != null)
				setMusic(cwaSound.musicID, true);
			break;
		}

	}

	protected final void keyPressed(int keyCode) {
		// bandKey first normalises the raw code before the digit remapping below.
		keyCode = bandKey(keyCode, true);

		// 数字键2、4、6、8映射为方向键
		if (keyCode == 50) {
			keyCode = -1;
		} else if (keyCode == 52) {
			keyCode = -3;
		} else if (keyCode == 54) {
			keyCode = -4;
		} else if (keyCode == 56) {
			keyCode = -2;
		}
		keyRepeat = true;
		key = keyCode;
	}

	/**
	 * Volume moves in steps of 30 across 0, 30, 60 and 90 with wraparound: 90 + 30 gives 0, and 0
	 * - 30 gives 90. Mode 0 only steps up, while mode 1 steps by the right or left key. A volume
	 * of 0 also turns sound off.
	 */
	void keyOption(int state) {
		if (state == 0) {
			volume += 30;
			if (volume > 90)
				volume = 0;
		} else if (state == 1) {
			if (key == -4) {
				volume += 30;
				if (volume > 90)
					volume = 0;
			} else if (key == -3) {
				volume -= 30;
				if (volume < 0)
					volume = 90;

			}
		}

		if (volume == 0) {
			sound_on = false;
			soundStop();
		} else {
			sound_on = true;
		}

		cwaSound.volume = volume;
		keyRepeat = false;
	}

	/**
	 * If sound is on while volume is 0, volume is raised to 30 so the choice can be heard.
	 */
	void restoreVolume() {
		logo_c = 0;
		if (sound_on == true) {
			if (volume == 0) {
				volume = 30;
			}
			cwaSound.volume = volume;
		} else {
			volume = 0;
			cwaSound.volume = 0;
		}
	}

	private final void keyProcess() {
		error = 3;

		switch (game_state) {

		case 10:
			if (key == -6|| key == -7) {
				// -6 (drawn as the left-side answer) turns sound on and -7 turns it off; either
				// one moves on to loading.
				sound_on = key == -6;
				restoreVolume();

				 game_state = 50;
			}

			gameRun.keyRelease();

			break;
		case 30:
			gameRun.key_gameRun(key);

			break;
		case 11:
			if (gameRun.key_S1_Num5(key)) {
				gameRun.keyRelease();
				gameRun.goMAIN_MENU();
			}

			break;
		case 40:
			switch (menu_state) {

			case 0:
				gameRun.keyRelease();
				

				if (gameRun.key_S1_Num5(key)) {
					
					
					switch (gameRun.selectx) {
				
					// Starts the game at once through the map transition state, without the
					// new-game save steps that the confirmation path runs.
					case 0:
						gameRun.data_init();
						initChangeMapS();
						System.gc();
						gameRun.map.firstDrawMap=0;
						gameRun.time_count = 0;
						game_state = 20;
						flashImage = null;

						movie_m = null;
						movie_a = null;
						movie_f = null;
						paint();
						new CreateThread(gameRun, 0);
						break;
				
					case 1:

						menu_state = 2;
						gameRun.gogoString = "这将清除您之前的所有记录，是否继续？";

						break;

					case 2:
						keyOption(0);
						setMusic(musicId, true);
						break;
					case 3:
						goHELP_dialog(0);
						break;
					case 4:
						goAbout_dialog(0);
						break;
					case 5:
						goQuit();
						break;
					}

				} else if (gameRun.key_Left_right(key)) {
					gameRun.selectx = gameRun.select(gameRun.selectx, 0,
							gameRun.action_str.length - 1, key);
				}

				break;

			// 警告框
			case 2:
				if (gameRun.key_S1_Num5(key)) {
					gameRun.data_init();
					newGame();
					gameRun.aboutB = null;

				} else if (gameRun.key_S2(key)) {
					menu_state = 0;
					gameRun.aboutB = null;
				}
				gameRun.keyRelease();
				break;
			case 4:
				if (key == -7) {
					gameRun.aboutB = null;
					// help_state 1 means help was opened from gameplay, so closing it returns to
					// the in-game pause menu instead of the main menu.
					if (help_state == 1) {

						game_state = 30;
						gameRun.doPaint(0);

						gameRun.goYouPAUSE(2);
						gameRun.selectx = 1;
						gameRun.selecty = 2;
						gameRun.setPauseS(gameRun.selectx);

					} else {
						goMain_menu();
						// Leaves the menu cursor on the help entry it came from.
						gameRun.select_index = 3;
						gameRun.help_page = 0;
					}

				} else if (gameRun.key_Up_Down(key)
						|| gameRun.key_Left_right(key))
					gameRun.help_page = gameRun.select(gameRun.help_page, 0,
							gameRun.page_max - 1, key);
				gameRun.keyRelease();
				break;
			case 5:

				if (key == -7) {

					goMain_menu();
					// Leaves the menu cursor on the about entry.
					gameRun.select_index = 4;
					gameRun.help_page = 0;

				} else if (gameRun.key_Up_Down(key)

				|| gameRun.key_Left_right(key)) {
					gameRun.help_page = gameRun.select(gameRun.help_page, 0,
							gameRun.page_max - 1, key);
				}
				gameRun.keyRelease();
				break;
			}

			break;
		case 101:
			if (gameRun.key_S1_Num5(key)) {
				quitGame = true;
			} else if (key == -7) {
				game_state = 40;
			}
			gameRun.keyRelease();
			break;

		case 103:

			// 48 is the code of the 0 key; a pause from state 11 goes to the main menu and saves
			// otherV, while other pauses restore the saved state.
			if (key == 48) {
				if (sound_on)
					setMusic(cwaSound.musicID, true);

				if (temp_state == 11) {

					gameRun.goMAIN_MENU();

					gameRun.rmsOptions(10, otherV, 2);

				}

				else {
					game_state = temp_state;
				}

			}
			break;

		}

	}

	private void goQuit() {
		strTemp = "更多精彩尽在续作宠物王国彩虹，是否退出本游戏？";
		game_state = 101;

	}

	protected final void keyReleased(int keyCode) {
		
		keyRepeat = false;
		key_delay = 0;
		key_time = 6;

	}

	/**
	 * Fills the screen, then tiles 13 columns by 12 rows of 16-pixel diamonds with corners at
	 * (0,8), (8,0), (16,8) and (8,16). Each translate is undone right after so the origin returns
	 * to 0,0.
	 */
	public void drawRectBG() {

		directGraphics = DirectUtils.getDirectGraphics(g);

		drawScreen(0x986c09);
		int pointI = 0;// 四个顶点的x坐标之一
		int pointJ = 0;// 四个顶点的y坐标之一

		int[] rectPointX = new int[] { pointI, pointI + 8, pointI + 16,
				pointI + 8 };// 水平方向四个顶点的x坐标
		int[] rectPointY = new int[] { pointJ + 8, pointJ, pointJ + 8,
				pointJ + 16 };// 水平方向四个顶点的y坐标
		int strideX = 8;
		int strideY = 8;

		for (byte j = 0; j < 12; j++) {
			for (byte i = 0; i < 13; i++) {
				g.translate(i * 2 * strideX, j * 2 * strideY);
				directGraphics.fillPolygon(rectPointX, 0, rectPointY, 0, 4,
						0xffffc500);
				g.translate(-i * 2 * strideX, -j * 2 * strideY);
			}
		}

	}

	int load_c = -1;
	public Image[] imgLogo = null;
	Image image_logo_word;
	StringBuffer[] dialog;

	/**
	 * load_c starts at -1, so the first call draws nothing. Calls 0 to 14 show the first logo on
	 * white, and 15 to 31 the second on black. At 32 the images are freed, the sound question
	 * state begins and game_init runs.
	 */
	protected void paintMobileLogo() {
		if (imgLogo == null) {
			imgLogo = new Image[2];
			try {
				imgLogo[0] = Image.createImage("/logo.png");
				imgLogo[1] = Image.createImage("/01.png");
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		if (load_c >= 0 && load_c < 15) {

			g.setColor(0xffffff);
			g.fillRect(0, 0, 176, 204);
			g.drawImage(imgLogo[0], 88, 102, Graphics.VCENTER
					| Graphics.HCENTER);

		} else if (load_c >= 15 && load_c < 32) {

			g.setColor(0x000000);
			g.fillRect(0, 0, 176, 204);
			g.drawImage(imgLogo[1], 88, 102, Graphics.VCENTER
					| Graphics.HCENTER);

		} else if (load_c >= 32) {

			imgLogo = null;
			load_c = 0;
			game_state = 10;
			strTemp = "是否开始音乐?";
			game_init();
			gameRun.g = g;

		}
		load_c++;

	}

	void setMusic(int id, boolean isBegin) {
		// Id -1 means no music; the loop flag comes from cwaSound.loop for that id.
		if (sound_on && cwaSound != null&&id !=-1)
			sound_play = cwaSound.setMusic(id,cwaSound.loop[id] ,isBegin);
	}

	void soundStop() {
		if (cwaSound != null) {
			sound_play = cwaSound.soundStop();
		}
	}
	// 0 主菜单界面
	// 1 游戏中
	private byte help_state;

	/**
	 * Loads the help text wrapped to 144 pixels and shows 11 lines per page; state 1 marks a call
	 * from gameplay.
	 */
	void goHELP_dialog(int state) {
		game_state = 40;
		menu_state = 4;
		logo_c = 0;
		help_state = (byte) state;
		gameRun.help_page = 0;
		gameRun.line_max = 11;
		
		gameRun.setStringB(gameRun.createString("data/help_d.t"), 144, 0);
		
		}

	public void goAbout_dialog(int state) {
		game_state = 40;
		menu_state = 5;
		logo_c = 0;
		help_state = (byte) state;
		gameRun.help_page = 0;
		gameRun.line_max = 8;
	}
	
	/**
	 * Each call installs a fresh 12-byte array, so earlier references to otherV keep their old
	 * values.
	 */
	public void initOtherV() {
		byte[] byteVal = new byte[] { -1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 };
		otherV = byteVal;
		byteVal = null;
	}

}
