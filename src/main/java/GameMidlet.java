import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts a build's game and hands it the lifecycle: the first startApp sends event 0, pauseApp
 * event 1, a later startApp event 5 and destroyApp event 3, after which the game ends.
 */
public abstract class GameMidlet extends MIDlet {

    private GameBase game;

    /** Names the build's resource folder to Assets and creates its game. */
    protected abstract GameBase createGame();

    protected void startApp() {
        if (game == null) {
            game = createGame();
            game.post(0);
            Display.getDisplay(this).setCurrent(game);
        }
        else {
            game.post(5);
        }
    }

    protected void pauseApp() {
        game.post(1);
    }

    protected void destroyApp(boolean unconditional) {
        game.finish();
    }
}
