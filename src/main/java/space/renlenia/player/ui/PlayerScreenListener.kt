/*
 * Bridges ExoPlayer callbacks on the player screen to Compose state held by the caller and to
 * process-wide trackers, and picks a recovery route when playback fails. PlayerScreenListener
 * receives the callbacks, and most state and playing changes end in syncBuf, which rederives the
 * archive and live buffering flags from the player and vm.archiveTs so that at most one of them is
 * true. READY and first-frame callbacks are accepted only while vm.playGen equals
 * FastZapTrace.generation; events from an older tune are logged and dropped. onPlayerError tries
 * its handlers in a fixed order and stops at the first one that takes the error. The private
 * suspend helpers at the end run on trackScope, launched from onRenderedFirstFrame.
 */
package space.renlenia.player.ui

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.ActivePlayerTracker
import space.renlenia.player.data.ArchiveRecovery
import space.renlenia.player.data.Channel
import space.renlenia.player.data.ChannelRecoveryStore
import space.renlenia.player.data.ChannelStartTracker
import space.renlenia.player.data.EnginePolicy
import space.renlenia.player.data.ExoPlaybackDiagnostics
import space.renlenia.player.data.ExoTrackApi
import space.renlenia.player.data.FastLiveRecovery
import space.renlenia.player.data.FastZapTrace
import space.renlenia.player.data.FirstFrameLadder
import space.renlenia.player.data.HeavyBufferCanary
import space.renlenia.player.data.HlsTsStartupProbe
import space.renlenia.player.data.LiveStartPolicy
import space.renlenia.player.data.MediaTrackChoice
import space.renlenia.player.data.MultiAudioHlsPolicy
import space.renlenia.player.data.MultiAudioPathController
import space.renlenia.player.data.PlaybackCompat
import space.renlenia.player.data.PlaybackLog
import space.renlenia.player.data.PlaybackNetworkTrace
import space.renlenia.player.data.PlaybackSessionTracker
import space.renlenia.player.data.PlayerFactory
import space.renlenia.player.data.SlowStartWatch
import space.renlenia.player.data.SourceIdentity

/**
 * Keeps no mutable state of its own: every flag, counter and timestamp is a Compose state object
 * passed in by the caller, so writes made here are seen by the screen and the other way round. exo
 * is the player whose state, sizes and tracks are read, while the nullable player is the reference
 * used for recovery actions (prepare, seek, setMediaItem) and is handed to the recovery helpers;
 * when player is null those actions are skipped.
 */
