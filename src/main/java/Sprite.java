import javax.microedition.lcdui.Image;

/**
 * A sheet of frames of one size: MIDP's sprite, which can let go of its sheet.
 */
public final class Sprite extends javax.microedition.lcdui.game.Sprite {
    public Sprite(Image sheet, int frameWidth, int frameHeight) {
        super(sheet, frameWidth, frameHeight);
    }

    /**
     * Frees the sheet; the sprite is not drawn again.
     */
    public void release() {
        setImage(Image.createImage(1, 1), 1, 1);
    }
}
