/*
 * Asks the Sonos API to create or join a session for a group and account, then reports the reply
 * to a caller-supplied listener. The constructor fixes the inputs. doInBackground makes one API
 * call and stores its result in a field. onPostExecute then reads that field, logs, and hands it
 * on, so it must run after doInBackground.
 */
package com.galtario.iblib.sonos.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.sonos.SonosApi;
import com.galtario.iblib.sonos.response.CreateOrJoinResponse;
import com.galtario.iblib.util.AsyncExecutor;

public class CreateOrJoinTask extends AsyncExecutor
{
    /* * * * * * * *
     *  Constants  *
     * * * * * * * */
    public static final String TAG = "CreateOrJoinTask";

    /* * * * * * *
     *  Members  *
     * * * * * * */
    private CreateOrJoinResponse createOrJoinResponse;
    private final CreateOrJoinListener listener;

    private final String groupId;
    private final String accountId;

    private final SonosApi sonosApi;

    public CreateOrJoinTask(String groupId, String accountId, CreateOrJoinListener in_listener) {
        listener = in_listener;

        this.groupId = groupId;
        this.accountId = accountId;

        sonosApi = new SonosApi();
    }

    public void doInBackground() {
        createOrJoinResponse = sonosApi.createOrJoin(groupId, accountId);

    }

    public void onPostExecute() {
        super.onPostExecute();

        // Success needs a non-null response whose isSuccess is true; a null response and one
        // marked unsuccessful both take the error branch.
        if (createOrJoinResponse != null && createOrJoinResponse.isSuccess()) {
            Application.log().addGeneral(TAG, "found sonos session id: " + createOrJoinResponse.getSessionId(), DebugLogLevel.INFO);
            this.listener.onComplete(createOrJoinResponse);
        } else {
            Application.log().addGeneral(TAG, "error finding session id" + (createOrJoinResponse != null ? createOrJoinResponse.getMessage() : "null message"), DebugLogLevel.ERROR);
            // The listener gets the response on failure too, possibly null, so onComplete must
            // check for null and isSuccess itself.
            this.listener.onComplete(createOrJoinResponse);
        }
    }

    public interface CreateOrJoinListener
    {
        void onComplete(CreateOrJoinResponse response);
    }
}
