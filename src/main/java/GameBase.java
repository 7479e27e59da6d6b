import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A full-screen canvas that runs a game on a thread of its own. Each tick delivers the queued
 * events to handleEvent, measures the frame delta, calls update and then paintScreen once, into
 * an off-screen image that is never cleared, and shows that image. Key codes become the byte
 * codes the games test with isKeyDown, and record 0 is kept in a RecordStore named after the
 * game's class.
 */
public abstract class GameBase extends Canvas {

    /** Buffers and cursors of readInt and writeInt. */
    public static byte[] recordIn;
    public static int recordInPos;
    public static byte[] recordOut;
    public static int recordOutPos;

    /** The sound player, which registers itself here so that quitting can silence it. */
    Menu sound;

    private MIDlet midlet;
    private Thread thread;
    private volatile boolean running;
    private Vector events = new Vector();
    private Image screen;

    private int frameTime = 100;
    private int maxFrameTime = 1000;
    private int frameDelta;
    private long lastTick;

    /** Key events not yet polled: a key mask each, the complement of it for a release. */
    private Vector keyEvents = new Vector();
    private int keys;
    /** Keys pressed since this tick's first poll, and releases of them that wait a tick. */
    private int unseenKeys;
    private int lateReleases;
    private boolean tickPolled;

