/*
 * Runs background diagnostics for an HLS transport-stream tune. It fetches the media playlist,
 * scans segment bytes for random-access points (IDR frames) and derives a recovery boundary
 * measured back from the live end. All results live in volatile fields of this singleton, which
 * each onTune call resets. Every worker task compares its captured generation with
 * currentGeneration, directly or through dropStale, so results from an older tune are dropped
 * instead of written. Probes run on a three-thread daemon pool, and keyframe lookback fans out
 * onto a second two-thread pool; AtomicBoolean flags allow one quick or access-unit probe, one
 * deep probe and one keyframe scan to be claimed at a time. Outcomes reach callers through
 * registered callbacks and a wait-for-next-RAP state, which is armed when lookback finds nothing
 * and cleared by a later RAP, an explicit clear, a timeout check or onTune.
 */
package space.renlenia.player.data

import android.os.SystemClock
import java.io.InputStream
import java.net.URI
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Request

/**
 * Background TS diagnostics — IDR probe, deep segment probe, playlist probe.
 *
 * [onTune] must be called on every new tune to reset stale state.
 * [probeFirstIdrAsync] fetches only the first [QUICK_SCAN_BYTES]
 * and invokes [onQuickIdrProbeComplete] when done.
 * [probePlaylistAsync] fetches the m3u8 and records [lastProbeUri] for recovery boundary.
 */
object HlsTsStartupProbe {

    /**
     * The quick probe requests bytes 0 to 786,431. The deep probe also uses this size as the
     * threshold below which it issues one range request instead of a full fetch.
     */
    private const val QUICK_SCAN_BYTES: Int = 768 * 1024   // first 768 KB — quick IDR probe
    /**
     * Buffer size for streamProbeSegment reads. The cap is checked before each read, so without a
     * Range header the count of scanned bytes can end up to one chunk past the limit.
     */
    private const val STREAM_READ_CHUNK: Int = 64 * 1024

    /**
     * Access-unit recovery uses streaming scan (stop at first valid RAP) up to this cap.
     */
    private const val FULL_SCAN_CAP_BYTES: Long = 24_000_000L

    /**
     * Counted in probeAccessUnitForLoadedSegment before the worker is queued. The fourth and later
     * calls in one tune return at once, and onTune resets the count.
     */
    private const val MAX_ACCESS_UNIT_PROBES_PER_TUNE: Int = 3
    /**
     * With a cap of one, a second findKeyframeRecoveryAsync call in the same tune does not scan;
     * it arms wait-for-next-RAP and reports null.
     */
    private const val MAX_KEYFRAME_SCANS_PER_TUNE: Int = 1
    /** How many segments behind the live edge the keyframe scan may search. */
    private const val MAX_KEYFRAME_LOOKBACK_SEGS: Int = 2
    /** Trailing media time the keyframe scan may search for a RAP boundary. */
    private const val MAX_KEYFRAME_LOOKBACK_MS: Long = 20_000L
    /**
     * The wait age must reach this value before checkWaitForNextRapTimeout fires. The value also
     * appears in the arm and timeout log lines.
     */
    const val WAIT_FOR_NEXT_RAP_TIMEOUT_MS: Long = 12_000L

    /** Shared worker pool for playlist, IDR and deep probes. */
    private val exec: ExecutorService = Executors.newFixedThreadPool(3) { r ->
        Thread(r, "hls-ts-startup-probe").apply { isDaemon = true }
    }

    /** Keyframe lookback runs two segment probes concurrently. */
    private val lookbackExec: ExecutorService = Executors.newFixedThreadPool(2) { r ->
        Thread(r, "hls-keyframe-lookback").apply { isDaemon = true }
    }

    /**
     * Snapshot recorded by noteGoodChannel. The deep probe logs it next to each later result as
     * SEGMENT_COMPARE. durationMs holds lastSegmentDurationMs, while firstFrameMs holds the
     * segmentDurationMs argument given to noteGoodChannel.
     */
    data class SegmentBaseline(
        val channel: String,
        val bytes: Long,
        val durationMs: Long,
        val firstIdrOffset: Int,
        val idrCount: Int,
        val firstFrameMs: Long,
    )

    /**
     * One slot shared by the quick IDR probe and the access-unit probe. Each claims it with
     * compareAndSet(false, true) and releases it on its worker, so the two kinds do not overlap
     * within a tune.
     */
    private val idrRunning = AtomicBoolean(false)
    /**
     * Single-flight flag for probeFullSegmentAsync. It is released by the stale early exit, by the
     * task's finally block, or by onTune and reset.
     */
    private val fullRunning = AtomicBoolean(false)

    /**
     * Generation of the active tune, -1 before the first onTune. Every background task captures
     * its own generation and compares it with this value before it writes state or invokes
     * callbacks.
     */
    @Volatile
    private var currentGeneration: Int = -1

    /**
     * Media URL of the active tune. onTune(ctx, ...) keeps the previous value when given a blank
     * URL, and dropStale compares playlist probes against it.
     */
    @Volatile
    private var currentMediaUrl: String = ""

    /**
     * The access-unit path stores the load length, or the scanner's known size when the load
     * length is not positive; the deep probe stores the caller's value. suggestsLongGopNoSync
     * compares it with 4,000,000.
     */
    @Volatile var lastSegmentBytes: Long = 0L
    /**
     * Set by the access-unit probe only when the media times form a positive range, and set by the
     * deep probe. After onTune it is 0, which suggestsLongGopNoSync treats like an unknown, long
     * segment.
     */
    @Volatile var lastSegmentDurationMs: Long = 0L
    /**
     * Parsed from #EXT-X-TARGETDURATION in runPlaylistProbe; -1 when the tag is absent or the
     * value does not parse.
     */
    @Volatile private var lastTargetDurationSec: Int = -1
    /**
     * Byte offset of the first IDR from whichever probe wrote last, -1 when none was found.
     * noteGoodChannel refuses a baseline while this is negative and lastIdrCount is not positive.
     */
    @Volatile var lastFirstIdrOffset: Int = -1
    /**
     * IDR count from the most recent probe; readyForEarlyKeyframeLookback requires it to be zero
     * or less.
     */
    @Volatile var lastIdrCount: Int = 0
    /**
     * True when the last fetched playlist contained #EXT-X-INDEPENDENT-SEGMENTS, matched
     * case-insensitively. It suppresses the verified-no-RAP notification and the quick-probe
     * missing flag, and it lets a keyframe candidate verify without SPS or PPS.
     */
    @Volatile var lastIndependentSegments: Boolean = false
    /**
     * Channel name from the tune context; only stale-drop log lines read it.
     */
    @Volatile private var lastChannel: String = ""

    /** URI most recently probed (segment or playlist). */
    @Volatile
    private var lastProbeUri: String = ""

    /**
     * Segments from the last parsed playlist, oldest first. Each parse builds a new list and
     * assigns it, so readers never see a list being filled.
     */
    @Volatile
    private var lastPlaylistSegments: List<PlaylistSegment> = emptyList()

    /** Offset back from the live end to the recovery boundary segment; -1 when unknown. */
    @Volatile
    private var lastRecoveryBoundaryOffsetMs: Long = -1L

    /** URI of segment at [lastRecoveryBoundaryOffsetMs]. */
    @Volatile
    private var lastRecoveryBoundarySegUri: String = ""

    /** Result of the last video-only access-unit probe (recovery path). */
    @Volatile
    var lastAccessUnitProbeResult: String = ""

    /**
     * True only when the last probe result starts with HAS_RAP; a verified keyframe recovery also
     * sets it.
     */
    @Volatile
    var lastAccessUnitHasRap: Boolean = false

    /**
     * PTS of the first valid IDR from the last access-unit or recovery probe, -1 when unknown.
     */
    @Volatile
    private var lastFirstValidIdrPts: Long = -1L

    /**
     * Whether the last streaming scan read its segment to the end. readyForEarlyKeyframeLookback
     * trusts a no-RAP result only when this is true, because a partial scan could have stopped
     * before an IDR.
     */
    @Volatile
    var lastScanReachedEof: Boolean = false

    /**
     * Coverage percentage taken from the scanner report; -1 until a probe reports one.
     */
    @Volatile
    var lastScanCoveragePercent: Int = -1

    /**
     * Overwritten only when the report counted at least one PES packet, so a scan without video
     * keeps the codec seen earlier in the tune.
     */
    @Volatile
    var lastVideoCodec: String = ""

    /**
     * Null means no PES has been seen this tune, which is distinct from false.
     */
    @Volatile
    var lastAudSeen: Boolean? = null

    /**
     * Source key of the active tune, taken from TuneContext. It is the default sourceKey of
     * probeAccessUnitForLoadedSegment and appears in most log lines.
     */
    @Volatile
    var currentSourceKey: String = "unknown"

