package space.renlenia.player.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * Cheap resolution probe for HLS URLs -- parses the playlist's
 * EXT-X-STREAM-INF RESOLUTION attribute without downloading media
 * segments.
 *
 * Cache is process-scoped; entries are kept per URL.
 */
object HlsResolutionProbe {
    /**
     * Only successful probes are stored; failures and null results are retried on the next call.
     */
    private val cache = ConcurrentHashMap<String, Pair<Int, Int>>()
    /**
     * Keyed by every playlist URL fetched, nested variants included, and written even when no
     * resolution is found.
     */
    private val bandwidthCache = ConcurrentHashMap<String, Int>()

    /**
     * Accepts "x" or "×" with 3 to 5 digits per side, so 1920x1080 matches but 64x48 does not.
     */
    private val resolutionRe = Pattern.compile(
        "RESOLUTION=(\\d{3,5})[x×](\\d{3,5})",
        Pattern.CASE_INSENSITIVE)
    private val bandwidthRe = Pattern.compile("(?<![-\\w])BANDWIDTH=(\\d+)", Pattern.CASE_INSENSITIVE)
    // Captures the URI line that directly follows an EXT-X-STREAM-INF
    // header; HLS is not fully parsed.
    private val variantRe = Pattern.compile(
        "#EXT-X-STREAM-INF:[^\n]*\n([^#\n][^\n]*)")
    private val streamInfRe = Pattern.compile("#EXT-X-STREAM-INF:([^\n]*)")

    private val client = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .build()

    /** Returns (width, height) for the largest resolution the playlist
     *  advertises, or null if anything goes wrong / none is found.
     *  Caches per (url). */
    suspend fun probe(url: String): Pair<Int, Int>? {
        if (url.isBlank()) return null
        // Concurrent first calls for one URL each fetch, and the last success written is kept.
        cache[url]?.let { return it }
        return withContext(Dispatchers.IO) {
            try {
                fetchBest(url, 0)?.also { cache[url] = it }
            } catch (_: Exception) {
                null
            }
        }
    }

    /** Synchronous cache lookup, without suspending. */
    fun cached(url: String): Pair<Int, Int>? = cache[url]

    /** Highest advertised BANDWIDTH for the playlist, when the probe parsed
     *  any STREAM-INF tag. Returns null if the probe hasn't run yet or found
     *  none. Populated as a byproduct of [probe]/[fetchBest]. */
    fun cachedBandwidth(url: String): Int? = bandwidthCache[url]

    private fun fetchBest(url: String, depth: Int): Pair<Int, Int>? {
        // Depths 0, 1 and 2 are fetched: the given playlist plus two nested levels.
        if (depth > 2) return null
        val req = Request.Builder().url(url).header("User-Agent", "RenleNia/3.1.69 (Linux; Android)").build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            // Only the first 48,000 characters of the body are scanned.
            val body = resp.body?.string()?.take(48_000) ?: ""
            // Scan RESOLUTION= tags first; the largest area wins.
            var bestW = 0
            var bestH = 0
            val m = resolutionRe.matcher(body)
            while (m.find()) {
                val w = m.group(1)?.toIntOrNull() ?: continue
                val h = m.group(2)?.toIntOrNull() ?: continue
                // Strict comparison keeps the first of equal areas; e.g. 1280x720 (921600) beats
                // 960x540 (518400).
                if (w * h > bestW * bestH) { bestW = w; bestH = h }
            }
            // Parse BANDWIDTH from every EXT-X-STREAM-INF tag -- the highest
            // wins and is cached for cachedBandwidth.
            val sm = streamInfRe.matcher(body)
            var bestBandwidth = 0
            while (sm.find()) {
                val attrs = sm.group(1) ?: ""
                val bwMatch = bandwidthRe.matcher(attrs)
                // A missing BANDWIDTH, or one too large for Int, counts as 0.
                val bw = if (bwMatch.find()) bwMatch.group(1)?.toIntOrNull() ?: 0 else 0
                if (bw > bestBandwidth) bestBandwidth = bw
            }
            // Zero leaves any earlier cached value in place.
            if (bestBandwidth > 0) bandwidthCache[url] = bestBandwidth
            if (bestW > 0 && bestH > 0) return bestW to bestH
            // No resolution advertised: follow the variant URIs, up to
            // two levels deep.
            val subMatch = variantRe.matcher(body)
            // Variants are tried in playlist order, and the first that yields a resolution is
            // returned, not the largest.
            while (subMatch.find()) {
                val sub = subMatch.group(1)?.trim().orEmpty()
                if (sub.isBlank()) continue
                // Relative URIs are resolved against the parent playlist's URL.
                val resolved = resolveUrl(url, sub) ?: continue
                val deeper = fetchBest(resolved, depth + 1)
                if (deeper != null) return deeper
            }
            return null
        }
    }

    private fun resolveUrl(base: String, ref: String): String? {
        if (ref.startsWith("http://", true) || ref.startsWith("https://", true)) return ref
        val slash = base.lastIndexOf('/')
        // A base without any slash cannot be resolved, and the caller skips that variant.
        if (slash < 0) return null
        val dir = base.substring(0, slash + 1)
        return when {
            ref.startsWith("/") -> {
                // Leading slash = scheme://host + ref
                base.substringBefore("://") + "://" +
                    base.substringAfter("://").substringBefore('/') + ref
            }
            else -> dir + ref
        }
    }
}
