/*
 * Pairs a fixed boolean with a selector and, on a one-argument invoke, passes the flag together
 * with the cast argument to one of three ScreensKt functions.
 */
package space.renlenia.player.ui;

import A2.l_2;

import androidx.compose.ui.focus.c_2;

public final class FocusBooleanLambda implements l_2 {
    public final int kind;

    public final boolean flag;

    public FocusBooleanLambda(boolean flag, int kind) {
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public final Object invoke(Object value) {
        // Kinds 0 and default cast the argument to c_2 and kind 1 casts it to R.I_2; an argument
        // of another type makes the cast throw ClassCastException.
        switch (kind) {
            case 0: return ScreensKt.X2(flag, (c_2) value);
            case 1: return ScreensKt.C2(flag, (R.I_2) value);
            default: return ScreensKt.B0(flag, (c_2) value);
        }
    }
}
