/*
 * Authenticates an account through the API in the background and reports a success flag, the
 * account string and the response to an optional listener. Unlike the other tasks in this package,
 * it calls the API without first validating or refreshing the OAuth token.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.AuthResponse;
import com.galtario.iblib.util.AsyncExecutor;

/**
 * Authenticate the user in the background
 */
public class AuthenticateTask extends AsyncExecutor {
    
    /**
     * Local listener interface
     */
    public interface AuthenticateListener {
        void onComplete(boolean success, String account, AuthResponse response);
    }
    
    private final String authType;
    /**
     * User provided credentials for authentication
     */
    private final String authName;
    /**
     * Runtime listener
     */
    private final AuthenticateListener listener;
    /**
     * Whether the authentication was a success
     */
    private boolean result;
    /**
     * Authentication response
     */
    private AuthResponse authResponse;
    
    
    public AuthenticateTask(String authType, String authAccount, AuthenticateListener listener) {
        this.listener = listener;
        this.authType = authType;
        this.authName = authAccount;
    }
    
    @Override
    public void doInBackground() {
        
        authResponse = Application.api().authenticate(authType, authName);
        Api.updateFromResponse(authResponse);
        
        // The result is computed here so that onPostExecute can report it, and a null response
        // counts as a failure.
        result = authResponse != null && authResponse.isSuccess();
    }
    
    @Override
    public void onPostExecute() {
        super.onPostExecute();
        if (listener != null) {
            // authName is echoed back so the listener knows which account the result belongs to,
            // even when it failed.
            listener.onComplete(result, authName, authResponse);
        }
    }
}
