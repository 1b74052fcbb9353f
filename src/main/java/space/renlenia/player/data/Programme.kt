/*
 * One guide entry: channel id, title, optional description, start and stop times.
 */
package space.renlenia.player.data

data class Programme(
    val channelId: String,
    val startMs: Long,
    val stopMs: Long,
    val title: String,
    val desc: String = ""
)
