/*
 * Click action that first hides the channel list by setting showList to false, then asks the view
 * model to play the chosen channel.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.MutableState
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

private class PlayChannelAndCloseAction(private val vm: RenleNiaViewModel, private val item: Channel, private val showList: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        this.showList.value = false;
        this.vm.playChannel(this.item);
    }
}
