import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of the 176x204 build, each driven from its MIDlet by key presses.
 */
public class ArcadeJobsTest {

    private Phone phone;

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    private void pressUntil(int key, int state) {
        phone.pressUntil(key, "screenState", state);
    }

    /** Start up to the main menu, with the music on (FIRE) or off (RSK). */
    private void toMenu(boolean fresh, int musicKey) {
        phone = fresh ? Phone.start("ArcadeMidlet", 176, 204) : Phone.restart("ArcadeMidlet", 176, 204);
        phone.awaitValue("screenState", 1, 10000);
        phone.press(musicKey);
        phone.awaitValue("screenState", 2, 2000);
        pressUntil(Phone.FIRE, 3);
    }

    /** From the main menu through the pre-play text, character select and info to game select. */
    private void toGameSelect(int characterKey) {
        pressUntil(Phone.FIRE, 5);
        pressUntil(Phone.FIRE, 40);
        if (characterKey != 0) {
            phone.press(characterKey);
        }
        pressUntil(Phone.FIRE, 41);
        pressUntil(Phone.FIRE, 4);
    }

    /** From the loading screen into a level, past its start panel. */
    private void intoLevel() {
        phone.awaitValue("screenState", 6, 5000);
        pressUntil(Phone.FIRE, 15);
        phone.press(Phone.FIRE);
        phone.await("the countdown", 5000, () -> !(Boolean) phone.get("paused"));
    }

    private void toLevel0() {
        toMenu(true, Phone.FIRE);
        toGameSelect(0);
        phone.press(Phone.FIRE);
        intoLevel();
        assertEquals(0, phone.num("levelIndex"));
    }

    /** Wins level 0 by running its clock out. */
    private void winLevel0() {
        phone.set("minutes", 1);
        phone.set("seconds", 58);
        phone.awaitValue("screenState", 19, 5000);
    }

    private void toLevel1() {
        toLevel0();
        winLevel0();
        pressUntil(Phone.FIRE, 42);
        intoLevel();
        assertEquals(1, phone.num("levelIndex"));
    }

    /** Keeps the coolest slot warm and pulls until level 1 is won. */
    private void winLevel1() {
        for (long end = System.currentTimeMillis() + 20000; phone.num("screenState") != 21; ) {
            assertTrue("level 1 not won", System.currentTimeMillis() < end);
            int[] heat = (int[]) phone.get("slotHeat");
            int coolest = 0;
            for (int slot = 1; slot < 4; slot++) {
                coolest = heat[slot] < heat[coolest] ? slot : coolest;
            }
            int selected = phone.num("selectedSlot");
            int key = heat[coolest] >= 9 || selected == coolest ? Phone.FIRE
                    : selected < coolest ? Phone.RIGHT : Phone.LEFT;
            phone.tap(key);
        }
    }

    private void toLevel2() {
        toLevel1();
        winLevel1();
        pressUntil(Phone.FIRE, 42);
        intoLevel();
        assertEquals(2, phone.num("levelIndex"));
    }

    @Test
    public void startsWithMusicOnOrOff() {
        toMenu(true, Phone.FIRE);
        assertTrue((Boolean) phone.get("musicOn"));
        phone.stop();
        toMenu(true, Phone.RSK);
        assertFalse((Boolean) phone.get("musicOn"));
        assertEquals(0, phone.num("selectedIndex"));
    }

    @Test
    public void level0BouncesItemsIntoTheBasketAndIsWon() {
        toLevel0();
        Object player = phone.get("playerSprite");
        int x = (Integer) Phone.call(player, "getX");
        phone.hold(Phone.RIGHT, 300);
        assertTrue((Integer) Phone.call(player, "getX") > x);
        phone.catchItems("playerSprite", "spawned", 29, 40, "catchCount");
        winLevel0();
        assertTrue(((int[]) phone.get("bestScores"))[0] >= 1000);
        pressUntil(Phone.FIRE, 42);
        intoLevel();
        assertEquals(1, phone.num("levelIndex"));
        assertEquals(2, phone.num("unlockedCount"));
    }

    @Test
    public void level0IsLostAndRetried() {
        toLevel0();
        phone.set("missCount", 3);
        phone.awaitValue("screenState", 20, 60000);
        pressUntil(Phone.FIRE, 15);
        assertEquals(0, phone.num("missCount"));
    }

    @Test
    public void level1IsWonByPulling() {
        toLevel1();
        winLevel1();
        assertTrue(((int[]) phone.get("bestScores"))[1] > 100);
    }

    @Test
    public void level1IsLostWhenIdleThenLeft() {
        toLevel1();
        phone.awaitValue("screenState", 22, 30000);
        pressUntil(Phone.RSK, 3);
    }

