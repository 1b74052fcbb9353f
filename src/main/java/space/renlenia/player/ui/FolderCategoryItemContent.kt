package space.renlenia.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import space.renlenia.player.RenleNiaViewModel

/** Rows of the hidden categories in the folder column; a tap or a long press unhides one. */
class FolderCategoryItemContent(
    private val items: List<String>,
    private val vm: RenleNiaViewModel,
    private val itemsFocus: Boolean,
) {
    @Composable
    operator fun invoke(lazyItem: LazyItemScope, index: Int) {
        // g is the raw category name. The visible title comes from vm.groupTitle.
        val g = items[index]
        val catTitle = vm.groupTitle(g)
        // The count is always zero and the row is always dimmed. Both the menu and a click act on
        // the raw name g.
        FolderLine(
            title = catTitle,
            count = 0,
            dimmed = true,
            onMenu = UnhideGroupFirst(vm, g),
            itemsFocus = itemsFocus,
            onClick = UnhideGroupSecond(vm, g),
        )
    }
}
