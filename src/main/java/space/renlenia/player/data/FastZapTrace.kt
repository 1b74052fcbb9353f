/*
 * Times one channel switch with elapsedRealtime milliseconds, from the click through engine
 * choice, prepare, manifest and playlist loads, media segment loads, track format, decoder init
 * and first frame, and writes each step and a set of summaries to PlaybackLog. onClick starts a
 * new generation and resets every field; the on* hooks then record their stage, and most of them
 * record only the first occurrence per click and ignore calls made before any click. Most network
 * and format hooks stop recording once a first frame is seen, so later reloads do not overwrite
 * startup timing. onFirstFrame turns the timestamps into stage durations and, for switches of 3 s
 * or more, asks emitSlowStartVerdict to classify where the time went. All state is held in
 * separate volatile fields of this single object, with no lock around the group.
 */
package space.renlenia.player.data

import android.os.SystemClock

internal object FastZapTrace {
    /**
     * Raised by one on each onClick unless the caller passes its own value, which then replaces
     * it; readable from outside but written only here.
     */
    @Volatile var generation = 0
        private set

    @Volatile private var channel = ""
    @Volatile private var engine = ""
    /**
     * Zero means no click has been recorded yet, and every hook that tests clickMs <= 0 does
     * nothing until onClick runs. For the timestamp fields 0 means the stage has not been reached.
     */
    @Volatile private var clickMs = 0L
    @Volatile private var engineSelectedMs = 0L
    @Volatile private var mediaItemMs = 0L
    @Volatile private var prepareMs = 0L
    @Volatile private var readyMs = 0L
    @Volatile private var firstFrameMs = 0L
    @Volatile private var decoderInitMs = 0L
    /**
     * Durations and sizes use -1 for unknown, unlike the timestamps, which use 0.
     */
    @Volatile private var decoderInitDurationMs = -1L
    @Volatile private var manifestStartMs = 0L
    @Volatile private var manifestEndMs = 0L
    @Volatile private var playlistStartMs = 0L
    @Volatile private var playlistEndMs = 0L
    @Volatile private var mediaStartMs = 0L
    @Volatile private var mediaFirstByteMs = 0L
    @Volatile private var mediaEndMs = 0L
    @Volatile private var formatMs = 0L
    @Volatile private var decoderName = ""
    @Volatile private var preloadHit = false
    @Volatile private var preloadAgeMs = -1L
    /**
     * Both start as true and are put back to true on every click; only noteReuse sets them
     * otherwise.
     */
    @Volatile private var playerReused = true
    @Volatile private var surfaceReused = true
    @Volatile private var liveOffsetAtStartMs = -1L
    @Volatile private var liveOffsetProfile = ""
    @Volatile private var contentType = "LIVE"
    /**
     * Event tag picked by noteContentType; while it is blank, no transition events are written.
     */
    @Volatile private var transitionTrace = ""
    @Volatile private var edge = ""
    @Volatile private var seg1Bytes = -1L
    @Volatile private var seg1DurationMs = -1L
    @Volatile private var seg1LoadMs = -1L
    @Volatile private var seg2Bytes = -1L
    @Volatile private var seg2DurationMs = -1L
    @Volatile private var seg2LoadMs = -1L
    /**
     * Counts segments reported through noteMediaSegment before first frame; only the first two
     * have their sizes and times kept.
     */
    @Volatile private var mediaSegCount = 0
    /**
     * Keeps emitSlowStartVerdict to one unforced summary per click.
     */
    @Volatile private var slowVerdictEmitted = false

