/*
 * Builds and configures Media3 playback pieces: renderer, extractor and load-control factories,
 * media items with MIME type and live offset settings, and audio-track helpers. mediaItem takes
 * its live offsets from an explicit override or, failing that, from RenleNiaFastLiveProfile. Once
 * tracks are known, ensureDefaultAudioTrack scores the audio tracks and pins one through the
 * player's trackSelectionParameters. The two logging methods report decoder and audio state to
 * PlaybackLog. Apart from languagePref, the object holds no mutable state and acts only on the
 * ExoPlayer passed in.
 */
package space.renlenia.player.data

import android.content.Context
import android.os.Build
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.extractor.DefaultExtractorsFactory
import java.util.Locale
import java.util.regex.Pattern

/**
 * Media3 / ExoPlayer factory.
 */
@UnstableApi
object PlayerFactory {

    /** Предпочитаемый язык аудио текущего воспроизведения (пусто — не задан). */
    @Volatile
    var languagePref: String = ""

    fun http(): DefaultHttpDataSource.Factory = SharedPlayerDataSources.http()

    /** Alias for [unifiedLoadControl]. */
    fun liveLoadControl(): DefaultLoadControl = unifiedLoadControl()

    /**
     * The enableFfmpeg flag goes straight to RenleNiaRenderersFactory, which is returned typed as
     * DefaultRenderersFactory.
     */
    fun renderers(context: Context, enableFfmpeg: Boolean): DefaultRenderersFactory =
        RenleNiaRenderersFactory(context, enableFfmpeg)

    fun mediaSources(): androidx.media3.exoplayer.source.MediaSource.Factory =
        SharedPlayerDataSources.mediaSources()

    // TS flags: allow non-IDR keyframes, detect access units, HDMV DTS audio streams.
    fun extractors(): DefaultExtractorsFactory = DefaultExtractorsFactory()
        .setTsExtractorFlags(73)

    /**
     * Max buffer is the target times 1000, clamped to 4000–90000 ms.
     */
    fun loadControl(targetLatencyMs: Int): DefaultLoadControl {
        // Example: 5 gives 5000 ms, 0 is raised to 4000 ms, and 100 (100000) is capped at 90000
        // ms.
        val target = (targetLatencyMs * 1000).coerceIn(4000, 90000)
        // The target is at least 4000, so the minimum buffer always comes out as 1800 ms.
        val minBuf = minOf(1800, target)
        return DefaultLoadControl.Builder()
            .setBufferDurationsMs(minBuf, target, 800, 1500)
            .setPrioritizeTimeOverSizeThresholds(true).build()
    }

    /**
     * Both parameters are ignored, so every call gives the same result: a 50 s minimum and maximum
     * buffer, 2.5 s of media before playback starts and 5 s after a rebuffer. A target of -1
     * (C.LENGTH_UNSET) lets the size limit be computed from the renderers.
     */
    fun unifiedLoadControl(
        @Suppress("UNUSED_PARAMETER") context: Context? = null,
        @Suppress("UNUSED_PARAMETER") prefetch: Boolean = false
    ): DefaultLoadControl =
        DefaultLoadControl.Builder()
            .setBufferDurationsMs(50000, 50000, 2500, 5000)
            .setTargetBufferBytes(-1)
            .setPrioritizeTimeOverSizeThresholds(false)
            .build()

    /** Logs which audio decoder was chosen for a tune and what FFmpeg can decode. */
    fun logAudioDecoderPolicy(
        mime: String,
        platformSupported: Boolean,
        selectedDecoder: String,
        reason: String,
        channel: String,
        generation: Int
    ) {
        // Each FFmpeg probe runs inside runCatching, so a library that cannot load gives false
        // instead of throwing; a blank mime skips the format check.
        val ffmpegAvailable = runCatching { FfmpegLibrary.isAvailable() }.getOrDefault(false)
        val ffmpegSupports = runCatching { mime.isNotBlank() && FfmpegLibrary.supportsFormat(mime) }.getOrDefault(false)
        val ffmpegSupportsMp2 = runCatching { FfmpegLibrary.supportsFormat("audio/mpeg-L2") }.getOrDefault(false)
        PlaybackLog.event(
            "AUDIO_DECODER_POLICY",
            "channel=${channel.take(40)} generation=$generation mime=$mime model=${Build.MODEL} " +
            "sdk=${Build.VERSION.SDK_INT} platformSupported=$platformSupported ffmpegAvailable=$ffmpegAvailable " +
            "ffmpegSupports=$ffmpegSupports ffmpegSupportsMp2=$ffmpegSupportsMp2 selectedDecoder=$selectedDecoder " +
            "decoderName=$selectedDecoder reason=$reason"
        )
    }