    /** Max [MAX_ACCESS_UNIT_PROBES_PER_TUNE] per tune. */
    @Volatile
    private var accessUnitProbesThisTune: Int = 0

    /**
     * Single-flight flag for findKeyframeRecoveryAsync; runKeyframeRecovery releases it in its
     * finally block before onResult runs.
     */
    private val keyframeScanRunning = AtomicBoolean(false)
    /**
     * Incremented before the scan is queued, so it counts started scans, not completed ones.
     */
    @Volatile
    private var keyframeScansThisTune: Int = 0

    /**
     * Set by markWaitingForNextRap. It is cleared by clearWaitingForNextRap, a timeout, a
     * current-generation HAS_RAP access-unit probe, or onTune.
     */
    @Volatile
    private var waitingForNextRap: Boolean = false

    /**
     * elapsedRealtime at the first arm, 0 when not armed. Arming again while already armed keeps
     * this time, so the timeout is measured from the first arm.
     */
    @Volatile
    private var waitingForNextRapSinceMs: Long = 0L

    /** Avoid duplicate VERIFIED_NO_RAP_EARLY logs per tune. */
    @Volatile
    private var earlyNoRapNotified: Boolean = false

    /**
     * Set by an access-unit scan that reached EOF without a RAP. The quick probe also sets it when
     * no IDR was found and the playlist is not marked independent. reset() and onTune clear it.
     */
    @Volatile
    var lastQuickIdrMissing: Boolean = false

    /**
     * Invoked from the deep probe's finally block with the channel cut to 40 characters, for every
     * current-generation outcome including failures.
     */
    @Volatile
    private var onDeepProbeComplete: ((channel: String, generation: Int) -> Unit)? = null

    /**
     * Invoked on the worker thread after both the quick IDR probe and the access-unit probe,
     * unless the tune has changed.
     */
    @Volatile
    private var onQuickIdrProbeComplete: ((channel: String, generation: Int) -> Unit)? = null

    /**
     * Invoked by maybeNotifyVerifiedNoRap, at most once per tune.
     */
    @Volatile
    private var onVerifiedNoRap: ((channel: String, generation: Int) -> Unit)? = null

    /**
     * Receives the segment's media start time and the first valid IDR PTS when a waited-for RAP
     * appears.
     */
    @Volatile
    private var onNextRapFound: ((generation: Int, segmentStartMs: Long, firstIdrPts: Long) -> Unit)? = null

    /**
     * Called by checkWaitForNextRapTimeout on the caller's thread after the wait has been
     * disarmed.
     */
    @Volatile
    private var onWaitForNextRapTimeout: ((generation: Int) -> Unit)? = null

    /**
     * Makes the check-and-clear of waitingForNextRap atomic between checkWaitForNextRapTimeout and
     * maybeHandleNextRap, so at most one of their callbacks fires for a single arm.
     */
    private val nextRapLock = Any()

    /**
     * Last good-channel baseline. onTune does not clear it, so comparisons can span tunes and
     * channels.
     */
    private val goodBaseline = AtomicReference<SegmentBaseline?>(null)

    /** Segment URIs probed this tune; cleared by [onTune]. */
    @Volatile
    private var probedSegmentUris: MutableSet<String> = LinkedHashSet()

    /**
     * Each callback has a getter and setter; setting null disables it. The fields are volatile, so
     * a callback set while a probe is running is used by that probe's next invocation.
     */
    fun getOnDeepProbeComplete(): ((channel: String, generation: Int) -> Unit)? = onDeepProbeComplete

    fun setOnDeepProbeComplete(callback: ((channel: String, generation: Int) -> Unit)?) {
        onDeepProbeComplete = callback
    }

    fun getOnQuickIdrProbeComplete(): ((channel: String, generation: Int) -> Unit)? = onQuickIdrProbeComplete

    fun setOnQuickIdrProbeComplete(callback: ((channel: String, generation: Int) -> Unit)?) {
        onQuickIdrProbeComplete = callback
    }

    fun getOnVerifiedNoRap(): ((channel: String, generation: Int) -> Unit)? = onVerifiedNoRap

    fun setOnVerifiedNoRap(callback: ((channel: String, generation: Int) -> Unit)?) {
        onVerifiedNoRap = callback
    }

    fun getOnNextRapFound(): ((generation: Int, segmentStartMs: Long, firstIdrPts: Long) -> Unit)? = onNextRapFound

    fun setOnNextRapFound(callback: ((generation: Int, segmentStartMs: Long, firstIdrPts: Long) -> Unit)?) {
        onNextRapFound = callback
    }

    fun getOnWaitForNextRapTimeout(): ((generation: Int) -> Unit)? = onWaitForNextRapTimeout

    fun setOnWaitForNextRapTimeout(callback: ((generation: Int) -> Unit)?) {
        onWaitForNextRapTimeout = callback
    }

    fun isWaitingForNextRap(): Boolean = waitingForNextRap

    /** Elapsed ms since wait-for-next-RAP was armed, or 0 if not armed. */
    fun waitForNextRapAgeMs(): Long {
        // Returns 0 when not armed. A start time of 0 also counts as unarmed, because every clear
        // writes 0.
        if (!waitingForNextRap || waitingForNextRapSinceMs <= 0L) return 0L
        // elapsedRealtime is monotonic and counts deep sleep, so wall-clock changes do not affect
        // the age.
        return SystemClock.elapsedRealtime() - waitingForNextRapSinceMs
    }

    /**
     * Arms the wait and logs once. A call while already armed leaves the start time as it is.
     */
    fun markWaitingForNextRap() {
        if (!waitingForNextRap) {
            waitingForNextRap = true
            waitingForNextRapSinceMs = SystemClock.elapsedRealtime()
            PlaybackLog.event(
                "WAIT_FOR_NEXT_RAP_ARM",
                "generation=$currentGeneration sourceKey=$currentSourceKey " +
                    "timeout_ms=$WAIT_FOR_NEXT_RAP_TIMEOUT_MS",
            )
        } else {
            // Already armed: the flag stays set, and the original start time and single arm log
            // are kept.
            waitingForNextRap = true
        }
    }

    /**
     * Does nothing when not armed, so repeated clears log nothing. The age is read before the
     * fields are reset so the log shows how long the wait lasted.
     */
    fun clearWaitingForNextRap(reason: String = "clear") {
        if (!waitingForNextRap) return
        val ageMs = waitForNextRapAgeMs()
        waitingForNextRap = false
        waitingForNextRapSinceMs = 0L
        PlaybackLog.event(
            "WAIT_FOR_NEXT_RAP_CLEAR",
            "generation=$currentGeneration sourceKey=$currentSourceKey reason=$reason " +
                "age_ms=$ageMs",
        )
    }

    /**
     * Returns true only when this call disarmed the wait. For example, if the wait was armed at
     * 100,000 ms elapsed, a call at 111,999 returns false (age 11,999), while a call at 112,000
     * disarms, logs and invokes onWaitForNextRapTimeout. Calls for an older generation return
     * false.
     */
    fun checkWaitForNextRapTimeout(generation: Int): Boolean {
        if (!waitingForNextRap) return false
        if (generation != currentGeneration) return false
        val ageMs = waitForNextRapAgeMs()
        if (ageMs < WAIT_FOR_NEXT_RAP_TIMEOUT_MS) return false
        // Re-checked under the lock because maybeHandleNextRap may have cleared the flag since the
        // unlocked check. In that case the found RAP wins and no timeout fires.
        synchronized(nextRapLock) {
            if (!waitingForNextRap) return false
            waitingForNextRap = false
            waitingForNextRapSinceMs = 0L
        }
        PlaybackLog.event(
            "WAIT_FOR_NEXT_RAP_TIMEOUT",
            "generation=$generation sourceKey=$currentSourceKey age_ms=$ageMs " +
                "timeout_ms=$WAIT_FOR_NEXT_RAP_TIMEOUT_MS " +
                "action=escape_to_live_tip",
        )
        // Invoked outside the lock, on the thread that called this check.
        onWaitForNextRapTimeout?.invoke(generation)
        return true
    }

    fun accessUnitProbeCount(): Int = accessUnitProbesThisTune

    /**
     * True only after at least one access-unit probe this tune read a segment to EOF and found no
     * RAP and no IDR, with one of the three listed results. A scan that stopped at its byte cap
     * leaves lastScanReachedEof false and never qualifies.
     */
    fun readyForEarlyKeyframeLookback(): Boolean =
        accessUnitProbesThisTune >= 1 &&
            lastScanReachedEof &&
            !lastAccessUnitHasRap &&
            lastIdrCount <= 0 &&
            (
                lastAccessUnitProbeResult == "PARAM_SETS_NO_RAP" ||
                    lastAccessUnitProbeResult == "NO_IDR" ||
                    lastAccessUnitProbeResult == "NO_VIDEO_PES"
                )

