/*
 * Works out one cache state for a button that covers a set of tracks, plus a preload flag when
 * there is a single track. doInBackground fills cacheStateItem by looking each track up first in
 * the cache queue and then in the cache, and onPostExecute passes it to the listener unless the
 * task was cancelled. A single track takes its state straight from whichever item is found.
 * Several tracks are summarised by counting queued and done tracks and mapping the mix to QUEUED,
 * a percentage state, CACHED or NOT_CACHED.
 */
package com.galtario.fragments.tasks;

import com.galtario.iblib.Application;
import com.galtario.iblib.cache.CacheItem;
import com.galtario.iblib.cache.CacheState;
import com.galtario.iblib.cache.CacheStateItem;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.LongUtil;

public class GetCacheButtonStateTask extends AsyncExecutor {
    Object[] tracks;
    CacheStateItem cacheStateItem = new CacheStateItem();
    private final GetCacheButtonStateListener listener;

    public GetCacheButtonStateTask(Object[] tracks, GetCacheButtonStateListener listener) {
        this.tracks = tracks;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        super.doInBackground();

        // Null or empty input reports CACHED.
        if (tracks == null || tracks.length == 0) {
            cacheStateItem.setCacheState(CacheState.CACHED);
            return;
        }

        if (tracks.length == 1) {
            // The queue is checked before the cache, so a track present in both reports the queue
            // item's state and preload flag.
            CacheItem cacheItem = Application.cache().getQueue().findItemByTrackId(LongUtil.validateLong(tracks[0]));
            if (cacheItem != null) {
                if (cacheItem.getCacheState() != null) {
                    cacheStateItem.setCacheState(cacheItem.getCacheState());
                } else {
                    // A queue item with no state counts as QUEUED, while a cache item with no
                    // state below counts as NOT_CACHED.
                    cacheStateItem.setCacheState(CacheState.QUEUED);
                }
                cacheStateItem.setPreload(cacheItem.isStreamingPreLoad());
                return;
            }

            cacheItem = Application.cache().getCache().get(LongUtil.validateLong(tracks[0]));
            if (cacheItem != null) {
                if (cacheItem.getCacheState() != null) {
                    cacheStateItem.setCacheState(cacheItem.getCacheState());
                } else {
                    cacheStateItem.setCacheState(CacheState.NOT_CACHED);
                }
                cacheStateItem.setPreload(cacheItem.isStreamingPreLoad());
                return;
            }

            cacheStateItem.setCacheState(CacheState.NOT_CACHED);
            return;
        }

        int queuedCount = 0;
        int doneCount = 0;
        boolean alreadyQueued = false;

        // Each track adds to queuedCount if it is in the queue. Otherwise it adds to doneCount if
        // it is in the cache or has a negative id. A track that is both queued and cached adds to
        // queuedCount only.
        for (Object track : tracks) {
            // A cancelled task returns here without setting a state, and onPostExecute skips the
            // listener.
            if (isCancelled()) {
                return;
            }
            Long trackId = LongUtil.validateLong(track);

            // tracks with a negative id are counted as done
            if (trackId >= 0) {
                CacheItem cacheItem = Application.cache().getQueue().findItemByTrackId(trackId);
                if (cacheItem != null) {
                    queuedCount++;
                    // a missing state means the item is still queued
                    if (cacheItem.getCacheState() != null && !cacheItem.getCacheState().equals(CacheState.QUEUED)) {
                        alreadyQueued = true;
                    }
                    continue;
                }
                cacheItem = Application.cache().getCache().get(trackId);
                if (cacheItem == null) {
                    continue;
                }
            }
            doneCount++;
        }

        // Every track must be queued or done, with at least one queued. For example, 10 tracks
        // with 4 queued (one of them not in QUEUED state) and 6 done give a fraction of 0.6, so 60
        // goes to CacheState.getByPercent. If all 4 were QUEUED or had no state, the result would
        // be QUEUED.
        if (((queuedCount + doneCount) == tracks.length) && queuedCount > 0) {
            if (alreadyQueued) {
                float fraction = (float) doneCount / tracks.length;
                float percent = fraction * 100;
                cacheStateItem.setCacheState(CacheState.getByPercent(percent));
                return;
            } else {
                cacheStateItem.setCacheState(CacheState.QUEUED);
                return;
            }
        } else if (doneCount == tracks.length) {
            cacheStateItem.setCacheState(CacheState.CACHED);
            return;
        } else {
            // Any track that is neither queued, cached nor negative makes the whole set
            // NOT_CACHED.
            cacheStateItem.setCacheState(CacheState.NOT_CACHED);
            return;
        }
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        if (listener != null && !isCancelled()) {
            listener.onComplete(cacheStateItem);
        }
    }

    public interface GetCacheButtonStateListener {
        void onComplete(CacheStateItem cacheState);
    }
}
