/*
 * Checks the framework rules the games rely on: sprite animation timing, hit rectangles, rectangle
 * overlap, word wrapping, key polling across ticks and saving records. The first four tests build
 * plain frames and sprites through the frame and sprite helpers. The last two start a build in the
 * phone host only so a KeyRecorder game can run its own tick thread. Each of that thread's ticks
 * appends one sample, and ticks blocks until enough have arrived before reading them back.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The framework rules that both games rest on.
 */
public class FrameworkTest {

    /** A frame of the given size with the given hit layers, its origin at the sprite position. */
    private static Frame frame(int width, int[]... layers) {
        Frame frame = new Frame();
        frame.width = width;
        // Frames are square, so the width sets both sides.
        frame.height = width;
        frame.layers = layers;
        return frame;
    }

    /** A sprite at (x, y) over the frames, with the given animations. */
    private static Sprite sprite(int x, int y, Frame[] frames, int[]... animations) {
        FrameSet set = new FrameSet();
        set.animations = animations;
        set.setFrames(frames);
        Sprite sprite = new Sprite();
        sprite.setFrameSet(set);
        sprite.setX(x);
        sprite.setY(y);
        return sprite;
    }

    @Test
    public void animationsEndAndStayEndedLoopsGoOnAndSetAnimationRestarts() {
        Frame[] frames = {frame(1), frame(2), frame(3)};
        // The asserts fit a leading value followed by frame and time pairs. Animation 0 shows
        // frame 0 for 40 ms, then frame 1 for 80 ms, and ends. Animation 1 loops over frame 2 and
        // frame 0.
        Sprite s = sprite(0, 0, frames, new int[] {0, 0, 40, 1, 80}, new int[] {1, 2, 40, 0, 40});
        s.setAnimation(0);
        assertTrue(s.animate(40));
        assertEquals(1, s.getFrameIndex());
        assertTrue(s.animate(40));
        // The third 40 ms completes frame 1's 80 ms, so animation 0 ends and animate returns
        // false.
        assertFalse(s.animate(40));
        assertFalse(s.animate(1000));
        assertEquals(1, s.getFrameIndex());
        assertEquals(frames[1], s.getFrame());
        s.setAnimation(0);
        assertEquals(0, s.getFrameIndex());
        // Restarted, 100 ms passes frame 0's 40 ms and stays 60 ms into frame 1.
        assertTrue(s.animate(100));
        s.setAnimation(1);
        for (int i = 0; i < 10; i++) {
            assertTrue(s.animate(30));
        }
        // 200 ms is more than one 80 ms cycle, and a loop still goes on.
        assertTrue(s.animate(200));
    }

    @Test
    public void hitRectsAreCopiesRelativeToTheSpriteAndNeverOverflow() {
        Frame frame = frame(10, new int[] {1, 2, 3, 4, 5, 6, 7, 8}, new int[] {-9, -9, 2, 2});
        Sprite s = sprite(100, 200, new Frame[] {frame}, new int[] {0, 0, 40});
        s.setAnimation(0);
        HitRect[] out = HitRect.createArray(null, 5);
        assertEquals(2, s.getHitLayerCount());
        assertEquals(2, s.getHitRects(out, 0));
        // Changing the output must not reach the frame; the next call rewrites x back to 1.
        out[0].x += s.screenX;
        assertEquals(2, s.getHitRects(out, 0));
        // x is 1, not 101, so rects are relative to the sprite.
        assertEquals(1, out[0].x);
        // The second rect {5, 6, 7, 8} gives height 8, so each layer is read as x, y, width,
        // height.
        assertEquals(8, out[1].height);
        assertEquals(1, s.getHitRects(out, 1));
        assertEquals(-9, out[0].x);
        assertEquals(3, s.getAllHitRects(out));
        assertEquals(-9, out[2].y);
        // With a one-slot array only one rect is written, so the count is capped at the array's
        // length.
        assertEquals(1, s.getAllHitRects(HitRect.createArray(null, 1)));
        s.getBounds(out[0]);
        assertEquals(100, out[0].x);
        assertEquals(10, out[0].width);
    }

    @Test
    public void rectanglesIntersectOnlyWithAnArea() {
        HitRect a = new HitRect();
        HitRect b = new HitRect();
        a.setBounds(0, 0, 10, 10);
        b.setBounds(9, 9, 5, 5);
        // One shared pixel at (9, 9) is enough for an overlap.
        assertTrue(a.intersects(b) && b.intersects(a));
        b.setBounds(10, 0, 5, 5);
        // Edges that only touch at x = 10 do not overlap.
        assertFalse(a.intersects(b) || b.intersects(a));
        b.setBounds(5, 5, 0, 3);
        assertFalse(a.intersects(b) || b.intersects(a));
    }

