/*
 * Renders the all-channels entry of the folder column as a FolderCard inside a lazy list item. The
 * card is marked selected when the view model's current folder kind is All and shows the total
 * channel count. It opens the category through a FolderOpenCategory action. Its focus requester
 * comes from folderColumnFocusRequesterFor, and leaveUpFocus is handed to the card as
 * leaveUpFindFocus.
 */
package space.renlenia.player.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import space.renlenia.player.FolderKind
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel

internal class FolderColumnAllItem(
    private val vm: RenleNiaViewModel,
    private val leaveUpFocus: FocusRequester?,
    private val tvNav: Boolean,
    private val itemsFocus: Boolean,
    private val context: Context,
    private val onOpened: () -> Unit,
    private val tvFocusKey: String?,
    private val folderItemFocus: FocusRequester?
) {
    @Composable
    fun LazyItemScope.invoke() {
            val kind = FolderKind.All
            val sel = FolderSel(kind)
            val selected = vm.folder.kind == kind
            val title = vm.tr("all_channels")
            val count = vm.channels.size
            val itemFocus = folderColumnFocusRequesterFor(tvNav, tvFocusKey, folderItemFocus, sel)
            // The action is remembered with every captured value as a key, so it is rebuilt only
            // when one of them changes.
            val openAction = remember(tvNav, context, vm, onOpened, sel) { FolderOpenCategory(sel, tvNav, context, vm, onOpened) }
            FolderCard(
                title = title, count = count, icon = Icons.Filled.LiveTv, selected = selected, focusRequester = itemFocus,
                leaveUpFindFocus = leaveUpFocus, tvNav = tvNav, itemsFocus = itemsFocus, onClick = openAction,
            )
    }
}
