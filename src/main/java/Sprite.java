import javax.microedition.lcdui.Graphics;

/**
 * An animated frame set with a position. Several sprites may share one FrameSet: the animation,
 * the step, the elapsed time and the position belong to the sprite.
 */
public class Sprite {

    /** Always equal to getX() and getY(). */
    public int screenX;
    public int screenY;

    private FrameSet frameSet;
    private int animation;
    private int step;
    private int elapsed;
    private boolean finished;

    /** Attaches the frame set. */
    public void setFrameSet(FrameSet frameSet) {
        this.frameSet = frameSet;
    }

    /** Starts animation n at step 0, even when n is already playing. */
    public void setAnimation(int n) {
        animation = n;
        step = 0;
        elapsed = 0;
        finished = false;
    }

    public int getAnimation() {
        return animation;
    }

    /** Returns the current step of the current animation. */
    public int getFrameIndex() {
        return step;
    }

    /** Jumps to step i of the current animation. */
    public void setFrameIndex(int i) {
        step = i;
        elapsed = 0;
    }

    /**
     * Advances the current animation by ms. Returns false on the call that passes the end of an
     * animation that does not loop, and on every later call until setAnimation; the sprite then
     * rests on the last step. An animation that loops never ends.
     */
    public boolean animate(int ms) {
        int[] steps = steps();
        if (finished || steps == null) {
            return false;
        }
        elapsed += ms;
        while (elapsed >= steps[2 + 2 * step]) {
            elapsed -= steps[2 + 2 * step];
            if (2 * step + 3 < steps.length) {
                step++;
            }
            else if (steps[0] != 0) {
                step = 0;
            }
            else {
                finished = true;
                elapsed = 0;
                return false;
            }
        }
        return true;
    }

    /** Returns the frame shown at the current step. */
    public Frame getFrame() {
        return frameSet.frames[steps()[1 + 2 * step]];
    }

    public int getX() {
        return screenX;
    }

    public int getY() {
        return screenY;
    }

    public void setX(int x) {
        screenX = x;
    }

    public void setY(int y) {
        screenY = y;
    }

    /** Draws the current frame. It does not advance the animation. */
    public void paint(Graphics g) {
        if (steps() != null) {
            getFrame().paint(g, screenX, screenY);
        }
    }

    /** Returns the number of hit rectangle layers of the current frame. */
    public int getHitLayerCount() {
        return getFrame().layers.length;
    }

    /**
     * Copies the hit rectangles of one layer of the current frame into out, relative to the
     * sprite position, and returns how many were copied.
     */
    public int getHitRects(HitRect[] out, int layer) {
        return copyRects(getFrame().layers[layer], out, 0);
    }

    /** Copies the hit rectangles of all layers in layer order and returns their number. */
    public int getAllHitRects(HitRect[] out) {
        int[][] layers = getFrame().layers;
        int n = 0;
        for (int i = 0; i < layers.length; i++) {
            n = copyRects(layers[i], out, n);
        }
        return n;
    }

    /** Fills out with the box of the current frame on the screen. */
    public void getBounds(HitRect out) {
        Frame frame = getFrame();
        out.setBounds(screenX + frame.originX, screenY + frame.originY, frame.width, frame.height);
    }

    /** Returns the current animation's steps, or null for a number the set does not define. */
    private int[] steps() {
        int[][] animations = frameSet.animations;
        return animation >= 0 && animation < animations.length && animations[animation].length > 2
                ? animations[animation] : null;
    }

    /** Copies the rectangles of a layer into out from index n while out has room. */
    private static int copyRects(int[] rects, HitRect[] out, int n) {
        for (int i = 0; i + 3 < rects.length && n < out.length; i += 4) {
            out[n++].setBounds(rects[i], rects[i + 1], rects[i + 2], rects[i + 3]);
        }
        return n;
    }
}
