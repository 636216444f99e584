package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.CreateTagResponse;
import com.galtario.iblib.database.provider.JsonUpdate;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

/**
 * Task to execute CreateTag in the background
 */

public class CreateTagTask extends AsyncExecutor {
    
    /**
     * Listener for creating a tag
     */
    public interface CreateTagListener {
        void onComplete(boolean success, String message);
    }
    
    /**
     * Tag name
     */
    private final String tag;
    
    /**
     * The listener for when the tag has been created
     */
    private final CreateTagListener listener;
    
    /**
     * The iBroadcast response for this task
     */
    private CreateTagResponse response;
    
    
    /**
     * Default constructor
     *
     * @param tagName  The tag name we wish to create
     * @param listener The listener to report back to
     */
    public CreateTagTask(String tagName, CreateTagListener listener) {
        this.listener = listener;
        this.tag = tagName;
    }
    
    @Override
    public void doInBackground() {
        // The OAuth token is validated or refreshed before the tag request is sent.
        OAuth.validateTokenOrRefresh();
        response = Application.api().createTag(tag);
        Api.updateFromResponse(response);
        if (response != null && response.isSuccess()) {
            // The local tag is keyed by the server-assigned id, converted to a string.
            JsonUpdate.createTag(response.getTagId().toString(), tag);
            long newTimeStamp = response.getStatus().getLastModifiedDate().getTime();
            // The library timestamp moves only after a successful create, and it is taken from the
            // server's status.
            Application.preferences().setLibraryLastUpdated(newTimeStamp);
        }
    }
    
    @Override
    public void onPostExecute() {
        super.onPostExecute();
        
        if (listener != null) {
            
            // The message is empty when no response arrived. Success is false then.
            String message = "";
            if (response != null) {
                message = response.getMessage();
            }
            
            listener.onComplete(response != null && response.isSuccess(), message);
        }
    }
}
