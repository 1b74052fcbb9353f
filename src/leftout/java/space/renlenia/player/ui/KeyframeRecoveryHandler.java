/*
 * Captures a player, its diagnostics, the stream URL, the channel, a source label, a scope, an
 * error message and four Compose state holders. It turns them into a one-argument callback for a
 * HlsTsStartupProbe.KeyframeRecovery result. invoke casts its argument to that type and forwards
 * it, last, with every captured value to PlayerScreenKt$PlayerScreen$11$1.onKeyframeRecovery,
 * which handles the recovery itself. All fields are final, so each instance always reports against
 * the same player, URL and retry count.
 */
package space.renlenia.player.ui;

import android.os.Handler;

import androidx.compose.runtime.X0_2;
import androidx.media3.exoplayer.ExoPlayer;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;
import space.renlenia.player.data.ExoPlaybackDiagnostics;
import space.renlenia.player.data.HlsTsStartupProbe;

public final class KeyframeRecoveryHandler implements A2.l_2 {
    public final Handler handler;
    public final int retryCount;
    public final RenleNiaViewModel viewModel;
    public final ExoPlaybackDiagnostics diagnostics;
    public final ExoPlayer player;
    public final String streamUrl;
    public final Channel channel;
    public final String sourceLabel;
    public final X0_2 scope;
    public final String errorMessage;
    public final androidx.compose.runtime.n0_2 isPlayingState;
    public final androidx.compose.runtime.n0_2 isBufferingState;
    public final androidx.compose.runtime.n0_2 isReadyState;
    public final androidx.compose.runtime.l0_2 lastFrameState;

    /**
     * retryCount is fixed per instance, so a different count needs a new handler.
     */
    public KeyframeRecoveryHandler(Handler handler, int retryCount, RenleNiaViewModel viewModel, ExoPlaybackDiagnostics diagnostics, ExoPlayer player, String streamUrl, Channel channel, String sourceLabel, X0_2 scope, String errorMessage, androidx.compose.runtime.n0_2 isPlayingState, androidx.compose.runtime.n0_2 isBufferingState, androidx.compose.runtime.n0_2 isReadyState, androidx.compose.runtime.l0_2 lastFrameState) {
        this.handler = handler;
        this.retryCount = retryCount;
        this.viewModel = viewModel;
        this.diagnostics = diagnostics;
        this.player = player;
        this.streamUrl = streamUrl;
        this.channel = channel;
        this.sourceLabel = sourceLabel;
        this.scope = scope;
        this.errorMessage = errorMessage;
        this.isPlayingState = isPlayingState;
        this.isBufferingState = isBufferingState;
        this.isReadyState = isReadyState;
        this.lastFrameState = lastFrameState;
    }

    @Override public final Object invoke(Object value) {
        // Anything other than a KeyframeRecovery throws ClassCastException here; null passes the
        // cast and reaches onKeyframeRecovery as null.
        HlsTsStartupProbe.KeyframeRecovery recovery = (HlsTsStartupProbe.KeyframeRecovery) value;
        androidx.compose.runtime.n0_2 isBufferingState = this.isBufferingState;
        androidx.compose.runtime.n0_2 isReadyState = this.isReadyState;
        return PlayerScreenKt$PlayerScreen$11$1.onKeyframeRecovery(handler, retryCount, viewModel, diagnostics, player, streamUrl, channel, sourceLabel, scope, errorMessage, this.isPlayingState, isBufferingState, isReadyState, lastFrameState, recovery);
    }
}
