/*
 * Handles key events for the browse pane in TV navigation. It returns false, letting the event
 * pass on, when tvNav is off or the action is not key-down (0). Up keys (19, 280) request
 * headerFocus. Down keys (20, 281) increment a focus-request counter on the view model.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import space.renlenia.player.RenleNiaViewModel

internal class BrowsePaneKeyHandler(
    private val tvNav: Boolean,
    private val vm: RenleNiaViewModel,
    private val thisRow: RowScope,
    private val headerFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        return if (!tvNav) {
            false
        } else if (ev.nativeKeyEvent.action != 0) {
            false
        } else {
            when (ev.nativeKeyEvent.keyCode) {
                // D-pad up / system navigation up: move focus to the header
                19, 280 -> {
                    if (ev.nativeKeyEvent.repeatCount == 0) {
                        // runCatching drops any exception from requestFocus, such as when the
                        // requester is not attached to a focus target.
                        runCatching {
                            headerFocus.requestFocus()
                        }
                    }
                    true
                }
                // D-pad down / system navigation down: move focus into the list
                20, 281 -> {
                    if (ev.nativeKeyEvent.repeatCount == 0) {
                        // A tvBrowsePane of 2 or higher targets channels; 0 or 1 targets folders.
                        if (vm.tvBrowsePane >= 2) {
                            vm.tvRequestChannelFocus = vm.tvRequestChannelFocus + 1
                        } else {
                            vm.tvRequestFolderFocus = vm.tvRequestFolderFocus + 1
                        }
                    }
                    true
                }
                else -> false
            }
        }
    }
}
