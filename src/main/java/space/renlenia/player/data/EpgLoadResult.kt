/*
 * Pairs a loaded EpgIndex with its byte count and server update stamp.
 */
package space.renlenia.player.data

data class EpgLoadResult(
    val index: EpgIndex,
    val bytes: Long,
    val serverUpdated: Long = 0L,
)
