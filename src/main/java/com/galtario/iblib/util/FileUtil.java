package com.galtario.iblib.util;

import android.os.StatFs;

import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.debug.DebugLogLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.text.DecimalFormat;

public class FileUtil {
    public static final String TAG = "FileUtil";

    public static final String MP3_FILE_FORMAT = ".mp3";
    public static final String WAV_FILE_FORMAT = ".wav";
    public static final int BYTES_IN_KB = 1024;
    public static final int BYTES_IN_MB = 1024 * BYTES_IN_KB;
    public static final int MB_IN_GB = 1024;

    public static class DiskUsageStat {
        long totalUsage = 0;
        long totalSpace = 0;
        long totalFreeSpace = 0;
        int fileCount = 0;

        /**
         * Get the total usage of the disk being monitored
         * @return <long> - the amount of bytes being used on the disk
         */
        public long getTotalUsage() {
            return totalUsage;
        }

        /**
         * Get the total size of the drive being monitored.
         * @return <long> - the size in bytes of the drive
         */
        public long getTotalSpace() {
            return totalSpace;
        }


        /**
         * Get the total amount of free space on the disk.
         * @return <long> - the free space in bytes of the drive
         */
        public long getTotalFreeSpace() {
            return totalFreeSpace;
        }

        /**
         * Get the total amount of files being used on the drive
         * @return <int> - the number of files counted
         */
        public int getFileCount() {
            return fileCount;
        }

        public void addFileCount() {
            fileCount++;
        }

        /**
         * Used to add to the total amount of bytes being used by the disk.
         * @param totalUsage <long> - the amount of bytes
         */
        public void addTotalUsage(long totalUsage) {
            this.totalUsage += totalUsage;
        }

        /**
         * Used to set the total amount of bytes available by the disk.
         * @param totalSpace <long> - the amount of bytes
         */
        public void setTotalSpace(long totalSpace) {
            this.totalSpace = totalSpace;
        }

        /**
         * Used to set the total amount of free bytes on the disk.
         * @param totalFreeSpace <long> - the amount of bytes
         */
        public void setTotalFreeSpace(long totalFreeSpace) {
            this.totalFreeSpace = totalFreeSpace;
        }
    }

    public static boolean isMedia(String filename) {
        return filename.toLowerCase().endsWith(MP3_FILE_FORMAT) || filename.toLowerCase().endsWith(WAV_FILE_FORMAT);
    }

    /**
     * Determine the file format for a given track.
     * @param id id of track
     * @param qualityType 0 uses the track's own format, 1 always uses WAV
     * @return WAV_FILE_FORMAT or MP3_FILE_FORMAT
     */
    public static String getExtension(long id, int qualityType) {
        // 1 always gives WAV. 0 asks JsonLookup per track. Any other value gives MP3.
        if ((qualityType == 0 && JsonLookup.isWAV(id)) || qualityType == 1) {
            return WAV_FILE_FORMAT;
        }
        return MP3_FILE_FORMAT;
    }

    /** Get a label for a given size in the largest fitting unit.
     *
     * @param sizeBytes <long> the size (in bytes) to calculate
     * @param wholeNumbersOnly drop the decimal place
     * @return <String> Friendly display of the given size.
     */
    public static String getFileSpaceLabel(long sizeBytes, boolean wholeNumbersOnly) {
        if (sizeBytes <= 0) return "0 Bytes";

        String[] fileSizes = new String[] { "Bytes", "kB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB" };
        // The unit index is floor(log1024(size)). For example, 1536 bytes gives index 1 and shows
        // "1.5 kB", or "2 kB" with wholeNumbersOnly.
        int iterations = (int) (Math.log10(sizeBytes) / Math.log10(BYTES_IN_KB));
        if (wholeNumbersOnly) {
            return new DecimalFormat("#,##0").format(sizeBytes / Math.pow(BYTES_IN_KB, iterations)) + " " + fileSizes[iterations];
        }
        return new DecimalFormat("#,##0.#").format(sizeBytes/ Math.pow(BYTES_IN_KB, iterations)) + " " + fileSizes[iterations];
    }

    public static String getCacheStorageLabel(File file) {
        return getCacheStorageLabel(file.getAbsolutePath());
    }

    /**
     * Make a more user friendly storage label for where we are storing our files.
     * @param parentPath file being evaluated.
     * @return <String> a more user friendly storage label (Internal or the volume name).
     */
    public static String getCacheStorageLabel(String parentPath) {
        // Keeps only the first path segment after "/storage/". "/storage/emulated/0/x" becomes
        // "emulated" and then "Internal". The path must contain a "/" after that segment,
        // otherwise substring(-1) throws.
        String label = parentPath.replace("/storage/", "");
        label = label.replace(label.substring(label.indexOf("/")), "");
        if (label.toUpperCase().contains("EMULATED")) {
            label = "Internal";
        }
        return label;
    }

    /**
     * Make a more user friendly storage label for where we are storing our files.
     * @param determination file being evaluated.
     * @return <String> a more user friendly storage label (Internal/External).
     */
    public static String getCacheMediaStorageLabel(String determination) {
        if (determination.contains("external")) {
            determination = "Internal";
        }
        return determination;
    }

    /**
     * Make a more user friendly storage label for where we are storing our files. (not actual disk path, but what determination was made initially)
     * @param determination file being evaluated.
     * @return <String> a more user friendly storage label (Internal/External).
     */
    public static String getCacheMediaStorageDescription(String determination) {
        if (determination.contains("external")) {
            determination = "Internal Storage";
        } else {
            determination = "External: " + determination;
        }
        return determination;
    }

    public static boolean isPathAvailable(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.exists();
    }

