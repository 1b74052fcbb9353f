/*
 * Holds one decoded now/next entry; every field has a default, so missing JSON keys still decode.
 */
package space.renlenia.player.data

import kotlinx.serialization.Serializable

/**
 * The names field is decoded by the custom EpgNamesAsStrings serializer.
 */
@Serializable
data class EpgNowItemDto(
    val icon: String = "",
    @Serializable(with = EpgNamesAsStrings::class)
    val names: List<String> = emptyList(),
    val now: EpgProgDto? = null,
    val next: EpgProgDto? = null,
)
