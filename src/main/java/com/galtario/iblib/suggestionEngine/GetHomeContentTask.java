/*
 * Fetches the suggestion-engine home content for the current user and stores it. doInBackground
 * builds a GET URL from the stored user id and token, client and device details and the refresh
 * flag, reads the whole body and parses it as JSON into SuggestionEngineData. It then hands the
 * data to the home content data file, which saves it, and filters the rows. Any exception ends the
 * fetch with success false, and onPostExecute passes that flag to the optional listener.
 */
package com.galtario.iblib.suggestionEngine;

import android.os.Build;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.suggestionEngine.model.SuggestionEngineData;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.SystemUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GetHomeContentTask extends AsyncExecutor {
    public static final String TAG = "GetHomeContentTask";

    private final GetHomeContentListener listener;
    private final boolean requestUpdate;

    private boolean hasNetworkError = false;
    private boolean hasLoadingError = false;
    protected String progress = "Downloading home content...";

    public boolean hasNetworkError() {
        return hasNetworkError;
    }

    public boolean hasLoadingError() {
        return hasLoadingError;
    }

    /**
     * Read by onPostExecute; set true only when the download, parse and store all finish without
     * an exception.
     */
    private boolean success = false;

    public GetHomeContentTask(boolean requestUpdate, GetHomeContentListener listener) {
        this.listener = listener;
        this.requestUpdate = requestUpdate;
    }

    @Override
    public void doInBackground() {
        HttpURLConnection urlConnection;
        URL url;

        BufferedInputStream in;
        StringBuilder html = new StringBuilder();
        {
            try {

                String handler = Application.api().getEndpointManager().getEndpoints().getSuggestionEngine();

                // Every value except the user id and token is URL-encoded; refresh is sent as the
                // literal true or false.
                url = new URL(handler + "/?" +
                        "user_id=" + Application.preferences().getUserId() +
                        "&token=" + Application.preferences().getUserToken() +
                        "&client=" + URLEncoder.encode(Api.getClient(), "UTF-8") +
                        "&version=" + URLEncoder.encode(Application.getClientAgent(), "UTF-8") +
                        "&osVersion=" + URLEncoder.encode(Build.MODEL + " (" + Build.VERSION.RELEASE + ")", "UTF-8") +
                        "&device_name=" + URLEncoder.encode(SystemUtil.getDeviceName(), "UTF-8") +
                        "&refresh=" + requestUpdate); // refresh requested
                // The query carries the user token, so only the endpoint is logged
                Application.log().addNetwork(TAG, "url: " + url.getProtocol() + "://" + url.getAuthority() + url.getPath(), DebugLogLevel.DEBUG);

                urlConnection = (HttpURLConnection) url.openConnection();

                // getResponseCode sends the request; the code is only logged, and an error status
                // surfaces later when getInputStream throws.
                Application.log().addNetwork(TAG, "GetHomeContentTask: " + urlConnection.getResponseCode(), DebugLogLevel.INFO);

                try {
                    in = new BufferedInputStream(urlConnection.getInputStream());
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // Bytes are collected whole and decoded once as UTF-8, so a multi-byte
                    // character split across two 1024-byte reads still decodes correctly.
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length=in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, length);
                    }
                    html.append(bytes.toString("UTF-8"));

                    // An empty body makes Gson return null, so the next line throws and the inner
                    // catch reports failure.
                    SuggestionEngineData seHomeData = Application.api().getGson().fromJson(html.toString(), SuggestionEngineData.class);

                    Application.log().addGeneral(TAG, seHomeData.getSuggestionEngineHome().length + " sections ", DebugLogLevel.INFO);

                    // setData must come first because filterHomes reads the data it sets; the file
                    // is written before filtering, so it keeps rows that filtering later prunes.
                    Application.homeContentDataFile().setData(seHomeData);
                    Application.homeContentDataFile().filterHomes();

                } catch (Exception ex) {
                    Application.log().addNetwork(TAG, "Error: " + ex.getMessage(), DebugLogLevel.ERROR);

                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }

                    success = false;
                    return;

                } finally {
                    urlConnection.disconnect();
                }

            } catch (Exception e) {
                // Catches failures before the body is read, such as building the URL, encoding a
                // parameter, opening the connection or reaching the server.
                Application.log().addNetwork(TAG, "Error: " + e.getMessage(), DebugLogLevel.ERROR);
                Application.log().silentFail(e);
                success = false;
                return;
            }
        }

        success = true;
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();

        // The listener may be null, in which case the result is dropped.
        if (listener != null) {
            listener.onComplete(success);
        }
    }

    public interface GetHomeContentListener {
        void onComplete(boolean success);
    }
}
