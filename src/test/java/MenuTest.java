/*
 * Walks the main menu through GameHarness presses and checks the menu's private state by
 * reflection: the splash and sound prompt, cursor wrap-around, new game over a save, continue
 * without a save, the side pages and exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class MenuTest {

    private static int menuState(GameHarness h) {
        return ((Integer) GameHarness.field(h.game.menu, "screenState")).intValue();
    }

    private static String dialogText(GameHarness h) {
        return ((String[][]) GameHarness.field(h.game, "dialogPages"))[0][0];
    }

    /** From the main menu's first item, opens item index. */
    private static void openItem(GameHarness h, int index) {
        for (int i = 0; i < index; i++) {
            h.press(GameHarness.RIGHT);
        }
        h.press(GameHarness.FIRE);
    }

    @Test
    public void splashHandsOnToTheSoundPromptThenTheMainMenu() throws Exception {
        GameHarness h = new GameHarness();
        h.tick(25);
        assertEquals(GameScreen.ID_MENU, h.game.screen);
        // SOFT_LEFT at the sound prompt sets volume 2, and the main menu then runs on the ID_SHOP
        // screen in state 0.
        h.press(GameHarness.SOFT_LEFT);
        assertEquals(2, h.game.music.volume);
        assertEquals(GameScreen.ID_SHOP, h.game.screen);
        assertEquals(0, menuState(h));
        // Seven items, and the cursor wraps: seven RIGHTs bring it back to 0, and LEFT from 0 goes
        // to 6.
        for (int i = 0; i < 7; i++) {
            assertEquals(i, ((Integer) GameHarness.field(h.game.menu, "menuIndex")).intValue());
            h.press(GameHarness.RIGHT);
        }
        assertEquals(0, ((Integer) GameHarness.field(h.game.menu, "menuIndex")).intValue());
        h.press(GameHarness.LEFT);
        assertEquals(6, ((Integer) GameHarness.field(h.game.menu, "menuIndex")).intValue());
    }

    @Test
    public void newGameOverASaveWarnsFirstThenLeadsToTheStageSelect() throws Exception {
        // The cleared start comes first because openRecordStore with false throws when the store
        // is missing, and setRecord needs record 1 to exist already.
        new GameHarness();
        RecordStore store = RecordStore.openRecordStore("yun", false);
        store.setRecord(1, new byte[28], 0, 28);
        store.closeRecordStore();
        // Keeps the store, so the 28 zero bytes count as a save.
        GameHarness h = new GameHarness(false);
        h.toMainMenu();
        // With a save the cursor starts one item right (as the continue path in ProgressTest
        // shows), so LEFT reaches new game.
        h.press(GameHarness.LEFT);
        h.press(GameHarness.FIRE);
        assertTrue(GameScreen.textVisible);
        assertEquals(0, menuState(h));
        h.press(GameHarness.FIRE);
        assertFalse(GameScreen.textVisible);
        assertEquals(10, menuState(h));
        // Accepting the warning cuts record 1 to a single byte.
        assertEquals(1, h.game.recordSize(1));
        h.press(GameHarness.FIRE);
        assertEquals(8, menuState(h));
    }

    @Test
    public void continueWithoutASaveSaysThereIsNoRecord() throws Exception {
        GameHarness h = new GameHarness();
        h.toMainMenu();
        h.press(GameHarness.RIGHT);
        h.press(GameHarness.FIRE);
        assertTrue(dialogText(h).startsWith("没有游戏记录"));
        assertEquals(0, menuState(h));
    }

    @Test
    public void helpAboutRankingAndGameVillageReturnToTheMenu() throws Exception {
        GameHarness h = new GameHarness();
        h.toMainMenu();
        openItem(h, 3);
        assertEquals(4, menuState(h));
        // Three help entries; DOWN, FIRE and RIGHT move to page 1, and two SOFT_RIGHTs go back out
        // to state 0.
        assertEquals(3, ((Integer) GameHarness.field(h.game.menu, "helpCount")).intValue());
        h.press(GameHarness.DOWN);
        h.press(GameHarness.FIRE);
        h.press(GameHarness.RIGHT);
        assertEquals(1, ((Integer) GameHarness.field(h.game.menu, "pageIndex")).intValue());
        h.press(GameHarness.SOFT_RIGHT);
        h.press(GameHarness.SOFT_RIGHT);
        assertEquals(0, menuState(h));
        openItem(h, 4);
        assertEquals(5, menuState(h));
        h.press(GameHarness.FIRE);
        openItem(h, 5);
        assertEquals(6, menuState(h));
        assertEquals(10, ((int[]) GameHarness.field(h.game.menu, "rankScores")).length);
        h.press(GameHarness.FIRE);
        openItem(h, 2);
        assertEquals(11, menuState(h));
        // SOFT_LEFT, not FIRE, leaves this page.
        h.press(GameHarness.SOFT_LEFT);
        assertEquals(0, menuState(h));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameHarness h = new GameHarness();
        h.toMainMenu();
        // Set to true first, so that its drop to false shows that exit ran.
        h.game.running = true;
        // From item 0, LEFT wraps to the last item; the extra tick lets the exit take effect.
        h.press(GameHarness.LEFT);
        h.press(GameHarness.FIRE);
        h.tick(1);
        assertFalse(h.game.running);
    }
}
