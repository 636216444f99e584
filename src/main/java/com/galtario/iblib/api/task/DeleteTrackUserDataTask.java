/*
 * Deletes the user data of one track on the server, identified by id, after validating or
 * refreshing the OAuth token. It passes the raw response to Api.updateFromResponse and to an
 * optional listener without checking for success, and makes no local store change itself.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

public class DeleteTrackUserDataTask extends AsyncExecutor {

    private long id;
    private DeleteTrackUserDataListener listener;
    private SimpleResponse response;

    public DeleteTrackUserDataTask(long id, DeleteTrackUserDataListener listener) {
        this.id = id;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        super.doInBackground();
        OAuth.validateTokenOrRefresh();

        response = Application.api().deleteTrackUserData(id);

        Api.updateFromResponse(response);
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        if (listener != null) {
            // The listener receives the response as it came back, so it must handle both null and
            // failure.
            listener.onComplete(response);
        }
    }

    public interface DeleteTrackUserDataListener {
        void onComplete(SimpleResponse response);
    }

}
