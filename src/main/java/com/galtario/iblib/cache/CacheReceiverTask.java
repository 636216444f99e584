/*
 * Handles a download-complete broadcast for the track cache. It reads the download id from the
 * intent, queries DownloadManager for that id, and the row's status decides what happens. Paused,
 * pending and running rows only log or refresh state. A failed row is reported through the
 * listener and a known item is dropped from the cache. A successful row is renamed to .mp3, moved
 * into the media store or the cache directory, added to the cache, checked by a
 * ValidateDownloadTask and saved. After a success or an ordinary failure, the listener is asked to
 * download the next queued item, so each completion moves the queue forward.
 */
package com.galtario.iblib.cache;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.endpoints.Endpoints;
import com.galtario.iblib.api.task.ValidateDownloadTask;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.downloader.Downloader;
import com.galtario.iblib.ndk.TrackTestResult;
import com.galtario.iblib.util.AsyncExecutor;

import java.io.File;

/**
 * This class is responsible for handling downloads complete broadcasts and notifying the caller.
 *
 * This task executes an async process.
 */
public class CacheReceiverTask extends AsyncExecutor {

    public static final String TAG = "CacheReceiverTask";
    /**
     * Broadcast intent; only its EXTRA_DOWNLOAD_ID is read.
     */
    private final Intent intent;
    /**
     * Shared download queue: maps DownloadManager ids back to CacheItems, hands out the next item,
     * and is cleared when storage runs out.
     */
    private final CacheQueue queue;
    /**
     * Cache that a stored item is added to and that is saved after each success; removals go
     * through Application.cache() instead.
     */
    private final Cache cache;
    private final DownloadManager downloadManager;
    /**
     * May be null; every callback is guarded, and with no listener no further downloads are
     * requested from here.
     */
    private final CacheReceiverListener listener;

    /**
     * Constructor. Set up class variables and set a listener.
     */
    public CacheReceiverTask(Intent intent, DownloadManager downloadManager,
                             CacheQueue queue, Cache cache, CacheReceiverListener listener) {
        this.intent = intent;
        this.listener = listener;
        this.cache = cache;
        this.queue = queue;
        this.downloadManager = downloadManager;
    }

