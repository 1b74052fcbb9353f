/*
 * Handles raw key events for the channel column, using `chIndexState` as the selected channel
 * index shared with the column. Up and down move that index within the list bounds, and the
 * confirm keys open the guide for the channel at that index. Only `ACTION_DOWN` events act; any
 * other action is consumed only for keys in `remoteOkKeys`. This keeps a release from reaching
 * other handlers without doing anything.
 */
package space.renlenia.player.ui

import android.view.KeyEvent
import androidx.compose.runtime.MutableIntState
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent

/** Key handler for the channel column of the guide pane. */
internal class GuidePaneChannelKeyHandler(
    private val channelList: List<Channel>,
    private val chIndexState: MutableIntState,
    private val vm: RenleNiaViewModel,
) : Function1<ComposeKeyEvent, Boolean> {
    override fun invoke(ev: ComposeKeyEvent): Boolean {
        val e = ev.nativeKeyEvent
        val kc = e.keyCode
        when (e.action) {
            KeyEvent.ACTION_DOWN -> {
                when (kc) {
                    // Up is the only navigation key that can go unhandled, and only when the index
                    // is already 0.
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // At the top the key is left unhandled so focus can move on.
                        if (chIndexState.intValue > 0) {
                            chIndexState.intValue--
                            return true
                        }
                        return false
                    }
                    // At the last channel the index stays put but the key is still consumed, so
                    // focus cannot leave downward. For example, with 3 channels at index 2, Down
                    // leaves 2 and returns true.
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (chIndexState.intValue < channelList.lastIndex) {
                            chIndexState.intValue++
                        }
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_BUTTON_A,
                    KeyEvent.KEYCODE_BUTTON_SELECT,
                    KeyEvent.KEYCODE_NUMPAD_ENTER,
                    -> {
                        // A held key repeats with `repeatCount` above 0, so the guide is opened
                        // only once per press.
                        if (e.repeatCount == 0) {
                            // With an empty list or a stale index, `getOrNull` yields null and
                            // nothing opens, though the key is still consumed.
                            channelList.getOrNull(chIndexState.intValue)?.let { vm.openGuide(it) }
                        }
                        return true
                    }
                    else -> return false
                }
            }
            else -> return kc in remoteOkKeys
        }
    }
}
