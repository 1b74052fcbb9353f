package space.renlenia.player.ui

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.ExoTrackApi
import space.renlenia.player.data.MediaTrackChoice

private fun tapVideo(
    scope: CoroutineScope,
    model: RenleNiaViewModel,
    player: ExoPlayer,
    audioTracks: MutableState<List<MediaTrackChoice>>,
    videoTracks: MutableState<List<MediaTrackChoice>>,
    subtitleTracks: MutableState<List<MediaTrackChoice>>,
    trackHint: MutableState<String>,
    trackPick: MutableState<String>,
    osd: MutableState<Osd>,
) {
    refreshTracks(model, player, audioTracks, videoTracks, subtitleTracks)
    // Only ids >= 0 are real tracks, because -1 marks the synthetic Auto/Off row, so a single real
    // track never opens the picker.
    if (videoTracks(videoTracks).count { it.id >= 0 } > 1) {
        openTracks(model, player, audioTracks, videoTracks, subtitleTracks, trackHint, trackPick, osd, "video")
        return
    }

    // Video tracks may not be known yet; poll a few times before giving up.
    scope.launch {
        // Four checks 400 ms apart give up after about 1.6 s, then show the "video off" hint.
        repeat(4) {
            delay(400)
            refreshTracks(model, player, audioTracks, videoTracks, subtitleTracks)
            if (videoTracks(videoTracks).count { it.id >= 0 } > 1) {
                openTracks(model, player, audioTracks, videoTracks, subtitleTracks, trackHint, trackPick, osd, "video")
                return@launch
            }
        }
        setTrackHint(trackHint, model.tr("tracks_video_off"))
    }
}

private fun togglePlay(player: ExoPlayer?, state: MutableState<Boolean>) {
    player ?: return
    if (isPlaying(state)) {
        setPlaying(state, false)
        player.play()
    } else {
        setPlaying(state, true)
        player.pause()
    }
}

private fun trackRows(
    player: ExoPlayer?,
    model: RenleNiaViewModel,
    videoTracks: MutableState<List<MediaTrackChoice>>,
    subtitleTracks: MutableState<List<MediaTrackChoice>>,
    audioTracks: MutableState<List<MediaTrackChoice>>,
    kind: String,
): List<MediaTrackChoice> {
    return when (kind) {
        "video" -> {
            // Without a player the Auto row counts as selected, and real rows are cleared while
            // Auto is active so only one row shows as selected.
            val auto = player?.let(ExoTrackApi::isVideoAutoSelected) ?: true
            listOf(MediaTrackChoice(-1, model.tr("track_auto"), auto)) + videoTracks(videoTracks).map {
                it.copy(selected = !auto && it.selected)
            }
        }
        "text" -> {
            // Same rule for subtitles: with no player or subtitles disabled, only the Off row is
            // selected.
            val off = player?.let(ExoTrackApi::isSubtitlesDisabled) ?: true
            listOf(MediaTrackChoice(-1, model.tr("track_off"), off)) + subtitleTracks(subtitleTracks).map {
                it.copy(selected = !off && it.selected)
            }
        }
        else -> audioTracks(audioTracks)
    }
}
