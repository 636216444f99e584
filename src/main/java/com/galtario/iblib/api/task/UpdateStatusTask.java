/*
 * Fetches status and refreshes the saved session. Every non-null reply updates maintenance mode.
 * Only an authenticated, successful reply saves the user details, play count and artwork and
 * streaming endpoints before applying the reply to Api. onPostExecute then starts the bookmark
 * sync on success and notifies the listener.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.util.AsyncExecutor;

public class UpdateStatusTask extends AsyncExecutor {

    public static final String TAG = "UpdateStatusTask";
    private final UpdateStatusListener listener;

    private SimpleResponse simpleResponse;

    public UpdateStatusTask(UpdateStatusListener listener) {
        this.listener = listener;
    }


    @Override
    public void doInBackground() {
        simpleResponse = Application.api().status(null);

        // A null reply skips every update, and the listener still receives null.
        if (simpleResponse != null) {

            // Check for maintenance mode
            Api.updateMaintenanceMode(simpleResponse.isMaintenance(), simpleResponse.getMessage());

            // Save auth token and server urls
            if ((simpleResponse.getAuthenticated()) && (simpleResponse.isSuccess())) {
                // Each of these reads assumes the authenticated, successful reply includes user,
                // status and settings objects.
                Application.preferences().setUserEmail(simpleResponse.getUser().getEmail());
                Application.preferences().setUserToken(simpleResponse.getUser().getToken());
                Application.preferences().setUserId(simpleResponse.getUser().getId());
                Application.preferences().setPlaysCount(simpleResponse.getStatus().getPlaysCount());
                Application.api().getEndpointManager().getLiveEndpoints().setArtwork(simpleResponse.getSettings().getArtworkServer());
                Application.api().getEndpointManager().getLiveEndpoints().setStreaming(simpleResponse.getSettings().getStreamingServer());
                // Unlike in the other tasks, the general update runs only on this path, after the
                // preferences and endpoints are saved.
                Api.updateFromResponse(simpleResponse);
            }
        }
    }


    @Override
    public void onPostExecute() {

        // Process status response
        if (simpleResponse != null && simpleResponse.isSuccess()) {
            // Also runs for a successful reply that is not authenticated, since this check leaves
            // authentication aside.
            Application.smartPause().sync(simpleResponse.getStatus().getBookmarksLastModified());
        }

        // Called in every case, including a null or failed reply, so the listener must check the
        // reply itself.
        if (listener != null) {
            listener.onComplete(simpleResponse);
        }
    }

    public interface UpdateStatusListener {
        void onComplete(SimpleResponse simpleResponse);
    }

}
