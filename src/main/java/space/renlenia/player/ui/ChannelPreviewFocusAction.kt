/*
 * Focus callback for one tile: makes its channel the preview, moves tvIndex to its grid index i
 * and sets tvFocusOnChannels on the view model.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

internal class ChannelPreviewFocusAction(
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
