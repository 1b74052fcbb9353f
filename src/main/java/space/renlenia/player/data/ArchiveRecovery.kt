package space.renlenia.player.data

/**
 * Логика retry/recovery для time-shift / архивных каналов.
 *
 * Решения принимаются per-pid: ограниченное число попыток с backoff между ними,
 * сброс счётчика после долгого стабильного воспроизведения. Функции чистые:
 * время приходит снаружи, чтобы быть тестируемыми.
 */
object ArchiveRecovery {

    const val MAX_ATTEMPTS = 3

    /** Задержка перед первой попыткой восстановления. */
    const val FIRST_DELAY_MS = 1_000L

    const val STABLE_PLAY_MS = 30_000L

    /** After programmatic seek, ignore boundary/flat signals for a short grace window. */
    const val SEEK_SUPPRESS_MS = 3_000L

    /** Watchdog thresholds: recovery only after a long flat/stuck buffer. */
    const val BUFFER_FLAT_MS = 8_000L
    const val BUFFER_HARD_MS = 25_000L
    const val POSITION_FLAT_MS = 8_000L
    /** Frame/position gap hard threshold. */
    const val FRAME_GAP_MS = 8_000L

    /** Idle/ENDED shortly after a service error. */
    const val IDLE_AFTER_ERROR_MS = 3_000L

    /** Recovery resumes slightly behind the confirmed playhead. */
    const val SAFETY_REWIND_MS = 2_000L

    /** Backward jump bigger than this ⇒ new Exo timeline / position domain. */
    const val POSITION_DOMAIN_RESET_MS = 1_500L

    /** Бэкофф ДО attempt N. */
    private fun gapBefore(attempt: Int): Long = when (attempt) {
        0 -> 0L
        1 -> 2_000L
        else -> 5_000L
    }

    /**
     * Стоит ли восстанавливаться после ошибки источника: HTTP 403/404/410/502/503/504,
     * а для time-shift источника также ошибки без HTTP-кода (errorCode <= 0).
     */
    fun shouldRecover(errorCode: Int, isTimeshiftSource: Boolean): Boolean =
        when (errorCode) {
            // Server errors on VOD segments / fmp4 manifests
            502, 503, 504, 404, 403, 410 -> true
            // Errors without an HTTP status — only while actually in time-shift
            else -> isTimeshiftSource && errorCode <= 0
        }

    fun allowWatchdog(
        seeking: Boolean,
        searching: Boolean,
        transitionBusy: Boolean,
        seekSuppressMs: Long,
        wasBuffering: Boolean,
        playing: Boolean,
    ): Boolean = !seeking && !searching && !transitionBusy &&
        !wasBuffering && playing && seekSuppressMs >= SEEK_SUPPRESS_MS

    fun bufferStall(bufferingMs: Long, stillAt: Long, wasBuffering: Boolean): Boolean =
        wasBuffering && bufferingMs >= BUFFER_FLAT_MS && stillAt >= BUFFER_FLAT_MS

    fun bufferHard(bufferingMs: Long, wasBuffering: Boolean): Boolean =
        wasBuffering && bufferingMs >= BUFFER_HARD_MS

    fun positionStall(stillAt: Long, wasBuffering: Boolean): Boolean =
        wasBuffering && stillAt >= POSITION_FLAT_MS

    /** Неожиданный скачок назад: с позиции ≥ 15 с на 10 с и более. */
    fun unexpectedReset(
        frameGapMs: Long,
        bufferingStartedAt: Long,
        playing: Boolean,
    ): Boolean {
        if (playing) return false
        if (frameGapMs < 15_000L) return false
        if (bufferingStartedAt < 0L) return false
        return frameGapMs - bufferingStartedAt >= 10_000L
    }

    fun idleAfterError(idleMs: Long, errorPending: Boolean): Boolean =
        errorPending && idleMs >= IDLE_AFTER_ERROR_MS

    /** pid, для которого следующий onTune ожидается как recovery-retune. */
    private var expectPid: String? = null

    class Session {
        var attempts = 0
        var lastAt = 0L
        var playingSince = 0L
        var reason = ""
        var successPending = false
        var successLogged = false
        var queueRebuild = false
        var recoveryStartedAt = 0L
        var resumeUtc = 0L
    }

    data class Playhead(
        val baseUtcSec: Long,
        val confirmedMs: Long,
        val queuedNextUtcSec: Long = 0L,
    ) {
        fun recoveryUtcSec(): Long {
            val cifraMs = (confirmedMs - SAFETY_REWIND_MS).coerceAtLeast(0L)
            return baseUtcSec + cifraMs / 1000L
        }
    }

    data class Success(
        val reason: String,
        val attempt: Int,
        val resumeUtc: Long,
        val recoveryMs: Long,
    )

    sealed class Decision {
        data class Start(val attempt: Int, val delayMs: Long) : Decision()
        data class Wait(val remainingMs: Long) : Decision()
        data object Exhausted : Decision()
    }

    /** Состояние recovery per-pid. */
    private val sessions = HashMap<String, Session>()

    private fun session(pid: String): Session =
        sessions.getOrPut(pid) { Session() }

