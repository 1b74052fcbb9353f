/*
 * Probes an HLS stream for the resolution, frame rate and codec of its video by downloading a few
 * media segments and running Media3 extractors over them in memory. probe turns the playlist into
 * candidate segment URLs through resolveSegmentUrls. extractFromUri fetches each candidate, checks
 * it for MPEG-TS sync bytes and chooses either the TS path or the container path. Both paths feed
 * a ProbeHolder, which keeps the first video Format and its sample timestamps until
 * shouldContinueProbe is satisfied. resultFromFormat turns that format into a ProbeResult, and
 * probe stores it in a shared cache keyed by playlist URL, with every stage writing diagnostic
 * events to PlaybackLog.
 */
package space.renlenia.player.data

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.DummyTrackOutput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.extractor.ts.TsExtractor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

@OptIn(UnstableApi::class)
object MediaStreamProbe {
    /**
     * Cap on the bytes kept per fetched segment. fetchSegment allocates a buffer of exactly this
     * size for every fetch, whatever the segment's real length.
     */
    private const val MAX_SEGMENT_BYTES = 2 * 1024 * 1024
    /**
     * Keyed by the URL passed to probe and filled only on success. Failures are never stored, so a
     * later probe of the same URL goes back to the network.
     */
    private val cache = ConcurrentHashMap<String, ProbeResult>()
    /**
     * Shared by playlist and segment requests. Redirects are followed, and the post-redirect URL
     * is what resolveSegmentUrls uses as the base for relative lines.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()
    /**
     * The lookbehind rejects a preceding hyphen or word character. In
     * "AVERAGE-BANDWIDTH=900000,BANDWIDTH=1200000" only 1200000 is captured.
     */
    private val bandwidthRe = Pattern.compile("(?<![-\\w])BANDWIDTH=(\\d+)", Pattern.CASE_INSENSITIVE)

