/*
 * Play callback bound to one channel: each call asks the view model to play ch.
 */
package space.renlenia.player.ui

import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

internal class PlayChannelAction(
    private val vm: RenleNiaViewModel,
    private val ch: Channel,
) : () -> Unit {
    override fun invoke() {
        vm.playChannel(ch)
    }
}
