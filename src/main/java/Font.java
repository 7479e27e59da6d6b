import javax.microedition.lcdui.Graphics;

/**
 * A bitmap font made of frames: glyph frame i draws character 32 + i. A character with no glyph
 * is skipped at zero width. Each glyph is followed by one pixel of space.
 */
public class Font {

    private Frame[] glyphs;
    private int height;

    /** Creates a font with one frame per glyph. */
    public static Font create(Frame[] glyphs) {
        Font font = new Font();
        font.glyphs = glyphs;
        for (int i = 0; i < glyphs.length; i++) {
            font.height = Math.max(font.height, glyphs[i].height);
        }
        return font;
    }

    /**
     * Draws a string with its top at y. The anchor places x at the left edge (20), the centre
     * (17) or the right edge (24) of the string.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        for (int i = 0; i < s.length(); i++) {
            Frame glyph = glyph(s.charAt(i));
            if (glyph != null) {
                glyph.paint(g, x, y);
                x += glyph.width + 1;
            }
        }
    }

    public int stringWidth(String s) {
        return substringWidth(s, 0, s.length());
    }

    /** Returns the height of the tallest glyph. */
    public int stringHeight(String s) {
        return height;
    }

    /** Returns the width of s.substring(offset, offset + len). */
    public int substringWidth(String s, int offset, int len) {
        int width = 0;
        for (int i = offset; i < offset + len; i++) {
            Frame glyph = glyph(s.charAt(i));
            if (glyph != null) {
                width += glyph.width + 1;
            }
        }
        return width;
    }

    private Frame glyph(char c) {
        return c >= 32 && c - 32 < glyphs.length ? glyphs[c - 32] : null;
    }
}
