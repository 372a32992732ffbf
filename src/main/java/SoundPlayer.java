/*
 * Vibrates through the Display handed to the constructor and held statically. vibrate does nothing
 * until setEnabled(true) has been called and a display has been given.
 */
import javax.microedition.lcdui.Display;

/**
 * The phone's vibration.
 */
public final class SoundPlayer {
    private static Display display;
    private static boolean enabled;

    public SoundPlayer(Display display) {
        SoundPlayer.display = display;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void vibrate(int ms) {
        if (enabled && display != null) {
            display.vibrate(ms);
        }
    }
}
