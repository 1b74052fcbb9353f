/*
 * Holds a w_2 scope, the view model, an ExoPlayer and six n0_2 holders, and on each no-argument
 * call switches on kind to launchNext, launchPrevious, launchRefresh or launchClose in
 * PlayerScreenKt. Every branch receives the same nine stored values in the same order and returns
 * the callee's result unchanged.
 */
package space.renlenia.player.ui;

import callbacks.ValueSupplier;

import androidx.compose.runtime.n0_2;
import androidx.media3.exoplayer.ExoPlayer;

import kotlinx.coroutines.w_2;

import space.renlenia.player.RenleNiaViewModel;

public final class PlayerCoroutineLambda
    implements ValueSupplier
{
    public final int kind;

    public final n0_2 dialogState;

    public final n0_2 focusState;

    public final n0_2 toastState;

    public final w_2 coroutineScope;

    public final ExoPlayer player;

    public final n0_2 menuState;

    public final RenleNiaViewModel viewModel;

    public final n0_2 caretState;

    public final n0_2 searchState;

    /**
     * i becomes kind. Values 0, 1 and 2 have their own branches, and any other value, negative
     * ones included, reaches launchClose. The six n0_2 parameters share a type, so their order
     * must match the callee's.
     */
    public PlayerCoroutineLambda(w_2 scope, RenleNiaViewModel taptvviewmodel, ExoPlayer exoplayer, n0_2 focusState1, n0_2 caretState1, n0_2 searchState1, n0_2 menuState1, n0_2 dialogState1, 
            n0_2 toastState1, int i)
    {
        kind = i;
        coroutineScope = scope;
        viewModel = taptvviewmodel;
        player = exoplayer;
        focusState = focusState1;
        caretState = caretState1;
        searchState = searchState1;
        menuState = menuState1;
        dialogState = dialogState1;
        toastState = toastState1;
    }

    @Override
    public final Object invoke()
    {
        Object obj = kind;
        Object obj1 = searchState;
        Object obj2 = menuState;
        Object obj3 = coroutineScope;
        Object obj4 = viewModel;
        Object obj5 = player;
        Object obj6 = focusState;
        Object obj7 = caretState;
        Object obj8 = dialogState;
        Object obj9 = toastState;
        // kind is boxed and unboxed around the switch, and each field is cast back from Object.
        // The holders are passed as focusState, caretState, searchState, menuState, dialogState,
        // toastState, which is the constructor's order.
        switch(((Integer) (obj)).intValue())
        {
        case 0:
            return PlayerScreenKt.launchNext(((w_2) (obj3)), (RenleNiaViewModel)obj4, (ExoPlayer)obj5, ((n0_2) (obj6)), ((n0_2) (obj7)), ((n0_2) (obj1)), ((n0_2) (obj2)), ((n0_2) (obj8)), ((n0_2) (obj9)));

        case 1:
            return PlayerScreenKt.launchPrevious(((w_2) (obj3)), (RenleNiaViewModel)obj4, (ExoPlayer)obj5, ((n0_2) (obj6)), ((n0_2) (obj7)), ((n0_2) (obj1)), ((n0_2) (obj2)), ((n0_2) (obj8)), ((n0_2) (obj9)));

        case 2:
            return PlayerScreenKt.launchRefresh(((w_2) (obj3)), (RenleNiaViewModel)obj4, (ExoPlayer)obj5, ((n0_2) (obj6)), ((n0_2) (obj7)), ((n0_2) (obj1)), ((n0_2) (obj2)), ((n0_2) (obj8)), ((n0_2) (obj9)));

        default:
            return PlayerScreenKt.launchClose(((w_2) (obj3)), (RenleNiaViewModel)obj4, (ExoPlayer)obj5, ((n0_2) (obj6)), ((n0_2) (obj7)), ((n0_2) (obj1)), ((n0_2) (obj2)), ((n0_2) (obj8)), ((n0_2) (obj9)));
        }
    }
}
