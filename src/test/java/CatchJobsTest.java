import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of the 240x320 build, each driven from its MIDlet by key presses.
 */
public class CatchJobsTest {

    private Phone phone;

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    /** Start up to the main menu, with the sound on (FIRE) or off (RSK). */
    private void toMenu(boolean fresh, int soundKey) {
        phone = fresh ? Phone.start("CatchMidlet", 240, 320) : Phone.restart("CatchMidlet", 240, 320);
        phone.awaitValue("gameState", 1, 10000);
        phone.press(soundKey);
        phone.awaitValue("gameState", 2, 2000);
        phone.press(Phone.FIRE);
        phone.awaitValue("gameState", 3, 2000);
    }

    /** From the main menu through help, character menu and info to game select. */
    private void toGameSelect(int characterKey) {
        phone.press(Phone.FIRE);
        phone.awaitValue("gameState", 5, 2000);
        phone.press(Phone.FIRE);
        phone.awaitValue("gameState", 40, 2000);
        if (characterKey != 0) {
            phone.press(characterKey);
        }
        phone.press(Phone.FIRE);
        phone.awaitValue("gameState", 41, 2000);
        phone.press(Phone.FIRE);
        phone.awaitValue("gameState", 4, 2000);
    }

    /** From the loading screen into a level, past its title panel. */
    private void intoLevel() {
        phone.awaitValue("gameState", 6, 5000);
        phone.press(Phone.FIRE);
        phone.awaitValue("gameState", 15, 2000);
        phone.press(Phone.FIRE);
        phone.await("the countdown", 5000, () -> !(Boolean) phone.get("paused"));
    }

    /** Fresh start into the catch game. */
    private void toCatchGame() {
        toMenu(true, Phone.FIRE);
        toGameSelect(0);
        phone.press(Phone.FIRE);
        intoLevel();
        assertEquals(0, phone.num("gameMode"));
    }

    /** Wins the catch game by running its clock out. */
    private void winCatchGame() {
        phone.set("elapsedMinutes", 1);
        phone.set("elapsedSeconds", 58);
        phone.awaitValue("gameState", 19, 5000);
    }

    @Test
    public void startsWithSoundOnOrOff() {
        toMenu(true, Phone.FIRE);
        assertTrue((Boolean) phone.get("soundOn"));
        phone.stop();
        toMenu(true, Phone.RSK);
        assertFalse((Boolean) phone.get("soundOn"));
        assertEquals(0, phone.num("menuSelection"));
    }

    @Test
    public void catchGameBouncesItemsIntoTheGoalAndIsWon() {
        toCatchGame();
        Object player = phone.get("player");
        int x = (Integer) Phone.call(player, "getX");
        phone.hold(Phone.RIGHT, 300);
        assertTrue((Integer) Phone.call(player, "getX") > x);
        // Walk the hand under the falling items until one reaches the goal.
        int held = 0;
        for (long end = System.currentTimeMillis() + 90000; phone.num("coinCount") == 0; Phone.sleep(20)) {
            assertTrue("no coin in time", System.currentTimeMillis() < end);
            int key = 0;
            Vector items = (Vector) phone.get("items");
            if (!items.isEmpty()) {
                Object sprite = Phone.getField(items.elementAt(0), "sprite");
                int animation = (Integer) Phone.call(sprite, "getAnimation");
                int itemX = (Integer) Phone.call(sprite, "getX") + (animation == 0 ? 58 : 0);
                int gap = itemX - 36 - (Integer) Phone.call(player, "getX");
                key = gap > 10 ? Phone.RIGHT : gap < -10 ? Phone.LEFT : 0;
            }
            if (key != held) {
                phone.release(held);
                phone.pressDown(key);
                held = key;
            }
        }
        phone.release(held);
        winCatchGame();
        assertTrue(phone.num("coinCount") >= 0);
        assertTrue(((int[]) phone.get("bestScores"))[0] >= 1000);
        // Go on to the lane game.
        phone.press(Phone.FIRE);
        intoLevel();
        assertEquals(1, phone.num("gameMode"));
        assertEquals(2, phone.num("unlockedLevels"));
    }

    @Test
    public void catchGameIsLostAndRetried() {
        toCatchGame();
        phone.set("missCount", 3);
        phone.awaitValue("gameState", 20, 60000);
        phone.press(Phone.FIRE);
        phone.awaitValue("gameState", 15, 2000);
        assertEquals(0, phone.num("missCount"));
        assertTrue((Boolean) phone.get("titleShowing"));
    }
}
