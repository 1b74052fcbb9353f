/*
 * Captures a view model, an item id and an a_2 action. On a no-argument invoke it sends them to
 * one of two handlers in ScreensKt$FavFolderItemMenu$4.
 */
package space.renlenia.player.ui;

import A2.a_2;

import space.renlenia.player.RenleNiaViewModel;

public final class ModelActionThunk implements a_2 {
    /** Selects which call {@link #invoke} makes. */
    public final int variant;
    public final RenleNiaViewModel viewModel;
    public final String itemId;
    public final a_2 action;

    public ModelActionThunk(RenleNiaViewModel viewModel, String itemId, a_2 action, int variant) {
        this.variant = variant;
        this.viewModel = viewModel;
        this.itemId = itemId;
        this.action = action;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                return ScreensKt$FavFolderItemMenu$4.onFolderOptionChosen(this.viewModel, this.itemId, this.action);
            // Any variant other than 0 calls onFolderOptionConfirmed, so the choice is really zero
            // versus non-zero.
            default:
                return ScreensKt$FavFolderItemMenu$4.onFolderOptionConfirmed(this.viewModel, this.itemId, this.action);
        }
    }
}
