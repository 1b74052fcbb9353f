/*
 * Shows a card that starts favourite-folder creation: clicking it sets the view model's
 * favFolderUi to a new FavFolderUi.Create state.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.runtime.Composable
import space.renlenia.player.FavFolderUi
import space.renlenia.player.RenleNiaViewModel

internal class FolderCreateItem(
    private val viewModel: RenleNiaViewModel,
    private val itemsFocus: Boolean
) {
    @Composable
    fun LazyItemScope.invoke() {
            val title = viewModel.tr("create_fav_folder")
            FolderCard(
                title = title,
                count = 0,
                icon = Icons.Filled.CreateNewFolder,
                selected = false,
                itemsFocus = itemsFocus,
                onClick = {
                    viewModel.favFolderUi = FavFolderUi.Create()
                }
            )

    }
}
