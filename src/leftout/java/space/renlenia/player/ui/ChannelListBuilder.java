/*
 * Stores thirteen values from a player screen. When invoked with a lazy list scope, it passes all
 * of them plus that scope to PlayerScreenKt.buildChannelListContent and returns that call's
 * result. The class does no work of its own: the constructor only assigns references, with no
 * copying or null checks, so a null field reaches the builder as null.
 */
package space.renlenia.player.ui;

import java.util.List;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;

public final class ChannelListBuilder implements A2.l_2 {
    public final List programmes;
    public final RenleNiaViewModel viewModel;
    public final Channel channel;
    public final TapPalette palette;
    public final List channels;
    /**
     * startTime and endTime are passed on as raw longs, and no order between them is checked here.
     */
    public final long startTime;
    public final long endTime;
    public final androidx.compose.runtime.k0_2 scrollState;
    public final androidx.compose.runtime.l0_2 listState;
    public final androidx.compose.runtime.l0_2 focusRequester;
    public final androidx.compose.runtime.k0_2 lazyState;
    public final androidx.compose.runtime.n0_2 selectedState;
    public final androidx.compose.runtime.n0_2 visibleState;

    /**
     * Fields are assigned one-to-one from the parameters. scrollState and lazyState are both k0_2,
     * listState and focusRequester are both l0_2, and selectedState and visibleState are both
     * n0_2. Swapping the two values within any of these pairs would compile without error, but the
     * builder would get them in the wrong slots.
     */
    public ChannelListBuilder(List programmes, RenleNiaViewModel viewModel, Channel channel, TapPalette palette,
            List channels, long startTime, long endTime, androidx.compose.runtime.k0_2 scrollState,
            androidx.compose.runtime.l0_2 listState, androidx.compose.runtime.l0_2 focusRequester,
            androidx.compose.runtime.k0_2 lazyState, androidx.compose.runtime.n0_2 selectedState,
            androidx.compose.runtime.n0_2 visibleState) {
        this.programmes = programmes;
        this.viewModel = viewModel;
        this.channel = channel;
        this.palette = palette;
        this.channels = channels;
        this.startTime = startTime;
        this.endTime = endTime;
        this.scrollState = scrollState;
        this.listState = listState;
        this.focusRequester = focusRequester;
        this.lazyState = lazyState;
        this.selectedState = selectedState;
        this.visibleState = visibleState;
    }

    @Override
    public final Object invoke(Object scope) {
        // The cast is unchecked. A non-scope argument throws ClassCastException before
        // buildChannelListContent is reached.
        androidx.compose.foundation.lazy.A_2 lazyScope = (androidx.compose.foundation.lazy.A_2) scope;
        // These locals hold the same values as the fields passed directly in the call below, so
        // the arguments are unchanged either way.
        List programmes = this.programmes;
        Channel channel = this.channel;
        List channels = this.channels;
        androidx.compose.runtime.k0_2 lazyState = this.lazyState;
        androidx.compose.runtime.n0_2 selectedState = this.selectedState;
        return PlayerScreenKt.buildChannelListContent(programmes, viewModel, channel, palette, channels, startTime, endTime,
                scrollState, listState, focusRequester, lazyState, selectedState, visibleState, lazyScope);
    }
}
