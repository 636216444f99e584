/*
 * Uploads the whole log file as one string to the server, tagged with how the upload was
 * triggered. The outcome is recorded in the log itself, and no listener is told.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

public class SendDebugLogTask extends AsyncExecutor {

    public static final String TAG = "SendDebugLogTask";

    /**
     * Values meant for the constructor's method argument, which is sent with the log unchanged.
     */
    public static final String METHOD_MANUAL = "manual";
    public static final String METHOD_AUTO = "auto";
    public static final String METHOD_QUEUE = "queue_command";
    public static final String METHOD_FEEDBACK = "feedback";

    private SimpleResponse simpleResponse;

    private final String method;

    public SendDebugLogTask(String method) {
        super();

        this.method = method;
    }

    @Override
    public void doInBackground() {
        OAuth.validateTokenOrRefresh();

        simpleResponse = Application.api().debugLog(Application.log().logFileToString(), method);
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();

        if (simpleResponse != null && simpleResponse.isSuccess()) {
            Application.log().addGeneral(TAG, "Blackbox Sent", DebugLogLevel.INFO);
        } else if (simpleResponse != null) {
            Application.log().addGeneral(TAG, "Unable to send blackbox " + "(" + simpleResponse.getMessage() + ")", DebugLogLevel.ERROR);
        } else {
            Application.log().addGeneral(TAG, "Unable to send blackbox (no message)", DebugLogLevel.ERROR);
        }
    }
}
