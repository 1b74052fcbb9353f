/*
 * Finishes a right swipe. invoke passes the captured j0_2 state, the onSwipe callback and the
 * pixel threshold to onDragEnd. The threshold is fixed at construction, so every drag is measured
 * against one distance.
 */
package space.renlenia.player.ui;

import A2.a_2;

public final class SwipeRightCallback implements a_2 {
    public final androidx.compose.runtime.j0_2 state;
    public final float thresholdPx;
    public final a_2 onSwipe;

    public SwipeRightCallback(androidx.compose.runtime.j0_2 state, float thresholdPx, a_2 onSwipe) {
        this.state = state;
        this.thresholdPx = thresholdPx;
        this.onSwipe = onSwipe;
    }

    @Override public final Object invoke() {
        a_2 onSwipe = this.onSwipe;
        return ScreensKt$swipeRightAction$1.onDragEnd(state, thresholdPx, onSwipe);
    }
}
