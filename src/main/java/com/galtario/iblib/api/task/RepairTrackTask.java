package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.SystemUtil;

/**
 * Drops a failed track from the cache, reports it for repair, and then asks the player to open and
 * play it again.
 */
public class RepairTrackTask extends AsyncExecutor {

    // region Private Member Variables

    public static String TAG = "RepairTrackTask";

    private final Long trackId;
    private final Integer kbps;
    private final String problem;

    private final RepairTrackTaskListener listener;

    private SimpleResponse response;

    // endregion

    // region Constructor & Overrides

    public RepairTrackTask(Long trackId, Integer kbps, String problem, RepairTrackTaskListener listener) {
        super();

        this.problem = problem;
        this.trackId = trackId;
        this.kbps = kbps;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        OAuth.validateTokenOrRefresh();

        Application.log().addPlayer(TAG, "Removing bad file from cache: " + trackId, DebugLogLevel.INFO);
        // Cache removal happens even when data is blocked; only the server report is skipped then.
        Application.cache().remove(trackId, false);

        // We want it to be reported as failed and removed from cache, but we might be in a blocked data situation, if we are we want to silently do nothing
        if (!SystemUtil.isBlockingData()) {
            response = Application.api().repairTrack(trackId, kbps, problem);
            Api.updateFromResponse(response);
        }
    }

    @Override
    public void onPostExecute(){
        super.onPostExecute();

        // Checked again here rather than carried over from doInBackground, so the result can
        // differ if data blocking changed in between.
        if (!SystemUtil.isBlockingData()) {
            //Send an open and play to replace the failed track
            Application.player().openAndPlay(JsonQuery.getSongParcelable(trackId), true, null);
        }

        // response stays null when data was blocked, and the listener then receives null.
        if (listener != null){
            listener.onComplete(response);
        }
    }

    // endregion

    // region Listener Interface

    public interface RepairTrackTaskListener {
        void onComplete(SimpleResponse response);
    }

    // endregion
}
