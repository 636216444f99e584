/*
 * Requests the list of Sonos households and delivers the reply to a listener. It takes no inputs
 * besides the listener. doInBackground stores the result of getHouseholds, and onPostExecute logs
 * the household count or the error before calling the listener with that result.
 */
package com.galtario.iblib.sonos.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.sonos.SonosApi;
import com.galtario.iblib.sonos.response.HouseholdsResponse;
import com.galtario.iblib.util.AsyncExecutor;

public class GetHouseholdsTask extends AsyncExecutor
{
    /* * * * * * * *
     *  Constants  *
     * * * * * * * */
    public static final String TAG = "GetHouseholdsTask";

    /* * * * * * *
     *  Members  *
     * * * * * * */
    private HouseholdsResponse householdsResponse;
    private final GetHouseholdsListener listener;

    private final SonosApi sonosApi;

    public GetHouseholdsTask(GetHouseholdsListener listener) {
        this.listener = listener;

        sonosApi = new SonosApi();
    }

    /**
     * A single API call whose result is kept for onPostExecute, which does the null check.
     */
    public void doInBackground() { householdsResponse = sonosApi.getHouseholds(); }

    public void onPostExecute()
    {
        super.onPostExecute();

        if (householdsResponse != null && householdsResponse.isSuccess()) {
            // On success the households array must be non-null, since its length is logged.
            Application.log().addGeneral(TAG, "found " + householdsResponse.getHouseholds().length + " households", DebugLogLevel.INFO);
            this.listener.onComplete(householdsResponse);
        } else {
            Application.log().addGeneral(TAG, "error finding households: " + (householdsResponse != null ? householdsResponse.getMessage() : "null message"), DebugLogLevel.ERROR);
            // Both branches call the listener with the same object, so callers tell failure apart
            // by a null response or isSuccess being false.
            this.listener.onComplete(householdsResponse);
        }
    }

    public interface GetHouseholdsListener
    {
        void onComplete(HouseholdsResponse response);
    }
}
