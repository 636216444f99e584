/*
 * Turns an HLS playlist into a single WAV-over-HTTP response on a client socket. start opens the
 * socket stream and queues segment work on a single-thread executor; each task loads the playlist
 * if needed, picks a variant by measured bandwidth, hands one segment to HLSTSExtractor and queues
 * the next, so segments are fetched strictly in order. The first segment's media format creates
 * the HLSDecoder, which passes PCM to bytesReady, and the first non-empty chunk triggers the HTTP
 * and WAV headers, both sized from the playlist sample count. process, polled by the owner's loop,
 * runs decodeLoop until the decoder is done, pads the body to the advertised length and stops;
 * finish releases everything.
 */
package com.galtario.iblib.streamingBuffer;

import android.media.MediaFormat;
import android.net.Uri;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.streamingBuffer.hls.HLSDecoder;
import com.galtario.iblib.streamingBuffer.hls.HLSSample;
import com.galtario.iblib.streamingBuffer.hls.HLSTSExtractor;
import com.galtario.iblib.streamingBuffer.hls.Playlist;
import com.galtario.iblib.streamingBuffer.hls.Variant;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class HLSBuffer extends Buffer implements HLSDecoder.HLSDecoderListener {

    public static String TAG = "HLSBuffer";
    public static Boolean VERBOSE_DEBUG = false;
    public static boolean OUTPUT_DEBUG_FILE = false; // WARNING! - writes permanent file to users working dir - don't leave this enabled!!
    Playlist playlist;
    List<Variant> variants;
    /**
     * Total samples from the playlist; it sets the duration as well as the Content-Length and the
     * WAV data size, so it must be loaded before the first header is written.
     */
    long sampleCount = 0;
    /**
     * Bytes counted toward the advertised length: the 44-byte WAV header plus every chunk passed
     * to sendToStream, but not the HTTP header.
     */
    int totalBytesOutput = 0;
    /**
     * Set on the first non-empty PCM chunk so the HTTP and WAV headers go out only once.
     */
    boolean sentHeader = false;
    /**
     * Kept across segments and playlist reloads; each segment task chooses it again by bandwidth.
     */
    Variant currentVariant = null;
    /**
     * Index of the next segment in the current variant's playlist; it is not reset when the
     * playlist reloads, so a reloaded live list continues from the same position.
     */
    int segmentIndex = 0;
    /**
     * Captured from the first segment only; once non-null, the decoder already exists and is not
     * rebuilt.
     */
    MediaFormat extractorMediaFormat = null;
    HLSDecoder hlsDecoder;
    BufferedOutputStream debugOutputStream;
    /**
     * One worker thread runs all segment tasks, so each startSegment call queues behind the
     * running one and segments are handled one after another.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * How long finish waits for the running segment task before forcing shutdown.
     */
    private static final int BUFFER_TIMEOUT_MS = 10000;

    HLSTSExtractor hlstsExtractor = new HLSTSExtractor();

    public HLSBuffer(BufferListener bufferListener) {
        super(bufferListener);
        Application.log().addGeneral(TAG, "HLSBuffer created", DebugLogLevel.INFO);
    }

    /**
     * Runs on the executor thread inside a segment task and ends by queuing the next segment. On
     * any failure it sleeps 5 s and calls itself again unless isInterrupted is set; if that sleep
     * or retry throws, the buffer stops.
     */
    private void getPlaylist() {
        Application.log().addPlayer(TAG, "Loading playlists: " + url, DebugLogLevel.INFO);

        try {
            playlist = Playlist.load(url);
            sampleCount = playlist.getSampleCount();

            // Duration in whole seconds at 44100 samples per second, so 441000 samples gives 10.
            duration = sampleCount / 44100L;
            variants = playlist.getVariants();

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("HSL sample count: ").append(playlist.getSampleCount()).append(" duration: ").append(duration).append(" ");

            for (int i = 0; i < variants.size(); i++) {
                try {
                    // Takes the path piece between the last two slashes of the variant URL for the
                    // log, so a/b/c.m3u8 gives b; an error here only skips that variant's log
                    // text.
                    Integer start = variants.get(i).getUrl().lastIndexOf("/");
                    start = variants.get(i).getUrl().lastIndexOf("/", (start - 1));
                    String dimension = variants.get(i).getUrl().substring(start + 1, variants.get(i).getUrl().lastIndexOf("/"));

                    // With VERBOSE_DEBUG each piece is logged as soon as it is built instead of
                    // being collected into one summary line.
                    if (VERBOSE_DEBUG) {
                        Application.log().addPlayer(TAG, stringBuilder.toString(), DebugLogLevel.INFO);
                        stringBuilder = new StringBuilder();
                    }

                    stringBuilder.append(dimension).append(":").append(variants.get(i).isEndlist()).append(" ");

                    if (VERBOSE_DEBUG) {
                        Application.log().addPlayer(TAG, stringBuilder.toString(), DebugLogLevel.INFO);
                        stringBuilder = new StringBuilder();
                        stringBuilder.append(variants.get(i).getUrl()).append(" ").append(variants.get(i).getBandwidth()).append(" ");

                        for (int j = 0; j < variants.get(i).getPlaylist().getSegments().size(); j++) {
                            Application.log().addPlayer(TAG, stringBuilder.toString(), DebugLogLevel.INFO);
                            stringBuilder = new StringBuilder();
                            stringBuilder.append(variants.get(i).getPlaylist().getSegments().get(j).getUri()).append(" ").append(variants.get(i).getPlaylist().getSegments().get(j).getDuration());
                        }
                    }

                } catch (Exception e) {
                    Application.log().addNetwork(TAG, "Error debugging variant url: " + e.getMessage(), DebugLogLevel.ERROR);
                }

            }

            Application.log().addPlayer(TAG, stringBuilder.toString(), DebugLogLevel.INFO);
            // Re-enters the segment chain; playlist is now set, so the next task fetches a segment
            // instead of loading the list again.
            startSegment();
        } catch (Exception e) {
            if (!isInterrupted) {
                Application.log().addPlayer(TAG, "Error loading HLS playlist - retrying in 5 seconds " + e.getMessage(), DebugLogLevel.WARN);
                try {
                    Thread.sleep(5000);
                    getPlaylist();
                } catch (Exception e2) {
                    Application.log().addPlayer(TAG, "Unable to retry: " + e2.getMessage(), DebugLogLevel.ERROR);
                    stop();
                }
            }
        }
    }

    @Override
    public void start(URL url, Socket socket, long startByte) {
        super.start(url, socket, startByte);
        // since this is HLS we'll respond with a wav header and mark the content
        // length with the length ultimately calculated by the playlist
        try {
            if (OUTPUT_DEBUG_FILE) {
                // create file where we'll dump the audio to inspect if necessary.
                // this is very helpful for figuring out any potential sync issues
                debugOutputStream = new BufferedOutputStream(new FileOutputStream(new File(Application.getContext().getFilesDir(), "hls_out.wav")));
            }
            // All HTTP headers and PCM go through this buffered socket stream; finish flushes and
            // closes it.
            bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            Application.log().addNetwork(TAG, "Unable to create output stream: " + e.getMessage(), DebugLogLevel.ERROR);
            // Without an output stream there is nowhere to write, so no segment work is queued.
            handleFatalError(e);
            return;
        }
        isRunning = true;
        // The first task finds playlist null and only loads it; segment fetching begins with the
        // task that getPlaylist queues.
        startSegment();
    }

    private void startSegment() {

        // Each task handles one segment and queues the next through startSegment, so the chain
        // runs until the end list is reached, a task fails or the executor shuts down.
        Callable<Void> callingTask = () -> {

            if (playlist == null) {
                // try to get playlist
                getPlaylist();
                return null;
            }

            // Whole-second timestamp; combined with the check below, a segment that takes under
            // one second counts as one second.
            long segmentStartTime = System.currentTimeMillis() / 1000L;

            // get lowest match
            for (int i = 0; i < variants.size(); i++) {
                if (currentVariant == null) {
                    currentVariant = variants.get(i);
                } else if (variants.get(i).getBandwidth() < currentVariant.getBandwidth()) {
                    currentVariant = variants.get(i);
                }
            }

            //find match which is in the bitrate range requested, but higher
            for (int i = 0; i < variants.size(); i++) {
                if (variants.get(i).getBandwidth() >= currentVariant.getBandwidth() &&
                        variants.get(i).getBandwidth() <= Application.preferences().getHlsTargetBitrate()) {
                    currentVariant = variants.get(i);
                }
            }

            // A reloaded live playlist may not have new segments yet; wait and reload again.
            if (segmentIndex >= currentVariant.getPlaylist().getSegments().size() && !currentVariant.isEndlist()) {
                Thread.sleep(5000);
                getPlaylist();
                return null;
            }

            Uri uri = Uri.parse(currentVariant.getPlaylist().getSegments().get(segmentIndex).getUri());
            // Fetches and demuxes one segment on this thread; a negative result is treated below
            // as no data.
            long extractedBytes = hlstsExtractor.read(uri);

            // Converted to bits for the rate calculation; a negative count stays negative.
            extractedBytes = extractedBytes * 8;
            if (extractedBytes < 0 && !isInterrupted) {
                Application.log().addPlayer(TAG, "Extractor didn't return data - retrying in 5 seconds.", DebugLogLevel.WARN);
                try {
                    Thread.sleep(5000);
                    // Retries the same segment, since segmentIndex has not advanced yet.
                    startSegment();
                    return null;
                } catch (Exception e) {
                    Application.log().addPlayer(TAG, "Unable to retry: " + e.getMessage(), DebugLogLevel.ERROR);
                    stop();
                    return null;
                }
            }

            long deltaSegmentTime = (System.currentTimeMillis() / 1000L) - segmentStartTime;
            if (deltaSegmentTime == 0) {
                deltaSegmentTime = 1;
            }

            // The measured throughput becomes the ceiling for the next variant choice: 500000
            // bytes in 2 s gives 4000000 bits / 2 = 2000000 bits per second.
            Application.preferences().setHlsTargetBitrate(extractedBytes / deltaSegmentTime);
            Application.log().addPlayer(TAG, "Extracted " + uri + " next bitrate: " + Application.preferences().getHlsTargetBitrate(), DebugLogLevel.INFO);
            // Polls every 5 ms until the extractor has parsed a format, because the decoder can't
            // be built without one.
            while (hlstsExtractor.getMediaFormat() == null) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Application.log().addPlayer(TAG, "Error occoured attempting to sleep:" + e.getMessage(), DebugLogLevel.ERROR);
                }
            }

            if (extractorMediaFormat == null) {
                extractorMediaFormat = hlstsExtractor.getMediaFormat();
                // If the mediaformat is now known - create the decoder
                Application.log().addPlayer(TAG, "extractorMediaFormat " + extractorMediaFormat, DebugLogLevel.INFO);
                // The decoder reads samples from this same extractor and reports PCM back through
                // bytesReady.
                hlsDecoder = new HLSDecoder(extractorMediaFormat, hlstsExtractor, this);
            }

            // if there are more segments - go
            if (++segmentIndex < currentVariant.getPlaylist().getSegments().size()) {
                startSegment();
                return null;
            }

            if (!currentVariant.isEndlist()) {
                Application.log().addPlayer(TAG, "Playlist has no endlist, reloading", DebugLogLevel.INFO);
                // Live list: reload, then continue at segmentIndex with any new segments.
                getPlaylist();
            } else {
                Application.log().addPlayer(TAG, "Extractor sending EOS", DebugLogLevel.INFO);
                // Every segment of a finished list has been read, so a sample with null data and
                // flag 1 is queued for the decoder as the end-of-stream marker.
                hlstsExtractor.getPendingSamples().add(new HLSSample(null, 0L, 1));
            }
            return null;
        };

        // A task error is logged and, unless the buffer was interrupted, reported as fatal; the
        // chain ends there.
        executorService.submit(() -> {
            try {
                return callingTask.call();
            } catch (Exception e) {
                Application.log().addPlayer(TAG, "Segment task failed: " + e.getMessage(), DebugLogLevel.ERROR);
                if (!isInterrupted) {
                    handleFatalError(e);
                }
                return null;
            }
        });
    }

    @Override
    public void bytesReady(byte[] wavData) {

        if (wavData.length > 0) {
            if (!sentHeader) {
                sentHeader = true;
                try {
                    writeHTMLHeader(bufferedOutputStream);
                    // Data size is sampleCount * channels * bytes per sample: 441000 samples, 2
                    // channels and 16 bits give 1764000.
                    writeWavHeader(hlsDecoder.getChannelCount(), hlsDecoder.getSampleRate(), hlsDecoder.getBitsPerSample(), sampleCount * hlsDecoder.getChannelCount() * (hlsDecoder.getBitsPerSample() / 8), bufferedOutputStream);
                    // Counts the WAV header so the padding in process aims at 44 + data size.
                    totalBytesOutput += 44;
                    if (OUTPUT_DEBUG_FILE) {
                        writeWavHeader(hlsDecoder.getChannelCount(), hlsDecoder.getSampleRate(), hlsDecoder.getBitsPerSample(), sampleCount * hlsDecoder.getChannelCount() * (hlsDecoder.getBitsPerSample() / 8), debugOutputStream);
                    }
                } catch (Exception e) {
                    Application.log().addPlayer(TAG, "Error writing wav header:" + e.getMessage(), DebugLogLevel.ERROR);
                    handleFatalError(e);
                    finish();
                    return;
                }
            }

            try {
                // write pcm audio data
                sendToStream(wavData);
            } catch (Exception e) {
                Application.log().addPlayer(TAG, "Error sending wav header to stream:" + e.getMessage(), DebugLogLevel.ERROR);
                handleFatalError(e);
                finish();
            }
        }
    }

    @Override
    public void process() {
        super.process();

        // While the decoder is not done, each call runs one decodeLoop pass.
        if (hlsDecoder != null) {
            if (hlsDecoder.isDecoderDone()) {
                // see if we need to send more bytes to match what client is expecting
                // we calculated the data chunk size when making the wav header - this needs to
                // match - the canonical header (44) + sampleCount*channels*whatever the bits per sample is

                long totalAudioLength = 44; //canonical header
                totalAudioLength += sampleCount * (hlsDecoder.getBitsPerSample() / 8) * hlsDecoder.getChannelCount();
                long needToSend = totalAudioLength - totalBytesOutput;
                // If fewer samples arrived than the playlist promised, zero bytes fill the gap so
                // the client gets exactly Content-Length bytes: 1764044 expected and 1764000
                // counted gives 44 zero bytes.
                if (needToSend > 0) {
                    Application.log().addNetwork(TAG, "Decoder done - Sending remainder bytes " + needToSend, DebugLogLevel.INFO);
                    byte[] remainder = new byte[(int) needToSend];
                    try {
                        sendToStream(remainder);
                    } catch (Exception e) {
                        Application.log().addNetwork(TAG, "Decoder done - Unable to send to stream " + e.getMessage(), DebugLogLevel.INFO);
                    }
                }
                stop(); // decoder is done - time to stop the buffer / fire the responsethread
            } else hlsDecoder.decodeLoop();
        }
    }

    @Override
    public void finish() {
        super.finish();

        // Flushing pushes out buffered PCM; this is skipped once the socket is closed.
        if (bufferedOutputStream != null && !clientSocket.isClosed()) {
            try {
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
            } catch (Exception e) {
                Application.log().silentFail(e);
            }
        }

        if (this.debugOutputStream != null) {
            try {
                this.debugOutputStream.flush();
                this.debugOutputStream.close();
            } catch (Exception e) {
                Application.log().silentFail(e);
            }
        }

        // Stops accepting tasks, then waits up to BUFFER_TIMEOUT_MS for the running segment task
        // before interrupting it.
        executorService.shutdown();

        try {
            if (!executorService.awaitTermination(BUFFER_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            Application.log().addNetwork(TAG, "Service error shutting down thread: " + e.getMessage(), DebugLogLevel.ERROR);
            executorService.shutdownNow();
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }


        try {
            if (!clientSocket.isClosed()) {
                Application.log().addNetwork(TAG, "Closing client socket", DebugLogLevel.INFO);
                clientSocket.close();
            }
        } catch (IOException e) {
            Application.log().addNetwork(TAG, "Unable to close client socket: " + e.getMessage(), DebugLogLevel.ERROR);
        }

        if (hlstsExtractor != null) {
            hlstsExtractor.release();
            // Nulled so that a second finish skips the release.
            hlstsExtractor = null;
        }

        // the decoder only exists once the first segment's media format is known
        if (hlsDecoder != null) {
            hlsDecoder.release();
        }
        Application.log().addNetwork(TAG, "HLS Buffer finished", DebugLogLevel.INFO);
    }

    /**
     * Counts the bytes before the socket check, then mirrors them to the debug file when enabled
     * and writes them to the client.
     */
    private void sendToStream(byte[] bytes) throws Exception {
        totalBytesOutput += bytes.length;

        // A closed socket stops the buffer instead of letting the write throw.
        if (clientSocket.isClosed() && !isInterrupted) {
            Application.log().addPlayer(TAG, "Client socket closed when attempt to send data - stopping buffer", DebugLogLevel.INFO);
            stop();
            return;
        }

        if (OUTPUT_DEBUG_FILE) {
            debugOutputStream.write(bytes);
        }

        bufferedOutputStream.write(bytes);
    }

    /**
     * Writes an HTTP/1.0 header with Content-Length, no range support, open CORS and close after
     * the body; it must run after the decoder exists, because the length uses its format.
     */
    private void writeHTMLHeader(BufferedOutputStream out) {
        try {

            out.write("HTTP/1.0 200 OK\r\n".getBytes());
            // Content-Length is the 44-byte WAV header plus the WAV data chunk size.
            String myHeader = "Content-Length: " + (44 + sampleCount * hlsDecoder.getChannelCount() * (hlsDecoder.getBitsPerSample() / 8)) + "\r\n";
            out.write(myHeader.getBytes());
            out.write("Accept-Ranges: none\r\n".getBytes());
            out.write("MaxRanges: none\r\n".getBytes());
            out.write("Access-Control-Allow-Headers: accept-encoding\r\n".getBytes());
            out.write("Access-Control-Allow-Origin: *\r\n".getBytes());
            out.write("Content-Type: audio/mpeg\r\n".getBytes());
            out.write("Connection: close\r\n".getBytes());
            out.write("\r\n".getBytes());
            // Flushed so the client has the headers before any audio.
            out.flush();
        } catch (Exception e) {
            Application.log().addNetwork(TAG, "Unable to create output stream: " + e.getMessage(), DebugLogLevel.ERROR);
            handleFatalError(e);
        }
    }

    // create wav header
    private void writeWavHeader(int channels, int sampleRate, int bitsPerSample, Long length, BufferedOutputStream out) throws Exception {

        // The data size is cut to int to fit the 32-bit RIFF fields.
        int ckSize = length.intValue();

        // byte rate  "The number of bytes for one second of audio. This is the product of sample rate, the number of channels, and the bits per sample divided by 8."
        int byteRate = (sampleRate * channels * bitsPerSample) / 8;
        // Bytes per sample frame: 2 channels at 16 bits give 4, and at 44100 Hz the byte rate is
        // 176400.
        int blockAlign = (channels * bitsPerSample) / 8;

        // 44 bytes, matching the header size counted in totalBytesOutput and Content-Length; RIFF
        // fields are little-endian.
        ByteBuffer headerByteBuffer = ByteBuffer.allocate(44);
        headerByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        headerByteBuffer.put((byte) 'R');                  // ChunkID
        headerByteBuffer.put((byte) 'I');
        headerByteBuffer.put((byte) 'F');
        headerByteBuffer.put((byte) 'F');
        // The RIFF size counts everything after this field: 36 header bytes plus the data.
        headerByteBuffer.putInt(ckSize + 36); // ChunkSize
        headerByteBuffer.put((byte) 'W');
        headerByteBuffer.put((byte) 'A');
        headerByteBuffer.put((byte) 'V');
        headerByteBuffer.put((byte) 'E');
        headerByteBuffer.put((byte) 'f');
        headerByteBuffer.put((byte) 'm');
        headerByteBuffer.put((byte) 't');
        headerByteBuffer.put((byte) ' ');

        headerByteBuffer.putInt(16);                       // Subchunk1Size
        headerByteBuffer.putShort((short) 1);      // AudioFormat (PCM)
        headerByteBuffer.putShort((short) channels);      // NumChannels
        headerByteBuffer.putInt(sampleRate);               // Sample Frequency
        headerByteBuffer.putInt(byteRate);                 // byteRate (SampleFrequency * NumChannels * BitsPerSample/8)
        headerByteBuffer.putShort((short) blockAlign);    // Block Align
        headerByteBuffer.putShort((short) bitsPerSample);  // Bits Per Sample

        headerByteBuffer.put((byte) 'd');
        headerByteBuffer.put((byte) 'a');
        headerByteBuffer.put((byte) 't');
        headerByteBuffer.put((byte) 'a');
        headerByteBuffer.putInt(ckSize);

        out.write(headerByteBuffer.array());

    }


}
