/*
 * Keeps per-channel recovery state for live playback and chooses the next recovery step on each
 * failure report. Sessions are keyed by the pid string and created lazily by sess, so any read for
 * a non-blank pid (and bumpGeneration for any pid) may add an entry. decide is the core: it
 * applies a storm lock, a healthy-buffer skip and a minimum gap, then commits a new attempt,
 * counts source-wide failures in a time window and picks an action from an ordered ladder.
 * notePlaying resets the ladder after stable playback, beginSlowWave restarts it at FULL_RELOAD,
 * and bumpGeneration or noteTuning make earlier callbacks stale through isStaleCallback.
 */
package space.renlenia.player.data

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Per-channel recovery ladder for live playback: tracks attempts, generations,
 * edge failures and cooldowns, and decides the next recovery action.
 */
object FastLiveRecovery {

    /**
     * At or above this buffer, decide skips reports that carry no error signal, and
     * networkStallReady never reports a stall.
     */
    const val HEALTHY_BUFFER_AHEAD_MS = 6_000L
    const val CRITICAL_BUFFER_AHEAD_MS = 1_500L
    const val EDGE_FAIL_WINDOW_MS = 12_000L
    /**
     * Number of source-wide failures within EDGE_FAIL_WINDOW_MS needed before decide may allow
     * EDGE_SWITCH.
     */
    const val EDGE_FAILS_BEFORE_SWITCH = 2
    /**
     * Time since recoveryStartMs after which a stall at attempt 3 may jump to a live-edge rejoin
     * instead of another playlist refresh.
     */
    const val SERVER_FILL_BUDGET_MS = 12_000L
    const val FAST_RETRY_DELAY_MS = 80L
    const val STABLE_RESET_MS = 25_000L
    /**
     * Serves both as the storm-lock length and as the minimum spacing between committed recovery
     * actions.
     */
    const val MIN_RECOVERY_GAP_MS = 1_200L
    const val EDGE_COOLDOWN_MS = 45_000L
    const val NETWORK_STALL_MS = 6_000L
    const val NETWORK_STALL_WHILE_LOADING_MS = 10_000L

    private val globalLock = AtomicBoolean(false)
    private val globalGen = AtomicLong(1L)

    /**
     * Mutable per-channel state; generation starts at 1, so a callback carrying generation 0 is
     * always treated as stale.
     */
    data class Sess(
        var generation: Long = 1L,
        var attempt: Int = 0,
        var level: Level = Level.NORMAL,
        var locked: Boolean = false,
        var lockUntilMs: Long = 0L,
        var stallStartedMs: Long = 0L,
        var lastActionMs: Long = 0L,
        var edgeFailsInWindow: Int = 0,
        var edgeFailWindowStartMs: Long = 0L,
        var edgeCooldownoldownUntilMs: Long = 0L,
        var lastBadEdge: String = "",
        var playingSinceMs: Long = 0L,
        var recoveryStartMs: Long = 0L
    )

    private val byPid = ConcurrentHashMap<String, Sess>()

    /**
     * After clearChannel removes an entry, the next access builds a fresh Sess that starts again
     * at generation 1 with attempt 0.
     */
    private fun sess(pid: String): Sess = byPid.getOrPut(pid) { Sess() }

    enum class Level { NORMAL, FAST_RETRY, PLAYLIST_REFRESH, LIVE_EDGE_REJOIN, EDGE_SWITCH, FULL_RELOAD }

    enum class Action {
        NONE, FAST_RETRY, PLAYLIST_REFRESH, LIVE_EDGE_REJOIN, EDGE_SWITCH, FULL_RELOAD, WAIT, GAVE_UP
    }

    data class Decision(
        val action: Action,
        val level: Level,
        val attempt: Int,
        val generation: Long,
        val reason: String,
        val logEvent: String
    )

    /**
     * The nowMs default is read when the Input is constructed, not when decide runs.
     */
    data class Input(
        val pid: String,
        val isLive: Boolean,
        val httpCode: Int = -1,
        val networkError: Boolean = false,
        val bufferAheadMs: Long = -1L,
        val reason: String = "",
        val nowMs: Long = SystemClock.elapsedRealtime(),
        val consecutiveStore: Int = 0,
        val edgeRotatesStore: Int = 0,
        val canRotateEdge: Boolean = true,
        val originWide: Boolean = false
    )

    fun resetAll() {
        byPid.clear()
        globalLock.set(false)
    }