    /**
     * When no audio track is selected, forces the best-scoring audio track
     * (supported, stereo, AAC/MPEG preferred, matching language). Returns true if a track was forced.
     */
    fun ensureDefaultAudioTrack(
        exo: ExoPlayer,
        channel: String,
        generation: Int,
        preferredLanguage: String? = null
    ): Boolean {
        // Overrides are cleared first; the method then returns false when there is no non-empty
        // audio group or when some audio track is already selected, so it forces a track only when
        // no audio is playing.
        clearChannelTrackOverrides(exo, preferredLanguage)
        val groups = exo.currentTracks.groups
        val audioGroups = groups.mapIndexedNotNull { index, group ->
            if (group.type == C.TRACK_TYPE_AUDIO && group.length > 0) index to group else null
        }
        if (audioGroups.isEmpty()) return false
        if (audioGroups.any { (_, group) -> (0 until group.length).any { group.isTrackSelected(it) } }) return false
        // The language is trimmed and lowercased, and a blank value becomes null, which turns off
        // the language bonus.
        val lang = preferredLanguage?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }

        // Examples: a supported stereo AAC track tagged "rus" with lang "ru" scores
        // 1000+200+80+120 = 1400; a supported stereo MPEG-L2 track scores 1000+200-500 = 700; an
        // unsupported 5.1 AC-3 track scores 0-150-60 = -210.
        fun score(groupIndex: Int, trackIndex: Int): Int {
            val group = groups[groupIndex]
            val format = group.getTrackFormat(trackIndex)
            var score = if (group.isTrackSupported(trackIndex)) 1000 else 0
            val mime = format.sampleMimeType ?: ""
            val channels = format.channelCount
            if (channels in 1..2) {
                score += 200
            } else if (channels >= 6) {
                score -= 150
            }
            when {
                // The order matters because the first match wins: L1/L2 are checked before the
                // generic "mpeg" test, so they get the penalty and not +40. Plain "audio/mpeg"
                // earns +40, and "eac3" already matches the "ac3" test.
                mime.contains("mpeg-L2", true) || mime.contains("mpeg-L1", true) || mime == "audio/mpeg-L2" -> score -= 500
                mime.contains("mp4a", true) || mime.contains("aac", true) -> score += 80
                mime.contains("mpeg", true) -> score += 40
                mime.contains("ac3", true) || mime.contains("eac3", true) -> score -= 60
            }
            if (lang != null) {
                val trackLang = format.language?.lowercase(Locale.ROOT) ?: ""
                // Either the track language starts with the preference, or the preference starts
                // with the track's first two letters. A track with no language gives "", which
                // every string starts with, so such tracks also get the +120.
                if (trackLang.startsWith(lang) || lang.startsWith(trackLang.take(2))) {
                    score += 120
                }
            }
            return score
        }

