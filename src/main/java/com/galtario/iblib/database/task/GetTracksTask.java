/*
 * Background task that fetches a container's track ids through the inherited getTracks and passes
 * them to an optional listener when it finishes.
 */
package com.galtario.iblib.database.task;

import com.galtario.iblib.types.ContainerData;

public class GetTracksTask extends GetTracksAsyncExecutor {

    private ContainerData containerData;
    private Object[] trackIds;
    private GetTracksListener listener;

    public interface GetTracksListener {
        void onComplete(Object[] trackIds);
    }

    public GetTracksTask(ContainerData containerData, GetTracksListener listener) {
        this.containerData = containerData;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        // Null is passed for the second argument, so no tag selection is supplied to the lookup.
        trackIds = getTracks(containerData, null, true, false);
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        // A null listener means the result is not delivered anywhere.
        if (listener != null)
            listener.onComplete(trackIds);
    }
}
