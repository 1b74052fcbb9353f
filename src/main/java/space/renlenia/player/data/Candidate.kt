/*
 * Plain value holder pairing an index and URI with lookback milliseconds and order.
 */
package space.renlenia.player.data

/**
 * Equality, hashing and copy cover all four fields.
 */
data class Candidate(
    val idx: Int,
    val uri: String,
    val lookbackMs: Long,
    val order: Int,
)
