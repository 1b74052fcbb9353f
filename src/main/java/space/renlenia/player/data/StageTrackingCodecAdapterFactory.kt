/*
 * Intercepts codec adapter creation. Non-video formats go straight to the delegate. For video, it
 * marks stage 4 before the delegate builds the adapter, notes the decoder name and marks stage 5
 * after, then returns the adapter wrapped in StageTrackingAdapter.
 */
package space.renlenia.player.data

import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter

/** Wraps the delegate codec adapter factory to log the video [MediaCodec] name and creation stages. */
@UnstableApi
class StageTrackingCodecAdapterFactory(
  private val delegate: MediaCodecAdapter.Factory,
) : MediaCodecAdapter.Factory {

  override fun createAdapter(configuration: MediaCodecAdapter.Configuration): MediaCodecAdapter {
    val isVideo = MimeTypes.isVideo(configuration.format.sampleMimeType)
    if (!isVideo) {
      return delegate.createAdapter(configuration)
    }

    // Read once so both stage marks report the same generation.
    val generation = VideoStartStages.generation
    val codec = configuration.codecInfo.name
    val mime = configuration.format.sampleMimeType
    val mode = PlaybackCompat.decoderMode
    VideoStartStages.mark(
      4,
      generation,
      "decoder=$codec mime=$mime mode=$mode",
    )
    val adapter = delegate.createAdapter(configuration)
    VideoStartStages.noteVideoDecoder(codec)
    VideoStartStages.mark(
      5,
      generation,
      "decoder=$codec",
    )
    return StageTrackingAdapter(adapter)
  }
}
