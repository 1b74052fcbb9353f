/*
 * Handles D-pad and OK keys for the channel grid. invoke unwraps the Compose event's native
 * KeyEvent, and handleKey routes it through three modes checked in order: open channel menu,
 * reorder mode, then grid navigation. Grid moves go through gridUp, gridDown, gridLeft and
 * gridRight into moveGrid, which share tvIndex and lastGridMoveAt. Edges hand focus to the folder
 * or header callbacks. OK presses keep okDownAt and okLongPressed across DOWN and UP events to
 * tell a hold, which opens the menu, from a tap, which plays the channel. Returning true marks the
 * event as consumed.
 */
package space.renlenia.player.ui

import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import space.renlenia.player.ReorderUi
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent

internal class ChannelPaneKeyHandler(
    private val channelReorder: ReorderUi.Channels?,
    private val vm: RenleNiaViewModel,
    private val onLeaveToFolders: (() -> Unit)?,
    private val onLeaveToHeader: (() -> Unit)?,
    private val list: List<Channel>,
    private val menuFor: MutableState<Channel?>,
    private val tvIndex: MutableIntState,
    private val gridCols: Int,
    private val lastGridMoveAt: MutableState<Long>,
    private val okDownAt: MutableState<Long>,
    private val okLongPressed: MutableState<Boolean>,
    private val preview: MutableState<Channel?>,
) : (ComposeKeyEvent) -> Boolean {
    override fun invoke(event: ComposeKeyEvent): Boolean = handleKey(event.nativeKeyEvent)

    fun handleKey(ev: KeyEvent): Boolean {
        // While the channel menu is open, only swallow the OK keys.
        if (menuFor.value != null) {
            // Every other key returns false and propagates, so menu navigation is left to whatever
            // handles it.
            return ev.keyCode in remoteOkKeys
        }
        val keyCode = ev.keyCode
        val action = ev.action
        // In reorder mode up and down nudge by one position on DOWN only. OK commits only on the
        // first DOWN (repeatCount 0), so holding the key commits once. Right and other keys return
        // false.
        if (channelReorder != null) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> if (action == KeyEvent.ACTION_DOWN) {
                    vm.reorderNudge(-1)
                } else {
                    return false
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> if (action == KeyEvent.ACTION_DOWN) {
                    vm.reorderNudge(1)
                } else {
                    return false
                }
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER,
                KeyEvent.KEYCODE_BUTTON_A,
                KeyEvent.KEYCODE_BUTTON_SELECT,
                -> if (action == KeyEvent.ACTION_DOWN && ev.repeatCount == 0) {
                    // OK repeats and the UP event still reach return true below, so they are
                    // consumed without a second commit.
                    vm.reorderCommit()
                }
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_SYSTEM_NAVIGATION_LEFT,
                -> if (action == KeyEvent.ACTION_DOWN) {
                    onLeaveToFolders?.invoke()
                } else {
                    return false
                }
                else -> return false
            }
            return true
        }
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> if (action == KeyEvent.ACTION_DOWN) {
                val isRepeat = ev.repeatCount > 0
                // With no target above, focus is handed to the header instead. isRepeat and
                // lastGridMoveAt go to moveGrid together.
                val target = gridUp(gridCols, tvIndex.intValue)
                if (target != null) moveGrid(list, lastGridMoveAt, tvIndex, target, isRepeat)
                else onLeaveToHeader?.invoke()
            } else {
                return false
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> if (action == KeyEvent.ACTION_DOWN) {
                val isRepeat = ev.repeatCount > 0
                val target = gridDown(gridCols, list, tvIndex.intValue)
                // With no target below, the event is still consumed, so focus stays on the current
                // tile.
                if (target != null) moveGrid(list, lastGridMoveAt, tvIndex, target, isRepeat)
            } else {
                return false
            }
            KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_SYSTEM_NAVIGATION_LEFT,
            -> if (action == KeyEvent.ACTION_DOWN) {
                val isRepeat = ev.repeatCount > 0
                val target = gridLeft(gridCols, tvIndex.intValue)
                // When gridLeft gives no target, focus is handed to the folder pane.
                if (target != null) moveGrid(list, lastGridMoveAt, tvIndex, target, isRepeat)
                else onLeaveToFolders?.invoke()
            } else {
                return false
            }
            KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_SYSTEM_NAVIGATION_RIGHT,
            -> if (action == KeyEvent.ACTION_DOWN) {
                val isRepeat = ev.repeatCount > 0
                val target = gridRight(list, gridCols, tvIndex.intValue)
                // With no target to the right, the key is consumed and nothing moves.
                if (target != null) moveGrid(list, lastGridMoveAt, tvIndex, target, isRepeat)
            } else {
                return false
            }
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
            KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_BUTTON_SELECT,
            -> {
                // A long press opens the channel menu, a short press plays the channel.
                val now = SystemClock.uptimeMillis()
                val isRepeat = ev.repeatCount > 0
                when (action) {
                    KeyEvent.ACTION_DOWN -> {
                        // A repeat counts as a hold once at least 550 ms have passed since the
                        // recorded first DOWN. For example, down at 1000 and a repeat at 1600
                        // gives 600 >= 550, so the menu opens. This also catches holds where
                        // isLongPress is never set.
                        val repeatHold = isRepeat &&
                            okDownAt.value > 0L &&
                            now - okDownAt.value >= 550L
                        val queueLongPress = ev.isLongPress || repeatHold
                        if (queueLongPress) {
                            // The flag makes the menu open once per hold despite further repeats,
                            // and it tells the UP branch not to play.
                            if (!okLongPressed.value) {
                                okLongPressed.value = true
                                list.getOrNull(tvIndex.intValue)?.let { ch -> openMenu(menuFor, preview, ch) }
                            }
                        } else if (!isRepeat) {
                            okLongPressed.value = false
                            okDownAt.value = now
                        }
                    }
                    KeyEvent.ACTION_UP -> {
                        val hadDown = okDownAt.value > 0L
                        // An UP with no recorded DOWN (okDownAt 0) neither opens nor plays. If
                        // isHeldOk judges the time from down to up as a hold that repeats did not
                        // already handle, the menu opens on release.
                        if (hadDown && !okLongPressed.value && isHeldOk(okDownAt.value, now)) {
                            list.getOrNull(tvIndex.intValue)?.let { ch -> openMenu(menuFor, preview, ch) }
                        } else if (hadDown && !okLongPressed.value && !vm.tvConsumeChannelOk()) {
                            list.getOrNull(tvIndex.intValue)?.let { ch -> vm.playChannel(ch) }
                        }
                        // Reset on every UP so the next press starts clean.
                        okLongPressed.value = false
                        okDownAt.value = 0L
                    }
                    else -> {}
                }
            }
            else -> return false
        }
        // Any key that gets here is consumed, including OK actions other than DOWN and UP.
        return true
    }
}