    fun onClick(
        channelName: String,
        generation: Int = ++this.generation,
    ) {
        this.generation = generation
        // Cut to 40 characters, because it goes into every log line.
        channel = channelName.take(40)
        engine = ""
        // The new click time must be set before mark at the end, since mark measures its +Nms
        // offset from clickMs.
        clickMs = SystemClock.elapsedRealtime()
        engineSelectedMs = 0L
        mediaItemMs = 0L
        prepareMs = 0L
        readyMs = 0L
        firstFrameMs = 0L
        decoderInitMs = 0L
        decoderInitDurationMs = -1L
        manifestStartMs = 0L
        manifestEndMs = 0L
        playlistStartMs = 0L
        playlistEndMs = 0L
        mediaStartMs = 0L
        mediaFirstByteMs = 0L
        mediaEndMs = 0L
        formatMs = 0L
        decoderName = ""
        preloadHit = false
        preloadAgeMs = -1L
        playerReused = true
        surfaceReused = true
        liveOffsetAtStartMs = -1L
        liveOffsetProfile = ""
        contentType = "LIVE"
        transitionTrace = ""
        edge = ""
        seg1Bytes = -1L
        seg1DurationMs = -1L
        seg1LoadMs = -1L
        seg2Bytes = -1L
        seg2DurationMs = -1L
        seg2LoadMs = -1L
        mediaSegCount = 0
        slowVerdictEmitted = false
        // The probe is armed with the same generation that the CLICK mark carries, and it is
        // disarmed in onFirstFrame.
        StartupNetworkProbe.arm(channelName, generation)
        mark("CLICK", generation)
    }

    fun onEngineSelected(
        engineName: String,
        reason: String,
    ) {
        // The engine name is overwritten on each call after a click, but the timestamp and the
        // ENGINE_SELECTED mark happen only on the first call.
        if (clickMs <= 0L) return
        engine = engineName
        if (engineSelectedMs > 0L) return
        engineSelectedMs = SystemClock.elapsedRealtime()
        mark("ENGINE_SELECTED", generation, "engine=$engineName reason=$reason")
    }

    fun onMediaItemSet() {
        if (clickMs <= 0L || mediaItemMs > 0L) return
        mediaItemMs = SystemClock.elapsedRealtime()
        mark("MEDIA_ITEM_SET", generation)
        // A transition event is written only when noteContentType chose a tag for this switch.
        if (transitionTrace.isNotBlank()) {
            val sinceClick = mediaItemMs - clickMs
            PlaybackLog.event(
                transitionTrace,
                "MEDIA_ITEM_SET generation=$generation channel=$channel " +
                    "contentType=$contentType +${sinceClick}ms",
            )
        }
    }

    fun onPrepareCalled() {
        if (clickMs <= 0L || prepareMs > 0L) return
        prepareMs = SystemClock.elapsedRealtime()
        mark("PREPARE_CALLED", generation)
        if (transitionTrace.isNotBlank()) {
            val sinceClick = prepareMs - clickMs
            PlaybackLog.event(
                transitionTrace,
                "PREPARE generation=$generation channel=$channel " +
                    "contentType=$contentType +${sinceClick}ms",
            )
        }
        // Time from click to the first prepare. For example, a click at 10000 and prepare at 10300
        // give 300, which is over 250 and logs FAST_ZAP_APP_STALL.
        val preparePostMs = prepareMs - clickMs
        if (preparePostMs > 250L) {
            PlaybackLog.event(
                "FAST_ZAP_APP_STALL",
                "generation=$generation channel=$channel " +
                    "app_overhead_before_prepare_ms=$preparePostMs",
            )
        }
        // Written on the first prepare of every click, stall or not.
        PlaybackLog.event(
            "NETWORK_QUEUE_DIAG",
            "event=prepare activePreloads=${HlsManifestWarmup.activePreloadCount()} " +
                "suspended=${HlsManifestWarmup.isStartupSuspended} generation=$generation",
        )
    }

    fun onPlayerReady() {
        if (clickMs <= 0L || readyMs > 0L) return
        readyMs = SystemClock.elapsedRealtime()
        mark("PLAYER_READY", generation)
    }

    fun onManifestLoadStart() {
        // Ignored once first frame is seen, so manifest reloads during playback cannot replace the
        // startup timing.
        if (clickMs <= 0L || firstFrameMs > 0L || manifestStartMs > 0L) return
        manifestStartMs = SystemClock.elapsedRealtime()
        mark("MANIFEST_LOAD_START", generation)
    }