    /** Serves an in-memory segment to the extractors. */
    class BytesDataSource(private val bytes: ByteArray) : BaseDataSource(false) {
        private var uri: Uri? = null
        // Offset into bytes of the next read; read converts it to an Int index.
        private var position = 0L
        // Bytes still allowed by the open DataSpec; read reports end of input once this reaches
        // zero.
        private var bytesRemaining = 0L
        override fun open(dataSpec: DataSpec): Long {
            uri = dataSpec.uri
            position = dataSpec.position
            val start = position
            // With an unset length, the whole tail from the requested position is exposed: 1000
            // bytes opened at position 200 gives 800. A start past the end gives 0, never a
            // negative count, while an explicit length is taken as given.
            bytesRemaining = if (dataSpec.length == C.LENGTH_UNSET.toLong()) (bytes.size - start).coerceAtLeast(0L) else dataSpec.length
            return bytesRemaining
        }
        override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
            if (readLength == 0) return 0
            if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
            val start = position.toInt()
            if (start >= bytes.size) return C.RESULT_END_OF_INPUT
            // The copy is bounded by the caller's request, the bytes left in the array and the
            // DataSpec remainder. A requested length larger than the array therefore still stops
            // at the array's end.
            val count = minOf(readLength, bytes.size - start, bytesRemaining.toInt())
            System.arraycopy(bytes, start, buffer, offset, count)
            position += count.toLong()
            bytesRemaining -= count.toLong()
            return count
        }
        override fun getUri(): Uri? = uri
        // After this, the instance serves nothing until open is called again.
        override fun close() { uri = null; position = 0L; bytesRemaining = 0L }
    }

    /**
     * fps is whatever VideoFpsResolver reported and may be 0; fpsSource is its source label, and
     * codec is the short label from codecLabel.
     */
    data class ProbeResult(val width: Int, val height: Int, val fps: Float, val fpsSource: String, val codec: String)

    /**
     * Returns only what an earlier successful probe stored and starts no network work.
     */
    fun cached(url: String): ProbeResult? = cache[url]

    /**
     * Returns null for a blank URL, for an unresolvable playlist, when no segment yields a usable
     * video format, or on any caught exception. A cached hit returns before any network access or
     * logging.
     */
    suspend fun probe(playlistUrl: String): ProbeResult? {
        if (playlistUrl.isBlank()) return null
        cache[playlistUrl]?.let { return it }
        // Blocking OkHttp calls and extractor reads run on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            val log = PlaybackLog
            val started = System.currentTimeMillis()
            var totalBytes = 0
            // Assigned only when a segment succeeds, so the finally block can report the result
            // even though the scope's return value is not visible there.
            var finalResult: ProbeResult? = null
            var failReason = ""
            try {
                // The inner scope lets the loop leave early with return@coroutineScope, and its
                // value becomes the result of withContext.
                coroutineScope {
                    val referer = refererFor(playlistUrl)
                    val uris = resolveSegmentUrls(playlistUrl, referer)
                    if (uris.isEmpty()) {
                        failReason = "no_segment_url"
                        log.event("MEDIA_PROBE_FAIL", "reason=no_segment_url")
                        return@coroutineScope null
                    }
                    // Candidates are tried in order and the first ProbeResult wins. Bytes
                    // downloaded for failed candidates still count toward totalBytes.
                    for (uri in uris) {
                        val (probed, n) = extractFromUri(uri, referer, playlistUrl)
                        totalBytes += n
                        probed?.let {
                            finalResult = it
                            cache[playlistUrl] = it
                            return@coroutineScope it
                        }
                    }
                    failReason = "no_video_format"
                    log.event("MEDIA_PROBE_FAIL", "reason=no_video_format segments_tried=${uris.size}")
                    null
                }
            } catch (_: TimeoutCancellationException) {
                failReason = "timeout"; log.event("MEDIA_PROBE_FAIL", "reason=timeout"); null
            } catch (e: Exception) {
                // The log keeps at most 120 characters of the message, while failReason records
                // only the exception's class name.
                failReason = e.javaClass.simpleName; log.event("MEDIA_PROBE_FAIL", "reason=${e.javaClass.simpleName}:${e.message?.take(120).orEmpty()}"); null
            } finally {
                val r = finalResult
                // Runs on every exit path, including caught exceptions, and writes one summary
                // line. fps is printed with three decimals only when positive, otherwise as 0.
                log.event("MEDIA_PROBE_SUMMARY", "bytes_read=$totalBytes duration_ms=${System.currentTimeMillis() - started} resolution=${r?.let { "${it.width}x${it.height}" } ?: "none"} fps=${if (r?.fps != null && r.fps > 0f) "%.3f".format(r.fps) else "0"} source=${r?.fpsSource.orEmpty().ifBlank { "none" }} cancelled=${!isActive} fail=${failReason.ifBlank { "none" }}")
            }
        }
    }

    /**
     * Pairs the probe result, or null, with the number of bytes downloaded; a failed fetch gives 0
     * bytes.
     */
    private fun extractFromUri(uri: String, referer: String, playlistUrl: String): Pair<ProbeResult?, Int> {
        val fetch = fetchSegment(uri, referer) ?: return null to 0
        val sync = checkTsSync(fetch.bytes)
        logTsSync(uri, fetch.bytes.size, sync)
        // A TS sync hit, or a URL containing .ts or /segment/, goes to the TS path even when sync
        // failed. Otherwise, .m4s or .mp4 in the URL or an mp4 content type selects the container
        // path. Any other non-empty body is still tried as TS as a last resort.
        val probed = if (sync.valid || uri.lowercase().run { contains(".ts") || contains("/segment/") }) {
            extractTs(fetch, uri, sync)
        } else if (uri.lowercase().run { contains(".m4s") || contains(".mp4") } || fetch.contentType.contains("mp4")) {
            extractContainer(fetch, uri)
        } else if (!sync.valid && fetch.bytes.isNotEmpty()) {
            // extractTs already logs a diagnostic for each mode that fails. The extra entry tagged
            // not_mpeg_ts marks that this fallback branch was taken.
            extractTs(fetch, uri, sync) ?: null.also {
                logTsDiag(uri, fetch, sync, null, "not_mpeg_ts")
            }
        } else {
            // Reached only for an empty body with no TS or MP4 hint in either the URL or the
            // content type.
            logTsDiag(uri, fetch, sync, null, "empty_body")
            null
        }
        return probed to fetch.bytes.size
    }

    /**
     * byte0 is the first byte as 0..255, or -1 for an empty body. valid is true when any of the
     * three checked offsets holds the sync byte.
     */
    data class TsSyncInfo(val byte0: Int, val sync188: Boolean, val sync376: Boolean, val valid: Boolean)

    // 0x47 is the MPEG-TS sync byte; packets are 188 bytes long.
    private fun checkTsSync(bytes: ByteArray): TsSyncInfo {
        if (bytes.isEmpty()) return TsSyncInfo(-1, false, false, false)
        val b0 = bytes[0].toInt() and 0xFF
        /**
         * The starts of the second and third packets are checked too, so a body with a damaged
         * first packet still counts. A 400-byte body with 0x47 only at index 376 is valid.
         */
        val s188 = bytes.size > 188 && (bytes[188].toInt() and 0xFF) == 0x47
        val s376 = bytes.size > 376 && (bytes[376].toInt() and 0xFF) == 0x47
        val valid = b0 == 0x47 || s188 || s376
        return TsSyncInfo(b0, s188, s376, valid)
    }

    /**
     * contentLength is -1 when the header is missing or not a number; finalUrl is the URL after
     * redirects.
     */
    data class HttpFetch(val bytes: ByteArray, val status: Int, val contentType: String, val contentLength: Long, val finalUrl: String)

    /**
     * Playlist and segment requests carry identical headers, with Referer built by refererFor from
     * the playlist URL.
     */
    private fun httpRequest(uri: String, referer: String): Request = Request.Builder()
        .url(uri)
        .header("User-Agent", "StreamPlayer/3.1.69 (Linux; Android)")
        .header("Referer", referer)
        .header("Accept", "*/*")
        .build()

    /**
     * A non-2xx response is logged and yields null. Exceptions thrown by execute, such as network
     * errors, propagate up to probe's catch.
     */
    private fun fetchSegment(uri: String, referer: String): HttpFetch? = http.newCall(httpRequest(uri, referer)).execute().use { r ->
        val final = r.request.url.toString()
        val ct = r.header("Content-Type").orEmpty()
        val cl = r.header("Content-Length")?.toLongOrNull() ?: -1L
        if (!r.isSuccessful) {
            PlaybackLog.event("MEDIA_PROBE_TS_DIAG", "uri=${PlaybackLog.redactUrl(uri)} final_url=${PlaybackLog.redactUrl(final)} http_status=${r.code} content_type=$ct content_length=$cl bytes_read=0 error=http_error")
            return null
        }
        // Reads at most MAX_SEGMENT_BYTES of the segment.
        val bytes = r.body?.byteStream()?.use { stream ->
            val buf = ByteArray(MAX_SEGMENT_BYTES)
            var total = 0
            while (total < buf.size) {
                // Reads in chunks of up to 16 KiB until the stream ends or the buffer fills. The
                // rest of a larger segment is never read, so extractors then see a truncated
                // segment.
                val n = stream.read(buf, total, minOf(16 * 1024, buf.size - total))
                if (n <= 0) break
                total += n
            }
            // Trims the buffer to the bytes actually received.
            buf.copyOf(total)
        } ?: ByteArray(0)
        HttpFetch(bytes, r.code, ct, cl, final)
    }

    private fun logTsSync(uri: String, size: Int, sync: TsSyncInfo) {
        PlaybackLog.event("MEDIA_PROBE_TS_SYNC", "uri=${PlaybackLog.redactUrl(uri)} size=$size byte0=${sync.byte0} sync188=${sync.sync188} sync376=${sync.sync376} valid=${sync.valid}")
    }

    /**
     * mediaProbe is null when no extractor ran, so the track fields are then logged as 0 or empty.
     */
    private fun logTsDiag(uri: String, fetch: HttpFetch, sync: TsSyncInfo, mediaProbe: ProbeHolder?, extractor: String) {
        PlaybackLog.event("MEDIA_PROBE_TS_DIAG", buildString {
            append("uri=").append(PlaybackLog.redactUrl(uri))
            append(" final_url=").append(PlaybackLog.redactUrl(fetch.finalUrl))
            append(" http_status=").append(fetch.status)
            append(" content_type=").append(fetch.contentType)
            append(" content_length=").append(fetch.contentLength)
            append(" bytes_read=").append(fetch.bytes.size)
            append(" extractor=").append(extractor)
            append(" ts_sync=").append(sync.valid)
            append(" tracks_seen=").append(mediaProbe?.tracksSeen ?: 0)
            append(" track_types=").append(mediaProbe?.trackTypes?.joinToString(",") ?: "")
            append(" mime_types=").append(mediaProbe?.mimeTypes?.joinToString(",") ?: "")
            append(" formats_seen=").append(mediaProbe?.formatsSeen?.joinToString("|") ?: "")
        })
    }

    /**
     * Tries two TsExtractor modes on the same bytes, each with a fresh holder, extractor and
     * source, and returns the first usable video result.
     */
    private fun extractTs(fetch: HttpFetch, uri: String, sync: TsSyncInfo): ProbeResult? {
        if (fetch.bytes.isEmpty()) {
            logTsDiag(uri, fetch, sync, null, "empty_segment")
            return null
        }
        val modes = listOf(
            TsExtractor.MODE_HLS to "TsExtractor_MODE_HLS",
            TsExtractor.MODE_MULTI_PMT to "TsExtractor_MODE_MULTI_PMT"
        )
        for ((mode, label) in modes) {
            val holder = ProbeHolder()
            val extractor = createTsExtractor(mode)
            val source = BytesDataSource(fetch.bytes)
            // open has to run before DefaultExtractorInput reads from the source. The DataSpec
            // carries no length, so the whole array is served.
            source.open(DataSpec.Builder().setUri(Uri.parse(uri)).build())
            try {
                val input = DefaultExtractorInput(source, 0L, fetch.bytes.size.toLong())
                extractor.init(holder)
                val positionHolder = PositionHolder()
                var steps = 0
                var lastRead = 0
                // Stops after 2500 reads, at end of input, once every byte is consumed, or when a
                // video format exists and shouldContinueProbe says enough timestamps were
                // gathered.
                while (steps++ < 2500 && (holder.videoFormat == null || shouldContinueProbe(holder)) && lastRead != Extractor.RESULT_END_OF_INPUT && input.position < fetch.bytes.size) {
                    lastRead = extractor.read(input, positionHolder)
                }
                // A format found in HLS mode returns at once, so MULTI_PMT mode runs only when HLS
                // mode saw no video format.
                holder.videoFormat?.let { return resultFromFormat(it, holder.videoPts, label) }
                logTsDiag(uri, fetch, sync, holder, label)
            } finally {
                // Runs on return and on exception alike, so each mode's source is closed before
                // the next mode starts.
                source.close()
            }
        }
        return null
    }

    /**
     * Keeps reading while there is no video format or fewer than 60 distinct timestamps. It stops
     * early once at least 8 distinct timestamps let the resolver report a positive fps. For
     * example, 10 timestamps with a resolved 25 fps gives false, while 10 timestamps with fps 0
     * gives true.
     */
    private fun shouldContinueProbe(holder: ProbeHolder): Boolean {
        val format = holder.videoFormat ?: return true
        val pts = uniqueValidPts(holder.videoPts)
        val codec = codecLabel(format)
        if (pts.size >= 8 && VideoFpsResolver.resolve(format, holder.videoPts, codec, false).fps > 0f) return false
        return pts.size < 60
    }

    /**
     * Drops non-positive and unset values and then duplicates, keeping first-seen order.
     */
    private fun uniqueValidPts(pts: List<Long>): List<Long> =
        pts.filter { it > 0L && it != C.TIME_UNSET }.toSet().toList()

    /**
     * Each extractor from PlayerFactory is sniffed against the same input, and any that accepts it
     * is read until it yields a video format.
     */
    private fun extractContainer(fetch: HttpFetch, uri: String): ProbeResult? {
        val source = BytesDataSource(fetch.bytes)
        source.open(DataSpec.Builder().setUri(Uri.parse(uri)).build())
        try {
            val input = DefaultExtractorInput(source, 0L, fetch.bytes.size.toLong())
            for (extractor in PlayerFactory.extractors().createExtractors(Uri.parse(uri), emptyMap())) {
                if (extractor.sniff(input)) {
                    // Sniffing only peeks, so the peek position is reset before read starts from
                    // the beginning. It is also reset after a failed sniff, so the next extractor
                    // sniffs from the start.
                    input.resetPeekPosition()
                    val holder = ProbeHolder()
                    extractor.init(holder)
                    val positionHolder = PositionHolder()
                    var steps = 0
                    var lastRead = 0
                    // Unlike extractTs, this loop has no byte-position bound. It ends after 1600
                    // reads, at end of input, or once shouldContinueProbe is satisfied.
                    while (steps++ < 1600 && (holder.videoFormat == null || shouldContinueProbe(holder)) && lastRead != Extractor.RESULT_END_OF_INPUT) {
                        lastRead = extractor.read(input, positionHolder)
                    }
                    // An extractor that accepts the input but yields no video format does not end
                    // the loop; the remaining extractors are still tried.
                    holder.videoFormat?.let { return resultFromFormat(it, holder.videoPts, extractor.javaClass.simpleName) }
                } else {
                    input.resetPeekPosition()
                }
            }
            // Sync info is recomputed here because the caller does not pass it in.
            logTsDiag(uri, fetch, checkTsSync(fetch.bytes), null, "container_sniff_failed")
            return null
        } finally {
            source.close()
        }
    }

    /** Collects track info and the first video format with its sample timestamps. */
    class ProbeHolder : ExtractorOutput {
        /**
         * Counts every track call, including repeated calls for the same id.
         */
        var tracksSeen = 0
        /**
         * First video format reported by any video track, kept even when its width or height is
         * not positive; resultFromFormat rejects such sizes later.
         */
        var videoFormat: Format? = null
        val trackTypes = mutableListOf<Int>()
        val mimeTypes = mutableListOf<String>()
        val formatsSeen = mutableListOf<String>()
        /**
         * Positive sample times in microseconds from video tracks.
         */
        val videoPts = mutableListOf<Long>()

        /**
         * Only video tracks get the recording output; every other type is discarded through
         * DummyTrackOutput.
         */
        override fun track(id: Int, type: Int): TrackOutput {
            tracksSeen++
            trackTypes.add(type)
            return if (type == C.TRACK_TYPE_VIDEO) VideoProbeTrackOutput(this) else DummyTrackOutput()
        }

        override fun endTracks() {}
        override fun seekMap(seekMap: SeekMap) {}

        class VideoProbeTrackOutput(private val holder: ProbeHolder) : TrackOutput {
            /**
             * Sample bytes are passed to a DummyTrackOutput, which consumes them so the extractor
             * can advance.
             */
            private val sink = DummyTrackOutput()
            override fun format(format: Format) {
                sink.format(format)
                holder.mimeTypes.add(format.sampleMimeType.orEmpty())
                holder.formatsSeen.add("video:${format.sampleMimeType}:w=${format.width}:h=${format.height}")
                // Both branches store the format while none is stored yet, so the first video
                // format is kept whatever its size. Later calls only extend mimeTypes and
                // formatsSeen.
                if (holder.videoFormat == null && format.width > 0 && format.height > 0) holder.videoFormat = format else if (holder.videoFormat == null) holder.videoFormat = format
            }
            override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean) = sink.sampleData(input, length, allowEndOfInput)
            override fun sampleData(data: ParsableByteArray, length: Int) = sink.sampleData(data, length)
            override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int) = sink.sampleData(input, length, allowEndOfInput, sampleDataPart)
            override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) = sink.sampleData(data, length, sampleDataPart)
            override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
                sink.sampleMetadata(timeUs, flags, size, offset, cryptoData)
                // Zero, negative and unset times are ignored.
                if (timeUs > 0L && timeUs != C.TIME_UNSET) {
                    val index = holder.videoPts.size
                    // Only an immediate repeat is skipped. A value that returns later is appended
                    // again, and uniqueValidPts collapses such repeats.
                    if (index == 0 || holder.videoPts.last() != timeUs) {
                        holder.videoPts.add(timeUs)
                        // Logs only the entries at indices 0, 1, 2, 14, 29 and 44.
                        if (index < 3 || index == 14 || index == 29 || index == 44) {
                            PlaybackLog.event("FPS_PTS_SAMPLE", "idx=$index pts_us=$timeUs")
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call builds a new extractor with its own TimestampAdjuster, so no timestamp state is
     * carried from one mode's pass into the other.
     */
    private fun createTsExtractor(mode: Int): TsExtractor = TsExtractor(
        mode,
        TimestampAdjuster(0L),
        DefaultTsPayloadReaderFactory(
            DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
                DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS or
                DefaultTsPayloadReaderFactory.FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS
        )
    )

    /**
     * The stream line is logged before validation, so rejected sizes still appear, followed by the
     * invalid_dimensions failure.
     */
    private fun resultFromFormat(format: Format, pts: List<Long>, extractor: String): ProbeResult? {
        val w = format.width
        val h = format.height
        val codec = codecLabel(format)
        // Unlike shouldContinueProbe, this passes the raw timestamp list and omits the last
        // argument.
        val resolved = VideoFpsResolver.resolve(format, pts, codec)
        val fps = resolved.fps
        val source = resolved.source
        PlaybackLog.event("MEDIA_PROBE_STREAM", "codec=$codec width=$w height=$h fps=${if (fps > 0f) "%.3f".format(fps) else "0"} fps_source=$source mime=${format.sampleMimeType.orEmpty()} extractor=$extractor")
        validateVideoResolution(w, h)?.let {
            PlaybackLog.event("MEDIA_PROBE_FAIL", "reason=invalid_dimensions value=${w}x${h}")
            return null
        }
        return ProbeResult(w, h, fps, source, codec)
    }

    private fun refererFor(url: String): String = try {
        val uri = Uri.parse(url)
        val scheme = uri.scheme.orEmpty().ifBlank { "https" }
        val host = uri.host.orEmpty()
        if (host.isNotBlank()) "$scheme://$host/" else "https://mediaportal.example/"
    } catch (_: Exception) { "https://mediaportal.example/" }

    /**
     * Known MIME types map to short labels, and "avc", "hevc" or "h265" are also matched as
     * substrings. Anything else is upper-cased without its "video/" prefix, so "video/av01" gives
     * "AV01" and an empty type gives "unknown".
     */
    private fun codecLabel(format: Format): String {
        val mime = format.sampleMimeType.orEmpty().lowercase()
        return when {
            mime == MimeTypes.VIDEO_H264 || mime.contains("avc") -> "H264"
            mime == MimeTypes.VIDEO_H265 || mime.contains("hevc") || mime.contains("h265") -> "HEVC"
            mime == MimeTypes.VIDEO_MPEG2 -> "MPEG2"
            mime == MimeTypes.VIDEO_MP4V -> "MPEG4"
            mime == MimeTypes.VIDEO_VP9 -> "VP9"
            mime == MimeTypes.VIDEO_VP8 -> "VP8"
            else -> mime.removePrefix("video/").uppercase().ifBlank { "unknown" }
        }
    }

    /**
     * Follows master playlists down to a media playlist and returns up to three candidate URLs,
     * with the EXT-X-MAP init segment first when present. Depths 0, 1 and 2 may fetch, and
     * anything deeper gives an empty list.
     */
    private fun resolveSegmentUrls(playlistUrl: String, referer: String, depth: Int = 0): List<String> {
        val lower = Uri.parse(playlistUrl).path.orEmpty().lowercase()
        // A path that already looks like a segment is returned as the only candidate without any
        // fetch.
        if (!lower.endsWith(".m3u8") && (lower.endsWith(".ts") || lower.contains("/segment/") || lower.endsWith(".m4s"))) return listOf(playlistUrl)
        if (depth > 2) return emptyList()
        http.newCall(httpRequest(playlistUrl, referer)).execute().use { r ->
            val base = r.request.url.toString()
            // The body is cut to 96,000 characters before parsing, so lines past that point are
            // ignored.
            val body = r.body?.string()?.take(96_000).orEmpty()
            if (!r.isSuccessful) {
                logPlaylistDiag(playlistUrl, body, emptyList(), r.code, base)
                return emptyList()
            }
            val bodyLower = body.lowercase()
            // This test ignores case, but the per-line tag check below matches only upper-case
            // EXT-X-STREAM-INF.
            if (bodyLower.contains("#ext-x-stream-inf")) {
                // Master playlist: follow the variant with the highest bandwidth.
                var nextVariant = false
                var bestVariant: String? = null
                var bestBw = -1
                // Bandwidth of the most recent STREAM-INF tag, or 0 when it has none.
                var bw = 0
                for (line in body.lines()) {
                    val trimmed = line.trim()
                    if (trimmed.contains("EXT-X-STREAM-INF")) {
                        bw = bandwidthRe.matcher(trimmed).takeIf { it.find() }?.group(1)?.toIntOrNull() ?: 0
                        nextVariant = true
                        continue
                    }
                    // The first non-blank, non-comment line after a STREAM-INF tag is taken as its
                    // URI.
                    if (nextVariant && trimmed.isNotBlank() && !trimmed.startsWith("#")) {
                        // With >=, a later variant of equal bandwidth replaces an earlier one. For
                        // bandwidths 800000, 1200000 and 1200000, the third URI is chosen.
                        if (bw >= bestBw) {
                            bestVariant = resolveUrl(base, trimmed)
                            bestBw = bw
                        }
                        nextVariant = false
                    }
                }
                // If no variant URI was found, the same body falls through and is parsed as a
                // media playlist.
                bestVariant?.let { return resolveSegmentUrls(it, referer, depth + 1) }
            }
            val uris = mutableListOf<String>()
            var mapUri: String? = null
            for (line in body.lines()) {
                val trimmed = line.trim()
                if (trimmed.startsWith("#EXT-X-MAP:", ignoreCase = true)) {
                    // Takes the URI attribute, either quoted up to the closing quote or unquoted
                    // up to the next comma. URI="init.mp4",BYTERANGE=... gives init.mp4.
                    val attrs = trimmed.substringAfter("URI=", "").trim().let { if (it.startsWith("\"")) it.substring(1).substringBefore('"') else it.substringBefore(',') }
                    if (attrs.isNotBlank()) mapUri = resolveUrl(base, attrs)
                } else if (trimmed.isNotBlank() && !trimmed.startsWith("#")) {
                    // Lines that cannot be resolved, which happens when the base has no slash, are
                    // dropped.
                    resolveUrl(base, trimmed)?.let { uris.add(it) }
                }
            }
            // The init segment goes first so fragmented MP4 can be parsed.
            mapUri?.let { if (it !in uris) uris.add(0, it) }
            if (uris.isEmpty()) {
                logPlaylistDiag(playlistUrl, body, uris, r.code, base)
                return emptyList()
            }
            // Only the first three entries are kept, and the init segment counts as one of them.
            val out = uris.take(3)
            PlaybackLog.event("MEDIA_PROBE_PLAYLIST_DIAG", "base_url=${PlaybackLog.redactUrl(base)} line_count=${body.lines().size} media_lines=${uris.size} candidate_segments=${out.size} first=${PlaybackLog.redactUrl(out.firstOrNull().orEmpty())}")
            return out
        }
    }

    private fun logPlaylistDiag(playlistUrl: String, body: String, uris: List<String>, status: Int, base: String) {
        // Media lines are counted from the raw body, independently of uris. The preview below
        // keeps 200 characters with newlines flattened to spaces.
        val mediaLines = body.lines().count { it.isNotBlank() && !it.trimStart().startsWith("#") }
        PlaybackLog.event("MEDIA_PROBE_PLAYLIST_DIAG", buildString {
            append("url=").append(PlaybackLog.redactUrl(playlistUrl))
            append(" final_url=").append(PlaybackLog.redactUrl(base))
            append(" http_status=").append(status)
            append(" line_count=").append(body.lines().size)
            append(" media_lines=").append(mediaLines)
            append(" candidate_segments=").append(uris.size)
            append(" body_preview=").append(body.take(200).replace('\n', ' '))
        })
    }

    /** Причина отказа для невозможного размера кадра или null, если размер допустим. */
    private fun validateVideoResolution(width: Int, height: Int): String? = when {
        width <= 0 || height <= 0 -> "non_positive"
        // Each side may be at most 8192: 8192x4320 passes, while 8193x1 is too_large.
        width > 8192 || height > 8192 -> "too_large"
        else -> null
    }

    private fun resolveUrl(base: String, relative: String): String? {
        if (relative.startsWith("http://", true) || relative.startsWith("https://", true)) return relative
        val slash = base.lastIndexOf('/')
        if (slash < 0) return null
        val prefix = base.substring(0, slash + 1)
        return if (relative.startsWith("/")) {
            "${base.substringBefore("://")}://${base.substringAfter("://").substringBefore('/')}$relative"
        } else prefix + relative
    }
}
