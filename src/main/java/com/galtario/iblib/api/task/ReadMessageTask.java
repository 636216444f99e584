/*
 * Marks one message as read. The background step asks the server to mark it, flags it read
 * locally, and passes the reply to Api.updateFromResponse. Afterwards an optional listener is told
 * the result. onPostExecute reads the reply that doInBackground stored, so the two must run in
 * that order.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.messaging.Messages;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

public class ReadMessageTask extends AsyncExecutor {

    public interface ReadMessageListener {
        void onComplete(SimpleResponse simpleResponse);
        void onFail(String message);
    }

    private final ReadMessageListener listener;

    private final long messageId;

    SimpleResponse simpleResponse;

    public static final String TAG = "ReadMessageTask";
    
    public ReadMessageTask(ReadMessageListener listener, long messageId) {
        super();

        this.listener = listener;
        this.messageId = messageId;
    }

    @Override
    public void doInBackground() {
        OAuth.validateTokenOrRefresh();

        this.simpleResponse = Application.api().readMessage(messageId);
        // The local flag is set whether or not the server call succeeded.
        Messages.flagRead(messageId);
        Api.updateFromResponse(simpleResponse);
    }

    @Override
    public void onPostExecute(){
        super.onPostExecute();

        if (simpleResponse != null && simpleResponse.isSuccess())
        {
            if (listener != null)
            {
                listener.onComplete(simpleResponse);
            }
        }
        else
        {
            if (listener != null) {
                if (simpleResponse != null) {
                    listener.onFail(simpleResponse.getMessage());
                } else {
                    // When there is no reply at all, the failure callback gets this fixed text
                    // instead of a server message.
                    listener.onFail("No message for flag message read failure");
                }
            }
        }
    }
}