    protected GameBase(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    /** Handles a lifecycle event: 0 start, 1 interrupted, 3 destroyed, 5 shown again. */
    public void handleEvent(int event) {
    }

    /** One logic tick. */
    public abstract void update();

    /** Draws the current state. */
    public abstract void paintScreen(Graphics g);

    /** Sets the target tick period, from the next tick on. */
    public void setFrameTime(int ms) {
        frameTime = ms;
    }

    /** Sets the upper limit of getFrameDelta. */
    public void setMaxFrameTime(int ms) {
        maxFrameTime = ms;
    }

    /** Returns the ms between the start of the previous tick and this one. */
    public int getFrameDelta() {
        return frameDelta;
    }

    /**
     * Brings the key events received since the last poll into the state that isKeyDown reads.
     * A key pressed and released within one tick stays down until the next tick's first poll.
     */
    public void pollKeys() {
        synchronized (keyEvents) {
            if (!tickPolled) {
                tickPolled = true;
                keys &= ~lateReleases;
                lateReleases = 0;
                unseenKeys = 0;
            }
            for (int i = 0; i < keyEvents.size(); i++) {
                int mask = ((Integer) keyEvents.elementAt(i)).intValue();
                if (mask > 0) {
                    keys |= mask;
                    unseenKeys |= mask;
                }
                else {
                    mask = ~mask;
                    lateReleases |= mask & unseenKeys;
                    keys &= ~(mask & ~unseenKeys);
                }
            }
            keyEvents.removeAllElements();
        }
    }

    /** Tells whether key code is down. */
    public boolean isKeyDown(byte code) {
        return (keys & (1 << code)) != 0;
    }

    /** Clears all keys. A key still held reads as up until it is pressed again. */
    public void resetKeys() {
        synchronized (keyEvents) {
            keys = 0;
            lateReleases = 0;
            for (int i = keyEvents.size() - 1; i >= 0; i--) {
                if (((Integer) keyEvents.elementAt(i)).intValue() < 0) {
                    keyEvents.removeElementAt(i);
                }
            }
        }
    }

    /** Returns the saved bytes of record id, or null when nothing is saved. */
    public byte[] loadRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(getClass().getName(), true);
            try {
                return store.getNumRecords() > id ? store.getRecord(id + 1) : null;
            }
            finally {
                store.closeRecordStore();
            }
        }
        catch (RecordStoreException e) {
            return null;
        }
    }

    /** Stores data as record id. */
    public void saveRecord(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(getClass().getName(), true);
            try {
                if (store.getNumRecords() > id) {
                    store.setRecord(id + 1, data, 0, data.length);
                }
                else {
                    store.addRecord(data, 0, data.length);
                }
            }
            finally {
                store.closeRecordStore();
            }
        }
        catch (RecordStoreException e) {
            // The progress is lost; the game goes on.
        }
    }

    /** Action 3 quits: it ends the loop, silences the sound and ends the application. */
    public void performAction(int action) {
        if (action == 3) {
            running = false;
            if (sound != null) {
                sound.stop(0);
            }
            midlet.notifyDestroyed();
        }
    }

    /** Reads 4 bytes big-endian from recordIn at recordInPos. */
    public static int readInt() {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            v = (v << 8) | (recordIn[recordInPos++] & 0xFF);
        }
        return v;
    }

    /** Writes 4 bytes big-endian to recordOut at recordOutPos. */
    public static void writeInt(int v) {
        for (int i = 24; i >= 0; i -= 8) {
            recordOut[recordOutPos++] = (byte) (v >> i);
        }
    }

    /**
     * Queues a lifecycle event for the game thread. The first call delivers it at once and
     * starts the loop.
     */
    void post(int event) {
        if (thread == null) {
            handleEvent(event);
            running = true;
            thread = new Thread(new Runnable() {
                public void run() {
                    loop();
                }
            });
            thread.start();
        }
        else {
            synchronized (events) {
                events.addElement(new Integer(event));
            }
        }
    }

    /** Delivers event 3 on the game thread, then ends the loop and waits for it. */
    void finish() {
        post(3);
        running = false;
        if (sound != null) {
            sound.stop(0);
        }
        if (thread != Thread.currentThread()) {
            try {
                thread.join();
            }
            catch (InterruptedException e) {
                // The application ends anyway.
            }
        }
    }

    private void loop() {
        while (true) {
            long start = System.currentTimeMillis();
            deliverEvents();
            if (!running) {
                return;
            }
            frameDelta = lastTick == 0 ? frameTime
                    : (int) Math.max(1, Math.min(maxFrameTime, start - lastTick));
            lastTick = start;
            tickPolled = false;
            update();
            if (screen == null) {
                screen = Image.createImage(getWidth(), getHeight());
            }
            paintScreen(screen.getGraphics());
            repaint();
            serviceRepaints();
            long left = frameTime - (System.currentTimeMillis() - start);
            if (left > 0) {
                try {
                    Thread.sleep(left);
                }
                catch (InterruptedException e) {
                    // The next tick comes early.
                }
            }
        }
    }

    private void deliverEvents() {
        while (true) {
            int event;
            synchronized (events) {
                if (events.isEmpty()) {
                    return;
                }
                event = ((Integer) events.elementAt(0)).intValue();
                events.removeElementAt(0);
            }
            handleEvent(event);
        }
    }

    protected void paint(Graphics g) {
        if (screen != null) {
            g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void showNotify() {
        post(5);
    }

    protected void hideNotify() {
        post(1);
    }

    protected void keyPressed(int keyCode) {
        queueKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        queueKey(keyCode, false);
    }

    /**
     * Turns a key code into its key mask: keypad digits 0..9 into codes 16..25, the soft keys
     * into 27 and 29, and the game actions UP, LEFT, RIGHT, DOWN and FIRE into their
     * own values.
     */
    private void queueKey(int keyCode, boolean down) {
        int mask = 0;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            mask = 1 << (keyCode - 32);
        }
        else if (keyCode == -6) {
            mask = 1 << 27;
        }
        else if (keyCode == -7) {
            mask = 1 << 29;
        }
        else {
            try {
                switch (getGameAction(keyCode)) {
                    case UP:
                        mask = 1 << UP;
                        break;
                    case LEFT:
                        mask = 1 << LEFT;
                        break;
                    case RIGHT:
                        mask = 1 << RIGHT;
                        break;
                    case DOWN:
                        mask = 1 << DOWN;
                        break;
                    case FIRE:
                        mask = 1 << FIRE;
                        break;
                    default:
                        break;
                }
            }
            catch (IllegalArgumentException e) {
                // A key with no game action.
            }
        }
        if (mask != 0) {
            synchronized (keyEvents) {
                keyEvents.addElement(new Integer(down ? mask : ~mask));
            }
        }
    }
}
