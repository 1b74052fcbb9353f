/*
 * Routes one argument, together with one stored value, to one of three targets chosen by kind. The
 * targets are disposePlayerEffect with an ExoPlayer, keyForIndex with a List, and applyLabel with
 * a String.
 */
package space.renlenia.player.ui;

import java.util.List;

import n.B_2;

public final class PlayerValueDispatch implements A2.l_2 {
    public final int kind;
    public final Object value;

    public PlayerValueDispatch(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Object invoke(Object argument) {
        switch (kind) {
            case 0:
                return PlayerScreenKt.disposePlayerEffect((androidx.media3.exoplayer.ExoPlayer) value, (androidx.compose.runtime.N_2) argument);
            case 1:
                // This branch passes the argument first and the stored value second, the reverse
                // of the other two branches.
                return ScreensKt.keyForIndex((Integer) argument, (List) value);
            default:
                return ScreensKt.applyLabel((String) value, (B_2) argument);
        }
    }
}
