/*
 * Fetches programme-guide JSON over HTTP with one shared OkHttp client and turns it into Programme
 * lists or an EpgIndex. loadDay and loadNow each run a single-attempt worker up to three times on
 * the IO dispatcher, trying again only while isTransient accepts the exception. loadDay turns any
 * final failure into an empty list, while loadNow rethrows it through wrapNet as an IOException
 * with a user-facing message. loadNowOnce streams the body into memory, reports progress on the
 * main dispatcher, then decodes it and builds lookup maps in toIndex. probeRemote sends a HEAD
 * request to read the size and update header without downloading the body.
 */
package space.renlenia.player.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.exp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

object EpgApi {

    private const val NOW_URL = "https://epg.example/api/player_epg.php"

    private const val DAY_URL = "https://epg.example/api/player_epg_day.php"

    /**
     * ignoreUnknownKeys lets replies carry extra fields without failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Shared by every request here; the 90-second read timeout limits the wait between reads, not
     * the whole download.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        // Только HTTP/1.1.
        .protocols(listOf(Protocol.HTTP_1_1))
        .followRedirects(true)
        .build()

    suspend fun loadDay(channelId: String, daysAhead: Int = 7, full: Boolean = false): List<Programme> =
        withContext(Dispatchers.IO) {
            // i runs 0..2 with no delay between tries; a non-transient failure, or any failure at
            // i = 2, ends with an empty list, so callers cannot tell an error from a channel with
            // no programmes.
            val attempts = 3
            repeat(attempts) { i ->
                try {
                    return@withContext loadDayOnce(channelId, daysAhead, full)
                } catch (e: Exception) {
                    if (i == attempts - 1 || !isTransient(e)) return@withContext emptyList()
                }
            }
            // The loop always returns before this; the value only satisfies the lambda's type.
            emptyList()
        }

    private suspend fun loadDayOnce(channelId: String, daysAhead: Int, full: Boolean): List<Programme> {
        val id = channelId.trim()
        if (id.isEmpty()) return emptyList()
        // Out-of-range requests are clamped: 0 becomes 1 and 30 becomes 14.
        val days = daysAhead.coerceIn(1, 14)
        val sep = if (full) "&full=1" else ""
        // The id is URL-encoded so spaces or ampersands cannot break the query string.
        val url = "${ApiHost.url(DAY_URL)}?id=${URLEncoder.encode(id, "UTF-8")}&days=$days$sep"
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "EpgPlayer/3.1.69 (Linux; Android)")
            .build()
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // A blank body and ok = false both return an empty list instead of throwing, so
            // neither is retried.
            if (body.isBlank()) return emptyList()
            val wire = json.decodeFromString<EpgDayResponse>(body)
            if (!wire.ok) return emptyList()
            // Falls back to the requested, trimmed id when the server sends a blank one.
            val chId = wire.id.ifBlank { id }
            // Server times are seconds and become milliseconds, e.g. 90 becomes 90000.
            return wire.programmes.map {
                Programme(
                    channelId = chId,
                    startMs = it.start * 1000L,
                    stopMs = it.stop * 1000L,
                    title = it.title.trim(),
                    desc = it.desc,
                )
            }
        }
    }

    suspend fun loadNow(
        full: Boolean = false,
        onProgress: (Float) -> Unit = {},
    ): EpgLoadResult = withContext(Dispatchers.IO) {
        val attempts = 3
        var lastErr: Exception? = null
        repeat(attempts) { i ->
            try {
                return@withContext loadNowOnce(full, onProgress)
            } catch (e: Exception) {
                lastErr = e
                // Unlike loadDay, failures reach the caller, always as a rewrapped IOException.
                if (i == attempts - 1 || !isTransient(e)) throw wrapNet(e)
            }
        }
        throw wrapNet(lastErr ?: IOException("EPG недоступен"))
    }

    private suspend fun loadNowOnce(
        full: Boolean,
        onProgress: (Float) -> Unit,
    ): EpgLoadResult {
        val url = ApiHost.url(if (full) "$NOW_URL?full=1" else NOW_URL)
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "EpgPlayer/3.1.69 (Linux; Android)")
            .build()
        val (raw, tms) = client.newCall(req).execute().use { resp ->
            val body = resp.body ?: error("Пустой EPG")
            val declared = resp.header("Content-Length")?.toLongOrNull() ?: 0L
            // Prefers the body's own length, then the header; -1 marks an unknown size and
            // switches progress to the curve below.
            val total = when {
                body.contentLength() > 0L -> body.contentLength()
                declared > 0L -> declared
                else -> -1L
            }
            val out = ByteArrayOutputStream(
                // Начальная ёмкость: по размеру тела, но не меньше 64 КБ; размер неизвестен — 2 МБ.
                if (total > 0L) total.toInt().coerceAtLeast(64 * 1024) else 2 * 1024 * 1024,
            )
            val buf = ByteArray(32 * 1024)
            var acc = 0L
            var last = -1f
            var lastT = 0L
            body.byteStream().use { stream ->
                var n: Int
                // read returns -1 at end of stream; the loop also stops on 0.
                while (stream.read(buf).also { n = it } > 0) {
                    out.write(buf, 0, n)
                    acc += n
                    // Без известной длины прогресс растёт асимптотически до 0.9.
                    val p = if (total > 0L) (acc.toFloat() / total).coerceIn(0f, 0.97f)
                    else (1f - exp(-acc / 4_000_000f)) * 0.90f
                    val t = System.nanoTime()
                    // Прогресс сообщаем при шаге от 0.8% или раз в 180 мс.
                    if (p - last >= 0.008f || t - lastT > 180_000_000) {
                        last = p
                        lastT = t
                        // Колбэк прогресса — на главном потоке.
                        withContext(Dispatchers.Main.immediate) { onProgress(p) }
                    }
                }
            }
            // Read inside use because the response is closed afterwards.
            val tmsLive = resp.header("X-Epg-Updated")?.toLongOrNull() ?: 0L
            out.toByteArray() to tmsLive
        }
        val rawStr = raw.toString(Charsets.UTF_8)
        if (rawStr.isBlank()) error("Пустой EPG")
        val wire = json.decodeFromString<EpgNowResponse>(rawStr)
        if (!wire.ok) error(wire.error ?: "EPG недоступен")
        // The body's updated field wins when positive, then the header value, else 0.
        val tmsBody = wire.updated.takeIf { it > 0L } ?: tms.takeIf { it > 0L } ?: 0L
        // 1 is reported only after decoding and the ok check succeed, since streaming caps
        // progress below 1.
        withContext(Dispatchers.Main.immediate) { onProgress(1f) }
        return EpgLoadResult(index = toIndex(wire), bytes = raw.size.toLong(), serverUpdated = tmsBody)
    }

    suspend fun probeRemote(full: Boolean = false): EpgRemoteProbe = withContext(Dispatchers.IO) {
        val url = ApiHost.url(if (full) "$NOW_URL?full=1" else NOW_URL)
        val req = Request.Builder()
            .url(url)
            .head()
            .header("User-Agent", "EpgPlayer/3.1.69 (Linux; Android)")
            .build()
        try {
            // Any exception, including a failed connection, yields a default EpgRemoteProbe
            // instead of propagating.
            client.newCall(req).execute().use { resp ->
                val len = resp.header("Content-Length")?.toLongOrNull()
                    ?: resp.body?.contentLength()?.takeIf { it > 0 }
                    ?: -1L
                val tms = resp.header("X-Epg-Updated")?.toLongOrNull() ?: 0L
                EpgRemoteProbe(contentLength = len, serverUpdated = tms)
            }
        } catch (_: Exception) {
            EpgRemoteProbe()
        }
    }

    private fun toIndex(resp: EpgNowResponse): EpgIndex {
        val nowNext = HashMap<String, EpgNowNext>(resp.items.size)
        val logos = HashMap<String, String>(resp.items.size)
        val aliases = HashMap<String, String>(resp.items.size)
        // putIfAbsent gives each alias to the first key that produces it, so the map's iteration
        // order decides between clashing channels.
        for ((key, item) in resp.items) {
            if (item.icon.isNotBlank()) logos[key] = EpgIndex.https(item.icon)
            val lower = key.trim().lowercase(Locale.ROOT)
            if (lower.isNotEmpty()) aliases.putIfAbsent(lower, key)
            val norm = EpgIndex.norm(key)
            if (norm.isNotEmpty()) aliases.putIfAbsent(norm, key)
            for (name in item.names) {
                for (k in EpgIndex.nameKeys(name)) {
                    if (k.isNotEmpty()) aliases.putIfAbsent(k, key)
                }
            }
            // В индексе «сейчас/далее» описания не храним.
            val now = item.now?.let { toProgramme(it, key) }
                ?.let { if (it.desc.isEmpty()) it else it.copy(desc = "") }
            val next = item.next?.let { toProgramme(it, key) }
                ?.let { if (it.desc.isEmpty()) it else it.copy(desc = "") }
            // Every key gets an entry, even when both programmes are null.
            nowNext[key] = EpgNowNext(now, next)
        }
        return EpgIndex(nowNext, logos, aliases)
    }

    private fun toProgramme(dto: EpgProgDto, channelId: String): Programme? {
        // Returns null unless both times are positive.
        if (dto.start > 0L && dto.stop > 0L) {
            return Programme(channelId, dto.start * 1000L, dto.stop * 1000L, dto.title.trim(), dto.desc)
        }
        return null
    }

    private fun isTransient(e: Exception): Boolean {
        val m = (e.message ?: e.toString()).lowercase(Locale.ROOT)
        // Any IOException counts as transient whatever its message. error() throws
        // IllegalStateException with messages that contain none of these words, so an empty body
        // or ok = false fails at once, unless the server's error text contains one of them.
        return m.contains("abort") || m.contains("reset") || m.contains("timeout") ||
            m.contains("broken pipe") || m.contains("connection") || m.contains("stream") ||
            e is IOException
    }

    private fun wrapNet(e: Exception): Exception {
        val msg = e.message ?: e.toString()
        // Checked in order, so a message containing both reset and timeout gets the connection
        // text. The original exception is not attached as a cause.
        return when {
            msg.lowercase(Locale.ROOT).contains("abort") ||
                msg.lowercase(Locale.ROOT).contains("reset") ||
                msg.lowercase(Locale.ROOT).contains("broken pipe") ->
                IOException("Нет связи с сервером. Попробуйте ещё раз.")
            msg.lowercase(Locale.ROOT).contains("timeout") ||
                msg.lowercase(Locale.ROOT).contains("timed out") ->
                IOException("Сервер не ответил. Попробуйте ещё раз.")
            else -> IOException("Не удалось загрузить программу")
        }
    }

}
