/*
 * Refreshes the Sonos authorization through the API and hands the reply to a listener. The task
 * needs no inputs. doInBackground stores the result of refreshAuthorization, and onPostExecute
 * logs success or the error message before calling the listener.
 */
package com.galtario.iblib.sonos.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.sonos.SonosApi;
import com.galtario.iblib.sonos.response.RefreshResponse;
import com.galtario.iblib.util.AsyncExecutor;

public class RefreshAuthorizationTask extends AsyncExecutor
{
    /* * * * * * * *
     *  Constants  *
     * * * * * * * */
    public static final String TAG = "RefreshAuthorizationTask";

    /* * * * * * *
     *  Members  *
     * * * * * * */
    private RefreshResponse refreshResponse;
    private final RefreshAuthorizationListener listener;

    private final SonosApi sonosApi;

    public RefreshAuthorizationTask(RefreshAuthorizationListener listener) {
        this.listener = listener;

        sonosApi = new SonosApi();
    }

    /**
     * The response is only stored here; logging and the listener call wait for onPostExecute.
     */
    public void doInBackground() { refreshResponse = sonosApi.refreshAuthorization(); }

    public void onPostExecute()
    {
        super.onPostExecute();

        if (refreshResponse != null && refreshResponse.isSuccess()) {
            // Only the fact that a token was found is logged, not the token itself.
            Application.log().addGeneral(TAG, "found access token", DebugLogLevel.INFO);
            this.listener.onComplete(refreshResponse);
        } else {
            Application.log().addGeneral(TAG, "Error refreshing sonos authorization: " + (refreshResponse != null ? refreshResponse.getMessage() : "null message"), DebugLogLevel.ERROR);
            // A failed refresh still reaches the listener, with a null or unsuccessful response.
            this.listener.onComplete(refreshResponse);
        }
    }

    public interface RefreshAuthorizationListener
    {
        void onComplete(RefreshResponse response);
    }
}
