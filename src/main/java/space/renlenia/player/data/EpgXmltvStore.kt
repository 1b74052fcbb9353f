/*
 * Keeps a local copy of an XMLTV programme guide and answers schedule queries from it. refresh
 * downloads the guide, honouring ETag and Last-Modified from the saved meta, into a cache file. It
 * hands the bytes to EpgXmltvParser, which writes per-channel .bin files into a temporary
 * directory, and then swaps that directory in as the store. The readers find a channel's file by
 * hashing its id with fileName and decode records with read. readDayIn builds one day's list and
 * adds descriptions from the .d companion file, while nowNextFor and nowNextFromDisk reduce files
 * to current and next programmes through pickNowNext.
 */
package space.renlenia.player.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.Properties
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

import kotlinx.coroutines.Job

import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

object EpgXmltvStore {

    private const val DIR = "epg_xmltv"
    private const val META = "meta.properties"

    /**
     * Setting Accept-Encoding explicitly in refreshInner turns off OkHttp's transparent gunzip, so
     * the bytes saved are the bytes the server sent, gzip or not.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .protocols(listOf(Protocol.HTTP_1_1))
        .followRedirects(true)
        .build()

    /**
     * Posts progress callbacks to the main thread, so onProgress never runs on the refresh thread.
     */
    private val main = Handler(Looper.getMainLooper())

    enum class Stage { CHECK, DOWNLOAD, PARSE }

    data class Progress(
        val stage: Stage,
        val done: Long = 0,
        val total: Long = -1,
        val channels: Int = 0,
        val programmes: Int = 0
    ) {
        /**
         * Returns -1 when the size is unknown; for example, done 50 and total 200 give 0.25.
         */
        val fraction: Float
            get() = if (total > 0) (done.toFloat() / total.toFloat()).coerceIn(0f, 1f) else -1f
    }

    // Counts bytes consumed from the wrapped stream, honouring mark/reset
    class CountingStream(inp: InputStream): FilterInputStream(inp) {
        @Volatile var count = 0L
        /**
         * Holds the count at the last mark() so that reset() rewinds the count as well, and bytes
         * re-read after a reset are not counted twice.
         */
        private var markAt = 0L
        override fun read(): Int { val b = super.read(); if (b >= 0) count++; return b }
        override fun read(b: ByteArray, off: Int, len: Int): Int { val n = super.read(b, off, len); if (n > 0) count += n; return n }
        override fun skip(n: Long): Long { val s = super.skip(n); count += s; return s }
        override fun mark(readlimit: Int) { super.mark(readlimit); markAt = count }
        override fun reset() { super.reset(); count = markAt }
    }

    data class Meta(
        val downloadedAt: Long,
        val serverUpdated: Long,
        val url: String,
        val gzBytes: Long,
        val xmlChannels: Int,
        val storedChannels: Int,
        val programmes: Int,
        val etag: String,
        val lastModified: String
    )

    sealed interface Outcome {
        object NotModified : Outcome
        class Updated(val index: EpgIndex, val meta: Meta) : Outcome
    }

    // Header marker of the per-channel .bin files
    const val MAGIC = 0x54505847

    /**
     * Lives under noBackupFilesDir, so the store is kept out of device backups.
     */
    private fun root(ctx: Context): File = File(ctx.noBackupFilesDir, DIR)

    /**
     * Names a channel's file from the first 12 bytes of the SHA-1 of its UTF-8 id, at two hex
     * digits each, which gives 24 characters plus ".bin". The reader methods depend on this to
     * find the file the parser wrote for an id.
     */
    fun fileName(id: String): String {
        val md = MessageDigest.getInstance("SHA-1").digest(id.toByteArray(Charsets.UTF_8))
        return buildString(41) {
            for (i in 0 until 12) append("%02x".format(md[i]))
            append(".bin")
        }
    }

