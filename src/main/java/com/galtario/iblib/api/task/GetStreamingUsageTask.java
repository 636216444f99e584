/*
 * Fetches the user's streaming usage from the server. When the response is both authenticated and
 * successful, it stores the raw byte count and the readable text in preferences. Each value is
 * written only when non-null, so a missing field keeps the previously stored value. The listener
 * and getResponse both expose the raw response, which may be null.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.StreamingUsageResponse;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

public class GetStreamingUsageTask extends AsyncExecutor {

    public StreamingUsageResponse getResponse() {
        return response;
    }

    private StreamingUsageResponse response;
    private StreamingUsageListener listener;

    public GetStreamingUsageTask(StreamingUsageListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        super.doInBackground();
        OAuth.validateTokenOrRefresh();

        response = Application.api().getStreamingUsage();
        Api.updateFromResponse(response);

        // Preferences change only when the response exists, is authenticated and succeeded.
        if (response != null && response.getAuthenticated() && response.isSuccess()) {
            if (response.getRbytes() != null) {
                Application.preferences().setStreamingUsageRBytes(response.getRbytes());
            }

            if (response.getReadable() != null) {
                Application.preferences().setStreamingUsageReadable(response.getReadable());
            }
        }
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();

        if (listener != null) {
            listener.onCompleted(response);
        }

    }

    public interface StreamingUsageListener
    {
        void onCompleted(StreamingUsageResponse usageResponse);
    }

}
