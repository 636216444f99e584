/*
 * Asks the API to archive tags by the given flag off the caller's thread, then reports a success
 * flag and the server message to the listener. doInBackground refreshes the token and stores the
 * response, and onPostExecute reads that stored field, so it relies on doInBackground having run
 * first.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

/**
 * Task for executing the archive tag process in the background
 */

public class ArchiveTagTask extends AsyncExecutor {
    
    /**
     * Listener interface
     */
    public interface  ArchiveTagListener {
        void onComplete(boolean success, String message);
    }
    
    /**
     * The tag list
     */
    private final Object[] tags;
    /**
     * Should we archive?
     */
    private final boolean archive;
    
    /**
     * Local listener interface
     */
    private final ArchiveTagListener listener;
    
    /**
     * Response from iBroadcast API
     */
    private SimpleResponse response;
    
    public ArchiveTagTask(Object[] tagName, boolean archive, ArchiveTagListener listener) {
        this.tags = tagName;
        this.archive = archive;
        this.listener = listener;
    }
    
    @Override
    public void doInBackground() {
        OAuth.validateTokenOrRefresh();
    
        // The tag array and the archive flag go to the API exactly as the constructor received
        // them.
        response = Application.api().archiveTracks(tags, archive);
    }
    
    @Override
    public void onPostExecute() {
        super.onPostExecute();
    
        // The message stays empty when no response came back, so it is never read from a null
        // response.
        String message = "";
        if (response != null) {
            message = response.getMessage();
        }
        Api.updateFromResponse(response);
    
        // Success needs both a response and its success flag, so a null response reports false.
        listener.onComplete(response != null && response.isSuccess(), message);
        
    }
}
