package space.renlenia.player.ui

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.MediaTrackChoice

private fun tapAudio(
    scope: kotlinx.coroutines.CoroutineScope,
    model: RenleNiaViewModel,
    player: ExoPlayer,
    audioTracks: MutableState<List<MediaTrackChoice>>,
    videoTracks: MutableState<List<MediaTrackChoice>>,
    subtitleTracks: MutableState<List<MediaTrackChoice>>,
    trackHint: MutableState<String>,
    trackPick: MutableState<String>,
    osd: MutableState<Osd?>,
) {
    // Refresh the mapped lists, then open the picker when 2+ selectable audio tracks exist. Otherwise
    // poll a few times (async) for tracks to appear, re-checking each time, and show a hint if none do.
    refreshTracks(model, player, audioTracks, videoTracks, subtitleTracks)
    // Negative ids are not counted, and with only one real audio track there is nothing to choose,
    // so the picker needs at least two.
    if (readAudioTracks(audioTracks).count { it.id >= 0 } > 1) { openTracks(model, player, audioTracks, videoTracks, subtitleTracks, trackHint, trackPick, osd, "audio"); return }
    scope.launch {
        // Six polls at 400 ms each wait up to about 2.4 s in total. The first check comes 400 ms
        // after the tap.
        val deadline = 6
        var tick = 0
        while (tick < deadline) {
            delay(400)
            refreshTracks(model, player, audioTracks, videoTracks, subtitleTracks)
            if (readAudioTracks(audioTracks).count { it.id >= 0 } > 1) {
                openTracks(model, player, audioTracks, videoTracks, subtitleTracks, trackHint, trackPick, osd, "audio"); return@launch
            }
            tick++
        }
        // This runs only when every poll found too few tracks. If the scope is cancelled first, no
        // hint appears.
        setTrackHint(trackHint, model.tr("tracks_audio_off"))
    }
}

private fun tapSubs(
    scope: kotlinx.coroutines.CoroutineScope,
    model: RenleNiaViewModel,
    player: ExoPlayer,
    audioTracks: MutableState<List<MediaTrackChoice>>,
    videoTracks: MutableState<List<MediaTrackChoice>>,
    subtitleTracks: MutableState<List<MediaTrackChoice>>,
    trackHint: MutableState<String>,
    trackPick: MutableState<String>,
    osd: MutableState<Osd?>,
) {
    // Open the picker when 1+ selectable subtitle track exists; otherwise poll briefly, then show a hint.
    refreshTracks(model, player, audioTracks, videoTracks, subtitleTracks)
    // One subtitle track is enough here, unlike audio's two. Negative ids still don't count.
    if (readSubtitleTracks(subtitleTracks).count { it.id >= 0 } > 0) { openTracks(model, player, audioTracks, videoTracks, subtitleTracks, trackHint, trackPick, osd, "text"); return }
    scope.launch {
        // Four polls at 400 ms each give up after about 1.6 s.
        val deadline = 4
        var tick = 0
        while (tick < deadline) {
            delay(400)
            refreshTracks(model, player, audioTracks, videoTracks, subtitleTracks)
            if (readSubtitleTracks(subtitleTracks).count { it.id >= 0 } > 0) {
                openTracks(model, player, audioTracks, videoTracks, subtitleTracks, trackHint, trackPick, osd, "text"); return@launch
            }
            tick++
        }
        setTrackHint(trackHint, model.tr("tracks_subs_off"))
    }
}
