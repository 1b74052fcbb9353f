package space.renlenia.player.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.ActivePlayerTracker
import space.renlenia.player.data.ArchiveRecovery
import space.renlenia.player.data.Channel
import space.renlenia.player.data.DecoderPolicy
import space.renlenia.player.data.PlaybackLog
import space.renlenia.player.data.PlaybackNetworkTrace
import space.renlenia.player.data.Programme
import space.renlenia.player.data.SourceIdentity

private fun requestClosePlayer(
    player: ExoPlayer?,
    model: RenleNiaViewModel,
    closing: MutableState<Boolean>,
) {
    // The flag is set before any work, so a repeated back press while closing returns at once and
    // the close sequence runs only once.
    if (closing.value) return
    closing.value = true

    val startedAt = SystemClock.elapsedRealtime()
    PlaybackLog.event("BACK_REQUEST", "source=requestClosePlayer +0ms")
    PlaybackLog.event("PLAYER_CLOSE_DIAG", "BACK_REQUEST +0ms")

    try {
        // Muting and pausing before closePlayer silences audio while the UI hides; a failure here
        // is swallowed so closing still continues.
        player?.volume = 0f
        player?.playWhenReady = false
        player?.pause()
    } catch (e: Exception) {
        // best-effort pre-mute
    }

    ActivePlayerTracker.noteExoSilenced()
    model.closePlayer()

    val uiHiddenMs = SystemClock.elapsedRealtime() - startedAt
    PlaybackLog.event("UI_HIDDEN", "elapsed_from_back_ms=$uiHiddenMs")
    PlaybackLog.event("PLAYER_CLOSE_DIAG", "UI_HIDDEN +${uiHiddenMs}ms")

    val engineStopStartMs = SystemClock.elapsedRealtime() - startedAt
    PlaybackLog.event("PLAYER_CLOSE_DIAG", "ENGINE_STOP_START +${engineStopStartMs}ms")
    // The engine is stopped only after the UI is hidden, and each step is logged as milliseconds
    // since the back request.
    stopPlaybackNow(player)
    val engineStopEndMs = SystemClock.elapsedRealtime() - startedAt
    PlaybackLog.event("PLAYER_CLOSE_DIAG", "ENGINE_STOP_END +${engineStopEndMs}ms")
}

internal fun runEpgChoice(
    model: RenleNiaViewModel,
    channel: Channel,
    seekMs: MutableLongState,
    archiveMode: MutableIntState,
    osd: MutableState<Osd>,
    programme: Programme?,
) {
    setSeekMs(seekMs, 0L)
    if (programme != null) {
        // Archive mode 0 plays the chosen programme; any other mode plays the channel live.
        if (getArchiveMode(archiveMode) == 0) playProgrammeFromUi(model, channel, programme)
        else model.playLive(channel)
        setOsd(osd, Osd.Off)
    }
}

private fun syncArchivePlayhead(
    model: RenleNiaViewModel,
    playheadState: MutableState<ArchiveRecovery.Playhead>,
    committedMs: MutableLongState,
    chainMs: MutableLongState,
    player: Player?,
): ArchiveRecovery.Playhead {
    var playhead = getPlayheadState(playheadState)
    // A missing window base is filled from the committed time first, then from archiveTs; if both
    // are 0 the base stays unset.
    if (playhead.baseUtcSec <= 0L) {
        val ts = when {
            getCommittedMs(committedMs) > 0L -> getCommittedMs(committedMs)
            model.archiveTs != null -> model.archiveTs ?: 0L
            else -> 0L
        }
        if (ts > 0L) playhead = playhead.copy(baseUtcSec = ts)
    }
    if (player != null) {
        val itemIndex = runCatching { player.currentMediaItemIndex }.getOrDefault(0)
        val posMs = runCatching { player.currentPosition }.getOrDefault(-1L)
        playhead = when {
            // A chained item past index 0 with a known chain offset means playback moved into a
            // later item; the -1 fallback for an unreadable position is clamped to 0 here.
            itemIndex > 0 && getChainMs(chainMs) > 0L -> {
                ArchiveRecovery.noteChainAdvance(playhead, getChainMs(chainMs), posMs.coerceAtLeast(0L))
            }
            // If the position cannot be read (-1) and no chain advance applies, the playhead is
            // kept unchanged.
            posMs >= 0L -> ArchiveRecovery.notePlaybackPosition(playhead, posMs)
            else -> playhead
        }
    }
    setPlayheadState(playheadState, playhead)
    return playhead
}

