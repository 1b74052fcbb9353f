/*
 * Wraps styled content in a box layout node, like the other animated boxes, but the layer modifier
 * is built on a modifier supplied by the caller instead of a fixed base. The caller's changed bits
 * are first widened into dirty, using composer.H on the modifier, and the result decides whether
 * the body runs. The layer block is a TransitionLambda built from the animation and the value 0.
 * StyledTextBlock renders inside the node.
 */
package app.lambdas

import androidx.compose.animation.core.f0_2
import androidx.compose.runtime.T0_2
import androidx.compose.runtime.k_2
import androidx.compose.ui.i_2
import graphics.GraphicsLayerScope
import layout.BoxPolicies
import node.ComposeUiNode
import text.TextStyle
import kotlin.jvm.internal.Lambda

class AnimatedBoxOverlay(
    val animation: f0_2.c_2,
    val color: Long,
    val style: TextStyle,
    val content: Function2<k_2, Int, Unit>
) : Lambda<Unit>(3), Function3<i_2, k_2, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(modifier: i_2, composer: k_2, changed: Int) {
        val dirty: Int
        // Only when bits 1 and 2 of changed are clear is the modifier checked: a changed modifier
        // adds 4, an unchanged one adds 2. Example: changed = 16 with an unchanged modifier gives
        // dirty = 18.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.H(modifier)) 4 else 2)
        } else {
            dirty = changed
        }
        // With dirty = 18, 18 and 19 equals 18, so composer.q() decides whether the body runs;
        // with dirty = 4 or 2 the body always runs.
        if ((dirty and 19) != 18 || !(composer.q())) {
            val invalid = composer.H(animation)
            var block = composer.f()
            if (invalid || block === k_2.a_2.a) {
                block = TransitionLambda(animation, 0)
                composer.B(block)
            }
            // The caller's modifier, not a fixed base, carries the layer block.
            val layerModifier = androidx.compose.ui.graphics.a_2.a(modifier, block as (GraphicsLayerScope) -> Unit)
            // Emits a box layout node that wraps the styled content
            val measurePolicy = BoxPolicies.measurePolicy(androidx.compose.ui.c_2.a_2.a, false)
            val compositeKeyHash = composer.C()
            val localMap = composer.w()
            val materialized = androidx.compose.ui.h_2.c(composer, layerModifier)
            val factory = ComposeUiNode.Constructor
            if (composer.r() == null) {
                T0_2.f()
                throw NullPointerException()
            }
            composer.p()
            if (composer.l()) {
                composer.x(factory)
            } else {
                composer.y()
            }
            androidx.compose.runtime.u_2.s(ComposeUiNode.SetMeasurePolicy, composer, measurePolicy)
            androidx.compose.runtime.u_2.s(ComposeUiNode.SetResolvedCompositionLocals, composer, localMap)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            if (composer.l() || composer.f() != compositeKeyHash) {
                androidx.media3.exoplayer.analytics.s_2.j(compositeKeyHash, composer, compositeKeyHash, setCompositeKeyHash)
            }
            androidx.compose.runtime.u_2.s(ComposeUiNode.SetModifier, composer, materialized)
            StyledTextBlock.render(color, style, content, composer, 0)
            composer.G()
            return
        }
        composer.s()
    }
}
