/*
 * Holds the arguments of one focusable screen element so its composable body can be run again.
 * invoke takes a Composer and a changed bit mask and passes them, after all seventeen stored
 * fields, to ScreensKt.focusableContentRestart. Each field is set once in the constructor and
 * reused unchanged on every call.
 */
package space.renlenia.player.ui;

import A2.a_2;

import androidx.compose.ui.focus.FocusRequester;

public final class FocusableScreenContent implements A2.p_2 {
    public final String title;
    public final int index;
    public final boolean enabled;
    public final boolean selected;
    public final boolean focused;
    public final a_2 onClick;
    public final a_2 onLongClick;
    public final FocusRequester leftRequester;
    public final FocusRequester rightRequester;
    public final boolean visible;
    public final boolean loading;
    public final a_2 onFocus;
    public final boolean hasError;
    public final a_2 onDismiss;
    public final int columns;
    public final int paddingPx;
    public final int spacingPx;

    /**
     * Several parameters share a type: the booleans, the a_2 callbacks, the two FocusRequesters
     * and the ints. Swapping two of the same type still compiles but passes wrong values, so the
     * order here, the field order and the order in invoke must stay matched.
     */
    public FocusableScreenContent(String title, int index, boolean enabled, boolean selected, boolean focused, a_2 onClick, a_2 onLongClick, FocusRequester leftRequester, FocusRequester rightRequester, boolean visible, boolean loading, a_2 onFocus, boolean hasError, a_2 onDismiss, int columns, int paddingPx, int spacingPx) {
        this.title = title;
        this.index = index;
        this.enabled = enabled;
        this.selected = selected;
        this.focused = focused;
        this.onClick = onClick;
        this.onLongClick = onLongClick;
        this.leftRequester = leftRequester;
        this.rightRequester = rightRequester;
        this.visible = visible;
        this.loading = loading;
        this.onFocus = onFocus;
        this.hasError = hasError;
        this.onDismiss = onDismiss;
        this.columns = columns;
        this.paddingPx = paddingPx;
        this.spacingPx = spacingPx;
    }

    @Override public final Object invoke(Object composer, Object changedBits) {
        androidx.compose.runtime.Composer composer_ = (androidx.compose.runtime.Composer) composer;
        // Unboxing the mask throws NullPointerException on null and ClassCastException on a
        // non-Integer, before the restart call runs.
        int changed = (Integer) changedBits;
        int paddingPx = this.paddingPx;
        int spacingPx = this.spacingPx;
        return ScreensKt.focusableContentRestart(title, index, enabled, selected, focused, onClick, onLongClick, leftRequester, rightRequester, visible, loading, this.onFocus, hasError, onDismiss, columns, paddingPx, spacingPx, composer_, changed);
    }
}
