/*
 * A click action that stores one fixed programme in the shared `pickState`; `invoke` forwards to
 * `selectProgramme`.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.MutableState
import space.renlenia.player.data.Programme

internal class GuidePaneProgrammePick(
    private val programme: Programme,
    private val pickState: MutableState<Programme?>,
) : Function0<Unit> {
    override fun invoke() {
        selectProgramme()
    }

    fun selectProgramme() {
        pickState.value = programme
    }
}
