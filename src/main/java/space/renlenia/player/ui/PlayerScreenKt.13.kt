package space.renlenia.player.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.ArchiveRecovery
import space.renlenia.player.data.Channel
import space.renlenia.player.data.ChannelRecoveryStore
import space.renlenia.player.data.FastLiveRecovery
import space.renlenia.player.data.PlaybackLog
import space.renlenia.player.data.PlaybackNetworkTrace
import space.renlenia.player.data.PlaybackSessionTracker
import space.renlenia.player.data.PlayerFactory
import space.renlenia.player.data.SourceIdentity

private fun tryReplaySame(
    model: RenleNiaViewModel,
    source: String,
    channel: Channel,
    player: ExoPlayer?,
    scope: CoroutineScope,
    archiveRecovering: MutableState<Boolean>,
    actionLockUntil: MutableLongState,
    isPaused: MutableState<Boolean>,
    archiveSeekPending: MutableState<Boolean>,
    archiveResumePending: MutableState<Boolean>,
    archivePlayhead: MutableState<ArchiveRecovery.Playhead?>,
    lastUserActionAt: MutableLongState,
    lastPlaybackErrorAt: MutableLongState,
    statusText: MutableState<String>,
    archiveRecoveryAttempts: MutableIntState,
    inPlayerRecovery: MutableState<Boolean>,
    lastReplayAt: MutableLongState,
    slowRetries: MutableIntState,
    state: MutableState<LiveState>,
    isRetrying: MutableState<Boolean>,
    watchdogBufferingSince: MutableLongState,
    watchdogHits: MutableIntState,
    lastBufferPercent: MutableFloatState,
    retryGeneration: MutableIntState,
    reason: String,
) {
    // Archive playback never uses the live ladder; it is handed to archive recovery.
    if (model.archiveTs != null) {
        PlaybackLog.event(
            "ARCHIVE_REPLAY_DIVERTED",
            "reason=$reason action=scheduleArchiveRecovery pid=${SourceIdentity.publicId(source)} archiveTs=${model.archiveTs}",
        )
        scheduleArchiveRecovery(
            model,
            source,
            player,
            scope,
            archiveRecovering,
            actionLockUntil,
            isPaused,
            archiveSeekPending,
            archiveResumePending,
            archivePlayhead,
            lastUserActionAt,
            lastPlaybackErrorAt,
            statusText,
            archiveRecoveryAttempts,
            inPlayerRecovery,
            reason,
        )
        return
    }
    // The in-progress flag clears itself 20 s after the last replay, so a replay that never
    // reports back cannot block every later replay.
    if (inPlayerRecovery.value && SystemClock.elapsedRealtime() - lastReplayAt.longValue >= 20_000L) {
        inPlayerRecovery.value = false
    }
    // A paused or locked player, or a replay still in progress, is left alone.
    if (isPaused.value || model.playbackLocked || inPlayerRecovery.value) {
        PlaybackLog.event(
            "replay_skip",
            "reason=$reason paused=${isPaused.value} locked=${model.playbackLocked} inProgress=${inPlayerRecovery.value}",
        )
        return
    }
    val now = SystemClock.elapsedRealtime()
    val pid = SourceIdentity.publicId(source)
    // Slow mode applies only to live sources the store has told to stop auto recovery.
    val slowMode = model.archiveTs == null && ChannelRecoveryStore.shouldStopAutoRecovery(pid)
    if (slowMode) {
        // The first six slow retries wait 10 s after the last replay; from slowRetries = 6 on,
        // they wait 30 s.
        val slowWaitMs = if (slowRetries.intValue < 6) 10_000L else 30_000L
        tryReplaySameMarkReconnecting(model, state, isRetrying, statusText, hard = true)
        if (now - lastReplayAt.longValue < slowWaitMs) {
            PlaybackLog.event(
                "replay_skip",
                "reason=$reason action=slow_retry_wait wait_ms=${slowWaitMs - (now - lastReplayAt.longValue)} slow_retries=${slowRetries.intValue} pid=$pid",
            )
            return
        }
        slowRetries.intValue += 1
        PlaybackLog.event(
            "RECOVERY_SLOW_RETRY",
            "pid=$pid reason=$reason slow_retries=${slowRetries.intValue} " +
                "full_reloads=${ChannelRecoveryStore.fullReloads(pid)} edge_rotates=${ChannelRecoveryStore.edgeRotates(pid)} " +
                "consecutive=${ChannelRecoveryStore.consecutive(pid)} server=${ChannelRecoveryStore.lastServerReason(pid)}",
        )
    } else if (ChannelRecoveryStore.shouldStopAutoRecovery(pid)) {
        // Stop-auto-recovery outside slow mode ends in ERROR with no retry.
        PlaybackLog.event(
            "RECOVERY_GAVE_UP",
            "pid=$pid reason=$reason full_reloads=${ChannelRecoveryStore.fullReloads(pid)} " +
                "edge_rotates=${ChannelRecoveryStore.edgeRotates(pid)} consecutive=${ChannelRecoveryStore.consecutive(pid)} " +
                "server=${ChannelRecoveryStore.lastServerReason(pid)}",
        )
        state.value = LiveState.ERROR
        statusText.value = model.tr("no_signal")
        return
    }
    // The server's retry-after is honoured by staying in reconnecting without replaying and
    // without touching the cooldown timestamp.
    if (ChannelRecoveryStore.shouldWaitRetryAfter(pid)) {
        val waitMs = ChannelRecoveryStore.retryAfterRemainingMs(pid)
        PlaybackLog.event(
            "replay_skip",
            "reason=$reason action=honor_retry_after wait_ms=$waitMs " +
                "server=${ChannelRecoveryStore.lastServerReason(pid)} pid=$pid",
        )
        tryReplaySameMarkReconnecting(model, state, isRetrying, statusText, hard = true)
        return
    }
    // While full reloads are blocked, a 503 manifest or transient playlist only shows reconnecting
    // instead of reloading.
    if (ChannelRecoveryStore.shouldBlockFullReload(pid) &&
        (reason.contains("manifest_503") || reason.startsWith("playlist_transient"))
    ) {
        PlaybackLog.event(
            "replay_skip",
            "reason=$reason action=soft_busy_no_full_reload " +
                "server=${ChannelRecoveryStore.lastServerReason(pid)} pid=$pid " +
                "manifest_503=${ChannelRecoveryStore.manifest503Streak(pid)}",
        )
        tryReplaySameMarkReconnecting(model, state, isRetrying, statusText, hard = true)
        return
    }
    val isLiveReplay = model.archiveTs == null
    // Live replays clamp the stored cooldown into 1.2–3 s: 500 gives 1200 and 10_000 gives 3000.
    // Other replays wait at least 5 s.
    val cooldown =
        if (isLiveReplay) {
            maxOf(1_200L, minOf(ChannelRecoveryStore.cooldownMs(pid), 3_000L))
        } else {
            maxOf(5_000L, ChannelRecoveryStore.cooldownMs(pid))
        }
    // Slow mode already applied its own 10 s or 30 s wait, so it skips this cooldown.
    if (!slowMode && now - lastReplayAt.longValue < cooldown) {
        PlaybackLog.event(
            "replay_skip",
            "reason=$reason cooldown_ms=${now - lastReplayAt.longValue} need_ms=$cooldown pid=$pid " +
                "consecutive=${ChannelRecoveryStore.consecutive(pid)}",
        )
        return
    }
    if (reason.startsWith("mid_buffer") || reason.startsWith("position_stall")) {
        // Watchdog hits are counted within a 45 s window. A first hit, or one more than 45 s after
        // the window opened, restarts the count, so it becomes 1.
        if (watchdogBufferingSince.longValue == 0L || now - watchdogBufferingSince.longValue > 45_000L) {
            watchdogBufferingSince.longValue = now
            watchdogHits.intValue = 0
        }
        watchdogHits.intValue += 1
    }
    val httpHint =
        when {
            reason.contains("404") || reason.contains("segment_gone") -> 404
            reason.contains("410") -> 410
            reason.contains("503") -> 503
            reason.contains("502") -> 502
            reason.contains("504") -> 504
            else -> -1
        }
    val bufferAheadMs =
        runCatching {
            if (player == null) {
                -1L
            } else {
                (player.bufferedPosition - player.currentPosition).coerceAtLeast(0L)
            }
        }.getOrDefault(-1L)
    // This is recorded before the ladder decision, so it happens even when the decision is WAIT or
    // NONE and nothing is replayed.
    val recovery = ChannelRecoveryStore.noteRecovery(pid)
    val decision =
        if (isLiveReplay) {
            FastLiveRecovery.decide(
                FastLiveRecovery.Input(
                    pid,
                    true,
                    httpHint,
                    reason.contains("network") ||
                        reason.contains("timeout") ||
                        reason.contains("io_"),
                    bufferAheadMs,
                    reason,
                    now,
                    ChannelRecoveryStore.consecutive(pid),
                    ChannelRecoveryStore.edgeRotates(pid),
                    !model.edgeBusy && model.streamEdgeAuto,
                    ChannelRecoveryStore.isOriginWideReason(ChannelRecoveryStore.lastServerReason(pid)),
                ),
            )
        } else {
            null
        }
    // WAIT shows a soft reconnecting state and NONE changes nothing. Neither updates lastReplayAt,
    // so the cooldown is not restarted.
    if (decision != null && (
            decision.action == FastLiveRecovery.Action.WAIT ||
                decision.action == FastLiveRecovery.Action.NONE
            )
    ) {
        PlaybackLog.event(
            decision.logEvent,
            "pid=$pid reason=$reason action=${decision.action} level=${decision.level} attempt=${decision.attempt} bufferAheadMs=$bufferAheadMs",
        )
        if (decision.action == FastLiveRecovery.Action.WAIT) {
            tryReplaySameMarkReconnecting(model, state, isRetrying, statusText, hard = false)
        }
        return
    }
    var giveUp = false
    // GAVE_UP on live enters slow reconnect after the same 10 s / 30 s wait, unless the reason
    // starts with "manual_". Setting giveUp disables rotation, rejoin and refresh and forces a
    // full reload.
    if (decision?.action == FastLiveRecovery.Action.GAVE_UP) {
        PlaybackLog.event(
            "RECOVERY_GAVE_UP",
            "pid=$pid reason=$reason attempt=${decision.attempt} level=${decision.level}",
        )
        FastLiveRecovery.releaseLock(pid)
        if (model.archiveTs != null) {
            state.value = LiveState.ERROR
            statusText.value = model.tr("archive_unavailable")
            return
        }
        val slowWaitMs = if (slowRetries.intValue < 6) 10_000L else 30_000L
        // Manual requests skip the slow-reconnect wait.
        val forceSlowReconnect = reason.startsWith("manual_")
        tryReplaySameMarkReconnecting(model, state, isRetrying, statusText, hard = true)
        state.value = LiveState.RECONNECTING
        if (!forceSlowReconnect && now - lastReplayAt.longValue < slowWaitMs) {
            PlaybackLog.event(
                "RECOVERY_SLOW_RECONNECT_WAIT",
                "pid=$pid wait_ms=${slowWaitMs - (now - lastReplayAt.longValue)} slow_retries=${slowRetries.intValue} reason=$reason",
            )
            return
        }
        slowRetries.intValue += 1
        giveUp = true
        FastLiveRecovery.beginSlowWave(pid, now)
        PlaybackLog.event(
            "RECOVERY_ENTER_SLOW_RECONNECT",
            "pid=$pid slow_retries=${slowRetries.intValue} reason=$reason",
        )
    }
    // Either path requires streamEdgeAuto. Without a ladder, rotation also needs the store's
    // rotate hint, at least a second recovery, and an idle edge.
    val rotateEdgeForStall =
        !giveUp &&
            (decision?.action == FastLiveRecovery.Action.EDGE_SWITCH ||
                (
                    decision == null &&
                        ChannelRecoveryStore.shouldRotateEdge(pid) &&
                        recovery >= 2 &&
                        !model.edgeBusy
                    )) &&
            model.streamEdgeAuto
    val liveEdgeRejoin = !giveUp && decision?.action == FastLiveRecovery.Action.LIVE_EDGE_REJOIN
    val playlistRefresh = !giveUp && decision?.action == FastLiveRecovery.Action.PLAYLIST_REFRESH
    // A playlist refresh only reloads when full reloads are not blocked. Without a ladder
    // decision, the listed reasons reload unless blocked.
    val forceFastReconnect =
        decision?.action == FastLiveRecovery.Action.FULL_RELOAD ||
            (
                playlistRefresh &&
                    !ChannelRecoveryStore.shouldBlockFullReload(pid)
                ) ||
            (
                decision == null &&
                    (
                        reason.startsWith("mid_buffer") ||
                            reason.startsWith("position_stall") ||
                            reason.startsWith("playlist_transient") ||
                            reason.startsWith("startup_") ||
                            reason == "tuning_hard_timeout" ||
                            reason == "idle_after_error" ||
                            reason.contains("dead_origin") ||
                            reason.contains("manifest_503")
                        ) &&
                    !ChannelRecoveryStore.shouldBlockFullReload(pid)
                )
    val stopAutoRecovery = slowMode || giveUp
    // Full reload happens when auto recovery has stopped (slow mode or gave up) or a fast
    // reconnect is forced; otherwise the player only seeks to the live edge.
    val fullReload = !(!stopAutoRecovery && !forceFastReconnect)
    val msSincePlaying = PlaybackSessionTracker.msSincePlaying()
    PlaybackLog.event(
        "REPLAY_REASON",
        "channel=${channel.name.take(40)} engine=exo generation=${model.playGen} " +
            "reason=$reason milliseconds_since_playing=$msSincePlaying last_state=${state.value.name} " +
            "last_buffering_pct=${if (lastBufferPercent.floatValue >= 0f) lastBufferPercent.floatValue.toInt() else -1} " +
            "FULL_RELOAD=$fullReload recoveryAttempt=$recovery ladder=${decision?.action ?: "-"} level=${decision?.level ?: "-"} " +
            "retry_generation=${watchdogHits.intValue} " +
            "rotateEdge=$rotateEdgeForStall liveRejoin=$liveEdgeRejoin " +
            "pid=$pid store_consecutive=${ChannelRecoveryStore.consecutive(pid)} edge_rotates=${ChannelRecoveryStore.edgeRotates(pid)} " +
            "full_reloads=${ChannelRecoveryStore.fullReloads(pid)} auto_actions=${ChannelRecoveryStore.autoActions(pid)} " +
            "bufferAheadMs=$bufferAheadMs server=${ChannelRecoveryStore.lastServerReason(pid)}",
    )
    if (decision != null) {
        PlaybackLog.event(
            decision.logEvent,
            "pid=$pid reason=$reason action=${decision.action} level=${decision.level} attempt=${decision.attempt} " +
                "generation=${decision.generation} bufferAheadMs=$bufferAheadMs edge=${model.streamEdge} " +
                "recovery_time_ms=${FastLiveRecovery.recoveryTimeMs(pid, now)}",
        )
    }
    PlaybackLog.event("replay_start", "reason=$reason")
    // Both are set before the edge-rotation branch. That branch clears the in-progress flag but
    // keeps lastReplayAt, so the next replay still honours the cooldown.
    lastReplayAt.longValue = now
    inPlayerRecovery.value = true
    tryReplaySameMarkReconnecting(
        model,
        state,
        isRetrying,
        statusText,
        hard = !isRetrying.value && (recovery >= 2 || watchdogHits.intValue >= 2),
    )
    // Edge rotation takes precedence over rejoin and reload. The player is left untouched here and
    // rotateStreamEdgeForStallRecovery takes over.
    if (rotateEdgeForStall) {
        ChannelRecoveryStore.noteEdgeRotate(pid)
        FastLiveRecovery.noteEdgeLeft(pid, model.streamEdge.orEmpty())
        PlaybackLog.event(
            "EDGE_SWITCH_RECOVERY",
            "pid=$pid from=${model.streamEdge} retry_generation=$recovery edge_rotates=${ChannelRecoveryStore.edgeRotates(pid)} reason=$reason",
        )
        inPlayerRecovery.value = false
        FastLiveRecovery.releaseLock(pid)
        model.rotateStreamEdgeForStallRecovery()
        return
    }
    try {
        player?.apply {
            PlaybackSessionTracker.noteReplay()
            // A rejoin keeps the current media item and seeks to the default position.
            if (liveEdgeRejoin && !fullReload) {
                seekToDefaultPosition()
                PlaybackLog.event(
                    "LIVE_EDGE_REJOIN",
                    "pid=$pid reason=$reason recoveryAttempt=$recovery bufferAheadMs=$bufferAheadMs",
                )
                PlaybackNetworkTrace.flush("LIVE_EDGE_REJOIN", pid)
            } else if (fullReload && source.isNotBlank()) {
                ChannelRecoveryStore.noteFullReload(pid)
                // An archive source that the store now says to stop gives up after the reload is
                // counted.
                if (model.archiveTs != null &&
                    ChannelRecoveryStore.shouldStopAutoRecovery(pid)
                ) {
                    inPlayerRecovery.value = false
                    state.value = LiveState.ERROR
                    statusText.value = model.tr("no_signal")
                    PlaybackLog.event(
                        "RECOVERY_GAVE_UP",
                        "pid=$pid reason=$reason after_full_reload full_reloads=${ChannelRecoveryStore.fullReloads(pid)}",
                    )
                    return
                }
                // Passing true resets the position for the new item.
                setMediaItem(
                    PlayerFactory.mediaItem(
                        source,
                        retryGeneration.intValue,
                        model.archiveTs == null,
                        null,
                        channel.name,
                    ),
                    true,
                )
                val fullReloadEvent =
                    if (playlistRefresh) {
                        "PLAYLIST_RECOVERY_OK"
                    } else {
                        "FULL_RELOAD"
                    }
                PlaybackLog.event(
                    fullReloadEvent,
                    "pid=$pid reason=$reason recoveryAttempt=$recovery FULL_RELOAD=true " +
                        "full_reloads=${ChannelRecoveryStore.fullReloads(pid)} ladder=${decision?.action ?: "-"}",
                )
                PlaybackNetworkTrace.flush(fullReloadEvent, pid)
            } else {
                // With neither a rejoin nor a full reload, this falls back to the same seek,
                // logged with FULL_RELOAD=false.
                seekToDefaultPosition()
                PlaybackLog.event(
                    "LIVE_EDGE_REJOIN",
                    "pid=$pid reason=$reason recoveryAttempt=$recovery FULL_RELOAD=false",
                )
                PlaybackNetworkTrace.flush("LIVE_EDGE_REJOIN", pid)
            }
            // Prepare runs after either the seek or the new item, and playback resumes.
            prepare()
            playWhenReady = true
        }
        FastLiveRecovery.releaseLock(pid)
    } catch (e: Exception) {
        // On failure the in-progress flag is cleared so a later replay can run. Live stays
        // reconnecting and archive shows unavailable.
        inPlayerRecovery.value = false
        FastLiveRecovery.releaseLock(pid)
        if (model.archiveTs == null) {
            tryReplaySameMarkReconnecting(model, state, isRetrying, statusText, hard = true)
            PlaybackLog.event(
                "FULL_RELOAD_FAILED_LIVE",
                "reason=$reason recoveryAttempt=$recovery slow_retries=${slowRetries.intValue}",
            )
        } else {
            statusText.value = model.tr("archive_unavailable")
            state.value = LiveState.ERROR
            PlaybackLog.event("FULL_RELOAD_FAILED", "reason=$reason recoveryAttempt=$recovery")
        }
    }
}