    @Test
    public void level2IsWonByStrikingHeldSlotsToTheEndOfTheSeries() {
        toLevel2();
        phone.set("hitsScored", 39);
        phone.strikeHeldGates("screenState", "holdState", "ballX", 12, 140);
        assertEquals(23, phone.num("screenState"));
        assertEquals(40, phone.num("hitsScored"));
        pressUntil(Phone.FIRE, 36);
        pressUntil(Phone.FIRE, 7);
        pressUntil(Phone.RSK, 3);
    }

    @Test
    public void level2IsLostToMisses() {
        toLevel2();
        phone.set("missedCount", 39);
        phone.awaitValue("screenState", 24, 60000);
        pressUntil(Phone.FIRE, 15);
        assertEquals(0, phone.num("missedCount"));
    }

    @Test
    public void pausesResumesAndLeavesALevel() {
        toLevel0();
        phone.press(Phone.RSK);
        phone.awaitValue("screenState", 12, 2000);
        pressUntil(Phone.FIRE, 15);
        phone.host("pauseApp");
        phone.awaitValue("screenState", 12, 2000);
        phone.host("startApp");
        pressUntil(Phone.RSK, 3);
    }

    @Test
    public void turnsMusicOffInTheMenuAndOnInThePause() {
        toMenu(true, Phone.FIRE);
        phone.press(Phone.RIGHT, Phone.FIRE);
        phone.await("music off", 3000, () -> !(Boolean) phone.get("musicOn"));
        assertEquals(3, phone.num("screenState"));
        phone.press(Phone.LEFT);
        toGameSelect(0);
        phone.press(Phone.FIRE);
        intoLevel();
        phone.press(Phone.RSK, Phone.RIGHT, Phone.FIRE);
        phone.await("music on", 3000, () -> (Boolean) phone.get("musicOn"));
        phone.press(Phone.LEFT);
        pressUntil(Phone.FIRE, 15);
    }

    @Test
    public void theHostEndingTheApplicationSaves() {
        toLevel0();
        phone.set("catchCount", 2);
        winLevel0();
        phone.stop();
        toMenu(false, Phone.FIRE);
        assertEquals(2000, ((int[]) phone.get("bestScores"))[0]);
    }

    @Test
    public void quittingSavesAndBestScoresOutliveARestart() {
        toLevel0();
        phone.set("catchCount", 3);
        winLevel0();
        pressUntil(Phone.FIRE, 42);
        intoLevel();
        phone.press(Phone.RSK);
        pressUntil(Phone.RSK, 3);
        phone.press(Phone.LEFT);
        pressUntil(Phone.FIRE, 11);
        pressUntil(Phone.RSK, 3);
        phone.press(Phone.LEFT);
        pressUntil(Phone.FIRE, 11);
        phone.press(Phone.FIRE);
        phone.await("the end of the application", 2000, () -> !(Boolean) phone.get("running"));
        toMenu(false, Phone.FIRE);
        assertEquals(2, phone.num("unlockedCount"));
        phone.press(Phone.RIGHT, Phone.RIGHT);
        pressUntil(Phone.FIRE, 7);
        assertEquals(3000, ((int[]) phone.get("bestScores"))[0]);
    }

    @Test
    public void pagesScroll() {
        toMenu(true, Phone.FIRE);
        int[][] entries = {{0, 5}, {3, 10}, {4, 9}};
        for (int[] entry : entries) {
            for (int i = 0; i < entry[0]; i++) {
                phone.press(Phone.RIGHT);
            }
            pressUntil(Phone.FIRE, entry[1]);
            Phone.sleep(1200);
            phone.press(Phone.DOWN);
            phone.awaitValue("dragOffset", 1, 2000);
            phone.press(Phone.UP);
            phone.awaitValue("dragOffset", 0, 2000);
            pressUntil(Phone.RSK, 3);
            while (phone.num("selectedIndex") != 0) {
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
        assertEquals(1, phone.num("characterIndex"));
        pressUntil(Phone.FIRE, 41);
        Phone.sleep(500);
        phone.press(Phone.DOWN);
        phone.awaitValue("dragOffset", 1, 2000);
        pressUntil(Phone.RSK, 40);
    }

    @Test
    public void gameSelectRefusesALockedGameAndShowsHowToPlay() {
        toMenu(true, Phone.FIRE);
        toGameSelect(0);
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.num("selectedIndex"));
        phone.press(Phone.FIRE);
        Phone.sleep(500);
        assertEquals(4, phone.num("screenState"));
        phone.press(Phone.LEFT, Phone.FIRE);
        phone.awaitValue("screenState", 6, 5000);
        Phone.sleep(1200);
        phone.press(Phone.DOWN);
        phone.awaitValue("dragOffset", 1, 2000);
        pressUntil(Phone.RSK, 4);
        pressUntil(Phone.RSK, 3);
    }
}
