package com.galtario.iblib.api.task;

import android.os.AsyncTask;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.GetRandomTracksResponse;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.util.LongUtil;

import java.util.ArrayList;
import java.util.List;

/*
    This task retrieves a random list of tracks from the iBroadcast servers.
    If the device is offline or fails to update (server down, whatever) then this
    will return a random list of tracks using Json querie.
 */

public class GetRandomTracksTask extends AsyncTask<Long, Void, Boolean> {

    private GetRandomTracksListener listener;

    private GetRandomTracksResponse response;
    /**
     * Filled on the background thread and read on the main thread after it finishes; the fallback
     * replaces the list rather than appending to it.
     */
    private List<Long> trackList = new ArrayList<Long>();

    public interface GetRandomTracksListener {
        void onComplete(boolean success,String message, List<Long> tracks);
    }

    public GetRandomTracksTask(GetRandomTracksListener listener)
    {
        this.listener = listener;
    }

    public List<Long> getTrackList()
    {
      return trackList;
    }

    @Override
    protected Boolean doInBackground(Long...args) {

        Api api = Application.api();

        response = api.randomTracks();
        Api.updateFromResponse(response);

        // Any failure, including no response at all, falls back to tracks from local data,
        // requested with a count of 500.
        if(response != null && response.isSuccess()) {

            Object[] tracks = response.getTracks();

            for(int track = 0; track < tracks.length; track++) {
                trackList.add(LongUtil.validateLong(tracks[track]));
            }

        }
        else {
            // Get a list from local cache
            trackList = JsonQuery.getRandomJukeboxTracks(500, false);
        }

        // This reflects only the server call, so the listener can get false together with a
        // non-empty local list.
        return response == null ? false : response.isSuccess();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);

        // Stays empty when there is no response.
        String message = "";

        if(response != null)
        {
            message = response.getMessage();
        }

        if(listener != null)
        {
            listener.onComplete(response == null ? false : response.isSuccess(), message, trackList);
        }

    }
}
