import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The jobs both builds have, each driven from the build's MIDlet by key presses. A subclass names
 * the build's MIDlet, its screen, and the game fields that show what a job changes.
 */
public abstract class JobsTest {

    protected Phone phone;

    private final String midlet;
    private final int width;
    private final int height;
    private final Hashtable<String, String> names = new Hashtable<>();

    /** Where the hand is, right of the player's x, and how far right an arc carries an item. */
    int reach;
    int arc;
    /** The selector's leftmost and rightmost x in the gate game. */
    int selectorMin;
    int selectorMax;
    /** The losses that end the gate game. */
    int gateLosses;

    JobsTest(String midlet, int width, int height) {
        this.midlet = midlet;
        this.width = width;
        this.height = height;
    }

    /** Names the build's field for a role. */
    void name(String role, String field) {
        names.put(role, field);
    }

    /** The build's field for a role; a field of the same name in both builds is its own role. */
    String f(String role) {
        return names.containsKey(role) ? names.get(role) : role;
    }

    int num(String role) {
        return phone.num(f(role));
    }

    void pressUntil(int key, int state) {
        phone.pressUntil(key, f("state"), state);
    }

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    /** Start up to the main menu, with the sound on (FIRE) or off (RSK). */
    void toMenu(boolean fresh, int soundKey) {
        phone = fresh ? Phone.start(midlet, width, height) : Phone.restart(midlet, width, height);
        phone.awaitValue(f("state"), 1, 10000);
        pressUntil(soundKey, 2);
        pressUntil(Phone.FIRE, 3);
    }

    /** From the main menu through the help, character menu and character info to game select. */
    void toGameSelect(int characterKey) {
        pressUntil(Phone.FIRE, 5);
        pressUntil(Phone.FIRE, 40);
        if (characterKey != 0) {
            phone.press(characterKey);
        }
        pressUntil(Phone.FIRE, 41);
        pressUntil(Phone.FIRE, 4);
    }

    /** From the loading screen into a level, past its title panel and countdown. */
    void intoLevel() {
        phone.awaitValue(f("state"), 6, 5000);
        pressUntil(Phone.FIRE, 15);
        phone.press(Phone.FIRE);
        phone.await("the countdown", 5000, () -> !(Boolean) phone.get("paused"));
    }

    /** Fresh start into the catch game. */
    void toCatchGame() {
        toMenu(true, Phone.FIRE);
        toGameSelect(0);
        phone.press(Phone.FIRE);
        intoLevel();
        assertEquals(0, num("level"));
    }

    /** Wins the catch game by running its clock out. */
    void winCatchGame() {
        phone.set(f("minutes"), 1);
        phone.set(f("seconds"), 58);
        phone.awaitValue(f("state"), 19, 5000);
    }

    /** Fresh start into the lane game, the catch game won on the way. */
    void toLaneGame() {
        toCatchGame();
        winCatchGame();
        pressUntil(Phone.FIRE, 42);
        intoLevel();
        assertEquals(1, num("level"));
    }

    /** Keeps the coolest bar high and pulls until the lane game is won. */
    void winLaneGame() {
        for (long end = System.currentTimeMillis() + 20000; num("state") != 21; ) {
            assertTrue("lane game not won", System.currentTimeMillis() < end);
            int[] heat = (int[]) phone.get(f("heat"));
            int coolest = 0;
            for (int bar = 1; bar < 4; bar++) {
                coolest = heat[bar] < heat[coolest] ? bar : coolest;
            }
            int column = num("column");
            phone.tap(heat[coolest] >= 9 || column == coolest ? Phone.FIRE
                    : column < coolest ? Phone.RIGHT : Phone.LEFT);
        }
    }

    /** Fresh start into the gate game, the catch and lane games won on the way. */
    void toGateGame() {
        toLaneGame();
        winLaneGame();
        pressUntil(Phone.FIRE, 42);
        intoLevel();
        assertEquals(2, num("level"));
    }

