package space.renlenia.player.data

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Looper
import android.util.Log

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.concurrent.thread
import kotlin.system.exitProcess

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * CrashReporter + периодическая телеметрия статистики.
 *
 * - enqueue(kind: "crash", throwable) — crash, пишется всегда
 * - enqueue(kind: "ping")             — heartbeat раз в 12 ч, если включена статистика
 * - sendManual()                      — ручная отправка логов
 *
 * События складываются в jsonl-очередь и отправляются в фоне.
 */
object CrashReporter {

    internal const val ENDPOINT = "https://stats.example/api/player_stats.php"

    /**
     * The whole cause chain is checked, so a match on any wrapped cause counts.
     */
    private fun isIgnorable(t: Throwable?): Boolean {
        var cur: Throwable? = t
        while (cur != null) {
            val m = (cur.message ?: "") + " " + cur.javaClass.name
            if (cur is SecurityException && m.contains("CLOSE_SYSTEM_DIALOGS")) return true
            if (cur is NoSuchFieldError && m.contains("ACTION_SCROLL_IN_DIRECTION")) return true
            if (m.contains("AlarmManagerSchedulerBroadcastReceiver")) return true
            if (m.lowercase().contains("datatransport") && cur is NullPointerException && m.contains("getQueryParameter")) return true
            cur = cur.cause
        }
        return false
    }

    private val sending = AtomicBoolean(false)

    /** Кадр стека в виде class.method:line */
    private fun formatStackFrame(e: StackTraceElement): String =
        "${e.className}.${e.methodName}:${e.lineNumber}"

    /**
     * callTimeout caps the whole call, redirects included, at 14 s.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .followRedirects(true)
        .callTimeout(14, TimeUnit.SECONDS)
        .build()

    /** Синхронная отправка только crash — после uncaught, с ожиданием до timeoutMs */
    private fun flushCrashSync(ctx: Context, timeoutMs: Long) {
        val latch = CountDownLatch(1)
        thread(name = "renlenia-crash-sync") {
            try {
                // manual = true skips the sendStats check in sendNow.
                sendNow(ctx, manual = true, crashOnly = true)
            } catch (_: Exception) {
            } finally {
                latch.countDown()
            }
        }
        // Waits at most timeoutMs. If the upload is slower, the handler moves on while the thread
        // keeps running.
        latch.await(timeoutMs, TimeUnit.MILLISECONDS)
    }

    private fun flushPendingCrashesOnly(ctx: Context) {
        // This shares the sending flag with flush and sendManual. If an upload is already running
        // it returns at once, and the crashes stay queued for a later send.
        if (!sending.compareAndSet(false, true)) return
        thread(name = "renlenia-crash-flush") {
            try {
                sendNow(ctx, manual = true, crashOnly = true)
            } catch (_: Exception) {
            } finally {
                sending.set(false)
            }
        }
    }

    /**
     * The file lives in filesDir and survives restarts, so a crash queued during an uncaught
     * exception can be sent at the next install.
     */
    private fun pendingFile(ctx: Context) = File(ctx.filesDir, "renlenia-pending-stats.jsonl")

