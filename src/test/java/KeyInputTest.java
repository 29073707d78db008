/*
 * Checks the engine's key state between updates: a key tapped down and up before update is
 * reported as pressed but not held, clear drops pressed state while a key that is still down stays
 * held, and a release followed by update ends the hold.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import engine.KeyInput;

public class KeyInputTest {

    @Test
    public void aTapBetweenTwoTicksCountsOnceAndAHeldKeyOutlastsClear() {
        KeyInput.keyDown('5');
        KeyInput.keyUp('5');
        KeyInput.keyDown(-1);
        KeyInput.update();
        assertTrue(KeyInput.isPressed(262176));
        assertFalse(KeyInput.isHeld(262176));
        assertTrue(KeyInput.isHeld(4100));
        KeyInput.clear();
        assertFalse(KeyInput.isPressed(262176 | 4100));
        assertTrue(KeyInput.isHeld(4100));
        KeyInput.keyUp(-1);
        KeyInput.update();
        assertFalse(KeyInput.isHeld(4100));
    }
}
