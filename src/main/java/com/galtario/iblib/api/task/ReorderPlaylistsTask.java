/*
 * Sends a new ordering of ids to the server and passes the reply to Api.updateFromResponse. On
 * success it stores the reply's last-modified date as the library's last-updated value. After the
 * background step the listener gets the reply, which may be null.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

import java.util.List;

public class ReorderPlaylistsTask extends AsyncExecutor {

    public interface ReorderPlaylistListener {
        void onComplete(SimpleResponse simpleResponse);
    }

    private final ReorderPlaylistListener listener;

    /**
     * Ids in the order they should take; the list is sent as given, with no checks and no local
     * change.
     */
    private final List<Long> tracks;

    private SimpleResponse response;

    public SimpleResponse getResponse() {
        return response;
    }

    public ReorderPlaylistsTask(List<Long> tracks, ReorderPlaylistListener listener) {
        super();

        this.listener = listener;
        this.tracks = tracks;
    }

    @Override
    public void doInBackground() {
        OAuth.validateTokenOrRefresh();

        response = Application.api().reorderPlaylist(tracks);

        Api.updateFromResponse(response);

        // The reply's status is read only after the reply is known to be non-null and successful.
        if (response != null && (response.isSuccess())) {
            long lastModifiedDate = getResponse().getStatus().getLastModifiedDate().getTime();
            Application.preferences().setLibraryLastUpdated(lastModifiedDate);
        }
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();

        if (listener != null) {
            listener.onComplete(response);
        }
    }
}
