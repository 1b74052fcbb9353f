/*
 * Captures a channel, the view model, an ExoPlayer and four state holders into a no-argument
 * callback. Each invoke hands all seven to PlayerScreenKt.startPlayback in the same order.
 */
package space.renlenia.player.ui;

import A2.a_2;

import androidx.media3.exoplayer.ExoPlayer;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;

public final class PlayerStartupAction implements a_2 {
    public final Channel channel;
    public final RenleNiaViewModel viewModel;
    public final ExoPlayer player;
    public final androidx.compose.runtime.n0_2 positionState;
    public final androidx.compose.runtime.n0_2 errorState;
    public final androidx.compose.runtime.n0_2 loadingState;
    /**
     * startedState is the only androidx.compose.runtime.k0_2 field; the other three holders are
     * n0_2, so it cannot be swapped with them without a compile error.
     */
    public final androidx.compose.runtime.k0_2 startedState;

    public PlayerStartupAction(Channel channel, RenleNiaViewModel viewModel, ExoPlayer player, androidx.compose.runtime.n0_2 positionState, androidx.compose.runtime.n0_2 errorState, androidx.compose.runtime.n0_2 loadingState, androidx.compose.runtime.k0_2 startedState) {
        this.channel = channel;
        this.viewModel = viewModel;
        this.player = player;
        this.positionState = positionState;
        this.errorState = errorState;
        this.loadingState = loadingState;
        this.startedState = startedState;
    }

    /**
     * Nothing here guards against repeated calls; what a second invoke does depends only on
     * startPlayback.
     */
    @Override public final Object invoke() {
        Channel channel = this.channel;
        androidx.compose.runtime.n0_2 positionState = this.positionState;
        androidx.compose.runtime.n0_2 errorState = this.errorState;
        return PlayerScreenKt.startPlayback(channel, viewModel, player, positionState, errorState, loadingState, startedState);
    }
}
