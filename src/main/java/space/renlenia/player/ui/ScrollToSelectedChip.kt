/*
 * Scrolls the chip row so that the selected chip sits a quarter of the viewport in from its start.
 * It returns at once for an index outside folders, and it waits until the row reports at least one
 * item.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import space.renlenia.player.FolderSel

suspend fun scrollToSelectedChip(
    folders: List<FolderSel>,
    index: MutableIntState,
    chipState: LazyListState,
) {
    val i = folders.size
    val j = index.intValue
    if (j < 0 || j >= i) {
        return
    }
    runCatching {
        // Waits for the chip row's layout before scrolling.
        snapshotFlow {
            chipState.layoutInfo.totalItemsCount
        }.first(::isPositiveIndex)
        val info = chipState.layoutInfo
        // For a 1000 px viewport the offset is -250, which puts the chip 250 px in from the start.
        // A viewport under 1 px counts as 1, which gives an offset of 0.
        val l = info.viewportEndOffset - info.viewportStartOffset
        (if (l < 1) {
            1
        } else {
            l
        }).let { l ->
            val j = index.intValue
            (-(l / 4)).let { i3 ->
                chipState.animateScrollToItem(
                    index = j,
                    scrollOffset = i3,
                )
            }
        }
    }
}
