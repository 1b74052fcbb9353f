/*
 * Tracks one channel start at a time in shared mutable state, timing tune to opening, playing and
 * first frame with elapsedRealtime. onTune opens a session and ends any active one. Each stage
 * callback keeps only its first timestamp, and onEnd closes the session. One CHANNEL_START_DIAG
 * line is logged per session, and starts with no playing after 2.5 s are logged as failures.
 */
package space.renlenia.player.data

import android.os.SystemClock

/**
 * Diagnoses slow channel start (tune → first frame) without changing playback logic.
 */
object ChannelStartTracker {
    private var channel = ""
    private var engine = ""
    private var decoder = ""
    private var codec = ""
    private var resolution = ""
    private var tuneMs = 0L
    private var openingMs = 0L
    private var playingMs = 0L
    private var firstFrameMs = 0L
    private var firstFrameSource = ""
    private var active = false
    private var diagLogged = false

    fun onTune(channelName: String, engineName: String, decoderName: String) {
        // The interrupted session ends with reason "tune", so a slow one is classed as a user
        // abort.
        if (active) flushFail("tune")
        active = true
        diagLogged = false
        channel = channelName.take(40)
        engine = engineName
        decoder = decoderName
        codec = ""
        resolution = ""
        tuneMs = SystemClock.elapsedRealtime()
        openingMs = 0L
        playingMs = 0L
        firstFrameMs = 0L
        firstFrameSource = ""
    }

    fun updateMeta(codecLabel: String, width: Int, height: Int) {
        if (codecLabel.isNotBlank()) codec = codecLabel
        // Both dimensions must be positive, e.g. 1920 and 1080 give "1920x1080"; a blank codec
        // keeps the previous label.
        if (width > 0 && height > 0) resolution = "${width}x$height"
    }

    fun onOpening() {
        if (!active || openingMs > 0) return
        openingMs = SystemClock.elapsedRealtime()
    }

    fun onPlaying(codecLabel: String = "", width: Int = 0, height: Int = 0) {
        if (!active) return
        // Repeated calls keep the first timestamp but still update codec and resolution.
        if (playingMs <= 0) playingMs = SystemClock.elapsedRealtime()
        if (codecLabel.isNotBlank()) codec = codecLabel
        if (width > 0 && height > 0) resolution = "${width}x$height"
    }

    fun onFirstFrame(source: String, codecLabel: String = "", width: Int = 0, height: Int = 0) {
        if (!active || firstFrameMs > 0) return
        firstFrameMs = SystemClock.elapsedRealtime()
        firstFrameSource = source
        if (codecLabel.isNotBlank()) codec = codecLabel
        if (width > 0 && height > 0) resolution = "${width}x$height"
        logDiag()
    }

    fun onEnd(reason: String, lastState: String, lastError: String = "") {
        if (!active) return
        val elapsed = SystemClock.elapsedRealtime() - tuneMs
        // Example: tune at 10,000 ms and end at 13,000 ms without playing gives elapsed 3000 >
        // 2500, so a failure is logged; ending at 12,000 ms logs nothing.
        if (playingMs <= 0 && elapsed > 2500) {
            val isUserAbort = reason == "player_close" || reason == "tune"
            val category = if (isUserAbort) "USER_ABORTED_SLOW_START" else "CHANNEL_OPEN_FAIL"
            val msg =
                "channel=$channel engine=$engine decoder=$decoder elapsed_ms=$elapsed" +
                    " last_player_state=$lastState last_error=${lastError.take(80)}" +
                    " codec=$codec reason=$reason"
            PlaybackLog.event(category, msg)
            // User aborts are logged twice: under their own category and as CHANNEL_OPEN_FAIL with
            // a classification suffix.
            if (category.contains("USER_ABORT")) {
                PlaybackLog.event("CHANNEL_OPEN_FAIL", "$msg classification=$category")
            }
        }
        // Playing without a first frame still gets a diagnostic line, unless a new tune replaced
        // the session.
        if (playingMs > 0 && firstFrameMs <= 0 && reason != "tune") {
            logDiag()
        }
        active = false
    }

    fun elapsedSinceTune(): Long =
        if (tuneMs > 0) SystemClock.elapsedRealtime() - tuneMs else -1L

    private fun flushFail(reason: String) {
        onEnd(reason, "interrupted")
    }

    private fun logDiag() {
        if (diagLogged) return
        diagLogged = true
        // Stages that never happened are logged as -1.
        fun delta(end: Long): Long =
            if (end > 0 && tuneMs > 0) end - tuneMs else -1L
        PlaybackLog.event(
            "CHANNEL_START_DIAG",
            "channel=$channel engine=$engine decoder=$decoder" +
                " tune_to_opening_ms=${delta(openingMs)}" +
                " tune_to_playing_ms=${delta(playingMs)}" +
                " tune_to_first_frame_ms=${delta(firstFrameMs)}" +
                " first_frame_source=$firstFrameSource" +
                " resolution=$resolution codec=$codec",
        )
    }
}
