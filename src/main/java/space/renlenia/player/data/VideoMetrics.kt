package space.renlenia.player.data

/** Размер и FPS видео. */
data class VideoMetrics(
    val width: Int,
    val height: Int,
    val fps: Float
)
