import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.KeyInput;

/**
 * The battle: one stage of maps (subStages) with the hero, the enemies of each map, their
 * bullets and the items they drop. GameScreen calls handleKeys, update and draw once per tick.
 */
public final class BattleScreen {
    // stage state, kept between battles; record 1 slots in brackets (see GameScreen.saveGame)
    static byte stage;
    static byte subStage;
    static byte selectedChar;// [0] the hero index 0/1
    static short bookCount;// [6] 山海经
    static byte weaponLevel;// [7]
    static byte weaponUnlocked;// [8] the top weapon
    static byte stageState;// [9] the highest stage that may be started
    static byte upgradeAttack;// [11]
    static byte upgradeDefense;// [12]
    static byte upgradeSpeed;// [13]
    static byte[] itemFlags = new byte[4];// record 4: attack, crit and life books
    static boolean inStory;
    private static int score;

    private GameScreen game;
    Player hero;
    TileMap collider;
    byte phase;// 0 playing, 1 the upgrade system
    boolean ending;
    boolean showSprites;
    // rage gained: [0][hero % 2] for landing a hit, [1][kind] for taking one
    byte[][] rageTable = {{40, 40}, {60, 60}};

    private EnemyAi ai;
    private Player[] enemies = new Player[6];
    private Player foe;// the enemy being fought
    // each fighter index's data, loaded once and shared by its fighters and bullets
    private Player[] templates = new Player[15];
    private Bullet[] bullets = new Bullet[4];
    private Projectile[] items = new Projectile[6];
    // per map cell: exit markers (no tag) and the items lying there (tagged by their Projectile)
    private TaggedBytes[][] cells;
    private boolean heroDown;
    private byte upgradeRow;
    private Sprite[] drawList = new Sprite[11];

    // by fighter index: life, damage, and the experience a defeated enemy gives
    private short[] lives = {300, 300, 40, 60, 0, 80, 100, 0, 0, 0, 0, 0, 0, 250};
    private byte[] damages = {12, 12, 8, 10, 0, 12, 14, 0, 0, 0, 0, 0, 0, 20};
    private byte[] kills = {0, 0, 20, 30, 0, 40, 50, 0, 0, 0, 0, 0, 0, 100};
    // enemy kinds per stage and subStage
    private byte[][][] waves = {
        {{2, 2}, {2, 2, 2}, {2, 3}, {2, 3, 3}, {3, 3, 2, 2}},
        {{2, 3}, {3, 3}, {2, 3, 3}, {2, 2, 3}, {3, 3, 3}, {2, 3, 3, 2}, {3, 3, 3, 3}},
        {{3, 5}, {5, 2}, {5, 3, 3}, {5, 5}, {5, 5, 3, 3}},
        {{5, 6}, {6, 3}, {5, 6, 3}, {6, 6}, {5, 5, 6}, {6, 6, 3}, {5, 6, 6}, {13}},
        {{6, 6}, {5, 6, 6}, {6, 6, 5}, {5, 5, 6, 6}, {6, 6, 6}, {13, 6}},
        {{5, 6, 6}, {6, 6, 13}, {5, 6, 6, 5}, {13, 5}, {6, 6, 6, 6}, {13, 6, 6}, {13, 13}}};
    private short[] healPercents = {0, 20, 50, 75};
    private int[] itemColors = {0, 0xF0E0B0, 0xD08030, 0xF09090, 0xE0E040, 0xFF4040, 0x40A0FF, 0x40FF40, 0xC060FF};
    private String[] upgradeNames = {"攻击", "防御", "敏捷"};

    public BattleScreen(GameScreen game) {
        this.game = game;
    }

