/*
 * A no-argument action that runs one of thirty builders, each taking only the captured
 * RenleNiaViewModel. Kinds 0 and 1 call ScreensKt$FavFolderHost$7 and
 * ScreensKt$ParentalPinDialog$3, kinds 2 to 5 call PlayerScreenKt builders, and kinds 6 to 28 call
 * ScreensKt builders. The result is whatever the chosen builder returns, and nothing else is
 * stored.
 */
package space.renlenia.player.ui;

import A2.a_2;

import space.renlenia.player.RenleNiaViewModel;

public final class ViewModelThunk implements a_2 {
    public final RenleNiaViewModel viewModel;
    public final int kind;

    /**
     * The view model comes first and the kind second, the reverse of LoaderThunk and
     * ReporterThunk, so arguments cannot be copied across by position.
     */
    public ViewModelThunk(RenleNiaViewModel renleNiaViewModel, int i) {
        this.kind = i;
        this.viewModel = renleNiaViewModel;
    }

    @Override
    public final Object invoke() {
        // Any kind outside 0..28, including negative values, falls through to
        // ScreensKt.buildBanner instead of failing. A wrong number therefore selects that builder
        // without any error.
        switch (this.kind) {
            case 0:
                return ScreensKt$FavFolderHost$7.apply(this.viewModel);
            case 1:
                return ScreensKt$ParentalPinDialog$3.apply(this.viewModel);
            case 2:
                return PlayerScreenKt.buildPlayerControls(this.viewModel);
            case 3:
                return PlayerScreenKt.buildPlayerStatus(this.viewModel);
            case 4:
                return PlayerScreenKt.buildPlayerSurface(this.viewModel);
            case 5:
                return PlayerScreenKt.buildPlayerHeader(this.viewModel);
            case 6:
                return ScreensKt.buildCounter(this.viewModel);
            case 7:
                return ScreensKt.buildBadge(this.viewModel);
            case 8:
                return ScreensKt.buildDivider(this.viewModel);
            case 9:
                return ScreensKt.buildHeader(this.viewModel);
            case 10:
                return ScreensKt.buildFooter(this.viewModel);
            case 11:
                return ScreensKt.buildNotice(this.viewModel);
            case 12:
                return ScreensKt.buildStatusText(this.viewModel);
            case 13:
                return ScreensKt.buildProgress(this.viewModel);
            case 14:
                return ScreensKt.buildCategory(this.viewModel);
            case 15:
                return ScreensKt.buildPill(this.viewModel);
            case 16:
                return ScreensKt.buildPlaceholder(this.viewModel);
            case 17:
                return ScreensKt.buildIcon(this.viewModel);
            case 18:
                return ScreensKt.buildLabel(this.viewModel);
            case 19:
                return ScreensKt.buildSearchBar(this.viewModel);
            case 20:
                return ScreensKt.buildSpacer(this.viewModel);
            case 21:
                return ScreensKt.buildSubtitle(this.viewModel);
            case 22:
                return ScreensKt.buildSheet(this.viewModel);
            case 23:
                return ScreensKt.buildDialog(this.viewModel);
            case 24:
                return ScreensKt.buildToggle(this.viewModel);
            case 25:
                return ScreensKt.buildListItem(this.viewModel);
            case 26:
                return ScreensKt.buildGridItem(this.viewModel);
            case 27:
                return ScreensKt.buildScrollBar(this.viewModel);
            case 28:
                return ScreensKt.buildOverlay(this.viewModel);
            default:
                return ScreensKt.buildBanner(this.viewModel);
        }
    }
}
