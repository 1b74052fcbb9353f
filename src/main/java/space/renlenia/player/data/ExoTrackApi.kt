/*
 * Turns the player's current track groups into MediaTrackChoice lists for display and applies the
 * user's picks back as track selection parameters. A choice id packs the group's position in
 * currentTracks.groups and the track's position in that group as groupIndex * 1000 + trackIndex,
 * and select and selectSubtitleTrack decode it against currentTracks again, so an id only points
 * at the same track while the track list is unchanged. Each setter reads trackSelectionParameters,
 * builds a changed copy and assigns it back. startupAudioDisableDecision judges whether any audio
 * can be decoded, and disableAudioKeepVideo turns audio off while video keeps playing.
 */
package space.renlenia.player.data

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.ExoPlayer

import java.util.Locale

@UnstableApi
object ExoTrackApi {

    /**
     * Each list follows group order and then track order within a group; only the video list is
     * re-sorted by tracks.
     */
    fun videoTracks(exo: ExoPlayer): List<MediaTrackChoice> = tracks(exo, C.TRACK_TYPE_VIDEO)
    fun audioTracks(exo: ExoPlayer): List<MediaTrackChoice> = tracks(exo, C.TRACK_TYPE_AUDIO)
    fun subtitleTracks(exo: ExoPlayer): List<MediaTrackChoice> = tracks(exo, C.TRACK_TYPE_TEXT)

    /**
     * Проверяет, нет ли видео-overrides. Если их нет — Media3 сам выбирает лучшее видео (ABR).
     */
    fun isVideoAutoSelected(exo: ExoPlayer): Boolean {
        return try {
            val params = exo.trackSelectionParameters
            if (params.overrides.isEmpty()) return true

            // Если хотя бы одна видео-группа имеет override — считаем, что видео не в AUTO.
            val groups = exo.currentTracks.groups
            // With overrides present but no groups known, no video group can be matched, so the
            // answer falls back to auto.
            if (groups.isEmpty()) return true

            for (g in groups) {
                // Overrides are keyed by TrackGroup, so overrides for audio or text groups do not
                // count against auto.
                if (g.type == C.TRACK_TYPE_VIDEO && params.overrides.containsKey(g.mediaTrackGroup)) {
                    return false
                }
            }
            true
        } catch (e: Exception) {
            true
        }
    }

