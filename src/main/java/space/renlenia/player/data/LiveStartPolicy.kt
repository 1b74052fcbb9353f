package space.renlenia.player.data

import androidx.media3.exoplayer.ExoPlayer

/**
 * Политика восстановления старта live: не больше одного восстановления на поколение
 * воспроизведения, с записью решения и итога в журнал.
 */
object LiveStartPolicy {

    @Volatile
    private var recoveredGeneration = -1

    /** true один раз для поколения gen; повторные запросы того же поколения отклоняются. */
    @Synchronized
    fun shouldRecover(gen: Int): Boolean {
        if (gen == recoveredGeneration) return false
        recoveredGeneration = gen
        return true
    }

    fun logPolicy(channel: String, gen: Int, profile: Int, recoveryUsed: Boolean, player: ExoPlayer?) {
        val state = player?.playbackState ?: -1
        val buffered = player?.totalBufferedDuration ?: -1L
        PlaybackLog.event(
            "LIVE_START_POLICY",
            "channel=${channel.take(40)} generation=$gen profile=$profile recoveryUsed=$recoveryUsed " +
                "allowed=${gen != recoveredGeneration} state=$state bufferedMs=$buffered",
        )
    }

    fun logResult(
        channel: String,
        gen: Int,
        profile: Int,
        recoveryUsed: Boolean,
        elapsedMs: Long,
        liveOffsetMs: Long,
        recoveryOffsetMs: Long?,
    ) {
        PlaybackLog.event(
            "LIVE_START_RESULT",
            "channel=${channel.take(40)} generation=$gen profile=$profile recoveryUsed=$recoveryUsed " +
                "firstFrameMs=$elapsedMs liveOffsetMs=$liveOffsetMs recoveryOffsetMs=${recoveryOffsetMs ?: -1}",
        )
    }
}
