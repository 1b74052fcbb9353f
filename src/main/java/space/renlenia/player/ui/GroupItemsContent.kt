/*
 * Draws one playlist-group card for each list index in a lazy column. invoke looks up the group,
 * derives its title, count, icon and dimming from the view model's parental settings, and marks it
 * selected when it is the open group. A short press goes through CategoryOpenAction and a long
 * press through CatMenuAction; both handlers are cached with remember before they go to
 * FolderCard.
 */
package space.renlenia.player.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import space.renlenia.player.FolderKind
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Group

/** Card of one playlist group (category) in the folder column. */
class GroupItemsContent(
    private val items: List<Group>,
    private val vmInlined: RenleNiaViewModel,
    private val movingGroup: String?,
    private val tvNav: Boolean,
    private val itemsFocus: Boolean,
    private val context: Context,
    private val onOpened: () -> Unit,
    private val tvFocusKey: String,
    private val folderItemFocus: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        val sel = FolderSel(FolderKind.Group, group.name)
        val isOpen = vmInlined.folder.kind == FolderKind.Group &&
            vmInlined.folder.group == group.name
        val fxLabel = vmInlined.groupTitle(group.name)
        // When counts are hidden the card shows 0, so a group of 120 entries reads 0.
        val fxCount = if (vmInlined.parentalHideCounts) 0 else group.count
        // isGroupBlocked is called twice, here for the icon and below for dimming, so a blocked
        // group shows a lock and is also dimmed.
        val fxAccent = if (vmInlined.isGroupBlocked(group.name)) {
            Icons.Filled.Lock
        } else {
            Icons.Filled.Folder
        }
        val fxBlocked = vmInlined.isGroupBlocked(group.name)
        val targetFocus = focusRequesterFor(tvNav, tvFocusKey, folderItemFocus, sel)
        // A null movingGroup matches no group, so no card is drawn as moving.
        val isMoving = movingGroup == group.name
        val onLongPress = remember(vmInlined, group) { CatMenuAction(vmInlined, group) }
        // sel is a new FolderSel on each pass, so the cached handler is kept only if FolderSel
        // equality treats it as equal to the previous one.
        val onPrimaryClick = remember(vmInlined, group, tvNav, context, onOpened, sel) {
            CategoryOpenAction(vmInlined, group, sel, tvNav, context, onOpened)
        }
        FolderCard(
            title = fxLabel,
            count = fxCount,
            icon = fxAccent,
            selected = isOpen,
            dimmed = fxBlocked,
            onLongClick = onLongPress,
            focusRequester = targetFocus,
            tvNav = tvNav,
            itemsFocus = itemsFocus,
            moving = isMoving,
            onClick = onPrimaryClick,
        )
    }
}
