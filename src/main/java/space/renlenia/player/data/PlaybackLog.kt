package space.renlenia.player.data

import android.content.Context
import android.os.Build
import android.util.Log

import java.io.File
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Журнал воспроизведения: одна строка на событие.
 *
 * Строки копятся в памяти и дописываются в файл в filesDir при flushNow / tailText; файл держится
 * в пределах MAX_FILE_BYTES. Диагностический пакет уходит на тот же адрес, что и CrashReporter.
 */
object PlaybackLog {

    private const val TAG = "RenleNiaPlayback"
    private const val MAX_PENDING = 2000
    private const val MAX_FILE_BYTES = 256 * 1024L

    private val pending = ArrayDeque<String>()
    private val stamp = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(14, TimeUnit.SECONDS)
        .build()

    private fun logFile(ctx: Context) = File(ctx.filesDir, "renlenia-playback.log")

    /** Записать событие; detail — пары key=value через пробел. */
    fun event(tag: String, detail: String? = null) {
        val line = synchronized(stamp) { stamp.format(Date()) } + " " + tag + (if (detail.isNullOrEmpty()) "" else " $detail")
        runCatching { Log.i(TAG, line) }
        synchronized(pending) {
            // The oldest lines go first when nothing has flushed for a long time.
            if (pending.size >= MAX_PENDING) pending.removeFirst()
            pending.addLast(line)
        }
    }

    /** Query values and user info are dropped: tokens travel there. */
    fun redactUrl(url: String?): String {
        if (url.isNullOrBlank()) return "-"
        return runCatching {
            val u = URI(url.trim())
            val port = if (u.port > 0) ":${u.port}" else ""
            val query = if (u.rawQuery.isNullOrEmpty()) "" else "?…"
            "${u.scheme}://${u.host}$port${u.rawPath.orEmpty()}$query"
        }.getOrElse { url.substringBefore('?').take(120) }
    }

    /** Дописать накопленные строки в файл; ждёт не дольше timeoutMs, если файл занят. */
    fun flushNow(ctx: Context, timeoutMs: Long) {
        val deadline = System.currentTimeMillis() + timeoutMs
        val lines = synchronized(pending) {
            val out = pending.toList()
            pending.clear()
            out
        }
        if (lines.isEmpty()) return
        synchronized(this) {
            if (System.currentTimeMillis() > deadline) {
                synchronized(pending) {
                    lines.asReversed().forEach { pending.addFirst(it) }
                    while (pending.size > MAX_PENDING) pending.removeFirst()
                }
                return
            }
            val f = logFile(ctx)
            f.parentFile?.mkdirs()
            f.appendText(lines.joinToString("\n", postfix = "\n"))
            // Past the cap only the newer half is kept.
            if (f.length() > MAX_FILE_BYTES) {
                val text = f.readText()
                f.writeText(text.takeLast((MAX_FILE_BYTES / 2).toInt()).substringAfter('\n'))
            }
        }
    }

    /** Последние maxChars символов журнала (с несброшенными строками). */
    fun tailText(ctx: Context, maxChars: Int): String {
        flushNow(ctx, 1000L)
        val f = logFile(ctx)
        val text = synchronized(this) { if (f.isFile) f.readText() else "" }
        return text.takeLast(maxChars)
    }

    /** Отправить хвост журнала одним событием "diag" на адрес статистики. */
    fun uploadDiagnosticBundle(ctx: Context, reason: String) {
        val tail = tailText(ctx, 60_000)
        val o = JSONObject().apply {
            put("kind", "diag")
            put("reason", reason)
            put("v", "3.1.69")
            put("code", 399)
            put("sdk", Build.VERSION.SDK_INT)
            put("model", (Build.MANUFACTURER + " " + Build.MODEL).trim().take(80))
            put("id", Prefs(ctx).statsId)
            put("scene", CrashContext.sceneLine().take(280))
            put("detail", tail)
            put("at", System.currentTimeMillis() / 1000)
        }
        val body = JSONObject().put("events", JSONArray().put(o)).toString()
        thread(name = "renlenia-diag") {
            try {
                val req = Request.Builder()
                    .url(ApiHost.url(CrashReporter.ENDPOINT))
                    .header("User-Agent", "RenleNia/3.1.69 (Linux; Android)")
                    .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                http.newCall(req).execute().close()
            } catch (e: Exception) {
                event("DIAG_UPLOAD_FAILED", "reason=$reason err=${e.javaClass.simpleName}")
            }
        }
    }
}
