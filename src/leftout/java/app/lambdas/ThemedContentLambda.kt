/*
 * Runs one of two composable bodies, chosen by kind, and returns Unit either way. Kind 0 renders
 * StyledTextBlock with target as its TextStyle. Any other kind reads a style from
 * composer.t(n1_2.a_5) and remembers a composable block built from target as a LayoutScope and
 * content as a drawer, then renders ThemedTextBlock with that style and block.
 */
package app.lambdas

import androidx.compose.material3.m1_2
import androidx.compose.material3.n1_2
import androidx.compose.runtime.k_2
import composable.ComposableLambda
import composable.ComposableLambdas
import layout.LayoutScope
import text.TextStyle
import kotlin.jvm.internal.Lambda

class ThemedContentLambda(val color: Long, val target: Any, val content: Function2<*, *, *>, val kind: Int) : Lambda<Any>(2), Function2<k_2, Int, Any> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: k_2, changed: Int): Any {
        when (kind) {
            0 -> {
                // Both branches use the same test: the body runs unless the low two bits of
                // changed equal 2 and composer.q() is true, and composer.s() is called otherwise.
                if ((changed and 3) != 2 || !(composer.q())) {
                    StyledTextBlock.render(color, target as TextStyle, content as Function2<k_2, Int, Unit>, composer, 0)
                } else {
                    composer.s()
                }
                return Unit
            }
            else -> {
                if ((changed and 3) != 2 || !(composer.q())) {
                    val labelStyle = (composer.t(n1_2.a_5) as m1_2).m
                    val drawer = content as ComposableLambda
                    val scope = target as LayoutScope
                    // The block comes from ComposableLambdas.remember under a fixed key, built
                    // from the scope and drawer.
                    val block = ComposableLambdas.remember(1327513942, androidx.compose.material3.w_2(scope, drawer), composer)
                    ThemedTextBlock.render(color, labelStyle, block, composer, 384)
                } else {
                    composer.s()
                }
                return Unit
            }
        }
    }
}
