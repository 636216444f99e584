/*
 * Decodes queued compressed audio samples to PCM with an Android MediaCodec built from the
 * supplied format. Each decodeLoop call moves at most one sample from the extractor's pending
 * queue into the codec. It also drains at most one output buffer and hands its bytes to the
 * listener, so the caller repeats it until isDecoderDone. Sample rate and channel count stay 0
 * until the codec reports its output format, and release frees the codec and must come last.
 */
package com.galtario.iblib.streamingBuffer.hls;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class HLSDecoder {
    private static final int BUFFER_TIMEOUT_MS = 1000;
    private static final int FADE_DURATION_SAMPLES = 50;
    private static final int TARGET_BIT_DEPTH = 16;
    public static String TAG = "HLSDecoder";
    private MediaCodec mediaCodec = null;
    private MediaFormat mediaFormat = null;
    private long lastPresentationTime = 0;
    /**
     * Atomic so another thread can poll isDecoderDone while the decoding thread sets it.
     */
    private final AtomicBoolean decoderDone = new AtomicBoolean(false);
    private int sampleRate = 0;
    private int channelCount = 0;
    HLSTSExtractor hlstsExtractor;
    int extractedBytesOffset = 0;
    /**
     * Once an end-of-stream buffer has been queued, no further input is fed to the codec.
     */
    boolean sawEOS = false;
    HLSDecoderListener listener;

    public interface HLSDecoderListener {
        void bytesReady(byte[] pcmBytes);
    }

    public HLSDecoder(MediaFormat mediaFormat, HLSTSExtractor extractor, HLSDecoderListener listener) {
        this.mediaFormat = mediaFormat;
        this.hlstsExtractor = extractor;
        this.listener = listener;
        try {
            // The decoder type comes from the format's "mime" entry. A creation failure is logged
            // and rethrown as IllegalStateException, so no half-built decoder is returned.
            this.mediaCodec = MediaCodec.createDecoderByType(mediaFormat.getString("mime"));
            this.mediaCodec.configure(mediaFormat, null, null, 0);
            this.mediaCodec.start();
        } catch (IOException e) {
            Application.log().addPlayer(TAG, "Unable to create decoder:" + e.getMessage(), DebugLogLevel.ERROR);
            throw new IllegalStateException("Unable to create decoder", e);
        }
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public int getChannelCount() {
        return this.channelCount;
    }

    public boolean isDecoderDone() {
        return this.decoderDone.get();
    }

    public void decodeLoop() {
        HLSSample sample;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // Peeking first avoids dequeuing an input buffer when no sample is waiting; the 1000
        // timeout is in microseconds.
        if (!this.sawEOS && this.hlstsExtractor.getPendingSamples().peek() != null) {
            int inputBufferIndex = this.mediaCodec.dequeueInputBuffer(1000L);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = this.mediaCodec.getInputBuffer(inputBufferIndex);
                if (!(inputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER || (sample = this.hlstsExtractor.getPendingSamples().poll()) == null)) {
                    // Samples from HLSTSExtractor carry flags 0; any nonzero flags end the input,
                    // stamped with the last presentation time queued.
                    if (sample.flags() != 0) {
                        // Flagged sample: queue an empty buffer marked end-of-stream
                        this.mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, this.lastPresentationTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        this.sawEOS = true;
                    } else {
                        ((Buffer) inputBuffer).clear();
                        inputBuffer.put(sample.data());
                        this.mediaCodec.queueInputBuffer(inputBufferIndex, 0, sample.data().length, sample.timeUs(), sample.flags());
                        this.lastPresentationTime = sample.timeUs();
                    }
                }
            }
        }
        int outputBufferIndex = this.mediaCodec.dequeueOutputBuffer(bufferInfo, 1000L);
        if (outputBufferIndex >= 0) {
            ByteBuffer outputBuffer = this.mediaCodec.getOutputBuffer(outputBufferIndex);
            // The bytes are copied out before releaseOutputBuffer returns the buffer to the codec,
            // so the listener owns its own array.
            if (outputBuffer != null && bufferInfo.size > 0) {
                byte[] pcmBytes = new byte[bufferInfo.size];
                outputBuffer.get(pcmBytes);
                this.listener.bytesReady(pcmBytes);
            }
            this.mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
            // The codec emits output end-of-stream only after draining everything queued before
            // the input end-of-stream.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                this.decoderDone.set(true);
            }
        } else {
            // Output format changed
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat outputFormat = this.mediaCodec.getOutputFormat();
                this.sampleRate = outputFormat.getInteger("sample-rate");
                this.channelCount = outputFormat.getInteger("channel-count");
            }
        }
    }

    /**
     * If stop throws, the finally block still releases the codec, because the field is cleared
     * only after both calls succeed.
     */
    public void release() {
        MediaCodec mediaCodec = this.mediaCodec;
        if (mediaCodec != null) {
            try {
                mediaCodec.stop();
                this.mediaCodec.release();
                this.mediaCodec = null;
            } finally {
                MediaCodec codec = this.mediaCodec;
                if (codec != null) {
                    codec.release();
                    this.mediaCodec = null;
                }
            }
        }
    }

    /**
     * Fixed at 16 whatever format the codec reports.
     */
    public int getBitsPerSample() {
        return TARGET_BIT_DEPTH;
    }
}
