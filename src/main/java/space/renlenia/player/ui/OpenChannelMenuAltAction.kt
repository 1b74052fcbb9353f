/*
 * Passes its fixed channel with menuFor and preview to openMenu, opening the menu for that
 * channel.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.MutableState
import space.renlenia.player.data.Channel

internal class OpenChannelMenuAltAction(
    private val ch: Channel,
    private val menuFor: MutableState<Channel?>,
    private val preview: MutableState<Channel?>,
) : () -> Unit {
    override fun invoke() {
        openMenu(menuFor, preview, ch)
    }
}
