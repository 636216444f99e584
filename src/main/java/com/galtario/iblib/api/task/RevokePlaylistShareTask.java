/*
 * Revokes the sharing of one playlist on the server. The background step only makes the request
 * and passes the reply to Api.updateFromResponse. Only when the reply reports success does
 * onPostExecute record the reply's last-modified date, clear the playlist's shared id in the local
 * JSON store and persist the store with SaveJsonTask.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.database.provider.JsonUpdate;
import com.galtario.iblib.database.task.SaveJsonTask;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

public class RevokePlaylistShareTask extends AsyncExecutor {

    private final Long playlistId;
    private SimpleResponse simpleResponse;

    private final RevokePlaylistShareListener listener;

    public interface RevokePlaylistShareListener {
        void onCreated(SimpleResponse response);
        void onFailed(SimpleResponse response);
    }

    public SimpleResponse getResponse() {
        return simpleResponse;
    }

    public RevokePlaylistShareTask(Long playlistId, RevokePlaylistShareListener listener) {
        super();

        this.playlistId = playlistId;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        OAuth.validateTokenOrRefresh();

        simpleResponse = Application.api().revokePlaylistShare(playlistId);

        Api.updateFromResponse(simpleResponse);
    }

    @Override
    public void onPostExecute(){
        super.onPostExecute();

        if (simpleResponse != null && simpleResponse.isSuccess())
        {
            long lastModifiedDate = simpleResponse.getStatus().getLastModifiedDate().getTime();
            Application.preferences().setLibraryLastUpdated(lastModifiedDate);

            // The id is cleared before the save is started, so the persisted store already holds
            // the change.
            JsonUpdate.setSharedPlaylistId(playlistId.toString(), null);
            new SaveJsonTask(null).execute();

            if (listener != null) {
                listener.onCreated(simpleResponse);
            }
        }
        else
        {
            if (listener != null) {
                // The failure callback gets the reply as it is, which is null when the request
                // returned nothing.
                listener.onFailed(simpleResponse);
            }
        }
    }
}
