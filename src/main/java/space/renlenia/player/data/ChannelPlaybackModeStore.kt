/*
 * Remembers, per source key, the decoder and HLS mode that played, in a concurrent map mirrored to
 * shared preferences as "decoder|hls|okCount|updatedAtMs". init loads stored entries and enables
 * persistence, so writes before it reach memory only. Entries older than 30 days are dropped on
 * load and on get. Repeated successes of one mode raise okCount toward the probe threshold.
 */
package space.renlenia.player.data

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * Per-channel playback decoder mode, kept in memory and in shared preferences.
 */
object ChannelPlaybackModeStore {
    private const val PREFS = "renlenia_channel_playback_mode"
    /**
     * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms.
     */
    private const val TTL_MS = 30L * 24 * 60 * 60 * 1000
    /** After this many OK plays, probe DEFAULT once. */
    private const val PROBE_DEFAULT_AFTER_OK = 5
    @Volatile private var appCtx: Context? = null
    private val mem = ConcurrentHashMap<String, Entry>()

    data class Entry(
        val decoder: PlaybackCompat.DecoderMode,
        val hls: PlaybackCompat.HlsCompat,
        /** Successful plays with this mode. */
        val okCount: Int,
        val updatedAtMs: Long,
    )

    fun init(context: Context) {
        // Only the first call loads; later calls keep the existing context and map.
        if (appCtx != null) return
        appCtx = context.applicationContext
        val sp = appCtx!!.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        for ((k, v) in sp.all) {
            val raw = v as? String ?: continue
            val parts = raw.split('|')
            // Values with fewer than four fields, unknown enum names or non-numeric parts are
            // skipped, not deleted.
            if (parts.size < 4) continue
            val entry = runCatching {
                Entry(
                    decoder = PlaybackCompat.DecoderMode.valueOf(parts[0]),
                    hls = PlaybackCompat.HlsCompat.valueOf(parts[1]),
                    okCount = parts[2].toInt(),
                    updatedAtMs = parts[3].toLong(),
                )
            }.getOrNull() ?: continue
            // Expired values are not loaded into mem and stay in preferences.
            if (System.currentTimeMillis() - entry.updatedAtMs > TTL_MS) continue
            mem[k] = entry
        }
    }

    fun get(sourceKey: String): Entry? {
        if (!valid(sourceKey)) return null
        val entry = mem[sourceKey] ?: return null
        if (System.currentTimeMillis() - entry.updatedAtMs > TTL_MS) {
            clear(sourceKey, "ttl")
            return null
        }
        return entry
    }

    fun remember(
        sourceKey: String,
        decoder: PlaybackCompat.DecoderMode,
        hls: PlaybackCompat.HlsCompat,
    ) {
        if (!valid(sourceKey)) return
        // Starts okCount at 0, so five noted successes are needed before shouldProbeDefault is
        // true.
        put(sourceKey, Entry(decoder, hls, 0, System.currentTimeMillis()))
    }

    fun noteSuccess(
        sourceKey: String,
        decoder: PlaybackCompat.DecoderMode,
        hls: PlaybackCompat.HlsCompat,
    ) {
        if (!valid(sourceKey)) return
        val prev = mem[sourceKey]
        val okCount =
            if (prev?.decoder == decoder && prev.hls == hls) prev.okCount + 1 else 1
        put(sourceKey, Entry(decoder, hls, okCount, System.currentTimeMillis()))
    }

    fun shouldProbeDefault(e: Entry): Boolean =
        e.okCount >= PROBE_DEFAULT_AFTER_OK

    /**
     * Blank keys and the literal "unknown" are ignored by get, remember and noteSuccess.
     */
    private fun valid(sourceKey: String) = sourceKey.isNotBlank() && sourceKey != "unknown"

    private fun put(sourceKey: String, entry: Entry) {
        mem[sourceKey] = entry
        appCtx?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.edit()
            ?.putString(
                sourceKey,
                "${entry.decoder}|${entry.hls}|${entry.okCount}|${entry.updatedAtMs}",
            )
            ?.apply()
        PlaybackLog.event(
            "CHANNEL_PLAYBACK_MODE_SAVE",
            "sourceKey=$sourceKey decoderMode=${entry.decoder} hlsCompat=${entry.hls} okCount=${entry.okCount}",
        )
    }

    fun clear(sourceKey: String, reason: String) {
        // Preferences are edited and the reset logged only when the key was in memory.
        if (mem.remove(sourceKey) == null) return
        appCtx?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.edit()
            ?.remove(sourceKey)
            ?.apply()
        PlaybackLog.event(
            "CHANNEL_PLAYBACK_MODE_RESET",
            "sourceKey=$sourceKey reason=$reason",
        )
    }
}
