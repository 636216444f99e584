/*
 * Works out a container's cache state in the background and hands it to a listener unless the task
 * has been cancelled. The system all-songs playlist is answered directly, either from the
 * download-only preference or from the application-wide all-tracks state. Any other container uses
 * the tracks it was given, or loads them through JsonQuery when none were passed.
 */
package com.galtario.tasks;

import com.galtario.BroadcastApplication;
import com.galtario.iblib.Application;
import com.galtario.iblib.cache.CacheState;
import com.galtario.iblib.cache.CacheStateItem;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.SystemPlaylistType;
import com.galtario.iblib.util.AsyncExecutor;

public class UpdateContainerViewHolderCacheTask extends AsyncExecutor {
    public static String TAG = "UpdateContainerViewHolderCacheTask";

    public interface UpdateContainerViewHolderCacheListener {

        void onComplete(CacheStateItem cacheStateItem);
    }

    private final ContainerData containerData;
    private final UpdateContainerViewHolderCacheListener listener;

    private CacheStateItem cacheStateItem;

    private Object[] tracks;

    public UpdateContainerViewHolderCacheTask(Object[] tracks, ContainerData containerData, UpdateContainerViewHolderCacheListener listener) {
        this.tracks = tracks;
        this.containerData = containerData;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        super.doInBackground();

        // The container id is checked for null before equals is called, so a playlist without an
        // id falls through to the per-track branch.
        if (containerData.getContainerType().equals(ContainerType.PLAYLIST) && containerData.getContainerId() != null && containerData.getContainerId().equals(SystemPlaylistType.ALL_SONGS.getId())) {
            // In download-only mode the state is set straight to CACHED, with no per-track check.
            if (Application.preferences().getDownloadOnly()) {
                cacheStateItem = new CacheStateItem(CacheState.CACHED);
            } else {
                cacheStateItem = BroadcastApplication.cache().getAllTracksState();
            }

        } else {
            // Callers that already hold the tracks can pass them to skip this query, while passing
            // null makes the task load them itself.
            if (tracks == null) {
                tracks = JsonQuery.getTracks(containerData, null, true, false, false);
            }
            cacheStateItem = Application.cache().getStateItem(tracks);
        }
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();

        // Because of the isCancelled check, a task that was cancelled while it was computing does
        // not report its result.
        if (listener != null && !isCancelled()) {
            listener.onComplete(cacheStateItem);
        }
    }
}
