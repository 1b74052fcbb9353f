/*
 * A no-argument callback that calls the view model's playChannel with the bound channel.
 */
package space.renlenia.player.ui

import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

internal class ChannelPaneOpenChannel(
    private val vm: RenleNiaViewModel,
    private val ch: Channel,
) : () -> Unit {
    override fun invoke() {
        vm.playChannel(ch)
    }
}
