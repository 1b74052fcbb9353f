/*
 * Caches the last good playlist response as JSON in the app's files directory and reads it back.
 * Save and load both accept only responses that are ok and have channels. File and parse errors
 * are swallowed: save and clear then do nothing, and load returns null.
 */
package space.renlenia.player.data

import android.content.Context
import kotlinx.serialization.json.Json
import java.io.File

object PlaylistStore {
    /**
     * Extra keys in the file are skipped instead of failing the decode, and default values are
     * written out in full.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private fun cacheFile(context: android.content.Context) = File(context.filesDir, "playlist_cache.json")

    fun save(context: android.content.Context, res: PlaylistResponse) {
        if (!res.ok || res.channels.isEmpty()) return
        try { cacheFile(context).writeText(json.encodeToString(PlaylistResponse.serializer(), res)) } catch (_: Exception) {}
    }

    fun load(context: android.content.Context): PlaylistResponse? = try {
        val f = cacheFile(context); if (!f.isFile) null else {
            val txt = f.readText(); if (txt.isBlank()) null else {
                val r = json.decodeFromString(PlaylistResponse.serializer(), txt)
                // Channel names are sanitized on every load, so callers never get the raw stored
                // names.
                if (r.ok && r.channels.isNotEmpty()) r.copy(channels = ChannelNames.sanitizeAll(r.channels)) else null
            }
        }
    } catch (_: Exception) { null }

    fun clear(context: android.content.Context) { try { cacheFile(context).delete() } catch (_: Exception) {} }
}
