/*
 * Defines the contract a player backend fulfils: transport controls, volume, state queries, track
 * listing and selection, aspect and media probes. Optional features default to no-ops, and the
 * track properties and select methods forward to the required choice and set methods.
 */
package space.renlenia.player.data

/**
 * Playback engine contract: transport controls and state, tracks, aspect and media probes.
 */
interface PlaybackEngine {
    enum class Kind {
        EXO,
    }

    // Core playback controls.
    fun prepare(url: String, title: String)
    fun play()
    fun pause()
    fun stop()
    fun release()
    fun setVideoTrack(index: Int)
    fun setAudioTrack(index: Int)
    fun seekTo(positionMs: Long) {}
    fun setVolume(volume: Float)

    val kind: Kind
    val isHardware: Boolean
    /**
     * Returns kind unless an implementation overrides it.
     */
    fun currentEngine(): Kind = kind

    // Playback state and track queries.
    val isPlaying: Boolean
    val positionMs: Long
    val durationMs: Long
    fun videoMetrics(): VideoMetrics
    fun videoChoices(): List<MediaTrackChoice>
    fun audioChoices(): List<MediaTrackChoice>
    val videoTracks: List<MediaTrackChoice> get() = videoChoices()
    val audioTracks: List<MediaTrackChoice> get() = audioChoices()
    fun selectVideoTrack(index: Int) {
        setVideoTrack(index)
    }
    fun selectAudioTrack(index: Int) {
        setAudioTrack(index)
    }
    fun clearAudioOverride() {}
    fun setAutoVideoTrack() {}
    /**
     * Defaults to an empty list, matching the no-op subtitle selection and disable methods below.
     */
    val subtitleTracks: List<MediaTrackChoice> get() = emptyList()
    fun selectSubtitleTrack(index: Int) {}
    fun disableSubtitles() {}
    fun applyAspect(aspectMode: Int)
    fun requestMediaProbe(trigger: String) {}
}