    fun onManifestLoadEnd() {
        if (clickMs <= 0L || firstFrameMs > 0L || manifestEndMs > 0L) return
        // An end with no recorded start backfills the start to the same moment, giving a load time
        // near 0 instead of a missing value.
        if (manifestStartMs <= 0L) manifestStartMs = SystemClock.elapsedRealtime()
        manifestEndMs = SystemClock.elapsedRealtime()
        mark("MANIFEST_LOAD_END", generation)
    }

    fun onPlaylistLoadStart() {
        if (clickMs <= 0L || firstFrameMs > 0L || playlistStartMs > 0L) return
        playlistStartMs = SystemClock.elapsedRealtime()
        mark("PLAYLIST_LOAD_START", generation)
    }

    fun onPlaylistLoadEnd() {
        if (clickMs <= 0L || firstFrameMs > 0L || playlistEndMs > 0L) return
        // Same backfill as for the manifest, so the playlist pair is always complete once an end
        // is recorded.
        if (playlistStartMs <= 0L) playlistStartMs = SystemClock.elapsedRealtime()
        playlistEndMs = SystemClock.elapsedRealtime()
        mark("PLAYLIST_LOAD_END", generation)
    }

    fun onMediaSegmentLoadStart(uri: String = "") {
        if (clickMs <= 0L || firstFrameMs > 0L) return
        // The host is taken before the once-only check, so a later call can still fill it when the
        // first call had no uri.
        if (uri.isNotBlank() && edge.isBlank()) edge = hostFromUri(uri)
        if (mediaStartMs > 0L) return
        mediaStartMs = SystemClock.elapsedRealtime()
        mark("MEDIA_SEGMENT_LOAD_START", generation)
    }

    fun onMediaSegmentFirstByte() {
        if (clickMs <= 0L || firstFrameMs > 0L || mediaFirstByteMs > 0L) return
        mediaFirstByteMs = SystemClock.elapsedRealtime()
        mark("MEDIA_SEGMENT_FIRST_BYTE", generation)
    }

    fun onMediaSegmentLoadEnd() {
        if (clickMs <= 0L || firstFrameMs > 0L || mediaEndMs > 0L) return
        // A load end with no first byte sets the first byte to the same moment, so the download
        // gap becomes about 0.
        if (mediaFirstByteMs <= 0L) mediaFirstByteMs = SystemClock.elapsedRealtime()
        mediaEndMs = SystemClock.elapsedRealtime()
        mark("MEDIA_SEGMENT_LOAD_END", generation)
    }

    fun noteMediaSegment(
        bytesTransferred: Long,
        durationMs: Long,
        loadDurationMs: Long,
        uri: String = "",
    ) {
        // No once-only guard here: every segment reported before first frame is counted.
        if (clickMs <= 0L || firstFrameMs > 0L) return
        if (uri.isNotBlank() && edge.isBlank()) edge = hostFromUri(uri)
        mediaSegCount += 1
        // Third and later segments only raise the count.
        if (mediaSegCount == 1) {
            seg1Bytes = bytesTransferred
            seg1DurationMs = durationMs
            seg1LoadMs = loadDurationMs
        } else if (mediaSegCount == 2) {
            seg2Bytes = bytesTransferred
            seg2DurationMs = durationMs
            seg2LoadMs = loadDurationMs
        }
    }

    fun onTrackFormatAvailable() {
        if (clickMs <= 0L || firstFrameMs > 0L || formatMs > 0L) return
        formatMs = SystemClock.elapsedRealtime()
        mark("TRACK_FORMAT_AVAILABLE", generation)
    }

    fun onDecoderInit(
        name: String = "",
        durationMs: Long = -1L,
    ) {
        // Unlike the network hooks this has no first-frame check, so a decoder first set up after
        // the frame is still recorded, once per click.
        if (clickMs <= 0L || decoderInitMs > 0L) return
        decoderInitMs = SystemClock.elapsedRealtime()
        decoderName = name
        decoderInitDurationMs = durationMs
        mark("DECODER_INIT", generation, "name=$name duration_ms=$durationMs")
    }

