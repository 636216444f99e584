/*
 * Polls DownloadManager for the queue's downloads that are running, paused, pending or failed, and
 * updates each matching CacheItem. Running rows set percent, bytes and the DOWNLOADING state and
 * reset the item's timeout. Paused or failed rows that CacheManager reports as timed out are
 * restarted while attempts are below three, and are otherwise cancelled and reported. The last
 * running row's byte counts are kept in fields and passed to the listener from onPostExecute.
 */
package com.galtario.iblib.cache.tasks;

import android.app.DownloadManager;
import android.database.Cursor;

import com.galtario.iblib.Application;
import com.galtario.iblib.R;
import com.galtario.iblib.cache.Cache;
import com.galtario.iblib.cache.CacheItem;
import com.galtario.iblib.cache.CacheManager;
import com.galtario.iblib.cache.CacheQueue;
import com.galtario.iblib.cache.CacheState;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.LongUtil;

public class CacheUpdateTask extends AsyncExecutor {

  public static final String TAG = CacheUpdateTask.class.getSimpleName();

  private final CacheUpdateListener listener;
  private final CacheQueue queue;
  private final DownloadManager downloadManager;
  private final Cache cache;

  /**
   * Byte counts of the last running row read. They stay 0 when no row is running and are reported
   * in onPostExecute.
   */
  private float totalBytes;
  private float downloadedBytes;
  private boolean hasAnimation = false;

  public CacheUpdateTask(DownloadManager downloadManager, CacheQueue queue, Cache cache, CacheUpdateListener listener) {
   this.listener = listener;
   this.cache = cache;
   this.queue = queue;
   this.downloadManager = downloadManager;
  }

  @Override
  public void doInBackground() {
    Cursor cursor = null;
    int columnIndexColumnStatus;
    int columnIndexActual;

    try {
      final long downloadIds[] = queue.getDownloadIds();

      // No downloads in progress
      if (downloadIds.length == 0) {
        return;
      }

      DownloadManager.Query query = new DownloadManager.Query();
      query.setFilterById(downloadIds);
      // Successful downloads are left out of the filter, so completed rows are never handled here.
      query.setFilterByStatus(DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_FAILED);

      int status;

      cursor = downloadManager.query(query);

      while (cursor.moveToNext()) {
        columnIndexColumnStatus = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
        columnIndexActual = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
        cursor.getColumnIndex(DownloadManager.COLUMN_REASON);

        status = cursor.getInt(columnIndexColumnStatus);

        // Holds the DownloadManager row id, used to find the queue item and to remove downloads
        // the queue does not own.
        final long trackId = cursor.getInt(columnIndexActual);

        CacheItem cacheItem = queue.findItemByDownloadId(trackId);

        if (cacheItem == null) {
          // DownloadManager.remove cancels the download and drops it from DownloadManager.
          downloadManager.remove(trackId);
          continue;
        }

        switch (status) {
          case DownloadManager.STATUS_PAUSED:
          case DownloadManager.STATUS_FAILED:

            // Paused and failed rows share this branch; nothing happens until CacheManager reports
            // a timeout.
            boolean cacheTimedOut = CacheManager.checkDownloadTimeout(cacheItem);

            // Example: an item timing out at attempts 2 is restarted with attempts 3. Its next
            // timeout goes to the else branch, which cancels it, removes it from the cache, marks
            // it NOT_CACHED and reports the timeout.
            if (cacheItem.getAttempts() < 3 && cacheTimedOut) {
              Application.log().addGeneral(TAG, "Timeout: attempting restart (" + cacheItem.getAttempts() + ") " + cacheItem.getTrackId() + " from cache. STATUS: (" + status + ")",
                      DebugLogLevel.ERROR);

              Application.cache().remove(cacheItem.getTrackId(), false);

              cacheItem.setAttempts(cacheItem.getAttempts() + 1);
              queue.add(cacheItem, true);

              if (listener != null) {
                listener.requestDownload(cacheItem);
              }
            } else if (cacheTimedOut) {
              Application.log().addGeneral(TAG, "Timeout: removing " + cacheItem.getTrackId() + " from cache", DebugLogLevel.WARN);

              Application.cache().cancelDownloads(LongUtil.toList(new Long[]{cacheItem.getTrackId()}));
              Application.cache().remove(cacheItem.getTrackId(), false);
              Application.cache().attemptDownloadRestart();

              cacheItem.setCacheState(CacheState.NOT_CACHED);

              if (listener != null) {
                listener.onFail(Application.getContext().getResources().getString(R.string.ib_download_timeout, cacheItem.getTrackTitle()), cacheItem);
              }
            }

            break;
          case DownloadManager.STATUS_RUNNING:
            columnIndexColumnStatus = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            columnIndexActual = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);

            downloadedBytes = cursor.getInt(columnIndexColumnStatus);
            totalBytes = cursor.getInt(columnIndexActual);

            // The percent is only set once a total size is known; DownloadManager reports -1 until
            // then. Float math avoids int overflow in 100 * bytes. Example: 3,000,000 of 4,000,000
            // bytes gives 75.
            if (totalBytes > 0) {
              cacheItem.setPercentComplete((int) (100 * downloadedBytes / totalBytes));
            }
            cacheItem.setCacheState(CacheState.DOWNLOADING);
            cacheItem.setBytesDownloaded(downloadedBytes);

            CacheManager.resetDownloadTimeout(cacheItem);

            break;
          default:
            // Only pending rows reach here because of the status filter, so waiting in
            // DownloadManager's queue does not count toward the timeout.
            CacheManager.resetDownloadTimeout(cacheItem);
        }
      }
    } catch (Exception qEx) {
      // Any query failure is logged and swallowed; finally still closes the cursor whenever one
      // was opened.
      Application.log().addGeneral(TAG, "Cache Query Service Exception " + qEx.getMessage(), DebugLogLevel.ERROR);

      Application.log().silentFail(qEx);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  @Override
  public void onPostExecute() {
    super.onPostExecute();

    if (listener != null) {
     // Runs after doInBackground and reports the last running row's counts, or zeros if none was
     // running.
     listener.completed(hasAnimation, downloadedBytes, totalBytes);
    }
  }

  /**
   * onFail carries the CacheItem itself rather than ids, and requestDownload receives items
   * restarted after a timeout.
   */
  public interface CacheUpdateListener {
		void completed(boolean hasAnimation, float downloadedBytes, float totalBytes);

		void onFail(String message, CacheItem cacheItem);

  	void requestDownload(CacheItem cacheItem);
  }

}
