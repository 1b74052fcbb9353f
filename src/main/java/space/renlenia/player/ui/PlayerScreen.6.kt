package space.renlenia.player.ui

import androidx.media3.exoplayer.ExoPlayer
import space.renlenia.player.data.ExoTrackApi
import space.renlenia.player.data.HlsResolutionProbe
import space.renlenia.player.data.MediaStreamProbe
import space.renlenia.player.data.Programme
import space.renlenia.player.data.VideoFpsResolver
import space.renlenia.player.data.formatBitsPerSecond
import space.renlenia.player.data.videoQualityLabel
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlin.math.min

internal const val MIN_FRAGMENT_MS = 800L

fun epgDayHeader(ms: Long): String {
    // Days are compared as yyyyMMdd strings in the default time zone, so the time of day is
    // ignored.
    val day = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    val today = day.format(Date())
    val yesterday = day.format(Date(System.currentTimeMillis() - 86_400_000L))
    val tomorrow = day.format(Date(System.currentTimeMillis() + 86_400_000L))
    val target = day.format(Date(ms))
    val dm = SimpleDateFormat("dd.MM", Locale.getDefault()).format(Date(ms))
    return when (target) {
        today -> "Сегодня, $dm"
        yesterday -> "Вчера, $dm"
        tomorrow -> "Завтра, $dm"
        else -> SimpleDateFormat("EE, dd.MM", Locale.getDefault()).format(Date(ms))
    }
}

private fun epgDayLabel(ms: Long): String {
    return epgDayHeader(ms)
}

private fun fragmentEndMs(programme: Programme): Long {
    val now = System.currentTimeMillis()
    // Ends at least MIN_FRAGMENT_MS before the programme stops and 1.5 s behind now, but never
    // before the start. For example, a finished programme gets stopMs - 800, a live one now -
    // 1500, and a future one startMs.
    val end = min(programme.stopMs - MIN_FRAGMENT_MS, now - 1_500L)
    return end.coerceAtLeast(programme.startMs)
}

private fun hms(ms: Long): String {
    // Negative input shows as 00:00:00. For example, 3_725_000 ms gives 01:02:05.
    val total = (ms / 1000L).coerceAtLeast(0L)
    return "%02d:%02d:%02d".format(total / 3600, (total % 3600) / 60, total % 60)
}

internal fun exoFpsNow(player: ExoPlayer): Float {
    // Returns 0 when no video format is known yet.
    val format = player.videoFormat ?: return 0f
    return VideoFpsResolver.resolve(format, emptyList(), codecHintFromMime(format.sampleMimeType), false).fps
}

// Label/value rows describing the current ExoPlayer stream; the counts passed in are lower bounds.
private fun exoQualityLines(player: ExoPlayer, source: String, playbackProfile: String?, fallbackChannelCount: Int, audioTrackCount: Int, videoRenditionCount: Int): List<Pair<String, String>> {
    val lines = ArrayList<Pair<String, String>>()
    val format = player.videoFormat
    val size = player.videoSize
    val audio = player.audioFormat
    val probe = MediaStreamProbe.cached(source)
    // Width and height try the format, then the rendered size, then the cached probe, and end at
    // 0.
    val w = format?.width?.takeIf { it > 0 } ?: size.width.takeIf { it > 0 } ?: probe?.width ?: 0
    val h = format?.height?.takeIf { it > 0 } ?: size.height.takeIf { it > 0 } ?: probe?.height ?: 0
    // Frame rate prefers the probe over the format, unlike the size.
    val fps = probe?.fps?.takeIf { it > 0f } ?: format?.frameRate?.takeIf { it > 0f } ?: 0f
    if (w > 0 && h > 0) {
        lines += "Разрешение" to "$w × $h"
        videoQualityLabel(w, h)?.takeIf { it.isNotBlank() }?.let { lines += "Качество" to it }
    }
    lines += "Кадры" to if (fps > 0f) "${VideoFpsResolver.formatFpsLabel(fps)} fps" else "не определено"
    // For example, "video/avc" becomes "AVC". The probe codec is used only when there is no MIME
    // type.
    val videoCodec = format?.sampleMimeType?.substringAfter('/')?.uppercase()
        ?: probe?.codec?.takeIf { it.isNotBlank() && it != "unknown" }
    if (!videoCodec.isNullOrBlank()) lines += "Видео" to videoCodec
    val audioBits = buildList {
        audio?.language?.takeIf { it.isNotBlank() && it != "und" }?.let { add(it) }
        audio?.sampleMimeType?.substringAfter('/')?.uppercase()?.let { add(it) }
        val channels = audio?.channelCount?.takeIf { it > 0 }
            ?: fallbackChannelCount
        if (channels > 0) add(audioLayoutName(playbackProfile, channels).ifBlank { "${channels}ch" })
    }
    if (audioBits.isNotEmpty()) lines += "Аудио" to audioBits.joinToString(", ")
    val bitrate = format?.bitrate?.takeIf { it > 0 }?.let { formatBitsPerSecond(it) }
        ?: HlsResolutionProbe.cachedBandwidth(source)?.takeIf { it > 0 }?.let { formatBitsPerSecond(it) }
        ?: ""
    if (bitrate.isNotBlank()) lines += "Битрейт" to bitrate
    // Only tracks with non-negative ids count, and the count is raised to at least the passed-in
    // figure.
    val videoTracks = ExoTrackApi.videoTracks(player).count { it.id >= 0 }.coerceAtLeast(videoRenditionCount)
    val audioTracks = ExoTrackApi.audioTracks(player).count { it.id >= 0 }.coerceAtLeast(audioTrackCount)
    val textTracks = player.currentTracks.groups.count { it.type == androidx.media3.common.C.TRACK_TYPE_TEXT && it.length > 0 }
    lines += "Видеодорожек" to videoTracks.toString()
    lines += "Звуковых дорожек" to audioTracks.toString()
    lines += "Субтитров" to textTracks.toString()
    lines += "Движок" to "Exo"
    return lines
}
