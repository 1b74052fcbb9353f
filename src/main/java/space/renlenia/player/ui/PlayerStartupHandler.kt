/*
 * Replays the channel once when playback diagnostics report a startup load failure. The callback
 * is in place only after attach has been called. Each report then goes through
 * retryStartupPlayback, which reads the shared startupRetryUsed, closing and userPaused states,
 * logs a STARTUP_RETRY event, and prepares the player again with playWhenReady set. Any exception
 * during the retry is swallowed.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel
import space.renlenia.player.data.ExoPlaybackDiagnostics
import space.renlenia.player.data.PlaybackLog

internal class PlayerStartupHandler(
    private val player: ExoPlayer?,
    private val channel: Channel,
    private val model: RenleNiaViewModel,
    private val startupRetryUsed: MutableState<Boolean>,
    private val closing: MutableState<Boolean>,
    private val userPaused: MutableState<Boolean>,
) {
    fun attach(diagnostics: ExoPlaybackDiagnostics) {
        diagnostics.onStartupLoadFailure = { reason -> retryStartupPlayback(reason) }
    }

    // Retries the startup load at most once, unless the screen is closing or the user paused.
    private fun retryStartupPlayback(reason: String) {
        if (startupRetryUsed.value ||
            player == null ||
            closing.value ||
            userPaused.value
        ) {
            return
        }
        // Set before preparing, so a failure reported during this retry does not start another
        // one.
        startupRetryUsed.value = true
        // Channel name is cut to 40 characters for the log line.
        val ch = channel.name.take(40)
        PlaybackLog.event(
            "STARTUP_RETRY",
            "channel=$ch generation=${model.playGen} reason=$reason max=1",
        )
        try {
            player.prepare()
            player.playWhenReady = true
        } catch (e: Exception) {
        }
    }
}
