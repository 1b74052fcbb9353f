/*
 * Repairs channel display names that contain link or playlist-attribute fragments. Candidates are
 * tried in order: the raw name, the text after its first comma, then the tvg name; sanitize copies
 * a Channel only when the chosen name differs from its trimmed name.
 */
package space.renlenia.player.data

/**
 * Восстанавливает реальные имена каналов из названий с мусором (адреса ссылок,
 * хвосты плейлиста).
 */
object ChannelNames {

    private val corrupt = Regex(
        "(?i)(^https?://|\\bas=\\d+x\\d+|crop=\\d+,\\d+,\\d+,\\d+|^\\d+,\\d+,\\d+,\\d+&|" +
            "\\btvg-(id|chno)=|userapi\\.com|vkuserphoto\\.ru|okcdn\\.ru)"
    )
    private val placeholderId = Regex("^(no_epg|n/a|na|none|-+|\\.+)$", RegexOption.IGNORE_CASE)

    private fun looksCorrupt(text: String) = corrupt.containsMatchIn(text)

    fun isPlaceholderTvgId(id: String): Boolean = placeholderId.matches(id.trim())

    private fun fixName(name: String, tvgName: String): String {
        if (name.isNotEmpty() && !looksCorrupt(name)) return name
        // Часть после первой запятой (хвост строки плейлиста)
        val trimmed = name.substringAfter(',').trim()
        if (trimmed.isNotEmpty() && !looksCorrupt(trimmed)) return trimmed
        if (tvgName.isNotEmpty() && !looksCorrupt(tvgName) && !isPlaceholderTvgId(tvgName)) return tvgName
        // This is reached when every candidate is rejected. Without a comma, substringAfter
        // returns the whole name, so the result equals name.
        return trimmed.ifEmpty { name }
    }

    fun sanitize(channel: Channel): Channel {
        val fixed = fixName(channel.name.trim(), channel.tvgName.trim())
        // Comparing against the trimmed name means a whitespace-only difference keeps the
        // original, untrimmed instance.
        return if (fixed != channel.name.trim()) channel.copy(name = fixed) else channel
    }

    fun sanitizeAll(channels: List<Channel>): List<Channel> = channels.map { sanitize(it) }
}
