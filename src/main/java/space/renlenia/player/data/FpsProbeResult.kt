package space.renlenia.player.data

/**
 * Frame rate probed for a stream and where the value came from.
 */
data class FpsProbeResult(
    val fps: Float,
    val source: String,
)
