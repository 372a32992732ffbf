/*
 * Holds the text lines for a scrolling box. Lines are added, setBounds gives the box, layout
 * rewraps the lines to the box width using Draw.tileFont, and paint draws the rows from scrollPos
 * in that same font. Wrapping and the row count both come from that font, so it has to stay the
 * same between layout and paint. layout replaces the stored lines with the wrapped ones, so a
 * second layout works on lines that are already wrapped.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box of text lines: the help page, the rule hints and the player stats.
 */
public final class Menu {
    private Vector lines = new Vector();
    private int left;
    private int top;
    private int right;
    private int bottom;
    /**
     * the first line shown
     */
    public int scrollPos;

    public void clear() {
        lines.removeAllElements();
        scrollPos = 0;
    }

    public void addLine(String s) {
        lines.addElement(s);
    }

    /**
     * The box runs from (left, top) to (right, bottom); its width for wrapping is right - left and
     * its height for rows is bottom - top.
     */
    public void setBounds(int x1, int y1, int x2, int y2, int flags) {
        left = x1;
        top = y1;
        right = x2;
        bottom = y2;
    }

    /**
     * Breaks the lines at line breaks and wraps them at spaces to the width of the box.
     */
    public void layout() {
        Font font = Draw.tileFont;
        Vector wrapped = new Vector();
        for (int i = 0; i < lines.size(); i++) {
            String text = (String) lines.elementAt(i);
            int start = 0;
            // The <= lets a text that ends in a line break, or an empty text, still give a final
            // empty line. For example, "a\n" gives "a" and then "".
            while (start <= text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = "";
                int word = start;
                while (word < end) {
                    int next = text.indexOf(' ', word);
                    if (next < 0 || next > end) {
                        next = end;
                    }
                    String s = line.length() == 0 ? text.substring(word, next) : line + " " + text.substring(word, next);
                    // A word moves to a new line only when the current line already holds
                    // something, so a word wider than the box stays whole on a line of its own.
                    if (line.length() > 0 && font.stringWidth(s) > right - left) {
                        wrapped.addElement(line);
                        line = text.substring(word, next);
                    } else {
                        line = s;
                    }
                    word = next + 1;
                }
                wrapped.addElement(line);
                start = end + 1;
            }
        }
        lines = wrapped;
        scrollPos = 0;
    }

    private int rows() {
        // The row count is at least 1, so paging always moves by at least one line.
        return Math.max(1, (bottom - top) / Draw.tileFont.getHeight());
    }

    public void scroll(int n) {
        // scrollPos is clamped to 0 .. size - rows. For example, 10 lines in 4 rows stop at 6, and
        // fewer lines than rows keep it at 0.
        scrollPos = Math.max(0, Math.min(scrollPos + n, lines.size() - rows()));
    }

    public void previousPage() {
        scroll(-rows());
    }

    public void nextPage() {
        scroll(rows());
    }

    /**
     * Draws the lines in the current colour.
     *
     * @param clip  keeps the text inside the box
     * @param marks shows where more lines are above or below
     */
    public void paint(Graphics g, boolean clip, boolean marks) {
        // The caller's clip is saved here and restored after the text, so the marks drawn after it
        // can fall outside the box.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        Font font = Draw.tileFont;
        g.setFont(font);
        if (clip) {
            g.clipRect(left, top, right - left, bottom - top);
        }
        int end = Math.min(lines.size(), scrollPos + rows());
        for (int i = scrollPos; i < end; i++) {
            g.drawString((String) lines.elementAt(i), left, top + (i - scrollPos) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
        if (marks && scrollPos > 0) {
            // The marks are small triangles just right of the right edge, pointing up above the
            // top and down below the bottom.
            g.fillTriangle(right, top - 2, right + 6, top - 2, right + 3, top - 5);
        }
        if (marks && end < lines.size()) {
            g.fillTriangle(right, bottom + 2, right + 6, bottom + 2, right + 3, bottom + 5);
        }
    }
}
