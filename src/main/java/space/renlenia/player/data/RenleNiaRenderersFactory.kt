/*
 * Configures the ExoPlayer renderers to prefer FFmpeg extension renderers, control which
 * MediaCodec decoders are offered and in what order, and wrap the codec adapter factory with stage
 * tracking. Everything is set up in the constructor's init block. Each codec request then passes
 * through the selector lambda and, where the ordering helper calls back, through sortDecoders. The
 * companion's shared flag means the FFmpeg probe and log lines are written once per process, not
 * once per factory.
 */
package space.renlenia.player.data

import android.content.Context
import android.os.Build
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

/**
 * - PREFER FFmpeg extension renderers
 * - deterministic decoder ordering (software hoist when requested)
 */
@UnstableApi
class RenleNiaRenderersFactory(
    context: Context,
    private val softwareVideo: Boolean,
) : DefaultRenderersFactory(context) {
    /**
     * Computed once per factory; in this file it is used only as a label in the FFmpeg log.
     */
    private val tvBox = DevicePerf.preferRemoteBrowse(context)

    init {
        // Lets the player try the next decoder in the list when one fails to initialise, so the
        // order built below matters.
        setEnableDecoderFallback(true)

        // KRITIKUS: FFmpeg (extension) renderer mindig jelen legyen.
        setExtensionRendererMode(EXTENSION_RENDERER_MODE_PREFER)
        // With software video the renderer gets no joining window; otherwise it may take up to 5
        // seconds to join.
        setAllowedVideoJoiningTimeMs(if (softwareVideo) 0L else 5_000L)

        // Returning an empty list for MPEG L1/L2 leaves the MediaCodec audio renderer with no
        // decoder for them. Under PREFER mode the FFmpeg renderer sits earlier in the list, so it
        // handles them.
        setMediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
            when (mimeType) {
                // MPEG L1/L2 audio: ne próbálja meg a stock decodert, maradjon FFmpeg path.
                "audio/mpeg-L1", "audio/mpeg-L2" -> emptyList()
                else ->
                    try {
                        val baseDecoders =
                            MediaCodecUtil.getDecoderInfos(
                                mimeType,
                                requiresSecureDecoder,
                                requiresTunnelingDecoder,
                            )
                        // sortDecoders is passed in as a callback; the shown code does not decide
                        // whether it is applied.
                        PlaybackCompat.orderVideoDecoders(
                            mimeType,
                            baseDecoders,
                        ) { sortDecoders(it) }
                    } catch (_: Exception) {
                        // Any failure while querying or ordering falls back to the library's
                        // default, unsorted selection.
                        MediaCodecSelector.DEFAULT.getDecoderInfos(
                            mimeType,
                            requiresSecureDecoder,
                            requiresTunnelingDecoder,
                        )
                    }
            }
        }

        logFfmpegOnce(tvBox)
    }

    /**
     * The sorts are stable, so ties keep the MediaCodecUtil order. In software mode, [hw
     * c2.qti.avc, sw omx.google.h264, sw c2.android.avc] becomes c2.android.avc, omx.google.h264,
     * c2.qti.avc.
     */
    private fun sortDecoders(
        decoders: List<MediaCodecInfo>,
    ): List<MediaCodecInfo> =
        if (softwareVideo) {
            decoders.sortedWith(
                compareBy<MediaCodecInfo> { if (it.hardwareAccelerated) 1 else 0 }
                    .thenBy { info ->
                        val name = info.name.lowercase()
                        when {
                            name.contains("c2.android") -> 0
                            name.contains("omx.google") -> 1
                            else -> 2
                        }
                    },
            )
        } else {
            // Boolean true sorts above false, so hardware decoders come first.
            decoders.sortedByDescending { it.hardwareAccelerated }
        }

    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink =
        DefaultAudioSink
            .Builder(context)
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .build()

    /**
     * Wraps the default factory instead of replacing it, so codec creation still goes through the
     * parent's adapter.
     */
    public override fun getCodecAdapterFactory(): MediaCodecAdapter.Factory =
        StageTrackingCodecAdapterFactory(super.getCodecAdapterFactory())

    companion object {
        // Volatile makes the flag's write visible to other threads, so factories created later
        // skip the logging.
        @Volatile
        private var ffmpegLogged = false

        private fun logFfmpegOnce(tvBox: Boolean) {
            if (ffmpegLogged) return
            ffmpegLogged = true
            // Joins the supported ABIs with commas, for example "arm64-v8a,armeabi-v7a", or uses
            // "-" if reading them throws.
            val abi =
                runCatching {
                    buildString {
                        Build.SUPPORTED_ABIS.forEachIndexed { index, supportedAbi ->
                            if (index > 0) append(",")
                            append(supportedAbi)
                        }
                    }
                }.getOrDefault("-")
            // Each FFmpeg call is wrapped in runCatching, so a native library that is missing or
            // broken yields false or empty here rather than throwing out of the constructor.
            val jniLoaded = runCatching { FfmpegLibrary.probeNativeLoad() }.getOrDefault(false)
            val loadError = runCatching { FfmpegLibrary.getLastLoadError() }.getOrNull().orEmpty()
            PlaybackLog.event(
                "FFMPEG_NATIVE_LOAD",
                "abi=$abi library=ffmpegJNI loadAttempted=true " +
                    "loadSuccess=$jniLoaded exceptionClass=${if (loadError.isBlank()) "-" else loadError.substringAfterLast(':')} " +
                    "exceptionMessage=${(if (loadError.isBlank()) "-" else loadError).take(350)} " +
                    "model=${Build.MODEL} sdk=${Build.VERSION.SDK_INT}",
            )
            val available = runCatching { FfmpegLibrary.isAvailable() }.getOrDefault(false)
            val version = runCatching { FfmpegLibrary.getVersion() }.getOrNull().orEmpty()
            val supportsMpegL2 = runCatching { FfmpegLibrary.supportsFormat("audio/mpeg-L2") }.getOrDefault(false)
            PlaybackLog.event(
                "FFMPEG_DECODER_PROBE",
                "device=${Build.DEVICE} model=${Build.MODEL} abi=$abi " +
                    "mp2=${hasDecoder("mp2")} mp2float=${hasDecoder("mp2float")} " +
                    "mp1=${hasDecoder("mp1")} mp3=${hasDecoder("mp3")} " +
                    "aac=${hasDecoder("aac")} ac3=${hasDecoder("ac3")} eac3=${hasDecoder("eac3")} " +
                    "version=${version.ifBlank { "-" }}",
            )
            PlaybackLog.event(
                "FFMPEG_AUDIO_EXT",
                "available=$available " +
                    "version=${version.ifBlank { "-" }} " +
                    "mpegL2=$supportsMpegL2 " +
                    "ffmpegSupportsMp2=$supportsMpegL2 " +
                    "mode=PREFER " +
                    "tvBox=$tvBox " +
                    "model=${Build.MODEL} sdk=${Build.VERSION.SDK_INT} " +
                    "role=${if (tvBox) "tv_pcm_volume" else "televizo_prefer"} " +
                    "factory=RenleNiaRenderersFactory jni=phase1_native_load_fix " +
                    "loadError=${(if (loadError.isBlank()) "-" else loadError).take(200)}",
            )
        }

        private fun hasDecoder(name: String): Boolean =
            runCatching { FfmpegLibrary.hasDecoder(name) }.getOrDefault(false)
    }
}
