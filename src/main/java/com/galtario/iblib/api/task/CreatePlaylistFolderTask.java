package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.CreatePlaylistResponse;
import com.galtario.iblib.database.provider.JsonUpdate;
import com.galtario.iblib.database.task.SaveJsonTask;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

/**
 * Creates a new playlist folder on the iBroadcast server in the background
 */

public class CreatePlaylistFolderTask extends AsyncExecutor {

    public CreatePlaylistResponse getResponse() {
        return response;
    }

    /**
     * Tag for logging purposes
     */
    public static String TAG = "CreatePlaylistFolderTask";

    /**
     * Interface used to report back to when completed
     */
    public interface CreatePlaylistFolderListener {

        void onCreated(CreatePlaylistResponse response);

        void onFailed(CreatePlaylistResponse response);
    }

    /**
     * The name of the new playlist folder
     */
    private String name;
    
    /**
     * The Long of the first selected playlist
     */
    private Long childPlaylist;

    /**
     * Listener for responses
     */
    private final CreatePlaylistFolderListener listener;

    /**
     * Generic response as the standard iBroadcast response
     */
    private CreatePlaylistResponse response;


    /**
     * Constructor to create a playlist folder
     *
     * @param playlistFolderName The name of this playlist
     * @param selectedPlaylist   The Long of the selected playlist
     * @param listener           Which listener to report back to
     */
    public CreatePlaylistFolderTask(String playlistFolderName, Long selectedPlaylist, CreatePlaylistFolderListener listener) {

        // childPlaylist may be null. It is never sent to the server, only used locally after the
        // folder is created.
        this.name = playlistFolderName;
        this.childPlaylist = selectedPlaylist;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {

        // The OAuth token is validated or refreshed before the folder request is sent.
        OAuth.validateTokenOrRefresh();


        // talk to api
        response = Application.api().createPlaylistFolder(name);
        // Only the folder name went to the server. The local folder is built on the post-execute
        // step below.
        Api.updateFromResponse(response);


    }

    @Override
    public void onPostExecute() {

        super.onPostExecute();
        if (response != null && response.isSuccess()) {
            // The timestamp is read before the local update but stored only if that update
            // succeeds.
            long newTimeStamp = response.getStatus().getLastModifiedDate().getTime();
            // The server-assigned id and the selected playlist are passed to the local folder
            // creation.
            boolean success = JsonUpdate.createPlaylistFolder(name, response.getPlaylistId(), childPlaylist);
            if (success) {
                Application.preferences().setLibraryLastUpdated(newTimeStamp);
                new SaveJsonTask(null).execute();
            }

            Application.log().addGeneral(TAG, "Successfully created playlist folder " + response.getPlaylistId(),
                    DebugLogLevel.DEBUG);
            if (listener != null) {
                listener.onCreated(response);
            }
        } else {
            Application.log().addGeneral(TAG, "Unable to create playlist folder", DebugLogLevel.DEBUG);
            if (listener != null) {
                // onFailed may receive a null response.
                listener.onFailed(response);
            }
        }
    }
}
