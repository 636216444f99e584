package com.galtario.iblib.sonos.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.sonos.SonosApi;
import com.galtario.iblib.sonos.model.PlayModes;
import com.galtario.iblib.sonos.response.SetPlayModeResponse;
import com.galtario.iblib.util.AsyncExecutor;

/**
 * Runs the play mode change for one group on the background step and reports the result to the
 * listener in onPostExecute.
 */
public class SetPlayModeTask extends AsyncExecutor
{
    public static final String TAG = "SetPlayModeTask";

    private final SonosApi sonosApi;
    private SetPlayModeResponse setPlayModeResponse;

    private final SetPlayModeListener listener;
    private final String groupId;
    private final PlayModes playModes;

    public SetPlayModeTask(String groupId, PlayModes playModes, SetPlayModeListener listener)
    {
        this.listener = listener;
        this.sonosApi = new SonosApi();

        this.groupId = groupId;
        this.playModes = playModes;
    }

    @Override
    public void doInBackground()
    {
        // The response may be null; onPostExecute handles that case.
        setPlayModeResponse = sonosApi.setPlayMode(groupId, playModes);
    }

    @Override
    public void onPostExecute()
    {
        super.onPostExecute();

        // The listener is called on both paths with the same response, which may be null or
        // unsuccessful. Only the log level differs, so callers must check isSuccess themselves.
        if (setPlayModeResponse != null && setPlayModeResponse.isSuccess())
        {
            Application.log().addGeneral(TAG, "Sonos play mode updated", DebugLogLevel.INFO);
            listener.onComplete(setPlayModeResponse);
        }
        else
        {
            Application.log().addGeneral(TAG, "error play mode update failed: " + (setPlayModeResponse != null ? setPlayModeResponse.getMessage() : "null message"), DebugLogLevel.ERROR);
            listener.onComplete(setPlayModeResponse);
        }
    }

    public interface SetPlayModeListener
    {
        void onComplete(SetPlayModeResponse response);
    }
}
