/*
 * Talks to the player backend over HTTP. It posts a token, plus optional fields, as hand-built
 * JSON, then decodes the reply with a lenient Json into result types; it also measures latency to
 * arbitrary URLs. Every call shares two OkHttp clients with the same settings, and the only
 * difference is that directClient resolves API_HOST to fixed addresses instead of system DNS. Each
 * network call goes through client first and may repeat once through directClient, under rules
 * that differ per method. Blocking work runs on Dispatchers.IO, load progress is delivered on the
 * main dispatcher, and catchupUrl only builds strings.
 */
package space.renlenia.player.data

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlin.math.exp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object PlaylistApi {
  private const val ENDPOINT = "https://player-api.example/api/player_playlist.php"
  const val USER_AGENT = "RenleNia/3.1.69 (Linux; Android)"

  /**
   * ignoreUnknownKeys lets the server add fields without breaking decoding of the result types.
   */
  private val json = Json { ignoreUnknownKeys = true }

  private const val API_HOST = "player-api.example"
  private val API_FALLBACK_IPS = listOf("203.0.113.10")

  private val systemDns = Dns.SYSTEM
  /**
   * Only API_HOST bypasses system DNS. Any other host, such as a redirect target, still resolves
   * normally, so directClient can follow redirects off the API host.
   */
  private val directApiDns = object : Dns {
    override fun lookup(hostname: String): List<InetAddress> =
      if (hostname.equals(API_HOST, ignoreCase = true)) {
        API_FALLBACK_IPS.map { InetAddress.getByName(it) }
      } else {
        systemDns.lookup(hostname)
      }
  }

  private val client =
    baseClient().build()
  private val directClient =
    baseClient()
      .dns(directApiDns)
      .build()

  /**
   * A fresh builder per call keeps both clients' settings identical. callTimeout bounds the whole
   * call, including reading the body, so a slow download in fetchPlaylist fails after 120 s even
   * if each read stays under 90 s.
   */
  private fun baseClient() =
    OkHttpClient.Builder()
      .connectTimeout(25, TimeUnit.SECONDS)
      .readTimeout(90, TimeUnit.SECONDS)
      .writeTimeout(30, TimeUnit.SECONDS)
      .callTimeout(120, TimeUnit.SECONDS)
      .followRedirects(true)
      .retryOnConnectionFailure(true)
      .protocols(listOf(Protocol.HTTP_1_1))

  /**
   * Retries only when NetErrors.shouldRetryViaDirectIp accepts the exception; otherwise the
   * original exception propagates unchanged. Because block runs twice, it must not depend on side
   * effects of the first attempt.
   */
  private fun <T> callWithDnsFallback(block: (OkHttpClient) -> T): T =
    try {
      block(client)
    } catch (e: Exception) {
      if (!NetErrors.shouldRetryViaDirectIp(e)) throw e
      block(directClient)
    }

  suspend fun load(
    token: String,
    onProgress: (Float) -> Unit = {},
  ): PlaylistResponse = withContext(Dispatchers.IO) {
    // Backslashes are doubled before quotes are escaped so the added backslashes are not doubled
    // again: a"b becomes a\"b, not a\\"b.
    val escaped = token.replace("\\", "\\\\").replace("\"", "\\\"")
    val body = """{"token":"$escaped"}""".toRequestBody("application/json; charset=utf-8".toMediaType())
    val request = Request.Builder()
      .url(ApiHost.url(ENDPOINT))
      .header("User-Agent", USER_AGENT)
      .post(body)
      .build()

    // Unlike callWithDnsFallback, any exception from the first attempt, including a JSON decode
    // error, triggers one retry through directClient; a second failure propagates to the caller.
    try {
      fetchPlaylist(request, onProgress, client)
    } catch (first: Exception) {
      fetchPlaylist(request, onProgress, directClient)
    }
  }

  private suspend fun fetchPlaylist(
    request: Request,
    onProgress: (Float) -> Unit,
    httpClient: OkHttpClient,
  ): PlaylistResponse {
    httpClient.newCall(request).execute().use { response ->
      val responseBody = response.body
        ?: return PlaylistResponse(
          ok = false,
          error = "Пустой ответ сервера",
        )
      val contentLength = response.header("Content-Length")?.toLongOrNull() ?: 0L
      // The body's own length wins, then the header; -1 marks an unknown size and switches
      // progress to the asymptotic curve.
      val knownLength = when {
        responseBody.contentLength() > 0L -> responseBody.contentLength()
        contentLength > 0L -> contentLength
        else -> -1L
      }
      val raw = responseBody.byteStream().use { stream ->
        val chunk = ByteArray(32 * 1024)
        val estimatedBytes =
          when {
            // The buffer is presized to the expected body, but never below 64 KiB; a 10,000-byte
            // body still gets 65,536.
            knownLength > 0L -> knownLength.toInt().coerceAtLeast(64 * 1024)
            else -> 512 * 1024
          }
        val buffer = ByteArrayOutputStream(estimatedBytes)
        var readBytes = 0L
        // Starting at -1 guarantees the first chunk emits, since any progress is at least 1 above
        // it.
        var lastEmit = -1f
        var lastEmitNs = 0L

        while (true) {
          val count = stream.read(chunk)
          if (count <= 0) break
          buffer.write(chunk, 0, count)
          readBytes += count

          // Known size is capped at 0.97 so only the final call reports 1. Unknown size approaches
          // 0.9: after 800,000 bytes it is (1 - e^-1) * 0.9, about 0.57.
          val nextProgress =
            if (knownLength > 0L) {
              (readBytes.toFloat() / knownLength.toFloat()).coerceIn(0f, 0.97f)
            } else {
              (1f - exp(-readBytes / 800_000f)) * 0.9f
            }
          val nowNs = System.nanoTime()
          // Progress is reported only after a rise of at least 0.008 or 180 ms since the last
          // report, which limits main-thread switches per chunk.
          if (
            nextProgress - lastEmit >= 0.008f ||
            nowNs - lastEmitNs > 180_000_000L
          ) {
            lastEmit = nextProgress
            lastEmitNs = nowNs
            // The read loop suspends until the callback has run on the main dispatcher.
            withContext(Dispatchers.Main.immediate) { onProgress(nextProgress) }
          }
        }

        String(buffer.toByteArray(), Charsets.UTF_8)
      }
      // A blank body returns an error result without ever reporting 1.
      if (raw.isBlank()) {
        return PlaylistResponse(
          ok = false,
          error = "Пустой ответ сервера",
        )
      }
      // 1 is reported before decoding, so a decode failure, retried in load, can follow a
      // completed progress bar.
      withContext(Dispatchers.Main.immediate) { onProgress(1f) }
      return json.decodeFromString(PlaylistResponse.serializer(), raw)
    }
  }

  suspend fun setStreamEdge(
    token: String,
    edge: String,
  ): StreamEdgeResult = withContext(Dispatchers.IO) {
    val safeToken = token.replace("\\", "\\\\").replace("\"", "\\\"")
    val safeEdge = edge.replace("\\", "\\\\").replace("\"", "\\\"")
    val body = """{"token":"$safeToken","edge":"$safeEdge"}"""
    val req = Request.Builder()
      .url(ApiHost.url("https://player-api.example/api/player_stream_edge.php"))
      .header("User-Agent", USER_AGENT)
      .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
      .build()

    // A blank body becomes an error result rather than a decode exception, so it is never retried.
    callWithDnsFallback { http ->
      http.newCall(req).execute().use { resp ->
        val raw = resp.body?.string().orEmpty()
        if (raw.isBlank()) {
          return@callWithDnsFallback StreamEdgeResult(
            ok = false,
            error = "Пустой ответ",
          )
        }
        json.decodeFromString(StreamEdgeResult.serializer(), raw)
      }
    }
  }

  suspend fun pingMs(url: String): Int? = withContext(Dispatchers.IO) {
    val target = url.trim()
    if (target.isBlank()) return@withContext null

    // Only URLs mentioning the API host are retried via fixed addresses; other hosts get one
    // attempt through client.
    val needFallback = target.contains(API_HOST, ignoreCase = true)
    val primary = pingWith(target, client)
    if (primary != null) return@withContext primary
    if (!needFallback) return@withContext null
    pingWith(target, directClient)
  }

  private fun pingWith(target: String, base: OkHttpClient): Int? {
    // newBuilder shares the base client's pool and DNS but tightens timeouts so a probe fails
    // within about 5 s.
    val http = base.newBuilder()
      .connectTimeout(3, TimeUnit.SECONDS)
      .readTimeout(4, TimeUnit.SECONDS)
      .writeTimeout(3, TimeUnit.SECONDS)
      .callTimeout(5, TimeUnit.SECONDS)
      .followRedirects(true)
      .build()

    // Servers that reject HEAD are retried with GET, and any failure of both yields null.
    return try {
      pingOnce(target, http, "HEAD")
    } catch (e: Exception) {
      try {
        pingOnce(target, http, "GET")
      } catch (e: Exception) {
        null
      }
    }
  }

  private fun pingOnce(
    target: String,
    http: OkHttpClient,
    method: String,
  ): Int {
    val started = System.nanoTime()
    val builder =
      Request.Builder()
        .url(target)
        .header("User-Agent", USER_AGENT)
    val req =
      when (method) {
        "HEAD" -> builder.head().build()
        else -> builder.get().build()
      }
    // Any completed response counts, whatever its status code; the body is closed unread.
    http.newCall(req).execute().use { resp ->
      resp.body?.close()
    }
    // Elapsed time includes connection setup, and it is floored at 1, so 0.4 ms reports as 1 and a
    // success never returns 0.
    return ((System.nanoTime() - started) / 1_000_000L).toInt().coerceAtLeast(1)
  }

  /**
   * Exposes the system-DNS client only; the fixed-address client stays private.
   */
  fun sharedClient(): OkHttpClient = client

  suspend fun loadDevices(token: String): DevicesResult =
    devicesRequest(token, action = null, ip = null)

  suspend fun unbanDevice(
    token: String,
    ip: String,
  ): DevicesResult =
    devicesRequest(token, action = "unban", ip = ip)

  suspend fun kickDevice(
    token: String,
    ip: String,
  ): DevicesResult =
    devicesRequest(token, action = "kick", ip = ip)

  private suspend fun devicesRequest(
    token: String,
    action: String?,
    ip: String?,
  ): DevicesResult = withContext(Dispatchers.IO) {
    val escaped = token.replace("\\", "\\\\").replace("\"", "\\\"")
    val escapedIp = ip.orEmpty().replace("\\", "\\\\").replace("\"", "\\\"")
    // A null or blank ip always sends just the token, whatever action is. With an ip, "unban" is
    // sent only for that exact action, and every other action sends kick.
    val bodyJson =
      when {
        ip.isNullOrBlank() ->
          """{"token":"$escaped"}"""
        action == "unban" ->
          """{"token":"$escaped","action":"unban","ip":"$escapedIp"}"""
        else ->
          """{"token":"$escaped","action":"kick","ip":"$escapedIp"}"""
      }
    val request = Request.Builder()
      .url(ApiHost.url("https://player-api.example/api/player_devices.php"))
      .header("User-Agent", USER_AGENT)
      .post(bodyJson.toRequestBody("application/json; charset=utf-8".toMediaType()))
      .build()

    callWithDnsFallback { httpClient ->
      httpClient.newCall(request).execute().use { response ->
        val raw = response.body?.string().orEmpty()
        if (raw.isBlank()) {
          DevicesResult(ok = false, error = "Пустой ответ")
        } else {
          json.decodeFromString(DevicesResult.serializer(), raw)
        }
      }
    }
  }

  /** Ссылка на архив канала: подставляет время в шаблон catchup или добавляет utc/lutc к URL канала. */
  fun catchupUrl(
    ch: Channel,
    startDwellSec: Long,
  ): String {
    val nowSec = System.currentTimeMillis() / 1000L
    // The start is clamped into the window from 21 days to 30 s before now. With now = 1,000,000,
    // a start of 999,990 becomes 999,970, giving dur = 30.
    val unix = startDwellSec.coerceAtMost(nowSec - 30L).coerceAtLeast(nowSec - 86400L * 21L)
    val dur = (nowSec - unix).coerceAtLeast(30L)

    // If the channel URL already has a query, the parameters are joined with & instead of starting
    // a new query.
    val stem = if (ch.url.contains("?")) "&" else "?"
    val tpl = ch.catchupSource.trim()
    val parameterized =
      if (tpl.isNotBlank()) {
        // Each placeholder is replaced literally. Trimming leading and trailing ? and & lets
        // templates carry their own separator without doubling the stem.
        tpl
          .replace("\${offset}", dur.toString())
          .replace("\${timestamp}", nowSec.toString())
          .replace("\${utc}", unix.toString())
          .replace("\${start}", unix.toString())
          .replace("\${lutc}", nowSec.toString())
          .trim('?', '&')
      } else {
        "utc=$unix&lutc=$nowSec"
      }
    val withParams =
      buildString {
        append(parameterized)
        val paramStr = toString()
        // Adds the missing utc and lutc so the archive start is always present even if the
        // template omits it.
        if (!paramStr.contains("utc=")) {
          append("&utc=$unix&lutc=$nowSec")
        } else if (!paramStr.contains("lutc=")) {
          append("&lutc=$nowSec")
        }
      }
    return ch.url + stem + withParams.trim('&')
  }
}
