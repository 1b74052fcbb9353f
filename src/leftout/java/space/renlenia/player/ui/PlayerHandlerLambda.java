/*
 * Serves two unrelated two-argument calls through one class: a playback event handler in
 * PlayerScreenKt$PlayerScreen$11$1 and a composable dialog in ScreensKt. The first constructor
 * fixes variant 0 and the second variant 1. Both fill the same six object slots, owner through
 * sink, with different types, and invoke casts them back per variant. The meaning of the invoke
 * arguments also changes: a String and a boxed int for the event handler, a Composer and a boxed
 * int for the dialog.
 */
package space.renlenia.player.ui;

import A2.a_2;
import A2.l_2;

import android.os.Handler;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.X0_2;
import androidx.media3.exoplayer.ExoPlayer;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;
import space.renlenia.player.data.ExoPlaybackDiagnostics;

public final class PlayerHandlerLambda implements A2.p_2 {
    /** Selects which call {@link #invoke} makes. */
    public final int variant;
    /**
     * Variant 0 passes this int first, ahead of the Handler; variant 1 passes it last, just before
     * the Composer.
     */
    public final int token;
    public final Object owner;
    public final Object source;
    public final Object subject;
    public final Object detail;
    public final Object extra;
    public final Object sink;

    public PlayerHandlerLambda(int token, Handler handler, ExoPlaybackDiagnostics diagnostics, Channel channel, X0_2 holder, X0_2 otherHolder, ExoPlayer player) {
        this.variant = 0;
        this.token = token;
        this.owner = handler;
        this.source = diagnostics;
        this.subject = channel;
        this.detail = holder;
        this.extra = otherHolder;
        this.sink = player;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            case 0:
                // The second argument is unboxed from Integer in both variants, so a null there
                // throws NullPointerException, and a non-String first argument throws
                // ClassCastException.
                return PlayerScreenKt$PlayerScreen$11$1.handlePlaybackEvent(this.token, (Handler) this.owner, (ExoPlaybackDiagnostics) this.source, (Channel) this.subject, (X0_2) this.detail, (X0_2) this.extra, (ExoPlayer) this.sink, (String) obj, ((Integer) obj2).intValue());
            default:
                // Variant 1 reads owner as the view model, source through detail as three Strings,
                // extra as an a_2 and sink as an l_2.
                return ScreensKt.modelDialogContent((RenleNiaViewModel) this.owner, (String) this.source, (String) this.subject, (String) this.detail, (a_2) this.extra, (l_2) this.sink, this.token, (Composer) obj, ((Integer) obj2).intValue());
        }
    }

    public PlayerHandlerLambda(RenleNiaViewModel viewModel, String source, String subject, String detail, a_2 action, l_2 callback, int token) {
        this.variant = 1;
        this.owner = viewModel;
        this.source = source;
        this.subject = subject;
        this.detail = detail;
        this.extra = action;
        this.sink = callback;
        this.token = token;
    }
}
