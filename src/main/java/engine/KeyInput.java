package engine;

/**
 * Key state shared by the screens. keyDown and keyUp come from the event thread, update and clear
 * from the game loop once per tick. Bits: keys 0..9 are bits 0..9, then UP 0x1000, DOWN 0x2000,
 * LEFT 0x4000, RIGHT 0x8000, left soft key 0x10000, right soft key 0x20000, FIRE 0x40000.
 */
public final class KeyInput {
    /** Keys that went down since the last update; a tap shorter than a tick still shows here. */
    public static int pressed;
    /** Keys down right now. */
    public static int held;
    /** Set by every key event, cleared by update. */
    public static boolean changed;
    private static int down;
    private static int tapped;

    private static int bit(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            return 1 << (keyCode - '0');
        }
        switch (keyCode) {
            case -1:
                return 0x1000;
            case -2:
                return 0x2000;
            case -3:
                return 0x4000;
            case -4:
                return 0x8000;
            case -6:
                return 0x10000;
            case -7:
                return 0x20000;
            case -5:
                return 0x40000;
        }
        return 0;
    }

    public static synchronized void keyDown(int keyCode) {
        down |= bit(keyCode);
        tapped |= bit(keyCode);
        changed = true;
    }

    public static synchronized void keyUp(int keyCode) {
        down &= ~bit(keyCode);
        changed = true;
    }

    public static synchronized void update() {
        pressed = tapped;
        held = down;
        tapped = 0;
        changed = false;
    }

    /** Drops the presses but keeps the keys that are still held. */
    public static synchronized void clear() {
        pressed = 0;
        tapped = 0;
        held = down;
    }

    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean isHeld(int mask) {
        return (held & mask) != 0;
    }
}