    private fun writeMeta(dir: File, m: Meta) {
        val p = Properties()
        p.setProperty("downloadedAt", m.downloadedAt.toString())
        p.setProperty("serverUpdated", m.serverUpdated.toString())
        p.setProperty("url", m.url)
        p.setProperty("gzBytes", m.gzBytes.toString())
        p.setProperty("xmlChannels", m.xmlChannels.toString())
        p.setProperty("storedChannels", m.storedChannels.toString())
        p.setProperty("programmes", m.programmes.toString())
        p.setProperty("etag", m.etag)
        p.setProperty("lastModified", m.lastModified)
        File(dir, META).outputStream().use { p.store(it, null) }
    }

    /**
     * Missing or unparsable numbers become 0 and missing strings become "". Any failure while
     * loading returns null, and refreshInner then sends an unconditional request.
     */
    fun meta(ctx: Context): Meta? {
        val f = File(root(ctx), META)
        if (!f.isFile) return null
        val p = Properties()
        return try { f.inputStream().use { p.load(it) }
            Meta(
                downloadedAt = p.getProperty("downloadedAt")?.toLongOrNull() ?: 0L,
                serverUpdated = p.getProperty("serverUpdated")?.toLongOrNull() ?: 0L,
                url = p.getProperty("url") ?: "",
                gzBytes = p.getProperty("gzBytes")?.toLongOrNull() ?: 0L,
                xmlChannels = p.getProperty("xmlChannels")?.toIntOrNull() ?: 0,
                storedChannels = p.getProperty("storedChannels")?.toIntOrNull() ?: 0,
                programmes = p.getProperty("programmes")?.toIntOrNull() ?: 0,
                etag = p.getProperty("etag") ?: "",
                lastModified = p.getProperty("lastModified") ?: ""
            )
        } catch (_: Exception) { null }
    }

    /**
     * Adds only the top-level entries of the store directory, and gives 0 when the directory does
     * not exist.
     */
    fun bytes(ctx: Context): Long =
        root(ctx).listFiles()?.sumOf { it.length() } ?: 0L

    fun clear(ctx: Context) {
        runCatching { root(ctx).deleteRecursively() }
        runCatching { File(ctx.cacheDir, "epg_xmltv.gz").delete() }
    }

    // Returns the channel id stored in the file, or null if it is unreadable or not ours
    private fun read(file: File, sink: (Programme) -> Unit): String? {
        return try {
            DataInputStream(BufferedInputStream(file.inputStream(), 32_768)).use { d ->
                if (d.readInt() != MAGIC) return null
                // File layout is the marker, the channel id, then repeated records of start
                // millis, stop millis and title, until the end of the file.
                val epgId = d.readUTF()
                while (true) {
                    // End of file is accepted only where a record would begin. A record cut short
                    // raises EOFException in a later read, and the whole file then returns null,
                    // even though sink has already received the earlier records.
                    val start = try { d.readLong() } catch (_: EOFException) { break }
                    val stop = d.readLong()
                    val title = d.readUTF()
                    sink(Programme(epgId, start, stop, title))
                }
                epgId
            }
        } catch (_: IOException) { null }
    }

    /**
     * For example, "abc.bin" becomes "abc.d".
     */
    fun descName(binName: String): String = binName.removeSuffix(".bin") + ".d"

    /**
     * Reads n gzip-compressed UTF strings whose positions match the record order in the .bin file.
     * On a read error it returns the strings read so far, so the list can be shorter than n; it
     * returns null only when the file is missing.
     */
    private fun readDescs(file: File, n: Int): List<String>? {
        if (!file.isFile) return null
        val out = ArrayList<String>(n)
        try {
            DataInputStream(GZIPInputStream(BufferedInputStream(file.inputStream(), 16_384), 16_384)).use { d ->
                repeat(n) {
                    out.add(d.readUTF())
                }
            }
        } catch (_: IOException) {
        }
        return out
    }

    fun readDay(ctx: Context, id: String, dayStartMs: Long, dayEndMs: Long): List<Programme>? {
        return readDayIn(root(ctx), id, dayStartMs, dayEndMs)
    }

