/*
 * Removes tracks from the play queue on the background step, either one entry by position or
 * several by id, and then gives a message to an optional listener. The background work runs in a
 * fixed order: unload the current song if it is being removed, change the queue, then refresh the
 * next cached track when downloading is allowed.
 */
package com.galtario.iblib.queue.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.queue.QueueType;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.PreferenceUtil;

public class RemoveFromQueueTask extends AsyncExecutor {

    private final RemoveFromQueueListener listener;

    private final Long[] tracks;
    private final Integer cursorIndex;
    private final QueueType queueType;

    private String message = "";

    public RemoveFromQueueTask(RemoveFromQueueListener listner, Long[] tracks, Integer cursorIndex, QueueType queueType) {
        this.listener = listner;
        this.tracks = tracks;
        this.cursorIndex = cursorIndex;
        this.queueType = queueType;
    }

    @Override
    public void doInBackground() {
        // Unload the current track if it is among the removed ones.
        Long currentTrackId = (Application.player().getCurrentSong() != null) ? Application.player().getCurrentSong().getTrackId() : null;
        // tracks is iterated only when a song is loaded; the break stops at the first match, so
        // the song is unloaded at most once.
        if(currentTrackId != null) {
            for (Long trackId : tracks) {
                if (trackId.equals(currentTrackId)) {
                    Application.player().unloadTrack(true, true);
                    break;
                }
            }
        }

        // Removal by position needs both the type and the index; if either is null, the ids are
        // removed instead and queueType is passed on as it is, possibly null.
        if (queueType != null && cursorIndex != null) {
            // Remove by type+index
            Application.queue().removeAt(cursorIndex, queueType);
            message = "Removed queued track";
        } else {
            // Remove by id
            int trackCount = Application.queue().remove(tracks, queueType);
           // Exactly one removed track gets the singular text; any other count, including 0, gets
           // the plural one.
           if (trackCount == 1) {
                message = "Removed queued track";
            } else {
                message = "Removed tracks from queue";
            }
        }
        // The next track is re-cached only when playback is not streaming-only and the cache
        // allows downloads, so it matches the queue after removal.
        if (!PreferenceUtil.isStreamingOnly() && Application.cache().validateDownloadAbility(false)) {
            // Update the track to cache next
            Application.player().cacheNextTrack();
        }
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();

        if(listener != null) {
            listener.onComplete(message);
        }
    }

    public interface RemoveFromQueueListener {
        void onComplete(String message);
    }
}
