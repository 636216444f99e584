/*
 * Fetches the groups and players of one household through the Sonos API and passes the result to a
 * listener. doInBackground stores the API reply in a field. onPostExecute then logs the group and
 * player counts or the error message and calls the listener, so it must run after doInBackground.
 */
package com.galtario.iblib.sonos.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.sonos.SonosApi;
import com.galtario.iblib.sonos.response.GroupsResponse;
import com.galtario.iblib.util.AsyncExecutor;

public class GetGroupsTask extends AsyncExecutor
{
    /* * * * * * * *
     *  Constants  *
     * * * * * * * */
    public static final String TAG = "GetGroupsTask";

    /* * * * * * *
     *  Members  *
     * * * * * * */
    private GroupsResponse groupsResponse;
    private final GetGroupsListener listener;

    private final String householdId;

    private final SonosApi sonosApi;

    public GetGroupsTask(String householdId, GetGroupsListener listener) {
        this.listener = listener;

        this.householdId = householdId;


        // Each task builds its own SonosApi rather than sharing one.
        sonosApi = new SonosApi();
    }

    public void doInBackground() {
        groupsResponse = sonosApi.getGroups(householdId);

    }

    public void onPostExecute() {
        super.onPostExecute();

        if (groupsResponse != null && groupsResponse.isSuccess()) {
            // The success path reads the length of both arrays, so a successful response must
            // carry non-null groups and players arrays, or this line throws before the listener is
            // called.
            Application.log().addGeneral(TAG, "found " + groupsResponse.getGroups().length + " groups and " + groupsResponse.getPlayers().length + " players", DebugLogLevel.INFO);
            this.listener.onComplete(groupsResponse);
        } else {
            Application.log().addGeneral(TAG, "error finding groups: " + (groupsResponse != null ? groupsResponse.getMessage() : "null message"), DebugLogLevel.ERROR);
            // Failure still calls the listener, with a null or unsuccessful response.
            this.listener.onComplete(groupsResponse);
        }
    }

    public interface GetGroupsListener
    {
        void onComplete(GroupsResponse response);
    }
}
