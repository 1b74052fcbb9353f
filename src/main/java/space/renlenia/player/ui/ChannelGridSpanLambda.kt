/*
 * Adapts a span function that also needs the item into the grid's (scope, index) span lambda by
 * looking up items[p2].
 */
package space.renlenia.player.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ChannelGridSpanLambda(
    private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan = span(p1, p2, items[p2])
}
