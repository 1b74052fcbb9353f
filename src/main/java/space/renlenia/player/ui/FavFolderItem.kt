/*
 * Builds the favourites row of the folder column as a FolderLine flagged as the favourites folder.
 * Its count is supplied by the caller instead of being read from the view model. Clicking hands a
 * FolderSel of kind Favs to folderColumnOpenCat together with the TV flag, the context and the
 * onOpened callback.
 */
package space.renlenia.player.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import space.renlenia.player.FolderKind
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel

internal class FavFolderItem(
    private val viewModel: RenleNiaViewModel,
    private val favCount: Int,
    private val tvNav: Boolean,
    private val itemsFocus: Boolean,
    private val context: Context,
    private val onOpened: () -> Unit,
    private val tvFocusKey: String,
    private val folderItemFocus: FocusRequester
) {
    @Composable
    fun LazyItemScope.invoke() {
            val kind = FolderKind.Favs
            val sel = FolderSel(kind)
            val selected = viewModel.folder.kind == kind
            FolderLine(
                title = "Избранное",
                count = favCount,
                isFavoritesFolder = true,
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
