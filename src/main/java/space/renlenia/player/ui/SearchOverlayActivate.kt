/*
 * A no-argument callback that activates search hit idx by passing the captured categories, view
 * model, channels and keyboard controller to searchActivateHit.
 */
package space.renlenia.player.ui

import androidx.compose.ui.platform.SoftwareKeyboardController
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

internal class SearchOverlayActivate(
    private val idx: Int,
    private val cats: List<Triple<String, Int, FolderSel>>,
    private val vm: RenleNiaViewModel,
    private val chans: List<Channel>,
    private val keyboard: SoftwareKeyboardController?,
) : () -> Unit {
    override fun invoke() {
        searchActivateHit(cats, vm, chans, keyboard, idx)
    }
}
