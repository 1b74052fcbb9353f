/*
 * Keeps a focused list or grid item fully on screen with the least scrolling. If nothing is laid
 * out yet or the item is off screen, both overloads jump so the item starts at the top; if it is
 * cut off, they align it with that edge; if it is already fully visible, they do nothing.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState

/** Scrolls only as far as needed to bring the item at [index] fully into view. */
suspend fun ensureIndexVisible(
    listState: LazyListState,
    index: Int,
    animate: Boolean = false
) {
    val layoutInfo = listState.layoutInfo
    // With no visible items there is no layout to measure against.
    if (layoutInfo.visibleItemsInfo.isEmpty()) {
        if (animate) {
            listState.animateScrollToItem(index)
        } else {
            listState.scrollToItem(index, 0)
        }
        return
    }
    val visible = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
    if (visible == null) {
        if (animate) listState.animateScrollToItem(index) else listState.scrollToItem(index, 0)
        return
    }
    val viewportStart = layoutInfo.viewportStartOffset
    val viewportEnd = layoutInfo.viewportEndOffset
    when {
        // For example, an offset of -30 with viewportStart 0 gives a delta of -30, which scrolls
        // back just enough to show the top edge.
        visible.offset < viewportStart -> {
            val delta = visible.offset - viewportStart
            if (animate) listState.scrollBy(delta.toFloat()) else listState.scrollToItem(index, 0)
        }
        // With a viewport of 0..1000 and an item height of 200, firstEdge is 800, and
        // scrollToItem(index, -800) puts the item's bottom on the viewport end. Because of
        // coerceAtLeast(0), an item taller than the viewport aligns to the top instead.
        visible.offset + visible.size > viewportEnd -> {
            val firstEdge = (viewportEnd - viewportStart - visible.size).coerceAtLeast(0)
            if (animate) {
                val alignByOffset = visible.offset + visible.size - viewportEnd
                listState.scrollBy(alignByOffset.toFloat())
            } else {
                listState.scrollToItem(index, -firstEdge)
            }
        }
    }
}

/** Scrolls only as far as needed to bring the item at [index] fully into view. */
suspend fun ensureIndexVisible(
    gridState: LazyGridState,
    index: Int,
    animate: Boolean = false
) {
    val layoutInfo = gridState.layoutInfo
    if (layoutInfo.visibleItemsInfo.isEmpty()) {
        if (animate) gridState.animateScrollToItem(index, 0) else gridState.scrollToItem(index, 0)
        return
    }
    val visible = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
    if (visible == null) {
        if (animate) gridState.animateScrollToItem(index, 0) else gridState.scrollToItem(index, 0)
        return
    }
    val viewportStart = layoutInfo.viewportStartOffset
    val viewportEnd = layoutInfo.viewportEndOffset
    when {
        // Unlike the list version, the grid realigns the item to the top here even when animated;
        // offset.y and size.height make this a vertical check.
        visible.offset.y < viewportStart ->
            if (animate) gridState.animateScrollToItem(index, 0)
            else gridState.scrollToItem(index, 0)
        visible.offset.y + visible.size.height > viewportEnd -> {
            val scrollOffset = (viewportEnd - viewportStart - visible.size.height).coerceAtLeast(0)
            if (animate) gridState.animateScrollToItem(index, -scrollOffset)
            else gridState.scrollToItem(index, -scrollOffset)
        }
    }
}
