/*
 * Stores an EPG snapshot (channel icons, names, current/next slots and per-channel day listings)
 * as JSON in the app's files directory, and rebuilds an EpgIndex from it. save turns Programme
 * values into the serializable snapshot classes and drops descriptions and old programmes. load
 * does the reverse, falls back to an older file name, and returns EpgIndex.empty() on any failure.
 * readCacheBytes and writeCacheBytes move the current file as raw bytes. load, save and
 * writeCacheBytes all update lastSavedAt, which getLastSavedAt exposes.
 */
package space.renlenia.player.data

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object EpgIconStore {
    /**
     * ignoreUnknownKeys lets files with extra fields still decode, and encodeDefaults writes
     * fields even when they hold their default values.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    @Serializable
    data class ProgSnap(
        val channelId: String = "",
        val start: Long = 0L,
        val stop: Long = 0L,
        val title: String = "",
        val desc: String = "",
    )

    @Serializable
    data class SlotSnap(
        val now: ProgSnap? = null,
        val next: ProgSnap? = null,
    )

    @Serializable
    data class Payload(
        val icons: Map<String, String> = emptyMap(),
        val names: Map<String, String> = emptyMap(),
        val now: Map<String, SlotSnap> = emptyMap(),
        val days: Map<String, List<ProgSnap>> = emptyMap(),
        val savedAt: Long = 0L,
    )

    /**
     * A start or stop of zero or below marks the snapshot as invalid, so it is dropped. This
     * includes fields missing from the JSON, which default to 0.
     */
    private fun ProgSnap.toProgramme(): Programme? {
        if (start <= 0L || stop <= 0L) return null
        return Programme(channelId, start, stop, title, desc)
    }

    private fun Programme.toSnap() = ProgSnap(channelId, startMs, stopMs, title, desc)

    /**
     * This one file is shared by load, save, clear and the raw byte helpers.
     */
    private fun cacheFile(context: Context) = java.io.File(context.filesDir, "epg_cache.json")

    /**
     * Stays 0 until load decodes a payload, or save or writeCacheBytes writes successfully.
     */
    private var lastSavedAt: Long = 0L
        private set

    fun load(context: Context): EpgIndex {
        return try {
            val f = cacheFile(context)
            val legacy = java.io.File(context.filesDir, "epg_icons.json")
            // The current file wins when both exist. The legacy name is only read, never written,
            // so it matters only until a save creates the current file.
            val file = if (f.isFile) f else if (legacy.isFile) legacy else return EpgIndex.empty()
            val raw = file.readText()
            if (raw.isBlank()) return EpgIndex.empty()
            val payload = json.decodeFromString(Payload.serializer(), raw)
            // This is set before the conversion below, so it keeps the file's value even if a
            // later step throws and an empty index is returned.
            lastSavedAt = payload.savedAt
            val now = payload.now.mapValues { (_, slot) ->
                EpgNowNext(
                    now = slot.now?.toProgramme()?.copy(desc = ""),
                    next = slot.next?.toProgramme()?.copy(desc = ""),
                )
            }
            // Keeps the channels with the most programmes, up to EpgIndex.maxDayChannels(). For
            // example, with a limit of 2 and list sizes 30, 10 and 20, the 30 and 20 lists
            // survive.
            val days = payload.days
                .entries
                .sortedByDescending { it.value.size }
                .take(EpgIndex.maxDayChannels())
                .associate { (id, list) ->
                    id to EpgIndex.slimProgrammes(list.mapNotNull { it.toProgramme() })
                }
            // Names alone are enough to build a non-empty index here.
            if (payload.icons.isEmpty() && payload.names.isEmpty() && now.isEmpty() && days.isEmpty()) {
                EpgIndex.empty()
            } else {
                EpgIndex(
                    now,
                    payload.icons,
                    payload.names,
                    days,
                )
            }
        } catch (_: Exception) {
            EpgIndex.empty()
        }
    }

    /** Returns the raw cache file bytes, or null when the file is missing or empty. */
    fun readCacheBytes(context: Context): ByteArray? {
        val f = cacheFile(context)
        // A missing file, a path that is not a regular file, or a zero-length file all give null.
        if (!f.isFile || f.length() <= 0L) return null
        return f.readBytes()
    }

    /** Writes raw JSON bytes to the cache file; empty input is ignored. */
    fun writeCacheBytes(context: Context, bytes: ByteArray) {
        if (bytes.isEmpty()) return
        try {
            cacheFile(context).writeBytes(bytes)
            // The bytes are not parsed, so the current clock is used instead of any savedAt inside
            // them.
            lastSavedAt = System.currentTimeMillis()
        } catch (_: Exception) {
        }
    }

    fun getLastSavedAt(): Long = lastSavedAt

    /**
     * Persist icons, names, current/next and day listings (no descriptions);
     * programmes that ended more than 14 days ago are dropped.
     */
    fun save(context: Context, epg: EpgIndex) {
        try {
            val now = epg.nowMap()
                .filter { it.value.now != null || it.value.next != null }
                .mapValues { (_, slot) ->
                    SlotSnap(
                        now = slot.now?.copy(desc = "")?.toSnap(),
                        next = slot.next?.copy(desc = "")?.toSnap(),
                    )
                }
            // 14 days is 14 × 24 × 3600 × 1000 = 1,209,600,000 ms. The 14L literal keeps the
            // arithmetic in Long.
            val horizonMs = System.currentTimeMillis() - 14L * 24 * 3600 * 1000
            // Old programmes are removed before channels are ranked, so the ranking counts only
            // kept programmes. Channels left empty are discarded.
            val days = epg.dayMap()
                .mapValues { (_, list) ->
                    list.asSequence()
                        .filter { it.stopMs >= horizonMs }
                        .map { it.copy(desc = "") }
                        .map { it.toSnap() }
                        .toList()
                }
                .filter { it.value.isNotEmpty() }
                .entries
                .sortedByDescending { it.value.size }
                .take(EpgIndex.maxDayChannels())
                .associate { it.key to it.value }
            val p = Payload(
                icons = epg.iconMap(),
                names = epg.nameMap(),
                now = now,
                days = days,
                savedAt = System.currentTimeMillis(),
            )
            // A payload with only names is not written, so the existing file stays as it was.
            if (p.icons.isEmpty() && p.now.isEmpty() && p.days.isEmpty()) return
            cacheFile(context).writeText(json.encodeToString(Payload.serializer(), p))
            lastSavedAt = p.savedAt
        } catch (_: Exception) {
        }
    }

    /**
     * Deletes both the current and the legacy file, so the next load returns an empty index.
     * lastSavedAt is left unchanged.
     */
    fun clear(context: Context) {
        try {
            cacheFile(context).delete()
            java.io.File(context.filesDir, "epg_icons.json").delete()
        } catch (_: Exception) {
        }
    }
}