    private long getBytes(String path){
        try {
            StatFs fs = new StatFs(path);
            long bytesAvailable = fs.getTotalBytes();
            return bytesAvailable / (BYTES_IN_KB * BYTES_IN_KB);
        } catch (Exception e){
            return 0;
        }
    }

    /**
     * Order matters: the slashes are added before the scheme. "music" becomes "file:/music/".
     */
    public static String prepareLocationUri(String location) {
        if (!location.endsWith("/")) { // add / to end of path, required for some cases.
            location = location + "/";
        }
        if (!location.startsWith("/") && !location.startsWith("file:")) { // add / to beginning of path, required in some cases
            location = "/" + location;
        }
        if (!location.startsWith("file:")) { // add the file: prefix
            location = "file:" + location;
        }
        return location;
    }

    public static String getSongFileName(Long id, int qualityType) {
        return id + getExtension(id, qualityType);
    }

    public static void clearCacheDirectory(boolean mediaFilesOnly) {
        File root = new File(Application.preferences().getCacheLocation());
        if (root.isDirectory()) {
            clearDirectory(root,mediaFilesOnly);
        }
    }

    /**
     * Method you pass a directory to clear, will remove files recursively from all sub directories.
     * @param dir Directory to clear files recursively.
     * @param mediaFilesOnly only delete .mp3 and .wav files
     */
    public static void clearDirectory(File dir, boolean mediaFilesOnly) {
        // Directories themselves are left in place; only files are deleted. The media filter here
        // is case-sensitive, so ".MP3" files survive.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File t: files) {
                if (t.isDirectory()) {
                    FileUtil.clearDirectory(t, mediaFilesOnly);
                } else {
                    if (mediaFilesOnly && (!t.getName().endsWith(MP3_FILE_FORMAT) && !t.getName().endsWith(WAV_FILE_FORMAT))) {
                        continue;
                    }
                    if (!t.delete()) {
                        Application.log().addGeneral(TAG, "Unable to delete file " + t.getName(), DebugLogLevel.ERROR);
                    }
                }
            }
        }
    }

    /**
     * Method is used to move a directory from one location (source) to another (destination)
     * @param source original location of the directory we would like to move
     * @param destination new location to move the directory
     * @return <boolean> - if the move was able to complete
     */
    public static boolean moveDirectory(File source, File destination) {
        // Flattens the tree, because every file goes straight into destination whatever its
        // subfolder. The first failure stops the walk and leaves the remaining files at source.
        if (source != null && source.isDirectory()) {
            String[] files = source.list();
            if (files != null) {
                for (String file : files) {
                    if (!FileUtil.moveDirectory(new File(source, file), destination)) {
                        return false;
                    }
                }
            }
            return true;
        } else if (source != null && source.isFile()) {
            try {
                moveFile(source, destination);
            } catch (Exception e) {
                Application.log().silentFail(e);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Stream to move file from location 'source' to 'destination'
     * @param source original file to move
     * @param destination new location to move the file to
     * @throws Exception error that occurred
     */
    public static void moveFile(File source, File destination) throws Exception {
        // Renames on the way. "abc_123-4.tmp" keeps the part after the last "_" ("123-4.tmp") and
        // then, because it contains "-", becomes "123.mp3".
        String fileName = source.getName();
        String[] separateFileName = fileName.split("_");
        if (separateFileName.length > 0) {
            fileName = separateFileName[separateFileName.length - 1];
        }
        separateFileName = fileName.split("-");
        if (separateFileName.length > 1) {
            fileName = separateFileName[0] + MP3_FILE_FORMAT;
        }

        File destinationFile = new File(destination, fileName);
        if (destinationFile.exists()) {
            if (!destinationFile.delete()) {
                Application.log().addGeneral(TAG, "Unable to delete previously cached file", DebugLogLevel.WARN);
            }
        }

        // Opening the streams and the transfer throw to the caller. After a transfer error the
        // source is kept.
        FileOutputStream outputStream = new FileOutputStream(destinationFile);
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(source);
        } catch (IOException e) {
            outputStream.close();
            destinationFile.delete();
            throw e;
        }
        try (
                FileChannel target = outputStream.getChannel();
                FileChannel input = inputStream.getChannel()
        ) {
            input.transferTo(0, input.size(), target);
            input.close();
            // The source is deleted only after transferTo has returned.
            if (!source.delete()) {
                Application.log().addGeneral(TAG, "Unable to delete temp file " + source.getName(), DebugLogLevel.ERROR);
            }
        } catch (Exception e) {
            Application.log().addGeneral(TAG, "moveFile Exception " + e.getMessage(), DebugLogLevel.ERROR);
            throw e;
        }
    }

    /**
     * Stream to copy file from location 'source' to 'destination'.
     * @param source original file to copy
     * @param destination new location to copy the file to
     * @throws IOException error that occurred
     */
    public static void copyFile(File source, File destination) throws IOException {
        try(InputStream inputStream = Files.newInputStream(source.toPath()); OutputStream outputStream = Files.newOutputStream(destination.toPath())) {
            byte[] buf = new byte[BYTES_IN_KB];
            int bytesRead;
            // read returns -1 at end of stream, which ends the loop.
            while ((bytesRead = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, bytesRead);
            }
        }
    }

    /**
     * Method used to delete a folder recursively.
     * @param file starting directory to delete
     * @return boolean - indicating if the deletion was a success
     */
    public static boolean deleteDirectory(File file) {
        // Children are deleted first because File.delete fails on a non-empty directory. A null or
        // missing path returns false.
        if (file != null && file.isDirectory()) {
            String[] files = file.list();
            if (files != null) {
                for (String fileName : files) {
                    if (!FileUtil.deleteDirectory(new File(file, fileName))) {
                        return false;
                    }
                }
            }
            return file.delete();
        } else return file != null && file.isFile() && file.delete();
    }
}
