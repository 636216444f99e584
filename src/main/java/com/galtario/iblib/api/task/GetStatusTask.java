/*
 * Polls the server status without sending any plays. In the background step it applies the reply
 * to shared Api state and replaces the stored messages when the reply carries any. Afterwards the
 * listener gets a success flag together with the raw reply.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.messaging.Messages;
import com.galtario.iblib.util.AsyncExecutor;

public class GetStatusTask extends AsyncExecutor {

    public static final String TAG = "GetStatusTask";

    private final GetStatusListener listener;
    private SimpleResponse simpleResponse;

    public GetStatusTask(GetStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        simpleResponse = Application.api().status(null);

        // A null reply skips both updates, and onPostExecute then reports failure with a null
        // response.
        if (simpleResponse == null) {
            return;
        }

        Api.updateFromResponse(simpleResponse);

        // Only a reply that carries messages replaces the stored ones; a reply without them leaves
        // the old set in place.
        if (simpleResponse.getMessages() != null) {
            Messages.replace(simpleResponse.getMessages());
        }
    }

    @Override
    public void onPostExecute() {
        // True only for a non-null reply that reports success.
        boolean success = (simpleResponse != null) && simpleResponse.isSuccess();

        if (listener != null) {
            listener.onComplete(success, simpleResponse);
        }
    }

    public interface GetStatusListener {
        void onComplete(boolean success, SimpleResponse simpleResponse);
    }

}
