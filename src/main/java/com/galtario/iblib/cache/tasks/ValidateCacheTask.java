/*
 * Runs Application.cache().validateCache() in doInBackground, then in onPostExecute tells an
 * optional listener that it has finished. The listener gets no result value, because validation
 * returns nothing here.
 */
package com.galtario.iblib.cache.tasks;

import com.galtario.iblib.Application;
import com.galtario.iblib.util.AsyncExecutor;

public class ValidateCacheTask extends AsyncExecutor {
    public static final String TAG = "ScanDirectoryTask";
    private final ValidateCacheListener listener;

    public ValidateCacheTask(ValidateCacheListener listener){
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        Application.cache().validateCache();
    }

    @Override
    public void onPostExecute() {
        if (listener != null){
            listener.onComplete();
        }
    }

    public interface ValidateCacheListener {
        void onComplete();
    }
}
