/*
 * Captures a callback and a state holder and, on invoke, casts the argument to P.z_2 and passes
 * all three to ScreensKt.O for kind 0, to F0 for kind 1 and to T5 for any other kind.
 */
package space.renlenia.player.ui;

import A2.a_2;
import A2.l_2;

public final class StateEventLambda implements l_2 {
    public final int kind;

    public final a_2 callback;

    public final androidx.compose.runtime.n0_2 state;

    public StateEventLambda(a_2 callback, androidx.compose.runtime.n0_2 state, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.state = state;
    }

    @Override
    public final Object invoke(Object value) {
        int kind = this.kind;
        // The cast runs before the switch, so an argument of another type throws for every kind.
        P.z_2 event = (P.z_2) value;
        switch (kind) {
            case 0:
                return ScreensKt.O(callback, state, event);
            case 1:
                return ScreensKt.F0(callback, state, event);
            default:
                return ScreensKt.T5(callback, state, event);
        }
    }
}
