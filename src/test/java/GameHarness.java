/*
 * Starts a fresh GameMIDlet, resets the game's static state and drives the game one tick at a
 * time: tick handles input, updates, then paints into a 128x128 offscreen image that pixel reads
 * back. The key helpers queue events on the GameScreen before a tick, the menu helpers chain fixed
 * key presses, and playTick and playMap steer the hero on their own. Private game fields are read
 * and written by reflection.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import engine.KeyInput;

/**
 * Runs the game inside MicroEmulator's headless host, one tick at a time as GameLoop does.
 */
class GameHarness {
    /**
     * Key codes given to keyPressed and keyReleased; digit keys are passed as their characters,
     * such as '7'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean booted;
    final GameMIDlet midlet;
    final GameScreen game;
    final Image frame = Image.createImage(128, 128);

    /** A new start of the MIDlet on empty record stores. */
    GameHarness() throws Exception {
        this(true);
    }

    /**
     * Static game state is kept between tests, because EmulatorRunner keeps a single loader for
     * every test class, so a cleared start has to reset it here.
     */
    GameHarness(boolean clearStore) throws Exception {
        if (clearStore) {
            // Deleting a store that does not exist throws, so the exception is ignored.
            try {
                RecordStore.deleteRecordStore("yun");
            } catch (Exception e) {
            }
            GameScreen.purchaseCounts = new int[9];
            GameScreen.packCount = 0;
            setField(GameScreen.class, null, "reviveCount", Integer.valueOf(0));
            setField(BattleScreen.class, null, "score", Integer.valueOf(0));
            BattleScreen.stage = 0;
            BattleScreen.stageState = 0;
            BattleScreen.upgradeAttack = BattleScreen.upgradeDefense = BattleScreen.upgradeSpeed = 0;
        }
        // Releases every code from SOFT_RIGHT (-7) up to '9', then updates, so no key left down by
        // an earlier test is still held.
        for (int key = -7; key <= '9'; key++) {
            KeyInput.keyUp(key);
        }
        KeyInput.update();
        BattleScreen.inStory = false;
        GameScreen.textVisible = false;
        GameScreen.dialogActive = true;
        midlet = new GameMIDlet();
        // The GameScreen is only reachable through the MIDlet's private field.
        Field field = GameMIDlet.class.getDeclaredField("screen");
        field.setAccessible(true);
        game = (GameScreen) field.get(midlet);
    }

    void tick(int count) {
        for (int i = 0; i < count; i++) {
            // While paused, input and update are skipped, but frameTick still counts up and the
            // frame is still painted.
            if (!game.paused) {
                GameScreen.handleInput(game);
                GameScreen.update(game);
            }
            GameScreen.frameTick++;
            paint();
        }
    }

    Graphics paint() {
        Graphics g = frame.getGraphics();
        game.paint(g);
        return g;
    }

    /** A press and release within one tick, then the tick. */
    void press(int key) {
        // Both events land before the tick, so the tick sees a single tap (KeyInputTest shows that
        // a tap between updates counts as pressed once).
        game.keyPressed(key);
        game.keyReleased(key);
        tick(1);
    }

    /**
     * The key stays down for ticks ticks, then one more tick runs after the release.
     */
    void hold(int key, int ticks) {
        game.keyPressed(key);
        tick(ticks);
        game.keyReleased(key);
        tick(1);
    }

    /** From the start to the main menu, sound off. */
    void toMainMenu() {
        tick(25);
        press(SOFT_RIGHT);
    }

    /** New game, mode screen, stage select, first stage; the story is skipped. */
    BattleScreen toBattle() {
        toMainMenu();
        press(FIRE);
        press(FIRE);
        press(FIRE);
        press(SOFT_RIGHT);
        return game.battle;
    }

    /** A field the test cannot reach otherwise. */
    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pass null as owner for a static field.
     */
    static void setField(Class<?> type, Object owner, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    Player[] enemies() {
        return (Player[]) field(game.battle, "enemies");
    }

    /** Plays until the screen is no longer the battle, or the map changes. */
    void playMap() {
        int subStage = BattleScreen.subStage;
        // Capped at 5000 ticks so that a stuck hero cannot hang the test.
        for (int i = 0; i < 5000 && game.screen == GameScreen.ID_BATTLE && subStage == BattleScreen.subStage; i++) {
            playTick();
        }
        // Releases the key that playTick left down, so the next map or screen starts with no key
        // held.
        game.keyReleased(heldKey);
        tick(1);
    }

    /** One tick of a player who walks to the nearest enemy and hits it, or to the exit. */
    void playTick() {
        BattleScreen battle = game.battle;
        Player hero = battle.hero;
        Player[] enemies = (Player[]) field(battle, "enemies");
        Player near = null;
        // The nearest enemy is chosen by horizontal distance only; empty slots are skipped.
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && (near == null || Math.abs(enemies[i].posX - hero.posX) < Math.abs(near.posX - hero.posX))) {
                near = enemies[i];
            }
        }
        int key;
        if (near == null) {
            // With no enemy left, the hero first moves into rows 56 to 66 and then walks right;
            // for example posY 70 gives UP.
            key = hero.posY > 66 ? UP : hero.posY < 56 ? DOWN : RIGHT;
        } else if (Math.abs(near.posY - hero.posY) > 3) {
            key = near.posY < hero.posY ? UP : DOWN;
        } else if (Math.abs(near.posX - hero.posX) > 26 || Math.abs(near.posX - hero.posX) < 8) {
            key = near.posX < hero.posX ? (Math.abs(near.posX - hero.posX) < 8 ? RIGHT : LEFT) : (Math.abs(near.posX - hero.posX) < 8 ? LEFT : RIGHT);
        } else {
            // For example, with the enemy at x 100 and the hero at x 80 and facing 1, the hero
            // attacks; facing -1 gives RIGHT, to turn first.
            key = hero.facing == (near.posX > hero.posX ? 1 : -1) ? FIRE : (near.posX > hero.posX ? RIGHT : LEFT);
        }
        // The key is only swapped when it changes, so a move stays held over many ticks.
        if (key != heldKey) {
            game.keyReleased(heldKey);
            game.keyPressed(key);
            heldKey = key;
        }
        tick(1);
    }

    /**
     * Starts as FIRE, so the first playTick releases a key that is not down.
     */
    private int heldKey = FIRE;

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte and returns 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }
}
