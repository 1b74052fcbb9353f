/*
 * Wraps one ExoPlayer per engine instance and exposes it through PlaybackEngine. The player is
 * built once at construction from the shared renderers, load control and media source factory.
 * Each prepare call clears the previous channel's track overrides before loading the new item.
 * Every track query and selection is passed to ExoTrackApi with this same player.
 */
package space.renlenia.player.data

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl
import androidx.media3.exoplayer.ExoPlayer

/**
 * Движок воспроизведения на ExoPlayer (Media3).
 */
@UnstableApi
class ExoPlaybackEngine(
    context: Context,
    private val useHardware: Boolean,
    private val isLive: Boolean,
    private val preferredAudioLanguage: String = "",
) : PlaybackEngine {

    override val kind = PlaybackEngine.Kind.EXO
    override val isHardware: Boolean = useHardware

    /**
     * PlayerFactory.renderers receives the inverse of useHardware. Both fallback speed bounds are
     * 1.0, so when the media does not set its own live speed range, the player cannot speed up or
     * slow down to track the live edge.
     */
    val player: ExoPlayer =
        ExoPlayer.Builder(context)
            .setRenderersFactory(PlayerFactory.renderers(context, !useHardware))
            .setLoadControl(PlayerFactory.unifiedLoadControl(context.applicationContext))
            .setMediaSourceFactory(SharedPlayerDataSources.mediaSources())
            .setLivePlaybackSpeedControl(
                DefaultLivePlaybackSpeedControl.Builder()
                    .setFallbackMinPlaybackSpeed(1.0f)
                    .setFallbackMaxPlaybackSpeed(1.0f)
                    .build(),
            )
            .build()
            .apply {
                videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
                repeatMode = Player.REPEAT_MODE_OFF
            }

    override fun prepare(url: String, title: String) {
        // Сбрасываем переопределения дорожек прошлого канала; пустой язык —
        // без предпочтения.
        ExoTrackApi.clearChannelTrackOverrides(player, preferredAudioLanguage.ifBlank { null })
        val item = PlayerFactory.mediaItem(url, liveConfig = isLive, channelTitle = title)
        // Passing true resets the position, so the new item starts from its default position
        // rather than where the previous item stopped.
        player.setMediaItem(item, true)
        player.prepare()
        // Playback starts on its own once enough is buffered; the caller does not need to call
        // play afterwards.
        player.playWhenReady = true
    }

    override fun stop() { player.stop() }
    override fun release() { player.release() }
    override fun play() { player.playWhenReady = true }
    override fun pause() { player.pause() }
    override fun setVolume(volume: Float) { player.volume = volume }
    /**
     * A negative target is clamped to 0, so a seek of -500 goes to the start.
     */
    override fun seekTo(positionMs: Long) { player.seekTo(positionMs.coerceAtLeast(0L)) }
    override val isPlaying: Boolean get() = player.isPlaying
    override val positionMs: Long get() = player.currentPosition
    /**
     * For live or not-yet-known media, Media3 reports C.TIME_UNSET here, not a real length.
     */
    override val durationMs: Long get() = player.duration

    override val subtitleTracks: List<MediaTrackChoice> get() = ExoTrackApi.subtitleTracks(player)
    override fun audioChoices(): List<MediaTrackChoice> = ExoTrackApi.audioTracks(player)

    override fun videoChoices(): List<MediaTrackChoice> = ExoTrackApi.videoTracks(player)

    override fun setVideoTrack(index: Int) {
        ExoTrackApi.selectVideoTrack(player, index)
    }

    override fun setAutoVideoTrack() {
        ExoTrackApi.setAutoVideoTrack(player)
    }

    /**
     * If there is no video format, or its frame rate is not positive (for example -1), fps is
     * reported as 0.
     */
    override fun videoMetrics(): VideoMetrics {
        val size = player.videoSize
        val format = player.videoFormat
        return VideoMetrics(
            width = size.width,
            height = size.height,
            fps = format?.frameRate?.takeIf { it > 0f } ?: 0f,
        )
    }

    /** Соотношение сторон этим движком не применяется. */
    override fun applyAspect(aspectMode: Int) {
    }

    override fun setAudioTrack(index: Int) {
        ExoTrackApi.selectAudioTrack(player, index)
    }

    override fun selectSubtitleTrack(index: Int) {
        ExoTrackApi.selectSubtitleTrack(player, index)
    }

    override fun disableSubtitles() { ExoTrackApi.disableSubtitles(player) }
    override fun clearAudioOverride() { ExoTrackApi.clearAudioOverride(player) }
}
