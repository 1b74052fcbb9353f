/*
 * Tracks one playback session at a time in process-wide mutable fields. It logs a diagnostic line
 * when a session begins and a summary line when it ends. begin closes any open session with reason
 * "tune" and resets every counter. The note* calls change state only while a session is active.
 * end closes an open buffering interval, logs the totals, reports to ChannelStartTracker and marks
 * the session inactive. All times come from SystemClock.elapsedRealtime.
 */
package space.renlenia.player.data

import android.net.Uri
import android.os.Build
import android.os.SystemClock

/**
 * Сводка текущей playback-сессии.
 *
 * В конце просмотра пишется одна сводка: как долго был просмотр, сколько раз
 * буфферил, был ли replay/recreate и на каком decoder завершилось видео.
 */
object PlaybackSessionTracker {
    /**
     * Gates end and every note* call: it is false before the first begin and after each end.
     */
    private var active = false
    private var channel = ""
    private var urlHost = ""
    private var engine = ""
    private var requestedDecoder = ""
    private var actualDecoder = ""
    private var codec = ""
    private var resolution = ""
    private var fps = ""
    private var sessionStartMs = 0L
    /**
     * A value of 0 means the session has not reached playing yet.
     */
    private var firstPlayingMs = 0L
    private var bufferingCount = 0
    private var bufferingTotalMs = 0L
    private var maxBufferingMs = 0L
    /**
     * Meaningful only while inBuffering is true.
     */
    private var lastBufferingStartMs = 0L
    private var inBuffering = false
    private var errorCount = 0
    private var endReachedCount = 0
    private var replayCount = 0
    private var playerRecreateCount = 0

    fun begin(
        channelName: String,
        url: String,
        engineName: String,
        requested: String,
        actual: String = "",
        codecLabel: String = "",
        width: Int = 0,
        height: Int = 0,
        fpsLabel: String = ""
    ) {
        // The previous session's summary is logged before its fields are overwritten.
        if (active) end("tune")
        active = true
        channel = channelName.take(40)
        // Falls back to an empty host when parsing throws or the URI has no host.
        urlHost = runCatching { Uri.parse(url).host.orEmpty() }.getOrDefault("")
        engine = engineName
        requestedDecoder = requested
        actualDecoder = actual.ifBlank { requested }
        codec = codecLabel
        // A size is set only when both sides are positive, for example 1920 and 1080 give
        // "1920x1080".
        resolution = if (width > 0 && height > 0) "${width}x$height" else ""
        fps = fpsLabel
        sessionStartMs = SystemClock.elapsedRealtime()
        firstPlayingMs = 0L
        bufferingCount = 0
        bufferingTotalMs = 0L
        maxBufferingMs = 0L
        lastBufferingStartMs = 0L
        inBuffering = false
        errorCount = 0
        endReachedCount = 0
        replayCount = 0
        playerRecreateCount = 0
        PlaybackLog.event(
            "PLAYBACK_SESSION_DIAG",
            "channel=$channel url_host=$urlHost engine=$engine requested_decoder=$requestedDecoder actual_decoder=$actualDecoder codec=$codec resolution=$resolution fps=$fps device=${Build.MANUFACTURER} ${Build.MODEL} sdk=${Build.VERSION.SDK_INT}"
        )
    }

    fun end(reason: String = "close") {
        if (!active) return
        // The open stall is closed first so that its duration counts in the totals and the
        // maximum.
        if (inBuffering) noteBufferingEnd()
        val now = SystemClock.elapsedRealtime()
        // duration_ms counts from begin, while playing_ms counts from the first playing and still
        // includes later stalls. For begin at 10000, first playing at 12000 and end at 40000, the
        // values are 30000 and 28000.
        val totalPlaybackMs = now - sessionStartMs
        val playingMs = if (firstPlayingMs > 0L) now - firstPlayingMs else 0L
        PlaybackLog.event(
            "PLAYBACK_SESSION_SUMMARY",
            "reason=$reason channel=$channel engine=$engine requested_decoder=$requestedDecoder actual_decoder=$actualDecoder codec=$codec resolution=$resolution fps=$fps " +
                "duration_ms=$totalPlaybackMs playing_ms=$playingMs buffering_count=$bufferingCount buffering_total_ms=$bufferingTotalMs max_buffering_ms=$maxBufferingMs " +
                "error_count=$errorCount end_reached_count=$endReachedCount replay_count=$replayCount player_recreate_count=$playerRecreateCount"
        )
        ChannelStartTracker.onEnd(reason, if (playingMs > 0L) "PLAYING" else "TUNING")
        // Cleared last, so a second end call does nothing.
        active = false
    }

    fun notePlaying(
        actual: String = "",
        codecLabel: String = "",
        width: Int = 0,
        height: Int = 0,
        fpsLabel: String = ""
    ) {
        if (!active) return
        // Only the first call sets the time; later calls just refresh the non-blank labels.
        if (firstPlayingMs <= 0L) firstPlayingMs = SystemClock.elapsedRealtime()
        if (actual.isNotBlank()) actualDecoder = actual
        if (codecLabel.isNotBlank()) codec = codecLabel
        if (width > 0 && height > 0) resolution = "${width}x$height"
        if (fpsLabel.isNotBlank()) fps = fpsLabel
        if (inBuffering) noteBufferingEnd()
    }

    fun noteBufferingStart() {
        // A repeated start during a stall is ignored, so one stall is counted once.
        if (!active || inBuffering) return
        inBuffering = true
        lastBufferingStartMs = SystemClock.elapsedRealtime()
        bufferingCount++
    }

    fun noteBufferingEnd() {
        if (!active || !inBuffering) return
        inBuffering = false
        // For a stall from 5000 to 6500, 1500 is added to the total, and the maximum rises if it
        // was below 1500.
        val dur = (SystemClock.elapsedRealtime() - lastBufferingStartMs).coerceAtLeast(0L)
        bufferingTotalMs += dur
        if (dur > maxBufferingMs) maxBufferingMs = dur
    }

    fun noteError() {
        if (!active) return
        errorCount++
    }

    fun noteEndReached() {
        if (!active) return
        endReachedCount++
    }

    fun noteReplay() {
        if (!active) return
        replayCount++
    }

    fun notePlayerRecreate() {
        if (!active) return
        playerRecreateCount++
    }

    /**
     * Returns -1 before playing starts. end does not reset firstPlayingMs, so after end this still
     * measures from the last session's first playing.
     */
    fun msSincePlaying(): Long = if (firstPlayingMs > 0L) SystemClock.elapsedRealtime() - firstPlayingMs else -1L
}
