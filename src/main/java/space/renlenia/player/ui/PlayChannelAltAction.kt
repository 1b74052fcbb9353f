/*
 * Holds a view model and a channel, and each call requests playback of that channel.
 */
package space.renlenia.player.ui

import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

internal class PlayChannelAltAction(
    private val vm: RenleNiaViewModel,
    private val ch: Channel,
) : () -> Unit {
    override fun invoke() {
        vm.playChannel(ch)
    }
}
