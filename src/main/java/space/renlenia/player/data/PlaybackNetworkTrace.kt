/*
 * Keeps the 40 most recent player network events (start, ok, error) in a ring buffer and can write
 * them out as one NETWORK_INCIDENT log line. Callers report each request through onStart,
 * onComplete or onError. Those turn the URL into a host and a request class with hostOf and
 * pathClass, then push the event through add, which drops the oldest event when the buffer is
 * full. Readers such as flush and the age lookups work on a copy from snapshot(), so they scan the
 * events outside the lock.
 */
package space.renlenia.player.data

import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import java.util.ArrayDeque

/**
 * Легкий кольцевой буфер сетевых событий плеера.
 *
 * Это не packet capture: из URL сохраняются только хост и класс запроса,
 * query/token не пишутся.
 */
object PlaybackNetworkTrace {
    const val CAPACITY = 40
    /**
     * Every read and write of the ring synchronizes on the ring itself, so the start, complete and
     * error reports can come from different threads.
     */
    private val ring = ArrayDeque<Event>(CAPACITY)

    /**
     * The http field is 0 for start events and 200 for ok events. For error events it is the
     * response code, or -1 if no InvalidResponseCodeException was found. The bytes field is
     * nonzero only for ok events.
     */
    data class Event(
        val atMs: Long,
        val phase: String,   // start/ok/error
        val kind: String,    // manifest/init/segment/media
        val host: String,
        val http: Int,
        val durationMs: Long,
        val bytes: Long,
        val error: String
    )

    fun clear() {
        synchronized(ring) { ring.clear() }
    }

    /**
     * The lock is held across both flush and clear, and Java monitors are reentrant. An event that
     * another thread adds during the dump therefore waits and survives the clear, instead of being
     * dropped without ever being logged.
     */
    fun clearAfterSnapshot(trigger: String, pid: String) {
        synchronized(ring) {
            if (size() > 0) flush(trigger, pid)
            clear()
        }
    }

    /**
     * The trigger is cut to 40 characters and the pid to 24. Events are written oldest first, and
     * the buffer is left unchanged.
     */
    fun flush(trigger: String, pid: String) {
        val snapshot = snapshot()
        val sb = StringBuilder()
        sb.append("trigger=").append(trigger.take(40))
            .append(" pid=").append(pid.take(24))
            .append(" n=").append(snapshot.size)
        snapshot.forEach { ev ->
            sb.append(" | ")
                .append(ev.atMs).append(' ')
                .append(ev.phase).append(' ')
                .append(ev.kind)
                .append(" host=").append(ev.host)
                .append(" http=").append(ev.http)
                .append(" dur=").append(ev.durationMs)
                .append(" bytes=").append(ev.bytes)
            if (ev.error.isNotEmpty()) sb.append(" err=").append(ev.error)
        }
        PlaybackLog.event("NETWORK_INCIDENT", sb.toString())
    }

    fun size(): Int = synchronized(ring) { ring.size }

    /**
     * Returns -1 when there is no successful segment or manifest event. The age is clamped to 0 if
     * nowMs is earlier than the event; for an event at 1000 and nowMs 4500 the result is 3500.
     */
    fun lastOkAgeMs(nowMs: Long): Long {
        val last = snapshot().lastOrNull { it.phase == "ok" && (it.kind == "segment" || it.kind == "manifest") }
            ?: return -1L
        return (nowMs - last.atMs).coerceAtLeast(0L)
    }

    /**
     * A null filter matches any value, so calling it with only nowMs gives the age of the newest
     * event. Returns -1 when nothing matches.
     */
    fun lastMatchingAgeMs(nowMs: Long, kind: String? = null, phase: String? = null): Long {
        val last = snapshot().lastOrNull {
            (kind == null || it.kind == kind) && (phase == null || it.phase == phase)
        } ?: return -1L
        return (nowMs - last.atMs).coerceAtLeast(0L)
    }

    fun snapshot(): List<Event> = synchronized(ring) { ring.toList() }

    fun onStart(url: String?, dataType: Int, atMs: Long) {
        add(Event(atMs, "start", pathClass(url, dataType), hostOf(url), 0, 0L, 0L, ""))
    }

    fun onComplete(url: String?, dataType: Int, bytes: Long, durationMs: Long, atMs: Long) {
        // Ok events always record http 200 whatever the real status was. A negative duration or
        // byte count is stored as 0.
        add(Event(atMs, "ok", pathClass(url, dataType), hostOf(url), 200, durationMs.coerceAtLeast(0L), bytes.coerceAtLeast(0L), ""))
    }

    fun onError(url: String?, dataType: Int, throwable: Throwable?, durationMs: Long, atMs: Long) {
        val code = httpCode(throwable)
        val name = throwable?.javaClass?.simpleName ?: "error"
        add(Event(atMs, "error", pathClass(url, dataType), hostOf(url), code, durationMs.coerceAtLeast(0L), 0L, name.take(40)))
    }

    private fun add(event: Event) {
        synchronized(ring) {
            while (ring.size >= CAPACITY) ring.removeFirst()
            ring.addLast(event)
        }
    }

    fun hostOf(url: String?): String {
        val clean = (url ?: "").substringBefore('?').substringBefore('#')
        val afterScheme = clean.substringAfter("://", "")
        if (afterScheme.isEmpty()) return ""
        return afterScheme.substringBefore('/').substringBefore(':').take(80)
    }

    /**
     * Substrings in the URL take priority over dataType, and the checks run in order. So
     * "/playlist/init.ts" is classed as manifest. The default dataType of -1 falls through to
     * "media".
     */
    fun pathClass(url: String?, dataType: Int = -1): String {
        val clean = (url ?: "").substringBefore('?').substringBefore('#').lowercase()
        val fromUrl = when {
            clean.contains(".m3u8") || clean.contains("/playlist") -> "manifest"
            clean.contains("/init") -> "init"
            clean.contains(".ts") || clean.contains("/segment") || clean.contains(".m4s") || clean.contains(".aac") -> "segment"
            else -> ""
        }
        if (fromUrl.isNotEmpty()) return fromUrl
        return when (dataType) {
            C.DATA_TYPE_MANIFEST -> "manifest"
            C.DATA_TYPE_MEDIA_INITIALIZATION -> "init"
            C.DATA_TYPE_MEDIA, C.DATA_TYPE_MEDIA_PROGRESSIVE_LIVE -> "segment"
            else -> "media"
        }
    }

    fun httpCode(throwable: Throwable?): Int {
        var t: Throwable? = throwable
        var guard = 0
        // Follows the cause chain from the throwable itself plus up to five causes, six in all, so
        // a long or circular chain still ends with -1.
        while (t != null && guard++ < 6) {
            if (t is HttpDataSource.InvalidResponseCodeException) return t.responseCode
            t = t.cause
        }
        return -1
    }
}
