/*
 * Wraps a RenleNiaViewModel into a no-argument callback that runs one of fourteen ScreensKt
 * actions, chosen by kind. The actions include refreshing the playlist, opening or closing
 * settings and search, stepping channels and closing a dialog. The view model is the only argument
 * each action gets.
 */
package space.renlenia.player.ui;

import A2.a_2;

import space.renlenia.player.RenleNiaViewModel;

// One class for several view model callbacks; kind picks the target.
public final class RenleNiaScreenGetter implements a_2 {
    public final int kind;
    public final RenleNiaViewModel viewModel;

    public RenleNiaScreenGetter(RenleNiaViewModel viewModel, int kind) {
        this.kind = kind;
        this.viewModel = viewModel;
    }

    @Override public final Object invoke() {
        // Kind 4 calls nextChannel and kind 5 previousChannel. Any kind above 12 or below 0
        // reaches closeDialog, so a wrong kind closes a dialog instead of failing.
        switch (kind) {
            case 0:
                return ScreensKt.refreshPlaylist(viewModel);
            case 1:
                return ScreensKt.reloadGuide(viewModel);
            case 2:
                return ScreensKt.openSettings(viewModel);
            case 3:
                return ScreensKt.closeSettings(viewModel);
            case 4:
                return ScreensKt.nextChannel(viewModel);
            case 5:
                return ScreensKt.previousChannel(viewModel);
            case 6:
                return ScreensKt.clearHistory(viewModel);
            case 7:
                return ScreensKt.openFavorites(viewModel);
            case 8:
                return ScreensKt.openSearch(viewModel);
            case 9:
                return ScreensKt.closeSearch(viewModel);
            case 10:
                return ScreensKt.retryLoad(viewModel);
            case 11:
                return ScreensKt.dismissError(viewModel);
            case 12:
                return ScreensKt.openGroups(viewModel);
            default:
                return ScreensKt.closeDialog(viewModel);
        }
    }
}
