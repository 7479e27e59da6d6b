/**
 * Starts the 176x204 build.
 */
public class ArcadeMidlet extends GameMidlet {

    protected GameBase createGame() {
        Assets.folder = "/arcade/";
        return new ArcadeCanvas(this);
    }
}
