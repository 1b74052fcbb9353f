/*
 * Routes each media item to a dedicated HLS factory or to the default factory, judged by the
 * item's MIME type and URI. DRM and load-error settings are copied into both factories, so items
 * take the same configuration whichever path they are sent down.
 */
package space.renlenia.player.data

import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

@UnstableApi
internal class TelevizoStockMediaSourceFactory(
    private val defaults: DefaultMediaSourceFactory,
    private val hls: HlsMediaSource.Factory,
) : MediaSource.Factory {

    // DASH, SmoothStreaming, HLS, other
    override fun getSupportedTypes(): IntArray = intArrayOf(0, 1, 2, 4)

    /**
     * Items without a local configuration are never treated as HLS. The URI check ignores case and
     * matches anywhere, so a query such as "?type=M3U8" also counts.
     */
    private fun isHls(mediaItem: MediaItem): Boolean {
        val config = mediaItem.localConfiguration ?: return false
        if (config.mimeType == MimeTypes.APPLICATION_M3U8) return true
        return config.uri.toString().lowercase().contains("m3u8")
    }

    override fun createMediaSource(mediaItem: MediaItem): MediaSource =
        if (isHls(mediaItem)) hls.createMediaSource(mediaItem) else defaults.createMediaSource(mediaItem)

    /**
     * Returns this rather than an inner factory, so chained setters keep configuring both paths.
     */
    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory {
        defaults.setDrmSessionManagerProvider(drmSessionManagerProvider)
        hls.setDrmSessionManagerProvider(drmSessionManagerProvider)
        return this
    }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory {
        defaults.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        hls.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        return this
    }
}