    /**
     * Принять решение о восстановлении. Возвращает Start с `attempt` (1..MAX_ATTEMPTS) и
     * `delayMs`, Wait с оставшимся бэкоффом или Exhausted, когда все попытки использованы.
     */
    fun decide(
        pid: String,
        nowMs: Long,
        reason: String,
        resumeUtcSec: Long,
    ): Decision {
        if (pid.isEmpty()) {
            return Decision.Exhausted
        }
        val s = session(pid)
        // STABLE_PLAY auto-reset attempts after long stable play
        if (s.playingSince > 0 && nowMs - s.playingSince >= STABLE_PLAY_MS && s.attempts > 0) {
            s.attempts = 0
            s.lastAt = 0L
            s.playingSince = 0L
        }
        if (s.attempts >= MAX_ATTEMPTS) {
            return Decision.Exhausted
        }
        val gap = gapBefore(s.attempts)
        if (s.lastAt > 0 && nowMs - s.lastAt < gap) {
            return Decision.Wait(gap - (nowMs - s.lastAt))
        }
        s.attempts += 1
        s.lastAt = nowMs
        s.playingSince = 0L
        s.successPending = true
        s.successLogged = false
        s.recoveryStartedAt = nowMs
        s.resumeUtc = resumeUtcSec
        s.reason = reason
        val delay = if (s.attempts == 1) FIRST_DELAY_MS else 0L
        return Decision.Start(s.attempts, delay)
    }

    /** Попыток восстановления pid с последнего сброса. */
    fun attempts(pid: String): Int = session(pid).attempts

    /** Сбросить attempts и маркеры успеха для pid. */
    fun manualReset(pid: String) {
        val s = session(pid)
        s.attempts = 0
        s.lastAt = 0L
        s.playingSince = 0L
        s.successPending = false
        s.successLogged = false
    }

    /** Одноразовый маркер «следующий onTune(pid) — программный recovery-retune, не пользователь». */
    fun markRecoveryTune(pid: String) {
        expectPid = pid
        session(pid).queueRebuild = true
    }

    /** Однократно забирает флаг перестройки очереди для pid. */
    fun consumeQueueRebuild(pid: String): Boolean {
        val s = sessions[pid] ?: return false
        if (!s.queueRebuild) return false
        s.queueRebuild = false
        return true
    }

    /**
     * Отмечает воспроизведение. После STABLE_PLAY_MS сбрасывает attempts; при первом
     * воспроизведении с прогрессом ≥ 250 мс после recovery возвращает Success, иначе null.
     */
    fun notePlaying(
        pid: String,
        nowMs: Long,
        progressMs: Long,
        isPlaying: Boolean,
    ): Success? {
        val s = sessions[pid] ?: return null
        if (!isPlaying) {
            s.playingSince = 0L
            return null
        }
        if (s.playingSince == 0L) {
            s.playingSince = nowMs
        }
        if (nowMs - s.playingSince >= STABLE_PLAY_MS && s.attempts > 0) {
            s.attempts = 0
            s.lastAt = 0L
        }
        if (s.successPending && !s.successLogged && isPlaying && progressMs >= 250L) {
            s.successLogged = true
            s.successPending = false
            return Success(
                s.reason,
                s.attempts,
                s.resumeUtc,
                (nowMs - s.recoveryStartedAt).coerceAtLeast(0L),
            )
        }
        return null
    }

    /** Новый фрагмент цепочки: новая база, подтверждённая позиция, очередь сброшена. */
    fun noteChainAdvance(head: Playhead, baseUtcSec: Long, confirmedCifraMs: Long): Playhead =
        Playhead(
            baseUtcSec = baseUtcSec,
            confirmedMs = confirmedCifraMs.coerceAtLeast(0L),
            queuedNextUtcSec = 0L,
        )

    /**
     * Подтверждённая позиция только продвигается. Скачок назад больше
     * [POSITION_DOMAIN_RESET_MS] принимается как новая позиция, кроме возврата
     * в начало клипа (< 2 с) с позиции ≥ 5 с.
     */
    fun notePlaybackPosition(
        head: Playhead,
        stillCifraMs: Long,
    ): Playhead {
        if (stillCifraMs < 0L) return head
        val backwardReal = head.confirmedMs - stillCifraMs > POSITION_DOMAIN_RESET_MS &&
            !(stillCifraMs < 2_000L && head.confirmedMs >= 5_000L)
        return when {
            // Real backward seek only — do NOT treat start-of-clip as domain reset.
            backwardReal -> head.copy(confirmedMs = stillCifraMs)
            stillCifraMs > head.confirmedMs -> head.copy(confirmedMs = stillCifraMs)
            else -> head
        }
    }

    /**
     * Явный seek: assign [toCifraMs] как новую подтверждённую позицию независимо от направления.
     */
    fun noteSeek(head: Playhead, toCifraMs: Long): Playhead =
        head.copy(confirmedMs = toCifraMs.coerceAtLeast(0L))

    /** Запомнить следующую поставленную в очередь цель. */
    fun noteQueuedNext(head: Playhead, nextUtcSec: Long): Playhead =
        head.copy(queuedNextUtcSec = nextUtcSec)

    fun resumeUtcSec(liveDvrUtcMs: Long, resumeCifraMs: Long): Long =
        liveDvrUtcMs + resumeCifraMs.coerceAtLeast(0L) / 1000L

    /** Resume utc for recovery — stays [SAFETY_REWIND_MS] behind the confirmed position. */
    fun recoveryUtcSec(
        baseUtcSec: Long,
        confirmedCifraMs: Long,
        durationMs: Long,
        rewindMs: Long,
    ): Long = Playhead(baseUtcSec, confirmedCifraMs, rewindMs).recoveryUtcSec()

    enum class TuneKind { RECOVERY, USER }

    /**
     * Tune, заранее помеченный через [markRecoveryTune], — RECOVERY. Любой другой tune — USER
     * и сбрасывает все сессии. Маркер одноразовый.
     */
    fun onTune(pid: String): TuneKind {
        if (pid.isNotEmpty() && expectPid == pid) {
            expectPid = null
            return TuneKind.RECOVERY
        }
        expectPid = null
        sessions.clear()
        return TuneKind.USER
    }

    /** Полное обнуление всех сессий и маркера. */
    fun resetAll() {
        sessions.clear()
        expectPid = null
    }
}
