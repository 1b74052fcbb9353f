/*
 * Renders the Recent row of the folder column as a FolderLine. It is selected when the current
 * folder kind is Recent, and clicking it opens a FolderSel of that kind through
 * folderColumnOpenCat. It uses the same focus and click wiring as the other folder rows but takes
 * no leaveUpFocus.
 */
package space.renlenia.player.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import space.renlenia.player.FolderKind
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel

internal class RecentItem(
    private val viewModel: RenleNiaViewModel,
    private val tvNav: Boolean,
    private val itemsFocus: Boolean,
    private val context: Context,
    private val onOpened: () -> Unit,
    private val tvFocusKey: String,
    private val folderItemFocus: FocusRequester
) {
    @Composable
    fun LazyItemScope.invoke() {
            val kind = FolderKind.Recent
            val sel = FolderSel(kind)
            val selected = viewModel.folder.kind == kind
            FolderLine(
                title = "Недавно просмотренное",
                count = viewModel.prefs.recents().size,
                selected = selected,
                tvNav = tvNav,
                itemsFocus = itemsFocus,
                focusRequester = folderColumnFocusRequesterFor(
                    tvNav,
                    tvFocusKey,
                    folderItemFocus,
                    sel
                ),
                onClick = {
                    folderColumnOpenCat(tvNav, context, viewModel, onOpened, sel)
                }
            )

    }
}
