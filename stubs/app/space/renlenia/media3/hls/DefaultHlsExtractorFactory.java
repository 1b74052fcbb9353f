/*
 * Stand-in for the extractor factory of the player's own media3 HLS fork (see HlsMediaSource
 * here). It does the fork's one job: every audio track of a muxed TS reaches the player, not only
 * the first. Stock media3 reads HLS TS in its HLS mode, which keeps one stream per stream type;
 * here a TS chunk is read by a TsExtractor in single-program mode, which keeps every stream.
 * Other chunks go to the stock androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory.
 */
package space.renlenia.media3.hls;

import android.net.Uri;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.hls.BundledHlsMediaChunkExtractor;
import androidx.media3.exoplayer.hls.HlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaChunkExtractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ForwardingExtractorInput;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.extractor.ts.TsExtractor;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class DefaultHlsExtractorFactory implements HlsExtractorFactory {
    private final androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory stock;
    private final int payloadReaderFactoryFlags;
    private final boolean exposeCea608WhenMissingDeclarations;

    public DefaultHlsExtractorFactory(int payloadReaderFactoryFlags, boolean exposeCea608WhenMissingDeclarations) {
        this.payloadReaderFactoryFlags = payloadReaderFactoryFlags;
        this.exposeCea608WhenMissingDeclarations = exposeCea608WhenMissingDeclarations;
        stock = new androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory(
                payloadReaderFactoryFlags, exposeCea608WhenMissingDeclarations);
    }

    @Override
    public HlsMediaChunkExtractor createExtractor(Uri uri, Format format, @Nullable List<Format> muxedCaptionFormats,
            TimestampAdjuster timestampAdjuster, Map<String, List<String>> responseHeaders,
            ExtractorInput sniffingExtractorInput, PlayerId playerId) throws IOException {
        int flags = payloadReaderFactoryFlags;
        List<Format> captions;
        if (muxedCaptionFormats != null) {
            flags |= DefaultTsPayloadReaderFactory.FLAG_OVERRIDE_CAPTION_DESCRIPTORS;
            captions = muxedCaptionFormats;
        } else if (exposeCea608WhenMissingDeclarations) {
            captions = Collections.singletonList(new Format.Builder().setSampleMimeType(MimeTypes.APPLICATION_CEA608).build());
        } else {
            captions = Collections.emptyList();
        }
        TsExtractor ts = new TsExtractor(TsExtractor.MODE_SINGLE_PMT, timestampAdjuster,
                new DefaultTsPayloadReaderFactory(flags, captions));
        boolean isTs;
        try {
            isTs = ts.sniff(sniffingExtractorInput);
        } finally {
            sniffingExtractorInput.resetPeekPosition();
        }
        if (!isTs) {
            return stock.createExtractor(uri, format, muxedCaptionFormats, timestampAdjuster, responseHeaders,
                    sniffingExtractorInput, playerId);
        }
        return new MultiAudioExtractor(new BundledHlsMediaChunkExtractor(ts, format, timestampAdjuster));
    }

    @Override
    public HlsExtractorFactory setSubtitleParserFactory(SubtitleParser.Factory subtitleParserFactory) {
        stock.setSubtitleParserFactory(subtitleParserFactory);
        return this;
    }

    @Override
    public HlsExtractorFactory experimentalParseSubtitlesDuringExtraction(boolean parseSubtitlesDuringExtraction) {
        stock.experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction);
        return this;
    }

    @Override
    public Format getOutputTextFormat(Format sourceFormat) {
        return stock.getOutputTextFormat(sourceFormat);
    }

    /**
     * Stock HLS keeps one sample queue per audio, video and metadata type and discards the other
     * tracks of that type. Audio tracks after the first are declared with no type, which gets a
     * queue each; the player still types their track groups by the audio MIME type. The chunk's
     * length is hidden from the TsExtractor, so it reads on instead of seeking for the duration.
     */
    private static final class MultiAudioExtractor implements HlsMediaChunkExtractor {
        private final HlsMediaChunkExtractor inner;
        private int firstAudioId = C.INDEX_UNSET;

        MultiAudioExtractor(HlsMediaChunkExtractor inner) {
            this.inner = inner;
        }

        @Override
        public void init(ExtractorOutput output) {
            inner.init(new ExtractorOutput() {
                @Override
                public TrackOutput track(int id, int type) {
                    if (type == C.TRACK_TYPE_AUDIO && firstAudioId == C.INDEX_UNSET) firstAudioId = id;
                    boolean extraAudio = type == C.TRACK_TYPE_AUDIO && id != firstAudioId;
                    return output.track(id, extraAudio ? C.TRACK_TYPE_UNKNOWN : type);
                }

                @Override
                public void endTracks() {
                    output.endTracks();
                }

                @Override
                public void seekMap(SeekMap seekMap) {
                    output.seekMap(seekMap);
                }
            });
        }

        @Override
        public boolean read(ExtractorInput input) throws IOException {
            return inner.read(new ForwardingExtractorInput(input) {
                @Override
                public long getLength() {
                    return C.LENGTH_UNSET;
                }
            });
        }

        @Override
        public boolean isPackedAudioExtractor() {
            return inner.isPackedAudioExtractor();
        }

        @Override
        public boolean isReusable() {
            return inner.isReusable();
        }

        @Override
        public HlsMediaChunkExtractor recreate() {
            return new MultiAudioExtractor(inner.recreate());
        }

        @Override
        public void onTruncatedSegmentParsed() {
            inner.onTruncatedSegmentParsed();
        }
    }
}
