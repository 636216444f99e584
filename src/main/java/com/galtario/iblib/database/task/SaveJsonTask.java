package com.galtario.iblib.database.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.downloader.Downloader;
import com.galtario.iblib.util.AsyncExecutor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Saves the database to library.json by first writing library.tmp and then moving it over. A
 * failed write therefore never leaves library.json half-written.
 */
public class SaveJsonTask extends AsyncExecutor {

    private static final Object SAVE_LOCK = new Object();
    public static final String TAG = "SaveJsonTask";

    public SaveJsonListener saveJsonListener;

    public interface SaveJsonListener {
        void onCompleted();
    }

    public SaveJsonTask(SaveJsonListener listener) {
        this.saveJsonListener = listener;
    }

    @Override
    public void doInBackground() {

        File dir = Downloader.getFilesDir();

        File file_old = new File(dir, "library.json");
        File file_tmp = new File(dir, "library.tmp");

        Application.log().addNetwork(TAG,"Saving Library: " + file_old.getName(), DebugLogLevel.INFO);

        // Every save uses the same temp path. The lock keeps two saves from writing or moving that
        // file at once.
        synchronized(SAVE_LOCK) {
            // Remove any pre-existing tmp file, but we shouldn't have one
            if (file_tmp.exists()) {
                boolean deleted = file_tmp.delete();
                if (!deleted) {
                    Application.log().addNetwork(TAG, "Cannot delete stale temp library", DebugLogLevel.WARN);
                }
            }

            // Write the database to the temp file
            try (BufferedWriter bufferedWriter = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(file_tmp),
                            StandardCharsets.UTF_8))
            ) {
                Application.db().writeJsonToBuffer(bufferedWriter);
            } catch (Exception writeError) {
                Application.log().addGeneral(TAG, "Error writing DB: " + writeError.getMessage(), DebugLogLevel.ERROR);
                // On failure, just remove the temporary file and guarantee we have a good library.json
                if (file_tmp.exists()) {
                    boolean deleted = file_tmp.delete();
                    if (!deleted) {
                        Application.log().addGeneral(TAG, "Unable to delete failed temp library", DebugLogLevel.WARN);
                    }
                }
                // Returning here leaves the existing library.json as it was.
                return;
            }

            // On success we promote the temp (write complete) file to the working file.
            // This *should* be an atomic operation, although atomicity may also be achieved by just renaming it.
            try {
                // ATOMIC_MOVE throws when the file system cannot move atomically, and renameTo
                // below is the fallback.
                Files.move(file_tmp.toPath(), file_old.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception promoteError) {
                // If renameTo also fails, the previous library.json stays in place and the temp
                // file is removed.
                boolean renamed = file_tmp.renameTo(file_old);
                if (!renamed) {
                    Application.log().addGeneral(TAG, "Unable to promote temp library: " + promoteError.getMessage(), DebugLogLevel.ERROR);
                    // Just remove the tmp file on failure and guarantee we have a good library.json
                    if (file_tmp.exists()) {
                        boolean deleted = file_tmp.delete();
                        if (!deleted) {
                            Application.log().addGeneral(TAG, "Unable to delete unpromoted temp library", DebugLogLevel.WARN);
                        }
                    }
                }
            }
        }

    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        // Called however the save ended. The listener gets no signal of failure.
        if (saveJsonListener != null)
            saveJsonListener.onCompleted();
    }
}
