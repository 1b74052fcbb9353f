/*
 * A click action that opens the guide for one fixed channel through the view model; `invoke` only
 * forwards to `openChannel`.
 */
package space.renlenia.player.ui

import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

internal class GuidePaneChannelOpen(
    private val vm: RenleNiaViewModel,
    private val ch: Channel,
) : Function0<Unit> {
    override fun invoke() {
        openChannel()
    }

    fun openChannel() {
        vm.openGuide(ch)
    }
}
