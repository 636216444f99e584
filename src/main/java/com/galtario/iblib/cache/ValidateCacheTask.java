/*
 * Runs the application cache's validateCache() in the background, then calls the listener's
 * onComplete; a null listener is allowed.
 */
package com.galtario.iblib.cache;

import com.galtario.iblib.Application;
import com.galtario.iblib.util.AsyncExecutor;

public class ValidateCacheTask extends AsyncExecutor {

    public final static String TAG = "ScanDirectoryTask";

    public interface ValidateCacheListener {
        void onComplete();
    }

    private final ValidateCacheListener listener;

    public ValidateCacheTask(ValidateCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        Application.cache().validateCache();
    }

    @Override
    public void onPostExecute() {
        if (listener != null) {
            listener.onComplete();
        }
    }
}
