/*
 * Draws one favourite-folder card for each list index in a lazy column. invoke looks up the
 * folder, builds a FolderSel for it, marks the card selected when it matches the view model's open
 * folder, and picks a focus requester through focusRequesterFor. Cached click handlers and the
 * folder's URL count then go to FolderCard.
 */
package space.renlenia.player.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderSpecial
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import space.renlenia.player.FolderKind
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.FavFolder

/**
 * Card of one favourite folder in the folder column. A long press opens the folder's item menu
 * (FavFolderHost draws it).
 */
class FavItemsContent(
    private val items: List<FavFolder>,
    private val vmInlined: RenleNiaViewModel,
    private val movingFavId: String?,
    private val tvNav: Boolean,
    private val itemsFocus: Boolean,
    private val context: Context,
    private val onOpened: () -> Unit,
    private val tvFocusKey: String,
    private val folderItemFocus: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items, or the lookup throws.
        val folder = items[index]
        val sel = FolderSel(FolderKind.FavFolder, folder.id)
        // Both kind and id must match, so a group whose name equals this folder's id is not marked
        // open.
        val isOpen = vmInlined.folder.kind == FolderKind.FavFolder &&
            vmInlined.folder.group == folder.id
        val targetFocus = focusRequesterFor(tvNav, tvFocusKey, folderItemFocus, sel)
        val isMoving = movingFavId == folder.id
        // Only a new folder instance rebuilds the long-press handler.
        val onLongPress = remember(folder) { FolderMenuSelectSecond(folder, vmInlined.favFolderMenu) }
        // This is rebuilt when any key changes; because sel is a new FolderSel on each pass, the
        // cached handler is kept only if FolderSel equality treats it as equal to the previous
        // one.
        val onPrimaryClick = remember(tvNav, context, vmInlined, onOpened, sel) { FolderOpenAction(sel, tvNav, context, vmInlined, onOpened) }
        FolderCard(
            title = folder.name,
            count = folder.urls.size,
            icon = Icons.Filled.FolderSpecial,
            selected = isOpen,
            onLongClick = onLongPress,
            focusRequester = targetFocus,
            tvNav = tvNav,
            itemsFocus = itemsFocus,
            moving = isMoving,
            onClick = onPrimaryClick,
        )
    }
}
