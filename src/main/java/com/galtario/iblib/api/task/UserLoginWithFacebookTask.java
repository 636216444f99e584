/*
 * Logs in with a Facebook token and user. The background step stores the API reply without
 * applying it to shared Api state. The listener then gets either that reply or a cancellation
 * notice.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.model.FBUser;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.util.AsyncExecutor;

public class UserLoginWithFacebookTask extends AsyncExecutor {

    private final String token;
    private final FBUser facebookUser;
    private final UserLoginWithFacebookListener listener;

    private SimpleResponse response;

    public SimpleResponse getResponse() {
        return response;
    }

    public UserLoginWithFacebookTask(String token, FBUser facebookUser, UserLoginWithFacebookListener listener) {
        this.token = token;
        this.facebookUser = facebookUser;
        this.listener = listener;
    }


    @Override
    public void doInBackground() {
        // The reply is neither checked nor passed to Api.updateFromResponse here; the listener
        // gets it unchanged.
        response = Application.api().loginWithFacebook(token, facebookUser);
    }


    @Override
    public void onPostExecute() {
        if (listener != null) {
            listener.onComplete(response);
        }
    }


    /**
     * Forwards the base class's cancel callback to the listener's onCancelled, which the other
     * tasks don't offer.
     */
    @Override
    public void onCancelled() {
        if (listener != null) {
            listener.onCancelled();
        }
    }

    public interface UserLoginWithFacebookListener {
        void onComplete(SimpleResponse response);
        void onCancelled();
    }
}
