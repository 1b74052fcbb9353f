/*
 * Toggles the choice between the programme's startMs and 0.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.MutableLongState
import space.renlenia.player.data.Programme

private class ToggleChoiceAction(private val programme: Programme, private val choiceMs: MutableLongState) : Function0<Unit> {
    override fun invoke() {
        // With startMs 5000, a stored 5000 becomes 0 and any other value becomes 5000.
        this.choiceMs.longValue = if (this.choiceMs.longValue == this.programme.startMs) 0L else this.programme.startMs;
    }
}
