/*
 * Holds a devices response; every field has a default, so kotlinx.serialization can decode a
 * payload that omits any of them.
 */
package space.renlenia.player.data

import kotlinx.serialization.Serializable

@Serializable
data class DevicesResult(
    val ok: Boolean = false,
    val limit: Int = 4,
    val count: Int = 0,
    val over: Boolean = false,
    val kicked: Int = 0,
    val unbanned: Int = 0,
    val error: String? = null,
    val devices: List<DeviceInfo> = emptyList(),
    val blocked: List<BlockedDevice> = emptyList(),
)
