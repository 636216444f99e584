/*
 * Fetches the app list. doInBackground stores the API reply and applies it through
 * Api.updateFromResponse. onPostExecute later passes the stored reply to the listener, if one is
 * set.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.GetAppsResponse;
import com.galtario.iblib.util.AsyncExecutor;

public class GetAppsTask extends AsyncExecutor {

    private final GetAppsListener listener;
    private GetAppsResponse response;

    public GetAppsResponse getResponse() {
        return response;
    }

    public GetAppsTask(GetAppsListener listener) {
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        response = Application.api().getApps();
        // Runs before the listener is told, so shared state already reflects this reply when
        // onComplete fires.
        Api.updateFromResponse(response);
    }

    @Override
    public void onPostExecute() {
        if (listener != null) {
            listener.onComplete(response);
        }
    }

    public interface GetAppsListener {
        void onComplete(GetAppsResponse response);
    }

}
