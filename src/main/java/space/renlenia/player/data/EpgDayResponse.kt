package space.renlenia.player.data

import kotlinx.serialization.Serializable

/**
 * Ответ с программой EPG за один день.
 */
@Serializable
internal data class EpgDayResponse(
    val ok: Boolean = false,
    val id: String = "",
    val programmes: List<EpgProgDto> = emptyList()
)
