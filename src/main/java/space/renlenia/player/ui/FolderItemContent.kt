package space.renlenia.player.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import space.renlenia.player.FolderKind
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.FavFolder

/** One row per favourite folder in the folder column, together with its item menu. */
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
    private val folderMenuId: MutableState<String?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * Called by the lazy list once per index. The index must lie within items, or the lookup
     * throws.
     */
    @Composable
    override fun invoke(lazyItem: LazyItemScope, index: Int) {
        val it = items[index]
        val sel = FolderSel(FolderKind.FavFolder, it.id)
        // Both the kind and the id must match, so a group whose name equals this folder id is not
        // highlighted.
        val isSel = vm.folder.kind == FolderKind.FavFolder && vm.folder.group == it.id
        Box {
            FolderLine(
                title = it.name,
                count = it.urls.size,
                showCount = true,
                selected = isSel,
                onMenu = FolderMenuOpenAction(it, folderMenuId),
                focusRequester = focusRequesterFor(tvNav, tvFocusKey, folderItemFocus, sel),
                tvEnabled = tvNav,
                itemsFocusEligible = itemsFocus,
                moving = (movingFavId == it.id),
                onClick = FolderRowOpenAction(sel, tvNav, context, vm, onOpened),
            )
            // Every row carries its own menu. Only the row whose id equals folderMenuId.value
            // shows it, so at most one menu is open.
            FavFolderItemMenu(
                vm = vm,
                folderId = it.id,
                show = (folderMenuId.value == it.id),
                onDismiss = FavFolderMenuAction(folderMenuId)
            )
        }
    }
}
