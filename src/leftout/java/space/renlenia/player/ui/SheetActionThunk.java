/*
 * Wraps one a_2 action and, on a no-argument invoke, hands it on. Variant 0 sends it to
 * ScreensKt$FavFolderPickSheet$3.invokeSheetCallback, and any other variant to
 * PlayerScreenKt.forwardPlayerCallback.
 */
package space.renlenia.player.ui;

import A2.a_2;

public final class SheetActionThunk implements a_2 {
    /** Selects which call {@link #invoke} makes. */
    public final int variant;
    public final a_2 action;

    public SheetActionThunk(a_2 action, int variant) {
        this.variant = variant;
        this.action = action;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                return ScreensKt$FavFolderPickSheet$3.invokeSheetCallback(this.action);
            default:
                return PlayerScreenKt.forwardPlayerCallback(this.action);
        }
    }
}
