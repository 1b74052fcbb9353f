/*
 * Tracks one channel tune's startup as both an ExoPlayer analytics listener and a player listener,
 * turning callbacks into staged log events and deciding when startup recoveries should be
 * requested. onTune resets all per-tune state and records the tune generation. Every callback and
 * recovery entry point is then gated by isCurrentTune and, for analytics events, by event time and
 * media period uid, so late callbacks from an earlier tune are only counted as stale. Load,
 * format, decoder, audio and first-frame callbacks set flags and timestamps, advance a stage
 * string and stamp forward progress. The public try* methods read those flags, the live decoder
 * counters and HlsTsStartupProbe results, apply age thresholds and preRecoveryGuard, and fire the
 * matching recovery callback; after the first frame, the health methods classify audio/video state
 * once per tune.
 */
package space.renlenia.player.data

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** Surfaces ExoPlayer timing and audio/video track diagnostics. */
@UnstableApi
class ExoPlaybackDiagnostics(
    private val liveGeneration: () -> Int,
    private val preferredAudioLanguage: () -> String = { PlayerFactory.languagePref },
) : AnalyticsListener, Player.Listener {
    // All values are milliseconds, compared against ages built from SystemClock.elapsedRealtime by
    // tuneAgeMs, lastProgressAgeMs or ageSince.
    companion object {
        /**
         * Used both by progressClassification and by tryDecoderInitStallRecovery; in the latter,
         * either the decoder-init age or the tune age reaching this value lets the recovery
         * proceed.
         */
        private const val DECODER_INIT_STALL_MS = 2_200L
        /**
         * A decoder that is initialized but has queued zero input buffers this long after tune
         * counts as stuckEmptyQueue, which takes the keyframe-aware path in
         * tryDecoderNoFirstFrameRecovery.
         */
        private const val EMPTY_QUEUE_KEYFRAME_MS = 4_000L
        /**
         * Below this tune age, the plain renderer soft recovery is skipped unless the probe
         * already asks for a keyframe wait or the queue is stuck empty.
         */
        private const val SOFT_MIN_TUNE_AGE_MS = 3_500L
        /**
         * Progress younger than this blocks the renderer soft recovery, both in
         * tryDecoderNoFirstFrameRecovery and in preRecoveryGuard("SOFT").
         */
        private const val SOFT_NO_PROGRESS_MS = 4_500L
        /**
         * tryFullStartupReplay never fires before the tune is this old.
         */
        private const val FULL_MIN_TUNE_AGE_MS = 12_000L
        /**
         * Doubles as the "network still progressing" threshold in progressClassification,
         * tryVisualStartWatchdog, emitSourceStartResult and the FULL guard.
         */
        private const val FULL_NO_PROGRESS_MS = 8_000L
        /**
         * After a soft recovery, a full replay is cancelled with reason soft_grace until this much
         * time has passed since softRecoveryAtMs.
         */
        private const val SOFT_TO_FULL_GRACE_MS = 10_000L
        /**
         * tryVisualStartWatchdog does nothing until the tune is at least this old.
         */
        private const val VISUAL_START_DEADLINE_MS = 2_500L
    }

    // Result of classifyLoad; the load callbacks switch on it to choose the stage, log text and
    // counters.
    enum class LoadKind { MASTER_PLAYLIST, MEDIA_PLAYLIST, MEDIA_SEGMENT, KEY, OTHER }

    // Volatile because currentTune may be read from outside the listener callbacks; onTune
    // replaces the whole context in a single write.
    @Volatile private var tune: TuneContext = TuneContext.EMPTY
    // elapsedRealtime at the last onTune; 0 means no tune yet, and tuneAgeMs then returns -1.
    private var tuneMs: Long = 0L
    // Set once per tune by onRenderedFirstFrame; every try* recovery method returns false once it
    // is set, and the load callbacks stop tracing.
    private var firstFrameLogged: Boolean = false
    // True after the first accepted onVideoDecoderInitialized of the tune; later decoder-init
    // callbacks are ignored.
    private var decoderLogged: Boolean = false
    // Set by the first video format seen from either onDownstreamFormatChanged or
    // onVideoInputFormatChanged, and only before the first frame.
    private var formatLogged: Boolean = false
    // Always set together with firstFrameLogged in onRenderedFirstFrame, so the two flags carry
    // the same value for a given tune.
    private var startupComplete: Boolean = false
    // Start of the current buffering period; onPlaybackStateChanged clears it on READY.
    private var startupBufferingStart: Long = 0L
    // Stays true until the first READY that follows a BUFFERING, so buffering before playback
    // first becomes ready is not counted as a rebuffer.
    private var inStartupBuffer: Boolean = true
    private var rebufferCount: Int = 0
    // Sum of completed rebuffer durations, added when READY follows a rebuffer that was entered.
    private var rebufferTotalMs: Long = 0L
    // Non-zero only while a post-startup rebuffer is open; this keeps BUFFERING_ENTER from being
    // logged again for the same period.
    private var rebufferEnterMs: Long = 0L
    // These stage timestamps use first-write-wins in advanceStage, so a repeated stage keeps its
    // original time; 0 means not reached, and ageSince then returns -1.
    private var formatDetectedAt: Long = 0L
    private var decoderInitRequestedAt: Long = 0L
    private var decoderInitializedAt: Long = 0L
    // A duration from tune to first frame, not a clock timestamp; -1 when no tune was recorded.
    private var firstFrameAtMs: Long = 0L
    // Throttle for EXO_VIDEO_SIZE logs, which are written at most once every 2 s.
    private var lastVideoSizeLogMs: Long = 0L
    private var audioTracksLogged: Boolean = false
    // Number of audio track lines in the last EXO_AUDIO_TRACKS log; logAudioTracks logs again only
    // when the count grows.
    private var lastLoggedAudioTrackCount: Int = 0
    private var audioDecoderLogged: Boolean = false
    private var audioSelectedLogged: Boolean = false
    private var audioFirstOutputLogged: Boolean = false
    private var audioEnabled: Boolean = false
    // Recorded from the first accepted onAudioDecoderInitialized; a blank value is logged as
    // "none".
    private var audioDecoderName: String = ""
    private var audioMime: String = ""
    private var audioSupported: Boolean = false
    private var audioSelected: Boolean = false
    private var audioTrackFound: Boolean = false
    // Milliseconds from tune to the first audio position advance, or -1 if there was no tune
    // timestamp.
    private var audioStartMs: Long = 0L
    // Makes the start health record one-shot per tune, whether it comes from maybeLogHealth,
    // forceLogHealth or logStartupFailureWithoutFrame.
    private var healthLogged: Boolean = false
    // Shared by onPlayerError and onLoadError, so onStartupLoadFailure fires at most once per tune
    // whichever path sees the failure first.
    private var startupRetryRequested: Boolean = false
    private var liveStartRecoveryRequested: Boolean = false
    private var liveEdgeLogged: Boolean = false
    // The counters object handed to onVideoEnabled is kept and read live for queued and rendered
    // counts; it is null until the video renderer is enabled, and readers then fall back to 0 or
    // -1.
    private var videoCounters: DecoderCounters? = null
    // -1 before any tune, which makes isCurrentTune return false and drops every callback.
    private var diagGeneration: Int = -1
    // Last stage name passed to advanceStage; it is also what lastCompletedStage reports.
    private var lastStage: String = "IDLE"
    // Latches for the per-tune recoveries; each is cleared only by onTune.
    private var decoderNoFrameRecoveryRequested: Boolean = false
    private var decoderInitStallRecoveryRequested: Boolean = false
    private var earlyKeyframeLookbackRequested: Boolean = false
    private var waitForNextRapLogged: Boolean = false
    // Set only by logVideoPipelineProgress, on the first poll that sees a queued input count above
    // zero.
    private var firstVideoSampleAt: Long = 0L
    private var firstFrameStageAt: Long = 0L
    private var visualBootstrapRequested: Boolean = false
    // Volatile so that hasVisibleVideo reflects the latest write; noteVisibleVideoEstablished sets
    // it once per tune.
    @Volatile private var visibleVideoEstablished: Boolean = false
    // Counts every stale callback in the tune; only the first 8 are logged.
    private var staleCallbackCount: Int = 0
    var onVisualBootstrapNeeded: ((reason: String) -> Unit)? = null
    private var lastDroppedLogMs: Long = 0L

    // The first media period uid seen after tune; dropIfStale rejects analytics events that carry
    // a different period.
    private var currentPeriodUid: Any? = null
    // First-time flags for the tune, so their stages are advanced only once.
    private var sawFirstMediaRequest: Boolean = false
    private var sawFirstMediaBytes: Boolean = false
    private var audioStartedLogged: Boolean = false
    private var tracksDetected: Boolean = false

    // Progress tracking
    private var lastProgressMs: Long = 0L
    // Why lastProgressMs was last stamped, such as "bytes_delta", "segment_completed" or
    // "stage:X"; preRecoveryGuard includes it in cancel reasons.
    private var lastProgressReason: String = "none"
    // 0 means no recovery yet; the soft paths set it to 1, and tryFullStartupReplay increments it,
    // so a soft recovery followed by a full one gives 2.
    private var recoveryAttempt: Int = 0
    // One of NONE, SOFT or FULL; a value of FULL blocks any further full replay in the same tune.
    private var recoveryType: String = "NONE"
    // One of NONE, DECODER_INIT, KEYFRAME or RENDERER, naming which soft path fired; only this
    // class can write it.
    @Volatile var lastSoftRecoveryKind: String = "NONE"
        private set
    // Throttles watchdog-sourced STARTUP_PROGRESS logs to one per 900 ms.
    private var lastWatchdogLogMs: Long = 0L
    // Incremented on each media segment load start and decremented on completion or error, never
    // below zero.
    private var mediaSegmentLoadsInFlight: Int = 0
    private var sawMasterPlaylist: Boolean = false
    private var sawMediaPlaylist: Boolean = false
    // Load task id of the manifest load classified as master, or -1; it lets the completion and
    // error callbacks of that same load classify it as master again.
    private var masterLoadTaskId: Long = -1L
    // Last StartupNetworkProbe byte total that showed growth; lastBytesDelta holds the latest
    // difference, even when that difference is zero or negative.
    private var lastObservedBytes: Long = 0L
    private var lastByteProgressMs: Long = 0L
    private var lastBytesDelta: Long = 0L
    // Set by onVideoEnabled, and also by onVideoDecoderInitialized in case a decoder appears
    // without an enable callback.
    private var videoDecoderInitRequested: Boolean = false
    // Last video input format, used by logDecoderInitStallDiag when no player is available or the
    // player has no format.
    private var videoFormatMime: String = ""
    private var videoFormatCodecs: String = ""
    private var videoFormatWidth: Int = 0
    private var videoFormatHeight: Int = 0
    /** Video decoder name from last DECODER_INIT callback (generation-gated). */
    private var lastVideoDecoderName: String = ""

    // Optional hooks supplied by the owner; when they are null, logs fall back to surfaceId -1,
    // and surfaceValid falls back to false or to surfaceId > 0.
    var surfaceValidProvider: (() -> Boolean)? = null
    var surfaceIdProvider: (() -> Int)? = null
    // Fired when the video decoder has not initialized DECODER_INIT_STALL_MS after it was requested.
    var onDecoderInitStallRecoveryNeeded: ((reason: String) -> Unit)? = null
    // Fired when the decoder is likely waiting for a keyframe before producing a first frame.
    var onKeyframeAwareRecoveryNeeded: ((reason: String) -> Unit)? = null
    // Fired once when the decoder is initialized but no frame has been rendered.
    var onRendererNoFrameRecoveryNeeded: ((reason: String) -> Unit)? = null
    // Fired once per tune when LiveStartPolicy allows a live-start recovery.
    var onLiveStartRecoveryNeeded: ((reason: String) -> Unit)? = null
    // Fired once per tune on a load or player error that looks transient.
    var onStartupLoadFailure: ((reason: String) -> Unit)? = null

    // Returns the context from the latest onTune, or TuneContext.EMPTY before the first tune.
    fun currentTune(): TuneContext = tune

    // Generation guard for tune-scoped callbacks and recovery entry points.
    private fun isCurrentTune(): Boolean {
        val current = diagGeneration
        return current >= 0 && liveGeneration() == current
    }

    private fun nowElapsed(): Long = SystemClock.elapsedRealtime()

    // Prefers the tune's own source key and falls back to the probe's current key when that key is
    // blank.
    private fun sourceKey(): String =
        tune.sourceKey.ifBlank { HlsTsStartupProbe.currentSourceKey }

    private fun generation(): Int = tune.generation

    private fun channelName(): String = tune.channelName

    fun hasFirstFrameFlag(): Boolean = firstFrameLogged

    // Reached from onRenderedFirstFrame and also callable directly; it runs once per tune and logs
    // that a visible frame exists.
    fun noteVisibleVideoEstablished() {
        if (!isCurrentTune()) return
        if (visibleVideoEstablished) return
        visibleVideoEstablished = true
        PlaybackLog.event(
            "VISIBLE_VIDEO_ESTABLISHED",
            "${tune.logId()} firstFrameMs=$firstFrameAtMs renderedOutput=${videoCounters?.renderedOutputBufferCount ?: -1}",
        )
        PlaybackLog.event(
            "VISIBLE_FRAME_PRESERVED",
            "${tune.logId()} policy=keepContentOnPlayerReset sameSourceOnly=true",
        )
        // Only fast first frames mark the source as normal: a first frame at 1800 ms qualifies,
        // while 2600 ms does not, nor does 0 (never set by onRenderedFirstFrame) or -1 (no tune
        // timestamp).
        if (firstFrameAtMs in 1..2500L) {
            SourceCompatStore.noteNormal(sourceKey())
        }
    }

    // Logs once per tune that the lookback found no verified target, together with the current
    // decoder state.
    fun noteWaitForNextRap() {
        if (!isCurrentTune() || waitForNextRapLogged) return
        waitForNextRapLogged = true
        PlaybackLog.event(
            "WAIT_FOR_NEXT_RAP",
            "${tune.logId()} reason=lookback_no_verified_target " +
                "decoderInitialized=$decoderLogged inputSampleCount=${videoCounters?.queuedInputBufferCount ?: 0}",
        )
    }

    // Always logs the found RAP, but asks for a keyframe-aware recovery only if no soft or full
    // recovery has run yet in this tune.
    fun onNextRapFound(segmentStartMs: Long, firstValidIdrPts: Long) {
        if (!isCurrentTune()) return
        PlaybackLog.event(
            "NEXT_RAP_FOUND",
            "${tune.logId()} segmentStartMs=$segmentStartMs firstValidIdrPts=$firstValidIdrPts",
        )
        if (!decoderNoFrameRecoveryRequested && recoveryAttempt == 0) {
            // These lines set the same latch, attempt and type that tryDecoderNoFirstFrameRecovery
            // checks, so the no-first-frame path will not fire again afterwards.
            decoderNoFrameRecoveryRequested = true
            recoveryAttempt = 1
            recoveryType = "SOFT"
            lastSoftRecoveryKind = "KEYFRAME"
            softRecoveryAtMs = SystemClock.elapsedRealtime()
            onKeyframeAwareRecoveryNeeded?.invoke("next_rap_found")
        }
    }

    /** Requests an early keyframe lookback once the first segment is verified to have no RAP. */
    fun onVerifiedNoRapProbe(channel: String, generation: Int): Boolean {
        // Both the caller's generation and the live generation must match the tune, so a probe
        // result from an earlier tune returns false.
        if (generation != diagGeneration || !isCurrentTune()) return false
        // Only one early lookback is allowed per tune, and none once a frame has been shown.
        if (firstFrameLogged || startupComplete || earlyKeyframeLookbackRequested) return false
        if (!HlsTsStartupProbe.readyForEarlyKeyframeLookback()) return false
        // The latch is set before the callback so that a re-entrant probe result returns false.
        earlyKeyframeLookbackRequested = true
        PlaybackLog.event(
            "EARLY_KEYFRAME_LOOKBACK",
            "${tune.logId()} reason=first_segment_verified_no_rap " +
                "probes=${HlsTsStartupProbe.accessUnitProbeCount()} " +
                "probeResult=${HlsTsStartupProbe.lastAccessUnitProbeResult} " +
                "independentSegments=${HlsTsStartupProbe.lastIndependentSegments}",
        )
        onKeyframeAwareRecoveryNeeded?.invoke("early_verified_no_rap")
        return true
    }

    // Records forward progress (stage changes, segment loads, byte deltas); resets the stall timers.
    private fun noteProgress(reason: String) {
        // Progress from a stale tune must not refresh the current tune's timers.
        if (!isCurrentTune()) return
        lastProgressMs = nowElapsed()
        lastProgressReason = reason
    }

    // Before any progress it falls back to tune age, so 5 s after tune with no progress gives
    // 5000; with no tune it returns -1, which any "< threshold" check reads as recent progress.
    fun lastProgressAgeMs(): Long {
        return if (lastProgressMs <= 0L) tuneAgeMs()
        else (SystemClock.elapsedRealtime() - lastProgressMs).coerceAtLeast(0L)
    }

    // Time of the last soft recovery; tryFullStartupReplay measures SOFT_TO_FULL_GRACE_MS from it.
    private var softRecoveryAtMs: Long = 0L
    private var fullRecoveryAtMs: Long = 0L

    fun recoveryAttempt(): Int = recoveryAttempt

    fun recoveryType(): String = recoveryType

    // Returns -1 for an unset timestamp, so ">= threshold" checks fail until the event has
    // actually happened.
    private fun ageSince(sinceMs: Long): Long =
        if (sinceMs <= 0L) -1L else (SystemClock.elapsedRealtime() - sinceMs).coerceAtLeast(0L)

    // Until this tune has seen its own byte growth, it reports StartupNetworkProbe's own
    // byte-progress age.
    fun lastByteProgressAgeMs(): Long {
        if (lastByteProgressMs <= 0L) return StartupNetworkProbe.lastByteProgressAgeMs()
        return (SystemClock.elapsedRealtime() - lastByteProgressMs).coerceAtLeast(0L)
    }

    // Compares StartupNetworkProbe's running total with the last total that grew: 120000 then
    // 150000 gives a delta of 30000 and stamps progress, while an equal total gives 0 and leaves
    // the timers alone.
    fun sampleNetworkProgress() {
        if (!isCurrentTune()) return
        val total = StartupNetworkProbe.totalBytesTransferred()
        lastBytesDelta = total - lastObservedBytes
        if (lastBytesDelta > 0L) {
            lastObservedBytes = total
            lastByteProgressMs = SystemClock.elapsedRealtime()
            noteProgress("bytes_delta")
        }
    }

    // The checks are ordered and the first match wins; for example, an initialized decoder with
    // nothing queued or rendered reports WAITING_FOR_SYNC if the probe suggests no RAP, even
    // before the 1.5 s EMPTY case could apply.
    fun progressClassification(): String {
        val queuedFrames = videoCounters?.queuedInputBufferCount ?: 0
        val rendered = videoCounters?.renderedOutputBufferCount ?: 0
        return when {
            firstFrameLogged -> "FIRST_FRAME"
            // A decoder init requested 2.3 s ago with no init callback, with the format already
            // known, counts as an init stall.
            formatLogged && videoDecoderInitRequested && !decoderLogged &&
                ageSince(decoderInitRequestedAt) >= DECODER_INIT_STALL_MS -> "DECODER_INIT_STALL"
            decoderLogged && queuedFrames == 0 && rendered == 0 &&
                HlsTsStartupProbe.suggestsNoRapInStartupSegments() -> "VIDEO_SAMPLE_QUEUE_WAITING_FOR_SYNC"
            decoderLogged && queuedFrames == 0 && rendered == 0 &&
                ageSince(decoderInitializedAt) >= 1_500L -> "VIDEO_SAMPLE_QUEUE_EMPTY"
            // Recent progress alone is not enough here; some media evidence, such as a format, a
            // decoder, media bytes, a media playlist or observed bytes, must also exist.
            lastProgressAgeMs() < FULL_NO_PROGRESS_MS &&
                (formatLogged || decoderLogged || sawFirstMediaBytes || sawMediaPlaylist || lastObservedBytes > 0L) -> "SLOW_BUT_PROGRESSING"
            else -> "NO_PROGRESS_STALL"
        }
    }

    /** Returns true if a soft decoder-init recovery was requested. */
    fun tryDecoderInitStallRecovery(): Boolean {
        // Sampling bytes first keeps the progress age fresh for this method's log and for the
        // guard.
        sampleNetworkProgress()
        if (dropIfStale("DECODER_INIT_STALL_RECOVERY")) return false
        // The checks that follow reject the stall unless the format is known, the renderer is
        // enabled and the init callback is still missing.
        if (firstFrameLogged || startupComplete) return false
        if (decoderLogged) return false
        if (!formatLogged || !videoDecoderInitRequested) return false
        // The decoder-init recovery only runs as the first recovery of the tune.
        if (decoderInitStallRecoveryRequested || recoveryAttempt > 0) return false
        val age = ageSince(decoderInitRequestedAt)
        // Either clock is enough: a decoder requested 1.0 s ago in a tune that is 2.5 s old still
        // proceeds, and an unset request time (age -1) leaves the tune age to decide.
        if (age < DECODER_INIT_STALL_MS && tuneAgeMs() < DECODER_INIT_STALL_MS) return false
        // With DECODER_INIT, the guard only cancels for a generation mismatch or a frame that is
        // already shown.
        val guard = preRecoveryGuard("DECODER_INIT")
        if (guard != null) {
            PlaybackLog.event(
                "STARTUP_RECOVERY_CANCEL",
                "action=DECODER_INIT reason=$guard ${tune.logId()}",
            )
            return false
        }

        // The latch and attempt are set before any callback, so a re-entrant poll sees
        // recoveryAttempt > 0 and returns false.
        decoderInitStallRecoveryRequested = true
        recoveryAttempt = 1
        recoveryType = "SOFT"
        lastSoftRecoveryKind = "DECODER_INIT"
        softRecoveryAtMs = nowElapsed()
        // The ages are captured before noteProgress restarts the timer, so the log shows the age
        // before recovery rather than 0.
        val progressAge = lastProgressAgeMs()
        val tuneAge = tuneAgeMs()
        noteProgress("soft_recovery")
        // Passing null makes the diagnostic use the stored format fields instead of a player.
        logDecoderInitStallDiag(null)
        val surfaceId = surfaceIdProvider?.invoke() ?: -1
        PlaybackLog.event(
            "DECODER_INIT_STALL_RECOVERY",
            "${tune.logId()} lastStage=${lastCompletedStage()} action=video_renderer_reinit " +
                "lastProgressAgeMs=$progressAge tuneAgeMs=$tuneAge decoderInitAgeMs=$age " +
                "recoveryAttempt=$recoveryAttempt recoveryType=$recoveryType",
        )
        PlaybackLog.event(
            "VIDEO_DECODER_INIT_RECOVERY",
            "${tune.logId()} surfaceId=$surfaceId attempt=1 action=clear_overrides_seek_prepare result=requested",
        )
        onDecoderInitStallRecoveryNeeded?.invoke("decoder_init_callback_missing")
        return true
    }

    // Returns null to allow the action, or a reason string to cancel it; for example, FULL with
    // progress 3000 ms old returns "progress_recent ageMs=3000 reason=…", and an unknown action
    // with nothing shown returns null.
    fun preRecoveryGuard(action: String): String? {
        sampleNetworkProgress()
        if (!isCurrentTune()) return "generation_mismatch"
        if (firstFrameLogged || startupComplete) return "first_frame_already"
        // Each action is refused once FastZapTrace reports a first frame, even if this listener
        // has not seen one yet.
        if (FastZapTrace.hasFirstFrame()) return "fast_zap_first_frame"
        return when (action) {
            "DECODER_INIT", "KEYFRAME" -> null
            "FULL" -> if (lastProgressAgeMs() < FULL_NO_PROGRESS_MS) {
                "progress_recent ageMs=${lastProgressAgeMs()} reason=$lastProgressReason"
            } else null
            "SOFT" -> if (lastProgressAgeMs() < SOFT_NO_PROGRESS_MS) {
                "progress_recent ageMs=${lastProgressAgeMs()} reason=$lastProgressReason"
            } else null
            else -> null
        }
    }

    /** Returns true if a soft renderer or keyframe-aware recovery was requested. */
    fun tryDecoderNoFirstFrameRecovery(): Boolean {
        // The same order applies as in the decoder-init path: sample bytes, drop stale calls, then
        // require a format and an initialized decoder with nothing rendered.
        sampleNetworkProgress()
        if (dropIfStale("DECODER_NO_FIRST_FRAME_RECOVERY")) return false
        if (firstFrameLogged || startupComplete) return false
        if (!formatLogged || !decoderLogged) return false
        if (decoderNoFrameRecoveryRequested || recoveryAttempt > 0) return false

        val rendered = videoCounters?.renderedOutputBufferCount ?: 0
        if (rendered > 0) return false
        val queuedFrames = videoCounters?.queuedInputBufferCount ?: 0
        // For example, a decoder initialized in a tune that is 4.2 s old, with 0 queued input
        // buffers, counts as stuck; at 3.9 s it does not.
        val stuckEmptyQueue = queuedFrames == 0 && decoderLogged && tuneAgeMs() >= EMPTY_QUEUE_KEYFRAME_MS
        // Set when HlsTsStartupProbe reports that it is ready for a keyframe recovery.
        val needsKeyframeWait = HlsTsStartupProbe.readyForKeyframeRecovery()
        // The plain renderer path needs both an old enough tune and stale progress; either
        // keyframe reason skips both of those checks.
        if (!needsKeyframeWait && !stuckEmptyQueue && tuneAgeMs() < SOFT_MIN_TUNE_AGE_MS) return false
        if (!needsKeyframeWait && !stuckEmptyQueue && lastProgressAgeMs() < SOFT_NO_PROGRESS_MS) {
            logStartupProgress("soft_skip_progressing")
            return false
        }

        val guardAction = if (needsKeyframeWait || stuckEmptyQueue) "KEYFRAME" else "SOFT"
        val guard = preRecoveryGuard(guardAction)
        if (guard != null && !needsKeyframeWait && !stuckEmptyQueue) {
            PlaybackLog.event(
                "STARTUP_RECOVERY_CANCEL",
                "action=SOFT reason=$guard ${tune.logId()}",
            )
            return false
        }
        if ((needsKeyframeWait || stuckEmptyQueue) && (firstFrameLogged || FastZapTrace.hasFirstFrame())) {
            return false
        }

        // One shared latch covers both the keyframe and renderer branches, so only one of them can
        // fire per tune.
        decoderNoFrameRecoveryRequested = true
        recoveryAttempt = 1
        recoveryType = "SOFT"
        softRecoveryAtMs = SystemClock.elapsedRealtime()
        val progressAge = lastProgressAgeMs()
        val tuneAge = tuneAgeMs()
        // The ages were captured just before this line, which restarts the progress timer.
        noteProgress("soft_recovery")
        if (needsKeyframeWait || stuckEmptyQueue) {
            lastSoftRecoveryKind = "KEYFRAME"
            val reason = if (needsKeyframeWait) {
                "verified_no_rap_sample_queue_wait"
            } else {
                "empty_sample_queue_waiting_for_keys"
            }
            // When both conditions hold, the reason names the verified no-RAP wait while the
            // classification says VIDEO_SAMPLE_QUEUE_EMPTY.
            val classification = if (stuckEmptyQueue) "VIDEO_SAMPLE_QUEUE_EMPTY"
            else "VIDEO_SAMPLE_QUEUE_WAITING_FOR_SYNC"
            PlaybackLog.event(
                "DECODER_NO_FIRST_FRAME_RECOVERY",
                "${tune.logId()} lastStage=${lastCompletedStage()} " +
                    "action=keyframe_aware_seek_prepare classification=$classification " +
                    "lastProgressAgeMs=$progressAge tuneAgeMs=$tuneAge " +
                    "recoveryAttempt=$recoveryAttempt recoveryType=$recoveryType " +
                    "inputSampleCount=$queuedFrames accessUnitResult=${HlsTsStartupProbe.lastAccessUnitProbeResult} " +
                    "scanReachedEof=${HlsTsStartupProbe.lastScanReachedEof} " +
                    "probes=${HlsTsStartupProbe.accessUnitProbeCount()} noRapVerified=$needsKeyframeWait " +
                    "emptyQueueStuck=$stuckEmptyQueue renderedOutput=$rendered networkStillProgressing=${lastProgressAgeMs() < FULL_NO_PROGRESS_MS}",
            )
            onKeyframeAwareRecoveryNeeded?.invoke(reason)
        } else {
            // The renderer branch is reached only when neither keyframe condition holds and
            // progress is at least SOFT_NO_PROGRESS_MS old.
            lastSoftRecoveryKind = "RENDERER"
            // The probe's last RAP flag only changes the log classification and the reason string
            // passed to the callback.
            val hasRap = HlsTsStartupProbe.lastAccessUnitHasRap
            val classification = if (hasRap) {
                "DECODER_NO_FIRST_FRAME_WITH_RAP"
            } else {
                "DECODER_NO_FIRST_FRAME"
            }
            PlaybackLog.event(
                "DECODER_NO_FIRST_FRAME_RECOVERY",
                "${tune.logId()} lastStage=${lastCompletedStage()} action=seek_prepare_same_exo " +
                    "lastProgressAgeMs=$progressAge tuneAgeMs=$tuneAge " +
                    "recoveryAttempt=$recoveryAttempt recoveryType=$recoveryType " +
                    "accessUnitResult=${HlsTsStartupProbe.lastAccessUnitProbeResult} " +
                    "hasRap=$hasRap " +
                    "inputSampleCount=$queuedFrames noRapVerified=false renderedOutput=$rendered " +
                    "classification=$classification",
            )
            onRendererNoFrameRecoveryNeeded?.invoke(
                if (hasRap) {
                    "decoder_no_first_frame_with_rap"
                } else {
                    "decoder_no_first_frame"
                },
            )
        }
        return true
    }

    // Watchdog calls are throttled to one per 900 ms; any other source name always logs and also
    // restarts the throttle window.
    fun logStartupProgress(source: String = "watchdog") {
        if (!isCurrentTune()) return
        sampleNetworkProgress()
        val now = SystemClock.elapsedRealtime()
        if (now - lastWatchdogLogMs < 900L && source == "watchdog") return
        lastWatchdogLogMs = now
        val classification = progressClassification()
        val queuedFrames = videoCounters?.queuedInputBufferCount ?: -1
        PlaybackLog.event(
            "STARTUP_PROGRESS",
            "${tune.logId()} source=$source stage=$lastStage lastProgressAgeMs=${lastProgressAgeMs()} " +
                "lastProgressReason=$lastProgressReason mediaInFlight=$mediaSegmentLoadsInFlight " +
                "bytesTransferred=$lastObservedBytes bytesDelta=$lastBytesDelta lastByteProgressAgeMs=${lastByteProgressAgeMs()} " +
                "tuneAgeMs=${tuneAgeMs()} recoveryAttempt=$recoveryAttempt recoveryType=$recoveryType " +
                "videoFormat=$formatLogged videoDecoder=$decoderLogged decoderInitAgeMs=${ageSince(decoderInitRequestedAt)} " +
                "decoderReadyAgeMs=${ageSince(decoderInitializedAt)} inputSampleCount=$queuedFrames classification=$classification",
        )
        logVideoSampleQueueState(source)
    }

    // Counts the access-unit probes started for this tune; onLoadCompleted starts at most three.
    private var accessUnitProbeScheduled: Int = 0

    // Silent until the tune has a video format or a decoder; firstSyncSeen can only be "unknown"
    // or "false", because the counters give no sync information.
    private fun logVideoSampleQueueState(source: String) {
        if (!decoderLogged && !formatLogged) return
        val queued = videoCounters?.queuedInputBufferCount ?: -1
        val read = videoCounters?.renderedOutputBufferCount ?: -1
        val firstSyncSeen = if (queued > 0) "unknown" else "false"
        val waitingForKeys = queued == 0 && decoderLogged
        // The hypothesis follows the same split as progressClassification: probe evidence of no
        // RAP comes first, then zero input on a ready decoder.
        val hypothesis = when {
            decoderLogged && queued == 0 && HlsTsStartupProbe.suggestsNoRapInStartupSegments() ->
                "waiting_for_sync_sample_upstream_of_mediacodec"
            decoderLogged && queued == 0 ->
                "decoder_ready_zero_input_samples"
            else -> "ok_or_unknown"
        }
        PlaybackLog.event(
            "VIDEO_SAMPLE_QUEUE_STATE",
            "${tune.logId()} source=$source samplesWritten=$queued samplesRead=$read " +
                "firstSyncSampleSeen=$firstSyncSeen waitingForKeys=$waitingForKeys " +
                "pendingResetPositionUs=-1 rapProbe=${HlsTsStartupProbe.lastAccessUnitProbeResult} " +
                "hypothesis=$hypothesis",
        )
    }

    // Unforced calls log only before the first frame; force is used on the failure path and on
    // forced live-edge logs.
    private fun logVideoDecoderCounters(force: Boolean = false) {
        if (!force && (firstFrameLogged || startupComplete)) return
        val counters = videoCounters ?: return
        PlaybackLog.event(
            "VIDEO_DECODER_COUNTERS",
            "channel=${channelName().take(40)} sourceKey=${HlsTsStartupProbe.currentSourceKey} " +
                "generation=${generation()} skippedInput=${counters.skippedInputBufferCount} " +
                "renderedOutput=${counters.renderedOutputBufferCount} " +
                "skippedOutput=${counters.skippedOutputBufferCount} dropped=${counters.droppedBufferCount} " +
                "maxConsecutiveDropped=${counters.maxConsecutiveDroppedBufferCount} " +
                "queuedInput=${counters.queuedInputBufferCount}",
        )
    }

    // Besides logging, it records the first poll time at which queued input was above zero.
    fun logVideoPipelineProgress(player: ExoPlayer, source: String = "watchdog") {
        if (!isCurrentTune()) return
        val queued = videoCounters?.queuedInputBufferCount ?: -1
        if (queued > 0 && firstVideoSampleAt <= 0L) {
            firstVideoSampleAt = SystemClock.elapsedRealtime()
        }
        PlaybackLog.event(
            "VIDEO_PIPELINE_PROGRESS",
            "${tune.logId()} source=$source videoTrackFound=$formatLogged formatDetected=$formatLogged " +
                "decoderInitRequested=$videoDecoderInitRequested decoderInitialized=$decoderLogged " +
                "decoderName=${lastVideoDecoderName.ifBlank { "none" }} " +
                "surfaceValid=${surfaceValidProvider?.invoke() ?: false} " +
                "surfaceId=${surfaceIdProvider?.invoke() ?: -1} " +
                "inputBufferCount=$queued inputSampleCount=$queued " +
                "inputKeyframeCount=-1 lastInputPts=-1 " +
                "outputBufferCount=${videoCounters?.renderedOutputBufferCount ?: -1} " +
                "renderedOutput=${videoCounters?.renderedOutputBufferCount ?: -1} " +
                "droppedOutput=${videoCounters?.droppedBufferCount ?: -1} " +
                "firstFrame=$firstFrameLogged currentPositionMs=${player.currentPosition} " +
                "bufferedPositionMs=${player.bufferedPosition}",
        )
    }

    // Not gated by the tune generation, so it logs for whatever tune is current.
    fun noteBootstrapResult(strategy: String, segmentsBack: Int, firstFrameMs: Long, success: Boolean) {
        PlaybackLog.event(
            "VIDEO_BOOTSTRAP_RESULT",
            "${tune.logId()} attempt=1 strategy=$strategy segmentsBack=$segmentsBack " +
                "firstFrameMs=$firstFrameMs renderedOutput=${videoCounters?.renderedOutputBufferCount ?: -1} " +
                "result=${if (success) "SUCCESS" else "PENDING"}",
        )
    }

    /** Returns true when a decoder-init bootstrap was requested (once per tune). */
    fun tryVisualStartWatchdog(): Boolean {
        // Sample, drop stale calls, then require an old enough tune with a known video format and
        // nothing visible yet.
        sampleNetworkProgress()
        if (dropIfStale("VISUAL_START_WATCHDOG")) return false
        if (firstFrameLogged || startupComplete || visibleVideoEstablished) return false
        // A single bootstrap is requested per tune.
        if (visualBootstrapRequested) return false
        if (tuneAgeMs() < VISUAL_START_DEADLINE_MS) return false
        if (!formatLogged) return false
        val queued = videoCounters?.queuedInputBufferCount ?: 0
        val rendered = videoCounters?.renderedOutputBufferCount ?: 0
        // Network progress here means any progress stamp younger than FULL_NO_PROGRESS_MS.
        val networkProgress = lastProgressAgeMs() < FULL_NO_PROGRESS_MS
        PlaybackLog.event(
            "VISUAL_START_WATCHDOG",
            "${tune.logId()} tuneAgeMs=${tuneAgeMs()} formatDetected=$formatLogged " +
                "decoderInitialized=$decoderLogged decoderInitRequested=$videoDecoderInitRequested " +
                "inputSampleCount=$queued renderedOutput=$rendered firstFrame=false " +
                "networkProgress=$networkProgress",
        )
        // The decoder is not up, and either the renderer asked for it or the tune is at least 3 s
        // old; for example, at 2.8 s with no renderer enable the watchdog keeps waiting, and at
        // 3.0 s it bootstraps.
        if (!decoderLogged && (videoDecoderInitRequested || tuneAgeMs() >= 3_000L)) {
            visualBootstrapRequested = true
            // If the stall recovery has not run, it goes through its own checks and may still
            // decline; otherwise the callback is fired directly. In both cases this method latches
            // and returns true.
            if (!decoderInitStallRecoveryRequested) {
                tryDecoderInitStallRecovery()
            } else {
                onDecoderInitStallRecoveryNeeded?.invoke("visual_start_decoder_init")
            }
            return true
        }
        // With neither progress nor a decoder it returns quietly; otherwise it logs that Media3 is
        // left to start on its own.
        if (!networkProgress && !decoderLogged) return false
        PlaybackLog.event(
            "SLOW_BUT_PROGRESSING",
            "${tune.logId()} tuneAgeMs=${tuneAgeMs()} " +
                "decoderInitialized=$decoderLogged inputSampleCount=$queued " +
                "waitingForKeys=${queued == 0} action=wait_media3_natural_start customBootstrap=false",
        )
        return false
    }

    // Checks run in this order: stale, first frame, full already done, tune too young, soft grace,
    // recent progress, then the FULL guard.
    fun tryFullStartupReplay(): Boolean {
        sampleNetworkProgress()
        if (dropIfStale("STARTUP_FULL_REPLAY")) return false
        if (firstFrameLogged || startupComplete) return false
        // Only one full replay is allowed per tune, but it may follow a soft recovery.
        if (recoveryType == "FULL") return false
        if (tuneAgeMs() < FULL_MIN_TUNE_AGE_MS) {
            logStartupProgress("full_skip_min_age")
            return false
        }
        // For example, a soft recovery 6 s ago cancels the full replay with softAgeMs=6000; at 10
        // s or later, the full replay can proceed.
        if (recoveryType == "SOFT" && softRecoveryAtMs > 0L &&
            SystemClock.elapsedRealtime() - softRecoveryAtMs < SOFT_TO_FULL_GRACE_MS
        ) {
            PlaybackLog.event(
                "STARTUP_RECOVERY_CANCEL",
                "action=FULL reason=soft_grace softAgeMs=${SystemClock.elapsedRealtime() - softRecoveryAtMs} " +
                    "channel=${channelName().take(40)} generation=${generation()}",
            )
            return false
        }
        // SLOW_BUT_PROGRESSING already implies progress younger than FULL_NO_PROGRESS_MS; the
        // second test also covers progress without media evidence.
        if (progressClassification() == "SLOW_BUT_PROGRESSING" || lastProgressAgeMs() < FULL_NO_PROGRESS_MS) {
            logStartupProgress("full_skip_progressing")
            return false
        }
        val guard = preRecoveryGuard("FULL")
        if (guard != null) {
            PlaybackLog.event(
                "STARTUP_RECOVERY_CANCEL",
                "action=FULL reason=$guard channel=${channelName().take(40)} generation=${generation()}",
            )
            return false
        }
        // After a soft recovery this becomes 2; with no earlier recovery it becomes 1.
        recoveryAttempt++
        recoveryType = "FULL"
        fullRecoveryAtMs = SystemClock.elapsedRealtime()
        val progressAge = lastProgressAgeMs()
        val tuneAge = tuneAgeMs()
        // Classified before noteProgress restarts the timer, so the verdict reflects the stall.
        val progressVerdict = progressClassification()
        noteProgress("full_recovery")
        PlaybackLog.event(
            "STARTUP_STUCK_RECOVER",
            "channel=${channelName().take(40)} generation=${generation()} after_ms=$tuneAge " +
                "lastStage=${lastCompletedStage()} videoFormat=$formatLogged videoDecoder=$decoderLogged " +
                "lastProgressAgeMs=$progressAge recoveryAttempt=$recoveryAttempt " +
                "recoveryType=$recoveryType classification=$progressVerdict reason=no_progress_stall",
        )
        return true
    }

    // Every per-tune field is reset here, so a new tune starts with all latches open and all
    // timestamps at 0.
    fun onTune(ctx: TuneContext) {
        tune = ctx
        tuneMs = SystemClock.elapsedRealtime()
        currentPeriodUid = null
        sawFirstMediaRequest = false
        sawFirstMediaBytes = false
        audioStartedLogged = false
        tracksDetected = false
        lastProgressMs = 0L
        lastProgressReason = "none"
        recoveryAttempt = 0
        recoveryType = "NONE"
        lastSoftRecoveryKind = "NONE"
        softRecoveryAtMs = 0L
        fullRecoveryAtMs = 0L
        lastWatchdogLogMs = 0L
        mediaSegmentLoadsInFlight = 0
        sawMasterPlaylist = false
        sawMediaPlaylist = false
        masterLoadTaskId = -1L
        lastObservedBytes = 0L
        lastByteProgressMs = 0L
        lastBytesDelta = 0L
        videoDecoderInitRequested = false
        videoFormatMime = ""
        videoFormatCodecs = ""
        videoFormatWidth = 0
        videoFormatHeight = 0
        lastVideoDecoderName = ""
        accessUnitProbeScheduled = 0
        formatDetectedAt = 0L
        decoderInitRequestedAt = 0L
        decoderInitializedAt = 0L
        firstVideoSampleAt = 0L
        firstFrameStageAt = 0L
        lastStage = "IDLE"
        firstFrameLogged = false
        decoderLogged = false
        formatLogged = false
        startupComplete = false
        startupBufferingStart = 0L
        inStartupBuffer = true
        rebufferCount = 0
        rebufferTotalMs = 0L
        rebufferEnterMs = 0L
        lastVideoSizeLogMs = 0L
        audioTracksLogged = false
        lastLoggedAudioTrackCount = 0
        audioDecoderLogged = false
        audioSelectedLogged = false
        audioFirstOutputLogged = false
        audioEnabled = false
        audioDecoderName = ""
        audioMime = ""
        audioSupported = false
        audioSelected = false
        audioTrackFound = false
        audioStartMs = 0L
        healthLogged = false
        firstFrameAtMs = 0L
        startupRetryRequested = false
        liveStartRecoveryRequested = false
        liveEdgeLogged = false
        // Stays null until the next onVideoEnabled hands over counters for the new tune.
        videoCounters = null
        // The generation is set before advanceStage, so the TUNE_REQUESTED stage passes
        // isCurrentTune whenever the owner's live generation already equals ctx.generation.
        diagGeneration = ctx.generation
        decoderNoFrameRecoveryRequested = false
        decoderInitStallRecoveryRequested = false
        earlyKeyframeLookbackRequested = false
        waitForNextRapLogged = false
        visualBootstrapRequested = false
        visibleVideoEstablished = false
        staleCallbackCount = 0
        // VideoStartStages is told about the new tune before the first stage event is logged.
        VideoStartStages.onTune(ctx.generation, ctx.channelName, ctx.sourceKey)
        advanceStage("TUNE_REQUESTED")
    }

    // Probe state from another tune returns STALE_PROBE_STATE before any probe field is read;
    // after that, the first matching case wins.
    private fun classifyStartupFailure(): String {
        if (!HlsTsStartupProbe.belongsToCurrentTune(diagGeneration)) {
            return "STALE_PROBE_STATE"
        }
        val queued = videoCounters?.queuedInputBufferCount ?: 0
        return when {
            formatLogged && videoDecoderInitRequested && !decoderLogged -> "DECODER_INIT_STALL"
            // The probe-based cases only apply once both a format and a decoder exist, and they
            // are ordered from no-RAP evidence down to the generic case.
            formatLogged && decoderLogged && queued == 0 && HlsTsStartupProbe.suggestsNoRapInStartupSegments() ->
                "VIDEO_SAMPLE_QUEUE_WAITING_FOR_SYNC"
            formatLogged && decoderLogged && HlsTsStartupProbe.suggestsLongGopNoSync() ->
                "SOURCE_LONG_GOP_NO_SYNC_FRAME"
            formatLogged && decoderLogged && HlsTsStartupProbe.lastAccessUnitHasRap ->
                "DECODER_NO_FIRST_FRAME_WITH_RAP"
            // For example, a decoder with a format, a first IDR offset of 3000000 and a
            // 9000000-byte segment, and no earlier probe case, gives SOURCE_LATE_KEYFRAME.
            formatLogged && decoderLogged && HlsTsStartupProbe.lastFirstIdrOffset > 2_000_000 &&
                HlsTsStartupProbe.lastSegmentBytes > 8_000_000L ->
                "SOURCE_LATE_KEYFRAME"
            formatLogged && decoderLogged -> "DECODER_NO_FIRST_FRAME"
            // With no format the result is SOURCE_STALL_BEFORE_FORMAT; with a format but no
            // renderer enable it is SOURCE_STALL_NO_DECODER.
            !formatLogged || !videoDecoderInitRequested ->
                if (!formatLogged) "SOURCE_STALL_BEFORE_FORMAT" else "SOURCE_STALL_NO_DECODER"
            else -> "DECODER_INIT_STALL"
        }
    }

    // Unforced calls log once per tune, only before the first frame and only after some video
    // state exists; forced calls log every time and do not set the latch.
    fun logLiveEdgeIfNeeded(player: ExoPlayer, force: Boolean = false) {
        if (!force && (startupComplete || firstFrameLogged || liveEdgeLogged)) return
        if (!force && !formatLogged && !decoderLogged) return
        if (!force) liveEdgeLogged = true
        val positionMs = player.currentPosition
        // currentLiveOffset is read inside runCatching, so a throwing call logs as -1, the same as
        // TIME_UNSET.
        val liveOffset = runCatching { player.currentLiveOffset }.getOrElse { C.TIME_UNSET }
        PlaybackLog.event(
            "LIVE_EDGE_DIAG",
            "channel=${channelName().take(40)} generation=${generation()} " +
                "positionMs=$positionMs currentLiveOffsetMs=${if (liveOffset == C.TIME_UNSET) -1L else liveOffset} " +
                "bufferedMs=${player.totalBufferedDuration} durationMs=${player.duration} " +
                "playWhenReady=${player.playWhenReady} state=${player.playbackState} +${FastZapTrace.elapsedFromClick()}ms",
        )
        logVideoDecoderCounters(force = force)
    }

    // One-shot through healthLogged and skipped after a first frame; it logs the live edge,
    // counters, pipeline and health, then the source result with the same classification.
    fun logStartupFailureWithoutFrame(player: ExoPlayer) {
        if (healthLogged || firstFrameLogged) return
        logLiveEdgeIfNeeded(player, force = true)
        logVideoDecoderCounters(force = true)
        healthLogged = true
        val classification = classifyStartupFailure()
        // The extra stall diagnostic is only written for the decoder-init stall classification.
        if (classification == "DECODER_INIT_STALL") {
            logDecoderInitStallDiag(player)
        }
        logVideoPipelineProgress(player, "startup_failure")
        VideoStartStages.logVerdict("tune_end", "classification=$classification")
        PlaybackLog.event(
            "PLAYBACK_START_HEALTH",
            "channel=${channelName().take(40)} sourceKey=${HlsTsStartupProbe.currentSourceKey} " +
                "generation=${generation()} videoTrackFound=$formatLogged " +
                "videoDecoder=${if (decoderLogged) "ok" else "none"} firstFrameMs=0 " +
                "audioTrackFound=$audioTrackFound audioTrackSelected=$audioSelected " +
                "audioMime=${audioMime} audioSupported=${audioSupported} " +
                "audioDecoder=${audioDecoderName.ifBlank { "none" }} " +
                "audioOutputStarted=$audioFirstOutputLogged audioStartMs=${audioStartMs} " +
                "segmentBytes=${HlsTsStartupProbe.lastSegmentBytes} " +
                "segmentDurationMs=${HlsTsStartupProbe.lastSegmentDurationMs} " +
                "firstIdrOffset=${HlsTsStartupProbe.lastFirstIdrOffset} " +
                "idrCount=${HlsTsStartupProbe.lastIdrCount} " +
                "independentSegments=${HlsTsStartupProbe.lastIndependentSegments} " +
                "accessUnitResult=${HlsTsStartupProbe.lastAccessUnitProbeResult} " +
                "scanReachedEof=${HlsTsStartupProbe.lastScanReachedEof} " +
                "scanCoverage=${HlsTsStartupProbe.lastScanCoveragePercent} " +
                "lastStage=${lastCompletedStage()} classification=$classification",
        )
        emitSourceStartResult(player, classification)
    }

    // -1 before any tune; otherwise the age is clamped to zero.
    fun tuneAgeMs(): Long =
        if (tuneMs <= 0L) -1L else (SystemClock.elapsedRealtime() - tuneMs).coerceAtLeast(0L)

    private fun noteStale(event: String, detail: String) {
        // Every stale callback is counted, but only the first 8 per tune are logged, to keep logs
        // bounded.
        staleCallbackCount++
        if (staleCallbackCount <= 8) {
            PlaybackLog.event(
                "STARTUP_STALE_CALLBACK",
                "event=$event channel=${channelName().take(40)} " +
                    "callbackGen=$diagGeneration currentGen=${generation()} accepted=0 $detail",
            )
        }
    }

    // Three checks are made: the generation, an event time earlier than tune (for example
    // realtimeMs 1000 against tuneMs 1500), and a period uid different from the remembered one.
    private fun dropIfStale(event: String, time: AnalyticsListener.EventTime? = null): Boolean {
        if (!isCurrentTune()) {
            noteStale(event, "reason=generation_mismatch")
            return true
        }
        time?.let { t ->
            val realtime = t.realtimeMs
            if (realtime > 0L && tuneMs > 0L && realtime < tuneMs) {
                noteStale(event, "reason=before_tune realtimeMs=$realtime tuneMs=$tuneMs")
                return true
            }
            val cur = currentPeriodUid
            val periodId = t.mediaPeriodId
            // A missing period on either side lets the event through.
            if (cur != null && periodId != null && periodId.periodUid != cur) {
                noteStale(event, "reason=period_mismatch")
                return true
            }
        }
        return false
    }

    // Repeating the current stage does nothing. Stages passed with notify=false are logged but do
    // not count as progress, and each timestamp below keeps its first value.
    private fun advanceStage(stage: String, notify: Boolean = true) {
        if (!isCurrentTune()) return
        if (stage == lastStage) return
        lastStage = stage
        if (notify) noteProgress("stage:$stage")
        PlaybackLog.event("STARTUP_STAGE", "stage=$stage ${tune.logId()} accepted=1")
        when (stage) {
            "VIDEO_FORMAT_DETECTED" -> {
                if (formatDetectedAt <= 0L) formatDetectedAt = SystemClock.elapsedRealtime()
            }
            "VIDEO_DECODER_INIT_REQUESTED" -> {
                if (decoderInitRequestedAt <= 0L) decoderInitRequestedAt = SystemClock.elapsedRealtime()
            }
            "VIDEO_DECODER_INITIALIZED" -> {
                if (decoderInitializedAt <= 0L) decoderInitializedAt = SystemClock.elapsedRealtime()
            }
            "FIRST_FRAME" -> {
                if (firstFrameStageAt <= 0L) firstFrameStageAt = SystemClock.elapsedRealtime()
            }
        }
    }

    fun lastCompletedStage(): String = lastStage

    fun hasVideoFormat(): Boolean = formatLogged

    fun hasVideoDecoder(): Boolean = decoderLogged

    fun hasVisibleVideo(): Boolean = visibleVideoEstablished || firstFrameLogged

    // Audio errors are only logged; they do not trigger any recovery.
    override fun onAudioCodecError(eventTime: AnalyticsListener.EventTime, audioCodecError: Exception) {
        if (dropIfStale("AUDIO_CODEC_ERROR", eventTime)) return
        val msg = (audioCodecError.message ?: audioCodecError.javaClass.simpleName).take(120)
        PlaybackLog.event(
            "EXO_AUDIO_ERROR",
            "channel=${channelName().take(40)} generation=${generation()} kind=codec msg=$msg",
        )
    }

    override fun onAudioDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long,
    ) {
        if (dropIfStale("AUDIO_DECODER_INIT", eventTime)) return
        // A decoder whose init timestamp predates the tune belongs to the previous tune, even if
        // the event passed the other stale checks.
        if (initializedTimestampMs > 0L && tuneMs > 0L && initializedTimestampMs < tuneMs) {
            noteStale(
                "AUDIO_DECODER_INIT",
                "reason=init_before_tune initTs=$initializedTimestampMs tuneMs=$tuneMs",
            )
            return
        }
        // Only the first audio decoder of the tune is recorded.
        if (audioDecoderLogged) return
        audioDecoderLogged = true
        audioDecoderName = decoderName
        // The decoder counts as FFmpeg purely by its name; that choice sets the support flag, mode
        // and reason passed to the policy log.
        val isFfmpeg = decoderName.contains("ffmpeg", ignoreCase = true)
        PlaybackLog.event(
            "EXO_AUDIO_DECODER",
            "channel=${channelName().take(40)} generation=${generation()} decoderName=$decoderName " +
                "init_ms=$initializationDurationMs mime=$audioMime",
        )
        PlayerFactory.logAudioDecoderPolicy(
            audioMime,
            !isFfmpeg,
            if (isFfmpeg) "FFMPEG" else "PLATFORM",
            if (isFfmpeg) "platform_audio_unsupported" else "platform_audio_decoder",
            channelName(),
            generation(),
        )
    }

    // Only the renderer flag and a log change; checkAudioAfterFirstFrame reports the flag later.
    override fun onAudioDisabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        if (dropIfStale("AUDIO_DISABLED", eventTime)) return
        audioEnabled = false
        PlaybackLog.event(
            "EXO_AUDIO_RENDERER",
            "channel=${channelName().take(40)} generation=${generation()} enabled=false",
        )
    }

    override fun onAudioEnabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        if (dropIfStale("AUDIO_ENABLED", eventTime)) return
        audioEnabled = true
        PlaybackLog.event(
            "EXO_AUDIO_RENDERER",
            "channel=${channelName().take(40)} generation=${generation()} enabled=true",
        )
    }

    // Unlike the downstream path, this logs every format change, and it marks audio as found and
    // selected.
    override fun onAudioInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?,
    ) {
        if (dropIfStale("AUDIO_INPUT_FORMAT", eventTime)) return
        audioMime = format.sampleMimeType.orEmpty()
        audioTrackFound = true
        PlaybackLog.event(
            "EXO_AUDIO_SELECTED",
            "channel=${channelName().take(40)} generation=${generation()} " +
                "mime=${format.sampleMimeType.orEmpty()} codecs=${format.codecs.orEmpty()} " +
                "channels=${format.channelCount} rate=${format.sampleRate} " +
                "lang=${format.language.orEmpty()} source=input_format",
        )
        audioSelectedLogged = true
        audioSelected = true
    }

    // VideoStartStages hears every advance, but the rest runs once per tune.
    override fun onAudioPositionAdvancing(eventTime: AnalyticsListener.EventTime, playoutStartSystemTimeMs: Long) {
        if (dropIfStale("AUDIO_POSITION_ADVANCING", eventTime)) return
        VideoStartStages.noteAudioAdvancing()
        if (audioFirstOutputLogged) return
        audioFirstOutputLogged = true
        // Measured from the tune to this callback, not from the player's playout start time.
        audioStartMs = if (tuneMs > 0L) SystemClock.elapsedRealtime() - tuneMs else -1L
        if (!audioStartedLogged) {
            audioStartedLogged = true
            advanceStage("AUDIO_STARTED")
        }
        PlaybackLog.event(
            "EXO_AUDIO_FIRST_OUTPUT",
            "channel=${channelName().take(40)} generation=${generation()} " +
                "approx=audio_position_advancing tune_to_audio_ms=$audioStartMs " +
                "decoder=$audioDecoderName mime=$audioMime",
        )
        // Health can be written from here only after a first frame, because ready is
        // firstFrameLogged.
        maybeLogHealth(firstFrameLogged)
    }

    override fun onAudioSinkError(eventTime: AnalyticsListener.EventTime, audioSinkError: Exception) {
        if (dropIfStale("AUDIO_SINK_ERROR", eventTime)) return
        val msg = (audioSinkError.message ?: audioSinkError.javaClass.simpleName).take(120)
        PlaybackLog.event(
            "EXO_AUDIO_ERROR",
            "channel=${channelName().take(40)} generation=${generation()} kind=sink msg=$msg",
        )
    }

    // Audio formats update the audio fields and return; the first video format before the first
    // frame sets formatLogged; other track types are ignored.
    override fun onDownstreamFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        mediaLoadData: MediaLoadData,
    ) {
        if (dropIfStale("DOWNSTREAM_FORMAT", eventTime)) return
        rememberPeriod(eventTime)
        if (mediaLoadData.trackType == C.TRACK_TYPE_AUDIO) {
            // An audio event with no track format returns without touching the audio state.
            val af = mediaLoadData.trackFormat ?: return
            audioMime = af.sampleMimeType.orEmpty()
            audioTrackFound = true
            if (!audioSelectedLogged) {
                audioSelectedLogged = true
                audioSelected = true
                PlaybackLog.event(
                    "EXO_AUDIO_SELECTED",
                    "channel=${channelName().take(40)} generation=${generation()} " +
                        "mime=${af.sampleMimeType.orEmpty()} codecs=${af.codecs.orEmpty()} " +
                        "channels=${af.channelCount} rate=${af.sampleRate} " +
                        "lang=${af.language.orEmpty()} bitrate=${af.bitrate}",
                )
            }
            return
        }
        // Only the first video format of the tune, and only before the first frame, marks the
        // format stage; onVideoInputFormatChanged can also set it first.
        if (!startupComplete && !firstFrameLogged && !formatLogged) {
            if (mediaLoadData.trackType != C.TRACK_TYPE_VIDEO) return
            formatLogged = true
            FastZapTrace.onTrackFormatAvailable()
            advanceStage("VIDEO_FORMAT_DETECTED")
            val vf = mediaLoadData.trackFormat
            PlaybackLog.event(
                "HLS_LOAD_TRACE",
                "TRACK_FORMAT_AVAILABLE generation=${generation()} channel=${channelName().take(40)} +${FastZapTrace.elapsedFromClick()}ms " +
                    "mime=${vf?.sampleMimeType.orEmpty()} ${vf?.width ?: 0}x${vf?.height ?: 0}",
            )
        }
    }

    // The TRACKS_DETECTED stage is advanced once per tune; VideoStartStages stage 2 is marked from
    // track 0 of the first non-empty video group until that stage is reached.
    override fun onTracksChanged(eventTime: AnalyticsListener.EventTime, tracks: Tracks) {
        if (dropIfStale("TRACKS_CHANGED", eventTime)) return
        rememberPeriod(eventTime)
        if (!tracksDetected) {
            tracksDetected = true
            advanceStage("TRACKS_DETECTED")
        }
        if (!VideoStartStages.reached(2)) {
            val videoGroup = tracks.groups.firstOrNull { it.type == C.TRACK_TYPE_VIDEO && it.length > 0 }
            if (videoGroup != null) {
                val fmt = videoGroup.getTrackFormat(0)
                VideoStartStages.mark(
                    2,
                    detail = "mime=${fmt.sampleMimeType.orEmpty()} codecs=${fmt.codecs.orEmpty()} " +
                        "res=${fmt.width}x${fmt.height} supported=${videoGroup.isTrackSupported(0, true)} " +
                        "support=${videoGroup.getTrackSupport(0)} selected=${videoGroup.isSelected}",
                )
            }
        }
        // Audio tracks are logged on every tracks change; logAudioTracks itself decides whether to
        // write again.
        logAudioTracks(tracks)
    }

    // Every player error is logged, but onStartupLoadFailure fires only before the first frame,
    // only for the listed network or timeout codes, and only once per tune.
    override fun onPlayerError(
        eventTime: AnalyticsListener.EventTime,
        error: PlaybackException,
    ) {
        if (dropIfStale("PLAYER_ERROR", eventTime)) return
        PlaybackLog.event(
            "EXO_ERROR",
            "channel=${channelName().take(40)} type=${error.errorCodeName} " +
                "message=${error.message?.take(80).orEmpty()}",
        )
        if (!firstFrameLogged && !startupComplete) {
            val retryable = when (error.errorCode) {
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
                PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
                PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                PlaybackException.ERROR_CODE_TIMEOUT,
                -> true
                else -> false
            }
            if (retryable && !startupRetryRequested) {
                startupRetryRequested = true
                PlaybackLog.event(
                    "STARTUP_STALL",
                    "channel=${channelName().take(40)} generation=${generation()} " +
                        "reason=player_error code=${error.errorCodeName} lastStage=${lastCompletedStage()}",
                )
                onStartupLoadFailure?.invoke("player_error:${error.errorCodeName}")
            }
        }
    }

    // Runs only after the first frame and before health is logged; it refreshes audio state from
    // the player and resets track overrides and volume when audio is selected but has no output,
    // or is not selected.
    fun checkAudioAfterFirstFrame(player: ExoPlayer) {
        if (!firstFrameLogged || healthLogged) return
        logAudioTracksFromPlayer(player)
        val audioGroups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO && it.length > 0 }
        // This replaces the flag with what the player reports right now, even if earlier callbacks
        // had set it.
        audioTrackFound = audioGroups.isNotEmpty()
        // With no audio track, health is logged immediately as video-only, together with the
        // source result.
        if (!audioTrackFound) {
            maybeLogHealth(ready = true, player = player)
            return
        }
        val selected = player.currentTracks.groups.any { group ->
            group.type == C.TRACK_TYPE_AUDIO && (0 until group.length).any { idx -> group.isTrackSelected(idx) }
        }
        audioSelected = selected
        // Either first output or an initialized decoder counts as output here.
        val hasOutput = audioFirstOutputLogged || audioDecoderLogged
        if (!selected || !hasOutput) {
            PlaybackLog.event(
                "AUDIO_START_FAILURE",
                "channel=${channelName().take(40)} generation=${generation()} " +
                    "audioTrackFound=true audioSelected=$selected " +
                    "audioDecoder=${audioDecoderName.ifBlank { "none" }} " +
                    "audioOutput=$audioFirstOutputLogged mime=${audioMime} " +
                    "rendererEnabled=$audioEnabled volume=${player.volume}",
            )
            PlayerFactory.clearChannelTrackOverrides(player, preferredAudioLanguage())
            player.volume = 1.0f
            // A default track is only forced when no audio track is selected; a selected track
            // without output only gets the override clear and the volume reset.
            if (!selected) PlayerFactory.ensureDefaultAudioTrack(player, channelName(), generation(), preferredAudioLanguage())
        }
    }

    fun logAudioTracksFromPlayer(player: ExoPlayer) {
        logAudioTracks(player.currentTracks)
    }

    // The network trace runs before the stale check, so every load is traced; the rest only runs
    // for the current tune before the first frame.
    override fun onLoadStarted(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        PlaybackNetworkTrace.onStart(loadEventInfo.uri?.toString(), mediaLoadData.dataType, SystemClock.elapsedRealtime())
        if (dropIfStale("LOAD_START", eventTime)) return
        if (startupComplete || firstFrameLogged) return
        rememberPeriod(eventTime)
        // classifyLoad may set sawMasterPlaylist, masterLoadTaskId and sawMediaPlaylist as a side
        // effect.
        val kind = classifyLoad(loadEventInfo, mediaLoadData)
        val url = redactUri(loadEventInfo.uri?.toString())
        PlaybackLog.event(
            "HLS_LOAD_TRACE",
            "LOAD_START generation=${generation()} channel=${channelName().take(40)} kind=$kind " +
                "dataType=${dataTypeName(mediaLoadData.dataType)} uri=$url +${FastZapTrace.elapsedFromClick()}ms",
        )
        when (kind) {
            LoadKind.MASTER_PLAYLIST -> {
                FastZapTrace.onManifestLoadStart()
                // Request stages use notify=false, so a load starting does not count as progress;
                // only responses do.
                advanceStage("MANIFEST_REQUESTED", notify = false)
                PlaybackLog.event(
                    "PLAYLIST_REQUEST_START",
                    "kind=MASTER channel=${channelName().take(40)} generation=${generation()} uri=$url",
                )
            }
            LoadKind.MEDIA_PLAYLIST -> {
                FastZapTrace.onPlaylistLoadStart()
                advanceStage("MANIFEST_REQUESTED", notify = false)
                PlaybackLog.event(
                    "PLAYLIST_REQUEST_START",
                    "kind=MEDIA channel=${channelName().take(40)} generation=${generation()} uri=$url",
                )
            }
            LoadKind.MEDIA_SEGMENT -> {
                FastZapTrace.onMediaSegmentLoadStart(loadEventInfo.uri?.toString().orEmpty())
                // Balanced by the decrements in onLoadCompleted and onLoadError.
                mediaSegmentLoadsInFlight++
                if (!sawFirstMediaRequest) {
                    sawFirstMediaRequest = true
                    advanceStage("FIRST_MEDIA_REQUEST", notify = false)
                }
                PlaybackLog.event(
                    "FIRST_MEDIA_REQUEST_START",
                    "channel=${channelName().take(40)} generation=${generation()} uri=$url",
                )
            }
            else -> Unit
        }
    }

    // As in onLoadStarted, the trace comes before the stale and first-frame checks; after the
    // first frame, only the trace runs.
    override fun onLoadCompleted(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        PlaybackNetworkTrace.onComplete(
            loadEventInfo.uri?.toString(),
            mediaLoadData.dataType,
            loadEventInfo.bytesLoaded,
            loadEventInfo.loadDurationMs,
            SystemClock.elapsedRealtime(),
        )
        if (dropIfStale("LOAD_COMPLETED", eventTime)) return
        if (startupComplete || firstFrameLogged) return
        rememberPeriod(eventTime)
        val kind = classifyLoad(loadEventInfo, mediaLoadData)
        val url = redactUri(loadEventInfo.uri?.toString())
        val bytes = loadEventInfo.bytesLoaded
        when (kind) {
            LoadKind.MASTER_PLAYLIST -> {
                FastZapTrace.onManifestLoadEnd()
                sawMasterPlaylist = true
                VideoStartStages.mark(0, detail = "kind=master bytes=$bytes")
                // Playlist responses count as progress through advanceStage, but the stage only
                // changes once, because repeated identical stages are ignored.
                advanceStage("MANIFEST_RECEIVED")
                PlaybackLog.event(
                    "PLAYLIST_RESPONSE",
                    "kind=MASTER channel=${channelName().take(40)} generation=${generation()} bytes=$bytes uri=$url",
                )
            }
            LoadKind.MEDIA_PLAYLIST -> {
                FastZapTrace.onPlaylistLoadEnd()
                sawMediaPlaylist = true
                VideoStartStages.mark(0, detail = "kind=media bytes=$bytes")
                advanceStage("MANIFEST_RECEIVED")
                PlaybackLog.event(
                    "PLAYLIST_RESPONSE",
                    "kind=MEDIA channel=${channelName().take(40)} generation=${generation()} bytes=$bytes uri=$url",
                )
            }
            LoadKind.MEDIA_SEGMENT -> {
                FastZapTrace.onMediaSegmentLoadEnd()
                // Clamped so that a completion without a matching start cannot push the counter
                // below zero.
                if (mediaSegmentLoadsInFlight > 0) mediaSegmentLoadsInFlight--
                sampleNetworkProgress()
                // An empty segment still updates traces and logs, but it does not count as
                // progress.
                if (bytes > 0L) {
                    noteProgress("segment_completed")
                    VideoStartStages.mark(1, detail = "bytes=$bytes")
                }
                if (!sawFirstMediaBytes) {
                    sawFirstMediaBytes = true
                    // Only the tune's first media segment starts the first-IDR probe.
                    advanceStage("FIRST_MEDIA_BYTES")
                    // The tune's first segment: its PAT/PMT tell the multi-audio path how many audio tracks there are.
                    HlsTsStartupProbe.probeFirstIdrAsync(loadEventInfo.uri.toString(), channelName(), generation())
                }
                val mediaStartMs = mediaLoadData.mediaStartTimeMs
                val mediaEndMs = mediaLoadData.mediaEndTimeMs
                val tuneAge = if (tuneMs > 0L) SystemClock.elapsedRealtime() - tuneMs else 0L
                // At most three access-unit probes per tune, each needing media bytes and a tune
                // at least 4000 ms old; for example, segments completed at 2 s and 3.5 s are not
                // probed, while those at 4.2 s, 6 s and 8 s are, and one at 10 s is not.
                if (accessUnitProbeScheduled < 3 && !startupComplete) {
                    if (firstFrameLogged || (sawFirstMediaBytes && tuneAge >= 4_000L && !firstFrameLogged)) {
                        val segmentUrl = loadEventInfo.uri?.toString().orEmpty()
                        if (segmentUrl.isNotBlank()) {
                            accessUnitProbeScheduled++
                            HlsTsStartupProbe.probeAccessUnitForLoadedSegment(
                                segmentUrl,
                                channelName(),
                                generation(),
                                mediaStartMs,
                                mediaEndMs,
                                bytes,
                                HlsTsStartupProbe.currentSourceKey,
                            )
                        }
                    }
                }
                // For example, a start of 10000 and an end of 16000 give 6000; either bound unset,
                // or an end before the start, gives -1.
                val durationMs = if (
                    mediaStartMs != C.TIME_UNSET &&
                    mediaEndMs != C.TIME_UNSET &&
                    mediaEndMs >= mediaStartMs
                ) mediaEndMs - mediaStartMs else -1L
                val loadMs = loadEventInfo.loadDurationMs.coerceAtLeast(0L)
                FastZapTrace.noteMediaSegment(bytes, durationMs, loadMs, loadEventInfo.uri?.toString().orEmpty())
                // Despite the name, the value is bits per second, logged as bitrateEstBps; for
                // example, 750000 bytes over 6000 ms gives 1000000.
                val bytesPerSecond = if (durationMs > 0L && bytes > 0L) {
                    (bytes * 8_000L) / durationMs
                } else {
                    -1L
                }
                PlaybackLog.event(
                    "HTTP_LOAD_END",
                    "channel=${channelName().take(40)} generation=${generation()} bytes=$bytes durationMs=$durationMs loadMs=$loadMs +${FastZapTrace.elapsedFromClick()}ms uri=$url",
                )
                PlaybackLog.event(
                    "HLS_SEGMENT_DIAG",
                    "channel=${channelName().take(40)} generation=${generation()} bytes=$bytes mediaStartMs=$mediaStartMs mediaEndMs=$mediaEndMs durationMs=$durationMs loadMs=$loadMs bitrateEstBps=$bytesPerSecond uri=$url",
                )
                PlaybackLog.event(
                    "FIRST_MEDIA_RESPONSE",
                    "channel=${channelName().take(40)} generation=${generation()} bytes=$bytes loadMs=$loadMs",
                )
            }
            else -> Unit
        }
    }

    // Traced first, then stale and first-frame gated; the media in-flight count is still balanced
    // before the canceled check.
    override fun onLoadError(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean,
    ) {
        PlaybackNetworkTrace.onError(
            loadEventInfo.uri?.toString(),
            mediaLoadData.dataType,
            error,
            loadEventInfo.loadDurationMs,
            SystemClock.elapsedRealtime(),
        )
        if (dropIfStale("LOAD_ERROR", eventTime)) return
        if (startupComplete || firstFrameLogged) return
        val kind = classifyLoad(loadEventInfo, mediaLoadData)
        // classifyLoad is called again here; a manifest error is matched to the master load by its
        // task id.
        if (kind == LoadKind.MEDIA_SEGMENT && mediaSegmentLoadsInFlight > 0) mediaSegmentLoadsInFlight--
        val msg = (error.message ?: error.javaClass.simpleName).take(120)
        PlaybackLog.event(
            "HLS_LOAD_TRACE",
            "LOAD_ERROR generation=${generation()} channel=${channelName().take(40)} kind=$kind " +
                "dataType=${dataTypeName(mediaLoadData.dataType)} canceled=$wasCanceled " +
                "+${FastZapTrace.elapsedFromClick()}ms msg=$msg",
        )
        // Canceled loads are logged but never treated as failures.
        if (wasCanceled) return

        // Transport-class failures only.
        val isRetryable =
            msg.contains("timeout", ignoreCase = true) ||
                msg.contains("SocketTimeout", ignoreCase = true) ||
                msg.contains("reset", ignoreCase = true) ||
                msg.contains("unreachable", ignoreCase = true) ||
                msg.contains("Failed to connect", ignoreCase = true) ||
                msg.contains("Unable to connect", ignoreCase = true) ||
                error is SocketTimeoutException ||
                error is UnknownHostException ||
                error is ConnectException
        // This is the same latch as onPlayerError, so only the first transport failure of the tune
        // asks for a retry.
        if (isRetryable && !startupRetryRequested) {
            startupRetryRequested = true
            PlaybackLog.event(
                "STARTUP_STALL",
                "channel=${channelName().take(40)} generation=${generation()} " +
                    "kind=${kind} reason=load_error msg=$msg lastStage=${lastCompletedStage()}",
            )
            onStartupLoadFailure?.invoke("load_error:$msg")
        }
    }

    // A first frame reported before any video format or decoder state is treated as stale;
    // otherwise it falls through to the shared handler.
    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
        if (dropIfStale("FIRST_FRAME", eventTime)) return
        if (!formatLogged && !decoderLogged) {
            noteStale("FIRST_FRAME", "reason=no_video_state_yet")
            return
        }
        onRenderedFirstFrame()
    }

    // Both the analytics and the player-listener callbacks end here, and whichever arrives first
    // wins.
    override fun onRenderedFirstFrame() {
        if (!isCurrentTune()) {
            noteStale("FIRST_FRAME", "reason=generation_mismatch_listener")
            return
        }
        if (firstFrameLogged) return
        firstFrameLogged = true
        startupComplete = true
        // For example, a tune at 10000 ms and a frame at 11800 ms give 1800, which
        // noteVisibleVideoEstablished then treats as a fast start.
        firstFrameAtMs = if (tuneMs <= 0L) -1L else SystemClock.elapsedRealtime() - tuneMs
        advanceStage("FIRST_FRAME")
        // The decoder name from VideoStartStages is preferred, with the name from this listener's
        // init callback as the fallback.
        val decoderName = VideoStartStages.videoDecoderName.ifBlank { lastVideoDecoderName }
        VideoStartStages.mark(
            7,
            detail = "decoder=$decoderName decoderMode=${PlaybackCompat.decoderMode} hlsCompat=${PlaybackCompat.hlsCompatProfile}",
        )
        PlaybackCompat.onFirstFrame(HlsTsStartupProbe.currentSourceKey)
        PlaybackLog.event(
            "EXO_FIRST_FRAME",
            "channel=${channelName().take(40)} sourceKey=${HlsTsStartupProbe.currentSourceKey} " +
                "generation=${generation()} elapsed_ms=$firstFrameAtMs",
        )
        ChannelStartTracker.onFirstFrame(source = "exo_rendered")
        // Called last, after firstFrameAtMs is set, so its fast-start check sees the real value.
        noteVisibleVideoEstablished()
    }

    // Not gated by tune and throttled to one log per 5 s; counts reported inside the throttle
    // window are dropped, not added up.
    override fun onDroppedVideoFrames(
        eventTime: AnalyticsListener.EventTime,
        droppedFrames: Int,
        elapsedMs: Long,
    ) {
        val now = SystemClock.elapsedRealtime()
        if (now - lastDroppedLogMs < 5_000L) return
        lastDroppedLogMs = now
        PlaybackLog.event(
            "EXO_DROPPED_FRAMES",
            "channel=${channelName().take(40)} count=$droppedFrames elapsed_ms=$elapsedMs",
        )
    }

    override fun onVideoDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long,
    ) {
        if (dropIfStale("VIDEO_DECODER_INIT", eventTime)) return
        rememberPeriod(eventTime)
        // A decoder initialized before the tune is rejected even if it passed dropIfStale.
        if (initializedTimestampMs > 0L && tuneMs > 0L && initializedTimestampMs < tuneMs) {
            noteStale(
                "VIDEO_DECODER_INIT",
                "reason=init_before_tune initTs=$initializedTimestampMs tuneMs=$tuneMs",
            )
            return
        }
        if (decoderLogged) return
        decoderLogged = true
        lastVideoDecoderName = decoderName
        // This also covers a decoder that appears without a prior onVideoEnabled, so the stall
        // checks treat the request as made.
        videoDecoderInitRequested = true
        FastZapTrace.onDecoderInit(decoderName, initializationDurationMs)
        advanceStage("VIDEO_DECODER_INITIALIZED")
        PlaybackLog.event(
            "EXO_VIDEO_DECODER",
            "name=$decoderName hardwareAccelerated=${!decoderName.contains("sw", ignoreCase = true)} " +
                "init_ms=$initializationDurationMs channel=${channelName().take(40)} generation=${generation()}",
        )
        PlaybackLog.event(
            "EXO_DECODER_INIT",
            "channel=${channelName().take(40)} generation=${generation()} " +
                "decoder_name=$decoderName init_ms=$initializationDurationMs",
        )
    }

    // Keeping the counters object lets later polls read live queued and rendered counts; the
    // request stage uses notify=false, so it does not count as progress.
    override fun onVideoEnabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        if (dropIfStale("VIDEO_ENABLED", eventTime)) return
        rememberPeriod(eventTime)
        videoCounters = decoderCounters
        videoDecoderInitRequested = true
        advanceStage("VIDEO_DECODER_INIT_REQUESTED", notify = false)
    }

    override fun onVideoInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?,
    ) {
        if (dropIfStale("VIDEO_INPUT_FORMAT", eventTime)) return
        rememberPeriod(eventTime)
        videoFormatMime = format.sampleMimeType.orEmpty()
        videoFormatCodecs = format.codecs.orEmpty()
        videoFormatWidth = format.width
        videoFormatHeight = format.height
        // Stage 3 is marked on every input format change, and stages 4 and 5 are also marked when
        // the reuse evaluation result is non-zero.
        VideoStartStages.mark(
            3,
            detail = "mime=${format.sampleMimeType.orEmpty()} res=${format.width}x${format.height} " +
                "reuse=${decoderReuseEvaluation?.result ?: -1}",
        )
        // A null evaluation or a result of 0 does not count as decoder reuse.
        if (decoderReuseEvaluation != null && decoderReuseEvaluation.result != 0) {
            VideoStartStages.mark(4, detail = "decoder=${decoderReuseEvaluation.decoderName} reused=1")
            VideoStartStages.mark(5, detail = "decoder=${decoderReuseEvaluation.decoderName} reused=1")
        }
        // This duplicates the downstream-format path; whichever arrives first sets the format
        // stage.
        if (!startupComplete && !firstFrameLogged && !formatLogged) {
            formatLogged = true
            FastZapTrace.onTrackFormatAvailable()
            advanceStage("VIDEO_FORMAT_DETECTED")
        }
    }

    // Only the current tune is logged, at most once every 2 s.
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        if (!isCurrentTune()) return
        val now = SystemClock.elapsedRealtime()
        if (now - lastVideoSizeLogMs < 2_000L) return
        lastVideoSizeLogMs = now
        PlaybackLog.event(
            "EXO_VIDEO_SIZE",
            "channel=${channelName().take(40)} width=${videoSize.width} height=${videoSize.height}",
        )
    }

    // For example: BUFFERING at startup sets startupBufferingStart; READY ends the startup buffer;
    // a later BUFFERING logs count=1 and increments rebufferCount; the next READY adds its
    // duration to rebufferTotalMs.
    override fun onPlaybackStateChanged(state: Int) {
        if (!isCurrentTune()) return
        if (state == Player.STATE_BUFFERING) {
            if (startupBufferingStart <= 0L) startupBufferingStart = SystemClock.elapsedRealtime()
            if (!inStartupBuffer && rebufferEnterMs <= 0L) {
                rebufferEnterMs = SystemClock.elapsedRealtime()
                // The shared player may be absent; buffered duration then logs as -1 and live
                // offset as -1.
                val ex = SharedExoHolder.peek()
                val buffered = ex?.totalBufferedDuration ?: -1L
                val live = ex?.currentLiveOffset ?: C.TIME_UNSET
                PlaybackLog.event(
                    "BUFFERING_ENTER",
                    "channel=${channelName().take(40)} generation=${generation()} heavy=${HeavyBufferCanary.active} " +
                        "bufferedDurationMs=$buffered liveOffsetMs=${if (live == C.TIME_UNSET) -1L else live} " +
                        "count=${rebufferCount + 1}",
                )
            }
        } else if (state == Player.STATE_READY) {
            // Only a READY that follows a BUFFERING ends the startup phase.
            if (startupBufferingStart > 0L && inStartupBuffer) inStartupBuffer = false
            startupBufferingStart = 0L
            if (rebufferEnterMs > 0L) {
                val duration = SystemClock.elapsedRealtime() - rebufferEnterMs
                rebufferTotalMs += duration.coerceAtLeast(0L)
                rebufferEnterMs = 0L
                PlaybackLog.event(
                    "BUFFERING_EXIT",
                    "channel=${channelName().take(40)} generation=${generation()} heavy=${HeavyBufferCanary.active} " +
                        "durationMs=$duration buffering_count=$rebufferCount buffering_total_ms=$rebufferTotalMs",
                )
            }
            // PLAYING is only advanced once a frame has been rendered in this tune.
            if (firstFrameLogged) {
                advanceStage("PLAYING")
            }
        }
        // Every BUFFERING callback after the startup phase increments the count, including one
        // that arrives while a rebuffer is already open.
        if (state == Player.STATE_BUFFERING && !inStartupBuffer) rebufferCount++
    }

    // The first period seen after tune wins; events without a period id leave it unset.
    private fun rememberPeriod(eventTime: AnalyticsListener.EventTime) {
        val uid = eventTime.mediaPeriodId?.periodUid ?: return
        if (currentPeriodUid == null) {
            currentPeriodUid = uid
        }
    }

    // Player format values are preferred, with the stored input-format fields as fallback; a width
    // or height of 0 from the player also falls back.
    fun logDecoderInitStallDiag(player: ExoPlayer?) {
        val format = player?.videoFormat
        val mime = format?.sampleMimeType ?: videoFormatMime
        val codec = format?.codecs ?: videoFormatCodecs
        val width = if (format != null && format.width > 0) format.width else videoFormatWidth
        val height = if (format != null && format.height > 0) format.height else videoFormatHeight
        val surfaceId = surfaceIdProvider?.invoke() ?: -1
        // Without a validity provider, any positive surface id counts as valid.
        val surfaceValid = surfaceValidProvider?.invoke() ?: (surfaceId > 0)
        PlaybackLog.event(
            "VIDEO_DECODER_INIT_STALL_DIAG",
            "${tune.logId()} format=$mime codec=$codec width=$width height=$height " +
                "profile=${format?.codecs ?: codec} level=-1 surfaceValid=$surfaceValid " +
                "surfaceId=$surfaceId decoderInitRequested=$videoDecoderInitRequested " +
                "decoderInitCallbackSeen=$decoderLogged decoderInitAgeMs=${ageSince(decoderInitRequestedAt)} " +
                "decoderName=${lastVideoDecoderName.ifBlank { "none" }}",
        )
    }

    // Gated by tune only; it may be written more than once per tune, from the failure path and
    // from a health method.
    fun emitSourceStartResult(player: ExoPlayer, result: String) {
        if (!isCurrentTune()) return
        val counters = videoCounters
        val queued = counters?.queuedInputBufferCount ?: -1
        val rendered = counters?.renderedOutputBufferCount ?: -1
        val age = lastProgressAgeMs()
        PlaybackLog.event(
            "SOURCE_START_RESULT",
            "channelName=${tune.channelName} sourceKey=${sourceKey()} generation=${generation()} " +
                "result=$result lastStage=${lastCompletedStage()} " +
                "networkProgress=${age < FULL_NO_PROGRESS_MS} " +
                "videoFormat=$formatLogged decoderInitialized=$decoderLogged " +
                "inputSampleCount=$queued inputKeyframeCount=-1 outputBufferCount=$rendered " +
                "renderedOutput=${counters?.renderedOutputBufferCount ?: 0} " +
                "firstFrame=$firstFrameLogged audioTrackFound=$audioTrackFound " +
                "audioDecoder=${audioDecoderName.ifBlank { "none" }} " +
                "audioOutputStarted=$audioFirstOutputLogged " +
                "rapProbeResult=${HlsTsStartupProbe.lastAccessUnitProbeResult} " +
                "rapScanCoverage=${HlsTsStartupProbe.lastScanCoveragePercent} " +
                "rapScanReachedEof=${HlsTsStartupProbe.lastScanReachedEof} " +
                "recoveryAttempt=$recoveryAttempt recoveryType=$recoveryType",
        )
    }

    fun videoDecoderName(): String = lastVideoDecoderName

    // Runs once per tune, only when a format and decoder exist with nothing rendered, and only if
    // LiveStartPolicy allows it for this generation.
    fun tryLiveStartRecovery(reason: String) {
        if (dropIfStale("LIVE_START_RECOVERY")) return
        if (liveStartRecoveryRequested) return
        if (firstFrameLogged || startupComplete) return
        if (!formatLogged || !decoderLogged) return
        val rendered = videoCounters?.renderedOutputBufferCount ?: 0
        if (rendered > 0) return
        val gen = generation()
        if (!LiveStartPolicy.shouldRecover(gen)) return
        liveStartRecoveryRequested = true
        PlaybackLog.event(
            "LIVE_START_RECOVERY_TRIGGER",
            "channel=${channelName().take(40)} generation=$gen reason=$reason " +
                "independentSegments=${HlsTsStartupProbe.lastIndependentSegments} " +
                "firstIdrOffset=${HlsTsStartupProbe.lastFirstIdrOffset} " +
                "idrCount=${HlsTsStartupProbe.lastIdrCount} " +
                "quickIdrMissing=${HlsTsStartupProbe.lastQuickIdrMissing} " +
                "segmentBytes=${HlsTsStartupProbe.lastSegmentBytes} " +
                "lastStage=${lastCompletedStage()} classification=${classifyStartupFailure()}",
        )
        onLiveStartRecoveryNeeded?.invoke(reason)
    }

    // The data type decides first; only types other than media, DRM and manifest fall back to
    // lower-cased URI substrings.
    private fun classifyLoad(loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData): LoadKind {
        val uri = loadEventInfo.uri?.toString().orEmpty().lowercase()
        return when (mediaLoadData.dataType) {
            C.DATA_TYPE_MEDIA,
            C.DATA_TYPE_MEDIA_INITIALIZATION,
            C.DATA_TYPE_MEDIA_PROGRESSIVE_LIVE,
            -> LoadKind.MEDIA_SEGMENT
            C.DATA_TYPE_DRM -> LoadKind.KEY
            C.DATA_TYPE_MANIFEST -> when {
                // This is stateful. The first manifest load since onTune returns MASTER_PLAYLIST
                // and sets sawMasterPlaylist, and every other manifest load returns
                // MEDIA_PLAYLIST. Start, completion and error callbacks each call this; the
                // master load is matched by its load task id.
                !sawMasterPlaylist || loadEventInfo.loadTaskId == masterLoadTaskId -> {
                    sawMasterPlaylist = true
                    masterLoadTaskId = loadEventInfo.loadTaskId
                    LoadKind.MASTER_PLAYLIST
                }
                else -> {
                    sawMediaPlaylist = true
                    LoadKind.MEDIA_PLAYLIST
                }
            }
            else -> when {
                uri.contains("m3u8") ||
                    (uri.contains("/channel/") && !uri.contains(".ts") && !uri.contains("/segment/")) -> when {
                    // This branch marks the master without recording a load task id, so its
                    // completion callback is classified as a media playlist.
                    !sawMasterPlaylist -> {
                        sawMasterPlaylist = true
                        LoadKind.MASTER_PLAYLIST
                    }
                    else -> {
                        sawMediaPlaylist = true
                        LoadKind.MEDIA_PLAYLIST
                    }
                }
                // Segment detection by URI only runs when the playlist rule above did not match.
                uri.contains(".ts") || uri.contains("/segment/") -> LoadKind.MEDIA_SEGMENT
                uri.contains("key") || uri.contains("drm") -> LoadKind.KEY
                else -> LoadKind.OTHER
            }
        }
    }

    // The query string is dropped before redaction, and the result is capped at 120 characters.
    private fun redactUri(uri: String?): String {
        if (uri.isNullOrBlank()) return ""
        return PlaybackLog.redactUrl(uri.substringBefore('?')).take(120)
    }

    // Unknown types log as OTHER_ plus the number.
    private fun dataTypeName(type: Int): String = when (type) {
        C.DATA_TYPE_MEDIA -> "MEDIA"
        C.DATA_TYPE_MEDIA_INITIALIZATION -> "MEDIA_INIT"
        C.DATA_TYPE_MANIFEST -> "MANIFEST"
        C.DATA_TYPE_DRM -> "DRM"
        C.DATA_TYPE_TIME_SYNCHRONIZATION -> "TIME_SYNC"
        C.DATA_TYPE_AD -> "AD"
        C.DATA_TYPE_MEDIA_PROGRESSIVE_LIVE -> "MEDIA_PROGRESSIVE_LIVE"
        else -> "OTHER_$type"
    }

    // Tracks are scanned on every call, so a selected track always refreshes audioMime and
    // audioSelected; the logs and policy are only written again when the track count grows, for
    // example 1 track, then 2, then 2 again, where the third call writes nothing.
    private fun logAudioTracks(tracks: Tracks) {
        val audioGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO && it.length > 0 }
        if (audioGroups.isEmpty()) return
        val builder = ArrayList<String>()
        var selected = false
        var supported = false
        for ((g, group) in audioGroups.withIndex()) {
            for (t in 0 until group.length) {
                val fmt = group.getTrackFormat(t)
                val isSelected = group.isTrackSelected(t)
                val isSupported = group.isTrackSupported(t)
                if (isSelected) {
                    audioMime = fmt.sampleMimeType.orEmpty()
                    audioSelected = true
                    selected = true
                }
                if (isSupported) supported = true
                builder.add(
                    "track=$g.$t selected=$isSelected supported=$isSupported " +
                        "mime=${fmt.sampleMimeType.orEmpty()} codecs=${fmt.codecs.orEmpty()} " +
                        "channels=${fmt.channelCount} rate=${fmt.sampleRate} bitrate=${fmt.bitrate} " +
                        "lang=${fmt.language.orEmpty()} role=${fmt.roleFlags}",
                )
            }
        }
        // The flags below are only refreshed when the logs are written again.
        if (audioTracksLogged && builder.size <= lastLoggedAudioTrackCount) return
        audioTracksLogged = true
        lastLoggedAudioTrackCount = builder.size
        audioTrackFound = true
        audioSupported = supported
        audioSelected = selected
        for ((g, group) in audioGroups.withIndex()) {
            for (t in 0 until group.length) {
                val fmt = group.getTrackFormat(t)
                PlaybackLog.event(
                    "MULTI_AUDIO_TRACK_CREATED",
                    "channel=${channelName().take(40)} generation=${generation()} group=$g track=$t " +
                        "mime=${fmt.sampleMimeType.orEmpty()} language=${fmt.language.orEmpty()} " +
                        "id=${fmt.id.orEmpty()}",
                )
            }
        }
        PlaybackLog.event(
            "EXO_AUDIO_TRACKS",
            "channel=${channelName().take(40)} generation=${generation()} tracks=${builder.size} ${builder.joinToString(" | ").take(700)}",
        )
        val videoGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO && it.length > 0 }
        PlaybackLog.event(
            "MULTI_AUDIO_READY",
            "channel=${channelName().take(40)} generation=${generation()} " +
                "audioTrackCount=${builder.size} videoTrackCount=${videoGroups.size}",
        )
        // With no selected track, the policy uses the mime of the last track in the first audio
        // group.
        val mimeForPolicy = audioMime.ifBlank {
            audioGroups.firstOrNull()?.let { group ->
                (0 until group.length).lastOrNull()?.let { idx -> group.getTrackFormat(idx).sampleMimeType }
            }
        }.orEmpty()
        // Any failure from the availability check counts as FFmpeg not ready.
        val ffmpegReady = runCatching { FfmpegLibrary.isAvailable() }.getOrDefault(false)
        // For example, a supported but unselected track gives audio_not_selected, and an
        // unsupported track with FFmpeg available gives platform_audio_unsupported_ffmpeg_ready.
        val decision = when {
            selected && supported -> "platform_or_extension_ok"
            !supported && ffmpegReady -> "platform_audio_unsupported_ffmpeg_ready"
            !supported -> "platform_audio_unsupported_no_ffmpeg"
            !selected -> "audio_not_selected"
            else -> "unknown"
        }
        // Supported with no FFmpeg gives PLATFORM; unsupported with FFmpeg gives FFMPEG; both
        // flags equal gives AUTO.
        val audioDecoderMode = when {
            supported && !ffmpegReady -> "PLATFORM"
            !supported && ffmpegReady -> "FFMPEG"
            else -> "AUTO"
        }
        PlayerFactory.logAudioDecoderPolicy(
            mimeForPolicy,
            supported,
            audioDecoderMode,
            decision,
            channelName(),
            generation(),
        )
        // This is the same latch as the format callbacks, so EXO_AUDIO_SELECTED is logged once per
        // tune across all three paths.
        if (selected && !audioSelectedLogged) {
            audioSelectedLogged = true
            PlaybackLog.event(
                "EXO_AUDIO_SELECTED",
                "channel=${channelName().take(40)} generation=${generation()} mime=${audioMime} from=tracks_changed",
            )
        }
    }

    // Unlike maybeLogHealth, this does not wait for audio output; it logs health as soon as a
    // first frame exists, after refreshing audio state and resetting track selection if needed.
    fun forceLogHealth(player: ExoPlayer) {
        if (healthLogged || !firstFrameLogged) return
        logAudioTracksFromPlayer(player)
        val audioGroups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO && it.length > 0 }
        audioTrackFound = audioGroups.isNotEmpty()
        var selected = false
        if (audioTrackFound) {
            selected = player.currentTracks.groups.any { group ->
                group.type == C.TRACK_TYPE_AUDIO &&
                    (0 until group.length).any { idx -> group.isTrackSelected(idx) }
            }
            audioSelected = selected
            val hasOutput = audioFirstOutputLogged || audioDecoderLogged
            if (!selected || !hasOutput) {
                PlayerFactory.clearChannelTrackOverrides(player, preferredAudioLanguage())
                player.volume = 1.0f
                if (!audioSelected) {
                    PlayerFactory.ensureDefaultAudioTrack(player, channelName(), generation(), preferredAudioLanguage())
                }
            }
        }
        healthLogged = true
        val classification = classifyAvHealth()
        // Only the source result uses the display name; the health log keeps the raw
        // classification.
        val displayClass = when (classification) {
            "OK_AV" -> "OK_AV"
            "VIDEO_ONLY_NO_AUDIO_TRACK" -> "OK_VIDEO"
            else -> classification
        }
        PlaybackLog.event(
            "PLAYBACK_START_HEALTH",
            "channel=${channelName().take(40)} sourceKey=${HlsTsStartupProbe.currentSourceKey} generation=${generation()} " +
                "videoTrackFound=true firstFrameMs=$firstFrameAtMs " +
                "audioTrackFound=$audioTrackFound audioTrackSelected=$audioSelected " +
                "audioMime=$audioMime audioSupported=$audioSupported " +
                "audioDecoder=${audioDecoderName.ifBlank { "none" }} audioOutputStarted=$audioFirstOutputLogged " +
                "audioStartMs=$audioStartMs classification=$classification",
        )
        if (classification == "OK_AV" || classification == "VIDEO_ONLY_NO_AUDIO_TRACK") {
            PlaybackLog.event(
                "CHANNEL_AV_READY",
                "channel=${channelName().take(40)} sourceKey=${HlsTsStartupProbe.currentSourceKey} generation=${generation()} " +
                    "firstFrameMs=$firstFrameAtMs audioStartMs=$audioStartMs classification=$classification",
            )
        }
        emitSourceStartResult(player, displayClass)
    }

    // Health is deferred while an audio track exists and is selected or has a decoder but has not
    // advanced yet; for example, a selected track with no output keeps waiting for
    // onAudioPositionAdvancing.
    private fun maybeLogHealth(ready: Boolean, player: ExoPlayer? = null) {
        if (healthLogged || !ready) return
        if (audioTrackFound && !audioFirstOutputLogged && (audioSelected || audioDecoderLogged)) return
        healthLogged = true
        val classification = classifyAvHealth()
        val displayClass = when (classification) {
            "OK_AV" -> "OK_AV"
            "VIDEO_ONLY_NO_AUDIO_TRACK" -> "OK_VIDEO"
            else -> classification
        }
        PlaybackLog.event(
            "PLAYBACK_START_HEALTH",
            "channel=${channelName().take(40)} sourceKey=${HlsTsStartupProbe.currentSourceKey} generation=${generation()} " +
                "videoTrackFound=true videoDecoder=ok firstFrameMs=$firstFrameAtMs " +
                "audioTrackFound=$audioTrackFound audioTrackSelected=$audioSelected " +
                "audioMime=$audioMime audioSupported=$audioSupported " +
                "audioDecoder=${audioDecoderName.ifBlank { "none" }} audioOutputStarted=$audioFirstOutputLogged " +
                "audioStartMs=$audioStartMs classification=$classification",
        )
        if (classification == "OK_AV" || classification == "VIDEO_ONLY_NO_AUDIO_TRACK") {
            PlaybackLog.event(
                "CHANNEL_AV_READY",
                "channel=${channelName().take(40)} sourceKey=${HlsTsStartupProbe.currentSourceKey} generation=${generation()} " +
                    "firstFrameMs=$firstFrameAtMs audioStartMs=$audioStartMs classification=$classification",
            )
        }
        // Without a player, the source result is not emitted.
        if (player != null) {
            emitSourceStartResult(player, displayClass)
        }
    }

    // Checks run in order, so audio output wins over every other flag, and a missing track wins
    // over everything.
    private fun classifyAvHealth(): String = when {
        !audioTrackFound -> "VIDEO_ONLY_NO_AUDIO_TRACK"
        audioFirstOutputLogged -> "OK_AV"
        !audioSelected -> "VIDEO_ONLY_AUDIO_NOT_SELECTED"
        !audioSupported -> "VIDEO_ONLY_AUDIO_UNSUPPORTED"
        audioDecoderLogged && !audioFirstOutputLogged -> "VIDEO_ONLY_AUDIO_NO_OUTPUT"
        // A decoder was created but produced no output yet.
        audioDecoderName.isNotBlank() -> "VIDEO_ONLY_AUDIO_NO_OUTPUT"
        // Selected and supported, but no audio decoder came up.
        else -> "VIDEO_ONLY_AUDIO_DECODER_FAIL"
    }
}
