/*
 * Captures a target and a boolean. On invoke, kinds 0 and 1 cast the target to l_2 for
 * ScreensKt.O1 or B5, and any other kind casts it to an Android View for ScreensKt.D2.
 */
package space.renlenia.player.ui;

import A2.a_2;
import A2.l_2;

import android.view.View;

public final class ScreenToggleAction implements a_2 {
    public final int kind;

    public final Object target;

    public final boolean enabled;

    public ScreenToggleAction(int kind, Object target, boolean enabled) {
        this.kind = kind;
        this.target = target;
        this.enabled = enabled;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: return ScreensKt.O1((l_2) target, enabled);
            case 1: return ScreensKt.B5((l_2) target, enabled);
            default: return ScreensKt.D2((View) target, enabled);
        }
    }
}
