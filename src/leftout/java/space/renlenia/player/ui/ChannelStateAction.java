/*
 * Binds a view model, a channel and two state holders to a selector so that a no-argument invoke
 * can route all four values to one of three screen functions. The fields are fixed at construction
 * and passed in the same order on every call.
 */
package space.renlenia.player.ui;

import A2.a_2;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;

public final class ChannelStateAction implements a_2 {
    public final int kind;
    public final Channel channel;

    public final androidx.compose.runtime.n0_2 channelState;

    public final RenleNiaViewModel viewModel;
    public final androidx.compose.runtime.n0_2 pinState;

    /**
     * kind is stored as given, with no range check; invoke decides which value reaches which
     * target.
     */
    public ChannelStateAction(RenleNiaViewModel model, Channel channel, androidx.compose.runtime.n0_2 channelState, androidx.compose.runtime.n0_2 pinState, int kind) {
        this.kind = kind;
        this.viewModel = model;
        this.channel = channel;
        this.channelState = channelState;
        this.pinState = pinState;
    }

    /**
     * This form has no selector argument and fixes kind at 2, which matches no case in invoke, so
     * every call goes to ScreensKt.e4.
     */
    public ChannelStateAction(RenleNiaViewModel viewModel, Channel channel, androidx.compose.runtime.n0_2 channelState, androidx.compose.runtime.n0_2 pinState) {
        this.kind = 2;
        this.channel = channel;
        this.channelState = channelState;
        this.viewModel = viewModel;
        this.pinState = pinState;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 and 1 call PlayerScreenKt functions; any other value, such as 2 or -1, takes the
        // default branch.
        switch (kind) {
            case 0: return PlayerScreenKt.k2(viewModel, channel, channelState, pinState);
            case 1: return PlayerScreenKt.j0(viewModel, channel, channelState, pinState);
            default: return ScreensKt.e4(viewModel, channel, channelState, pinState);
        }
    }
}
