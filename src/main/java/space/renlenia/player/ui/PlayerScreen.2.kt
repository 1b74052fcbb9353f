package space.renlenia.player.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.ArchiveRecovery
import space.renlenia.player.data.Channel
import space.renlenia.player.data.DecoderPolicy
import space.renlenia.player.data.ExoTrackApi
import space.renlenia.player.data.MediaTrackChoice
import space.renlenia.player.data.PlaybackLog
import space.renlenia.player.data.PlaybackSessionTracker
import space.renlenia.player.data.Programme
import space.renlenia.player.data.SourceIdentity

private fun applyTrack(
    player: ExoPlayer?,
    force: Boolean,
    scope: CoroutineScope,
    model: RenleNiaViewModel,
    audioTracks: MutableState<List<MediaTrackChoice>>,
    videoTracks: MutableState<List<MediaTrackChoice>>,
    subtitleTracks: MutableState<List<MediaTrackChoice>>,
    statusText: MutableState<String?>,
    osdPending: MutableState<Boolean>,
    osd: MutableState<Osd>,
    kind: String,
    index: Int,
) {
    if (player == null) return
    if (kind == "video") {
        // A negative index selects automatic video or turns subtitles off; for audio the index is
        // passed as given.
        if (index < 0) ExoTrackApi.setAutoVideoTrack(player) else ExoTrackApi.selectVideoTrack(player, index)
    } else if (kind == "text") {
        if (index < 0) ExoTrackApi.disableSubtitles(player) else ExoTrackApi.selectSubtitleTrack(player, index)
    } else {
        ExoTrackApi.selectAudioTrack(player, index)
    }
    refreshTracks(model, player, audioTracks, videoTracks, subtitleTracks)
    setStatusText(statusText, null)
    if (force || isOsdPending(osdPending)) {
        setOsd(osd, Osd.Info)
    }
    // The player reports the new selection with a delay, so re-read the tracks a couple of times.
    scope.launch {
        delay(200L)
        refreshTracks(model, player, audioTracks, videoTracks, subtitleTracks)
        delay(700L)
        refreshTracks(model, player, audioTracks, videoTracks, subtitleTracks)
    }
}

internal fun archiveDiag(
    player: ExoPlayer?,
    source: String,
    reason: String,
    attempt: Int,
    httpCode: Int,
    archiveTs: Long,
): String {
    val playerState = when (player?.playbackState) {
        Player.STATE_IDLE -> "IDLE"
        Player.STATE_BUFFERING -> "BUFFERING"
        Player.STATE_READY -> "READY"
        Player.STATE_ENDED -> "ENDED"
        else -> "none"
    }
    // Position reads that throw, or a null player, give -1.
    val positionMs = if (player != null) runCatching { player.currentPosition }.getOrDefault(-1L) else -1L
    val bufferedPositionMs = if (player != null) runCatching { player.bufferedPosition }.getOrDefault(-1L) else -1L
    return "pid=${SourceIdentity.publicId(source)} reason=$reason attempt=$attempt playerState=$playerState" +
        " positionMs=$positionMs bufferedPositionMs=$bufferedPositionMs archiveTs=$archiveTs http=$httpCode"
}

internal fun archiveElapsed(
    model: RenleNiaViewModel,
    positionState: MutableLongState,
    archiveStart: MutableLongState,
    scrubbing: MutableState<Boolean>,
    accumulated: MutableLongState,
    nowMs: Long = currentPositionMs(positionState),
): Long {
    if (model.archiveTs == null) return 0L
    // The running part counts only once a start time is set and no scrub is in progress, and it
    // never goes negative. Example: accumulated 30_000, start 5_000, now 8_000 give 33_000.
    val runningMs = if (archiveStartMs(archiveStart) > 0L && !isScrubbing(scrubbing)) {
        (nowMs - archiveStartMs(archiveStart)).coerceAtLeast(0L)
    } else {
        0L
    }
    return archiveAccumulatedMs(accumulated) + runningMs
}

