package com.galtario.iblib.streamingBuffer.hls;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps a MediaCodec that turns samples queued by an HLSTSExtractor into raw PCM bytes delivered
 * through the listener.
 */
public class HLSDecoder {
    private static final int BUFFER_TIMEOUT_MS = 1000;
    private static final int FADE_DURATION_SAMPLES = 50;
    private static final int TARGET_BIT_DEPTH = 16;
    public static String TAG = "HLSDecoder";
    private MediaCodec mediaCodec = null;
    private MediaFormat mediaFormat = null;
    private long lastPresentationTime = 0;
    private final AtomicBoolean decoderDone = new AtomicBoolean(false);
    private int sampleRate = 0;
    private int channelCount = 0;
    HLSTSExtractor hlstsExtractor;
    int extractedBytesOffset = 0;
    boolean sawEOS = false;
    HLSDecoderListener listener;

    public interface HLSDecoderListener {
        void bytesReady(byte[] bArr);
    }

    public HLSDecoder(MediaFormat mediaFormat, HLSTSExtractor hLSTSExtractor, HLSDecoderListener hLSDecoderListener) {
        this.mediaFormat = mediaFormat;
        this.hlstsExtractor = hLSTSExtractor;
        this.listener = hLSDecoderListener;
        try {
            // The mime string from the extractor's format selects the decoder. The codec is
            // configured and started at once, so decodeLoop() can run straight after construction.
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

    /**
     * One step per call: feeds at most one pending sample and drains at most one output buffer.
     * Callers repeat it until isDecoderDone() is true. Each dequeue waits 1000 µs, which is 1 ms.
     */
    public void decodeLoop() {
        HLSSample poll;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // Once end-of-stream has been queued, no more input is fed to the codec.
        if (!this.sawEOS && this.hlstsExtractor.getPendingSamples().peek() != null) {
            int dequeueInputBuffer = this.mediaCodec.dequeueInputBuffer(1000L);
            if (dequeueInputBuffer >= 0) {
                ByteBuffer inputBuffer = this.mediaCodec.getInputBuffer(dequeueInputBuffer);
                if (!(dequeueInputBuffer == MediaCodec.INFO_TRY_AGAIN_LATER || (poll = this.hlstsExtractor.getPendingSamples().poll()) == null)) {
                    if (poll.flags() != 0) {
                        // Flagged sample: queue an empty buffer marked end-of-stream
                        this.mediaCodec.queueInputBuffer(dequeueInputBuffer, 0, 0, this.lastPresentationTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        this.sawEOS = true;
                    } else {
                        ((Buffer) inputBuffer).clear();
                        inputBuffer.put(poll.data());
                        this.mediaCodec.queueInputBuffer(dequeueInputBuffer, 0, poll.data().length, poll.timeUs(), poll.flags());
                        // Kept so the end-of-stream buffer carries the last real timestamp.
                        this.lastPresentationTime = poll.timeUs();
                    }
                }
            }
        }
        int dequeueOutputBuffer = this.mediaCodec.dequeueOutputBuffer(bufferInfo, 1000L);
        if (dequeueOutputBuffer >= 0) {
            ByteBuffer outputBuffer = this.mediaCodec.getOutputBuffer(dequeueOutputBuffer);
            if (outputBuffer != null && bufferInfo.size > 0) {
                byte[] bArr = new byte[bufferInfo.size];
                // Bytes are copied out because the buffer belongs to the codec again once it is
                // released.
                outputBuffer.get(bArr);
                this.listener.bytesReady(bArr);
            }
            // Every dequeued buffer is returned, even an empty one; otherwise the codec runs out
            // of output buffers.
            this.mediaCodec.releaseOutputBuffer(dequeueOutputBuffer, false);
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                this.decoderDone.set(true);
            }
        } else {
            // Output format changed
            if (dequeueOutputBuffer == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat outputFormat = this.mediaCodec.getOutputFormat();
                // Until this format change is seen, sampleRate and channelCount stay 0.
                this.sampleRate = outputFormat.getInteger("sample-rate");
                this.channelCount = outputFormat.getInteger("channel-count");
            }
        }
    }

    public void release() {
        MediaCodec mediaCodec = this.mediaCodec;
        if (mediaCodec != null) {
            try {
                mediaCodec.stop();
                this.mediaCodec.release();
                this.mediaCodec = null;
            } finally {
                MediaCodec mediaCodec2 = this.mediaCodec;
                if (mediaCodec2 != null) {
                    mediaCodec2.release();
                    this.mediaCodec = null;
                }
            }
        }
    }

    /**
     * Fixed at 16 and not read from the output format.
     */
    public int getBitsPerSample() {
        return TARGET_BIT_DEPTH;
    }
}
