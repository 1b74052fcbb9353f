/*
 * Fetches the head of HLS manifests on a background thread, so that a later channel click can
 * report whether its manifest was fetched recently. warm filters URLs and runs at most one batch
 * at a time. An epoch counter and the isStartupSuspended flag abort work in flight, and cancelAll
 * also cancels the tracked OkHttp calls. After any click or cancelAll, warming stays off until
 * onFirstFrame clears the suspension.
 */
package space.renlenia.player.data

import android.os.SystemClock
import okhttp3.Call
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

object HlsManifestWarmup {
    /**
     * A single daemon thread, so batches run one after another and never keep the process alive.
     */
    private val exec: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "hls-warmup").apply { isDaemon = true } }
    /**
     * Maps each URL to its elapsedRealtime fetch time; only fetches that completed without being
     * superseded are recorded.
     */
    private val warmed = ConcurrentHashMap<String, Long>()
    /**
     * cancelAll resets this flag, so a new batch can be queued after a cancel.
     */
    private val running = AtomicBoolean(false)
    private val activeCalls = CopyOnWriteArraySet<Call>()
    /**
     * Each batch captures this value and stops once it differs, so every cancel makes running
     * batches stale.
     */
    private val epoch = AtomicInteger(0)

    @Volatile
    var isStartupSuspended: Boolean = false
        private set

    /**
     * Built from the shared client with 4-second connect and read timeouts and a 6-second limit
     * for the whole call.
     */
    private val preloadClient: OkHttpClient by lazy {
        PlaylistApi.sharedClient()
            .newBuilder()
            .dispatcher(Dispatcher().apply {
                maxRequests = 2
                maxRequestsPerHost = 1
            })
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .callTimeout(6, TimeUnit.SECONDS)
            .build()
    }

    private fun trim(now: Long) {
        // Pruning starts only above 32 entries and drops entries older than 80 s, so the map can
        // stay above 32 when all entries are recent.
        if (warmed.size <= 32) return
        warmed.entries.removeIf { (_, ts) -> now - ts > 80_000L }
    }

    /**
     * Suspends background preloads for a channel click and logs whether the clicked
     * channel's manifest was warmed recently.
     */
    fun onChannelClick(url: String, channel: String, generation: Int) {
        isStartupSuspended = true
        // The epoch in the reason string is the value before cancelAll increments it again.
        cancelAll("channel_click gen=$generation epoch=${epoch.incrementAndGet()}")
        val age = ageMs(url)
        // Unwarmed URLs give age -1, which falls outside the range and counts as a miss.
        val fresh = age in 0..20_000L
        FastZapTrace.notePreload(fresh, age)
        PlaybackLog.event(
            "CHANNEL_PRELOAD_RESULT",
            "generation=$generation channel=${channel.take(40)} hit=$fresh age_ms=$age " +
                "manifest_warm=$fresh media_warm=false suspended=true url=${PlaybackLog.redactUrl(url)}",
        )
        // activePreloads is 0 because cancelAll has just cleared the set.
        PlaybackLog.event("NETWORK_QUEUE_DIAG", "event=channel_click activePreloads=0 suspended=true generation=$generation")
    }

    /** Call when first rendered frame arrives — resume background preload. */
    fun onFirstFrame() {
        isStartupSuspended = false
        PlaybackLog.event("NETWORK_QUEUE_DIAG", "event=first_frame suspended=false activePreloads=${activeCalls.size}")
    }

    fun warm(urls: List<String>, top: Int = 1) {
        if (isStartupSuspended) {
            PlaybackLog.event("HLS_PRELOAD_CANCEL", "reason=startup_priority skip_warm")
            return
        }
        val gen = epoch.get()
        val now = SystemClock.elapsedRealtime()
        val todo = urls
            .asSequence()
            .map { it.trim() }
            .filter { it.startsWith("http") }
            .filter { it.lowercase().let { s -> s.contains("m3u8") || s.contains("/channel/") } }
            .filter { now - (warmed[it] ?: 0L) > 20_000L }
            .distinct()
            .take(top.coerceAtLeast(1))
            .toList()
        if (todo.isEmpty()) return
        // While a batch runs, the new list is dropped, not queued.
        if (!running.compareAndSet(false, true)) return

        exec.execute {
            try {
                for (url in todo) {
                    if (isStartupSuspended || epoch.get() != gen) {
                        PlaybackLog.event("HLS_PRELOAD_CANCEL", "reason=superseded url=${PlaybackLog.redactUrl(url)}")
                        break
                    }
                    PlaybackLog.event("HLS_PRELOAD_START", "url=${PlaybackLog.redactUrl(url)}")
                    var call: Call? = null
                    try {
                        call = preloadClient.newCall(
                            Request.Builder()
                                .url(url)
                                .header("User-Agent", "RenleNia/3.1.69 (Linux; Android)")
                                .get()
                                .build(),
                        )
                        activeCalls.add(call)
                        // A non-2xx status throws and is logged as a failure. A null body skips
                        // reading, but the URL is still recorded as warmed.
                        call.execute().use { resp ->
                            if (!resp.isSuccessful) error("http ${resp.code}")
                            val body = resp.body ?: return@use
                            body.byteStream().use { inp ->
                                val buf = ByteArray(8 * 1024)
                                var read = 0
                                // Only the head of the manifest is read; the rest is discarded.
                                while (read < 64_000 && !isStartupSuspended && epoch.get() == gen) {
                                    // Reading stops once at least 64,000 bytes are read, which can
                                    // overshoot by up to one 8 KB buffer.
                                    val n = inp.read(buf)
                                    if (n <= 0) break
                                    read += n
                                }
                            }
                        }
                        // Checked again after reading, so a partial read cut short by suspension
                        // is not recorded as warmed.
                        if (isStartupSuspended || epoch.get() != gen) {
                            PlaybackLog.event("HLS_PRELOAD_CANCEL", "reason=interrupted")
                            break
                        }
                        warmed[url] = SystemClock.elapsedRealtime()
                        PlaybackLog.event(
                            "HLS_PRELOAD_MANIFEST_READY",
                            "ok url=${PlaybackLog.redactUrl(url)} age_ms=0",
                        )
                    } catch (_: Exception) {
                        PlaybackLog.event("HLS_PRELOAD_CANCEL", "fail url=${PlaybackLog.redactUrl(url)}")
                    } finally {
                        // Runs on success and failure alike, so activeCalls holds only calls in
                        // flight.
                        call?.let { activeCalls.remove(it) }
                    }
                }
                // Pruning uses the batch's start time, not the time it finished.
                trim(now)
            } finally {
                // Runs even if an exception escapes the loop, so a failed batch never blocks later
                // ones.
                running.set(false)
            }
        }
    }

    fun cancelAll(reason: String) {
        isStartupSuspended = true
        val n = activeCalls.size
        activeCalls.forEach { c ->
            runCatching { c.cancel() }
        }
        activeCalls.clear()
        running.set(false)
        epoch.incrementAndGet()
        // Logs only when calls were cancelled or the reason mentions a click or play.
        if (n > 0 || reason.contains("click") || reason.contains("play")) {
            PlaybackLog.event("HLS_PRELOAD_CANCEL", "reason=$reason cancelled=$n")
        }
    }

    fun noteChannelClick(url: String, channel: String, generation: Int) {
        onChannelClick(url, channel, generation)
    }

    fun warmAfterFirstFrame(urls: List<String>, top: Int = 1) {
        if (isStartupSuspended) {
            PlaybackLog.event("HLS_PRELOAD_CANCEL", "reason=still_suspended")
            return
        }
        // Caps the batch at two URLs; the suspension check above duplicates warm's check but logs
        // its own reason.
        warm(urls, top.coerceIn(1, 2))
    }

    fun isFresh(url: String): Boolean {
        val ts = warmed[url] ?: return false
        return SystemClock.elapsedRealtime() - ts <= 20_000L
    }

    fun ageMs(url: String): Long {
        // Returns -1 for URLs that were never warmed or have been trimmed.
        val ts = warmed[url] ?: return -1L
        return SystemClock.elapsedRealtime() - ts
    }

    fun activePreloadCount(): Int = activeCalls.size
}