private fun archiveFracToMs(frac: Float, programme: Programme): Long {
    // The duration is at least 1 ms, so an empty or inverted programme maps every fraction to its
    // start. Example: a 60-minute programme at frac 0.25 gives startMs + 900_000.
    val durationMs = (programme.stopMs - programme.startMs).coerceAtLeast(1L)
    return programme.startMs + (frac.coerceIn(0f, 1f) * durationMs).toLong()
}

private fun archiveWatchdogOpen(
    player: ExoPlayer?,
    watchdogStart: MutableLongState,
    scrubbing: MutableState<Boolean>,
    recovering: MutableState<Boolean>,
    frozen: MutableState<Boolean>,
    switching: MutableState<Boolean>,
): Boolean {
    // An unset start time (0 or less) is passed on as 3000 ms since start instead of being
    // measured against the clock.
    val sinceStartMs = if (watchdogStartMs(watchdogStart) <= 0L) {
        3000L
    } else {
        SystemClock.elapsedRealtime() - watchdogStartMs(watchdogStart)
    }
    // A null player counts as playWhenReady true, so a missing player never closes the watchdog by
    // itself.
    return ArchiveRecovery.allowWatchdog(
        isScrubbing(scrubbing),
        isRecovering(recovering),
        isFrozen(frozen),
        sinceStartMs,
        isSwitching(switching),
        player?.playWhenReady != false,
    )
}

private fun aspectLabel(model: RenleNiaViewModel): String = when (model.aspect) {
    // Aspect 1 is zoom, 2 is fill, and any other value shows fit.
    1 -> "${model.tr("aspect")}: ${model.tr("aspect_zoom")}"
    2 -> "${model.tr("aspect")}: ${model.tr("aspect_fill")}"
    else -> "${model.tr("aspect")}: ${model.tr("aspect_fit")}"
}

internal fun commitArchiveFraction(
    programme: Programme?,
    model: RenleNiaViewModel,
    scrubbing: MutableState<Boolean>,
    fracOverride: MutableFloatState,
    channel: Channel,
    selection: DecoderPolicy.Selection,
    player: ExoPlayer?,
    archiveWindow: MutableLongState,
    session: MutableIntState,
    liveState: MutableState<LiveState>,
    archiveOffset: MutableLongState,
    accumulated: MutableLongState,
    seeking: MutableState<Boolean>,
    archiveStart: MutableLongState,
    seekPending: MutableState<Boolean>,
    frac: Float,
) {
    setScrubbing(scrubbing, false)
    val clampedFrac = frac.coerceIn(0f, 1f)
    // -1 means no override, so currentArchiveFrac goes back to the played position.
    setArchiveFracOverride(fracOverride, -1f)
    try {
        if (programme != null) {
            commitArchiveTo(
                channel, model, programme, selection, player, archiveWindow, session, liveState,
                archiveOffset, accumulated, seeking, archiveStart, seekPending,
                archiveFracToMs(clampedFrac, programme),
            )
        } else {
            val archiveTs = model.archiveTs ?: return
            // Without a known archive length a two-hour window is assumed.
            val windowMs = if (archiveWindowMs(archiveWindow) > 3000L) archiveWindowMs(archiveWindow) else 7_200_000L
            // Example: with the default window, frac 0.5 targets archiveTs * 1000 + 3_600_000 ms.
            commitArchiveTo(
                channel, model, programme, selection, player, archiveWindow, session, liveState,
                archiveOffset, accumulated, seeking, archiveStart, seekPending,
                archiveTs * 1000L + (windowMs * clampedFrac).toLong(),
            )
        }
    } catch (e: Exception) {
        // Any failure of the commit is swallowed here, and the override is cleared again so the
        // bar does not stay at the dragged spot.
        setArchiveFracOverride(fracOverride, -1f)
    }
}

