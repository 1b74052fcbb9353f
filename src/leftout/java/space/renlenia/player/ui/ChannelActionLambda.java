/*
 * Binds a view model and a channel into a callback whose no-argument invoke hands both to one of
 * two PlayerScreenKt functions, chosen by kind.
 */
package space.renlenia.player.ui;

import A2.a_2;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;

public final class ChannelActionLambda implements a_2 {
    public final int kind;
    public final RenleNiaViewModel viewModel;
    public final Channel channel;

    public ChannelActionLambda(RenleNiaViewModel viewModel, Channel channel, int kind) {
        this.kind = kind;
        this.viewModel = viewModel;
        this.channel = channel;
    }

    @Override public final Object invoke() {
        // Only kind 0 calls toggleFavorite; every other kind, for example 1 or 7, goes to
        // playChannel with the same view model and channel.
        switch (kind) {
            case 0:
                return PlayerScreenKt.toggleFavorite(viewModel, channel);
            default:
                {
                    Channel channel2 = channel;
                    return PlayerScreenKt.playChannel(viewModel, channel2);
                }
        }
    }
}
