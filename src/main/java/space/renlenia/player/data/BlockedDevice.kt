/*
 * Serializable record of a blocked device; every field has a default, so absent keys still decode.
 */
package space.renlenia.player.data

import kotlinx.serialization.Serializable

@Serializable
data class BlockedDevice(
    val ip: String = "",
    val name: String = "",
    val left: String = "",
    val until: Long = 0,
)
