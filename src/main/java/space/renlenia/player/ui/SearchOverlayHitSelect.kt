package space.renlenia.player.ui

import androidx.compose.runtime.k0_2
import androidx.compose.ui.platform.a1_2
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

/**
 * Click handler for a folder row. It moves the index to i first, so the highlight matches the
 * activated hit.
 */
internal class SearchOverlayHitSelect(
    private val i: Int,
    private val tvIndex: k0_2,
    private val cats: List<Triple<String, Int, FolderSel>>,
    private val vm: RenleNiaViewModel,
    private val chans: List<Channel>,
    private val keyboard: a1_2,
) : () -> Unit {
    override fun invoke() {
        setSearchTvIndex(tvIndex, i)
        searchActivateHit(cats, vm, chans, keyboard, i)
    }
}
