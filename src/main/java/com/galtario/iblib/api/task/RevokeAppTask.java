/*
 * Revokes one app by id. The background step first calls OAuth.validateTokenOrRefresh, then sends
 * the revoke request and applies the reply to shared Api state. The post step hands the stored
 * reply to the optional listener.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

public class RevokeAppTask extends AsyncExecutor {

    private final String appId;
    public final RevokeAppListener listener;

    private SimpleResponse response;

    public SimpleResponse getResponse() {
        return response;
    }

    public RevokeAppTask(String appId, RevokeAppListener listener) {
        this.appId = appId;
        this.listener = listener;
    }


    @Override
    public void doInBackground() {
        // Runs before the revoke request; the app-enabling and app-listing tasks make no such
        // call.
        OAuth.validateTokenOrRefresh();

        response = Application.api().revokeApp(appId);
        Api.updateFromResponse(response);
    }

    @Override
    public void onPostExecute() {
        if (listener != null) {
            listener.onComplete(response);
        }
    }


    public interface RevokeAppListener {
        void onComplete(SimpleResponse response);
    }
}