private fun commitArchiveTo(
    channel: Channel,
    model: RenleNiaViewModel,
    programme: Programme?,
    selection: DecoderPolicy.Selection,
    player: ExoPlayer?,
    archiveWindow: MutableLongState,
    session: MutableIntState,
    liveState: MutableState<LiveState>,
    archiveOffset: MutableLongState,
    accumulated: MutableLongState,
    seeking: MutableState<Boolean>,
    archiveStart: MutableLongState,
    seekPending: MutableState<Boolean>,
    targetMs: Long,
) {
    // The commit is dropped unless the channel has catch-up days or an archive is already playing.
    if (channel.catchupDays <= 0 && model.archiveTs == null) return
    val nowMs = System.currentTimeMillis()
    val clampedMs = if (programme != null) {
        targetMs.coerceIn(programme.startMs, fragmentEndMs(programme))
    } else {
        val archiveTs = model.archiveTs ?: return
        val startMs = archiveTs * 1000L
        // A window of 3000 ms or less counts as unknown, and two hours is used. The end is capped
        // at the wall clock, so the target never lies in the future.
        val windowMs = if (archiveWindowMs(archiveWindow) > 3000L) archiveWindowMs(archiveWindow) else 7_200_000L
        targetMs.coerceIn(startMs, (windowMs + startMs).coerceAtMost(nowMs))
    }
    // Targets within 2.5 s of the wall clock count as live.
    val liveEdgeMs = nowMs - 2500L
    // A target at the live edge counts as live only while its programme has not ended; without a
    // programme only the edge is checked.
    val live = clampedMs >= liveEdgeMs && (programme == null || programme.stopMs > nowMs)
    PlaybackLog.event(
        "archive_scrub_commit",
        "session=${sessionId(session)} ts=${clampedMs / 1000} live=$live decoder=${selection.selected} engine=exo",
    )
    try {
        // A live target inside a programme that is still running leaves the archive; if no archive
        // is playing there is nothing to change and the call just returns.
        if (programme != null && clampedMs >= liveEdgeMs && programme.stopMs > nowMs) {
            // The state becomes TUNING only when the model accepts the switch back to live.
            if (model.archiveTs != null && model.commitArchiveLive()) {
                setLiveState(liveState, LiveState.TUNING)
            }
            return
        }
        val archiveTs = model.archiveTs
        if (archiveTs != null) {
            val startMs = archiveTs * 1000L
            // The offset is measured from archiveOffset (in seconds) when it is set, otherwise
            // from the archive start. Example: archiveOffset 1000 s and a target of 1_060_000 ms
            // give 60_000 ms.
            val offsetMs = clampedMs -
                (if (archiveOffsetSec(archiveOffset) > 0L) archiveOffsetSec(archiveOffset) * 1000L else startMs)
            val duration = if (player != null) {
                try {
                    player.duration
                } catch (e: Exception) {
                    C.TIME_UNSET
                }
            } else {
                C.TIME_UNSET
            }
            // Seek inside the already loaded archive stream when the target lies within it.
            if (player != null && duration != C.TIME_UNSET && duration > 3000L && offsetMs in 0L..duration &&
                player.isCurrentMediaItemSeekable
            ) {
                // A native seek needs a known duration over 3 s and an offset within 0..duration;
                // otherwise the archive is reopened at the target second below.
                PlaybackLog.event("archive_seek_native", "engine=exo offset_ms=$offsetMs dur_ms=$duration")
                player.seekTo(offsetMs)
                // Elapsed time is counted from the archive start, not from archiveOffset.
                setArchiveElapsed(accumulated, seeking, archiveStart, clampedMs - startMs)
                setLiveState(liveState, LiveState.PLAYING)
                return
            }
        }
        // seekPending is set only when the model accepts the new archive position.
        if (model.commitArchiveSeek(clampedMs / 1000L)) {
            setSeekPending(seekPending, true)
            setLiveState(liveState, LiveState.TUNING)
        }
    } catch (e: Exception) {
        PlaybackLog.event(
            "archive_scrub_error",
            "session=${sessionId(session)} msg=${(e.message ?: e.javaClass.simpleName).take(120)}",
        )
        // The error is logged with its message cut to 120 characters and then rethrown to the
        // caller.
        throw e
    }
}

