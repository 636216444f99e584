/*
 * Changes the media store cache location. In the background it unloads the current track, empties
 * the download queue and the cache, then saves the new path, and afterwards it notifies a
 * listener.
 */
package com.galtario.tasks;

import com.galtario.iblib.Application;
import com.galtario.iblib.util.AsyncExecutor;

public class SetMediaStoreDirectoryTask extends AsyncExecutor {

    public interface SetMediaStoreDirectoryListener {
        void onComplete();
    }

    private final SetMediaStoreDirectoryListener listener;
    private String path;

    public SetMediaStoreDirectoryTask(String path, SetMediaStoreDirectoryListener listener) {
        this.listener = listener;
        this.path = path;
    }

    @Override
    public void doInBackground() {
        // Playback and cached data are cleared before the new path is stored, so the new location
        // starts empty.
        Application.player().unloadTrack(true, true);
        Application.cache().clearQueue();
        Application.cache().clearCache();
        Application.preferences().setMediaStoreCacheLocation(path);
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();

        if (listener != null) {
            listener.onComplete();
        }
    }
}
