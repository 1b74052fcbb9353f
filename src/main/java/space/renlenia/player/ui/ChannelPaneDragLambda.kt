/*
 * Runs drag detection on a pointer scope and sums each drag's movement into two float refs. When
 * the drag ends, it asks the view model to cycle folders if the sum was a long, mostly horizontal
 * swipe. The refs are created once per invoke and shared by the three callbacks. The start
 * callback zeroes them, so each gesture is measured on its own.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref
import space.renlenia.player.RenleNiaViewModel

/** Pointer input of the channel pane: sums up a drag and switches folders on a horizontal swipe. */
internal class ChannelPaneDragLambda(
    private val vm: RenleNiaViewModel
) {
    companion object {
        /**
         * Runs on drag start; the start offset is ignored, so only later movement counts.
         */
        internal fun resetDragOffsets(
            totalX: Ref.FloatRef,
            totalY: Ref.FloatRef,
            offset: Offset
        ) {
            totalX.element = 0.0f
            totalY.element = 0.0f
        }

        /** A mostly horizontal swipe longer than 88 px goes to the next (left) or previous (right) folder. */
        internal fun cycleFolderOnSwipe(
            totalX: Ref.FloatRef,
            totalY: Ref.FloatRef,
            model: RenleNiaViewModel
        ) {
            // Example: totalX -100 and totalY 80 give 100 > 88 and 100 > 92, so cycleFolder(1)
            // runs; with totalY 90 the bound 103.5 blocks it.
            if (java.lang.Math.abs(totalX.element) > 88.0f && java.lang.Math.abs(totalX.element) > java.lang.Math.abs(totalY.element) * 1.15f) {
                model.cycleFolder(if (totalX.element < 0.0f) 1 else -1)
            }
        }

        internal fun accumulateDrag(
            totalX: Ref.FloatRef,
            totalY: Ref.FloatRef,
            change: PointerInputChange,
            offset: Offset
        ) {
            totalX.element += offset.x
            totalY.element += offset.y
        }
    }

    suspend operator fun invoke(scope: PointerInputScope) {
        val totalX = Ref.FloatRef()
        val totalY = Ref.FloatRef()
        // The positional arguments are onDragStart, then onDragEnd.
        scope.detectDragGestures(
            { offset: Offset -> resetDragOffsets(totalX, totalY, offset) },
            { cycleFolderOnSwipe(totalX, totalY, vm) },
            onDrag = { change: PointerInputChange, offset: Offset -> accumulateDrag(totalX, totalY, change, offset) }
        )
    }
}
