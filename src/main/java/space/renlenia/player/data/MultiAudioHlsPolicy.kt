/*
 * Chooses whether a muxed HLS stream with several audio tracks plays on the stock path or the
 * custom path. decide() runs a fixed chain of checks and returns the first failing reason, or
 * CUSTOM only when the stream is HLS, the flag is on and a probe found at least two audio PIDs.
 * The string overload builds a MediaItem so both entry points share the same rules.
 */
package space.renlenia.player.data

import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import java.util.Locale

/**
 * Muxed HLS multi-audio path selection (stock vs custom).
 */
@UnstableApi
object MultiAudioHlsPolicy {
    const val PREF_KEY = "multi_audio_muxed_hls"

    enum class Path { STOCK, CUSTOM }

    data class Decision(
        val path: Path,
        val reason: String,
        val channel: String = ""
    ) {
        val useCustom: Boolean get() = path == Path.CUSTOM
    }

    /**
     * Uses the metadata title when it is not blank, otherwise the local configuration tag if that
     * tag is a String, otherwise an empty string.
     */
    fun channelTitle(mediaItem: MediaItem): String {
        val t = mediaItem.mediaMetadata.title?.toString().orEmpty()
        if (t.isNotBlank()) return t
        return mediaItem.localConfiguration?.tag as? String ?: ""
    }

    fun isWhitelisted(channel: String): Boolean = channel.isNotBlank()

    /**
     * Works on the DualAudioMemory-normalized name; any name containing both "animal" and "planet"
     * matches, so spaced and joined forms both pass.
     */
    fun wantsImmediateCustom(channel: String): Boolean {
        val norm = DualAudioMemory.norm(channel)
        if (norm.isEmpty()) return false
        return norm.contains("animal planet") ||
            norm.contains("animalplanet") ||
            norm.contains("animal planet hd") ||
            (norm.contains("animal") && norm.contains("planet"))
    }

    fun decide(mediaItem: MediaItem, flagEnabled: Boolean, probe: MultiAudioPmtProbe.Result? = null): Decision {
        val ch = channelTitle(mediaItem)
        val cfg = mediaItem.localConfiguration
        val mimeType = cfg?.mimeType.orEmpty()
        val uriStr = cfg?.uri?.toString().orEmpty().lowercase(Locale.ROOT)
        // A stream counts as HLS if any one of three tests passes: the m3u8 MIME type, ".m3u8"
        // anywhere in the lowercased URI, or EnginePolicy.isHls.
        val isHls =
            mimeType.equals(MimeTypes.APPLICATION_M3U8, ignoreCase = true) ||
                uriStr.contains(".m3u8") ||
                EnginePolicy.isHls(uriStr)
        // The order sets the reported reason: for example, an HLS item with the flag on and a
        // probe reporting one audio PID stops at "probe_lt_2".
        if (!isHls) return Decision(Path.STOCK, "not_hls", ch)
        if (!flagEnabled) return Decision(Path.STOCK, "flag_off", ch)
        if (probe == null) return Decision(Path.STOCK, "probe_pending", ch)
        if (probe.audioPidCount < 2) return Decision(Path.STOCK, "probe_lt_2", ch)
        return Decision(Path.CUSTOM, "dual_pid", ch)
    }

    fun decide(
        channel: String,
        url: String,
        flagEnabled: Boolean,
        probe: MultiAudioPmtProbe.Result?
    ): Decision {
        // Rebuilds a MediaItem through PlayerFactory so the string inputs go through the same HLS
        // detection as a real item.
        val item = PlayerFactory.mediaItem(url, 0, true, channelTitle = channel)
        return decide(item, flagEnabled, probe)
    }
}
