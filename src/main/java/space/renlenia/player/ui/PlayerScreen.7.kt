package space.renlenia.player.ui

import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer

import space.renlenia.player.data.MediaTrackChoice
import space.renlenia.player.data.PlaybackLog
import space.renlenia.player.data.Programme

// MIME type and height of the current video format; when the player reports
// none, the first non-empty video track group is used instead.
private fun ExoPlayer.ladderVideoFormat(): Pair<String, Int> {
    // A throwing getter falls through to the track groups.
    val f = runCatching { videoFormat }.getOrNull()
        ?: runCatching {
            currentTracks.groups.firstOrNull {
                it.type == C.TRACK_TYPE_VIDEO && it.length > 0
            }?.getTrackFormat(0)
        }.getOrNull()
    return (f?.sampleMimeType.orEmpty()) to (f?.height ?: 0)
}

internal fun namedTracks(defaultLabel: String, tracks: List<MediaTrackChoice>): List<MediaTrackChoice> =
    tracks.mapIndexed { index, choice ->
        choice.copy(label = I18n.trackLabel(defaultLabel, choice.name, choice.id, index))
    }

// Playhead inside the programme: the given position (seconds) plus a non-negative
// offset, or the fallback time when no position is known, clamped to the programme.
private fun playheadMs(programme: Programme, playheadSec: Long?, offsetMs: Long, fallbackMs: Long): Long =
    (if (playheadSec != null) playheadSec * 1000L + offsetMs.coerceAtLeast(0L) else fallbackMs)
        .coerceIn(programme.startMs, programme.stopMs.coerceAtLeast(programme.startMs))

// Russian text for a duration in minutes. Whole-hour durations drop the
// minutes part; anything under a minute reads as one minute.
internal fun ruDuration(totalMinutes: Int): String {
    val hours = totalMinutes / 60
    val minutes = totalMinutes % 60
    // 125 gives "2 часа 5 минут", 120 gives "2 часа", and 0 or less gives "1 минута".
    if (hours <= 0) return ruMinutes(if (minutes < 1) 1 else minutes)
    if (minutes == 0) return ruHours(hours)
    return "${ruHours(hours)} ${ruMinutes(minutes)}"
}

private fun ruHours(count: Int): String {
    val tail = count % 10
    val tail100 = count % 100
    val word = when {
        // Russian plural forms: 1, 21 and 31 take the singular but 11 does not; 2–4 take "часа"
        // except 12–14.
        tail == 1 && tail100 != 11 -> "час"
        tail in 2..4 && (tail100 !in 12..14) -> "часа"
        else -> "часов"
    }
    return "$count $word"
}

private fun ruMinutes(count: Int): String {
    val tail = count % 10
    val tail100 = count % 100
    val word = when {
        tail == 1 && tail100 != 11 -> "минута"
        tail in 2..4 && (tail100 !in 12..14) -> "минуты"
        else -> "минут"
    }
    return "$count $word"
}

// Once the live window is known, seeks offsetMs back from its live edge (one shot).
private fun scheduleLiveBootstrapSeek(
    exo: ExoPlayer,
    offsetMs: Long,
    generation: Int,
    sourceKey: String,
    reason: String,
) {
    if (offsetMs < 8000L) return
    var done = false
    // lateinit lets finish() refer to the listener before the object is built.
    lateinit var listener: Player.Listener
    fun finish() {
        try { exo.removeListener(listener) } catch (_: Exception) {}
    }
    fun trySeek() {
        if (done) return
        val timeline = exo.currentTimeline
        if (timeline.isEmpty) return
        // An index of -1 falls back to the first window.
        val index = exo.currentMediaItemIndex.takeIf { it >= 0 } ?: 0
        val window = timeline.getWindow(index, Timeline.Window())
        if (!window.isLive) return
        val durationUs = window.durationUs
        if (durationUs == C.TIME_UNSET || durationUs <= 0L) return
        // Both bounds are in microseconds: a 60_000_000 window with offsetMs 20_000 gives
        // 40_000_000, and an offset longer than the window clamps to 0.
        val target = (durationUs - offsetMs * 1_000L)
            .coerceAtLeast(0L)
            .coerceAtMost((durationUs - 1_000L).coerceAtLeast(0L))
        // The flag is set and the listener removed before seeking, so callbacks fired by the seek
        // itself cannot seek again; the attempt stays one-shot even if seekTo throws.
        done = true
        finish()
        try {
            exo.seekTo(index, target)
            PlaybackLog.event(
                "SOURCE_COMPAT_BOOTSTRAP_SEEK",
                "sourceKey=$sourceKey generation=$generation reason=$reason " +
                    "offsetMs=$offsetMs windowDurationMs=${durationUs / 1_000L} " +
                    "targetPositionMs=${target / 1_000L} applied=true",
            )
        } catch (e: Exception) {
            PlaybackLog.event(
                "SOURCE_COMPAT_BOOTSTRAP_SEEK",
                "sourceKey=$sourceKey generation=$generation reason=$reason " +
                    "offsetMs=$offsetMs applied=false err=${e.javaClass.simpleName}",
            )
        }
    }
    listener = object : Player.Listener {
        override fun onTimelineChanged(timeline: Timeline, reason: Int) = trySeek()
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING) {
                trySeek()
            }
        }
    }
    exo.addListener(listener)
    // Replays the current state at once, since a player already ready when the listener was added
    // would report no further change.
    listener.onPlaybackStateChanged(exo.playbackState)
}

private fun infoBannerFloat(value: Float): Float = value
