package space.renlenia.player.data

/**
 * Decision matrix for a live stream that is buffering mid-playback:
 * ignore it, wait for more data, or reload.
 */
object LiveMidBuffer {
    enum class Action { IGNORE, WAIT_FOR_DATA, RELOAD }

    data class Sample(
        val buffering: Boolean,
        val playWhenReady: Boolean,
        val userPaused: Boolean,
        val recoveryInFlight: Boolean,
        val playbackSuppressed: Boolean,
        /** Time since the last seek; negative = not in a seek suppress window. */
        val sinceSeekMs: Long,
        val stuckMs: Long,
        val noGrowMs: Long,
        /** Age of the newest successful load; negative = not recent. */
        val recentOkLoadAgeMs: Long,
        val isPlaying: Boolean,
        /** A rendered frame exists this play (gates the WAIT branches). */
        val hasRenderedFrame: Boolean = false,
        val bufferAheadMs: Long = -1,
    )

    const val STUCK_MS = 2500L
    const val RECENT_LOAD_MS = 5000L
    /** Beyond this a recent load no longer buys patience. */
    const val HARD_STUCK_MS = 12_000L
    const val SEEK_SUPPRESS_MS = 3000L
    /** Frame-starve watch threshold. */
    const val FRAME_STARVE_MS = 2500L

    fun decide(sample: Sample): Action {
        if (!sample.buffering || sample.userPaused || !sample.playWhenReady) return Action.IGNORE
        if (sample.recoveryInFlight || sample.playbackSuppressed) return Action.IGNORE
        if (sample.isPlaying) return Action.IGNORE
        // Only 0 to 2999 ms after a seek suppresses; a negative value means no window.
        if (sample.sinceSeekMs in 0..(SEEK_SUPPRESS_MS - 1L)) return Action.IGNORE
        // Both timers must reach 2500 ms unless stuckMs reaches 12000; e.g. stuckMs 13000 with
        // noGrowMs 0 still proceeds.
        if ((sample.stuckMs < STUCK_MS || sample.noGrowMs < STUCK_MS) && sample.stuckMs < HARD_STUCK_MS) {
            return Action.IGNORE
        }
        // A deep buffer with a rendered frame, or a recent load while the
        // stall is still short of HARD_STUCK_MS, buys patience; otherwise reload.
        val recentOk = sample.recentOkLoadAgeMs in 0..RECENT_LOAD_MS
        // The default -1 is never deep.
        val deepBuffer = sample.bufferAheadMs >= 6000L
        if (sample.hasRenderedFrame && deepBuffer) return Action.WAIT_FOR_DATA
        if (sample.hasRenderedFrame && recentOk && sample.noGrowMs < STUCK_MS
            && sample.stuckMs < HARD_STUCK_MS
        ) return Action.WAIT_FOR_DATA
        // A rendered frame with a shallow, non-growing buffer reloads instead of reaching the
        // no-frame wait below.
        if (sample.hasRenderedFrame && sample.noGrowMs >= STUCK_MS) return Action.RELOAD
        if (recentOk && sample.stuckMs < HARD_STUCK_MS && !sample.hasRenderedFrame) return Action.WAIT_FOR_DATA
        return Action.RELOAD
    }
}
