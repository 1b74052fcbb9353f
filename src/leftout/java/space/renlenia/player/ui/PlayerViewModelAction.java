/*
 * Holds an ExoPlayer, the view model and one n0_2 holder, and on each call passes them to
 * PlayerScreenKt.onPlayerViewModelAction, onPlayerViewModelRefresh or onPlayerViewModelReset,
 * chosen by kind.
 */
package space.renlenia.player.ui;

import callbacks.ValueSupplier;

import androidx.compose.runtime.n0_2;
import androidx.media3.exoplayer.ExoPlayer;

import space.renlenia.player.RenleNiaViewModel;

public final class PlayerViewModelAction
    implements ValueSupplier
{
    public final int kind;

    public final n0_2 state;

    public final ExoPlayer player;

    public final RenleNiaViewModel viewModel;

    public PlayerViewModelAction(ExoPlayer exoplayer, RenleNiaViewModel taptvviewmodel, n0_2 state1, int i)
    {
        kind = i;
        player = exoplayer;
        viewModel = taptvviewmodel;
        state = state1;
    }

    @Override
    public final Object invoke()
    {
        switch(kind)
        {
        case 0:
            // This local is scoped to the whole switch, so later cases reuse it. Each case assigns
            // it first, because jumping past this declaration leaves it uninitialised.
            n0_2 current = state;
            return PlayerScreenKt.onPlayerViewModelAction(player, viewModel, current);

        case 1:
            current = state;
            return PlayerScreenKt.onPlayerViewModelRefresh(player, viewModel, current);

        // Any kind other than 0 or 1, negative ones included, takes the reset branch.
        default:
            current = state;
            return PlayerScreenKt.onPlayerViewModelReset(player, viewModel, current);
        }
    }
}
