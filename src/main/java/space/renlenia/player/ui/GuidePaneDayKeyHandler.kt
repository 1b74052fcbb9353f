/*
 * Handles raw key events for the programme list, moving `tvProgIndexState` and writing the chosen
 * programme into `pickState`. While a programme is picked, every key is left to other handlers.
 * Back and Escape call `vm.guideBack()`. Up and Down stay within the list and are consumed even at
 * its ends, unlike the channel column, which releases Up at the top. Non-down actions are consumed
 * only for keys in `remoteOkKeys`.
 */
package space.renlenia.player.ui

import android.view.KeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Programme
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent

/** Key handler for the programme list of the guide pane. */
internal class GuidePaneDayKeyHandler(
    private val day: List<Programme>,
    private val vm: RenleNiaViewModel,
    private val pickState: MutableState<Programme?>,
    private val tvProgIndexState: MutableIntState,
) : Function1<ComposeKeyEvent, Boolean> {
    override fun invoke(ev: ComposeKeyEvent): Boolean {
        val e = ev.nativeKeyEvent
        // Once `pickState` holds a programme, for example after `GuidePaneProgrammePick`, this
        // list stops reacting to keys until the pick is cleared elsewhere.
        if (pickState.value != null) return false
        val kc = e.keyCode
        when (e.action) {
            KeyEvent.ACTION_DOWN -> {
                when (kc) {
                    KeyEvent.KEYCODE_BACK,
                    KeyEvent.KEYCODE_ESCAPE,
                    -> {
                        vm.guideBack()
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        if (tvProgIndexState.intValue > 0) {
                            tvProgIndexState.intValue--
                        }
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // With an empty day, `lastIndex` is -1, so the index never increases.
                        if (tvProgIndexState.intValue < day.lastIndex) {
                            tvProgIndexState.intValue++
                        }
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_BUTTON_A,
                    KeyEvent.KEYCODE_BUTTON_SELECT,
                    KeyEvent.KEYCODE_NUMPAD_ENTER,
                    -> {
                        // Repeats from a held key are ignored so one press picks once.
                        if (e.repeatCount == 0) {
                            day.getOrNull(tvProgIndexState.intValue)?.let { pickState.value = it }
                        }
                        return true
                    }
                }
                // Down events for keys not listed above are passed on unhandled.
                return false
            }
            else -> return kc in remoteOkKeys
        }
    }
}
