import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the sounds through MMAPI, each loaded from the build's id.wav. A sound that cannot be
 * loaded or played, or a platform without MMAPI, leaves the game silent.
 */
public class OptionMenu extends Menu {

    private Player[] players;
    private Player playing;
    private boolean enabled;

    /** Creates a player with the given number of slots and registers it with the game. */
    public OptionMenu(GameBase game, int slots) {
        players = new Player[slots];
        game.sound = this;
    }

    public void addSound(int slot, int resId, int loop, int flag) {
        try {
            Player player = Manager.createPlayer(
                    getClass().getResourceAsStream(Assets.folder + resId + ".wav"), "audio/x-wav");
            player.realize();
            player.setLoopCount(loop);
            players[slot] = player;
        }
        catch (Throwable e) {
            players[slot] = null;
        }
    }

    /** false mutes: it stops the sound, and nothing plays until it is enabled again. */
    public void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            stop(0);
        }
    }

    public void play(int channel, int slot) {
        stop(channel);
        if (enabled && players[slot] != null) {
            try {
                players[slot].setMediaTime(0);
                players[slot].start();
                playing = players[slot];
            }
            catch (Throwable e) {
                playing = null;
            }
        }
    }

    public void stop(int channel) {
        if (playing != null) {
            try {
                playing.stop();
            }
            catch (Throwable e) {
                // Nothing else can be done for a sound that will not stop.
            }
            playing = null;
        }
    }
}
