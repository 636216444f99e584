/*
 * Validates the cache migration, then rescans the application cache directory; the listener is
 * always told true, because neither call's outcome is checked.
 */
package com.galtario.iblib.cache;

import com.galtario.iblib.Application;
import com.galtario.iblib.downloader.Downloader;
import com.galtario.iblib.util.AsyncExecutor;

public class ScanDirectoryTask extends AsyncExecutor {

    private final ScanListener listener;

    public interface ScanListener {
        void onComplete(boolean success);
    }

    public ScanDirectoryTask(ScanListener listener) {
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        Downloader.validateCacheMigration();
        Application.cache().scanDirectory();
    }

    @Override
    public void onPostExecute() {
        if (listener != null) {
            listener.onComplete(true);
        }
    }
}
