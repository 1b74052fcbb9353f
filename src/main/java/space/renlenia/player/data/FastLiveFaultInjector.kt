package space.renlenia.player.data

/**
 * Отладочный инжектор отказов Fast Live. Выключен по умолчанию.
 */
object FastLiveFaultInjector {

    enum class Mode {
        NONE,
        /** Задержка сегмента на 5 с. */
        DELAY_SEGMENT_5S,
        /** Ответ HTTP 503. */
        HTTP_503,
        /** Ответ HTTP 404. */
        HTTP_404,
        /** Обрыв соединения. */
        DROP_CONNECTION,
    }

    @Volatile
    var enabled: Boolean = false

    @Volatile
    var mode: Mode = Mode.NONE

    /**
     * Какое действие [FastLiveRecovery.Action] ожидается в ответ на текущий
     * [mode]. Для NONE — NONE.
     */
    fun expectedLadderAction(): FastLiveRecovery.Action = when (mode) {
        Mode.HTTP_503 -> FastLiveRecovery.Action.FAST_RETRY
        Mode.HTTP_404 -> FastLiveRecovery.Action.PLAYLIST_REFRESH
        Mode.DROP_CONNECTION -> FastLiveRecovery.Action.FAST_RETRY
        Mode.DELAY_SEGMENT_5S -> FastLiveRecovery.Action.LIVE_EDGE_REJOIN
        Mode.NONE -> FastLiveRecovery.Action.NONE
    }

    /** Сбросить к значениям по умолчанию. */
    fun reset() {
        enabled = false
        mode = Mode.NONE
    }
}
