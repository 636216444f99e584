package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.CreatePlaylistResponse;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonUpdate;
import com.galtario.iblib.database.task.SaveJsonTask;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.LongUtil;

/**
 * Creates a new playlist on the iBroadcast server in the background
 */

public class CreateNewPlaylistTask extends AsyncExecutor {
    
    /**
     * Tag for logging purposes
     */
    public static String TAG = "CreateNewPlaylistTask";
    
    /**
     * Interface used to report back to when completed
     */
    public interface CreatePlaylistListener {
        
        void onCreated(CreatePlaylistResponse response);
        
        void onFailed(CreatePlaylistResponse response);
    }
    
    public CreatePlaylistResponse getResponse() {
        return response;
    }
    
    /**
     * The name of the new playlist
     */
    private String name;
    
    /**
     * The description of the new playlist
     */
    private final String description;
    
    /**
     * The mood of the new playlist
     */
    private final String mood;
    
    /**
     * Public share option
     */
    private final Boolean sharable;
    
    /**
     * Seed track id
     */
    private final Long seed;
    
    /**
     * Tracks as a bulk array
     */
    private final Long[] tracks;
    
    /**
     * Listener for responses
     */
    private final CreatePlaylistListener listener;
    
    /**
     * Generic response as the standard iBroadcast response
     */
    private CreatePlaylistResponse response;
    
    
    /**
     * @param playlistName        Use the user provided playlist name
     * @param shareablePlaylist   Whether the playlist can be shared
     * @param playlistDescription   User provided playlist description
     * @param playlistMood        The playlist mood
     * @param seedTrackId         The source track we used to create the playlist from if any
     * @param trackIds            The track ids
     * @param listener            Which listener to use
     */
    public CreateNewPlaylistTask(
            String playlistName,
            Boolean shareablePlaylist,
            String playlistDescription,
            String playlistMood,
            Long seedTrackId,
            Long[] trackIds,
            CreatePlaylistListener listener) {
        
        // name is not final because doInBackground may fill it in from the seed track.
        this.name = playlistName;
        this.description = playlistDescription;
        this.mood = playlistMood;
        this.sharable = shareablePlaylist;
        this.seed = seedTrackId;
        this.tracks = trackIds;
        
        this.listener = listener;
    }
    
    @Override
    public void doInBackground() {
        
        OAuth.validateTokenOrRefresh();
        
        // A missing name is derived from the seed track's title. For example, a seed titled "Blue"
        // gives "Blue Playlist". This runs before the API call, so the server and the local copy
        // get the same name.
        if (name == null && seed != null) {
            name = JsonLookup.getTrackTitle(seed) + " Playlist";
        }
        
        // talk to api
        response = Application.api().createPlaylist(name, sharable, description, seed, tracks, mood);
        Api.updateFromResponse(response);
        
        
    }
    
    @Override
    public void onPostExecute() {
        
        super.onPostExecute();
        // Here the local database work happens on the post-execute step, not in the background.
        if (response != null && response.isSuccess()) {
            long newTimeStamp = response.getStatus().getLastModifiedDate().getTime();
            // The local playlist is built from the server's playlist id, public id and track list,
            // plus the name and description that were sent.
            boolean success = JsonUpdate.createPlaylist(
                    name,
                    response.getPublicId(),
                    LongUtil.toArray(response.getTracks()),
                    response.getPlaylistId(),
                    description);
            
            // Last-accessed is set to the new playlist even when the local insert failed.
            Application.preferences().setLastAccessedPlaylist(response.getPlaylistId());
            
            // The timestamp and SaveJsonTask follow only a successful local insert. A failed
            // insert leaves the stored library timestamp unchanged.
            if (success) {
                Application.preferences().setLibraryLastUpdated(newTimeStamp);
                new SaveJsonTask(null).execute();
            }
    
            Application.log().addGeneral(TAG, "Successfully created playlist " + response.getPlaylistId(),
                    DebugLogLevel.DEBUG);
            if (listener != null) {
                // A null or failed response goes to onFailed instead, and that response may itself
                // be null.
                listener.onCreated(response);
            }
        } else {
            Application.log().addGeneral(TAG, "Unable to create playlist", DebugLogLevel.DEBUG);
            if (listener != null) {
                listener.onFailed(response);
            }
        }
    }
}
