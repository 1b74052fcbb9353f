/*
 * Focus handler that makes idx the current search index on TV only; elsewhere it does nothing.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.MutableIntState

internal class SearchOverlaySelectIndex(
    private val tv: Boolean,
    private val idx: Int,
    private val tvIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        if (tv) {
            setSearchTvIndex(tvIndex, idx)
        }
    }
}
