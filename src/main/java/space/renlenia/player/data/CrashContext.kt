/*
 * Holds a process-wide picture of the app's current screen and playback state, plus a bounded,
 * timestamped trail of recent actions, and renders them as text and JSON along with a crash-cause
 * label and device and memory figures. Callers push state through snapshot, which cuts each value
 * to a fixed length, and through note, which also sets lastAction. The scene fields are volatile
 * and written one by one, so a reader may see a mix of old and new values. Only the breadcrumb
 * deque is guarded by lock.
 */
package space.renlenia.player.data

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.SystemClock

import java.util.ArrayDeque

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object CrashContext {
    private const val MAX_CRUMBS = 40
    private const val MAX_ACTION_LEN = 120

    private val lock = Any()
    /**
     * The starting capacity is above MAX_CRUMBS, and note trims before each add, so the deque
     * never needs to grow.
     */
    private val crumbs = ArrayDeque<String>(MAX_CRUMBS + 8)

    @Volatile var tab: String = ""
    @Volatile var folder: String = ""
    @Volatile var viewMode: String = ""
    @Volatile var catFlip: Boolean = false
    @Volatile var browsePane: Int = -1
    @Volatile var channelsCount: Int = 0
    @Volatile var playing: String = ""
    @Volatile var playingUrl: String = ""
    @Volatile var engine: String = ""
    @Volatile var decoder: String = ""
    @Volatile var lastAction: String = ""

    /**
     * A null argument leaves that field unchanged, so callers can update only the parts they know.
     */
    fun snapshot(
        tab: String? = null,
        folder: String? = null,
        viewMode: String? = null,
        catFlip: Boolean? = null,
        browsePane: Int? = null,
        channelsCount: Int? = null,
        playing: String? = null,
        playingUrl: String? = null,
        engine: String? = null,
        decoder: String? = null,
    ) {
        if (tab != null) this.tab = tab.take(24)
        if (folder != null) this.folder = folder.take(80)
        if (viewMode != null) this.viewMode = viewMode.take(16)
        if (catFlip != null) this.catFlip = catFlip
        if (browsePane != null) this.browsePane = browsePane
        if (channelsCount != null) this.channelsCount = channelsCount
        if (playing != null) this.playing = playing.take(60)
        // The URL is redacted first and then cut to 120 characters.
        if (playingUrl != null) this.playingUrl = PlaybackLog.redactUrl(playingUrl).take(120)
        if (engine != null) this.engine = engine.take(24)
        if (decoder != null) this.decoder = decoder.take(16)
    }

    fun note(action: String) {
        // Blank input is dropped before lastAction is touched, so an empty note never clears the
        // last real action.
        val text = action.trim().take(MAX_ACTION_LEN)
        if (text.isEmpty()) return
        lastAction = text
        // Prefixes milliseconds since boot, for example "815230:open folder".
        val line = "${SystemClock.elapsedRealtime()}:$text"
        synchronized(lock) {
            // Drops the oldest entries until there is room, so the trail keeps at most 40 of the
            // newest lines.
            while (crumbs.size >= MAX_CRUMBS) crumbs.removeFirst()
            crumbs.addLast(line)
        }
    }

    fun breadcrumbsJson(): JSONArray {
        val arr = JSONArray()
        synchronized(lock) {
            crumbs.forEach { arr.put(it.take(140)) }
        }
        return arr
    }

    /**
     * Blank core fields print as "-" and blank optional fields are left out, for example "tab=-
     * folder=- view=- pane=-1 flip=false chans=0".
     */
    fun sceneLine(): String = buildString {
        append("tab=").append(tab.ifBlank { "-" })
        append(" folder=").append(folder.ifBlank { "-" })
        append(" view=").append(viewMode.ifBlank { "-" })
        append(" pane=").append(browsePane)
        append(" flip=").append(catFlip)
        append(" chans=").append(channelsCount)
        if (playing.isNotBlank()) append(" playing=").append(playing)
        if (engine.isNotBlank()) append(" eng=").append(engine)
        if (lastAction.isNotBlank()) append(" last=").append(lastAction)
    }

    fun classifyWhy(e: Throwable?): String {
        val sb = StringBuilder()
        var t: Throwable? = e
        var depth = 0
        // Walks at most six links of the cause chain and joins class names and messages into one
        // lowercase text.
        while (t != null && depth < 6) {
            sb.append(t.javaClass.name).append(' ').append(t.message.orEmpty()).append(' ')
            t = t.cause
            depth++
        }
        val blob = sb.toString().lowercase()
        // The first matching rule wins, so a chain mentioning both "outofmemory" and "nullpointer"
        // is labeled "oom".
        return when {
            "outofmemory" in blob || "failed to allocate" in blob -> "oom"
            "unsatisfiedlink" in blob -> "native_lib"
            "vlcobject" in blob || "libvlc" in blob -> "vlc"
            "detachfromglcontext" in blob || "surfacetexture" in blob -> "gl_surface"
            "mediacodec" in blob -> "mediacodec"
            "nullpointer" in blob -> "npe"
            "illegalstate" in blob -> "illegal_state"
            "securityexception" in blob -> "security"
            "inflate" in blob -> "layout_inflate"
            "deadobject" in blob || "remoteexception" in blob -> "binder"
            "sockettimeout" in blob || "unknownhost" in blob || "connectexception" in blob -> "network"
            // A null throwable leaves the text empty, so no earlier rule matches and it falls
            // through to here; a non-null one with no match is "uncaught".
            e == null -> "unknown"
            else -> "uncaught"
        }
    }

    @Throws(JSONException::class)
    fun deviceExtras(ctx: Context): JSONObject = JSONObject().apply {
        put("brand", (Build.BRAND ?: "").take(32))
        put("device", (Build.DEVICE ?: "").take(32))
        put("board", (Build.BOARD ?: "").take(32))
        put("hardware", (Build.HARDWARE ?: "").take(32))
        put("product", (Build.PRODUCT ?: "").take(32))
        // Falls back to CPU_ABI when SUPPORTED_ABIS is null or empty.
        put("abi", (Build.SUPPORTED_ABIS?.firstOrNull() ?: Build.CPU_ABI ?: "").take(24))
        put("arm32", DevicePerf.isArm32())
        put("lowRam", DevicePerf.isLowRam(ctx))
        put("weakTv", DevicePerf.isWeakTv(ctx))
        put("remoteBrowse", DevicePerf.preferRemoteBrowse(ctx))
        // If the memory query throws, only the three system-memory keys are left out.
        runCatching {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            if (am != null) {
                val mi = ActivityManager.MemoryInfo()
                am.getMemoryInfo(mi)
                // Integer division turns bytes into whole MiB, for example 3221225472 bytes gives
                // 3072.
                put("memAvailMb", mi.availMem / (1024L * 1024))
                put("memTotalMb", mi.totalMem / (1024L * 1024))
                put("memLow", mi.lowMemory)
            }
        }
        val rt = Runtime.getRuntime()
        // Used heap is the memory the runtime has taken minus the part of it still free.
        put("heapUsedMb", (rt.totalMemory() - rt.freeMemory()) / (1024L * 1024))
        put("heapFreeMb", rt.freeMemory() / (1024L * 1024))
        put("heapMaxMb", rt.maxMemory() / (1024L * 1024))
    }
}
