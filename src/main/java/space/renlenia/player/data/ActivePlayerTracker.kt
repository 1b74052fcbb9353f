/*
 * Holds process-wide flags on the selected playback engine and ExoPlayer state and logs them as
 * ACTIVE_PLAYER_DIAG events. onGeneration resets the flags for each new generation, then the note
 * methods update them as playback progresses.
 */
package space.renlenia.player.data

object ActivePlayerTracker {
    /**
     * Volatile makes each write visible across threads, but fields change one by one, so a log may
     * mix states.
     */
    @Volatile private var generation = 0
    @Volatile private var selected = ""
    @Volatile private var exoCreated = false
    @Volatile private var exoPrepared = false
    @Volatile private var exoPlaying = false
    @Volatile private var exoHasMedia = false

    fun onGeneration(generation: Int, engine: String) {
        this.generation = generation; selected = engine
        exoCreated = engine == "EXO"
        exoPrepared = false; exoPlaying = false; exoHasMedia = false
        log("generation")
    }
    fun noteExoPrepared() { exoPrepared = true; exoHasMedia = true; checkViolation() }
    /**
     * Playing implies media; pausing leaves exoHasMedia set.
     */
    fun noteExoPlaying(exoPlaying: Boolean) { this.exoPlaying = exoPlaying; if (exoPlaying) exoHasMedia = true; checkViolation() }
    /**
     * Silencing clears every playback flag but keeps exoCreated.
     */
    fun noteExoSilenced() { exoPlaying = false; exoPrepared = false; exoHasMedia = false; log("exo_silenced") }
    fun checkViolation() {}
    fun log(reason: String = "") {
        PlaybackLog.event("ACTIVE_PLAYER_DIAG", buildString {
            append("generation="); append(generation)
            append(" selected="); append(selected)
            append(" reason="); append(reason)
            append(" exoIsPlaying="); append(exoPlaying)
            append(" exoPlaybackPrepared="); append(exoPrepared)
            append(" exoHasMedia="); append(exoHasMedia)
            append(" exoCreated="); append(exoCreated)
        })
    }
}
