/*
 * Stores one untyped target and, on invoke, casts it to the type its kind expects: kind 0 expects
 * a Window, 1 a LazyListState and 2 a j0_2, while any other kind expects a k0_2. It then passes
 * the target to the matching function and returns that function's result.
 */
package space.renlenia.player.ui;

import A2.a_2;

import android.view.Window;

import androidx.compose.foundation.lazy.LazyListState;

public final class ScreenInfoAction implements a_2 {
    public final int kind;

    public final Object target;

    public ScreenInfoAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: return ScreensKt$InfoOverlay$1.e((Window) target);
            case 1: return ScreensKt$TvCategoryCarousel$4$1.e((LazyListState) target);
            case 2: return ScreensKt$swipeRightAction$1.f((androidx.compose.runtime.j0_2) target);
            default: return PlayerScreenKt.L0((androidx.compose.runtime.k0_2) target);
        }
    }
}
