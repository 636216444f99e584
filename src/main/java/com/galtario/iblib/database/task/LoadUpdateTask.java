/*
 * Applies a downloaded library update. It parses library.new.json into Application.db() and makes
 * that file the new library.json. It then removes play-queue entries and cached tracks whose ids
 * are missing from the new tracks table, and finally stores lastUpdated in preferences. Any
 * exception skips the remaining steps and reports onFail. The listener is called without a null
 * check, so it must be non-null.
 */
package com.galtario.iblib.database.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.downloader.Downloader;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.LongUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class LoadUpdateTask extends AsyncExecutor {

    public interface LoadUpdateListener {
        void onComplete();
        void onFail(String error);
    }

    private boolean success = false;
    public final static String TAG = "LoadUpdateTask";
    private final LoadUpdateListener listener;
    /**
     * Written to preferences only as the last step, so any earlier failure leaves the stored
     * timestamp unchanged.
     */
    private final Long lastUpdated;

    public LoadUpdateTask(Long lastUpdated, LoadUpdateListener listener) {
        this.lastUpdated = lastUpdated;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        try {
            // Reads the file that UpdateJsonTask saves after a successful download.
            File file = new File(Downloader.getFilesDir() + File.separator + "library.new.json");
            Application.log().addNetwork(TAG, "Reading Updated Library: " + file.getName(), DebugLogLevel.INFO);
            Application.db().readJsonFromStream(new BufferedInputStream(new FileInputStream(file)));

            // Load completed, delete the old file, and rename the new file to be the standard file
            File oldFile = new File(Downloader.getFilesDir() + File.separator + "library.json");
            // A failed delete or rename is only logged at INFO and does not fail the task. The
            // in-memory database already holds the new data even if the files on disk were not
            // swapped.
            if (!oldFile.delete()){
                Application.log().addGeneral(TAG, "Unable to delete old library", DebugLogLevel.INFO);
            }

            if (!file.renameTo(oldFile)){
                Application.log().addGeneral(TAG, "Unable to rename new library", DebugLogLevel.INFO);
            }


            // Post loading step, remove any orphaned play queue items, and any cache tracks which are
            // no longer in the library
            Application.log().addGeneral(TAG, "Checking play queue for removed tracks", DebugLogLevel.INFO);
            List<Long> deletedIds = new ArrayList<>();
            // Each queue entry's string form is used as the key in the tracks table, so entry 123
            // is looked up as "123".
            Object[] queue = Application.queue().getCombinedQueue(false, false);
            for (Object t : queue){
                String trackId = t.toString();
                if (!Application.db().getTable("tracks").containsKey(trackId)){
                    // The entry is converted to a Long so it can be passed to queue removal and
                    // compared with the current song's id.
                    deletedIds.add(LongUtil.validateLong(t));
                }
            }

            Application.log().addGeneral(TAG,"Found " + deletedIds.size() + " play queue tracks no longer in the DB", DebugLogLevel.INFO);

            // Remove from the queue
            int removed = Application.queue().remove(deletedIds.toArray(), null);
            Application.log().addGeneral(TAG, "Removed " + removed + " track from the play queue", DebugLogLevel.INFO);

            // Force unload of current if it was deleted
            if (Application.player().getCurrentSong() != null && deletedIds.contains(Application.player().getCurrentSong().getTrackId())) {
                Application.player().unloadTrack(true, true);
            }


            Application.log().addGeneral(TAG, "Checking Cache / Queue for removed tracks", DebugLogLevel.INFO);
            // The list is reused for the cache pass, so it must be emptied first or queue ids
            // would be counted again.
            deletedIds.clear();
            List<Long> cacheTracks = Application.cache().getAllTracks();

            for (Long track: cacheTracks) {
                // Same string-key lookup as the queue pass, applied to each cached track id.
                if (!Application.db().getTable("tracks").containsKey(track.toString())) {
                    deletedIds.add(track);
                }
            }

            Application.cache().remove(deletedIds, false);
            Application.log().addGeneral(TAG, "Found " + deletedIds.size() + " cached tracks no longer in the DB", DebugLogLevel.INFO);


            // Runs only after loading, the file swap and both cleanup passes have finished without
            // an exception.
            Application.preferences().setLibraryLastUpdated(lastUpdated);

        } catch (Exception e) {
            Application.log().addGeneral(TAG, "Error loading update " + e.getMessage(), DebugLogLevel.ERROR);
            success = false;
            return;
        }

        success = true;
    }

    @Override
    public void onPostExecute() {
        // Success and failure go to separate callbacks; failure always carries the same fixed
        // message.
        if (success) {
            listener.onComplete();
        } else {
            listener.onFail("An error occurred loading the database");
        }
    }

}
