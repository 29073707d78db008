/*
 * Drives BattleScreen through a GameHarness that feeds key presses and ticks and reads private
 * state by field name or reflection. The game gets a seeded or stubbed Random so enemy moves and
 * item drops repeat from run to run. Most fight tests start from oneEnemyInFront, so only one
 * enemy can be hit and the expected numbers come straight from the lives, damages, kills and
 * rageTable entries of BattleScreen. The last test walks every map of every stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class BattleTest {

    /** The first stage with one enemy of kind 2 standing 20 px in front of the hero. */
    private static GameHarness oneEnemyInFront() throws Exception {
        GameHarness h = new GameHarness();
        // A fixed seed makes the drop roll in onPlayerDead and the enemy AI repeat in every run.
        h.game.random = new Random(7);
        BattleScreen b = h.toBattle();
        Player[] enemies = h.enemies();
        for (int i = 1; i < enemies.length; i++) {
            enemies[i] = null;
        }
        // Same posY as the hero, because attack skips targets more than 8 px away in depth. The 20
        // px gap keeps the enemy within the hero's reach box.
        enemies[0].setPosition(b.hero.posX + 20, 0, b.hero.posY);
        return h;
    }

    @Test
    public void theHeroWalksTheMapWithTheCameraAndIsStoppedByBlockedCells() throws Exception {
        GameHarness h = new GameHarness();
        BattleScreen b = h.toBattle();
        assertEquals(GameScreen.ID_BATTLE, h.game.screen);
        assertEquals(24, b.hero.posX);
        // With no enemies alive, nothing blocks the walk and nothing attacks the hero.
        h.enemies()[0] = h.enemies()[1] = null;
        h.game.keyPressed(GameHarness.RIGHT);
        h.tick(4);
        assertEquals(1, b.hero.seqIndex);
        h.tick(30);
        h.game.keyReleased(GameHarness.RIGHT);
        // the crate of the first map stands at row 5, column 4
        assertTrue(b.hero.posX > 40 && b.hero.posX < 64);
        h.hold(GameHarness.UP, 8);
        assertTrue(b.hero.posY < 64);
        h.hold(GameHarness.RIGHT, 40);
        assertTrue(b.hero.posX > 120);
        assertTrue(TileMap.cameraX > 0);
        // Reads a pixel on the row of the hero's life bar, which draw paints at y 2 after undoing
        // the camera translate.
        assertEquals(0xF85454, h.pixel(30, 2));
    }

    @Test
    public void pauseAndTheInGameMenuWorkInABattle() throws Exception {
        GameHarness h = new GameHarness();
        h.toBattle();
        h.press(GameHarness.SOFT_RIGHT);
        assertEquals(GameScreen.ID_PAUSE, h.game.screen);
        h.game.keyPressed(GameHarness.SOFT_RIGHT);
        assertEquals(GameScreen.ID_BATTLE, h.game.screen);
        h.press(GameHarness.SOFT_LEFT);
        assertEquals(GameScreen.ID_GAME_MENU, h.game.screen);
        h.press(GameHarness.FIRE);
        assertEquals(GameScreen.ID_BATTLE, h.game.screen);
        h.press(GameHarness.SOFT_LEFT);
        h.press(GameHarness.DOWN);
        h.press(GameHarness.FIRE);
        assertEquals(GameScreen.ID_SHOP, h.game.screen);
        h.press(GameHarness.SOFT_RIGHT);
        assertEquals(GameScreen.ID_GAME_MENU, h.game.screen);
        h.press(GameHarness.DOWN);
        h.press(GameHarness.FIRE);
        assertEquals(GameScreen.ID_SHOP, h.game.screen);
        // Leaving for the shop from the menu drops the battle instance, so a new battle starts
        // from loadStage.
        assertNull(h.game.battle);
    }

    @Test
    public void aStepLandsOnceAndEnoughHitsDefeatTheEnemy() throws Exception {
        GameHarness h = oneEnemyInFront();
        BattleScreen b = h.game.battle;
        Player enemy = h.enemies()[0];
        h.press(GameHarness.FIRE);
        h.tick(6);
        // Enemy kind 2 has 40 life in lives, and hero index 0 or 1 deals 12 from damages, so one
        // landed step leaves 28.
        assertEquals(40 - 12, enemy.life);
        assertSame(enemy, GameHarness.field(b, "foe"));
        // The rage of 40 is rageTable[0][hero % 2], gained for landing one hit.
        assertEquals(40, b.hero.rage);
        for (int i = 0; i < 300 && h.enemies()[0] != null; i++) {
            h.playTick();
        }
        assertNull(h.enemies()[0]);
        // Kind 2 gives kills 20, so the score adds 20 * 10 = 200 and the hero gains 20 experience.
        assertEquals(200, b.getScore());
        assertEquals(20, b.hero.exp);
    }

    @Test
    public void enemiesApproachAndHurtAHeroWhoStandsStill() throws Exception {
        GameHarness h = new GameHarness();
        h.game.random = new Random(3);
        BattleScreen b = h.toBattle();
        h.tick(600);
        assertTrue(b.hero.life < 300);
    }

    @Test
    public void aDefeatedEnemyDropsAnItemThatHopsAndIsPickedUp() throws Exception {
        GameHarness h = oneEnemyInFront();
        BattleScreen b = h.game.battle;
        // nextInt always returns 2, so the drop roll is abs(2) % 12 = 2, which falls in 1..8 and
        // spawns a drumstick in the first idle item slot.
        h.game.random = new Random() {
            public int nextInt() {
                return 2;
            }
        };
        h.enemies()[0].life = 1;
        b.hero.life = 100;
        for (int i = 0; i < 100 && h.enemies()[0] != null; i++) {
            h.hold(GameHarness.FIRE, 1);
        }
        Projectile item = ((Projectile[]) GameHarness.field(b, "items"))[0];
        assertEquals(2, item.type);
        assertEquals(1, item.velocityY);
        h.tick(1);
        assertEquals(12, item.velocityY);
        TaggedBytes cell = ((TaggedBytes[][]) GameHarness.field(b, "cells"))[TileMap.rowOf(item.pixelY)][TileMap.colOf(item.pixelX)];
        byte[] placed = cell.data[0];
        for (int i = 0; i < 100 && item.state >= 0; i++) {
            // Steers the hero to the item's depth first, within 2 px, and only then along x, since
            // the pickup needs the body box to overlap the item's hit box.
            int key = Math.abs(item.pixelY - b.hero.posY) > 2 ? (item.pixelY < b.hero.posY ? GameHarness.UP : GameHarness.DOWN)
                    : item.pixelX < b.hero.posX ? GameHarness.LEFT : GameHarness.RIGHT;
            h.hold(key, 1);
        }
        assertEquals(-1, item.state);
        // The drumstick heals healPercents[2] = 50 % of 300, so 250. The 10 px of slack allows for
        // a hit taken while walking.
        assertTrue(b.hero.life >= 100 + 300 * 50 / 100 - 10);
        // Picking the item up clears its entry from the cell, so the slot that held it is emptied.
        assertNull(cell.data[0]);
        assertEquals(1, placed[placed.length - 1]);
    }

    @Test
    public void heldFireChainsTheComboAndKeysThreeAndNineStartTheSpecials() throws Exception {
        GameHarness h = oneEnemyInFront();
        BattleScreen b = h.game.battle;
        h.enemies()[0].life = 1000;
        h.game.keyPressed(GameHarness.FIRE);
        int highest = 0;
        for (int i = 0; i < 20; i++) {
            h.tick(1);
            highest = Math.max(highest, b.hero.subState);
        }
        // Holding FIRE for 20 ticks climbs the combo to step 2 and no further.
        assertEquals(2, highest);
        h.game.keyPressed('3');
        for (int i = 0; i < 20 && b.hero.phase != 1; i++) {
            h.tick(1);
        }
        h.game.keyReleased(GameHarness.FIRE);
        h.game.keyReleased('3');
        assertEquals(1, b.hero.phase);
        h.enemies()[0] = null;
        h.tick(20);
        // The key 9 special needs rage; the next asserts show it uses up all 1000.
        b.hero.rage = 1000;
        h.press('9');
        assertEquals(2, b.hero.phase);
        assertEquals(0, b.hero.rage);
        h.tick(3);
        Bullet bullet = ((Bullet[]) GameHarness.field(b, "bullets"))[0];
        assertEquals(0, bullet.nextState);
        assertSame(b.hero, bullet.owner);
    }

    @Test
    public void anEnemysBulletHurtsTheHeroAndIsRecycled() throws Exception {
        GameHarness h = oneEnemyInFront();
        BattleScreen b = h.game.battle;
        Player enemy = h.enemies()[0];
        enemy.posX = b.hero.posX + 40;
        // An enemy owns this bullet, so attack treats its hits as the enemy's and only the hero
        // can be struck.
        b.spawnPlayerBullet(enemy, (byte) 0, b.hero.posX + 12, 18, b.hero.posY, (byte) 10, (byte) 0);
        Bullet bullet = ((Bullet[]) GameHarness.field(b, "bullets"))[0];
        h.tick(3);
        assertEquals(300 - 8, b.hero.life);
        // After landing, the bullet returns to the pool (nextState -1), and spawnBullet can reuse
        // it.
        assertEquals(-1, bullet.nextState);
    }

    @Test
    public void aBulletFallsAndOneLeavingTheViewBelowIsRecycled() throws Exception {
        GameHarness h = new GameHarness();
        BattleScreen b = h.toBattle();
        h.enemies()[0] = h.enemies()[1] = null;
        b.spawnPlayerBullet(b.hero, (byte) 0, 40, 18, 60, (byte) 0, (byte) 0);
        Bullet bullet = ((Bullet[]) GameHarness.field(b, "bullets"))[0];
        // Zero horizontal speed and an upward jump speed isolate the fall from sideways motion.
        bullet.speedX = 0;
        bullet.jumpSpeed = -4;
        h.tick(1);
        assertEquals(14, bullet.yOffset);
        bullet.posY = TileMap.cameraY + TileMap.viewHeight;
        bullet.dirY = 1;
        bullet.speedY = 12;
        h.tick(1);
        assertEquals(-1, bullet.nextState);
    }

    @Test
    public void anAttackStepWithANegativeSpeedMovesTheHeroBack() throws Exception {
        GameHarness h = new GameHarness();
        BattleScreen b = h.toBattle();
        h.enemies()[0] = h.enemies()[1] = null;
        int start = b.hero.posX;
        // Writes to the hero's attack step 0, which the next FIRE press runs, giving that step a
        // speed of -3.
        b.hero.hitSequences[0][0][7] = -3;
        h.press(GameHarness.FIRE);
        h.tick(2);
        assertTrue(b.hero.posX < start);
    }

    @Test
    public void keyZeroEatsABunFromThePacks() throws Exception {
        GameHarness h = new GameHarness();
        BattleScreen b = h.toBattle();
        GameScreen.packCount = 1;
        b.hero.life = 100;
        h.press('0');
        // The pack gives item 1, a bun healing healPercents[1] = 20 % of 300 max life: 100 + 60 =
        // 160.
        assertEquals(160, b.hero.life);
        assertEquals(0, GameScreen.packCount);
        // With packCount at 0 the second press finds no bun, so life stays at 160.
        h.press('0');
        assertEquals(160, b.hero.life);
    }

    @Test
    public void everyMapOfEveryStageLoadsWithItsExitsAndEnemies() throws Exception {
        GameHarness h = new GameHarness();
        BattleScreen b = h.toBattle();
        // Each count equals waves[stage].length, the number of maps in that stage.
        int[] maps = {5, 7, 5, 8, 6, 7};
        for (int stage = 0; stage < maps.length; stage++) {
            b.loadStage(stage);
            for (int sub = 0; sub < maps[stage]; sub++) {
                BattleScreen.subStage = (byte) sub;
                // loadMap is private and loads the map numbered by the static subStage, so it is
                // set first and the method is called by reflection.
                java.lang.reflect.Method loadMap = BattleScreen.class.getDeclaredMethod("loadMap");
                loadMap.setAccessible(true);
                loadMap.invoke(b);
                // Every map but the last has one exit marker. The last has none, so clearing it
                // calls clearStage instead of opening exits.
                assertEquals(sub < maps[stage] - 1 ? 1 : 0, b.collider.markers.length);
                assertNotNull(h.enemies()[0]);
                h.paint();
            }
        }
    }
}