internal class PlayerScreenListener(
    private val exo: ExoPlayer,
    private val vm: RenleNiaViewModel,
    private val playError: MutableState<String?>,
    private val userPaused: MutableState<Boolean>,
    private val archiveBuffering: MutableState<Boolean>,
    private val liveBuffering: MutableState<Boolean>,
    private val ch: Channel,
    private val tv: Boolean,
    private val useHw: Boolean,
    private val url: String,
    private val exoDiag: ExoPlaybackDiagnostics,
    private val exoInstanceId: MutableIntState,
    private val pendingArchiveSeekStart: MutableState<Boolean>,
    private val archBase: MutableLongState,
    private val archPlayAt: MutableLongState,
    private val lastAliveAt: MutableLongState,
    private val replayInProgress: MutableState<Boolean>,
    private val liveState: MutableState<LiveState>,
    private val audioTracks: MutableState<List<MediaTrackChoice>>,
    private val videoTracks: MutableState<List<MediaTrackChoice>>,
    private val subtitleTracks: MutableState<List<MediaTrackChoice>>,
    private val closing: MutableState<Boolean>,
    private val bufferPct: MutableFloatState,
    private val player: ExoPlayer?,
    private val trackScope: CoroutineScope,
    private val lastSeekMs: MutableLongState,
    private val appHeld: MutableState<Boolean>,
    private val archiveDragging: MutableState<Boolean>,
    private val archivePlayhead: MutableState<ArchiveRecovery.Playhead>,
    private val archCurTs: MutableLongState,
    private val archQueuedTs: MutableLongState,
    private val archiveRecoverToken: MutableIntState,
    private val lastRecoverMs: MutableLongState,
    private val slowRetryCount: MutableIntState,
    private val sawFrame: MutableState<Boolean>,
    private val stallWindowStartMs: MutableLongState,
    private val stallReloadCount: MutableIntState,
    private val liveStartProfile: MutableIntState,
    private val clockMs: MutableLongState,
    private val archiveShortEnds: MutableIntState,
    private val isArchive: Boolean,
    private val keepVideoContent: MutableState<Boolean>,
    private val liveStartRecoveryUsed: MutableState<Boolean>,
    private val liveStartRecoveryOffsetMs: MutableLongState,
    private val zapQualityText: MutableState<String>,
    private val context: Context,
    private val lastBehindLiveMs: MutableLongState,
) : Player.Listener {

    // Recomputes the two buffering flags. A shown error or a user pause clears both and returns,
    // so no spinner is drawn over an error message or a paused frame.
    private fun syncBuf() {
        if (playError.value != null || userPaused.value) {
            archiveBuffering.value = false
            liveBuffering.value = false
            return
        }
        val ps = exo.playbackState
        // The BUFFERING/IDLE, READY and else branches evaluate the same expression; only ENDED
        // differs. For example, READY with playWhenReady true but isPlaying false still counts as
        // buffering.
        val buf = when (ps) {
            Player.STATE_BUFFERING, Player.STATE_IDLE -> exo.playWhenReady && !exo.isPlaying
            Player.STATE_READY -> exo.playWhenReady && !exo.isPlaying
            // A live stream that ended is shown as buffering until it is reloaded.
            Player.STATE_ENDED -> vm.archiveTs == null
            else -> exo.playWhenReady && !exo.isPlaying
        }
        // Only vm.archiveTs decides which flag receives buf; the other one is forced to false.
        val archiveActive = vm.archiveTs != null
        if (archiveActive) {
            archiveBuffering.value = buf
            liveBuffering.value = false
        } else {
            archiveBuffering.value = false
            liveBuffering.value = buf
        }
    }

    // syncBuf does not read isLoading; the callback only serves as a trigger to recompute the
    // flags.
    override fun onIsLoadingChanged(isLoading: Boolean) {
        syncBuf()
    }

    // On playback start the alive timestamp is taken from elapsedRealtime, which is monotonic and
    // ignores wall-clock changes, and slowRetryCount is reset so retry counting starts over after
    // playback that succeeded.
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            lastAliveAt.longValue = SystemClock.elapsedRealtime()
            replayInProgress.value = false
            slowRetryCount.intValue = 0
            liveState.value = LiveState.PLAYING
            ActivePlayerTracker.noteExoPlaying(true)
        }
        if (!isPlaying) {
            ActivePlayerTracker.noteExoPlaying(false)
        }
        syncBuf()
    }

    // Logs every state change, then handles READY and ENDED. The stale-generation return in READY
    // also skips the final syncBuf, so the flags keep the values set by the current tune.
    override fun onPlaybackStateChanged(playbackState: Int) {
        val stateName = when (playbackState) {
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_READY -> "READY"
            Player.STATE_ENDED -> "ENDED"
            Player.STATE_IDLE -> "IDLE"
            else -> playbackState.toString()
        }
        PlaybackLog.event("exo_state", stateName)
        // Canary logging covers only BUFFERING and READY. runCatching makes a failing getter log 0
        // buffered ms or a -1 offset instead of throwing out of the callback, and C.TIME_UNSET is
        // written as -1.
        if (HeavyBufferCanary.active && (playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_READY)) {
            val bufferedMs = runCatching { exo.totalBufferedDuration }.getOrDefault(0L)
            val liveOffsetRaw = runCatching { exo.currentLiveOffset }.getOrNull() ?: C.TIME_UNSET
            val liveOffsetMs = if (liveOffsetRaw == C.TIME_UNSET) -1L else liveOffsetRaw
            val vs = exo.videoSize
            PlaybackLog.event(
                "HEAVY_BUFFER_STATE",
                "state=" + stateName + " channel=" + ch.name.take(40) + " instanceId=" + exoInstanceId.intValue + " tv=" + tv + " bufferedDurationMs=" + bufferedMs + " currentLiveOffsetMs=" + liveOffsetMs + " w=" + vs.width + " h=" + vs.height +
                    " decoder=" + (if (useHw) "MediaCodec_HW" else "MediaCodec_SW"),
            )
        }
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                SlowStartWatch.notePlayerState("BUFFERING")
                exoDiag.logLiveEdgeIfNeeded(exo)
            }
            Player.STATE_READY -> {
                // A READY from an older tune must not mark the current tune ready or clear its
                // error.
                if (vm.playGen != FastZapTrace.generation) {
                    PlaybackLog.event(
                        "STARTUP_STALE_CALLBACK",
                        "event=UI_PLAYER_READY channel=${ch.name.take(40)} playGen=${vm.playGen} zapGen=${FastZapTrace.generation} accepted=0",
                    )
                    return
                }
                // Any error text is cleared once the current generation reaches READY.
                playError.value = null
                vm.markPlayerReady()
                ActivePlayerTracker.noteExoPrepared()
                FastZapTrace.onPlayerReady()
                SlowStartWatch.notePlayerState("READY")
                // The pending flag is cleared before the seek, so a later READY cannot repeat it.
                // If the seek throws, the exception is swallowed and no retry follows, because the
                // flag is already false.
                if (pendingArchiveSeekStart.value && vm.archiveTs != null) {
                    pendingArchiveSeekStart.value = false
                    try {
                        if (exo.isCurrentMediaItemLive) {
                            // A window that the player reports as live is moved back to its start,
                            // while the archive elapsed time is reset to 0 in every case.
                            exo.seekTo(0L)
                        }
                        setArchiveElapsed(archBase, userPaused, archPlayAt, 0L)
                        PlaybackLog.event("archive_seek_window_start", "channel=${ch.name.take(40)} pos=0")
                    } catch (e: Exception) {
                    }
                }
                // The playing bookkeeping runs here only if the player is already playing at
                // READY; otherwise onIsPlayingChanged covers the basic part when playback starts.
                // The recovery stores are keyed by SourceIdentity.publicId(url).
                if (exo.isPlaying) {
                    lastAliveAt.longValue = SystemClock.elapsedRealtime()
                    replayInProgress.value = false
                    liveState.value = LiveState.PLAYING
                    val pid = SourceIdentity.publicId(url)
                    ChannelRecoveryStore.notePlaying(pid)
                    FastLiveRecovery.notePlaying(pid)
                    ActivePlayerTracker.noteExoPlaying(true)
                    PlaybackSessionTracker.notePlaying(
                        actual = "MediaCodec",
                        width = exo.videoSize.width,
                        height = exo.videoSize.height,
                    )
                    ChannelStartTracker.onPlaying(
                        width = exo.videoSize.width,
                        height = exo.videoSize.height,
                    )
                }
                // Track lists are refreshed on every accepted READY, named for vm.lang, in the
                // same way as in onTracksChanged.
                audioTracks.value = namedTracks(vm.lang, ExoTrackApi.audioTracks(exo))
                videoTracks.value = namedTracks(vm.lang, ExoTrackApi.videoTracks(exo))
                subtitleTracks.value = namedTracks(vm.lang, ExoTrackApi.subtitleTracks(exo))
            }
            // noteEndReached runs even when paused. A live end without a user pause goes to
            // handleEndReached with the reason "EndReached". An archive end continues only for the
            // current generation.
            Player.STATE_ENDED -> {
                PlaybackSessionTracker.noteEndReached()
                val archiveTs = vm.archiveTs
                if (!userPaused.value && archiveTs == null) {
                    handleEndReached(
                        vm, ch, closing, userPaused, bufferPct, url, player, trackScope, lastSeekMs,
                        appHeld, archiveDragging, archivePlayhead, archCurTs, archQueuedTs, playError,
                        archiveRecoverToken, replayInProgress, lastRecoverMs, slowRetryCount, liveState,
                        sawFrame, stallWindowStartMs, stallReloadCount, liveStartProfile, "EndReached",
                    )
                } else if (!userPaused.value && archiveTs != null && vm.playGen == FastZapTrace.generation) {
                    // The archive window finished: continue with the next window or return to live.
                    val rawDuration = runCatching { exo.duration }
                        .getOrDefault(C.TIME_UNSET)
                    // playedMs is measured with the wall clock through archiveElapsed; it serves
                    // as a fallback when the player reports no duration.
                    val playedMs = archiveElapsed(vm, clockMs, archPlayAt, userPaused, archBase, System.currentTimeMillis())
                    // multiMedia is true when archCurTs holds a timestamp that differs from the
                    // archive start.
                    val multiMedia = archCurTs.longValue > 0L && archCurTs.longValue != archiveTs
                    // Duration choice: a known positive player duration wins, then 60000 ms for
                    // the multiMedia case, then playedMs. For example, an unset duration with
                    // multiMedia true gives 60000.
                    val segDuration = when {
                        rawDuration != C.TIME_UNSET && rawDuration > 0L -> rawDuration
                        multiMedia -> 60_000L
                        else -> playedMs
                    }
                    // Only a duration of at least 5 s counts as meaningful. Each tiny end
                    // (duration not meaningful and under 5 s played, e.g. unset duration with
                    // playedMs 1200) raises archiveShortEnds, and a meaningful end resets it to 0.
                    // After five tiny ends in a row the continuation below is skipped and the
                    // player stays ended.
                    val meaningful = rawDuration != C.TIME_UNSET && rawDuration >= 5_000L
                    val tinyEnd = !meaningful && playedMs < 5_000L
                    archiveShortEnds.intValue = if (tinyEnd) archiveShortEnds.intValue + 1 else 0
                    // When a queued timestamp exists and the player has moved past the first item,
                    // that queued timestamp is the base. Otherwise archCurTs is used, then
                    // archiveTs. A failing index read is treated as index 0.
                    val playedBase = when {
                        archQueuedTs.longValue > 0L && runCatching { exo.currentMediaItemIndex }.getOrDefault(0) > 0 ->
                            archQueuedTs.longValue
                        archCurTs.longValue > 0L -> archCurTs.longValue
                        else -> archiveTs
                    }
                    // Timestamps are in epoch seconds, and the step is at least 10 s. For example,
                    // base 1000000 with segDuration 7500 ms gives 7, raised to 10, so nextTs is
                    // 1000010.
                    val nextTs = playedBase + (segDuration / 1000L).coerceAtLeast(10L)
                    val nowSec = System.currentTimeMillis() / 1000L
                    PlaybackLog.event(
                        "ARCHIVE_WINDOW_CONTINUE",
                        "channel=${ch.name.take(40)} from=$archiveTs next=$nextTs windowMs=$rawDuration playedMs=$playedMs shortEnds=${archiveShortEnds.intValue}",
                    )
                    if (archiveShortEnds.intValue < 5) {
                        // A next window within 45 s of now, or in the future, is treated as live.
                        // For example, nextTs equal to nowSec - 30 commits live, and nowSec - 60
                        // seeks the archive.
                        if (nextTs >= nowSec - 45L) {
                            vm.commitArchiveLive()
                        } else {
                            vm.commitArchiveSeek(nextTs)
                        }
                    }
                }
            }
        }
        // Runs after every branch except the stale READY return.
        syncBuf()
    }

    // Logging, the trace flush and the replay flag reset happen before the pause check, so a
    // paused user still gets them but no recovery is started. After that the handlers are tried in
    // order, and each one returns when it takes the error.
    override fun onPlayerError(error: PlaybackException) {
        PlaybackLog.event("exo_error", error.errorCodeName.take(80))
        PlaybackNetworkTrace.flush("exo_error", SourceIdentity.publicId(url))
        PlaybackSessionTracker.noteError()
        replayInProgress.value = false
        if (userPaused.value) {
            return
        }
        // videoMime is set only for renderer errors whose format is known. Otherwise it is null,
        // and MimeTypes.isVideo then returns false.
        val exoErr = error as? ExoPlaybackException
        val videoMime = if (exoErr?.type == ExoPlaybackException.TYPE_RENDERER) {
            exoErr?.rendererFormat?.sampleMimeType
        } else {
            null
        }
        val isVideoRendererError = MimeTypes.isVideo(videoMime)
        // Decoder failures after the first frame: drop audio and keep the picture.
        if (!isVideoRendererError &&
            (
                error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                    || error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED
                )
            && FastZapTrace.hasFirstFrame()
        ) {
            // This applies only after a first frame was seen. With player null the error is still
            // taken here, without any action.
            player?.let {
                ExoTrackApi.disableAudioKeepVideo(it, error.errorCodeName, ch.name, vm.playGen)
            }
            return
        }
        if (isVideoRendererError) {
            // FirstFrameLadder decides whether to change the decoder mode. A non-null action sets
            // the global PlaybackCompat.decoderMode and prepares the player again. A null action
            // or a null player falls through to the next handlers.
            val action = FirstFrameLadder.onVideoRendererError(
                vm.playGen,
                videoMime.orEmpty(),
                exoErr?.rendererFormat?.height ?: 0,
                ch.name,
                error.errorCodeName,
            )
            if (player != null && action != null) {
                PlaybackCompat.decoderMode = action.decoderMode
                try {
                    player.prepare()
                    player.playWhenReady = true
                } catch (e: Exception) {
                }
                return
            }
        }
        // When the multi-audio controller takes the error, archive playback schedules archive
        // recovery. Live playback clears the channel track overrides for the preferred audio
        // language and loads a fresh media item with resetPosition true. Exceptions are swallowed
        // and the error still counts as handled.
        if (MultiAudioPathController.onPlayerError(error, vm.playGen, ch.name, url)) {
            if (vm.archiveTs != null) {
                scheduleArchiveRecovery(
                    vm, url, player, trackScope, closing, lastSeekMs, userPaused,
                    appHeld, archiveDragging, archivePlayhead, archCurTs, archQueuedTs,
                    playError, archiveRecoverToken, replayInProgress, "multi_audio_repath",
                )
            } else {
                player?.let {
                    try {
                        PlayerFactory.clearChannelTrackOverrides(it, vm.prefs.effectivePreferredAudioLanguage())
                        it.setMediaItem(
                            PlayerFactory.mediaItem(
                                url,
                                liveStartProfile.intValue,
                                true,
                                null,
                                ch.name,
                            ),
                            true,
                        )
                        it.prepare()
                        it.playWhenReady = true
                    } catch (e: Exception) {
                    }
                }
            }
            return
        }
        // With the CUSTOM multi-audio path active, HTTP status and connection errors are handled
        // here. Archive playback schedules recovery, while live playback seeks to the default
        // position and prepares again.
        if (MultiAudioPathController.activePath == MultiAudioHlsPolicy.Path.CUSTOM &&
            (
                error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                    || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                    || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                )
        ) {
            if (vm.archiveTs != null) {
                scheduleArchiveRecovery(
                    vm, url, player, trackScope, closing, lastSeekMs, userPaused,
                    appHeld, archiveDragging, archivePlayhead, archCurTs, archQueuedTs,
                    playError, archiveRecoverToken, replayInProgress, "multi_audio_custom_net",
                )
                return
            }
            PlaybackLog.event(
                "MULTI_AUDIO_CUSTOM_RESEEK",
                "channel=${ch.name.take(40)} generation=${vm.playGen} code=${error.errorCodeName}",
            )
            try {
                player?.seekToDefaultPosition()
                player?.prepare()
                player?.playWhenReady = true
            } catch (e: Exception) {
            }
            return
        }
        if (vm.archiveTs != null) {
            // The HTTP status comes only from an InvalidResponseCodeException cause and is -1
            // otherwise. When ArchiveRecovery.shouldRecover declines, control falls through to the
            // later branches, which for archive end in the behind-live-window replay or the
            // archive_unavailable message.
            val divCause = error.cause as? HttpDataSource.InvalidResponseCodeException
            val code = divCause?.responseCode ?: -1
            val netError = error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                || error.errorCode == PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE
                || error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
                || error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                || error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                || error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED
                || error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
            if (ArchiveRecovery.shouldRecover(code, netError)) {
                PlaybackLog.event(
                    "ARCHIVE_HTTP_ERROR",
                    "${archiveDiag(
                        player,
                        url,
                        if (code > 0) "http_$code" else error.errorCodeName.take(40),
                        ArchiveRecovery.attempts(SourceIdentity.publicId(url)),
                        code,
                        vm.archiveTs ?: 0L,
                    )} code=${error.errorCodeName}",
                )
                // The reason is "http_<code>" when a status is known, e.g. "http_404"; otherwise
                // it is the error code name cut to 40 characters.
                scheduleArchiveRecovery(
                    vm, url, player, trackScope, closing, lastSeekMs, userPaused,
                    appHeld, archiveDragging, archivePlayhead, archCurTs, archQueuedTs,
                    playError, archiveRecoverToken, replayInProgress,
                    if (code > 0) "http_$code" else error.errorCodeName.take(40),
                    code,
                )
                return
            }
        }
        // Live manifest, content-type and parse errors are treated as transient and the same
        // source is replayed. A 503 status gets its own reason label.
        if (
            vm.archiveTs == null &&
            (
                error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                    || error.errorCode == PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE
                    || error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                    || error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED
                )
        ) {
            val status = (error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode ?: -1
            PlaybackLog.event(
                "PLAYLIST_TRANSIENT_RETRY",
                "channel=${ch.name.take(40)} generation=${vm.playGen} code=${error.errorCodeName} http=$status pid=${SourceIdentity.publicId(url)} consecutive=${ChannelRecoveryStore.consecutive(SourceIdentity.publicId(url))}",
            )
            tryReplaySame(
                vm, url, ch, player, trackScope, closing, lastSeekMs, userPaused,
                appHeld, archiveDragging, archivePlayhead, archCurTs, archQueuedTs,
                playError, archiveRecoverToken, replayInProgress, lastRecoverMs,
                slowRetryCount, liveState, sawFrame, stallWindowStartMs, stallReloadCount,
                bufferPct, liveStartProfile,
                if (status == 503) "playlist_transient_manifest_503" else "playlist_transient_${error.errorCodeName}",
            )
            return
        }
        // Only one immediate live-edge seek is made per 5 s. The timestamp is stamped before the
        // attempt, so a second error within 5 s, for example at 0 and 3000 ms, goes to
        // tryReplaySame. Archive playback, a null player or an exception also go there.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            val nowEdge = SystemClock.elapsedRealtime()
            if (player != null && vm.archiveTs == null && nowEdge - lastBehindLiveMs.longValue > 5_000L) {
                lastBehindLiveMs.longValue = nowEdge
                PlaybackLog.event(
                    "LIVE_EDGE_RECOVER",
                    "channel=${ch.name.take(40)} generation=${vm.playGen} action=seekToDefault_immediate",
                )
                try {
                    player.seekToDefaultPosition()
                    player.prepare()
                    player.playWhenReady = true
                    return
                } catch (e: Exception) {
                }
            }
            PlaybackLog.event(
                "LIVE_EDGE_RECOVER",
                "channel=${ch.name.take(40)} generation=${vm.playGen} action=seekToDefault",
            )
            tryReplaySame(
                vm, url, ch, player, trackScope, closing, lastSeekMs, userPaused,
                appHeld, archiveDragging, archivePlayhead, archCurTs, archQueuedTs,
                playError, archiveRecoverToken, replayInProgress, lastRecoverMs,
                slowRetryCount, liveState, sawFrame, stallWindowStartMs, stallReloadCount,
                bufferPct, liveStartProfile, "behind_live_window",
            )
        } else if (vm.archiveTs != null) {
            // Archive errors that reach this point only show the localized message; no retry is
            // scheduled.
            playError.value = vm.tr("archive_unavailable")
        } else {
            // All other live errors go to handleExoFatal with the reason "exo_fatal".
            handleExoFatal(
                userPaused, vm, url, ch, player,
                trackScope, closing, lastSeekMs,
                appHeld, archiveDragging,
                archivePlayhead, archCurTs,
                archQueuedTs, playError,
                archiveRecoverToken, replayInProgress,
                lastRecoverMs, slowRetryCount,
                liveState, sawFrame, stallWindowStartMs,
                stallReloadCount, bufferPct,
                liveStartProfile, "exo_fatal",
            )
        }
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
        // Seek adjustments count as seeks too and stamp lastSeekMs. For archive playback the
        // playhead is updated using the seek position, clamped to at least 0.
        if (reason == Player.DISCONTINUITY_REASON_SEEK || reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT) {
            lastSeekMs.longValue = SystemClock.elapsedRealtime()
            if (vm.archiveTs != null) {
                val posMs = newPosition.positionMs.coerceAtLeast(0L)
                // Base fallback order: the playhead's own base if it is positive, then
                // vm.archiveTs, then 0.
                val baseUtc = archivePlayhead.value.baseUtcSec.takeIf { it > 0L } ?: vm.archiveTs ?: 0L
                archivePlayhead.value = ArchiveRecovery.noteSeek(
                    archivePlayhead.value.copy(baseUtcSec = baseUtc),
                    posMs,
                )
            }
        }
    }

    // Accepts a first frame only for the current generation and only once the diagnostics report a
    // video format, a video decoder or a first-frame flag. It then logs the startup facts, marks
    // the video as seen and notifies the trackers.
    override fun onRenderedFirstFrame() {
        if (vm.playGen != FastZapTrace.generation) {
            PlaybackLog.event(
                "STARTUP_STALE_CALLBACK",
                "event=UI_FIRST_FRAME channel=${ch.name.take(40)} playGen=${vm.playGen} zapGen=${FastZapTrace.generation} accepted=0 reason=generation_mismatch",
            )
            return
        }
        if (!exoDiag.hasVideoFormat() && !exoDiag.hasVideoDecoder() && !exoDiag.hasFirstFrameFlag()) {
            PlaybackLog.event(
                "STARTUP_STALE_CALLBACK",
                "event=UI_FIRST_FRAME channel=${ch.name.take(40)} generation=${vm.playGen} accepted=0 reason=no_video_state_yet",
            )
            return
        }
        val vs = exo.videoSize
        val elapsed = ChannelStartTracker.elapsedSinceTune()
        val res = "${vs.width}x${vs.height}"
        val liveOffsetRaw = runCatching { exo.currentLiveOffset }.getOrNull() ?: C.TIME_UNSET
        val liveOffsetMs = if (liveOffsetRaw == C.TIME_UNSET) -1L else liveOffsetRaw
        val videoFormat = runCatching { exo.videoFormat }.getOrNull()
        val videoMime = videoFormat?.sampleMimeType.orEmpty()
        val videoCodec = videoFormat?.codecs.orEmpty()
        val fps = exoFpsNow(exo)
        PlaybackLog.event(
            "FIRST_FRAME",
            "engine=EXO channel=${ch.name.take(40)} generation=${vm.playGen} elapsed_ms=$elapsed source=exo_rendered resolution=$res currentLiveOffsetMs=$liveOffsetMs tv=$tv heavy=${HeavyBufferCanary.active} instanceId=${exoInstanceId.intValue} mime=$videoMime codec=$videoCodec fps=$fps decoder=${if (useHw) "MediaCodec_HW" else "MediaCodec_SW"}",
        )
        keepVideoContent.value = true
        sawFrame.value = true
        exoDiag.noteVisibleVideoEstablished()
        // The bootstrap label records whether live-start recovery was needed before this frame.
        exoDiag.noteBootstrapResult(
            if (liveStartRecoveryUsed.value) "bootstrap_then_frame" else "normal_fast",
            0,
            elapsed,
            true,
        )
        FastZapTrace.onFirstFrame(
            if (useHw) "MediaCodec_HW" else "MediaCodec_SW",
            res,
            liveOffsetMs,
        )
        // The live-start result is logged only for non-archive HLS. The recovery offset is passed
        // only when positive, and null otherwise.
        if (!isArchive && EnginePolicy.isHls(url)) {
            val recoveryOffset = liveStartRecoveryOffsetMs.longValue.takeIf { it > 0L }
            LiveStartPolicy.logResult(
                ch.name,
                vm.playGen,
                liveStartProfile.intValue,
                liveStartRecoveryUsed.value,
                elapsed,
                liveOffsetMs,
                recoveryOffset,
            )
        }
        ChannelStartTracker.onFirstFrame(
            "exo_rendered",
            width = vs.width,
            height = vs.height,
        )
        MultiAudioPathController.onFirstFrame(vm.playGen)
        HlsTsStartupProbe.noteGoodChannel(ch.name, elapsed)
        vm.loadGuideDayAfterFirstFrame(ch)
        exoDiag.logAudioTracksFromPlayer(exo)
        // The generation is captured before the launch, so the coroutine checks the tune that
        // produced this frame even if vm.playGen changes in the meantime.
        val firstFrameGen = vm.playGen
        trackScope.launch { firstFrameDetails(vm, firstFrameGen, exoDiag, exo, closing) }
        // The quality label needs a known video size. exoFpsNow is read again here rather than
        // reusing fps.
        if (vm.showZapQuality && vs.width > 0 && vs.height > 0) {
            val fpsLabel = exoFpsNow(exo)
            zapQualityText.value = buildZapQualityLabel(vs.width, vs.height, fpsLabel, useHw)
            // The frame rate is not known yet: probe it again later.
            if (fpsLabel <= 1f) {
                trackScope.launch { zapQualityProbe(exo, useHw, zapQualityText) }
            }
        }
        // The next-channel warm-up is launched only when no archive timestamp is set.
        if (vm.archiveTs == null) {
            trackScope.launch { archiveFirstFrameExtras(vm, context, tv, ch) }
        }
    }

    // The Tracks argument is not used; the lists are read again from exo through ExoTrackApi. The
    // log counts only entries with an id of at least 0.
    override fun onTracksChanged(tracks: Tracks) {
        audioTracks.value = namedTracks(vm.lang, ExoTrackApi.audioTracks(exo))
        videoTracks.value = namedTracks(vm.lang, ExoTrackApi.videoTracks(exo))
        subtitleTracks.value = namedTracks(vm.lang, ExoTrackApi.subtitleTracks(exo))
        PlaybackLog.event(
            "EXO_TRACKS",
            "audio=${audioTracks.value.count { it.id >= 0 }} video=${videoTracks.value.count { it.id >= 0 }} text=${subtitleTracks.value.count { it.id >= 0 }} ch=${ch.name.take(32)}",
        )
    }
}

// First-frame follow-ups: the audio/health check, the zap quality label once the frame rate is
// known, and the warm-up of the next channel.
private suspend fun firstFrameDetails(
    vm: RenleNiaViewModel,
    gen: Int,
    exoDiag: ExoPlaybackDiagnostics,
    exo: ExoPlayer,
    closing: MutableState<Boolean>,
) = checkFirstFrameHealth(vm, gen, exoDiag, exo, closing)

/**
 * Delegates to awaitZapQualityLabel; it is launched only when the frame rate read at first frame
 * was 1 or lower.
 */
private suspend fun zapQualityProbe(exo: ExoPlayer, useHw: Boolean, text: MutableState<String>) =
    awaitZapQualityLabel(exo, useHw, text)

/**
 * Delegates to warmNextChannel; onRenderedFirstFrame launches it only while vm.archiveTs is null.
 */
private suspend fun archiveFirstFrameExtras(vm: RenleNiaViewModel, context: Context, tv: Boolean, ch: Channel) =
    warmNextChannel(vm, ch, context, tv)
