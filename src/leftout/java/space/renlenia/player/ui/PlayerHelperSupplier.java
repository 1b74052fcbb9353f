/*
 * Stores an ExoPlayer and one n0_2 holder. On invoke, it calls PlayerScreenKt.togglePlayback with
 * them when kind is 0, or reloadPlayback for any other kind, and returns that call's result.
 */
package space.renlenia.player.ui;

import A2.a_2;

public final class PlayerHelperSupplier implements a_2 {
    public final int kind;
    public final androidx.media3.exoplayer.ExoPlayer player;
    public final androidx.compose.runtime.n0_2 state;

    public PlayerHelperSupplier(androidx.media3.exoplayer.ExoPlayer player, androidx.compose.runtime.n0_2 state, int kind) {
        this.kind = kind;
        this.player = player;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return PlayerScreenKt.togglePlayback(player, state);
            default:
                return PlayerScreenKt.reloadPlayback(player, state);
        }
    }
}
