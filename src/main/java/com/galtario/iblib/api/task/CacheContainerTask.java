/*
 * Queues tracks for caching by building a list of track ids and adding each one to the application
 * cache. The ids come from tracks selected in the container, from the combined play queue for a
 * jukebox container, or from a query over the container's tracks. The second constructor supplies
 * ids directly instead. The listener learns only that the work finished, with no count or status.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.queue.RepeatState;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.LongUtil;

public class CacheContainerTask extends AsyncExecutor {
    
    public static final String TAG = "CacheContainerTask";
    
    
    public interface CacheContainerListener {
        
        void onComplete();
    }
    
    
    /**
     * Set by the second constructor or filled in doInBackground from containerData; it is typed
     * Object[] so it can hold the array from any of these sources.
     */
    Object[] trackIds;
    ContainerData containerData;
    CacheContainerListener listener;
    
    public CacheContainerTask(ContainerData containerData, CacheContainerListener listener) {
        
        this.containerData = containerData;
        this.listener = listener;
    }
    
    public CacheContainerTask(Long[] selectedTrackIds, CacheContainerListener listener) {
        
        this.trackIds = selectedTrackIds;
        this.listener = listener;
    }
    
    @Override
    public void doInBackground() {
        
        // With neither source set there is nothing to cache, so the task logs an error and stops
        // before touching the token.
        if (containerData == null && trackIds == null) {
            Application.log().addGeneral(TAG, "Unable to cache null container data", DebugLogLevel.ERROR);
            return;
        }
        
        OAuth.validateTokenOrRefresh();
        
        // simply check specific tracks selected - load from those
        if (containerData != null && !containerData.getSelectedTrackIds().isEmpty()) {
            Application.log().addGeneral(TAG, "cacheContainer - selectedIds " + containerData, DebugLogLevel.INFO);
            
            // A non-empty selection wins over the container's full contents and skips the jukebox
            // and query branches.
            trackIds = containerData.getSelectedTrackIds().toArray(new Long[0]);
        } else if (containerData != null) {
            Application.log().addGeneral(TAG, "cacheContainer " + containerData, DebugLogLevel.INFO);
            
            // Jukebox content is taken from the play queue, and whether repeat-all is on is passed
            // to getUniqueCombinedQueue as its flag.
            if (containerData.getContainerType().equals(ContainerType.JUKEBOX)) {
                
                trackIds = Application.queue().getUniqueCombinedQueue(Application.preferences()
                        .getPlayerRepeat()
                        .equals(RepeatState.ALL.getId()));
            } else {
                trackIds = JsonQuery.getTracks(containerData, null, true, true, false);
            }
        }


        // trackIds can still be null here when the jukebox or query path returned null.
        if (trackIds != null) {
            Application.log()
                    .addGeneral(TAG, "caching " + trackIds.length + " tracks", DebugLogLevel.INFO);
            int queuedCount = 0;
            for (Object track : trackIds) {
                // Only calls where add returns true are counted; for example, 10 ids where add
                // returns false for 3 log caching 10 and then 7 added.
                if (Application.cache().add(LongUtil.validateLong(track), false, true, false, false)) {
                    queuedCount++;
                }
            }
            
            Application.log().addGeneral(TAG, queuedCount + " track(s) added to download queue", DebugLogLevel.INFO);
        }
    }
    
    
    @Override
    public void onPostExecute() {
        
        super.onPostExecute();
        if (listener != null) {
            listener.onComplete();
        }
    }
}
