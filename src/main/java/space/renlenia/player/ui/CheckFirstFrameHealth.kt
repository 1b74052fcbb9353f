/*
 * Waits 400 ms after the first frame and then checks audio, and at about 1.5 s it logs player
 * health.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.ExoPlaybackDiagnostics

internal suspend fun checkFirstFrameHealth(
    vm: RenleNiaViewModel,
    genAtFrame: Int,
    exoDiag: ExoPlaybackDiagnostics,
    exo: ExoPlayer,
    closing: MutableState<Boolean>,
) {
    delay(400)
    // Checked after each delay, because a newer playback generation or closing screen can start
    // during the wait, which skips the remaining steps.
    if (vm.playGen != genAtFrame || closing.value) return
    exoDiag.checkAudioAfterFirstFrame(exo)
    delay(1100)
    if (vm.playGen != genAtFrame || closing.value) return
    exoDiag.forceLogHealth(exo)
}
