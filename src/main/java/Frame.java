import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image region with its origin, its reference point and its hit rectangles. The origin, the
 * point and the rectangles are relative to the position of the sprite that shows the frame.
 */
public class Frame {

    /** Offset of the image's top-left corner from the sprite position. */
    public int originX;
    public int originY;

    /** Image and the region of it that the frame shows. */
    Image image;
    int imageX;
    int imageY;
    int width;
    int height;

    /** Reference point 0. */
    int pointX;
    int pointY;

    /** Hit rectangles, one array per layer, four numbers (x, y, width, height) per rectangle. */
    int[][] layers;

    /** Returns the x of reference point n. Only point 0 exists. */
    public int getPointX(int n) {
        return pointX;
    }

    /** Returns the y of reference point n. Only point 0 exists. */
    public int getPointY(int n) {
        return pointY;
    }

    /** Draws the image region with its top-left corner at (x + originX, y + originY). */
    void paint(Graphics g, int x, int y) {
        g.drawRegion(image, imageX, imageY, width, height, 0, x + originX, y + originY,
                Graphics.TOP | Graphics.LEFT);
    }
}