    /** Same as [readyForEarlyKeyframeLookback]. */
    fun readyForKeyframeRecovery(): Boolean = readyForEarlyKeyframeLookback()

    fun suggestsNoRapInStartupSegments(): Boolean = readyForEarlyKeyframeLookback()

    /**
     * Adds a size and duration test. A 5,000,000-byte segment lasting 10,000 ms qualifies, and so
     * does one whose duration is still 0. A 6,000 ms segment of that size does not.
     */
    fun suggestsLongGopNoSync(): Boolean =
        suggestsNoRapInStartupSegments() &&
            lastSegmentBytes > 4_000_000L &&
            (lastSegmentDurationMs >= 8_000L || lastSegmentDurationMs <= 0L)

    fun getCurrentGeneration(): Int = currentGeneration

    fun getLastTargetDurationSec(): Int = lastTargetDurationSec

    fun getLastChannel(): String = lastChannel

    fun getLastProbeUri(): String = lastProbeUri

    fun getLastPlaylistSegments(): List<PlaylistSegment> = lastPlaylistSegments

    fun getLastRecoveryBoundaryOffsetMs(): Long = lastRecoveryBoundaryOffsetMs

    fun getLastRecoveryBoundarySegUri(): String = lastRecoveryBoundarySegUri

    fun getLastFirstValidIdrPts(): Long = lastFirstValidIdrPts

    fun getCurrentMediaUrl(): String = currentMediaUrl

    /**
     * offsetMs is a distance back from the live end. Verified results come from a byte scan that
     * found an IDR. Playlist bootstrap results carry verified false, unset IDR fields and a
     * position clamped to 12 to 60 s.
     */
    data class KeyframeRecovery(
        val offsetMs: Long,
        val segmentUri: String,
        val firstIdrOffset: Int,
        val idrCount: Int,
        val firstIdrPts: Long,
        val spsSeen: Boolean,
        val ppsSeen: Boolean,
        val segmentsScanned: Int,
        val probeResult: String,
        val codec: String,
        val verified: Boolean = true,
        /** True when bootstrap came from [findPlaylistBoundaryBootstrap]. */
        val playlistBoundary: Boolean = false,
        val selectedSequence: Int = -1,
        val selectedSegmentDurationMs: Long = -1L,
    )

    /**
     * durationMs is EXTINF seconds times 1000, at least 1. uri is absolute when the base URL could
     * be parsed.
     */
    data class PlaylistSegment(val durationMs: Long, val uri: String)

    /**
     * Clears state for a new tune; call before any probe starts.
     */
    fun onTune(generation: Int, channel: String, mediaUrl: String) {
        /**
         * Written before delegating, so with this overload a blank mediaUrl replaces the previous
         * URL instead of being kept.
         */
        currentMediaUrl = mediaUrl
        onTune(
            TuneContext.from(generation, channel, mediaUrl),
            mediaUrl,
        )
    }

    /**
     * Bumping the generation makes every in-flight task from the old tune drop its results, and
     * the field resets remove what that tune left. Probes for the new generation rely on both
     * having happened first.
     */
    fun onTune(ctx: TuneContext, mediaUrl: String) {
        // Written first so that old-generation workers that check while the reset is running
        // already see themselves as stale.
        currentGeneration = ctx.generation
        currentMediaUrl = mediaUrl.ifBlank { currentMediaUrl }
        currentSourceKey = ctx.sourceKey
        lastSegmentBytes = 0L
        lastSegmentDurationMs = 0L
        lastTargetDurationSec = -1
        lastFirstIdrOffset = -1
        lastIdrCount = 0
        lastIndependentSegments = false
        lastQuickIdrMissing = false
        lastChannel = ctx.channelName
        lastProbeUri = ""
        lastPlaylistSegments = emptyList()
        lastRecoveryBoundaryOffsetMs = -1L
        lastRecoveryBoundarySegUri = ""
        lastAccessUnitProbeResult = ""
        lastAccessUnitHasRap = false
        lastFirstValidIdrPts = -1L
        lastScanReachedEof = false
        lastScanCoveragePercent = -1
        lastVideoCodec = ""
        lastAudSeen = null
        accessUnitProbesThisTune = 0
        keyframeScansThisTune = 0
        earlyNoRapNotified = false
        waitingForNextRap = false
        waitingForNextRapSinceMs = 0L
        // The set is locked on itself and cleared in place, so code holding the same reference
        // also sees it empty.
        synchronized(probedSegmentUris) {
            probedSegmentUris.clear()
        }
        // Freeing the single-flight flags lets the new tune start probes at once, even while an
        // old-generation worker is still finishing.
        idrRunning.set(false)
        fullRunning.set(false)
        keyframeScanRunning.set(false)
        PlaybackLog.event(
            "PROBE_STATE_RESET",
            "generation=${ctx.generation} channel=${ctx.channelName} sourceKey=${ctx.sourceKey} " +
                "urlHash=${ctx.originalUrlHash} " +
                "url=${PlaybackLog.redactUrl(currentMediaUrl)}",
        )
    }

    /** True when [generation] is still the active tune. */
    fun belongsToCurrentTune(generation: Int): Boolean =
        generation == currentGeneration

    /**
     * Fetches the playlist when no recovery boundary of at least 8 s is known yet;
     * returns whether such a boundary is known.
     */
    fun ensurePlaylistBoundary(playlistUrl: String, generation: Int): Boolean {
        // Blocking: the HTTP call runs on the caller's thread. A stale generation returns false
        // without fetching.
        if (generation != currentGeneration) return false
        // A known boundary of at least 8,000 ms returns true without a network call.
        if (lastRecoveryBoundaryOffsetMs >= 8_000L) return true
        if (playlistUrl.isBlank()) return false
        return try {
            val request = Request.Builder()
                .url(playlistUrl)
                .header("User-Agent", "RenleNia/3.1.69 (Linux; Android)")
                .get()
                .build()
            // use closes the response on every path, including the early returns inside the block.
            PlaylistApi.sharedClient().newCall(request).execute().use { response ->
                if (generation != currentGeneration || !response.isSuccessful) return false
                // A missing body becomes an empty string and returns false.
                val playlist = response.body?.string().orEmpty()
                if (playlist.isBlank()) return false
                lastIndependentSegments =
                    playlist.contains("#EXT-X-INDEPENDENT-SEGMENTS", ignoreCase = true)
                val segs = parseMediaSegments(playlist, playlistUrl)
                lastPlaylistSegments = segs
                // For example, segments of 6,000, 6,000 and 4,000 ms give a boundary of 10,000 ms
                // at the middle one, so the call returns true; two 4,000 ms tail segments give
                // exactly 8,000 and also return true.
                val boundary = computePreviousCompleteBoundary(segs)
                lastRecoveryBoundaryOffsetMs = boundary.first
                lastRecoveryBoundarySegUri = boundary.second
                PlaybackLog.event(
                    "HLS_PLAYLIST_BOUNDARY",
                    "generation=$generation segments=${segs.size} prevCompleteOffsetMs=${boundary.first} " +
                        "prevCompleteUri=${PlaybackLog.redactUrl(boundary.second)}",
                )
                boundary.first >= 8_000L
            }
        } catch (_: Exception) {
            // Network, URL and parse errors all return false. Fields already written before the
            // error stay written.
            false
        }
    }

    fun previousCompleteSegmentOffsetMs(): Long = lastRecoveryBoundaryOffsetMs

    fun previousCompleteSegmentUri(): String = lastRecoveryBoundarySegUri

