/*
 * Resets choiceMs to 0 before running act, so the choice is cleared before the action runs.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.MutableLongState

private class SelectAndCloseAction(private val act: Function0<Unit>, private val choiceMs: MutableLongState) : Function0<Unit> {
    override fun invoke() {
        this.choiceMs.longValue = 0L;
        this.act.invoke();
    }
}