    fun hasFirstFrame(): Boolean = firstFrameMs > 0L

    /**
     * Returns -1 before any click.
     */
    fun elapsedFromClick(): Long = if (clickMs > 0L) SystemClock.elapsedRealtime() - clickMs else -1L

    /**
     * Returns true only when it logged; it returns false with no click, when a verdict was already
     * written and force is off, or when less than 3000 ms have passed without force.
     */
    fun emitSlowStartVerdict(
        force: Boolean = false,
        trigger: String = "watch",
    ): Boolean {
        if (clickMs <= 0L) return false
        if (slowVerdictEmitted && !force) return false

        // When a first frame exists, elapsed is frozen at click-to-frame; otherwise it runs from
        // the click to now.
        val now = if (firstFrameMs > 0L) firstFrameMs else SystemClock.elapsedRealtime()
        val elapsed = now - clickMs
        if (elapsed < 3000L && !force) return false

        slowVerdictEmitted = true

        // Offset of a timestamp from the click, or -1 when the stage was not reached.
        fun sinceClick(value: Long) = if (value > 0L) value - clickMs else -1L

        val msPrepare = sinceClick(prepareMs)
        val msManifestStart = sinceClick(manifestStartMs)
        val msManifestEnd = sinceClick(manifestEndMs)
        val msPlaylistEnd = sinceClick(playlistEndMs)
        val msSegStart = sinceClick(mediaStartMs)
        val msSegFirstByte = sinceClick(mediaFirstByteMs)
        val msSegEnd = sinceClick(mediaEndMs)
        val msFormat = sinceClick(formatMs)
        val msDecoderInit = sinceClick(decoderInitMs)
        val msFirstFrame = if (firstFrameMs > 0L) sinceClick(firstFrameMs) else -1L

        // Duration between two recorded timestamps, -1 when either is missing or out of order.
        fun gap(
            startMs: Long,
            endMs: Long,
        ): Long = if (startMs > 0L && endMs > 0L && endMs >= startMs) endMs - startMs else -1L

        val phasePrepare = if (msPrepare >= 0L) msPrepare else -1L
        val phasePrepareManifest = gap(prepareMs, manifestStartMs)
        val phaseManifestLoad = gap(manifestStartMs, manifestEndMs)
        // The gap before the first segment request starts at the playlist end when a playlist was
        // loaded, otherwise at the manifest end.
        val phaseManifestSegment = gap(if (playlistEndMs > 0L) playlistEndMs else manifestEndMs, mediaStartMs)
        val phaseSegmentTtfb = gap(mediaStartMs, mediaFirstByteMs)
        // Falls back to the first segment's reported load time when the first-byte and end pair is
        // missing or out of order, and to -1 when neither exists.
        val phaseSegmentDownload =
            gap(mediaFirstByteMs, mediaEndMs).takeIf { it >= 0L }
                ?: if (seg1LoadMs > 0L) seg1LoadMs else -1L
        // Starts at the segment end, or at the first byte when no end was recorded.
        val phaseDownloadFormat = gap(if (mediaEndMs > 0L) mediaEndMs else mediaFirstByteMs, formatMs)
        val phaseFormatDecoder = gap(formatMs, decoderInitMs)
        // With no first frame yet, the time from decoder init to now is counted, so a still-open
        // stall can become the worst stage.
        val phaseDecoderFrame =
            if (firstFrameMs > 0L) {
                gap(decoderInitMs, firstFrameMs)
            } else if (decoderInitMs > 0L) {
                now - decoderInitMs
            } else {
                -1L
            }
        val phaseFormatFrame =
            if (firstFrameMs > 0L) {
                gap(formatMs, firstFrameMs)
            } else if (formatMs > 0L) {
                now - formatMs
            } else {
                -1L
            }

        // List order matters: the strict comparison below keeps the earlier stage when two values
        // tie.
        val stages =
            listOf(
                "click_to_prepare" to phasePrepare,
                "prepare_to_manifest" to phasePrepareManifest,
                "manifest_load" to phaseManifestLoad,
                "manifest_to_segment" to phaseManifestSegment,
                "segment_ttfb" to phaseSegmentTtfb,
                "segment_download" to phaseSegmentDownload,
                "download_to_format" to phaseDownloadFormat,
                "format_to_decoder" to phaseFormatDecoder,
                "decoder_to_frame" to phaseDecoderFrame,
                "format_to_frame_stall" to phaseFormatFrame,
            )

        // Stays "unknown" with -1 when every stage is -1, since a stage must exceed worstMs to
        // win; a value of 0 beats -1.
        var worstName = "unknown"
        var worstMs = -1L
        for ((name, value) in stages) {
            if (value > worstMs) {
                worstName = name
                worstMs = value
            }
        }

        // Sum of the first two segment load times when both are known, for example 800 + 1200 =
        // 2000; otherwise the first alone; otherwise the first-byte-to-end gap, then the
        // request-to-end gap.
        val downloadMs =
            when {
                seg1LoadMs > 0L && seg2LoadMs > 0L -> seg1LoadMs + seg2LoadMs
                seg1LoadMs > 0L -> seg1LoadMs
                else -> gap(mediaFirstByteMs, mediaEndMs).let { d ->
                    if (d >= 0L) d else gap(mediaStartMs, mediaEndMs)
                }
            }
        // Format to first frame, or format to now while no frame exists; with no format but a
        // finished segment and no frame, time since that segment ended.
        val decodeStallMs =
            when {
                formatMs > 0L && firstFrameMs > 0L -> firstFrameMs - formatMs
                formatMs > 0L -> now - formatMs
                mediaEndMs > 0L && firstFrameMs <= 0L -> now - mediaEndMs
                else -> -1L
            }
        // A segment counts as large at 4,000,000 bytes or more, checked on either of the first
        // two.
        val networkBytesLarge = seg1Bytes >= 4_000_000L || seg2Bytes >= 4_000_000L
        // Network counts as dominant when download takes at least half the elapsed time, for
        // example 1800 of 3600 ms, or when a large segment took 2000 ms or more to download.
        val networkDominant =
            (downloadMs >= 0L && downloadMs * 2 >= elapsed) ||
                (networkBytesLarge && downloadMs >= 2000L)
        // Needs a track format plus either a finished segment or more than 500,000 probe bytes,
        // and then either no frame yet or a decode stall of at least half the elapsed time
        // (integer division).
        val playerDominant =
            formatMs > 0L &&
                (mediaEndMs > 0L || StartupNetworkProbe.totalBytesTransferred() > 500_000L) &&
                (firstFrameMs <= 0L || decodeStallMs >= elapsed / 2)
        // A decode stall of 2000 ms or more after format counts as dominant when it is longer than
        // the download, or when no download time is known.
        val decodeDominant =
            decodeStallMs >= 2000L && formatMs > 0L && (
                downloadMs < 0L || decodeStallMs > downloadMs
            )

        // The first matching branch wins, so a case that is both network and player dominant is
        // reported as network. The last branches fall back to the worst stage: segment_ttfb,
        // segment_download and manifest_to_segment give network, names containing decoder or
        // format give player decode, and click_to_prepare, prepare_to_manifest and manifest_load
        // give unknown.
        val classification =
            when {
                networkDominant -> "SLOW_START_NETWORK_PAYLOAD"
                playerDominant || decodeDominant -> "SLOW_START_PLAYER_DECODE"
                downloadMs >= 1500L && decodeStallMs >= 1500L -> "SLOW_START_MIXED"
                worstName.startsWith("segment") || worstName == "manifest_to_segment" ->
                    "SLOW_START_NETWORK_PAYLOAD"
                worstName.contains("decoder") || worstName.contains("format") -> "SLOW_START_PLAYER_DECODE"
                else -> "SLOW_START_UNKNOWN"
            }

        // Bytes times 8 divided by milliseconds is kilobits per second, so dividing by 1000 gives
        // megabits; for example 1,000,000 bytes in 2000 ms gives 4.00, and "-1" when either input
        // is missing.
        val seg1Mbps = mbps(seg1Bytes, seg1LoadMs)
        val seg2Mbps = mbps(seg2Bytes, seg2LoadMs)
        val edgeLabel = edge.ifBlank { "-" }
        val summary =
            "generation=$generation channel=$channel edge=$edgeLabel trigger=$trigger elapsed_ms=$elapsed " +
                "classification=$classification worst_stage=$worstName worst_ms=$worstMs " +
                "prepare_ms=$msPrepare manifest_start_ms=$msManifestStart manifest_end_ms=$msManifestEnd " +
                "playlist_end_ms=$msPlaylistEnd seg_req_ms=$msSegStart seg_ttfb_ms=$msSegFirstByte " +
                "seg_end_ms=$msSegEnd format_ms=$msFormat decoder_ms=$msDecoderInit " +
                "first_frame_ms=$msFirstFrame net_download_ms=$downloadMs decode_stall_ms=$decodeStallMs " +
                "seg1_bytes=$seg1Bytes seg1_duration_ms=$seg1DurationMs seg1_load_ms=$seg1LoadMs " +
                "seg1_mbps=$seg1Mbps seg2_bytes=$seg2Bytes seg2_duration_ms=$seg2DurationMs " +
                "seg2_load_ms=$seg2LoadMs seg2_mbps=$seg2Mbps " +
                "bytes_total=${StartupNetworkProbe.totalBytesTransferred()} ${stageSnapshot()}"
        // The same text is written twice, once under a fixed tag and once under the classification
        // tag.
        PlaybackLog.event("SLOW_START_SUMMARY", summary)
        PlaybackLog.event(classification, summary)
        return true
    }

