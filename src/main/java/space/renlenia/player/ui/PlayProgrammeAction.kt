/*
 * Click action that forwards the captured programme to the onPlayProgramme callback.
 */
package space.renlenia.player.ui

import space.renlenia.player.data.Programme

private class PlayProgrammeAction(private val onPlayProgramme: Function1<Programme, Unit>, private val p: Programme) : Function0<Unit> {
    override fun invoke() {
        this.onPlayProgramme.invoke(this.p);
    }
}