    /**
     * Video-only access-unit probe on a loaded media segment.
     */
    fun probeAccessUnitForLoadedSegment(
        segmentUrl: String,
        channel: String,
        generation: Int,
        mediaStartMs: Long,
        mediaEndMs: Long,
        loadLength: Long,
        sourceKey: String = currentSourceKey,
    ) {
        // Filters run on the caller's thread in this order: blank URL, stale generation, per-tune
        // cap, then the single-flight claim. A rejected call never uses up a probe slot.
        if (segmentUrl.isBlank()) return
        if (generation != currentGeneration) return
        if (accessUnitProbesThisTune >= MAX_ACCESS_UNIT_PROBES_PER_TUNE) return
        if (!idrRunning.compareAndSet(false, true)) return
        // Counted only after the claim succeeds. probeIndex captures the 1-based index for the log
        // before another call can change it.
        accessUnitProbesThisTune += 1
        val probeIndex = accessUnitProbesThisTune
        exec.execute {
            // The tune may have changed while the task was queued. The slot is released here
            // because the try/finally below is not entered.
            if (dropStale(generation, "access_unit")) {
                idrRunning.set(false)
                return@execute
            }
            try {
                // Blocking streamed read on the pool thread. A positive load length bounds the
                // Range request; otherwise the scan stops at FULL_SCAN_CAP_BYTES or EOF.
                val report = streamProbeSegment(
                    url = segmentUrl,
                    knownBytes = loadLength.coerceAtLeast(0L),
                )
                // A null report still passes through finally, which releases the slot and invokes
                // onQuickIdrProbeComplete for a current tune.
                if (report == null) return@execute
                if (dropStale(generation, "access_unit")) {
                    idrRunning.set(false)
                    return@execute
                }
                // Runs before the logs and the two notifications below, which read the fields it
                // sets.
                applyAccessUnitResult(
                    report = report,
                    loadLength = loadLength,
                    probeUri = segmentUrl,
                    mediaStartMs = mediaStartMs,
                    mediaEndMs = mediaEndMs,
                )
                // Hex hash of the URL lets log lines about one segment be matched without printing
                // the URL.
                val segHash = segmentUrl.hashCode().toString(16)
                // Several values are logged under two keys each; for example, idrCount repeats
                // validIdrCount and firstIdrPts repeats firstValidIdrPts.
                PlaybackLog.event(
                    "VIDEO_ACCESS_UNIT_PROBE",
                    "generation=$generation channel=${channel.take(40)} " +
                        "sourceKey=$sourceKey probeIndex=$probeIndex " +
                        "segmentUriHash=$segHash segmentMediaStartMs=$mediaStartMs " +
                        "segmentMediaEndMs=$mediaEndMs knownBytes=${report.knownBytes} " +
                        "scannedBytes=${report.scannedBytes} scanCoveragePercent=${report.scanCoveragePercent} " +
                        "scanReachedEof=${report.scanReachedEof} videoPid=${report.videoPid} " +
                        "codec=${report.codec} streamType=${report.streamType} " +
                        "nalTypesSeen=${report.nalTypesSeen} " +
                        "nonIdrCount=${report.nonIdrCount} " +
                        "validIdrCount=${report.validIdrCount} " +
                        "idrCount=${report.validIdrCount} " +
                        "nonIdrRapCount=${report.nonIdrRapCount} " +
                        "firstValidIdrOffset=${report.firstValidIdrOffset} " +
                        "firstIdrByteOffset=${report.firstValidIdrOffset} " +
                        "firstValidIdrPts=${report.firstValidIdrPts} " +
                        "firstIdrPts=${report.firstValidIdrPts} " +
                        "spsSeen=${report.spsSeen} ppsSeen=${report.ppsSeen} audSeen=${report.audSeen} " +
                        "pesPackets=${report.pesPackets} tsPackets=${report.tsPackets} " +
                        "continuityErrors=${report.continuityErrors} " +
                        "syncErrors=${report.syncErrors} " +
                        "probeResult=${report.probeResult} independentSegments=$lastIndependentSegments " +
                        "uri=${PlaybackLog.redactUrl(segmentUrl)}",
                )
                PlaybackLog.event(
                    "HLS_IDR_PROBE",
                    "channel=${channel.take(40)} sourceKey=$sourceKey generation=$generation " +
                        "scan=stream_until_rap_or_eof firstIdrOffset=${report.firstValidIdrOffset} " +
                        "idrCount=${report.validIdrCount} scanReachedEof=${report.scanReachedEof} " +
                        "scanCoveragePercent=${report.scanCoveragePercent} probeResult=${report.probeResult} " +
                        "uri=${PlaybackLog.redactUrl(segmentUrl)}",
                )
                // Must follow applyAccessUnitResult because it reads lastScanReachedEof,
                // lastIdrCount and lastAccessUnitProbeResult.
                maybeNotifyVerifiedNoRap(
                    channelName = channel,
                    generation = generation,
                )
                // Acts only while wait-for-next-RAP is armed.
                maybeHandleNextRap(
                    report = report,
                    segmentMediaStartMs = mediaStartMs,
                    generation = generation,
                )
            } catch (t: Exception) {
                // Failures for an old tune are not logged; finally still runs and releases the
                // slot.
                if (dropStale(generation, "access_unit")) return@execute
                PlaybackLog.event(
                    "VIDEO_ACCESS_UNIT_PROBE",
                    "generation=$generation channel=${channel.take(40)} " +
                        "sourceKey=$sourceKey ok=false " +
                        "err=${(t.message ?: t.javaClass.simpleName).take(80)}",
                )
            } finally {
                // Released before the callback, so the callback can start another probe at once.
                idrRunning.set(false)
                if (!dropStale(generation, "access_unit")) {
                    onQuickIdrProbeComplete?.invoke(
                        channel.take(40),
                        generation,
                    )
                }
            }
        }
    }

    /**
     * Fires at most once per tune. It requires that the latest state qualify for early lookback
     * and that the playlist did not declare independent segments. The flag is set before logging
     * and invoking.
     */
    private fun maybeNotifyVerifiedNoRap(
        channelName: String,
        generation: Int,
    ) {
        if (earlyNoRapNotified) return
        if (!readyForEarlyKeyframeLookback()) return
        if (lastIndependentSegments) return
        earlyNoRapNotified = true
        PlaybackLog.event(
            "VERIFIED_NO_RAP_EARLY",
            "generation=$generation channel=${channelName.take(40)} " +
                "sourceKey=$currentSourceKey probeResult=$lastAccessUnitProbeResult " +
                "scanReachedEof=$lastScanReachedEof",
        )
        onVerifiedNoRap?.invoke(
            channelName.take(40),
            generation,
        )
    }

    /**
     * Consumes the wait when a current-generation probe reports HAS_RAP with at least one valid
     * IDR. The locked re-check keeps it and checkWaitForNextRapTimeout from both firing for one
     * arm.
     */
    private fun maybeHandleNextRap(
        report: TsSegmentDiagnostic.AccessUnitReport,
        segmentMediaStartMs: Long,
        generation: Int,
    ) {
        if (!waitingForNextRap) return
        if (generation != currentGeneration) return
        if (!report.probeResult.startsWith("HAS_RAP") || report.validIdrCount <= 0) return

        synchronized(nextRapLock) {
            if (!waitingForNextRap) return
            waitingForNextRap = false
            waitingForNextRapSinceMs = 0L
        }
        PlaybackLog.event(
            "NEXT_RAP_FOUND",
            "generation=$generation sourceKey=$currentSourceKey " +
                "segmentStartMs=$segmentMediaStartMs " +
                "firstValidIdrPts=${report.firstValidIdrPts} " +
                "probeResult=${report.probeResult}",
        )
        // Runs on the probe worker thread.
        onNextRapFound?.invoke(generation, segmentMediaStartMs, report.firstValidIdrPts)
    }

    /**
     * Copies a streaming report into the shared fields. With loadLength 0 and knownBytes
     * 3,200,000, lastSegmentBytes becomes 3,200,000. Media times 10,000 to 16,000 give 6,000 ms;
     * an end that is not after the start leaves the previous duration.
     */
    private fun applyAccessUnitResult(
        report: TsSegmentDiagnostic.AccessUnitReport,
        loadLength: Long,
        probeUri: String,
        mediaStartMs: Long,
        mediaEndMs: Long,
    ) {
        lastFirstIdrOffset = report.firstValidIdrOffset
        lastIdrCount = report.validIdrCount
        lastSegmentBytes = loadLength.takeIf { it > 0L } ?: report.knownBytes
        if (mediaStartMs >= 0L && mediaEndMs > mediaStartMs) {
            lastSegmentDurationMs = mediaEndMs - mediaStartMs
        }
        lastProbeUri = probeUri
        lastAccessUnitProbeResult = report.probeResult
        lastAccessUnitHasRap = report.probeResult.startsWith("HAS_RAP")
        lastFirstValidIdrPts = report.firstValidIdrPts
        lastScanReachedEof = report.scanReachedEof
        lastScanCoveragePercent = report.scanCoveragePercent
        // Marked missing only when the whole segment was read. A capped scan with no RAP leaves
        // the flag false.
        lastQuickIdrMissing = report.scanReachedEof && !lastAccessUnitHasRap
        // Codec and AUD flags are trusted only when video PES packets were actually parsed.
        if (report.pesPackets > 0) {
            lastVideoCodec = report.codec
            lastAudSeen = report.audSeen
        }
    }

    /** Fetches the media playlist in the background and records its boundary data. */
    fun probePlaylistAsync(playlistUrl: String, channel: String, generation: Int) {
        // No generation check here; runPlaylistProbe checks the generation and compares the
        // playlist URL with currentMediaUrl on the worker.
        if (playlistUrl.isBlank()) return
        exec.execute { runPlaylistProbe(generation, playlistUrl, channel) }
    }

