/*
 * Removes a set of tracks from a playlist. It reads the playlist's current tracks and name from
 * the local JSON store, filters out the ids to remove, saves the result locally and then sends it
 * to the server. On a successful reply the library's last-updated value is taken from the reply's
 * status. The reply is always passed to Api.updateFromResponse and later to the listener, which
 * may receive null.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.UpdatePlaylistResponse;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.database.provider.JsonUpdate;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.LongUtil;

import java.util.ArrayList;
import java.util.List;

public class RemoveTracksFromPlaylistTask extends AsyncExecutor {

    public interface RemoveTracksFromPlaylistListener {
        void onCompleted(UpdatePlaylistResponse response);
    }

    private static final String TAG = "RemoveTracksFromPlaylistTask";

    private final Long playlistId;

    private final List<Long> tracksToRemove;
    private final RemoveTracksFromPlaylistListener listener;

    private UpdatePlaylistResponse response;

    public UpdatePlaylistResponse getResponse() {
        return response;
    }

    public RemoveTracksFromPlaylistTask(Long playlistId, List<Long> tracksToRemove, RemoveTracksFromPlaylistListener listener) {
        super();

        this.tracksToRemove = tracksToRemove;
        this.playlistId = playlistId;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        OAuth.validateTokenOrRefresh();

        Object[] currentTracks = JsonQuery.getTracks(ContainerData.createPlaylistContainer(playlistId), null, true, true, false);
        String playlistName = JsonLookup.getPlaylistName(playlistId.toString());

        List<Long> newTracks = new ArrayList<>();
        // Every occurrence of an id in tracksToRemove is dropped and the order is kept; current
        // tracks [5, 7, 5, 9] with [5] to remove give [7, 9].
        for (Object trackObj : currentTracks) {
            Long track = LongUtil.validateLong(trackObj);
            if (!tracksToRemove.contains(track)) {
                newTracks.add(track);
            }
        }

        Object [] newTracksArray = newTracks.toArray(new Long[0]);
        // The name read above is sent back with the new list, both here and to the server.
        JsonUpdate.updatePlaylist(playlistId.toString(), newTracksArray, playlistName);

        // The local store already holds the new list when this request is made, whatever its
        // outcome.
        response = Application.api().updatePlaylist(playlistId, newTracks, playlistName);

        if (response != null && (response.isSuccess())) {
            long lastModifiedDate = getResponse().getStatus().getLastModifiedDate().getTime();
            Application.preferences().setLibraryLastUpdated(lastModifiedDate);
        }

        Api.updateFromResponse(response);
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();

        if (listener != null) {
            listener.onCompleted(response);
        }
    }
}
