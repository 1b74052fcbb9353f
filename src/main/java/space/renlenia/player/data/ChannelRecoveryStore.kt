/*
 * Keeps recovery counters for each channel in a process-wide concurrent map keyed by pid, with
 * every timestamp taken from SystemClock.elapsedRealtime and 0 meaning unset. Callers report
 * failures, reloads, edge rotations, server hints and tuning, then ask the predicates and
 * cooldownMs what to do next. Counters grow across reloads and retries until notePlaying sees 30
 * seconds of uninterrupted playback, which starts a new incident. A blank pid is never stored:
 * queries return neutral values and note calls return early.
 */
package space.renlenia.player.data

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap

/**
 * Persistent recovery memory per channel.
 *
 * Keyed by pid in a process-wide store, so counters survive reload, tuning and retry.
 *
 * Edge rotate cap per incident — not per reload. Full reload cap per incident too.
 * Healthy playback (notePlaying) resets "new incident".
 */
object ChannelRecoveryStore {

    /**
     * The map hands out this live mutable instance, so callers and the note methods change the
     * stored entry directly rather than a copy.
     */
    data class State(
        var consecutiveFailures: Int = 0,
        var firstFailureAt: Long = 0L,
        var lastRecoveryAt: Long = 0L,
        var lastSuccessAt: Long = 0L,
        var playingSince: Long = 0L,
        var manifest503Streak: Int = 0,
        var edgeRotatesThisIncident: Int = 0,
        var fullReloadsThisIncident: Int = 0,
        var autoActionsThisIncident: Int = 0,
        /** Short server-side fail reason. */
        var lastServerReason: String = "",
        var lastRetryAfterSec: Int = 0,
        var retryAfterUntilMs: Long = 0L,
    )

    /**
     * Playback must run this long, measured from the first notePlaying after a tune or recovery,
     * before incident counters are cleared.
     */
    private const val STABLE_PLAY_MS = 30_000L
    private const val MAX_EDGE_ROTATES_PER_INCIDENT = 2
    private const val MAX_FULL_RELOADS_PER_INCIDENT = 3
    /**
     * Manifest 503 cap used while the last server reason is soft busy; the hard cap applies
     * otherwise.
     */
    private const val MAX_MANIFEST_503_SOFT = 10
    private const val MAX_MANIFEST_503_HARD = 4
    private const val MAX_AUTO_ACTIONS_PER_INCIDENT = 12
    /**
     * Upper bound returned by cooldownMs once consecutive failures reach 5 or more.
     */
    private const val MAX_COOLDOWN_MS = 15_000L

    /** pid → persistent state. Lives while app process alive. */
    private val byPid = ConcurrentHashMap<String, State>()

    /**
     * A blank pid gets a fresh State that is not stored, so any writes to it are discarded.
     */
    fun state(pid: String): State {
        if (pid.isBlank()) return State()
        return byPid.getOrPut(pid) { State() }
    }

    fun consecutive(pid: String): Int =
        if (pid.isBlank()) 0 else state(pid).consecutiveFailures

    fun manifest503Streak(pid: String): Int =
        if (pid.isBlank()) 0 else state(pid).manifest503Streak

    fun edgeRotates(pid: String): Int =
        if (pid.isBlank()) 0 else state(pid).edgeRotatesThisIncident

    fun fullReloads(pid: String): Int =
        if (pid.isBlank()) 0 else state(pid).fullReloadsThisIncident

    /** Auto recovery actions used in current incident (reset on stable playing). */
    fun autoActions(pid: String): Int =
        if (pid.isBlank()) 0 else state(pid).autoActionsThisIncident

    /**
     * There is no blank check here, but a blank pid yields an unstored State with lastRecoveryAt
     * 0, so the result is Long.MAX_VALUE, the same as a channel with no recovery yet.
     */
    fun msSinceLastRecovery(pid: String): Long {
        val last = state(pid).lastRecoveryAt
        if (last <= 0L) return Long.MAX_VALUE
        return SystemClock.elapsedRealtime() - last
    }

    /**
     * Healthy playback for [STABLE_PLAY_MS] → new incident: clear failure/edge/reload caps.
     */
    fun notePlaying(pid: String) {
        if (pid.isBlank()) return
        val s = state(pid)
        // A single call only starts the stable clock. A reset needs a later call, for example a
        // first call at 100000 ms and another at 130000 ms, giving stable 30000.
        if (s.playingSince <= 0L) s.playingSince = SystemClock.elapsedRealtime()
        val stable = SystemClock.elapsedRealtime() - s.playingSince
        if (stable < STABLE_PLAY_MS) return
        // When every counter is already zero, nothing is logged and lastSuccessAt keeps its old
        // value.
        if (s.consecutiveFailures > 0 || s.edgeRotatesThisIncident > 0 ||
            s.fullReloadsThisIncident > 0 || s.manifest503Streak > 0 || s.autoActionsThisIncident > 0
        ) {
            PlaybackLog.event(
                "RECOVERY_RESET_STABLE",
                "pid=$pid after_ms=$stable cleared_failures=${s.consecutiveFailures} " +
                    "edge_rotates=${s.edgeRotatesThisIncident} full_reloads=${s.fullReloadsThisIncident} " +
                    "manifest_503=${s.manifest503Streak} auto_actions=${s.autoActionsThisIncident}"
            )
            s.consecutiveFailures = 0
            s.manifest503Streak = 0
            s.edgeRotatesThisIncident = 0
            s.fullReloadsThisIncident = 0
            s.autoActionsThisIncident = 0
            s.lastServerReason = ""
            s.lastRetryAfterSec = 0
            s.retryAfterUntilMs = 0L
            s.firstFailureAt = 0L
            s.lastSuccessAt = SystemClock.elapsedRealtime()
        }
    }

