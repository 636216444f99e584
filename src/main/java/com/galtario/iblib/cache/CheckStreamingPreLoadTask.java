/*
 * Prunes streaming-only preloaded tracks. Every id in the given list that is neither the current
 * nor the next song's track id is removed from the application cache and from the list, and the
 * cache is then saved. The listener receives the same list instance, shortened in place.
 */
package com.galtario.iblib.cache;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.util.AsyncExecutor;

import java.util.ArrayList;
import java.util.List;

public class CheckStreamingPreLoadTask extends AsyncExecutor {

    public static String TAG = "CheckStreamingPreLoadTask";
    List<Long> streamingOnlyList;
    private CheckStreamingPreLoadListener listener;
    SongParcelable currentSongParcelable;
    SongParcelable nextSongParcelable;

    public interface CheckStreamingPreLoadListener {
        void onComplete(List<Long> trackList);
    }

    public CheckStreamingPreLoadTask(SongParcelable current, SongParcelable next,
                                     List<Long> streamingOnlyTracksList, CheckStreamingPreLoadListener listener) {

        super();

        this.currentSongParcelable = current;
        this.nextSongParcelable = next;
        this.streamingOnlyList = streamingOnlyTracksList;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        super.doInBackground();

        List<Long> idsToRemove = new ArrayList<>();
        // Ids are collected first and removed after the loop, so removing from the list does not
        // shift the indices still being walked.
        for (int i = 0; i < streamingOnlyList.size(); i++) {
            Long streamingOnlyTrackId = streamingOnlyList.get(i);
            boolean removeTrack = true;
            if (currentSongParcelable != null) {
                // A null current or next song protects no id.
                if (streamingOnlyTrackId.equals(currentSongParcelable.getTrackId())) {
                    removeTrack = false;
                }
            }
            if (nextSongParcelable != null) {
                if (streamingOnlyTrackId.equals(nextSongParcelable.getTrackId())) {
                    removeTrack = false;
                }
            }
            if (removeTrack) {
                Application.log().addGeneral(TAG, "Removing pre-loaded track " + streamingOnlyTrackId, DebugLogLevel.DEBUG);
                Application.cache().remove(streamingOnlyTrackId);
                idsToRemove.add(streamingOnlyTrackId);
            }
        }

        for (int i = 0; i < idsToRemove.size(); i++) {
            // The element is a Long, so this calls remove(Object) and deletes by value, not by
            // index.
            streamingOnlyList.remove(idsToRemove.get(i));
        }
        // Saves once, after all removals.
        Application.cache().save();
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        if (listener != null) {
            listener.onComplete(streamingOnlyList);
        }
    }
}
