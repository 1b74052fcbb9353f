/*
 * Click handler for a search hit. It records i as the current search index before activating that
 * same hit, so the highlighted row and the activated row always match.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.platform.SoftwareKeyboardController
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

internal class SearchOverlayHitSelect(
    private val i: Int,
    private val tvIndex: MutableIntState,
    private val cats: List<Triple<String, Int, FolderSel>>,
    private val vm: RenleNiaViewModel,
    private val chans: List<Channel>,
    private val keyboard: SoftwareKeyboardController?,
) : () -> Unit {
    override fun invoke() {
        setSearchTvIndex(tvIndex, i)
        searchActivateHit(cats, vm, chans, keyboard, i)
    }
}
