package space.renlenia.player.data

import android.content.Context
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

/**
 * Per-channel playback compatibility state: the decoder mode and HLS compat profile used for the
 * active source, remembered per source through [ChannelPlaybackModeStore].
 *
 * @see ChannelPlaybackModeStore
 */
object PlaybackCompat {

    /** How far the HLS compatibility handling goes for the active source. NONE leaves everything alone. */
    enum class HlsCompat {
        NONE,
        FORCE_STOCK,
        DETECT_ACCESS_UNITS,
    }

    /** [DEFAULT] is what a channel without a stored mode starts on. [ALTERNATE_CODEC] moves the first
     * decoder of the list to the end so the next one is tried first. [COMPAT_SW] puts software
     * decoders ahead of hardware ones. */
    enum class DecoderMode {
        DEFAULT,
        ALTERNATE_CODEC,
        COMPAT_SW,
    }

    @Volatile var decoderMode: DecoderMode = DecoderMode.DEFAULT
        set(mode) {
            field = mode
        }
    @Volatile var hlsCompatProfile: HlsCompat = HlsCompat.NONE; private set
    @Volatile private var probingDefault: Boolean = false
    val isProbingDefault: Boolean get() = probingDefault

    @Volatile private var activeSourceKey: String = ""

    internal fun isSoftware(info: MediaCodecInfo): Boolean {
        // Software decoders: Android C2 / Google OMX names, or anything not hardware accelerated.
        val n = info.name.lowercase()
        return n.startsWith("c2.android.") ||
            n.startsWith("omx.google.") ||
            !info.hardwareAccelerated
    }

    /** Start a tune: remember the source, load its stored mode (or the defaults when there is none
     * or the default is being probed again) and log it. Returns true if the decoder mode changed. */
    fun beginTune(context: Context, sourceKey: String, generation: Int, channel: String): Boolean {
        ChannelPlaybackModeStore.init(context)
        val before = decoderMode
        activeSourceKey = sourceKey
        val cached = ChannelPlaybackModeStore.get(sourceKey)
        // Probing applies only to a source that already has a stored mode and that the store says
        // to retry; such a source starts on the defaults again.
        probingDefault = cached != null && ChannelPlaybackModeStore.shouldProbeDefault(cached)
        if (cached == null || probingDefault) {
            decoderMode = DecoderMode.DEFAULT
            hlsCompatProfile = HlsCompat.NONE
        } else {
            decoderMode = cached.decoder
            hlsCompatProfile = cached.hls
        }
        PlaybackLog.event("CHANNEL_PLAYBACK_MODE", "channel=${channel.take(40)} sourceKey=$sourceKey generation=$generation decoderMode=$decoderMode hlsCompat=$hlsCompatProfile stored=${cached?.let { "${it.decoder}/${it.hls}/ok${it.okCount}" } ?: "none"} probeDefault=$probingDefault")
        // Only a decoder mode change is reported. A change of HLS profile alone returns false.
        return before != decoderMode
    }

    fun hasAlternateDecoder(mimeType: String): Boolean = runCatching {
        // Two or more decoders are needed for ALTERNATE_CODEC to change anything. A failed codec
        // query counts as no alternate.
        MediaCodecUtil.getDecoderInfos(mimeType, false, false).size >= 2
    }.getOrDefault(false)

    fun hasSoftwareDecoder(mimeType: String): Boolean = runCatching {
        // A failed codec query counts as having no software decoder.
        MediaCodecUtil.getDecoderInfos(mimeType, false, false).any { isSoftware(it) }
    }.getOrDefault(false)

    /** Only the source that is tuning right now gets the current HLS compat profile.
     * Any other source falls back to NONE. */
    fun hlsCompatFor(sourceKey: String): HlsCompat =
        if (sourceKey == activeSourceKey) hlsCompatProfile else HlsCompat.NONE

    /** On the first frame of the active source: a non-default mode is recorded as a success;
     * if the defaults work, any stored mode for the source is cleared. */
    fun onFirstFrame(sourceKey: String) {
        // A first frame from any source other than the one last passed to beginTune is ignored, so
        // it never records or clears a stored mode.
        if (sourceKey != activeSourceKey) return
        if (decoderMode != DecoderMode.DEFAULT || hlsCompatProfile != HlsCompat.NONE) {
            ChannelPlaybackModeStore.noteSuccess(sourceKey, decoderMode, hlsCompatProfile)
        } else if (ChannelPlaybackModeStore.get(sourceKey) != null) {
            ChannelPlaybackModeStore.clear(sourceKey, "default_works_again")
        }
        // A probe ends on the first frame, whether or not the defaults were in use.
        probingDefault = false
    }

    fun orderVideoDecoders(
        mimeType: String,
        list: List<MediaCodecInfo>,
        base: (List<MediaCodecInfo>) -> List<MediaCodecInfo>,
    ): List<MediaCodecInfo> {
        val ordered = base(list)
        // Audio and lists with fewer than two entries come back as base ordered them, whatever the
        // mode.
        if (!MimeTypes.isVideo(mimeType) || ordered.size < 2) return ordered
        return when (decoderMode) {
            DecoderMode.DEFAULT -> ordered
            // Example: [A, B, C] becomes [B, C, A].
            DecoderMode.ALTERNATE_CODEC -> ordered.drop(1) + ordered.first()
            // sortedBy is stable, so software decoders keep their relative order, and so do
            // hardware ones.
            DecoderMode.COMPAT_SW -> ordered.sortedBy { if (isSoftware(it)) 0 else 1 }
        }
    }

    fun setHlsCompat(profile: HlsCompat) {
        hlsCompatProfile = profile
    }
}
