/*
 * Removes streaming pre-load entries from the cache unless their track id is in the keeper list,
 * then saves the cache. The loop checks for cancellation on every entry. onPostExecute tells the
 * listener only when the run was not cancelled.
 */
package com.galtario.iblib.cache.tasks;

import com.galtario.iblib.Application;
import com.galtario.iblib.cache.CacheItem;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.AsyncExecutor;

import java.util.List;
import java.util.Map;

public class CheckStreamingPreLoadTask extends AsyncExecutor {

	List<Long> trackIdKeepers;

	private CheckStreamingPreLoadListener listener;

	public static String TAG = "CheckStreamingPreLoadTask";

	public CheckStreamingPreLoadTask(List<Long> trackIdKeepers, CheckStreamingPreLoadListener listener) {
		this.trackIdKeepers = trackIdKeepers;
		this.listener = listener;
	}

	@Override
	public void doInBackground() {
		super.doInBackground();

		for (Map.Entry<Long, CacheItem> entry : Application.cache().getCache().getItems().entrySet()) {

			// Returning here also skips the save call below, even if some entries were already
			// removed.
			if (isCancelled()) {
				return;
			}

			CacheItem item = entry.getValue();
			// Only pre-load items are considered. Items not marked as streaming pre-load stay,
			// whether or not they are listed.
			if (item.isStreamingPreLoad() && !trackIdKeepers.contains(item.getTrackId())) {
				Application.log().addGeneral(TAG, "Removing pre-loaded track " + item.getTrackId(), DebugLogLevel.INFO);
				Application.cache().remove(item.getTrackId(), false);
			}
		}

		Application.cache().save();
	}

	@Override
	public void onPostExecute() {
		super.onPostExecute();

		if (listener != null && !isCancelled()) {
			listener.onComplete();
		}

	}

	public interface CheckStreamingPreLoadListener {
		void onComplete();
	}

}