    /**
     * Unlike the other entry points it does not reject a blank pid. Callbacks holding the previous
     * generation now fail isStaleCallback.
     */
    fun bumpGeneration(pid: String): Long {
        val s = sess(pid)
        s.generation += 1
        globalGen.incrementAndGet()
        // A new generation drops any pending lock.
        s.locked = false
        s.lockUntilMs = 0L
        return s.generation
    }

    /**
     * Restarts the ladder for a slow recovery wave: attempts and edge failures are cleared,
     * the level goes to FULL_RELOAD and the recovery start time is kept if already set.
     */
    fun beginSlowWave(pid: String, nowMs: Long = SystemClock.elapsedRealtime()) {
        if (pid.isBlank()) return
        val s = sess(pid)
        PlaybackLog.event(
            "RECOVERY_SLOW_WAVE",
            "pid=$pid prev_attempt=${s.attempt} generation=${s.generation}",
        )
        s.attempt = 0
        s.level = Level.FULL_RELOAD
        s.locked = false
        s.lockUntilMs = 0L
        s.lastActionMs = 0L
        s.edgeFailsInWindow = 0
        s.edgeFailWindowStartMs = 0L
        // Keeps the earliest start so recoveryTimeMs and the success log span every wave of one
        // recovery.
        if (s.recoveryStartMs <= 0L) s.recoveryStartMs = nowMs
        // Clearing this means notePlaying needs a full STABLE_RESET_MS of playback again before
        // the ladder resets.
        s.playingSinceMs = 0L
    }

    fun clearChannel(pid: String) {
        if (pid.isBlank()) return
        byPid.remove(pid)
    }

    fun releaseLock(pid: String) {
        if (pid.isBlank()) return
        sess(pid).locked = false
    }

    fun generation(pid: String): Long {
        if (pid.isBlank()) return 0L
        return sess(pid).generation
    }

    fun isStaleCallback(pid: String, generation: Long): Boolean {
        // Pairs with generation(), which returns 0 for a blank pid, so such callbacks are always
        // stale.
        return pid.isBlank() || generation <= 0L || generation != sess(pid).generation
    }

    /** A buffer at or above the healthy threshold means a slow load is not a freeze. */
    fun shouldIgnoreSlowLoad(bufferAheadMs: Long): Boolean =
        bufferAheadMs >= HEALTHY_BUFFER_AHEAD_MS

    /**
     * A network stall counts once it lasts the budget (longer while loading); with more than
     * the critical buffer ahead it must last twice the budget.
     */
    fun networkStallReady(
        bufferAheadMs: Long,
        stallDurationMs: Long,
        isLoading: Boolean = false,
    ): Boolean {
        if (bufferAheadMs >= HEALTHY_BUFFER_AHEAD_MS) return false
        val budget = if (isLoading) NETWORK_STALL_WHILE_LOADING_MS else NETWORK_STALL_MS
        // Example, not loading: with 3000 ms ahead the budget doubles to 12000 ms of stall; with
        // 1000 ms or exactly 1500 ms ahead, 6000 ms is enough.
        if (bufferAheadMs > CRITICAL_BUFFER_AHEAD_MS && stallDurationMs < budget * 2) return false
        return stallDurationMs >= budget
    }

    /**
     * Only 404 and 410 always map to a refresh; every other code, including 502 to 504, gives
     * FAST_RETRY for attempt 0 or 1 and PLAYLIST_REFRESH after that.
     */
    fun mediaAction(httpCode: Int, attempt: Int): Action = when (httpCode) {
        404, 410 -> Action.PLAYLIST_REFRESH
        502, 503, 504 -> if (attempt <= 1) Action.FAST_RETRY else Action.PLAYLIST_REFRESH
        else -> if (attempt <= 1) Action.FAST_RETRY else Action.PLAYLIST_REFRESH
    }

    /** Remembers the edge that was left and puts edges of this channel on cooldown. */
    fun noteEdgeLeft(pid: String, edge: String, nowMs: Long = SystemClock.elapsedRealtime()) {
        if (pid.isBlank()) return
        val s = sess(pid)
        s.lastBadEdge = edge
        // The cooldown is stored per channel, not per edge, and blocks allowEdgeSwitch in decide
        // until it expires.
        s.edgeCooldownoldownUntilMs = nowMs + EDGE_COOLDOWN_MS
    }

