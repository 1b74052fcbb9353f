/*
 * Holds a single state holder and, on invoke, passes it to one of eleven functions picked by kind,
 * returning that call's result.
 */
package space.renlenia.player.ui;

import A2.a_2;

public final class StateAction implements a_2 {
    public final int kind;

    public final androidx.compose.runtime.n0_2 state;

    public StateAction(androidx.compose.runtime.n0_2 state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 to 9 each have a case and every other value calls ScreensKt.s; kinds 2 to 8
        // reach PlayerScreenKt.
        switch (kind) {
            case 0: return ScreensKt$InfoOverlay$1.f(state);
            case 1: return ScreensKt$ParentalPinDialog$5.b(state);
            case 2: return PlayerScreenKt.o(state);
            case 3: return PlayerScreenKt.l(state);
            case 4: return PlayerScreenKt.q1(state);
            case 5: return PlayerScreenKt.h1(state);
            case 6: return PlayerScreenKt.h2(state);
            case 7: return PlayerScreenKt.a(state);
            case 8: return PlayerScreenKt.z0(state);
            case 9: return ScreensKt.J(state);
            default: return ScreensKt.s(state);
        }
    }
}
