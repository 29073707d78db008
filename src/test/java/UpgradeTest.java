/*
 * Checks the upgrade panel opened with key '7' (experience cost, level cap, enemies frozen while
 * it is open), the store opened with key '1' with its purchases refused by SmsSender, and weapon
 * upgrades from item 8 or a bought item 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class UpgradeTest {

    @Test
    public void keySevenSpendsExperienceOnLevelsUpToTheCap() throws Exception {
        GameHarness h = new GameHarness();
        BattleScreen b = h.toBattle();
        // Phase 1 freezes the battle, so the first enemy's x does not change over 20 ticks.
        h.press('7');
        assertEquals(1, b.phase);
        int enemyX = h.enemies()[0].posX;
        h.tick(20);
        assertEquals(enemyX, h.enemies()[0].posX);
        // Without experience, FIRE buys nothing.
        h.press(GameHarness.FIRE);
        assertEquals(0, BattleScreen.upgradeAttack);
        // One attack level costs 100 here: 1000 goes to 900, and damage rises.
        b.hero.exp = 1000;
        int damage = b.hero.getDamage();
        h.press(GameHarness.FIRE);
        assertEquals(1, BattleScreen.upgradeAttack);
        assertEquals(900, b.hero.exp);
        assertTrue(b.hero.getDamage() > damage);
        // DOWN moves to defense, which sets defense 1 and raises max life.
        h.press(GameHarness.DOWN);
        int life = b.hero.getMaxLife();
        h.press(GameHarness.FIRE);
        assertEquals(1, BattleScreen.upgradeDefense);
        assertEquals(1, b.hero.defense);
        assertTrue(b.hero.getMaxLife() > life);
        h.press(GameHarness.UP);
        // At level 6, 5000 exp buys nothing more; once purchaseCounts[7] is 1, the same FIRE
        // reaches level 7.
        BattleScreen.upgradeAttack = 6;
        b.hero.exp = 5000;
        h.press(GameHarness.FIRE);
        assertEquals(6, BattleScreen.upgradeAttack);
        GameScreen.purchaseCounts[7] = 1;
        h.press(GameHarness.FIRE);
        assertEquals(7, BattleScreen.upgradeAttack);
        h.press(GameHarness.SOFT_RIGHT);
        assertEquals(0, b.phase);
        assertEquals(GameScreen.ID_BATTLE, h.game.screen);
    }

    @Test
    public void theStoreSellsThroughTheUnpaidStandInAndReturnsToTheBattle() throws Exception {
        GameHarness h = new GameHarness();
        h.toBattle();
        h.press('1');
        assertEquals(GameScreen.ID_STORE, h.game.screen);
        String first = (String) GameHarness.field(h.game, "infoText");
        h.press(GameHarness.DOWN);
        assertTrue(!first.equals(GameHarness.field(h.game, "infoText")));
        // The chosen item goes to the payment screen; SOFT_LEFT sends, and the refused send leaves
        // smsSuccessCount and packCount at 0.
        h.press(GameHarness.FIRE);
        assertEquals(GameScreen.ID_SMS_INFO, h.game.screen);
        h.press(GameHarness.SOFT_LEFT);
        assertEquals(GameScreen.ID_SMS_SEND, h.game.screen);
        assertEquals(0, GameHarness.field(h.game, "smsSuccessCount"));
        assertEquals(0, GameScreen.packCount);
        // Two SOFT_RIGHTs go back to the store, not to the battle.
        h.press(GameHarness.SOFT_RIGHT);
        h.press(GameHarness.SOFT_RIGHT);
        assertEquals(GameScreen.ID_STORE, h.game.screen);
        h.press(GameHarness.UP);
        // With purchaseCounts[0] at 2, FIRE on the top item shows a text instead of the payment
        // screen.
        GameScreen.purchaseCounts[0] = 2;
        h.press(GameHarness.FIRE);
        assertTrue(GameScreen.textVisible);
        h.press(GameHarness.SOFT_RIGHT);
        h.press(GameHarness.SOFT_RIGHT);
        assertEquals(GameScreen.ID_BATTLE, h.game.screen);
    }

    @Test
    public void twentyBooksOrItemSixGiveTheTopWeapon() throws Exception {
        GameHarness h = new GameHarness();
        BattleScreen b = h.toBattle();
        int damage = b.hero.getDamage();
        // Nineteen uses of item 8 leave weaponLevel at 0; the twentieth sets it to 4 and adds 16
        // damage.
        for (int i = 0; i < 19; i++) {
            b.applyItem(b.hero, 8);
        }
        assertEquals(0, BattleScreen.weaponLevel);
        b.applyItem(b.hero, 8);
        assertEquals(4, BattleScreen.weaponLevel);
        assertEquals(damage + 16, b.hero.getDamage());
        BattleScreen.weaponLevel = 0;
        h.press('1');
        // Four DOWNs in the store select the item whose selectedItem is 6; a successful result
        // sets weaponLevel to 4 as well.
        for (int i = 0; i < 4; i++) {
            h.press(GameHarness.DOWN);
        }
        h.press(GameHarness.FIRE);
        assertEquals(6, ((Byte) GameHarness.field(h.game, "selectedItem")).byteValue());
        h.press(GameHarness.SOFT_LEFT);
        // only a test makes the stand-in's purchase succeed
        h.game.onSmsResult(true);
        assertEquals(4, BattleScreen.weaponLevel);
    }
}