    /**
     * Queries the {@link DownloadManager} and processes the contents as required.
     */
    @Override
    public void doInBackground() {

        //The download identifier...
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

        //If there are no download IDs in the queue, do nothing.
        long[] downloadIds = queue.getDownloadIds();
        // Only an empty queue stops processing; a non-empty queue lets any broadcast id through,
        // and the lookups below then handle a null item.
        if (downloadIds.length == 0) {
            return;
        }

        //Query the download manager for the IDs in the queue....
        DownloadManager.Query q = new DownloadManager.Query();
        // The cursor holds only the download named in the broadcast.
        q.setFilterById(downloadId);

        // The cursor is closed after the loop at the end of the method.
        Cursor cursor = downloadManager.query(q);
        while (cursor.moveToNext()) {

            //Column index for the download status
            int columnIndexStatus = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndexStatus);

            // Looked up once for the failed and successful branches; it is null when the queue
            // holds no item for this id, and each branch checks for that.
            CacheItem item = queue.findItemByDownloadId(downloadId);

            // The PAUSED case has an empty block with no break, so it falls through into PENDING
            // and shares its warning log.
            switch (status) {

                //Paused, e.g. because network dropped or because device was powered down.
                case DownloadManager.STATUS_PAUSED: {
                }

                //Pending
                case DownloadManager.STATUS_PENDING: {
                    CacheItem pausedPendingItem = queue.findItemByDownloadId(downloadId);
                    if (pausedPendingItem != null) {
                        // Only logs a warning; the item stays queued and no next download is
                        // requested.
                        Application.log().addNetwork(TAG, "track download paused / pending: "
                                + pausedPendingItem.getTrackId()
                                + " " + pausedPendingItem.getTrackTitle(), DebugLogLevel.WARN);
                    }
                    break;
                }

                //Download in progress
                case DownloadManager.STATUS_RUNNING: {
                    CacheItem pausedPendingItem = queue.findItemByDownloadId(downloadId);
                    if (pausedPendingItem != null) {
                        // Derives the cache state from the item's stored percentage; the
                        // percentage itself is not read from the cursor here.
                        pausedPendingItem.setCacheStateFromPercentComplete();
                    }
                    break;
                }

                case DownloadManager.STATUS_FAILED: {

                    // Cleared only in the out-of-space case, where the queue has just been
                    // emptied, so no next download is requested.
                    boolean notifyUI = true;
                    int reason = cursor.getInt(cursor.getColumnIndex((DownloadManager.COLUMN_REASON)));

                    if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
                        notifyUI = false;
                        // Out of space: every queued download is abandoned, playback is limited to
                        // downloaded tracks, and the listener gets the failed track's id when it
                        // is known, or an empty array.
                        queue.clear();
                        Application.preferences().setDownloadOnly(true);
                        if (listener != null) {
                            Long[] ids = new Long[0];
                            if (item != null) {
                                ids = new Long[]{item.getTrackId()};
                            }
                            listener.onFail("Device storage is full. Switching playback to downloaded tracks only.", ids, false);
                        }
                    } else {

                        // Any other reason is reported with the track title, or with a placeholder
                        // title and an empty id array when the item is unknown.
                        if (listener != null) {
                            if (item != null) {
                                listener.onFail("An error occurred downloading track: " + item.getTrackTitle(),
                                        new Long[] {item.getTrackId()}, false);
                            } else {
                                listener.onFail("An error occurred downloading track: <track unknown>", new Long[] {}, false);
                            }
                        }
                    }

                    //Item could be null if device is powered off before removal from the queue completes.
                    if (item != null) {
                        // The raw DownloadManager reason code is logged before removal.
                        Application.log().addNetwork(TAG, "track download failed: " + reason +
                                " removing " + item.getTrackId() + " from cache and queue", DebugLogLevel.ERROR);
                        // Removal goes through the application cache by track id, not through the
                        // cache field.
                        Application.cache().remove(item.getTrackId());
                    }

                    if (notifyUI) {
                        // queue.next() may return null when nothing is left, and then the chain
                        // stops.
                        CacheItem nextItem = queue.next();
                        if (nextItem != null) {
                            if (listener != null) {
                                listener.requestDownload(nextItem);
                            }
                        }
                    }

                    break;
                }

                case DownloadManager.STATUS_SUCCESSFUL: {

                    //Item could be null if device is powered off before removal from the queue completes.
                    if (item != null) {

                        String path = cursor.getString(cursor.getColumnIndex("local_uri"));
                        path = path.replace("file:/", "");

                        Application.log().addNetwork(TAG, "track download successful " + path + " " + item.getTrackTitle(), DebugLogLevel.INFO);

                        //Rename the downloaded file to carry the .mp3 extension.
                        File cacheFile = new File(path);
                        File tempFile = new File(path + ".mp3");

                        // When the file is missing, nothing is renamed and later steps use the
                        // original path.
                        if (cacheFile.exists()) {

                            if (tempFile.exists()) {
                                // A stale .mp3 with the target name is deleted first so that
                                // renameTo does not run into an existing file; the delete result
                                // is only logged.
                                boolean isDeleted = tempFile.delete();
                                Application.log().addGeneral(TAG, "Cache file exists while renaming downloaded file - deleted (" + path + "): " + isDeleted, DebugLogLevel.WARN);
                            }

                            if (cacheFile.renameTo(tempFile)) {
                                // From here path follows the file's real name, so migration moves
                                // the renamed file.
                                path = path + ".mp3";
                            } else {
                                // On failure the file keeps its original name and path is left
                                // unchanged.
                                Application.log().addGeneral(TAG, "Unable to rename cache file " + path, DebugLogLevel.WARN);
                            }
                        }

                        // Forcing 100 percent makes the state derived next reflect a complete
                        // download, whatever progress was last polled.
                        item.setPercentComplete(100);
                        item.setCacheStateFromPercentComplete();

                        int columnIndexBytes = cursor.getInt(cursor.getColumnIndex("bytes_so_far"));
                        // Records the final byte count reported by DownloadManager.
                        item.setBytesDownloaded(columnIndexBytes);

                        try {

                            // With the media store option the file goes to MediaStoreManager;
                            // otherwise it is moved into the cache directory only when its path
                            // does not already contain that location string.
                            if (Application.preferences().getUseMediaStore()) {
                                MediaStoreManager.migrate(path);
                            } else {
                                if (!path.contains(Application.preferences().getCacheLocation())) {
                                    Application.log().addGeneral(TAG, "migrating file", DebugLogLevel.INFO);
                                    Downloader.migrateFile(new File(path), new File(Application.preferences().getCacheLocation()));
                                }
                            }

                            //If the downloaded item is NOT needed for streamingOnlyTrackList playback...
                            if (Application.preferences().getStreamingOnly() && !Application.cache()
                                    .isStreamingOnly(item)
                                    && item.isStreamingPreLoad()) {
                                Application.log().addGeneral(TAG, "Downloaded item is no longer needed for streaming playback - removing "
                                        + item.getTrackTitle() + " " + item.getTrackId(), DebugLogLevel.DEBUG);
                                Application.cache().remove(item.getTrackId());
                            } else {
                                cache.add(item); //into cache
                            }

                        } catch (Exception e) {
                            // Any failure while storing undoes the item, reports it and asks for
                            // the next queued item; the break leaves the switch, so validation,
                            // cache.save() and the disk-usage callbacks are skipped for this item.
                            Application.log().addGeneral(TAG, "Unable to store downloaded file: " + e.getMessage(), DebugLogLevel.ERROR);
                            item.reset();
                            Application.cache().remove(item.getTrackId());
                            if (listener != null) {
                                listener.onFail("An error occurred downloading track: " + item.getTrackTitle(),
                                        new Long[] {item.getTrackId()}, false);
                                CacheItem nextItem = queue.next();
                                if (nextItem != null) {
                                    listener.requestDownload(nextItem);
                                }
                            }
                            break;
                        }

                        // The validator checks the local file at the cache's location for this id,
                        // with the file: scheme removed, against the remote track URL; its
                        // callback may remove the item again or requeue it.
                        ValidateDownloadTask validateDownloadTask =
                                new ValidateDownloadTask(Endpoints.generateTrackUrl(item.getUrl(), item.getTrackId()),
                                Application.cache().getLocationUri(item.getTrackId()).toString().replace("file:", ""),
                                new ValidateDownloadTask.ValidateDownloadListener() {
                                    @Override
                                    public void isValid(TrackTestResult trackTestResult, boolean validHeader, Double trackDuration) {
                                        if (listener != null) {

                                            //Log analytics if durations don't match after download.
                                            if (trackTestResult.isValid()) {
                                                double delta = trackDuration - JsonLookup.getTrackLength(item.getTrackId());
                                                // Example: a measured duration of 187 against a
                                                // stored length of 180 gives a delta of 7, which
                                                // exceeds 5 and is logged; the item is kept either
                                                // way.
                                                if (Math.abs(delta) > 5) {
                                                    Application.log().addGeneral(TAG, "Excessive duration delta (Cache): " + Math.abs(delta), DebugLogLevel.ERROR);
                                                }
                                            }

                                            // A decodable file whose header does not match is
                                            // treated as bad and removed, unless the KBPS
                                            // preference is 0, in which case header mismatches are
                                            // ignored.
                                            if (trackTestResult.isValid() && !validHeader && !Application.preferences().getKBPS().equals(0)) {
                                                Application.log().addGeneral(TAG, "Bad file detected on download (cache): " +
                                                        item.getTrackId(), DebugLogLevel.ERROR);
                                                listener.onRequestBadFile(item.getTrackId(), "Failed header comparison");
                                                item.reset();
                                                Application.cache().remove(item.getTrackId());
                                            } else if (!trackTestResult.isValid() && validHeader) {
                                                item.reset();
                                                Application.cache().remove(item.getTrackId());
                                                if (Application.preferences().getKBPS().equals(0)) {
                                                    Application.log().addGeneral(TAG, "Invalid File Format (cache): " + item.getTrackId(), DebugLogLevel.ERROR);
                                                    listener.onFail(item.getTrackTitle() + " has an unsupported audio format. To play it, switch to a lower bitrate.", null, false);
                                                } else {
                                                    //Retry once, then give up.
                                                    if (item.getAttempts() > 1) {
                                                        listener.onFail("No longer attempting to download track " + item.getTrackTitle() + ", please re-download", new Long[]{item.getTrackId()}, false);
                                                    } else {
                                                        listener.onFail("Downloading track " + item.getTrackTitle() + " failed, retrying.", new Long[]{item.getTrackId()}, false);
                                                        queue.add(item, true);
                                                        listener.requestDownload(item);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                });

                        // Nothing after this line reads the validation result, so the save and
                        // next-download steps run whatever the outcome.
                        validateDownloadTask.execute();

                        // Persists the add or remove made above.
                        cache.save();

                        if (listener != null) {

                            // The download queue comes first; the auto-sync queue is consulted
                            // only when it is empty and shouldSync() agrees, and its item is added
                            // to the download queue before being requested.
                            CacheItem nextItem = queue.next();
                            if (nextItem != null) {
                                listener.requestDownload(nextItem);
                            } else {

                                //IF auto sync is on and there are items in the sync queue...
                                if (Application.cache().getAutoSyncQueue().size() > 0
                                        && Application.cache().shouldSync()) {

                                    //Request download for an item in the sync queue, then add to the download queue.

                                    CacheItem syncItem = Application.cache().getAutoSyncQueue().next();
                                    if (syncItem != null) {
                                        queue.add(syncItem, false);
                                        listener.requestDownload(syncItem);
                                    }
                                }
                            }
                        }

                        if (listener != null) {
                            // Sent after every stored download, whatever the validation outcome.
                            listener.requestDiskUsageStat();
                            listener.onFileDownloaded();
                        }
                    }

                    break;
                }

                default:

                    // Any other status value is logged as an error and otherwise ignored.
                    Application.log().addNetwork(TAG, "track download status: " + status, DebugLogLevel.ERROR);

            }
        }

        cursor.close();
    }

    /**
     * Interface for transmitting messages to a listener.
     */
    public interface CacheReceiverListener {
        void onFileDownloaded();

        /**
         * ids may be an empty array, or null in the unsupported-format case; forceAuth is always
         * false from this task.
         */
        void onFail(String fail, Long[] ids, boolean forceAuth);

        /**
         * Called with the next queued item, an auto-sync item, or the same item on a retry.
         */
        void requestDownload(CacheItem item);

        void requestDiskUsageStat();

        /**
         * Called only for files that decode but fail the header comparison.
         */
        void onRequestBadFile(Long trackId, String reason);
    }
}
