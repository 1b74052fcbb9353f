package space.renlenia.player.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import space.renlenia.player.FavFolderUi
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.FavFolder

/**
 * Content of the favourite-folder picker sheet: a dimmed backdrop with a card that holds
 * a header row, a "create folder" row (or a limit notice) and one row per folder.
 */
internal class FavFolderPickSheetContent(
    private val tv: Boolean,
    private val onDismiss: () -> Unit,
    private val pal: TapPalette,
    private val title: String,
    private val vm: RenleNiaViewModel,
    private val folders: List<FavFolder>,
    private val url: String,
    private val multiToggle: Boolean,
    private val fromFolderId: String?,
    private val firstFocus: FocusRequester?,
) {

    private companion object {
        /**
         * Builds the create-folder state for url. In multi-toggle mode the source folder id is
         * always dropped (null). Otherwise fromFolderId is carried into FavFolderUi.Create.
         */
        fun createFolderAction(
            model: RenleNiaViewModel,
            url: String,
            multiToggle: Boolean,
            fromFolderId: String?,
        ) {
            model.setFavFolderUi(if (multiToggle) FavFolderUi.Create(url, null) else FavFolderUi.Create(url, fromFolderId))
        }

        /**
         * Row tap handler. With isMultiToggle it adds url to the folder, or removes it when the
         * row is already marked as holding url. Without it
         * the channel is moved from fromId, which may be null, to folder. Both paths call dismiss
         * once, after the model call.
         */
        fun moveOrToggleFavFolder(
            isMultiToggle: Boolean,
            inFavFolder: Boolean,
            model: RenleNiaViewModel,
            url: String,
            folder: FavFolder,
            dismiss: () -> Unit,
            fromId: String?,
        ) {
            if (isMultiToggle) {
                model.setInFavFolder(url, folder.id, !inFavFolder)
                dismiss.invoke()
            } else {
                model.moveChannelToFavFolder(url, folder.id, fromId)
                dismiss.invoke()
            }
        }
    }

    @Composable
    operator fun invoke() {
        // Dimmed backdrop; outside TV mode a click on it dismisses the sheet. In TV mode the
        // sheet is left through onDismiss on the back button or through a folder row.
        SheetFrame(tv, onDismiss) {
            // Header row with back button and title
            SheetHeader(title, pal, onDismiss) { FavFolderPickSheetCloseIcon(vm, pal)() }
            // Scrollable list of rows taking the remaining height
            Column(Modifier.weight(1f, false).verticalScroll(rememberScrollState())) {
                // Below 30 folders a "create" row is offered, otherwise a limit notice
                if (folders.size < RenleNiaViewModel.MAX_FAV_FOLDERS) {
                    ChannelSheetRow("+ " + vm.tr("create_fav_folder"), pal, { createFolderAction(vm, url, multiToggle, fromFolderId) }, false, null, firstFocus)
                } else {
                    Text(vm.tr("folder_limit"), Modifier.padding(16.dp, 12.dp), color = pal.muted, fontSize = 13.sp)
                }
                folders.forEachIndexed { index, folder ->
                    val inFavFolder = vm.isInFavFolder(url, folder.id)
                    var name = folder.name
                    if (inFavFolder) {
                        // inFavFolder is also captured by the row action, where it decides whether
                        // multi-toggle mode adds or removes url.
                        name = "✓ $name"
                    }
                    // The first folder row takes initial focus when the create row is not shown
                    val rowFocus = if (folders.size >= RenleNiaViewModel.MAX_FAV_FOLDERS && index == 0) firstFocus else null
                    // Only the final folder row gets true. With an empty list no folder row is built
                    // at all.
                    ChannelSheetRow(name, pal, {
                        moveOrToggleFavFolder(multiToggle, inFavFolder, vm, url, folder, onDismiss, fromFolderId)
                    }, index == folders.lastIndex, null, rowFocus)
                }
            }
        }
    }
}
