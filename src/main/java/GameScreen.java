/*
 * Central full-screen canvas of a 128×128 game: it keeps the current screen id in `screen`, and
 * paint, keyPressed, the static per-tick handleInput and the static update all switch on that id
 * to reach the intro, sound prompt, shop, battle, pause, in-game menu, store and SMS screens.
 * setScreen builds and releases the screen objects, and for battle and shop it can pass through
 * ID_LOAD so setLoadPercent can repaint a progress bar during loading. Progress, score tables,
 * item flags and purchase counters live in one eleven-record store named "yun", and every save or
 * load helper brackets its reads and writes with openStore and closeStore. A dialog overlay
 * (showDialog, drawDialog, closeDialog) is drawn over most screens and takes key input first while
 * visible. The purchase flow runs showSmsInfo, then startSms, then onSmsResult once per message;
 * paint sends the follow-up messages, and the granted items are written back to the store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import sms.pay.core.api.SmsListener;
import sms.pay.core.api.SmsSender;
import engine.KeyInput;
import engine.MidiPlayer;
import engine.SiteInfo;

/**
 * Registered with SmsSender in loadData, so onSmsResult is called once for each message sent.
 */
public final class GameScreen extends Canvas implements SmsListener{
	
	/**
	 * Screen ids held in `screen`; ID_LOAD is special-cased in setScreen so that switching to it
	 * does not release the screen being loaded.
	 */
	public final static int
	ID_INTRO = 0,
	ID_MENU = 1,
	ID_BATTLE = 2,
	ID_PAUSE = 3,
	ID_SHOP = 4, 
	ID_LOAD = 5,
	ID_GAME_MENU = 6,
	ID_SMS_INFO = 7,
	ID_SMS_SEND = 8,
	ID_STORE = 9;
	
	
	/**
	 * Holds one of the ID_* values; paint, handleInput and update each branch on it every tick.
	 */
	int screen;//当前Screen
	MidiPlayer music=new MidiPlayer();
	Random random = new Random();
	BattleScreen battle;
	private SplashScreen intro;
	MenuScreen menu;
	
	/**
	 * Only its parity is read here: odd ticks hide low bars in drawBar, and they shift the scroll
	 * arrows and the store cursor by one pixel to make them blink.
	 */
	public static int frameTick;
	MIDlet midlet;
	boolean running;
	boolean paused;
	long frameStart;
	long frameTime;
	private Thread gameThread;
	
	int frameDelay;
	private Image okIcon;
	private Image cancelIcon;
	Image[] arrowIcons;
	
	/**
	 * Each row is a colour set for drawGradientBar, which uses only its first two colours;
	 * drawLoading uses row 0 and drawBar maps its colour index 0..2 to rows 1..3.
	 */
	private int[][] colorSets={
			{0x58E890,0x28D860,0x00B800},
			{0xF85454,0xDD3434,0xD42214},
			{0x48CEFF,0x47B1FB,0x3A97E4},
			{0xF85454,0xDD3434,0xD42214}};
	

	
	boolean loading;
	//当前播放的音乐id
	int musicId;
	//画笔
	Graphics graphics;
	/**
	 * Screen to return to when leaving ID_PAUSE, set by hideNotify and by the pause key in battle.
	 */
	private int savedScreen;//暂存
	
	/**
	 * Shared result buffer returned by transformPoint; the next call overwrites it, so callers
	 * must read both values before calling again.
	 */
	private int[] pointBuf={0,0};//point0 x,y
	private int[] rectBuf=new int[4];//region x,y,w,h
	
	/**
	 * Composition table of the eight MIDP Sprite transform values, indexed [first][second] and
	 * read by combineTransform; every row is a permutation of 0..7, and row 0 and column 0 are the
	 * identity.
	 */
	private byte[][] transformTable={
			{0,1,2,3,4,5,6,7},//None
			{1,0,3,2,5,4,7,6},//Trans_MIRROR_ROT180
			{2,3,0,1,6,7,4,5},//Trans_MIRROR
			{3,2,1,0,7,6,5,4},//Trans_ROT180
			{4,6,5,7,0,2,1,3},//Trans_MIRROR_ROT270
			{5,7,4,6,1,3,0,2},//Trans_ROT90
			{6,4,7,5,2,0,3,1},//Trans_ROT270
			{7,5,6,4,3,1,2,0}//Trans_MIRROR_ROT90
	};//Transform
	
	// dialog *************************************************************** //
	private String[][] dialogPages;
	/**
	 * Drawn in index order: entry 0 is the shadow one pixel down and right, entry 1 is the text on
	 * top of it.
	 */
	private int[] textColors={0,0xFFFFFF};
	private int dialogX;
	private int dialogY;
	private int dialogStyle;
	/**
	 * Lines per dialog page, indexed by dialogStyle; firstLine is always dialogPage times this
	 * value.
	 */
	private byte[] linesPerPage={3,3,3,3,3};
	private byte dialogPage;
	private byte dialogPageCount;
	//首行（对话框与商店列表共用）
	private byte firstLine;
	/**
	 * Number of blocks in the current dialog; the confirm key closes the dialog only after the
	 * last page of the last block.
	 */
	private byte blockCount;
	//对话框打开时被屏蔽的按键
	private int blockedKeys;
	
	// text ***************************************************************** //
	//文本选项
	private String[] menuItems={"继续游戏","游戏帮助","回主菜单"};
	/**
	 * Parallel to menuItems: -1 resumes battle, -2 returns to the shop with a loading pass, -3
	 * exits, and any other value is passed to menu.setScreen.
	 */
	private byte[] menuActions={-1,4,-2};
	private byte menuTop, menuRow,menuSelected,
	blockIndex;
	/**
	 * Set true by the constructor when record 1 is shorter than two bytes, which is the state of a
	 * fresh store and the state newGame leaves behind.
	 */
	static boolean trialMode;
	
	/**
	 * saveScore writes the rank index of the newly inserted score into entry 0.
	 */
	byte[] slotFlags={-1,-1};
	private RecordStore recordStore;
	private ByteArrayInputStream recordInput;
	private byte[] recordBuffer;
	private String[] smsTexts;
	private SmsSender smsSender=null;
	/**
	 * Number of successful messages each item id needs, also used to fill in the send count in the
	 * purchase texts; item 0 needs two, every other item needs one.
	 */
	final int[] itemLimits={2,1,1,1,1,1,1,1,1};
	private int smsState;
	/**
	 * Successful sends per item id, persisted in record 8; -1 marks a consumable whose stock
	 * reached the 99 cap, which blocks further purchase.
	 */
	static int[] purchaseCounts=new int[9];
	/**
	 * Stock of packs, capped at 99 by addPacks and persisted as one byte in record 9.
	 */
	static int packCount;
	/**
	 * Revive stock, capped at 99 in onSmsResult and persisted as one byte in record 10.
	 */
	private static int reviveCount;
	private SiteInfo siteInfo=null;
	private String smsPort=null,
	               smsPayload=null;
	/**
	 * Screen that was active when the SMS info or the store opened; closeSmsInfo and several
	 * branches of handleInput depend on whether it is ID_BATTLE.
	 */
	private int returnScreen;
	private String infoText;
	private byte selectedItem;
	//信息选项
	private final String[][] dialogTexts={{
		"","开启游戏成功！","开启游戏失败！是否继续尝试？"
	},{},{},
		{
		"","成功获得包子一个！","获取包子失败，是否继续尝试？"
	},
	{
		"","开启双倍经验成功！","开启双倍经验失败，是否继续尝试？"
	},
	{
		"","成功获得一次原地复活的机会！","获取原地复活机会失败，是否继续尝试？"
	},
	{
		"","成功获得终极武器！","获取终极武器失败，是否继续尝试？"
	},
	{
		"","成功增加各项属性升级上线！","增加各项属性级别上线失败，是否继续尝试？"
	},
	{
		"","成功开启所有关卡!","开启所有关卡失败，是否继续尝试？"
	}};
	
