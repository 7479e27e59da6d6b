/**
 * Starts the 240x320 build.
 */
public class CatchMidlet extends GameMidlet {

    protected GameBase createGame() {
        Assets.folder = "/catch/";
        return new CatchGame(this);
    }
}
