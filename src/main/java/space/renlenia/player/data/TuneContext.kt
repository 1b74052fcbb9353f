/*
 * Immutable record identifying one tune attempt for logs. EMPTY, with generation -1, stands for no
 * attempt.
 */
package space.renlenia.player.data

data class TuneContext(
    val generation: Int,
    val channelName: String,
    val sourceKey: String,
    val originalUrlHash: String,
    val mediaPeriodIdentity: String? = null,
) {
    fun logId(): String =
        "channel=${channelName.take(40)} sourceKey=$sourceKey generation=$generation"

    companion object {
        val EMPTY = TuneContext(-1, "", "unknown", "")

        /**
         * Channel names are cut to 40 characters. The URL hash is String.hashCode in hex, so a
         * negative hash gives a leading minus sign.
         */
        fun from(
            generation: Int,
            channelName: String,
            mediaUrl: String,
        ): TuneContext = TuneContext(
            generation = generation,
            channelName = channelName.take(40),
            sourceKey = SourceIdentity.sourceKey(mediaUrl),
            originalUrlHash = mediaUrl.hashCode().toString(16),
        )
    }
}