    @Test
    public void startsWithSoundOnOrOff() {
        toMenu(true, Phone.FIRE);
        assertTrue((Boolean) phone.get(f("sound")));
        phone.stop();
        toMenu(true, Phone.RSK);
        assertFalse((Boolean) phone.get(f("sound")));
        assertEquals(0, num("menuItem"));
    }

    @Test
    public void catchGameBouncesItemsIntoTheGoalAndIsWon() {
        toCatchGame();
        Object player = phone.get(f("player"));
        int x = (Integer) Phone.call(player, "getX");
        phone.hold(Phone.RIGHT, 300);
        assertTrue((Integer) Phone.call(player, "getX") > x);
        phone.catchItems(f("player"), f("items"), reach, arc, f("caught"));
        winCatchGame();
        assertTrue(((int[]) phone.get("bestScores"))[0] >= 1000);
        // Go on to the lane game.
        pressUntil(Phone.FIRE, 42);
        intoLevel();
        assertEquals(1, num("level"));
        assertEquals(2, num("unlocked"));
    }

    /** Adds an item at (x, y) in animation n to the catch game's items. */
    Object addItem(int x, int y, int n) throws Exception {
        Class<?> type = Class.forName("FallingItem", true, phone.game.getClass().getClassLoader());
        Object item = type.getConstructors()[0].newInstance(phone.game, x, y, 0);
        Phone.call(Phone.getField(item, "sprite"), "setAnimation", n);
        ((Vector) phone.get(f("items"))).addElement(item);
        return item;
    }

    @Test
    public void catchGameMovesTheItemAfterOneThatLeaves() throws Exception {
        toCatchGame();
        synchronized (phone.get("events")) {
            // The game thread stops at its next tick, and the frame is played here.
            Phone.sleep(300);
            ((Vector) phone.get(f("items"))).removeAllElements();
            // An item whose landing ends in this frame, and a falling item after it.
            Object landed = addItem(0, height / 2, 2);
            for (int i = 0; i < 3; i++) {
                Phone.call(Phone.getField(landed, "sprite"), "animate", 40);
            }
            Object next = addItem(width / 2, height / 4, 1);
            Phone.call(phone.game, f("paintCatch"), Phone.call(phone.get("screen"), "getGraphics"));
            Vector items = (Vector) phone.get(f("items"));
            assertFalse(items.contains(landed));
            assertTrue(items.contains(next));
            assertTrue((Integer) Phone.call(Phone.getField(next, "sprite"), "getY") > height / 4);
        }
    }

    @Test
    public void catchGameIsLostAndRetried() {
        toCatchGame();
        phone.set("missCount", 3);
        phone.awaitValue(f("state"), 20, 60000);
        pressUntil(Phone.FIRE, 15);
        assertEquals(0, phone.num("missCount"));
    }

    @Test
    public void laneGameIsWonByPulling() {
        toLaneGame();
        winLaneGame();
        assertTrue(((int[]) phone.get("bestScores"))[1] > 100);
    }

    @Test
    public void laneGameIsLostWhenIdleThenLeft() {
        toLaneGame();
        phone.awaitValue(f("state"), 22, 30000);
        pressUntil(Phone.RSK, 3);
    }

    @Test
    public void gateGameIsWonByStrikingHeldGatesToTheEndOfTheSeries() {
        toGateGame();
        phone.set(f("escapes"), 39);
        phone.strikeHeldGates(f("state"), f("hold"), f("selectorX"), selectorMin, selectorMax);
        assertEquals(23, num("state"));
        assertEquals(40, num("escapes"));
        pressUntil(Phone.FIRE, 36);
        pressUntil(Phone.FIRE, 7);
        pressUntil(Phone.RSK, 3);
    }

    @Test
    public void gateGameIsLost() {
        toGateGame();
        phone.set("timeLeft", 1000);
        phone.awaitValue(f("speed"), 3, 2000);
        phone.set(f("losses"), gateLosses - 1);
        phone.awaitValue(f("state"), 24, 60000);
        pressUntil(Phone.FIRE, 15);
        assertEquals(0, num("losses"));
    }

