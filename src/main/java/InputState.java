/**
 * The keys as the game reads them: 1 up, 2 down, 4 left, 8 right, 32 up-left, 64 up-right,
 * 0x4000 fire. Game sets the bits from the phone's keys; pressed holds this tick's presses.
 */
public final class InputState {
    public static int heldBits;
    public static int pressedBits;
    // which of the jump keys (1, 32 or 64) was pressed last
    public static int dirBits = 1;

    public static boolean held(int mask) {
        return (heldBits & mask) != 0;
    }

    public static boolean pressed(int mask) {
        return (pressedBits & mask) != 0;
    }

    public static void keyDown(int bits) {
        heldBits |= bits;
        pressedBits |= bits;
        // 0x61 is 1, 32 and 64; a press of other keys leaves dirBits as it was.
        if ((bits & 0x61) != 0) {
            dirBits = bits & 0x61;
        }
    }

    public static void keyUp(int bits) {
        // pressedBits is left alone, so a tap shorter than a tick still counts once.
        heldBits &= ~bits;
    }

    public static void clear() {
        heldBits = 0;
        pressedBits = 0;
    }
}
