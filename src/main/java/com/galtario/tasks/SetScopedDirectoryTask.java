/*
 * Switches the cache directory and the image storage location. The background step unloads the
 * track, clears the queue, the track cache and Glide's disk cache, then stores the new path and
 * the external-images flag. onPostExecute then clears Glide's memory cache and re-initialises
 * Glide with a new builder before notifying the listener.
 */
package com.galtario.tasks;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.AsyncExecutor;

public class SetScopedDirectoryTask extends AsyncExecutor {
    public static final String TAG = "SetScopedDirectoryTask";

    public interface SetScopedDirectoryListener {
        void onComplete();
    }

    private final SetScopedDirectoryListener listener;
    private final String path;
    private final boolean isExternal;

    public SetScopedDirectoryTask(String path, boolean isExternal, SetScopedDirectoryListener listener) {
        this.listener = listener;
        this.path = path;
        this.isExternal = isExternal;
    }

    @Override
    public void doInBackground() {
        Application.player().unloadTrack(true, true);
        Application.cache().clearQueue();
        Application.cache().clearCache();
        Application.preferences().setCacheLocation(this.path);
        // Glide requires clearDiskCache to run on a background thread and clearMemory on the main
        // thread, which is why the two calls sit in different methods.
        Glide.get(Application.getContext()).clearDiskCache();
        Application.preferences().setImagesExternal(this.isExternal);
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();

        try {
            Glide.get(Application.getContext()).clearMemory();
            Glide.init(Application.getContext(), new GlideBuilder());
        } catch (Exception ignored) {
            Application.log().addGeneral(TAG, "Unable to set glide directory to external", DebugLogLevel.ERROR);
        }

        if (listener != null) {
            listener.onComplete();
        }
    }
}
