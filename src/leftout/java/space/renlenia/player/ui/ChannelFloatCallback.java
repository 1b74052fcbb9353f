/*
 * Turns a boxed float into a call to PlayerScreenKt.onChannelValueChange, along with a channel,
 * view model, selection, programme and three holders stored at construction. The fields are final
 * and set once, so every call forwards the same stored objects and only the float changes.
 */
package space.renlenia.player.ui;

import callbacks.ValueCallback;

import androidx.compose.runtime.j0_2;
import androidx.compose.runtime.k0_2;
import androidx.compose.runtime.n0_2;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;
import space.renlenia.player.data.DecoderPolicy;
import space.renlenia.player.data.Programme;

public final class ChannelFloatCallback
    implements ValueCallback
{

    public final Channel channel;


    public final RenleNiaViewModel viewModel;


    public final n0_2 pinState;


    public final j0_2 dragState;


    public final k0_2 scrollState;


    public final Programme programme;


    public final DecoderPolicy.Selection selection;

    public ChannelFloatCallback(Channel channel1, RenleNiaViewModel taptvviewmodel, DecoderPolicy.Selection selection1, Programme programme1, n0_2 pinState1, k0_2 scrollState1, j0_2 dragState1)
    {
        channel = channel1;
        viewModel = taptvviewmodel;
        selection = selection1;
        programme = programme1;
        pinState = pinState1;
        scrollState = scrollState1;
        dragState = dragState1;
    }

    @Override
    public final Object invoke(Object obj)
    {
        // The argument must be a non-null Float. Any other type fails the cast with
        // ClassCastException, and null fails unboxing with NullPointerException.
        float f = ((Float)obj).floatValue();
        Channel channel1 = channel;
        RenleNiaViewModel taptvviewmodel = viewModel;
        DecoderPolicy.Selection selection1 = selection;
        Programme programme1 = programme;
        n0_2 pinState1 = pinState;
        k0_2 scrollState1 = scrollState;
        j0_2 dragState1 = dragState;
        // Arguments keep the constructor's order, with the float added last; the handler's result
        // is returned unchanged.
        return PlayerScreenKt.onChannelValueChange(channel1, taptvviewmodel, selection1, programme1, pinState1, scrollState1, dragState1, f);
    }
}
