/*
 * Rates a single track. The background step submits the rating to the API and, only if that
 * succeeds, updates the local JSON with the rating plus the playlist id and tracks returned by the
 * server. On success, the main thread then stores the server's last-modified time, starts a
 * SaveJsonTask, and tells the listener the outcome.
 */
package com.galtario.iblib.api.task;

import android.os.AsyncTask;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.response.RateTrackResponse;
import com.galtario.iblib.database.provider.JsonUpdate;
import com.galtario.iblib.database.task.SaveJsonTask;

public class SetTrackRatingTask extends AsyncTask<Void, Void, RateTrackResponse> {

    private Long trackId;
    private Long rating;
    SetTrackRatingTaskListener listener;

    public interface SetTrackRatingTaskListener {
        void onComplete(boolean success, String message);
    }

    public SetTrackRatingTask(Long trackId, Long rating, SetTrackRatingTaskListener listener)
    {
        this.trackId = trackId;
        this.rating = rating;
        this.listener = listener;
    }

    @Override
    protected RateTrackResponse doInBackground(Void... unused) {
        RateTrackResponse response = Application.api().setTrackRating(trackId, rating);
        // Unlike album and artist ratings in SetRatingTask, the local library is changed only
        // after the server accepts the rating.
        if(response != null && response.isSuccess()) {
            // Update the local library data.
            JsonUpdate.setTrackRating(trackId, rating, response.getPlaylistId(), response.getTracks());
        }
        return response;
    }

    @Override
    protected void onPostExecute(RateTrackResponse response) {
        super.onPostExecute(response);

        if(response != null && response.isSuccess())
        {
            long updated = response.getStatus().getLastModifiedDate().getTime();
            Application.preferences().setLibraryLastUpdated(updated);
            (new SaveJsonTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        if(listener != null)
        {
            // A null response yields false and an empty message.
            String message = "";
            if(response != null)
            {
                message = response.getMessage();
            }
            listener.onComplete(response == null ? false : response.isSuccess(), message);
        }
    }
}
