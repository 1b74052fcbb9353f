/*
 * Turns a user decoder mode and device facts into a hardware-or-software Selection, and logs that
 * choice as a DECODER_POLICY playback event. resolve clamps the mode and forces hardware on TVs
 * even when software was asked for. In auto mode on other devices it defers to
 * DecoderCompatibilityPolicy for the device and codec. label supplies the requested text in each
 * Selection. isHeavyHint separately flags heavy streams from their metrics or from name and URL
 * keywords.
 */
package space.renlenia.player.data

import android.os.Build

/**
 * Hardware vs software decoder policy.
 *
 * Modes: 0=auto, 1=hardware, 2=software (TV blocks SW → HW).
 */
object DecoderPolicy {
    /**
     * Modes are plain ints, and label and resolve clamp any other value into 0..2, so -1 acts as
     * AUTO and 7 acts as SW.
     */
    const val AUTO = 0
    const val HW = 1
    const val SW = 2

    /**
     * selected is "HW" exactly when useHardware is true and "SW" when it is false; reason is a
     * fixed tag naming the branch of resolve that decided.
     */
    data class Selection(
        val useHardware: Boolean,
        val requested: String,
        val selected: String,
        val reason: String,
    )

    fun label(mode: Int): String = when (mode.coerceIn(0, 2)) {
        HW -> "HW"
        SW -> "SW"
        else -> "AUTO"
    }

    fun resolve(
        mode: Int,
        isTv: Boolean,
        manufacturer: String = Build.MANUFACTURER,
        model: String = Build.MODEL,
        codec: String = "",
        videoWidth: Int = 0,
        videoHeight: Int = 0,
        videoFrameRate: Float = 0f,
        channelName: String = "",
        url: String = "",
        engineName: String = "",
    ): Selection {
        val m = mode.coerceIn(0, 2)
        when (m) {
            SW -> {
                // For example, mode 2 with isTv true yields HW with reason
                // tv_sw_blocked_av_desync, while mode 2 on a phone yields SW with reason
                // user_manual_sw.
                if (isTv) {
                    return Selection(
                        useHardware = true,
                        requested = label(SW),
                        selected = "HW",
                        reason = "tv_sw_blocked_av_desync",
                    )
                }
                return Selection(
                    useHardware = false,
                    requested = label(SW),
                    selected = "SW",
                    reason = "user_manual_sw",
                )
            }
            HW -> {
                return Selection(
                    useHardware = true,
                    requested = label(HW),
                    selected = "HW",
                    reason = "user_manual_hw",
                )
            }
            else -> {
                // AUTO
                if (isTv) {
                    return Selection(
                        useHardware = true,
                        requested = label(AUTO),
                        selected = "HW",
                        reason = "android_tv_auto_hw",
                    )
                }
                // Auto mode on a non-TV device is the only path that consults the compatibility
                // policy, which receives the running SDK level along with the device and codec
                // details.
                val compatHint = DecoderCompatibilityPolicy.hint(
                    manufacturer,
                    model,
                    Build.VERSION.SDK_INT,
                    codec,
                    engineName,
                )
                // FORCE_SW and PREFER_SW both pick software; any other hint falls back to hardware
                // with reason phone_auto_hw.
                return when (compatHint) {
                    DecoderCompatibilityPolicy.Hint.FORCE_SW,
                    DecoderCompatibilityPolicy.Hint.PREFER_SW,
                    -> Selection(
                        useHardware = false,
                        requested = label(AUTO),
                        selected = "SW",
                        reason = "device_compat_force_sw",
                    )
                    else -> Selection(
                        useHardware = true,
                        requested = label(AUTO),
                        selected = "HW",
                        reason = "phone_auto_hw",
                    )
                }
            }
        }
    }

    fun isHeavyHint(
        channelName: String,
        url: String,
        codec: String = "",
        videoWidth: Int = 0,
        videoHeight: Int = 0,
        videoFrameRate: Float = 0f,
    ): Boolean {
        // Stream metrics are checked first; the keyword scan below runs only when EnginePolicy
        // does not already mark the stream heavy.
        if (EnginePolicy.isHeavyStream(codec, videoWidth, videoHeight, videoFrameRate)) {
            return true
        }
        // Name and URL are joined and lowercased, so a keyword anywhere in either counts: channel
        // "Sport 4K" or a URL containing "/HEVC/" returns true.
        val key = "$channelName $url".lowercase()
        return key.contains("uhd") || key.contains("4k") || key.contains("2160") ||
            key.contains("hdr") || key.contains("hevc") || key.contains("h265") ||
            key.contains("h.265")
    }

    fun log(
        channel: String,
        engine: String,
        sel: Selection,
        codec: String = "",
        resolution: String = "",
    ) {
        PlaybackLog.event(
            "DECODER_POLICY",
            buildString {
                append("channel=")
                // Channel names are cut to 40 characters, while an empty codec or resolution still
                // appears as codec= or resolution=.
                append(channel.take(40))
                append(" engine=")
                append(engine)
                append(" requested=")
                append(sel.requested)
                append(" selected=")
                append(sel.selected)
                append(" reason=")
                append(sel.reason)
                append(" codec=")
                append(codec)
                append(" resolution=")
                append(resolution)
            },
        )
    }
}
