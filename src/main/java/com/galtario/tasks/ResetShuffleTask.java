/*
 * Resets the play queue's shuffle order in the background and, when downloading is possible,
 * starts caching the next track before telling a listener the reset is done.
 */
package com.galtario.tasks;

import com.galtario.BroadcastApplication;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.PreferenceUtil;

public class ResetShuffleTask extends AsyncExecutor {
    public static final String TAG = "ResetShuffleTask";

    public interface ResetShuffleTaskListener {
        void onReset();
    }

    private final ResetShuffleTaskListener listener;

    public ResetShuffleTask(ResetShuffleTaskListener listener) {
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        try {
            BroadcastApplication.queue().resetShuffle();

            // Pre-caching runs only when the app is not set to streaming only and the cache
            // reports that downloading is possible.
            if (!PreferenceUtil.isStreamingOnly() && Application.cache().validateDownloadAbility(false)) {
                Application.player().cacheNextTrack();
            }
        } catch (Exception e) {
            Application.log().addGeneral(TAG, "Unable to reset queue " + e.getMessage() + ", queue already be resetting", DebugLogLevel.ERROR);
        }
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();

        if (listener != null) {
            listener.onReset();
        }
    }
}
