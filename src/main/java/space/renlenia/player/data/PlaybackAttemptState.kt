/*
 * Tracks one playback attempt: beginTune starts a new generation and resets both engines and the
 * fallback flag, while noteFallback records a switch.
 */
package space.renlenia.player.data

/**
 * Локальный снимок одной попытки воспроизведения.
 */
class PlaybackAttemptState {

    /** Поколение попытки — инкрементируется при каждом beginTune. */
    var generation: Int = 0
        private set

    /**
     * Changes only in beginTune, so after noteFallback it still holds the engine the attempt
     * started with.
     */
    var initialEngine: EnginePolicy.Runtime = EnginePolicy.Runtime.EXO
        private set
    var currentEngine: EnginePolicy.Runtime = EnginePolicy.Runtime.EXO
        private set
    var fallbackUsed: Boolean = false
        private set

    fun beginTune(engine: EnginePolicy.Runtime) {
        generation++
        initialEngine = engine
        currentEngine = engine
        fallbackUsed = false
    }

    /** Автоматический fallback отключён. */
    fun canFallback(): Boolean = false

    fun noteFallback(to: EnginePolicy.Runtime) {
        fallbackUsed = true
        currentEngine = to
    }
}
