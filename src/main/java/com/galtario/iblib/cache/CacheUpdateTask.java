/*
 * Polls DownloadManager for every queued download id that is pending, paused, running or failed. A
 * pending item whose timeout has passed is reported, a running one gets fresh progress, and the
 * others have their timeout reset. It then advances the completion animation of each cache item
 * that is still animating. onPostExecute reports whether any animation ran, plus the byte counts
 * of the last running row seen.
 */
package com.galtario.iblib.cache;

import android.app.DownloadManager;
import android.database.Cursor;

import com.galtario.iblib.Application;
import com.galtario.iblib.R;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.AsyncExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class CacheUpdateTask extends AsyncExecutor {

    public final static String TAG = "CacheUpdateTask";
    private final CacheUpdateListener listener;
    private final Cache cache;
    private final CacheQueue queue;
    private final DownloadManager downloadManager;
    /**
     * Overwritten by each running row, so only the last one reaches completed(); both stay 0 when
     * no row was running.
     */
    private float downloadedBytes, totalBytes;
    /**
     * Set once any item is animating and never cleared during a run.
     */
    private boolean hasAnimation = false;

    public interface CacheUpdateListener {
        void onFail(String message, CacheItem item);
        void completed(boolean hasAnimation, float downloadedBytes, float totalBytes);
    }

    public CacheUpdateTask(DownloadManager dm, CacheQueue queue, Cache cache, CacheUpdateListener listener) {
        this.listener = listener;
        this.cache = cache;
        this.queue = queue;
        this.downloadManager = dm;
    }

    @Override
    public void doInBackground() {

        List<CacheItem> changedList = new ArrayList<>();
        Cursor c = null;

        try {

            long[] ids = queue.getDownloadIds();

            //Only query the download manager if the queue is not empty.
            if (ids.length != 0) {

                //Query the download manager for the items that are pending, running, paused or failed...
                DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterById(ids);
                // The status constants are bit flags, so OR-ing them matches any of the four;
                // successful rows are left out.
                q.setFilterByStatus(DownloadManager.STATUS_PENDING
                        | DownloadManager.STATUS_PAUSED |
                        DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_FAILED);
                c = downloadManager.query(q);

                //Loop the results and run the handler for each item.
                while (c.moveToNext()) {

                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    long download_id = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_ID));
                    CacheItem item = queue.findItemByDownloadId(download_id);

                    switch (status) {

                        //If the download is pending, then we check if a timeout has passed
                        //and notify the caller.
                        case DownloadManager.STATUS_PENDING: {
                            if (item != null) {
                                // Only pending downloads are checked for timeout; the failure
                                // string takes the track title as its argument.
                                if (CacheManager.checkDownloadTimeout(item)) {
                                    if (listener != null) {
                                        listener.onFail(Application.getContext().getResources().getString(R.string.ib_download_timeout, item.getTrackTitle()), item);
                                    }
                                }
                            }
                            break;
                        }

                        //Download in progress... so reset timeout, update progress and add to the changed list.
                        case DownloadManager.STATUS_RUNNING: {

                            downloadedBytes = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            totalBytes = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            // Example: 2,500,000 of 5,000,000 bytes gives (2,500,000 × 100) /
                            // 5,000,000 = 50; the cast truncates any fraction.
                            int percent_complete = (int) ((downloadedBytes * 100.0f) / totalBytes);
                            if (item != null) {
                                item.setPercentComplete(percent_complete);
                                item.setCacheStateFromPercentComplete();
                                item.setBytesDownloaded(downloadedBytes);
                                changedList.add(item);
                            }

                            // A running download restarts its timeout.
                            CacheManager.resetDownloadTimeout(item);

                            break;
                        }

                        //Reset the timeout
                        default: {
                            // Paused and failed rows also reset the timeout, so only pending rows
                            // are ever checked against it here.
                            CacheManager.resetDownloadTimeout(item);
                            break;
                        }

                    }
                }
            }

            //Check tracks that may still be completing animation (do this after querying the downloadManager).
            for (Map.Entry<Long, CacheItem> track : cache.items.entrySet()) {
                if (track.getValue().isCompletingAnimation()) {
                    hasAnimation = true;
                    track.getValue().animateCacheState();
                    if (!changedList.contains(track.getValue())) {
                        changedList.add(track.getValue());
                    }
                }
            }

        } catch (Exception ex) {
            // Any exception ends the scan early and is only logged; the finally block still closes
            // the cursor.
            Application.log().addGeneral(TAG, "Cache Query Service Exception " + ex.getMessage(), DebugLogLevel.ERROR);
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Notify the caller we have completed.
     */
    @Override
    public void onPostExecute() {
        if (listener != null) {
            listener.completed(hasAnimation, downloadedBytes, totalBytes);
        }
    }
}
