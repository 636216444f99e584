/*
 * Downloads the library by POSTing a URL-encoded JsonDatabaseRequest to the library endpoint, then
 * parses a 200 response straight from the network stream with Application.db().readJsonFromStream.
 * doInBackground records the outcome in result, hasNetworkError and hasLoadingError.
 * onProgressUpdate forwards status text to the listener, and onPostExecute hands result to it.
 * Failure paths log, disconnect through the null-safe helper and return early with result still
 * false.
 */
package com.galtario.iblib.database.task;

import com.google.gson.Gson;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.request.JsonDatabaseRequest;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.AsyncExecutor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class GetJsonTask extends AsyncExecutor {

    public interface GetJsonListener {
        void onProgressUpdate(String progress);
        void onComplete(boolean success);
        void onCancelled();
    }

    /**
     * The two flags separate a connection that could not be opened (network) from a server reply
     * other than 200 (loading). Callers read them through the getters after the task ends.
     */
    private boolean hasNetworkError = false;
    private boolean hasLoadingError = false;
    public final static String TAG = "GetJsonTask";
    private final GetJsonListener listener;
    /**
     * Starts as the download message and switches to the loading message once a 200 response
     * arrives.
     */
    private String progressText;
    /**
     * Stays false until the last step of doInBackground, so an early return reports failure.
     */
    private boolean result = false;

    public GetJsonTask(GetJsonListener listener) {
        this.listener = listener;
        progressText = "Downloading library...";
    }

    public boolean hasNetworkError() {
        return hasNetworkError;
    }

    public boolean hasLoadingError() {
        return hasLoadingError;
    }

    @Override
    public void doInBackground() {

        // Reports the initial status before any network work starts.
        onProgressUpdate(progressText);

        HttpURLConnection urlConnection = null;
        // If opening fails, urlConnection stays null and execution goes on. The null check after
        // the body is built then ends the task.
        try {
            URL endpoint = new URL(Application.api().getEndpointManager().getEndpoints().getLibrary());
            urlConnection = (HttpURLConnection) endpoint.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            hasNetworkError = true;
            disconnect(urlConnection);
            result = false;
        }

        // The JSON is percent-encoded before sending, so characters such as braces and quotes
        // become escapes like %7B and %22.
        String json = new Gson().toJson(new JsonDatabaseRequest());
        String payload = null;

        try {
            payload = URLEncoder.encode(json , "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Application.log().addDB(TAG, "Unable to set encoding: " + e.getMessage(), DebugLogLevel.ERROR);
            e.printStackTrace();
            disconnect(urlConnection);
            result = false;
            return;
        }

        // After URL encoding the payload is plain ASCII, so its UTF-8 byte count equals its
        // character count and can serve as Content-Length.
        byte[] body = payload.getBytes(StandardCharsets.UTF_8);

        if (urlConnection == null) {
            Application.log().addNetwork(TAG, "Unable to open connection", DebugLogLevel.ERROR);
            hasNetworkError = true;
            disconnect(urlConnection);
            result = false;
            return;
        }

        // Output must be enabled before getOutputStream is called, or writing the body throws.
        urlConnection.setDoOutput(true);
        try {
            urlConnection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            Application.log().addDB(TAG, "Unable to set request method: " + e.getMessage(), DebugLogLevel.ERROR);
            e.printStackTrace();
            disconnect(urlConnection);
            result = false;
            return;
        }
        urlConnection.setRequestProperty( "Content-Type", "application/json; charset=utf-8" );
        urlConnection.setRequestProperty( "x-ibroadcast-app", Api.getClient());
        urlConnection.setRequestProperty("Connection", "close");
        urlConnection.setRequestProperty( "Content-Length", String.valueOf(body.length));

        Application.log().addNetwork(TAG, "Requesting DB " + json, DebugLogLevel.INFO);
        // The timer runs from just before the body is written until the response code is known. It
        // does not include parsing the body.
        long startTime = System.currentTimeMillis();

        try {
            // The output stream is not closed here; getResponseCode below completes the request
            // and reads the reply status.
            urlConnection.getOutputStream().write(body);
        } catch (IOException e) {
            Application.log().addDB(TAG, "Unable to write to output stream: " + e.getMessage(), DebugLogLevel.ERROR);
            e.printStackTrace();
            disconnect(urlConnection);
            result = false;
            return;
        }

        // The default is never used as a real result, because the catch below returns whenever
        // getResponseCode throws.
        int responseCode = 200;

        try {
            responseCode = urlConnection.getResponseCode();
        } catch (IOException e) {
            Application.log().addDB(TAG, "Unable to get response code: " + e.getMessage(), DebugLogLevel.ERROR);
            e.printStackTrace();
            disconnect(urlConnection);
            result = false;
            return;
        }

        // Only exactly 200 counts as success; any other status, including other 2xx codes, takes
        // the loading-error branch.
        if (responseCode == 200) {

            progressText = "Loading library...";
            onProgressUpdate("Loading library...");

            long duration = System.currentTimeMillis() - startTime;

            Application.log().addNetwork(TAG, "Got DB " + duration + "ms " + progressText, DebugLogLevel.INFO);

            try {
                // The library is parsed directly from the response stream, with no copy written to
                // disk. Any exception, parse errors included, is treated as a failure.
                Application.db().readJsonFromStream(new BufferedInputStream(urlConnection.getInputStream()));
            } catch (Exception e) {
                Application.log().addDB(TAG, "Unable to read input stream : " + e.getMessage(), DebugLogLevel.ERROR);
                e.printStackTrace();
                disconnect(urlConnection);
                result = false;
                return;
            }
        } else {

            try {
                String error = urlConnection.getResponseMessage() + "(" + urlConnection.getResponseCode() + ")";
                Application.log().addNetwork(TAG, error, DebugLogLevel.ERROR);
                // Marks a server-side failure, as opposed to the network failure flagged when the
                // connection could not be opened.
                hasLoadingError = true;
                disconnect(urlConnection);
                result = false;
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached after a successful parse; the connection is released before success is recorded.
        disconnect(urlConnection);
        result = true;
    }

    @Override
    public void onPostExecute() {
        if (listener != null){
            listener.onComplete(result);
        }
    }

    @Override
    public void onProgressUpdate(String status) {
        if (listener != null){
            listener.onProgressUpdate(status);
        }
    }

    /**
     * Null-safe because several failure paths run before the connection exists.
     */
    private void disconnect(HttpURLConnection urlConnection) {
        if (urlConnection != null) {
            urlConnection.disconnect();
        }
    }
}