    /**
     * Not guarded by clickMs and cleared by onClick, so it has to be called after the click of the
     * switch it describes; notePreload, noteLiveOffset and noteContentType follow the same rule.
     */
    fun noteReuse(
        playerReused: Boolean,
        surfaceReused: Boolean,
    ) {
        this.playerReused = playerReused
        this.surfaceReused = surfaceReused
    }

    fun notePreload(
        hit: Boolean,
        ageMs: Long = -1L,
    ) {
        preloadHit = hit
        preloadAgeMs = ageMs
    }

    fun noteLiveOffset(
        currentLiveOffsetMs: Long,
        profile: String,
    ) {
        liveOffsetAtStartMs = currentLiveOffsetMs
        liveOffsetProfile = profile
    }

    fun noteContentType(
        type: String,
        isCurrentLive: Boolean? = null,
    ) {
        contentType = type
        // Without isCurrentLive no tag is set. ARCHIVE with a non-live current item gives
        // ARCHIVE_START_TRACE, and LIVE with a live current item gives LIVE_RETURN_TRACE; the
        // string match is case-sensitive.
        transitionTrace =
            when {
                isCurrentLive == null -> ""
                type.equals("ARCHIVE") && isCurrentLive == false -> "ARCHIVE_START_TRACE"
                type.equals("LIVE") && isCurrentLive == true -> "LIVE_RETURN_TRACE"
                else -> ""
            }
        if (transitionTrace.isNotBlank()) {
            PlaybackLog.event(
                transitionTrace,
                "CLICK generation=$generation channel=$channel contentType=$type",
            )
        }
    }

