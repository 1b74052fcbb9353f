/*
 * Renders one folder hit of the search overlay from items[i], which must be a Triple of name,
 * numeric count and FolderSel, or the casts fail. Folder rows come first in the shared hit list,
 * so i is itself the hit index. On TV the row is marked selected when i equals the current search
 * index, and a click sets that index and activates the hit through SearchOverlayHitSelect.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController
import space.renlenia.player.FolderKind
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

/** Folder (category) hit row of the search overlay. */
class SearchOverlayFolderItem(
    private val items: List<*>,
    private val tv: Boolean,
    private val tvIndex: MutableIntState,
    private val cats: List<Triple<String, Int, FolderSel>>,
    private val vm: RenleNiaViewModel,
    private val chans: List<Channel>,
    private val keyboard: SoftwareKeyboardController?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
            val folder = items[i] as Triple<*, *, *>
            val folderName = folder.first as String
            // The count is read as any Number, so an Int or a Long both convert here.
            val folderCount = (folder.second as Number).toInt()
            val folderSel = folder.third as FolderSel
            // Plain favourites and favourite sub-folders both get the favourites styling.
            val isFavs = folderSel.kind == FolderKind.Favs || folderSel.kind == FolderKind.FavFolder
            val focused = tv && i == searchTvIndex(tvIndex)
            // Counts appear only when not on TV.
            val showCount = !tv
            // The callback is rebuilt only when one of its inputs changes, so it captures current
            // inputs.
            val onSelect = remember(tvIndex, i, cats, vm, chans, keyboard) { SearchOverlayHitSelect(i, tvIndex, cats, vm, chans, keyboard) }
            FolderLine(
                title = folderName, count = folderCount, isFavoritesFolder = isFavs, selected = focused, showCount = showCount,
                onClick = onSelect,
            )
    }
}
