/*
 * Bundles many small one-argument callbacks into one class: tag picks a branch of the when, and
 * state holds the object that branch works on. Branches cover graphics-layer alpha, semantics,
 * drag-and-drop start, drawing, scroll clamping, slider snapping, back-progress dispatch, font
 * fallback and list filling. Any tag outside 0 to 17 falls to the last branch. State is cast to
 * the type that branch expects, so a tag paired with the wrong state throws ClassCastException.
 */
package app.lambdas

import android.os.CancellationSignal

import activity.BackEventCompat
import activity.OnBackPressedCallback
import activity.OnBackPressedDispatcher
import androidx.compose.animation.core.f0_2
import androidx.compose.foundation.AbstractClickableNode
import androidx.compose.foundation.lazy.layout.O_2
import androidx.compose.foundation.text.p0_2
import androidx.compose.foundation.text.selection.P_2
import androidx.compose.material3.R0_2
import androidx.compose.runtime.X0_2
import androidx.compose.runtime.n0_2
import androidx.compose.ui.platform.w0_2
import draganddrop.DropEvent
import draganddrop.DropTargetNode
import drawscope.ContentDrawScope
import drawscope.DrawScope
import geometry.Offset
import geometry.SizeMath
import graphics.GraphicsLayerScope
import graphics.Matrix
import measure.PlacedCoordinates
import node.TraverseDescendantsAction
import semantics.SemanticsKeys
import semantics.SemanticsKind
import semantics.SemanticsPropertyReceiver
import semantics.SemanticsSetters
import util.MathHelpers
import kotlin.jvm.internal.Lambda

class DispatchLambda(val tag: Int, val state: Any) : Lambda<Any?>(1), Function1<Any?, Any?> {

