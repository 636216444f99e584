/*
 * Opens a track on the application's player as an async task. doInBackground calls OpenTransition
 * or Open with the stored URI, gain, user-agent header and download flag. onPostExecute then calls
 * play only for a non-transition open that succeeded, was not cancelled and asked to play. A
 * listener, if set, gets true only when the open succeeded and the task was not cancelled.
 */
package com.galtario.iblib.ndk;

import com.galtario.iblib.Application;
import com.galtario.iblib.util.AsyncExecutor;

public class OpenSuperPoweredTask extends AsyncExecutor {
    String trackUri;
    float replayGain;
    boolean isDownloaded;
    boolean isTransition;
    boolean doPlay;
    /**
     * Stays true when cancellation skips the open, so the result depends on the isCancelled checks
     * later on.
     */
    boolean openSuccess = true;
    /**
     * Built once, when the task is created, as a full header line.
     */
    String agent = "User-Agent: " + Application.getUserAgent();
    OpenSuperPoweredListener listener;
    SongParcelable songParcelable;

    public interface OpenSuperPoweredListener {
        void onComplete(boolean b);
    }

    public OpenSuperPoweredTask(SongParcelable songParcelable, String trackUri, boolean doPlay, float replayGain, boolean isDownloaded, boolean isTransition, OpenSuperPoweredListener listener) {
        this.songParcelable = songParcelable;
        this.trackUri = trackUri;
        this.replayGain = replayGain;
        this.isDownloaded = isDownloaded;
        this.isTransition = isTransition;
        this.doPlay = doPlay;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        super.doInBackground();

        if (!isCancelled()) {
            if (isTransition) {
                openSuccess = Application.player().OpenTransition(trackUri, replayGain, agent, isDownloaded);
            } else {
                openSuccess = Application.player().Open(trackUri, replayGain, agent, isDownloaded);
            }
        }
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();

        // Transition opens never trigger play here, even when doPlay is set.
        if (!isCancelled() && doPlay && !isTransition) {
            if (openSuccess) {
                Application.player().play();
            }
        }

        if (listener != null) {
            // A task cancelled after a successful Open still reports false, because cancellation
            // is checked again here.
            listener.onComplete(!isCancelled() && openSuccess);
        }
    }
}
