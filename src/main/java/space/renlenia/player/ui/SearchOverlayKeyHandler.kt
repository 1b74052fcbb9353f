/*
 * Handles remote and keyboard keys for the search hits, where indexes below cats.size are folders
 * and the rest are channels. Up, down and page keys keep the shared search index within 0 to
 * hitCount - 1, and pressing up on the first hit requests focus from the FocusRequester. Confirm
 * keys use okLongPressed to tell a long press, which opens the favourite-folder picker, from a
 * short press, which activates the hit on release.
 */
package space.renlenia.player.ui

import android.view.KeyEvent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import space.renlenia.player.FavFolderUi
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent

internal class SearchOverlayKeyHandler(
    private val hitCount: Int,
    private val column: ColumnScope,
    private val chans: List<Channel>,
    private val cats: List<Triple<String, Int, FolderSel>>,
    private val tvIndex: MutableIntState,
    private val focus: FocusRequester,
    private val okLongPressed: MutableState<Boolean>,
    private val vm: RenleNiaViewModel,
    private val keyboard: SoftwareKeyboardController?,
) : (ComposeKeyEvent) -> Boolean {
    override fun invoke(keyEvent: ComposeKeyEvent): Boolean {
        val ev = keyEvent.nativeKeyEvent
        // With no hits, no key is handled, so every key passes on.
        if (hitCount <= 0) return false
        return when (ev.keyCode) {
            // Only the down action is consumed here; the matching up returns false.
            KeyEvent.KEYCODE_DPAD_UP ->
                if (ev.action == KeyEvent.ACTION_DOWN) {
                    if (searchTvIndex(tvIndex) > 0) setSearchTvIndex(tvIndex, searchTvIndex(tvIndex) - 1)
                    else {
                        runCatching { focus.requestFocus() }
                    }
                    true
                } else false

            KeyEvent.KEYCODE_DPAD_DOWN ->
                if (ev.action == KeyEvent.ACTION_DOWN) {
                    if (searchTvIndex(tvIndex) < hitCount - 1) setSearchTvIndex(tvIndex, searchTvIndex(tvIndex) + 1)
                    true
                } else false

            // Page and channel keys jump eight rows at a time.
            KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN ->
                if (ev.action == KeyEvent.ACTION_DOWN) {
                    // Example: index 5 with 10 hits moves to min(13, 9) = 9.
                    setSearchTvIndex(tvIndex, minOf(searchTvIndex(tvIndex) + 8, hitCount - 1))
                    true
                } else false

            KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP ->
                if (ev.action == KeyEvent.ACTION_DOWN) {
                    // Example: index 3 moves to max(-5, 0) = 0.
                    setSearchTvIndex(tvIndex, maxOf(searchTvIndex(tvIndex) - 8, 0))
                    true
                } else false

            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
            KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_BUTTON_SELECT,
            -> when (ev.action) {
                KeyEvent.ACTION_DOWN -> {
                    // While the key is held, downs keep arriving. Once isLongPress is set, the
                    // flag is raised so that the following up does not also activate the hit.
                    if (ev.isLongPress) {
                        setSearchOkLongPressed(okLongPressed, true)
                        // Subtracting cats.size turns the hit index into a channel index. On a
                        // folder this is negative and getOrNull gives null, so nothing opens.
                        // Example: with 3 folders, index 5 picks chans[2].
                        chans.getOrNull(searchTvIndex(tvIndex) - cats.size)?.let{ vm.setFavFolderUi(FavFolderUi.Pick(it.url)) }
                    } else if (ev.repeatCount == 0) {
                        setSearchOkLongPressed(okLongPressed, false)
                    }
                    true
                }

                KeyEvent.ACTION_UP -> {
                    if (!searchOkLongPressed(okLongPressed)) {
                        searchActivateHit(cats, vm, chans, keyboard, searchTvIndex(tvIndex))
                    }
                    // Clearing the flag after every release stops the next press from counting as
                    // long.
                    setSearchOkLongPressed(okLongPressed, false)
                    true
                }

                else -> false
            }

            else -> false
        }
    }
}
