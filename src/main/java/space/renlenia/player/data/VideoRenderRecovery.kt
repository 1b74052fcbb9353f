/*
 * Runs a small state machine for video that has stopped producing frames while the stream is
 * otherwise healthy. Each poll calls step with the previous State and gets back a new State plus
 * an action. The caller must feed the returned State into the next call. A stall must be seen on
 * two polls in a row before LIGHT is issued, and ESCALATE follows once GAP_MS after LIGHT if the
 * stall goes on.
 */
package space.renlenia.player.data

/**
 * Пошаговое восстановление рендера: после двух подтверждений паузы кадров — LIGHT,
 * затем через [GAP_MS] — ESCALATE; SUCCESS при возобновлении кадров после LIGHT.
 */
internal object VideoRenderRecovery {
    const val GAP_MS = 8_000L
    const val STABLE_RESET_MS = 30_000L

    data class State(
        val confirmPolls: Int = 0,
        val lightUsed: Boolean = false,
        val escalated: Boolean = false,
        val lightAtMs: Long = 0L,
        val healthySinceMs: Long = 0L,
        val successLogged: Boolean = false
    )

    enum class Action { NONE, LIGHT, ESCALATE, SUCCESS }

    fun step(
        state: State,
        nowMs: Long,
        streamHealthy: Boolean,
        startupPhase: Boolean,
        hasVideoSurface: Boolean,
        hasWorkingFrame: Boolean,
        pendingSurfaceRestore: Boolean,
        sinceWorkingFrameMs: Long
    ): Pair<State, Action> {
        // All conditions must hold, so startup, surface changes and a missing first frame never
        // trigger recovery.
        val needsAction = streamHealthy && !startupPhase && hasVideoSurface &&
            hasWorkingFrame && !pendingSurfaceRestore && sinceWorkingFrameMs >= GAP_MS

        if (needsAction) {
            val confirmed = state.confirmPolls + 1
            var s = state.copy(confirmPolls = confirmed, healthySinceMs = 0L)
            // The first stalled poll only counts. For example, polls at 0 and 1000 ms give NONE
            // and then LIGHT, and a poll at 9000 ms gives ESCALATE.
            if (confirmed < 2) return s to Action.NONE

            if (!s.lightUsed) {
                s = s.copy(
                    lightUsed = true,
                    lightAtMs = nowMs,
                    successLogged = false
                )
                return s to Action.LIGHT
            }
            if (!s.escalated && s.lightAtMs > 0L && nowMs - s.lightAtMs >= GAP_MS) {
                return s.copy(escalated = true) to Action.ESCALATE
            }
            return s to Action.NONE
        }

        var s = state.copy(confirmPolls = 0)
        // A negative or stale time since the last frame is not counted as healthy, so the healthy
        // timer restarts.
        if (sinceWorkingFrameMs !in 0 until GAP_MS) {
            return s.copy(healthySinceMs = 0L) to Action.NONE
        }
        if (s.healthySinceMs == 0L) s = s.copy(healthySinceMs = nowMs)

        // After 30 s of steady frames following recovery, the state is fully reset so that a later
        // stall can run the LIGHT/ESCALATE cycle again.
        if ((s.lightUsed || s.escalated) && nowMs - s.healthySinceMs >= STABLE_RESET_MS) {
            return State() to Action.NONE
        }
        // SUCCESS is reported once per LIGHT, on the first healthy poll after it.
        if (s.lightUsed && !s.successLogged && s.lightAtMs > 0L) {
            return s.copy(successLogged = true) to Action.SUCCESS
        }
        return s to Action.NONE
    }
}
