/*
 * Stand-in for the player's own fork of the media3 HLS module (space.renlenia.media3.hls, the
 * multi-audio HLS path), which no registry serves. It hands every call on to the stock
 * androidx.media3.exoplayer.hls.HlsMediaSource.Factory, with the extractor factory here that
 * passes every audio track of a muxed TS on. Only the members the app calls.
 */
package space.renlenia.media3.hls;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

public final class HlsMediaSource {

    private HlsMediaSource() {
    }

    public static final class Factory implements MediaSource.Factory {
        private final androidx.media3.exoplayer.hls.HlsMediaSource.Factory stock;

        public Factory(DataSource.Factory dataSourceFactory) {
            stock = new androidx.media3.exoplayer.hls.HlsMediaSource.Factory(dataSourceFactory);
        }

        public Factory setExtractorFactory(DefaultHlsExtractorFactory extractorFactory) {
            stock.setExtractorFactory(extractorFactory);
            return this;
        }

        public Factory setAllowChunklessPreparation(boolean allow) {
            stock.setAllowChunklessPreparation(allow);
            return this;
        }

        @Override
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
            stock.setLoadErrorHandlingPolicy(policy);
            return this;
        }

        @Override
        public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) {
            stock.setDrmSessionManagerProvider(provider);
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return stock.getSupportedTypes();
        }

        @Override
        public MediaSource createMediaSource(MediaItem mediaItem) {
            return stock.createMediaSource(mediaItem);
        }
    }
}
