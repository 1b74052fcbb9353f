/*
 * Stores two lists, the view model, a channel and seven holders, and on each no-argument call
 * passes them to PlayerScreenKt.onChannelListContent, returning whatever it returns. All fields
 * are final, so repeated calls hand over the same objects.
 */
package space.renlenia.player.ui;

import callbacks.ValueSupplier;

import androidx.compose.runtime.k0_2;
import androidx.compose.runtime.n0_2;

import java.util.List;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;

public final class ChannelListContent
    implements ValueSupplier
{

    public final List channelList;


    public final List programmeList;


    public final RenleNiaViewModel viewModel;


    public final k0_2 selectionState;


    public final Channel channel;


    public final k0_2 scrollState;


    public final k0_2 hoverState;


    public final n0_2 focusState;


    public final n0_2 visibleState;


    public final n0_2 errorState;


    public final n0_2 loadingState;

    /**
     * Three k0_2 and four n0_2 parameters share types, so the compiler cannot catch a misordered
     * argument. The caller must keep the order the handler expects.
     */
    public ChannelListContent(List list, List list1, RenleNiaViewModel taptvviewmodel, k0_2 selectionState1, Channel channel1, k0_2 scrollState1, k0_2 hoverState1, n0_2 focusState1, n0_2 visibleState1, n0_2 errorState1, n0_2 loadingState1)
    {
        channelList = list;
        programmeList = list1;
        viewModel = taptvviewmodel;
        selectionState = selectionState1;
        channel = channel1;
        scrollState = scrollState1;
        hoverState = hoverState1;
        focusState = focusState1;
        visibleState = visibleState1;
        errorState = errorState1;
        loadingState = loadingState1;
    }

    @Override
    public final Object invoke()
    {
        // The arguments go out in the constructor's order.
        Object obj = PlayerScreenKt.onChannelListContent(channelList, programmeList, viewModel, selectionState, channel, scrollState, hoverState, focusState, visibleState, errorState, loadingState);
        return obj;
    }
}