internal fun currentArchiveFrac(
    programme: Programme?,
    model: RenleNiaViewModel,
    fracOverride: MutableFloatState,
    archiveWindow: MutableLongState,
    positionState: MutableLongState,
    archiveStart: MutableLongState,
    scrubbing: MutableState<Boolean>,
    accumulated: MutableLongState,
): Float {
    if (archiveFracOverride(fracOverride) >= 0f) {
        return archiveFracOverride(fracOverride)
    }
    if (programme != null) {
        return archivePlayFrac(
            programme,
            model.archiveTs,
            archiveWindowMs(archiveWindow),
            archiveElapsed(model, positionState, archiveStart, scrubbing, accumulated),
        )
    }
    // Without a programme, the fraction is elapsed / window; a zero window gives 0.
    if (model.archiveTs != null && archiveWindowMs(archiveWindow) > 0L) {
        return (archiveElapsed(model, positionState, archiveStart, scrubbing, accumulated).toFloat() /
            archiveWindowMs(archiveWindow)).coerceIn(0f, 1f)
    }
    return 0f
}

private fun cycleAudio(player: ExoPlayer?, osd: MutableState<Osd>) {
    if (player == null) return
    val audioGroups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO && it.length > 0 }
    if (audioGroups.size < 2) return
    // With nothing selected, indexOfFirst gives -1, which is raised to 0, so the second group is
    // picked. The last group wraps to the first.
    val currentIndex = audioGroups.indexOfFirst { it.isSelected }
    val next = audioGroups[(currentIndex.coerceAtLeast(0) + 1) % audioGroups.size]
    // Only track 0 of the chosen group is forced.
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setOverrideForType(TrackSelectionOverride(next.mediaTrackGroup, 0))
        .build()
    setOsd(osd, Osd.Info)
}

private fun doCycleAspect(model: RenleNiaViewModel, aspectText: MutableState<String>, osd: MutableState<Osd>) {
    model.cycleAspect()
    setAspectLabel(aspectText, aspectLabel(model))
    setOsd(osd, Osd.Info)
}

internal fun handleEndReached(
    model: RenleNiaViewModel,
    channel: Channel,
    switching: MutableState<Boolean>,
    scrubbing: MutableState<Boolean>,
    bufferingState: MutableFloatState,
    source: String,
    player: ExoPlayer?,
    scope: CoroutineScope,
    positionState: MutableLongState,
    frozen: MutableState<Boolean>,
    recovering: MutableState<Boolean>,
    playhead: MutableState<ArchiveRecovery.Playhead>,
    archiveOffset: MutableLongState,
    accumulated: MutableLongState,
    title: MutableState<String>,
    session: MutableIntState,
    pending: MutableState<Boolean>,
    archiveStart: MutableLongState,
    liveSession: MutableIntState,
    liveState: MutableState<LiveState>,
    pendingReplay: MutableState<Boolean>,
    replayAt: MutableLongState,
    replayGen: MutableIntState,
    replayCount: MutableIntState,
    replaySource: String,
) {
    // Ends reported while switching, scrubbing or locked do not trigger a replay.
    if (!isSwitching(switching) && !isScrubbing(scrubbing) && !model.playbackLocked) {
        val msSincePlaying = PlaybackSessionTracker.msSincePlaying()
        // An early end is logged only for live playback within 10 s of playing; a negative value
        // means no such time and is skipped.
        if (model.archiveTs == null && msSincePlaying in 0L until 10_000L) {
            PlaybackLog.event(
                "LIVE_EARLY_END",
                "channel=${channel.name.take(40)} engine=exo ms_since_playing=$msSincePlaying" +
                    " buffering=${bufferingLevel(bufferingState).toInt()} generation=${model.playGen}",
            )
        }
        tryReplaySame(
            model, source, channel, player, scope, switching, positionState, scrubbing, frozen, recovering,
            playhead, archiveOffset, accumulated, title, session, pending, archiveStart, liveSession, liveState,
            pendingReplay, replayAt, replayGen, bufferingState, replayCount, replaySource,
        )
    }
}
