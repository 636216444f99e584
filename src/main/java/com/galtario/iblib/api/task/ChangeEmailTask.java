package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

/**
 * Change the users email on the iBroadcast servers in the background
 */

public class ChangeEmailTask extends AsyncExecutor {
    
    public interface ChangeEmailListener {
        void onComplete(SimpleResponse response);
    }
    
    public static final String TAG = "ChangeEmailTask";
    
    /**
     * Authenticated users previous email address
     */
    private final String previousEmail;
    
    /**
     * Let the user set a new email
     */
    private final String newEmail;
    
    /**
     * Local listener for reporting back
     */
    private final ChangeEmailListener listener;
    
    /**
     * Response as to whether the change was a success or not
     */
    private SimpleResponse response;
    
    /**
     * Both addresses are sent as given. No checking happens here.
     */
    public ChangeEmailTask(String previousEmail, String newEmail, ChangeEmailListener listener) {
        this.listener = listener;
        this.previousEmail = previousEmail;
        this.newEmail = newEmail;
    }
    
    @Override
    public void doInBackground() {

        // The OAuth token is validated or refreshed before the change request is sent.
        OAuth.validateTokenOrRefresh();
        
        //Response from the change email send
        response = Application.api().changeEmail(previousEmail, newEmail);
    }
    
    @Override
    public void onPostExecute() {
        super.onPostExecute();
        
        if (listener != null) {
            // The response may be null. It is never passed to Api.updateFromResponse in this task.
            listener.onComplete(response);
        }
    }
}
