package space.renlenia.player.data

/** The current and next programmes. */
data class EpgNowNext(
    val now: Programme? = null,
    val next: Programme? = null,
)
