package space.renlenia.player.data

/**
 * The title is trimmed, and blank, "n/a", dash or dot titles, or placeholder tvg ids, yield
 * missing.
 */
fun displayTitle(p: Programme?, missing: String): String {
    val t = p?.title?.trim().orEmpty()
    if (t.isEmpty() ||
        t.equals("n/a", ignoreCase = true) ||
        t == "—" || t == "-" || t == ".") {
        return missing
    }
    if (ChannelNames.isPlaceholderTvgId(t)) return missing
    return t
}

/** Распознаёт иконку-плейсхолдер no_epg. */
fun isPlaceholderIconUrl(url: String): Boolean {
    val lower = url.lowercase()
    // Case-insensitive; "no_epg" anywhere in the URL matches.
    return lower.contains("no_epg") || lower.endsWith("/no_epg.png")
}
