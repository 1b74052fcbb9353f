package space.renlenia.player.data;

/**
 * Holds the same buffer numbers as RenleNiaFastLiveProfile. Changing one does not change the other.
 */
public final class RenleNiaLiveLoadControl {
    public static final int BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5000;
    public static final int BUFFER_FOR_PLAYBACK_MS = 2500;
    public static final int MAX_BUFFER_MS = 50000;
    public static final int MIN_BUFFER_MS = 50000;
    public static final int $stable = 0;
    public static final RenleNiaLiveLoadControl INSTANCE = new RenleNiaLiveLoadControl();

    private RenleNiaLiveLoadControl() {
    }
}
