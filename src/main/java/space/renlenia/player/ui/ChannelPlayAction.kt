/*
 * A click callback for a channel row. It stores the row's index as the current channel index and
 * asks the view model to play that channel. It then turns the on-screen display off and clears
 * both focus flags.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

internal class ChannelPlayAction(
    private val i: Int,
    private val vm: RenleNiaViewModel,
    private val ch: Channel,
    private val chIndex: MutableIntState,
    private val osd: MutableState<Osd>,
    private val barFocus: MutableState<Boolean>,
    private val scrubFocus: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
            chIndex.intValue = i
            vm.playChannel(ch)
            osd.value = Osd.Off; barFocus.value = false; scrubFocus.value = false }
}