    fun notePlaying(pid: String, nowMs: Long = SystemClock.elapsedRealtime()) {
        if (pid.isBlank()) return
        val s = sess(pid)
        // The first call starts the timer. Example: first call at 100000, a call at 125000 resets
        // the ladder; playingSinceMs is kept, so later calls keep resetting harmlessly.
        if (s.playingSinceMs <= 0L) s.playingSinceMs = nowMs
        if (nowMs - s.playingSinceMs >= STABLE_RESET_MS) {
            val recoveryMs =
                if (s.recoveryStartMs > 0L) nowMs - s.recoveryStartMs else -1L
            // Success is logged only when there was something to recover; recoveryMs is -1 when no
            // start time was set.
            if (s.attempt > 0 || s.level != Level.NORMAL) {
                PlaybackLog.event(
                    "RECOVERY_SUCCESS",
                    "pid=$pid recovery_time_ms=$recoveryMs attempt=${s.attempt} level=${s.level} generation=${s.generation}",
                )
            }
            s.attempt = 0
            s.level = Level.NORMAL
            s.locked = false
            s.lockUntilMs = 0L
            s.stallStartedMs = 0L
            s.edgeFailsInWindow = 0
            s.edgeFailWindowStartMs = 0L
            s.recoveryStartMs = 0L
        }
    }

    fun noteTuning(pid: String) {
        if (pid.isBlank()) return
        val s = sess(pid)
        s.playingSinceMs = 0L
        s.locked = false
        // bumpGeneration also clears lockUntilMs, so the next decide is not held by the storm
        // guard.
        bumpGeneration(pid)
    }

    fun edgeCooldownActive(pid: String, nowMs: Long = SystemClock.elapsedRealtime()): Boolean {
        if (pid.isBlank()) return false
        return nowMs < sess(pid).edgeCooldownoldownUntilMs
    }

    fun recoveryTimeMs(pid: String, nowMs: Long = SystemClock.elapsedRealtime()): Long {
        if (pid.isBlank()) return -1L
        val start = sess(pid).recoveryStartMs
        if (start <= 0L) return -1L
        return nowMs - start
    }

