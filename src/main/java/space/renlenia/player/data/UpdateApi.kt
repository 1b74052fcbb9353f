/*
 * Checks for and downloads app updates over HTTP. check() tries each check URL in turn through
 * checkUrl, which reads version JSON with the default client. If the API host fails and NetErrors
 * accepts the error, checkUrl repeats the request once through a client that uses fixed IPv4
 * addresses and HTTP/1.1. download() runs on the IO dispatcher and calls downloadOnce up to 8
 * times, pausing longer after each transient failure. downloadOnce streams the body to the file,
 * reports progress on the main dispatcher, and validates size and header afterwards, deleting any
 * file it rejects.
 */
package space.renlenia.player.data

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

import kotlin.math.abs

object UpdateApi {
    /**
     * check tries these in list order, and the first successful response wins.
     */
    private val checkUrls = listOf("https://updates-primary.example/api/player_version.php", "https://updates-mirror.example/api/player_version.php")
    private const val API_HOST = "updates-primary.example"
    // Явные IPv4 для API-хоста, которые directApiDns отдаёт вместо системного DNS.
    private val API_FALLBACK_IPS = listOf("203.0.113.10")
    private val json = Json { ignoreUnknownKeys = true }
    private val systemDns = Dns.SYSTEM
    /**
     * Only API_HOST (compared case-insensitively) resolves to the fixed list; every other host
     * goes to the system resolver.
     */
    private val directApiDns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> =
            if (hostname.equals(API_HOST, ignoreCase = true)) {
                API_FALLBACK_IPS.map { ip -> InetAddress.getByName(ip) }
            } else {
                systemDns.lookup(hostname)
            }
    }

    /**
     * Returns an unbuilt builder so client and directClient share the same timeouts and redirect
     * settings, and each can add its own overrides.
     */
    private fun baseClient() = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .pingInterval(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)

    private val client: OkHttpClient = baseClient().build()
    /** Только для API-хоста: явные IPv4 вместо DNS и **HTTP/1.1**. */
    private val directClient: OkHttpClient = baseClient()
        .dns(directApiDns)
        .protocols(listOf(Protocol.HTTP_1_1))
        .build()

    /**
     * The default client is tried first. The second try on directClient happens only when the URL
     * contains API_HOST and NetErrors allows it; an error from that second try is not caught.
     */
    internal fun checkUrl(url: String): VersionInfo {
        return try {
            checkUrlOnce(url, client)
        } catch (error: Exception) {
            val canTryApiHost = url.contains(API_HOST, ignoreCase = true)
            if (!canTryApiHost || !NetErrors.shouldRetryViaDirectIp(error)) throw error
            checkUrlOnce(url, directClient)
        }
    }

    private fun checkUrlOnce(url: String, httpClient: OkHttpClient): VersionInfo {
        // A millisecond timestamp parameter makes each request URL unique, and the separator keeps
        // an existing query intact, e.g. "…/v.php?a=1" becomes "…/v.php?a=1&_=…".
        val separator = if (url.contains('?')) "&" else "?"
        val req = Request.Builder()
            .url("$url${separator}_=${System.currentTimeMillis()}")
            .header("User-Agent", "PlayerApp/3.1.69 (Linux; Android)")
            .header("Cache-Control", "no-cache, no-store, max-age=0")
            .header("Pragma", "no-cache")
            .build()
        return httpClient.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) error("Не удалось проверить обновления")
            if (text.isBlank()) error("Пустой ответ сервера")
            json.decodeFromString<VersionInfo>(text)
        }
    }

    internal suspend fun downloadOnce(
        url: String,
        dest: File,
        onProgress: (Float) -> Unit,
        expectedSize: Long = 0L,
        allowResume: Boolean = true,
    ) {
        // An existing partial file is used as the resume offset only if it starts with the
        // expected header; otherwise it is deleted so nothing is appended to it.
        var resumeFrom = if (allowResume && dest.isFile) dest.length().coerceAtLeast(0L) else 0L
        if (resumeFrom > 0L && !hasApkMagic(dest)) {
            dest.delete()
            resumeFrom = 0L
        }
        if (!allowResume && dest.exists()) {
            dest.delete()
            resumeFrom = 0L
        }
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "PlayerApp/3.1.69 (Linux; Android)")
            .header("Cache-Control", "no-cache")
            .header("Pragma", "no-cache")
        // For example, a 3,000,000-byte partial file sends "bytes=3000000-".
        if (allowResume && resumeFrom > 0L) req.header("Range", "bytes=$resumeFrom-")
        client.newCall(req.build()).execute().use { res ->
            if (res.code == 416 && isCompleteApk(dest, expectedSize)) {
                withContext(Dispatchers.Main.immediate) { onProgress(1f) }
                return
            }
            if (res.code == 416) {
                dest.delete()
                throw IllegalStateException("resume_failed")
            }
            if (!res.isSuccessful) error("Не удалось скачать обновление (${res.code})")
            val body = res.body ?: error("Пустой файл")
            val contentLength = body.contentLength()
            // Appending requires a 206 reply to a range request. A 200 resends the whole file, so
            // the old file is deleted and writing starts from zero.
            val append = allowResume && res.code == 206 && resumeFrom > 0L
            // For example, resuming at 3,000,000 with a Content-Length of 7,000,000 gives
            // 10,000,000. Without a length, expectedSize is used, or -1 if that is unknown too.
            val totalBytes = when {
                append && contentLength > 0L -> resumeFrom + contentLength
                !append && contentLength > 0L -> contentLength
                expectedSize > 0L -> expectedSize
                else -> -1L
            }
            if (!append && dest.exists()) dest.delete()
            var downloaded = if (append) resumeFrom else 0L
            var lastReported = -1f
            FileOutputStream(dest, append).use { output ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read <= 0) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        // Без известного размера прогресс растёт условно и не доходит до конца
                        val p = (if (totalBytes > 0L) downloaded.toFloat() / totalBytes else (downloaded / 96_000_000f).coerceAtMost(0.95f))
                            .coerceIn(0f, 1f)
                        // Progress is reported only after a rise of at least 0.01. Each report
                        // suspends the read loop until the main dispatcher has run the callback.
                        if (p - lastReported >= 0.01f) {
                            lastReported = p
                            withContext(Dispatchers.Main.immediate) { onProgress(p) }
                        }
                    }
                    output.flush()
                }
            }
        }
        val size = dest.length()
        // Files under 1,000,000 bytes, or without the header, are deleted and fail with an error.
        if (size < 1_000_000L || !hasApkMagic(dest)) {
            dest.delete()
            error("Файл обновления повреждён")
        }
        // Differences of up to 64 bytes are tolerated. With 5,000,000 expected, 5,000,050 passes,
        // while 5,000,100 is deleted and raises resume_failed.
        if (expectedSize > 0L && size != expectedSize && abs(size - expectedSize) > 64L) {
            PlaybackLog.event("update_size_mismatch", "got=$size expected=$expectedSize accepted=false")
            dest.delete()
            throw IllegalStateException("resume_failed")
        }
        withContext(Dispatchers.Main.immediate) { onProgress(1f) }
    }

    // allowResume не используется: каждая попытка качает файл заново
    suspend fun download(
        url: String,
        dest: File,
        onProgress: (Float) -> Unit = {},
        expectedSize: Long = 0L,
        allowResume: Boolean = false,
    ): File = withContext(Dispatchers.IO) {
        // Any existing file is removed before the first attempt and after every failure, so each
        // downloadOnce call starts empty.
        dest.parentFile?.mkdirs()
        if (dest.exists()) dest.delete()
        val maxAttempts = 8
        var lastErr: Exception? = null
        // Non-transient errors are rethrown at once. After a transient one, the wait is 800 ms
        // times the attempt number: 800, 1600, and so on up to 6400 ms.
        repeat(maxAttempts) { attempt ->
            try {
                downloadOnce(url, dest, onProgress, expectedSize, allowResume = false)
                return@withContext dest
            } catch (e: Exception) {
                dest.delete()
                lastErr = e
                if (!isTransient(e)) throw e
                kotlinx.coroutines.delay(800L * (attempt + 1))
            }
        }
        throw lastErr ?: java.io.IOException("Не удалось скачать обновление")
    }

    /**
     * Reads four bytes but compares only the first two against fixed values. A short file or any
     * read error gives false.
     */
    private fun hasApkMagic(file: File): Boolean {
        if (!file.isFile || file.length() < 4) return false
        return try {
            file.inputStream().use { input ->
                val header = ByteArray(4)
                if (input.read(header) != header.size) return false
                header[0] == 0x50.toByte() && header[1] == 0x4b.toByte()
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * With a known expectedSize, a file within 64 bytes counts as complete; without one, only the
     * 1,000,000-byte minimum applies.
     */
    private fun isCompleteApk(file: File, expectedSize: Long): Boolean {
        if (!hasApkMagic(file)) return false
        val size = file.length()
        return when {
            expectedSize > 0L -> size == expectedSize || abs(size - expectedSize) <= 64L
            else -> size >= 1_000_000L
        }
    }

    /**
     * Every IOException is transient. Other exceptions count only if their lowercased message
     * contains one of these substrings, so this file's error() messages, such as a failed HTTP
     * status, are rethrown at once by download.
     */
    private fun isTransient(e: Exception): Boolean {
        val msg = (e.message ?: "").lowercase()
        return e is IOException ||
            listOf("abort", "reset", "broken pipe", "timeout", "unable to resolve", "failed to connect", "resume_failed")
                .any { it in msg }
    }

    /**
     * Each URL passes through ApiHost.url before checkUrl, and a failure moves on to the next URL.
     * The last error is thrown, or an IOException if there was none.
     */
    suspend fun check(): VersionInfo = withContext(Dispatchers.IO) {
        var lastError: Exception? = null
        for (url in checkUrls) {
            try {
                return@withContext checkUrl(ApiHost.url(url))
            } catch (error: Exception) {
                lastError = error
            }
        }
        throw lastError ?: IOException("Нет связи с сервером")
    }
}
