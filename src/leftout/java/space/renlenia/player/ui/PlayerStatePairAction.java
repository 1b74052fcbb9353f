/*
 * Holds the view model and two n0_2 holders, and on each call passes all three to
 * PlayerScreenKt.onStatePairAction, onStatePairToggle or onStatePairReset, chosen by kind,
 * returning the result unchanged.
 */
package space.renlenia.player.ui;

import callbacks.ValueSupplier;

import androidx.compose.runtime.n0_2;

import space.renlenia.player.RenleNiaViewModel;

public final class PlayerStatePairAction
    implements ValueSupplier
{
    public final int kind;

    public final n0_2 state;

    public final n0_2 secondaryState;

    public final RenleNiaViewModel viewModel;

    public PlayerStatePairAction(RenleNiaViewModel taptvviewmodel, n0_2 state1, n0_2 secondaryState1, int i)
    {
        kind = i;
        viewModel = taptvviewmodel;
        state = state1;
        secondaryState = secondaryState1;
    }

    @Override
    public final Object invoke()
    {
        switch(kind)
        {
        case 0:
            // The local declared here stays in scope for the later cases because Java scopes it to
            // the whole switch block. Each case assigns it before use, since a jump past this line
            // skips the initialisation.
            n0_2 secondary = secondaryState;
            return PlayerScreenKt.onStatePairAction(viewModel, state, secondary);

        case 1:
            secondary = secondaryState;
            return PlayerScreenKt.onStatePairToggle(viewModel, state, secondary);

        // Any kind other than 0 or 1 resets.
        default:
            secondary = secondaryState;
            return PlayerScreenKt.onStatePairReset(viewModel, state, secondary);
        }
    }
}
