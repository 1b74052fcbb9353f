/*
 * Chooses, for each media item, which of up to three media source factories builds its source: an
 * HLS factory that detects access units, a custom multi-audio HLS factory, or the stock factory.
 * createMediaSource derives a compat profile from the item's URI through SourceIdentity and
 * PlaybackCompat and checks the access-unit route first. Otherwise it asks
 * MultiAudioPathController for a path, but only when the flag provider allows it, and logs each
 * decision through PlaybackLog. DRM and load-error settings are passed to every held factory, so
 * whichever route an item takes is configured the same way. The companion build wires the concrete
 * factories around one shared load-error policy.
 */
package space.renlenia.player.data

import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory

import java.util.Locale

/**
 * Routes media items between the stock factory and the custom multi-audio HLS factory.
 *
 * HLS sources whose compat profile is DETECT_ACCESS_UNITS go to [compatAuHls] when it is set.
 * The multi-audio path is used only when the flag is on, the source is not forced to stock,
 * and [MultiAudioPathController] picks the custom path; if creating it fails, the stock
 * factory is used instead.
 */
@UnstableApi
class RoutingMediaSourceFactory(
    private val stock: MediaSource.Factory,
    private val multiAudioHls: MediaSource.Factory,
    private val flagEnabled: () -> Boolean,
    private val compatAuHls: MediaSource.Factory? = null,
) : MediaSource.Factory {

    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        val channel = MultiAudioHlsPolicy.channelTitle(mediaItem)
        // A missing local configuration yields an empty string, which the blank check below maps
        // to HlsCompat.NONE without consulting PlaybackCompat.
        val uri = mediaItem.localConfiguration?.uri?.toString().orEmpty()
        val hlsCompat = if (uri.isBlank()) {
            PlaybackCompat.HlsCompat.NONE
        } else {
            PlaybackCompat.hlsCompatFor(SourceIdentity.sourceKey(uri))
        }
        if (hlsCompat == PlaybackCompat.HlsCompat.DETECT_ACCESS_UNITS && compatAuHls != null) {
            // An item counts as HLS by its declared M3U8 MIME type or by "m3u8" anywhere in the
            // lowercased URI, so a URI ending in INDEX.M3U8 matches. Non-HLS items with this
            // profile fall through to the normal routing below.
            val isHls = mediaItem.localConfiguration?.mimeType == MimeTypes.APPLICATION_M3U8 ||
                uri.lowercase(Locale.ROOT).contains("m3u8")
            if (isHls) {
                PlaybackLog.event(
                    "HLS_COMPAT_MODE",
                    "channel=${channel.take(40)} profile=DETECT_ACCESS_UNITS stage=createMediaSource",
                )
                return compatAuHls.createMediaSource(mediaItem)
            }
        }
        // With FORCE_STOCK or the flag off, the controller is never consulted and the stock path
        // is taken directly.
        val path = if (flagEnabled() && hlsCompat != PlaybackCompat.HlsCompat.FORCE_STOCK) {
            MultiAudioPathController.pathForCreateMediaSource(channel)
        } else {
            MultiAudioHlsPolicy.Path.STOCK
        }
        // The reason follows the same precedence as the path decision: the compat profile outranks
        // the flag, which outranks the controller's answer.
        val reason = when {
            hlsCompat == PlaybackCompat.HlsCompat.FORCE_STOCK -> "hls_compat_force_stock"
            !flagEnabled() -> "flag_off"
            path == MultiAudioHlsPolicy.Path.CUSTOM -> "controller_custom"
            else -> "controller_stock"
        }
        PlaybackLog.event(
            "MULTI_AUDIO_PATH",
            "channel=${channel.take(40)} path=$path " +
                "reason=$reason stage=createMediaSource",
        )
        if (path != MultiAudioHlsPolicy.Path.CUSTOM) {
            return stock.createMediaSource(mediaItem)
        }
        // Any Throwable from the custom factory is logged, including its class name and up to 120
        // characters of its message, and answered with a stock source. A failure on the
        // multi-audio path is therefore not propagated to the player.
        return try {
            multiAudioHls.createMediaSource(mediaItem)
        } catch (t: Throwable) {
            PlaybackLog.event(
                "MULTI_AUDIO_ERROR",
                "stage=createMediaSource channel=${channel.take(40)} " +
                    "exception=${t.javaClass.simpleName}:${t.message?.take(120)}",
            )
            stock.createMediaSource(mediaItem)
        }
    }

    /**
     * Supported types are reported from the stock factory alone.
     */
    override fun getSupportedTypes(): IntArray = stock.supportedTypes

    /**
     * The provider is handed to every held factory, including the optional access-unit one, so a
     * later item gets the same DRM setup whatever route it takes. Returns this for chaining.
     */
    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory {
        stock.setDrmSessionManagerProvider(drmSessionManagerProvider)
        multiAudioHls.setDrmSessionManagerProvider(drmSessionManagerProvider)
        compatAuHls?.setDrmSessionManagerProvider(drmSessionManagerProvider)
        return this
    }

    /**
     * Like the DRM setter, this forwards the policy to all held factories, so the routes handle
     * load errors alike.
     */
    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory {
        stock.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        multiAudioHls.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        compatAuHls?.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        return this
    }

    companion object {
        /**
         * One RenleNiaLiveLoadErrorPolicy instance is shared by the default factory and all three
         * HLS factories built here.
         */
        fun build(
            http: DataSource.Factory,
            extractors: ExtractorsFactory,
            flagEnabled: () -> Boolean,
        ): MediaSource.Factory {
            val loadPolicy = RenleNiaLiveLoadErrorPolicy()
            val defaultFactory = DefaultMediaSourceFactory(http, extractors)
                .setLoadErrorHandlingPolicy(loadPolicy)

            // Stock HLS allows non-IDR keyframes and passes true for exposing CEA-608 captions
            // when none are declared. Chunkless preparation is off, so preparation loads media
            // chunks to learn the formats.
            val stockHls = HlsMediaSource.Factory(http)
                .setExtractorFactory(
                    DefaultHlsExtractorFactory(
                        DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES,
                        true,
                    ),
                )
                .setAllowChunklessPreparation(false)
                .setLoadErrorHandlingPolicy(loadPolicy)
            val stockAll =
                TelevizoStockMediaSourceFactory(defaultFactory, stockHls)

            // The multi-audio factory is the space.renlenia.media3.hls type, configured with the
            // same flags as the stock HLS factory.
            val multiAudioHls = space.renlenia.media3.hls.HlsMediaSource.Factory(http)
                .setExtractorFactory(
                    space.renlenia.media3.hls.DefaultHlsExtractorFactory(
                        DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES,
                        true,
                    ),
                )
                .setLoadErrorHandlingPolicy(loadPolicy)
                .setAllowChunklessPreparation(false)

            /** Stock HLS path that detects access units — used for the DETECT_ACCESS_UNITS compat profile. */
            val detectAuHls = HlsMediaSource.Factory(http)
                .setExtractorFactory(
                    DefaultHlsExtractorFactory(
                        DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
                            DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS,
                        false,
                    ),
                )
                .setAllowChunklessPreparation(false)
                .setLoadErrorHandlingPolicy(loadPolicy)

            // build always supplies the access-unit factory. Its extractor adds
            // FLAG_DETECT_ACCESS_UNITS and passes false for CEA-608 exposure.
            return RoutingMediaSourceFactory(
                stock = stockAll,
                multiAudioHls = multiAudioHls,
                flagEnabled = flagEnabled,
                compatAuHls = detectAuHls,
            )
        }
    }
}
