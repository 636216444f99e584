/*
 * Handles a DownloadManager broadcast for one download. It looks up the download id carried in the
 * intent among the queue's download ids and acts on that row's status. A failure is reported to
 * the listener and drops the track from the cache; unless storage is full, the next item is then
 * requested. A successful download is checked for zero bytes, then either decoded or renamed with
 * the track's extension. It is then exported, or migrated and added to the cache and handed to
 * ValidateDownloadTask, whose callback may remove or re-queue it. The queue, cache and listener
 * are shared with the caller and changed from doInBackground.
 */
package com.galtario.iblib.cache.tasks;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.endpoints.Endpoints;
import com.galtario.iblib.api.task.ValidateDownloadTask;
import com.galtario.iblib.cache.Cache;
import com.galtario.iblib.cache.CacheItem;
import com.galtario.iblib.cache.CacheQueue;
import com.galtario.iblib.cache.CacheState;
import com.galtario.iblib.cache.MediaStoreManager;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.downloader.Downloader;
import com.galtario.iblib.streamingBuffer.DecodeTrack;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.FileUtil;
import com.galtario.iblib.util.IssueUtil;
import com.galtario.iblib.util.StringUtil;

import java.io.File;

public class CacheReceiverTask extends AsyncExecutor {

	public static final String TAG = CacheReceiverTask.class.getSimpleName();

	/**
	 * The listener may be null; every call site in this class checks it first.
	 */
	private final CacheReceiverListener listener;
	private final CacheQueue queue;
	private final DownloadManager downloadManager;
	private final Intent intent;
	private final Cache cache;

  public CacheReceiverTask(Intent intent, DownloadManager downloadManager, CacheQueue queue, Cache cache, CacheReceiverListener listener) {
   this.intent = intent;
   this.listener = listener;
   this.cache = cache;
   this.queue = queue;
   this.downloadManager = downloadManager;
  }

  @Override
  public void doInBackground() {
    // Defaults to 0 when the extra is missing, so the loop below then matches only a row whose id
    // is 0.
    long downloadId = this.intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
    // Only ids the queue still tracks are queried, so a broadcast for a download the queue no
    // longer holds finds no row and does nothing.
    final long downloadIds[] = queue.getDownloadIds();

    // No downloads in progress
    if (downloadIds.length == 0) {
      return;
    }

    DownloadManager.Query query = new DownloadManager.Query();
    query.setFilterById(downloadIds);

    Cursor cursor = downloadManager.query(query);
    int status;

    while (cursor.moveToNext()) {
      // The cursor can hold every queued download; only the row whose id matches the broadcast is
      // handled.
      if (cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)) != downloadId) {
        continue;
      }

      int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
      status = cursor.getInt(columnIndex);

      // May be null; every status branch below checks it before use.
      CacheItem queueCacheItem = queue.findItemByDownloadId(downloadId);

