/*
 * Stops the application cache and then clears it in the background, then calls the listener's
 * onComplete; a null listener is allowed.
 */
package com.galtario.iblib.cache;

import com.galtario.iblib.Application;
import com.galtario.iblib.util.AsyncExecutor;

public class ClearCacheTask extends AsyncExecutor {

    private final ClearCacheListener listener;

    public interface ClearCacheListener {
        void onComplete();
    }

    public ClearCacheTask(ClearCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        Application.cache().stop();
        Application.cache().clearCache();
    }

    @Override
    public void onPostExecute() {
        if (listener != null) {
            listener.onComplete();
        }
    }
}
