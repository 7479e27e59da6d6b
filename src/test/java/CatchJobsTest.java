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

    private void pressUntil(int key, int state) {
        phone.pressUntil(key, "gameState", state);
    }

    /** Start up to the main menu, with the sound on (FIRE) or off (RSK). */
    private void toMenu(boolean fresh, int soundKey) {
        phone = fresh ? Phone.start("CatchMidlet", 240, 320) : Phone.restart("CatchMidlet", 240, 320);
        phone.awaitValue("gameState", 1, 10000);
        phone.press(soundKey);
        phone.awaitValue("gameState", 2, 2000);
        pressUntil(Phone.FIRE, 3);
    }

    /** From the main menu through help, character menu and info to game select. */
    private void toGameSelect(int characterKey) {
        pressUntil(Phone.FIRE, 5);
        pressUntil(Phone.FIRE, 40);
        if (characterKey != 0) {
            phone.press(characterKey);
        }
        pressUntil(Phone.FIRE, 41);
        pressUntil(Phone.FIRE, 4);
    }

    /** From the loading screen into a level, past its title panel. */
    private void intoLevel() {
        phone.awaitValue("gameState", 6, 5000);
        pressUntil(Phone.FIRE, 15);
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

    /** Fresh start into the lane game, the catch game won on the way. */
    private void toLaneGame() {
        toCatchGame();
        winCatchGame();
        phone.press(Phone.FIRE);
        intoLevel();
        assertEquals(1, phone.num("gameMode"));
    }

    /** Pulls until the lane game is won. */
    private void winLaneGame() {
        phone.press(Phone.RIGHT);
        for (long end = System.currentTimeMillis() + 20000; phone.num("gameState") != 21; ) {
            assertTrue("lane game not won", System.currentTimeMillis() < end);
            phone.press(Phone.FIRE);
        }
    }

    /** Fresh start into the gate game, the catch and lane games won on the way. */
    private void toGateGame() {
        toLaneGame();
        winLaneGame();
        phone.press(Phone.FIRE);
        intoLevel();
        assertEquals(2, phone.num("gameMode"));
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
        phone.catchItems("player", "items", 36, 58, "coinCount");
        winCatchGame();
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
        pressUntil(Phone.FIRE, 15);
        assertEquals(0, phone.num("missCount"));
        assertTrue((Boolean) phone.get("titleShowing"));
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
        phone.awaitValue("gameState", 22, 30000);
        pressUntil(Phone.RSK, 3);
    }

    @Test
    public void gateGameIsWonByStrikingHeldGatesToTheEndOfTheSeries() {
        toGateGame();
        phone.set("escapedCount", 39);
        phone.strikeHeldGates("gameState", "dragState", "selectorX", 8, 200);
        assertEquals(23, phone.num("gameState"));
        assertEquals(40, phone.num("escapedCount"));
        pressUntil(Phone.FIRE, 36);
        pressUntil(Phone.FIRE, 7);
        pressUntil(Phone.RSK, 3);
    }

    @Test
    public void gateGameIsLostToUnblockedAttacks() {
        toGateGame();
        phone.set("damageCount", 29);
        phone.awaitValue("gameState", 24, 60000);
        pressUntil(Phone.FIRE, 15);
        assertEquals(0, phone.num("damageCount"));
    }

    @Test
    public void pausesResumesAndLeavesALevel() {
        toCatchGame();
        pressUntil(Phone.RSK, 12);
        pressUntil(Phone.FIRE, 15);
        phone.host("pauseApp");
        phone.awaitValue("gameState", 12, 2000);
        phone.host("startApp");
        pressUntil(Phone.RSK, 3);
    }

    @Test
    public void turnsSoundOffInTheMenuAndOnInThePause() {
        toMenu(true, Phone.FIRE);
        phone.press(Phone.RIGHT, Phone.FIRE);
        phone.await("sound off", 2000, () -> !(Boolean) phone.get("soundOn"));
        assertEquals(3, phone.num("gameState"));
        phone.press(Phone.LEFT);
        toGameSelect(0);
        phone.press(Phone.FIRE);
        intoLevel();
        phone.press(Phone.RSK, Phone.RIGHT, Phone.FIRE);
        phone.await("sound on", 2000, () -> (Boolean) phone.get("soundOn"));
        phone.press(Phone.LEFT, Phone.FIRE);
        phone.awaitValue("gameState", 15, 2000);
    }

    @Test
    public void theHostEndingTheApplicationSaves() {
        toCatchGame();
        phone.set("coinCount", 2);
        winCatchGame();
        phone.stop();
        toMenu(false, Phone.FIRE);
        assertEquals(2000, ((int[]) phone.get("bestScores"))[0]);
    }

    @Test
    public void quittingSavesAndBestScoresOutliveARestart() {
        toCatchGame();
        phone.set("coinCount", 3);
        winCatchGame();
        phone.press(Phone.FIRE);
        intoLevel();
        phone.press(Phone.RSK, Phone.RSK);
        phone.awaitValue("gameState", 3, 2000);
        phone.press(Phone.LEFT, Phone.FIRE);
        phone.awaitValue("gameState", 11, 2000);
        pressUntil(Phone.RSK, 3);
        phone.press(Phone.LEFT, Phone.FIRE, Phone.FIRE);
        phone.await("the end of the application", 2000, () -> !(Boolean) phone.get("running"));
        toMenu(false, Phone.FIRE);
        assertEquals(2, phone.num("unlockedLevels"));
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        phone.awaitValue("gameState", 7, 2000);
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
            phone.press(Phone.FIRE);
            phone.awaitValue("gameState", item[1], 2000);
            Phone.sleep(1200);
            phone.press(Phone.DOWN);
            phone.awaitValue("scrollOffset", 1, 2000);
            phone.press(Phone.UP);
            phone.awaitValue("scrollOffset", 0, 2000);
            pressUntil(Phone.RSK, 3);
            while (phone.num("menuSelection") != 0) {
                phone.press(Phone.RIGHT);
            }
        }
    }

    @Test
    public void choosesACharacterAndReadsAboutIt() {
        toMenu(true, Phone.FIRE);
        phone.press(Phone.FIRE, Phone.FIRE);
        phone.awaitValue("gameState", 40, 2000);
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.num("variant"));
        pressUntil(Phone.FIRE, 41);
        phone.press(Phone.DOWN);
        phone.awaitValue("scrollOffset", 1, 2000);
        pressUntil(Phone.RSK, 40);
    }

    @Test
    public void gameSelectRefusesALockedGame() {
        toMenu(true, Phone.FIRE);
        toGameSelect(0);
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.num("menuSelection"));
        phone.press(Phone.FIRE);
        Phone.sleep(500);
        assertEquals(4, phone.num("gameState"));
        phone.press(Phone.LEFT, Phone.FIRE);
        phone.awaitValue("gameState", 6, 5000);
        pressUntil(Phone.RSK, 4);
        pressUntil(Phone.RSK, 3);
    }
}
