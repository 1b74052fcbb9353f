/*
 * Binds a channel and two shared states into a no-argument callback that passes them to
 * `ChannelPane$openMenu` when invoked.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.MutableState
import space.renlenia.player.data.Channel

internal class ChannelPaneOpenMenu(
    private val ch: Channel,
    private val menuFor: MutableState<Channel>,
    private val preview: MutableState<Channel>,
) : () -> Unit {
    override fun invoke() {
        `ChannelPane$openMenu`(menuFor, preview, ch)
    }
}
