/*
 * Queues one track download with the system DownloadManager. It first deletes any existing cached
 * file for the track, pre-caches its artwork, and resolves a temporary destination URI from the
 * cache. It then builds the track URL, records the bitrate parsed from it on the item, and
 * enqueues the request. The returned download id is stored against the track in the cache. Only
 * failures reach the listener, through onFail.
 */
package com.galtario.iblib.cache.tasks;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.endpoints.Endpoints;
import com.galtario.iblib.cache.CacheItem;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.FileUtil;
import com.galtario.iblib.util.StringUtil;

import java.io.File;

public class QueueDownloadTask extends AsyncExecutor {

	private static final String TAG = "QueueDownloadTask";
	private final CacheItem item;
	private QueueDownloadListener listener;

	public QueueDownloadTask(CacheItem item, QueueDownloadListener listener) {
		this.item = item;
		this.listener = listener;
	}

	@Override
	public void doInBackground() {
		super.doInBackground();

		DownloadManager downloadManager = (DownloadManager) Application.getContext().getSystemService(Context.DOWNLOAD_SERVICE);

		// The name uses the item's current kbps, which is set before kbps is updated from the new
		// URL below.
		File existingDownload = new File(FileUtil.getSongFileName(item.getTrackId(), item.getKbps()));
		if (existingDownload.exists()) {
			try {
				if (!existingDownload.delete()) {
					Application.log().addGeneral(TAG, "Unable to delete previously cached file", DebugLogLevel.ERROR);
				}
			} catch (Exception e) {
				Application.log().addGeneral(TAG, "Error deleted cached file " + e, DebugLogLevel.ERROR);
			}
		}

		Application.log().addNetwork(TAG, "Starting download " + item.getTrackTitle() + " (" + item.getTrackId() + ")", DebugLogLevel.INFO);

		Application.cache().preCacheArtwork(item);

		Uri internalLocation = Application.cache().getInternalTempLocationUri(item.getTrackId());

		// Without a temp location the download cannot be queued, so the listener is told via onFail.
		if (internalLocation == null) {
			Application.log().addGeneral(TAG, "Unable to download to null location", DebugLogLevel.ERROR);
			if (listener != null) {
				listener.onFail("QueueDownloadTask: Unable to download to null location");
			}
			return;
		}

		// newRoutine is always the opposite of the pre-load flag, and both are passed to the URL
		// generator.
		boolean newRoutine = !item.isStreamingPreLoad();

		String trackUrl = Endpoints.generateTrackUrl(item.getUrl(), item.getTrackId(), item.isStreamingPreLoad(), newRoutine, false);

		Application.log().addGeneral(TAG, "Downloading from " + trackUrl + " to " + internalLocation, DebugLogLevel.INFO);

		try {

			// The bitrate is read back from the generated URL, so the item records the rate
			// actually requested.
			int kbps = StringUtil.getIntRateFromTrackUrl(trackUrl);

			item.setKbps(kbps);

			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(trackUrl))
					.setDestinationUri(internalLocation)
					.setTitle(item.getTrackTitle())
					.setDescription(item.getTrackTitle());

			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
			request.setAllowedOverRoaming(true);
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
			request.setMimeType("audio/MP3");

			// Status updates are scheduled before enqueueing. updateDownloadId then links the id
			// returned by enqueue to the track.
			Application.cache().scheduleStatusUpdates();
			Application.cache().updateDownloadId(item.getTrackId(), downloadManager.enqueue(request));

		} catch (Exception e) {
			if (listener != null) {
				listener.onFail("QueueDownloadTask: Unable to download file " + e.getMessage());
			}
		}

	}

	public interface QueueDownloadListener {
		void onFail(String msg);
	}
}
