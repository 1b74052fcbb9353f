/*
 * Menu callback bound to one channel: opens its channel menu through openMenu with the shared
 * menuFor and preview states.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.MutableState
import space.renlenia.player.data.Channel

internal class OpenChannelMenuAction(
    private val ch: Channel,
    private val menuFor: MutableState<Channel?>,
    private val preview: MutableState<Channel?>,
) : () -> Unit {
    override fun invoke() {
        openMenu(menuFor, preview, ch)
    }
}