    /**
     * Добавить запись в очередь. Для "ping" нужно чтобы pref sendStats был включён.
     * Для "crash" пишем всегда.
     */
    fun enqueue(ctx: Context, kind: String, t: Throwable? = null, force: Boolean = false) {
        val p = Prefs(ctx)
        // force lets a non-crash kind bypass sendStats. Crash records are always written.
        if (kind != "crash" && !force && !p.sendStats) return

        val o = JSONObject().apply {
            put("kind", kind)
            put("v", "3.1.69")
            put("code", 399)
            put("sdk", Build.VERSION.SDK_INT)
            put("model", (Build.MANUFACTURER + " " + Build.MODEL).trim().take(80))
            put("tv", ctx.packageManager.hasSystemFeature("android.software.leanback") || DevicePerf.preferRemoteBrowse(ctx))
            put("id", p.statsId)
            put("decoder", DecoderPolicy.label(p.decoderMode))
            // Seconds since the epoch.
            put("at", System.currentTimeMillis() / 1000)
            // Контекст навигации — только для crash или при наличии исключения
            if (kind == "crash" || t != null) {
                put("why", CrashContext.classifyWhy(t))
                put("scene", CrashContext.sceneLine().take(280))
                put("folder", CrashContext.folder.take(80))
                put("view", CrashContext.viewMode.take(16))
                put("tab", CrashContext.tab.take(24))
                put("pane", CrashContext.browsePane)
                put("catFlip", CrashContext.catFlip)
                put("channels", CrashContext.channelsCount)
                put("playing", CrashContext.playing.take(60))
                put("engine", CrashContext.engine.take(24))
                put("lastAction", CrashContext.lastAction.take(120))
                put("crumbs", CrashContext.breadcrumbsJson())
                // If deviceExtras fails, only the device fields are dropped. Absent keys become
                // "", false or 0 through the opt getters.
                try {
                    val dev = CrashContext.deviceExtras(ctx)
                    put("abi", dev.optString("abi"))
                    put("brand", dev.optString("brand"))
                    put("device", dev.optString("device"))
                    put("board", dev.optString("board"))
                    put("hardware", dev.optString("hardware"))
                    put("arm32", dev.optBoolean("arm32"))
                    put("lowRam", dev.optBoolean("lowRam"))
                    put("weakTv", dev.optBoolean("weakTv"))
                    put("memAvailMb", dev.optLong("memAvailMb"))
                    put("memTotalMb", dev.optLong("memTotalMb"))
                    put("memLow", dev.optBoolean("memLow"))
                    put("heapUsedMb", dev.optLong("heapUsedMb"))
                    put("heapFreeMb", dev.optLong("heapFreeMb"))
                    put("heapMaxMb", dev.optLong("heapMaxMb"))
                } catch (_: Throwable) {}
                // Хвост журнала воспроизведения
                try {
                    put("logTail", PlaybackLog.tailText(ctx, 5500).take(5500))
                } catch (_: Throwable) {}
            }
            if (t != null) {
                put("exc", (t.javaClass.name + ": " + (t.message ?: "")).take(500))
                put("stack", Log.getStackTraceString(t).take(10000))
                put("thread", Thread.currentThread().name.take(40))
            }
        }
        val f = pendingFile(ctx)
        f.parentFile?.mkdirs()
        // Locking on the object serializes appends with the reads and rewrites in sendNow. Each
        // record is one line.
        synchronized(this) { f.appendText(o.toString() + "\n") }
    }

    /** Отправить накопленную очередь в фоне; без согласия на статистику — только краши. */
    fun flush(ctx: Context) {
        val p = Prefs(ctx)
        if (!p.sendStats) {
            flushPendingCrashesOnly(ctx)
            return
        }
        if (!sending.compareAndSet(false, true)) return
        thread(name = "renlenia-stats") {
            try {
                sendNow(ctx)
            } catch (_: Exception) {
                // ошибка сети не критична: очередь остаётся до следующего flush
            } finally {
                sending.set(false)
            }
        }
    }

