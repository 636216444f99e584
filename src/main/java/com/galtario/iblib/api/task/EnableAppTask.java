/*
 * Enables one app by id. doInBackground calls the API and keeps the reply in a field.
 * onPostExecute then hands that field to the optional listener, so the field is the only link
 * between the two calls.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.EnableAppResponse;
import com.galtario.iblib.util.AsyncExecutor;

public class EnableAppTask extends AsyncExecutor {

    private final String appId;
    private final EnableAppListener listener;
    private EnableAppResponse response;

    public EnableAppResponse getResponse() {
        return response;
    }

    public EnableAppTask(String appId, EnableAppListener listener) {
        this.appId = appId;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        response = Application.api().enableApp(appId);

        // Updates shared Api state from the reply before onPostExecute runs, so the listener sees
        // that state already applied.
        Api.updateFromResponse(response);
    }

    @Override
    public void onPostExecute() {
        // The listener is optional; without one, the reply can still be read through getResponse.
        if (listener != null) {
            listener.onComplete(response);
        }
    }

    public interface EnableAppListener {
        void onComplete(EnableAppResponse response);
    }

}
