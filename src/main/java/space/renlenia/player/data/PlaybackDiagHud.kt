/*
 * Gathers live playback diagnostics from ExoPlayer analytics and player-state callbacks into
 * counters, and snapshot() turns them into one Snapshot for display. onTune() resets every counter
 * and stamps the start times. The first rendered frame then fixes the startup time. Completed
 * segment loads feed throughput, the sparkline and the 60-second peak window, while buffering and
 * ready states bracket stalls once a frame has been shown. All shared state sits behind one lock,
 * which every callback and snapshot() take.
 */
package space.renlenia.player.data

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import java.io.IOException
import java.util.Locale

/**
 * Live playback diagnostics (AnalyticsListener + lightweight counters).
 */
@UnstableApi
class PlaybackDiagHud : AnalyticsListener, Player.Listener {

    /**
     * Values are read once per snapshot() call. segLoadMs and segMediaMs stay -1 until a segment
     * completes, and startupSec stays -1 until a frame is rendered after onTune().
     */
    data class Snapshot(
        /** Last segment network throughput (kbps), falling back to the bandwidth estimate; 0 if unknown */
        val throughputKbps: Long,
        /** Current ExoPlayer buffer window (seconds) */
        val bufferSec: Float,
        /** Last selected HLS variant nominal bitrate (Mbps), 0 if unknown */
        val bitrateMbps: Float,
        /** Last .ts completed: fetch duration (ms); compare to [segMediaMs] */
        val segLoadMs: Long,
        /** Last .ts completed: media duration from HLS (ms) */
        val segMediaMs: Long,
        val stalls: Int,
        val stallSec: Float,
        val segErrors: Int,
        val drops: Int,
        val segments: Int,
        /** 60s sliding window peak bitrate estimate (Mbps) */
        val peakMbps60: Float,
        /** Last up to 48 throughput samples scaled 0..10 for sparkline */
        val sparkline: IntArray,
        val startClock: String,
        val startupSec: Float,
        val playing: Boolean,
    )

    /**
     * Every method below that touches the mutable fields holds this lock, including the private
     * helpers, which are called only from inside it.
     */
    private val lock = Any()

    /**
     * Wall-clock time of the last tune, formatted only for the start clock.
     */
    private var tuneAtWall = 0L
    /**
     * Monotonic time of the last tune; startup time is measured from it.
     */
    private var tuneAtElapsed = 0L
    private var firstFrameAt = 0L
    /**
     * -1 means no startup time yet.
     */
    private var startupMs = -1L

    private var bandwidthEstimateBps = 0L
    private var lastThroughputBps = 0L
    private var lastSegLoadMs = -1L
    private var lastSegMediaMs = -1L
    private var videoBitrateBps = 0
    private var segmentCount = 0
    private var segmentErrors = 0
    private var stalls = 0
    private var stallTotalMs = 0L
    /**
     * True between a post-first-frame BUFFERING state and the next READY or ENDED; stallEnterMs
     * holds when it began.
     */
    private var inStall = false
    private var stallEnterMs = 0L
    private var droppedFrames = 0

    /**
     * Holds at most 48 bar heights, oldest first.
     */
    private val sparkSamples = ArrayDeque<Int>(64)
    /**
     * Samples older than 60 seconds are dropped by prunePeak, so its maximum is the recent peak.
     */
    private val peakWindow = ArrayDeque<Pair<Long, Long>>(128) // elapsed ms -> bitrate bps

    /**
     * A URI containing ".ts" or "/segment/" counts at once. Otherwise only media-data loads of
     * video or default tracks with a non-blank URI that is not an m3u8 playlist count.
     */
    private fun isSegment(info: LoadEventInfo, data: MediaLoadData): Boolean {
        val uri = info.uri?.toString()?.lowercase().orEmpty()
        if (uri.contains(".ts") || uri.contains("/segment/")) return true
        if (data.dataType != C.DATA_TYPE_MEDIA) return false
        // Media loads of video/default tracks that are not playlists
        return (data.trackType == C.TRACK_TYPE_VIDEO || data.trackType == C.TRACK_TYPE_DEFAULT) &&
            !uri.isNullOrBlank() && !uri.contains("m3u8")
    }

    private fun noteSampleBps(bps: Long, nowMs: Long) {
        peakWindow.addLast(nowMs to bps)
        prunePeak(nowMs)
        // 2 bars per Mbps, capped at 10 bars
        val norm = (bps / 1_000_000.0 * 2.0).toInt().coerceIn(0, 10)
        sparkSamples.addLast(norm)
        // Keeps only the newest 48 bars.
        while (sparkSamples.size > 48) sparkSamples.removeFirst()
    }

