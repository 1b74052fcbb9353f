/*
 * Pointer-input handler that calls onFullscreen on each single tap while detectTapGestures keeps
 * listening.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.onFullscreenTap(onFullscreen: () -> Unit) {
    detectTapGestures(
        onTap = { onFullscreen() },
    )
}
