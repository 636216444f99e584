/*
 * Returns the user data items for one track. They come from the local trackUserData store when it
 * has any; otherwise they are fetched from the server, and each fetched item is added to the
 * store. An empty server list still stores one placeholder item carrying only the track id, so the
 * next lookup finds a non-empty local result and skips the server. The array passes from
 * doInBackground to the listener through trackUserDataItems.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.GetTrackUserDataResponse;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.trackUserData.TrackUserDataItem;
import com.galtario.iblib.util.AsyncExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns zero or more track userdata items. Loads from cache or fetches from server as necessary
 */
public class GetTrackUserDataTask extends AsyncExecutor {

    private final Long trackId;
    private final GetTrackUserDataTaskListener listener;
    private TrackUserDataItem[] trackUserDataItems = null;

    public GetTrackUserDataTask(Long trackId, GetTrackUserDataTaskListener listener) {
        this.trackId = trackId;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        super.doInBackground();
        OAuth.validateTokenOrRefresh();

        // Its length is read right away, so this lookup must return an array, empty when nothing
        // is stored.
        trackUserDataItems = Application.trackUserData().get(trackId);

        // Only an empty local result leads to a server request.
        if (trackUserDataItems.length == 0) {
            GetTrackUserDataResponse getTrackUserDataResponse = Application.api().getTrackUserData(trackId);
            Api.updateFromResponse(getTrackUserDataResponse);

            List<TrackUserDataItem> userDataItems = new ArrayList<>();

            // On a null or failed response, or one without userdata, the empty local array is
            // kept, and that is what the listener gets.
            if (getTrackUserDataResponse != null && getTrackUserDataResponse.isSuccess() && getTrackUserDataResponse.getUserdata() != null) {
                if (getTrackUserDataResponse.getUserdata().length == 0) {
                    // No data, still add
                    TrackUserDataItem item = new TrackUserDataItem(null, trackId, null, null, null);
                    Application.trackUserData().add(item);
                    userDataItems.add(item);
                } else {
                    // Each server entry becomes an item bound to the requested trackId and is
                    // added both to the store and to the result list.
                    for(int i = 0; i < getTrackUserDataResponse.getUserdata().length; i++){

                        TrackUserDataItem item = new TrackUserDataItem(
                                getTrackUserDataResponse.getUserdata()[i].getId(),
                                trackId,
                                getTrackUserDataResponse.getUserdata()[i].getType(),
                                getTrackUserDataResponse.getUserdata()[i].getName(),
                                getTrackUserDataResponse.getUserdata()[i].getValue()
                        );

                        Application.trackUserData().add(item);

                        userDataItems.add(item);
                    }
                }

                // Replaces the empty local array with the items just built.
                trackUserDataItems = userDataItems.toArray(new TrackUserDataItem[0]);

            }

        }
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        if (listener != null) {
            listener.onComplete(trackUserDataItems);
        }
    }

    public interface GetTrackUserDataTaskListener {
        void onComplete(TrackUserDataItem[] trackUserDataItems);
    }

}
