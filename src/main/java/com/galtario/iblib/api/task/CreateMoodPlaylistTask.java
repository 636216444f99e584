package com.galtario.iblib.api.task;

import android.os.AsyncTask;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.CreatePlaylistResponse;
import com.galtario.iblib.database.provider.JsonUpdate;
import com.galtario.iblib.util.LongUtil;

/**
 * Takes two parameters: strings[0] is the playlist name and strings[1] is the mood. Passing fewer
 * than two throws.
 */
public class CreateMoodPlaylistTask extends AsyncTask<String,Void,Boolean> {

    private CreatePlaylistResponse response;

    public CreatePlaylistResponse getResponse() {
        return response;
    }

    @Override
    protected Boolean doInBackground(String... strings) {

        response = Application.api().createMoodPlaylist(strings[0],strings[1]);
        // This runs even when the response is null or unsuccessful.
        Api.updateFromResponse(response);

        if (response != null && response.isSuccess()) {
            // On success, the new playlist is written to the local library. Only once it is
            // written is the library timestamp taken from the server status, which must be present.
            if (JsonUpdate.createPlaylist(strings[0],LongUtil.toArray(response.getTracks()),response.getPlaylistId())) {
                long now = getResponse().getStatus().getLastModifiedDate().getTime();
                Application.preferences().setLibraryLastUpdated(now);
            }
        }

        // The result is true only for a non-null, successful response.
        boolean success = false;
        if (response != null && response.isSuccess()) {
            success = true;
        }
        return success;
    }
}
