/*
 * Sends a new password and its confirmation to the API after refreshing the OAuth token, and
 * passes the raw response to an optional listener once the background step ends.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

/**
 * Async task to change a users password
 */

public class ChangePasswordTask extends AsyncExecutor {
    
    public interface ChangePasswordListener {
        void onComplete(SimpleResponse response);
    }
    
    public static final String TAG = "ChangePasswordTask";
    
    /**
     * User provided password
     */
    private final String password;
    
    /**
     * Password confirmation
     */
    private final String confirmPassword;
    
    /**
     * Local listener
     */
    private final ChangePasswordListener listener;
    
    /**
     * Response
     */
    private SimpleResponse response;
    
    public ChangePasswordTask(String rawPassword, String confirmPassword, ChangePasswordListener listener) {
        
        this.listener = listener;
        this.password = rawPassword;
        this.confirmPassword = confirmPassword;
    }
    
    @Override
    public void doInBackground() {
        
        OAuth.validateTokenOrRefresh();
        // Both values go to the API unchanged, and no comparison between them happens here.
        // Api.updateFromResponse is not called on this response.
        response = Application.api().changePassword(password, confirmPassword);
        
    }
    
    @Override
    public void onPostExecute() {
        
        super.onPostExecute();
        
        // The listener gets null when the API returned nothing, so it must handle a null response.
        if (listener != null) {
            listener.onComplete(response);
        }
    }
}
