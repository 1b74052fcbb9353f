/*
 * Turns a boxed float into a call to PlayerScreenKt.onProgrammeValueChange, passing along fifteen
 * values stored at construction: a programme, channel, selection, view model, ExoPlayer and ten
 * holders of the types n0_2, l0_2, k0_2 and j0_2. The fields are final, so only the float differs
 * between calls. The handler's result is returned as it is.
 */
package space.renlenia.player.ui;

import callbacks.ValueCallback;

import androidx.compose.runtime.j0_2;
import androidx.compose.runtime.k0_2;
import androidx.compose.runtime.l0_2;
import androidx.compose.runtime.n0_2;
import androidx.media3.exoplayer.ExoPlayer;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;
import space.renlenia.player.data.DecoderPolicy;
import space.renlenia.player.data.Programme;

public final class ProgrammeFloatCallback
    implements ValueCallback
{

    public final Channel channel;


    public final RenleNiaViewModel viewModel;


    public final l0_2 sizeState;


    public final k0_2 scrollState;


    public final j0_2 dragState;


    public final n0_2 visibleState;


    public final n0_2 focusState;


    public final n0_2 pinState;


    public final l0_2 heightState;


    public final l0_2 alphaState;


    public final l0_2 offsetState;


    public final Programme programme;


    public final ExoPlayer player;


    public final DecoderPolicy.Selection selection;


    public final n0_2 hoverState;

    /**
     * The constructor order is the same as the call order in invoke. Four l0_2 and four n0_2
     * parameters share types, so misordering them compiles without error.
     */
    public ProgrammeFloatCallback(Programme programme1, RenleNiaViewModel taptvviewmodel, n0_2 hoverState1, j0_2 dragState1, Channel channel1, DecoderPolicy.Selection selection1, ExoPlayer exoplayer, l0_2 sizeState1, k0_2 scrollState1, n0_2 visibleState1, 
            l0_2 alphaState1, l0_2 heightState1, n0_2 focusState1, l0_2 offsetState1, n0_2 pinState1)
    {
        programme = programme1;
        viewModel = taptvviewmodel;
        hoverState = hoverState1;
        dragState = dragState1;
        channel = channel1;
        selection = selection1;
        player = exoplayer;
        sizeState = sizeState1;
        scrollState = scrollState1;
        visibleState = visibleState1;
        alphaState = alphaState1;
        heightState = heightState1;
        focusState = focusState1;
        offsetState = offsetState1;
        pinState = pinState1;
    }

    @Override
    public final Object invoke(Object obj)
    {
        // A null argument fails unboxing with NullPointerException, and a non-Float argument fails
        // the cast.
        float f = ((Float)obj).floatValue();
        Channel channel1 = channel;
        l0_2 offsetState1 = offsetState;
        n0_2 pinState1 = pinState;
        // The float goes last, after offsetState and pinState.
        return PlayerScreenKt.onProgrammeValueChange(programme, viewModel, hoverState, dragState, channel1, selection, player, sizeState, scrollState, visibleState, alphaState, heightState, focusState, offsetState1, pinState1, f);
    }
}
