/*
 * Keeps one process-wide ExoPlayer, and obtain decides whether to return the existing instance or
 * to release it and build a new one. An instance is reused only while both the hardware-decoder
 * choice and the caller's generation match what it was built with; the returned Boolean tells the
 * caller whether the player is new. park silences the player but keeps it. release detaches it
 * from the holder and posts release() to its looper. The surface and tune bookkeeping is written
 * by callers through the note methods and plays no part in creating the player.
 */
package space.renlenia.player.data

import android.content.Context
import android.os.Handler

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl
import androidx.media3.exoplayer.ExoPlayer

/**
 * Single [ExoPlayer] reused across channel/VOD navigation.
 */
@UnstableApi
object SharedExoHolder {
    @Volatile
    private var player: ExoPlayer? = null

    @Volatile
    private var useHardware: Boolean? = null

    /**
     * -1 means no player is held. releaseLocked resets it to this value together with player and
     * useHardware.
     */
    @Volatile
    private var rebuildGeneration: Int = -1

    /**
     * The surface fields are written only through the note methods below. They record the last
     * surface reported and whether it is still alive.
     */
    @Volatile
    var lastSurfaceId: Int = -1
        private set

    @Volatile
    var lastSurfaceValid: Boolean = false
        private set

    @Volatile
    var surfaceCreateCount: Int = 0
        private set

    @Volatile
    private var lastTuneInstanceId: Int = 0

