/*
 * Copies a streamed track's buffered audio into the cache, first storing the track's bitrate. With
 * the MediaStore preference on, it registers the buffer under the target file's name and may
 * refresh artwork. Otherwise it copies to a ".buff" temp file beside the target and renames it
 * into place, so the final name appears only after a successful copy. Failures are logged rather
 * than thrown, and a failed temp file is deleted.
 */
package com.galtario.activities;

import com.galtario.iblib.Application;
import com.galtario.iblib.cache.MediaStoreManager;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.FileUtil;
import com.galtario.iblib.util.StringUtil;

import java.io.File;

public class CopyBufferRunnable implements Runnable {
    private static final String TAG = "CopyBufferRunnable";
    private String sourceFilename;
    private String targetFilename;
    /**
     * Bitrate as text; run() converts it to an int before storing it.
     */
    private String kbps;
    private long trackId;

    public CopyBufferRunnable(String sourceFilename, String targetFilename, String kbps, long trackId) {
        this.sourceFilename = sourceFilename;
        this.targetFilename = targetFilename;
        this.kbps = kbps;
        this.trackId = trackId;
    }

    @Override
    public void run() {
        // The bitrate is stored before either copy path runs, so it is recorded even when the copy
        // later fails or the source is null.
        int kbps = StringUtil.getIntFromStringKbps(this.kbps);
        Application.cache().setKbps(trackId, kbps);

        boolean ok;
        if (Application.preferences().getUseMediaStore()) {
            Application.log().addPlayer(TAG, "Copying stream buffer from " + sourceFilename + " to MediaStore: " + targetFilename, DebugLogLevel.INFO);

            File targetFile = new File(targetFilename);
            // The MediaStore entry is named after the target's file name only; its directory part
            // is dropped.
            MediaStoreManager.add(targetFile.getName(), sourceFilename);
            // The track id is the file name minus its last four characters, e.g. "4521.mp3" gives
            // 4521; a name with other text there makes parseLong throw NumberFormatException.
            Long trackId = Long.parseLong(targetFile.getName().substring(0, targetFile.getName().length() - 4));

            // Artwork is refreshed only when a nonzero bitrate was parsed.
            if (kbps != 0) {
                MediaStoreManager.updateArtwork(trackId);
            }
        } else {
            // A null source ends the run here; new File would throw on a null path.
            if (sourceFilename == null) {
                Application.log().addPlayer(TAG, "Null source file, unable to copy buffer", DebugLogLevel.ERROR);
                return;
            }
            Application.log().addPlayer(TAG, "Copying stream buffer from " + sourceFilename + " to " + targetFilename, DebugLogLevel.INFO);
            File sourceFile = new File(sourceFilename);
            // The copy goes to a ".buff" name first so the final name appears only through the
            // rename below.
            File targetFile = new File(targetFilename + ".buff");

            // A leftover temp file from an earlier run is removed; a failed delete is only logged
            // and the copy still goes ahead.
            if (targetFile.exists()) {
                if (!targetFile.delete()) {
                    Application.log().addPlayer(TAG, "Unable to delete previously cached file", DebugLogLevel.ERROR);
                }
            }

            try {
                // A false result is only logged; ok is decided by the copy itself, which still
                // runs.
                if (!targetFile.createNewFile()) {
                    Application.log().addPlayer(TAG, "Unable to create new cache file", DebugLogLevel.ERROR);
                }

                try {
                    FileUtil.copyFile(sourceFile, targetFile);

                    Application.log().addPlayer(TAG, "Track cached from stream buffer", DebugLogLevel.INFO);
                    ok = true;
                } catch (Exception e) {
                    Application.log().addPlayer(TAG, "Unable to save buffered file " + e.getMessage(), DebugLogLevel.ERROR);
                    ok = false;
                }

            } catch (Exception e) {
                // Reached when createNewFile throws; the copy is then skipped and cleanup runs
                // below.
                Application.log().addPlayer(TAG, "Unable to save buffered file " + e.getMessage(), DebugLogLevel.ERROR);
                ok = false;
            }

            // Rename file to remove .buff
            try {
                if (ok) {
                    // renameTo reports failure by returning false, which also routes into the
                    // cleanup below.
                    ok = targetFile.renameTo(new File(targetFilename));
                }
            } catch (Exception e) {
                Application.log().addPlayer(TAG, "Unable to rename buffered temp file " + e.getMessage(), DebugLogLevel.ERROR);
                ok = false;
            }

            // Tidy up failed temp file
            if (!ok) {
                // Runs after a failed copy or a failed rename, deleting the file still under its
                // .buff name.
                if (!targetFile.delete()) {
                    Application.log().addPlayer(TAG, "Unable to delete failed temp file " + targetFile.getAbsolutePath(), DebugLogLevel.ERROR);
                }
            }
        }
    }
}
