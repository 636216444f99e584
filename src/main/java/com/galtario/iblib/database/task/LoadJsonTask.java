/*
 * Fills Application.db() from the library.json file in the Downloader files directory by passing
 * it to readJsonFromStream. doInBackground records success, onPostExecute reports it to the
 * optional listener, and onCancelled forwards cancellation to that listener.
 */
package com.galtario.iblib.database.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.downloader.Downloader;
import com.galtario.iblib.util.AsyncExecutor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

public class LoadJsonTask extends AsyncExecutor {


    public interface LoadJsonTaskListener {
        void onComplete(boolean success);
        void onCancelled();
    }

    /**
     * Stays false unless parsing finishes without an exception.
     */
    private boolean success = false;
    public final static String TAG = "LoadJsonTask";
    private final LoadJsonTaskListener listener;

    public LoadJsonTask(LoadJsonTaskListener listener) {
        this.listener = listener;
    }

    @Override
    public void doInBackground() {

        // Any exception, including a missing file, is logged and reported as failure rather than
        // thrown.
        try {
            File file = new File(Downloader.getFilesDir().getAbsolutePath() + File.separator + "library.json");
            Application.log().addNetwork(TAG, "Reading Library: " + file.getName(), DebugLogLevel.INFO);
            Application.db().readJsonFromStream(new BufferedInputStream(new FileInputStream(file)));
        } catch (Exception e) {
            Application.log().addGeneral(TAG, "Error reading library: " + e.getMessage(), DebugLogLevel.ERROR);
            success = false;
            return;
        }

        // Reached only when the whole file has been read without an exception.
        success = true;
    }

    @Override
    public void onPostExecute() {
        if (listener != null){
            listener.onComplete(success);
        }
    }

    @Override
    public void onCancelled() {
        if (listener != null){
            listener.onCancelled();
        }
    }
}
