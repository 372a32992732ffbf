import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Drawing, resources and records for the game.
 * <p>
 * Anchors: 0, 20 and 128 put the top left corner at (x, y); 1 centres on the screen across
 * (x is added), 2 centres on the screen downwards (y is added), 133 centres on x.
 * <p>
 * The font images are art: text is drawn with the MIDP font that stands for each of them, the
 * tileset's bold, the others plain and small, so that measuring and drawing agree, and in the
 * colour of the image's glyphs.
 */
public final class Draw {
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    private static Canvas canvas;
    private static Graphics target;
    private static boolean tilesEnabled;
    private static int fontCount;
    private static final Font[] TILE_FONTS = {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)};
    /**
     * the colour of each font image's glyphs, in which its text is drawn
     */
    private static final int[] TILE_COLORS = new int[TILE_FONTS.length];
    /**
     * the font of the font image selected last, which the text boxes use too
     */
    static Font tileFont = Font.getDefaultFont();

    public static void init(Canvas c) {
        canvas = c;
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] loadBytes(String name) {
        InputStream in = Draw.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        try {
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
        } catch (Exception e) {
            return null;
        }
        return out.toByteArray();
    }

    /**
     * The one record of the record store of that name, or null when there is none.
     */
    public static byte[] readRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    public static void writeRecord(String name, byte[] data) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static Font createFont(int face, int style, int size) {
        return Font.getFont(face, style, size);
    }

    public static int charWidth(Font font, char c) {
        return font.charWidth(c);
    }

    public static int stringWidth(Font font, String s) {
        return font.stringWidth(s);
    }

    public static int fontHeight(Font font) {
        return font.getHeight();
    }

    public static Font currentFont(Graphics g) {
        return g.getFont();
    }

    public static void setFont(Graphics g, Font font) {
        target = g;
        g.setFont(font);
    }

    /**
     * The tileset is font 0.
     */
    public static void loadTileset(String name) {
        loadFont(name);
    }

    public static void setTilesEnabled(boolean enabled) {
        tilesEnabled = enabled;
    }

    /**
     * Loads a font image and answers its id, or -1 when it can't be read.
     */
    public static int loadFont(String name) {
        Image image = loadImage(name);
        if (image == null) {
            return -1;
        }
        TILE_COLORS[Math.min(fontCount, 1)] = glyphColor(image);
        return fontCount++;
    }

    /**
     * The colour of the image's first pixel that isn't transparent.
     */
    private static int glyphColor(Image image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] >>> 24 != 0) {
                return pixels[i] & 0xffffff;
            }
        }
        return 0;
    }

    /**
     * Selects a font image's font and colour for the text drawn next on the canvas.
     */
    public static void setFont(int id) {
        if (tilesEnabled && id >= 0 && id < fontCount) {
            tileFont = TILE_FONTS[Math.min(id, 1)];
            if (target != null) {
                target.setFont(tileFont);
                target.setColor(TILE_COLORS[Math.min(id, 1)]);
            }
        }
    }

    public static void setColor(Graphics g, int rgb) {
        g.setColor(rgb);
    }

    public static void setColorRgb(Graphics g, int red, int green, int blue) {
        g.setColor(red, green, blue);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static void drawRect(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    private static int left(int x, int w, int anchor) {
        if ((anchor & 5) == 5) {
            return x - w / 2;
        }
        return (anchor & 1) != 0 ? x + (canvas.getWidth() - w) / 2 : x;
    }

    private static int top(int y, int h, int anchor) {
        return (anchor & 2) != 0 ? y + (canvas.getHeight() - h) / 2 : y;
    }

    public static void drawString(Graphics g, String s, int x, int y, int anchor) {
        Font font = g.getFont();
        g.drawString(s, left(x, font.stringWidth(s), anchor), top(y, font.getHeight(), anchor), TOP_LEFT);
    }

    public static void drawSubstring(Graphics g, String s, int offset, int length, int x, int y, int anchor) {
        Font font = g.getFont();
        g.drawSubstring(s, offset, length, left(x, font.substringWidth(s, offset, length), anchor),
                top(y, font.getHeight(), anchor), TOP_LEFT);
    }

    public static void drawChar(Graphics g, char c, int x, int y, int anchor) {
        Font font = g.getFont();
        g.drawChar(c, left(x, font.charWidth(c), anchor), top(y, font.getHeight(), anchor), TOP_LEFT);
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, left(x, image.getWidth(), anchor), top(y, image.getHeight(), anchor), TOP_LEFT);
    }

    /**
     * The phone has soft keys, with the soft labels drawn above them.
     */
    public static boolean hasSoftKeys() {
        return true;
    }

    /**
     * Fits a text box to the screen, above the soft key labels, and lays it out.
     */
    public static void layoutMenu(Menu menu, int w, int h) {
        menu.setBounds(8, 8, w - 8, h - 24, 0);
        menu.layout();
    }
}
