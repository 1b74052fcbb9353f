/*
 * Scrolls the phone pager to a folder's page and ignores indexes outside the list.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.pager.PagerState
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel

internal fun phoneCategoryPagerGoTo(
    folders: List<FolderSel>,
    vm: RenleNiaViewModel,
    scope: CoroutineScope,
    pagerState: PagerState,
    targetPage: Int,
) {
    if (folders.getOrNull(targetPage) == null) return
    // From page 4, tapping 5 or 3 animates while tapping 7 jumps.
    val pagesAwayAbs = abs(targetPage - pagerState.currentPage)
    scope.launch {
        // Neighbouring pages animate, distant ones jump.
        if (pagesAwayAbs == 1) {
            pagerState.animateScrollToPage(targetPage)
        } else {
            pagerState.scrollToPage(targetPage)
        }
    }
}
