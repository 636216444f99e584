/*
 * Logs the user out in one of two ways. When OAuth is present, it revokes credentials through
 * AuthChain; otherwise it calls the server logout endpoint. Only the second path sets
 * simpleResponse, so after an OAuth revoke the listener receives false and a null response,
 * whatever the revoke's outcome. Chain exceptions are only logged.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.chain.AuthChain;
import com.galtario.iblib.chain.ChainException;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

public class LogoutTask extends AsyncExecutor {
    public static String TAG = "LogoutTask";
    private final LogoutListener listener;
    private SimpleResponse simpleResponse;

    public LogoutTask(LogoutListener listener) {
        this.listener = listener;
    }

    @Override
    public void doInBackground() {

        if (OAuth.hasOAuth()) {

            // revoke runs on a new AuthChain whose listener only logs exceptions; no result from
            // it is stored here.
            new AuthChain(new AuthChain.AuthChainListener() {
                @Override
                public void onException(ChainException e) {
                    Application.log().addGeneral(TAG, "Exception: " + e, DebugLogLevel.ERROR);
                }
            }).revoke();

        } else {
            simpleResponse = Application.api().logout();
        }

    }

    @Override
    public void onPostExecute(){
        super.onPostExecute();

        if (listener != null) {

            // Success requires a logout response that is non-null and successful.
            boolean success = simpleResponse != null && simpleResponse.isSuccess();

            listener.onComplete(success, simpleResponse);
        }

    }

    public interface LogoutListener {
        void onComplete(boolean success, SimpleResponse simpleResponse);
    }

}
