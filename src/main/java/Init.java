import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the game canvas once and ends when the canvas asks for it.
 */
public final class Init extends MIDlet {
    private MainCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas(this, Display.getDisplay(this));
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
