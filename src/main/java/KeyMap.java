import javax.microedition.lcdui.Canvas;

/**
 * Key codes of the phone and the game actions they stand for.
 */
public final class KeyMap {
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;
    private static Canvas canvas;
    /**
     * the key held down at the moment, 0 for none
     */
    public static int heldKey;
    /**
     * one bit a game action held down
     */
    public static int keyState;

    public static void init(Canvas c) {
        canvas = c;
    }

    public static void onKeyPressed(int key) {
        heldKey = key;
        keyState |= 1 << action(key);
    }

    public static void onKeyReleased(int key) {
        if (heldKey == key) {
            heldKey = 0;
        }
        keyState &= ~(1 << action(key));
    }

    private static int action(int key) {
        try {
            return canvas.getGameAction(key);
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isUp(int key) {
        return key == Canvas.KEY_NUM2 || action(key) == Canvas.UP;
    }

    public static boolean isDown(int key) {
        return key == Canvas.KEY_NUM8 || action(key) == Canvas.DOWN;
    }

    public static boolean isLeft(int key) {
        return key == Canvas.KEY_NUM4 || action(key) == Canvas.LEFT;
    }

    public static boolean isRight(int key) {
        return key == Canvas.KEY_NUM6 || action(key) == Canvas.RIGHT;
    }

    public static boolean isFire(int key) {
        return key == Canvas.KEY_NUM5 || action(key) == Canvas.FIRE;
    }

    public static boolean isOk(int key) {
        return isFire(key);
    }

    /**
     * the left soft key, under the ok label
     */
    public static boolean isBack(int key) {
        return key == LEFT_SOFT;
    }

    /**
     * the right soft key, under the menu label
     */
    public static boolean isSelect(int key) {
        return key == RIGHT_SOFT;
    }

    public static int leftSoftCode() {
        return LEFT_SOFT;
    }

    public static int rightSoftCode() {
        return RIGHT_SOFT;
    }
}