    /**
     * node is not kept. event and handled are stored as a pair, under tag 2.
     */
    constructor(event: DropEvent, node: DropTargetNode, handled: kotlin.jvm.internal.t_2) : this(2, event to handled)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        // These two values are the only returns of the traversal branches, tags 2 and 12.
        val skipSubtree = TraverseDescendantsAction.SkipSubtreeAndContinueTraversal
        val continueTraversal = TraverseDescendantsAction.ContinueTraversal
        return when (tag) {
            0 -> {
                (p1 as GraphicsLayerScope).alpha = ((state as f0_2.c_2).k.value as Number).toFloat()
                Unit
            }
            1 -> {
                (p1 as SemanticsPropertyReceiver).set(SemanticsKeys.textLabel, state as String)
                Unit
            }
            2 -> {
                val node = p1 as DropTargetNode
                // A detached node skips its subtree. An attached node must have a null target, or
                // the call throws; it then takes its target from the start event.
                if (node.isAttached) {
                    if (node.target != null) {
                        androidx.compose.foundation.gestures.snapping.c_2.V("DragAndDropTarget self reference must be null at the start of a drag and drop session")
                        throw NullPointerException()
                    }
                    val (event, handled) = state as Pair<DropEvent, kotlin.jvm.internal.t_2>
                    node.target = node.onDragAndDropStart(event)
                    // The flag is OR-ed, so once any node visited in the traversal returns a
                    // non-null target it stays true, shared through the single pair held in state.
                    handled.d = handled.d || node.target != null
                    return continueTraversal
                }
                skipSubtree
            }
            3 -> {
                val scope = p1 as ContentDrawScope
                (state as BackgroundDrawer).invoke(scope)
                scope.drawContent()
                Unit
            }
            4 -> {
                val node: AbstractClickableNode = state as androidx.compose.foundation.v_2
                if (node.j) {
                    node.k.invoke()
                }
                Unit
            }
            // Tag 5 ignores its argument and returns state unchanged.
            5 -> state
            6 -> androidx.compose.foundation.lazy.layout.t_2(1, state as P_2)
            7 -> {
                val values = (p1 as Matrix).values
                val coordinates = state as PlacedCoordinates
                // A detached coordinates object leaves the matrix values as they were.
                if (coordinates.isAttached) {
                    O_2.v(coordinates).x(coordinates, values)
                }
                Unit
            }
            8 -> {
                // Clamps the scroll delta so the offset stays within [0, maximum]
                var delta = (p1 as Number).toFloat()
                val scroller = state as p0_2
                val target = scroller.a_5.h() + delta
                val maximum = scroller.b_4
                val maxValue = maximum.h()
                val offset = scroller.a_5
                // Example: offset 90, maximum 100 and delta 25 give target 115, so delta becomes
                // 10 and the offset ends at 100. Offset 5 and delta -8 give target -3, so delta
                // becomes -5 and the offset ends at 0.
                if (target > maxValue) {
                    delta = maximum.h() - offset.h()
                } else if (target < 0.0f) {
                    delta = -offset.h()
                }
                offset.f(offset.h() + delta)
                // The returned delta is the amount actually applied, which can be smaller than the
                // requested one.
                delta
            }
            9 -> Offset(((state as Function0<*>).invoke() as Offset).packedValue)
            10 -> {
                var changed = true
                val slider = state as R0_2
                val range = slider.c
                // The value is clamped into the range before any snapping.
                var snapped = (p1 as Number).toFloat().coerceIn(range.start, range.endInclusive)
                val steps = slider.a
                // Snaps the value to the closest tick when the slider has steps
                if (steps > 0) {
                    val segments = steps + 1
                    if (segments >= 0) {
                        var minDistance = Float.MAX_VALUE
                        var closest = snapped
                        var index = 0
                        while (true) {
                            // Ticks sit at range.start + (end - start) * index / segments for
                            // index 0 to segments. Example: range 0..1 with steps 3 gives segments
                            // 4 and ticks 0, 0.25, 0.5, 0.75, 1, so 0.6 snaps to 0.5.
                            val tick = MathHelpers.lerp(range.start, range.endInclusive, index.toFloat() / segments)
                            val distance = tick - snapped
                            // Because the test is <=, a tie goes to the later tick: 0.625 is 0.125
                            // from both 0.5 and 0.75 and snaps to 0.75.
                            if (Math.abs(distance) <= minDistance) {
                                minDistance = Math.abs(distance)
                                closest = tick
                            }
                            if (index == segments) {
                                snapped = closest
                                break
                            }
                            index++
                        }
                    }
                }
                val current = slider.d
                // The branch returns false with no callbacks when the snapped value equals the
                // current one.
                if (snapped == current.h()) {
                    changed = false
                } else {
                    if (snapped != current.h()) {
                        val onValueChange = slider.e
                        if (onValueChange != null) {
                            // A non-null onValueChange receives the value in place of a direct
                            // update, and onValueChangeFinished then runs after every changed
                            // value.
                            onValueChange.invoke(snapped)
                        } else {
                            slider.d(snapped)
                        }
                    }
                    val onValueChangeFinished = slider.b
                    if (onValueChangeFinished != null) {
                        onValueChangeFinished.invoke()
                    }
                }
                changed
            }
            11 -> {
                val scope = p1 as ContentDrawScope
                scope.drawContent()
                val border: X0_2 = state as n0_2
                val strokeWidth = scope.toPx((border.value as androidx.compose.foundation.o_2).a)
                // The line's center sits half a stroke above the bottom, so the whole stroke stays
                // inside the bounds: height 100 and stroke 4 give y = 98, covering 96 to 100.
                val y = SizeMath.height(scope.size) - strokeWidth / 2
                DrawScope.drawLine(scope, (border.value as androidx.compose.foundation.o_2).b, MathHelpers.packOffset(0.0f, y),
                        MathHelpers.packOffset(SizeMath.width(scope.size), y), strokeWidth, 0.0f, 496)
                Unit
            }
            12 -> {
                val change = p1 as androidx.compose.ui.input.pointer.r_2
                // A change is stored in state only when its g flag is set, and the subtree is
                // skipped only when its f flag is also set; every other case continues the
                // traversal.
                if (change.g) {
                    (state as kotlin.jvm.internal.x_2).d = change
                    if (change.f) {
                        return skipSubtree
                    }
                }
                continueTraversal
            }
            13 -> {
                val scope = p1 as DrawScope
                val canvas = scope.drawContext.canvas
                val drawBlock = (state as w0_2).g
                // With no draw block set, nothing is drawn.
                if (drawBlock != null) {
                    drawBlock.invoke(canvas, scope.drawContext.graphicsLayer)
                }
                Unit
            }
            14 -> {
                // A null Throwable returns without cancelling; any non-null one cancels the
                // signal.
                if ((p1 as Throwable?) != null) {
                    (state as CancellationSignal).cancel()
                }
                Unit
            }
            15 -> {
                // Resolves the same request without its font family
                val request = p1 as androidx.compose.ui.text.font.P_2
                val weight = request.b
                val synthesis = request.d
                val loaderKey = request.e
                val style = request.c
                val familyless = androidx.compose.ui.text.font.P_2(null, weight, style, synthesis, loaderKey)
                (state as androidx.compose.ui.text.font.p_2).b(familyless).value
            }
            16 -> {
                val backEvent = p1 as BackEventCompat
                val dispatcher = state as OnBackPressedDispatcher
                // A callback already in progress takes priority over the list.
                var callback = dispatcher.inProgressCallback
                if (callback == null) {
                    // Falls back to the last enabled callback
                    val callbacks = dispatcher.onBackPressedCallbacks
                    // The walk goes from the end of the list backwards, so the most recently added
                    // enabled callback wins; if none is enabled, the progress event is dropped.
                    val iterator = callbacks.listIterator(callbacks.size)
                    var found: OnBackPressedCallback? = null
                    while (iterator.hasPrevious()) {
                        val candidate = iterator.previous()
                        if (candidate.isEnabled) {
                            found = candidate
                            break
                        }
                    }
                    callback = found
                }
                if (callback != null) {
                    callback.handleOnBackProgressed(backEvent)
                }
                Unit
            }
            17 -> {
                SemanticsSetters.setKind(p1 as SemanticsPropertyReceiver, (state as SemanticsKind).value)
                Unit
            }
            else -> {
                (p1 as MutableList<Any?>).add((state as FloatSupplier).invoke() as Float)
                true
            }
        }
    }
}
