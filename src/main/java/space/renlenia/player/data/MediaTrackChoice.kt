package space.renlenia.player.data

import java.util.Locale

/**
 * Дорожка для выбора в плеере. id = groupIndex * 1000 + trackIndex, -1 — «авто»/«выкл»;
 * label — подпись в списке, по умолчанию name.
 */
data class MediaTrackChoice(
    val id: Int,
    val name: String,
    val selected: Boolean,
    val language: String = "",
    val codec: String = "",
    val channelCount: Int = 0,
    val sampleRate: Int = 0,
    val label: String = name,
)

/** Битрейт в бит/с как «850 кбит/с» или «2.5 Мбит/с» (с 1000 кбит/с). */
fun formatBitsPerSecond(bitsPerSecond: Int): String {
    val kbps = bitsPerSecond / 1000
    return if (kbps >= 1000) String.format(Locale.US, "%.1f Мбит/с", kbps / 1000.0) else "$kbps кбит/с"
}

/** Класс качества по размеру кадра; null, если размер неизвестен. */
fun videoQualityLabel(width: Int, height: Int): String? {
    if (width <= 0 || height <= 0) return null
    // The shorter side decides, so portrait frames get the same label.
    val side = minOf(width, height)
    return when {
        side >= 2160 -> "4K"
        side >= 1440 -> "QHD"
        side >= 1080 -> "Full HD"
        side >= 720 -> "HD"
        else -> "SD"
    }
}
