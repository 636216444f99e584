/*
 * Stops the cache with true and then clears entries stored at other bitrates. The count returned
 * by the cache is kept and passed to the listener, which is called even if the task was cancelled.
 */
package com.galtario.iblib.cache.tasks;

import com.galtario.iblib.Application;
import com.galtario.iblib.util.AsyncExecutor;

public class ClearCacheOtherBitratesTask extends AsyncExecutor {

	int clearedTracks = 0;
	private final ClearCacheOtherBitratesListener listener;

	public ClearCacheOtherBitratesTask(ClearCacheOtherBitratesListener listener) {
		this.listener = listener;
	}

	@Override
	public void doInBackground() {
		Application.cache().stop(true);
		clearedTracks = Application.cache().clearCacheOtherBitrates();
	}


	@Override
	public void onPostExecute() {
		super.onPostExecute();

		if (listener != null) {
			listener.onComplete(clearedTracks);
		}

	}

	public interface ClearCacheOtherBitratesListener {
		void onComplete(int clearedTracks);
	}
}
