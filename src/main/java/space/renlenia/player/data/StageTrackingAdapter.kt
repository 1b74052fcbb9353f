/*
 * Marks are deduplicated by comparing VideoStartStages.generation with the last generation seen on
 * each side. A new generation therefore rearms both marks without recreating the adapter. Input is
 * marked from both clear and secure queue calls. Output is marked only when a buffer is rendered,
 * either by render=true or by a timestamped release. Every other call passes straight through to
 * the delegate.
 */
package space.renlenia.player.data

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Bundle
import android.os.Handler
import android.os.PersistableBundle
import android.view.Surface
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.CryptoInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import java.nio.ByteBuffer

/**
 * Decorator around a {@link MediaCodecAdapter} that forwards every call and
 * records marks in {@link VideoStartStages} once per generation: on the first
 * queued input buffer and on the first output buffer released for rendering.
 */
@UnstableApi
internal class StageTrackingAdapter(
    private val delegate: MediaCodecAdapter,
) : MediaCodecAdapter {

    /**
     * Last generation marked on the input and output side. Starting at Int.MIN_VALUE makes the
     * first call mark, unless the generation itself is Int.MIN_VALUE.
     */
    @Volatile private var inputGen: Int = Int.MIN_VALUE
    @Volatile private var outputGen: Int = Int.MIN_VALUE

    private fun noteInput() {
        val gen = VideoStartStages.generation
        // Repeated queue calls within one generation return here, so stage 6 is marked once per
        // generation. For example, generation 4 marks only on its first queued buffer, and
        // generation 5 rearms the mark.
        if (gen == inputGen) return
        inputGen = gen
        // Stage 6: first input buffer queued to the decoder.
        VideoStartStages.mark(6, gen)
    }

    private fun noteOutput() {
        val gen = VideoStartStages.generation
        if (gen == outputGen) return
        outputGen = gen
        // Reached once per generation, on the first rendered release. VideoStartStages decides
        // what that records.
        VideoStartStages.noteFirstOutputReleased(gen)
    }

    override fun getMetrics(): PersistableBundle = delegate.getMetrics()

    override fun needsReconfiguration(): Boolean = delegate.needsReconfiguration()

    override fun queueSecureInputBuffer(
        index: Int, offset: Int, info: androidx.media3.decoder.CryptoInfo,
        presentationTimeUs: Long, flags: Int,
    ) {
        noteInput()
        delegate.queueSecureInputBuffer(index, offset, info, presentationTimeUs, flags)
    }

    override fun queueInputBuffer(
        index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int,
    ) {
        noteInput()
        delegate.queueInputBuffer(index, offset, size, presentationTimeUs, flags)
    }

    override fun registerOnBufferAvailableListener(
        listener: MediaCodecAdapter.OnBufferAvailableListener,
    ) = delegate.registerOnBufferAvailableListener(listener)

    override fun releaseOutputBuffer(index: Int, render: Boolean) {
        // Only buffers that are actually rendered count as output.
        if (render) noteOutput()
        delegate.releaseOutputBuffer(index, render)
    }

    override fun releaseOutputBuffer(index: Int, renderTimestampNs: Long) {
        // A timestamped release always renders the buffer, so it counts as output without a render
        // flag.
        noteOutput()
        delegate.releaseOutputBuffer(index, renderTimestampNs)
    }

    override fun dequeueInputBufferIndex(): Int = delegate.dequeueInputBufferIndex()

    override fun dequeueOutputBufferIndex(info: MediaCodec.BufferInfo): Int =
        delegate.dequeueOutputBufferIndex(info)

    override fun detachOutputSurface() = delegate.detachOutputSurface()

    /**
     * Flushing leaves both generations untouched, so a flush within the same generation does not
     * repeat either mark.
     */
    override fun flush() = delegate.flush()

    override fun getInputBuffer(index: Int): ByteBuffer? = delegate.getInputBuffer(index)

    override fun getOutputBuffer(index: Int): ByteBuffer? = delegate.getOutputBuffer(index)

    override fun getOutputFormat(): MediaFormat = delegate.getOutputFormat()

    override fun release() = delegate.release()

    override fun setOnFrameRenderedListener(
        listener: MediaCodecAdapter.OnFrameRenderedListener,
        handler: Handler,
    ) = delegate.setOnFrameRenderedListener(listener, handler)

    override fun setOutputSurface(surface: Surface) = delegate.setOutputSurface(surface)

    override fun setParameters(params: Bundle) = delegate.setParameters(params)

    override fun setVideoScalingMode(scalingMode: Int) = delegate.setVideoScalingMode(scalingMode)
}
