/*
 * Binds one file name to the downloader's external files directory and makes sure a file exists
 * there. Construction calls load, which creates an empty file when none exists; save deletes and
 * recreates the file, and backup and restore point save and load at the path plus '.bak'. Every
 * method is synchronized on the instance.
 */
package com.galtario.iblib.util;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.downloader.Downloader;

import java.io.File;

public class DataFile {
    public static final String TAG = "DataFile";

    private String path = Downloader.getExternalFilesDirectory().getAbsolutePath();
    private String filename;

    public String getPath() {
        // For example, filename 'queue' gives '<dir>/queue'; the backup path appends '.bak' to
        // this.
        return path + File.separator + filename;
    }

    public DataFile(String filename){
        this.filename = filename;
        Application.log().addGeneral(TAG, "loading file: " + getPath(), DebugLogLevel.INFO);
        // load is overridable and runs here, before any subclass field initializers.
        this.load(getPath());
    }

    public synchronized File save() {
        return createFile(getPath());
    }

    public synchronized File save(String path) {
        return createFile(path);
    }

    public synchronized void backup() {
        Application.log().addGeneral(TAG, "Backing up " + this.getClass() + " to BAK", DebugLogLevel.INFO);
        save(getPath() + ".bak");
    }

    public synchronized void clearBackup(){
        File backupFile = new File(getPath() + ".bak");
        if (backupFile.exists()) {
            Application.log().addGeneral(TAG, "Clearing back up play queue " + this.getClass(), DebugLogLevel.INFO);
            if (!backupFile.delete()) {
                Application.log().addGeneral(TAG,"Unable to clear backup play queue " + this.getClass(), DebugLogLevel.INFO);
            }
        }
    }

    public synchronized void restore(){
        Application.log().addGeneral(TAG, "Restoring " + this.getClass() + " from BAK", DebugLogLevel.INFO);
        load(getPath() + ".bak");
    }

    private synchronized File createFile(String path){
        File file = new File(path);
        try {
            // Deleting first lets createNewFile succeed. Failures of either call are only logged,
            // and the File is still returned.
            if (file.exists() && !file.delete()) {
                Application.log().addGeneral(TAG,"Unable to delete file " + file.getName(), DebugLogLevel.ERROR);
            }

            if (!file.createNewFile()) {
                Application.log().addGeneral(TAG,"Unable to create new file " + file.getName(), DebugLogLevel.ERROR);
            }

        } catch(Exception ex){
            Application.log().addGeneral(TAG, "Error creating new file " + ex.getMessage(), DebugLogLevel.ERROR);
            // null only when an exception is thrown, such as an IOException from createNewFile
            // when the parent directory is missing.
            return null;
        }
        return file;
    }

    protected synchronized File load(String path){
        File file = new File(path);
        if (file.exists()) {
            return file;
        }
        return this.save(path);
    }

    protected synchronized boolean clear(){
        File file = new File(getPath());
        if (file.exists()) {
            return file.delete();
        }
        // A file that doesn't exist counts as cleared.
        return true;
    }

    protected synchronized File createNew(){
        return save();
    }
}
