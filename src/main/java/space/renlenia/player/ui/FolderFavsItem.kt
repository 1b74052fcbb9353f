/*
 * Renders the same favourites selection as FavFolderItem, but as a FolderCard with a star icon. It
 * is selected when the current folder kind is Favs, counted by the caller-supplied favCount, and
 * opened through folderColumnOpenCat on click. Its focus requester comes from
 * folderColumnFocusRequesterFor, keyed by the TV flag, tvFocusKey, folderItemFocus and this
 * selection.
 */
package space.renlenia.player.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import space.renlenia.player.FolderKind
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel

internal class FolderFavsItem(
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
            // Only the kind is compared, so selection follows viewModel.folder rather than any
            // state held here.
            val selected = viewModel.folder.kind == kind
            FolderCard(
                title = "Избранное",
                count = favCount,
                icon = Icons.Filled.Star,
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
