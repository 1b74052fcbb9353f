/*
 * Checks the player up to five times, 300 ms apart, which is about 1.5 s in all. It sets the label
 * once size and frame rate are known, and otherwise leaves it unchanged.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

internal suspend fun awaitZapQualityLabel(
    player: ExoPlayer,
    useHw: Boolean,
    zapQualityText: MutableState<String>,
) {
    repeat(5) {
        delay(300)
        val fps = exoFpsNow(player)
        val vs = player.videoSize
        // A frame rate of 1 or less counts as not yet measured.
        if (vs.width > 0 && vs.height > 0 && fps > 1f) {
            zapQualityText.value =
                buildZapQualityLabel(vs.width, vs.height, fps, useHw)
            return
        }
    }
}
