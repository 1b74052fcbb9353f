/*
 * Renders the folder-column row for the all-channels view as a FolderLine. It is marked selected
 * when the view model's current folder kind is All, and clicking it opens that selection through
 * folderColumnOpenCat. The constructor captures everything the row needs, so invoke only has to
 * run inside a lazy list item scope.
 */
package space.renlenia.player.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import space.renlenia.player.FolderKind
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel

internal class AllChannelsItem(
    private val viewModel: RenleNiaViewModel,
    private val leaveUpFocus: FocusRequester,
    private val tvNav: Boolean,
    private val itemsFocus: Boolean,
    private val context: Context,
    private val onOpened: () -> Unit,
    private val tvFocusKey: String,
    private val folderItemFocus: FocusRequester
) {
    @Composable
    fun LazyItemScope.invoke() {
            val kind = FolderKind.All
            val sel = FolderSel(kind)
            // Only the kind is compared, so any FolderSel of kind All counts as selected.
            val selected = viewModel.folder.kind == kind
            FolderLine(
                title = viewModel.tr("all_channels"),
                count = viewModel.channels.size,
                selected = selected,
                tvNav = tvNav,
                itemsFocus = itemsFocus,
                focusRequester = folderColumnFocusRequesterFor(
                    tvNav,
                    tvFocusKey,
                    folderItemFocus,
                    sel
                ),
                leaveUpFindFocus = leaveUpFocus,
                onClick = {
                    folderColumnOpenCat(tvNav, context, viewModel, onOpened, sel)
                }
            )

    }
}
