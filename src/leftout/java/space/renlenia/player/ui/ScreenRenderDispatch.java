/*
 * Chooses which screen to recompose from kind. 0 and 1 go to PlayerScreenKt's player controls and
 * player overlay. 2 through 7 go to ScreensKt's channels, groups, favorites, search, settings and
 * guide screens, and any other value goes to the history screen. Each call gets the stored view
 * model and index plus the composer and int that invoke receives.
 */
package space.renlenia.player.ui;

import space.renlenia.player.RenleNiaViewModel;

public final class ScreenRenderDispatch implements A2.p_2 {
    public final int kind;
    public final RenleNiaViewModel viewModel;
    public final int index;

    public ScreenRenderDispatch(RenleNiaViewModel viewModel, int index, int kind) {
        this.kind = kind;
        this.viewModel = viewModel;
        this.index = index;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        int kind = this.kind;
        androidx.compose.runtime.k_2 composer = (androidx.compose.runtime.k_2) first;
        // Both casts run before the switch, so an argument of the wrong type fails whatever kind
        // is.
        int changed = (Integer) second;
        switch (kind) {
            case 0:
                return PlayerScreenKt.recomposePlayerControls(viewModel, index, composer, changed);
            case 1:
                return PlayerScreenKt.recomposePlayerOverlay(viewModel, index, composer, changed);
            case 2:
                return ScreensKt.recomposeChannelsScreen(viewModel, index, composer, changed);
            case 3:
                return ScreensKt.recomposeGroupsScreen(viewModel, index, composer, changed);
            case 4:
                return ScreensKt.recomposeFavoritesScreen(viewModel, index, composer, changed);
            case 5:
                return ScreensKt.recomposeSearchScreen(viewModel, index, composer, changed);
            case 6:
                return ScreensKt.recomposeSettingsScreen(viewModel, index, composer, changed);
            case 7:
                return ScreensKt.recomposeGuideScreen(viewModel, index, composer, changed);
            // Kind 8, and every value outside 0 to 7, reaches the history screen.
            default:
                return ScreensKt.recomposeHistoryScreen(viewModel, index, composer, changed);
        }
    }
}
