/*
 * Serializable data pair of a name and a count, both defaulting when absent.
 */
package space.renlenia.player.data

import kotlinx.serialization.Serializable

@Serializable
data class Group(
    val name: String = "",
    val count: Int = 0,
)
