/*
 * Turns horizontal drags into a right-swipe gesture that a caller can animate through the shared
 * offset state. Drags move the offset, cancelling resets it, and releasing fires the callback only
 * when the offset passes the threshold.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

/** Свайп вправо: смещение растёт при перетаскивании, при отпускании дальше порога вызывается [onSwipeRight]. */
internal suspend fun PointerInputScope.detectSwipeRight(
    offsetX: MutableFloatState,
    triggerPx: Float,
    onSwipeRight: () -> Unit,
) {
    detectHorizontalDragGestures(
        onDragEnd = { finishSwipe(offsetX, triggerPx, onSwipeRight) },
        onDragCancel = { resetOffset(offsetX) },
        onHorizontalDrag = { change, dragAmount -> handleDrag(offsetX, change, dragAmount) },
    )
}

private fun handleDrag(
    offsetX: MutableFloatState,
    change: PointerInputChange,
    dragAmount: Float,
) {
    // A leftward drag at offset zero is left unconsumed, so other handlers still receive it. Once
    // the row is offset, drags in either direction move it.
    if (dragAmount > 0f || offsetX.floatValue > 0f) {
        change.consume()
        // The offset is held between 0 and 180. For example, 150 plus a drag of 50 becomes 180, so
        // a threshold of 180 or more cannot be passed.
        offsetX.floatValue = (offsetX.floatValue + dragAmount).coerceIn(
            0f,
            180f,
        )
    }
}

private fun resetOffset(offsetX: MutableFloatState) {
    offsetX.floatValue = 0f
}

private fun finishSwipe(
    offsetX: MutableFloatState,
    triggerPx: Float,
    onSwipeRight: () -> Unit,
) {
    // The offset must be strictly greater than the threshold; equal does not count.
    if (offsetX.floatValue > triggerPx) {
        onSwipeRight()
    }
    // The offset returns to zero on every release, whether or not the callback fired.
    offsetX.floatValue = 0f
}
