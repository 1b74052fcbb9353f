/*
 * Stand-in for the extractor factory of the player's own media3 HLS fork (see HlsMediaSource
 * here): it wraps the stock androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory.
 */
package space.renlenia.media3.hls;

public final class DefaultHlsExtractorFactory {
    final androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory stock;

    public DefaultHlsExtractorFactory(int payloadReaderFactoryFlags, boolean exposeCea608WhenMissingDeclarations) {
        stock = new androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory(
                payloadReaderFactoryFlags, exposeCea608WhenMissingDeclarations);
    }
}
