/*
 * Runs the shared jobs against the 176x204 build. The constructor maps each role to this build's
 * field and sets the numbers that the shared catch, gate and loss drivers use. The build also gets
 * one job of its own: scrolling the screen that appears once a game is chosen.
 */
import org.junit.Test;

/**
 * The jobs of the 176x204 build.
 */
public class ArcadeJobsTest extends JobsTest {

    public ArcadeJobsTest() {
        super("ArcadeMidlet", 176, 204);
        name("state", "screenState");
        name("sound", "musicOn");
        name("menuItem", "selectedIndex");
        name("level", "levelIndex");
        name("scroll", "dragOffset");
        name("character", "characterIndex");
        name("unlocked", "unlockedCount");
        name("paintCatch", "drawPlaying");
        name("speed", "difficulty");
        name("caught", "catchCount");
        name("player", "playerSprite");
        name("items", "spawned");
        name("heat", "slotHeat");
        name("column", "selectedSlot");
        name("hold", "holdState");
        name("selectorX", "ballX");
        name("escapes", "hitsScored");
        name("losses", "missedCount");
        // The catch driver keeps the item 29 px right of the player's x, or 40 px further for an
        // item in its arc.
        reach = 29;
        arc = 40;
        selectorMin = 12;
        selectorMax = 140;
        // gateGameIsLost sets the losses to 39, so one more loss ends the round.
        gateLosses = 40;
    }

    @Test
    public void howToPlayScrolls() {
        toMenu(true, Phone.FIRE);
        toGameSelect(0);
        phone.press(Phone.FIRE);
        phone.awaitValue("screenState", 6, 5000);
        // The same 1200 ms pause that the shared scroll job waits before DOWN.
        Phone.sleep(1200);
        phone.press(Phone.DOWN);
        phone.awaitValue("dragOffset", 1, 2000);
        pressUntil(Phone.RSK, 4);
    }
}
