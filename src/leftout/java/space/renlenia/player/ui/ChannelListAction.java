/*
 * Stores two lists, the view model, a channel and seven holders, and on each no-argument call
 * forwards them all to PlayerScreenKt.onChannelListAction, returning its result unchanged. No
 * logic lives here, so the behaviour depends on that handler. Because every field is final, each
 * call reuses the same stored values.
 */
package space.renlenia.player.ui;

import callbacks.ValueSupplier;

import androidx.compose.runtime.k0_2;
import androidx.compose.runtime.n0_2;

import java.util.List;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;

public final class ChannelListAction
    implements ValueSupplier
{

    public final List channelList;


    public final List programmeList;


    public final RenleNiaViewModel viewModel;


    public final k0_2 searchState;


    public final Channel channel;


    public final k0_2 focusState;


    public final k0_2 scrollState;


    public final n0_2 filterText;


    public final n0_2 sortOrder;


    public final n0_2 visibleState;


    public final n0_2 errorState;

    /**
     * The first list becomes channelList and the second programmeList. The three k0_2 and four
     * n0_2 parameters also share types, so a swapped argument still compiles but reaches the
     * handler in the wrong position.
     */
    public ChannelListAction(List list, List list1, RenleNiaViewModel taptvviewmodel, k0_2 searchState1, Channel channel1, k0_2 focusState1, k0_2 scrollState1, n0_2 filterText1, n0_2 sortOrder1, n0_2 visibleState1, n0_2 errorState1)
    {
        channelList = list;
        programmeList = list1;
        viewModel = taptvviewmodel;
        searchState = searchState1;
        channel = channel1;
        focusState = focusState1;
        scrollState = scrollState1;
        filterText = filterText1;
        sortOrder = sortOrder1;
        visibleState = visibleState1;
        errorState = errorState1;
    }

    @Override
    public final Object invoke()
    {
        Object obj = PlayerScreenKt.onChannelListAction(channelList, programmeList, viewModel, searchState, channel, focusState, scrollState, filterText, sortOrder, visibleState, errorState);
        return obj;
    }
}
