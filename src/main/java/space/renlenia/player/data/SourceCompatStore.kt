/*
 * Remembers per-source compatibility modes in memory and in private SharedPreferences, and each
 * entry expires 14 days after its last update. init loads persisted entries once, and the note
 * methods then record or clear a mode for a source key. Blank keys and the sentinel "unknown" are
 * ignored. Reads evict expired entries lazily. Long-GOP bootstrap observations are only logged and
 * never stored, and any that are already stored are deleted on load.
 */
package space.renlenia.player.data

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

object SourceCompatStore {

    /**
     * 14 days in milliseconds: 14 × 24 × 60 × 60 × 1000 = 1,209,600,000.
     */
    private const val TTL_MS = 14L * 24 * 60 * 60 * 1000
    private const val PREFS = "renlenia_source_compat"
    private const val MODE_PREFIX = ""

    const val CUSTOM_LIVE_START_ENABLED = false

    const val MODE_NORMAL = "NORMAL"
    const val MODE_DECODER_INIT_SENSITIVE = "DECODER_INIT_SENSITIVE"
    const val MODE_LONG_GOP_BOOTSTRAP = "LONG_GOP_BOOTSTRAP"

    data class Entry(
        val mode: String,
        val segmentsBack: Int,
        val offsetMs: Long,
        val hits: Int,
        val updatedAtMs: Long,
    )

    private val mem = ConcurrentHashMap<String, Entry>()

    @Volatile
    private var appCtx: Context? = null

    fun init(context: Context) {
        // Later calls return here, so loadAll runs at most once for this singleton even if several
        // callers invoke init.
        if (appCtx != null) return
        appCtx = context.applicationContext
        loadAll()
    }

    fun mode(sourceKey: String): String = MODE_NORMAL

    fun preferredSegmentsBack(sourceKey: String): Int = 0

    fun preferredBootstrapOffsetMs(sourceKey: String): Long? = null

    fun noteNormal(sourceKey: String) {
        if (sourceKey.isBlank() || sourceKey == "unknown") return
        mem.remove(sourceKey)
        // Preferences are only touched after init has set a context. Before that, only the
        // in-memory entry is removed.
        appCtx?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.remove(key(sourceKey))?.apply()
    }

    fun noteDecoderInitSensitive(sourceKey: String) {
        if (sourceKey.isBlank() || sourceKey == "unknown") return
        val old = get(sourceKey)
        val entry = Entry(
            mode = MODE_DECODER_INIT_SENSITIVE,
            segmentsBack = 0,
            offsetMs = 0L,
            hits = (old?.hits ?: 0) + 1,
            updatedAtMs = System.currentTimeMillis(),
        )
        mem[sourceKey] = entry
        persist(sourceKey, entry)
        PlaybackLog.event(
            "SOURCE_COMPAT_MODE",
            "sourceKey=$sourceKey mode=${entry.mode} hits=${entry.hits}",
        )
    }

    fun noteLongGopBootstrap(sourceKey: String, segmentsBack: Int, offsetMs: Long) {
        if (sourceKey.isBlank() || sourceKey == "unknown") return
        PlaybackLog.event(
            "SOURCE_COMPAT_MODE",
            "sourceKey=$sourceKey mode=LONG_GOP_OBSERVED_ONLY " +
                "segmentsBack=$segmentsBack offsetMs=$offsetMs applied=false " +
                "reason=custom_live_start_disabled",
        )
    }

    private fun get(sourceKey: String): Entry? {
        val e = mem[sourceKey] ?: return null
        // Expiry is checked on read, so an entry older than the TTL leaves memory the first time
        // it is requested.
        if (System.currentTimeMillis() - e.updatedAtMs > TTL_MS) {
            mem.remove(sourceKey)
            return null
        }
        return e
    }

    private fun key(sourceKey: String) = "$MODE_PREFIX$sourceKey"

    private fun loadAll() {
        val sp = appCtx?.getSharedPreferences(PREFS, Context.MODE_PRIVATE) ?: return
        for ((rawKey, value) in sp.all) {
            if (rawKey == null || !rawKey.startsWith(MODE_PREFIX) || value !is String) continue
            val parts = value.split(*charArrayOf())
            // Values with fewer than five fields are skipped, because they cannot be read
            // positionally as mode, segmentsBack, offsetMs, hits and updatedAtMs.
            if (parts.size < 5) continue
            val sourceKey = rawKey.removePrefix(MODE_PREFIX)
            // Stored long-GOP bootstrap entries are discarded.
            if (parts[0] == MODE_LONG_GOP_BOOTSTRAP) {
                sp.edit().remove(rawKey).apply()
                continue
            }
            // Unparseable numbers fall back to defaults. An unreadable timestamp becomes 0, which
            // the TTL check below treats as expired.
            val entry = Entry(
                mode = parts[0],
                segmentsBack = parts[1].toIntOrNull() ?: 0,
                offsetMs = parts[2].toLongOrNull() ?: 0L,
                hits = parts[3].toIntOrNull() ?: 1,
                updatedAtMs = parts[4].toLongOrNull() ?: 0L,
            )
            // Expired entries are not loaded into memory, but they stay in preferences until
            // overwritten or removed by noteNormal.
            if (System.currentTimeMillis() - entry.updatedAtMs > TTL_MS) continue
            mem[sourceKey] = entry
        }
    }

    private fun persist(sourceKey: String, entry: Entry) {
        // Fields are written in the same order that loadAll reads them back.
        appCtx?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.putString(
            key(sourceKey),
            "${entry.mode}|${entry.segmentsBack}|${entry.offsetMs}|${entry.hits}|${entry.updatedAtMs}",
        )?.apply()
    }
}
