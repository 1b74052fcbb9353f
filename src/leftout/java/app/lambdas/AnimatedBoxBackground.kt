/*
 * Renders styled content inside a box layout node whose graphics-layer alpha comes from the given
 * animation. Each call builds a layer modifier from a DispatchLambda with tag 0, which copies the
 * animation's k.value into the layer alpha. It then creates or reuses a node through the composer
 * and writes the node's measure policy, composition locals, key hash and modifier. Finally it
 * renders StyledTextBlock with the stored color, style and content, and closes the node with
 * composer.G().
 */
package app.lambdas

import androidx.compose.animation.core.f0_2
import androidx.compose.runtime.T0_2
import androidx.compose.runtime.k_2
import graphics.GraphicsLayerScope
import layout.BoxPolicies
import node.ComposeUiNode
import text.TextStyle
import kotlin.jvm.internal.Lambda

class AnimatedBoxBackground(
    val animation: f0_2.c_2,
    val color: Long,
    val style: TextStyle,
    val content: Function2<k_2, Int, Unit>
) : Lambda<Unit>(2), Function2<k_2, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: k_2, changed: Int) {
        // The body runs unless the low two bits of changed equal 2 and composer.q() returns true;
        // in that case only composer.s() is called.
        if ((changed and 3) != 2 || !(composer.q())) {
            val base = androidx.compose.ui.i_2.a_2.a
            val invalid = composer.H(animation)
            var block = composer.f()
            // The layer block is rebuilt only when composer.H reports a changed animation or
            // composer.f() returns the sentinel, and composer.B stores the new block for later
            // calls.
            if (invalid || block === k_2.a_2.a) {
                block = DispatchLambda(0, animation)
                composer.B(block)
            }
            val layerModifier = androidx.compose.ui.graphics.a_2.a(base, block as (GraphicsLayerScope) -> Unit)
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
            // Either branch leads to the same setters below, so the node's properties are written
            // whether it is new or reused.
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