      switch (status) {
        case DownloadManager.STATUS_FAILED:
          int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
          int failReason = cursor.getInt(statusIndex);
          boolean requestNextTrack = true;

          // Full storage empties the whole queue and switches playback to downloaded tracks only.
          // requestNextTrack is cleared so no download is started after the queue is emptied.
          if (failReason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
            queue.clear();
            Application.preferences().setDownloadOnly(true);
            requestNextTrack = false;

            if (listener != null) {
              Long[] trackIds = queueCacheItem == null ? new Long[0] : new Long[] {
                queueCacheItem.getTrackId()
              };
              listener.onFail("Device storage is full. Switching playback to downloaded tracks only.", trackIds, false);
            }
          } else if (listener != null) {
           if (queueCacheItem == null) {
              listener.onFail("An error occurred downloading track: <track unknown>", new Long[0], false);
            } else {
              listener.onFail("An error occurred downloading track: " + queueCacheItem.getTrackTitle(), new Long[] {
                queueCacheItem.getTrackId()
              }, false);
            }
          }

          // Any failure reason, full storage included, removes the track from the cache when the
          // queue item is known.
          if (queueCacheItem != null) {
            Application.log().addNetwork(TAG, "track download failed: " + failReason + " removing " + queueCacheItem.getTrackId() + " from cache and queue", DebugLogLevel.ERROR);
            Application.cache().remove(queueCacheItem.getTrackId(), false);
          }

          if (requestNextTrack) {
            // Try to find another cache item
            requestNextDownload();
          }

          break;
        case DownloadManager.STATUS_PAUSED:
        case DownloadManager.STATUS_PENDING:
         // Paused and pending downloads are only logged, and the item stays in the queue.
         if (queueCacheItem != null) {
          Application.log().addNetwork(TAG, "track download paused / pending: " + queueCacheItem.getTrackId() + " " + queueCacheItem.getTrackTitle(), DebugLogLevel.WARN);
         }
          break;
        case DownloadManager.STATUS_RUNNING:
          break;
        case DownloadManager.STATUS_SUCCESSFUL:
          if (queueCacheItem == null) {
            break;
          }

          // Marked cached before the byte count is checked; the zero-byte branch below reverts
          // both fields.
          queueCacheItem.setPercentComplete(100);
          queueCacheItem.setCacheState(CacheState.CACHED);

          String cacheFileUriLocation = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)).replace("file:/", "");
          String extension = FileUtil.getExtension(queueCacheItem.getTrackId(), queueCacheItem.getKbps());
          File cacheFile = new File(cacheFileUriLocation);
          // trackDownload is the same path plus the extension FileUtil picks from track id and
          // kbps; the non-decode branch renames the download to it.
          File trackDownload = new File(cacheFileUriLocation + extension);
          int downloadBytesSoFar = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

          queueCacheItem.setBytesDownloaded(downloadBytesSoFar);

          // When a file downloads as a 0 byte file,
          // we want to remove it from the system
          if (downloadBytesSoFar == 0) {
            // A zero-byte download is undone: the item leaves the queue, the cache is saved, and
            // the empty file is deleted. The next item is then requested.
            queueCacheItem.setPercentComplete(0);
            queueCacheItem.setCacheState(CacheState.NOT_CACHED);

            Application.log().addGeneral(TAG, "Zero bytes in downloaded track: " + queueCacheItem.getTrackId(), DebugLogLevel.ERROR);

            queue.remove(queueCacheItem);
            cache.save();

            if (cacheFile.delete()) {
              Application.log().addGeneral(TAG, "Empty download deleted: " + queueCacheItem.getTrackId(), DebugLogLevel.INFO);
            }

            requestNextDownload();
            // Closed here because this early return skips the close at the end of the method.
            cursor.close();
            return;
          }

          boolean validateDownload = true;

          // Only kbps 0 items that JsonLookup flags for decoding take this path. DecodeTrack reads
          // the extensionless file, the source is then deleted, and these items skip both the
          // rename and the validation.
          if (queueCacheItem.getKbps() == 0 && JsonLookup.shouldDecode(queueCacheItem.getTrackId())) {
            long timeDecode = System.currentTimeMillis();

            DecodeTrack m4aDecoder = new DecodeTrack(cacheFileUriLocation);
            m4aDecoder.start();

            Application.log().addPlayer(TAG, "Track decoded in: " + (System.currentTimeMillis() - timeDecode) + "ms", DebugLogLevel.INFO);

            if (cacheFile.exists() && !cacheFile.delete()) {
              Application.log().addGeneral(TAG, "Unable to delete decoded source track " + cacheFile, DebugLogLevel.WARN);
            }

            // Decoded tracks skip validation
            validateDownload = false;
          } else {
            if (cacheFile.exists()) {
              // A file already at the target name is deleted before renaming. A failed rename is
              // only logged, and processing continues with the extension path.
              if (trackDownload.exists()) {
                boolean fileDeleted = trackDownload.delete();
                Application.log().addGeneral(TAG, "Cache file exists while renaming downloaded file - deleted (" + cacheFileUriLocation + "): " + fileDeleted, DebugLogLevel.WARN);
              }

              if (!cacheFile.renameTo(trackDownload)) {
                Application.log().addGeneral(TAG, "Unable to rename cache file " + cacheFile + " to " + trackDownload, DebugLogLevel.WARN);
              }
            }
          }

          Application.log().addNetwork(TAG, "Track download completed " + cacheFileUriLocation + " - " + queueCacheItem.getTrackTitle() + " - " + StringUtil.getTransferSpeed(queueCacheItem
                  .getBytesPerSecond()) + " - " + (System.currentTimeMillis() - queueCacheItem.getTransferStartTime()) + "ms " + downloadBytesSoFar + " bytes", DebugLogLevel.INFO);

          // Export items leave the app cache. The renamed file goes to MediaStoreManager.export,
          // the item leaves the queue, and the listener gets the next item. Migration, cache.add
          // and validation are all skipped.
          if (queueCacheItem.isExport()) {
            String newLocationPath = MediaStoreManager.export(queueCacheItem.getTrackId(), cacheFileUriLocation + extension, true);

            queue.remove(queueCacheItem);
            cache.save();

            if (listener != null) {
              listener.onExportComplete(newLocationPath);
              listener.requestDownload(Application.cache().getNextDownloadItem());
            }

            cursor.close();
            return;
          }

          try {
            // Only logged. For example, with extension .mp3, a path ending in -1.mp3 or (1).mp3 is
            // flagged but still processed.
            if ((cacheFileUriLocation + extension).contains("(1)" + extension) || (cacheFileUriLocation + extension).contains("-1" + extension)) {
              Application.log().addGeneral(TAG, "!! Found poorly named file: " + cacheFileUriLocation, DebugLogLevel.ERROR);
            }

            // With MediaStore on, the file is migrated there. Otherwise it is moved into the
            // preferred cache folder only when its path does not already contain that folder's
            // path, which is a plain substring test.
            if (Application.preferences().getUseMediaStore()) {
              MediaStoreManager.migrate(cacheFileUriLocation + extension);
            } else if (!cacheFileUriLocation.contains(Application.preferences().getCacheLocation())) {
              Application.log().addGeneral(TAG, "migrating file", DebugLogLevel.INFO);
              Downloader.migrateFile(new File(cacheFileUriLocation + extension), new File(Application.preferences().getCacheLocation()));
            }

            // An exception during migration skips cache.add, but the item is still validated and
            // the cache saved below.
            cache.add(queueCacheItem);
          } catch (Exception e) {
            Application.log().addGeneral(TAG, "Unable to finish caching download: " + e.getMessage(), DebugLogLevel.WARN);
          }

          // The path is rebuilt from the current storage preference, because migration may have
          // moved the file away from cacheFileUriLocation.
          String cacheLocationPath = Application.preferences().getUseMediaStore() ? MediaStoreManager.getPath(queueCacheItem.getTrackId().toString(), false) : Application.cache()
                  .getLocationUri(queueCacheItem.getTrackId(), false).toString().replace("file:", "");

          // Validate the download unless it was decoded
          if (validateDownload) {
            // skipHeader is true for kbps 0, the same items that report an incomplete download
            // instead of a bad file below.
            boolean skipHeader = queueCacheItem.getKbps() == 0;
            new ValidateDownloadTask(Endpoints.generateTrackUrl(queueCacheItem.getUrl(), queueCacheItem.getTrackId(), queueCacheItem.isStreamingPreLoad(), !queueCacheItem.isStreamingPreLoad
                    (), false), cacheLocationPath, skipHeader, (result, meetsHeaderRequirements, duration, xbitrate) -> {

              // Without a listener nothing in this callback runs, including the cache removal and
              // the retry.
              if (listener != null) {
                if (xbitrate != null) {
                  queueCacheItem.setxBitrate(xbitrate);
                }

                if (result.isValid()) {
                  if (duration >= 0) {
                    double trackJsonDuration = JsonLookup.getTrackLength(queueCacheItem.getTrackId());
                    double sourceDuration = duration;

                    // Example: a decoded duration of 185 against 170 in the track JSON gives a
                    // delta of 15. That is above the limit of 10, so it is logged and reported. A
                    // negative duration skips the check.
                    double delta = Math.abs(sourceDuration - (double) trackJsonDuration);

                    if (delta > 10) {
                      Application.log().addGeneral(TAG, "Excessive duration delta (Cache): " + delta + " trackId: " + queueCacheItem.getTrackId(), DebugLogLevel.WARN);
                      IssueUtil.excessiveDuration(queueCacheItem.getTrackId(), Double.valueOf(duration).intValue(), JsonLookup.getTrackLength(queueCacheItem.getTrackId()));
                    }
                  }

                  if (Application.preferences().getUseMediaStore() && queueCacheItem.getKbps() != 0) {
                    MediaStoreManager.updateArtwork(queueCacheItem.getTrackId());
                  }
                }

                // Valid but failing the header comparison: items with a bitrate are reported as
                // bad files, and kbps 0 items as incomplete. Either way the item is reset and
                // removed from the cache.
                if (result.isValid() && !meetsHeaderRequirements) {
                  if (queueCacheItem.getKbps() != 0) {
                    Application.log().addGeneral(TAG, "Bad file detected on download (cache): " + queueCacheItem.getTrackId(), DebugLogLevel.ERROR);
                    listener.onRequestBadFile(queueCacheItem.getTrackId(), "Failed header comparison", queueCacheItem.getKbps());
                    IssueUtil.badFile(queueCacheItem.getTrackId());
                  } else {
                    Application.log().addGeneral(TAG, "Incomplete download detected: " + queueCacheItem.getTrackId(), DebugLogLevel.ERROR);
                    listener.onFail(queueCacheItem.getTrackTitle() + " did not download completely", new Long[] {
                      queueCacheItem.getTrackId()
                    }, false);
                    IssueUtil.incompleteDownload(queueCacheItem.getTrackId());
                  }

                  queueCacheItem.reset();
                  Application.cache().remove(queueCacheItem.getTrackId(), false);
                } else if (!result.isValid()) {
                  queueCacheItem.reset();
                  Application.log().addGeneral(TAG, "Track test result is not valid, removing track from cache: " + queueCacheItem.getTrackId(), DebugLogLevel.ERROR);

                  Application.cache().remove(queueCacheItem.getTrackId(), false);

                  // An invalid kbps 0 file is treated as an unsupported format, with no retry and
                  // null ids. For other bitrates, attempts above 1 give up; otherwise the item is
                  // re-added to the queue and requested again.
                  if (queueCacheItem.getKbps() == 0) {
                    Application.log().addGeneral(TAG, "Invalid File Format (cache): " + queueCacheItem.getTrackId(), DebugLogLevel.ERROR);
                    IssueUtil.unsupportedFormat(queueCacheItem.getTrackId());
                    listener.onFail(queueCacheItem.getTrackTitle() + " has an unsupported audio format. To play it, switch to a lower bitrate.", null, false);
                  } else {
                    if (queueCacheItem.getAttempts() > 1) {
                      listener.onFail("No longer attempting to download track " + queueCacheItem.getTrackTitle() + ", please re-download", new Long[] {
                        queueCacheItem.getTrackId()
                      }, false);
                      IssueUtil.downloadFailedAfterAttempts(queueCacheItem.getTrackId(), queueCacheItem.getAttempts());
                    } else {
                      listener.onFail("Downloading track " + queueCacheItem.getTrackTitle() + " failed, retrying.", new Long[] {
                        queueCacheItem.getTrackId()
                      }, false);
                      queue.add(queueCacheItem, true);
                      listener.requestDownload(queueCacheItem);
                    }
                  }
                }
              }
            }).execute();
          }

          // One last save to ensure information is correct.
          cache.save();

          // The next item is requested here whether or not validation has reported; a retry from
          // the validation callback issues its own requestDownload.
          requestNextDownload();

          if (listener != null) {
            listener.onCacheStateChanged();
          }

          break;
        default:
          // Any other status code is logged as an error and otherwise ignored.
          Application.log().addNetwork(TAG, "track download status: " + status, DebugLogLevel.ERROR);
          break;
      }
    }

    // Reached after the loop, for every status branch except the zero-byte and export cases, which
    // close early.
    cursor.close();
  }

  private void requestNextDownload() {
   // Does nothing without a listener; the cache's getNextDownloadItem picks the item.
   if (listener != null) {
    listener.requestDownload(Application.cache().getNextDownloadItem());
   }
  }

  /**
   * onFail ids may be empty, or null in the unsupported-format case. warning is false at every
   * call here.
   */
  public interface CacheReceiverListener {
   void onCacheStateChanged();

		void onExportComplete(String path);

		void onFail(String message, Long[] ids, boolean warning);

		void requestDownload(CacheItem item);

		void onRequestBadFile(Long trackId, String string, Integer kbps);
  }

}
