/*
 * Keeps normalized channel names loaded from Prefs in memory, matches channels against them
 * exactly or by substring, and on remember saves the raw title to Prefs and adds its normalized
 * form.
 */
package space.renlenia.player.data

/**
 * Каналы, на которых встречался multi-audio; список хранится в Prefs.
 */
object DualAudioMemory {
    @Volatile
    private var knownNorm: Set<String> = emptySet()

    fun load(prefs: Prefs) {
        knownNorm = prefs.dualAudioChannelKeys()
    }

    /**
     * For example, " Ёлка " becomes "елка".
     */
    fun norm(channel: String): String =
        channel.trim().lowercase().replace('ё', 'е')

    fun isKnown(channel: String): Boolean {
        val n = norm(channel)
        if (n.isEmpty()) return false
        if (knownNorm.contains(n)) return true
        // Matches in both directions, so "tv1 hd" matches a known "tv1".
        return knownNorm.any { k -> n.contains(k) || k.contains(n) }
    }

    fun remember(channel: String, prefs: Prefs) {
        val title = channel.trim()
        if (title.isEmpty()) return
        val n = norm(title)
        if (n.isEmpty() || knownNorm.contains(n)) return
        prefs.addDualAudioChannel(title)
        // Assigns a new set rather than changing the old one, so readers of the volatile field
        // always see a whole set.
        knownNorm = knownNorm + n
        PlaybackLog.event("MULTI_AUDIO_LEARNED", "channel=${title.take(40)} known=${knownNorm.size}")
    }
}
