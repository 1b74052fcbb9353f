/*
 * Holds a channel list, a TapPalette, a label, a view model, two long values, the current Channel,
 * an l0_2 state and an l_2 callback. On a one-argument invoke it casts that argument to A_2 and
 * passes it last, after all nine captured values, to PlayerScreenKt.channelListItems.
 */
package space.renlenia.player.ui;

import A2.l_2;

import androidx.compose.foundation.lazy.A_2;
import androidx.compose.runtime.l0_2;

import java.util.List;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;

public final class LazyListItemsLambda implements l_2 {
    /**
     * A raw List, so the element type is not checked here; callers must supply whatever element
     * type channelListItems expects.
     */
    public final List channels;
    public final TapPalette palette;
    public final String label;
    public final RenleNiaViewModel viewModel;
    public final long primaryValue;
    public final long secondaryValue;
    public final Channel channel;
    public final l0_2 sharedState;
    public final l_2 callback;

    public LazyListItemsLambda(List channels, TapPalette palette, String label, RenleNiaViewModel viewModel, long primaryValue, long secondaryValue, Channel channel, l0_2 sharedState, l_2 callback) {
        this.channels = channels;
        this.palette = palette;
        this.label = label;
        this.viewModel = viewModel;
        this.primaryValue = primaryValue;
        this.secondaryValue = secondaryValue;
        this.channel = channel;
        this.sharedState = sharedState;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object obj) {
        // The cast happens before the call, so a non-A_2 argument throws ClassCastException here
        // rather than inside channelListItems.
        return PlayerScreenKt.channelListItems(this.channels, this.palette, this.label, this.viewModel, this.primaryValue, this.secondaryValue, this.channel, this.sharedState, this.callback, (A_2) obj);
    }
}
