/*
 * Sums the drag movement over one gesture. When the gesture ends, a mostly horizontal swipe calls
 * onZap with 1 or -1, and other drags are ignored.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

private suspend fun PointerInputScope.zapDragGesture(onZap: (Int) -> Unit) {
    // The totals live across gestures but are reset in onDragStart.
    var totalX = 0f
    var totalY = 0f
    detectDragGestures(
        onDragStart = {
            totalX = 0f
            totalY = 0f
        },
        onDrag = { change, dragAmount ->
            totalX += dragAmount.x
            totalY += dragAmount.y
        },
        onDragEnd = {
            val dx = totalX
            val dy = totalY
            val slopX = 72f
            // A mainly horizontal swipe: left zaps forward, right zaps back.
            if (abs(dx) > slopX && abs(dx) > abs(dy) * 1.1f) {
                // For dx -100 and dy 50, both tests pass (100 > 72 and 100 > 55), so onZap gets 1.
                onZap(if (dx < 0) 1 else -1)
            }
        },
    )
}