    /**
     * Records a baseline only when there is a positive duration, a positive stored segment size
     * and some IDR evidence. Otherwise the previous baseline stays.
     */
    fun noteGoodChannel(channel: String, segmentDurationMs: Long) {
        if (segmentDurationMs <= 0L || lastSegmentBytes <= 0L) return
        if (lastFirstIdrOffset < 0 && lastIdrCount <= 0) return
        goodBaseline.set(
            SegmentBaseline(
                channel = channel.take(40),
                bytes = lastSegmentBytes,
                durationMs = lastSegmentDurationMs,
                firstIdrOffset = lastFirstIdrOffset,
                idrCount = lastIdrCount,
                firstFrameMs = segmentDurationMs,
            ),
        )
    }

    /**
     * Frees the quick/access-unit and deep flags and clears the quick-missing flag. Unlike onTune
     * it leaves the generation, counters, keyframe flag and wait state as they are.
     */
    fun reset() {
        idrRunning.set(false)
        fullRunning.set(false)
        lastQuickIdrMissing = false
    }

    /**
     * Fetches and scans the first [QUICK_SCAN_BYTES] of a segment for PAT/PMT/IDR.
     */
    fun probeFirstIdrAsync(segmentUrl: String, channel: String, generation: Int) {
        // Unlike the access-unit probe, this path has no per-tune cap and no generation check
        // before queuing; staleness is checked on the worker.
        if (segmentUrl.isBlank()) return
        // Captured on the caller's thread so the multi-audio result is tied to the URL current at
        // request time. A blank capture falls back to currentMediaUrl later.
        val mediaUrl = currentMediaUrl
        if (!idrRunning.compareAndSet(false, true)) return
        exec.execute { runQuickIdrProbe(generation, segmentUrl, channel, mediaUrl) }
    }

    /**
     * Fetches up to [FULL_SCAN_CAP_BYTES] of a segment for a diagnostic deep probe
     * on the worker pool.
     */
    fun probeFullSegmentAsync(
        segmentUrl: String,
        channel: String,
        generation: Int,
        segmentBytes: Long,
        segmentDurationMs: Long,
    ) {
        if (segmentUrl.isBlank()) return
        val mediaUrl = currentMediaUrl
        if (!fullRunning.compareAndSet(false, true)) return
        exec.execute {
            if (dropStale(generation, "deep")) {
                fullRunning.set(false)
                return@execute
            }
            try {
                // A segmentBytes of 500,000 scans 500,000 bytes. Zero or a negative value means
                // unknown and uses the 24,000,000 cap, and 30,000,000 is clipped to that cap.
                val scanBytes = minOf(
                    segmentBytes.takeIf { it > 0L } ?: FULL_SCAN_CAP_BYTES,
                    FULL_SCAN_CAP_BYTES,
                )
                // At or below QUICK_SCAN_BYTES this is one range request for bytes 0 to
                // scanBytes-1. Above it, fetchFull is used, which switches to a range request
                // itself when Content-Length exceeds the limit.
                val bytes = if (scanBytes <= QUICK_SCAN_BYTES.toLong()) {
                    fetchRange(segmentUrl, 0L, scanBytes - 1L)
                } else {
                    fetchFull(segmentUrl, scanBytes)
                } ?: return@execute
                if (dropStale(generation, "deep")) {
                    fullRunning.set(false)
                    return@execute
                }
                // Analyzes the whole buffer in memory, unlike the streaming scanner used by the
                // access-unit and keyframe probes.
                val report = TsSegmentDiagnostic.analyze(bytes)
                lastFirstIdrOffset = report.firstIdrOffset
                lastIdrCount = report.idrCount
                // Stores the caller-supplied size and duration, not measured values.
                lastSegmentBytes = segmentBytes
                lastSegmentDurationMs = segmentDurationMs
                lastProbeUri = segmentUrl
                // runCatching swallows multi-audio failures, so they cannot skip the log lines or
                // the deep-probe callback.
                runCatching {
                    val multiAudioReport = MultiAudioPmtProbe.analyze(bytes)
                    MultiAudioPathController.onProbeResult(
                        generation = generation,
                        probeChannel = channel,
                        probeUrl = mediaUrl.ifBlank { currentMediaUrl },
                        probe = multiAudioReport,
                    )
                }
                PlaybackLog.event(
                    "HLS_TS_DEEP_PROBE",
                    "channel=${channel.take(40)} generation=$generation " +
                        "knownBytes=$segmentBytes durationMs=$segmentDurationMs " +
                        "independentSegments=$lastIndependentSegments ${TsSegmentDiagnostic.formatReport(report)} " +
                        "uri=${PlaybackLog.redactUrl(segmentUrl)}",
                )
                // The baseline may come from an earlier tune or another channel.
                goodBaseline.get()?.let { good ->
                    PlaybackLog.event(
                        "SEGMENT_COMPARE",
                        "bad_channel=${channel.take(40)} " +
                            "good_channel=${good.channel} bad_bytes=$segmentBytes good_bytes=${good.bytes} " +
                            "bad_idrOffset=${report.firstIdrOffset} good_idrOffset=${good.firstIdrOffset} " +
                            "bad_idrCount=${report.idrCount} good_idrCount=${good.idrCount} " +
                            "bad_durationMs=$segmentDurationMs good_durationMs=${good.durationMs} " +
                            "good_firstFrameMs=${good.firstFrameMs}",
                    )
                }
            } catch (t: Exception) {
                if (!dropStale(generation, "deep")) {
                    PlaybackLog.event(
                        "HLS_TS_DEEP_PROBE",
                        "channel=${channel.take(40)} generation=$generation " +
                            "ok=false err=${(t.message ?: t.javaClass.simpleName).take(80)}",
                    )
                }
            } finally {
                // Released before the callback so the callback can queue another deep probe.
                fullRunning.set(false)
                if (!dropStale(generation, "deep")) {
                    onDeepProbeComplete?.invoke(
                        channel.take(40),
                        generation,
                    )
                }
            }
        }
    }

    /**
     * Fetches a fixed leading range and analyzes it, then updates the IDR fields and lastProbeUri.
     * Its finally block derives lastQuickIdrMissing from whatever IDR state is present.
     */
    private fun runQuickIdrProbe(
        generation: Int,
        segmentUrl: String,
        channelName: String,
        mediaUrl: String,
    ) {
        // Stale before starting, so the slot is released here; the finally block below is not
        // reached.
        if (dropStale(generation, "quick_idr")) {
            idrRunning.set(false)
            return
        }
        try {
            val bytes = fetchRange(segmentUrl, 0L, (QUICK_SCAN_BYTES - 1).toLong())
                ?: return
            // A stale drop after the fetch still goes through finally, which only releases
            // idrRunning.
            if (dropStale(generation, "quick_idr")) return
            val report = TsSegmentDiagnostic.analyze(bytes)
            lastFirstIdrOffset = report.firstIdrOffset
            lastIdrCount = report.idrCount
            lastProbeUri = segmentUrl
            PlaybackLog.event(
                "HLS_IDR_PROBE",
                "channel=${channelName.take(40)} generation=$generation " +
                    "scan=quick ${TsSegmentDiagnostic.formatReport(report)} " +
                    "uri=${PlaybackLog.redactUrl(segmentUrl)}",
            )
            runCatching {
                val multiAudioReport = MultiAudioPmtProbe.analyze(bytes)
                MultiAudioPathController.onProbeResult(
                    generation = generation,
                    probeChannel = channelName,
                    probeUrl = mediaUrl.ifBlank { currentMediaUrl },
                    probe = multiAudioReport,
                )
            }
        } catch (t: Exception) {
            if (!dropStale(generation, "quick_idr")) {
                PlaybackLog.event(
                    "HLS_IDR_PROBE",
                    "channel=${channelName.take(40)} generation=$generation " +
                        "ok=false err=${(t.message ?: t.javaClass.simpleName).take(80)}",
                )
            }
        } finally {
            if (!dropStale(generation, "quick_idr")) {
                // Uses the current IDR fields, which may come from an earlier probe when this
                // fetch failed or returned null. For example, a non-independent playlist with
                // offset -1 and count 0 gives true.
                lastQuickIdrMissing = !lastIndependentSegments &&
                    lastFirstIdrOffset < 0 &&
                    lastIdrCount <= 0
            }
            // Released between the two staleness checks; the callback runs after the release.
            idrRunning.set(false)
            if (!dropStale(generation, "quick_idr")) {
                onQuickIdrProbeComplete?.invoke(
                    channelName.take(40),
                    generation,
                )
            }
        }
    }

