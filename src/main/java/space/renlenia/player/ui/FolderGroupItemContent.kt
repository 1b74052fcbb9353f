/*
 * Draws the group row at one list index. Selection, blocking and count hiding are read from the
 * view model, while taps and the long-press menu go to separate callback objects. On TV
 * navigation, the row's focus requester is picked from the focus key and this row's selection.
 */
package space.renlenia.player.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import space.renlenia.player.FolderKind
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Group

/** One row per group in the folder column. */
class FolderGroupItemContent(
    private val items: List<Group>,
    private val vm: RenleNiaViewModel,
    private val movingGroup: String?,
    private val tvNav: Boolean,
    private val itemsFocus: Boolean,
    private val context: Context,
    private val onOpened: () -> Unit,
    private val tvFocusKey: String,
    private val folderItemFocus: FocusRequester,
) {
    @Composable
    operator fun invoke(lazyItem: LazyItemScope, index: Int) {
        val g = items[index]
        val sel = FolderSel(FolderKind.Group, g.name)
        // Selected only when the open folder is a group with this same name, so a favourite folder
        // whose id equals the name never matches.
        val isSel = vm.folder.kind == FolderKind.Group && vm.folder.group == g.name
        // The count shows zero while parental count hiding is on.
        FolderLine(
            title = vm.groupTitle(g.name),
            count = if (vm.parentalHideCounts) 0 else g.count,
            dimmed = vm.isGroupBlocked(g.name),
            selected = isSel,
            onMenu = GroupParentalMenu(vm, g),
            themeTitle = null,
            focusRequester = focusRequesterFor(tvNav, tvFocusKey, folderItemFocus, sel),
            tvNav = tvNav,
            itemsFocus = itemsFocus,
            moving = (movingGroup == g.name),
            onClick = GroupOpenOrToggle(vm, g, sel, tvNav, context, onOpened),
        )
    }
}
