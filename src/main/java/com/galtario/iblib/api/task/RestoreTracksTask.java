/*
 * Restores tracks by converting the given ids to longs, asking the server to restore them, and
 * passing the reply to Api.updateFromResponse. Only after a successful reply does it apply the
 * restore to the local JSON store and record the reply's last-modified date. onPostExecute then
 * starts a SaveJsonTask to persist that store.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.database.provider.JsonUpdate;
import com.galtario.iblib.database.task.SaveJsonTask;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.LongUtil;

import java.util.ArrayList;
import java.util.List;

public class RestoreTracksTask extends AsyncExecutor {

    public interface RestoreTracksListener {
        void onComplete(SimpleResponse response);
    }

    private final RestoreTracksListener listener;
    private final Object [] tracks;

    private SimpleResponse response;

    public SimpleResponse getResponse() {
        return response;
    }

    public RestoreTracksTask(Object [] tracks, RestoreTracksListener listener) {
        super();

        this.tracks = tracks;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        OAuth.validateTokenOrRefresh();

        List<Long> validatedTracks = new ArrayList<>();

        // Every element is converted with LongUtil.validateLong and kept, so the list has the same
        // length and order as the input.
        for (Object tracksObject : tracks) {
            Long validatedTrack = LongUtil.validateLong(tracksObject);
            validatedTracks.add(validatedTrack);
        }

        response = Application.api().restoreTracks(validatedTracks);

        Api.updateFromResponse(response);

        if ((response != null) && (response.isSuccess())) {
            JsonUpdate.restoreTracks(validatedTracks);

            long lastModifiedDate = getResponse().getStatus().getLastModifiedDate().getTime();
            Application.preferences().setLibraryLastUpdated(lastModifiedDate);
        }
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();

        if ((response != null) && (response.isSuccess())) {
            // Persist restore
            new SaveJsonTask(null).execute();
        }

        // The listener is called without a null check, so one must be supplied; it gets the reply
        // even on failure or when the reply is null.
        listener.onComplete(response);
    }
}
