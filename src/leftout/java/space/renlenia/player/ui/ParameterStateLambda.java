/*
 * Holds one state holder and, on a one-argument invoke, passes the state and the cast argument to
 * one of nineteen functions picked by kind. The type of the argument depends on kind.
 */
package space.renlenia.player.ui;

import A2.l_2;

import androidx.compose.ui.focus.c_2;

public final class ParameterStateLambda implements l_2 {
    public final int kind;

    public final androidx.compose.runtime.n0_2 state;

    public ParameterStateLambda(androidx.compose.runtime.n0_2 state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public final Object invoke(Object value) {
        // Kind 0 casts the argument to Boolean and kind 9 casts it to c_2; every other kind,
        // including any value past 18, casts it to P.z_2, so a wrong argument type throws
        // ClassCastException.
        switch (kind) {
            case 0: return ScreensKt$ParentalPinDialog$5.d(state, (Boolean) value);
            case 1: return PlayerScreenKt.i0(state, (P.z_2) value);
            case 2: return ScreensKt.Y1(state, (P.z_2) value);
            case 3: return ScreensKt.S5(state, (P.z_2) value);
            case 4: return ScreensKt.h5(state, (P.z_2) value);
            case 5: return ScreensKt.H1(state, (P.z_2) value);
            case 6: return ScreensKt.j2(state, (P.z_2) value);
            case 7: return ScreensKt.e2(state, (P.z_2) value);
            case 8: return ScreensKt.H(state, (P.z_2) value);
            case 9: return ScreensKt.F2(state, (c_2) value);
            case 10: return ScreensKt.Q2(state, (P.z_2) value);
            case 11: return ScreensKt.o2(state, (P.z_2) value);
            case 12: return ScreensKt.h0(state, (P.z_2) value);
            case 13: return ScreensKt.K5(state, (P.z_2) value);
            case 14: return ScreensKt.n1(state, (P.z_2) value);
            case 15: return ScreensKt.M0(state, (P.z_2) value);
            case 16: return ScreensKt.A2(state, (P.z_2) value);
            case 17: return ScreensKt.K3(state, (P.z_2) value);
            default: return ScreensKt.B1(state, (P.z_2) value);
        }
    }
}
