/*
 * Draws the context menu for one favourite folder: a full-size dimmed layer, and over it a
 * bordered, rounded card with three rows for move, rename and delete. Each row's action calls the
 * view model with this folder's id and then onDismiss, so any choice also closes the menu. The
 * caller's firstFocus is given to the first row.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import space.renlenia.player.FavFolderUi
import space.renlenia.player.RenleNiaViewModel

/**
 * Holds everything the menu needs. tv switches off tap-to-dismiss on the dimmed layer, and id is
 * the folder that all three actions act on.
 */
internal class FavFolderItemMenuContent(
    private val tv: Boolean,
    private val onDismiss: () -> Unit,
    private val palette: TapPalette,
    private val model: RenleNiaViewModel,
    private val id: String,
    private val firstFocus: FocusRequester,
) {
    @Composable
    operator fun invoke() {
        // On touch devices tapping the scrim closes the menu.
        SheetFrame(tv, onDismiss) {
            // Only this row gets firstFocus. The other two pass null in that position.
            ChannelSheetRow(model.tr("move_item"), palette, {
                    model.startReorderFavFolder(id)
                    onDismiss()
            }, focus = firstFocus)
            ChannelSheetRow(model.tr("rename_fav_folder"), palette, {
                    model.setFavFolderUi(FavFolderUi.Rename(id))
                    onDismiss()
            })
            // The delete row differs from the rename row only by passing true as the fourth
            // argument.
            ChannelSheetRow(model.tr("delete_fav_folder"), palette, {
                    model.setFavFolderUi(FavFolderUi.Delete(id))
                    onDismiss()
            }, true)
        }
    }
}
