package com.galtario.iblib.sonos.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.sonos.SonosApi;
import com.galtario.iblib.sonos.model.TrackMetadata;
import com.galtario.iblib.sonos.response.SkipToItemResponse;
import com.galtario.iblib.util.AsyncExecutor;

/**
 * Asks the API to jump to an item, with an optional start position and metadata, and says whether
 * playback should start once the skip completes.
 */
public class SkipToItemTask extends AsyncExecutor
{
    public static final String TAG = "SkipToItemTask";

    private final SonosApi sonosApi;
    SkipToItemResponse skipToItemResponse;
    private final SkipToItemListener listener;
    private final String itemId;
    private final Long positionMillis;
    private final TrackMetadata trackMetadata;
    private final Boolean playOnCompletion;

    public SkipToItemTask(String itemId, Long positionMillis, TrackMetadata trackMetadata,
                          Boolean playOnCompletion, SkipToItemListener listener)
    {
        this.listener = listener;
        this.sonosApi = new SonosApi();

        this.itemId = itemId;
        this.positionMillis = positionMillis;
        this.trackMetadata = trackMetadata;
        this.playOnCompletion = playOnCompletion;
    }

    @Override
    public void doInBackground()
    {
        // All arguments go to the API unchanged, including nulls in the boxed parameters.
        skipToItemResponse = sonosApi.skipToItem(itemId, positionMillis, trackMetadata, playOnCompletion);
    }

    @Override
    public void onPostExecute()
    {
        super.onPostExecute();

        // The branches differ only in the log line. The listener gets the response either way,
        // including null when no response came back, so callers must test isSuccess.
        if (skipToItemResponse != null && skipToItemResponse.isSuccess())
        {
            Application.log().addGeneral(TAG, "Sonos skipped to next", DebugLogLevel.INFO);
            listener.onComplete(skipToItemResponse);
        }
        else
        {
            Application.log().addGeneral(TAG, "error skipping to next: " + (skipToItemResponse != null ? skipToItemResponse.getMessage() : "null message"), DebugLogLevel.ERROR);
            listener.onComplete(skipToItemResponse);
        }
    }

    public interface SkipToItemListener
    {
        void onComplete(SkipToItemResponse response);
    }
}
