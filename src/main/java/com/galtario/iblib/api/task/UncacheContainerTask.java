/*
 * Removes tracks from the cache, given either a container, whose tracks JsonQuery looks up in
 * doInBackground, or an explicit array of ids. It logs how many ids were handed to the cache, then
 * calls the listener with no result. Each constructor sets only one source; the array constructor
 * leaves containerData null.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.LongUtil;

public class UncacheContainerTask extends AsyncExecutor {
	public static final String TAG = "UncacheContainerTask";
    private final UncacheContainerListener listener;
    private ContainerData containerData;
	private Object[] trackIds;

	public UncacheContainerTask(ContainerData containerData, UncacheContainerListener listener) {
		this.containerData = containerData;
		this.listener = listener;
    }

	public UncacheContainerTask(Object[] trackIds, UncacheContainerListener listener) {
		this.trackIds = trackIds;
		this.listener = listener;
    }

    @Override
    public void doInBackground() {
		OAuth.validateTokenOrRefresh();

		if (containerData != null) {
			// Overwrites trackIds, so when a container is given its query result is what gets
			// removed.
			this.trackIds = JsonQuery.getTracks(containerData, null, true, true, false);
		}
		Application.cache().remove(LongUtil.toList(trackIds), false);

		// Counts the ids handed to the cache; for example, 12 ids log "12 track(s) removed from
		// the download queue".
		Application.log().addGeneral(TAG, trackIds.length + " track(s) removed from the download queue", DebugLogLevel.INFO);
	}

    @Override
	public void onPostExecute() {
		super.onPostExecute();
        if (listener != null) {
            listener.onComplete();
        }
	}

	public interface UncacheContainerListener {
		void onComplete();
	}
}
