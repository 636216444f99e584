/*
 * Sends a playback command in the given Sonos.PlaybackMode for a group and item, and reports the
 * reply to a listener. The mode, group and item are fixed at construction. doInBackground makes
 * the one playbackPlayPause call and keeps its result. onPostExecute then logs the mode on success
 * or the error message otherwise, and calls the listener.
 */
package com.galtario.iblib.sonos.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.sonos.Sonos;
import com.galtario.iblib.sonos.SonosApi;
import com.galtario.iblib.sonos.response.PlaybackPlayPauseResponse;
import com.galtario.iblib.util.AsyncExecutor;

public class PlaybackPlayPauseTask extends AsyncExecutor
{
    /* * * * * * * *
     *  Constants  *
     * * * * * * * */
    public static final String TAG = "PlaybackPauseTask";

    /* * * * * * *
     *  Members  *
     * * * * * * */
    private PlaybackPlayPauseResponse playbackPauseResponse;
    /**
     * The mode is sent to the API and also appears in the success log through its string form.
     */
    private final Sonos.PlaybackMode mode;
    private final PlaybackPlayPauseListener listener;

    private final String groupId;
    private final String itemId;

    private final SonosApi sonosApi;

    public PlaybackPlayPauseTask(Sonos.PlaybackMode in_mode, String groupId, String itemId, PlaybackPlayPauseListener in_listener) {
        mode = in_mode;
        listener = in_listener;

        sonosApi = new SonosApi();

        this.groupId = groupId;
        this.itemId = itemId;
    }

    public void doInBackground() {
        // The mode decides which command is sent, so the same task class serves every PlaybackMode
        // value.
        playbackPauseResponse = sonosApi.playbackPlayPause(mode, groupId, itemId);

    }

    public void onPostExecute() {
        super.onPostExecute();

        if (playbackPauseResponse != null && playbackPauseResponse.isSuccess()) {
            Application.log().addGeneral(TAG, "Sonos playback: " + mode, DebugLogLevel.INFO);
            this.listener.onComplete(playbackPauseResponse);
        } else {
            Application.log().addGeneral(TAG, "error pausing sonos: " + (playbackPauseResponse != null ? playbackPauseResponse.getMessage() : "null message"), DebugLogLevel.ERROR);
            // Failure, including a null response, still reaches the listener.
            this.listener.onComplete(playbackPauseResponse);
        }
    }

    public interface PlaybackPlayPauseListener
    {
        void onComplete(PlaybackPlayPauseResponse response);
    }
}
