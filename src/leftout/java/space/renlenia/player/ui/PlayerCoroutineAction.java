/*
 * Holds a w_2 scope, the view model, an ExoPlayer and six n0_2 holders, and on each no-argument
 * call switches on kind to one of five PlayerScreenKt functions: launchPlayback, launchStop,
 * launchRetry, launchReload or launchSwitch. Every branch passes the same nine stored values in
 * the same order, so kind alone picks the behaviour.
 */
package space.renlenia.player.ui;

import callbacks.ValueSupplier;

import androidx.compose.runtime.n0_2;
import androidx.media3.exoplayer.ExoPlayer;

import kotlinx.coroutines.w_2;

import space.renlenia.player.RenleNiaViewModel;

public final class PlayerCoroutineAction
    implements ValueSupplier
{
    public final int kind;

    public final n0_2 pinState;

    public final n0_2 errorState;

    public final n0_2 retryState;

    public final n0_2 loadingState;

    public final w_2 coroutineScope;

    public final ExoPlayer player;

    public final n0_2 selectedState;

    public final RenleNiaViewModel viewModel;

    public final n0_2 openState;

    /**
     * i becomes kind. Values 0 to 3 each pick their own branch, and any other value, such as 4 or
     * -1, falls through to launchSwitch. The six n0_2 parameters share one type, so the caller
     * must keep their order.
     */
    public PlayerCoroutineAction(w_2 scope, RenleNiaViewModel taptvviewmodel, ExoPlayer exoplayer, n0_2 openState1, n0_2 selectedState1, n0_2 loadingState1, n0_2 retryState1, n0_2 pinState1, 
            n0_2 errorState1, int i)
    {
        kind = i;
        coroutineScope = scope;
        viewModel = taptvviewmodel;
        player = exoplayer;
        openState = openState1;
        selectedState = selectedState1;
        loadingState = loadingState1;
        retryState = retryState1;
        pinState = pinState1;
        errorState = errorState1;
    }

    @Override
    public final Object invoke()
    {
        // kind is boxed to Integer and unboxed again for the switch, and the other fields are
        // widened to Object and cast back in each branch. The effect is the same as passing the
        // fields directly.
        Object obj = kind;
        Object obj1 = loadingState;
        Object obj2 = retryState;
        Object obj3 = coroutineScope;
        Object obj4 = viewModel;
        Object obj5 = player;
        Object obj6 = openState;
        Object obj7 = selectedState;
        Object obj8 = pinState;
        Object obj9 = errorState;
        switch(((Integer) (obj)).intValue())
        {
        case 0:
            return PlayerScreenKt.launchPlayback(((w_2) (obj3)), (RenleNiaViewModel)obj4, (ExoPlayer)obj5, ((n0_2) (obj6)), ((n0_2) (obj7)), ((n0_2) (obj1)), ((n0_2) (obj2)), ((n0_2) (obj8)), ((n0_2) (obj9)));

        case 1:
            return PlayerScreenKt.launchStop(((w_2) (obj3)), (RenleNiaViewModel)obj4, (ExoPlayer)obj5, ((n0_2) (obj6)), ((n0_2) (obj7)), ((n0_2) (obj1)), ((n0_2) (obj2)), ((n0_2) (obj8)), ((n0_2) (obj9)));

        case 2:
            return PlayerScreenKt.launchRetry(((w_2) (obj3)), (RenleNiaViewModel)obj4, (ExoPlayer)obj5, ((n0_2) (obj6)), ((n0_2) (obj7)), ((n0_2) (obj1)), ((n0_2) (obj2)), ((n0_2) (obj8)), ((n0_2) (obj9)));

        case 3:
            return PlayerScreenKt.launchReload(((w_2) (obj3)), (RenleNiaViewModel)obj4, (ExoPlayer)obj5, ((n0_2) (obj6)), ((n0_2) (obj7)), ((n0_2) (obj1)), ((n0_2) (obj2)), ((n0_2) (obj8)), ((n0_2) (obj9)));

        default:
            return PlayerScreenKt.launchSwitch(((w_2) (obj3)), (RenleNiaViewModel)obj4, (ExoPlayer)obj5, ((n0_2) (obj6)), ((n0_2) (obj7)), ((n0_2) (obj1)), ((n0_2) (obj2)), ((n0_2) (obj8)), ((n0_2) (obj9)));
        }
    }
}