    fun noteServerFail(pid: String, reason: String?, retryAfterSec: Int?) {
        if (pid.isBlank()) return
        val s = state(pid)
        // A null or blank reason keeps the previously stored reason, so later checks still see the
        // last real hint.
        val r = reason.orEmpty().trim()
        if (r.isNotEmpty()) s.lastServerReason = r
        // Server hints are clamped to 0..30 seconds. A hint of 45 becomes 30, so the window ends
        // 30000 ms from now.
        val ra = (retryAfterSec ?: 0).coerceIn(0, 30)
        if (ra > 0) {
            s.lastRetryAfterSec = ra
            s.retryAfterUntilMs = ra * 1000L + SystemClock.elapsedRealtime()
        } else if (isSoftBusyReason(r) && s.retryAfterUntilMs < SystemClock.elapsedRealtime()) {
            s.lastRetryAfterSec = 2
            s.retryAfterUntilMs = SystemClock.elapsedRealtime() + 2000L
        }
        PlaybackLog.event(
            "SERVER_FAIL_HINT",
            "pid=$pid reason=${s.lastServerReason} retry_after=$ra " +
                "soft=${isSoftBusyReason(s.lastServerReason)} origin_wide=${isOriginWideReason(s.lastServerReason)} " +
                "manifest_503=${s.manifest503Streak}"
        )
    }

