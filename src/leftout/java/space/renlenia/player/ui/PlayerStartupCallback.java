/*
 * Bundles the state a player startup flow needs and passes it on. That state is a token, a view
 * model, diagnostics, a channel, a source string, three n0_2 states, a Handler, an ExoPlayer, an
 * X0_2 holder, an extra value and an l0_2 state. On a one-argument invoke it sends all of this
 * plus the argument to one of two handlers in PlayerScreenKt$PlayerScreen$11$1. Variant 0 treats
 * the argument as a String message; variant 1 treats it as an HlsTsStartupProbe.KeyframeRecovery.
 * The two constructors take their arguments in different orders, and each fixes its own variant.
 */
package space.renlenia.player.ui;

import android.os.Handler;

import androidx.compose.runtime.X0_2;
import androidx.compose.runtime.l0_2;
import androidx.compose.runtime.n0_2;
import androidx.media3.exoplayer.ExoPlayer;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;
import space.renlenia.player.data.ExoPlaybackDiagnostics;
import space.renlenia.player.data.HlsTsStartupProbe;

public final class PlayerStartupCallback implements A2.l_2 {
    /** Selects which call {@link #invoke} makes. */
    public final int variant;
    public final int token;
    public final RenleNiaViewModel viewModel;
    public final ExoPlaybackDiagnostics diagnostics;
    public final Channel channel;
    public final String source;
    public final n0_2 primaryState;
    public final n0_2 secondaryState;
    public final n0_2 tertiaryState;
    public final Handler handler;
    public final ExoPlayer player;
    public final X0_2 holder;
    /**
     * Typed Object because the constructors store different types here: an n0_2 for variant 0 and
     * a String for variant 1. invoke casts it back accordingly.
     */
    public final Object extra;
    public final l0_2 sharedState;

    /**
     * Parameter order here matches handleStartupMessage, with the token first.
     */
    public PlayerStartupCallback(int token, RenleNiaViewModel viewModel, ExoPlaybackDiagnostics diagnostics, Channel channel, String source, n0_2 primaryState, n0_2 secondaryState, n0_2 tertiaryState, Handler handler, ExoPlayer player, X0_2 holder, n0_2 extra, l0_2 sharedState) {
        this.variant = 0;
        this.token = token;
        this.viewModel = viewModel;
        this.diagnostics = diagnostics;
        this.channel = channel;
        this.source = source;
        this.primaryState = primaryState;
        this.secondaryState = secondaryState;
        this.tertiaryState = tertiaryState;
        this.handler = handler;
        this.player = player;
        this.holder = holder;
        this.extra = extra;
        this.sharedState = sharedState;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.variant) {
            case 0:
                // Variant 0 casts extra back to n0_2 and the argument to String; a non-String
                // argument throws ClassCastException.
                return PlayerScreenKt$PlayerScreen$11$1.handleStartupMessage(this.token, this.viewModel, this.diagnostics, this.channel, this.source, this.primaryState, this.secondaryState, this.tertiaryState, this.handler, this.player, this.holder, (n0_2) this.extra, this.sharedState, (String) obj);
            default:
                // Variant 1 passes the handler first and reorders the rest, with player before
                // source and extra as a String before the holder. The handler's parameter order,
                // not the field order, therefore decides this call, and the argument must be a
                // KeyframeRecovery.
                return PlayerScreenKt$PlayerScreen$11$1.handleKeyframeRecovery(this.handler, this.token, this.viewModel, this.diagnostics, this.player, this.source, this.channel, (String) this.extra, this.holder, this.primaryState, this.secondaryState, this.tertiaryState, this.sharedState, (HlsTsStartupProbe.KeyframeRecovery) obj);
        }
    }

    /**
     * Parameter order here matches handleKeyframeRecovery, with the handler first and the token
     * second.
     */
    public PlayerStartupCallback(Handler handler, int token, RenleNiaViewModel viewModel, ExoPlaybackDiagnostics diagnostics, ExoPlayer player, String source, Channel channel, String extra, X0_2 holder, n0_2 primaryState, n0_2 secondaryState, n0_2 tertiaryState, l0_2 sharedState) {
        this.variant = 1;
        this.handler = handler;
        this.token = token;
        this.viewModel = viewModel;
        this.diagnostics = diagnostics;
        this.player = player;
        this.source = source;
        this.channel = channel;
        this.extra = extra;
        this.holder = holder;
        this.primaryState = primaryState;
        this.secondaryState = secondaryState;
        this.tertiaryState = tertiaryState;
        this.sharedState = sharedState;
    }
}
