/*
 * Stops the cache and clears it on a background thread, then notifies the listener. The static
 * clearCache can also be called directly to run the same two steps synchronously.
 */
package com.galtario.iblib.cache.tasks;

import com.galtario.iblib.Application;
import com.galtario.iblib.util.AsyncExecutor;

public class ClearCacheTask extends AsyncExecutor {

	private final ClearCacheListener listener;

	public ClearCacheTask(ClearCacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void doInBackground() {
		clearCache();
	}


	@Override
	public void onPostExecute() {
		super.onPostExecute();

		if (listener != null) {
			listener.onComplete();
		}

	}

	public static void clearCache() {
		Application.cache().stop(false);
		Application.cache().clearCache();
	}

	public interface ClearCacheListener {
		void onComplete();
	}
}