    @Test
    public void pausesResumesAndLeavesALevel() {
        toCatchGame();
        pressUntil(Phone.RSK, 12);
        pressUntil(Phone.FIRE, 15);
        phone.host("pauseApp");
        phone.awaitValue(f("state"), 12, 2000);
        phone.host("startApp");
        pressUntil(Phone.RSK, 3);
    }

    @Test
    public void turnsSoundOffInTheMenuAndOnInThePause() {
        toMenu(true, Phone.FIRE);
        phone.press(Phone.RIGHT, Phone.FIRE);
        phone.await("sound off", 3000, () -> !(Boolean) phone.get(f("sound")));
        assertEquals(3, num("state"));
        phone.press(Phone.LEFT);
        toGameSelect(0);
        phone.press(Phone.FIRE);
        intoLevel();
        phone.press(Phone.RSK, Phone.RIGHT, Phone.FIRE);
        phone.await("sound on", 3000, () -> (Boolean) phone.get(f("sound")));
        phone.press(Phone.LEFT);
        pressUntil(Phone.FIRE, 15);
    }

    @Test
    public void theHostEndingTheApplicationSaves() {
        toCatchGame();
        phone.set(f("caught"), 2);
        winCatchGame();
        phone.stop();
        toMenu(false, Phone.FIRE);
        assertEquals(2000, ((int[]) phone.get("bestScores"))[0]);
    }

    @Test
    public void quittingSavesAndBestScoresOutliveARestart() {
        toCatchGame();
        phone.set(f("caught"), 3);
        winCatchGame();
        pressUntil(Phone.FIRE, 42);
        intoLevel();
        pressUntil(Phone.RSK, 12);
        pressUntil(Phone.RSK, 3);
        phone.press(Phone.LEFT);
        pressUntil(Phone.FIRE, 11);
        pressUntil(Phone.RSK, 3);
        phone.press(Phone.LEFT);
        pressUntil(Phone.FIRE, 11);
        phone.press(Phone.FIRE);
        phone.await("the end of the application", 2000, () -> !(Boolean) phone.get("running"));
        toMenu(false, Phone.FIRE);
        assertEquals(2, num("unlocked"));
        phone.press(Phone.RIGHT, Phone.RIGHT);
        pressUntil(Phone.FIRE, 7);
        assertEquals(3000, ((int[]) phone.get("bestScores"))[0]);
    }

    @Test
    public void helpCreditsAndAboutScroll() {
        toMenu(true, Phone.FIRE);
        int[][] items = {{0, 5}, {3, 10}, {4, 9}};
        for (int[] item : items) {
            for (int i = 0; i < item[0]; i++) {
                phone.press(Phone.RIGHT);
            }
            pressUntil(Phone.FIRE, item[1]);
            Phone.sleep(1200);
            phone.press(Phone.DOWN);
            phone.awaitValue(f("scroll"), 1, 2000);
            phone.press(Phone.UP);
            phone.awaitValue(f("scroll"), 0, 2000);
            pressUntil(Phone.RSK, 3);
            while (num("menuItem") != 0) {
                phone.press(Phone.RIGHT);
            }
        }
    }

    @Test
    public void choosesACharacterAndReadsAboutIt() {
        toMenu(true, Phone.FIRE);
        pressUntil(Phone.FIRE, 5);
        pressUntil(Phone.FIRE, 40);
        phone.press(Phone.RIGHT);
        phone.awaitValue(f("character"), 1, 2000);
        pressUntil(Phone.FIRE, 41);
        Phone.sleep(500);
        phone.press(Phone.DOWN);
        phone.awaitValue(f("scroll"), 1, 2000);
        pressUntil(Phone.RSK, 40);
    }

    @Test
    public void gameSelectRefusesALockedGame() {
        toMenu(true, Phone.FIRE);
        toGameSelect(0);
        phone.press(Phone.RIGHT);
        phone.awaitValue(f("menuItem"), 1, 2000);
        phone.press(Phone.FIRE);
        Phone.sleep(500);
        assertEquals(4, num("state"));
        phone.press(Phone.LEFT, Phone.FIRE);
        phone.awaitValue(f("state"), 6, 5000);
        pressUntil(Phone.RSK, 4);
        pressUntil(Phone.RSK, 3);
    }
}
