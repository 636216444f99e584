/*
 * Sends a text message to the server, passes the reply to Api.updateFromResponse, and then tells
 * an optional listener whether it worked.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

public class SendMessageTask extends AsyncExecutor {

    public interface SendMessageListener {
        void onComplete();
        void onFail(String message);
    }

    private final SendMessageListener listener;
    private final String message;

    private SimpleResponse response;

    public SimpleResponse getResponse() {
        return response;
    }

    public SendMessageTask(SendMessageListener listener, String message) {
        super();

        this.listener = listener;
        this.message = message;
    }

    @Override
    public void doInBackground() {
        OAuth.validateTokenOrRefresh();

        // The message is sent as given, with no check here for null or empty text.
        response = Application.api().sendMessage(message);

        Api.updateFromResponse(response);
    }

    @Override
    public void onPostExecute(){
        super.onPostExecute();

        if (response != null) {
            if (response.isSuccess()) {
                if (listener != null) {
                    listener.onComplete();
                }
            } else {
                if (listener != null) {
                    // When the reply is a failure, the callback receives the text that was sent
                    // rather than a server message; with no reply at all it receives null.
                    listener.onFail(message);
                }
            }
        } else {
            if (listener != null) {
                listener.onFail(null);
            }
        }
    }
}
