package com.galtario.iblib.ndk;

import com.galtario.iblib.util.AsyncExecutor;

/**
 * Detect silence position asynchronously. Handles asynchronously calling the equally named time-taking native
 * method in NativePlayer.
 */
public class DetectSilencePositionTask extends AsyncExecutor {
    private final NativePlayer nativePlayer;
    private final SongParcelable songParcelable;
    private final String path;
    private DetectedSilence detectedSilence;
    private final DetectSilenceListener detectSilenceListener;

    /**
     * The listener must be non-null, because onPostExecute calls it unconditionally.
     */
    public DetectSilencePositionTask(NativePlayer nativePlayer, SongParcelable songParcelable, String path, DetectSilenceListener detectSilenceListener) {
        this.nativePlayer = nativePlayer;
        this.songParcelable = songParcelable;
        this.path = path;
        this.detectSilenceListener = detectSilenceListener;
    }

    @Override
    public void doInBackground() {
        // The native call can take a while, so it runs here rather than in onPostExecute. A null
        // result signals failure.
        detectedSilence = nativePlayer.DetectSilence(path);
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();

        // Exactly one listener callback fires per run: detectionError on null, silenceFound
        // otherwise.
        if (detectedSilence == null) {
            detectSilenceListener.detectionError(songParcelable, "An error occurred when detecting silence.");
        } else {
            detectSilenceListener.silenceFound(songParcelable, detectedSilence);
        }
    }

    public interface DetectSilenceListener {
        /**
         * Silence was found.
         * @param songParcelable        that was detected.
         * @param detectedSilence       which was detected.
         */
        void silenceFound(SongParcelable songParcelable, DetectedSilence detectedSilence);

        /**
         * An error occurred.
         * @param songParcelable        which was being detected.
         * @param errorMessage          that describes what happened.
         */
        void detectionError(SongParcelable songParcelable, String errorMessage);
    }
}
