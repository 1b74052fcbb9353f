/*
 * Restarts one of seven screen bodies with a stored view model and index. invoke takes a Composer
 * and a changed bit mask and passes them, with those two values, to the restart function that kind
 * selects in PlayerScreenKt or ScreensKt.
 */
package space.renlenia.player.ui;

import space.renlenia.player.RenleNiaViewModel;

public final class ScreenComposable implements A2.p_2 {
    public final int kind;
    public final RenleNiaViewModel viewModel;
    public final int index;

    public ScreenComposable(RenleNiaViewModel viewModel, int index, int kind) {
        this.kind = kind;
        this.viewModel = viewModel;
        this.index = index;
    }

    @Override public final Object invoke(Object composer, Object changedBits) {
        int kind = this.kind;
        androidx.compose.runtime.Composer composer_ = (androidx.compose.runtime.Composer) composer;
        int changed = (Integer) changedBits;
        // Only kind 0 is routed to PlayerScreenKt, and kinds 1 to 5 go to ScreensKt. Every other
        // value, such as 6 or -1, runs playlistScreenRestart.
        switch (kind) {
            case 0:
                return PlayerScreenKt.playerScreenRestart(viewModel, index, composer_, changed);
            case 1:
                return ScreensKt.channelsScreenRestart(viewModel, index, composer_, changed);
            case 2:
                return ScreensKt.guideScreenRestart(viewModel, index, composer_, changed);
            case 3:
                return ScreensKt.settingsScreenRestart(viewModel, index, composer_, changed);
            case 4:
                return ScreensKt.favoritesScreenRestart(viewModel, index, composer_, changed);
            case 5:
                return ScreensKt.groupsScreenRestart(viewModel, index, composer_, changed);
            default:
                return ScreensKt.playlistScreenRestart(viewModel, index, composer_, changed);
        }
    }
}