    private fun prunePeak(nowMs: Long) {
        val cut = nowMs - 60_000L
        // Removes from the front until the first entry falls inside the window, since entries are
        // appended as time passes.
        while (peakWindow.isNotEmpty() && peakWindow.first().first < cut) {
            peakWindow.removeFirst()
        }
    }

    /**
     * Returns the bitrate of the first selected track, with a positive bitrate, in a selected
     * video group. It returns 0 when there is no player, no such track, or an exception.
     */
    private fun videoBitrateFrom(player: ExoPlayer?): Int {
        if (player == null) return 0
        return runCatching {
            val tg = player.currentTracks
            tg.groups.asSequence().filter { it.type == C.TRACK_TYPE_VIDEO && it.isSelected }.flatMap { g ->
                (0 until g.length).asSequence().map { i -> g to i }
            }.firstNotNullOfOrNull { (g, i) ->
                if (g.isTrackSelected(i)) g.getTrackFormat(i).bitrate.takeIf { it > 0 } else null
            } ?: 0
        }.getOrDefault(0)
    }

    fun noteFirstFrame() {
        synchronized(lock) {
            // Only the first frame after a tune counts. Startup time is set only when a tune was
            // recorded, so it stays -1 without onTune().
            if (firstFrameAt <= 0L) {
                firstFrameAt = SystemClock.elapsedRealtime()
                if (tuneAtElapsed > 0) startupMs = (firstFrameAt - tuneAtElapsed).coerceAtLeast(0L)
            }
        }
    }

    override fun onBandwidthEstimate(
        eventTime: AnalyticsListener.EventTime,
        totalLoadTimeMs: Int,
        totalBytesLoaded: Long,
        bandwidthEstimateBps: Long,
    ) {
        // Non-positive estimates are ignored, so the last real estimate is kept.
        if (bandwidthEstimateBps <= 0L) return
        val now = SystemClock.elapsedRealtime()
        synchronized(lock) {
            this.bandwidthEstimateBps = bandwidthEstimateBps
            noteSampleBps(bandwidthEstimateBps, now)
        }
    }