    fun install(app: Application) {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            // Диагностика до enqueue — строка в журнале воспроизведения
            try {
                val frames = e.stackTrace.take(15).joinToString(" | ") { formatStackFrame(it) }
                PlaybackLog.event(
                    "uncaught_exception",
                    "thread=${t.name} class=${e.javaClass.name} msg=${(e.message ?: "").take(120)}" +
                        " why=${CrashContext.classifyWhy(e)} scene=${CrashContext.sceneLine()} stack=$frames"
                )
            } catch (_: Exception) {}
            // Ignored throwables off the main thread are only logged. The handler returns without
            // queueing, calling prev, or killing the process. On the main thread the looper is
            // gone, so they end the app as any other crash.
            if (CrashReporter.isIgnorable(e) && t !== Looper.getMainLooper().thread) {
                Log.w("RenleNia", "ignored crash", e)
                return@setDefaultUncaughtExceptionHandler
            }
            try {
                CrashReporter.enqueue(app, "crash", e, force = true)
                // The log flush (2500 ms) and the crash upload (3000 ms) together can hold the
                // handler about 5.5 s before the process ends.
                PlaybackLog.flushNow(app, 2500L)
                CrashReporter.flushCrashSync(app, 3000L)
            } catch (_: Exception) {}
            // When prev is set it handles termination, otherwise the process kills itself.
            if (prev != null) prev.uncaughtException(t, e) else {
                android.os.Process.killProcess(android.os.Process.myPid())
                exitProcess(10)
            }
        }
        // при включённой статистике шлём всю очередь, иначе только накопленные краши
        if (Prefs(app).sendStats) flush(app)
        else flushPendingCrashesOnly(app)
    }

    /** Ручная отправка логов — шлём немедленно, без проверки toggle sendStats. */
    fun sendManual(ctx: Context) {
        PlaybackLog.uploadDiagnosticBundle(ctx, "manual")
        val body = runCatching { PlaybackLog.tailText(ctx, 4000) }.getOrDefault("")
        val o = JSONObject().apply {
            put("kind", "logs")
            put("v", "3.1.69")
            put("code", 399)
            put("sdk", Build.VERSION.SDK_INT)
            put("model", (Build.MANUFACTURER + " " + Build.MODEL).trim().take(80))
            put("tv", ctx.packageManager.hasSystemFeature("android.software.leanback"))
            put("id", Prefs(ctx).statsId)
            put("decoder", DecoderPolicy.label(Prefs(ctx).decoderMode))
            put("scene", CrashContext.sceneLine().take(280))
            put("detail", body)
            put("at", System.currentTimeMillis() / 1000)
        }
        val f = pendingFile(ctx)
        f.parentFile?.mkdirs()
        synchronized(this) { f.appendText(o.toString() + "\n") }
        // The record is already in the file, so if an upload is running it waits for the next
        // send.
        if (!sending.compareAndSet(false, true)) return
        thread(name = "renlenia-stats") {
            try {
                sendNow(ctx, manual = true)
            } catch (_: Exception) {
            } finally {
                sending.set(false)
            }
        }
    }

    private fun sendNow(ctx: Context, manual: Boolean = false, crashOnly: Boolean = false) {
        val p = Prefs(ctx)
        if (!manual && !p.sendStats) return

        // Heartbeat добавляем в очередь — у юзера sendStats=on; crash-only flush не трогает ping
        val now = System.currentTimeMillis()
        // 12 * 3600_000 ms is 43,200,000 ms, or 12 h. The ping is queued before the file is read,
        // so it goes out in this same batch.
        if (!crashOnly && p.sendStats && (now - p.lastStatsPing) > 12 * 3600_000L) {
            enqueue(ctx, "ping")
            p.lastStatsPing = now
        }

        val f = pendingFile(ctx)
        if (!f.isFile || f.length() <= 0) return
        val lines = synchronized(this) {
            f.readLines().filter { it.isNotBlank() }
        }
        if (lines.isEmpty()) return

        // Берём только хвост очереди
        val crashPick = if (crashOnly) {
            // Lines that fail to parse count as non-crash and stay in the file. At most the 8
            // newest crashes are sent.
            lines.filter { runCatching { JSONObject(it).optString("kind") == "crash" }.getOrDefault(false) }
                .takeLast(8)
        } else null
        // Only the last 20 lines are sent, but on success every line read above is deleted. With 30
        // queued lines, lines 11 to 30 go out and lines 1 to 10 are dropped.
        val toSend = crashPick ?: lines.takeLast(20)
        if (toSend.isEmpty()) return

        val arr = JSONArray()
        for (line in toSend) {
            try {
                arr.put(JSONObject(line))
            } catch (_: Exception) {}
        }
        // If no line parses, nothing is sent and the file is left as is.
        if (arr.length() == 0) return

        val body = JSONObject().put("events", arr).toString()
        val req = Request.Builder()
            .url(ApiHost.url(ENDPOINT))
            .header("User-Agent", "RenleNia/3.1.69 (Linux; Android)")
            .header("Content-Type", "application/json")
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) return
            if (crashPick != null) {
                // Удаляем только отправленные crash-события, остальное остаётся в очереди
                synchronized(this) {
                    // The file is read again, so records queued during the upload stay. A trailing
                    // newline is kept so the next appendText starts a new line.
                    val rest = f.readLines().filter { it.isNotBlank() && it !in crashPick.toSet() }
                    if (rest.isEmpty()) f.delete() else f.writeText(rest.joinToString("\n", postfix = "\n"))
                }
            } else {
                synchronized(this) {
                    val rest = f.readLines().filter { it.isNotBlank() && it !in lines.toSet() }
                    if (rest.isEmpty()) f.delete() else f.writeText(rest.joinToString("\n", postfix = "\n"))
                }
            }
        }
    }
}
