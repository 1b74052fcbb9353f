/*
 * Captures a view model, a channel and one state holder and, on invoke, passes them in that order
 * to one of nine screen functions picked by kind. Kinds 0 to 5 reach PlayerScreenKt and the rest
 * reach ScreensKt.
 */
package space.renlenia.player.ui;

import A2.a_2;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;

public final class ChannelStateAction3 implements a_2 {
    public final int kind;

    public final RenleNiaViewModel viewModel;

    public final Channel channel;

    public final androidx.compose.runtime.n0_2 state;

    public ChannelStateAction3(RenleNiaViewModel viewModel, Channel channel, androidx.compose.runtime.n0_2 state, int kind) {
        this.kind = kind;
        this.viewModel = viewModel;
        this.channel = channel;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        // Only 0 to 7 have their own case; every other kind, including negatives, calls
        // ScreensKt.P4.
        switch (kind) {
            case 0: return PlayerScreenKt.c0(viewModel, channel, state);
            case 1: return PlayerScreenKt.v1(viewModel, channel, state);
            case 2: return PlayerScreenKt.C(viewModel, channel, state);
            case 3: return PlayerScreenKt.F0(viewModel, channel, state);
            case 4: return PlayerScreenKt.d(viewModel, channel, state);
            case 5: return PlayerScreenKt.K(viewModel, channel, state);
            case 6: return ScreensKt.e1(viewModel, channel, state);
            case 7: return ScreensKt.T3(viewModel, channel, state);
            default: return ScreensKt.P4(viewModel, channel, state);
        }
    }
}