    override fun onDownstreamFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        mediaLoadData: MediaLoadData,
    ) {
        // Only video formats with a known bitrate update the fallback bitrate.
        if (mediaLoadData.trackType != C.TRACK_TYPE_VIDEO) return
        val f = mediaLoadData.trackFormat ?: return
        if (f.bitrate <= 0) return
        synchronized(lock) {
            videoBitrateBps = f.bitrate
        }
    }

    override fun onDroppedVideoFrames(
        eventTime: AnalyticsListener.EventTime,
        droppedFrames: Int,
        elapsedMediaDurationMs: Long,
    ) {
        // Adds up per-event drops. onVideoEnabled and onVideoDisabled later overwrite this sum
        // with the decoder's own count.
        synchronized(lock) { this.droppedFrames += droppedFrames.coerceAtLeast(0) }
    }

    override fun onLoadCompleted(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
    ) {
        if (!isSegment(loadEventInfo, mediaLoadData)) return
        val bytes = loadEventInfo.bytesLoaded.coerceAtLeast(0L)
        // At least 1 ms, so the rate below never divides by zero.
        val ms = loadEventInfo.loadDurationMs.coerceAtLeast(1L)
        val mediaStart = mediaLoadData.mediaStartTimeMs
        val mediaEnd = mediaLoadData.mediaEndTimeMs
        // -1 when either media time is unset or the range is reversed.
        val mediaMs =
            when {
                mediaStart == C.TIME_UNSET || mediaEnd == C.TIME_UNSET -> -1L
                mediaEnd < mediaStart -> -1L
                else -> mediaEnd - mediaStart
            }
        // For example, 1,000,000 bytes in 2,000 ms gives 1,000,000 × 8,000 / 2,000 = 4,000,000
        // bps.
        val bps = if (bytes > 0) bytes * 8_000L / ms else 0L
        val now = SystemClock.elapsedRealtime()
        synchronized(lock) {
            segmentCount++
            lastSegLoadMs = ms
            lastSegMediaMs = mediaMs
            if (bps > 0) {
                lastThroughputBps = bps
                noteSampleBps(bps, now)
            }
            // Keeps the earlier bitrate when this load carries no format or no positive bitrate.
            videoBitrateBps =
                mediaLoadData.trackFormat?.bitrate?.takeIf { it > 0 } ?: videoBitrateBps
        }
    }

    override fun onLoadError(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean,
    ) {
        // Canceled loads are not counted as segment errors.
        if (wasCanceled) return
        if (!isSegment(loadEventInfo, mediaLoadData)) return
        synchronized(lock) { segmentErrors++ }
    }

    override fun onPlaybackStateChanged(state: Int) {
        val now = SystemClock.elapsedRealtime()
        synchronized(lock) {
            when (state) {
                Player.STATE_BUFFERING -> {
                    // Buffering before the first frame is startup, not a stall. Repeated BUFFERING
                    // states during one stall count once.
                    if (!inStall && firstFrameAt > 0L) {
                        inStall = true
                        stallEnterMs = now
                        stalls++
                    }
                }
                Player.STATE_READY, Player.STATE_ENDED -> {
                    // READY or ENDED closes any open stall and adds its length to the total.
                    if (inStall && stallEnterMs > 0) {
                        stallTotalMs += (now - stallEnterMs).coerceAtLeast(0)
                    }
                    inStall = false
                    stallEnterMs = 0L
                }
            }
        }
    }

    override fun onRenderedFirstFrame(
        eventTime: AnalyticsListener.EventTime,
        output: Any,
        renderTimeMs: Long,
    ) {
        noteFirstFrame()
    }

    /**
     * Starts a new measurement: stamps both clocks and clears every counter, the sparkline and the
     * peak window.
     */
    fun onTune() {
        synchronized(lock) {
            tuneAtElapsed = SystemClock.elapsedRealtime()
            tuneAtWall = System.currentTimeMillis()
            firstFrameAt = 0L
            startupMs = -1L
            bandwidthEstimateBps = 0L
            lastThroughputBps = 0L
            lastSegLoadMs = -1L
            lastSegMediaMs = -1L
            segmentCount = 0
            segmentErrors = 0
            stalls = 0
            stallTotalMs = 0L
            stallEnterMs = 0L
            inStall = false
            droppedFrames = 0
            videoBitrateBps = 0
            sparkSamples.clear()
            peakWindow.clear()
        }
    }

    override fun onVideoDisabled(eventTime: AnalyticsListener.EventTime, decoderCounters: androidx.media3.exoplayer.DecoderCounters) {
        // Replaces the running drop count with the decoder's dropped buffer count.
        synchronized(lock) { droppedFrames = decoderCounters.droppedBufferCount }
    }

    override fun onVideoEnabled(eventTime: AnalyticsListener.EventTime, decoderCounters: androidx.media3.exoplayer.DecoderCounters) {
        // The same replacement happens when video is enabled.
        synchronized(lock) { droppedFrames = decoderCounters.droppedBufferCount }
    }

    fun snapshot(player: ExoPlayer?): Snapshot {
        val now = SystemClock.elapsedRealtime()
        synchronized(lock) {
            // An ongoing stall is included. For example, a 1,500 ms total plus a stall begun 700
            // ms ago gives stallSec 2.2.
            val stallCur = if (inStall && stallEnterMs > 0) now - stallEnterMs else 0L
            val st = stallTotalMs + stallCur
            // Prunes before taking the maximum, so the peak covers only the last 60 seconds even
            // without new samples.
            prunePeak(now)
            val peak = peakWindow.maxOfOrNull { it.second } ?: 0L
            val bufSec =
                (runCatching { player?.totalBufferedDuration ?: 0L }.getOrNull() ?: 0L)
                    .coerceAtLeast(0L) / 1000f
            val playerBr = videoBitrateFrom(player)
            // The player's selected track bitrate is preferred. The bitrate recorded from load
            // events is the fallback.
            val br = if (playerBr > 0) playerBr else videoBitrateBps
            // Uses the last measured segment throughput, falls back to the bandwidth estimate, and
            // otherwise gives 0.
            val tp =
                if (lastThroughputBps > 0) lastThroughputBps else bandwidthEstimateBps.takeIf { it > 0 }
                    ?: 0L
            val playing = player?.isPlaying == true
            val clk =
                if (tuneAtWall > 0) {
                    java.text.SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                        .format(java.util.Date(tuneAtWall))
                } else {
                    "—"
                }
            // Units are converted here: 4,000,000 bps becomes 4000 kbps, and bitrates become Mbps.
            return Snapshot(
                throughputKbps = tp / 1000L,
                bufferSec = bufSec,
                bitrateMbps = if (br > 0) br / 1_000_000f else 0f,
                segLoadMs = lastSegLoadMs,
                segMediaMs = lastSegMediaMs,
                stalls = stalls,
                stallSec = st / 1000f,
                segErrors = segmentErrors,
                drops = droppedFrames,
                segments = segmentCount,
                peakMbps60 = if (peak > 0) peak / 1_000_000f else 0f,
                sparkline = sparkSamples.toIntArray(),
                startClock = clk,
                startupSec = if (startupMs >= 0) startupMs / 1000f else -1f,
                playing = playing,
            )
        }
    }

    // Player.Listener stubs
    override fun onIsPlayingChanged(isPlaying: Boolean) {}
}
