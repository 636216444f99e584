/*
 * Uploads a queue of items with a cap on how many run at once. Added items go to a pending list.
 * startUploading moves pending items in order into an in-flight list, starting an UploadTrackTask
 * for each until the cap is reached or nothing is pending. Task callbacks remove items from the
 * in-flight list, count completions and forward progress. A completion refills slots while others
 * are still in flight and otherwise reports onComplete. Both lists are CopyOnWriteArrayList, so
 * iteration sees a snapshot while callbacks change them.
 */
package com.galtario.iblib.upload;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

import java.util.concurrent.CopyOnWriteArrayList;

public class UploadMusicManager {

    public static final String TAG = "UploadMusicManager";

    public interface UploadMusicManagerListener {
        void onComplete(int totalUploaded);

        void onTrackUploaded(int totalUploaded);

        void onUpdate(int totalUploaded);
    }

    private UploadMusicManagerListener listener;

    /**
     * Items whose task has been started; an entry leaves only through that task's onRemove
     * callback.
     */
    private CopyOnWriteArrayList<UploadItem> uploadingFiles = new CopyOnWriteArrayList<>();

    /**
     * Pending items in first-in, first-out order; startUploading always takes index 0.
     */
    private CopyOnWriteArrayList<UploadItem> filesToUpload = new CopyOnWriteArrayList<>();

    /**
     * Upper bound on in-flight items, read on each startUploading call; zero or less starts
     * nothing.
     */
    private int simultaneousUploads = 3;

    /**
     * Completed uploads since the last clear, passed to every listener call.
     */
    private int filesUploaded = 0;

    /**
     * Running tasks keep going when this is false, but no new tasks start and completions stop
     * refilling slots.
     */
    private boolean isUploading = false;

    public void setUploadMusicManagerListener(UploadMusicManagerListener listener) {
        this.listener = listener;
    }

    public boolean isUploading() {
        return isUploading;
    }

    public int getSimultaneousUploads() {
        return simultaneousUploads;
    }

    public void setSimultaneousUploads(int simultaneousUploads) {
        this.simultaneousUploads = simultaneousUploads;
    }

    /**
     * Builds a new list with in-flight items first, then pending ones; the UploadItem objects
     * themselves are shared, not copied.
     */
    public CopyOnWriteArrayList<UploadItem> getAll() {
        CopyOnWriteArrayList<UploadItem> items = new CopyOnWriteArrayList<>(uploadingFiles);
        items.addAll(filesToUpload);
        return items;
    }

    /**
     * Counts only pending items, not those already in flight.
     */
    public int getCount() {
        return filesToUpload.size();
    }

    public void clear() {
        // Only the pending queue is replaced; in-flight uploads continue, and their completions
        // count up again from zero.
        filesToUpload = new CopyOnWriteArrayList<>();
        filesUploaded = 0;
    }

    public void add(CopyOnWriteArrayList<UploadItem> uploadItems) {
        filesToUpload.addAll(uploadItems);
    }

    public void startUploading() {

        isUploading = true;

        // With the default cap of 3 and 5 pending items, three tasks start now, and the other two
        // wait until completions call this method again.
        while (uploadingFiles.size() < simultaneousUploads && filesToUpload.size() > 0) {

            // Catch breaking out of this when upload is stopped
            if (!isUploading) return;

            // Take file from to upload queue and execute upload
            UploadItem item = filesToUpload.get(0);
            filesToUpload.remove(0);

            // The item is listed before its task executes, so onUpdate and onRemove can find it.
            uploadingFiles.add(item);

            new UploadTrackTask(item, new UploadTrackTask.UploadTrackListener() {
                @Override
                public void onRemove(UploadItem item) {
                    // Remove from files in progress
                    uploadingFiles.remove(item);
                    Application.log().addGeneral(TAG, "removed from upload queue: " + item.filePath, DebugLogLevel.INFO);
                }

                @Override
                public void onError(UploadItem item, String errorMessage) {
                    Application.log().addGeneral(TAG, "Upload error " + errorMessage, DebugLogLevel.ERROR);
                }

                @Override
                public void onComplete(UploadItem item) {

                    Application.log().addGeneral(TAG, "Upload complete: " + item.filePath, DebugLogLevel.INFO);

                    filesUploaded++;

                    if (listener != null) {
                        listener.onTrackUploaded(filesUploaded);
                    }

                    // If other items are still in flight, free slots are refilled unless uploading
                    // was stopped; if none are, the batch ends with onComplete.
                    if (uploadingFiles.size() > 0) {
                        if (isUploading) {
                            startUploading();
                        }
                    } else {
                        if (listener != null) {
                            listener.onComplete(filesUploaded);
                        }
                    }
                }

                @Override
                public void onUpdate(UploadItem newItem, int progress) {
                    // Update in in progress list
                    for (int i = 0; i < uploadingFiles.size(); i++) {
                        // UploadItem does not override equals, so this matches by identity and
                        // only the task's own instance gets the new progress.
                        if (uploadingFiles.get(i).equals(newItem)) {
                            uploadingFiles.get(i).progress = progress;
                        }
                    }

                    //Tell the listener something has changed
                    if (listener != null) {
                        listener.onUpdate(filesUploaded);
                    }
                }
            }).execute();
        }
    }

    public void stopUploading() {
        // Only blocks further starts; UploadTrackTasks already running are not cancelled.
        isUploading = false;
    }



}