    fun onFirstFrame(
        decoder: String = "",
        resolution: String = "",
        currentLiveOffsetMs: Long = -1L,
    ) {
        // Runs once per click, and setting firstFrameMs closes every hook that checks it.
        if (clickMs <= 0L || firstFrameMs > 0L) return
        firstFrameMs = SystemClock.elapsedRealtime()
        // The other components are told about the frame before any summary is built.
        StartupNetworkProbe.disarm()
        SlowStartWatch.onFirstFrame()
        HlsManifestWarmup.onFirstFrame()
        // A non-blank decoder from the caller replaces the name recorded by onDecoderInit.
        if (decoder.isNotBlank()) decoderName = decoder
        val preparePostMs = prepareMs.takeIf { it > 0L }?.let { it - clickMs } ?: -1L
        val sincePrepare = prepareMs.takeIf { it > 0L }?.let { firstFrameMs - it } ?: -1L
        // deltaMs only checks that both ends exist, so unlike gap in emitSlowStartVerdict these
        // values can be negative when the stages arrived out of order.
        val manifestLoadMs = deltaMs(manifestStartMs, manifestEndMs)
        val prepareToManifestMs = if (prepareMs > 0L && manifestStartMs > 0L) manifestStartMs - prepareMs else -1L
        val manifestToMediaSegmentMs = if (manifestEndMs > 0L && mediaStartMs > 0L) mediaStartMs - manifestEndMs else -1L
        val prepareToFirstMediaByteMs = if (prepareMs > 0L && mediaFirstByteMs > 0L) mediaFirstByteMs - prepareMs else -1L
        val mediaLoadMs = deltaMs(mediaStartMs, mediaEndMs)
        val firstByteToFormatMs = if (mediaFirstByteMs > 0L && formatMs > 0L) formatMs - mediaFirstByteMs else -1L
        val formatToDecoderMs = if (formatMs > 0L && decoderInitMs > 0L) decoderInitMs - formatMs else -1L
        val decoderToFirstFrameMs = if (decoderInitMs > 0L) firstFrameMs - decoderInitMs else -1L
        val formatAvailableMs = if (formatMs > 0L) formatMs - clickMs else -1L
        val decoderInitDur = decoderInitDurationMs
        val sinceClick = firstFrameMs - clickMs
        PlaybackLog.event(
            "FAST_ZAP_FIRST_FRAME",
            "generation=$generation channel=$channel engine=$engine " +
                "elapsed_from_click_ms=$sinceClick " +
                "elapsed_from_prepare_ms=$sincePrepare " +
                "app_overhead_before_prepare_ms=$preparePostMs " +
                "decoder=$decoderName resolution=$resolution " +
                "live_offset_ms=$liveOffsetAtStartMs " +
                "currentLiveOffsetMs=$currentLiveOffsetMs " +
                "profile=$liveOffsetProfile",
        )
        PlaybackLog.event(
            "FAST_ZAP_SUMMARY",
            "generation=$generation channel=$channel engine=$engine " +
                "app_overhead_before_prepare_ms=$preparePostMs " +
                "prepare_to_manifest_ms=$prepareToManifestMs " +
                "manifest_load_ms=$manifestLoadMs " +
                "manifest_to_media_segment_ms=$manifestToMediaSegmentMs " +
                "prepare_to_first_media_byte_ms=$prepareToFirstMediaByteMs " +
                "first_media_load_ms=$mediaLoadMs " +
                "first_byte_to_format_ms=$firstByteToFormatMs " +
                "format_available_ms=$formatAvailableMs " +
                "format_to_decoder_ms=$formatToDecoderMs " +
                "decoder_init_duration_ms=$decoderInitDur " +
                "decoder_to_first_frame_ms=$decoderToFirstFrameMs " +
                "prepare_to_first_frame_ms=$sincePrepare " +
                "click_to_first_frame_ms=$sinceClick " +
                "click_to_ready_ms=${if (readyMs > 0L) readyMs - clickMs else -1L} " +
                "decoder_init_ms=${if (decoderInitMs > 0L) decoderInitMs - clickMs else -1L} " +
                "preload_hit=$preloadHit preload_age_ms=$preloadAgeMs " +
                "live_offset_at_start_ms=$liveOffsetAtStartMs " +
                "currentLiveOffsetMs=$currentLiveOffsetMs " +
                "live_offset_profile=$liveOffsetProfile " +
                "surface_reused=$surfaceReused player_reused=$playerReused",
        )
        // Forced so that a slow switch always gets a verdict at first frame, even if the watch
        // already wrote one for this click; elapsed then equals sinceClick.
        if (sinceClick >= 3000L) {
            emitSlowStartVerdict(force = true, trigger = "first_frame")
        }
        // The FIRST_FRAME mark comes after the summaries and, like CLICK, is left out of
        // HLS_LOAD_TRACE.
        mark(
            "FIRST_FRAME",
            generation,
            "decoder=$decoderName resolution=$resolution currentLiveOffsetMs=$currentLiveOffsetMs " +
                "contentType=$contentType",
        )
        if (transitionTrace.isNotBlank()) {
            val sinceClickFirstFrame = firstFrameMs - clickMs
            PlaybackLog.event(
                transitionTrace,
                "FIRST_FRAME generation=$generation channel=$channel contentType=$contentType " +
                    "+${sinceClickFirstFrame}ms player_reused=$playerReused " +
                    "surface_reused=$surfaceReused",
            )
        }
    }

