/*
 * Rebuilds cache state from storage in a fixed order. It validates cache migration first, then
 * scans the MediaStore only when the preference is on and the API level is R or higher. Next it
 * scans the cache directory and validates the cache. The listener always receives true.
 */
package com.galtario.iblib.cache.tasks;

import android.os.Build;

import com.galtario.iblib.Application;
import com.galtario.iblib.cache.MediaStoreManager;
import com.galtario.iblib.downloader.Downloader;
import com.galtario.iblib.util.AsyncExecutor;

public class ScanDirectoryTask extends AsyncExecutor {

	private final ScanListener listener;

	public ScanDirectoryTask(ScanListener listener) {
		this.listener = listener;
	}

	@Override
	public void doInBackground() {
		Downloader.validateCacheMigration();

		if (Application.preferences().getUseMediaStore() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			MediaStoreManager.scanDirectory();
		}

		Application.cache().scanDirectory();

		Application.cache().validateCache();

	}


	@Override
	public void onPostExecute() {
		super.onPostExecute();

		if (listener != null) {
			listener.onComplete(true);
		}

	}

	public interface ScanListener {
		void onComplete(boolean success);
	}
}
