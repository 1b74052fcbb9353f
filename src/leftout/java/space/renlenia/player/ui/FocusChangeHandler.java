/*
 * Pairs a captured flag with a variant. When invoked with one argument, it casts that argument to
 * c_2 and passes the flag and the argument to one of four focus-change helpers in ScreensKt.
 */
package space.renlenia.player.ui;

import androidx.compose.ui.focus.c_2;

public final class FocusChangeHandler implements A2.l_2 {
    /** Selects which call {@link #invoke} makes. */
    public final int variant;
    public final boolean flag;

    public FocusChangeHandler(boolean flag, int variant) {
        this.variant = variant;
        this.flag = flag;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.variant) {
            case 0:
                // A non-c_2 argument throws ClassCastException before any helper runs.
                return ScreensKt.itemFocusChange(this.flag, (c_2) obj);
            case 1:
                return ScreensKt.rowFocusChange(this.flag, (c_2) obj);
            case 2:
                return ScreensKt.buttonFocusChange(this.flag, (c_2) obj);
            // Every variant outside 0 to 2, negatives included, goes to fieldFocusChange.
            default:
                return ScreensKt.fieldFocusChange(this.flag, (c_2) obj);
        }
    }
}
