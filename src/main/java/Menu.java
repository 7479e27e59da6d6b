/**
 * The sound player that the games hold: sounds registered in slots, played and stopped on one
 * channel.
 */
public abstract class Menu {

    /**
     * Registers sound resId in slot. loop is -1 to play it forever or 1 to play it once. flag is
     * not used.
     */
    public abstract void addSound(int slot, int resId, int loop, int flag);

    /** Turns the sound on or mutes it. */
    public abstract void setEnabled(boolean on);

    /** Starts the sound of slot on the channel. */
    public abstract void play(int channel, int slot);

    /** Stops the channel. Nothing happens when nothing plays. */
    public abstract void stop(int channel);
}