    fun setAutoVideoTrack(exo: ExoPlayer) {
        try {
            // Drops every video override and re-enables the video type so the selector chooses on
            // its own again.
            exo.trackSelectionParameters =
                exo.trackSelectionParameters
                    .buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                    .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false)
                    .build()
        } catch (_: Exception) { }
    }

    fun selectVideoTrack(exo: ExoPlayer, compositeId: Int) = select(exo, C.TRACK_TYPE_VIDEO, compositeId)
    fun selectAudioTrack(exo: ExoPlayer, compositeId: Int) = select(exo, C.TRACK_TYPE_AUDIO, compositeId)
    fun selectSubtitleTrack(exo: ExoPlayer, compositeId: Int) {
        // The composite id is decoded here: 2003 gives group 2, track 3. An id for a missing
        // group, a non-text group or an out-of-range track returns without changing anything.
        val groupIndex = compositeId / 1000
        val trackIndex = compositeId % 1000
        val group = exo.currentTracks.groups.getOrNull(groupIndex) ?: return
        if (group.type != C.TRACK_TYPE_TEXT || trackIndex !in 0 until group.length) return
        val format = group.getTrackFormat(trackIndex)
        val language = format.language?.trim().orEmpty()
        try {
            // Besides the override, this lets tracks with an undetermined language be picked and
            // clears the ignored selection flags, so the text type is enabled with no leftover
            // restrictions.
            val builder = exo.trackSelectionParameters
                .buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setSelectUndeterminedTextLanguage(true)
                .setIgnoredTextSelectionFlags(0)
                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
            // A preferred language is set only for a real code; "und" is compared
            // case-insensitively and skipped.
            if (language.isNotEmpty() && !language.equals(C.LANGUAGE_UNDETERMINED, true)) {
                builder.setPreferredTextLanguage(language)
            }
            exo.trackSelectionParameters = builder.build()
            PlaybackLog.event(
                "SUBTITLE_SELECT",
                "id=$compositeId gi=$groupIndex ti=$trackIndex lang=${language.ifBlank { "-" }} mime=${format.sampleMimeType ?: "-"} label=${format.label ?: "-"}"
            )
        } catch (e: Throwable) {
            // On failure the parameters stay as they were and only the exception class is logged.
            PlaybackLog.event("SUBTITLE_SELECT", "id=$compositeId success=false exception=${e.javaClass.simpleName}")
        }
    }
    fun disableSubtitles(exo: ExoPlayer) {
        try {
            // Overrides are cleared along with disabling, so re-enabling text later does not bring
            // back an earlier pick.
            exo.trackSelectionParameters =
                exo.trackSelectionParameters
                    .buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build()
        } catch (_: Exception) { }
    }

    fun isSubtitlesDisabled(exo: ExoPlayer): Boolean {
        return try {
            // If the parameters cannot be read, subtitles are reported as disabled.
            exo.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
        } catch (_: Exception) {
            true
        }
    }

    fun clearAudioOverride(exo: ExoPlayer) {
        try {
            exo.trackSelectionParameters =
                exo.trackSelectionParameters
                    .buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                    .build()
        } catch (_: Exception) { }
    }

    /**
     * reason, channel and generation are used only in the log line, with channel cut to 40
     * characters.
     */
    fun disableAudioKeepVideo(exo: ExoPlayer, reason: String, channel: String, generation: Int) {
        try {
            exo.trackSelectionParameters =
                exo.trackSelectionParameters
                    .buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                    .build()
            PlaybackLog.event(
                "AUDIO_DISABLED_KEEP_VIDEO",
                "channel=${channel.take(40)} generation=$generation reason=$reason"
            )
            // After audio is disabled, playback is moved to the default position of the current
            // item; an exception anywhere in this block is swallowed.
            exo.seekToDefaultPosition()
        } catch (_: Exception) { }
    }

    /**
     * action is either "keep_audio" or "disable_audio_keep_video", and reason names the branch of
     * startupAudioDisableDecision that produced it.
     */
    data class StartupAudioDecision(
        val mime: String,
        val channels: Int,
        val anySupported: Boolean,
        val selectedSupported: Boolean,
        val ffmpegSupportsSelected: Boolean,
        val action: String,
        val reason: String
    )

    fun startupAudioDisableDecision(exo: ExoPlayer): StartupAudioDecision {
        /**
         * Only audio groups that contain at least one track are inspected.
         */
        val audioGroups = exo.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO && it.length > 0 }
        var selectedMime = ""
        var selectedChannels = 0
        var anySupported = false
        var selectedSupported = false
        for (group in audioGroups) {
            for (index in 0 until group.length) {
                val format = group.getTrackFormat(index)
                val mime = format.sampleMimeType.orEmpty()
                val supported = group.isTrackSupported(index)
                // A track counts as decodable if the player reports it supported or the FFmpeg
                // extension supports its MIME type; an exception from the FFmpeg check counts as
                // unsupported.
                val ffmpeg = mime.isNotBlank() && runCatching {
                    FfmpegLibrary.supportsFormat(mime)
                }.getOrNull() == true
                val decodable = supported || ffmpeg
                if (decodable) anySupported = true
                // If several tracks are marked selected, the last one visited wins.
                if (group.isTrackSelected(index)) {
                    selectedMime = mime
                    selectedChannels = format.channelCount
                    selectedSupported = decodable
                }
            }
        }
        /**
         * When no selected track is found in the groups, the player's current audio format is used
         * instead; selectedSupported then stays false, so readiness depends only on the FFmpeg
         * check below.
         */
        if (selectedMime.isBlank()) {
            selectedMime = exo.audioFormat?.sampleMimeType.orEmpty()
            selectedChannels = exo.audioFormat?.channelCount ?: 0
        }
        val ffmpegSupportsSelected = selectedMime.isNotBlank() && runCatching {
            FfmpegLibrary.supportsFormat(selectedMime)
        }.getOrNull() == true
        val audioReady = selectedSupported || ffmpegSupportsSelected
        if (audioReady) anySupported = true
        val mime = selectedMime.ifBlank { "unknown" }
        val channels = selectedChannels
        val disabled = exo.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO)
        /**
         * Branch order matters: a type already disabled always means keep. Example: one selected
         * AC3 track that neither the device nor FFmpeg can decode, and no other audio, gives
         * anySupported false, groups non-empty and mime set, so audio is disabled. With no audio
         * groups and no audio format yet, mime becomes "unknown" and the result is
         * "audio_not_ready_yet".
         */
        return when {
            disabled -> StartupAudioDecision(mime, channels, anySupported, audioReady, ffmpegSupportsSelected, "keep_audio", "audio_already_disabled")
            audioReady -> StartupAudioDecision(mime, channels, true, true, ffmpegSupportsSelected, "keep_audio", "selected_audio_supported")
            anySupported -> StartupAudioDecision(mime, channels, true, false, ffmpegSupportsSelected, "keep_audio", "alternate_audio_supported")
            // Disabling is only advised when audio groups exist and a MIME type is known; an
            // unsupported format with no groups still falls through to keep.
            audioGroups.isNotEmpty() && selectedMime.isNotBlank() -> StartupAudioDecision(mime, channels, false, false, ffmpegSupportsSelected, "disable_audio_keep_video", "all_audio_unsupported")
            else -> StartupAudioDecision(mime, channels, false, false, false, "keep_audio", "audio_not_ready_yet")
        }
    }

    /**
     * Resets all track picks for a channel: removes audio, video and text overrides, enables audio
     * and video, and leaves subtitles disabled.
     */
    fun clearChannelTrackOverrides(exo: ExoPlayer, preferredLanguage: String? = null) {
        try {
            val currentMaxChannels = exo.trackSelectionParameters.maxAudioChannelCount
            val builder = exo.trackSelectionParameters
                .buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            if (currentMaxChannels != Int.MAX_VALUE) builder.setMaxAudioChannelCount(currentMaxChannels)
            // A null or blank preferred language leaves the audio language preference as it was.
            preferredLanguage?.trim()?.takeIf { it.isNotEmpty() }?.let { builder.setPreferredAudioLanguage(it) }
            exo.trackSelectionParameters = builder.build()
        } catch (_: Exception) { }
    }

    fun tracks(exo: ExoPlayer, trackType: Int): List<MediaTrackChoice> {
        val choices = mutableListOf<MediaTrackChoice>()
        // groupIndex is the position among all groups, not among groups of this type, which is
        // what select and selectSubtitleTrack expect when decoding the id.
        exo.currentTracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type != trackType) return@forEachIndexed
            repeat(group.length) { trackIndex ->
                group.isTrackSupported(trackIndex)
                val format = group.getTrackFormat(trackIndex)
                // fallbackIndex is the number of choices of this type already added, used for "#n"
                // names.
                choices += choice(groupIndex * 1000 + trackIndex, format, group.isTrackSelected(trackIndex), trackType, choices.size)
            }
        }
        // The sort is stable, so tracks with equal heights keep their original order.
        if (trackType == C.TRACK_TYPE_VIDEO && choices.size > 1) {
            choices.sortByDescending { videoSortKey(it) }
        }
        return choices
    }

    /** Извлекает высоту для сортировки видеодорожек: из «ширина × высота», иначе из «NNNp». */
    fun videoSortKey(choice: MediaTrackChoice): Long {
        // "1920 × 1080, 5 Мбит/сек" yields 1080; both "×" and "x" are accepted as the separator.
        val resMatch = Regex("""(\d+)\s*[×x]\s*(\d+)""").find(choice.name)
        if (resMatch != null) {
            resMatch.groupValues.getOrNull(2)?.toLongOrNull()?.let { return it }
        }
        // "720p" yields 720; a name with neither pattern gets 0 and sorts last.
        val heightMatch = Regex("""(\d+)p""").find(choice.name)
        return heightMatch?.groupValues?.getOrNull(1)?.toLongOrNull() ?: 0L
    }

    private fun choice(
        id: Int,
        format: Format,
        selected: Boolean,
        trackType: Int,
        fallbackIndex: Int
    ): MediaTrackChoice {
        // A blank or "und" language becomes empty, which the naming below treats as no language.
        val language = format.language?.takeIf { it.isNotBlank() && it != C.LANGUAGE_UNDETERMINED }.orEmpty()
        // The codec is the upper-cased MIME subtype: "audio/mp4a-latm" becomes "MP4A-LATM".
        val codec = format.sampleMimeType?.substringAfterLast('/')?.uppercase().orEmpty()
        val languageName = languageDisplay(language)
        val parts = mutableListOf<String>()
        when (trackType) {
            C.TRACK_TYPE_VIDEO -> {
                val width = format.width
                val height = format.height
                // Width and height give "1920 × 1080"; a known height alone gives "1080p", which
                // videoSortKey also understands.
                if (width > 0 && height > 0) {
                    parts += "$width × $height"
                } else if (height > 0) {
                    parts += "${height}p"
                }
                if (format.bitrate > 0) parts += "${formatBitsPerSecond(format.bitrate).replace("Мбит/с", "Мбит/сек")}"
                // Only a finite positive frame rate is shown, with a US locale so the decimal
                // point is a dot: 29.97 becomes "30.0 fps".
                if (format.frameRate > 0f && !format.frameRate.isInfinite() && !format.frameRate.isNaN()) {
                    parts += "${String.format(Locale.US, "%.1f", format.frameRate)} fps"
                }
            }
            C.TRACK_TYPE_TEXT -> {
                val mime = format.sampleMimeType.orEmpty()
                // A track counts as embedded captions by a CEA or DVB subtitle MIME substring or
                // by the caption role flag; this only affects the fallback name.
                val isEmbeddedCaption = mime.contains("cea", ignoreCase = true) ||
                    mime.contains("dvbsubs", ignoreCase = true) ||
                    mime.contains("dvb_subtitle", ignoreCase = true) ||
                    format.roleFlags and C.ROLE_FLAG_CAPTION != 0
                val rawLabel = format.label
                // The label is shown only when it adds information: it must differ from the
                // language code, its display name and the generic "CC" or "closed captions".
                if (!rawLabel.isNullOrBlank() &&
                    rawLabel != language &&
                    !rawLabel.equals(languageName, ignoreCase = true) &&
                    !rawLabel.equals("CC", ignoreCase = true) &&
                    !rawLabel.equals("closed captions", ignoreCase = true)
                ) {
                    parts += rawLabel
                }
                // Name falls back in order: language name, upper-cased code, "Закрытые титры" for
                // embedded captions, else "Субтитры".
                if (languageName.isNotEmpty()) {
                    parts += languageName
                } else if (language.isNotEmpty()) {
                    parts += language.uppercase()
                } else if (isEmbeddedCaption) {
                    parts += "Закрытые титры"
                } else {
                    parts += "Субтитры"
                }
            }
            else -> {
                val rawLabel = format.label
                if (!rawLabel.isNullOrBlank() && rawLabel != language && !rawLabel.equals(languageName, ignoreCase = true)) {
                    parts += rawLabel
                }
                if (languageName.isNotEmpty()) parts += languageName else if (language.isNotEmpty()) parts += language.uppercase()
                // Channel counts map to names: 1 is Mono, 2 is Stereo, 6 to 8 become "5.1" to
                // "7.1", and other positive counts such as 4 become "4ch".
                when (format.channelCount) {
                    1 -> parts += "Mono"
                    2 -> parts += "Stereo"
                    in 6..8 -> parts += "${format.channelCount - 1}.1"
                    else -> if (format.channelCount > 0) parts += "${format.channelCount}ch"
                }
            }
        }
        // Duplicate parts are removed before joining with ", "; if nothing was collected, the name
        // is the 1-based position such as "#3".
        val name = parts.distinct().joinToString(", ").ifBlank { "#${fallbackIndex + 1}" }
        return MediaTrackChoice(
            id = id,
            name = name,
            selected = selected,
            language = language,
            codec = codec,
            channelCount = format.channelCount.coerceAtLeast(0),
            sampleRate = format.sampleRate.coerceAtLeast(0)
        )
    }

    private fun languageDisplay(raw: String): String {
        if (raw.isBlank()) return ""
        // Only the primary subtag is compared in lower case, so "en-US" gives "English"; unknown
        // codes return the whole input upper-cased, so "pt-br" gives "PT-BR".
        return when (raw.lowercase().substringBefore('-')) {
            "ru", "rus" -> "Русский"
            "en", "eng" -> "English"
            "uk", "ukr" -> "Українська"
            "de", "deu", "ger" -> "Deutsch"
            "fr", "fra", "fre" -> "Français"
            "es", "spa" -> "Español"
            "it", "ita" -> "Italiano"
            "tr", "tur" -> "Türkçe"
            "ar", "ara" -> "العربية"
            "pl", "pol" -> "Polski"
            "ja", "jpn" -> "日本語"
            "ko", "kor" -> "한국어"
            "zh", "zho", "chi" -> "中文"
            else -> raw.uppercase()
        }
    }

    /**
     * Decodes the composite id the same way as selectSubtitleTrack and replaces any existing
     * override of this type with one pinning the chosen track.
     */
    fun select(exo: ExoPlayer, trackType: Int, compositeId: Int) {
        val groupIndex = compositeId / 1000
        val trackIndex = compositeId % 1000
        val group = exo.currentTracks.groups.getOrNull(groupIndex) ?: return
        if (group.type != trackType || trackIndex !in 0 until group.length) return
        // from is the first selected track in the target group as "group/track", or empty if none
        // in that group is selected.
        val from = (0 until group.length).firstOrNull { group.isTrackSelected(it) }?.let { "$groupIndex/$it" }.orEmpty()
        try {
            exo.trackSelectionParameters =
                exo.trackSelectionParameters
                    .buildUpon()
                    .clearOverridesOfType(trackType)
                    .setTrackTypeDisabled(trackType, false)
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
                    .build()
            // Only audio switches are logged; video switches leave no log entry.
            if (trackType == C.TRACK_TYPE_AUDIO) {
                val format = group.getTrackFormat(trackIndex)
                PlaybackLog.event("AUDIO_TRACK_SWITCH", "from=$from to=$groupIndex/$trackIndex lang=${format.language.orEmpty()} mime=${format.sampleMimeType.orEmpty()}")
                PlaybackLog.event("MULTI_AUDIO_SELECT", "from=$from to=$groupIndex/$trackIndex success=true")
                PlaybackLog.event("AUDIO_TRACK_SWITCH_OK", "selected=$groupIndex/$trackIndex lang=${format.language.orEmpty()} id=${format.id.orEmpty()}")
            }
        } catch (e: Throwable) {
            // Failures are likewise logged only for audio, and the earlier parameters remain in
            // effect.
            if (trackType == C.TRACK_TYPE_AUDIO) {
                PlaybackLog.event("MULTI_AUDIO_SELECT", "from=$from to=$groupIndex/$trackIndex success=false exception=${e.javaClass.simpleName}")
            }
        }
    }
}
