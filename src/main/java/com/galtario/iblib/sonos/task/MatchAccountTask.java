/*
 * Asks the Sonos API to match an account for a household, device token and group name, then
 * reports the reply to a listener. The three inputs are fixed in the constructor, and
 * doInBackground stores the API result. onPostExecute logs the account id on success or the error
 * message otherwise, then calls the listener with the same response.
 */
package com.galtario.iblib.sonos.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.sonos.SonosApi;
import com.galtario.iblib.sonos.response.MatchAccountResponse;
import com.galtario.iblib.util.AsyncExecutor;

public class MatchAccountTask extends AsyncExecutor
{
    /* * * * * * * *
     *  Constants  *
     * * * * * * * */
    public static final String TAG = "MatchAccountTask";

    /* * * * * * *
     *  Members  *
     * * * * * * */
    private MatchAccountResponse matchAccountResponse;
    private final MatchAccountListener listener;

    private final String householdId;
    private final String deviceToken;
    private final String groupName;

    private final SonosApi sonosApi;

    public MatchAccountTask(String householdId, String deviceToken, String groupName, MatchAccountListener in_listener) {
        listener = in_listener;

        this.householdId = householdId;
        this.deviceToken = deviceToken;
        this.groupName = groupName;

        sonosApi = new SonosApi();
    }

    public void doInBackground() {
        // deviceToken is passed to the API as given and is never written to the log by this class.
        matchAccountResponse = sonosApi.matchAccount(householdId, deviceToken, groupName);
    }

    public void onPostExecute() {
        super.onPostExecute();

        if (matchAccountResponse != null && matchAccountResponse.isSuccess()) {
            // getId is read only after the response is non-null and successful.
            Application.log().addGeneral(TAG, "found sonos account id: " + matchAccountResponse.getId(), DebugLogLevel.INFO);
            this.listener.onComplete(matchAccountResponse);
        } else {
            Application.log().addGeneral(TAG, "error finding account id: " + (matchAccountResponse != null ? matchAccountResponse.getMessage() : "null message"), DebugLogLevel.ERROR);
            // A null response is logged as "null message" and is still passed to the listener,
            // which must handle null.
            this.listener.onComplete(matchAccountResponse);
        }
    }

    public interface MatchAccountListener
    {
        void onComplete(MatchAccountResponse response);
    }
}
