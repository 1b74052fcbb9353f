package space.renlenia.player.data

/**
 * Flags network-heavy channels (listed media IDs, or UHD/4K/2160 in title or URL)
 * and logs the heavy profile when such a channel is tuned.
 */
object HeavyBufferCanary {

    /** Legacy startup buffer for heavy channels; reported in telemetry only. */
    const val STARTUP_BUFFER_MS = 4500

    /** Legacy rebuffer buffer for heavy channels; reported in telemetry only. */
    const val REBUFFER_BUFFER_MS = 9000

    /** Legacy live offset target for heavy channels. */
    const val LIVE_TARGET_OFFSET_MS = 8_500L

    /** Legacy live offset floor. */
    const val LIVE_MIN_OFFSET_MS = 6_000L

    /** Legacy live offset ceiling. */
    const val LIVE_MAX_OFFSET_MS = 14_000L

    /** Whether the currently tuned channel is a heavy one. */
    @Volatile
    var active: Boolean = false
        /**
         * Changed only by applyForTune and clear.
         */
        private set

    private val CHANNEL_IDS = setOf(
        "1834635206",
        "7424719701",
        "4863629317",
        "4094649030",
        "8046387493",
        "9186685241",
        "2044019591",
        "5506672792",
        "8739751986",
        "7609624569",
    )

    @Volatile
    private var activeChannelId: String = ""

    /**
     * Takes the digit run in ".../channel/<segment>/<digits>.m3u8". The pattern is unanchored, so
     * the first match anywhere in the URL is used.
     */
    private val CHANNEL_URL_ID = Regex("/channel/[^/]+/(\\d+)\\.m3u8")

    fun applyForTune(url: String, channelName: String): Boolean {
        val heavy = isHeavyChannel(url, channelName)
        active = heavy
        // The id is empty when the channel was flagged by keyword and the URL has no matching id.
        activeChannelId = if (heavy) channelIdFromUrl(url).orEmpty() else ""
        if (heavy) {
            // This only logs. The legacy constants are reported, and nothing here changes
            // buffering or live offset.
            PlaybackLog.event(
                "HEAVY_PROFILE_APPLIED",
                "channel=${channelName.take(40)} id=$activeChannelId mode=telemetry_only " +
                    "loadControl=stock_50_50_2.5_5 liveOffset=auto " +
                    "legacyStartupBuffer=$STARTUP_BUFFER_MS legacyRebufferBuffer=$REBUFFER_BUFFER_MS " +
                    "legacyLiveOffset=$LIVE_TARGET_OFFSET_MS",
            )
        }
        return heavy
    }

    fun clear() {
        active = false
        activeChannelId = ""
    }

    fun isHeavyChannel(url: String, channelName: String = ""): Boolean {
        val id = channelIdFromUrl(url)
        if (id != null && id in CHANNEL_IDS) {
            return true
        }
        // The match is a case-insensitive substring test, so "uhd", "4k" or "2160" anywhere in the
        // name, path or query makes the channel heavy.
        val hay = "$channelName $url".lowercase()
        return hay.contains("uhd") || hay.contains("4k") || hay.contains("2160")
    }

    fun channelIdFromUrl(url: String): String? {
        return CHANNEL_URL_ID.find(url)?.groupValues?.get(1)
    }
}