    /**
     * Checks staleness before the request, after the response arrives and again before writing,
     * because the generation or URL can change during each blocking step.
     */
    private fun runPlaylistProbe(
        generation: Int,
        playlistUrl: String,
        channelName: String,
    ) {
        if (dropStale(generation, "playlist", playlistUrl)) return
        try {
            val request = Request.Builder()
                .url(playlistUrl)
                .header("User-Agent", "RenleNia/3.1.69 (Linux; Android)")
                .get()
                .build()
            PlaylistApi.sharedClient().newCall(request).execute().use { response ->
                if (dropStale(generation, "playlist", playlistUrl)) return
                // A non-success status is logged with its code and leaves all state unchanged.
                if (!response.isSuccessful) {
                    PlaybackLog.event(
                        "HLS_PLAYLIST_PROBE",
                        "channel=${channelName.take(40)} " +
                            "generation=$generation ok=false code=${response.code}",
                    )
                    return
                }
                val body = response.body?.string().orEmpty()
                // Each regex takes its first match, and absent or unparseable values become -1.
                // Media sequence and discontinuity sequence are only logged here.
                val target = Regex("#EXT-X-TARGETDURATION:(\\d+)")
                    .find(body)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: -1
                val mediaSeq = Regex("#EXT-X-MEDIA-SEQUENCE:(\\d+)")
                    .find(body)?.groupValues?.getOrNull(1)?.toLongOrNull() ?: -1L
                val discoSeq = Regex("#EXT-X-DISCONTINUITY-SEQUENCE:(\\d+)")
                    .find(body)?.groupValues?.getOrNull(1)?.toLongOrNull() ?: -1L
                val independent = body.contains("#EXT-X-INDEPENDENT-SEGMENTS", ignoreCase = true)
                if (dropStale(generation, "playlist", playlistUrl)) return
                lastIndependentSegments = independent
                lastTargetDurationSec = target
                lastProbeUri = playlistUrl
                val segs = parseMediaSegments(body, playlistUrl)
                lastPlaylistSegments = segs
                val boundary = computePreviousCompleteBoundary(segs)
                lastRecoveryBoundaryOffsetMs = boundary.first
                lastRecoveryBoundarySegUri = boundary.second
                // EXTINF seconds are rebuilt from the stored milliseconds for the log, so 5,005 ms
                // prints as 5.005.
                val extinfSec = segs.map { it.durationMs / 1000.0 }
                val lastExtinf = extinfSec.lastOrNull() ?: -1.0
                val maxExtinf = extinfSec.maxOrNull() ?: -1.0
                PlaybackLog.event(
                    "HLS_PLAYLIST_PROBE",
                    "channel=${channelName.take(40)} generation=$generation " +
                        "targetDuration=$target mediaSequence=$mediaSeq " +
                        "discontinuitySequence=$discoSeq independentSegments=$independent " +
                        "segments=${segs.size} lastExtinfSec=$lastExtinf " +
                        "maxExtinfSec=$maxExtinf bytes=${body.length} " +
                        "prevCompleteOffsetMs=${boundary.first} " +
                        "prevCompleteUri=${PlaybackLog.redactUrl(boundary.second)}",
                )
            }
        } catch (t: Exception) {
            if (dropStale(generation, "playlist", playlistUrl)) return
            PlaybackLog.event(
                "HLS_PLAYLIST_PROBE",
                "channel=${channelName.take(40)} generation=$generation " +
                    "ok=false err=${(t.message ?: t.javaClass.simpleName).take(80)}",
            )
        }
    }

    /**
     * Boundary at the second-to-last segment: offset back from the live end
     * and that segment's URI.
     */
    private fun computePreviousCompleteBoundary(
        segs: List<PlaylistSegment>,
    ): Pair<Long, String> {
        // Fewer than two segments give -1 and an empty URI, which makes ensurePlaylistBoundary
        // return false.
        if (segs.size < 2) return -1L to ""
        val idx = (segs.size - 2).coerceAtLeast(0)
        // The sum covers the boundary segment and the last one. Durations 4,000, 6,000, 6,000 and
        // 5,000 give index 2 and 11,000 ms.
        val offsetMs = segs.subList(idx, segs.size).sumOf { it.durationMs }
        return offsetMs to segs[idx].uri
    }

    /**
     * Playlist-only boundary bootstrap.
     * Marks the segment boundary as [KeyframeRecovery.playlistBoundary] — not a verified RAP seek.
     */
    fun findPlaylistBoundaryBootstrap(
        playlistUrl: String,
        generation: Int,
        playlistSegmentsBack: Int = 3,
    ): KeyframeRecovery? {
        // Blocking: the playlist is fetched on the caller's thread.
        if (playlistUrl.isBlank()) return null
        if (generation != currentGeneration) {
            PlaybackLog.event(
                "PLAYLIST_BOUNDARY_BOOTSTRAP",
                "generation=$generation currentGeneration=$currentGeneration " +
                    "ok=false reason=generation_mismatch",
            )
            return null
        }
        return try {
            val request = Request.Builder()
                .url(playlistUrl)
                .header("User-Agent", "RenleNia/3.1.69 (Linux; Android)")
                .get()
                .build()
            PlaylistApi.sharedClient().newCall(request).execute().use { response ->
                if (generation != currentGeneration) return null
                if (!response.isSuccessful) return null
                val body = response.body?.string().orEmpty()
                if (body.isBlank()) return null
                lastIndependentSegments =
                    body.contains("#EXT-X-INDEPENDENT-SEGMENTS", ignoreCase = true)
                // Reads only the first MEDIA-SEQUENCE line; -1 when it is absent or not an Int.
                val mediaSequence = parseMediaSequence(body)
                val segs = parseMediaSegments(body, playlistUrl)
                lastPlaylistSegments = segs
                val boundary = computeSegmentsBackBoundary(segs, playlistSegmentsBack)
                    ?: return null
                val (offsetMs, segUri, segmentsBack) = boundary
                lastRecoveryBoundaryOffsetMs = offsetMs
                lastRecoveryBoundarySegUri = segUri
                // Recovers the playlist index the boundary came from. Six segments and 3 back give
                // index 2, and a media sequence of 1,000 then gives selectedSequence 1,002.
                val boundaryIndex = (segs.size - 1 - segmentsBack).coerceAtLeast(0)
                val selectedSequence = if (mediaSequence >= 0) {
                    mediaSequence + boundaryIndex
                } else {
                    -1
                }
                val selectedSegmentDurationMs = segs.getOrNull(boundaryIndex)?.durationMs ?: -1L
                // 8,000 becomes 12,000, 75,000 becomes 60,000 and 20,000 is unchanged. The
                // unclamped offset is what was stored in lastRecoveryBoundaryOffsetMs.
                val chosenPositionMs = offsetMs.coerceIn(12_000L, 60_000L)
                PlaybackLog.event(
                    "PLAYLIST_BOUNDARY_BOOTSTRAP",
                    "generation=$generation segments=${segs.size} " +
                        "segmentsBack=$segmentsBack mediaSequence=$mediaSequence " +
                        "selectedSequence=$selectedSequence " +
                        "selectedSegmentDurationMs=$selectedSegmentDurationMs " +
                        "chosenPositionMs=$chosenPositionMs " +
                        "uri=${PlaybackLog.redactUrl(segUri)}",
                )
                KeyframeRecovery(
                    offsetMs = chosenPositionMs,
                    segmentUri = segUri,
                    firstIdrOffset = -1,
                    idrCount = 0,
                    firstIdrPts = -1L,
                    spsSeen = false,
                    ppsSeen = false,
                    segmentsScanned = segmentsBack,
                    probeResult = "PLAYLIST_BOUNDARY_BOOTSTRAP",
                    codec = "unknown",
                    verified = false,
                    playlistBoundary = true,
                    selectedSequence = selectedSequence,
                    selectedSegmentDurationMs = selectedSegmentDurationMs,
                )
            }
        } catch (_: Exception) {
            // Any network or parse failure returns null without logging.
            null
        }
    }

    /**
     * segmentsBack is clamped to 1 through 12 and the index to at least 0. Five 6,000 ms segments
     * with segmentsBack 3 give index 1, 24,000 ms and a count of 3. segmentsBack 20 gives index 0,
     * 30,000 ms and 4. Fewer than two segments return null.
     */
    fun computeSegmentsBackBoundary(
        segs: List<PlaylistSegment>,
        segmentsBack: Int,
    ): Triple<Long, String, Int>? {
        if (segs.size < 2) return null
        val lastIdx = segs.size - 1
        val idx = (lastIdx - segmentsBack.coerceIn(1, 12)).coerceAtLeast(0)
        if (idx >= lastIdx) return null
        val offsetMs = segs.subList(idx, segs.size).sumOf { it.durationMs }
        return Triple(offsetMs, segs[idx].uri, lastIdx - idx)
    }

