/*
 * Renders the recents entry of the folder column as a FolderCard in a lazy list item, built like
 * the all-channels entry but with FolderKind.Recent. Its count is the size of the recents list
 * from the view model's preferences. Its title is a fixed string instead of a vm.tr lookup, and no
 * leaveUpFindFocus is passed.
 */
package space.renlenia.player.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import space.renlenia.player.FolderKind
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel

internal class FolderColumnRecentItem(
    private val vm: RenleNiaViewModel,
    private val tvNav: Boolean,
    private val itemsFocus: Boolean,
    private val context: Context,
    private val onOpened: () -> Unit,
    private val tvFocusKey: String?,
    private val folderItemFocus: FocusRequester?
) {
    @Composable
    fun LazyItemScope.invoke() {
            val kind = FolderKind.Recent
            val sel = FolderSel(kind)
            // Only the kind is compared, so any selection of kind Recent highlights this card.
            val selected = vm.folder.kind == kind
            val count = vm.prefs.recents().size
            val itemFocus = folderColumnFocusRequesterFor(tvNav, tvFocusKey, folderItemFocus, sel)
            val openAction = remember(tvNav, context, vm, onOpened, sel) { FolderOpenCategory(sel, tvNav, context, vm, onOpened) }
            FolderCard(
                title = "Недавние", count = count, icon = Icons.Filled.History, selected = selected, focusRequester = itemFocus,
                tvNav = tvNav, itemsFocus = itemsFocus, onClick = openAction,
            )
    }
}
