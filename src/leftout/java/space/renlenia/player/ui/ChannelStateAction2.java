/*
 * Captures a view model, a channel and one state holder, and on each invoke forwards the three, in
 * that order, to one of fifteen screen functions picked by kind. Kinds 0 to 8 go to PlayerScreenKt
 * and the rest to ScreensKt, and the call's result is returned unchanged.
 */
package space.renlenia.player.ui;

import A2.a_2;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;

public final class ChannelStateAction2 implements a_2 {
    /**
     * Read on every invoke and never reassigned, so one instance always reaches the same target.
     */
    public final int kind;

    public final RenleNiaViewModel viewModel;

    public final Channel channel;

    public final androidx.compose.runtime.n0_2 state;

    public ChannelStateAction2(RenleNiaViewModel viewModel, Channel channel, androidx.compose.runtime.n0_2 state, int kind) {
        this.kind = kind;
        this.viewModel = viewModel;
        this.channel = channel;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 to 13 each have their own case; any other value, for example 14 or -1, falls to
        // the default and calls ScreensKt.F4.
        switch (kind) {
            case 0: return PlayerScreenKt.a1(viewModel, channel, state);
            case 1: return PlayerScreenKt.Y1(viewModel, channel, state);
            case 2: return PlayerScreenKt.H1(viewModel, channel, state);
            case 3: return PlayerScreenKt.g2(viewModel, channel, state);
            case 4: return PlayerScreenKt.C1(viewModel, channel, state);
            case 5: return PlayerScreenKt.D(viewModel, channel, state);
            case 6: return PlayerScreenKt.t0(viewModel, channel, state);
            case 7: return PlayerScreenKt.p1(viewModel, channel, state);
            case 8: return PlayerScreenKt.r(viewModel, channel, state);
            case 9: return ScreensKt.m4(viewModel, channel, state);
            case 10: return ScreensKt.i4(viewModel, channel, state);
            case 11: return ScreensKt.c0(viewModel, channel, state);
            case 12: return ScreensKt.I1(viewModel, channel, state);
            case 13: return ScreensKt.a4(viewModel, channel, state);
            default: return ScreensKt.F4(viewModel, channel, state);
        }
    }
}
