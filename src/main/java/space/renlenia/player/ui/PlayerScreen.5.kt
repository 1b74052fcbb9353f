package space.renlenia.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import java.util.Locale
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.ExoTrackApi
import space.renlenia.player.data.FirstFrameLadder
import space.renlenia.player.data.HlsTsStartupProbe
import space.renlenia.player.data.PlaybackCompat
import space.renlenia.player.data.PlaybackLog
import space.renlenia.player.data.PlayerFactory
import space.renlenia.player.data.Programme
import space.renlenia.player.data.SharedExoHolder
import space.renlenia.player.data.SharedPlayerViewHolder
import space.renlenia.player.data.SourceIdentity
import space.renlenia.player.data.VideoFpsResolver

// Hosts the shared PlayerView; the view is parked on release instead of being torn down.
@Composable
fun VideoPane(
    player: ExoPlayer,
    resizeMode: Int,
    channelName: String,
    connected: Boolean,
    onSurfaceBeforeAttach: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // reused is read with peek before obtain, so it tells whether a view already existed.
    // onRelease only logs. The view stays in the holder, and the tag keeps the same surfaceId for
    // the detach event.
    AndroidView(
        factory = { ctx ->
            val holder = SharedPlayerViewHolder
            val reused = holder.peek() != null
            onSurfaceBeforeAttach()
            val view = holder.obtain(ctx)
            view.setKeepContentOnPlayerReset(true)
            view.player = player
            view.resizeMode = resizeMode
            val surfaceId = System.identityHashCode(view)
            view.tag = surfaceId
            if (!reused) {
                SharedExoHolder.noteSurfaceCreated(surfaceId)
            } else {
                SharedExoHolder.noteSurfaceReattached(surfaceId)
            }
            val reason = if (reused) "player_view_reused" else "player_view_created"
            PlaybackLog.event(
                "VIDEO_SURFACE_BIND",
                "surfaceId=$surfaceId valid=true action=attach reason=$reason channel=${channelName.take(40)}"
            )
            PlaybackLog.event(
                "VIDEO_SURFACE_DIAG",
                "${if (reused) "reused" else "created"}=true surfaceId=$surfaceId channel=${channelName.take(40)}"
            )
            view
        },
        modifier = modifier,
        onRelease = { view ->
            val surfaceId = (view.tag as? Int) ?: System.identityHashCode(view)
            PlaybackLog.event(
                "VIDEO_SURFACE_BIND",
                "surfaceId=$surfaceId valid=true action=detach reason=park_keep_surface channel=${channelName.take(40)}"
            )
            PlaybackLog.event(
                "VIDEO_SURFACE_DIAG",
                "parked=true surfaceId=$surfaceId channel=${channelName.take(40)}"
            )
        },
        update = { view ->
            view.player = player
            view.resizeMode = resizeMode
            view.setKeepContentOnPlayerReset(true)
        },
    )
}

private fun applyLadderAction(
    player: ExoPlayer,
    action: FirstFrameLadder.Action,
    url: String,
    channelName: String,
    generation: Int
) {
    val sourceKey = SourceIdentity.sourceKey(url)
    try {
        when (action.step) {
            FirstFrameLadder.Step.HLS_COMPAT -> {
                PlaybackCompat.setHlsCompat(action.hlsCompat)
                // With no current item this returns early, so playWhenReady is not set and no
                // ladder event is logged.
                val currentMediaItem = player.currentMediaItem ?: return
                player.setMediaItem(currentMediaItem, true)
                player.prepare()
            }
            FirstFrameLadder.Step.DECODER_FALLBACK -> {
                PlaybackCompat.decoderMode = action.decoderMode
                // decoderMode is assigned before stop and prepare, so the re-prepare runs with the
                // new mode already set.
                player.stop()
                player.prepare()
            }
            FirstFrameLadder.Step.SEEK_DEFAULT_PREPARE -> {
                player.seekToDefaultPosition()
                player.prepare()
            }
            // FULL_RELOAD does no work here, but it still sets playWhenReady and logs result=done.
            FirstFrameLadder.Step.FULL_RELOAD -> Unit
        }
        player.playWhenReady = true
        PlaybackLog.event(
            "FIRST_FRAME_LADDER_EXEC",
            "channel=${channelName.take(40)} sourceKey=$sourceKey generation=$generation " +
                "step=${action.step} decoderMode=${PlaybackCompat.decoderMode} " +
                "hlsCompat=${PlaybackCompat.hlsCompatProfile} result=done"
        )
    } catch (e: Exception) {
        // Failures are logged and swallowed. The error text is cut to 60 characters.
        PlaybackLog.event(
            "FIRST_FRAME_LADDER_EXEC",
            "channel=${channelName.take(40)} sourceKey=$sourceKey generation=$generation " +
                "step=${action.step} result=error err=${(e.message ?: e.javaClass.simpleName).take(60)}"
        )
    }
}

