/*
 * Coordinates the on-device track cache: a map of cached and partly cached items, a download queue
 * and an auto-sync queue, with downloads run through the platform DownloadManager. Tracks enter
 * through add, which checks disk limits with validateDownloadAbility and starts the first download
 * itself when the queue was empty; download then hands each item to QueueDownloadTask. Completion
 * broadcasts are handled by CacheReceiverTask, which can ask for the next download. A
 * Handler-posted CacheUpdateRunnable polls progress every second until both queues are empty and
 * no animation is pending. Removal, validation and directory scans keep the map in line with files
 * on disk, and results reach one CacheListener, with most failure messages throttled by showFail.
 */
package com.galtario.iblib.cache;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galtario.iblib.Application;
import com.galtario.iblib.NetworkConnectivity;
import com.galtario.iblib.cache.tasks.CacheReceiverTask;
import com.galtario.iblib.cache.tasks.CacheUpdateTask;
import com.galtario.iblib.cache.tasks.CalculateDiskUsageStatTask;
import com.galtario.iblib.cache.tasks.CheckStreamingPreLoadTask;
import com.galtario.iblib.cache.tasks.QueueDownloadTask;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.downloader.Downloader;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.ImageSizeType;
import com.galtario.iblib.util.FileUtil;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.PreferenceUtil;
import com.galtario.iblib.util.SystemUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CacheManager {
	public static final String TAG = "CacheManager";

	/**
	 * Milliseconds without progress after which checkDownloadTimeout reports a stall, so 15
	 * seconds.
	 */
	public static final int DOWNLOAD_TIMEOUT_MS = 15000;
	/**
	 * Splits total storage into tenths; the cache size preference counts how many tenths the cache
	 * may use.
	 */
	public static final int MAX_SPACE_INCREMENTS = 10;
	public static final int MIN_REQUIRED_SPACE = 200 * 1024 * 1024; // 200 MB

	/**
	 * Milliseconds between status polls, used both for the first post and for each re-post of the
	 * poll loop.
	 */
	public static final long DOWNLOAD_MANAGER_UPDATE_DELAY = 1000;
	/**
	 * Minimum gap in milliseconds between two failure messages passed through showFail.
	 */
	public static final long FAIL_MESSAGE_TIMER_DELAY = 2500;
	public static final int UI_UPDATE_RUNNABLE_DELAY = 2000;
	/**
	 * Static, so it is shared by every instance; it holds the time progress was last seen and is
	 * written only by resetDownloadTimeout and checkDownloadTimeout.
	 */
	public static Long lastDownloadingUpdateTime = System.currentTimeMillis();
	/**
	 * Track whose download the timeout clock follows; null means nothing is being timed, and
	 * restartDownloadsIfNeeded compares it with the queue head.
	 */
	public static Long lastDownloadingTrackId = null;
	/**
	 * Bytes of free space that must stay free; validateDownloadAbility refuses downloads once free
	 * space minus this is zero or less, i.e. at or below 200,000,000 bytes (decimal, unlike
	 * MIN_REQUIRED_SPACE's 209,715,200).
	 */
	public static final long DOWNLOAD_BUFFER = 200000000;

	/**
	 * Set once the storage-full message was sent so it is not repeated; validateDownloadAbility
	 * clears it as soon as free space is above the buffer again.
	 */
	private boolean notifiedOfFullStorage = false;
	/**
	 * Same one-shot guard for the cache-size-limit message; the add methods also clear it when the
	 * caller asks for the warning to be shown again.
	 */
	private boolean notifiedOfStorageLimit = false;
	/**
	 * Starts one full delay in the past so the very first failure passes showFail at once.
	 */
	private long failMessageTimer = System.currentTimeMillis() - FAIL_MESSAGE_TIMER_DELAY;

	/**
	 * Non-null while a poll is posted on updateHandler; scheduleStatusUpdates uses it as its only
	 * guard against a second loop. The Thread object is never started, only posted as a Runnable,
	 * so its run executes on the handler's looper thread.
	 */
	private Thread updateThread = null;
	/**
	 * Checked by scanDirectory to skip a scan while one is marked running; the scan resets it to
	 * false when it finishes.
	 */
	boolean isScanningDirectory = false;


	private CacheListener listener;
	/**
	 * Map of track id to CacheItem for every track stored or being stored; changes here reach disk
	 * only through cache.save().
	 */
	private Cache cache;
	private CacheQueue queue;                // a list of items marked for download
	private CacheQueue autoSyncQueue;        // a list of items marked for auto-sync

	/**
	 * Only one listener is kept, so setting a new one replaces the old; every callback below
	 * null-checks it.
	 */
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	/**
	 * System download service fetched once in the constructor; the DownloadManager ids stored on
	 * CacheItems are cancelled through it.
	 */
	private final DownloadManager downloadManager;


	public CacheQueue getQueue() {
		return queue;
	}

	public Cache getCache() {
		return cache;
	}

	public CacheQueue getAutoSyncQueue() {
		return autoSyncQueue;
	}

	/**
	 * Builds empty cache and queues, then registers a download-complete receiver on the
	 * application context and prepares the status poller, so Application's context must already be
	 * available.
	 */
	public CacheManager() {
		this.cache = new Cache();
		this.queue = new CacheQueue();
		this.autoSyncQueue = new CacheQueue();


		downloadManager = (DownloadManager) Application.getContext().getSystemService(Context.DOWNLOAD_SERVICE);

		// broadcast listener
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// Each broadcast gets a fresh CacheReceiverTask working on the shared queue and
				// cache; its next-download requests come back to download, failures go through the
				// showFail throttle and the other events go straight to the listener.
				CacheReceiverTask cacheReceiverTask = new CacheReceiverTask(intent, downloadManager, queue, cache, new CacheReceiverTask.CacheReceiverListener() {
					@Override
					public void requestDownload(CacheItem item) {
						if (item != null) {
							Application.log().addGeneral(TAG, "Requesting next download: " + item.getTrackId(), DebugLogLevel.INFO);
							download(item);
						}
					}

					@Override
					public void onFail(String error, Long[] trackIds, boolean global) {
						// showFail runs first, so the throttle window is consumed even when no
						// listener is set.
						if (showFail() && listener != null) {
							listener.onFail(error, trackIds, global);
						}
					}

					@Override
					public void onRequestBadFile(Long trackId, String file, Integer kbps) {
						if (listener != null) {
							listener.onRequestBadFile(trackId, file, kbps);
						}
					}

					@Override
					public void onCacheStateChanged() {
						if (listener != null) {
							listener.onCacheStateChanged();
						}
					}

					@Override
					public void onExportComplete(String exportFileName) {
						if (listener != null) {
							listener.onExportComplete(exportFileName);
						}
					}
				});

				cacheReceiverTask.execute();
			}
		};

		// periodic download status updates
		updateRunnable = new CacheUpdateRunnable();
		// A Handler built with no Looper binds to the constructing thread's Looper, so the
		// constructor must run on a thread that has one; every status poll then runs on that
		// thread.
		updateHandler = new Handler();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// Exported so DownloadManager broadcasts can arrive, but only from senders holding
		// SEND_DOWNLOAD_COMPLETED_INTENTS; registered on the application context so it lasts as
		// long as the process.
		ContextCompat.registerReceiver(Application.getContext(), receiver, intentFilter, "android.permission.SEND_DOWNLOAD_COMPLETED_INTENTS", null, ContextCompat.RECEIVER_EXPORTED);
	}

	// resets the download timeout so the current download is not treated as stalled
	public static void resetDownloadTimeout(CacheItem item) {
		// The clock restarts even for a null item, but the tracked id only changes when an item is
		// given.
		lastDownloadingUpdateTime = System.currentTimeMillis();
		if (item != null) {
			lastDownloadingTrackId = item.getTrackId();
		}
	}

	/**
	 * Both byte counts come from the last CacheUpdateTask completion and stay 0 until the first
	 * poll completes.
	 */
	public float getLastDownloadedBytes() {
		return lastDownloadedBytes;
	}

	public float getLastTotalBytes() {
		return lastTotalBytes;
	}

	/**
	 * First call with no tracked id only starts the clock and returns false. Switching tracks
	 * swaps the id without restarting the clock, so elapsed time carries over. Example: reset at
	 * t=0, call at t=16000 gives 16000 > 15000, so true. item must be non-null once an id is
	 * tracked, since its track id is read.
	 */
	public static boolean checkDownloadTimeout(CacheItem item) {
		if (lastDownloadingTrackId == null) {
			resetDownloadTimeout(item);
			return false;
		}

		if (!lastDownloadingTrackId.equals(item.getTrackId())) {
			lastDownloadingTrackId = item.getTrackId();
		}

		long elapsedtime = System.currentTimeMillis() - lastDownloadingUpdateTime;

		if (elapsedtime > DOWNLOAD_TIMEOUT_MS) {
			// Clearing the id makes the next call start a new window instead of reporting the same
			// stall again at once.
			lastDownloadingTrackId = null;
			lastDownloadingUpdateTime = System.currentTimeMillis();
			return true;
		}

		return false;
	}

	/**
	 * Lists items whose transfer ended in the last 5000 ms, then every queued item; no duplicates
	 * are removed, so a track both recently finished and still queued appears twice.
	 */
	public List<CacheItem> getActiveDownloads() {
		List<CacheItem> returnList = new ArrayList<>();

		List<CacheItem> recentDownloads = new ArrayList<>();
		Map<Long, CacheItem> items = cache.items;
		for (Map.Entry<Long, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			if ((System.currentTimeMillis() - item.getTransferEndTime()) < 5000) {
				recentDownloads.add(item);
			}
		}

		// The queue is a CopyOnWriteArrayList, so addAll below copies a snapshot taken at that
		// moment even if downloads change the queue meanwhile.
		CopyOnWriteArrayList<CacheItem> queuedItems = queue.queue;

		returnList.addAll(recentDownloads);
		returnList.addAll(queuedItems);

		return returnList;
	}

	public void save() {
		cache.save();
	}

	/**
	 * Every id in the map, whatever its state, including items still downloading or not cached.
	 */
	public List<Long> getAllTracks() {
		List<Long> allTracks = new ArrayList<>();

		Map<Long, CacheItem> items = cache.items;
		for (Map.Entry<Long, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			allTracks.add(item.getTrackId());
		}

		return allTracks;
	}

	/**
	 * Entries with a null state are skipped along with any state other than CACHED.
	 */
	public List<Long> getAllCached() {
		List<Long> allTracks = new ArrayList<>();
		Map<Long, CacheItem> items = cache.items;

		for (Map.Entry<Long, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();

			if (item.getCacheState() != null && item.getCacheState() == CacheState.CACHED) {
				allTracks.add(item.getTrackId());
			}
		}

		return allTracks;
	}

	/**
	 * Counts every map entry, so it can be larger than getAllCached().size() while items are still
	 * downloading.
	 */
	public int cachedCount() {
		return cache.items.size();
	}

	/**
	 * Builds cache location plus a file name derived from the id and bitrate: uncached tracks use
	 * the current kbps preference, cached ones the kbps they were stored at. For WAV tracks stored
	 * at kbps 0 whose id-named file is missing, it falls back to an older .mp3 name: with
	 * addExtension true it tries to rename that .mp3 and uses the .mp3 URI only if the rename
	 * fails; with false it returns the .mp3 URI without checking it.
	 */
	public Uri getLocationUri(Long trackId, boolean addExtension) {
		Uri streamUri;

		CacheItem item = cache.get(trackId);

		// not cached yet, use the current bitrate
		if (item == null) {
			String cacheLocation = Application.preferences().getCacheLocation();
			cacheLocation = FileUtil.prepareLocationUri(cacheLocation);
			streamUri = Uri.parse(cacheLocation + FileUtil.getSongFileName(trackId, Application.preferences().getKBPS()));

			return streamUri;
		} else {
			String cacheLocation = Application.preferences().getCacheLocation();
			cacheLocation = FileUtil.prepareLocationUri(cacheLocation);
			streamUri = Uri.parse(cacheLocation + FileUtil.getSongFileName(trackId, item.getKbps()));

			// original quality wav
			if (JsonLookup.isWAV(trackId)) {

				if (item.getKbps() == 0) {
					// verify id.wav exists
					File file = new File(streamUri.toString().replace("file:", ""));

					// check if id.wav exists
					if (!file.exists()) {
						if (addExtension) {
							Application.log().addGeneral(TAG, "Orig cache file doesn't exist, checking old format: " + trackId, DebugLogLevel.WARN);
							// fall back to the old .mp3 file name
							Uri mp3Uri = Uri.parse(cacheLocation + trackId + ".mp3");
							File mp3File = new File(mp3Uri.toString().replace("file:", ""));

							if (mp3File.exists()) {
								// After a successful rename later lookups find the file under the
								// new name, so the fallback runs only once per track.
								if (mp3File.renameTo(file)) {
									Application.log().addGeneral(TAG, "mp3 track renamed to WAV: " + trackId, DebugLogLevel.WARN);
								} else {
									Application.log().addGeneral(TAG, "ERROR - Unable to rename existing mp3 to wav", DebugLogLevel.ERROR);
									streamUri = mp3Uri;
								}
							} else {
								Application.log().addGeneral(TAG, "mp3 track does not exist" + mp3File.getAbsolutePath(), DebugLogLevel.ERROR);
							}
						} else {
							// Side-effect-free path used by callers passing false, such as remove
							// and validateCache, so they never rename files.
							streamUri = Uri.parse(cacheLocation + trackId + ".mp3");
						}
					}
				}
			}
		}

		return streamUri;
	}

	/**
	 * Path named by the bare track id in the first mounted directory; null when no directory is
	 * mounted.
	 */
	public Uri getInternalTempLocationUri(Long trackId) {
		Uri streamUri;
		File[] mountDirs = Downloader.getMountedDirectories();
		if (mountDirs != null) {
			if (mountDirs.length > 0 && mountDirs[0] != null) {
				streamUri = Uri.parse(FileUtil.prepareLocationUri(mountDirs[0].getAbsolutePath()) + trackId);

				return streamUri;
			}
		}

		return null;
	}

	/**
	 * True only with more than one mounted directory.
	 */
	public boolean isSDCardPresent() {
		File[] mountDirs = Downloader.getMountedDirectories();

		return (mountDirs != null && Downloader.getMountedDirectories().length > 1);
	}

	/**
	 * Queued tracks count as present, so add refuses to queue a track twice unless forced.
	 */
	public boolean containsTrack(Long trackId) {
		// check cache for track
		if (cache != null && cache.get(trackId) != null) {
			return true;
		} else if (queue != null && queue.findItemByTrackId(trackId) != null) {
			return true;
		}

		return false;
	}

	/**
	 * A map entry wins over a queue entry for the same id.
	 */
	public CacheItem getTrack(Long trackId) {
		CacheItem item = null;
		if (cache != null) {
			item = cache.get(trackId);
		}
		if (item == null && queue != null) {
			item = queue.findItemByTrackId(trackId);
		}
		return item;
	}

	/**
	 * Only the map is checked and equals is called on its state, so cached entries reaching here
	 * need a non-null state; queued-only tracks give false.
	 */
	public boolean containsTrackFinished(Long trackId) {
		if (cache != null) {
			CacheItem item = cache.get(trackId);
			if (item != null && item.getCacheState().equals(CacheState.CACHED)) {
				return true;
			}
		}

		return false;
	}

	public int queueCount() {
		return queue.size();
	}

	/**
	 * Null for tracks not in the map, including tracks that are only queued.
	 */
	public Integer getKbps(long trackId) {
		CacheItem item = cache.get(trackId);

		if (item == null) {
			return null;
		}

		// cached, lookup tracks kbps
		return item.getKbps();
	}

	/**
	 * A missing entry makes setKbps throw; the catch logs it and the save is skipped.
	 */
	public void setKbps(long trackId, int kbps) {
		try {
			cache.get(trackId).setKbps(kbps);
			cache.save();
		} catch (Exception e) {
			Application.log().addGeneral(TAG, "Unable to set KBPS " + kbps + " for " + trackId, DebugLogLevel.ERROR);
		}
	}

	/**
	 * The disk gate runs once here and again per track in the single-track add. Jukebox containers
	 * take their tracks from the playback queue's playlist, others from JsonQuery; each track is
	 * added with autoSync false.
	 */
	public void add(ContainerData container, boolean forceReload, boolean clearStorageWarning, boolean streamingPreCache) {
		if (clearStorageWarning) {
			notifiedOfStorageLimit = false;
		}

		// only add items if download is possible
		if (validateDownloadAbility(true)) {
			Object[] tracks = null;
			if (container.getContainerType().equals(ContainerType.JUKEBOX)) {
				tracks = Application.queue().getPlaylist().toArray();
			} else {
				tracks = JsonQuery.getTracks(container, null, true, true, false);
			}

			if (tracks != null) {
				for (Object obj : tracks) {
					Long trackId = LongUtil.validateLong(obj);
					add(trackId, forceReload, clearStorageWarning, streamingPreCache, false);
				}
			}
		}
	}

	/**
	 * Returns true only when the item was queued. A track already present and not forced returns
	 * false, and a request that is not a preload clears the preload flag on the map entry so the
	 * track is kept as a normal download. The first item put into an empty queue is downloaded at
	 * once; later ones wait for the running chain.
	 */
	public boolean add(Long trackId, boolean forceReload, boolean clearStorageWarning, boolean streamingPreCache, boolean autoSync) {
		// clear the storage warning if requested
		if (clearStorageWarning) {
			notifiedOfStorageLimit = false;
		}

		// only add items if download is possible
		if (!validateDownloadAbility(true)) {
			return false;
		}

		SongParcelable songParcelable = JsonQuery.getSongParcelable(trackId);

		CacheItem item = new CacheItem(songParcelable.getTrackId(), songParcelable.getTrackTitle(), songParcelable.getArtistName(), songParcelable.getUrl(), autoSync);

		if (streamingPreCache) {
			item.setStreamingPreLoad(true);
		}

		if (this.containsTrack(trackId) && !forceReload) {
			if (!streamingPreCache) {
				CacheItem cachedItem = cache.get(item.getTrackId());
				if (cachedItem != null) {
					cachedItem.setStreamingPreLoad(false);
				}
			}
			return false;
		} else {
			// if there are items in the queue, just add it, otherwise add it and kick off the download process

			boolean kickOffDownloadProcess = queue.size() > 0;
			queue.add(item, forceReload);

			if (!kickOffDownloadProcess) {
				Application.log().addGeneral(TAG, "Starting first download: " + item.getTrackId() + " " + item.getTrackTitle(), DebugLogLevel.INFO);
				download(item);
			}
		}

		return true;
	}

	/**
	 * Removes each track, then saves the map and recalculates disk usage once for the whole batch.
	 */
	public void remove(List<Long> trackIds, boolean background) {
		for (Long trackId : trackIds) {
			remove(trackId, background);
		}

		// save cache
		cache.save();

		loadDiskUsageStat();
	}


	/**
	 * Order matters: cancel any DownloadManager entry of the map item, drop the queue item noting
	 * whether it was downloading, delete from the media store if used, delete the default and temp
	 * files, drop the map entry, then restart if the active item was removed. The map entry is
	 * removed only after the path is computed, so the path uses the stored kbps. Nothing is saved
	 * here; callers save.
	 */
	public void remove(Long trackId, boolean background) {
		boolean containsTrackFinished = false;
		CacheItem item;
		if ((item = cache.get(trackId)) != null) {
			containsTrackFinished = true;

			if (item.getDownloadManagerId() != null) {
				try {
					// The returned count is only logged; any exception from the download service
					// is logged and removal goes on.
					int count = downloadManager.remove(item.getDownloadManagerId());
					if (!background) {
						Application.log().addGeneral(TAG, "DL Manager removed item " + trackId + " count " + count, DebugLogLevel.INFO);
					}
				} catch (Exception e) {
					Application.log().addGeneral(TAG, "DL Manager remove item exception " + e.getMessage(), DebugLogLevel.ERROR);
				}
			}
		}

		boolean wasDownloading = false;
		if ((item = queue.getCacheItem(trackId)) != null) {
			// equals is called on the queued item's state, so queue items need a non-null state
			// here.
			wasDownloading = item.getCacheState().equals(CacheState.DOWNLOADING);

			queue.remove(item);
		}

		if (Application.preferences().getUseMediaStore()) {
			MediaStoreManager.delete(trackId.toString(), background);
		}

		// Computed while the map entry still exists; passing false means no legacy file rename
		// happens during removal.
		String defaultLocation = Application.cache().getLocationUri(trackId, false).toString();

		File file = new File(defaultLocation.replace("file:", ""));

		if (file.exists()) {
			boolean deleted = file.delete();

			if (!deleted) {
				Application.log().addGeneral(TAG, "Unable to delete file " + trackId + " " + file.getAbsolutePath(), DebugLogLevel.ERROR);
			} else if (!background) {
				Application.log().addGeneral(TAG, "Deleted file " + trackId + " " + file.getAbsolutePath(), DebugLogLevel.INFO);
			}
		}

		Uri newFileLocation = getInternalTempLocationUri(trackId);
		if (newFileLocation != null) {
			String newLocation = newFileLocation.toString();

			// only delete the temp file if it differs from the default location
			if (defaultLocation == null || !defaultLocation.equals(newLocation)) {
				file = new File(newLocation.replace("file:", ""));

				if (file.exists()) {
					boolean deleted = file.delete();
					if (!deleted) {
						Application.log().addGeneral(TAG, "Unable to delete temp file " + trackId + " " + newLocation, DebugLogLevel.ERROR);
					} else if (!background) {
						Application.log().addGeneral(TAG, "Deleted temp file " + trackId + " " + newLocation, DebugLogLevel.INFO);
					}
				}
			}
		}

		if (containsTrackFinished) {
			cache.remove(trackId);
		}

		// restart downloads if the removed item was downloading
		if (wasDownloading) {
			attemptDownloadRestart();
		}
	}

	// track wasn't downloaded to completion while streaming, remove it
	public void removeIfIncomplete(Long trackId) {
		CacheItem item = cache.get(trackId);

		if (item == null) {
			item = queue.findItemByTrackId(trackId);

			if (item != null) {
				if (item.isStreamingPreLoad()) {
					Application.log().addGeneral(TAG, "Removing incomplete queued track: " + trackId, DebugLogLevel.INFO);
					queue.remove(item);

					if (item.getDownloadManagerId() != null) {
						int count = downloadManager.remove(item.getDownloadManagerId());
						Application.log().addGeneral(TAG, "DL Manager removed queue item " + trackId + " count " + count, DebugLogLevel.INFO);
					}
				}
			}
		} else {
			if (item.getCacheState() != null) {
				if (!item.getCacheState().equals(CacheState.CACHED)) {
					if (item.isStreamingPreLoad()) {
						Application.log().addGeneral(TAG, "Removing incomplete track: " + trackId, DebugLogLevel.INFO);
						remove(trackId, false);
					}
				}
			}
		}

		attemptDownloadRestart();
	}

	/**
	 * Cancels queued items only; map entries stay untouched. One save follows the batch, then a
	 * restart check.
	 */
	public void cancelDownloads(List<Long> trackIds) {
		for (Long trackId : trackIds) {
			cancelDownload(trackId);
		}
		cache.save();

		restartDownloadsIfNeeded();
	}

	private void cancelDownload(Long trackId) {
		CacheItem item = queue.getCacheItem(trackId);

		if (item != null) {
			if (item.getDownloadManagerId() != null) {
				Application.log().addGeneral(TAG, "Removing track from download queue: " + trackId, DebugLogLevel.INFO);
				downloadManager.remove(item.getDownloadManagerId());
			}
			queue.remove(item);
		}
	}

	/**
	 * Does nothing while data use is blocked. Restarts when the queue head is not the track the
	 * timeout clock follows, which is the case after the active download was cancelled.
	 */
	private void restartDownloadsIfNeeded() {
		if (SystemUtil.isBlockingData()) {
			return;
		}

		CacheItem queueItem = queue.peek();
		if (queueItem != null) {
			if (lastDownloadingTrackId == null || !lastDownloadingTrackId.equals(queueItem.getTrackId())) {
				attemptDownloadRestart();
			}
		}
	}


	/**
	 * At most one preload check runs; a new call cancels the current task and its completion
	 * callback clears this field.
	 */
	CheckStreamingPreLoadTask checkStreamingPreLoadTask = null;

	public void checkStreamingPreLoad(List<Long> preCacheTrackIds) {
		if (checkStreamingPreLoadTask != null) {
			checkStreamingPreLoadTask.cancel();
			checkStreamingPreLoadTask = null;
		}

		checkStreamingPreLoadTask = new CheckStreamingPreLoadTask(preCacheTrackIds, () -> {
			checkStreamingPreLoadTask = null;
		});

		checkStreamingPreLoadTask.execute();
	}

	/**
	 * Empties the map and the cache directory, then recalculates disk usage; both queues are left
	 * as they are.
	 */
	public void clearCache() {
		// clear cache and its directory
		cache.clear();
		FileUtil.clearCacheDirectory(true);
		loadDiskUsageStat();
	}

	/**
	 * Removes every map entry whose stored kbps differs from the preference, silently, and returns
	 * how many. Example: preference 320 with entries at 320, 128 and 0 removes two and returns 2.
	 */
	public int clearCacheOtherBitrates() {
		// kill off items in cache with bitrates not equal to current
		Integer bitrate = Application.preferences().getKBPS();
		List<Long> remove = new ArrayList<>();

		Map<Long, CacheItem> items = cache.items;
		for (Map.Entry<Long, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();

			if (item.getKbps() != bitrate.intValue()) {
				remove.add(item.getTrackId());
			}
		}

		// silent removal
		remove(remove, true);

		return remove.size();
	}

	/**
	 * After clearing, each id the queue reports is removed from the DownloadManager; an
	 * IllegalArgumentException for one id is logged so the loop continues. The listener hears
	 * onDownloadsStopped only when at least one id was found.
	 */
	public void clearQueue() {
		queue.clear();

		// cancel existing downloads
		long[] removalDownloadIds = queue.getDownloadIds();

		if (removalDownloadIds.length > 0) {
			for (long id : removalDownloadIds) {
				try {
					downloadManager.remove(id);
				} catch (IllegalArgumentException ex) {
					Application.log().addGeneral(TAG, "Unable to find current downloading item.", DebugLogLevel.INFO);
				}
			}

			if (listener != null) {
				listener.onDownloadsStopped();
			}
		}

	}

	/**
	 * Runnable wrapped by updateThread and run on each poll.
	 */
	private final Runnable updateRunnable;
	private final Handler updateHandler;


	/**
	 * Clears the main queue, stops polling and cancels a running disk calculation; the auto-sync
	 * queue is left as it is. Disk usage is recalculated only when the flag is true and polling
	 * was active.
	 */
	public void stop(boolean showLastFinishedItem) {
		clearQueue();
		stopStatusUpdates(showLastFinishedItem);

		if (calculateDiskUsageStatTask != null) {
			calculateDiskUsageStatTask.cancel();
			calculateDiskUsageStatTask = null;
		}
	}

	public void move(String destination) {
		// move everything in cache dir
		File source = new File(Application.preferences().getCacheLocation());
		File dest = new File(destination);

		// move; a failed move keeps the old directory, its files and the preference
		if (!FileUtil.moveDirectory(source, dest)) {
			return;
		}

		// delete old
		FileUtil.deleteDirectory(source);
		// The preference and player temp folder change only after the move succeeded and the old
		// directory was deleted.
		Application.preferences().setCacheLocation(destination);
		Application.player().setTempFolder(destination);
	}

	/**
	 * percentComplete is a 0..1 fraction, multiplied by 100 and truncated: 0.999 gives 99 and
	 * stays DOWNLOADING, only exactly 1.0 gives 100 and CACHED; -1 marks a failed stream. A track
	 * missing from the map is taken out of the queue if queued, or created with its kbps read from
	 * the stream URL, then added to the map.
	 */
	public void updateFromStreamer(SongParcelable songParcelable, float percentComplete) {
		if (songParcelable != null) {
			CacheItem item;
			if (cache.get(songParcelable.getTrackId()) == null) {
				// check the queue
				item = queue.getCacheItem(songParcelable.getTrackId());

				// if in queue, remove it
				if (item != null) {
					queue.remove(item);
				} else {
					// create item
					item = new CacheItem(songParcelable.getTrackId(), songParcelable.getTrackTitle(), songParcelable.getArtistName(), songParcelable.getUrl(), false);
					item.setKbps(songParcelable.getIntRateFromTrackUrl());
					if (PreferenceUtil.isStreamingOnly()) {
						item.setStreamingPreLoad(true);
					}
				}

				// For -1 this writes -100 to a new item first; the block below then resets it to 0
				// and NOT_CACHED.
				item.setPercentComplete((int) ((percentComplete * 100)));

				if ((int) ((percentComplete * 100)) == 100) {
					item.setCacheState(CacheState.CACHED);
				} else {
					item.setCacheState(CacheState.DOWNLOADING);
				}

				cache.add(item);
			}

			// Runs for both new and existing entries; any failure is logged silently rather than
			// thrown back to the streamer.
			try {
				if (percentComplete == -1) {
					cache.get(songParcelable.getTrackId()).setPercentComplete(0);
					cache.get(songParcelable.getTrackId()).setCacheState(CacheState.NOT_CACHED);
				} else {
					cache.get(songParcelable.getTrackId()).setPercentComplete((int) (percentComplete * 100));

					// check if completed
					if ((int) (percentComplete * 100) == 100) {
						cache.get(songParcelable.getTrackId()).setCacheState(CacheState.CACHED);
					} else {
						cache.get(songParcelable.getTrackId()).setCacheState(CacheState.DOWNLOADING);
					}
				}

			} catch (Exception e) {
				Application.log().silentFail(e);
			}
		}
	}

	/**
	 * A null or empty selection counts as CACHED. A single track checks the queue before the map:
	 * a null state means QUEUED for a queue item and NOT_CACHED for a map item, and the preload
	 * flag is copied. Several tracks are counted as below.
	 */
	public CacheStateItem getStateItem(Object[] selected) {
		CacheStateItem stateItem = new CacheStateItem();

		if (selected == null || selected.length == 0) {
			stateItem.setCacheState(CacheState.CACHED);
			return stateItem;
		}

		boolean isElement = selected.length == 1;

		if (isElement) {
			Long trackId = LongUtil.validateLong(selected[0]);

			CacheItem item = queue.findItemByTrackId(trackId);

			if (item != null) {
				if (item.getCacheState() != null) {
					stateItem.setCacheState(item.getCacheState());
				} else {
					stateItem.setCacheState(CacheState.QUEUED);
				}
				stateItem.setPreload(item.isStreamingPreLoad());
				return stateItem;
			}

			item = cache.get(trackId);

			if (item != null) {
				if (item.getCacheState() != null) {
					stateItem.setCacheState(item.getCacheState());
				} else {
					stateItem.setCacheState(CacheState.NOT_CACHED);
				}
				stateItem.setPreload(item.isStreamingPreLoad());
			} else {
				stateItem.setCacheState(CacheState.NOT_CACHED);
			}
		} else {
			int cacheCount = 0;
			int queuedCount = 0;
			boolean isNonQueued = false;
			for (Object track : selected) {
				Long trackId = LongUtil.validateLong(track);

				// negative ids are counted as cached
				if (trackId < 0) {
					cacheCount++;
					continue;
				}

				// A track both queued and in the map counts twice. Example: 4 tracks, 1 queued
				// DOWNLOADING and 3 cached gives 1+3=4 with a non-queued state, so
				// getByPercent(75). With 2 cached, 1 QUEUED and 1 neither, 3 is not 4 and
				// cacheCount is not 4, so NOT_CACHED.
				CacheItem queueItem = queue.findItemByTrackId(trackId);

				if (queueItem != null) {

					queuedCount++;

					// equals is called on the queued state, so queue items need a non-null state
					// here.
					if (!queueItem.getCacheState().equals(CacheState.QUEUED)) {
						isNonQueued = true;
					}
				}

				if (cache.get(trackId) != null) {
					cacheCount++;
				}
			}

			if (queuedCount > 0 && queuedCount + cacheCount == selected.length) {
				if (isNonQueued) {
					stateItem.setCacheState(CacheState.getByPercent(cacheCount / (float) selected.length * 100));
				} else {
					stateItem.setCacheState(CacheState.QUEUED);
				}
			} else if (cacheCount == selected.length) {
				stateItem.setCacheState(CacheState.CACHED);
			} else {
				stateItem.setCacheState(CacheState.NOT_CACHED);
			}
		}

		return stateItem;
	}


	/**
	 * Same rules as getStateItem; only the state is kept and the preload flag is dropped.
	 */
	public CacheState getState(Object[] selected) {

		CacheStateItem stateItem = getStateItem(selected);

		return stateItem.getCacheState();
	}


	// lookup all items within cache, check if they are actually in cache or not and update cache accordingly
	public void validateCache() {
		// Taken as an array before the loop, so removals inside the loop do not change what is
		// iterated.
		Object[] tracks = Application.cache().getAllTracks().toArray();
		Application.log().addGeneral(TAG, "Validating " + tracks.length + " tracks", DebugLogLevel.INFO);
		int cachedTrackCount = 0;
		int uncachedTracksCount = 0;
		for (Object track : tracks) {
			Long trackId = LongUtil.validateLong(track);

			// media store
			if (Application.preferences().getUseMediaStore()) {
				String uri = MediaStoreManager.getPath(trackId.toString(), false);

				if (uri == null) {
					uncachedTracksCount++;
					remove(trackId, false);
				} else {
					if (!getState(new Object[]{trackId}).equals(CacheState.CACHED)) {
						cachedTrackCount++;
						SongParcelable songParcelable = JsonQuery.getSongParcelable(trackId);
						CacheItem item = new CacheItem(trackId, songParcelable.getTrackTitle(), songParcelable.getArtistName(), songParcelable.getUrl(), false);

						item.setPercentComplete(100);
						item.setCacheState(CacheState.CACHED);
						cache.add(item);
					}
				}

				continue;
			}

			// non media store
			File trackFile = new File(getLocationUri(trackId, false).toString().replace("file:", ""));
			if (!trackFile.exists()) {
				uncachedTracksCount++;
				remove(trackId, false);
			} else {
				if (!getState(new Object[]{trackId}).equals(CacheState.CACHED)) {
					cachedTrackCount++;
					SongParcelable songParcelable = JsonQuery.getSongParcelable(trackId);
					CacheItem item = new CacheItem(trackId, songParcelable.getTrackTitle(), songParcelable.getArtistName(), songParcelable.getUrl(), false);

					item.setPercentComplete(100);
					item.setCacheState(CacheState.CACHED);
					cache.add(item);
				}
			}
		}

		if (cachedTrackCount > 0) {
			Application.log().addGeneral(TAG, "Cached " + cachedTrackCount + " tracks not marked as cached", DebugLogLevel.WARN);
		}

		if (uncachedTracksCount > 0) {
			Application.log().addGeneral(TAG, "Uncached " + uncachedTracksCount + " tracks marked as cached", DebugLogLevel.WARN);
		}

		cache.save();
	}


	/**
	 * Matches files in the cache directory with the map. It needs the database loaded because each
	 * name is looked up through JsonQuery and JsonLookup. The map is saved once at the end, and
	 * only if something changed.
	 */
	public void scanDirectory() {
		if (!Application.db().getLoaded()) {
			Application.log().addGeneral(TAG, "Skipping directory scan, DB not ready", DebugLogLevel.WARN);
			return;
		}

		if (isScanningDirectory) {
			Application.log().addGeneral(TAG, "Skipping cache scan - already scanning", DebugLogLevel.INFO);
			return;
		}

		File dirCache = new File(Application.preferences().getCacheLocation());
		boolean cacheSaveRequired = false;
		int especifiedTrackCount = 0;

		if (dirCache.exists()) {
			Application.log().addGeneral(TAG, "Scanning cache directory " + dirCache.getPath(), DebugLogLevel.INFO);

			File[] files = dirCache.listFiles();

			if (files == null) {
				Application.log().addGeneral(TAG, "Files list null, skipping scan", DebugLogLevel.INFO);
				isScanningDirectory = false;
				return;
			}

			Application.log().addGeneral(TAG, "Scanning " + files.length + " files", DebugLogLevel.INFO);

			for (File file : files) {
				String filename = file.getName();

				if (filename.equals("SuperpoweredAAP")) {
					continue;
				}

				// duplicate downloads get a suffix, remove them
				if (filename.contains("-") || filename.contains("(")) {
					if (new File(Application.preferences().getCacheLocation() + "/" + filename).delete()) {
						Application.log().addGeneral(TAG, "Deleted orphaned duplicate download: " + filename, DebugLogLevel.INFO);
					} else {
						Application.log().addGeneral(TAG, "Unable to delete orphaned duplicate download: " + filename, DebugLogLevel.INFO);
					}
					continue;
				}

				// file named with an extension
				if (filename.toLowerCase().endsWith(".mp3") || filename.toLowerCase().endsWith(".wav")) {
					try {
						// Drops the four-character extension, e.g. "12345.mp3" becomes "12345";
						// any failure in parsing or lookup is logged and the file is skipped.
						Long trackId = LongUtil.validateLong(filename.substring(0, filename.length() - 4));

						if (!JsonLookup.isAvailable(trackId.toString())) {
							continue;
						}

						SongParcelable songParcelable = JsonQuery.getSongParcelable(trackId);

						if (Application.cache().containsTrack(trackId)) {
							CacheItem item = cache.items.get(songParcelable.getTrackId());
							// The file is kept when the track has no map entry (only queued), is
							// not a preload, nothing is playing, or it is the current song; only a
							// preload for another track is removed.
							if (item == null || !item.isStreamingPreLoad() || Application.player().getCurrentSong() == null
									|| item.getTrackId().equals(Application.player().getCurrentSong().getTrackId())) {
								continue;
							}
							Application.log().addGeneral(TAG, "Removing pre-loaded streaming only track: " + songParcelable.getTrackId(), DebugLogLevel.INFO);
							remove(songParcelable.getTrackId(), false);
						} else {
							// media store implementation
							if (Application.preferences().getUseMediaStore()) {
								try {
									if (!file.delete()) {
										Application.log().addGeneral(TAG, "Unable to delete orphan file ", DebugLogLevel.ERROR);
									}
								} catch (Exception ex) {
									Application.log().addGeneral(TAG, "Unable to delete orphan file: " + ex.getMessage(), DebugLogLevel.ERROR);
								}
								continue;
							}

							CacheItem item = new CacheItem(trackId, songParcelable.getTrackTitle(), songParcelable.getArtistName(), songParcelable.getUrl(), false);
							item.setPercentComplete(100);
							item.setCacheState(CacheState.CACHED);
							cache.add(item);
							especifiedTrackCount++;
						}
					} catch (Exception e) {
						Application.log().silentFail(e);
						continue;
					}

					// Reached after the removal and adoption branches alike, so either one makes
					// the final save happen.
					cacheSaveRequired = true;
					continue;
				}

				// skip any other file with an extension
				if (filename.toLowerCase().contains(".")) {
					continue;
				}

				// file named with the track id only
				if (!JsonQuery.trackExists(filename)) {
					if (new File(Application.preferences().getCacheLocation() + "/" + filename).delete()) {
						Application.log().addGeneral(TAG, "Removed orphaned file " + filename, DebugLogLevel.INFO);
					} else {
						Application.log().addGeneral(TAG, "Unable to remove orphaned file " + filename, DebugLogLevel.ERROR);
					}
					continue;
				}

				// Extension chosen from the id and the current kbps preference, giving e.g.
				// "12345" plus its extension.
				File renamedFile = new File(Application.preferences().getCacheLocation() + "/" + filename + FileUtil.getExtension(LongUtil.validateLong(filename), Application.preferences().getKBPS()));

				// already stored with an extension, remove the extensionless copy
				if (renamedFile.exists()) {
					if (new File(Application.preferences().getCacheLocation() + "/" + filename).delete()) {
						Application.log().addGeneral(TAG, "Removed orphaned file " + filename, DebugLogLevel.INFO);
					} else {
						Application.log().addGeneral(TAG, "Unable to remove orphaned file " + filename, DebugLogLevel.ERROR);
					}
					continue;
				}

				Long trackId = LongUtil.validateLong(filename);

				if (!JsonLookup.isAvailable(trackId.toString())) {
					continue;
				}

				SongParcelable songParcelable = JsonQuery.getSongParcelable(trackId);
				File realfile = new File(Application.preferences().getCacheLocation() + "/" + filename);

				// In streaming-only mode bare-id files are deleted instead of adopted.
				if (PreferenceUtil.isStreamingOnly()) {
					Application.log().addGeneral(TAG, "Removing (streaming only) " + filename, DebugLogLevel.INFO);
					try {
						if (!realfile.delete()) {
							Application.log().addGeneral(TAG, "Unable to delete file: " + filename, DebugLogLevel.ERROR);
						}
					} catch (Exception ex) {
						Application.log().addGeneral(TAG, "Unable to delete file: " + filename + " exception: " + ex.getMessage(), DebugLogLevel.ERROR);
					}
					continue;
				}

				Application.log().addGeneral(TAG, "Moving and caching " + filename, DebugLogLevel.INFO);
				// A failed rename leaves the file as it is and adds no entry, so the next scan
				// tries again.
				if (!realfile.renameTo(renamedFile)) {
					Application.log().addGeneral(TAG, "Unable to rename file: " + filename, DebugLogLevel.ERROR);
					continue;
				}

				CacheItem item = new CacheItem(trackId, songParcelable.getTrackTitle(), songParcelable.getArtistName(), songParcelable.getUrl(), false);
				item.setPercentComplete(100);
				item.setCacheState(CacheState.CACHED);
				cache.add(item);
				especifiedTrackCount++;
				cacheSaveRequired = true;
			}
		} else {
			Application.log().addGeneral(TAG, "Unable to scan cache directory, not found", DebugLogLevel.ERROR);
		}

		isScanningDirectory = false;

		if (cacheSaveRequired) {
			Application.log().addGeneral(TAG, "Scan directory cached " + especifiedTrackCount + " tracks", DebugLogLevel.INFO);
			cache.save();
		}
	}


	/**
	 * Non-null while a calculation runs; getDiskUsageStat checks it to avoid starting a second
	 * one.
	 */
	CalculateDiskUsageStatTask calculateDiskUsageStatTask;

	/**
	 * Cancels a running calculation before starting a new one; the callback stores the result,
	 * notifies the listener and clears the task field.
	 */
	public void loadDiskUsageStat() {
		Application.log().addGeneral(TAG, "Calculating data usage", DebugLogLevel.INFO);

		// cancel a calculation already running
		if (calculateDiskUsageStatTask != null) {
			calculateDiskUsageStatTask.cancel();
		}

		calculateDiskUsageStatTask = new CalculateDiskUsageStatTask(diskUsageStat -> {
			this.diskUsageStat = diskUsageStat;

			if (listener != null) {
				listener.onDiskStatsUpdated();
			}
			calculateDiskUsageStatTask = null;
		});
		calculateDiskUsageStatTask.execute();
	}


	/**
	 * Starts a calculation lazily; returns null until the first one finishes, and the previous
	 * value while a new one is running.
	 */
	public FileUtil.DiskUsageStat getDiskUsageStat() {
		if (diskUsageStat == null && calculateDiskUsageStatTask == null) {
			loadDiskUsageStat();
		}

		return diskUsageStat;
	}

	FileUtil.DiskUsageStat diskUsageStat;


	/**
	 * With no stats yet, downloads are allowed. Usage over the cache limit, or free space at or
	 * below DOWNLOAD_BUFFER, clears the main queue, notifies once and returns false. Each notice
	 * flag resets when its check passes, so the warning can appear again after recovery. Example:
	 * 150,000,000 bytes free gives a negative value, so false.
	 */
	public boolean validateDownloadAbility(boolean showNotification) {
		FileUtil.DiskUsageStat diskUsageStat = getDiskUsageStat();
		if (diskUsageStat != null) {
			long totalUsage = diskUsageStat.getTotalUsage();
			long totalSize = diskUsageStat.getTotalSpace();
			long freeSpace = diskUsageStat.getTotalFreeSpace();

			// make sure we never use more than max allowable space
			long maxSpaceAllowed = getMaxCacheAvailable(totalSize);
			if (totalUsage > maxSpaceAllowed) {
				queue.clear();

				if (!notifiedOfStorageLimit && listener != null && showFail() && showNotification) {
					notifiedOfStorageLimit = true;
					listener.onFail("Download cache is full. No more tracks will be cached to device. Increase cache size to re-enable.", null, false);
				}
				return false;
			} else {
				notifiedOfStorageLimit = false;
			}

			// make sure we still have free space, fail if we run out
			if (freeSpace >= 0 && freeSpace - DOWNLOAD_BUFFER <= 0) {
				queue.clear();

				if (!notifiedOfFullStorage && listener != null && showFail() && showNotification) {
					notifiedOfFullStorage = true;
					listener.onFail("Storage is full. No more tracks will be cached to device.", null, false);
				}
				return false;
			} else {
				notifiedOfFullStorage = false;
			}
		}

		return true;
	}

	/**
	 * Integer division comes first, so the remainder of totalSize is dropped; cacheSize must be
	 * non-null. Example: 3 with 64,000,000,000 bytes gives 19,200,000,000; 1 with 1,000,000,000
	 * gives 100,000,000, raised to the 209,715,200 floor.
	 */
	public static long getMaxSpaceAllowed(Integer cacheSize, long totalSize) {
		// make sure we never use more than max allowable space
		long maxSpaceAllowed = cacheSize * (totalSize / MAX_SPACE_INCREMENTS);
		if (maxSpaceAllowed < MIN_REQUIRED_SPACE) {
			maxSpaceAllowed = MIN_REQUIRED_SPACE;
		}

		return maxSpaceAllowed;
	}

	/**
	 * Same formula as getMaxSpaceAllowed, with the cache size read from preferences.
	 */
	public static long getMaxCacheAvailable(long totalSize) {

		// make sure we never use more than max allowable space
		long maxSpaceAllowed = Application.preferences().getCacheSize() * (totalSize / MAX_SPACE_INCREMENTS);
		if (maxSpaceAllowed < MIN_REQUIRED_SPACE) {
			maxSpaceAllowed = MIN_REQUIRED_SPACE;
		}

		return maxSpaceAllowed;
	}

	/**
	 * The main queue comes first, and its head restarts only if it has no DownloadManager id yet,
	 * so a download already handed over is not started twice. The auto-sync queue is used only
	 * when the main queue is empty and both Wi-Fi and connectivity flags are set. Only the first
	 * branch schedules status polling.
	 */
	public void attemptDownloadRestart() {
		// attempt to restart using normal queue
		if (queue.size() > 0) {
			Application.log().addGeneral(TAG, "Attempting to restart " + queue.size() + " downloads", DebugLogLevel.INFO);
			CacheItem next = queue.peek();

			if (next != null && next.getDownloadManagerId() == null) {
				Application.log().addGeneral(TAG, "Attempting download restart", DebugLogLevel.INFO);
				scheduleStatusUpdates();
				download(next);
			}
		} else if (autoSyncQueue.size() > 0 && NetworkConnectivity.HAS_WIFI && NetworkConnectivity.IS_CONNECTED) {
			Application.log().addGeneral(TAG, "Attempting to restart " + autoSyncQueue.size() + " auto downloads", DebugLogLevel.INFO);
			CacheItem next = autoSyncQueue.peek();
			// The auto-sync head is added to the main queue so polling and the receiver treat it
			// like any other download.
			queue.add(next, false);
			if (next != null) {
				download(next);
			}
		}
	}

	/**
	 * Null items are ignored. An item rejected by the disk gate is marked NOT_CACHED, and that
	 * gate has already cleared the queue. Otherwise the item is marked DOWNLOADING before
	 * QueueDownloadTask runs, and its failures pass through the showFail throttle.
	 */
	private void download(CacheItem item) {

		if (item == null) {
			return;
		}

		if (!validateDownloadAbility(true)) {
			item.setCacheState(CacheState.NOT_CACHED);
			return;
		}

		item.setCacheState(CacheState.DOWNLOADING);

		new QueueDownloadTask(item, error -> {
			if (listener != null && showFail()) {
				listener.onFail(error, new Long[]{item.getTrackId()}, false);
			}
		}).execute();
	}

	/**
	 * Repeated calls while a loop is active do nothing; the first poll runs after
	 * DOWNLOAD_MANAGER_UPDATE_DELAY, and the listener hears onDownloadsStarted only when a new
	 * loop begins.
	 */
	public void scheduleStatusUpdates() {
		if (updateThread == null) {
			Application.log().addGeneral(TAG, "Starting download status updates", DebugLogLevel.INFO);
			updateThread = new Thread(updateRunnable);
			updateHandler.postDelayed(updateThread, DOWNLOAD_MANAGER_UPDATE_DELAY);

			// start visual updates
			if (listener != null) {
				listener.onDownloadsStarted();
			}
		}
	}

	/**
	 * Removes the pending post and clears the guard so the next scheduleStatusUpdates starts a
	 * fresh loop.
	 */
	private void stopStatusUpdates(boolean updateCacheState) {
		if (updateThread != null) {
			Application.log().addGeneral(TAG, "Stopping download status updates", DebugLogLevel.INFO);
			updateHandler.removeCallbacks(updateThread);
			updateThread = null;
			if (updateCacheState) {
				loadDiskUsageStat();
			}
		}
	}


	/**
	 * Each run starts one CacheUpdateTask over the shared queue and cache. Its completed callback
	 * stores the byte counts and decides whether to post updateThread again, which is what keeps
	 * the loop going. Failures from this task reach the listener without the showFail throttle.
	 */
	private class CacheUpdateRunnable implements Runnable {
		@Override
		public void run() {

			CacheUpdateTask cacheUpdateTask = new CacheUpdateTask(downloadManager, queue, cache, new CacheUpdateTask.CacheUpdateListener() {
				@Override
				public void requestDownload(CacheItem item) {
					if (item != null) {
						Application.log().addGeneral(TAG, "Requesting download: " + item.getTrackId(), DebugLogLevel.INFO);
						download(item);
					}
				}

				@Override
				public void completed(boolean hasAnimation, float lastDownloadedBytes, float lastTotalBytes) {

					CacheManager.this.lastDownloadedBytes = lastDownloadedBytes;
					CacheManager.this.lastTotalBytes = lastTotalBytes;

					// Polling stops only when both queues are empty and hasAnimation is
					// false. Otherwise it re-posts itself every DOWNLOAD_MANAGER_UPDATE_DELAY ms.
					if (queue.size() == 0 && autoSyncQueue.size() == 0 && !hasAnimation) {
						stopStatusUpdates(true);
					} else {
						if (updateHandler != null) {
							updateHandler.postDelayed(updateThread, DOWNLOAD_MANAGER_UPDATE_DELAY);
						}

					}
				}

				@Override
				public void onFail(String error, CacheItem item) {
					if (listener != null) {
						listener.onFail(error, new Long[]{item.getTrackId()}, false);
					}
				}
			});

			cacheUpdateTask.execute();

		}
	}

	/**
	 * Returns true at most once per 2500 ms and starts a new window when it does; suppressed
	 * messages are dropped, not queued. Example: failures at 0, 1000 and 2600 ms show the first
	 * and the third.
	 */
	private boolean showFail() {
		if (System.currentTimeMillis() - failMessageTimer > FAIL_MESSAGE_TIMER_DELAY) {
			failMessageTimer = System.currentTimeMillis();
			return true;
		}

		return false;
	}


	/**
	 * Only this overload checks whether data use is blocked; callers of the id overload skip that
	 * check.
	 */
	public void preCacheArtwork(CacheItem item) {
		if (SystemUtil.isBlockingData()) {
			// skip pre-caching while data use is restricted
			Application.log().addGeneral(TAG, "skipping pre-cache image load, restricted data and metered connection", DebugLogLevel.WARN);
			return;
		}

		Long trackId = item.getTrackId();

		preCacheArtwork(trackId);
	}

	/**
	 * Looks up the track artwork id and the artist artwork id, then posts Glide preloads to the
	 * main looper with DATA disk caching so the fetched source bytes are kept on disk. Track
	 * artwork is preloaded at HUGE and LARGE sizes, artist artwork only when its id is non-null.
	 * Lookup errors are caught outside the post, Glide errors inside it.
	 */
	public void preCacheArtwork(long trackId) {
		String artworkId;
		String artistArtworkId;

		try {

			// image pre-cache
			artworkId = JsonLookup.getArtworkId(trackId);
			artistArtworkId = JsonLookup.getArtistArtworkId(JsonLookup.getArtistId(trackId));

			Application.log().addGeneral(TAG, "Request artwork pre-cache for track: " + trackId + " artworkId: " + artworkId, DebugLogLevel.INFO);

			final Handler handler = new Handler(Application.getContext().getMainLooper());
			final String finalArtworkId = artworkId;
			final String finalArtistArtworkId = artistArtworkId;

			// preload the images on the main thread
			handler.post(() -> {
				try {
					Glide.with(Application.getContext())
							.load(Application.api().getEndpointManager().getEndpoints().getArtwork() + finalArtworkId + ImageSizeType.HUGE.getSuffix())
							.diskCacheStrategy(DiskCacheStrategy.DATA)
							.apply(new GlideRequestObject(true))
							.preload(ImageSizeType.HUGE.getSize(), ImageSizeType.HUGE.getSize());
					Glide.with(Application.getContext())
							.load(Application.api().getEndpointManager().getEndpoints().getArtwork() + finalArtworkId + ImageSizeType.LARGE.getSuffix())
							.diskCacheStrategy(DiskCacheStrategy.DATA)
							.apply(new GlideRequestObject(true))
							.preload(ImageSizeType.LARGE.getSize(), ImageSizeType.LARGE.getSize());
					Glide.with(Application.getContext())
							.load(Application.api().getEndpointManager().getEndpoints().getArtwork() + finalArtworkId + ImageSizeType.LARGE.getSuffix())
							.diskCacheStrategy(DiskCacheStrategy.DATA)
							.apply(new GlideRequestObject(true))
							.preload(ImageSizeType.LARGE.getSize(), ImageSizeType.LARGE.getSize());

					if (finalArtistArtworkId != null) {
						Glide.with(Application.getContext())
								.load(Application.api().getEndpointManager().getEndpoints().getArtwork() + finalArtistArtworkId + ImageSizeType.HUGE.getSuffix())
								.diskCacheStrategy(DiskCacheStrategy.DATA)
								.apply(new GlideRequestObject(true))
								.preload(ImageSizeType.HUGE.getSize(), ImageSizeType.HUGE.getSize());
						Glide.with(Application.getContext())
								.load(Application.api().getEndpointManager().getEndpoints().getArtwork() + finalArtistArtworkId + ImageSizeType.LARGE.getSuffix())
								.diskCacheStrategy(DiskCacheStrategy.DATA)
								.apply(new GlideRequestObject(true))
								.preload(ImageSizeType.LARGE.getSize(), ImageSizeType.LARGE.getSize());
						Glide.with(Application.getContext())
								.load(Application.api().getEndpointManager().getEndpoints().getArtwork() + finalArtistArtworkId + ImageSizeType.LARGE.getSuffix())
								.diskCacheStrategy(DiskCacheStrategy.DATA)
								.apply(new GlideRequestObject(true))
								.preload(ImageSizeType.LARGE.getSize(), ImageSizeType.LARGE.getSize());
					}

				} catch (Exception e) {
					// fail gracefully
					Application.log().addGeneral(TAG, "Unable to download image: " + e.getMessage(), DebugLogLevel.WARN);
				}

			});

		} catch (Exception e) {
			// fail gracefully if data isn't loaded
			Application.log().addGeneral(TAG, "Error attempting to download image " + e.getMessage(), DebugLogLevel.WARN);
		}
	}

	/**
	 * Byte counts from the last poll, kept as floats and read by the getters above.
	 */
	float lastDownloadedBytes = 0.0f;
	float lastTotalBytes = 0.0f;

	/**
	 * Remaining is the library track count minus map entries. A percentage is given only when
	 * tracks remain and the queue is not empty; exactly zero remaining gives CACHED, and anything
	 * else, including more entries than library tracks, gives NOT_CACHED. Example: 1000 tracks
	 * with 5 entries leaves 995, so 0.5 percent, raised to 1.
	 */
	public CacheStateItem getAllTracksState() {
		int remaining = JsonLookup.getLibraryTrackCount() - Application.cache().cachedCount();

		if (remaining > 0 && Application.cache().queueCount() > 0) {
			float percent = (1 - (remaining / (float) JsonLookup.getLibraryTrackCount())) * 100;
			// Any percentage strictly between 0 and 1 is raised to 1 before the state lookup.
			if (percent > 0) {
				if (percent < 1) {
					percent = 1;
				}
			}

			return new CacheStateItem(CacheState.getByPercent(percent));
		} else if (remaining == 0) {
			return new CacheStateItem(CacheState.CACHED);
		}

		return new CacheStateItem(CacheState.NOT_CACHED);
	}

	/**
	 * Skips queue heads that are already CACHED in the map, calling queue.next and peeking again
	 * each time; returns null once the queue is used up. Map entries met here need a non-null
	 * state.
	 */
	public CacheItem getNextDownloadItem() {
		CacheItem queueItem = queue.peek();
		while (queueItem != null) {
			CacheItem existingItem = Application.cache().getCache().get(queueItem.getTrackId());
			if (existingItem != null && existingItem.getCacheState().equals(CacheState.CACHED)) {
				queue.next();
				queueItem = queue.peek();
			} else {
				break;
			}
		}

		return queueItem;
	}

	/**
	 * Stores the DownloadManager id on the queued item, or on the map item when the track is not
	 * queued, and marks it DOWNLOADING; unknown tracks are ignored. This id is what
	 * attemptDownloadRestart checks and what the removal methods cancel.
	 */
	public void updateDownloadId(Long trackId, Long downloadId) {
		CacheItem queueItem = queue.findItemByTrackId(trackId);
		if (queueItem != null) {
			queueItem.setDownloadManagerId(downloadId);
			queueItem.setCacheState(CacheState.DOWNLOADING);
		} else {
			CacheItem cacheItem = cache.get(trackId);
			if (cacheItem != null) {
				cacheItem.setDownloadManagerId(downloadId);
				cacheItem.setCacheState(CacheState.DOWNLOADING);
			}
		}
	}


	/**
	 * Every callback comes from this manager. In onFail the track ids are null for storage-limit
	 * and storage-full messages, and the third argument carries the receiver's global flag or
	 * false.
	 */
	public interface CacheListener {
		void onDownloadsStarted();

		void onCacheStateChanged();

		void onDownloadsStopped();

		void onExportComplete(String exportFileName);

		void onFail(String message, Long[] trackIds, boolean queueComplete);

		void onRequestBadFile(Long trackId, String downloadFile, Integer kbps);

		void onDiskStatsUpdated();
	}
}
