/*
 * Adapts a horizontal drag callback. invoke casts its two arguments to a PointerInputChange and a
 * Float and forwards them, with the captured j0_2 state, to onHorizontalDrag.
 */
package space.renlenia.player.ui;

public final class PointerSwipeHandler implements A2.p_2 {
    public final androidx.compose.runtime.j0_2 state;

    public PointerSwipeHandler(androidx.compose.runtime.j0_2 state) {
        this.state = state;
    }

    @Override public final Object invoke(Object pointerInput, Object offsetX) {
        androidx.compose.ui.input.pointer.PointerInputChange pointerInput_ = (androidx.compose.ui.input.pointer.PointerInputChange) pointerInput;
        float floatValue = (Float) offsetX;
        return ScreensKt$swipeRightAction$1.onHorizontalDrag(state, pointerInput_, floatValue);
    }
}
