/*
 * Drives the front-end menus: main menu, stage selection, volume, help, about, ranking, mode
 * selection and a download-link screen. screenState picks the branch taken by paint, handleInput
 * and setScreen. setScreen frees the resources of the state being left and loads those of the
 * state entered, so it must run before paint draws a state that needs images or text arrays. The
 * GameScreen canvas does all drawing, dialogs, save loading and music. The static BattleScreen
 * fields carry the chosen character, stage and progress into battle.
 */
import engine.KeyInput;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    /**
     * State 1 never persists, because setScreen(1) moves straight on to 10. State 7 loads nothing,
     * and the next handleInput call exits.
     */
    private int screenState;                // 当前菜单屏幕状态(0-11)
    private GameScreen canvas;              // 游戏画布引用
    private Image background;               // 主菜单背景图
    private String[] menuItems = {          // 主菜单选项文本
        "新游戏", "继续战役", "游戏村专区", "帮  助", "关  于", "排  行", "退  出"};
    /**
     * Parallel to menuItems. The selected index gives the state passed to setScreen, so index 2
     * leads to state 11.
     */
    private int[] menuIds = {1, 2, 11, 4, 5, 6, 7}; // 菜单项ID对应屏幕状态
    private int menuIndex;                  // 当前菜单选项索引
    private byte menuActive = 1;            // 菜单是否激活可操作
    private int linesPerPage = 6;           // 帮助页每页显示行数
    private String[] helpLines;             // 帮助文本分行数组
    private int pageIndex;                  // 帮助当前页码
    private int pageCount;                  // 帮助总页数
    private int subMode;                    // 帮助子模式(0=列表, 1=详情)
    private String[] helpTitles;            // 帮助标题列表
    private int helpCount;                  // 帮助项数量
    private int selectedHelp;               // 帮助列表当前选中项
    private Image[] soundIcons;             // 音量图标（开/关）
    private String[] aboutLines;            // 关于页面文本行
    private int modeIndex;                  // 模式索引(0=战役,1=极限)
    private String[] modeTitles = {"战役模式", "挑战极限"}; // 模式名称
    /**
     * -1 means goBack returns to the main menu. ID_GAME_MENU makes goBack hand control back to the
     * canvas instead.
     */
    private int returnScreen = -1;          // 返回目标屏幕
    private int[] rankScores;               // 排行榜分数数组
    private int[] rankLevels;               // 排行榜等级数组
    private Image[] portraits;              // 角色头像图片
    /**
     * The cursor ranges over six stages (0-5). scrollOffset (0-2) is the first of four visible
     * slots and scrollSub (0-3) is the cursor's place among them. handleInput and setScreen keep
     * cursor == scrollOffset + scrollSub.
     */
    private int cursor;                     // 关卡槽光标位置
    private Image slotImage;                // 关卡槽位图片
    private byte newGameConfirmed;          // 新游戏确认标记
    /**
     * There are six entries, indexed by stage number and also by the values stored in rankLevels.
     */
    static String[] rankNames = {"博望初捷", "孤身救主", "怒取贵阳", "助攻雒城", "勇闯汉水", "斜谷追击"}; // 关卡名称，排行中也用作称号
    private String[][] weaponNames = {      // 武器名称列表（按角色索引）
        {"红樱枪", "直钢枪", "涯角枪", "赤豪枪", "龙胆枪"}
    };
    private String[] characterNames = {     // 角色名称
        "赵  云", "孙尚香"
    };
    private int scrollOffset;               // 滚动偏移量
    private int scrollSub;                  // 滚动子偏移

    public MenuScreen(GameScreen canvas) {  // 构造函数，传入游戏画布
        this.canvas = canvas;
    }

    final void paint() {
        switch (screenState) {
            case 0: // 主菜单界面
                canvas.drawImage(background, 0, 0, 20, 0); // 绘制背景
                canvas.drawButton(25, 88);               // 绘制菜单选项按钮框
                // frameTick % 2 moves the two arrows one pixel outward and back on alternate
                // frames.
                canvas.drawImage(canvas.arrowIcons[0], 12 - GameScreen.frameTick % 2, 95, 20, 2); // 绘制左箭头
                canvas.drawImage(canvas.arrowIcons[0], 108 + GameScreen.frameTick % 2, 95, 20, 0); // 绘制右箭头
                canvas.drawText(menuItems[menuIndex], 64, 92, 17, 10040064); // 绘制选中菜单项文字
                canvas.drawText("2008.Example Games", 7, 0, 20, 16777215); // 绘制版权信息
                break;
            case 2: // 关卡选择
            case 8: // 关卡选择
                paintStages();                         // 绘制关卡选择界面
                break;
            case 3: // 音量设置界面
                canvas.clearScreen();                   // 清屏
                paintTitle("音   量");                // 绘制标题
                // The "on" icon needs both a music object and a non-zero volume.
                if (canvas.music != null && canvas.music.volume != 0) { // 判断是否开启音量
                    canvas.drawImage(soundIcons[1], 42, 116, 20, 0); // 绘制开启图标
                } else {
                    canvas.drawImage(soundIcons[0], 42, 116, 20, 0); // 绘制关闭图标
                }
                // Bar i is filled when i < volume, and the volume runs 0-4. At volume 2, bars 0
                // and 1 are filled. Each bar is 4 px taller and starts 4 px higher than the last,
                // so bar 0 is 23 px high at y 106 and bar 3 is 35 px high at y 94.
                for (int i = 0; i < 4; i++) {           // 绘制4级音量条
                    canvas.graphics.setColor(16050270);
                    if (i < canvas.music.volume) {
                        canvas.graphics.fillRect(66 + i * 13, 106 - (i << 2), 5, 23 + (i << 2));
                    }
                    canvas.graphics.setColor(15790320);
                    canvas.graphics.drawRect(65 + i * 13, 106 - (i << 2), 6, 23 + (i << 2));
                }
                paintSoftKey(-1, 1); // 显示返回软键盘
                break;
            case 4: // 帮助界面
                canvas.clearScreen();                   // 清屏
                paintTitle("帮   助");                // 绘制标题
                switch (subMode) {
                    case 0: // 帮助标题列表
                        int i = 0;
                        while (i < helpTitles.length) { // 遍历帮助标题
                            // The selected title gets a lighter colour, and rows are 20 px apart
                            // from y 46.
                            if (selectedHelp == i) {
                                canvas.drawText(helpTitles[i], 64, 46 + i * 20, 17, 16763955);
                            } else {
                                canvas.drawText(helpTitles[i], 64, 46 + i * 20, 17, 10040064);
                            }
                            i++;
                        }
                        canvas.drawImage(canvas.arrowIcons[0], 14 + GameScreen.frameTick % 2, 50 + selectedHelp * 20, 20, 0); // 绘制选中项箭头
                        paintSoftKey(1, 1);            // 显示确认软键盘
                        break;
                    case 1: // 帮助详情
                        int j = pageIndex * linesPerPage;
                        int k = 0;
                        while (k < linesPerPage && j < helpLines.length) { // 绘制当前页帮助内容
                            canvas.drawText(helpLines[j], 5, 15 + k * 14 + 10 + 3, 20, 10040064);
                            j++;
                            k++;
                        }
                        // The page number is shown one-based, and only when there is more than one
                        // page.
                        if (pageCount > 1) {
                            canvas.drawText(new StringBuffer().append("").append(pageIndex + 1).toString(), 57, 110, 20, 16711680); // 页码指示
                        }
                        if (pageIndex > 0) {       // 左箭头
                            canvas.drawImage(canvas.arrowIcons[1], 37 - canvas.arrowIcons[1].getWidth() - GameScreen.frameTick % 2, 110, 20, 5);
                        }
                        // The right arrow appears while lines remain past this page. With 13
                        // lines, page 1 ends at 12 < 13 and shows it, but page 2 ends at 18 and
                        // does not.
                        if ((pageIndex + 1) * linesPerPage < helpLines.length) { // 右箭头
                            canvas.drawImage(canvas.arrowIcons[1], 91 + GameScreen.frameTick % 2, 110, 20, 6);
                        }
                        break;
                }
                paintSoftKey(-1, 1);                    // 显示返回软键盘
                break;
            case 5: // 关于界面
                paintAbout();
                break;
            case 6: // 排行榜界面
                paintRank();
                break;
            case 10: // 模式选择界面
                canvas.clearScreen();                   // 清屏
                paintTitle(modeTitles[modeIndex]);    // 绘制模式标题
                canvas.graphics.setColor(11368241);   // 绘制角色头像框
                canvas.graphics.fillRect(16, 60, 20, 23);
                canvas.graphics.setColor(0);
                canvas.graphics.fillRect(18, 62, 16, 19);
                // selectedChar % 2 keeps the index within the two loaded portraits.
                canvas.drawImage(portraits[BattleScreen.selectedChar % 2], 18, 81, 36, 0); // 绘制角色头像
                canvas.graphics.setColor(10040064);
                canvas.graphics.drawString(new StringBuffer().append("人物： ").append(characterNames[BattleScreen.selectedChar]).toString(), 43, 40, 20); // 角色名称
                // The weapon table is indexed by character row, then by weaponLevel as the column.
                canvas.graphics.drawString(new StringBuffer().append("武器： ").append(weaponNames[BattleScreen.selectedChar][BattleScreen.weaponLevel]).toString(), 43, 60, 20); // 武器名称
                paintSoftKey(1, 0);                     // 显示软键盘确认
                paintSoftKey(-1, 1);
                break;
            case 11: // 游戏村专区
                canvas.clearScreen();
                canvas.drawText("免费下载更多精品游", 15, 44, 0, 10040064);
                canvas.drawText("戏请访问游戏村专区。", 15, 64, 0, 10040064);
                canvas.drawText("访问（免费）", 15, 98, 0, 10040064);
                canvas.drawText("退出", 88, 98, 0, 10040064);
                break;
        }
    }

    final void handleInput() {
        switch (screenState) {
            case 0: // 主菜单
                if (menuActive == 1) {        // 菜单可操作
                    if (KeyInput.isPressed(16400)) { // 上
                        // Up and down wrap around the seven entries.
                        menuIndex = --menuIndex < 0 ? menuIds.length - 1 : menuIndex;
                    } else if (KeyInput.isPressed(32832)) { // 下
                        menuIndex = ++menuIndex > menuIds.length - 1 ? 0 : menuIndex;
                    } else if (KeyInput.isPressed(262176 | 65536)) { // 确认键
                        if (menuIds[menuIndex] == 1) { // 新游戏
                            // The first confirm on "new game" only shows the warning dialog and
                            // sets the flag. A second confirm then closes the dialog and starts
                            // the new game. Trial mode skips the dialog, and setScreen(0) clears
                            // the flag again.
                            if (newGameConfirmed == 1 || GameScreen.trialMode) { // 已确认或试用模式
                                canvas.closeDialog();
                                canvas.newGame(); // 初始化存档
                            } else {
                                canvas.setBlockedKeys(262176 | 65536); // 设置按键掩码
                                canvas.showDialog(null, new String[]{"开始新游戏将清空以前游戏记录.|        |是否开启新游戏？"}, 100, 0, 60, 0); // 显示确认提示
                                newGameConfirmed = 1;   // 标记已确认
                                return;
                            }
                        } else if ( menuIds[menuIndex] == 2 && GameScreen.trialMode) { // 试用模式无法继续
                            canvas.showDialog(null, new String[]{"没有游戏记录!|      |请选择\"新游戏\""}, 100, 0, 60, 0);
                            return;
                        }
                        setScreen(menuIds[menuIndex]); // 进入选中屏幕
                    } else if (KeyInput.isPressed(131072)) { // 软右键
                        canvas.exit();
                    }
                }
                break;
            case 2: // 关卡选择
            case 8: // 关卡选择
                if (KeyInput.isPressed(32832)) { // 下
                    // The cursor wraps 5 to 0. Once the visible window is at its last slot, the
                    // window scrolls instead. When it would pass offset 2, both reset to 0,
                    // matching cursor 0.
                    cursor = ++cursor > 5 ? 0 : cursor;
                    scrollSub++;                    // 向下滚动
                    if (scrollSub > 3) {
                        scrollOffset++;
                        scrollSub = 3;
                        if (scrollOffset > 2) {
                            scrollOffset = 0;
                            scrollSub = 0;
                        }
                    }
                } else if (KeyInput.isPressed(16400)) { // 上
                    // This mirrors moving down. Wrapping from 0 to 5 puts the window at offset 2
                    // with the cursor in slot 3.
                    cursor = --cursor < 0 ? 5 : cursor;
                    scrollSub--;                    // 向上滚动
                    if (scrollSub < 0) {
                        scrollOffset--;
                        scrollSub = 0;
                        if (scrollOffset < 0) {
                            scrollOffset = 2;
                            scrollSub = 3;
                        }
                    }
                } else if (KeyInput.isPressed(262176 | 65536)) { // 确认
                    // Only stages up to stageState start a battle. Images are released before the
                    // canvas changes screen.
                    if (cursor <= BattleScreen.stageState) { // 已解锁关卡
                        // The cursor becomes the battle stage, and setScreen(8) later reads it
                        // back to place the cursor.
                        BattleScreen.stage = (byte) cursor;
                        releaseImages();                // 释放图片资源
                        canvas.setScreen(GameScreen.ID_BATTLE, true);      // 进入战斗
                    } else {
                        canvas.showSmsInfo(8);              // 未解锁
                    }
                } else if (KeyInput.isPressed(131072)) { // 软右键
                    setScreen(10);
                }
                break;
            case 3: // 音量设置
                if (KeyInput.isPressed(131072 | 262176)) { // 确认或返回
                    // What this key does depends on canvas.screen: ID_PAUSE goes on to stage
                    // selection and ID_SHOP returns. Any other value does nothing.
                    if (canvas.screen == GameScreen.ID_PAUSE) {         // 画布状态为3时进入关卡选择
                        setScreen(8);
                    } else if (canvas.screen == GameScreen.ID_SHOP) {
                        goBack();
                    }
                } else if (KeyInput.isPressed(16400)) { // 上
                    // The volume is clamped to 0-4 and applied to the player. The current track is
                    // then restarted with the new level.
                    canvas.music.volume = --canvas.music.volume < 0 ? 0 : canvas.music.volume;
                    canvas.music.applyVolume();         // 应用音量
                    canvas.playMusic(canvas.musicId);     // 重新播放音乐
                } else if (KeyInput.isPressed(32832)) { // 下
                    canvas.music.volume = ++canvas.music.volume > 4 ? 4 : canvas.music.volume;
                    canvas.music.applyVolume();
                    canvas.playMusic(canvas.musicId);
                }
                break;
            case 4: // 帮助
                if (KeyInput.isPressed(131072)) {   // 返回
                    // Back closes an open help page first. Only from the title list does it leave
                    // the help screen, going where canvas.screen directs.
                    if (subMode != 0) {
                        subMode = 0;                    // 返回帮助列表
                    } else if (canvas.screen == GameScreen.ID_PAUSE) {
                        setScreen(8);
                    } else {
                        if (canvas.screen == GameScreen.ID_SHOP) {
                            goBack();
                        }
                    }
                } else if (KeyInput.isPressed(32832)) { // 下
                    if (subMode == 1) {
                        pageIndex = ++pageIndex * linesPerPage > helpLines.length - 1 ? pageIndex - 1 : pageIndex;
                    }
                } else if (KeyInput.isPressed(16400)) { // 上
                    if (subMode == 1) {
                        pageIndex = --pageIndex < 0 ? 0 : pageIndex;
                    }
                } else if (KeyInput.isPressed(262176)) { // 确认
                    if (subMode == 0) {
                        // The three texts line up with the three titles set in setScreen(4), and
                        // selectedHelp picks which one to wrap.
                        String[] helpTexts = {"2468键:上下左右|5键：普通攻击，可按住|3键：特殊技，配合5使用|9键：必杀技，需要满怒气|7键：升级系统|",
                            "包子：补充20%生命|鸡腿：补充50%生命|猪：补充75%生命|酒杯：提升精力，怒气满|攻击之书：增加攻击力|暴击之书：增加暴击值|生命之书：增加生命值|山海经：集满20册即可获得顶级武器|",
                            "独闯敌营：|     源源不断的敌兵，挑战你的极限，让你感受一夫当关，斩杀千人的快感。挑战模式将不断出现敌人，直到玩家战死沙场！根据最后分数给予评级，并能增加主角的附加属性！"
                        };
                        helpLines = canvas.wrapText(helpTexts[selectedHelp], 112);
                        // This is ceiling division. Thirteen lines give 13 / 6 = 2, plus 1 for the
                        // remainder, so 3 pages. Twelve lines give exactly 2.
                        pageCount = helpLines.length / linesPerPage; // 计算总页数
                        pageCount = helpLines.length % linesPerPage > 0 ? pageCount + 1 : pageCount;
                        pageIndex = 0;
                        subMode = 1;                    // 进入详情
                    }
                } else if (KeyInput.isPressed(8448)) { // 下
                    if (subMode == 0) {
                        selectedHelp = ++selectedHelp > helpCount - 1 ? 0 : selectedHelp;
                    }
                } else if (KeyInput.isPressed(4100)) { // 上
                    if (subMode == 0) {
                        selectedHelp = --selectedHelp < 0 ? helpCount - 1 : selectedHelp;
                    }
                }
                break;
            case 5: // 关于
                if (KeyInput.isPressed(131072 | 65536 | 262176)) { // 返回
                    goBack();
                }
                break;
            case 6: // 排行
                if (KeyInput.isPressed(131072 | 65536 | 262176)) { // 返回
                    goBack();
                }
                break;
            case 7: // 退出
                // No key is needed. Entering state 7 exits on the next input pass.
                canvas.exit();
                break;
            case 10: // 模式选择
                if (KeyInput.isPressed(65536 | 262176)) { // 确认
                    // Mode 0 goes to stage selection. Any other mode goes through state 2, which
                    // loads the save before showing stages.
                    if (modeIndex == 0) {
                        setScreen(8);               // 关卡选择
                    } else {
                        setScreen(2);               // 读取存档后关卡选择
                    }
                } else if (KeyInput.isPressed(131072)) { // 返回
                    goBack();
                }
                break;
            case 11:
                if (KeyInput.isPressed(131072)) {   // 返回
                    goBack();
                }
                // This is checked separately from Back. MIDP's platformRequest returns true when
                // the MIDlet must exit before the request can be served, so that case destroys the
                // MIDlet. Any failure is ignored, and the screen then goes back.
                if (KeyInput.isPressed(65536)) { // 确认
                    try {
                        if (canvas.midlet.platformRequest("http://game.example")) {
                            canvas.midlet.notifyDestroyed();
                        }
                    } catch (Exception e) {}
                    goBack();
                }
                break;
        }
    }

    final void setScreen(int nextScreen) {
        // Resources of the old state are dropped first, so screens do not hold each other's
        // images.
        int oldScreen = screenState;

        // 释放上一屏资源
        switch (oldScreen) {
            case 8: // 关卡选择
            case 2: // 关卡选择
                releaseImages();
                break;
            case 0: // 主菜单
                background = null;
                break;
            case 3:
                soundIcons = null;
                break;
            case 4: // 帮助
                helpLines = null;
                helpTitles = null;
                // A collection is requested right after the help text arrays are dropped.
                System.gc();
                break;
            case 5:
                aboutLines = null;
                break;
            case 6: // 排行
                rankScores = null;
                rankLevels = null;
                break;
            case 10: // 模式选择
                releaseImages();
                break;
        }

        screenState = nextScreen;

        canvas.setLoadPercent(83);

        // 初始化新屏资源
        switch (screenState) {
            case 0: // 主菜单
                menuIndex = 0;
                // When record store 1 holds more than 1 byte, the menu opens on "continue" (index
                // 1).
                if (canvas.recordSize(1) > 1) menuIndex = 1; // 如果有存档，默认选"继续战役"
                background = canvas.loadImage("/ui/mb");
                canvas.setLoadPercent(85);
                newGameConfirmed = 0;
                break;
            case 1: // 新游戏
                // The recursive call sees state 1 as the old state, which frees nothing, and it
                // leaves screenState at 10.
                setScreen(10); // 直接跳到模式选择
                break;
            case 2: // 继续战役，读取存档
                canvas.loading = true;
                // Save header slots map onto the BattleScreen progress fields as shown. No break
                // follows, so the slot image and cursor setup of case 8 also run.
                int[] headerData = canvas.loadSaveData(1);
                BattleScreen.selectedChar = (byte) headerData[0];
                BattleScreen.bookCount = (short) headerData[6];
                BattleScreen.weaponLevel = (byte) headerData[7];
                BattleScreen.weaponUnlocked = (byte) headerData[8];
                BattleScreen.stageState = (byte) headerData[9];
                BattleScreen.upgradeAttack = (byte) headerData[11];
                BattleScreen.upgradeDefense = (byte) headerData[12];
                BattleScreen.upgradeSpeed = (byte) headerData[13];
                BattleScreen.itemFlags = canvas.loadItemFlags();
                // 继续执行下面的通用初始化
            case 8: // 关卡选择
                slotImage = canvas.loadImage("/ui/bam"); // 关卡槽图片
                // The cursor is placed on the last stage played. The window is set so cursor ==
                // scrollOffset + scrollSub. Stage 4 gives offset 1 and slot 3.
                cursor = BattleScreen.stage % 6; // 定位光标
                scrollOffset = 0;
                scrollSub = cursor;
                if (cursor > 3) {
                    scrollOffset = cursor - 3;
                    scrollSub = 3;
                }
                break;
            case 3: // 音量设置
                // The icons load once and stay until the volume screen is left. If one image
                // fails, the exception is swallowed and that entry and any later one stay null.
                if (soundIcons == null) {
                    soundIcons = new Image[2];
                    try {
                        for (int i = 0; i < soundIcons.length; i++) {
                            soundIcons[i] = Image.createImage(new StringBuffer().append("/s").append(i).toString());
                        }
                    } catch (Exception e) {}
                }
                break;
            case 4: // 帮助
                subMode = 0;
                // helpCount bounds the selection wrap in handleInput.
                helpTitles = new String[]{"操作说明", "道具说明", "模式说明"};
                helpCount = helpTitles.length;
                break;
            case 5: // 关于
                aboutLines = canvas.wrapText("开发商: 示例软件|版本号：V1.0|网址：|    www.game.example", 200);
                break;
            case 6: // 排行榜
                modeIndex = 0;
                // Ranking always opens on mode 0. Scores and stage indices are fetched as parallel
                // arrays.
                rankScores = canvas.getScores(modeIndex);
                rankLevels = canvas.getScoreStages(modeIndex);
                break;
            case 10: // 模式选择
                loadPortraits(); // 加载头像
                break;
        }
    }

    /**
     * 发送软键盘状态
     */
    private void paintSoftKey(int side, int key) {
        canvas.drawSoftKey(side);
    }

    /**
     * 设置返回目标屏幕
     */
    final void setReturnScreen(int screen) {
        // The next goBack will switch the canvas to ID_GAME_MENU instead of showing the main menu.
        returnScreen = GameScreen.ID_GAME_MENU;
    }

    /**
     * 返回上一屏幕
     */
    private void goBack() {
        // returnScreen is ID_GAME_MENU only after setReturnScreen. It is reset to -1 afterwards, so
        // the redirect happens only once.
        if (returnScreen == GameScreen.ID_GAME_MENU) {              // 恢复画布状态
            // Only the canvas screen changes here. screenState stays as it is.
            canvas.screen = GameScreen.ID_GAME_MENU;
        } else {
            setScreen(0);                     // 返回主菜单
        }
        returnScreen = -1;
    }

    /**
     * 绘制关于界面
     */
    private void paintAbout() {
        canvas.clearScreen();                       // 清屏
        paintTitle("关   于");                   // 绘制标题
        for (int i = 0; i < aboutLines.length; i++) // 绘制文本行
        {
            // The wrapped lines are drawn 14 px apart, starting at y 39.
            canvas.drawText(aboutLines[i], 15, 24 + i * 14 + 15, 20, 10040064);
        }
        paintSoftKey(-1, 1);                          // 显示软键盘
    }

    /**
     * 绘制排行榜界面
     */
    private void paintRank() {
        canvas.clearScreen();                       // 清屏
        paintTitle(modeTitles[modeIndex]);        // 绘制标题
        // Rows are drawn for indices below rankLevels.length - 5, so a length of 10 gives 5 rows,
        // 14 px apart from y 39. The row at canvas.slotFlags[modeIndex] is skipped on odd ticks,
        // which makes it blink.
        for (int i = 0; i < rankLevels.length - 5; i++) {
            if (i != canvas.slotFlags[modeIndex] || GameScreen.frameTick % 2 != 1) {
                // A negative level marks an empty slot, drawn with placeholders. Any other value
                // indexes rankNames, so it must be 0-5.
                if (rankLevels[i] >= 0) {
                    canvas.drawText(new StringBuffer().append(i + 1).append(". ").append(rankNames[rankLevels[i]]).toString(), 7, 89 + i * 14 - 50, 20, 10040064);
                    canvas.drawText(new StringBuffer().append("").append(rankScores[i]).toString(), 94, 89 + i * 14 - 50, 20, 10040064);
                } else {
                    canvas.drawText(new StringBuffer().append(i + 1).append(". ____").toString(), 7, 89 + i * 14 - 50, 20, 10040064);
                    canvas.drawText("0000", 94, 89 + i * 14 - 50, 20, 10040064);
                }
            }
        }
        paintSoftKey(-1, 1); // 显示软键盘
    }

    /**
     * 绘制声音确认提示
     */
    final void paintSoundPrompt() {
        // This prompt is drawn without regard to screenState. The canvas decides when to show it.
        canvas.clearScreen();                       // 清屏
        canvas.drawText("是否开启声音？", 25, 57, 20, 10040064);
        paintSoftKey(1, 3);                           // 确认键
        paintSoftKey(-1, 4);                          // 返回键
    }

    /**
     * 加载角色头像图片
     */
    private void loadPortraits() {
        // Loads "/ui/ph0" and "/ui/ph1" through the canvas loader.
        portraits = new Image[2];
        for (int i = 0; i < portraits.length; i++) {
            portraits[i] = canvas.loadImage(new StringBuffer().append("/ui/ph").append(i).toString());
        }
    }

    /**
     * 释放图片资源
     */
    private void releaseImages() {
        // The stage-selection and mode-selection exits both call this, so moving between them
        // drops the other screen's image.
        portraits = null;
        slotImage = null;
    }

    /**
     * 绘制关卡选择界面
     */
    private void paintStages() {
        int i, j;
        canvas.clearScreen();
        paintTitle(modeTitles[modeIndex]);

        i = 0;
        j = scrollOffset;
        // Draws up to four slots starting at scrollOffset. Stages up to stageState use the
        // unlocked colour and later ones are greyed. The selected slot sits 10 px higher than the
        // others. Stage names run vertically, one character every 14 px.
        while (i < 4 && j < 6) { // 绘制最多4个关卡槽
            if (j <= BattleScreen.stageState) {
                canvas.graphics.setColor(10040064);
            } else {
                canvas.graphics.setColor(6447714);
            }
            if (cursor == j) { // 选中项
                canvas.drawImage(slotImage, 24 + i * slotImage.getWidth(), 37, 20, 0);
                for (int k = 0; k < rankNames[j].length(); k++) {
                    canvas.graphics.drawString(String.valueOf(rankNames[j].charAt(k)), 24 + i * slotImage.getWidth() + 2, 40 + k * 14 + 3, 20);
                }
            } else { // 未选中项
                canvas.drawImage(slotImage, 24 + i * slotImage.getWidth(), 47, 20, 0);
                for (int k = 0; k < rankNames[j].length(); k++) {
                    canvas.graphics.drawString(String.valueOf(rankNames[j].charAt(k)), 24 + i * slotImage.getWidth() + 2, 47 + k * 14 + 3, 20);
                }
            }
            i++;
            j++;
        }

        // The arrows show only while the cursor can move further in that direction, though input
        // still wraps at the ends.
        if (cursor > 0) {  // 左箭头
            canvas.drawImage(canvas.arrowIcons[1], 9 - GameScreen.frameTick % 2, 74, 20, 5);
        }
        if (cursor < 5) { // 右箭头
            canvas.drawImage(canvas.arrowIcons[1], 112 + GameScreen.frameTick % 2, 74, 20, 6);
        }
        paintSoftKey(1, 0);
        paintSoftKey(-1, 1);
    }

    /**
     * 绘制标题栏
     */
    final void paintTitle(String title) {
        // In MIDP anchors, 17 is HCENTER|TOP, so the title is centred on x 64 inside the button
        // drawn at y 5.
        canvas.drawButton(25, 5);
        canvas.drawText(title, 64, 9, 17, 10040064);
    }
}
