/*
 * Bundles playback diagnostics, a channel, two ints, two state holders and an ExoPlayer as a
 * Runnable. When run, it passes all seven values, in constructor order, to
 * PlayerScreenKt$PlayerScreen$11$1, calling s for kind 0 and r for any other kind. Both ints are
 * copied at construction, so later changes to the caller's values do not reach a run.
 */
package space.renlenia.player.ui;

import androidx.compose.runtime.X0_2;
import androidx.media3.exoplayer.ExoPlayer;

import space.renlenia.player.data.Channel;
import space.renlenia.player.data.ExoPlaybackDiagnostics;

public final class PlaybackRunnable implements Runnable {
    public final int kind;
    public final ExoPlaybackDiagnostics diagnostics;
    public final Channel channel;

    public final int position;

    public final int bound;
    public final X0_2 stateA;
    public final X0_2 stateB;
    public final ExoPlayer player;

    public PlaybackRunnable(ExoPlaybackDiagnostics diagnostics, Channel channel, int position, int bound, X0_2 stateA, X0_2 stateB, ExoPlayer player, int kind) {
        this.kind = kind;
        this.diagnostics = diagnostics;
        this.channel = channel;
        this.position = position;
        this.bound = bound;
        this.stateA = stateA;
        this.stateB = stateB;
        this.player = player;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: PlayerScreenKt$PlayerScreen$11$1.s(diagnostics, channel, position, bound, stateA, stateB, player); return;
            // Both branches pass the same seven arguments; only the target method differs.
            default: PlayerScreenKt$PlayerScreen$11$1.r(diagnostics, channel, position, bound, stateA, stateB, player); return;
        }
    }
}
