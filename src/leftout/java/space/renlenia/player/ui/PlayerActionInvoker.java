/*
 * Bundles a label, a view model, an ExoPlayer, a coroutine scope and eleven Compose state holders.
 * On a no-argument invoke, it forwards all fifteen of them to one of two PlayerScreenKt routines.
 * kind 0 selects runPlayerAction, and every other kind selects runPlayerAlternateAction. Both
 * routines receive the same arguments in the same order, so the two branches differ only in which
 * routine is called, and the result is whatever that routine returns.
 */
package space.renlenia.player.ui;

import A2.a_2;

import space.renlenia.player.RenleNiaViewModel;

public final class PlayerActionInvoker implements a_2 {
    public final int kind;
    public final String label;
    public final androidx.compose.runtime.n0_2 playState;
    public final RenleNiaViewModel viewModel;
    /**
     * The player is only held and handed on; nothing here starts, stops or releases it.
     */
    public final androidx.media3.exoplayer.ExoPlayer player;
    public final kotlinx.coroutines.w_2 scope;
    public final androidx.compose.runtime.n0_2 isLoading;
    public final androidx.compose.runtime.l0_2 selectedIndex;
    public final androidx.compose.runtime.n0_2 errorMessage;
    public final androidx.compose.runtime.n0_2 isVisible;
    public final androidx.compose.runtime.n0_2 isPlaying;
    public final androidx.compose.runtime.n0_2 showControls;
    public final androidx.compose.runtime.l0_2 position;
    public final androidx.compose.runtime.l0_2 duration;
    public final androidx.compose.runtime.k0_2 progressState;
    public final androidx.compose.runtime.n0_2 focusState;

    /**
     * kind comes last in the parameter list but is stored first. Among the other parameters are
     * seven n0_2 and three l0_2 holders, and a swap between two of the same type would compile.
     * Callers must therefore follow the declared order exactly.
     */
    public PlayerActionInvoker(String label, androidx.compose.runtime.n0_2 playState, RenleNiaViewModel viewModel,
            androidx.media3.exoplayer.ExoPlayer player, kotlinx.coroutines.w_2 scope, androidx.compose.runtime.n0_2 isLoading,
            androidx.compose.runtime.l0_2 selectedIndex, androidx.compose.runtime.n0_2 errorMessage,
            androidx.compose.runtime.n0_2 isVisible, androidx.compose.runtime.n0_2 isPlaying, androidx.compose.runtime.n0_2 showControls,
            androidx.compose.runtime.l0_2 position, androidx.compose.runtime.l0_2 duration,
            androidx.compose.runtime.k0_2 progressState, androidx.compose.runtime.n0_2 focusState, int kind) {
        this.kind = kind;
        this.label = label;
        this.playState = playState;
        this.viewModel = viewModel;
        this.player = player;
        this.scope = scope;
        this.isLoading = isLoading;
        this.selectedIndex = selectedIndex;
        this.errorMessage = errorMessage;
        this.isVisible = isVisible;
        this.isPlaying = isPlaying;
        this.showControls = showControls;
        this.position = position;
        this.duration = duration;
        this.progressState = progressState;
        this.focusState = focusState;
    }

    @Override
    public final Object invoke() {
        // Most fields are copied to locals before branching. focusState is read straight from its
        // field in both calls, which passes the same value.
        int kind = this.kind;
        androidx.compose.runtime.l0_2 position = this.position;
        androidx.compose.runtime.l0_2 duration = this.duration;
        String label = this.label;
        androidx.compose.runtime.n0_2 playState = this.playState;
        RenleNiaViewModel viewModel = this.viewModel;
        androidx.media3.exoplayer.ExoPlayer player = this.player;
        kotlinx.coroutines.w_2 scope = this.scope;
        androidx.compose.runtime.n0_2 isLoading = this.isLoading;
        androidx.compose.runtime.l0_2 selectedIndex = this.selectedIndex;
        androidx.compose.runtime.n0_2 errorMessage = this.errorMessage;
        androidx.compose.runtime.n0_2 isVisible = this.isVisible;
        androidx.compose.runtime.n0_2 isPlaying = this.isPlaying;
        androidx.compose.runtime.n0_2 showControls = this.showControls;
        androidx.compose.runtime.k0_2 progressState = this.progressState;
        // Only 0 is matched, so kind 1, 2 or -1 all take the default branch.
        switch (kind) {
            case 0:
                return PlayerScreenKt.runPlayerAction(label, playState, viewModel, player, scope, isLoading, selectedIndex, errorMessage, isVisible, isPlaying, showControls, position, duration, progressState, focusState);
            default:
                return PlayerScreenKt.runPlayerAlternateAction(label, playState, viewModel, player, scope, isLoading, selectedIndex, errorMessage, isVisible, isPlaying, showControls, position, duration, progressState, focusState);
        }
    }
}
