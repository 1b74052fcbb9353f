package space.renlenia.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

/** Channel hit row of the search overlay. */
class SearchOverlayChannelItem(
    private val items: List<*>,
    private val cats: List<Triple<String, Int, FolderSel>>,
    private val vm: RenleNiaViewModel,
    private val tv: Boolean,
    private val chans: List<Channel>,
    private val keyboard: SoftwareKeyboardController?,
    private val tvIndex: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
            // Each item must be a Channel, or the cast throws.
            val ch = items[i] as Channel
            // Channel rows follow the folder rows in the shared hit index.
            val childIdx = cats.size + i
            // For example, with 3 folders the channel at i = 0 has childIdx 3.
            val focused = tv && childIdx == searchTvIndex(tvIndex)
            // The key uses childIdx rather than i, so a change in cats.size also rebuilds the
            // activate callback.
            val onActivate = remember(cats, vm, chans, keyboard, childIdx) { SearchOverlayActivate(childIdx, cats, vm, chans, keyboard) }
            // The picker callback depends only on vm and ch, not on the row position.
            val onPickFolder = remember(vm, ch) { SearchOverlayPickFavFolder(vm, ch) }
            // This rebuilds when tv flips, because the stored callback ignores clicks off TV.
            val onSelectIndex = remember(tv, tvIndex, childIdx) { SearchOverlaySelectIndex(tv, childIdx, tvIndex) }
            ChannelRow(ch, vm, tv, focused, onClick = onActivate, onLongClick = onPickFolder, onFocus = onSelectIndex)
    }
}