    private fun deltaMs(
        startMs: Long,
        endMs: Long,
    ): Long = if (startMs > 0L && endMs > 0L) endMs - startMs else -1L

    /**
     * Prints 1 or 0 for each stage reached and offsets from the click, with -1 for stages not
     * reached.
     */
    fun stageSnapshot(): String =
        "manifestStarted=${stageFlag(manifestStartMs)} manifestFinished=${stageFlag(manifestEndMs)} " +
            "playlistStarted=${stageFlag(playlistStartMs)} segmentStarted=${stageFlag(mediaStartMs)} " +
            "segmentFirstByte=${stageFlag(mediaFirstByteMs)} segmentFinished=${stageFlag(mediaEndMs)} " +
            "formatAvailable=${stageFlag(formatMs)} decoderInitialized=${stageFlag(decoderInitMs)} " +
            "prepareMs=${if (prepareMs > 0L) prepareMs - clickMs else -1L} " +
            "manifestStartMs=${if (manifestStartMs > 0L) manifestStartMs - clickMs else -1L} " +
            "mediaStartMs=${if (mediaStartMs > 0L) mediaStartMs - clickMs else -1L} " +
            "mediaFirstByteMs=${if (mediaFirstByteMs > 0L) mediaFirstByteMs - clickMs else -1L} " +
            "mediaEndMs=${if (mediaEndMs > 0L) mediaEndMs - clickMs else -1L} " +
            "formatMs=${if (formatMs > 0L) formatMs - clickMs else -1L} " +
            "decoderMs=${if (decoderInitMs > 0L) decoderInitMs - clickMs else -1L}"

