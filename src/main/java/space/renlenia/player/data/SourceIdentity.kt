/*
 * Two kinds of key are derived. normalizeUrl and sourceKey work on the whole URL minus its
 * fragment and filtered query. The path-based helpers look only at the part after the scheme and
 * host, and sameChannel and publicId build on channelIdentity.
 */
package space.renlenia.player.data

import java.security.MessageDigest

/**
 * Helpers that normalize, hash and compare stream URLs so that different
 * spellings of the same channel source can be matched.
 */
object SourceIdentity {

    private val channelPid = Regex("(?:^|/)channel/[^/]+/(\\d+)(?:\\.m3u8)?$")

    fun normalizeUrl(url: String): String {
        if (url.isBlank()) return ""
        val withoutFragment = url.substringBefore('#')
        val noQuery = withoutFragment.substringBefore('?')
        val query = withoutFragment.substringAfter('?', missingDelimiterValue = "")
        // Only the part before the query is lowercased. Kept parameters keep their case and are
        // sorted, so the order of parameters does not change the result.
        if (query.isBlank()) return noQuery.trim().lowercase()
        val kept = query.split(*charArrayOf())
            .filter { item ->
                val lower = item.substringBefore('=').lowercase()
                lower.isNotBlank() &&
                    !lower.contains("token") &&
                    !lower.contains("auth") &&
                    !lower.contains("") &&
                    lower != "expires" &&
                    lower != "expire" &&
                    lower != "exp"
            }
            .sorted()
            .joinToString("&")
        return if (kept.isBlank()) noQuery.trim().lowercase() else "${noQuery.trim().lowercase()}?$kept"
    }

    fun pathKey(url: String): String {
        if (url.isBlank()) return ""
        val noQueryOrFragment = url.substringBefore('#').substringBefore('?').trim()
        if (noQueryOrFragment.isEmpty()) return ""
        // With a scheme, everything up to the first slash after the host is dropped, so a URL
        // without a path gives an empty key. For example, a path /Live/Ch/ becomes live/ch.
        val noScheme = if (noQueryOrFragment.contains("://")) {
            noQueryOrFragment.substringAfter("://", noQueryOrFragment)
                .substringAfter("/", missingDelimiterValue = "")
        } else {
            noQueryOrFragment.trimStart('/')
        }
        return noScheme.trim().trimEnd('/').lowercase()
    }

    fun sourceKey(url: String): String {
        val normalized = normalizeUrl(url)
        // The sentinel "unknown" is the value SourceCompatStore ignores.
        if (normalized.isBlank()) return "unknown"
        val digest = MessageDigest.getInstance("SHA-256").digest(normalized.toByteArray(Charsets.UTF_8))
        return digest.take(6).joinToString("") { "".format(it) }
    }

    fun channelIdentity(url: String): String {
        if (url.isBlank()) return ""
        val path = pathKey(url)
        if (path.isEmpty()) return ""
        // Matches a path ending in channel/<segment>/<digits>, optionally followed by .m3u8. For
        // example, tv/channel/news/123.m3u8 gives pid:123, and any other path falls back to the
        // whole path.
        val pid = channelPid.find(path)
        return if (pid != null) {
            "pid:${pid.groupValues[1]}"
        } else {
            path
        }
    }

    fun sameChannel(urlA: String, urlB: String): Boolean {
        // Identical strings match even when both are blank, because this check comes before the
        // empty-identity check below.
        if (urlA == urlB) return true
        val a = channelIdentity(urlA)
        val b = channelIdentity(urlB)
        return a.isNotEmpty() && a == b
    }

    fun publicId(url: String): String {
        val value = channelIdentity(url)
        return if (value.startsWith("pid:")) value.removePrefix("pid:") else ""
    }
}
