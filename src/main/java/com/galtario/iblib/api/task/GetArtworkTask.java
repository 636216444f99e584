/*
 * Fetches artwork for a container by looking up the container's tracks locally and asking the
 * server for the artwork of the first one only. The listener is called only when a response came
 * back, and it receives the full track array as well. An empty container or a null response
 * produces no callback at all. getTracks and getContainerData expose the track list and the input
 * afterwards.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.response.GetArtworkResponse;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.LongUtil;

public class GetArtworkTask extends AsyncExecutor {
    private final GetArtworkTaskListener listener;
    private final ContainerData containerData;
    private GetArtworkResponse getArtworkResponse;
    private Object[] tracks;

    public ContainerData getContainerData() {
        return containerData;
    }

    public Object[] getTracks() {
        return tracks;
    }

    public GetArtworkTask(ContainerData containerData, GetArtworkTaskListener listener) {
        this.listener = listener;
        this.containerData = containerData;
    }

    @Override
    public void doInBackground(){
        OAuth.validateTokenOrRefresh();

        tracks = JsonQuery.getTracks(containerData, null, false, true, false);

        // With no tracks there is no server call, so getArtworkResponse stays null and
        // onPostExecute stays silent.
        if (tracks.length == 0) {
            return;
        }

        // Only the first track's id is sent, after conversion by LongUtil.validateLong.
        getArtworkResponse = Application.api().getArtwork(LongUtil.validateLong(tracks[0]));

    }

    @Override
    public void onPostExecute(){
        super.onPostExecute();

        if (listener == null) {
            return;
        }

        if (getArtworkResponse != null) {
            listener.onComplete(getArtworkResponse, tracks);
        }

    }

    public interface GetArtworkTaskListener {
        void onComplete(GetArtworkResponse response, Object[] tracks);
    }

}
