/*
 * Works out the cache state of a section's tracks off the main thread, loading the tracks from the
 * container first when the caller passed none, and returns both to the listener so it can keep the
 * loaded tracks.
 */
package com.galtario.tasks;

import com.galtario.adapters.holders.SectionViewHolder;
import com.galtario.iblib.Application;
import com.galtario.iblib.cache.CacheStateItem;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.util.AsyncExecutor;

public class LoadSectionViewHolderTask extends AsyncExecutor {

    private CacheStateItem cacheStateItem;

    ContainerData containerData;

    Object[] tracks;

    SectionViewHolder sectionViewHolder;

    LoadViewHolderTaskListener listener;

    public LoadSectionViewHolderTask(ContainerData containerData, SectionViewHolder sectionViewHolder, Object[] tracks, LoadViewHolderTaskListener listener) {
        this.containerData = containerData;
        this.sectionViewHolder = sectionViewHolder;
        this.tracks = tracks;
        this.listener = listener;
    }

    public interface LoadViewHolderTaskListener {
        void onCompleted(CacheStateItem cacheStateItem, Object[] tracks);
    }

    @Override
    public void doInBackground() {
        // Tracks passed in are reused as they are; only a null array triggers a query, while an
        // empty array does not.
        if (tracks == null) {
            tracks = JsonQuery.getTracks(containerData, null, true, false, false);
        }
        cacheStateItem = Application.cache().getStateItem(tracks);
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        // Without a listener, the computed state and tracks are discarded.
        if (listener != null) {
            listener.onCompleted(cacheStateItem, tracks);
        }
    }
}
