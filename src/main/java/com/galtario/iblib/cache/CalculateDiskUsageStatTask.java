package com.galtario.iblib.cache;

import com.galtario.iblib.Application;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.FileUtil;

import java.io.File;

/**
 * This class is responsible for calculating the amount of storage used on the device
 * by cached tracks.
 */
public class CalculateDiskUsageStatTask extends AsyncExecutor {

    private FileUtil.DiskUsageStat diskUsageStat; //file usage
    private final CalculateDiskUsageStatTaskListener listener;

    /**
     * This is an interface to notify the caller that the counting process has completed.
     */
    public interface CalculateDiskUsageStatTaskListener {
        void onComplete(FileUtil.DiskUsageStat diskUsageStat);
    }

    /**
     * Constructor.
     *
     * @param listener notified with the result when counting completes
     */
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
     * Method to recurse over a directory and return a {@link FileUtil.DiskUsageStat} object.
     *
     * @param root directory to scan
     * @param rootOnly if true, only files whose path contains "MP3" are counted
     * @return the usage stat, or null if the task was cancelled
     */
    private FileUtil.DiskUsageStat calculateDiskUsageStat(File root, boolean rootOnly) {
        FileUtil.DiskUsageStat fileUsageStat = new FileUtil.DiskUsageStat();
        if (root != null && root.listFiles() != null) {
            File[] files = root.listFiles();
            if (files != null) {
                for (File file : files) {
                    // A cancelled scan returns null at any depth, so the listener can receive
                    // null.
                    if (isCancelled()) {
                        return null;
                    }
                    if (file != null && file.isDirectory()) {
                        // rootOnly is passed down, so the "MP3" filter applies at every depth.
                        FileUtil.DiskUsageStat fileUsageChildStat = calculateDiskUsageStat(file, rootOnly);
                        // The child's byte total and file count are both merged.
                        if (fileUsageChildStat != null) {
                            fileUsageStat.addTotalUsage(fileUsageChildStat.getTotalUsage());
                            for (long i = 0; i < fileUsageChildStat.getFileCount(); i++) {
                                fileUsageStat.addFileCount();
                            }
                        }

                    } else if (file != null && file.isFile()) {
                        // The match is case-insensitive and covers the whole path, so a file
                        // inside a directory named with "mp3" also counts.
                        if (!rootOnly || file.getPath().toUpperCase().contains("MP3")) {
                            fileUsageStat.addFileCount();
                            fileUsageStat.addTotalUsage(file.length());
                        }
                    }
                }
            }
        }
        return fileUsageStat;
    }

    /**
     * Notify the caller that we have finished counting!
     */
    @Override
    public void onPostExecute() {
        if (listener != null) {
            listener.onComplete(diskUsageStat);
        }
    }
}
