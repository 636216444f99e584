package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.util.AsyncExecutor;

/**
 * Uploads the locally collected plays through the status call. Only on a successful reply does it
 * clear the local stats and store the server's play count. The listener then gets a success flag
 * and the raw reply.
 */
public class UpdateStatsTask extends AsyncExecutor {

    public static final String TAG = "GetStatusTask";
    private final UpdateStatsListener listener;

    private SimpleResponse simpleResponse;

    public UpdateStatsTask(UpdateStatsListener listener) {
        this.listener = listener;
    }


    @Override
    public void doInBackground() {
        // Passes the collected plays, where the other status tasks pass null.
        simpleResponse = Application.api().status(Application.stats().getPlays());
        if (simpleResponse == null) {
            return;
        }

        Api.updateFromResponse(simpleResponse);

        // On failure or a null reply the stats are kept, so the same plays go out on the next run.
        // On success the local count is replaced by the server's total.
        if (simpleResponse.isSuccess()) {
            Application.stats().clear();
            Application.preferences().setPlaysCount(simpleResponse.getStatus().getPlaysCount());
        }
    }


    @Override
    public void onPostExecute() {
        boolean success = (simpleResponse != null) && simpleResponse.isSuccess();

        if (listener != null) {
            listener.onComplete(success, simpleResponse);
        }
    }

    public interface UpdateStatsListener {
        void onComplete(boolean success, SimpleResponse simpleResponse);
    }

}