    /**
     * onResult is called synchronously for a blank URL or when the cap is reached. It is not
     * called at all when a scan is already running. Otherwise it is called exactly once on a pool
     * thread.
     */
    fun findKeyframeRecoveryAsync(
        playlistUrl: String,
        channel: String,
        generation: Int,
        onResult: (KeyframeRecovery?) -> Unit,
    ) {
        if (playlistUrl.isBlank()) {
            onResult(null)
            return
        }
        // The cap is reached before the running check, so a capped call arms the wait even if a
        // scan is still in progress.
        if (keyframeScansThisTune >= MAX_KEYFRAME_SCANS_PER_TUNE) {
            PlaybackLog.event(
                "KEYFRAME_RECOVERY_SCAN",
                "generation=$generation channel=${channel.take(40)} " +
                    "sourceKey=$currentSourceKey phase=cap_reached " +
                    "scans=$keyframeScansThisTune action=wait_for_next_rap",
            )
            markWaitingForNextRap()
            onResult(null)
            return
        }
        if (!keyframeScanRunning.compareAndSet(false, true)) {
            PlaybackLog.event(
                "KEYFRAME_RECOVERY_SCAN",
                "generation=$generation channel=${channel.take(40)} " +
                    "sourceKey=$currentSourceKey phase=already_running action=skip_duplicate",
            )
            return
        }
        // Counted before queuing, so a scan that later ends stale still uses up the tune's only
        // scan.
        keyframeScansThisTune += 1
        exec.execute {
            runKeyframeRecovery(generation, playlistUrl, onResult, channel)
        }
    }

    /**
     * idx is the playlist index, and order is 1-based, counting back from the second-to-last
     * segment.
     */
    private class Candidate(val idx: Int, val uri: String, val lookbackMs: Long, val order: Int)

