package space.renlenia.player.data

import kotlinx.serialization.Serializable

/**
 * Now/next programme items, keyed by string.
 */
@Serializable
data class EpgNowResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val updated: Long = 0,
    val items: Map<String, EpgNowItemDto> = emptyMap(),
)
