/*
 * Streams audio from an HTTP source or a local file to an output stream. Bytes pass through
 * unchanged unless the first chunk starts with the FLAC signature, in which case they go through
 * the native decoder. start (network) or decode (local file) opens both streams and sets
 * isRunning; the caller then calls process repeatedly until isRunning turns false, and then calls
 * finish to flush, close and free the decoder. Each process call reads one or more chunks, and
 * write either forwards them or queues them in unprocessedWriteBuffer for the decoder. For network
 * requests, HTTP response headers go out ahead of the first output byte, with chunked framing when
 * the upstream sent no Content-Length.
 */
package com.galtario.iblib.streamingBuffer;

import com.google.common.primitives.Bytes;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.ndk.IBDecoder;
import com.galtario.iblib.ndk.IBDecoderResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

public class DecodeBuffer extends Buffer {
    public static String TAG = "DecodeBuffer";

    /**
     * Used both as the read size and as the most bytes handed to the decoder per call; process
     * also uses ten times this (81920) as the decoder backlog threshold.
     */
    public static int CHUNK_SIZE = 8192; // Read data in smaller chunks
    /**
     * Milliseconds, applied to both the connect and the read timeout.
     */
    public static int SERVER_CONNECTION_TIMEOUT = 10000;

    private DecodeFormat decodeFormat = DecodeFormat.NONE;
    /**
     * Null means the upstream response had no Content-Length, which switches output to chunked
     * framing.
     */
    private Integer inputContentLength = null;
    /**
     * Replaced by each decoder result that carries a non-zero content length; feeds the
     * Content-Length header and the zero padding at end of stream.
     */
    private Integer decoderContentLength = 0;
    int numberOfChunksRead = 0;
    int totalProcessedBytes = 0;
    int totalReadBytes = 0;
    /**
     * Counts every byte passed through sendToStream after the headers, chunk size lines and CRLFs
     * included.
     */
    int totalBytesOutput = 0;
    /**
     * Doubles on every starved process call (2, 4, 8...) and resets to 1 once a call is not starved.
     */
    int preBufferSize = 1;
    boolean isChunkedResponse = false;
    /**
     * When true, no HTTP headers are written, because the output is a file.
     */
    boolean localDecode = false;
    /**
     * FLAC input not yet consumed by the decoder, oldest byte at the front.
     */
    Deque<Byte> unprocessedWriteBuffer = new LinkedList<Byte>();
    BufferedInputStream bufferedInputStream;

    /**
     * Created on the first read only when a format other than NONE is detected.
     */
    IBDecoder ibDecoder;

    public DecodeBuffer(BufferListener listener) {
        super(listener);
        Application.log().addGeneral(TAG, "DecodeBuffer created", DebugLogLevel.INFO);
    }

    public DecodeFormat getDecodeFormat() {
        return decodeFormat;
    }

