/*
 * Long-click handler that sets the view model's favourite-folder state to Pick for this channel's
 * URL.
 */
package space.renlenia.player.ui

import space.renlenia.player.FavFolderUi
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

internal class SearchOverlayPickFavFolder(
    private val vm: RenleNiaViewModel,
    private val ch: Channel,
) : () -> Unit {
    override fun invoke() {
        vm.setFavFolderUi(FavFolderUi.Pick(ch.url))
    }
}