    /**
     * Picks the next recovery step for a live channel and records the attempt,
     * lock and edge-failure state in the channel's session.
     */
    fun decide(input: Input): Decision {
        // Non-live or blank-pid input returns generation 0 and leaves every session untouched.
        if (!input.isLive || input.pid.isBlank()) {
            return Decision(
                Action.NONE,
                Level.NORMAL,
                0,
                0L,
                input.reason,
                "FAST_LIVE_SKIP_ARCHIVE"
            )
        }
        val s = sess(input.pid)
        val now = input.nowMs

        // While locked, reports change no state and do not count as attempts.
        if (s.locked && now < s.lockUntilMs) {
            return Decision(
                Action.WAIT, s.level, s.attempt, s.generation, input.reason,
                "RECOVERY_STORM_GUARD"
            )
        }
        if (s.locked && now >= s.lockUntilMs) {
            s.locked = false
        }

        // The skip needs a healthy buffer and no error signal; neither attempt nor the stored
        // level changes, even though the Decision reports NORMAL.
        if (shouldIgnoreSlowLoad(input.bufferAheadMs) && !input.networkError &&
            input.httpCode <= 0 && !input.reason.contains("stall") &&
            !input.reason.contains("gone") && !input.reason.contains("behind_live")
        ) {
            return Decision(
                Action.NONE, Level.NORMAL, s.attempt, s.generation, input.reason,
                "BUFFER_HEALTHY_SKIP"
            )
        }

        val since = now - s.lastActionMs
        // The lock expires at the same moment as this gap, so this check mainly matters after
        // releaseLock, bumpGeneration or noteTuning cleared the lock early; beginSlowWave zeroes
        // lastActionMs so its next call proceeds.
        if (s.lastActionMs > 0L && since < MIN_RECOVERY_GAP_MS) {
            return Decision(
                Action.WAIT, s.level, s.attempt, s.generation, input.reason,
                "RECOVERY_GAP_WAIT"
            )
        }

        // From here every call counts as a new attempt and locks the channel for
        // MIN_RECOVERY_GAP_MS, whatever action is chosen.
        if (s.recoveryStartMs <= 0L) s.recoveryStartMs = now
        s.playingSinceMs = 0L
        s.attempt += 1
        s.lastActionMs = now
        s.locked = true
        s.lockUntilMs = now + MIN_RECOVERY_GAP_MS

        val mediaGone = input.httpCode == 404 ||
            input.httpCode == 410 ||
            input.reason.contains("segment_gone") ||
            input.reason.contains("HLS_SEGMENT_GONE")
        // Reason matching is by substring, so any reason text containing 502, 503 or 504 counts as
        // a server error.
        val mediaServerErr = input.httpCode in listOf(502, 503, 504) ||
            input.reason.contains("503") || input.reason.contains("502") ||
            input.reason.contains("504")
        val behindLive = input.reason.contains("behind_live")

        val sourceWideStoreErr = mediaServerErr || input.networkError || input.reason.contains("stall")
        if (sourceWideStoreErr) {
            // Example: failures at 0 and 10000 ms give a count of 2; one at 13000 ms falls outside
            // the window and restarts the count at 1.
            if (s.edgeFailWindowStartMs > 0L && (now - s.edgeFailWindowStartMs) <= EDGE_FAIL_WINDOW_MS) {
                s.edgeFailsInWindow += 1
            } else {
                s.edgeFailWindowStartMs = now
                s.edgeFailsInWindow = 1
            }
        }

        val cooldownActive = now < s.edgeCooldownoldownUntilMs
        // Edge switching also needs either two consecutive store failures from the caller or a
        // third attempt, and fewer than two edge rotations so far.
        val allowEdgeSwitch = !input.originWide &&
            input.canRotateEdge &&
            !cooldownActive &&
            s.edgeFailsInWindow >= EDGE_FAILS_BEFORE_SWITCH &&
            input.edgeRotatesStore < 2 &&
            (input.consecutiveStore >= 2 || s.attempt >= 3)

        val nonAirGongError = input.reason.contains("stall")
        // Measured from the start of the whole recovery, not from the current attempt.
        val stallBudgetExceeded = s.recoveryStartMs > 0L && (now - s.recoveryStartMs) >= SERVER_FILL_BUDGET_MS
        val allowSkipNonAir = behindLive ||
            (nonAirGongError && s.attempt >= 3 && stallBudgetExceeded) ||
            (nonAirGongError && s.attempt >= 4)

        // The first matching branch wins. Example with a network error and rotation allowed:
        // attempt 1 refresh, attempt 2 refresh, attempt 3 edge switch once two failures fall in
        // the window, otherwise full reload; attempt 6 gives up.
        val (action, level, event: String) = when {
            s.attempt > 5 -> Triple(Action.GAVE_UP, Level.FULL_RELOAD, "RECOVERY_GAVE_UP")
            mediaGone && s.attempt <= 2 ->
                Triple(Action.PLAYLIST_REFRESH, Level.PLAYLIST_REFRESH, "HLS_SEGMENT_GONE_FAST_RECOVERY")
            behindLive && s.attempt == 1 ->
                Triple(Action.LIVE_EDGE_REJOIN, Level.LIVE_EDGE_REJOIN, "LIVE_EDGE_REJOIN")
            s.attempt == 1 && (mediaServerErr || input.networkError) ->
                Triple(Action.PLAYLIST_REFRESH, Level.PLAYLIST_REFRESH, "PLAYLIST_RECOVERY_START")
            // A stall is answered by refreshing until allowSkipNonAir holds, for example at
            // attempt 4, which then rejoins the live edge.
            nonAirGongError && !allowSkipNonAir -> {
                Triple(Action.PLAYLIST_REFRESH, Level.PLAYLIST_REFRESH, "PLAYLIST_RECOVERY_STALL_WAIT_FILL")
            }
            allowSkipNonAir && nonAirGongError ->
                Triple(Action.LIVE_EDGE_REJOIN, Level.LIVE_EDGE_REJOIN, "LIVE_EDGE_REJOIN")
            s.attempt == 2 ->
                Triple(Action.PLAYLIST_REFRESH, Level.PLAYLIST_REFRESH, "PLAYLIST_RECOVERY_START")
            allowEdgeSwitch ->
                Triple(Action.EDGE_SWITCH, Level.EDGE_SWITCH, "EDGE_SWITCH_RECOVERY")
            s.attempt <= 5 -> Triple(Action.FULL_RELOAD, Level.FULL_RELOAD, "FULL_RELOAD")
            else -> Triple(Action.GAVE_UP, Level.FULL_RELOAD, "RECOVERY_GAVE_UP")
        }
        // GAVE_UP stores FULL_RELOAD as the level; the attempt count is only cleared by
        // notePlaying, beginSlowWave or clearChannel.
        s.level = level
        if (action == Action.EDGE_SWITCH) {
            // Put edges on cooldown and restart the failure count after switching.
            s.edgeCooldownoldownUntilMs = now + EDGE_COOLDOWN_MS
            // Clearing the count makes the next switch need two fresh failures in a window after
            // the cooldown ends.
            s.edgeFailsInWindow = 0
        }
        return Decision(action, level, s.attempt, s.generation, input.reason, event)
    }
}
