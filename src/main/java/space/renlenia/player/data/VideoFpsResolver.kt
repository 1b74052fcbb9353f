/*
 * Works out a video's frame rate by trying three sources in turn: the rate in the Media3 Format,
 * then H.264 SPS timing, then the spacing of sampled presentation timestamps. The first source
 * whose value survives snapping and the 10–120 range check wins. Every candidate goes through
 * normalizeProbeFps and then validateProbeFps, so all sources share one set of snapping and range
 * rules. The result carries the source tag. When nothing works, the result is 0 fps with an empty
 * tag, which formatFpsLabel shows as undetermined.
 */
package space.renlenia.player.data

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.container.NalUnitUtil
import kotlin.math.abs
import kotlin.math.round

/**
 * Порядок определения FPS:
 * 1) [Format.frameRate] из парсера ExoPlayer
 * 2) H.264 SPS VUI timing (см. [H264SpsVuiTiming])
 * 3) PTS видео — медиана дельт (≥5 мс) или наклон по первому/последнему PTS
 */
object VideoFpsResolver {
    private val STANDARD_FPS = floatArrayOf(23.976f, 24f, 25f, 29.97f, 30f, 50f, 59.94f, 60f)

    /**
     * Snaps a measured rate to the nearest broadcast rate. The explicit bands are checked first
     * and split at .15 above the fractional rate: for example, 23.9 falls in 22.5..24.5 and is
     * below 24.15, so it becomes 23.976. The loop then catches what the bands miss, and any other
     * value is returned unchanged.
     */
    fun normalizeProbeFps(fps: Float): Float {
        if (fps in 22.5f..24.5f) {
            return if (fps < 24.15f) 23.976f else 24f
        }
        if (fps in 24.5f..26.5f) return 25f
        if (fps in 28.5f..30.5f) return if (fps < 30.15f) 29.97f else 30f
        if (fps in 48.5f..51.5f) return 50f
        if (fps in 57.5f..61.5f) return if (fps < 60.15f) 59.94f else 60f
        STANDARD_FPS.forEach { std ->
            val tol = when (std) {
                23.976f, 29.97f, 59.94f -> 0.12f
                else -> 0.35f
            }
            if (abs(fps - std) < tol) return std
        }
        return fps
    }

    /**
     * Produces a short display label. Rates near 24, 30 or 60 collapse to the integer, so 29.97
     * shows as "30". Other rates print as an integer when within 0.08 of one, otherwise with one
     * decimal, so 12.5 shows as "12.5".
     */
    fun formatFpsLabel(fps: Float): String {
        if (fps <= 0f) return "не определено"
        val normalized = normalizeProbeFps(fps)
        val rate = when {
            abs(normalized - 23.976f) <= 0.6f || abs(normalized - 24f) <= 0.35f -> 24f
            abs(normalized - 29.97f) <= 0.6f || abs(normalized - 30f) <= 0.35f -> 30f
            abs(normalized - 59.94f) <= 0.6f || abs(normalized - 60f) <= 0.35f -> 60f
            else -> normalized
        }
        return if (abs(rate - round(rate)) < 0.08f) round(rate).toInt().toString()
        else "%.1f".format(rate)
    }

    /**
     * Returns null outside 10–120 fps so the caller falls through to the next source.
     */
    fun validateProbeFps(fps: Float): Float? {
        if (fps < 10f || fps > 120f) return null
        return fps
    }

    fun resolve(
        format: Format,
        videoPtsUs: List<Long>,
        codec: String,
        debugLog: Boolean = true
    ): FpsProbeResult {
        // The order sets priority: container or parser rate, then codec SPS, then timestamp
        // statistics.
        fromFormat(format)?.let { return it }
        if (codec == "H264") {
            fromH264Sps(format.initializationData)?.let { return it }
        }
        if (codec == "HEVC") {
            fromHevcSps(format.initializationData)?.let { return it }
        }
        fromPts(videoPtsUs, isInterlaced(format, codec), debugLog)?.let { return it }
        return FpsProbeResult(0f, "")
    }

    private fun fromFormat(format: Format): FpsProbeResult? {
        if (format.frameRate <= 0f) return null
        val fps = validateProbeFps(normalizeProbeFps(format.frameRate)) ?: return null
        PlaybackLog.event("FPS_SOURCE", "source=media3_format fps=${"%.3f".format(fps)}")
        return FpsProbeResult(fps, "media3_format")
    }

    private fun fromH264Sps(initData: List<ByteArray>): FpsProbeResult? {
        val timing = H264SpsVuiTiming.fromInitializationData(initData) ?: return null
        var fps = timing.fps
        // Field-coded streams with a rate between 32 and 55 are taken to report fields, so the
        // rate is halved. For example, 50 becomes 25. Rates around 59.94 are left as they are.
        if (!timing.frameMbsOnly && fps > 32f && fps < 55f) fps /= 2f
        val normalized = validateProbeFps(normalizeProbeFps(fps)) ?: return null
        PlaybackLog.event(
            "FPS_SOURCE",
            "source=h264_sps_vui fps=${"%.3f".format(normalized)} interlaced=${!timing.frameMbsOnly}"
        )
        return FpsProbeResult(normalized, "h264_sps_vui")
    }

