/*
 * Plays whole stages with GameHarness's steering player and a Random seeded with 5, so the enemies
 * act the same way on each run. SmsSender answers every send at once with onSmsResult(false), so a
 * purchase only succeeds where a test calls onSmsResult(true) itself. The tests cover moving from
 * map to map, the check that refuses to go past the first stage without payment, saving and
 * continuing, revive after death and the final ending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class ProgressTest {

    private static GameHarness newBattle() throws Exception {
        GameHarness h = new GameHarness();
        h.game.random = new Random(5);
        h.toBattle();
        return h;
    }

    /** Plays every map of the stage up to its end. */
    private static void playStage(GameHarness h) {
        for (int map = 0; map < 10 && h.game.screen == GameScreen.ID_BATTLE; map++) {
            h.playMap();
        }
    }

    @Test
    public void aClearedMapShowsItsExitsWhichLeadToTheNextMap() throws Exception {
        GameHarness h = newBattle();
        BattleScreen b = h.game.battle;
        // A copy, so that after the map change assertNotSame shows new enemy objects rather than
        // the same objects moved.
        Player[] first = h.enemies().clone();
        // Plays until the cleared map shows its sprites, or gives up after 3000 ticks.
        for (int i = 0; i < 3000 && !b.showSprites; i++) {
            h.playTick();
        }
        assertTrue(b.showSprites);
        assertEquals(0, BattleScreen.subStage);
        h.playMap();
        assertEquals(1, BattleScreen.subStage);
        assertFalse(b.showSprites);
        // Each new map puts the hero at x 24.
        assertEquals(24, b.hero.posX);
        assertNotSame(first[0], h.enemies()[0]);
    }

    @Test
    public void theTrialCheckRefusesAnUnpaidGameAfterTheFirstStage() throws Exception {
        GameHarness h = newBattle();
        playStage(h);
        assertEquals(GameScreen.ID_SMS_INFO, h.game.screen);
        assertEquals(0, ((Byte) GameHarness.field(h.game, "selectedItem")).byteValue());
        // Sending counts two messages, and both come back false, so smsSuccessCount stays 0.
        h.press(GameHarness.SOFT_LEFT);
        assertEquals(GameScreen.ID_SMS_SEND, h.game.screen);
        assertEquals(2, GameHarness.field(h.game, "smsSentCount"));
        assertEquals(0, GameHarness.field(h.game, "smsSuccessCount"));
        // Two SOFT_RIGHTs leave to the main menu: the battle is dropped, stageState and the save
        // are reset, and the score goes into the ranking.
        h.press(GameHarness.SOFT_RIGHT);
        h.press(GameHarness.SOFT_RIGHT);
        assertEquals(GameScreen.ID_SHOP, h.game.screen);
        assertNull(h.game.battle);
        assertEquals(0, BattleScreen.stageState);
        assertEquals(1, h.game.recordSize(1));
        assertTrue(h.game.getScores(0)[0] > 0);
    }

    @Test
    public void aPurchaseAtTheTrialCheckSavesAndCarriesOnToTheNextStageWhichContinueRestores() throws Exception {
        GameHarness h = newBattle();
        playStage(h);
        h.press(GameHarness.SOFT_LEFT);
        // only a test makes the stand-in's purchase succeed
        h.game.onSmsResult(true);
        // Two successes, one for each of the two messages sent.
        h.game.onSmsResult(true);
        h.press(GameHarness.SOFT_RIGHT);
        // Read before continuing, so it can be compared with the hero's exp after the save and the
        // reload.
        int exp = h.game.battle.hero.exp;
        h.press(GameHarness.SOFT_LEFT);
        assertEquals(GameScreen.ID_BATTLE, h.game.screen);
        assertEquals(1, BattleScreen.stage);
        assertEquals(1, BattleScreen.stageState);
        assertTrue(BattleScreen.inStory);
        assertEquals(exp, h.game.battle.hero.exp);
        // Index 2 of the saved data holds the hero's exp.
        assertEquals(exp, h.game.loadSaveData(1)[2]);

        // Keeps the store; with a save the cursor starts on continue, so FIRE twice resumes at
        // stage 1.
        GameHarness again = new GameHarness(false);
        again.toMainMenu();
        again.press(GameHarness.FIRE);
        again.press(GameHarness.FIRE);
        assertEquals(GameScreen.ID_BATTLE, again.game.screen);
        assertEquals(1, BattleScreen.stage);
        assertEquals(exp, again.game.battle.hero.exp);
        // This key sequence goes from the resumed battle to the purchase whose selectedItem is 8.
        again.press(GameHarness.SOFT_RIGHT);
        again.press(GameHarness.SOFT_LEFT);
        again.press(GameHarness.DOWN);
        again.press(GameHarness.DOWN);
        again.press(GameHarness.FIRE);
        again.press(GameHarness.FIRE);
        again.press(GameHarness.RIGHT);
        again.press(GameHarness.RIGHT);
        again.press(GameHarness.FIRE);
        assertEquals(GameScreen.ID_SMS_INFO, again.game.screen);
        assertEquals(8, ((Byte) GameHarness.field(again.game, "selectedItem")).byteValue());
    }

    @Test
    public void theHerosDeathOffersARevive() throws Exception {
        GameHarness h = newBattle();
        BattleScreen b = h.game.battle;
        // A private static field, so it is set through setField with a null owner.
        GameHarness.setField(GameScreen.class, null, "reviveCount", Integer.valueOf(1));
        // With life 1, the ticks run until the hero dies and the screen leaves the battle.
        b.hero.life = 1;
        for (int i = 0; i < 3000 && h.game.screen == GameScreen.ID_BATTLE; i++) {
            h.tick(1);
        }
        assertEquals(5, ((Byte) GameHarness.field(h.game, "selectedItem")).byteValue());
        h.press(GameHarness.SOFT_LEFT);
        assertEquals(GameScreen.ID_BATTLE, h.game.screen);
        // Reviving restores full life and shows the hero again.
        assertEquals(b.hero.getMaxLife(), b.hero.life);
        assertFalse(b.hero.hidden);
        b.hero.life = 1;
        for (int i = 0; i < 3000 && h.game.screen == GameScreen.ID_BATTLE; i++) {
            h.tick(1);
        }
        assertEquals(GameScreen.ID_SMS_INFO, h.game.screen);
        // Turning the offer down returns to the main menu and drops the battle.
        h.press(GameHarness.SOFT_RIGHT);
        assertEquals(GameScreen.ID_SHOP, h.game.screen);
        assertNull(h.game.battle);
    }

    @Test
    public void theLastStageEndsWithTheEnding() throws Exception {
        GameHarness h = new GameHarness();
        h.game.random = new Random(5);
        GameScreen.purchaseCounts[0] = 2;
        h.toMainMenu();
        h.press(GameHarness.FIRE);
        h.press(GameHarness.FIRE);
        // Set once FIRE, FIRE has reached the stage select, so five RIGHTs can reach stage 5.
        BattleScreen.stageState = 5;
        for (int i = 0; i < 5; i++) {
            h.press(GameHarness.RIGHT);
        }
        h.press(GameHarness.FIRE);
        h.press(GameHarness.SOFT_RIGHT);
        assertEquals(5, BattleScreen.stage);
        // Calls the private loadMap with subStage 6 to start on that map without playing the
        // earlier ones; the large life keeps the hero alive.
        BattleScreen.subStage = 6;
        java.lang.reflect.Method loadMap = BattleScreen.class.getDeclaredMethod("loadMap");
        loadMap.setAccessible(true);
        loadMap.invoke(h.game.battle);
        h.game.battle.hero.setLife(30000);
        playStage(h);
        assertTrue(h.game.battle.ending);
        assertTrue(GameScreen.textVisible);
        // Up to 10 FIRE presses page through the ending text; the tick after them returns to
        // ID_SHOP.
        for (int i = 0; i < 10 && GameScreen.textVisible; i++) {
            h.press(GameHarness.FIRE);
        }
        h.tick(1);
        assertEquals(GameScreen.ID_SHOP, h.game.screen);
    }
}
