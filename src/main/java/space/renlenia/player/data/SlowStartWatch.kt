/*
 * Watches a channel start for slowness on the main thread. begin records the channel and
 * generation, then posts checkpoints at 1.5, 3, 5 and 12 seconds. Each checkpoint logs a stage
 * snapshot unless the start was superseded or a first frame has already been seen. A shared token
 * counter ties each callback to the begin call that posted it. cancel and onFirstFrame advance
 * that token and clear pending callbacks.
 */
package space.renlenia.player.data

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicInteger

object SlowStartWatch {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Incremented by every begin and cancel. A posted callback compares it with the value it
     * captured at posting time and does nothing once the two differ.
     */
    private val token = AtomicInteger(0)
    @Volatile private var generation = 0
    @Volatile private var channel = ""
    @Volatile private var startedAt = 0L

    fun begin(channelName: String, generation: Int) {
        cancel()
        val myToken = token.incrementAndGet()
        channel = channelName.take(40)
        this.generation = generation
        startedAt = SystemClock.elapsedRealtime()
        playerState = "TUNING"
        PlaybackLog.event("SLOW_START_WATCH", "start generation=${this.generation} channel=$channel")
        schedule(myToken, 1_500L)
        schedule(myToken, 3_000L)
        schedule(myToken, 5_000L)
        schedule(myToken, 12_000L)
    }

    fun cancel() {
        token.incrementAndGet()
        // Null removes every callback and message on this private handler, so all checkpoints from
        // earlier begin calls are dropped.
        handler.removeCallbacksAndMessages(null)
    }

    fun onFirstFrame() {
        cancel()
    }

    private fun schedule(myToken: Int, delayMs: Long) {
        handler.postDelayed({
            if (token.get() != myToken) return@postDelayed
            if (FastZapTrace.hasFirstFrame()) return@postDelayed
            PlaybackLog.event(
                "SLOW_START_STAGE",
                "generation=$generation channel=$channel +" +
                    "${delayMs}ms " +
                    "playerState=$playerState " +
                    "activePreloads=${HlsManifestWarmup.activePreloadCount()} " +
                    "preloadSuspended=${HlsManifestWarmup.isStartupSuspended} " +
                    FastZapTrace.stageSnapshot(),
            )
            // The 1500 ms checkpoint only logs. At 3000 ms an unforced verdict is emitted, and at
            // 5000 and 12000 ms forced ones are emitted.
            if (delayMs >= 3_000L) {
                FastZapTrace.emitSlowStartVerdict(force = delayMs >= 5_000L, trigger = "stage_$delayMs")
            }
        }, delayMs)
    }

    @Volatile private var playerState: String = ""

    fun notePlayerState(state: String) {
        playerState = state
    }
}
