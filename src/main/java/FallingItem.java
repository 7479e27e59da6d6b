import javax.microedition.lcdui.Graphics;

/**
 * One falling item of the catch game. Its frame set is resource 3078 and its frames 3079, in
 * each build's own folder, loaded once and shared by all items.
 */
public class FallingItem {

    private static FrameSet frameSet;

    public Sprite sprite;
    public boolean caught;
    public int kind;

    /** Creates the item at (x, y) in animation 3, which shows it appearing. */
    public FallingItem(GameBase game, int x, int y, int kind) {
        if (frameSet == null) {
            frameSet = Assets.loadFrameSet(3078);
            frameSet.setFrames(Assets.loadFrames(3079));
        }
        sprite = new Sprite();
        sprite.setFrameSet(frameSet);
        sprite.setX(x);
        sprite.setY(y);
        sprite.setAnimation(3);
        this.kind = kind;
        caught = false;
    }

    /** Advances the animation by 40 ms. The game moves the item itself. */
    public void move() {
        sprite.animate(40);
    }

    public void paint(Graphics g) {
        sprite.paint(g);
    }
}
