/*
 * Stores a boolean, eleven holders of the types n0_2, l0_2, k0_2 and j0_2, an ExoPlayer and the
 * view model. On each no-argument call it forwards them all to PlayerScreenKt.onOverlayAction and
 * returns that result. The fields are final, so every call sends the same objects.
 */
package space.renlenia.player.ui;

import callbacks.ValueSupplier;

import androidx.compose.runtime.j0_2;
import androidx.compose.runtime.k0_2;
import androidx.compose.runtime.l0_2;
import androidx.compose.runtime.n0_2;
import androidx.media3.exoplayer.ExoPlayer;

import space.renlenia.player.RenleNiaViewModel;

public final class PlayerOverlayAction
    implements ValueSupplier
{

    public final n0_2 dragState;


    public final n0_2 hoverState;


    public final n0_2 visibleState;


    public final ExoPlayer player;


    public final l0_2 sizeState;


    public final n0_2 colorState;


    public final k0_2 scrollState;


    public final j0_2 resizeState;


    public final n0_2 focusState;


    public final n0_2 iconState;


    public final RenleNiaViewModel viewModel;


    public final n0_2 subtitleState;


    public final n0_2 titleState;


    public final boolean flag;

    /**
     * The parameter order matches the call in invoke. Eight of the holders are n0_2, so a swapped
     * pair compiles and silently reaches the handler in the wrong slots.
     */
    public PlayerOverlayAction(boolean flag1, n0_2 dragState1, n0_2 hoverState1, n0_2 visibleState1, l0_2 sizeState1, n0_2 colorState1, k0_2 scrollState1, n0_2 iconState1, j0_2 resizeState1, n0_2 subtitleState1, n0_2 titleState1, ExoPlayer exoplayer, RenleNiaViewModel taptvviewmodel, n0_2 focusState1)
    {
        flag = flag1;
        dragState = dragState1;
        hoverState = hoverState1;
        visibleState = visibleState1;
        sizeState = sizeState1;
        colorState = colorState1;
        scrollState = scrollState1;
        iconState = iconState1;
        resizeState = resizeState1;
        subtitleState = subtitleState1;
        titleState = titleState1;
        player = exoplayer;
        viewModel = taptvviewmodel;
        focusState = focusState1;
    }

    @Override
    public final Object invoke()
    {
        // The boolean goes first, then the holders, then the player and view model, with
        // focusState last.
        Object obj = PlayerScreenKt.onOverlayAction(flag, dragState, hoverState, visibleState, sizeState, colorState, scrollState, iconState, resizeState, subtitleState, titleState, player, viewModel, focusState);
        return obj;
    }
}
