/*
 * Ends playback diagnostics on dispose. exoDiag first logs a startup failure without a frame. Then
 * listener and diagHud are removed as player listeners, and exoDiag and diagHud as analytics
 * listeners. diagHud is registered both ways, so it is removed twice.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import space.renlenia.player.data.ExoPlaybackDiagnostics
import space.renlenia.player.data.PlaybackDiagHud

/** Player diagnostics listener removal on dispose. */
class DiagnosticsDisposable(
    private val exoDiag: ExoPlaybackDiagnostics,
    private val exo: ExoPlayer,
    private val listener: Player.Listener,
    private val diagHud: PlaybackDiagHud,
) : DisposableEffectResult {
    override fun dispose() {
        exoDiag.logStartupFailureWithoutFrame(exo)
        exo.removeListener(listener)
        exo.removeListener(diagHud)
        exo.removeAnalyticsListener(exoDiag)
        exo.removeAnalyticsListener(diagHud)
    }
}
