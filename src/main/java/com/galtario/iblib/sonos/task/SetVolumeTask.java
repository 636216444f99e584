package com.galtario.iblib.sonos.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.sonos.SonosApi;
import com.galtario.iblib.sonos.response.SetVolumeResponse;
import com.galtario.iblib.util.AsyncExecutor;

/**
 * Sets the volume for a group, with the item id passed through to the API, and hands the raw
 * response to the listener.
 */
public class SetVolumeTask extends AsyncExecutor
{
    public static final String TAG = "SetVolumeTask";

    private final SonosApi sonosApi;
    private final SetVolumeListener listener;
    SetVolumeResponse setVolumeResponse;
    private final String groupId;
    private final String itemId;
    private final Integer volume;

    public SetVolumeTask(String groupId, String itemId, Integer volume, SetVolumeListener listener)
    {
        this.listener = listener;
        this.sonosApi = new SonosApi();

        this.groupId = groupId;
        this.itemId = itemId;
        this.volume = volume;
    }

    @Override
    public void doInBackground()
    {
        setVolumeResponse = sonosApi.setVolume(groupId, itemId, volume);
    }

    @Override
    public void onPostExecute()
    {
        super.onPostExecute();

        // Success and failure both end in listener.onComplete with the same response. A null
        // response is passed on as null, so the listener must check it before use.
        if (setVolumeResponse != null && setVolumeResponse.isSuccess())
        {
            Application.log().addGeneral(TAG, "Sonos volume set", DebugLogLevel.INFO);
            listener.onComplete(setVolumeResponse);
        }
        else
        {
            Application.log().addGeneral(TAG, "error sonos volume: " + (setVolumeResponse != null ? setVolumeResponse.getMessage() : "null message"), DebugLogLevel.ERROR);
            listener.onComplete(setVolumeResponse);
        }
    }

    public interface SetVolumeListener
    {
        void onComplete(SetVolumeResponse response);
    }
}
