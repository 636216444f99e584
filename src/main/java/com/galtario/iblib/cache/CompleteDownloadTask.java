/*
 * Runs off the main thread to relocate a finished download into the cache location when needed. It
 * then notifies the listener on the main thread through onPostExecute.
 */
package com.galtario.iblib.cache;

import android.os.AsyncTask;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.downloader.Downloader;

import java.io.File;

/*
    When provided a locally cached file, returned from the downloader,
    moves the file into the track cache.
 */

public class CompleteDownloadTask extends AsyncTask<Void,Void,Void> {

    public static final String TAG = "CompleteDownloadTask";

    private String localFilename;
    private CompleteDownloadTaskListener listener;

    public CompleteDownloadTask(String localFilename, CompleteDownloadTaskListener listener) {
        this.localFilename = localFilename;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The test is a substring match on the whole path. With a cache location of /cache, the
        // file /cache/a.mp3 is left in place, while /tmp/a.mp3 is migrated.
        if (!this.localFilename.contains(Application.preferences().getCacheLocation())) {
            Application.log().addGeneral(TAG,"migrating file", DebugLogLevel.INFO);
            Downloader.migrateFile(new File(this.localFilename), new File(Application.preferences().getCacheLocation()));
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void noData) {
        super.onPostExecute(noData);
        // The listener is optional, and onComplete fires whether or not a migration took place.
        if (this.listener != null) {
            this.listener.onComplete();
        }
    }

    public interface CompleteDownloadTaskListener {
        void onComplete();
    }
}
