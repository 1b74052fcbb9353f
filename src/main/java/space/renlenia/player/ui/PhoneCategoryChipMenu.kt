/*
 * Adds one chip per folder to a lazy list, keyed by folder key so chips keep their identity when
 * the list changes. Tapping a chip moves the pager to that chip's index. Only group folders get a
 * long press, which opens the category menu for that group, and only they can show as locked.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import space.renlenia.player.FolderKind
import space.renlenia.player.FolderSel
import space.renlenia.player.ParentalUi
import space.renlenia.player.RenleNiaViewModel

/** Category chips of the phone pager; a chip selects its page, group chips open the category menu on long press. */
internal fun LazyListScope.phoneCategoryChips(
    vm: RenleNiaViewModel,
    folders: List<FolderSel>,
    chipCounts: Map<String, Int>,
    pagerState: PagerState,
    scope: CoroutineScope,
) {
    itemsIndexed(folders, key = { _, sel -> sel.key }) { index, sel ->
        val chipTitle = folderChipTitle(vm, sel)
        val catCount = chipCounts[sel.key] ?: 0
        // During a swipe from page 2 to 3, both chips can appear selected: 3 once it becomes
        // current, and 2 as the settled page.
        val isSelected = pagerState.currentPage == index ||
            (pagerState.settledPage == index && pagerState.isScrollInProgress)
        val isLocked = sel.kind == FolderKind.Group && vm.isGroupBlocked(sel.group)
        val onLongClick = if (sel.kind == FolderKind.Group) ({
            vm.parentalUi = ParentalUi.CatMenu(sel.group)
        }) else null
        CategoryChip(
            label = chipTitle,
            count = catCount,
            selected = isSelected,
            locked = isLocked,
            onLongClick = onLongClick,
            onClick = {
                phoneCategoryPagerGoTo(folders, vm, scope, pagerState, index)
            },
        )
    }
}