    /**
     * Drops descriptions so now/next results stay small.
     */
    private fun slim(p: Programme?): Programme? =
        if (p == null || p.desc.isEmpty()) p else p.copy(desc = "")

    /**
     * Expects the list sorted by start time. The fallback at the end takes the first match in list
     * order.
     */
    internal fun pickNowNext(list: List<Programme>, nowMs: Long, prevKnow: EpgNowNext?): EpgNowNext? {
        // Reuses a previous result only while it is still valid at nowMs.
        var now: Programme? = prevKnow?.now?.takeIf { nowMs >= it.startMs && nowMs < it.stopMs }
        var nxt: Programme? = prevKnow?.next?.takeIf { it.startMs > nowMs }
        for (p in list) {
            if (nowMs >= p.startMs && nowMs < p.stopMs) {
                if (now == null) now = p
            } else if (p.startMs >= nowMs) {
                // Keeps the earliest start at or after nowMs; for programmes covering nowMs, only
                // the first one found is kept.
                if (nxt == null || p.startMs < nxt.startMs) nxt = p
            }
        }
        // An overlapping "next" is replaced. If now runs 10:00–11:00 and the candidate starts at
        // 10:30, the first programme starting at or after 11:00 is taken instead, or null if there
        // is none.
        if (now != null && nxt != null && nxt.startMs < now.stopMs) {
            nxt = list.firstOrNull { it.startMs >= now.stopMs }
        }
        if (now == null && nxt == null) return null
        return EpgNowNext(slim(now), slim(nxt))
    }

    /**
     * Looks up only the requested ids. The result is keyed by the id stored inside each file, and
     * ids without a readable file are skipped.
     */
    fun nowNextFor(ctx: Context, nowMs: Long, ids: Set<String>): Map<String, EpgNowNext> {
        if (ids.isEmpty()) return emptyMap()
        val dir = root(ctx)
        val out = HashMap<String, EpgNowNext>(ids.size)
        val buf = ArrayList<Programme>(128)
        for (id in ids) {
            val f = File(dir, fileName(id))
            if (!f.isFile) continue
            buf.clear()
            // buf is cleared before each file, so records that a failed read already delivered are
            // thrown away.
            val epgId = read(f) { buf.add(it) } ?: continue
            // pickNowNext needs start order, and the file order is not relied on.
            if (buf.size > 1) buf.sortBy { it.startMs }
            pickNowNext(buf, nowMs, null)?.let { out[epgId] = it }
        }
        return out
    }

    /**
     * Returns null when the channel has no readable file. Otherwise it returns that day's
     * programmes sorted by start, with at most one per start time.
     */
    internal fun readDayIn(dir: File, id: String, dayStartMs: Long, dayEndMs: Long): List<Programme>? {
        val binName = fileName(id)
        val file = File(dir, binName)
        if (!file.isFile) return null
        val raw = ArrayList<Programme>(512)
        read(file) { raw.add(it) } ?: return null
        // Descriptions are matched by record index, so they must be looked up against raw before
        // any filtering.
        val descs = readDescs(File(dir, descName(binName)), raw.size)
        val list = ArrayList<Programme>(raw.size)
        for (i in raw.indices) {
            val p = raw[i]
            // Keeps anything that overlaps the half-open day, so a show from 23:30 to 00:30
            // appears on both days.
            if (p.stopMs <= dayStartMs || p.startMs >= dayEndMs) continue
            val desc = descs?.getOrNull(i).orEmpty()
            list.add(if (desc.isEmpty()) p else p.copy(desc = desc))
        }
        if (list.size > 1) list.sortBy { it.startMs }
        // sortBy is stable, so among records with the same start, the one earliest in the file
        // wins.
        val seen = HashSet<Long>()
        val dedup = ArrayList<Programme>()
        for (p in list) if (seen.add(p.startMs)) dedup.add(p)
        return dedup
    }

