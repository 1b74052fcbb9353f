/*
 * Captures two flags, a FocusRequester, an a_2 action and two ints for one of two composable calls
 * in ScreensKt. When invoked with a Composer and a boxed int, it forwards all of them in the same
 * order. Only the subject slot's type and the target method differ between the two calls.
 */
package space.renlenia.player.ui;

import A2.a_2;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.focus.FocusRequester;

import space.renlenia.player.RenleNiaViewModel;

public final class FocusedContentLambda2 implements A2.p_2 {
    /** Selects which call {@link #invoke} makes. */
    public final int variant;
    public final Object subject;
    public final boolean primaryFlag;
    public final boolean secondaryFlag;
    public final FocusRequester focusRequester;
    public final a_2 action;
    public final int changedFlags;
    public final int defaultFlags;

    /**
     * Subject must be a String for variant 0 and a RenleNiaViewModel for any other value. A mismatch
     * throws ClassCastException at invoke, not here.
     */
    public FocusedContentLambda2(Object subject, boolean primaryFlag, boolean secondaryFlag, FocusRequester focusRequester, a_2 action, int changedFlags, int defaultFlags, int variant) {
        this.variant = variant;
        this.subject = subject;
        this.primaryFlag = primaryFlag;
        this.secondaryFlag = secondaryFlag;
        this.focusRequester = focusRequester;
        this.action = action;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Both calls take the captured values in identical order, so a new variant with another
        // subject type needs only a new case and cast.
        switch (this.variant) {
            case 0:
                // obj must be a Composer and obj2 a non-null Integer. A null obj2 throws
                // NullPointerException when it is unboxed.
                return ScreensKt.focusableTextContent((String) this.subject, this.primaryFlag, this.secondaryFlag, this.focusRequester, this.action, this.changedFlags, this.defaultFlags, (Composer) obj, ((Integer) obj2).intValue());
            // Every variant other than 0, not only 1, selects the view-model call.
            default:
                return ScreensKt.focusableModelContent((RenleNiaViewModel) this.subject, this.primaryFlag, this.secondaryFlag, this.focusRequester, this.action, this.changedFlags, this.defaultFlags, (Composer) obj, ((Integer) obj2).intValue());
        }
    }
}