    /**
     * channelHint and rebuildToken only feed the creation log lines.
     */
    fun obtain(
        context: Context,
        useHardwareDecoder: Boolean,
        generation: Int,
        channelHint: String = "",
        rebuildToken: Int = 0,
        memoryRebuild: Boolean = false,
    ): Pair<ExoPlayer, Boolean> {
        val cur = player
        // Example: a player built with hardware=true and generation=3 is reused for (true, 3). It
        // is replaced for (false, 3) with reason hw_flip, and for (true, 4) with reason
        // rebuild_token.
        val canReuse = cur != null && useHardware == useHardwareDecoder && rebuildGeneration == generation
        if (canReuse && cur != null) {
            return cur to false
        }
        if (cur != null) {
            val reason = when {
                useHardware != useHardwareDecoder -> "hw_flip"
                rebuildGeneration != generation -> "rebuild_token"
                else -> "replace"
            }
            // The old instance is detached from the holder before the new one is built, so peek
            // stops returning it at once.
            releaseLocked(cur, reason)
        }
        // Fallback minimum and maximum speeds of 1 keep live playback at normal speed when the
        // media declares no speed range.
        val liveControl = DefaultLivePlaybackSpeedControl.Builder()
            .setFallbackMinPlaybackSpeed(1f)
            .setFallbackMaxPlaybackSpeed(1f)
            .build()
        // FFmpeg renderers are enabled exactly when the hardware decoder is not requested. The
        // application context is used because the player outlives any screen.
        val next = ExoPlayer.Builder(context.applicationContext)
            .setRenderersFactory(PlayerFactory.renderers(context, enableFfmpeg = !useHardwareDecoder))
            .setLoadControl(PlayerFactory.unifiedLoadControl(context.applicationContext, prefetch = false))
            .setMediaSourceFactory(PlayerFactory.mediaSources())
            .setLivePlaybackSpeedControl(liveControl)
            .build().apply {
                setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT)
                repeatMode = Player.REPEAT_MODE_OFF
                // Passing true makes the player manage audio focus itself.
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(),
                    true,
                )
                // Text tracks are disabled outright. Audio is capped at two channels unless
                // DevicePerf.preferRemoteBrowse returns true.
                trackSelectionParameters = trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .apply {
                        if (!DevicePerf.preferRemoteBrowse(context.applicationContext)) {
                            setMaxAudioChannelCount(2)
                        }
                    }
                    .build()
            }
        // State is recorded only after build succeeds; if building throws, the holder stays empty
        // because the old instance was already detached.
        player = next
        useHardware = useHardwareDecoder
        rebuildGeneration = generation
        // The identity hash serves as the instanceId in logs and matches the one logged at park
        // and release.
        val pid = System.identityHashCode(next)
        PlaybackLog.event("EXO_INSTANCE", "action=create instanceId=$pid generation=$rebuildToken heavy=${HeavyBufferCanary.active} channel=${channelHint.take(40)}")
        PlaybackLog.event("EXO_INSTANCE_DIAG", "instanceId=$pid event=create heavy=${HeavyBufferCanary.active} channel=${channelHint.take(40)}")
        return next to true
    }

    /** Mutes and stops the shared player without releasing it. */
    fun park(reason: String) {
        // Does nothing when no player is held. Errors while silencing are swallowed, and the
        // tracker is notified either way.
        val cur = player ?: return
        val pid = System.identityHashCode(cur)
        try {
            cur.volume = 0f
            cur.playWhenReady = false
            cur.pause()
            cur.stop()
        } catch (_: Exception) {
        }
        ActivePlayerTracker.noteExoSilenced()
        PlaybackLog.event("EXO_INSTANCE", "action=park instanceId=$pid reason=$reason")
    }

    fun parkIfCurrent(player: ExoPlayer?, reason: String) {
        // The identity check stops a stale reference from parking a newer shared instance.
        if (player == null || player !== this.player) return
        park(reason)
    }

    fun hasPlayer(): Boolean = player != null

    fun peek(): ExoPlayer? = player

    /** Releases the shared player, if there is one. */
    fun release(reason: String) {
        val cur = player ?: return
        releaseLocked(cur, reason)
    }

    fun noteSurfaceCreated(surfaceId: Int) {
        surfaceCreateCount++
        lastSurfaceId = surfaceId
        lastSurfaceValid = true
    }

    /**
     * Only the surface last reported can clear the flag; destroying an older surface leaves it as
     * is.
     */
    fun noteSurfaceDestroyed(surfaceId: Int) {
        if (lastSurfaceId == surfaceId) {
            lastSurfaceValid = false
        }
    }

    /**
     * Unlike noteSurfaceCreated, this does not raise surfaceCreateCount.
     */
    fun noteSurfaceReattached(surfaceId: Int) {
        lastSurfaceId = surfaceId
        lastSurfaceValid = true
    }

    /**
     * Returns true when [instanceId] matches the previous tune.
     */
    fun noteTune(instanceId: Int): Boolean {
        // 0 means no tune yet, so the first call returns false. Example: noteTune(7) twice returns
        // false, then true, and a following noteTune(8) returns false.
        val reattach = lastTuneInstanceId != 0 && lastTuneInstanceId == instanceId
        lastTuneInstanceId = instanceId
        return reattach
    }

    private fun releaseLocked(target: ExoPlayer, reason: String) {
        // The holder fields are cleared only when target is still the current player, so releasing
        // an older instance never drops the current one.
        if (player === target) {
            player = null
            useHardware = null
            rebuildGeneration = -1
        }
        val pid = System.identityHashCode(target)
        // Silence playback immediately, then release on the player's application thread.
        try {
            target.volume = 0f
            target.playWhenReady = false
            target.pause()
            target.stop()
        } catch (_: Exception) {
        }
        ActivePlayerTracker.noteExoSilenced()
        // release() is posted to the player's application looper, which ExoPlayer requires.
        Handler(target.applicationLooper).post { releaseInstance(target, pid, reason) }
    }

    /**
     * Errors from release() are swallowed, so the release event is logged even when release()
     * throws.
     */
    private fun releaseInstance(target: ExoPlayer, pid: Int, reason: String) {
        try {
            target.release()
        } catch (_: Exception) {
        }
        PlaybackLog.event("EXO_INSTANCE", "action=release instanceId=$pid reason=$reason")
    }
}
