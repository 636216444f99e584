/*
 * Sends a password-reset request for an email address to the server, after validating or
 * refreshing the OAuth token. It hands the raw response, which may be null, to an optional
 * listener. getResponse returns the same response after the run.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

public class ForgotPasswordTask extends AsyncExecutor {


    public SimpleResponse getResponse() {
        return response;
    }

    private final ForgotPasswordListener listener;
    private final String email;
    private SimpleResponse response;

    public ForgotPasswordTask(String email, ForgotPasswordListener listener) {
        this.email = email;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        OAuth.validateTokenOrRefresh();
        // The email is passed on unchanged; no format check happens here.
        response = Application.api().forgotPassword(email);
        Api.updateFromResponse(response);
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();

        if (listener != null) {
            listener.onComplete(response);
        }

    }

    public interface ForgotPasswordListener {
        void onComplete(SimpleResponse response);
    }
}
