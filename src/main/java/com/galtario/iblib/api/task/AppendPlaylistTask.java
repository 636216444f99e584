package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.CreatePlaylistResponse;
import com.galtario.iblib.database.provider.JsonUpdate;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.LongUtil;

import java.util.List;

/**
 * Execute an append playlist task
 */

public class AppendPlaylistTask extends AsyncExecutor {
    
    public List<Long> getTracks() {
        return tracks;
    }
    
    /**
     * Listener interface to report back details of api interaction
     */
    public interface AppendPlaylistListener {
        void onCompleted(CreatePlaylistResponse response);
    }
    
    /**
     * Tag for logging purposes
     */
    public static String TAG = "AppendPlaylistTask";
    
    /**
     * The ID of the playlist
     */
    private final Long playlistId;
    
    /**
     * The list of tracks
     */
    private final List<Long> tracks;
    /**
     * The listener
     */
    private final AppendPlaylistListener listener;
    
    /**
     * The response
     */
    private CreatePlaylistResponse response;
    
    /**
     * Constructor
     *
     * @param playlistId       The id of the playlist
     * @param tracksToAppend   The actual tracks to be appended
     * @param embedPlayerOpen The player open
     * @param listener         The listener to report back to
     */
    public AppendPlaylistTask(Long playlistId, List<Long> tracksToAppend, boolean embedPlayerOpen, AppendPlaylistListener
            listener) {
        // The last-accessed preference is written here, when the task is built, not when it runs.
        // It changes even if the task is never executed.
        this.tracks = tracksToAppend;
        this.listener = listener;
        this.playlistId = playlistId;
        //If the player is not open, set the last accessed playlist
        if (!embedPlayerOpen) {
            Application.preferences().setLastAccessedPlaylist(playlistId);
        }
    }

    public CreatePlaylistResponse getResponse() {
        return response;
    }
    
    @Override
    public void doInBackground() {
        // The OAuth token is validated or refreshed before the append request is sent.
        OAuth.validateTokenOrRefresh();
        response = Application.api().appendPlaylist(LongUtil.validateLong(playlistId), tracks);
        Api.updateFromResponse(response);
    
        // The local playlist takes the track list the server returns, not the list that was sent.
        // A failed or null response leaves local data and the timestamp untouched.
        if (response != null && response.isSuccess()) {
            JsonUpdate.updatePlaylist(playlistId.toString(), LongUtil.toArray(getResponse().getTracks()), null);
            // The library timestamp comes from the server's status, not the device clock.
            long newTimeStamp = getResponse().getStatus().getLastModifiedDate().getTime();
            Application.preferences().setLibraryLastUpdated(newTimeStamp);
            Application.log().addGeneral(TAG, "Successfully appended tracks to " + playlistId, DebugLogLevel.DEBUG);
        } else {
            Application.log().addGeneral(TAG, "Unable to appended tracks to " + playlistId, DebugLogLevel.DEBUG);
        }
    }
    
    @Override
    public void onPostExecute() {
        super.onPostExecute();
        // The response may be null when the call failed, so listeners must check it.
        if (listener != null) {
            listener.onCompleted(response);
        }
    }
}