    private fun hostFromUri(uri: String): String {
        val afterScheme = uri.substringAfter("://", uri)
        val withoutPath = afterScheme.substringBefore('/')
        return withoutPath.substringBefore(':').take(48)
    }

    private fun mbps(
        bytes: Long,
        loadMs: Long,
    ): String =
        if (bytes > 0L && loadMs > 0L) {
            String.format("%.2f", (bytes * 8.0) / loadMs / 1000.0)
        } else {
            "-1"
        }

    private fun stageFlag(value: Long): String = if (value > 0L) "1" else "0"

    /**
     * Each step goes to FAST_ZAP_TRACE; all steps except CLICK and FIRST_FRAME also go to
     * HLS_LOAD_TRACE.
     */
    private fun mark(
        step: String,
        generation: Int,
        extra: String = "",
    ) {
        // The offset is 0 when no click has been recorded.
        val sinceClick = if (clickMs > 0L) SystemClock.elapsedRealtime() - clickMs else 0L
        val suffix = if (extra.isBlank()) "" else " $extra"
        val line = "generation=$generation channel=$channel +${sinceClick}ms$suffix"
        PlaybackLog.event("FAST_ZAP_TRACE", "$step $line")
        if (step != "CLICK" && step != "FIRST_FRAME") {
            PlaybackLog.event("HLS_LOAD_TRACE", "$step $line")
        }
    }
}
