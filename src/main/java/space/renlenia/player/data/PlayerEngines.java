/*
 * Integer codes for engine choices, AUTO 0 through EXTERNAL 3; the private constructor leaves
 * INSTANCE as the only object.
 */
package space.renlenia.player.data;

public final class PlayerEngines {
    public static final int $stable = 0;
    public static final int AUTO = 0;
    public static final int EXO = 1;
    public static final int EXTERNAL = 3;
    public static final PlayerEngines INSTANCE = new PlayerEngines();
    public static final int VLC = 2;

    private PlayerEngines() {
    }
}
