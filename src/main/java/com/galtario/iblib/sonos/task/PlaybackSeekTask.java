/*
 * Seeks playback of a group's item to a position in milliseconds and reports the reply to a
 * listener. doInBackground passes the group, item and position to playbackSeek and keeps the
 * result. onPostExecute then logs the target position on success or the error message otherwise,
 * and calls the listener with the response.
 */
package com.galtario.iblib.sonos.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.sonos.SonosApi;
import com.galtario.iblib.sonos.response.PlaybackSeekResponse;
import com.galtario.iblib.util.AsyncExecutor;

public class PlaybackSeekTask extends AsyncExecutor
{
    /* * * * * * * *
     *  Constants  *
     * * * * * * * */
    public static final String TAG = "PlaybackSeekTask";

    /* * * * * * *
     *  Members  *
     * * * * * * */
    PlaybackSeekResponse playbackSeekResponse;
    private final PlaybackSeekListener listener;

    private final String groupId;
    private final String itemId;
    /**
     * A boxed Long, so a null position is passed through to the API and would be printed as null
     * in the success log.
     */
    private final Long positionMS;

    private final SonosApi sonosApi;

    public PlaybackSeekTask(String groupId, String itemId, Long positionMS, PlaybackSeekListener in_listener) {
        listener = in_listener;

        sonosApi = new SonosApi();

        this.groupId = groupId;
        this.itemId = itemId;
        this.positionMS = positionMS;
    }

    public void doInBackground() {
        playbackSeekResponse = sonosApi.playbackSeek(groupId, itemId, positionMS);

    }

    public void onPostExecute() {
        super.onPostExecute();

        if (playbackSeekResponse != null && playbackSeekResponse.isSuccess()) {
            Application.log().addGeneral(TAG, "Sonos seek to " + positionMS, DebugLogLevel.INFO);
            this.listener.onComplete(playbackSeekResponse);
        } else {
            Application.log().addGeneral(TAG, "error pausing sonos: " + (playbackSeekResponse != null ? playbackSeekResponse.getMessage() : "null message"), DebugLogLevel.ERROR);
            // The listener is called in both branches, so it must handle a null or unsuccessful
            // response.
            this.listener.onComplete(playbackSeekResponse);
        }
    }

    public interface PlaybackSeekListener
    {
        void onComplete(PlaybackSeekResponse response);
    }
}
