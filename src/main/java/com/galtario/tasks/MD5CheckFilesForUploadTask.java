/*
 * Hashes each given file path with MD5 in the background and compares the hash with a set of known
 * hashes. Each file either counts as skipped or is queued as an UploadItem carrying the playlist
 * and tag names. Progress is reported through the listener after each file that was read.
 * onPostExecute hands over the collected list unless the task was cancelled; on cancellation,
 * onCancelled is sent from inside the loop instead.
 */
package com.galtario.tasks;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.upload.UploadItem;
import com.galtario.iblib.util.AsyncExecutor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class MD5CheckFilesForUploadTask extends AsyncExecutor
{
    /**
     * An MD5 digest is 16 bytes, which is 32 hex characters.
     */
    public static final int HASH_LENGTH = 32;
    public static final int BIG_INTEGER_SIGNUM = 1;
    public static final int BIG_INTEGER_BASE_RADIX = 16;
    public static final String DIGEST_ALGORITHM = "MD5";
    public static String TAG = MD5CheckFilesForUploadTask.class.getSimpleName();

    /**
     * Filled during the scan and passed by reference to onComplete, so the listener receives this
     * same list.
     */
    private final CopyOnWriteArrayList<UploadItem> filesToUpload = new CopyOnWriteArrayList<>();
    public static final int BYTE_ARRAY_SIZE = 8192;
    private final List<String> foundFiles;
    private final Set<String> md5Set;
    private final MD5CheckFilesForUploadListener listener;
    private final String playlistName;
    private final String tagName;
    private final Boolean skipPreviouslyUploaded;

    /**
     * A file counts as skipped only when its hash is in md5Set and skipPreviouslyUploaded is true.
     */
    int skippedCount = 0;

    public MD5CheckFilesForUploadTask(Set<String> md5Set, List<String> foundFiles, String playlistName, String tagName, Boolean skipPreviouslyUploaded, MD5CheckFilesForUploadListener listener)
    {
        this.foundFiles = foundFiles;
        this.md5Set = md5Set;
        this.listener = listener;
        this.playlistName = playlistName;
        this.tagName = tagName;
        this.skipPreviouslyUploaded = skipPreviouslyUploaded;
    }

    @Override
    public void doInBackground()
    {
        try
        {
            // One digest instance is shared by every file. digest() resets it after each
            // successful file, so each hash covers only one file's bytes.
            MessageDigest md = MessageDigest.getInstance(DIGEST_ALGORITHM);
            // 8 KB read buffer, reused for every file.
            byte[] bytes = new byte[BYTE_ARRAY_SIZE];

            for (String currentFile : foundFiles)
            {
                // Checked only between files, so a large file being hashed finishes before
                // cancellation takes effect.
                if (isCancelled())
                {
                    Application.log().addGeneral(TAG, "MD5CheckFilesForUploadTask - cancelled", DebugLogLevel.INFO);

                    if (listener != null)
                    {
                        listener.onCancelled();
                    }
                    return;
                }

                DigestInputStream dis = null;

                try
                {
                    // Reading through the DigestInputStream feeds every byte into md. The empty
                    // loop body only drains the stream to its end.
                    dis = new DigestInputStream(new FileInputStream(currentFile), md);
                    while (dis.read(bytes) != -1) ;
                    dis.close();
                }
                catch (FileNotFoundException e)
                {
                    Application.log().addGeneral(TAG, "getNotUploadedSongs.FileNotFoundException " + e.getMessage(), DebugLogLevel.ERROR);
                    // The open failed before any bytes were read, so md holds no partial data and
                    // needs no reset.
                    continue;
                }
                catch (IOException e)
                {
                    Application.log().addGeneral(TAG, "getNotUploadedSongs.IOException " + currentFile + " " + e.getMessage(), DebugLogLevel.ERROR);
                    // Drop the partial digest so the next file's hash is not affected.
                    md.reset();
                    continue;
                }
                finally
                {
                    if (dis != null)
                    {
                        // Closes again after the in-try close, and also on the error paths. An
                        // IOException here escapes to the outer catch and ends the whole loop.
                        dis.close();
                    }
                }

                // Signum 1 makes the digest read as a positive number. Leading zero bytes drop
                // out, so a digest starting 0x0a gives a 31-character string that the loop below
                // pads back to 32.
                String hash = new BigInteger(BIG_INTEGER_SIGNUM, md.digest()).toString(BIG_INTEGER_BASE_RADIX);
                // Restore leading zeros dropped by BigInteger
                while (hash.length() < HASH_LENGTH)
                {
                    hash = "0" + hash;
                }

                // Skip files that were already uploaded when requested
                if (md5Set.contains(hash) && skipPreviouslyUploaded)
                {
                    Application.log().addGeneral(TAG, "Skipping track: " + currentFile + " " + hash, DebugLogLevel.INFO);
                    skippedCount++;
                }
                else
                {
                    Application.log().addGeneral(TAG, "Marking track for upload: " + currentFile + " " + hash, DebugLogLevel.INFO);
                    // Files not found in md5Set are always queued. So are files found there when
                    // skipPreviouslyUploaded is false.
                    filesToUpload.add(new UploadItem(currentFile, 0, playlistName, tagName));
                }

                if (listener != null)
                {
                    // Not reached for files that failed to open or read, because those iterations
                    // continue first.
                    listener.onUpdate(filesToUpload.size(), skippedCount);
                }
            }
            Application.log().addGeneral(TAG, "Skipped " + skippedCount + " files", DebugLogLevel.INFO);

        }
        catch (NoSuchAlgorithmException e)
        {
            Application.log().addGeneral(TAG, "getNotUploadedSongs.NoSuchAlgorithmException " + e.getMessage(), DebugLogLevel.ERROR);
        }
        catch (IOException e)
        {
            // A close failure after a read error ends the whole scan; onPostExecute still delivers
            // the files gathered so far.
            Application.log().addGeneral(TAG, "getNotUploadedSongs.IOException " + e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    @Override
    public void onPostExecute()
    {
        // A cancelled task sends no onComplete; the listener hears of cancellation only through
        // onCancelled.
        if (listener != null && !isCancelled())
        {
            listener.onComplete(filesToUpload);
        }
    }

    public interface MD5CheckFilesForUploadListener
    {
        void onUpdate(int numberToUpload, int numberSkipped);
        /**
         * Receives the task's own filesToUpload list.
         */
        void onComplete(CopyOnWriteArrayList<UploadItem> itemsToUpload);
        void onCancelled();
    }
}
