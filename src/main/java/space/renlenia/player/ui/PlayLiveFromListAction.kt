/*
 * Plays the captured channel live through the view model; its body matches PlayLiveAction.
 */
package space.renlenia.player.ui

import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

private class PlayLiveFromListAction(private val vm: RenleNiaViewModel, private val ch: Channel) : Function0<Unit> {
    override fun invoke() {
        this.vm.playLive(this.ch);
    }
}
