/*
 * Captures two untyped values and two ints. When invoked with a Composer and a boxed int, it
 * forwards them to one of three composable calls: a list or a grid built from a RenleNiaViewModel
 * and a List, or text content built from a String and a Modifier.
 */
package space.renlenia.player.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import java.util.List;

import space.renlenia.player.RenleNiaViewModel;

public final class RenleNiaContentLambda implements A2.p_2 {
    /** Selects which call {@link #invoke} makes. */
    public final int variant;
    public final Object subject;
    public final Object detail;
    public final int changedFlags;
    public final int defaultFlags;

    /**
     * subject and detail must match the variant: a view model and a List for 0 and 1, a String and
     * a Modifier for any other value. A mismatch surfaces as ClassCastException at invoke, not
     * here.
     */
    public RenleNiaContentLambda(Object subject, Object detail, int changedFlags, int defaultFlags, int variant) {
        this.variant = variant;
        this.subject = subject;
        this.detail = detail;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            case 0:
                // The second argument is unboxed from Integer, so a null there throws
                // NullPointerException.
                return ScreensKt.modelListContent((RenleNiaViewModel) this.subject, (List) this.detail, this.changedFlags, this.defaultFlags, (Composer) obj, ((Integer) obj2).intValue());
            case 1:
                return ScreensKt.modelGridContent((RenleNiaViewModel) this.subject, (List) this.detail, this.changedFlags, this.defaultFlags, (Composer) obj, ((Integer) obj2).intValue());
            // Every variant other than 0 or 1, negatives included, renders text content.
            default:
                return PlayerScreenKt.textContent((String) this.subject, (Modifier) this.detail, this.changedFlags, this.defaultFlags, (Composer) obj, ((Integer) obj2).intValue());
        }
    }
}
