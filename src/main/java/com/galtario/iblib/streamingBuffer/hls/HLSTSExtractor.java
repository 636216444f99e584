/*
 * Demultiplexes an HLS MPEG-TS segment with the media3 TsExtractor and turns its AAC audio into
 * HLSSample objects for HLSDecoder. read() opens the URI and runs the extractor to the end of
 * input. While it runs, the track output callbacks build mediaFormat from the first
 * audio/mp4a-latm format, gather each sample's payload chunks in sampleBuffer, and push the
 * gathered bytes onto pendingSamples when the sample's metadata arrives. The queue is concurrent,
 * so a decoder thread can poll it while read is still filling it; getMediaFormat returns null
 * until a matching format has been seen.
 */
package com.galtario.iblib.streamingBuffer.hls;

import android.media.MediaFormat;
import android.net.Uri;

import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.extractor.ts.TsExtractor;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class HLSTSExtractor {
    public static final String HLS_MIME_TYPE = "audio/mp4a-latm";
    public static String TAG = "HLSTSExtractor";
    private MediaFormat mediaFormat = null;
    /**
     * Holds the chunks of the sample in progress; sampleMetadata empties it after each sample.
     */
    private final ByteArrayOutputStream sampleBuffer = new ByteArrayOutputStream();
    private final Queue<HLSSample> pendingSamples = new ConcurrentLinkedQueue();
    private TsExtractor tsExtractor;

    public HLSTSExtractor() {
        // HLS mode with subtitle parsing disabled, and timestamps adjusted so the first sample
        // maps to 0 microseconds.
        this.tsExtractor = new TsExtractor(TsExtractor.MODE_HLS, 0, SubtitleParser.Factory.UNSUPPORTED, new TimestampAdjuster(0L), new DefaultTsPayloadReaderFactory(0, Collections.emptyList()), TsExtractor.DEFAULT_TIMESTAMP_SEARCH_BYTES);
        this.tsExtractor.init(new ExtractorOutput() {
            @Override
            public TrackOutput track(int trackId, int trackType) {
                // Every track the extractor creates gets a new output, and all of them write into
                // the same sampleBuffer and queue.
                return new TrackOutput() {
                    @Override
                    public void format(Format format) {
                        if (format.sampleMimeType != null && format.sampleMimeType.equals(HLSTSExtractor.HLS_MIME_TYPE)) {
                            HLSTSExtractor.this.mediaFormat = MediaFormat.createAudioFormat(format.sampleMimeType, format.sampleRate, format.channelCount);
                            // Profile 2 matches the object type that buildAacAudioSpecificConfig
                            // writes into csd-0.
                            HLSTSExtractor.this.mediaFormat.setInteger("aac-profile", 2);
                            HLSTSExtractor.this.mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(HLSTSExtractor.buildAacAudioSpecificConfig(format.sampleRate, format.channelCount)));
                        }
                    }

                    // Reads nothing and reports 0 bytes consumed; payload is taken only through
                    // the ParsableByteArray overload below.
                    @Override
                    public int sampleData(DataReader input, int length, boolean allowEndOfInput, int sampleDataPart) throws IOException {
                        return 0;
                    }

                    @Override
                    public void sampleData(ParsableByteArray input, int size, int sampleDataPart) {
                        // One sample can arrive over several calls, so each chunk is appended
                        // rather than replacing earlier ones.
                        byte[] chunk = new byte[size];
                        input.readBytes(chunk, 0, size);
                        HLSTSExtractor.this.sampleBuffer.write(chunk, 0, size);
                    }

                    @Override
                    public void sampleMetadata(long timeUs, int flags, int size, int offset, TrackOutput.CryptoData cryptoData) {
                        try {
                            // The media3 flags are dropped and 0 is stored, so these samples never
                            // trigger the decoder's end of stream.
                            HLSTSExtractor.this.pendingSamples.add(new HLSSample(HLSTSExtractor.this.sampleBuffer.toByteArray(), timeUs, 0));
                        } catch (Exception e) {
                            Application.log().addPlayer(HLSTSExtractor.TAG, "Unable to add pending sample:" + e.getMessage(), DebugLogLevel.ERROR);
                        }
                        // The buffer is reset even when adding failed, so the next sample never
                        // starts with leftover bytes.
                        HLSTSExtractor.this.sampleBuffer.reset();
                    }
                };
            }

            @Override
            public void endTracks() {
            }

            @Override
            public void seekMap(SeekMap seekMap) {
            }
        });
    }

    public MediaFormat getMediaFormat() {
        return this.mediaFormat;
    }

    public Queue<HLSSample> getPendingSamples() {
        return this.pendingSamples;
    }

    /**
     * Blocks until the whole resource has been read. It returns the number of bytes consumed, or
     * -1 after any failure, and closes the source either way. Samples already queued stay in the
     * queue.
     */
    public long read(Uri uri) throws Exception {
        DataSource dataSource = null;
        try {
            dataSource = new DefaultDataSource.Factory(Application.getContext(), new DefaultHttpDataSource.Factory()).createDataSource();
            dataSource.open(new DataSpec(uri));
            // Position 0 and length -1 mark the length as unknown, so only the end of the data
            // source stops the loop.
            DefaultExtractorInput defaultExtractorInput = new DefaultExtractorInput(dataSource, 0L, -1L);
            PositionHolder positionHolder = new PositionHolder();
            while (this.tsExtractor.read(defaultExtractorInput, positionHolder) != Extractor.RESULT_END_OF_INPUT) {
            }
            dataSource.close();
            return defaultExtractorInput.getPosition();
        } catch (Exception e) {
            Application.log().addPlayer(TAG, "Error extracting data: " + e.getMessage(), DebugLogLevel.ERROR);
            if (dataSource != null) {
                try {
                    dataSource.close();
                } catch (IOException ignored) {
                }
            }
            return -1L;
        }
    }

    /**
     * After release tsExtractor is null, so read must not be called again.
     */
    public void release() {
        TsExtractor tsExtractor = this.tsExtractor;
        if (tsExtractor != null) {
            tsExtractor.release();
            this.tsExtractor = null;
        }
    }

    // Two-byte AudioSpecificConfig: object type 2 (0x1000), sample rate index, channel configuration
    private static byte[] buildAacAudioSpecificConfig(int sampleRate, int channelCount) {
        // For 44100 Hz stereo, index 4 shifted by 7 gives 0x200. Adding 0x1000 and 2 shifted by 3
        // (0x10) gives 0x1210, which is returned as the bytes 0x12 and 0x10.
        int sampleRateIndex = (getSampleRateIndex(sampleRate) << 7) | 0x1000 | (channelCount << 3);
        return new byte[]{(byte) ((sampleRateIndex >> 8) & 255), (byte) (sampleRateIndex & 255)};
    }

    /**
     * Maps a rate to its AAC sampling-frequency index; any rate not listed throws
     * IllegalArgumentException, which then surfaces from the format callback.
     */
    private static int getSampleRateIndex(int sampleRate) {
        switch (sampleRate) {
            case 8000:
                return 11;
            case 11025:
                return 10;
            case 12000:
                return 9;
            case 16000:
                return 8;
            case 22050:
                return 7;
            case 24000:
                return 6;
            case 32000:
                return 5;
            case 44100:
                return 4;
            case 48000:
                return 3;
            case 64000:
                return 2;
            case 88200:
                return 1;
            case 96000:
                return 0;
            default:
                throw new IllegalArgumentException("Unsupported sample rate: " + sampleRate);
        }
    }
}
