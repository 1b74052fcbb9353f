/*
 * Wraps one a_2 action and, on a no-argument invoke, hands it to one of four static helpers in
 * ScreensKt, ScreensKt$FavFolderItemMenu$4 or PlayerScreenKt. The variant set at construction
 * decides which helper gets it.
 */
package space.renlenia.player.ui;

import A2.a_2;

public final class DelegatingSupplier implements a_2 {
    /** Selects which call {@link #invoke} makes. */
    public final int variant;
    public final a_2 action;

    public DelegatingSupplier(a_2 action, int variant) {
        this.variant = variant;
        this.action = action;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                return ScreensKt$FavFolderItemMenu$4.invokeMenuCallback(this.action);
            case 1:
                return PlayerScreenKt.invokePlayerCallback(this.action);
            case 2:
                return ScreensKt.invokeScreenCallback(this.action);
            // Any variant other than 0, 1 or 2, negatives included, falls through to
            // forwardScreenCallback instead of failing.
            default:
                return ScreensKt.forwardScreenCallback(this.action);
        }
    }
}