    final void loadStage(int stage) {
        BattleScreen.stage = (byte) stage;
        subStage = 0;
        weaponUnlocked = 4;
        if (!game.loading) {
            score = 0;
        }
        game.setLoadPercent(10);
        collider = new TileMap(game);
        ai = new EnemyAi(game);
        hero = newFighter(selectedChar);
        hero.setLife(lives[selectedChar]);
        hero.setBaseDamage(damages[selectedChar]);
        if (game.loading) {
            // Continue and the next stage take the hero as saved
            int[] saved = game.loadSaveData(1);
            hero.setLife(saved[10]);
            hero.life = saved[1];
            hero.exp = saved[2];
            hero.rage = saved[3];
            hero.setBaseDamage(saved[4]);
        }
        hero.defense = upgradeDefense;
        game.setLoadPercent(50);
        for (int i = 0; i < bullets.length; i++) {
            bullets[i] = new Bullet(game);
        }
        for (int i = 0; i < items.length; i++) {
            items[i] = new Projectile(this);
        }
        game.setLoadPercent(70);
        loadMap();
        game.setLoadPercent(100);
        inStory = true;
        game.showDialog(null, new String[]{MenuScreen.rankNames[stage]}, 100, 0, 60, 0);
    }

    /**
     * The data of fighter index, read the first time from its sheet and the SplashScreen loaders.
     */
    private Player template(int index) {
        if (templates[index] == null) {
            short[][] clips = SplashScreen.loadMotion(index);
            Image sheet = game.loadImage("/role/" + index);
            Image[] images = new Image[clips.length];
            for (int i = 0; i < clips.length; i++) {
                images[i] = GameScreen.cutImage(sheet, clips[i]);
            }
            templates[index] = new Player(game, images, SplashScreen.loadFrames(index), SplashScreen.loadActions(index), SplashScreen.loadAttacks(index), SplashScreen.defaultSpawnLists(index));
        }
        return templates[index];
    }

    /**
     * A new fighter of index, which is also its kind.
     */
    private Player newFighter(int index) {
        Player template = template(index);
        Player fighter = new Player(game, template.images, template.boxes, template.sequences, template.hitSequences, template.spawnLists);
        fighter.kind = (byte) index;
        fighter.setWalkSpeed(index < 2 ? 4 : 2, index < 2 ? 3 : 2);
        return fighter;
    }

