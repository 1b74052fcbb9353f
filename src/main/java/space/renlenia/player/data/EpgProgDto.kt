/*
 * Carries one EPG programme entry, and any field missing when deserialized falls back to an empty
 * or zero default.
 */
package space.renlenia.player.data

import kotlinx.serialization.Serializable

@Serializable
data class EpgProgDto(
    val title: String = "",
    val start: Long = 0L,
    val stop: Long = 0L,
    val desc: String = ""
)
