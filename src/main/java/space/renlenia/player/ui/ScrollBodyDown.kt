/*
 * Scrolls the body ScrollState down by step pixels with a suspending scrollBy, so it must be
 * called from a coroutine.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy

internal suspend fun scrollBodyDown(bodyScroll: ScrollState, step: Float) {
    bodyScroll.scrollBy(step)
}
