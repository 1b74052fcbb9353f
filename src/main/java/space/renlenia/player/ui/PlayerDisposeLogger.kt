/*
 * On dispose, logs a start event and passes player to SharedExoHolder.parkIfCurrent with the tag
 * player_screen_dispose. It then logs an end event, which is skipped if parking throws.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import space.renlenia.player.data.PlaybackLog
import space.renlenia.player.data.SharedExoHolder

/** Parks the shared player and logs the dispose. */
class PlayerDisposeLogger(
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        PlaybackLog.event("player_dispose_start", "engine=exo")
        SharedExoHolder.parkIfCurrent(player, "player_screen_dispose")
        PlaybackLog.event("player_dispose_end", "engine=exo")
    }
}
