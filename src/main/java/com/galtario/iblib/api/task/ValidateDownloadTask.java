/*
 * Checks a downloaded track file before it is used. It compares the file's size with the
 * Content-Length from a HEAD request to the track URL and, for non-original files, runs the
 * player's track test to get validity and duration. The constructor reads the file size and
 * rewrites loopback URLs to the streaming endpoint, and doInBackground performs the network and
 * track checks. onPostExecute passes the track result, the size verdict, the duration and any
 * bitrate header value to the listener, but only when the file had bytes and the task was not
 * cancelled.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.ndk.TrackTestResult;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.SystemUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.annotation.Nullable;

public class ValidateDownloadTask extends AsyncExecutor {
    public static final String TAG = "ValidateDownloadTask";

    /**
     * Starts true and turns false only for a null file path or a confirmed size mismatch. A failed
     * HEAD request, a missing header or blocked data all leave it true.
     */
    private boolean hasValidHeadLength;
    private final String trackUrl;
    private final String trackPath;
    private final boolean isOriginal;
    /**
     * File.length() returns 0 for a missing file, which later skips the HEAD request and
     * suppresses the listener.
     */
    private Long downloadedBytes = 0L;
    private Long contentLength = null;
    private Integer xBitrate = null;

    /**
     * Stays -1.0 unless a track test succeeds, so it remains -1.0 for original files and failed
     * tests.
     */
    private Double downloadedTrackDuration = -1.0;

    public ValidateDownloadListener listener;

    public interface ValidateDownloadListener {
        void isValid(TrackTestResult trackTestResult, boolean checkHeader, Double downloadedDuration, @Nullable Integer xBitrate);
    }

    /**
     * Default result handed to the listener when no track test replaces it, as for original files.
     */
    TrackTestResult trackTestResult = new TrackTestResult();

    public ValidateDownloadTask(String trackUrl, String trackPath, boolean isOriginal, ValidateDownloadListener listener) {
        // A URL starting with the loopback prefix has that prefix replaced by the streaming
        // endpoint, so the HEAD request goes to that endpoint.
        this.trackUrl = trackUrl.startsWith("http://127.0.0.1:9069") ? trackUrl.replace("http://127.0.0.1:9069", Application.api().getEndpointManager().getEndpoints().getStreaming()) : trackUrl;
        this.trackPath = trackPath;
        this.isOriginal = isOriginal;
        this.listener = listener;

        hasValidHeadLength = true;

        try {
            File target = new File(trackPath);
            downloadedBytes = target.length();
        } catch (Exception ex) {
            Application.log().addGeneral(TAG, "Unable to load file for validation, may be missing: " + trackPath, DebugLogLevel.ERROR);
            // A null path makes new File throw NullPointerException, which ends here with a failed
            // result and a false size flag.
            trackTestResult = new TrackTestResult(false, "Unable to load track for validation", 0.00, 0);
            hasValidHeadLength = false;
        }
    }

    @Override
    public void doInBackground() {
        // The size check runs only when data is not blocked and the file is non-empty, while the
        // track test below runs in all cases with a non-null path.
        if(!SystemUtil.isBlockingData()) {
            if (downloadedBytes > 0) {
                Application.log().addNetwork(TAG, "Request HEAD: " + trackUrl + " for " + trackPath, DebugLogLevel.INFO);
                HttpURLConnection connection = null;

                // This sets a JVM-wide system property, so it applies to every later HTTP
                // connection in the process, not just this one.
                System.setProperty("http.keepAlive", "false");

                try {
                    URL url = new URL(trackUrl);
                    connection = (HttpURLConnection) url.openConnection();

                    connection.setRequestMethod("HEAD");
                    connection.connect();

                    // A missing Content-Length header makes Long.parseLong(null) throw
                    // NumberFormatException, which is caught below and leaves contentLength null.
                    contentLength = Long.parseLong(connection.getHeaderField("Content-Length"));
                    if(connection.getHeaderFields().containsKey("x-ibroadcast-bitrate")) {
                        // A non-numeric bitrate header also throws and is caught, but by then
                        // contentLength is already set.
                        xBitrate = Integer.parseInt(connection.getHeaderField("x-ibroadcast-bitrate"));
                        Application.log().addPlayer(TAG, "Got update bitrate for unsupported original file: " + xBitrate, DebugLogLevel.INFO);
                    }
                } catch (Exception ex) {
                    Application.log().addNetwork(TAG, "Unable to get track content length: " + ex.getMessage(), DebugLogLevel.ERROR);
                } finally {
                    if(connection != null) {
                        connection.disconnect();
                    }
                }

                if (contentLength == null) {
                    Application.log().addGeneral(TAG, "Content length was returned as null for track test", DebugLogLevel.ERROR);
                } else {
                    // The two Long values are compared with equals. For example, a 4,000,000-byte
                    // file against a Content-Length of 4,000,512 marks the size check invalid.
                    if (!downloadedBytes.equals(contentLength)) {
                        // Downloaded size != expected (HEAD) = invalid
                        Application.log().addNetwork(TAG, "Content length inconsistency detected: " + " downloaded: " + downloadedBytes + " " + contentLength, DebugLogLevel.WARN);
                        hasValidHeadLength = false;
                    } else {
                        // Expected content length (according to server) = downloaded size
                        Application.log().addGeneral(TAG, "Content length " + contentLength + " is valid for track " + trackUrl + " at " + trackPath, DebugLogLevel.INFO);
                    }
                }
            } else {
                Application.log().addNetwork(TAG, "Downloaded 0 bytes - skipping file length: " + trackUrl, DebugLogLevel.INFO);
            }
        } else {
            Application.log().addNetwork(TAG, "Blocking data - skipping file length: " + trackUrl, DebugLogLevel.INFO);
        }

        if (trackPath != null) {
            if(!isOriginal) { // Skip track test for original file

                // Runs whatever the size check found, so the listener can receive a failed size
                // check together with a valid track test.
                trackTestResult = Application.player().testTrack(trackPath);

                if(trackTestResult == null) {
                    // A null result calls cancel(), and onPostExecute checks isCancelled() before
                    // notifying.
                    cancel();
                }

                if(trackTestResult != null && trackTestResult.isValid()) { // Store track duration
                    downloadedTrackDuration = trackTestResult.getDuration();

                    Application.log().addGeneral(TAG, "TrackTest " + trackPath + " " + trackTestResult.getMessage()
                    + " duration: " + downloadedTrackDuration + " sampleRate: " + trackTestResult.getSampleRate(), DebugLogLevel.INFO);
                }
            }
        }
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        // Skips the callback for empty or missing files and for cancelled tasks.
        if(listener != null && downloadedBytes > 0 && !this.isCancelled()) {
            listener.isValid(trackTestResult, hasValidHeadLength, downloadedTrackDuration, xBitrate);
        }
    }
}