    /**
     * Fetches the playlist, picks up to two recent complete segments, and stream-scans them in
     * parallel for a verified RAP. Every path, including stale returns and exceptions, ends in
     * finally with onResult.
     */
    private fun runKeyframeRecovery(
        generation: Int,
        playlistUrl: String,
        onResult: (KeyframeRecovery?) -> Unit,
        channelName: String,
    ) {
        var result: KeyframeRecovery? = null
        try {
            // A return inside try still reaches finally, which reports null.
            if (dropStale(generation, "keyframe_scan", playlistUrl)) {
                return
            }
            val request = Request.Builder()
                .url(playlistUrl)
                .header("User-Agent", "RenleNia/3.1.69 (Linux; Android)")
                .get()
                .build()
            // A non-success status yields an empty playlist, which the next check turns into a
            // null result.
            val playlist = PlaylistApi.sharedClient().newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use ""
                response.body?.string().orEmpty()
            }
            if (dropStale(generation, "keyframe_scan", playlistUrl) || playlist.isBlank()) {
                return
            }
            lastIndependentSegments =
                playlist.contains("#EXT-X-INDEPENDENT-SEGMENTS", ignoreCase = true)
            val segs = parseMediaSegments(playlist, playlistUrl)
            lastPlaylistSegments = segs
            if (segs.size < 2) {
                PlaybackLog.event(
                    "KEYFRAME_RECOVERY_SCAN",
                    "generation=$generation channel=${channelName.take(40)} " +
                        "sourceKey=$currentSourceKey ok=false reason=too_few_segments segments=${segs.size}",
                )
                return
            }
            // The walk starts at the second-to-last segment and stops after two candidates or when
            // the running total exceeds 20,000 ms. With 6,000 ms segments the candidates are at
            // 6,000 and 12,000 ms. With 12,000 ms segments the second would reach 24,000, so only
            // one is kept. A single tail segment over 20 s yields no candidates.
            val candidates = ArrayList<Candidate>()
            var accumulatedMs = 0L
            var order = 0
            var i = segs.size - 2
            while (i >= 0 && candidates.size < 2) {
                accumulatedMs += segs[i].durationMs
                if (accumulatedMs > MAX_KEYFRAME_LOOKBACK_MS) break
                order += 1
                candidates.add(
                    Candidate(
                        idx = i,
                        uri = segs[i].uri,
                        lookbackMs = accumulatedMs,
                        order = order,
                    ),
                )
                i -= 1
            }
            PlaybackLog.event(
                "KEYFRAME_RECOVERY_SCAN",
                "generation=$generation channel=${channelName.take(40)} " +
                    "sourceKey=$currentSourceKey phase=start candidates=${candidates.size} " +
                    "concurrency=2 scanIndex=$keyframeScansThisTune",
            )
            var batchStart = 0
            // Candidates are probed in batches of two; with at most two candidates this is a
            // single batch. The loop stops once a batch produces a result.
            while (batchStart < candidates.size && result == null) {
                if (dropStale(generation, "keyframe_scan", playlistUrl)) {
                    return
                }
                val batchEnd = (batchStart + 2).coerceAtMost(candidates.size)
                val batch = candidates.subList(batchStart, batchEnd)
                // invokeAll blocks until every probe in the batch finishes. knownBytes 0 means no
                // Range header, so each scan is bounded by FULL_SCAN_CAP_BYTES or EOF.
                val futures = lookbackExec.invokeAll(
                    batch.map { candidate ->
                        Callable {
                            val report = streamProbeSegment(candidate.uri, knownBytes = 0L)
                            // A candidate verifies only with HAS_RAP, a positive valid IDR count,
                            // and SPS or PPS seen or an independent-segments playlist.
                            val hasRap = report != null &&
                                report.probeResult.startsWith("HAS_RAP") &&
                                report.validIdrCount > 0 &&
                                (report.spsSeen || report.ppsSeen || lastIndependentSegments)
                            Triple(candidate, report, hasRap)
                        }
                    },
                )
                // get rethrows a probe exception as ExecutionException. The outer catch logs it
                // and the scan ends with a null result.
                val outcomes = futures.map { it.get() }
                // Sorted by ascending index, older segment first, and the loop does not break.
                // When both candidates verify, the newer one writes the shared fields and the
                // result last.
                for ((candidate, report, verified) in outcomes.sortedBy { it.first.idx }) {
                    if (report == null) continue
                    val segHash = candidate.uri.hashCode().toString(16)
                    PlaybackLog.event(
                        "VIDEO_ACCESS_UNIT_PROBE",
                        "generation=$generation channel=${channelName.take(40)} " +
                            "sourceKey=$currentSourceKey probeIndex=recovery_${candidate.order} " +
                            "segmentUriHash=$segHash knownBytes=${report.knownBytes} " +
                            "scannedBytes=${report.scannedBytes} scanCoveragePercent=${report.scanCoveragePercent} " +
                            "scanReachedEof=${report.scanReachedEof} validIdrCount=${report.validIdrCount} " +
                            "firstValidIdrOffset=${report.firstValidIdrOffset} " +
                            "firstValidIdrPts=${report.firstValidIdrPts} " +
                            "spsSeen=${report.spsSeen} ppsSeen=${report.ppsSeen} probeResult=${report.probeResult} " +
                            "lookbackMs=${candidate.lookbackMs} uri=${PlaybackLog.redactUrl(candidate.uri)}",
                    )
                    if (!verified) continue
                    var startOffsetMs = 0L
                    // Offset from the candidate's start to the live end; with 6,000 ms segments,
                    // the candidate at size-3 gives 18,000 ms.
                    for (j in candidate.idx until segs.size) startOffsetMs += segs[j].durationMs
                    lastFirstIdrOffset = report.firstValidIdrOffset
                    lastIdrCount = report.validIdrCount
                    lastAccessUnitHasRap = true
                    lastAccessUnitProbeResult = report.probeResult
                    lastFirstValidIdrPts = report.firstValidIdrPts
                    lastScanReachedEof = report.scanReachedEof
                    lastScanCoveragePercent = report.scanCoveragePercent
                    lastRecoveryBoundaryOffsetMs = startOffsetMs
                    lastRecoveryBoundarySegUri = candidate.uri
                    // The returned offset is at least 8,000 ms, while lastRecoveryBoundaryOffsetMs
                    // keeps the unclamped value.
                    result = KeyframeRecovery(
                        offsetMs = startOffsetMs.coerceAtLeast(8_000L),
                        segmentUri = candidate.uri,
                        firstIdrOffset = lastFirstIdrOffset,
                        idrCount = lastIdrCount,
                        firstIdrPts = report.firstValidIdrPts,
                        spsSeen = report.spsSeen,
                        ppsSeen = report.ppsSeen,
                        segmentsScanned = candidate.order,
                        probeResult = report.probeResult,
                        codec = report.codec,
                        verified = true,
                    )
                }
                batchStart = batchEnd
            }
            // No verified candidate: the wait for a later RAP is armed, and the per-tune cap stops
            // further scans.
            if (result == null) {
                markWaitingForNextRap()
                PlaybackLog.event(
                    "KEYFRAME_RECOVERY_NO_VERIFIED_TARGET",
                    "generation=$generation channel=${channelName.take(40)} " +
                        "sourceKey=$currentSourceKey scanned=${candidates.size} " +
                        "action=wait_for_next_rap fallback_boundary=disabled",
                )
                PlaybackLog.event(
                    "BAD_GOP",
                    "generation=$generation channel=${channelName.take(40)} " +
                        "sourceKey=$currentSourceKey reason=no_rap_in_lookback_window " +
                        "lookback_segs=$MAX_KEYFRAME_LOOKBACK_SEGS lookback_ms=$MAX_KEYFRAME_LOOKBACK_MS " +
                        "probeResult=$lastAccessUnitProbeResult action=wait_future_idr_no_more_scan",
                )
            }
            PlaybackLog.event(
                "KEYFRAME_RECOVERY_SCAN",
                "generation=$generation channel=${channelName.take(40)} " +
                    "sourceKey=$currentSourceKey scanned=${candidates.size} found=${result != null} " +
                    "verified=${result?.verified ?: false} " +
                    "offsetMs=${result?.offsetMs ?: -1} probeResult=${result?.probeResult ?: "none"} " +
                    "uri=${PlaybackLog.redactUrl(result?.segmentUri ?: "")}",
            )
        } catch (t: Exception) {
            PlaybackLog.event(
                "KEYFRAME_RECOVERY_SCAN",
                "generation=$generation channel=${channelName.take(40)} " +
                    "sourceKey=$currentSourceKey ok=false " +
                    "err=${(t.message ?: t.javaClass.simpleName).take(80)}",
            )
        } finally {
            // Released before onResult runs; the result is null unless a candidate verified.
            keyframeScanRunning.set(false)
            onResult(result)
        }
    }

    /**
     * Scans the lines in order and returns the value of the first MEDIA-SEQUENCE tag; -1 when none
     * is found or it does not parse as Int.
     */
    private fun parseMediaSequence(playlist: String): Int {
        for (line in playlist.lineSequence()) {
            val trimmed = line.trim()
            if (trimmed.startsWith("#EXT-X-MEDIA-SEQUENCE:", ignoreCase = true)) {
                return trimmed.substringAfter(':').trim().toIntOrNull() ?: -1
            }
        }
        return -1
    }

    /**
     * A URI line counts only after an EXTINF with a parsable, non-negative duration; tags and
     * unpaired lines are skipped. Absolute http(s) lines are kept as is, and others are resolved
     * against baseUrl with java.net.URI. EXTINF:5.005 gives 5,005 ms, and EXTINF:0 gives 1 ms.
     */
    private fun parseMediaSegments(playlist: String, baseUrl: String): List<PlaylistSegment> {
        val segments = ArrayList<PlaylistSegment>(64)
        val lines = playlist.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toList()
        val baseUri = try {
            URI(baseUrl)
        } catch (_: Throwable) {
            null
        }
        var pendingDurationSec = -1.0
        for (line in lines) {
            if (line.startsWith("#EXTINF:", ignoreCase = true)) {
                pendingDurationSec = line.substringAfter(':')
                    .substringBefore(',')
                    .trim()
                    .toDoubleOrNull() ?: -1.0
                continue
            }
            if (line.startsWith("#") || pendingDurationSec < 0.0) continue
            val uri = when {
                line.startsWith("http://", ignoreCase = true) ||
                    line.startsWith("https://", ignoreCase = true) -> line
                baseUri != null -> try {
                    baseUri.resolve(line).toString()
                } catch (_: Exception) {
                    line
                }
                else -> line
            }
            segments.add(
                PlaylistSegment(
                    durationMs = (pendingDurationSec * 1000.0).toLong().coerceAtLeast(1L),
                    uri = uri,
                ),
            )
            // Reset so that each EXTINF pairs with only one URI line.
            pendingDurationSec = -1.0
        }
        return segments
    }

    /** Stream-scan until first RAP access unit or segment EOF (bounded by [FULL_SCAN_CAP_BYTES]). */
    private fun streamProbeSegment(url: String, knownBytes: Long): TsSegmentDiagnostic.AccessUnitReport? {
        // knownBytes 3,000,000 sends Range bytes=0-2999999 and reads at most that. knownBytes 0
        // sends no Range and reads until EOF or 24,000,000 bytes.
        val scanner = H264RapStreamScanner()
        var scanned = 0L
        val capLimit = if (knownBytes > 0L) minOf(knownBytes, FULL_SCAN_CAP_BYTES) else FULL_SCAN_CAP_BYTES
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "RenleNia/3.1.69 (Linux; Android)")
            .apply {
                if (knownBytes > 0L) {
                    header("Range", "bytes=0-${capLimit - 1L}")
                }
            }
            .get()
            .build()
        return PlaylistApi.sharedClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful && response.code != 206) return@use null
            val body = response.body ?: return@use null
            val input: InputStream = body.byteStream()
            val buf = ByteArray(STREAM_READ_CHUNK)
            var done = false
            while (scanned < capLimit) {
                val n = input.read(buf)
                if (n < 0) {
                    done = true
                    break
                }
                scanned += n
                // When feed returns false the reading stops, and the scan is not marked complete
                // on that account.
                if (!scanner.feed(buf, 0, n)) {
                    done = false
                    break
                }
            }
            // When a known size bounded the read and all of it was consumed, the scan counts as
            // complete without seeing EOF. For example, 1,000,000 known bytes read in full give
            // complete true, while an unknown size stopped at 24,000,000 gives false.
            if (scanned >= capLimit && knownBytes > 0L && scanned >= knownBytes) {
                done = true
            }
            scanner.finish(
                totalBytes = knownBytes.takeIf { it > 0L } ?: scanned,
                complete = done || (knownBytes > 0L && scanned >= knownBytes),
            )
        }
    }

    /**
     * Reads the whole requested range into memory; a non-success status returns null.
     */
    private fun fetchRange(url: String, startInclusive: Long, endInclusive: Long): ByteArray? {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "RenleNia/3.1.69 (Linux; Android)")
            .header("Range", "bytes=$startInclusive-$endInclusive")
            .get()
            .build()
        return PlaylistApi.sharedClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful && response.code != 206) return@use null
            response.body?.bytes()
        }
    }

    /**
     * When Content-Length exceeds maxBytes, a new range request is issued instead. An unknown
     * length of -1 reads the whole body and then truncates it, so a 30,000,000-byte body with a
     * 24,000,000 limit returns the first 24,000,000 bytes.
     */
    private fun fetchFull(url: String, maxBytes: Long): ByteArray? {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "RenleNia/3.1.69 (Linux; Android)")
            .get()
            .build()
        return PlaylistApi.sharedClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@use null
            val body = response.body ?: return@use null
            val len = body.contentLength()
            if (len > 0L && len > maxBytes) return@use fetchRange(url, 0L, maxBytes - 1L)
            val bytes = body.bytes()
            if (bytes.size.toLong() > maxBytes) bytes.copyOf(maxBytes.toInt()) else bytes
        }
    }

    /**
     * Returns true and logs when the generation differs. For the playlist kind it also returns
     * true when both URLs are non-blank and differ. The keyframe scan passes a URL but uses
     * another kind, so only its generation is compared.
     */
    private fun dropStale(generation: Int, kind: String, mediaUrl: String = ""): Boolean {
        if (generation != currentGeneration) {
            PlaybackLog.event(
                "PROBE_STALE_RESULT_DROPPED",
                "kind=$kind oldGeneration=$generation currentGeneration=$currentGeneration " +
                    "channel=${lastChannel.take(40)}",
            )
            return true
        }
        // This URL comparison applies only to playlist probes: their URL must equal
        // currentMediaUrl.
        if (kind == "playlist" &&
            mediaUrl.isNotBlank() &&
            currentMediaUrl.isNotBlank() &&
            mediaUrl != currentMediaUrl
        ) {
            PlaybackLog.event(
                "PROBE_STALE_RESULT_DROPPED",
                "kind=$kind oldGeneration=$generation currentGeneration=$currentGeneration " +
                    "urlMismatch probe=${PlaybackLog.redactUrl(mediaUrl)} " +
                    "current=${PlaybackLog.redactUrl(currentMediaUrl)}",
            )
            return true
        }
        return false
    }
}