    @Test
    public void textWrapsAtSpacesAndALongWordTakesItsOwnLine() {
        Frame[] glyphs = new Frame[95];
        for (int i = 0; i < glyphs.length; i++) {
            glyphs[i] = frame(5);
        }
        Font font = Font.create(glyphs);
        TextRenderer text = new TextRenderer(null);
        text.setText(font, "AAA BBB CCC", 40);
        assertEquals(3, text.getLineCount());
        // The widths fit an advance of 6 per character. "AAA BBB" is 42 px, too wide for 40, so
        // each word gets its own line and the widest is 18.
        assertEquals(18, text.getTextWidth());
        text.setText(font, "AAA BBB CCC", 50);
        assertEquals(2, text.getLineCount());
        // At width 50, "AAA BBB" fits in 42 px, but adding " CCC" would need 66.
        assertEquals(42, text.getTextWidth());
        text.setText(font, "A AAAAAAAAAA B", 40);
        assertEquals(3, text.getLineCount());
        // Ten glyphs take 60 px, more than 40, so the long word gets a line of its own wider than
        // the limit.
        assertEquals(60, text.getTextWidth());
        assertEquals(5, text.getLineHeight());
    }

    /** MicroEmulator's key code of the FIRE (select) key. */
    private static final int FIRE_KEY = Phone.FIRE;

    /** A game that only records, tick by tick, whether FIRE is down. */
    static class KeyRecorder extends GameBase {
        /**
         * The game thread appends to it while the test thread reads it.
         */
        final Vector seen = new Vector();
        /**
         * The test thread sets this, and update reads and clears it on the game thread.
         */
        volatile boolean resetAfterTick;

        KeyRecorder() {
            super(null);
        }

        public void update() {
            pollKeys();
            // The second poll in the same tick must not drop a short press; the "100" case below
            // checks this.
            pollKeys();
            // In this test, FIRE presses show up under code 8.
            seen.addElement(Boolean.valueOf(isKeyDown((byte) 8)));
            if (resetAfterTick) {
                resetKeys();
                resetAfterTick = false;
            }
        }

        public void paintScreen(Graphics g) {
        }

        /** Waits for n more ticks and returns what they saw. */
        String ticks(int n) {
            return ticks(seen.size(), n);
        }

        /** Waits for ticks from to from + n - 1 and returns what they saw. */
        String ticks(int from, int n) {
            // Blocks until the game thread has recorded tick from + n - 1.
            while (seen.size() < from + n) {
                Phone.sleep(5);
            }
            StringBuilder s = new StringBuilder();
            for (int i = from; i < from + n; i++) {
                s.append(((Boolean) seen.elementAt(i)).booleanValue() ? '1' : '0');
            }
            return s.toString();
        }
    }

    @Test
    public void aShortPressIsSeenOnceAHeldKeyStaysDownAndResetClearsIt() {
        // The build supplies the running host; the keys go straight to the KeyRecorder.
        Phone phone = Phone.start("CatchMidlet", 240, 320);
        try {
            KeyRecorder game = new KeyRecorder();
            game.post(0);
            game.setFrameTime(30);
            game.ticks(2);
            // Taken before the press, so the tick that sees it falls in the window.
            int from = game.seen.size();
            game.keyPressed(FIRE_KEY);
            game.keyReleased(FIRE_KEY);
            // A press and release between ticks is seen in exactly one tick.
            assertEquals("100", game.ticks(from, 3));
            game.keyPressed(FIRE_KEY);
            // One tick lets the held key register before four ticks all read down.
            game.ticks(1);
            assertEquals("1111", game.ticks(4));
            game.resetAfterTick = true;
            game.ticks(1);
            // FIRE is still physically down here, but the reset clears it until it is released at
            // the next step.
            assertEquals("000", game.ticks(3));
            game.keyReleased(FIRE_KEY);
            game.finish();
        }
        finally {
            // Stops the host even when an assert fails.
            phone.stop();
        }
    }

    @Test
    public void theRecordIsNullUntilSavedThenComesBack() {
        Phone phone = Phone.start("CatchMidlet", 240, 320);
        try {
            KeyRecorder game = new KeyRecorder();
            // Phone.start deleted the saved stores, so nothing is there yet.
            assertNull(game.loadRecord(0));
            GameBase.recordOut = new byte[256];
            GameBase.recordOutPos = 0;
            GameBase.writeInt(-2);
            // 70000 needs more than 16 bits, so all four bytes must round-trip.
            GameBase.writeInt(70000);
            game.saveRecord(0, GameBase.recordOut);
            GameBase.recordIn = game.loadRecord(0);
            // The read cursor restarts at the first byte.
            GameBase.recordInPos = 0;
            assertEquals(-2, GameBase.readInt());
            assertEquals(70000, GameBase.readInt());
            // -2 is written high byte first, as FF FF FF FE.
            assertArrayEquals(new byte[] {-1, -1, -1, -2}, new byte[] {
                    GameBase.recordIn[0], GameBase.recordIn[1], GameBase.recordIn[2], GameBase.recordIn[3]});
        }
        finally {
            phone.stop();
        }
    }
}
