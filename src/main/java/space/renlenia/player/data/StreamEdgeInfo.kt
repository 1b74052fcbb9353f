package space.renlenia.player.data

import kotlinx.serialization.Serializable

/**
 * Every field defaults to an empty string when absent from input.
 */
@Serializable
data class StreamEdgeInfo(
  val id: String = "",
  val label: String = "",
  val healthUrl: String = "",
)
