/*
 * Asks the Sonos API to refresh the cloud queue of one session and reports the reply to a
 * listener. The session id is fixed at construction, and doInBackground keeps the result of
 * refreshCloudQueue. onPostExecute then logs success or the error message and calls the listener
 * with that response.
 */
package com.galtario.iblib.sonos.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.sonos.SonosApi;
import com.galtario.iblib.sonos.response.RefreshCloudQueueResponse;
import com.galtario.iblib.util.AsyncExecutor;

public class RefreshCloudQueueTask extends AsyncExecutor
{
    /* * * * * * * *
     *  Constants  *
     * * * * * * * */
    public static final String TAG = "RefreshCloudQueueTask";

    /* * * * * * *
     *  Members  *
     * * * * * * */
    RefreshCloudQueueResponse refreshCloudQueueResponse;
    private final RefreshCloudQueueListener listener;

    private final String sessionId;

    private final SonosApi sonosApi;

    public RefreshCloudQueueTask(String sessionId, RefreshCloudQueueListener in_listener) {
        listener = in_listener;

        sonosApi = new SonosApi();

        this.sessionId = sessionId;
    }

    public void doInBackground() {
        // sessionId is passed as given; a null id is not checked here.
        refreshCloudQueueResponse = sonosApi.refreshCloudQueue(sessionId);
    }

    public void onPostExecute() {
        super.onPostExecute();

        if (refreshCloudQueueResponse != null && refreshCloudQueueResponse.isSuccess()) {
            Application.log().addGeneral(TAG, "Sonos cloud queue refreshed", DebugLogLevel.INFO);
            this.listener.onComplete(refreshCloudQueueResponse);
        } else {
            Application.log().addGeneral(TAG, "error refreshing cloud queue: " + (refreshCloudQueueResponse != null ? refreshCloudQueueResponse.getMessage() : "null message"), DebugLogLevel.ERROR);
            // The listener is called on failure too, so it must handle a null or unsuccessful
            // response.
            this.listener.onComplete(refreshCloudQueueResponse);
        }
    }

    public interface RefreshCloudQueueListener
    {
        void onComplete(RefreshCloudQueueResponse response);
    }
}
