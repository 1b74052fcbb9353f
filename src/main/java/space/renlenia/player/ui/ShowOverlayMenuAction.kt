/*
 * A callback that sets overlayMenuFor to the channel it was built with.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.MutableState
import space.renlenia.player.data.Channel

internal class ShowOverlayMenuAction(
    private val ch: Channel,
    private val overlayMenuFor: MutableState<Channel?>,
) : () -> Unit {
    override fun invoke() {
            overlayMenuFor.value = ch }
}
