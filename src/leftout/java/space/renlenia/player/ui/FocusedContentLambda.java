/*
 * Packs the arguments for one of two ScreensKt builders into an object whose two-argument invoke
 * takes a Composer and a boxed Integer. kind picks the builder, and target and action are cast
 * only inside invoke, so a wrong pairing surfaces as ClassCastException when the object is
 * invoked, not when it is built. focusRequester, firstInt and secondInt pass through unchanged to
 * either builder.
 */
package space.renlenia.player.ui;

import A2.a_2;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.focus.FocusRequester;

import space.renlenia.player.RenleNiaViewModel;

/**
 * Kind 0 needs a String target and an a_2 action. Any other kind needs a RenleNiaViewModel target and
 * a FocusRequester action.
 */
public final class FocusedContentLambda implements A2.p_2 {
    public final Object target;
    public final FocusRequester focusRequester;
    public final Object action;
    public final int firstInt;
    public final int secondInt;
    public final int kind;

    public FocusedContentLambda(Object target, FocusRequester focusRequester, Object action, int firstInt, int secondInt, int kind) {
        this.kind = kind;
        this.target = target;
        this.focusRequester = focusRequester;
        this.action = action;
        this.firstInt = firstInt;
        this.secondInt = secondInt;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // The Composer and the unboxed int are appended after the captured values, and a
                // null obj2 throws NullPointerException on unboxing.
                return ScreensKt.buildTextField((String) this.target, this.focusRequester, (a_2) this.action, this.firstInt, this.secondInt, (Composer) obj, ((Integer) obj2).intValue());
            default:
                return ScreensKt.buildFocusBox((RenleNiaViewModel) this.target, this.focusRequester, (FocusRequester) this.action, this.firstInt, this.secondInt, (Composer) obj, ((Integer) obj2).intValue());
        }
    }
}
