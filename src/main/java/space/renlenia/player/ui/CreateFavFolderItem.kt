package space.renlenia.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import space.renlenia.player.FavFolderUi
import space.renlenia.player.RenleNiaViewModel

/** Line entry for creating a favourites folder; it is not a folder, so it shows no count. */
internal class CreateFavFolderItem(
    private val vm: RenleNiaViewModel,
    private val itemsFocus: Boolean,
) {
    @Composable
    fun LazyItemScope.invoke() {
        val label = vm.tr("create_fav_folder")
        // Rebuild the click lambda only when the view model instance changes, so FolderLine keeps
        // getting the same callback.
        val onClick = remember(vm) { { vm.setFavFolderUi(FavFolderUi.Create()) } }
        FolderLine(title = label, count = 0, itemsFocus = itemsFocus, showCount = false, onClick = onClick)
    }
}
