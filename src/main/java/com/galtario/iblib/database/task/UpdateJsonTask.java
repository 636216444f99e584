/*
 * Downloads a fresh copy of the library to library.new.json without parsing it, leaving
 * LoadUpdateTask to apply it. doInBackground deletes any leftover file, records the current track
 * count and POSTs the URL-encoded JsonDatabaseRequest. It then streams a 200 response to disk in
 * 4096-byte chunks. The outcome is held in success, failMessage and wasInterrupted, which
 * onPostExecute passes to the listener. onCancelled disconnects the connection kept in a field and
 * notifies the listener.
 */
package com.galtario.iblib.database.task;

import com.google.gson.Gson;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.request.JsonDatabaseRequest;
import com.galtario.iblib.database.provider.ProviderHelper;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.downloader.Downloader;
import com.galtario.iblib.util.AsyncExecutor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UpdateJsonTask extends AsyncExecutor {

    public interface UpdateJsonListener {
        void onComplete(int previousSongCount);
        void onFail(String errorMessage, boolean wasInterrupted);
        void onCancelled();
    }

    public final static String TAG = "UpdateJsonTask";
    private final static int BUFFER_SIZE = 4096;
    /**
     * Kept as a field rather than a local so onCancelled can disconnect it.
     */
    private HttpURLConnection urlConnection;
    /**
     * Stays empty on the path where the connection could not be opened, so the listener then gets
     * an empty message.
     */
    private String failMessage = "";
    private boolean wasInterrupted = false;
    private final UpdateJsonListener listener;
    private boolean success = false;

    /**
     * The size of the tracks entry set taken before the download, while the database still holds
     * the old library. onComplete passes it on so a caller can compare it with the new count.
     */
    int previousTrackCount = 0;

    public UpdateJsonTask(UpdateJsonListener listener){
        this.listener = listener;
    }

    @Override
    public void onCancelled() {
        if (urlConnection != null) {
            urlConnection.disconnect();
        }

        if (listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    public void doInBackground() {

        try {
            // An open failure is only logged at WARN here. The null check further down turns it
            // into a failure after the leftover file has been removed.
            URL endpoint = new URL(Application.api().getEndpointManager().getEndpoints().getLibrary());
            urlConnection = (HttpURLConnection) endpoint.openConnection();
        } catch (IOException e) {
            Application.log().addNetwork(TAG, "Exception " + e.getMessage(), DebugLogLevel.WARN);
            urlConnection = null;
        }

        FileOutputStream fileOutput = null;
        BufferedInputStream inputStream = null;

        try {

            // Always delete a leftover new download if it exists
            File file = new File(Downloader.getFilesDir() + File.separator + "library.new.json");
            // Removing the leftover first means a failure before any write leaves no stale
            // library.new.json from an earlier run.
            if (file.exists()){
                if (file.delete()){
                    Application.log().addGeneral(TAG, "old new library deleted", DebugLogLevel.INFO);
                }
            }

            previousTrackCount = ProviderHelper.getEntrySet("tracks").size();

            String json = new Gson().toJson(new JsonDatabaseRequest());
            // Any encoding exception falls through to the general catch below, like every other
            // step in this block.
            String payload = URLEncoder.encode(json , "UTF-8");
            byte[] body = payload.getBytes(StandardCharsets.UTF_8);

            if (urlConnection == null) {
                Application.log().addNetwork(TAG, "Unable to open connection", DebugLogLevel.ERROR);
                success = false;
                return;
            }

            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty( "Content-Type", "application/json; charset=utf-8" );
            urlConnection.setRequestProperty( "x-ibroadcast-app", Api.getClient());
            urlConnection.setRequestProperty( "Content-Length", String.valueOf(body.length));

            Application.log().addNetwork(TAG, "Requesting updated DB", DebugLogLevel.INFO);
            long startTime = System.currentTimeMillis();

            urlConnection.getOutputStream().write(body);

            // getResponseCode completes the request; only exactly 200 leads to saving a file.
            if (urlConnection.getResponseCode() == 200) {
                long duration = System.currentTimeMillis() - startTime;
                Application.log().addNetwork(TAG, "Got updated DB " + duration + "ms", DebugLogLevel.INFO);

                inputStream = new BufferedInputStream(urlConnection.getInputStream());
                fileOutput = new FileOutputStream(Downloader.getFilesDir() + File.separator + "library.new.json");
                int bufferLength;
                byte[] buffer = new byte[BUFFER_SIZE];
                // read returns -1 at end of stream. For example, a 10000-byte body is written as
                // chunks of 4096, 4096 and 1808 bytes.
                while ((bufferLength = inputStream.read(buffer)) != -1) {
                    fileOutput.write(buffer, 0, bufferLength);
                }

                // Closing the output stream before reporting success ensures the whole file has
                // been written out for LoadUpdateTask.
                fileOutput.close();
                inputStream.close();

                Application.log().addNetwork(TAG, "Saved updated library", DebugLogLevel.INFO);
            } else {
                // A non-200 response is logged and reported as a failure. No exception is raised,
                // and no file is written.
                String error = urlConnection.getResponseMessage() + "(" + urlConnection.getResponseCode() + ")";
                Application.log().addNetwork(TAG, error, DebugLogLevel.ERROR);
                failMessage = error;
                urlConnection.disconnect();
                success = false;
                return;
            }
        } catch (Exception e) {
            // The check matches the exact class only, so a subclass such as SocketTimeoutException
            // does not set wasInterrupted.
            if (e.getClass().equals(InterruptedIOException.class)){
                wasInterrupted = true;
            }

            failMessage = "Exception " + e.getMessage();
            Application.log().addNetwork(TAG, failMessage, DebugLogLevel.ERROR);

            // Each resource is released on its own, and a failure to close one is only logged, so
            // it does not stop the next from being closed.
            if (urlConnection != null){
                urlConnection.disconnect();
            }

            if (fileOutput != null){
                try {
                    fileOutput.close();
                } catch (IOException e1) {
                    Application.log().addNetwork(TAG, "Unable to close output file stream: " + e1.getMessage(), DebugLogLevel.WARN);
                }
            }

            if (inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    Application.log().addNetwork(TAG, "Unable to close buffered input stream stream: " + e1.getMessage(), DebugLogLevel.WARN);
                }
            }


            success = false;
            return;
        }

        // On the success path the streams are already closed, and only the connection remains to
        // release.
        if (urlConnection != null){
            urlConnection.disconnect();
        }

        success = true;
    }

    @Override
    public void onPostExecute() {
        // Failure reports the saved message and interrupt flag; success reports the track count
        // taken before the download.
        if (!success){
            if (listener != null){
                listener.onFail(failMessage, wasInterrupted);
            }

        } else {
            if (listener != null){
                listener.onComplete(previousTrackCount);
            }
        }
    }

}
