/*
 * Reads the current home audio state and passes it to a listener unless the task was cancelled.
 * doInBackground does nothing beyond its super call. The state is read in onPostExecute, after the
 * base class's post step.
 */
package com.galtario.iblib.homeAudio;

import com.galtario.iblib.homeAudio.serializable.State;
import com.galtario.iblib.util.AsyncExecutor;

public class GetCurrentStateTask extends AsyncExecutor {

    private final boolean includePosition;
    private final GetCurrentStateListener listener;

    public interface GetCurrentStateListener {
        void hasState(State state);
    }





    public GetCurrentStateTask(boolean includePosition, GetCurrentStateListener listener){

        this.includePosition = includePosition; //update current time if true.
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        super.doInBackground();

    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();

        State result = HomeAudio.getCurrentState(includePosition);

        // Cancellation is checked only after the state has been read, so a cancelled task still
        // queries HomeAudio and then drops the result.
        if(!isCancelled()) {
            if (listener != null) {
                listener.hasState(result);
            }
        }
    }

    @Override
    public void onCancelled() {
        super.onCancelled();

    }
}
