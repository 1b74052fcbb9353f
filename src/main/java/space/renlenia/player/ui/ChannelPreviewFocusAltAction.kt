/*
 * Sets preview to this tile's channel, points tvIndex at index i and sets vm.tvFocusOnChannels, so
 * anything reading tvIndex, such as the focus highlight, follows this channel.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

internal class ChannelPreviewFocusAltAction(
    private val ch: Channel,
    private val i: Int,
    private val vm: RenleNiaViewModel,
    private val preview: MutableState<Channel?>,
    private val tvIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        preview.value = ch
        tvIndex.intValue = i
        vm.tvFocusOnChannels = true
    }
}
