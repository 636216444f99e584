/*
 * Sets the rating of an album or artist container. The background step writes the rating into the
 * local JSON library and then submits it to the API. On success, the main-thread step records the
 * server's last-modified time in preferences, starts a SaveJsonTask to save the JSON, and then
 * reports the outcome to the listener.
 */
package com.galtario.iblib.api.task;

import android.os.AsyncTask;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.database.provider.JsonUpdate;
import com.galtario.iblib.database.task.SaveJsonTask;
import com.galtario.iblib.types.ContainerData;

public class SetRatingTask extends AsyncTask<Void, Void, SimpleResponse> {

    private ContainerData containerData;
    private Long rating;
    SetRatingTaskListener listener;

    public interface SetRatingTaskListener {
        void onComplete(boolean success, String message);
    }

    public SetRatingTask(ContainerData containerData, Long rating, SetRatingTaskListener listener)
    {
        this.containerData = containerData;
        this.rating = rating;
        this.listener = listener;
    }

    @Override
    protected SimpleResponse doInBackground(Void... unused) {
        SimpleResponse submitRatingChangeResponse = null;
        // Only ALBUM, ALBUM_ARTIST and ARTIST are handled; any other type leaves the response
        // null, so the listener gets false with an empty message.
        switch(containerData.getContainerType())
        {
            case ALBUM:
                // The local copy is changed before the API call, whatever the call's result turns
                // out to be.
                JsonUpdate.setAlbumRating(containerData.getContainerId(), rating);
                submitRatingChangeResponse = Application.api().setAlbumRating(containerData.getContainerId(), rating);
                break;
            case ALBUM_ARTIST:
            case ARTIST:
                JsonUpdate.setArtistRating(containerData.getContainerId(), rating);
                submitRatingChangeResponse = Application.api().setArtistRating(containerData.getContainerId(), rating);
                break;
        }

        return submitRatingChangeResponse;
    }

    @Override
    protected void onPostExecute(SimpleResponse simpleResponse) {
        super.onPostExecute(simpleResponse);

        if(simpleResponse != null && simpleResponse.isSuccess())
        {
            // The server status timestamp, in milliseconds, becomes the library's last-updated
            // preference before the JSON save is started.
            long updated = simpleResponse.getStatus().getLastModifiedDate().getTime();
            Application.preferences().setLibraryLastUpdated(updated);
             (new SaveJsonTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        if(listener != null)
        {
            String message = "";
            if(simpleResponse != null)
            {
                message = simpleResponse.getMessage();
            }
            listener.onComplete(simpleResponse == null ? false : simpleResponse.isSuccess(), message);
        }
    }
}
