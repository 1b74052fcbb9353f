/*
 * Serializable favorites folder: an id, a display name and its URLs.
 */
package space.renlenia.player.data

import kotlinx.serialization.Serializable

@Serializable
data class FavFolder(val id: String = "", val name: String = "", val urls: List<String> = emptyList())
