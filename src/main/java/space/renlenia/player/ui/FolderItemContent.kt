/*
 * Draws the favourite-folder row at one list index. Its count is the number of URLs the folder
 * holds, and it is shown on every row. The row is selected when the view model's open folder is a
 * favourite folder with this id. Taps and the menu selection go to separate callback objects, and
 * on TV navigation the row gets a focus requester chosen from the focus key and the selection.
 */
package space.renlenia.player.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import space.renlenia.player.FolderKind
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.FavFolder

/**
 * One row per favourite folder in the folder column. A long press opens the folder's item menu
 * (FavFolderHost draws it).
 */
class FolderItemContent(
    private val items: List<FavFolder>,
    private val vm: RenleNiaViewModel,
    private val movingFavId: String?,
    private val tvNav: Boolean,
    private val itemsFocus: Boolean,
    private val context: Context,
    private val onOpened: () -> Unit,
    private val tvFocusKey: String,
    private val folderItemFocus: FocusRequester,
) {
    @Composable
    operator fun invoke(lazyItem: LazyItemScope, index: Int) {
        val it = items[index]
        val sel = FolderSel(FolderKind.FavFolder, it.id)
        // The folder id is compared against folder.group, the same field FolderSel fills with the
        // id.
        val isSel = vm.folder.kind == FolderKind.FavFolder && vm.folder.group == it.id
        FolderLine(
            title = it.name,
            count = it.urls.size,
            showCount = true,
            selected = isSel,
            onMenu = FolderMenuSelectFirst(it, vm.favFolderMenu),
            focusRequester = focusRequesterFor(tvNav, tvFocusKey, folderItemFocus, sel),
            tvNav = tvNav,
            itemsFocus = itemsFocus,
            moving = (movingFavId == it.id),
            onClick = FolderOpenCategory(sel, tvNav, context, vm, onOpened),
        )
    }
}
