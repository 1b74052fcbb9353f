/*
 * Serializable record of a success flag, chosen edge, label, optional error and edge list.
 */
package space.renlenia.player.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input with any keys absent.
 */
@Serializable
data class StreamEdgeResult(
    val ok: Boolean = false,
    val edge: String = "",
    val auto: Boolean = false,
    val label: String = "",
    val error: String? = null,
    val edges: List<StreamEdgeInfo> = emptyList(),
)
