/*
 * Computes how much storage cached tracks use and reports it to a listener. doInBackground picks
 * the source by preference: MediaStoreManager when the MediaStore is in use, otherwise a recursive
 * walk of the cache folder that counts only media files. The result is kept in diskUsageStat, and
 * onPostExecute passes it to the listener only if the task was not cancelled.
 */
package com.galtario.iblib.cache.tasks;

import com.galtario.iblib.Application;
import com.galtario.iblib.cache.MediaStoreManager;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.FileUtil;
import com.galtario.iblib.util.SystemUtil;

import java.io.File;

public class CalculateDiskUsageStatTask extends AsyncExecutor {

	private FileUtil.DiskUsageStat diskUsageStat;
	private final CalculateDiskUsageStatTaskListener listener;

	public CalculateDiskUsageStatTask(CalculateDiskUsageStatTaskListener listener) {
		this.listener = listener;
	}

	@Override
	public void doInBackground() {

		if (Application.preferences().getUseMediaStore()) {
			diskUsageStat = MediaStoreManager.calculateMediaStoreUsageStat();
		} else {
			diskUsageStat = calculateDiskUsageStat(new File(Application.preferences().getCacheLocation()), true);
		}

	}

	/**
	 * Recurses into subdirectories and sums their size and file count. A missing or unlistable
	 * directory yields an empty stat. Cancellation makes every level return null.
	 */
	private FileUtil.DiskUsageStat calculateDiskUsageStat(File dir, boolean onlyMedia) {
		FileUtil.DiskUsageStat totalStat = new FileUtil.DiskUsageStat();

		if (dir == null || dir.listFiles() == null) {
			return totalStat;
		}

		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {

				if (isCancelled()) {
					return null;
				}

				if (file != null && file.isDirectory()) {
					FileUtil.DiskUsageStat tempStat = calculateDiskUsageStat(file, onlyMedia);
					// A null child means the walk was cancelled. It is skipped here, and this
					// level then returns null at the next isCancelled check. addFileCount takes no
					// argument, so the child's count is added one step at a time.
					if (tempStat != null) {
						totalStat.addTotalUsage(tempStat.getTotalUsage());
						for (long i = 0; i < tempStat.getFileCount(); i++) {
							totalStat.addFileCount();
						}
					}
				} else if (file != null && file.isFile() && (!onlyMedia || FileUtil.isMedia(file.getPath()))) {
					totalStat.addFileCount();
					totalStat.addTotalUsage(file.length());
				}
			}
		}

		// Space totals always come from the configured cache location. Each recursion level sets
		// them again, whatever directory it walks.
		File cache = new File(Application.preferences().getCacheLocation());
		totalStat.setTotalSpace(cache.getTotalSpace());
		totalStat.setTotalFreeSpace(SystemUtil.getUsableSpace(cache));
		return totalStat;
	}


	@Override
	public void onPostExecute() {
		super.onPostExecute();
		if (!isCancelled()) {
			if (listener != null) {
				listener.onComplete(diskUsageStat);
			}

		}
	}

	public interface CalculateDiskUsageStatTaskListener {
		void onComplete(FileUtil.DiskUsageStat usageStat);
	}
}