    fun retryAfterRemainingMs(pid: String): Long {
        if (pid.isBlank()) return 0L
        // Returns 0 once the window has passed or was never set.
        return (state(pid).retryAfterUntilMs - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
    }

    fun shouldWaitRetryAfter(pid: String): Boolean {
        if (pid.isBlank()) return false
        val until = state(pid).retryAfterUntilMs
        // A value of 0 means no window was ever set, and it must not count as a deadline in the
        // past.
        return until > 0L && SystemClock.elapsedRealtime() < until
    }

    /** Soft busy — server/origin says retry shortly, not dead channel. */
    fun isSoftBusyReason(reason: String): Boolean {
        // This is a substring test on the lowercased text, so prefixed or compound reasons match
        // as well.
        val r = reason.lowercase()
        return r.contains("refresh_busy") ||
            r.contains("playlist_refresh_busy") ||
            r.contains("quarantine") ||
            r.contains("lock_wait") ||
            r.contains("playlist_retry") ||
            r.contains("temp-unavailable") ||
            r.contains("temp_unavail")
    }

    /** Origin broken for all channels (or soft busy) — edge rotate won't help. */
    fun isOriginWideReason(reason: String): Boolean {
        val r = reason.lowercase()
        // Soft-busy reasons also count as origin-wide, so they block edge rotation too.
        if (isSoftBusyReason(r)) return true
        return r.contains("unhealthy") ||
            r.contains("cb_open") ||
            r.contains("origin_fail") ||
            r.contains("playlist_fail") ||
            r.contains("wink_origin") ||
            r.contains("session_store") ||
            r.contains("no_healthy")
    }

    fun lastServerReason(pid: String): String =
        if (pid.isBlank()) "" else state(pid).lastServerReason

    /** Resets only the manifest 503 streak; other counters stay. */
    fun clearManifest503(pid: String) {
        if (pid.isBlank()) return
        state(pid).manifest503Streak = 0
    }

    /** Manual / full channel reset — drop all memory. */
    fun clearChannel(pid: String) {
        if (pid.isBlank()) return
        // Dropping the entry makes the next state call start from a fresh State. Fast-recovery
        // memory for the same pid is cleared too.
        byPid.remove(pid)
        FastLiveRecovery.clearChannel(pid)
    }

    fun noteTuning(pid: String) {
        if (pid.isBlank()) return
        // stable clock restarts on each tune — but keep consecutiveFailures
        state(pid).playingSince = 0L
    }

    fun noteManifest503(pid: String): Int {
        if (pid.isBlank()) return 0
        val s = state(pid)
        // A manifest 503 uses up both its own streak and the shared auto-action budget checked by
        // both stop predicates.
        s.manifest503Streak += 1
        s.autoActionsThisIncident += 1
        if (s.firstFailureAt <= 0L) s.firstFailureAt = SystemClock.elapsedRealtime()
        return s.manifest503Streak
    }

    fun noteEdgeRotate(pid: String): Int {
        if (pid.isBlank()) return 0
        val s = state(pid)
        // Unlike manifest 503s and full reloads, an edge rotate does not add to
        // autoActionsThisIncident.
        s.edgeRotatesThisIncident += 1
        PlaybackLog.event(
            "EDGE_ROTATE_COUNT",
            "pid=$pid edge_rotates=${s.edgeRotatesThisIncident} max=$MAX_EDGE_ROTATES_PER_INCIDENT consecutive=${s.consecutiveFailures}"
        )
        return s.edgeRotatesThisIncident
    }

    fun noteFullReload(pid: String): Int {
        if (pid.isBlank()) return 0
        val s = state(pid)
        s.fullReloadsThisIncident += 1
        s.autoActionsThisIncident += 1
        PlaybackLog.event(
            "FULL_RELOAD_COUNT",
            "pid=$pid full_reloads=${s.fullReloadsThisIncident} max=$MAX_FULL_RELOADS_PER_INCIDENT " +
                "consecutive=${s.consecutiveFailures} auto_actions=${s.autoActionsThisIncident} " +
                "manifest_503=${s.manifest503Streak}"
        )
        return s.fullReloadsThisIncident
    }

    /** Call on recovery attempt. Returns consecutive count (1-based). */
    fun noteRecovery(pid: String): Int {
        // A blank pid reports 1, as if this were a first attempt.
        if (pid.isBlank()) return 1
        val now = SystemClock.elapsedRealtime()
        val s = state(pid)
        if (s.firstFailureAt <= 0L) s.firstFailureAt = now
        s.consecutiveFailures += 1
        s.autoActionsThisIncident += 1
        s.lastRecoveryAt = now
        // Clearing playingSince makes any earlier stable-play time count for nothing, so
        // notePlaying must run a full 30 seconds again after each recovery.
        s.playingSince = 0L
        return s.consecutiveFailures
    }

    /**
     * Rotate to next edge — max 2 per incident, not if origin-wide / busy / cooldown.
     */
    fun shouldRotateEdge(pid: String): Boolean {
        if (pid.isBlank()) return false
        val s = state(pid)
        // An origin-wide reason vetoes rotation before the cooldown or the counters are checked.
        // For example, 2 failures with 1 rotate returns true, and with 2 rotates it returns false.
        if (isOriginWideReason(s.lastServerReason)) return false
        if (FastLiveRecovery.edgeCooldownActive(pid)) return false
        return s.consecutiveFailures >= 2 &&
            s.edgeRotatesThisIncident < MAX_EDGE_ROTATES_PER_INCIDENT
    }

    fun shouldBlockFullReload(pid: String): Boolean {
        if (pid.isBlank()) return false
        val s = state(pid)
        // A soft-busy reason always blocks a full reload. Other origin-wide reasons block only
        // while a retry-after window is still active.
        if (isSoftBusyReason(s.lastServerReason)) return true
        return shouldWaitRetryAfter(pid) && isOriginWideReason(s.lastServerReason)
    }

    /** Too many full reloads or failures — manual retry only. */
    fun shouldStopAutoRecovery(pid: String): Boolean {
        if (pid.isBlank()) return false
        val s = state(pid)
        // Any one limit is enough: 3 full reloads, 8 consecutive failures, or 12 auto actions in
        // the incident.
        return s.fullReloadsThisIncident >= MAX_FULL_RELOADS_PER_INCIDENT ||
            s.consecutiveFailures >= 8 ||
            s.autoActionsThisIncident >= MAX_AUTO_ACTIONS_PER_INCIDENT
    }

    /**
     * Too many manifest 503 in a row — full pipeline retry loop must stop.
     */
    fun shouldStopManifestRetry(pid: String): Boolean {
        if (pid.isBlank()) return false
        val s = state(pid)
        // With a soft-busy reason, a streak of 9 continues and 10 stops. Otherwise a streak of 4
        // already stops.
        val cap = if (isSoftBusyReason(s.lastServerReason)) {
            MAX_MANIFEST_503_SOFT
        } else {
            MAX_MANIFEST_503_HARD
        }
        return s.manifest503Streak >= cap || s.autoActionsThisIncident >= MAX_AUTO_ACTIONS_PER_INCIDENT
    }

    fun cooldownMs(pid: String): Long {
        // The cooldown steps up with consecutive failures. For example, 3 failures give 5000 ms
        // and 7 give 15000 ms. A blank pid reads 0 and gets no cooldown.
        val n = consecutive(pid)
        return when {
            n <= 1 -> 0L
            n == 2 -> 3_000L
            n == 3 -> 5_000L
            n == 4 -> 10_000L
            else   -> MAX_COOLDOWN_MS
        }
    }
}
