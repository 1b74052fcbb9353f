/*
 * On dispose, replaces exo's video frame metadata listener with NoOpFrameMetadataListener.
 * runCatching discards any exception from that call, so dispose does not throw from it.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer

/** Resets the ExoPlayer frame metadata listener on dispose. */
class FrameListenerResetDisposable(
    private val disposableEffect: DisposableEffectScope,
    private val exo: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { exo.setVideoFrameMetadataListener(NoOpFrameMetadataListener) }
    }
}
