/*
 * Sets an artist's artwork. The background step writes the new artwork id into the local JSON
 * store and then sends it to the server. On a successful reply it records the reply's
 * last-modified date and persists the store with SaveJsonTask. The listener then gets a success
 * flag and a message.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.database.provider.JsonUpdate;
import com.galtario.iblib.database.task.SaveJsonTask;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

public class SetArtistArtworkTask extends AsyncExecutor {

    public interface SetArtistArtworkListener {
        void onComplete(boolean success, String message);
    }

    private final long artistId;
    private final String artworkId;

    private final SetArtworkTask.SetArtworkListener listener;

    private SimpleResponse simpleResponse;

    public SetArtistArtworkTask(long artistId, String artworkId, SetArtworkTask.SetArtworkListener listener) {
        super();

        this.artistId = artistId;
        this.artworkId = artworkId;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        OAuth.validateTokenOrRefresh();

        // The local store is changed before the request and stays changed whatever the server
        // answers.
        JsonUpdate.setArtistArtwork(artistId, artworkId);

        simpleResponse = Application.api().setArtistArtwork(artistId, artworkId);
    }

    @Override
    public void onPostExecute(){
        super.onPostExecute();

        if (simpleResponse != null && simpleResponse.isSuccess()) {
            long lastModifiedDate = simpleResponse.getStatus().getLastModifiedDate().getTime();
            Application.preferences().setLibraryLastUpdated(lastModifiedDate);

            new SaveJsonTask(null).execute();
        }

        if (listener != null) {
            // With no reply the message is an empty string and success is false.
            String message = simpleResponse != null ? simpleResponse.getMessage() : "";
            listener.onComplete(simpleResponse != null && simpleResponse.isSuccess(), message);
        }
    }
}
