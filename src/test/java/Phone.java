import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDletStateChangeException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs one build's MIDlet in MicroEmulator's headless host, as a phone would, and presses its
 * keys. Each start loads the game classes anew, so their static state is fresh. The record
 * stores live in files under target/home, so that a restart finds what the last run saved.
 */
class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    /** The game canvas the MIDlet shows. */
    final Object game;

    private Phone(String midlet, int width, int height) {
        System.setProperty("user.home", new File("target/home").getAbsolutePath());
        Headless.main(new String[] {"--quiet", "--rms", "file", "--device", "org/microemu/device/resizable/device.xml",
                "--resizableDevice", "" + width, "" + height, "--appclasspath", "target/classes", midlet});
        Object shown = null;
        for (long end = System.currentTimeMillis() + 10000; shown == null && System.currentTimeMillis() < end; ) {
            sleep(50);
            shown = MIDletBridge.getMIDletAccess() == null ? null : display().getCurrent();
        }
        if (shown == null) {
            fail(midlet + " showed nothing");
        }
        game = shown;
    }

    /** Starts the build with nothing saved. */
    static Phone start(String midlet, int width, int height) {
        delete(new File("target/home"));
        return new Phone(midlet, width, height);
    }

    /** Starts the build again, with what its last run saved. */
    static Phone restart(String midlet, int width, int height) {
        return new Phone(midlet, width, height);
    }

    /** Presses and releases each key in turn, leaving the game a few ticks for each. */
    void press(int... keys) {
        for (int key : keys) {
            display().keyPressed(key);
            display().keyReleased(key);
            sleep(250);
        }
    }

    /** Presses a key until the int field has the value, waiting up to a second after each press. */
    void pressUntil(int key, String name, int value) {
        for (int i = 0; i < 5 && num(name) != value; i++) {
            press(key);
            for (long end = System.currentTimeMillis() + 1000; num(name) != value
                    && System.currentTimeMillis() < end; ) {
                sleep(20);
            }
        }
        awaitValue(name, value, 0);
    }

    /**
     * Walks the player with LEFT and RIGHT so that its hand, reach px right of its x, stays under
     * the first item, or under the spot where an item in its arc (animation 0) comes down, arc px
     * on, until the count field is above 0.
     */
    void catchItems(String player, String items, int reach, int arc, String count) {
        Object sprite = get(player);
        int held = 0;
        for (long end = System.currentTimeMillis() + 90000; num(count) == 0; sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("nothing caught");
            }
            int key = 0;
            Vector list = (Vector) get(items);
            if (!list.isEmpty()) {
                Object item = getField(list.elementAt(0), "sprite");
                int x = (Integer) call(item, "getX") + ((Integer) call(item, "getAnimation") == 0 ? arc : 0);
                int gap = x - reach - (Integer) call(sprite, "getX");
                key = gap > 8 ? RIGHT : gap < -8 ? LEFT : 0;
            }
            if (key != held) {
                release(held);
                pressDown(key);
                held = key;
            }
        }
        release(held);
    }

    /**
     * Moves the selector left and right between minX and maxX until it holds a gate (the hold
     * field is 1), then strikes with FIRE, while the state field is 15.
     */
    void strikeHeldGates(String state, String hold, String x, int minX, int maxX) {
        int move = RIGHT;
        for (long end = System.currentTimeMillis() + 60000; num(state) == 15; ) {
            if (System.currentTimeMillis() > end) {
                fail("the round did not end");
            }
            if (num(hold) == 1) {
                press(FIRE);
            }
            else {
                move = num(x) <= minX ? RIGHT : num(x) >= maxX ? LEFT : move;
                press(move);
            }
        }
    }

    /** Presses and releases a key, leaving the game about three short ticks. */
    void tap(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
        sleep(30);
    }

    /** Puts a key down (0: none) and leaves it down. */
    void pressDown(int key) {
        if (key != 0) {
            display().keyPressed(key);
        }
    }

    /** Lets a key go (0: none). */
    void release(int key) {
        if (key != 0) {
            display().keyReleased(key);
        }
    }

    /** Holds a key down for ms. */
    void hold(int key, int ms) {
        display().keyPressed(key);
        sleep(ms);
        display().keyReleased(key);
    }

    /** Sends a lifecycle call of the host: "pauseApp", "startApp" or "destroyApp". */
    void host(String call) {
        try {
            MIDletAccess access = MIDletBridge.getMIDletAccess();
            if (call.equals("pauseApp")) {
                access.pauseApp();
            }
            else if (call.equals("startApp")) {
                access.startApp();
            }
            else {
                access.destroyApp(true);
            }
        }
        catch (MIDletStateChangeException e) {
            throw new AssertionError(e);
        }
    }

    /** Ends the run as the host does. */
    void stop() {
        host("destroyApp");
    }

    /** Reads a field of the game, static or not. */
    Object get(String name) {
        try {
            return field(name).get(game);
        }
        catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    int num(String name) {
        return ((Number) get(name)).intValue();
    }

    /** Sets a field of the game: for a shortcut past a long wait, never for what is tested. */
    void set(String name, Object value) {
        try {
            field(name).set(game, value);
        }
        catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a public field of one of the game's objects. */
    static Object getField(Object target, String name) {
        try {
            return target.getClass().getField(name).get(target);
        }
        catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of one of the game's objects, found by its name and number of arguments. */
    static Object call(Object target, String method, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    }
                    catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + method);
    }

    /** Waits up to ms for the condition, and fails with what was awaited. */
    void await(String what, long ms, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                fail("waited " + ms + " ms for " + what);
            }
            sleep(20);
        }
    }

    /** Waits until the int field has the value. */
    void awaitValue(String name, int value, long ms) {
        await(name + " " + value + " (it is " + num(name) + ")", ms, () -> num(name) == value);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private Field field(String name) {
        for (Class<?> c = game.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e) {
                // Look in the superclass.
            }
        }
        throw new AssertionError("no field " + name);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        f.delete();
    }
}
