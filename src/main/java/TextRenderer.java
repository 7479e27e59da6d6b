import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Lays a text out in a font, word-wrapped at spaces, and draws it line by line.
 */
public class TextRenderer {

    private Font font;
    private Vector lines = new Vector();
    private int textWidth;

    /** The game is not used. */
    public TextRenderer(GameBase game) {
    }

    /**
     * Lays the text out in lines no wider than wrapWidth. A word wider than that gets a line of
     * its own.
     */
    public void setText(Font f, String text, int wrapWidth) {
        font = f;
        lines.removeAllElements();
        textWidth = 0;
        String line = "";
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && f.stringWidth(joined) > wrapWidth) {
                addLine(line);
                line = word;
            }
            else {
                line = joined;
            }
            start = end + 1;
        }
        addLine(line);
    }

    /** Returns the height of one line, at least 1. */
    public int getLineHeight() {
        return Math.max(1, font.stringHeight(""));
    }

    public int getLineCount() {
        return lines.size();
    }

    /** Returns the width of the widest line. */
    public int getTextWidth() {
        return textWidth;
    }

    /**
     * Draws line i at y + i * line height. x is the left edge of the block; the anchor centres
     * (17), left-aligns (20) or right-aligns (24) each line inside the block width.
     */
    public void paint(Graphics g, int x, int y, int anchor) {
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int space = textWidth - font.stringWidth(line);
            int lineX = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lineX += space / 2;
            }
            else if ((anchor & Graphics.RIGHT) != 0) {
                lineX += space;
            }
            font.drawString(g, line, lineX, y + i * getLineHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    private void addLine(String line) {
        lines.addElement(line);
        textWidth = Math.max(textWidth, font.stringWidth(line));
    }
}
