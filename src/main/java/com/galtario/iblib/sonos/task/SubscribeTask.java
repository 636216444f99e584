package com.galtario.iblib.sonos.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.sonos.SonosApi;
import com.galtario.iblib.sonos.response.SonosResponse;
import com.galtario.iblib.util.AsyncExecutor;

/**
 * Subscribes to one endpoint through the API in the background and returns the result to the
 * listener.
 */
public class SubscribeTask extends AsyncExecutor
{
    public static final String TAG = "SubscribeTask";

    private final SonosApi sonosApi;
    private SonosResponse sonosResponse;

    private final SubscribeListener listener;
    private final String endpoint;

    public SubscribeTask(String endpoint, SubscribeListener listener)
    {
        this.listener = listener;
        this.sonosApi = new SonosApi();

        this.endpoint = endpoint;
    }

    @Override
    public void doInBackground()
    {
        sonosResponse = sonosApi.subscribe(endpoint);
    }

    @Override
    public void onPostExecute()
    {
        super.onPostExecute();

        // The listener fires on success and failure alike with the raw response, which may be
        // null. The endpoint is logged only on success.
        if (sonosResponse != null && sonosResponse.isSuccess())
        {
            Application.log().addGeneral(TAG, "Sonos subscribed: " + endpoint, DebugLogLevel.INFO);
            listener.onComplete(sonosResponse);
        }
        else
        {
            Application.log().addGeneral(TAG, "error subscribing: " + (sonosResponse != null ? sonosResponse.getMessage() : "null message"), DebugLogLevel.ERROR);
            listener.onComplete(sonosResponse);
        }
    }

    public interface SubscribeListener
    {
        void onComplete(SonosResponse sonosResponse);
    }
}
