/**
 * The jobs of the 240x320 build.
 */
public class CatchJobsTest extends JobsTest {

    public CatchJobsTest() {
        super("CatchMidlet", 240, 320);
        name("state", "gameState");
        name("sound", "soundOn");
        name("menuItem", "menuSelection");
        name("level", "gameMode");
        name("scroll", "scrollOffset");
        name("character", "variant");
        name("unlocked", "unlockedLevels");
        // Only this build names the clock fields; winCatchGame sets them to 1 and 58 so the clock
        // runs out within its 5 s wait.
        name("minutes", "elapsedMinutes");
        name("seconds", "elapsedSeconds");
        name("paintCatch", "paintCatchGame");
        name("speed", "speedLevel");
        name("caught", "coinCount");
        name("heat", "slotTimers");
        name("column", "columnIndex");
        name("hold", "dragState");
        name("escapes", "escapedCount");
        name("losses", "damageCount");
        // The hand is 36 px right of the player's x, and arc items land 58 px on.
        reach = 36;
        arc = 58;
        selectorMin = 8;
        selectorMax = 200;
        // gateGameIsLost leaves it one loss short, at 29.
        gateLosses = 30;
    }
}