    /**
     * Loads map subStage of the stage: tiles, camera, exits and enemies.
     */
    private void loadMap() {
        collider.buildGrid();
        collider.loadTiles();
        hero.setPosition(24, 0, 80);
        hero.facing = 1;
        collider.centerCamera(hero);
        cells = new TaggedBytes[collider.mapRows][collider.mapCols];
        for (int row = 0; row < cells.length; row++) {
            for (int col = 0; col < cells[row].length; col++) {
                cells[row][col] = new TaggedBytes(this);
            }
        }
        collider.loadMarkers();
        showSprites = false;
        foe = null;
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = null;
            if (i < waves[stage][subStage].length) {
                enemies[i] = newFighter(waves[stage][subStage][i]);
                enemies[i].role = 1;
                enemies[i].setLife(lives[enemies[i].kind]);
                enemies[i].setBaseDamage(damages[enemies[i].kind]);
                enemies[i].setPosition(120 + i * 50, 0, 48 + (i % 3) * 24);
            }
        }
        for (int i = 0; i < bullets.length; i++) {
            bullets[i].recycle();
        }
        for (int i = 0; i < items.length; i++) {
            items[i].state = -1;
        }
    }

    final void handleKeys() {
        if (phase == 1) {
            handleUpgradeKeys();
        } else if (KeyInput.isPressed(1)) {
            // key 0: a bun from the packs
            if (game.usePack(0)) {
                applyItem(hero, 1);
            }
        } else if (KeyInput.isPressed(128)) {
            phase = 1;
            upgradeRow = 0;
        } else if (KeyInput.isPressed(2)) {
            game.showStore();
        } else {
            hero.handleInput();
        }
    }

    /**
     * Up/down pick a row, FIRE spends experience on a level, the right soft key closes.
     */
    private void handleUpgradeKeys() {
        if (KeyInput.isPressed(4100)) {
            upgradeRow = (byte) (upgradeRow > 0 ? upgradeRow - 1 : 0);
        } else if (KeyInput.isPressed(8448)) {
            upgradeRow = (byte) (upgradeRow < 2 ? upgradeRow + 1 : 2);
        } else if (KeyInput.isPressed(262176)) {
            int level = getUpgrade(upgradeRow);
            if (level < getUpgradeCap() && hero.spendExp(getUpgradeCost(level))) {
                level++;
                switch (upgradeRow) {
                    case 0:
                        upgradeAttack = (byte) level;
                        break;
                    case 1:
                        upgradeDefense = (byte) level;
                        hero.defense = level;
                        break;
                    default:
                        upgradeSpeed = (byte) level;
                        break;
                }
            }
        } else if (KeyInput.isPressed(131072)) {
            phase = 0;
        }
    }

    private int getUpgrade(int row) {
        return row == 0 ? upgradeAttack : row == 1 ? upgradeDefense : upgradeSpeed;
    }

    /**
     * Item 7 raises the cap from 6 to 12 (its text: 终身升至12级).
     */
    private int getUpgradeCap() {
        return GameScreen.purchaseCounts[7] == game.itemLimits[7] ? 12 : 6;
    }

    private int getUpgradeCost(int level) {
        return (level + 1) * 100;
    }

    final void update() {
        // The revive offer came back without a revive: the battle is over.
        if (heroDown) {
            game.saveScore();
            score = 0;
            game.setScreen(GameScreen.ID_SHOP, true);
            return;
        }
        if (ending) {
            if (!GameScreen.textVisible) {
                game.setScreen(GameScreen.ID_SHOP, true);
            }
            return;
        }
        if (inStory || phase != 0) {
            return;
        }
        hero.updateState();
        int living = 0;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                ai.update(enemies[i]);
                enemies[i].updateState();
            }
            if (enemies[i] != null) {
                living++;
            }
        }
        for (int i = 0; i < bullets.length; i++) {
            if (bullets[i].nextState == 0) {
                bullets[i].updateState();
            }
        }
        int[] body = hero.getBoxRect(1);
        for (int i = 0; i < items.length; i++) {
            if (items[i].state >= 0) {
                Projectile.applyGravity(items[i]);
                if (overlaps(body, Projectile.getHitBox(items[i]))) {
                    applyItem(hero, items[i].type);
                    Projectile.despawn(items[i]);
                }
            }
        }
        if (living == 0 && !showSprites && game.screen == GameScreen.ID_BATTLE) {
            // The map is cleared: its exits open, or a map without exits ends the stage.
            if (collider.markers.length > 0) {
                showSprites = true;
            } else {
                clearStage();
            }
        }
    }

    private static boolean overlaps(int[] a, int[] b) {
        return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
    }

    /**
     * The attacker's reach (box 0) against the body (box 1) of each opponent at close depth.
     * Returns 1 when the hit lands on one of them.
     */
    final int attack(Sprite attacker, int damage) {
        boolean byHero = attacker == hero || attacker instanceof Bullet && ((Bullet) attacker).owner == hero;
        int[] reach = attacker.getBoxRect(0);
        reach = new int[]{reach[0], reach[1], reach[2], reach[3]};
        byte[] step = attacker.hitSequences[attacker.phase][attacker.subState];
        // matchCombo tells the attackers apart by id, and one attack step by phase and step
        int id = 0;
        for (int i = 0; i < enemies.length; i++) {
            id = attacker == enemies[i] ? i + 1 : id;
        }
        for (int i = 0; i < bullets.length; i++) {
            id = attacker == bullets[i] ? enemies.length + 1 + i : id;
        }
        byte[] combo = {0, attacker.phase, attacker.subState, 1, (byte) id, 0, 0};
        int result = 0;
        for (int i = 0; i <= enemies.length; i++) {
            Player target = i == enemies.length ? hero : enemies[i];
            if (target == null || (target == hero) == byHero || Math.abs(target.posY - attacker.posY) > 8
                    || !overlaps(reach, target.getBoxRect(1))) {
                continue;
            }
            if (target.matchCombo((byte) id, combo) && target.takeHit(step[2], attacker.facing, damage)) {
                foe = byHero ? target : (Player) (attacker instanceof Bullet ? ((Bullet) attacker).owner : attacker);
                result = 1;
            }
        }
        return result;
    }

    /**
     * 0 life, 1 attack, 2 crit: from the books picked up and, for attack, the weapon.
     */
    final int getEquipBonus(int type) {
        switch (type) {
            case 0:
                return itemFlags[2] * 20;
            case 1:
                return itemFlags[0] * 2 + weaponLevel * 4;
            default:
                return itemFlags[1] * 2;
        }
    }

    /**
     * 0 life, 1 attack, 2 crit: from the defence, attack and speed levels of the upgrade system.
     */
    final int getSkillBonus(int type) {
        switch (type) {
            case 0:
                return upgradeDefense * 20;
            case 1:
                return upgradeAttack * 3;
            default:
                return upgradeSpeed * 3;
        }
    }

    /**
     * The hero moved: the camera follows, and on an open exit the next map loads.
     */
    final void onPlayerMoved(Player player) {
        collider.scrollCamera(player);
        TaggedBytes cell = cells[TileMap.rowOf(player.posY)][TileMap.colOf(player.posX)];
        for (int i = 0; showSprites && cell.data != null && i < cell.data.length; i++) {
            if (cell.tags[i] == null && cell.data[i] != null) {
                subStage = cell.data[i][0];
                loadMap();
                return;
            }
        }
    }

    /**
     * A fighter's death blink ended. A defeated enemy leaves, scores and may drop an item; the
     * hero's death brings the revive offer.
     */
    final void onPlayerDead(Player fighter) {
        if (fighter == hero) {
            heroDown = true;
            game.showSmsInfo(5);
            return;
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] == fighter) {
                enemies[i] = null;
            }
        }
        foe = foe == fighter ? null : foe;
        score += kills[fighter.kind] * 10;
        hero.gainExp(kills[fighter.kind]);
        int item = Math.abs(game.random.nextInt()) % 12;
        for (int i = 0; item > 0 && item < 9 && i < items.length; i++) {
            if (items[i].state < 0) {
                TaggedBytes cell = cells[TileMap.rowOf(fighter.posY)][TileMap.colOf(fighter.posX)];
                Projectile.spawn(items[i], item, fighter.posX, fighter.posY, cell.isEmpty() ? 0 : cell.data.length);
                return;
            }
        }
    }

    final void spawnPlayerBullet(Player owner, byte proto, int x, int y, int z, byte angle, byte callframe) {
        Bullet bullet = spawnBullet(proto, x, y, z, owner.facing, callframe, (byte) 3);
        if (bullet != null) {
            bullet.owner = owner;
        }
    }

    final void spawnProjectile(byte proto, int x, int y, int z, byte angle, byte dir, byte callframe, int unused) {
        spawnBullet(proto, x, y, z, -dir, callframe, (byte) 4);
    }

    /**
     * Sets up an idle bullet of the pool with kind proto, running attack step callframe.
     */
    private Bullet spawnBullet(byte proto, int x, int y, int z, int facing, byte callframe, byte role) {
        for (int i = 0; i < bullets.length; i++) {
            if (bullets[i].nextState == -1) {
                Player template = template(12 + proto * 2);
                bullets[i].loadFrames(template.images, template.boxes, template.sequences, template.hitSequences, template.spawnLists);
                bullets[i].launch(x, y, z);
                bullets[i].facing = facing;
                bullets[i].role = role;
                bullets[i].subState = callframe;
                bullets[i].seqIndex = template.hitSequences[0][callframe][1];
                bullets[i].loadMotion();
                return bullets[i];
            }
        }
        return null;
    }

    final void spawnAt(int row, int col, byte[] marker, Object tag) {
        cells[row][col].add(marker, tag);
    }

    final void placeProjectile(int row, int col, byte[] cell, Projectile projectile) {
        cells[row][col].add(cell, projectile);
    }

    /**
     * Value -1 removes entry target from the cell at pixel (x, y).
     */
    static void setCell(BattleScreen battle, int target, int x, int y, int value) {
        battle.cells[TileMap.rowOf(y)][TileMap.colOf(x)].remove(target);
    }

    final int getScore() {
        return score;
    }

    /**
     * Items 1-3 heal (bun, drumstick, pig), 4 fills rage (cup), 5-7 are the attack, crit and life
     * books, 8 the 山海经: 20 of them give the top weapon.
     */
    final void applyItem(Player player, int item) {
        switch (item) {
            case 1:
            case 2:
            case 3:
                player.heal(player.life + player.getMaxLife() * healPercents[item] / 100);
                break;
            case 4:
                player.addRage(1000);
                break;
            case 8:
                if (++bookCount >= 20) {
                    weaponLevel = weaponUnlocked;
                }
                break;
            default:
                itemFlags[item - 5]++;
                break;
        }
    }

    /**
     * Stage clear. 正版验证: a game without item 0 stops after the first stage with its offer.
     */
    private void clearStage() {
        if (stage == 0 && GameScreen.purchaseCounts[0] < game.itemLimits[0]) {
            game.showSmsInfo(0);
            return;
        }
        stageState = (byte) Math.max(stageState, Math.min(stage + 1, 5));
        game.saveGame();
        if (stage == 5) {
            ending = true;
            game.showDialog(null, MenuScreen.rankNames, 100, 0, 60, 0);
            return;
        }
        stage++;
        game.loading = true;
        game.setScreen(GameScreen.ID_BATTLE, true);
    }

    /**
     * Item 0 was bought at the trial boundary: the stage clear goes on, checked again.
     */
    final void unlock() {
        clearStage();
    }

    final void revive() {
        game.useRevive(0);
        heroDown = false;
        hero.hidden = false;
        hero.heal(hero.getMaxLife());
    }

    final void skipStory() {
        inStory = false;
        game.closeDialog();
    }

    final void draw() {
        Graphics g = game.graphics;
        int x = TileMap.cameraX;
        int y = TileMap.cameraY;
        g.translate(-x, -y);
        collider.draw();
        for (int i = 0; i < items.length; i++) {
            if (items[i].state >= 0) {
                int[] box = Projectile.getHitBox(items[i]);
                g.setColor(itemColors[items[i].type]);
                g.fillRect(box[0] + 4, box[1] + 4, box[2] - 8, box[3] - 8);
            }
        }
        // fighters and bullets in depth order
        int count = 0;
        drawList[count++] = hero;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                drawList[count++] = enemies[i];
            }
        }
        for (int i = 0; i < bullets.length; i++) {
            if (bullets[i].nextState == 0) {
                drawList[count++] = bullets[i];
            }
        }
        for (int i = 1; i < count; i++) {
            for (int j = i; j > 0 && drawList[j - 1].posY > drawList[j].posY; j--) {
                Sprite swap = drawList[j];
                drawList[j] = drawList[j - 1];
                drawList[j - 1] = swap;
            }
        }
        for (int i = 0; i < count; i++) {
            drawList[i].update();
        }
        g.translate(x, y);
        g.setColor(0);
        g.fillRect(21, 0, 55, foe == null ? 12 : 18);
        game.drawBar(0, 2, hero.getLifePercent(), 0);
        game.drawBar(0, 7, hero.rage / 10, 1);
        if (foe != null) {
            game.drawBar(0, 12, foe.getLifePercent(), 2);
        }
        if (phase == 1) {
            drawUpgrade();
        }
    }

    private void drawUpgrade() {
        game.clearScreen();
        for (int i = 0; i < upgradeNames.length; i++) {
            game.drawButton(25, 6 + i * 27);
            game.drawText(upgradeNames[i] + " " + getUpgrade(i) + "/" + getUpgradeCap(), 64, 12 + i * 27, 17,
                    upgradeRow == i ? 0xFFCC33 : 0x993300);
        }
        game.drawText("经验 " + hero.exp + "/" + getUpgradeCost(getUpgrade(upgradeRow)), 4, 88, 20, 0xFFFFFF);
        game.drawSoftKey(-1);
    }
}
