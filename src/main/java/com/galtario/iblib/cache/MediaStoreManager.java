/*
 * Copies downloaded track files into Android's MediaStore audio collection and finds them there
 * again by display name, so cached and exported tracks live in shared storage. Every query and
 * insert targets the collection from getSelectedContentUri, which is re-read from preferences on
 * each call. Cache copies go through add and writeFile into the RELATIVE_PATH folder from API 29,
 * while export writes a tagged copy into an artist and album folder and reports the outcome as a
 * message string. getPath and getUri take their display name from getTrackSelectionArgs, which can
 * rename a WAV row stored under an .mp3 name. scanDirectory reconciles the app folder with the
 * app's cache list, and calculateMediaStoreUsageStat sums the sizes of the files in that folder.
 */
package com.galtario.iblib.cache;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.galtario.iblib.Application;
import com.galtario.iblib.cache.tasks.ClearMediaStoreTask;
import com.galtario.iblib.cache.tasks.SaveArtworkTask;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.types.ImageSizeType;
import com.galtario.iblib.util.FileUtil;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.MimeTypeUtil;
import com.galtario.iblib.util.SystemUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaStoreManager {

    public static final String TAG = "MediaStoreManager";

    public static final int DELETE_REQUEST_CODE = 4326;

    /**
     * Folder, relative to the volume root, that writeFile puts cache copies in from API 29.
     * scanDirectory and calculateMediaStoreUsageStat select rows whose RELATIVE_PATH equals this
     * string exactly, so the trailing slash has to match the stored value.
     */
    public static final String RELATIVE_PATH = "Music/iBroadcast/";

    /**
     * VOLUME_EXTERNAL_PRIMARY exists only from API 29, so earlier releases fall back to the
     * EXTERNAL_CONTENT_URI constant for the external audio collection.
     */
    public static Uri getDefaultContentUri() {

        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }

        return uri;
    }

    /**
     * An empty preference means no volume has been chosen. Any other value is passed as a
     * MediaStore volume name, such as one returned by getVolumeNames. The preference is read on
     * every call, so changing it points all later inserts and lookups at the new volume, and rows
     * written to the old volume are no longer found.
     */
    public static Uri getSelectedContentUri() {

        Uri uri;

        if (Application.preferences().getMediaStoreCacheLocation().isEmpty()) {
            uri = getDefaultContentUri();
        } else {
            uri = MediaStore.Audio.Media.getContentUri(Application.preferences().getMediaStoreCacheLocation());
        }

        return uri;
    }

    /**
     * Below API 29 getExternalVolumeNames is unavailable, so the list comes back empty. Otherwise
     * the order of the names follows the iteration order of the returned set.
     */
    public static List<String> getVolumeNames() {
        List<String> volumeNames = new ArrayList<>();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            Set<String> vols = MediaStore.getExternalVolumeNames(Application.getContext());
            Application.log().addGeneral(TAG, "volumeNames: " + vols, DebugLogLevel.DEBUG);
            volumeNames.addAll(vols);
        }
        return volumeNames;
    }

    /**
     * Copies the file at localFilename into the MediaStore under the display name filename, then
     * deletes the local file. The delete runs only after writeFile returns normally. An exception
     * escaping writeFile skips the delete and is logged as a warning.
     */
    public static void add(final String filename, final String localFilename) {

        File trackFile = new File(localFilename);

        // A missing source writes nothing and only logs an error.
        if (!trackFile.exists()) {
            Application.log().addGeneral(TAG, "Unable to locate track " + localFilename, DebugLogLevel.ERROR);
        } else {
            try {
                writeFile(filename, localFilename);

                // The existence check keeps the warning from firing when the file has already
                // gone.
                if (trackFile.exists()) {
                    if (!trackFile.delete()) {
                        Application.log().addGeneral(TAG, "Unable to delete previously cached file", DebugLogLevel.WARN);
                    }
                }
            } catch (Exception ex) {

                Application.log().addGeneral(TAG, "Unable to write download file to media store: " + ex.getMessage(), DebugLogLevel.WARN);
            }
        }
    }

    /**
     * Builds the artwork URL from the endpoint base, the track's artwork id and the HUGE size
     * suffix. It resolves the MediaStore file path first, so no image is requested for a track
     * that has no stored file. The bitmap is loaded asynchronously and handed to SaveArtworkTask
     * with that path and the track id.
     */
    public static void updateArtwork(final Long trackId) {

        String artworkId = JsonLookup.getArtworkId(trackId);
        String url = Application.api().getEndpointManager().getEndpoints().getArtwork() + artworkId + ImageSizeType.HUGE.getSuffix();

        // Passing checkOldFormat as false means this lookup never renames a row. For a WAV track
        // it can still return the path of a row stored as "<id>.mp3".
        final String MSFilePath = getPath(trackId.toString(), false);

        if (MSFilePath == null) {

            Application.log().addGeneral(TAG, "Unable to locate saved Media Store track for artwork update", DebugLogLevel.ERROR);

        } else {

            // DiskCacheStrategy.ALL keeps both the downloaded source and the decoded bitmap in
            // Glide's disk cache. onLoadFailed is not overridden, so a failed load saves nothing
            // and logs nothing here.
            Glide.with(Application.getContext())
                    .asBitmap()
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                            SaveArtworkTask task = new SaveArtworkTask(resource, MSFilePath, trackId);
                            task.execute();
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                            // Do nothing for this
                        }
                    });
        }
    }

    /**
     * Inserts a new row with placeholder tags, opens that row's file for writing, and copies
     * localPath into it in 1 KB chunks. From API 29 it then clears the pending flag. Failures
     * while opening or copying are logged and do not throw, but an exception from insert or update
     * reaches the caller, and add catches it.
     */
    public static void writeFile(String filename, String localPath) {

        ContentResolver resolver = Application.getContext().getContentResolver();

        Uri audioCollection = getSelectedContentUri();

        ContentValues values = new ContentValues();
        // These fixed tags do not identify the file, because the cache lookups match on
        // DISPLAY_NAME alone.
        values.put(MediaStore.Audio.Media.ALBUM, "Album Name");
        values.put(MediaStore.Audio.Media.ARTIST, "Artist Name");
        values.put(MediaStore.Audio.Media.TITLE, "Title");
        // The MIME type depends only on the suffix. For example, "123.wav" gives audio/wav, while
        // "123.mp3" or any other name gives audio/mp3.
        if (filename.endsWith(".wav")) {
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/wav");
        } else {
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
        }
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, filename);

        // Relative path and pending state are only available from API 29
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, RELATIVE_PATH);
            // Other apps do not see the row while IS_PENDING is 1. The update after the copy sets
            // it back to 0.
            values.put(MediaStore.Audio.Media.IS_PENDING, 1);
        }

        // insert returns the content URI of the new row, or null when the provider does not create
        // one.
        Uri uri = resolver.insert(audioCollection, values);

        if (uri == null) {

            Application.log().addGeneral(TAG, "Unable to get new media store location: null uri", DebugLogLevel.ERROR);

        } else {

            ParcelFileDescriptor pfd = null;

            try {
                // Mode "w" opens the row's file write-only. The null argument is the optional
                // CancellationSignal.
                pfd = resolver.openFileDescriptor(uri, "w", null);
            } catch (Exception ex) {
                Application.log().addGeneral(TAG, "Unable to get new media store location: " + ex.getMessage(), DebugLogLevel.ERROR);
                return;
            }

            if (pfd == null) {

                Application.log().addGeneral(TAG, "Unable to get new media store location <null> file descriptor ", DebugLogLevel.ERROR);

            } else {

                FileInputStream in = null;

                try {
                    in = new FileInputStream(localPath);
                } catch (Exception ex) {
                    Application.log().addGeneral(TAG, "Unable to get new input stream: " + ex.getMessage(), DebugLogLevel.ERROR);
                    return;
                }

                FileOutputStream out = null;

                try {
                    // The stream writes straight to the descriptor held by pfd, and closing pfd
                    // further down closes that descriptor.
                    out = new FileOutputStream(pfd.getFileDescriptor());
                } catch (Exception ex) {
                    Application.log().addGeneral(TAG, "Unable to get new output stream: " + ex.getMessage(), DebugLogLevel.ERROR);

                    try {
                        in.close();
                    } catch (IOException ioex) {
                        Application.log().silentFail(ioex);
                    }

                    return;
                }

                try {

                    // read returns -1 at end of file, which ends the loop. A 5 MiB track takes
                    // 5,120 full 1 KB reads.
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }

                } catch (Exception ex) {
                    // Unlike export, a copy failure here does not return. The code goes on to
                    // clear the pending flag and log the save. Closing the input again further
                    // down has no further effect on an already closed FileInputStream.
                    Application.log().addGeneral(TAG, "Unable to get new output stream: " + ex.getMessage(), DebugLogLevel.ERROR);

                    try {
                        in.close();
                    } catch (IOException ioex) {
                        Application.log().silentFail(ioex);
                    }
                }

                // The same ContentValues object is reused, and clearing it drops the insert
                // columns so the update touches only IS_PENDING.
                values.clear();

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    values.put(MediaStore.Audio.Media.IS_PENDING, 0);
                }

                // Writing IS_PENDING 0 publishes the finished file to other apps.
                resolver.update(uri, values, null, null);

                try {
                    in.close();
                } catch (IOException ex) {
                    Application.log().silentFail(ex);
                }

                try {
                    pfd.close();
                } catch (IOException ex) {
                    Application.log().silentFail(ex);
                }

                Application.log().addGeneral(TAG, "saved track to MediaStore: " + filename, DebugLogLevel.INFO);
            }
        }
    }

    /**
     * Exports a downloaded track into Music/<artist>/<album>/, or into Music/<album>/ when the
     * track has no album artist. The display name is "<position> - <title>", and the row is tagged
     * with album, artist, title, MIME type and a plausible year. The result is a user-facing
     * message, for example "Track saved to Music/A/B/3 - Song.mp3" for position 3, title Song,
     * artist A, album B and an extension of .mp3, or a "Failed to save track" or "Unable to save"
     * text.
     */
    public static String export(Long trackId, String localPath, boolean deleteAfterExport) {

        // A null path fails before any metadata lookup.
        if (localPath == null) {
            return "Failed to save track: unable to locate source file, path null";
        }

        final String trackTitle = JsonLookup.getTrackTitle(trackId);
        final String artistName = JsonLookup.getArtistName(trackId);
        final String albumName = JsonLookup.getAlbumName(trackId);
        final String trackPosition = JsonLookup.getTrackPosition(trackId);
        final String trackYear = JsonLookup.getTrackYear(trackId);

        String year = "";
        boolean hasYear = false;

        // A year counts only if it is non-empty, not blank, and not "0".
        if (!trackYear.isEmpty()) {

            if (!trackYear.isBlank()) {

                if (!trackYear.equals("0")) {
                    hasYear = true;
                }
            }

        }

        // The year must parse as an integer between 1000 and 3000 inclusive. A value such as 999
        // is dropped, and so is text that does not parse. In both cases year stays empty and no
        // YEAR column is written.
        if (hasYear) {
            try {

                int tagYear = Integer.parseInt(trackYear);

                if (tagYear >= 1000 && tagYear <= 3000) {
                    year = trackYear;
                }

            } catch (Exception ex) {
                // Do nothing
            }
        }

        String displayName = trackPosition + " - " + trackTitle;
        // An album artist id of 0 selects the folder layout without an artist directory.
        boolean noAlbumArtist = JsonLookup.getAlbumArtistId(trackId).equals(0L);

        String mimeType;

        // When the KBPS preference is 0, the MIME type comes from the track's stored type. Any
        // other value exports as audio/mpeg.
        if (Application.preferences().getKBPS() == 0) {

            String trackType = JsonLookup.getType(trackId.toString());

            // A missing type, or one containing "mpeg", maps to audio/mpeg. Any other type goes
            // through MimeTypeUtil, and a null mapping aborts before anything is written.
            if (trackType == null || trackType.contains("mpeg")) {
                mimeType = "audio/mpeg";
            } else {
                mimeType = MimeTypeUtil.getAndroid(trackType);

                if (mimeType == null) {
                    return "Unable to save: file format not supported by Android";
                }
            }
        } else {
            mimeType = "audio/mpeg";
        }

        // The extension only builds exportTarget for the message and log. The row's DISPLAY_NAME
        // gets displayName without it.
        String extension = FileUtil.getExtension(trackId, Application.preferences().getKBPS());
        String path;

        if (noAlbumArtist) {
            path = "Music/";
        } else {
            // Artist and album names are inserted exactly as looked up, and each segment ends in a
            // slash, as RELATIVE_PATH values do.
            path = "Music/" + artistName + "/";
        }

        path += albumName + "/";

        String exportTarget = path + displayName + extension;

        Application.log().addGeneral(TAG, "Exporting download (" + trackId + ") to storage - localFilename: " + localPath + " exportTarget: " + exportTarget, DebugLogLevel.INFO);

        // This success text is replaced only by the two catch blocks below. Every other failure
        // returns its own message directly.
        String returnValue = "Track saved to " + exportTarget;

        File file = new File(localPath);

        // Checked before any MediaStore row is created, so a missing source leaves nothing behind.
        if (!file.exists()) {
            Application.log().addGeneral(TAG, "Unable to locate track " + localPath, DebugLogLevel.ERROR);
            return "Failed to save track: unable to locate source file";
        }

        try {

            // Create a media store entry and write to it
            ContentResolver resolver = Application.getContext().getContentResolver();

            Uri audioCollection = getSelectedContentUri();

            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.ALBUM, albumName);
            values.put(MediaStore.Audio.Media.ARTIST, artistName);
            values.put(MediaStore.Audio.Media.TITLE, trackTitle);
            values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, displayName);

            if (!year.isEmpty()) {
                values.put(MediaStore.Audio.Media.YEAR, year);
            }

            // Relative path and pending state are only available from API 29
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // Exports use the artist and album path rather than the RELATIVE_PATH constant.
                // That places them outside the folder that scanDirectory and
                // calculateMediaStoreUsageStat look at.
                values.put(MediaStore.Audio.Media.RELATIVE_PATH, path);
                values.put(MediaStore.Audio.Media.IS_PENDING, 1);
            }

            Uri uri = resolver.insert(audioCollection, values);

            // Returning here also skips the deleteAfterExport step, so the source file is kept.
            if (uri == null) {
                Application.log().addGeneral(TAG, "Unable to get new media store location: null uri", DebugLogLevel.ERROR);
                return "Failed to save track: Unable to get save location";
            }

            try {

                ParcelFileDescriptor pfd;

                try {
                    pfd = resolver.openFileDescriptor(uri, "w", null);
                } catch (Exception ex) {
                    Application.log().addGeneral(TAG, "Unable to get new media store location: " + ex.getMessage(), DebugLogLevel.ERROR);
                    return "Failed to save track: Unable to get save location";
                }

                // openFileDescriptor can return null, so a null descriptor fails the export here
                // instead of throwing later.
                if (pfd == null) {
                    Application.log().addGeneral(TAG, "Unable to create new file descriptor", DebugLogLevel.ERROR);
                    return "Failed to save track: Unable to create new file descriptor";
                }

                FileInputStream in;

                try {

                    in = new FileInputStream(localPath);

                } catch (Exception ex) {
                    Application.log().addGeneral(TAG, "Unable to get new input stream: " + ex.getMessage(), DebugLogLevel.ERROR);
                    return "Failed to save track: Unable to load file";
                }

                FileOutputStream out;

                try {

                    out = new FileOutputStream(pfd.getFileDescriptor());

                } catch (Exception ex) {
                    Application.log().addGeneral(TAG, "Unable to get new output stream: " + ex.getMessage(), DebugLogLevel.ERROR);

                    try {
                        in.close();
                    } catch (IOException ioex) {
                        Application.log().silentFail(ioex);
                    }

                    return "Failed to save track: Unable to get save file";
                }

                try {

                    byte[] buf = new byte[1024];
                    int len;

                    // Same copy loop as writeFile, except that a failure here returns a message
                    // straight away.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }

                } catch (Exception ex) {
                    Application.log().addGeneral(TAG, "Unable to get new output stream: " + ex.getMessage(), DebugLogLevel.ERROR);

                    try {
                        in.close();
                    } catch (IOException ioex) {
                        Application.log().silentFail(ioex);
                    }

                    return "Failed to save track: " + ex.getMessage();
                }

                // Clears the tag columns so the update below changes only the pending flag.
                values.clear();

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    values.put(MediaStore.Audio.Media.IS_PENDING, 0);
                }

                // Makes the exported file visible to other apps once the copy has finished.
                resolver.update(uri, values, null, null);

                try {
                    in.close();
                } catch (IOException ex) {
                    Application.log().silentFail(ex);
                }

                try {
                    pfd.close();
                } catch (IOException ex) {
                    Application.log().silentFail(ex);
                }

                Application.log().addGeneral(TAG, "saved track to MediaStore: " + displayName, DebugLogLevel.INFO);

            } catch (Exception ex) {

                Application.log().addGeneral(TAG, "Unable to write download file to media store: " + ex.getMessage(), DebugLogLevel.WARN);
                returnValue = "Failed to save track: " + ex.getMessage();
            }

        } catch (Exception ex) {

            Application.log().addGeneral(TAG, "Unable to write download file to media store: " + ex.getMessage(), DebugLogLevel.WARN);
            returnValue = "Failed to save track: " + ex.getMessage();
        }

        // Reached after a finished copy and after a failure outside the copy. The early returns
        // above, a failed copy among them, skip it, so the source file survives those failures.
        if (deleteAfterExport) {

            // Delete the old cache export file
            if (!file.delete()) {
                // A failed delete only logs a warning, and returnValue still reports the outcome
                // of the export.
                Application.log().addGeneral(TAG, "Unable to delete file after export.", DebugLogLevel.WARN);
            }
        }

        return returnValue;
    }

    /**
     * Finds the row through getUri, with no old-format rename, and deletes it only if its display
     * name is also filename plus ".mp3". For "123", the filter is "123.mp3". mute hides only the
     * success log, and failures are always logged.
     */
    public static void delete(String filename, boolean mute) {

        try {

            Uri uri = getUri(filename, false);

            if (uri != null) {

                // The row URI and the DISPLAY_NAME filter must both match, so deletedRows is 0 or
                // 1 here.
                int deletedRows = Application.getContext().getContentResolver().delete(uri, MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[]{filename + ".mp3"});

                if (!mute) {
                    Application.log().addGeneral(TAG, "removed " + deletedRows + " tracks", DebugLogLevel.INFO);
                }
            }
        } catch (Exception ex) {
            Application.log().addGeneral(TAG, "Unable to remove track " + filename + " message: " + ex.getMessage(), DebugLogLevel.INFO);
        }
    }

    /**
     * Returns the DATA column, a file system path, of the first row whose display name matches the
     * name chosen by getTrackSelectionArgs. It returns null when nothing matches, when the cursor
     * is null, or when the query throws. filename must hold a track id, because it is parsed as a
     * long. Every array getTrackSelectionArgs returns holds exactly one name, matching the single
     * placeholder.
     */
    public static String getPath(String filename, boolean checkOldFormat) {

        Uri audioCollection = getSelectedContentUri();

        final String[] projection = new String[]{
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATA};

        String selection = MediaStore.Audio.Media.DISPLAY_NAME + " = ?";

        String[] selectionArgs = getTrackSelectionArgs(LongUtil.validateLong(filename), checkOldFormat);

        try {

            // Try-with-resources closes the cursor when the method returns from inside the loop as
            // well.
            try (Cursor cursor = Application.getContext().getContentResolver().query(audioCollection, projection, selection, selectionArgs, null)) {

                if (cursor == null) {

                    Application.log().addGeneral(TAG, "Unable to get MediaStore cursor for path", DebugLogLevel.WARN);

                } else {

                    // Cache column indices.
                    int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);

                    // The loop returns on the first row, so when names are duplicated, the first
                    // row in the provider's default order wins.
                    while (cursor.moveToNext()) {

                        // Get values of columns for a given audio.
                        return cursor.getString(dataColumn);
                    }

                    cursor.close();
                }
            }
        } catch (Exception ex) {
            Application.log().addGeneral(TAG, "Unable to get MediaStore cursor for path: " + ex.getMessage(), DebugLogLevel.ERROR);
        }

        return null;
    }

    /**
     * Runs the same lookup as getPath but builds a content URI by appending the row's _ID to the
     * selected collection. For example, id 42 gives the collection URI followed by "/42". It
     * returns null on no match, on a null cursor, or on an error.
     */
    public static Uri getUri(String filename, boolean checkOldFormat) {

        Uri audioCollection = getSelectedContentUri();

        final String[] projection = new String[]{
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATA};

        String selection = MediaStore.Audio.Media.DISPLAY_NAME + " = ?";

        String[] selectionArgs = getTrackSelectionArgs(LongUtil.validateLong(filename), checkOldFormat);

        try (Cursor cursor = Application.getContext().getContentResolver().query(audioCollection, projection, selection, selectionArgs, null)) {

            if (cursor == null) {

                Application.log().addGeneral(TAG, "Unable to get MediaStore cursor for uri", DebugLogLevel.WARN);

            } else {

                // Cache column indices.
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);

                while (cursor.moveToNext()) {

                    // Get values of columns for a given audio.
                    long id = cursor.getLong(idColumn);
                    return ContentUris.withAppendedId(getSelectedContentUri(), id);
                }

                cursor.close();
            }
        } catch (Exception ex) {
            Application.log().addGeneral(TAG, "Unable to get uri - MediaStore Exception: " + ex.getMessage(), DebugLogLevel.ERROR);
        }

        return null;
    }

    /**
     * The selection has one placeholder, so callers pass a one-element array holding a display
     * name. It returns true when at least one row matches.
     */
    public static boolean fileExists(String[] filenames) {

        Uri audioCollection = getSelectedContentUri();

        final String[] projection = new String[]{
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATA};

        String selection = MediaStore.Audio.Media.DISPLAY_NAME + " = ?";

        try (Cursor cursor = Application.getContext().getContentResolver().query(audioCollection, projection, selection, filenames, null)) {

            if (cursor == null) {

                Application.log().addGeneral(TAG, "Unable to get MediaStore cursor for uri", DebugLogLevel.WARN);

            } else {

                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        cursor.close();
                        return true;
                    }
                }

                cursor.close();
            }
        } catch (Exception ex) {
            // A failed query counts as not existing
        }

        return false;
    }

    /**
     * Picks the display name to look up. With no cache item, the name comes from the KBPS
     * preference, and otherwise from the item's own kbps. For a WAV track cached at kbps 0 with no
     * "<id>.wav" row, checkOldFormat renames an existing "<id>.mp3" row to "<id>.wav" and returns
     * that name. This means a lookup can change storage. Without checkOldFormat, "<id>.mp3" is
     * returned unchanged.
     */
    public static String[] getTrackSelectionArgs(long trackId, boolean checkOldFormat) {

        CacheItem cacheItem = Application.cache().getCache().get(trackId);

        if (cacheItem == null) {
            return new String[]{FileUtil.getSongFileName(trackId, Application.preferences().getKBPS())};
        }

        String[] filenames = new String[]{FileUtil.getSongFileName(trackId, cacheItem.getKbps())};

        // Support old cache files of WAV tracks that were saved with an .mp3 extension
        if (JsonLookup.isWAV(trackId) && cacheItem.getKbps() == 0) {

            // For track 123 this is "123.wav".
            String[] wavNames = new String[]{trackId + ".wav"};

            if (!fileExists(wavNames)) {

                if (checkOldFormat) {

                    Application.log().addGeneral(TAG, "Orig cache file doesn't exist, checking old format: " + trackId, DebugLogLevel.WARN);

                    String[] existingNames = new String[]{trackId + ".mp3"};

                    if (fileExists(existingNames)) {

                        // If the rename fails, the old .mp3 name is returned so the existing file
                        // is still found.
                        if (rename(existingNames, wavNames)) {
                            Application.log().addGeneral(TAG, "mp3 track renamed to WAV: " + trackId, DebugLogLevel.WARN);
                            return wavNames;
                        }

                        Application.log().addGeneral(TAG, "ERROR - Unable to rename existing mp3 to wav - returning mp3", DebugLogLevel.ERROR);
                        return existingNames;
                    }

                    // When neither name exists, it falls back to the name built from the cache
                    // item's kbps.
                    Application.log().addGeneral(TAG, "mp3 track does not exist" + trackId, DebugLogLevel.ERROR);
                    return filenames;
                }

                return new String[]{trackId + ".mp3"};
            }
        }

        return filenames;
    }

    /**
     * Renames the first row whose display name equals oldNames[0] to newNames[0]. It returns true
     * only when the update changes at least one row. An exception from the query itself is not
     * caught here and reaches the caller, while an update failure is logged and returns false.
     */
    public static boolean rename(String[] oldNames, String[] newNames) {

        Uri audioCollection = getSelectedContentUri();

        final String[] projection = new String[]{
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATA};

        String selection = MediaStore.Audio.Media.DISPLAY_NAME + " = ?";

        try (Cursor cursor = Application.getContext().getContentResolver().query(audioCollection, projection, selection, oldNames, null)) {

            if (cursor == null) {

                Application.log().addGeneral(TAG, "Unable to get MediaStore cursor for uri", DebugLogLevel.WARN);

            } else {

                // Cache column indices.
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);

                if (cursor.moveToNext()) {

                    // Get values of columns for a given audio.
                    long id = cursor.getLong(idColumn);

                    final Uri configUri = ContentUris.withAppendedId(getSelectedContentUri(), id);

                    // The cursor is closed before the update, and try-with-resources closes it
                    // again on exit.
                    cursor.close();

                    try {

                        ContentValues values = new ContentValues();
                        values.put(android.provider.MediaStore.Audio.Media.DISPLAY_NAME, newNames[0]);

                        int rows = Application.getContext().getContentResolver().update(configUri, values, null, null);

                        if (rows > 0) {
                            return true;
                        }
                    } catch (Exception ex) {
                        Application.log().addGeneral(TAG, "Unable to rename file: " + ex.getMessage(), DebugLogLevel.ERROR);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Callback that clear invokes after ClearMediaStoreTask reports completion.
     */
    public interface ClearCacheListener {
        void onComplete();
    }

    /**
     * Moves an existing local file into the MediaStore under its own file name, so "/x/123.mp3"
     * becomes display name "123.mp3". add deletes the local file afterwards.
     */
    public static void migrate(String localPath) {

        File file = new File(localPath);

        Application.log().addGeneral(TAG, "Migrating download to storage - localFilename: " + localPath, DebugLogLevel.INFO);

        add(file.getName(), localPath);
    }

    /**
     * The completion log is written before the listener runs, and a null listener is allowed.
     */
    public static void clear(final Activity activity, final ClearCacheListener listener) {

        ClearMediaStoreTask task = new ClearMediaStoreTask(getSelectedContentUri(), activity, () -> {
            Application.log().addGeneral(TAG, "Clear Cache Completed", DebugLogLevel.INFO);

            if (listener != null) {
                listener.onComplete();
            }
        });

        task.execute();
    }

    /**
     * Counts the files in the RELATIVE_PATH folder and sums their SIZE column. It then fills total
     * and free space from the storage volume backing the collection, or from the cache location
     * preference when that is unavailable. Any exception returns whatever has been gathered so
     * far.
     */
    public static FileUtil.DiskUsageStat calculateMediaStoreUsageStat() {

        FileUtil.DiskUsageStat usage = new FileUtil.DiskUsageStat();

        try {

            Uri audioCollection = getSelectedContentUri();

            final String[] projection = new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.RELATIVE_PATH};

            // Path limit
            String selection = MediaStore.Audio.Media.RELATIVE_PATH + "=?";
            // This is an exact match, so files in subfolders of the app folder are not counted.
            String[] selectionArgs = new String[]{RELATIVE_PATH};

            // Get the audio files in the app's folder.
            try (Cursor cursor = Application.getContext().getContentResolver().query(audioCollection, projection, selection, selectionArgs, null)) {

                if (cursor == null) {

                    Application.log().addGeneral(TAG, "Unable to get MediaStore cursor for clearing tracks", DebugLogLevel.WARN);
                    return usage;

                } else {

                    int sizeCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);

                    while (cursor.moveToNext()) {
                        // SIZE is in bytes. For example, three rows of 4,000,000 bytes each give a
                        // file count of 3 and a usage of 12,000,000.
                        long size = cursor.getLong(sizeCol);
                        usage.addFileCount();
                        usage.addTotalUsage(size);
                    }

                    cursor.close();
                }
            }

            // StorageVolume.getDirectory exists only from API 30, so older releases go straight to
            // the fallback below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                try {

                    StorageManager sm = Application.getContext().getSystemService(StorageManager.class);

                    if (sm != null) {

                        StorageVolume storageVolume = sm.getStorageVolume(audioCollection);

                        if (storageVolume != null) {
                            if (storageVolume.getDirectory() != null) {
                                File cacheDir = storageVolume.getDirectory();
                                StatFs stats = new StatFs(cacheDir.getPath());
                                usage.setTotalSpace(stats.getTotalBytes());
                                usage.setTotalFreeSpace(stats.getAvailableBytes());
                                // Returning here keeps the fallback below from overwriting the
                                // volume figures.
                                return usage;
                            }
                        }
                    }
                } catch (Exception ex) {
                    Application.log().addGeneral(TAG, "Unable to acquire media store space data: " + ex.getMessage(), DebugLogLevel.WARN);
                }
            }

            // The fallback is reached below API 30, when the manager, volume or directory is null,
            // or after the logged exception.
            File cacheDir = new File(Application.preferences().getCacheLocation());
            usage.setTotalSpace(cacheDir.getTotalSpace());
            usage.setTotalFreeSpace(SystemUtil.getUsableSpace(cacheDir));

            return usage;

        } catch (Exception ex) {
            Application.log().addGeneral(TAG, "Error occurred calculating disk usage.", DebugLogLevel.ERROR);
        }

        return usage;
    }

    /**
     * Reconciles the files in the app's MediaStore folder with the app's cache list. It waits for
     * the database to load because track details come from JsonQuery. Rows whose names contain "-"
     * or "(" are deleted. Any other row is parsed as "<id>.<ext>" and either added to the cache as
     * fully cached or, if already present as a streaming pre-load, removed from the cache unless
     * it is playing.
     */
    public static void scanDirectory() {

        if (!Application.db().getLoaded()) {

            Application.log().addGeneral(TAG, "Skipping directory scan, DB not ready", DebugLogLevel.WARN);
            return;
        }

        Uri audioCollection = getSelectedContentUri();

        final String[] projection = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.RELATIVE_PATH};

        // Path limit
        final String selection = MediaStore.Audio.Media.RELATIVE_PATH + "=?";
        final String[] selectionArgs = new String[]{RELATIVE_PATH};

        // Get the audio files in the app's folder.
        try (Cursor cursor = Application.getContext().getContentResolver().query(audioCollection, projection, selection, selectionArgs, null)) {

            if (cursor == null) {

                Application.log().addGeneral(TAG, "Unable to get MediaStore cursor for scanning", DebugLogLevel.WARN);

            } else {

                // Cache column indices.
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);

                Application.log().addGeneral(TAG, "Scanning " + cursor.getCount() + " Media Store files", DebugLogLevel.INFO);

                while (cursor.moveToNext()) {

                    long id = cursor.getLong(idColumn);

                    // Get values of columns for a given audio.
                    Uri trackUri = ContentUris.withAppendedId(getSelectedContentUri(), id);

                    String name;

                    try {

                        // Check the media store path is valid
                        String relativePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH));

                        // This repeats the query's path filter as a guard before the name is read.
                        if (!relativePath.contains(RELATIVE_PATH)) {
                            continue;
                        }

                        name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));

                    } catch (Exception ex) {
                        Application.log().silentFail(ex);
                        Application.log().addGeneral(TAG, "Error scanning Media Store directory: " + ex.getMessage(), DebugLogLevel.INFO);
                        // An error reading a row's columns aborts the whole scan, and the
                        // remaining rows are skipped.
                        cursor.close();
                        return;
                    }

                    // Remove any filenames that are clearly downloads from before - These invalid tracks will have brackets or dash notation
                    if (name.contains("-") || name.contains("(")) {
                        try {
                            Application.getContext().getContentResolver().delete(trackUri, MediaStore.Audio.Media.RELATIVE_PATH + "=?", new String[]{RELATIVE_PATH});
                            Application.log().addGeneral(TAG, "Deleted orphaned download: " + name, DebugLogLevel.INFO);
                            continue;
                        } catch (Exception ex) {
                            Application.log().addGeneral(TAG, "Unable to delete orphaned download: " + ex.getMessage(), DebugLogLevel.INFO);
                        }
                    }

                    try {

                        // Strip the file extension to get the track ID
                        String tempFilename = name.substring(0, name.length() - 4);

                        Long trackId = LongUtil.validateLong(tempFilename);

                        SongParcelable song = JsonQuery.getSongParcelable(trackId);

                        // Add tracks found in the Media Store that are missing from the cache
                        if (!Application.cache().containsTrack(trackId)) {

                            Application.log().addGeneral(TAG, "Caching track: " + trackId, DebugLogLevel.INFO);

                            // A row found on disk but missing from the list is marked CACHED at
                            // 100 percent, so it is treated as a completed download.
                            CacheItem newItem = new CacheItem(trackId, song.getTrackTitle(), song.getArtistName(), song.getUrl(), false);

                            // Set to cache
                            newItem.setPercentComplete(100);
                            newItem.setCacheState(CacheState.CACHED);
                            Application.cache().getCache().add(newItem);

                        } else {

                            // Remove a streaming pre-loaded cache item unless it is the currently playing track
                            CacheItem cacheItem = Application.cache().getCache().get(song.getTrackId());

                            if (cacheItem != null && cacheItem.isStreamingPreLoad()) {

                                // When nothing is playing, pre-loaded items are kept.
                                if (Application.player().getCurrentSong() != null) {

                                    if (!cacheItem.getTrackId().equals(Application.player().getCurrentSong().getTrackId())) {

                                        Application.log().addGeneral(TAG, "Removing pre-loaded streaming only track: " + song.getTrackId(), DebugLogLevel.INFO);
                                        Application.cache().remove(song.getTrackId(), false);
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Application.log().addGeneral(TAG, "Unable to handle found download: " + ex.getMessage(), DebugLogLevel.INFO);
                    }
                }

                cursor.close();
            }
        } catch (Exception ex) {
            Application.log().addGeneral(TAG, "Error scaning directory: " + ex.getMessage(), DebugLogLevel.INFO);
        }
    }

}
