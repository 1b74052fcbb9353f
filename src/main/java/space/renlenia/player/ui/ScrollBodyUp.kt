/*
 * Scrolls the body ScrollState up by negating step, so a positive step moves toward the top.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy

internal suspend fun scrollBodyUp(bodyScroll: ScrollState, step: Float) {
    bodyScroll.scrollBy(-step)
}
