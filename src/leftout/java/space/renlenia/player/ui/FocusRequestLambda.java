/*
 * Captures a boolean and a FocusRequester and, on invoke, passes both, followed by the argument
 * cast to c_2, to ScreensKt.T4 for kind 0 or to ScreensKt.r for any other kind.
 */
package space.renlenia.player.ui;

import A2.l_2;

import androidx.compose.ui.focus.FocusRequester;
import androidx.compose.ui.focus.c_2;

public final class FocusRequestLambda implements l_2 {
    public final int kind;

    public final boolean enabled;

    public final FocusRequester requester;

    public FocusRequestLambda(boolean enabled, FocusRequester requester, int kind) {
        this.kind = kind;
        this.enabled = enabled;
        this.requester = requester;
    }

    @Override
    public final Object invoke(Object value) {
        int kind = this.kind;
        // The cast runs before the switch, so an argument that is not a c_2 throws for every kind,
        // not just for some branches.
        c_2 focusState = (c_2) value;
        switch (kind) {
            case 0:
                return ScreensKt.T4(enabled, requester, focusState);
            default:
                return ScreensKt.r(enabled, requester, focusState);
        }
    }
}
