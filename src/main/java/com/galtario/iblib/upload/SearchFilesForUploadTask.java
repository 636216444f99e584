/*
 * Collects the paths of music files on the device that lie under one or more given folders.
 * doInBackground runs one MediaStore audio query per folder. For each folder it keeps rows whose
 * path starts with that folder and excludes three folder fragments, then drops repeated paths. It
 * appends each folder's results to foundFiles, and onPostExecute hands that list to the listener.
 * Results are only deduplicated within one folder, so overlapping folders such as /sdcard and
 * /sdcard/Music can yield the same file twice.
 */
package com.galtario.iblib.upload;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.AsyncExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SearchFilesForUploadTask extends AsyncExecutor {

    public static String TAG = "SearchFilesForUploadTask";

    List<String> foundFiles;
    SearchFilesForUploadListener listener;

    private String[] paths;

    public interface SearchFilesForUploadListener {
        void onCompleted(List<String> foundFiles);
    }

    public SearchFilesForUploadTask(String[] paths, SearchFilesForUploadListener listener) {
        this.listener = listener;
        this.paths = paths;
    }

    @Override
    public void doInBackground() {
        super.doInBackground();
        // A fresh list is built on each run, and results from each path are appended in the order
        // the paths were given.
        foundFiles = new ArrayList<>();
        for(String path : paths){
            List<String> files = listFilesInPath(path);
            foundFiles.addAll(files);

        }
    }



    @Override
    public void onPostExecute() {
        super.onPostExecute();
        if (listener != null) {
            listener.onCompleted(foundFiles);
        }
    }

    /*
    * Function to search/find files in a specific folder on device.
    */
    private List<String> listFilesInPath(String inPath) {
        Application.log().addGeneral(TAG, "getListFiles directoryPath: " + inPath, DebugLogLevel.INFO);
        File directoryPath = new File(inPath);
        List<String> filesInPath = new ArrayList<>();
        // The absolute path serves as a plain string prefix below, so /sdcard/Music also matches
        // /sdcard/Music2/x.mp3; a relative input is resolved against the working directory.
        String fileName = directoryPath.getAbsolutePath();

        // If the main task is cancelled, return empty and bail
        if (isCancelled()) return new ArrayList<>();

        Cursor cur = null;

        try {
            Uri lstrFile = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

            String[] lstrAudio = {
                    MediaStore.Audio.AudioColumns.TITLE,
                    MediaStore.Audio.AudioColumns.ARTIST,
                    MediaStore.Audio.AudioColumns.DATA,
                    MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                    MediaStore.Audio.AudioColumns.DURATION
            };

            // Only rows flagged as music are returned, sorted by title, so each folder's files
            // come out in title order.
            String lstrWhere = MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0";
            String lstrOrder = MediaStore.Audio.AudioColumns.TITLE + " ASC";

            // The whole external audio table is queried on every call; folder filtering happens
            // row by row below, not in the query.
            cur = Application.getContext().getContentResolver().query(lstrFile, lstrAudio, lstrWhere, null, lstrOrder);

            if (cur != null) {
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    // Index 2 is DATA, the file path, by its position in lstrAudio; reordering
                    // that projection changes what this reads.
                    String filePath = cur.getString(2);
                    if (filePath.startsWith(fileName)) {
                        // Paths containing any of these fragments anywhere are skipped; the empty
                        // branch is the skip.
                        if (filePath.contains("Music/iBroadcast") ||
                                filePath.contains("iBroadcast.debug/files") ||
                                filePath.contains("iBroadcast/files")) {
                        } else {
                            filesInPath.add(filePath);
                        }
                    }
                    cur.moveToNext();
                }
            }

        } catch (Exception e) {
            Application.log().addGeneral(TAG, "getListFiles:Exception: " + e.getMessage(), DebugLogLevel.ERROR);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        //Dedupe
        List<String> dedupedFilesInPath = new ArrayList<>();
        // Duplicates are judged by full path: /a/x.mp3 and /b/x.mp3 are both kept, in TITLE
        // order.
        for (String newFile : filesInPath) {
            boolean alreadyadded = false;
            for (String existingFileToUpload : dedupedFilesInPath) {
                String tempExistingFile = existingFileToUpload;
                String newFilename = newFile;
                // File.getPath normalizes repeated separators, so /a//x.mp3 and /a/x.mp3 compare
                // equal; every kept entry is checked, so work grows with the square of the file
                // count.
                File file = new File(newFilename);
                File existingFile = new File(tempExistingFile);
                String newFileName = file.getPath();
                String existingFileName = existingFile.getPath();
                if (newFileName.equals(existingFileName)) {
                    alreadyadded = true;
                }
            }
            if (!alreadyadded) {
                dedupedFilesInPath.add(newFile);
            }
        }

        Application.log().addGeneral(TAG, "getListFiles found " + dedupedFilesInPath.size() + " files.", DebugLogLevel.INFO);
        return dedupedFilesInPath;
    }
}
