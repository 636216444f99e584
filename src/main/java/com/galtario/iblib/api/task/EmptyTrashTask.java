/*
 * Permanently removes the trashed tracks of a container. It queries the tracks locally, unloads
 * the player if the current song is one of them, drops them from the queue and the cache, and then
 * asks the server to empty the trash. Only when the server succeeds are they removed from the
 * local JSON store. The player, queue and cache changes happen before the server call, so they
 * remain even when that call fails.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.database.provider.JsonUpdate;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.LongUtil;

import java.util.ArrayList;
import java.util.List;

public class EmptyTrashTask extends AsyncExecutor {
    private final EmptyTrashListener listener;
    private final ContainerData containerData;

    public SimpleResponse getResponse() {
        return response;
    }

    private SimpleResponse response;

    public EmptyTrashTask(ContainerData containerData, EmptyTrashListener listener) {
        this.listener = listener;
        this.containerData = containerData;
    }

    @Override
    public void doInBackground(){
        OAuth.validateTokenOrRefresh();

        List<Long> trackIds = new ArrayList<>();

        // Each returned element is turned into a track id by LongUtil.validateLong in the loop
        // below.
        Object trashedSongs[] = JsonQuery.getTracks(containerData, null, false, true, false);

        SongParcelable currentTrack = Application.player().getCurrentSong();
        for(Object track : trashedSongs) {
            Long trackId = LongUtil.validateLong(track);
            trackIds.add(trackId);

            // The ids are compared as boxed Longs with equals, so values match by value, not by
            // identity.
            if (currentTrack != null && currentTrack.getTrackId().equals(trackId)) {
                Application.player().unloadTrack(true, true);
            }
        }

        // The queue removal takes the raw query results, while the cache removal takes the
        // converted ids.
        Application.queue().remove(trashedSongs, null);

        Application.cache().remove(trackIds, true);

        response = Application.api().emptyTrash(trackIds);
        Api.updateFromResponse(response);


        if (response != null && response.isSuccess()) {
            // Local records are deleted only after the server confirms the trash was emptied.
            JsonUpdate.emptyTrash(trackIds);
        }
    }

    @Override
    public void onPostExecute(){
        super.onPostExecute();

        if (listener != null) {
            listener.onCompleted(response);
        }
    }

    public interface EmptyTrashListener {
        void onCompleted(SimpleResponse response);
    }
}