    /**
     * Unlike nowNextFor, this reads every .bin in the store, whatever channels are wanted.
     */
    fun nowNextFromDisk(ctx: Context, nowMs: Long): Map<String, EpgNowNext> {
        val files = root(ctx).listFiles { f -> f.name.endsWith(".bin") } ?: return emptyMap()
        val out = HashMap<String, EpgNowNext>(files.size)
        val buf = ArrayList<Programme>(512)
        for (f in files) {
            buf.clear()
            val epgId = read(f) { buf.add(it) } ?: continue
            if (buf.size > 1) buf.sortBy { it.startMs }
            pickNowNext(buf, nowMs, null)?.let { out[epgId] = it }
        }
        return out
    }

    private fun emit(onProgress: (Progress) -> Unit, p: Progress) {
        main.post { onProgress(p) }
    }

    /**
     * When backgroundLoad is set, lowers the calling thread's priority for the whole refresh. The
     * finally block restores it even if the refresh throws; if the old priority could not be read,
     * it is restored to the default.
     */
    fun refresh(
        ctx: Context,
        url: String,
        conditional: Boolean,
        withDesc: Boolean,
        backgroundLoad: Boolean,
        aborting: Job?,
        wanted: (EpgIndex) -> Set<String>,
        onProgress: (Progress) -> Unit
    ): Outcome {
        val tid = Process.myTid()
        val prevPriority = runCatching { Process.getThreadPriority(tid) }.getOrDefault(Process.THREAD_PRIORITY_DEFAULT)
        if (backgroundLoad) {
            runCatching { Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND) }
        }
        try {
            return refreshInner(ctx, url, conditional, withDesc, aborting, wanted, onProgress)
        } finally {
            if (backgroundLoad) {
                runCatching { Process.setThreadPriority(prevPriority) }
            }
        }
    }

    private fun refreshInner(
        ctx: Context,
        url: String,
        conditional: Boolean,
        withDesc: Boolean,
        aborting: Job?,
        wanted: (EpgIndex) -> Set<String>,
        onProgress: (Progress) -> Unit
    ): Outcome {
        // Without a Job the refresh is never aborted.
        val checkAlive = { aborting?.isActive != false }
        emit(onProgress, Progress(Stage.CHECK))

        val old = meta(ctx)
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "RenleNia/3.1.69 (Linux; Android)")
            .header("Accept-Encoding", "identity")
        // Conditional headers are sent only for a previously stored download from the same URL.
        // Otherwise no-cache asks for a fresh copy.
        if (conditional && old != null && old.url == url) {
            if (old.etag.isNotEmpty()) req.header("If-None-Match", old.etag)
            if (old.lastModified.isNotEmpty()) req.header("If-Modified-Since", old.lastModified)
        } else {
            req.header("Cache-Control", "no-cache")
        }

        val archive = File(ctx.cacheDir, "epg_xmltv.gz")
        val partFile = File(ctx.cacheDir, "epg_xmltv.gz.part")
        var gzBytes = -1L
        var etag = ""
        var lastMod = ""
        var serverUpdated = 0L

        client.newCall(req.build()).execute().use { resp ->
            if (resp.code == 304) return Outcome.NotModified
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val body = resp.body ?: throw IOException("Пустой ответ")
            etag = resp.header("ETag").orEmpty()
            lastMod = resp.header("Last-Modified").orEmpty()
            // Stored in seconds; it is 0 when the header is absent or unparsable.
            serverUpdated = (resp.headers.getDate("Last-Modified")?.time ?: 0L) / 1000L

            // A length of zero or below is treated as unknown, which is -1.
            gzBytes = body.contentLength().takeIf { it > 0 } ?: -1
            emit(onProgress, Progress(Stage.DOWNLOAD, 0, gzBytes))

            var doneBytes = 0L
            var lastEmit = 0L
            body.byteStream().use { input ->
                partFile.outputStream().use { out ->
                    val buf = ByteArray(65_536)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        doneBytes += n
                        val now = System.nanoTime()
                        // Cancellation and progress are checked at most every 150 ms (150,000,000
                        // ns) rather than on every 64 KiB block.
                        if (now - lastEmit > 150_000_000L) {
                            lastEmit = now
                            if (!checkAlive()) throw CancellationException("EPG refresh cancelled")
                            emit(onProgress, Progress(Stage.DOWNLOAD, doneBytes, gzBytes))
                        }
                    }
                }
            }
            // A body shorter than the declared length, or an empty one, is rejected before
            // anything is renamed. Afterwards gzBytes is the byte count actually received.
            if (gzBytes > 0 && doneBytes < gzBytes) throw IOException("Архив скачан не полностью")
            if (doneBytes <= 0) throw IOException("Пустой архив")
            gzBytes = doneBytes
            emit(onProgress, Progress(Stage.DOWNLOAD, gzBytes, gzBytes))
        }

        archive.delete()
        // The archive is replaced only by a completed download; an interrupted one stays under the
        // .part name.
        if (!partFile.renameTo(archive)) throw IOException("Не удалось сохранить архив")

        val finalDir = root(ctx)
        // Sits beside the live store and is wiped first, so files left by an earlier run cannot
        // mix into the new store.
        val tmpDir = File(finalDir.parentFile, "epg_xmltv.tmp")
        tmpDir.deleteRecursively()
        tmpDir.mkdirs()

        try {
            val archiveLen = archive.length()
            // The counter sits below any decompression, so its count is in archive bytes and
            // compares directly with archiveLen. GZIPInputStream reads ahead, so progress runs
            // slightly ahead of parsing.
            val parse = CountingStream(BufferedInputStream(archive.inputStream(), 65_536)).use { counting ->
                // The archive may be gzip (1f 8b) or plain XML
                counting.mark(4)
                // The reset brings both the stream and the counter back to 0 after the two bytes
                // are sniffed.
                val b1 = counting.read(); val b2 = counting.read()
                counting.reset()
                val src: InputStream = if (b1 == 0x1f && b2 == 0x8b)
                    GZIPInputStream(counting, 65_536) else counting
                var lastParseEmit = 0L
                val parser = EpgXmltvParser(tmpDir, System.currentTimeMillis(), withDesc, wanted,
                    onProgress = { ch, pr ->
                        val now = System.nanoTime()
                        if (now - lastParseEmit > 150_000_000L) {
                            lastParseEmit = now
                            emit(onProgress, Progress(Stage.PARSE, counting.count, archiveLen, ch, pr))
                        }
                    },
                    isActive = checkAlive
                )
                parser.parse(src)
            }
            // An empty result throws before the swap, so the existing store stays as it was.
            if (parse.programmes == 0) throw IOException("В архиве нет передач для ваших каналов")
            emit(onProgress, Progress(Stage.PARSE, archiveLen, archiveLen, parse.storedChannels, parse.programmes))
            val info = Meta(
                downloadedAt = System.currentTimeMillis(),
                serverUpdated = serverUpdated,
                url = url,
                gzBytes = gzBytes,
                xmlChannels = parse.xmlChannels,
                storedChannels = parse.storedChannels,
                programmes = parse.programmes,
                etag = etag,
                lastModified = lastMod
            )
            writeMeta(tmpDir, info)
            // Swap order: move the live store aside as a backup (or delete it if the move fails),
            // rename the new directory into place, then drop the backup.
            val bak = File(finalDir.parentFile, "epg_xmltv.old")
            bak.deleteRecursively()
            if (finalDir.exists() && !finalDir.renameTo(bak)) finalDir.deleteRecursively()
            if (!tmpDir.renameTo(finalDir)) throw IOException("Не удалось записать программу")
            bak.deleteRecursively()
            return Outcome.Updated(parse.index, info)
        } finally {
            // Runs on success and on failure. After a successful rename tmpDir no longer exists,
            // and the downloaded archive is always removed.
            tmpDir.deleteRecursively()
            archive.delete()
        }
    }
}
