/*
 * Supplies a video frame metadata listener that does nothing when a frame is about to be rendered.
 */
package space.renlenia.player.ui

import android.media.MediaFormat
import androidx.media3.common.Format
import androidx.media3.exoplayer.video.VideoFrameMetadataListener

internal object NoOpFrameMetadataListener : VideoFrameMetadataListener {
    override fun onVideoFrameAboutToBeRendered(
        presentationTimeUs: Long,
        releaseTimeNs: Long,
        format: Format,
        mediaFormat: MediaFormat?,
    ) {
    }
}
