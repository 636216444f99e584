/*
 * Authenticates a chromecast off the main thread: it sends the first parameter as the auth name,
 * passes the response to Api.updateFromResponse, then reports success to an optional listener.
 */
package com.galtario.iblib.api.task;

import android.os.AsyncTask;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.ChromecastAuthResponse;

public class AuthenticateChromecastTask extends AsyncTask<String, Void, Boolean> {
    @Override
    protected Boolean doInBackground(String... params) {
        String authName = params[0];

        ChromecastAuthResponse response = Application.api().authenticateChromecast(authName);

        Api.updateFromResponse(response);

        boolean success = response != null && response.isSuccess();

        // Runs on the background thread rather than in onPostExecute, so listener code that
        // touches the UI must switch to the main thread.
        if (listener != null) {
            listener.onComplete(success, authName, response);
        }

        return success;
    }

    public interface AuthenticateChromecastListener {
        void onComplete(boolean result, String authName, ChromecastAuthResponse response);
    }
    private AuthenticateChromecastListener listener;
    public AuthenticateChromecastTask(AuthenticateChromecastListener listener) {
        this.listener  = listener;
    }
}