    /**
     * Reads from a local file and writes decoder output beside it, e.g. "track.flac" goes to
     * "track.flac.wav". On either open failure a fatal error is reported and isRunning stays
     * false, so a process loop never begins.
     */
    public void decode(String pathFilename) {
        Application.log().addGeneral(TAG,"Decoding: " + pathFilename, DebugLogLevel.INFO);
        localDecode = true;

        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(pathFilename));
        } catch (FileNotFoundException e) {
            Application.log().addNetwork(TAG, "Unable to create input stream: " + e.getMessage(), DebugLogLevel.ERROR);
            handleFatalError(e);
            return;
        }

        try {
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(pathFilename + ".wav"));
        } catch (IOException e) {
            Application.log().addNetwork(TAG, "Unable to create output stream: " + e.getMessage(), DebugLogLevel.ERROR);
            handleFatalError(e);
            return;
        }

        isRunning = true;
    }

    @Override
    public void start(URL url, Socket clientSocket, long startByte) {
        super.start(url, clientSocket, startByte);
        InputStream inputStream;

        HttpURLConnection connection;

        try {
            connection = (HttpURLConnection) url.openConnection();

            connection.setConnectTimeout(SERVER_CONNECTION_TIMEOUT);
            connection.setReadTimeout(SERVER_CONNECTION_TIMEOUT);
            connection.setRequestMethod("GET");

            // E.g. startByte 5000 sends "bytes=5000-"; 0 requests the whole resource without a
            // Range header.
            if (startByte > 0) {
                connection.setRequestProperty("Range", "bytes=" + startByte + "-");
            }

            int responseCode = connection.getResponseCode();

            // 403 and 416 are reported as fatal. Any other code besides 200 and 206 is reported as
            // a retry and returns. Either way the connection is released first.
            if (responseCode != 200 && responseCode != 206) {
                connection.disconnect();
            }
            if (responseCode == 403) {
                handleFatalError(new Exception("Error accessing endpoint (" + responseCode + ")"));
                return;
            } else if (responseCode == 416) {
                handleFatalError(new Exception("Error requesting range (" + responseCode + ")"));
                return;
            } else if (responseCode != 200 && responseCode != 206) {
                handleRetryError(new Exception("Error connecting to server (" + responseCode + ")"));
                return;
            }

            inputStream = connection.getInputStream();
        } catch (IOException e) {
            handleRetryError(e);
            return;
        } catch (Exception e) {
            Application.log().addNetwork(TAG, "Unable to connect to server: " + e.getMessage(), DebugLogLevel.ERROR);
            handleFatalError(e);
            return;
        }

        inputContentLength = null;

        if (connection.getHeaderFields().containsKey("Content-Length")) {
            String contentLengthHeader = connection.getHeaderField("Content-Length");
            inputContentLength = Integer.parseInt(contentLengthHeader);
        }

        // Handle chunked responses
        if (inputContentLength == null) {
            isChunkedResponse = true;
        }

        bufferedInputStream = new BufferedInputStream(inputStream);

        try {
            // The client socket receives the response; headers are written later, by the first
            // sendToStream call.
            bufferedOutputStream = new BufferedOutputStream(clientSocket.getOutputStream());
        } catch (IOException e) {
            Application.log().addNetwork(TAG, "Unable to create output stream: " + e.getMessage(), DebugLogLevel.ERROR);
            handleFatalError(e);
            return;
        }

        // Set only once both streams exist, so a failed start leaves the caller's process loop
        // idle.
        isRunning = true;
    }

    @Override
    public void process() {
        super.process();
        // When the decoder falls behind by more than 81920 queued bytes, this call decodes one
        // slice from the queue without reading more, so the backlog shrinks before new input is
        // added.
        if (decodeFormat.equals(DecodeFormat.FLAC) && unprocessedWriteBuffer.size() > CHUNK_SIZE * 10) {
            byte[] processedBytes = processUnwrittenBuffer();

            if (processedBytes != null) {                
                try {
                    sendChunk(processedBytes);
                } catch (Exception e) {
                    Application.log().addNetwork(TAG, "Error sending to stream: " + e.getMessage(), DebugLogLevel.ERROR);
                    handleFatalError(e);
                }
            }

            return;
        }

        byte[] bytes = null;

        try {
            bytes = read();

            // preBufferSize doubles before the loop, so the first starved call reads 1 + 2 = 3
            // chunks (up to 24576 bytes), the next 1 + 4, and so on.
            if (Application.player().getPlayState() && Application.player().isWaitingForBuffering()) {
                preBufferSize = preBufferSize * 2;

                Application.log().addNetwork(TAG, "Pre-buffering: " + preBufferSize, DebugLogLevel.INFO);

                for (int i = 0; i < preBufferSize; i++) {
                    byte[] nextBytes = read();

                    // If the first read hit end of stream, bytes stays null and further reads are
                    // discarded; a null extra chunk is skipped without ending the loop.
                    if (bytes == null || nextBytes == null || nextBytes.length == 0) {
                        continue;
                    }

                    byte[] newBytes = new byte[bytes.length + nextBytes.length];
                    System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
                    System.arraycopy(nextBytes, 0, newBytes, bytes.length, nextBytes.length);
                    bytes = newBytes;
                }
            } else {
                preBufferSize = 1;
            }
        } catch (Exception e) {
            // Last bytes, write anyway
            if (bytes != null && bytes.length > 0) {
                try {
                    write(bytes);
                } catch (Exception exception) {
                    Application.log().addNetwork(TAG, "Error writing bytes after exception: " + exception.getMessage(), DebugLogLevel.ERROR);
                    handleFatalError(exception);
                }
            }

            // Flush what has been written so far
            try {
                bufferedOutputStream.flush();
            } catch (IOException e2) {
                Application.log().addNetwork(TAG, "Unable to flush output stream after exception: " + e2.getMessage(), DebugLogLevel.ERROR);

                try {
                    bufferedInputStream.close();
                } catch (IOException e3) {
                    Application.log().addNetwork(TAG, "Unable to close output stream after exception: " + e3.getMessage(), DebugLogLevel.ERROR);
                }
            }

            handleRetryError(e);
            return;
        }

        try {
            // A null result from read also goes to write, which then runs its end-of-stream path.
            write(bytes);
        } catch (Exception e) {
            Application.log().addNetwork(TAG, "Error writing bytes: " + e.getMessage(), DebugLogLevel.ERROR);
            handleFatalError(e);
        }
    }

    /**
     * Returns up to CHUNK_SIZE bytes, or null at end of stream. A short read is copied into an
     * exact-size array (e.g. 3000 bytes read gives a 3000-byte array), so callers can rely on
     * length. Format detection runs on the first chunk, while numberOfBytesRead is still 0.
     */
    private byte[] read() throws Exception {
        byte[] bytes = new byte[CHUNK_SIZE];
        int bytesRead = bufferedInputStream.read(bytes, 0, CHUNK_SIZE);

        if (bytesRead == -1) {
            return null;
        }

        if (bytesRead < CHUNK_SIZE && bytesRead >= 0) {
            // Resize to the number of bytes received
            byte[] chunk = new byte[bytesRead];
            System.arraycopy(bytes, 0, chunk, 0, bytesRead);
            bytes = chunk;
        }

        if (numberOfBytesRead == 0) {
            decodeFormat = getDecodeFormat(bytes);
            Application.log().addNetwork(TAG, "Detected format: " + decodeFormat + " CHUNKED: " + isChunkedResponse, DebugLogLevel.INFO);

            if (decodeFormat != DecodeFormat.NONE) {
                ibDecoder = new IBDecoder();
            }
        }

        numberOfBytesRead += bytesRead;
        numberOfChunksRead++;

        return bytes;
    }

    private void sendToStream(byte[] bytes) throws Exception {
        // Write headers first
        if (totalBytesOutput == 0) {
            if (!this.localDecode) {
                try {
                    // Set HTTP response headers
                    bufferedOutputStreamWrite("HTTP/1.1 200 OK\r\n".getBytes());
                    if (isChunkedResponse) {
                        bufferedOutputStreamWrite("Transfer-Encoding: chunked\r\n".getBytes());
                    } else {
                        if (decodeFormat == DecodeFormat.NONE) {
                            // Pass-through uses the upstream length; decoding uses whatever length
                            // the decoder has reported by the time of the first output.
                            bufferedOutputStreamWrite(("Content-Length: " + inputContentLength + "\r\n").getBytes());
                        } else {
                            bufferedOutputStreamWrite(("Content-Length: " + decoderContentLength + "\r\n").getBytes());
                        }
                    }

                    // Additional headers
                    bufferedOutputStreamWrite("Accept-Ranges: none\r\n".getBytes());
                    bufferedOutputStreamWrite("MaxRanges: none\r\n".getBytes());
                    bufferedOutputStreamWrite("Access-Control-Allow-Headers: accept-encoding\r\n".getBytes());
                    bufferedOutputStreamWrite("Access-Control-Allow-Origin: *\r\n".getBytes());
                    bufferedOutputStreamWrite("Content-Type: audio/mpeg\r\n".getBytes());
                    bufferedOutputStreamWrite("Connection: close\r\n".getBytes());
                    bufferedOutputStreamWrite("\r\n".getBytes());

                    // Flush the output stream to ensure headers are sent
                    bufferedOutputStream.flush();
                } catch (Exception e) {
                    Application.log().addNetwork(TAG, "Unable to create output stream: " + e.getMessage(), DebugLogLevel.ERROR);
                    handleFatalError(e);
                }
            }
        }

        totalBytesOutput += bytes.length;
        bufferedOutputStreamWrite(bytes);
    }

    /**
     * Null or empty input means the source has ended. Otherwise the bytes are forwarded directly,
     * or, for FLAC, queued and decoded one slice at a time.
     */
    private void write(byte[] incomingBytes) throws Exception {
        if (incomingBytes == null || incomingBytes.length == 0) {
            // Drain remaining buffer if stream has ended
            if  (!unprocessedWriteBuffer.isEmpty()) {
                Application.log().addNetwork(TAG, "Writing remaining buffer: " + unprocessedWriteBuffer.size(), DebugLogLevel.INFO);

                // Loops until the decoder has dequeued every pending byte or stops consuming.
                while (!unprocessedWriteBuffer.isEmpty()) {
                    int sizeBefore = unprocessedWriteBuffer.size();
                    byte[] bytes = processUnwrittenBuffer();

                    if (bytes != null) {
                        // Call listener before writing bytes
                        if (listener != null) {
                            listener.bytesReceived(numberOfBytesRead);
                        }
                        
                        sendChunk(bytes);
                    }

                    // Ends the drain when a pass removed nothing, including after a null decoder
                    // result, so the loop cannot spin.
                    if (unprocessedWriteBuffer.size() == sizeBefore) {
                        break;
                    }
                }
            }

            if (decodeFormat == DecodeFormat.FLAC) {
                Application.log().addNetwork(TAG, "DecodeBuffer write complete (output / content-length): " + totalBytesOutput + " " + decoderContentLength + " (" + (decoderContentLength - totalBytesOutput) + ")", DebugLogLevel.INFO);
            } else {
                Application.log().addNetwork(TAG, "DecodeBuffer write complete (output): " + totalBytesOutput, DebugLogLevel.INFO);
            }

            // Write EOF 0 byte to stream
            if (isChunkedResponse) {
                bufferedOutputStreamWrite("0\r\n\r\n".getBytes());
            } else if (decodeFormat == DecodeFormat.FLAC && decoderContentLength - totalBytesOutput > 0) {
                // If the bytes do not match the content length after encoding, send out the remaining blank bytes
                Application.log().addNetwork(TAG, "Sending remainder bytes " + (decoderContentLength - totalBytesOutput), DebugLogLevel.INFO);

                sendToStream(new byte[decoderContentLength - totalBytesOutput]);
            }

            // Clearing isRunning here is what ends the caller's process loop at end of input.
            stop();

            return;
        }

        byte[] toBeWrittenBytes = null;

        if (decodeFormat == DecodeFormat.FLAC) {
            totalReadBytes += incomingBytes.length;
            // Only one slice of at most CHUNK_SIZE is decoded per call, and the rest stays queued
            // for later calls.
            unprocessedWriteBuffer.addAll(Bytes.asList(incomingBytes));

            toBeWrittenBytes = processUnwrittenBuffer();
        } else {
            toBeWrittenBytes = incomingBytes;
        }

        // The decoder can consume input without producing output yet.
        if (toBeWrittenBytes == null) {
            return;
        }

        if (listener != null) {
            // Reports total source bytes read, not output bytes.
            listener.bytesReceived(numberOfBytesRead);
        }

        sendChunk(toBeWrittenBytes);
    }

    /**
     * Sends the bytes framed as one chunk when the response is chunked, else as they are.
     */
    private void sendChunk(byte[] bytes) throws Exception {
        // E.g. 8192 bytes are sent as "2000\r\n", the data, then "\r\n".
        if (isChunkedResponse) {
            // Add chunking size before each chunk and not the header
            sendToStream((Integer.toHexString(bytes.length) + "\r\n").getBytes());
        }

        sendToStream(bytes);

        if (isChunkedResponse) {
            // Terminate the chunk
            sendToStream("\r\n".getBytes());
        }
    }

    @Override
    public void finish() {
        super.finish();

        if (bufferedOutputStream != null) {
            try {
                bufferedOutputStream.flush();
            } catch (Exception e) {
                Application.log().silentFail(e);
            }

            try {
                bufferedOutputStream.close();
            } catch (Exception e) {
                Application.log().silentFail(e);
            }

        }

        if (bufferedInputStream != null) {
            try {
                bufferedInputStream.close();
            } catch (Exception e) {
                Application.log().silentFail(e);
            }
        }

        // ibDecoder exists only when a format was detected, and FLAC is the only format the
        // detection returns.
        if (decodeFormat == DecodeFormat.FLAC) {
            ibDecoder.free();

            Application.log().addNetwork(
                TAG,
                "DecodeBuffer decoder processed bytes: " + totalProcessedBytes + " / " + totalReadBytes,
                DebugLogLevel.DEBUG
            );
        }
    }

    private void bufferedOutputStreamWrite(byte[] bytes) throws IOException {
        bufferedOutputStream.write(bytes);
    }

    /**
     * Copies up to CHUNK_SIZE bytes from the head of the queue without removing them, and then
     * dequeues only as many as the decoder reports processed. E.g. 20000 queued: 8192 are offered,
     * 6000 are consumed, 14000 remain, and the 2192 unconsumed are offered again next time.
     * Returns decoded bytes, or null when there is no output or the decoder failed, a failure also
     * being reported as fatal.
     */
    private byte[] processUnwrittenBuffer() {
        int bytesProcessed = 0;
        int processLength = Math.min(CHUNK_SIZE, unprocessedWriteBuffer.size());
        byte[] bytes = new byte[processLength];
        Iterator<Byte> iterator = unprocessedWriteBuffer.iterator();

        for (int i = 0; i < processLength; i++) {
            bytes[i] = iterator.next();
        }

        // Decode from the head of the unprocessed buffer
        IBDecoderResult decoderResult = ibDecoder.process(bytes, processLength);

        if (decoderResult == null) {
            handleFatalError(new Exception("Decode process error"));
            return null;
        }

        // Zero means this result carries no length, so the last known length is kept.
        if (decoderResult.contentLength != 0) {
            decoderContentLength = decoderResult.contentLength;
        }

        totalProcessedBytes += decoderResult.processedLength;

        // Dequeue processed bytes
        while (bytesProcessed < decoderResult.processedLength) {
            unprocessedWriteBuffer.pollFirst();
            bytesProcessed++;
        }

        if (decoderResult.bytes != null) {
            return decoderResult.bytes;
        }

        return null;
    }

    /**
     * Fewer than 4 bytes gives NONE; this method returns only FLAC or NONE.
     */
    private DecodeFormat getDecodeFormat(byte[] bytes) {
        DecodeFormat format = DecodeFormat.NONE;

        if (bytes == null || bytes.length < 4) {
            return format;
        }

        // Check for "fLaC" signature (66 4C 61 43, which corresponds to ASCII "fLaC")
        byte[] flacSignature = "fLaC".getBytes(StandardCharsets.US_ASCII);

        byte[] bytesOffset = Arrays.copyOfRange(bytes, 0, 4);
        if (Arrays.equals(bytesOffset, flacSignature)) {
            return DecodeFormat.FLAC;
        }

        return format;
    }
}
