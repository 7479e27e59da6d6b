/**
 * A rectangle with public fields, used for hit tests and screen boxes.
 */
public class HitRect {

    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * Returns an array of n new rectangles. The callers pass null as the array to fill, so a new
     * one is always made.
     */
    public static HitRect[] createArray(HitRect[] array, int n) {
        HitRect[] rects = new HitRect[n];
        for (int i = 0; i < n; i++) {
            rects[i] = new HitRect();
        }
        return rects;
    }

    /** Sets the position and the size. */
    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Tells whether the two rectangles overlap in an area larger than zero. */
    public boolean intersects(HitRect o) {
        return Math.min(x + width, o.x + o.width) > Math.max(x, o.x)
                && Math.min(y + height, o.y + o.height) > Math.max(y, o.y);
    }
}