private fun scheduleArchiveRecovery(
    model: RenleNiaViewModel,
    source: String,
    player: ExoPlayer?,
    scope: CoroutineScope,
    closing: MutableState<Boolean>,
    lastSeekMs: MutableLongState,
    userPaused: MutableState<Boolean>,
    appHeld: MutableState<Boolean>,
    archiveDragging: MutableState<Boolean>,
    playheadState: MutableState<ArchiveRecovery.Playhead>,
    committedMs: MutableLongState,
    chainMs: MutableLongState,
    archiveError: MutableState<String?>,
    recoverToken: MutableIntState,
    replayInProgress: MutableState<Boolean>,
    reason: String,
    http: Int = -1,
    manual: Boolean = false,
) {
    if (model.archiveTs == null) return
    if (isClosing(closing)) return
    // A manual recovery skips the watchdog gate; automatic ones need it open.
    if (!manual && !archiveWatchdogOpen(player, lastSeekMs, userPaused, appHeld, archiveDragging, closing)) return

    val pid = SourceIdentity.publicId(source)
    // Without a public id there is no key to track attempts, so no recovery is tried.
    if (pid.isEmpty()) return
    val playhead = syncArchivePlayhead(model, playheadState, committedMs, chainMs, player)
    val resumeUtcSec = playhead.recoveryUtcSec()
    val diagExtra = " windowBase=${playhead.baseUtcSec} confirmedMs=${playhead.confirmedMs} queuedNext=${playhead.queuedNextUtcSec}"
    val nowMs = SystemClock.elapsedRealtime()

    when (val decision = ArchiveRecovery.decide(pid, nowMs, reason, resumeUtcSec)) {
        is ArchiveRecovery.Decision.Wait -> { }
        is ArchiveRecovery.Decision.Start -> {
            PlaybackLog.event(
                "ARCHIVE_RECOVERY_START",
                archiveDiag(player, source, reason, decision.attempt, http, resumeUtcSec) +
                    " delayMs=${decision.delayMs}$diagExtra",
            )
            PlaybackNetworkTrace.flush(reason, pid)
            // The token and playGen are captured now and compared after the delay, so a newer
            // recovery, a new playback or closing voids this one.
            val token = getRecoverToken(recoverToken)
            val gen = model.playGen
            // Every exit path of the launched block clears this flag again.
            setReplayInProgress(replayInProgress, true)
            scope.launch {
                if (decision.delayMs > 0) delay(decision.delayMs)
                // A newer recovery, a new playback or closing the player cancels this one.
                if (token != getRecoverToken(recoverToken) || gen != model.playGen || isClosing(closing)) {
                    setReplayInProgress(replayInProgress, false)
                    PlaybackLog.event(
                        "ARCHIVE_RECOVERY_FAILED",
                        "pid=$pid reason=cancelled attempt=${decision.attempt} archiveTs=$resumeUtcSec http=$http",
                    )
                    return@launch
                }
                // The watchdog is checked again because state may change during the delay.
                if (!manual && !archiveWatchdogOpen(player, lastSeekMs, userPaused, appHeld, archiveDragging, closing)) {
                    setReplayInProgress(replayInProgress, false)
                    PlaybackLog.event(
                        "ARCHIVE_RECOVERY_FAILED",
                        "pid=$pid reason=suppressed attempt=${decision.attempt} archiveTs=$resumeUtcSec http=$http",
                    )
                    return@launch
                }
                val accepted = model.resumeArchiveAt(resumeUtcSec)
                setReplayInProgress(replayInProgress, false)
                if (!accepted) {
                    PlaybackLog.event(
                        "ARCHIVE_RECOVERY_FAILED",
                        "pid=$pid reason=resume_rejected attempt=${decision.attempt} archiveTs=$resumeUtcSec http=$http",
                    )
                }
            }
        }
        is ArchiveRecovery.Decision.Exhausted -> {
            // The error is set only once; later Exhausted decisions do not log or flush again.
            if (getArchiveError(archiveError) == null) {
                PlaybackLog.event(
                    "ARCHIVE_RECOVERY_EXHAUSTED",
                    archiveDiag(player, source, reason, 3, http, resumeUtcSec),
                )
                PlaybackNetworkTrace.flush(reason, pid)
                setArchiveError(archiveError, model.tr("archive_unavailable"))
            }
        }
    }
}

internal fun setArchiveElapsed(
    committedMs: MutableLongState,
    paused: MutableState<Boolean>,
    elapsedAt: MutableLongState,
    ms: Long,
) {
    committedMs.longValue = ms.coerceAtLeast(0L)
    // A stamp of 0 marks paused, so elapsed time is counted only while playing.
    elapsedAt.longValue = if (!paused.value) System.currentTimeMillis() else 0L
}

internal fun skipBy(
    channel: Channel,
    model: RenleNiaViewModel,
    programme: Programme?,
    committedMs: MutableLongState,
    elapsedAt: MutableLongState,
    paused: MutableState<Boolean>,
    chainMs: MutableLongState,
    selection: DecoderPolicy.Selection,
    player: ExoPlayer?,
    lastSeekMs: MutableLongState,
    recoverToken: MutableIntState,
    liveState: MutableState<LiveState>,
    seekMs: MutableLongState,
    archiveDragging: MutableState<Boolean>,
    ms: Long,
) {
    if (channel.catchupDays <= 0 && model.archiveTs == null) return
    val nowMs = System.currentTimeMillis()
    // Archive time is archiveTs in seconds times 1000 plus elapsed, e.g. 1000 s plus 30000 ms plus
    // a 10000 ms skip gives 1040000 ms. Live time is clamped to the programme window; with neither
    // there is nothing to skip from.
    val utcMs = (model.archiveTs?.let { it * 1000L + archiveElapsed(model, committedMs, elapsedAt, paused, chainMs) }
        ?: if (programme != null) nowMs.coerceIn(programme.startMs, fragmentEndMs(programme)) else return) + ms
    commitArchiveTo(channel, model, programme, selection, player, lastSeekMs, recoverToken, liveState, seekMs, chainMs, paused, elapsedAt, archiveDragging, utcMs)
}

internal fun stopPlay(
    player: ExoPlayer?,
    model: RenleNiaViewModel,
    closing: MutableState<Boolean>,
) {
    requestClosePlayer(player, model, closing)
}

private fun stopPlaybackNow(player: ExoPlayer?) {
    try {
        player?.playWhenReady = false
        player?.stop()
    } catch (e: Exception) {
        // best-effort stop
    }
}
