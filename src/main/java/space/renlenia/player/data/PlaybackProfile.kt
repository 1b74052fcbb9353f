/*
 * Picks a profile. Archive content always gets ARCHIVE; otherwise a URL containing ".mp4" but
 * neither "m3u8" nor "/channel/" is VOD, and every other URL is LIVE_FAST.
 */
package space.renlenia.player.data

enum class PlaybackProfile {
    LIVE_FAST,
    ARCHIVE,
    VOD;

    companion object {
        fun forContent(isArchive: Boolean, url: String = ""): PlaybackProfile {
            if (isArchive) return ARCHIVE
            val clean = url.lowercase()
            return if (clean.contains(".mp4") && !clean.contains("m3u8") && !clean.contains("/channel/")) {
                VOD
            } else {
                LIVE_FAST
            }
        }
    }
}