internal fun applyBootstrapRecovery(
    player: ExoPlayer,
    url: String,
    channelName: String,
    generation: Int,
    recovery: HlsTsStartupProbe.KeyframeRecovery,
    reason: String,
    streamIndex: Int,
    channelKey: String
) {
    val seekMs = recovery.offsetMs
    val sourceKey = SourceIdentity.sourceKey(url)
    val liveOffset = runCatching { player.currentLiveOffset }.getOrNull()
    // An unset or unreadable live offset is logged as -1.
    val positionMs = if (liveOffset != null && liveOffset != C.TIME_UNSET) liveOffset else -1L
    // verified wins over playlistBoundary when both are true.
    val strategy = if (recovery.verified) "verified_rap" else if (recovery.playlistBoundary) "playlist_boundary_retry" else "unknown"
    PlaybackLog.event(
        "VIDEO_BOOTSTRAP_TARGET",
        "channelName=${channelName.take(40)} sourceKey=$sourceKey generation=$generation " +
            "playlistSequence=${recovery.selectedSequence} segmentsBack=${recovery.segmentsScanned} " +
            "mediaStartMs=$seekMs idrOffset=${recovery.firstIdrOffset} idrPts=${recovery.firstIdrPts} " +
            "verified=${recovery.verified} strategy=$strategy"
    )
    PlaybackLog.event(
        "KEYFRAME_START_RECOVERY",
        "generation=${generation} channel=${channelName.take(40)} sourceKey=${sourceKey} " +
            "fromPositionMs=${positionMs} targetPositionMs=${seekMs} segmentsBack=${recovery.segmentsScanned} " +
            "firstValidIdrPts=${recovery.firstIdrPts} firstValidIdrOffset=${recovery.firstIdrOffset} " +
            "attempt=1 verified=${recovery.verified} playlistBoundary=${recovery.playlistBoundary} " +
            "probeResult=${recovery.probeResult} reason=${reason}"
    )
    try {
        PlayerFactory.clearChannelTrackOverrides(player, channelKey)
        player.setMediaItem(
            PlayerFactory.mediaItem(url, streamIndex, true, seekMs, channelName),
            true
        )
        player.prepare()
        player.playWhenReady = true
        // The seek is scheduled only after prepare, on the new media item that starts at seekMs.
        scheduleLiveBootstrapSeek(player, seekMs, generation, sourceKey, reason)
        // Overrides are cleared both before the item is replaced and again after prepare and the
        // bootstrap seek are scheduled.
        PlayerFactory.clearChannelTrackOverrides(player, channelKey)
        player.volume = 1f
        val audio = ExoTrackApi.audioTracks(player)
        PlaybackLog.event(
            "AUDIO_STATE_AFTER_VIDEO_RECOVERY",
            "sourceKey=${sourceKey} generation=${generation} rendererEnabled=true " +
                "selectedTrack=${audio.size} mime=${audio.firstOrNull()?.codec ?: ""} muted=false volume=${player.volume}"
        )
    } catch (e: Exception) {
        // Recovery failures are ignored.
    }
}

private fun archiveHeadLabel(model: RenleNiaViewModel, headMs: Long, withDay: Boolean): String {
    val epgShowMs = model.epgShowMs(headMs)
    return if (withDay) "${epgDayHeader(epgShowMs)}, ${hhmm(epgShowMs)}" else hhmm(epgShowMs)
}

private fun archiveHeadMs(
    programme: Programme,
    anchorMs: Long?,
    positionMs: Long,
    nowMs: Long,
    frac: Float
): Long {
    if (frac >= 0f) {
        // Duration is at least 1 ms, so an empty or inverted programme never divides by zero. For
        // a one-hour programme (3,600,000 ms), frac 0.25 gives startMs + 900,000. A negative frac
        // falls through to the playhead path.
        val durationMs = (programme.stopMs - programme.startMs).coerceAtLeast(1L)
        val startMs = programme.startMs.toFloat()
        return (frac.coerceIn(0f, 1f) * durationMs + startMs).toLong()
            .coerceIn(programme.startMs, programme.stopMs.coerceAtLeast(programme.startMs))
    }
    return playheadMs(programme, anchorMs, positionMs, nowMs)
}

private fun archivePlayFrac(programme: Programme?, anchorMs: Long?, referenceMs: Long, positionMs: Long): Float {
    if (programme == null) {
        return 0f
    }
    // The playhead uses the current wall clock rather than a passed-in time.
    val playhead = playheadMs(programme, anchorMs, positionMs, System.currentTimeMillis())
    val durationMs = (programme.stopMs - programme.startMs).coerceAtLeast(1L)
    // The result is clamped to 0..1. A playhead 30 minutes into a one-hour programme gives 0.5. A
    // null programme gives 0.
    return ((playhead - programme.startMs).toFloat() / durationMs).coerceIn(0f, 1f)
}

internal fun buildZapQualityLabel(width: Int, height: Int, fps: Float, hardware: Boolean): String {
    val builder = StringBuilder()
    builder.append(width)
    builder.append('\u00d7')
    builder.append(height)
    // An fps of 1 or less drops the rate, so 1280, 720, 0, false gives "1280×720 · SW".
    if (fps > 1f) {
        builder.append(" \u00b7 ")
        builder.append(VideoFpsResolver.formatFpsLabel(fps))
        builder.append(" fps")
    }
    return builder.append(if (hardware) " \u00b7 HW" else " \u00b7 SW").toString()
}

private fun codecHintFromMime(mime: String?): String {
    // Locale.ROOT keeps matching independent of device language. A null mime gives an empty hint.
    val lower = (mime ?: "").lowercase(Locale.ROOT)
    return when {
        lower.contains("hevc") || lower.contains("h265") -> "HEVC"
        lower.contains("avc") || lower.contains("h264") -> "H264"
        lower.contains("mpeg2") || lower.contains("mp2v") -> "MPEG2"
        else -> ""
    }
}
