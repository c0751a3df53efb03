/*
 * Keeps a 128x160 off-screen image that all drawing goes into, and runs a background thread that,
 * unless paused, calls gameScene.tick(), repaints and then waits out the rest of a 100 ms frame;
 * paint only copies that image to the screen. The public draw methods each paint one screen or
 * layer into bufferGraphics: menus, story text, HUD, purchase pages and sprites. The map is kept
 * in a separate mapImage that drawMap scrolls through overlayImage and then copies into the
 * buffer. Every sprite goes through drawSpriteFrame, computeFrame and drawRegion, which read
 * per-entity short rows by fixed column indexes. Setting stopped ends the loop and destroys the
 * MIDlet.
 */
package unnamed;

import game.GameMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主画布类，负责管理游戏的画面显示
 * 
 */
public final class MainCanvas
extends GameCanvasBase
implements Runnable {

	//以单例模式创建
	public static MainCanvas instance = null;
	
	//MIDlet
	private GameMIDlet midlet = null;

	//标题界面
	private TitleScene titleScene = null;
	
	//游戏界面
	private GameScene gameScene = null;

	//用于绘图的Graphics
	public Graphics bufferGraphics = null;

	//用于绘图的Image
	public Image bufferImage = null;

    //图库
	public ImageBank imageBank = null;

    //地图用Graphics
	public Graphics mapGraphics = null;

    //地图用Image
	public Image mapImage = null;
	
	/**
	 * Reapplied to bufferGraphics on every paint call, so text drawn into the buffer after the
	 * first paint uses this small plain system face.
	 */
	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Scratch copy of the map that scrollMap draws through. It is created in onLoadProgress, so it
	 * is null until that method has run at least once.
	 */
	public Image overlayImage;

	/**
	 * Graphics of overlayImage; it is replaced together with overlayImage on every onLoadProgress
	 * call.
	 */
	public Graphics overlayGraphics;

    //停止标记
	public volatile boolean stopped = false;

    //暂停标记
	public volatile boolean paused = false;

    //场景模式
	private int mode;

    /**
     * 生成器
     * @param midlet 游戏实体
     */
    public MainCanvas(GameMIDlet midlet) {
    	
    	// Set first, so that instance already refers to this canvas when it is passed to the scene
    	// constructor below.
    	instance = this;
    	
    	//游戏实体
		this.midlet = midlet;
		
		//最初显示游戏界面
		mode = 1;
		
		// mode is fixed at 1 just above, so only the game scene is created. titleScene stays null,
		// and run has no branch for mode 0.
		switch (mode) {
		case 0:
			titleScene = new TitleScene(instance);
			break;
		case 1:
			gameScene = new GameScene(instance);
			break;
		}
		
		System.out.println("main canvas construct");
		//创建绘图用Image
		try {
			// The buffer matches the 128x160 area that every clear and fill in this class assumes.
			// If creation throws, the exception is printed and bufferImage remains null.
			bufferImage = Image.createImage(128, 160);
			
		} catch (Exception e) {
			System.out.println("err " + e + " at : " + "MainCanvas");
		}

		//设置绘图用Graphics
		bufferGraphics = bufferImage.getGraphics();
		
		//创建图库
		imageBank = UiFactory.createImageBank(bufferGraphics);
		
		// Started last, after the buffer, its Graphics and imageBank exist, because run calls
		// gameScene.tick straight away and paint reads bufferImage.
		startThread();
    }

    /**
     * 开始线程
     */
	private void startThread() {
	    (new Thread(this)).start();
	}

	/**
     * 重绘画面
     * @param g 画笔
     */
	public final void paint(Graphics g) {

		// Once stopped is set, the screen is no longer refreshed from the buffer. The font is set
		// on the buffer's Graphics, not on g, so it affects text drawn into the buffer later
		// rather than this copy.
		if (!stopped && bufferImage != null) {

			bufferGraphics.setFont(font);
			g.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
	}

    /**
     * 线程执行函数
     */
    public final void run() {

        // The loop runs until stopped is set. While paused it keeps spinning without ticking,
        // repainting or sleeping.
        while (!stopped) {

        	if (!paused) {

        		// The timing covers only the tick, not the repaint that follows it.
        		long tPre = System.currentTimeMillis();

        		switch (mode) {
				case 1:
					
					//游戏场景更新
					gameScene.tick();
					
					break;
				}

        		long tPost = System.currentTimeMillis();

        		//刷新
        		repaint();
        		// serviceRepaints blocks until pending paint calls have run, so the buffer is
        		// copied to the screen before the next tick starts drawing into it again.
        		serviceRepaints();

        		/*
        		 * 为了调节动作的速度，附加控制线程的时间
        		 */
        		if ((tPost - tPre) < 100) {
        			try {
        				// Sleeps for the rest of a 100 ms frame measured from the start of the
        				// tick. A 30 ms tick sleeps 70 ms, giving about ten ticks per second plus
        				// repaint time; a tick of 100 ms or more does not sleep at all.
        				Thread.sleep(100 - (tPost - tPre));

        			} catch (InterruptedException e) {
        				// An interrupt only cuts the sleep short; the loop carries on with the
        				// next frame.
        				System.out.println("MainCanvas err at run() : " + e);
        			}
        		}
        	}
        }

        //游戏停止的情况下
        quit();
    }

	/**
	 * 加载进度处理
	 * @param i 加载完毕个数
	 * @param j 加载总数
	 */
	public final void onLoadProgress(int i, int j) {
		
		// The bar is redrawn on every progress call. The map image is set up only when the last
		// item is reported, that is when i equals j.
		drawLoadingBar(i, j);
		
		if (i == j) {
			
			// mapImage is created once and reused across loads. clearMapImage sets it back to
			// null, so the next completed load makes a new one.
			if (null == mapImage) {
					
				//创建地图用Image
				try {
					
					// Same size as the buffer, so drawMap can copy it at 0,0 to cover the whole
					// screen.
					mapImage = Image.createImage(128, 160);

				} catch (Exception e) {

					System.out.println("err " + e + " at : " + "paintInitRun");
				}

				//将地图用Image设置给地图用Graphics
				mapGraphics = mapImage.getGraphics();

				UiFactory.createImageBank(mapGraphics);				
			}


			// Every completed load clears the map to color 0, whether the image is new or reused.
			mapGraphics.setColor(0);
			mapGraphics.fillRect(0, 0, 128, 160);

		}
		
		//创建叠加Image
		overlayImage = Image.createImage(128, 160);
		
		// Runs on every progress call, not only the final one, so overlayImage is replaced each
		// time with a new image the same size as mapImage.
		overlayGraphics = overlayImage.getGraphics();

	}

	public final void clearMapImage() {
		// Only drops the reference. mapGraphics still draws into the old image until the next
		// completed onLoadProgress replaces both.
		this.mapImage = null;
	}

	/**
	 * 加载画面
	 * @param nNum 加载完毕个数
	 * @param nMax 加载总数
	 */
	private void drawLoadingBar(int nNum, int nMax) {
		
		// The percentage uses integer math: 3 of 8 loaded shows 3*100/8 = 37%. nMax must be
		// non-zero.
		clearGraphics(0, bufferGraphics);
		
		bufferGraphics.setColor(0x11f7ff);
		
		bufferGraphics.drawString("加载数据" + (nNum * 100 / nMax) + "%", 64, 107, Graphics.TOP | Graphics.HCENTER);

		// The width divides before it multiplies, so it grows in truncated steps. With nMax 3 each
		// step is 128/3 = 42 px, and the full bar is 126 px.
		bufferGraphics.fillRect(0, 127, (128 / nMax * nNum), 2);
		
	}

	public final void drawSoundPrompt() {
		
		// Returns without drawing until the constructor has set both bufferGraphics and imageBank.
		// Most draw methods in this class open with the same guard.
		if (null == bufferGraphics || null == imageBank) {
			return;
		}

		clearGraphics(0, bufferGraphics);
		
		bufferGraphics.setColor(0xffffff);                                                                                                                                                                                                                  
		
		bufferGraphics.drawString("开启声音？", 64, 80, Graphics.TOP | Graphics.HCENTER);

		// Soft-key labels sit in the bottom corners. Anchor 0 is treated by MIDP as TOP|LEFT.
		bufferGraphics.drawString("开", 3, 145, 0);  

		bufferGraphics.drawString("关", 112, 145, 0);  

	}

	/**
	 * 绘制菜单页面
	 */
	public final void drawMenuPage(Image[] imgs, int[][] img_frame, short[][] chin_frame,
			short[][] base_frame, short[][] maze_frame, short[][] caress_frame, short[][] frame_table, 
			short[][][] vehi_frame, short[][][] proj_frame, short[][][] floor_frame, short[][][] bricks_frame_floor,
			short[][][] wall_frame, short[][][] border_frame, byte[] status, 
			int words_num, int words_now, String[][] page) {
		if (null == bufferGraphics || null == imageBank) {
			return;
		}

		clearGraphics(0, bufferGraphics);

		//标题
		for (int i = 0; i < caress_frame.length; ++i) {
			// Each row of caress_frame is one title sprite drawn with image set 15. Sub-screens 1,
			// 3, 4 and 5 below clear the buffer again and so hide these sprites; case 0 draws over
			// them.
			drawSpriteFrame(imgs, img_frame[15], chin_frame, vehi_frame, proj_frame, caress_frame[i], null, bufferGraphics);
		}
		
		// status is read by position. status[4] == 1 enables the menu overlay, status[2] picks the
		// sub-screen and status[0] is the highlighted main item. A status[2] with no case, such as
		// 2, leaves only the title sprites.
		if (status[4] == 1) {
			
			switch(status[2]) {
			//初始界面
			case 0:
				
				int[] local = {64, 109};
				String[] item = {"新的游戏", "继续游戏", "帮　　助", "设　　定", "关　　于", "退出游戏"};
				
				bufferGraphics.setColor(0xffffff);
				// status[0] is one-based here: 1 selects the first entry and 6 the last. Only the
				// selected item is drawn.
				bufferGraphics.drawString(item[status[0] - 1] , local[0], local[1], Graphics.TOP | Graphics.HCENTER);
				
				break;
				
			case 1:
								
				clearGraphics(0, bufferGraphics);
				
				bufferGraphics.setColor(0xffffff);
				
				bufferGraphics.drawString("清除存档并开始？", 64, 80, Graphics.TOP | Graphics.HCENTER);
				
				bufferGraphics.drawString("开始", 3, 145, 0);  

				bufferGraphics.drawString("返回", 99, 145, 0);  
				
				break;
				
			case 3:
				
				clearGraphics(0, bufferGraphics);
				
				// Option 0 indents list lines to x 15, while case 5 uses option 1 and x 5.
				drawListPage(page, status, 0);
				
				break;

			case 4:
				
				clearGraphics(0, bufferGraphics);
					
				// words_num is passed through as the current volume level, which sets how many
				// bars are filled.
				drawVolumeBar(words_num);
				
				break;
				
			case 5:
				
				clearGraphics(0, bufferGraphics);
					
				drawListPage(page, status, 1);
					
				break;

			}
		}
	}

	/**
	 * 绘制对话页面
	 */
	public final void drawBattleMenu(Image[] imgs, int[][] img_frame, short[][] chin_frame, short[][] base_frame, 
			short[][] caress_frame, byte[] status, short[][][] reserve_frame, short[][][] impact_frame, int temp, int words_num, 
			int words_now, String[][] page, int[] status_temp, byte[] status_now, short[] status_amount) {
		if (null == bufferGraphics || null == imageBank) {
			return;
		}
		
		clearGraphics(0, bufferGraphics);

		int[] offset = {74, 0};
		
		// temp 0 draws the pause list and temp 1 the attribute sheet. Any other value leaves only
		// the cleared buffer.
		if (temp == 0) {
			//标题
			String[] item_list = {"继续游戏", "帮　　助", "设　　定", "放弃任务", "返回菜单"};
			
			int atk = 0;
			int def = 0;
			int wis = 0;
			int luk = 0;
			
			switch(status[2]) {
				case 0:
					// Rows are 25 px apart starting at y 25. status[0] is the one-based
					// highlighted row, so status[0] of 3 colors the third entry.
					for (int i = 0; i < 5; ++i) {
						int color = 0x888383;
						
						if (status[0] == i + 1) {
							color = 0x03b8df;
						}
						
						bufferGraphics.setColor(color);
						bufferGraphics.drawString(item_list[i], 64, 25 + i * (25) + offset[1], Graphics.TOP | Graphics.HCENTER);
					}
					
					bufferGraphics.setColor(0xffffff);
					
					break;
					
				case 2:
					
					drawListPage(page, status, 0);
					
					break;
					
				case 3:
					
					drawVolumeBar(words_num);
					
					break;
					
				case 4:
					
					bufferGraphics.setColor(0xff0000);
					
					bufferGraphics.drawString("是否放弃任务", 64, 80, Graphics.TOP | Graphics.HCENTER);
					
					break;
			}
		} else if (temp == 1) {
			int[] loc = {66, 2, 60, 2, 100, 2};
			
			// The attribute sheet draws only when status[0] is 0. The back label after this block
			// appears in either case.
			if (status[0] == 0) {
				
				bufferGraphics.setColor(0x02c4fc);
				
				bufferGraphics.drawString("属性", loc[0], loc[1], Graphics.TOP | Graphics.HCENTER);
				
				bufferGraphics.setColor(0xffffff);
				
				String[] item = {"等级", "生命", "攻击", "能量", "经验"};
				
				for (int i = 0; i < item.length; ++i) {
					
					bufferGraphics.setColor(0x005a98);
					
					// Each of the five rows is a 20 px band starting at y 18 + 20*i. It has a
					// filled label cell 35 px wide, an outline 118 px wide and a darker line under
					// the row.
					bufferGraphics.fillRect(5, 20 + 20 * i - 2, 35, 20);
					
					bufferGraphics.setColor(0x117cc5);
					
					bufferGraphics.drawRect(5, 20 + 20 * i - 2, 118, 20);
					
					bufferGraphics.drawRect(5, 20 + 20 * i - 2, 35, 20);
					
					bufferGraphics.setColor(0x0b4268);
					
					bufferGraphics.drawLine(5, 20 + 20 * i + 21, 123, 20 + 20 * i + 21);
					
					bufferGraphics.setColor(0x000000);
					
					bufferGraphics.drawString("" + item[i], 10, 20 + 20 * i, Graphics.TOP | Graphics.LEFT);
				}

				bufferGraphics.setColor(0xfdb70d);
				
				// Values line up with the rows at y 22, 42, 62, 82 and 102. The level is stored
				// zero-based, so 1 is added. The second and third rows read status_amount[0] and
				// [3], and the fourth reads [1], so array order differs from row order.
				bufferGraphics.drawString("" + (status_now[0] + 1), 82, 22, Graphics.TOP | Graphics.HCENTER);
				
				bufferGraphics.drawString("" + status_amount[0], 82, 42, Graphics.TOP | Graphics.HCENTER);
				
				bufferGraphics.drawString("" + status_amount[3], 82, 62, Graphics.TOP | Graphics.HCENTER);
				
				bufferGraphics.drawString("" + status_amount[1], 82, 82, Graphics.TOP | Graphics.HCENTER);
				
				// Experience shows as current / needed, from status_temp[0] and status_temp[1].
				bufferGraphics.drawString("" + status_temp[0] + " / " + status_temp[1], 82, 102, Graphics.TOP | Graphics.HCENTER);
				
			}
			
			bufferGraphics.setColor(0xffffff);
			
			bufferGraphics.drawString("返回", 99, 145, 0);  
			
		}

	}
	
	/**
	 * 绘制序章页面
	 */
	public final void drawPrologue(int[] scr_loc, byte[] status, int page) {
		
		clearGraphics(0, bufferGraphics);

		//标题
		bufferGraphics.setColor(0xffffff);
		
		String[] prologue = {"2108年，第三次世界大战爆发，核武器被大量使用，地球毁灭。",
		"2109年，世界政府成立，并在火星上建起太空城，人类移居火星。但仍有少数人留在地球，自称“守护者”。",
		"2129年，世界政府宣布“守护者”为反叛军，派遣机甲部队前往地球平息叛乱。",
		"在平定叛乱军的一场战役中，作为将领的我不幸战败被俘。因为小爱，我不得不忍辱偷生，她还在等我回去！",
		"我的故事，从2129年开始。"};

		int[] loc = {7, 0};

		// Ten characters per line with a 23 px line pitch (15 plus a gap of 8), inside a 128x125
		// window. flag true centres the text vertically when it fits; otherwise scr_loc scrolls
		// it.
		drawWrappedText(prologue[page], loc[0], loc[1], 128, 125, 10, 8, scr_loc, Graphics.TOP | Graphics.LEFT, true);
		
		// On the last page, the continue hint shows only when status[0] equals status[10]. Earlier
		// pages show the next label, and page 0 has no previous label.
		if (page + 1 == prologue.length) {
			if (status[0] == status[10]) {
				bufferGraphics.drawString("0键继续", 64, 158, Graphics.BOTTOM | Graphics.HCENTER);
			}
		} else {
			if (page == 0) {
				bufferGraphics.drawString("下一页", 126, 158, Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				bufferGraphics.drawString("上一页", 2, 158, Graphics.BOTTOM | Graphics.LEFT);
				bufferGraphics.drawString("下一页", 126, 158, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}
	
	/**
	 * 绘制故事文本
	 * @param words_page
	 * @param words_now
	 * @param pro
	 */
	public final void drawStoryText(int[][][] words_page, String[] words_now, short[] pro) {
		//字体背景
		bufferGraphics.setColor(0x0372ff);
		bufferGraphics.fillRect(0, 76, 128, 84);

		bufferGraphics.setColor(0x043a7f);
		// Drawn over the first fill, this leaves a 2 px band of the outer color above it and a 3
		// px band below it, since 78 + 79 = 157 and the box ends at 160.
		bufferGraphics.fillRect(0, 78, 128, 79);

		//字体颜色
		bufferGraphics.setColor(0xffffff);	

		// The speaker index comes from words_page[pro[0]][pro[2]][0]. Indexes 0 and 3 are empty
		// strings, so no name shows for them.
		String[] name = {"", "舒天爱", "苏玛", "", "戚枫", "苏婉","武烈",};

		bufferGraphics.drawString(name[words_page[pro[0]][pro[2]][0]], 5, 80, Graphics.TOP | Graphics.LEFT);

		int times_temp = 2;

		// Chooses one or two 10-character lines for the current sentence, words_now[pro[5] +
		// pro[2] - 1], read from offset pro[4]. With 14 characters left, the first check fails (14
		// > 10) and the second passes (4 <= 10), so two lines are drawn.
		for (int i = 0; i < 2; i++) {
			if (words_now[pro[5] + pro[2] - 1].substring(pro[4] + 10 * i).length() <= 10) {
				times_temp = i + 1;
				break;
			}
		}

		for (int i = 0; i < times_temp; i++) {
			// Each line ends at pro[4] + 10*(i+1), clamped to pro[3], so pro[3] bounds the text
			// revealed so far. Lines sit 20 px apart from y 105.
			bufferGraphics.drawString(words_now[pro[5] + pro[2] - 1].substring(pro[4] + 10 * i, pro[4] + 10 * (i + 1) > pro[3] ? pro[3] : pro[4] + 10 * (i + 1)), 5, 105 + 20 * i, Graphics.TOP | Graphics.LEFT);	
		}
	}	
	
	/**
     * 绘制第18项为1、8或9的实体
     */
	public final void drawGroundMarks(Image[] imgs, int[][] img_frame, short[][] chin_frame, short[][] base_frame, 
			short[][][] vehi_frame, short[][][] proj_frame, short[][] caress_frame) {
		for (int i = 0; i < base_frame.length; ++i) {
			// Column 18 values 1, 8 and 9 send the row index to drawNpc, which draws with image
			// set 12. caress_frame is passed as frame_partition, so its first row supplies the
			// camera offset.
			if (base_frame[i][18] == 1 || base_frame[i][18] == 8 || base_frame[i][18] == 9) {
				drawNpc(imgs, img_frame, chin_frame, i, base_frame, vehi_frame, proj_frame, caress_frame);
			}
		}

	}

	/**
	 * 绘制动态层
	 */
	public final void drawLayers(Image[] imgs, int[][] img_frame, short[][] chin_frame, short[][][] frame_table, 
			short[][] pici_frame, short[][] exp_frame, short[][] impact_expframe, short[][] frame_uni,
			short[][] exp_funct, short[][] impact_baseframe, short[][] base_frame_floor, short[][] base_frame_atus,
			short[][][] vehi_frame, short[][][] proj_frame, short[][][][] bomb_sprite, 
			short[][][][] fold_sprite, short[][][] base_frame_table, short[][][] bricks_frame_floor, short[][][] wall_frame,
			short[][][] charge_sprite, short[][][] border_frame, short[][][] background_frame, int[][] parts_index, short[][] frame_partition) {

		// parts_index sets the draw order. Each row is {kind, index}, and kinds 0 to 4 go to the
		// player, enemy, NPC, shell and boss routines; other kinds are skipped. A null list draws
		// nothing.
		if (parts_index != null) {
			for (int i = 0; i < parts_index.length; ++i) {
				switch (parts_index[i][0]) {
					case 0:
						
						drawPlayer(imgs, img_frame, chin_frame, parts_index[i][1], frame_uni, frame_partition, vehi_frame, proj_frame);
						
						break;

					case 1:
						drawEnemy(imgs, img_frame, frame_table, parts_index[i][1], exp_funct, frame_partition,
								bomb_sprite, fold_sprite);
						
						break;

					case 2:
						drawNpc(imgs, img_frame, pici_frame, parts_index[i][1], impact_baseframe, base_frame_table, 
								bricks_frame_floor, frame_partition);

						break;

					case 3:
						drawShell(imgs, img_frame, impact_expframe, parts_index[i][1], base_frame_floor, frame_partition,
								border_frame, background_frame);

						break;

					case 4:
						// The boss path ignores parts_index[i][1] and always draws row 0 of
						// base_frame_atus.
						drawBoss(imgs, img_frame, exp_frame, 0, base_frame_atus, frame_partition,
								wall_frame, charge_sprite);
						
						break;
				}
			}
		}
	}

	/**
	 * 绘制单个实体
	 */
	private void drawPlayer(Image[] imgs, int[][] img_frame, short[][] frame_table, int table_partition_num, short[][] base_frame_table, 
			short[][] frame_partition, short[][][] vehi_frame, short[][][] proj_frame) {

		if (null == bufferGraphics || null == imageBank) {
			return;
		}

		// The player always draws with image set 0, using the row chosen by table_partition_num.
		drawSpriteFrame(imgs, img_frame[0], frame_table, vehi_frame, proj_frame, base_frame_table[table_partition_num], frame_partition, bufferGraphics);
		
	}
	
	/**
	 * 绘制单位，图块组由第20项决定
	 */
	private void drawBoss(Image[] imgs, int[][] img_frame, short[][] chin_frame, int img_partition_num, 
			short[][] base_frame_table, short[][] frame_partition, short[][][] vehi_frame,
			short[][][] proj_frame) {

		if (null == bufferGraphics || null == imageBank) {
			return;
		}
		
		// Column 20 chooses the image set: 16 for value 3, 17 for value 4, and set 0 for any other
		// value.
		int img_partition_region = 0;
		
		if (base_frame_table[img_partition_num][20] == 3) {
			img_partition_region = 16;
		} else if (base_frame_table[img_partition_num][20] == 4) {
			img_partition_region = 17;			
		}

		drawSpriteFrame(imgs, img_frame[img_partition_region], chin_frame, vehi_frame, proj_frame, base_frame_table[img_partition_num], frame_partition, bufferGraphics);
		
	}

	/**
	 * 绘制进度条
	 * @param value 当前值
	 * @param max 最大值
	 */
	public final void drawProgressBar(int value, int max) {
		// The bar is 110x4 at x 9, y 1. A rounded rectangle 2 px larger, drawn first in color 0,
		// gives it a 1 px border.
		int[] pos = {9, 1};
		int[] size = {110, 4};
		int[] colors = {0xd82000, 0xf0d913};
		
		bufferGraphics.setColor(0);
		bufferGraphics.fillRoundRect(pos[0] - 1, pos[1] - 1, size[0] + 2, size[1] + 2, 5, 10);
		
		bufferGraphics.setColor(colors[0]);
		bufferGraphics.fillRoundRect(pos[0], pos[1], size[0], size[1], 5, 10);
		
		bufferGraphics.setColor(colors[1]);
		// A negative value counts as 0. A value of 50 with max 100 fills 110*50/100 = 55 px. max
		// must be non-zero.
		int fill = size[0] * (value < 0 ? 0 : value) / max;
		bufferGraphics.fillRoundRect(pos[0], pos[1], fill, size[1], 5, 10);
		
		// For a partial bar (fill over 5 px and at least 10 px short of full), a plain rectangle
		// from 10 px in up to the fill edge squares off the right end of the rounded fill.
		if (size[0] - fill >= 10 && fill > 5) {
			bufferGraphics.fillRect(pos[0] + 10, pos[1], fill - 10, size[1]);
		}
		
		//刻度线
		bufferGraphics.setColor(0);
		// Nine marks every 11 px split the 110 px bar into ten segments.
		for (int i = 1; i < 10; i++) {
			bufferGraphics.drawLine(pos[0] + i * 11, pos[1], pos[0] + i * 11, pos[1] + 2);
		}
	}

	/**
	 * 按第23项选择的帧组绘制精灵
	 */
	private void drawEnemy(Image[] imgs, int[][] img_frame, short[][][] frame_table, int table_partition_num,  
			short[][] base_frame_table, short[][] frame_partition, short[][][][] vehi_frame,
			short[][][][] proj_frame) {

		if (null == bufferGraphics || null == imageBank) {
			return;
		}
		
		// Column 23 is the enemy type. It indexes the per-type frame tables and selects image set
		// 1 + type, so type 0 uses set 1.
		short mobIdx = base_frame_table[table_partition_num][23];
		
		drawSpriteFrame(imgs, img_frame[1 + mobIdx], frame_table[mobIdx], vehi_frame[mobIdx], proj_frame[mobIdx], base_frame_table[table_partition_num], frame_partition, bufferGraphics);
	}

	/**
	 * 绘制物件实体
	 */
	public final void drawMissile(int index, short[][] base_frame_atus, Image[] imgs, int[][] img_frame, short[][] chin_frame, short[][][] vehi_frame,
			short[][][] proj_frame, short[][] frame_partition) {

		if (null == bufferGraphics || null == imageBank) {
			return;
		}

		// Missiles share image set 13 with shells and shots; index picks the entity row.
		drawSpriteFrame(imgs, img_frame[13], chin_frame, vehi_frame, proj_frame, base_frame_atus[index], frame_partition, bufferGraphics);
		
	}
	
	/**
	 * 绘制物件实体
	 */
	private void drawShell(Image[] imgs, int[][] img_frame, short[][] frame_table, int table_partition_num,  
			short[][] base_frame_table, short[][] frame_partition, short[][][] bumb_sprite, short[][][] fold_sprite) {

		if (null == bufferGraphics || null == imageBank) {
			return;
		}
		
		drawSpriteFrame(imgs, img_frame[13], frame_table, bumb_sprite, fold_sprite, base_frame_table[table_partition_num], frame_partition, bufferGraphics);
	}

	/**
	 * 按第21项的类型绘制实体
	 */
	public final void drawEffect(Image[] imgs, int[][] img_frame, short[][] chin_frame, short[][] funct, 
			int summon_level, short[][] base_frame_atus, short[][][] vehi_frame, short[][][] proj_frame, short[][][] bomb_sprite, 
			short[][][] fold_sprite, short[][] frame_partition) {

		if (null == bufferGraphics || null == imageBank) {
			return;
		}
		
		// Column 21 value 17 draws with image set 13 and the shared tables. Value 7 uses set 14
		// with the bomb tables. Other values draw nothing.
		if (base_frame_atus[summon_level][21] == 17) {
			drawSpriteFrame(imgs, img_frame[13], chin_frame, vehi_frame, proj_frame, base_frame_atus[summon_level], frame_partition, bufferGraphics);
		}  else if (base_frame_atus[summon_level][21] == 7) {
			drawSpriteFrame(imgs, img_frame[14], funct, bomb_sprite, fold_sprite, base_frame_atus[summon_level], frame_partition, bufferGraphics);
		}
		
	}

	/**
	 * 绘制实体
	 */
	private void drawNpc(Image[] imgs, int[][] img_frame, short[][] chin_frame, int base_atus_offset, short[][] base_frame_atus, short[][][] vehi_frame, 
			short[][][] proj_frame, short[][] frame_partition) {

		if (null == bufferGraphics || null == imageBank) {
			return;
		}

		drawSpriteFrame(imgs, img_frame[12], chin_frame, vehi_frame, proj_frame, base_frame_atus[base_atus_offset], frame_partition, bufferGraphics);
		
	}
	
	/**
	 * 绘制所有有效实体
	 */
	public final void drawShots(Image[] imgs, int[][] img_frame, short[][] chin_frame, short[][][] vehi_frame, short[][][] proj_frame, 
			short[][] base_frame_atus, short[][] frame_partition) {

		for (int i = 0; i < base_frame_atus.length; ++i) {
			// Column 11 of -1 marks an inactive slot. drawSpriteFrame checks this too, so the test
			// here only skips the call.
			if (base_frame_atus[i][11] != -1) {
				drawSpriteFrame(imgs, img_frame[13], chin_frame, vehi_frame, proj_frame, base_frame_atus[i], frame_partition, bufferGraphics);
			}
		}
	}

	/**
	 * 平铺绘制图像
	 * @param img
	 * @param coord 坐标
	 */
	private static void drawImageGrid(Image img, short[][] coord, Graphics g) {

		// Twelve top-left positions in a 4x3 grid, 80 px apart across and 107 px down. Subtracting
		// the camera position in coord[0][0] and coord[0][1] scrolls the whole grid.
		int[] coordinates = {0, 0, 80, 0, 160, 0, 240, 0, 0, 107, 80, 107, 160, 107, 240, 107, 0, 214, 80, 214, 160, 214, 240, 214}; 

		for (int i = 0; i < 12; ++i) {
			g.drawImage(img, coordinates[i * 2] - coord[0][0], coordinates[i * 2 + 1] - coord[0][1], Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * 填充画面
	 * @param color 颜色
	 */
	public final void fillScreen(int color) {

		bufferGraphics.setColor(color);

		bufferGraphics.fillRect(0, 0, 128, 160);

	}
	
	/**
	 * 绘制地图
	 */
	public final void drawMap(Image[] imgs, int[][] img_frame, short[][] frame_table, short[][] coordinate, byte[][] chin_data, 
			byte[][] base_frame, byte[][] status, byte[] bomb_pulse, ItemList on_field, Image atus) {

		if (null == bufferGraphics) {
			return;
		}
		
		int xBegin = 0; // 开始Ｘ轴
		int yBegin = 0; // 开始Ｙ轴
		
		int xBegin_bak = 0; // 始号Ｘ轴 + 描画用
		int yBegin_bak = 0; // 始号Ｙ轴 + 描画用

		// Sub-tile scroll. A camera x of 37 gives 37 % 16 = 5, so tiles start at -5 px, and tile x
		// is placed at (x - 37/16) * pitch, i.e. (x - 2) * pitch, from there.
		xBegin_bak = xBegin - coordinate[0][0] % 16;
		yBegin_bak = yBegin - coordinate[0][1] % 16;

		// While bomb_pulse[0] is non-zero, this method draws nothing into either image.
		if (bomb_pulse[0] == 0) {

			int mapWidth = mapImage.getWidth();
			int mapHeight = mapImage.getHeight();

			// Shifts the existing map image by the camera delta: columns 2 and 3 minus columns 8
			// and 9 of coordinate[0]. Tiles drawn earlier move with the view before the visible
			// tiles are redrawn.
			scrollMap(coordinate[0][2] - coordinate[0][8], coordinate[0][3] - coordinate[0][9]);
			
			//平铺绘制图像
			if (atus != null) {
				// Columns 10 to 13 hold the visible tile range (left, top, right, bottom).
				// Multiplying by 16 and subtracting the camera gives the pixel clip, so the
				// background picture shows only within that range.
				int left = coordinate[0][10] * 16 - coordinate[0][0];
				int top = coordinate[0][11] * 16 - coordinate[0][1];
				int right = coordinate[0][12] * 16 - coordinate[0][0];
				int bottom = coordinate[0][13] * 16 - coordinate[0][1];

				mapGraphics.setClip(left, top, right - left, bottom - top);
				
				drawImageGrid(atus, coordinate, mapGraphics);

		        // The clip is reset to the whole map image, so the tile loops below are not
		        // limited by it.
		        mapGraphics.setClip(0, 0, mapImage.getWidth(), mapImage.getHeight());
			}
							
			// Layers 0 then 1, so layer 1 tiles draw over layer 0. x and y run over the visible
			// tile range, with right and bottom exclusive.
			for (int i = 0; i < 2; ++i) {

				for (int x = coordinate[0][10]; x < coordinate[0][12]; x++) {

					for (int y = coordinate[0][11]; y < coordinate[0][13]; y++){

						//地图层
						if (x >= chin_data[i][0]
						       && y >= chin_data[i][1]
						       && x < chin_data[i][2] + chin_data[i][0] 
						       && y < chin_data[i][3] + chin_data[i][1] 
						       && status[i][chin_data[i][2] * (y - chin_data[i][1]) + (x - chin_data[i][0])] != -1) {
							// base_frame stores four bytes per tile id. Byte +2 is the frame
							// region and byte +3 is a transform index into GameData.transforms.
							// Index 0 takes the first branch, and both branches end up with the
							// same transform.
							if (base_frame[i][status[i][chin_data[i][2] * (y - chin_data[i][1]) + (x - chin_data[i][0])] * 4 + 3] == 0) {

								// A tile is drawn only if its cell lies inside layer i's rectangle
								// (origin in chin_data[i][0..1], size in [2..3]) and its id in
								// status[i], a row-major grid chin_data[i][2] wide, is not -1. The
								// cell pitch comes from chin_data[i][4] and [5].
								drawRegion(imgs, img_frame[11], frame_table, 
										base_frame[i][status[i][chin_data[i][2] * (y - chin_data[i][1]) + (x - chin_data[i][0])] * 4 + 2], GameData.transforms[0], xBegin_bak + (x - coordinate[0][0] / 16) * chin_data[i][4], 
										yBegin_bak + (y - coordinate[0][1] / 16) * chin_data[i][5],  Graphics.TOP | Graphics.LEFT, mapGraphics);

							} else {

								drawRegion(imgs, img_frame[11], frame_table, 
										base_frame[i][status[i][chin_data[i][2] * (y - chin_data[i][1]) + (x - chin_data[i][0])] * 4 + 2], GameData.transforms[base_frame[i][status[i][chin_data[i][2] * (y - chin_data[i][1]) + (x - chin_data[i][0])] * 4 + 3]],
										xBegin_bak + (x - coordinate[0][0] / 16) * chin_data[i][4], 
										yBegin_bak + (y - coordinate[0][1] / 16) * chin_data[i][5], 
										Graphics.TOP | Graphics.LEFT, mapGraphics);

							}

						}

					}

				}

			}

			// Each value from GameData.cellOf is a row-major cell in layer 1's grid; layer 0's
			// tile at that spot is redrawn at a 16 px pitch. With layer 1 width 20 and origin (2,
			// 3), cell 45 gives x = 45 % 20 + 2 = 7 and y = 45 / 20 + 3 = 5.
			if (on_field.count != 0) {
				for (int i = 0; i < on_field.count; i++) {
					int xTemp = GameData.cellOf(on_field.get(i)) % chin_data[1][2];
					int yTemp = GameData.cellOf(on_field.get(i)) / chin_data[1][2];

					xTemp += chin_data[1][0];
					yTemp += chin_data[1][1];

					if (status[0][chin_data[0][2] * (yTemp - chin_data[0][1]) + (xTemp - chin_data[0][0])] != -1) {

						drawRegion(imgs, img_frame[11], frame_table, 
								base_frame[0][status[0][chin_data[0][2] * (yTemp - chin_data[0][1]) + (xTemp - chin_data[0][0])] * 4 + 2], GameData.transforms[base_frame[0][status[0][chin_data[0][2] * (yTemp - chin_data[0][1]) + (xTemp - chin_data[0][0])] * 4 + 3]],
								xBegin_bak + (xTemp - coordinate[0][0] / 16) * 16, 
								yBegin_bak + (yTemp - coordinate[0][1] / 16) * 16, 
								Graphics.TOP | Graphics.LEFT, mapGraphics);

					}

					on_field.remove(i);
				}
			}

			if (mapImage != null) {
				// The map covers the buffer from 0,0, so anything drawn into the buffer before
				// this call is hidden.
				bufferGraphics.drawImage(mapImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			}

		}

	}

	/**
	 * 绘制三角箭头
	 * @param angle 方向
	 * @param color 颜色
	 */
	private void drawArrow(int x, int y, int angle, int color) {

		// Each row holds three vertex pairs of a triangle within a 13x13 box. angle 0 to 3 picks
		// the row, and the three lines join the vertices into an outline.
		int[][] date = {{5, 0, 0, 13, 10, 13}
					   , {0, 0, 5, 13, 10, 0}
					   , {0, 5, 13, 0, 13, 10}
					   , {0, 0, 0, 10, 13, 5}};

			bufferGraphics.setColor(color);
		
			bufferGraphics.drawLine(x + date[angle][0], y + date[angle][1], x + date[angle][2], y + date[angle][3]);		
			bufferGraphics.drawLine(x + date[angle][0], y + date[angle][1], x + date[angle][4], y + date[angle][5]);		
			bufferGraphics.drawLine(x + date[angle][2], y + date[angle][3], x + date[angle][4], y + date[angle][5]);		

	}
	
	/**
	 * 绘制关卡开始提示
	 */
	public final void drawLevelIntro(int round, String[] caption, int[] scr_loc) {
		if (null == bufferGraphics) {
			return;
		}
		
		clearGraphics(0x051626, bufferGraphics);

		bufferGraphics.setColor(0x0af791);
		
		// round is zero-based, so round 0 is shown as 1.
		bufferGraphics.drawString("第" + (round + 1) + "关", 64, 2, Graphics.TOP | Graphics.HCENTER);

		drawArrow(14, 5, 2, 0xffffff);
		
		drawArrow(104, 5, 3, 0xffffff);

		bufferGraphics.setColor(0xfdb70d);
		
		bufferGraphics.drawString("苏玛：", 5, 40, Graphics.TOP | Graphics.LEFT);

		bufferGraphics.setColor(0x05a6ea);
		
		int[] loc = {10, 60};
		
		// Nine characters per line with no extra gap, in a 200 px window. It scrolls only once
		// lines * 17 reaches 200, which takes 12 lines or more.
		drawWrappedText(caption[round], loc[0], loc[1], 128, 200, 9, 0, scr_loc, Graphics.TOP | Graphics.LEFT, false);

		bufferGraphics.drawString("0键获取高经验！", 64, 127, Graphics.TOP | Graphics.HCENTER);
		
		bufferGraphics.setColor(0xffffff);
		
		bufferGraphics.drawString("确定", 3, 145, 0);  

		bufferGraphics.drawString("返回", 99, 145, 0);  

	}

	/**
	 * 以偏移量重绘地图
	 * @param offset_x
	 * @param offset_y
	 */
	private void scrollMap(int offset_x, int offset_y) {
		overlayGraphics.drawImage(mapImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		clearGraphics(0, mapGraphics);
		mapGraphics.drawImage(overlayImage, offset_x, offset_y, 
				Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * 屏幕清空
	 * @param color
	 * @param g
	 */
	private static void clearGraphics(int color, Graphics g) {
		g.setColor(color);
		// Always fills the fixed 128x160 area, whatever image g draws into; the current clip of g
		// still applies.
		g.fillRect(0, 0, 128, 160);
	}

	/**
	 * 画面闪烁
	 * @param temp 当前计数
	 * @param duration_now 周期
	 */
	public final void flashScreen(short temp, int duration_now) {

		// White on counts that are multiples of the period, black otherwise. With period 4, counts
		// 0, 4 and 8 are white. duration_now must be non-zero.
		if (temp % duration_now == 0) {
			bufferGraphics.setColor(0xffffff);
		} else {
			bufferGraphics.setColor(0);
		}

		bufferGraphics.fillRect(0, 0, 128, 160);
	}
	
	/**
	 * 绘制开始页面
	 * @param logo
	 */
	public final void drawSplash(Image[] logo) {
		if (null == bufferGraphics) {
			return;
		}
		
		clearGraphics(0xffffff, bufferGraphics);
		
		bufferGraphics.drawImage(logo[3], 64, 80, Graphics.VCENTER | Graphics.HCENTER);

		// Resets any clip left by earlier drawing, so later draws can cover the full screen.
		bufferGraphics.setClip(0, 0, 128, 160);
	}
	
	/**
	 * 居中绘制图像
	 * @param logo
	 */
	public final void drawCenteredImage(Image[] logo) {
		if (null == bufferGraphics) {
			return;
		}
		
		clearGraphics(0xffffff, bufferGraphics);
		
		// Centres by subtracting half the image size from the screen centre at 64,80, using a
		// TOP|LEFT anchor.
		bufferGraphics.drawImage(logo[3], 64 - logo[3].getWidth() / 2, 
				80 - logo[3].getHeight() / 2, Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * 绘制数值
	 * @param base_frame_floor
	 * @param coord
	 */
	public final void drawDamageNumbers(short[][] base_frame_floor, short[][] coord) {
		
		int xBase = 0;
		int yBase = 0;
		
		bufferGraphics.setColor(0xff0000);
		
		for (int i = 0; i < base_frame_floor.length; ++i) {
			// Only active rows are drawn. Position is tile (columns 12 and 13) times 16, plus
			// pixel offset (14 and 15), minus the camera. The number shown is column 5 minus 11.
			if (base_frame_floor[i][11] != -1) {	
				int x = base_frame_floor[i][12] * 16 
				        + 
				        base_frame_floor[i][14] - coord[0][0];
				
				int y = base_frame_floor[i][13] * 16 
				        + 
				        base_frame_floor[i][15] - coord[0][1];

				bufferGraphics.drawString("" + (base_frame_floor[i][5] - 11), x, y, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
				
	}

	/**
	 * 绘制状态值
	 */
	public final void drawHud(short[][] base_frame_floor, byte[] level_mult, short[] actual_num_pre, int frame_offset,
			int[] base_atus_offset, int[] race_damage, short[][] coord, int React_speed, boolean need_keep, int magic_child, int need_lock) {
		
		// Three 70x2 bars at y 145, 150 and 155, each scaled as 70 * current / max. The top bar is
		// column 25 over actual_num_pre[0], the middle bar column 21 over actual_num_pre[1], and
		// the bottom bar base_atus_offset[0] over [1]. For example, 30 of 60 fills 35 px. The
		// divisors must be non-zero.
		int[] cons0 = {50, 150, 70, 2};
		int[] cons1 = {50, 145, 70, 2};
		int[] cons2 = {50, 155, 70, 2};
		
		bufferGraphics.setColor(0xb66e20);
		bufferGraphics.fillRect(cons0[0], cons0[1], cons0[2] * base_frame_floor[frame_offset][21] / actual_num_pre[1], cons0[3]);	
		
		bufferGraphics.setColor(0x00f0ff);
		bufferGraphics.fillRect(cons1[0], cons1[1], cons1[2] * base_frame_floor[frame_offset][25] / actual_num_pre[0],  cons1[3]);	
		
		bufferGraphics.setColor(0xf89830);
		bufferGraphics.fillRect(cons2[0], cons2[1], cons2[2] * base_atus_offset[0] / base_atus_offset[1],  cons2[3]);	
		
		bufferGraphics.setColor(0xffba00);
		
		//绘制技能提示
		if (React_speed >= 100 && React_speed <= 150) {
			// Within React_speed 100 to 150, the hint is skipped on every fourth value, so it
			// flickers.
			if (React_speed % 4 != 0) {
				bufferGraphics.drawString("7键黑洞，9键天雷", 64, 135, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
		
		if (race_damage[0] > 0) {
			// race_damage[1] indexes the pickup label, and index 0 is empty. The label is centred
			// 8 px right of the player's position, two tiles above it.
			String[] spcName = {"", "生命+20%", "能量+100%", "金钱+100", "钨钢+1", "秘银+1", "钛金+1", "废墟结晶+1", "雪原结晶+1", "草原结晶+1", "太空结晶+1", "任务材料+1"};
			
			bufferGraphics.drawString(spcName[race_damage[1]], base_frame_floor[frame_offset][12] * 16 + base_frame_floor[frame_offset][14] + 8 - coord[0][0],
					(base_frame_floor[frame_offset][13] - 2) * 16 + base_frame_floor[frame_offset][15] - coord[0][1], Graphics.TOP | Graphics.HCENTER);
		}
		
		if (magic_child > 0) {
			bufferGraphics.drawString("等级+1", base_frame_floor[frame_offset][12] * 16 + base_frame_floor[frame_offset][14] + 8 - coord[0][0],
					(base_frame_floor[frame_offset][13] - 2) * 16 + base_frame_floor[frame_offset][15] - coord[0][1], Graphics.TOP | Graphics.HCENTER);
		}

		//绘制完成
		if (need_keep) {
			bufferGraphics.drawString("任务完成", 64, 80, Graphics.BOTTOM | Graphics.HCENTER);
		}
		
		//绘制坦克被击毁
		if (need_lock > 0) {
			bufferGraphics.drawString("坦克被击毁", 64, 80, Graphics.BOTTOM | Graphics.HCENTER);
		}
		
		//绘制等级
		bufferGraphics.drawString((level_mult[0] + 1) + "级", 0, 160, Graphics.BOTTOM | Graphics.LEFT);

	} 

	/**
	 * 绘制结束页面
	 * @param page_now
	 * @param chin_scr_loc
	 */
	public final void drawEpilogue(int page_now, int[] chin_scr_loc) {
		clearGraphics(0x000000, bufferGraphics);
		
		//标题
		bufferGraphics.setColor(0xffffff);
		
		//字符信息
		String[] epilogue = {"小爱死在我怀里的时候，眼睛看着我，不肯闭上，长长的睫毛在风中微微抖动。",
	"像她活着的时候一样。她一直在等我，她一定有很多话想对我说，我却亲手杀了她。",
	"我恨自己不能保护她，我更憎恨这场战争，我愿尽全力终止这场战争，至死方休。",
	"我叫戚枫，这就是我的故事。"};
		
		int[] loc = {5, 0};
		
		// Nine characters per line with a 23 px pitch, in a 120 px window. The fit test uses 25 px
		// per line, so up to four lines sit still and five or more scroll.
		drawWrappedText(epilogue[page_now], loc[0], loc[1], 128, 120, 9, 8, chin_scr_loc, Graphics.TOP | Graphics.LEFT, true);
		
		// Unlike the prologue, the continue hint on the last page has no extra condition.
		if (page_now + 1 == epilogue.length) {
			bufferGraphics.drawString("0键继续", 64, 158, Graphics.BOTTOM | Graphics.HCENTER);
		} else {
			if (page_now == 0) {
				bufferGraphics.drawString("下一页", 126, 158, Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				bufferGraphics.drawString("上一页", 2, 158, Graphics.BOTTOM | Graphics.LEFT);
				bufferGraphics.drawString("下一页", 126, 158, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
		
	}
	
	/**
	 * 绘制提示
	 */
	public final void drawBackToGame() {

		clearGraphics(0x000000, bufferGraphics);
		
		bufferGraphics.setColor(0xffffff);
		
		bufferGraphics.drawString("返回游戏", 64, 80, Graphics.TOP | Graphics.HCENTER);

		bufferGraphics.drawString("返回", 99, 145, 0);  


	}
		
	/**
	 * 绘制区域
	 * @param imgs
	 * @param img_frame
	 * @param frame_table
	 * @param table_partition_num
	 * @param transform
	 * @param x
	 * @param y
	 * @param anchor
	 * @param g
	 */
	private static void drawRegion(Image[] imgs, int[] img_frame, short[][] frame_table, int table_partition_num, int transform,
			int x, int y, int anchor, Graphics g) {
		
		//单图时
		if (img_frame[0] == -1) {
			// img_frame[0] == -1 means a single source image, imgs[img_frame[1]], with frame rows
			// {x, y, w, h}. Otherwise frame rows are {image slot, x, y, w, h}, and the slot is
			// looked up through img_frame to pick the image.
			g.drawRegion(imgs[img_frame[1]], frame_table[table_partition_num][0], frame_table[table_partition_num][1], frame_table[table_partition_num][2], frame_table[table_partition_num][3], 
					transform, x, y, anchor);
		} else {
			g.drawRegion(imgs[img_frame[frame_table[table_partition_num][0]]], frame_table[table_partition_num][1], frame_table[table_partition_num][2], frame_table[table_partition_num][3],
					frame_table[table_partition_num][4], transform, x, y, anchor);
		}
	}

	/**
	 * 计算动作周期
	 * @param base_frame_atus
	 * @param table_partition_num 动作索引
	 * @param base_atus_offset 实体数据
	 * @return 哪一帧
	 */
	private static int computeFrame(short[][][] base_frame_atus, int table_partition_num,  short base_atus_offset[]) {
		
		int begin = table_partition_num;                 
		// Each row of the action is {ticks, composite}. total_next becomes the full length of the
		// action in ticks.
		int len = base_frame_atus[begin].length;         
		int total_next = 0;                 
		int return_value = 0;
		                        
		for (int i = 0; i < len; ++i)             
		{                                         
			total_next += base_frame_atus[begin][i][0];      
		}
	                           
		// Element 8 of the entity row is a countdown. It is clamped to the cycle length, drops by
		// one on each call, and reloads to the full length when it reaches 0 or is not positive.
		if (base_atus_offset[8] > total_next) {

			base_atus_offset[8] = (byte)total_next;
		}

		if (base_atus_offset[8] > 0) {
			--base_atus_offset[8];
			if (base_atus_offset[8] == 0) {
				base_atus_offset[8] = (byte)total_next;
			}
		} else {
			base_atus_offset[8] = (byte)total_next;
		}
		
		// GameData.normalize of (countdown - total) is taken as the elapsed tick. It is written
		// into element 1 and the total into element 2, overwriting those columns on every draw.
		return_value = GameData.normalize(base_atus_offset[8] - total_next);
	                
		base_atus_offset[1] = (short)(return_value);
		base_atus_offset[2] = (short)total_next;              
	 	                             
		total_next = 0;                 
		// Finds the first frame whose running total of ticks exceeds the elapsed tick. Durations
		// {3, 2, 4} with elapsed 4 give totals 3 then 5, so frame 1 is returned.
		for (int i = 0; i < len; ++i)   
		{  
			total_next += base_frame_atus[begin][i][0];      
			
			if (return_value + 1 <= total_next) {
				return_value = i;
				
				break;
			}
		}
		
		return return_value;  
	}
	
	/**
	 * 绘制任意实例
	 */
	private void drawSpriteFrame(Image[] imgs, int[] img_frame, short[][] chin_frame, short[][][] vehi_frame, short[][][] proj_frame, short[] base_frame_atus, short[][] base_frame_floor, Graphics g) {
		
		// Column 11 of -1 marks an inactive entity. Column 5 is its action; 12 and 13 its tile; 14
		// and 15 its pixel offset; 6 and 7 an extra offset.
		if (base_frame_atus[11] == -1) {
			return;
		}
		
		int agent = 0;
		
		int len = 0;
		
		int cursor = 0;
		
		short[][][] render = vehi_frame;
		
		short[][][] region = proj_frame;
		
		short base_left = 0;
		
		short base_top = 0;

		// A null frame_partition means no camera offset. Otherwise its first row gives the camera
		// x and y.
		if (base_frame_floor == null) {
			base_top = base_left = 0;
		} else {
			base_left = base_frame_floor[0][0];
			base_top = base_frame_floor[0][1];
		}

	 	// computeFrame advances the entity's countdown as a side effect. Each draw therefore moves
	 	// the animation one step, and drawing an entity twice in a frame moves it twice.
	 	int frame_temp = computeFrame(region, base_frame_atus[5], base_frame_atus);
	 	
		// region[action][frame][1] names a composite in render. Each part of the composite is
		// {frame index, dx, dy, transform index}.
		len = render[region[base_frame_atus[5]][frame_temp][1]].length;
		                                                
		for (int i = 0; i < len; ++i)         
		{  
			// Screen x = tile * 16 + pixel offset + part dx - camera + column 6; y works the same
			// way with columns 13, 15 and 7. Tile 3, offset 4, dx 2, camera 20 and extra 0 give 48
			// + 4 + 2 - 20 = 34.
			drawRegion(imgs, img_frame, chin_frame,  
					render[region[base_frame_atus[5]][frame_temp][1]][i][0], GameData.transforms[render[region[base_frame_atus[5]][frame_temp][1]][i][3]],
					base_frame_atus[12] * 16 + base_frame_atus[14] + render[region[base_frame_atus[5]][frame_temp][1]][i][1] - base_left + base_frame_atus[6],
					base_frame_atus[13] * 16 + base_frame_atus[15] + render[region[base_frame_atus[5]][frame_temp][1]][i][2] - base_top + base_frame_atus[7], Graphics.TOP | Graphics.LEFT, g);
		}

	}
	
	/**
	 * 绘制音量条
	 * @param words_now 当前音量值
	 */
	private void drawVolumeBar(int words_now) {
		bufferGraphics.setColor(0xffffff);
		
		bufferGraphics.drawString("确定", 3, 145, 0);
		
		bufferGraphics.drawString("返回", 99, 145, 0);
		
		int x = 0;
		
		//音乐
		bufferGraphics.setColor(0xffc000);
		bufferGraphics.drawString("音　　乐", 64, 17, Graphics.TOP | Graphics.HCENTER);

		bufferGraphics.setColor(0x00ff00);

		//描画五条音量值竖条
		for (int i = 0; i < 5; ++i) {
			// Bar i is 10 px wide at x 25 + 15i, with height 8i rising from y 70. Bar 0 has zero
			// height and bar 4 is 32 px tall.
			bufferGraphics.drawRect(25 + 15 * i, 70 + -8 * i, 10, 8 * i);
		}

		//涂抹颜色
		for (int i = 0; i < words_now + 1; ++i) {
			// Fills bars 0 through words_now, so level 2 fills the first three.
			bufferGraphics.fillRect(25 + 15 * i, 70 + -8 * i, 10, 8 * i);
		}		
	}

	/**
	 * 绘制列表页
	 * @param page
	 * @param status
	 * @param option
	 */
	private void drawListPage(String[][] page, byte[] status, int option) {
		bufferGraphics.setColor(0x05a6ea);
		
		drawArrow(113, 40, 0, 0x4971ab);

		drawArrow(113, 100, 1, 0x4971ab);
		
		bufferGraphics.setColor(0xffffff);

		bufferGraphics.drawString("返回", 99, 145, 0);  

		//描画页码
		bufferGraphics.setColor(0xfa9300);
		// The page number is shown one-based from status[3], then a slash drawn as two lines, then
		// the page count.
		bufferGraphics.drawString("" + (status[3] + 1), 42, 143, 0);

		bufferGraphics.drawLine(60, 148, 56, 154);
		bufferGraphics.drawLine(59, 148, 55, 154);
		
		bufferGraphics.drawString("" + (page.length), 67, 143, 0);	

		//阅读数当前区域描画字符串
		for (int j = 0; j < page[status[3]].length; ++j) {
			
			// A null entry ends the page early, so a page can hold fewer lines than its array.
			if (page[status[3]][j] == null) {
				return;
			}

			bufferGraphics.setColor(0x05a6ea);
			
			// option sets the margin and pitch. 0 is x 15 and 1 is x 5, both 17 px apart from y
			// 20. 2 is x 68, 15 px apart from y 30.
			if (option == 0) {
				bufferGraphics.drawString(page[status[3]][j], 15, 20 + j * 17, 0);			
			} else if (option == 1) {
				bufferGraphics.drawString(page[status[3]][j], 5, 20 + j * 17, 0);
				
			} else if (option == 2) {
				bufferGraphics.drawString(page[status[3]][j], 68, 30 + j * 15, 0);
			}
		}

	}

	/**
	 * 按行描画字符串
	 * 
	 * @param str 字符串
	 * @param x
	 * @param y
	 * @param chin_width 绘画横宽
	 * @param chin_height 绘画纵长
	 * @param chin_disc 每行字数
	 * @param chin_interval 绘画间隔
	 * @param chin_scr_loc 流幕y坐标
	 */
	private void drawWrappedText(String str, int x, int y, int chin_width,
			int chin_height, int chin_disc, int chin_interval,
			int[] chin_scr_loc, int position, boolean flag) {
		
		String[] padding = null;
				
		int pad_pin = 0;
		
		//计算出长度
		pad_pin = (str.length() % chin_disc == 0 ? str.length() / chin_disc : str.length() / chin_disc + 1);

		padding = new String[pad_pin];
		
		for (int i = 0, sum = 0; i < pad_pin; ++i) {
			if (chin_disc > str.length() - sum) {
				padding[i] = str.substring(sum, str.length());
			} else {
				padding[i] = str.substring(sum, sum + chin_disc);
			}
			sum += chin_disc;
		}

		//窗口归零
		if ((pad_pin * (15 + chin_interval + 2)) >= chin_height) {
			if (chin_scr_loc[1] >= pad_pin * (15 + chin_interval + 2) + chin_height) {
				chin_scr_loc[1] = 0;
			} 
		}

		// Text outside the window is clipped away. HCENTER positioning uses x 64 instead of x.
		bufferGraphics.setClip(x, y, chin_width, chin_height);

		for (int i = 0; i < padding.length; ++i) {
			// Fitting text is centred vertically when flag is true, using 15 px per line;
			// otherwise it starts at y. Scrolling text starts at the bottom of the window and
			// moves up by chin_scr_loc[1].
			if (pad_pin * (15 + chin_interval + 2) < chin_height) {
				if (flag) {
					if (position == (Graphics.TOP | Graphics.HCENTER)) {
						bufferGraphics.drawString(padding[i], 64, y + (chin_height - padding.length * 
								15) / 2 + i * (15 + chin_interval), position);
					} else {
						bufferGraphics.drawString(padding[i], x, y + (chin_height - padding.length * 15) / 2 + 
								i * (15 + chin_interval), position);						
					}
				} else {
					if (position == (Graphics.TOP | Graphics.HCENTER)) {
						bufferGraphics.drawString(padding[i], 64, y + i * (15 + chin_interval), position);
					} else {
						bufferGraphics.drawString(padding[i], x, y + i * (15 + chin_interval), position);
					}
				}
			} else {
				
				if (position == (Graphics.TOP | Graphics.HCENTER)) {
					bufferGraphics.drawString(padding[i], 64, y + chin_height - chin_scr_loc[1] + 
							i * (15 + chin_interval), position);
				} else {
					bufferGraphics.drawString(padding[i], x, y + chin_height - chin_scr_loc[1] + 
							i * (15 + chin_interval), position);
				}
			}
		}
		// The clip is restored to the full screen, so later drawing is not cut to this window.
		bufferGraphics.setClip(0, 0, 128, 160);

		if ((pad_pin * (15 + chin_interval + 2)) < chin_height)  {
			return;
		} 
		
		// Each call on scrolling text moves it 2 px plus chin_scr_loc[2]. Several scrolling texts
		// drawn with one array each add their own step.
		chin_scr_loc[1] += 2 + chin_scr_loc[2];

		return;
	}

	public final void keyPressed(int keyCode) {
		
		// Key events go straight to gameScene; this canvas keeps no key state of its own.
		gameScene.keyPressed(keyCode);
	}

	/**
	 * 手机按钮解除处理
	 * @param keyCode 键值
	 */
	public final void keyReleased(int keyCode) {
		gameScene.keyReleased(keyCode);
	}

	public final void showNotify() {
	}

	public final void hideNotify() {
		// The scene is paused when the canvas is hidden. showNotify does not resume it.
		gameScene.pause();
	}

	/**
	 * 描画购买画面
	 * @param page 哪一帧消息
	 * @param if_send 发送类型
	 * @param scr_loc 滚动坐标
	 * @param send_num 短信已经发送数
	 * @param send_ready 显示哪一页
	 */
	public final void drawPurchasePage(int page, int[] if_send, int[] scr_loc, int send_num, int send_ready) {
		
		clearGraphics(0, bufferGraphics);
		
		// Rows are chosen by page. Each non-empty row holds a title, a description, an empty
		// string, then three price and message lines. The first view reads slots 0 and 3 to 5; the
		// second view reads slot 1.
		String[][] send_data = {{"您的试玩时间已结束",	"戚枫到底经历了怎样的故事？反抗军和政府军的真面目到底是什么？一次性开启游戏后续所有剧情、关卡和任务。", "", "资费4元，不含通信费", "需发送2条短信", "2元/条。"},
				{"您的坦克已用光所有弹药",	"仅需花费2元，您就能永久获得无限弹药，毫无后顾之忧的在战场冲杀！", "", "资费2元，不含通信费", "需发送1条短信", "2元/条。"},
				{"高经验奖励关卡",	"想追求更高的等级,享受秒杀敌人的快感吗？仅需花费2元，您就能获取5次进入高经验奖励关卡的机会。", "", "资费2元，不含通信费", "需发送1条短信", "2元/条。"},
				{"高经验奖励关卡",	"想追求更高的等级,享受秒杀敌人的快感吗？仅需花费2元，您就能获取5次进入高经验奖励关卡的机会。", "", "资费2元，不含通信费", "需发送1条短信", "2元/条。"},
				{},
				{"您的坦克已被摧毁",	"在当前地图内可以无限使用黑洞和天雷，轻松摧毁任何强大的敌人！同时主角等级提升5级。", "", "资费2元，不含通信费", "需发送1条短信", "2元/条"},
				{}};
		
		bufferGraphics.setColor(0xffffff);
		
		int[] loc0 = {5, 5};
		int[] loc1 = {5, 30};
		int[] loc2 = {5, 30};
		int[] loc3 = {5, 39};
		int[] loc4 = {5, 56};
		int[] loc5 = {5, 73};
		int[] loc6 = {5, 90};
		
		// Text is drawn only when if_send[2] is 0. send_ready 0 shows the summary, 1 shows the
		// description, and any other value leaves the cleared screen.
		if (if_send[2] == 0) {
			if (send_ready == 0) {
				// Each summary line gets a 54 px window at 10 characters per line. Up to three
				// lines (30 characters, 51 px) sit still; longer strings scroll.
				drawWrappedText(send_data[page][0], loc0[0], loc0[1], 128, 54, 
						10, 0, scr_loc, Graphics.TOP | Graphics.LEFT, false);

				drawWrappedText(send_data[page][3], loc3[0], loc3[1], 128, 54, 
						10, 0, scr_loc, Graphics.TOP | Graphics.LEFT, false);

				drawWrappedText(send_data[page][4], loc4[0], loc4[1], 128, 54, 
						10, 0, scr_loc, Graphics.TOP | Graphics.LEFT, false);

				drawWrappedText(send_data[page][5], loc5[0], loc5[1], 128, 54, 
						10, 0, scr_loc, Graphics.TOP | Graphics.LEFT, false);
				
				drawWrappedText("您已发送了" + send_num + "条", loc6[0], loc6[1], 128, 54, 
						10, 0, scr_loc, Graphics.TOP | Graphics.LEFT, false);

				bufferGraphics.drawString("下一页", 2, 158, Graphics.BOTTOM | Graphics.LEFT);
				
				bufferGraphics.drawString("返回", 126, 158, Graphics.BOTTOM | Graphics.RIGHT);
								
			} else if (send_ready == 1) {
				// The description window is 150 px tall, so up to eight lines (80 characters, 136
				// px) sit still and longer text scrolls.
				drawWrappedText(send_data[page][1], loc1[0], loc1[1], 128, 150, 
						10, 0, scr_loc, Graphics.TOP | Graphics.LEFT, false);
				
				bufferGraphics.drawString("确定", 2, 158, Graphics.BOTTOM | Graphics.LEFT);
				
				bufferGraphics.drawString("返回", 126, 158, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
		
		bufferGraphics.setColor(0xffffff);
		
	}

	/**
	 * 描画购买成功
	 */
	public final void drawPurchaseSuccess() {
		clearGraphics(0, bufferGraphics);
		
		bufferGraphics.setColor(0xffffff);
		
		bufferGraphics.drawString("购买成功", 64, 60, Graphics.TOP | Graphics.HCENTER);

		bufferGraphics.drawString("返回", 99, 145, 0);  

	}

	/**
	 * 描画购买失败
	 * @param send_num 已经发送条数
	 * @param total 总共发送条数
	 */
	public final void drawPurchaseFail (int send_num, int total) {
		clearGraphics(0, bufferGraphics);
		
		bufferGraphics.setColor(0xffffff);
		
		bufferGraphics.drawString("购买失败", 64, 60, Graphics.TOP | Graphics.HCENTER);

		bufferGraphics.drawString("已发送" + send_num + "条短信。", 64, 90, Graphics.TOP | Graphics.HCENTER);

		bufferGraphics.drawString("需发送" + total + "条短信。", 64, 110, Graphics.TOP | Graphics.HCENTER);

		bufferGraphics.drawString("返回", 99, 145, 0);  

	}

	public final void drawSending() {
		clearGraphics(0, bufferGraphics);
		
		bufferGraphics.setColor(0xffffff);
		
		bufferGraphics.drawString("发送中", 64, 80, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * 描画计数
	 * @param unlimited
	 * @param count
	 * @param hundreds
	 */
	public final void drawAmmoCounter(int unlimited, int count, int hundreds) {
		// The value shown is hundreds * 100 plus count. For example, hundreds 2 and count 35 shows
		// 235. unlimited 1 always shows 999.
		int counter = count + hundreds * 100;
		
		//清画面
		bufferGraphics.setColor(0x000000);
		// Clears only the counter box, not the whole screen, so the number can be drawn over an
		// existing frame.
		bufferGraphics.fillRect(97, 10, 42, 18);
		
		//字符颜色
		bufferGraphics.setColor(0xffffff);

		// Any unlimited value other than 0 or 1 leaves the box empty.
		if (unlimited == 0) {
			//描画当前数值
			bufferGraphics.drawString("" + counter, 124, 26, 
					Graphics.BOTTOM | Graphics.RIGHT);
		} else if (unlimited == 1) {
			bufferGraphics.drawString("999", 124, 26, 
					Graphics.BOTTOM | Graphics.RIGHT);
			
		}

	}

	/**
	 * 描画子弹自动恢复提示
	 */
	public final void drawAmmoNote(boolean shown) {
		clearGraphics(0, bufferGraphics);
		
		// The screen is cleared even when shown is false, which leaves it blank.
		if (shown) {
			bufferGraphics.setColor(0xffffff);
			
			bufferGraphics.drawString("您可以等候子弹", 64, 60, Graphics.TOP 
					| Graphics.HCENTER);

			bufferGraphics.drawString("自动恢复。", 64, 80, Graphics.TOP 
					| Graphics.HCENTER);

			bufferGraphics.drawString("返回", 126, 158, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * 描画提示对话框
	 * @param bonusState
	 * @param scr_loc 滚动坐标
	 * @param entriesLeft 剩余次数
	 */
	public final void drawBonusPrompt(int bonusState, int[] scr_loc, int entriesLeft) {
		
		// A negative count is shown as its absolute value.
		if (entriesLeft < 0) {
			entriesLeft = 0 - entriesLeft;
		}
		
		clearGraphics(0, bufferGraphics);
		
		if (bonusState == 1) {
			bufferGraphics.setColor(0xffffff);
			
			// A 119 px window at 10 characters per line. Six lines (102 px) sit still; seven lines
			// reach 119 and scroll.
			drawWrappedText("消灭掉关卡内的所有敌人就能获得30000经验！消灭敌人的同时还能获得10倍经验奖励！", 5, 3, 128, 119, 
					10, 0, scr_loc, Graphics.TOP | Graphics.LEFT, false);
		
			bufferGraphics.drawString("还能免费进入" + entriesLeft + "次", 64, 127, Graphics.TOP | Graphics.HCENTER);
			
			bufferGraphics.drawString("确定", 2, 158, Graphics.BOTTOM | Graphics.LEFT);
			
			bufferGraphics.drawString("返回", 126, 158, Graphics.BOTTOM | Graphics.RIGHT);
		}		
	}
	
	/**
	 * 释放资源
	 */
	private void quit() {
		// Called only after run leaves its loop, so the MIDlet is destroyed from the canvas
		// thread.
		midlet.destroyApp(true);
	}

}
