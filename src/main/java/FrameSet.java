import javax.microedition.lcdui.Graphics;

/**
 * The animation table of a sprite and the frames it draws. Animation n is a loop flag followed
 * by pairs of frame index and duration in ms, one pair per step.
 */
public class FrameSet {

    int[][] animations;
    Frame[] frames;

    /** Attaches the frames that the animation steps refer to. */
    public void setFrames(Frame[] frames) {
        this.frames = frames;
    }

    /** Draws frame number frame (not an animation step) at (x, y). Flags are not used. */
    public void paintFrame(Graphics g, int frame, int x, int y, int flags) {
        frames[frame].paint(g, x, y);
    }
}