	/**
	 * Vertical offset of the scrolling info text; it is 0 or negative, and handleInput changes it
	 * in steps of 2.
	 */
	private int textScroll;
	/**
	 * False while the dialog consumes input; true once closed, or while a blocked key lets input
	 * reach the screen.
	 */
	public static boolean dialogActive=true;
	/**
	 * Bit 0 means text continues below the visible area; bit 1 means the text is scrolled up.
	 * drawScrollText sets both bits and handleInput reads them to allow scrolling.
	 */
	private int scrollFlags;
	public static boolean textVisible;
	private byte loadPercent;
	boolean transitioning;
	private int smsReturnScreen;
	private static boolean smsDone=false;
	private int smsSentCount;
	private int smsSuccessCount;
	/**
	 * Sends still allowed in this purchase, computed by startSms as limit minus the current count.
	 */
	private int smsLimit;
	/**
	 * Display names parallel to shopItemIds: store row i buys item id shopItemIds[i].
	 */
	private String[] shopItemNames={"正版验证","购置行囊","双倍经验",
    "原地复活","终极武器","升级上线","关卡开启"};
	private int shopCursor;
	private int[] shopItemIds={0,3,4,5,6,7,8};

	/**
	 * loadImages runs first because the soft keys and arrows are drawn from those images. The game
	 * thread is created here but only started by start().
	 */
	public GameScreen(MIDlet midlet){
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		this.midlet=midlet;
		setFullScreenMode(true);
		frameDelay=100;
		loadImages();
		// openStore returns 1 only when it has just created the store; ten -1 values are then
		// written to both score tables and their stage records. writeInts stores each as two 0xFF
		// bytes and readInts reads them back as -1, so any non-negative score ranks above an empty
		// slot.
		if(this.openStore("yun", 11)==1){
			int[] temp={-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
			writeInts(temp,2);
			writeInts(temp,3);
			writeInts(temp,6);
			writeInts(temp,7);
		}
		// A fresh record holds a single byte, and saveGame writes 28 bytes, so a length under 2
		// means no game has been saved.
		if(this.recordSize(1)<2){
			trialMode=true;
		}else{
			trialMode=false;
		}
		setScreen(ID_INTRO,false);
		loadData();
		gameThread = new GameLoop(this);
	}
	
	private void loadImages(){
		okIcon = loadImage("/ui/ok");
        cancelIcon = loadImage("/ui/no");
        arrowIcons=new Image[2];
        for(int i=0;i<arrowIcons.length;i++){
        	arrowIcons[i]=loadImage("/ui/ar"+i);

        }
	}
	
	
	
	/**
	 * Draws a rounded panel at a fixed x of 25: a black 77×26 outline with a 73×22 brown fill
	 * inset by 2 pixels.
	 */
	final void drawButton(int x,int y) {
		graphics.setColor(0x000000);
        graphics.fillRoundRect(25, y, 78-1, 23+3, 8, 8);
        graphics.setColor(0xBA9472);
        graphics.fillRoundRect(25+2, y+2, 78-5, 23-1, 8, 8);
	}
	
	final void clearScreen()
    {
        graphics.setColor(0xA5864C);
        graphics.fillRect(0, 0, 128, 128);
    }
	
	/**
	 * The index is shifted by one so that 0..2 select colour rows 1..3. Below 20 (except on row 2)
	 * and above 99 on row 2, the bar is skipped on odd ticks so it blinks. Row 3 grows leftward
	 * from x 74: a value of 50 gives width 25 starting at x 49. The other rows grow rightward from
	 * x 23, so a value of 100 gives 51 pixels.
	 */
	final void drawBar(int x, int y, int value, int colorIndex)
    {
		colorIndex++;
		if ( value < 20 && colorIndex != 2 && frameTick % 2 == 1) {
			return;
		}
		
		if ( value > 99 && colorIndex == 2 && frameTick % 2 == 1 )
			return;
		if (colorIndex == 3) {
			drawGradientBar(74-value*51/100, y, value*51/100, 4, colorSets[colorIndex]);
		} else {
			drawGradientBar(25-2, y, 51*value/100, 4, colorSets[colorIndex]);
		}
    }
     
    /**
     * Paints two layers: the first colour at full height, then the second colour one pixel lower
     * and two pixels shorter. With a height of 4, rows y and y+3 keep the first colour and rows
     * y+1..y+2 take the second.
     */
    private void drawGradientBar(int x, int y, int width, int height, int[] color)
    {
    	for(int i=0;i<2;i++){
    		graphics.setColor(color[i]);
    		graphics.fillRect(x, y+i, width, height-(i<<1));
    	}
    }
    
     /**
      * With isInit the load percentage is reset, and battle and shop first switch to ID_LOAD so
      * paint shows the progress bar while setLoadPercent repaints. The recursive switch to ID_LOAD
      * does not release anything because of the check below.
      */
     public final void setScreen(int screen, boolean isInit)
    {  
    	frameDelay=100;
        if (screen != ID_LOAD)
        {
            releaseScreen();
        }
        if (isInit)
        {
            loadPercent = 0;
        }
        
        this.screen = screen;
        switch (this.screen)
        {
            case ID_INTRO:
                intro = new SplashScreen(this);
                break;

            case ID_MENU:
                if (menu == null)
                {
                    menu = new MenuScreen(this);
                }
                break;
            // transitioning is set before the switch to ID_LOAD so drawLoading shows the stage
            // name during loadStage; screen is restored to ID_BATTLE afterwards.
            case ID_BATTLE:
                if (isInit)
                {
                    transitioning = true;
                    setScreen(ID_LOAD, false);
                }
                if (battle == null)
                {
                    battle = new BattleScreen(this);
                }
                battle.loadStage(BattleScreen.stage);
                if (isInit)
                {
                    transitioning = false;
                    this.screen = ID_BATTLE;
                }
                break;
            // The loading steps report 10, 80 (only when the menu is created here), 81 and 100
            // percent while the menu is prepared.
            case ID_SHOP:
            	if (isInit) {
                    setScreen(ID_LOAD, false);
                }
                setLoadPercent(10);
                     
                if (menu == null)
                {
                    menu = new MenuScreen(this);
                    setLoadPercent(80);
                }
                setLoadPercent(81);
                menu.setScreen(0);
                setLoadPercent(100);
                if (isInit) 
                	this.screen = ID_SHOP;
                break;
            case ID_LOAD:
                music.stop();
                break;
        }
        // Reads this.screen after any changes above: the menu and shop use track 0 and battle uses
        // track 1. Entering ID_LOAD has already stopped the music.
        switch(this.screen){
           case ID_MENU: case ID_SHOP: 
            	playMusic(0);
            	return;
           case ID_BATTLE:
        	   playMusic(1);
        	   break;
        	}
    	
    }

	/**
	 * Drops the reference held by the intro or battle screen so System.gc can reclaim it; the menu
	 * object is kept across screens.
	 */
	final void releaseScreen() {
		transitioning = false;
		switch (screen) {
			case ID_INTRO:
				intro = null;
				break;
			case ID_BATTLE:
				battle = null;
				break;
		}
		System.gc();
	}

	final void start() {
		running = true;
		gameThread.start();
	}

	final void exit() {
		running = false;
		midlet.notifyDestroyed();
	}

	/**
	 * Clears the music and thread references; call this only after the loop has stopped, because
	 * update reaches music through updateMusic.
	 */
	final void dispose() {
		music.close();
		music = null;
		gameThread = null;
	}

	private void pause() {
		paused = true;
		if (music != null) {
			music.stop();
			updateMusic();
		}
	}

	/**
	 * MIDP calls this when the canvas is hidden. Skipping ID_PAUSE keeps savedScreen from being
	 * overwritten by the pause screen itself, and the intro and send screens are left running.
	 */
	public final void hideNotify() {
		if (screen != ID_INTRO && screen != ID_PAUSE && screen != ID_SMS_SEND) {
			savedScreen = screen;
			screen = ID_PAUSE;
			pause();
		}
	}

	/**
	 * Loads a new track only when the id changes or nothing is loaded; for example, id 1 loads
	 * "/1.mid". Playback is started each tick by updateMusic.
	 */
	final void playMusic(int id) {
		if (id != musicId || id == musicId && music.midi == null) {
			musicId = id;
			music.load("/" + id + ".mid");
		}
	}

	/**
	 * Called every tick from update unless the screen is ID_PAUSE; the paused flag makes it stop
	 * the track instead of resuming it.
	 */
	private void updateMusic() {
		if (paused) {
			music.stop();
			return;
		}
		music.resume();
		music.play();
	}

	/**
	 * Stores the Graphics for all draw helpers, then paints a grey backdrop and the current
	 * screen. The dialog overlay is drawn last, except on the pause and loading screens.
	 */
	protected final void paint(Graphics g) {
		graphics = g;
		graphics.setColor(0xA0A0A0);
		graphics.fillRect(0, 0, 128, 128);
		switch (screen) {
			case ID_INTRO:
				intro.draw();
				break;
			case ID_MENU:
				menu.paintSoundPrompt();
				break;
			case ID_BATTLE:
				battle.draw();
				break;
			case ID_PAUSE:
				clearScreen();
				drawText("暂    停", 36, 57, 20, 0xFFFFFF);
				drawSoftKey(-1);
				break;
			case ID_SHOP:
				menu.paint();
				break;
			case ID_LOAD:
				drawLoading();
				break;
			case ID_GAME_MENU:
				clearScreen();
				for (int i = 0; i < menuItems.length; i++) {
					drawButton(25, 6 + i * 27);
					if (menuSelected == i) {
						drawText(menuItems[i], 64, 12 + i * 27, 17, 0xFFCC33);
					} else {
						drawText(menuItems[i], 64, 12 + i * 27, 17, 0x993300);
					}
				}
				drawSoftKey(1);
				drawSoftKey(-1);
				break;
			case ID_SMS_INFO:
				clearScreen();
				// smsState -1 is the description page. For item 5 reached from battle with revives
				// in stock, it shows a prompt built from reviveCount in place of the purchase
				// text.
				if (smsState == -1) {
					switch (selectedItem) {
						case 5:
							if (returnScreen == ID_BATTLE && reviveCount > 0) {
								drawScrollText("\u4f60\u5f53\u524d\u6709\u590d\u6d3b\u673a\u4f1a\uff1a" + reviveCount
										+ "\u6b21\u3002\u662f\u5426\u4f7f\u7528\u4e00\u6b21\u590d\u6d3b\u673a\u4f1a\u539f\u5730\u590d\u6d3b\uff1f",
										15, 5, 0x993300);
								break;
							}
							drawScrollText(infoText, 15, 5, 0x993300);
							break;
						default:
							drawScrollText(infoText, 15, 5, 0x993300);
							break;
					}
					drawSoftKey(-1);
				} else if (smsState == 1) {
					drawText(dialogTexts[selectedItem][smsState], 15, 40, 20, 0x993300);
				} else if (smsState == 2) {
					drawScrollText(infoText, 15, 5, 0x993300);
					drawSoftKey(-1);
				}
				drawSoftKey(1);
				break;
			case ID_SMS_SEND:
				clearScreen();
				switch (smsState) {
					case 0:
						drawText("短信发送中", 29, 71, 20, 0x993300);
						break;
					case 1:
					case 2:
						// Paint sends the next message in a multi-message purchase: after each
						// result sets smsState to 1 or 2, another send starts while the count is
						// not capped and fewer than smsLimit messages have gone out. For item 0
						// with limit 2 and count 0, two sends run before the summary appears.
						if (purchaseCounts[selectedItem] >= 0 && smsSentCount < smsLimit) {
							smsState = 0;
							smsSender.send(smsPort, smsPayload, null);
							break;
						}
						drawText("本次共发送短信" + smsSentCount + "次", 1, 57, 20, 0x993300);
						drawText("成功发送" + smsSuccessCount + "次!", 29, 71, 20, 0x993300);
						drawSoftKey(-1);
						break;
				}
				break;
			case ID_STORE:
				drawStore();
				break;
		}
		if (screen != ID_PAUSE && screen != ID_LOAD) {
			drawDialog();
		}
	}

	/**
	 * While paused, only the four listed key codes resume play and restore savedScreen; other keys
	 * are dropped and not passed to KeyInput.
	 */
	protected final void keyPressed(int key) {
		if (screen == ID_PAUSE) {
			if (key == -7 || key == -8 || key == -22 || key == 20) {
				paused = false;
				updateMusic();
				screen = savedScreen;
				return;
			}
		} else {
			KeyInput.keyDown(key);
		}
	}

	protected final void keyReleased(int key) {
		KeyInput.keyUp(key);
	}

	/**
	 * Transform 0 takes the plain drawImage path; any other value draws the whole image as a
	 * region with that transform.
	 */
	final void drawImage(Image image, int x, int y, int anchor, int transform) {
		if (transform == 0) {
			graphics.drawImage(image, x, y, anchor);
			return;
		}
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}

	/**
	 * Entries 1..4 of the clip are x, y, width and height inside the image; anchor 20 is TOP|LEFT.
	 */
	final void drawClip(Image image, short[] clip, int frame, int x, int y) {
		graphics.drawRegion(image, clip[1], clip[2], clip[3], clip[4], 0, x, y, 20);
	}

	//带阴影的文字
	final void drawText(String text, int x, int y, int anchor, int color) {
		graphics.setColor(0);
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Returns a new image cut from the clip rectangle of entries 1..4, or null on any exception,
	 * such as a rectangle outside the image.
	 */
	static Image cutImage(Image image, short[] clip) {
		try {
			return Image.createImage(image, clip[1], clip[2], clip[3], clip[4], 0);
		} catch (Exception e) {
			return null;
		}
	}

	//图片资源每个字节偏移了4
	final Image loadImage(String path) {
		try {
			InputStream input = getClass().getResourceAsStream(path);
			byte[] data = new byte[22136];
			int length;
			int read;
			for (length = 0; length < data.length && (read = input.read()) != -1; length++) {
				data[length] = (byte) (read - 4);
			}
			Image image = Image.createImage(data, 0, length);
			input.close();
			System.gc();
			return image;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Maps a box's corner into the frame of the given Sprite transform, writing into the shared
	 * pointBuf. For transform 2 with x 3, y 4 and width 10, the result is (-13, 4); transforms
	 * 4..7 swap the roles of x and y.
	 */
	public final int[] transformPoint(int transform, int x, int y, int width, int height) {
		pointBuf[0] = x;
		pointBuf[1] = y;
		switch (transform) {
			case 1:
				pointBuf[0] = x + 0;
				pointBuf[1] = 0 - y - height;
				break;
			case 2:
				pointBuf[0] = 0 - x - width;
				pointBuf[1] = y;
				break;
			case 3:
				pointBuf[0] = 0 - x - width;
				pointBuf[1] = 0 - y - height;
				break;
			case 4:
				pointBuf[0] = y + 0;
				pointBuf[1] = x + 0;
				break;
			case 5:
				pointBuf[0] = 0 - y - height;
				pointBuf[1] = x + 0;
				break;
			case 6:
				pointBuf[0] = y + 0;
				pointBuf[1] = 0 - x - width;
				break;
			case 7:
				pointBuf[0] = 0 - y - height;
				pointBuf[1] = 0 - x - width;
				break;
		}
		return pointBuf;
	}

	/**
	 * Transforms 4..7 turn the box by 90 or 270 degrees, so width and height swap; x and y are
	 * copied unchanged.
	 */
	public final int[] transformRect(int transform, int x, int y, int width, int height) {
		rectBuf[0] = x;
		rectBuf[1] = y;
		rectBuf[2] = width;
		rectBuf[3] = height;
		switch (transform) {
			case 4:
			case 5:
			case 6:
			case 7:
				rectBuf[2] = height;
				rectBuf[3] = width;
				break;
		}
		return rectBuf;
	}

	/**
	 * Looks up the transform equal to applying transforms[0] and then transforms[1]; for example,
	 * {2,3} gives 1.
	 */
	public final byte combineTransform(byte[] transforms) {
		return transformTable[transforms[0]][transforms[1]];
	}

	/**
	 * Clears pending keys, moves the hero from state 1 back to state 0, and wraps each string into
	 * its own block. The box is always placed at x 0 with style 0, black shadow and white text;
	 * only y comes from the arguments. Returns the current time in milliseconds.
	 */
	final long showDialog(int[] colors, String[] lines, int width, int x, int y, int style) {
		KeyInput.clear();
		if (battle != null && battle.hero != null && battle.hero.state == 1) {
			battle.hero.setState(0);
		}
		String[][] pages = new String[lines.length][];
		for (int i = 0; i < pages.length; i++) {
			pages[i] = wrapText(lines[i], width);
		}
		dialogPages = pages;
		dialogX = 0;
		dialogY = y;
		dialogStyle = 0;
		textColors[0] = 0;
		textColors[1] = 0xFFFFFF;
		dialogActive = false;
		blockIndex = 0;
		blockCount = (byte) pages.length;
		initBlock();
		textVisible = true;
		return System.currentTimeMillis();
	}

	/**
	 * Page count is the ceiling of lines divided by lines per page: 7 lines at 3 per page gives 2
	 * + 1 = 3 pages.
	 */
	private void initBlock() {
		dialogPage = 0;
		dialogPageCount = (byte) (dialogPages[blockIndex].length / linesPerPage[dialogStyle]);
		if (dialogPages[blockIndex].length % linesPerPage[dialogStyle] > 0) {
			dialogPageCount++;
		}
		firstLine = 0;
	}

	final void setBlockedKeys(int keys) {
		blockedKeys = keys;
	}

	final void closeDialog() {
		dialogPages = null;
		blockedKeys = 0;
		textVisible = false;
		dialogActive = true;
	}

	/**
	 * Draws a 128×64 box at dialogY, then the lines of the current page twice: black at a
	 * one-pixel offset, then white. Rows are 17 pixels apart and start at firstLine.
	 */
	private void drawDialog() {
		if (!textVisible) {
			return;
		}
		graphics.setColor(0);
		graphics.fillRoundRect(dialogX, dialogY, 128, 64, 8, 8);
		graphics.setColor(0xBA9472);
		graphics.fillRoundRect(dialogX + 2, dialogY + 2, 124, 60, 8, 8);
		for (int c = 0; c < textColors.length; c++) {
			graphics.setColor(textColors[c]);
			int row = 0;
			for (int line = firstLine; line < dialogPages[blockIndex].length && row < linesPerPage[dialogStyle]; line++, row++) {
				graphics.drawString(dialogPages[blockIndex][line], dialogX + 10 + (1 - c),
						dialogY + 10 + (1 - c) + row * 17, 20);
			}
		}
	}

	/**
	 * Reads nested arrays of big-endian shorts, each level preceded by its own length as a short.
	 * Mode 2 fills one [1][1] slot after skipping offset bytes; mode 3 skips offset bytes and
	 * reads one group; any other mode reads the outer count first. On an exception the trace is
	 * printed and the partly filled (or null) array is returned.
	 */
	public static short[][][][] loadShorts(String path, int mode, int offset) {
		short[][][][] data = null;
		try {
			InputStream input = new Object().getClass().getResourceAsStream(path);
			DataInputStream stream = new DataInputStream(input);
			switch (mode) {
				case 2:
					data = new short[1][1][][];
					break;
				case 3:
					data = new short[1][][][];
					stream.skip(offset);
					break;
				default:
					mode = 4;
					data = new short[stream.readShort()][][][];
					break;
			}
			for (int i = 0; i < data.length; i++) {
				if (mode != 2) {
					data[i] = new short[stream.readShort()][][];
				}
				if (mode == 2) {
					stream.skip(offset);
				}
				for (int j = 0; j < data[i].length; j++) {
					data[i][j] = new short[stream.readShort()][];
					for (int k = 0; k < data[i][j].length; k++) {
						data[i][j][k] = new short[stream.readShort()];
						for (int n = 0; n < data[i][j][k].length; n++) {
							data[i][j][k][n] = stream.readShort();
						}
					}
				}
			}
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Same layout as mode 3 of loadShorts: it skips offset bytes and reads one group whose lengths
	 * are shorts but whose leaf values are single bytes.
	 */
	public static byte[][][][] loadBytes(String path, int mode, int offset) {
		byte[][][][] data = null;
		try {
			InputStream input = new Object().getClass().getResourceAsStream(path);
			DataInputStream stream = new DataInputStream(input);
			data = new byte[1][][][];
			stream.skip(offset);
			for (int i = 0; i < data.length; i++) {
				data[i] = new byte[stream.readShort()][][];
				for (int j = 0; j < data[i].length; j++) {
					data[i][j] = new byte[stream.readShort()][];
					for (int k = 0; k < data[i][j].length; k++) {
						data[i][j][k] = new byte[stream.readShort()];
						for (int n = 0; n < data[i][j][k].length; n++) {
							data[i][j][k][n] = stream.readByte();
						}
					}
				}
			}
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	final void stopMusic() {
		music.stop();
	}

	/**
	 * Runs garbage collection at every step, but repaints only on the loading or battle screen.
	 * serviceRepaints forces the paint to happen now, so progress is visible while loading
	 * continues on the same thread.
	 */
	final void setLoadPercent(int percent) {
		System.gc();
		if (screen != ID_LOAD && screen != ID_BATTLE) {
			return;
		}
		loadPercent = (byte) percent;
		repaint();
		serviceRepaints();
	}

	final void drawLoading() {
		clearScreen();
		graphics.setColor(0);
		graphics.drawString("载入" + loadPercent + "%", 37, 79, 20);
		graphics.setColor(0xFF0000);
		graphics.drawString("载入" + loadPercent + "%", 36, 78, 20);
		if (transitioning) {
			drawButton(25, 5);
			drawText(MenuScreen.rankNames[BattleScreen.stage], 64, 9, 17, 0x993300);
		}
		// loadPercent maps straight to the fill width: 100 gives 51 pixels, inside the 53-pixel
		// outline at x 35.
		int percent = 100 * loadPercent / 100;
		graphics.setColor(0);
		graphics.drawRect(35, 103, 53, 6);
		drawGradientBar(37, 104, percent * 51 / 100, 4, colorSets[0]);
	}

	/**
	 * Side 1 draws the OK icon at the bottom left; any other value draws the cancel icon at the
	 * bottom right. Both y positions use the OK icon's height.
	 */
	final void drawSoftKey(int side) {
		if (side == 1) {
			drawImage(okIcon, 4, 128 - okIcon.getHeight() - 4, 20, 0);
			return;
		}
		drawImage(cancelIcon, 128 - cancelIcon.getWidth() - 4, 128 - okIcon.getHeight() - 4, 20, 0);
	}

	//按宽度折行，'|'强制换行，英文单词不拆开
	public final String[] wrapText(String text, int width) {
		String[] lines = null;
		int start = 0;
		int pos = -1;
		int end = -1;
		int lineWidth = 0;
		int wordWidth = 0;
		while (start < text.length()) {
			int index;
			if (pos == end) {
				pos++;
				index = pos;
				end = pos;
				if (pos > text.length() - 1) {
					return appendLine(lines, text.substring(start));
				}
			} else {
				index = end;
			}
			if ((text.charAt(index) < 'A' || text.charAt(index) > 'Z') && (text.charAt(index) < 'a' || text.charAt(index) > 'z')) {
				if (text.charAt(index) == '|') {
					pos = index;
					wordWidth = 0;
					lines = appendLine(lines, text.substring(start, pos));
					pos++;
					start = pos;
					lineWidth = 0;
					pos--;
					end = pos;
					continue;
				}
				if (end > pos) {
					lineWidth += wordWidth;
					end--;
				} else {
					lineWidth += Font.getDefaultFont().charWidth(text.charAt(index));
				}
				if (lineWidth > width) {
					lines = appendLine(lines, text.substring(start, pos));
					start = pos;
					lineWidth = 0;
					pos--;
					end = pos;
					continue;
				}
				pos = end;
				wordWidth = 0;
				continue;
			}
			end++;
			wordWidth += Font.getDefaultFont().charWidth(text.charAt(index));
			if (end <= text.length() - 1) {
				continue;
			}
			if (lineWidth + wordWidth > width) {
				lines = appendLine(appendLine(lines, text.substring(start, pos)), text.substring(pos));
			} else {
				lines = appendLine(lines, text.substring(start));
			}
			break;
		}
		return lines;
	}

	/**
	 * Grows the array by copying into a new one with one more slot; a null array gives a
	 * one-element array.
	 */
	private static String[] appendLine(String[] lines, String line) {
		if (lines == null) {
			String[] result = new String[1];
			result[0] = line;
			return result;
		}
		String[] result = new String[lines.length + 1];
		System.arraycopy(lines, 0, result, 0, lines.length);
		result[result.length - 1] = line;
		return result;
	}

	/**
	 * Resets the hero's progress statics, keeps stage progress from record 11 (-1 on a fresh store
	 * becomes 0), and overwrites record 1 with a single byte. After that, recordSize reports no
	 * saved game.
	 */
	final void newGame() {
		BattleScreen.selectedChar = 0;
		BattleScreen.bookCount = 0;
		BattleScreen.weaponLevel = 0;
		BattleScreen.weaponUnlocked = 0;
		System.out.println("stagestate11         =" + BattleScreen.stageState);
		openStore("yun", 11);
		BattleScreen.stageState = readByte(11);
		if (BattleScreen.stageState == -1) {
			BattleScreen.stageState = 0;
		}
		System.out.println("stagestate         =" + BattleScreen.stageState);
		BattleScreen.upgradeAttack = 0;
		BattleScreen.upgradeDefense = 0;
		BattleScreen.upgradeSpeed = 0;
		BattleScreen.itemFlags = new byte[4];
		loading = false;
		writeBytes(new byte[1], 1);
		closeStore();
	}

	/**
	 * Record 1 holds these fourteen values in this order; the shop purchase of item 6 in
	 * onSmsResult writes the same layout, so both must change together. Each value is stored in 16
	 * bits. saveScore and saveItemFlags then open the store again themselves.
	 */
	final void saveGame() {
		openStore("yun", 11);
		writeInts(new int[]{BattleScreen.selectedChar, battle.hero.life, battle.hero.exp, battle.hero.rage,
				battle.hero.baseDamage, battle.hero.defense, BattleScreen.bookCount, BattleScreen.weaponLevel,
				BattleScreen.weaponUnlocked, BattleScreen.stageState, battle.hero.baseMaxLife, BattleScreen.upgradeAttack,
				BattleScreen.upgradeDefense, BattleScreen.upgradeSpeed}, 1);
		closeStore();
		saveScore();
		saveItemFlags();
	}

	//按分数插入排行榜
	final void saveScore() {
		openStore("yun", 11);
		int[] scores = readInts(2);
		int[] stages = readInts(3);
		for (int i = 0; i < scores.length; i++) {
			if (battle.getScore() >= scores[i]) {
				for (int j = scores.length - 1; j >= 0; j--) {
					if (j == i) {
						scores[j] = battle.getScore();
						stages[j] = BattleScreen.stage;
						slotFlags[0] = (byte) j;
						writeInts(scores, 2);
						writeInts(stages, 3);
						closeStore();
						return;
					}
					scores[j] = scores[j - 1];
					stages[j] = stages[j - 1];
				}
			}
		}
		writeInts(scores, 2);
		writeInts(stages, 3);
		closeStore();
	}

	/**
	 * Item flags are stored as raw bytes in record 4, with no int encoding.
	 */
	private void saveItemFlags() {
		openStore("yun", 11);
		writeBytes(BattleScreen.itemFlags, 4);
		closeStore();
	}

	final byte[] loadItemFlags() {
		openStore("yun", 11);
		byte[] flags = readBytes(4);
		closeStore();
		return flags;
	}

	/**
	 * Returns record 1 decoded as two-byte ints, in the layout written by saveGame.
	 */
	final int[] loadSaveData(int slot) {
		openStore("yun", 11);
		int[] data = readInts(1);
		closeStore();
		return data;
	}

	/**
	 * Returns the byte length of record 1, which the constructor compares against 2 to set
	 * trialMode.
	 */
	final int recordSize(int id) {
		openStore("yun", 11);
		byte[] data = readBytes(1);
		closeStore();
		return data.length;
	}

	/**
	 * Table 0 uses records 2/3 and table 1 uses records 6/7.
	 */
	final int[] getScores(int table) {
		openStore("yun", 11);
		int[] scores = readInts(2 + table * 4);
		closeStore();
		return scores;
	}

	/**
	 * Stage numbers parallel to getScores: record 3 for table 0 and record 7 for table 1.
	 */
	final int[] getScoreStages(int table) {
		openStore("yun", 11);
		int[] stages = readInts(3 + table * 4);
		closeStore();
		return stages;
	}

	//0:已存在 1:新建 2:失败
	private byte openStore(String name, int count) {
		try {
			recordStore = RecordStore.openRecordStore(name, false);
			return 0;
		} catch (RecordStoreException e) {
			try {
				recordStore = RecordStore.openRecordStore(name, true);
				recordBuffer = new byte[1];
				recordBuffer[0] = -1;
				for (int i = 0; i < 11; i++) {
					recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
				}
				return 1;
			} catch (Exception e1) {
				return 2;
			}
		}
	}

	/**
	 * MIDP record stores count their opens, so each openStore needs its own close before the store
	 * is really closed; exceptions on close are swallowed.
	 */
	private void closeStore() {
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Loads the whole record into recordBuffer; on any exception recordBuffer stays null.
	 */
	private void readRecord(int id) {
		try {
			recordBuffer = null;
			recordBuffer = recordStore.getRecord(id);
			recordInput = new ByteArrayInputStream(recordBuffer);
			new DataInputStream(recordInput);
		} catch (Exception e) {
		}
	}

	private byte readByte(int id) {
		readRecord(id);
		return recordBuffer[0];
	}

	private byte[] readBytes(int id) {
		readRecord(id);
		return recordBuffer;
	}

	//每个值两字节，低位在前
	private int[] readInts(int id) {
		readRecord(id);
		int[] values = new int[recordBuffer.length / 2];
		int pos = 0;
		for (int i = 0; i < values.length; i++) {
			short low = recordBuffer[pos];
			short high = recordBuffer[++pos];
			pos++;
			values[i] = high << 8 | low & 0xff;
		}
		return values;
	}

	/**
	 * Replaces the whole record with one byte.
	 */
	private void writeByte(byte value, int id) {
		byte[] data = new byte[1];
		data[0] = value;
		try {
			recordStore.setRecord(id, data, 0, 1);
		} catch (Exception e) {
		}
	}

	private void writeBytes(byte[] data, int id) {
		try {
			recordStore.setRecord(id, data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inverse of readInts: each value keeps only its low 16 bits, written low byte first. A value
	 * of 70000 comes back as 4464.
	 */
	private void writeInts(int[] values, int id) {
		try {
			byte[] data = new byte[values.length << 1];
			int pos = 0;
			for (int i = 0; i < values.length; i++) {
				data[pos] = (byte) values[i];
				pos++;
				data[pos] = (byte) (values[i] >> 8);
				pos++;
			}
			recordStore.setRecord(id, data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Record 8 stays a single byte until purchase counts are first written, so a longer record
	 * means records 9 to 11 also hold saved counts and stage progress. If opening the SMS sender
	 * or reading the site info fails, the method returns early and smsTexts stays null.
	 */
	private void loadData() {
		openStore("yun", 11);
		if (readBytes(8).length > 1) {
			purchaseCounts = readInts(8);
			if ((packCount = readByte(9)) == -1) {
				packCount = 0;
			}
			reviveCount = readByte(10);
			System.out.println("stagestate11         =" + BattleScreen.stageState);
			BattleScreen.stageState = readByte(11);
			System.out.println("stagestate         =" + BattleScreen.stageState);
		} else {
			purchaseCounts = new int[9];
			writeInts(purchaseCounts, 8);
		}
		closeStore();
		try {
			smsSender = new SmsSender(this);
			smsSender.open("sms://");
			siteInfo = SiteInfo.load("/sinfo", midlet);
			smsPort = siteInfo.getPort();
			smsPayload = siteInfo.getContent();
		} catch (Exception e) {
			return;
		}
		// Purchase descriptions indexed by item id, parallel to itemLimits; ids 1 and 2 hold a "0"
		// placeholder.
		String[] texts = {"\u7a7f\u68ad\u65f6\u7a7a\uff0c\u4f53\u9a8c\u4e09\u56fd\u3002\u5316\u8eab\u5e38\u80dc\u5c06\u519b\uff0c\u4ee5\u4e00\u654c\u767e\uff0c\u7834\u519b\u6740\u654c,\u53d1\u9001\u77ed\u4fe1\u5373\u53ef\u7ec8\u8eab\u5f00\u542f\u3002\u6bcf\u6761\u58f9\u5143(\u4e0d\u542b\u901a\u8baf\u8d39)\uff0c\u5171\u53d1\u8d30\u6b21\u3002\u5f53\u524d\u53d1\u9001\u7b2c\u53c1\u6761\u77ed\u4fe1\u3002\u5ba2\u670d\u7535\u8bdd\uff1a01055501000",
				"0", "0",
				"\u60f3\u8981\u723d\u5feb\u6740\u654c\uff0c\u53ef\u662f\u6709\u5fc3\u65e0\u529b\u3002\u8840\u91cf\u4e0d\u591f\uff1f\u53d1\u9001\u77ed\u4fe1\u5373\u53ef\u83b7\u5f97\u5305\u5b5010\u4e2a\uff0c\u6e38\u620f\u4e2d\u63090\u968f\u65f6\u52a0\u8840\uff0c\u4e0d\u518d\u62c5\u5fc3\u4f53\u529b\u3002\u6bcf\u6761\u58f9\u5143(\u4e0d\u542b\u901a\u8baf\u8d39)\uff0c\u5171\u53d1\u8d30\u6b21\u3002\u5ba2\u670d\u7535\u8bdd\uff1a01055501000",
				"\u4e8b\u500d\u529f\u534a\uff0c\u5feb\u901f\u63d0\u5347\uff0c\u8ba9\u4f60\u51cc\u9a7e\u4e07\u4eba\u4e4b\u4e0a\u3002\u53d1\u9001\u77ed\u4fe1\u5373\u53ef\u5f00\u542f\u53cc\u500d\u7ecf\u9a8c\uff0c\u8fd8\u53ef\u8d60\u90013\u4e2a\u5305\u5b50\uff0c\u6bcf\u6761\u58f9\u5143(\u4e0d\u542b\u901a\u8baf\u8d39)\uff0c\u5171\u53d1\u8d30\u6b21\u3002\u5ba2\u670d\u7535\u8bdd\uff1a01055501000",
				"\u80dc\u8d1f\u5175\u5bb6\u5e38\u4e8b\uff0c\u5c06\u519b\u52ff\u9700\u70e6\u607c\u3002\u662f\u5426\u4e0d\u7518\u996e\u6068\u6c99\u573a\uff0c\u53d1\u9001\u77ed\u4fe1\u5373\u53ef\u539f\u5730\u590d\u6d3b\uff0c\u8fd8\u8d60\u9001\u300a\u5c71\u6d77\u7ecf\u300b\u4e00\u518c\uff0c\u6bcf\u6761\u58f9\u5143(\u4e0d\u542b\u901a\u8baf\u8d39)\uff0c\u5171\u53d1\u8d30\u6b21\u3002\u5ba2\u670d\u7535\u8bdd\uff1a01055501000",
				"\u5929\u5c06\u795e\u5175\u5c82\u53ef\u65e0\u8d81\u624b\u6b66\u5668\u3002\u60f3\u83b7\u5f97\u7ec8\u6781\u6b66\u5668\u5fc5\u987b\u83b7\u5f9720\u672c\u5c71\u6d77\u7ecf!\u53d1\u9001\u77ed\u4fe1\u5373\u53ef\u7ec8\u8eab\u5f00\u542f\u6240\u6709\u6b66\u5668\uff0c\u6bcf\u6761\u58f9\u5143(\u4e0d\u542b\u901a\u8baf\u8d39)\uff0c\u5171\u53d1\u8d30\u6b21\u3002\u5ba2\u670d\u7535\u8bdd\uff1a01055501000",
				"\u5f00\u53d1\u6f5c\u529b\uff0c\u63d0\u9ad8\u6781\u9650\uff0c\u8ba9\u60a8\u63d0\u5347\u66f4\u9ad8\u7b49\u7ea7\u3002\u53d1\u9001\u77ed\u4fe1\u5373\u53ef\u7ec8\u8eab\u5347\u81f312\u7ea7\u3002\u6bcf\u6761\u58f9\u5143(\u4e0d\u542b\u901a\u8baf\u8d39)\uff0c\u5171\u53d1\u8d30\u6b21.\u5ba2\u670d\u7535\u8bdd\uff1a01055501000",
				"\u53ea\u6709\u901a\u8fc7\u524d\u4e00\u5173\u624d\u80fd\u5f00\u542f\u672c\u5173\u3002\u60f3\u5f00\u542f\u6240\u6709\u5173\u5361\uff0c\u93d6\u6218\u66f9\u64cd\uff0c\u51b3\u6218\u5929\u4e0b\u3002\u53d1\u9001\u77ed\u4fe1\u5373\u53ef\u7ec8\u8eab\u5f00\u542f\u4f7f\u7528\uff0c\u8fd8\u53ef\u8d60\u9001\u590d\u6d3b\u673a\u4f1a\u4e00\u6b21\uff0c\u6bcf\u6761\u58f9\u5143(\u4e0d\u542b\u901a\u8baf\u8d39)\uff0c\u5171\u53d1\u8d30\u6b21\u3002\u5ba2\u670d\u7535\u8bdd\uff1a01055501000"};
		for (int i = 0; i < texts.length; i++) {
			String text = texts[i];
			//'壹'换成单价，'贰'换成需要发送的条数
			int index = text.indexOf('壹');
			if (index != -1) {
				// With the replacements described in the comment above, item 0 (limit 2) has its
				// count marker replaced by "2".
				text = text.substring(0, index) + 1 + text.substring(index + 1);
			}
			int index1 = text.indexOf('贰');
			if (index1 != -1) {
				text = text.substring(0, index1) + itemLimits[i] + text.substring(index1 + 1);
			}
			texts[i] = text;
		}
		smsTexts = texts;
	}

	//'叁'换成当前发送第几条
	private String fillSendIndex(String text, int item) {
		String result = text;
		int index = text.indexOf('叁');
		if (index != -1) {
			int next = purchaseCounts[item] + 1 > itemLimits[item] ? 0 : purchaseCounts[item] + 1;
			result = result.substring(0, index) + next + result.substring(index + 1);
		}
		return result;
	}

	/**
	 * Opens the description page (smsState -1) for an item id and remembers the current screen so
	 * closeSmsInfo can return to it.
	 */
	final void showSmsInfo(int type) {
		smsState = -1;
		returnScreen = screen;
		selectedItem = (byte) type;
		screen = ID_SMS_INFO;
		System.out.println(" setSms smstype = " + type);
		infoText = fillSendIndex(smsTexts[selectedItem], type);
	}

	/**
	 * When returning to the store, the highlighted item's text is rebuilt because counts may have
	 * changed during the purchase.
	 */
	private void closeSmsInfo() {
		textScroll = 0;
		screen = returnScreen;
		if (screen == ID_STORE) {
			updateStoreText();
		}
	}

	/**
	 * Ignores x and y, and breaks the text every eight characters into rows 14 pixels apart
	 * starting at y 5 plus textScroll; only rows whose top falls in [5,100) are drawn. Text
	 * shorter than 8 characters is drawn as one fixed line. Bit 0 ends up set when the last full
	 * row starts at or below y 86, and bit 1 is set while textScroll is negative. A 20-character
	 * text gives rows of 8, 8 and 4 characters.
	 */
	private void drawScrollText(String text, int x, int y, int color) {
		if (text.length() < 8) {
			drawText(text, 15, 5, 20, color);
			return;
		}
		if (textScroll < 0) {
			scrollFlags |= 2;
		} else if (scrollFlags >> 1 > 0) {
			scrollFlags ^= 2;
		}
		graphics.setColor(color);
		int line = 0;
		while ((line << 3) < text.length()) {
			if (((line + 1) << 3) <= text.length()) {
				if (5 + textScroll + line * 14 >= 5 && 5 + textScroll + line * 14 < 100) {
					graphics.drawString(text.substring(line << 3, (line + 1) << 3), 15, 5 + textScroll + line * 14, 20);
				}
				if (5 + textScroll + line * 14 < 86) {
					if ((scrollFlags & 1) > 0) {
						scrollFlags ^= 1;
					}
				} else {
					scrollFlags |= 1;
				}
				line++;
				continue;
			}
			if (5 + textScroll + line * 14 >= 5 && 5 + textScroll + line * 14 < 100) {
				graphics.drawString(text.substring(line << 3), 15, 5 + textScroll + line * 14, 20);
			}
			break;
		}
		if ((scrollFlags & 1) > 0) {
			drawImage(arrowIcons[1], 62, 123 - frameTick % 2, 40, 3);
		}
		if (scrollFlags >> 1 > 0) {
			drawImage(arrowIcons[1], 66, 123 + frameTick % 2, 36, 0);
		}
	}

	/**
	 * Starts with the remaining count: item 0 with one of two sends done gets smsLimit 1. Only the
	 * first message is sent here; paint sends the rest.
	 */
	private void startSms() {
		smsSentCount = 0;
		smsSuccessCount = 0;
		smsReturnScreen = screen;
		screen = ID_SMS_SEND;
		smsState = 0;
		smsLimit = itemLimits[selectedItem] - purchaseCounts[selectedItem];
		smsSender.send(smsPort, smsPayload, null);
	}

	/**
	 * Called per message. On success the count rises, and when it reaches the limit the item is
	 * granted. Consumables 3 and 5 reset their count to 0 so they can be bought again; other items
	 * stay at the limit. Counts, packs and revives are then written to records 8 to 10, and
	 * smsState becomes 1 on success or 2 on failure.
	 */
	public final void onSmsResult(boolean success) {
		smsSentCount++;
		if (success) {
			smsSuccessCount++;
			purchaseCounts[selectedItem]++;
			if (itemLimits[selectedItem] > purchaseCounts[selectedItem]) {
				smsDone = false;
			} else {
				switch (selectedItem) {
					case 3:
					case 5:
						purchaseCounts[selectedItem] = 0;
						break;
					default:
						purchaseCounts[selectedItem] = itemLimits[selectedItem];
						break;
				}
				smsDone = true;
			}
			// Item 3 grants 10 packs, 4 grants 3 packs, 5 adds a revive and applies item 8 to the
			// hero when in battle, 6 raises weaponLevel to weaponUnlocked and rewrites record 1,
			// and 8 sets stage progress to 6 in record 11.
			if (smsDone) {
				switch (selectedItem) {
					case 3:
						addPacks(10);
						break;
					case 4:
						addPacks(3);
						break;
					case 5:
						if (++reviveCount > 99) {
							reviveCount = 99;
							purchaseCounts[selectedItem] = -1;
						}
						if (battle != null) {
							battle.applyItem(battle.hero, 8);
							saveItemFlags();
						}
						break;
					case 6:
						BattleScreen.weaponLevel = BattleScreen.weaponUnlocked;
						openStore("yun", 11);
						writeInts(new int[]{BattleScreen.selectedChar, battle.hero.life, battle.hero.exp, battle.hero.rage,
								battle.hero.baseDamage, battle.hero.defense, BattleScreen.bookCount,
								BattleScreen.weaponLevel, BattleScreen.weaponUnlocked, BattleScreen.stageState,
								battle.hero.baseMaxLife, BattleScreen.upgradeAttack, BattleScreen.upgradeDefense,
								BattleScreen.upgradeSpeed}, 1);
						closeStore();
						break;
					case 8:
						openStore("yun", 11);
						BattleScreen.stageState = 6;
						writeByte(BattleScreen.stageState, 11);
						closeStore();
						break;
				}
				smsDone = false;
			}
			openStore("yun", 11);
			writeInts(purchaseCounts, 8);
			writeByte((byte) packCount, 9);
			writeByte((byte) reviveCount, 10);
			closeStore();
			smsState = 1;
			return;
		}
		smsDone = false;
		smsState = 2;
	}

	/**
	 * Opens the store at its first row and remembers the current screen in returnScreen.
	 */
	final void showStore() {
		returnScreen = screen;
		screen = ID_STORE;
		shopCursor = 0;
		firstLine = 0;
		updateStoreText();
	}

	/**
	 * Shows three of the seven rows starting at firstLine, 28 pixels apart, so firstLine ranges
	 * from 0 to 4. Arrows appear when rows exist above or below.
	 */
	private void drawStore() {
		clearScreen();
		int index = firstLine;
		for (int row = 0; row < 3 && index < shopItemNames.length; row++, index++) {
			drawButton(25, 14 + row * 28);
			drawText(shopItemNames[index], 32, 21 + row * 28, 20, 0xFFFFFF);
		}
		drawImage(arrowIcons[0], 17 + frameTick % 2, 18 + shopCursor * 28, 20, 0);
		if (firstLine > 0) {
			drawImage(arrowIcons[1], 62, 121 - frameTick % 2, 40, 3);
		}
		if (firstLine < shopItemNames.length - 3) {
			drawImage(arrowIcons[1], 66, 121 + frameTick % 2, 36, 0);
		}
		drawSoftKey(1);
		drawSoftKey(-1);
	}

	/**
	 * The highlighted item id is shopItemIds[shopCursor + firstLine]. A capped count (-1) and a
	 * completed purchase each get a fixed message; otherwise the purchase text is used, with the
	 * current stock appended for packs and revives, and then the send number is filled in.
	 */
	private void updateStoreText() {
		if (purchaseCounts[shopItemIds[shopCursor + firstLine]] == -1) {
			infoText = "\u5f53\u524d\u7269\u54c1\u60a8\u5df2\u7ecf\u83b7\u5f97\u8db3\u591f\u591a\u4e86\uff01";
			return;
		}
		if (purchaseCounts[shopItemIds[shopCursor + firstLine]] == itemLimits[shopCursor + firstLine]) {
			infoText = "\u5f53\u524d\u7269\u54c1\u5df2\u7ecf\u83b7\u5f97";
			return;
		}
		infoText = smsTexts[shopItemIds[shopCursor + firstLine]];
		switch (shopItemIds[shopCursor + firstLine]) {
			case 3:
				infoText = infoText + "\u73b0\u6709\u5305\u5b50\uff1a" + packCount + "\u4e2a";
				break;
			case 5:
				infoText = infoText + "\u73b0\u6709\u590d\u6d3b\u6b21\u6570\uff1a" + reviveCount + "\u6b21";
				break;
		}
		infoText = fillSendIndex(infoText, shopItemIds[shopCursor + firstLine]);
	}

	/**
	 * Reaching the cap marks the selected item -1, which stops further purchases until usePack
	 * brings stock below 90.
	 */
	private void addPacks(int count) {
		if ((packCount += count) > 99) {
			packCount = 99;
			purchaseCounts[selectedItem] = -1;
		}
	}

	/**
	 * Returns false when there is no stock. Using a pack while the pack purchase is capped and
	 * stock is below 90 unlocks buying again. The new count is not persisted here.
	 */
	final boolean usePack(int unused) {
		if (packCount <= 0) {
			return false;
		}
		packCount--;
		if (packCount < 0) {
			packCount = 0;
		}
		if (purchaseCounts[3] == -1 && packCount < 90) {
			purchaseCounts[3] = 0;
		}
		return true;
	}

	/**
	 * Decrements with no stock check, clamping at 0, and unlocks buying revives once stock falls
	 * below 90 after a cap.
	 */
	final void useRevive(int unused) {
		reviveCount--;
		if (reviveCount < 0) {
			reviveCount = 0;
		}
		if (purchaseCounts[5] == -1 && reviveCount < 90) {
			purchaseCounts[5] = 0;
		}
	}

	/**
	 * Per-tick input step. The dialog consumes keys first unless a blocked key is pressed or held;
	 * only when the dialog is hidden or bypassed does the switch on game.screen run.
	 */
	static void handleInput(GameScreen game) {
		if (KeyInput.changed) {
			KeyInput.update();
		} else {
			KeyInput.clear();
		}
		boolean free;
		if (!textVisible) {
			free = true;
		} else {
			dialogActive = false;
			if ((KeyInput.pressed & game.blockedKeys) == 0 && (KeyInput.held & game.blockedKeys) == 0) {
				// Mask 8448 moves to the next page and on into the next block; mask 4100 moves
				// back one page but never to an earlier block.
				if (KeyInput.isPressed(8448)) {
					if (++game.dialogPage > game.dialogPageCount - 1) {
						game.dialogPage = (byte) (game.dialogPageCount - 1);
						if (game.blockIndex < game.blockCount - 1) {
							game.blockIndex++;
							game.initBlock();
						}
					}
					game.firstLine = (byte) (game.dialogPage * game.linesPerPage[game.dialogStyle]);
				} else if (KeyInput.isPressed(4100)) {
					if (--game.dialogPage < 0) {
						game.dialogPage = 0;
					}
					game.firstLine = (byte) (game.dialogPage * game.linesPerPage[game.dialogStyle]);
				} else if (!BattleScreen.inStory && KeyInput.isPressed(262176)) {
					switch (game.dialogStyle) {
						case 0:
							if (++game.dialogPage > game.dialogPageCount - 1) {
								game.dialogPage = (byte) (game.dialogPageCount - 1);
								if (game.blockIndex >= game.blockCount - 1) {
									game.closeDialog();
									break;
								}
								game.blockIndex++;
								// During the ending, the last block moves the box to y 150, below
								// the 128-pixel screen.
								if (game.battle.ending && game.blockIndex == game.blockCount - 1) {
									game.dialogY = 150;
								}
								game.initBlock();
							}
							game.firstLine = (byte) (game.dialogPage * game.linesPerPage[game.dialogStyle]);
							break;
						default:
							game.closeDialog();
							break;
					}
				} else if (KeyInput.isPressed(131072)) {
					if (BattleScreen.inStory) {
						game.battle.skipStory();
					} else {
						game.closeDialog();
					}
				}
				free = false;
			} else {
				dialogActive = true;
				free = true;
			}
		}
		if (!free) {
			return;
		}
		switch (game.screen) {
			// Both keys pick a music volume, 2 or 0, and then go to the shop screen.
			case ID_MENU:
				if (KeyInput.isPressed(65536)) {
					game.music.volume = 2;
					game.music.applyVolume();
					game.setScreen(ID_SHOP, false);
					return;
				}
				if (KeyInput.isPressed(131072)) {
					game.music.volume = 0;
					game.music.applyVolume();
					game.setScreen(ID_SHOP, false);
					return;
				}
				break;
			case ID_BATTLE:
				if (game.battle.phase == 0 && KeyInput.isPressed(131072)) {
					game.savedScreen = game.screen;
					game.screen = ID_PAUSE;
					game.pause();
					return;
				}
				if (game.battle.phase == 0 && KeyInput.isPressed(65536)) {
					game.screen = ID_GAME_MENU;
					return;
				}
				game.battle.handleKeys();
				return;
			case ID_SHOP:
				game.menu.handleInput();
				return;
			case ID_GAME_MENU:
				if (KeyInput.isPressed(4100)) {
					game.menuSelected--;
					if (game.menuSelected < 0) {
						game.menuSelected = 0;
					}
					// menuRow and menuTop track a window of up to four rows; with three items
					// menuTop is clamped to 0.
					game.menuRow--;
					if (game.menuRow < 0) {
						game.menuRow = 0;
						game.menuTop--;
						if (game.menuTop < 0) {
							game.menuTop = 0;
						}
					}
				} else if (KeyInput.isPressed(131072)) {
					game.screen = ID_BATTLE;
				} else if (KeyInput.isPressed(8448)) {
					game.menuSelected++;
					if (game.menuSelected > game.menuItems.length - 1) {
						game.menuSelected = (byte) (game.menuItems.length - 1);
					}
					game.menuRow++;
					if (game.menuRow > 3) {
						game.menuRow = 3;
						game.menuTop++;
						if (game.menuTop > game.menuItems.length - 1 - 3) {
							game.menuTop = (byte) (game.menuItems.length - 1 - 3);
						}
					}
				} else if (KeyInput.isPressed(0x40020 | 0x10000)) {
					switch (game.menuActions[game.menuSelected]) {
						case -3:
							game.exit();
							break;
						// Setting screen to battle first makes setScreen's releaseScreen drop the
						// battle object before the shop loads.
						case -2:
							game.screen = ID_BATTLE;
							game.setScreen(ID_SHOP, true);
							break;
						case -1:
							game.screen = ID_BATTLE;
							break;
						default:
							game.menu.setScreen(game.menuActions[game.menuSelected]);
							game.menu.setReturnScreen(ID_GAME_MENU);
							game.screen = ID_SHOP;
							break;
					}
				}
				return;
			case ID_SMS_INFO:
				// Scrolling is allowed only in a direction where drawScrollText reported more
				// text; textScroll never goes above 0.
				if (KeyInput.isHeld(4100) && (game.scrollFlags & 1) > 0) {
					game.textScroll -= 2;
				} else if (KeyInput.isHeld(8448) && game.scrollFlags >> 1 > 0) {
					game.textScroll += 2;
					if (game.textScroll > 0) {
						game.textScroll = 0;
					}
				}
				if (KeyInput.isPressed(65536)) {
					// After a successful purchase, confirm returns to the previous screen, and
					// buying item 0 from battle also calls battle.unlock.
					if (game.smsState == 1) {
						game.closeSmsInfo();
						if (game.selectedItem == 0 && game.returnScreen == ID_BATTLE) {
							game.battle.unlock();
						}
						return;
					}
					switch (game.selectedItem) {
						case 5:
							// When a revive is in stock in battle, confirm uses it instead of
							// sending; the break leads to closeSmsInfo below.
							if (game.returnScreen == ID_BATTLE && reviveCount > 0) {
								game.battle.revive();
								break;
							}
							game.startSms();
							return;
						default:
							game.startSms();
							return;
					}
				} else {
					if (!KeyInput.isPressed(131072)) {
						return;
					}
					switch (game.selectedItem) {
						// Cancelling item 0 from battle records the score, drops the battle and
						// returns to the shop with a loading pass.
						case 0:
							game.closeSmsInfo();
							if (game.returnScreen == ID_BATTLE) {
								game.saveScore();
								game.battle = null;
								game.setScreen(ID_SHOP, true);
							}
							return;
					}
				}
				game.closeSmsInfo();
				return;
			case ID_SMS_SEND:
				switch (game.smsState) {
					case 1:
					case 2:
						if (KeyInput.isPressed(131072)) {
							// smsReturnScreen is the info screen that started the send. If the
							// player came from battle with a revive now in stock, the revive
							// prompt opens; returnScreen is restored because showSmsInfo
							// overwrites it with the current screen.
							game.screen = game.smsReturnScreen;
							game.infoText = game.fillSendIndex(game.smsTexts[game.selectedItem], game.selectedItem);
							if (game.returnScreen == ID_BATTLE && reviveCount > 0) {
								int savedReturn = game.returnScreen;
								game.showSmsInfo(5);
								game.returnScreen = savedReturn;
							}
						}
						break;
				}
				return;
			case ID_STORE:
				// Moving up past the top row wraps to the last item: firstLine becomes 7 - 3 = 4
				// and the cursor goes to 2, which is id 8.
				if (KeyInput.isPressed(4100)) {
					game.shopCursor--;
					if (game.shopCursor < 0) {
						game.shopCursor = 0;
						game.firstLine--;
						if (game.firstLine < 0) {
							game.shopCursor = 2;
							game.firstLine = (byte) (game.shopItemNames.length - 2 - 1);
						}
					}
					game.updateStoreText();
					return;
				}
				if (KeyInput.isPressed(8448)) {
					game.shopCursor++;
					if (game.shopCursor > 2) {
						game.shopCursor = 2;
						game.firstLine++;
						if (game.firstLine > game.shopItemNames.length - 2 - 1) {
							game.firstLine = 0;
							game.shopCursor = 0;
						}
					}
					game.updateStoreText();
					return;
				}
				// A purchase opens only when the count is below the limit and not capped at -1;
				// otherwise a notice dialog is shown.
				if (KeyInput.isPressed(327712)) {
					if (game.itemLimits[game.shopCursor + game.firstLine] > purchaseCounts[game.shopItemIds[game.shopCursor + game.firstLine]]
							&& purchaseCounts[game.shopItemIds[game.shopCursor + game.firstLine]] >= 0) {
						game.showSmsInfo(game.shopItemIds[game.shopCursor + game.firstLine]);
						return;
					}
					game.showDialog(null,
							new String[]{"\u5f53\u524d\u7269\u54c1\u4ee5\u83b7\u5f97\uff0c\u6216\u8005\u6570\u91cf\u4ee5\u8fbe\u4e0a\u7ebf"},
							80, 0, 40, 0);
					return;
				}
				if (KeyInput.isPressed(131072)) {
					game.screen = ID_BATTLE;
				}
				break;
		}
	}

	/**
	 * Music is refreshed every tick except while paused; when the intro finishes, the game moves
	 * to the sound prompt.
	 */
	static void update(GameScreen game) {
		if (game.screen != ID_PAUSE) {
			game.updateMusic();
		}
		switch (game.screen) {
			case ID_INTRO:
				if (game.intro.update()) {
					game.setScreen(ID_MENU, false);
					return;
				}
				break;
			case ID_BATTLE:
				// The battle advances once per tick; the shop screen has no per-tick work here.
				game.battle.update();
				break;
			case ID_SHOP:
				return;
		}
	}
	
}
