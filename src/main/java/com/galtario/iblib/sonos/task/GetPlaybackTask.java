/*
 * Reads the playback state of one Sonos group and passes the reply to a listener. The group id is
 * fixed at construction, and doInBackground stores the API result in a field. onPostExecute then
 * logs either the playback state or the error message and calls the listener.
 */
package com.galtario.iblib.sonos.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.sonos.SonosApi;
import com.galtario.iblib.sonos.response.PlaybackResponse;
import com.galtario.iblib.util.AsyncExecutor;

public class GetPlaybackTask extends AsyncExecutor
{
    /* * * * * * * *
     *  Constants  *
     * * * * * * * */
    public static final String TAG = "GetPlaybackTask";

    /* * * * * * *
     *  Members  *
     * * * * * * */
    private PlaybackResponse playbackResponse;
    private final GetPlaybackListener listener;

    private final String groupId;

    private final SonosApi sonosApi;

    public GetPlaybackTask(String groupId, GetPlaybackListener listener) {
        this.listener = listener;

        this.groupId = groupId;


        sonosApi = new SonosApi();
    }

    public void doInBackground() {
        // groupId is passed as given; a null id is not rejected here.
        playbackResponse = sonosApi.getPlayback(groupId);

    }

    public void onPostExecute() {
        super.onPostExecute();

        if (playbackResponse != null && playbackResponse.isSuccess()) {
            // getPlaybackState is read only after the response is non-null and isSuccess is true.
            Application.log().addGeneral(TAG, "found playback state: " + playbackResponse.getPlaybackState(), DebugLogLevel.INFO);
            this.listener.onComplete(playbackResponse);
        } else {
            Application.log().addGeneral(TAG, "error finding playback state: " + (playbackResponse != null ? playbackResponse.getMessage() : "null message"), DebugLogLevel.ERROR);
            // The listener sees failures as well, including a null response when the API returned
            // nothing.
            this.listener.onComplete(playbackResponse);
        }
    }

    public interface GetPlaybackListener
    {
        void onComplete(PlaybackResponse response);
    }
}
