package com.galtario.iblib.util.task;

import android.media.AudioManager;

import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.SystemUtil;

/**
 * Reads the current and maximum volume of the music stream in the background, then hands both to
 * the listener on completion.
 */
public class GetSystemVolumeTask extends AsyncExecutor {

    /**
     * Both start at 0 and are only set in doInBackground.
     */
    int volume = 0;
    int maxVolume = 0;
    private final GetSystemVolumeListener listener;

    public GetSystemVolumeTask(GetSystemVolumeListener listener) {
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        super.doInBackground();
        // volume is an index from 0 up to maxVolume, not a percentage, so callers divide by
        // maxVolume to get a fraction.
        AudioManager manager = SystemUtil.getAudioManager();
        // Get volume & max volume
        volume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        if (listener != null) {
            listener.onComplete(volume, maxVolume);
        }
    }

    /**
     * <p><b>Callback for actions once the volume is queried</b></p>
     * <ul>
     * <li>Methods:
     *     <ul>
     * <li>void onComplete(int volume, int maxVolume)</li>
     *     </ul>
     * </li>
     * </ul>
     */
    public interface GetSystemVolumeListener {

        /**
         * The action to perform on the system volume levels
         *
         * @param volume    The current system volume
         * @param maxVolume The maximum system volume
         */
        public void onComplete(int volume, int maxVolume);

    }
}
