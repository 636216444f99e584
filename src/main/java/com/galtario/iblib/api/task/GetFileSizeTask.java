/*
 * Learns a remote file's size by sending an HTTP HEAD request to the track URL and parsing its
 * Content-Length header in the background. On the main thread it then hands the value, or null if
 * anything failed, to the listener. The size travels through the contentLength field rather than
 * through the task's result, which is always null.
 */
package com.galtario.iblib.api.task;

import android.os.AsyncTask;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

import java.net.HttpURLConnection;
import java.net.URL;

public class GetFileSizeTask extends AsyncTask<Long, Void, Boolean> {

    static public String TAG = "GetFileSizeTask";

    private String trackUrl;
    /**
     * Stays null when the header is missing or cannot be parsed, because the parse exception is
     * caught and only logged.
     */
    private Long contentLength = null;
    public GetFileSizeListener listener;

    public interface GetFileSizeListener {
        void onComplete(Long contentLength);
    }

    public GetFileSizeTask(String trackUrl, GetFileSizeListener listener) {
        this.trackUrl = trackUrl;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Long...unused) {

        HttpURLConnection urlConnection = null;

        try {

            Application.log().addNetwork(TAG, "Request file length: " + trackUrl, DebugLogLevel.DEBUG);

            // Disable keep alive
            System.setProperty("http.keepAlive", "false");

            try {
                URL url = new URL(trackUrl);
                urlConnection = (HttpURLConnection) url.openConnection();

                // HEAD returns headers without the body, so the size is read without downloading
                // the file.
                urlConnection.setRequestMethod("HEAD"); // Get headers
                urlConnection.connect();
                String contentLengthStr = urlConnection.getHeaderField("Content-Length");
                contentLength = Long.parseLong(contentLengthStr);
            }
            catch (Exception e)
            {
                Application.log().addNetwork(TAG, "Unable to get track content length: " + e.getMessage(), DebugLogLevel.ERROR);
            }

        } finally {

            if(urlConnection != null) {
                urlConnection.disconnect();
            }

        }

        return null;
    }

    @Override
    protected void onPostExecute(Boolean fileSize) {
        super.onPostExecute(fileSize);
        // Called without a null check, so a listener must be supplied at construction.
        listener.onComplete(contentLength);
    }

}
