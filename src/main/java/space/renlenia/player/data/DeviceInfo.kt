/*
 * Serializable device entry whose fields all default to empty strings when missing.
 */
package space.renlenia.player.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(
    val ip: String = "",
    val name: String = "",
    val channel: String = "",
    val ago: String = "",
    val type: String = "",
)