    private fun fromHevcSps(initData: List<ByteArray>): FpsProbeResult? = null

    private fun fromPts(
        videoPtsUs: List<Long>,
        isInterlaced: Boolean,
        debugLog: Boolean
    ): FpsProbeResult? {
        // Drops unset and non-positive timestamps, removes duplicates and sorts, so that deltas
        // between neighbours are never negative or zero.
        val samples = videoPtsUs
            .filter { it > 0L && it != C.TIME_UNSET }
            .distinct()
            .sorted()
        if (samples.size < 6) {
            if (debugLog) {
                PlaybackLog.event(
                    "FPS_PTS_DIAG",
                    "samples=${videoPtsUs.size} unique=${samples.size} valid_deltas=0 reason=too_few_pts"
                )
            }
            return null
        }
        if (debugLog) {
            samples.take(5).forEachIndexed { i, pts ->
                PlaybackLog.event("FPS_PTS_SAMPLE", "idx=$i pts_us=$pts")
            }
            if (samples.size > 5) {
                PlaybackLog.event("FPS_PTS_SAMPLE", "idx=last pts_us=${samples.last()}")
            }
        }

        val deltas = mutableListOf<Long>()
        for (i in 1 until samples.size) {
            val d = samples[i] - samples[i - 1]
            // Only gaps from 5 ms to 150 ms count. This leaves out jumps from seeks or dropped
            // samples that would distort the median.
            if (d in 5_000L..150_000L) deltas.add(d)
        }
        val (fps, medianDeltaUs) = when {
            // The median of the sorted deltas resists outliers. For example, deltas of 40,000 µs
            // give 1,000,000 / 40,000 = 25 fps.
            deltas.size >= 4 -> {
                deltas.sort()
                val median = deltas[deltas.size / 2]
                val f = 1_000_000f / median.toFloat()
                f to median
            }
            // When there are too few usable deltas, the rate is taken as the slope across the
            // whole span. For example, 8 samples over 280,000 µs give 7 × 1e6 / 280,000 = 25 fps.
            // A span under 100 ms is treated as too short.
            samples.size >= 8 -> {
                val span = samples.last() - samples.first()
                if (span < 100_000L) 0f to 0L
                else {
                    val f = (samples.size - 1) * 1_000_000f / span.toFloat()
                    f to (span / (samples.size - 1)).coerceAtLeast(1L)
                }
            }
            else -> 0f to 0L
        }
        if (fps <= 0f) {
            if (debugLog) {
                PlaybackLog.event(
                    "FPS_PTS_DIAG",
                    "samples=${videoPtsUs.size} unique=${samples.size} valid_deltas=${deltas.size} " +
                        "reason=no_stable_delta"
                )
            }
            return null
        }
        val corrected = if (isInterlaced && fps > 32f && fps < 55f) fps / 2f else fps
        // The logged delta is doubled to match the halved rate, so the diagnostics stay
        // consistent.
        val correctedDelta = if (isInterlaced && fps > 32f && fps < 55f) {
            (medianDeltaUs * 2L)
        } else medianDeltaUs
        val valid = validateProbeFps(normalizeProbeFps(corrected)) ?: run {
            if (debugLog) {
                PlaybackLog.event(
                    "FPS_PTS_DIAG",
                    "samples=${videoPtsUs.size} unique=${samples.size} valid_deltas=${deltas.size} " +
                        "median_delta_us=$correctedDelta raw_fps=${"%.3f".format(corrected)} reason=invalid_fps"
                )
            }
            return null
        }
        if (debugLog) {
            PlaybackLog.event(
                "FPS_PTS_DIAG",
                "samples=${videoPtsUs.size} unique=${samples.size} valid_deltas=${deltas.size} " +
                    "median_delta_us=$correctedDelta"
            )
            PlaybackLog.event("FPS_SOURCE", "source=pts fps=${"%.3f".format(valid)} interlaced=$isInterlaced")
        }
        return FpsProbeResult(valid, "pts")
    }

    /**
     * Reads frameMbsOnlyFlag from the first SPS that parses. Only H.264 is checked, and every
     * other codec counts as progressive.
     */
    private fun isInterlaced(format: Format, codec: String): Boolean {
        if (codec != "H264") return false
        for (data in format.initializationData.orEmpty()) {
            // Offsets 0–3 allow for start-code or length prefixes before the NAL unit. A parse
            // failure at one offset just moves on to the next.
            for (offset in 0..3) {
                if (offset >= data.size) continue
                try {
                    val sps = NalUnitUtil.parseSpsNalUnit(data, offset, data.size)
                    if (sps != null) return !sps.frameMbsOnlyFlag
                } catch (e: Exception) {
                    // Нет разбираемого SPS с этого смещения — пробуем следующее.
                }
            }
        }
        return false
    }
}
