package space.renlenia.player.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so entries lacking keys still deserialize: group falls back to
 * "Общие" and catchupDays to zero.
 */
@Serializable
data class Channel(
    val name: String = "",
    val group: String = "Общие",
    val logo: String = "",
    /** M3U tvg-id. */
    val tvgId: String = "",
    /** M3U tvg-name — an alternate channel name some playlists carry. */
    val tvgName: String = "",
    /** M3U tvg-chno — the channel number from the playlist. */
    val chno: String = "",
    /** M3U catchup — how the playlist serves past programmes. */
    val catchup: String = "",
    /** M3U catchup-days — how many days of archive the channel keeps. */
    val catchupDays: Int = 0,
    /** M3U catchup-source — an optional program-archive URL template. */
    val catchupSource: String = "",
    val url: String = ""
)
