/*
 * Sends device authentication details to the API after refreshing the OAuth token, passes the
 * result to the shared update step, and hands the raw response to an optional listener. The
 * response field is filled in doInBackground and read in onPostExecute, so the listener receives
 * null when the API returned nothing.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.AuthenticateDeviceResponse;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

/**
 * Task to execute authenticateDevice in the background
 */

public class AuthenticateDeviceTask extends AsyncExecutor {
    
    /**
     * Listener for device authentication
     */
    public interface AuthenticateDeviceListener {
        void onComplete(AuthenticateDeviceResponse authenticateDeviceResponse);
    }
    
    private final String type;
    private final String authToken;
    private final String deviceName;
    private final String client;
    private final String data;
    private final AuthenticateDeviceListener listener;
    private AuthenticateDeviceResponse authResponse;
    
    public AuthenticateDeviceTask(String type, String authToken, String deviceName,
                                  String client, String data, AuthenticateDeviceListener listener) {
        this.listener = listener;
        this.type = type;
        this.authToken = authToken;
        this.deviceName = deviceName;
        this.client = client;
        this.data = data;
    }
    
    @Override
    public void doInBackground() {
        OAuth.validateTokenOrRefresh();
        // All five strings go to the API in constructor order with no checks here, so null or
        // empty values reach the API as given.
        authResponse = Application.api().authenticateDevice(type, authToken, deviceName, client, data);
        Api.updateFromResponse(authResponse);
    }
    
    @Override
    public void onPostExecute() {
        super.onPostExecute();
        // A null listener is allowed, and the task then only makes the call and runs the shared
        // update.
        if (listener != null) {
            listener.onComplete(authResponse);
        }
    }
}