        var bestGroup = -1
        var bestScore = Int.MIN_VALUE
        var bestTrack = -1
        for ((groupIndex, group) in audioGroups) {
            for (trackIndex in 0 until group.length) {
                val s = score(groupIndex, trackIndex)
                // The comparison is strict, so on a tie the earliest track in group and track
                // order is kept.
                if (s > bestScore) {
                    bestGroup = groupIndex
                    bestTrack = trackIndex
                    bestScore = s
                }
            }
        }
        if (bestGroup < 0) {
            bestGroup = audioGroups.first().first
            bestTrack = 0
        }
        val group = groups[bestGroup]
        val format = group.getTrackFormat(bestTrack)
        return try {
            // All audio overrides are replaced by a single override pinning the chosen track, and
            // the audio type is re-enabled. If setting the parameters throws, the method returns
            // false and logs nothing.
            exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, bestTrack))
                .build()
            PlaybackLog.event(
                "AUDIO_FORCE_SELECT",
                "channel=${channel.take(40)} generation=$generation group=$bestGroup track=$bestTrack " +
                "mime=${format.sampleMimeType ?: ""} supported=${group.isTrackSupported(bestTrack)}"
            )
            true
        } catch (_: Exception) {
            false
        }
    }

    fun clearChannelTrackOverrides(exo: ExoPlayer, channel: String? = null) =
        ExoTrackApi.clearChannelTrackOverrides(exo, channel)

    /**
     * Logs the audio state on every tune: volume, mute, whether the audio renderer is
     * disabled, the number of selection overrides, preferred languages, FFmpeg availability
     * and the max audio channel count. When [logPolicy] is set, the max audio channel
     * count is first limited to 2.
     */
    fun logAudioStateOnTune(exo: ExoPlayer, channel: String, generation: Int, logPolicy: Boolean = false) {
        // The two-channel cap is written only when it differs from the current value. Any error is
        // swallowed so that logging still takes place.
        if (logPolicy) {
            try {
                if (exo.trackSelectionParameters.maxAudioChannelCount != 2) {
                    exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
                        .setMaxAudioChannelCount(2)
                        .build()
                }
            } catch (_: Exception) {}
        }
        // The parameters are read after the optional cap, so the log shows the limit that is now
        // in force.
        val p = exo.trackSelectionParameters
        val overrides = p.overrides.size
        val audioDisabled = p.disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO)
        val langs = p.preferredAudioLanguages.joinToString(",").ifBlank { "-" }
        val ffmpegAvailable = runCatching { FfmpegLibrary.isAvailable() }.getOrDefault(false)
        // "muted" comes from the volume being at or below 0.001; no separate mute flag is read.
        PlaybackLog.event(
            "AUDIO_STATE_ON_TUNE",
            "channel=${channel.take(40)} generation=$generation volume=${exo.volume} muted=${exo.volume <= 0.001f} " +
            "audioRendererDisabled=$audioDisabled selectionOverrides=$overrides preferredLanguage=$langs " +
            "ffmpegAvailable=$ffmpegAvailable maxAudioCh=${p.maxAudioChannelCount}"
        )
    }

    fun mediaItem(
        url: String,
        targetLatencyMs: Int = 0,
        liveConfig: Boolean = true,
        liveTargetOffsetOverrideMs: Long? = null,
        channelTitle: String = ""
    ): MediaItem =
        MediaItem.Builder().setUri(url).apply {
            if (channelTitle.isNotBlank()) {
                setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(channelTitle)
                        .build()
                )
                setTag(channelTitle)
            }
            // Non-live (archive) items get a unique media id.
            if (!liveConfig) {
                // The hex hash of the URL plus the current time means the same archive URL
                // requested twice gets two different media ids.
                setMediaId("arch:" + Integer.toHexString(url.hashCode()) + ":" + System.currentTimeMillis())
            }
            // The lowercased copy is used only for matching; the item keeps the URL exactly as
            // given.
            val u = url.lowercase()
            when {
                EnginePolicy.isHls(u) || u.contains("m3u8") -> {
                    setMimeType(MimeTypes.APPLICATION_M3U8)
                    if (liveConfig) {
                        // A missing or non-positive override falls through to the profile.
                        // Example: 6000 gives min 4000 and max 21000, while 2500 gives min 1000
                        // (500 raised to the floor) and max 17500. Min and max speed are both 1.0,
                        // so the player holds normal speed instead of drifting toward the offset.
                        val targetOffset = liveTargetOffsetOverrideMs?.takeIf { it > 0 }
                        if (targetOffset != null) {
                            setLiveConfiguration(MediaItem.LiveConfiguration.Builder()
                                .setTargetOffsetMs(targetOffset)
                                .setMinOffsetMs((targetOffset - 2_000L).coerceAtLeast(1_000L))
                                .setMaxOffsetMs(targetOffset + 15_000L)
                                .setMinPlaybackSpeed(1.0f).setMaxPlaybackSpeed(1.0f).build())
                            PlaybackLog.event(
                                "LIVE_CONFIG_APPLIED",
                                "targetOffsetMs=$targetOffset minOffsetMs=${(targetOffset - 2_000L).coerceAtLeast(1_000L)} maxOffsetMs=${targetOffset + 15_000L} channel=${channelTitle.take(40)} reason=override_bootstrap"
                            )
                        } else {
                            val targetOffset = RenleNiaFastLiveProfile.INSTANCE.liveTargetOffsetMs(targetLatencyMs)
                            val minOffset = RenleNiaFastLiveProfile.INSTANCE.liveMinOffsetMs(targetLatencyMs)
                            val maxOffset = RenleNiaFastLiveProfile.INSTANCE.liveMaxOffsetMs(targetLatencyMs)
                            // A live configuration is set only when the profile returns all three
                            // values; otherwise the item has none.
                            if (targetOffset != null && minOffset != null && maxOffset != null) {
                                setLiveConfiguration(MediaItem.LiveConfiguration.Builder()
                                    .setTargetOffsetMs(targetOffset)
                                    .setMinOffsetMs(minOffset)
                                    .setMaxOffsetMs(maxOffset)
                                    .setMinPlaybackSpeed(1.0f).setMaxPlaybackSpeed(1.0f).build())
                            }
                        }
                    }
                }
                u.contains(".mpd") -> setMimeType(MimeTypes.APPLICATION_MPD)
                u.contains(".mp4") -> setMimeType(MimeTypes.VIDEO_MP4)
                // This matches ".ts" followed by "?" or the end of the URL, so "a.ts?x=1" matches
                // but "a.tsv" does not. A URL that matches no branch gets no MIME type.
                Pattern.compile("\\.ts(\\?|\$)").matcher(u).find() -> setMimeType(MimeTypes.VIDEO_MP2T)
            }
        }.build()
}
