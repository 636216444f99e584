/*
 * Keeps the local library JSON file in step with the server and loads it into the database. load
 * reads the saved file, or downloads first when none exists or a download is forced. validate
 * compares the server's last-modified time with the stored one and downloads only when they
 * differ. A download goes to library.new.json; read then loads it, replaces library.json with it,
 * and prunes the play queue and cache of tracks the new library lacks. The stored last-modified
 * time is the shared state that ties validate, download and read together.
 */
package com.galtario.iblib.chain;

import com.google.gson.Gson;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.request.JsonDatabaseRequest;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.database.provider.ProviderHelper;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.downloader.Downloader;
import com.galtario.iblib.util.LongUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

public class LibraryChain extends StatusChain {
    public static final String TAG = "LibraryChain";
    /**
     * Two files, so a half-written download never overwrites the working library; read promotes
     * the new file only after it loads.
     */
    private final File libraryDBFile = new File(Downloader.getFilesDir() + File.separator + "library.json");
    private final File newLibraryDBFile = new File(Downloader.getFilesDir() + File.separator + "library.new.json");
    private static final int BUFFER_SIZE = 4096;

    public LibraryChain(LibraryChainListener listener) {
        super(listener);
    }

    public void load(boolean forceDownload) {
        if (libraryDBFile.exists() && !forceDownload) {
            Application.log().addGeneral(TAG, "Loading Database - reading...", DebugLogLevel.INFO);

            executeRead();
        } else {
            Application.log().addGeneral(TAG, "Loading Database - downloading...", DebugLogLevel.INFO);

            executeDownload(null);
        }
    }

    public void validate() {
        Application.log().addGeneral(TAG, "Validating Database", DebugLogLevel.INFO);

        executeValidate();
    }

    private void executeDownload(@Nullable SimpleResponse status) {
        // A status handed in by executeValidate is reused, so a download after validation makes no
        // second status request.
        CompletableFuture<SimpleResponse> statusFuture = CompletableFuture.supplyAsync(() -> {
            if (status != null) {
                return status;
            }

            try {
                SimpleResponse s = getStatus(null);
                postStatus(s);
                return s;
            } catch (ChainException e) {
                throw new RuntimeException(e);
            }
        }, executor);

        // Without an executor argument, this stage and the next run on the default async pool, not
        // on the chain's own executor.
        CompletableFuture<Void> downloadFuture = statusFuture.thenApplyAsync(s -> {
            try {
                // The server's last-modified time is passed into download, which stores it only
                // after the file is saved.
                return download(s.getStatus().getLastModifiedDate().getTime());
            } catch (ChainException | ChainInterruptionException e) {
                throw new RuntimeException(e);
            }
        });

        CompletableFuture<Void> readFuture = downloadFuture.thenApplyAsync((v) -> {
            try {
                return read();
            } catch (ChainException | ChainInterruptionException e) {
                throw new RuntimeException(e);
            }
        });

        readFuture.thenAccept((v) -> {
            // If read posted onUpdated, it was queued earlier on the same main looper, so it
            // arrives before onValidated.
            post(() -> ((LibraryChainListener) listener).onValidated());
        }).exceptionally((e) -> {
            handleThrowable(e);
            return null;
        });
    }

    private void executeRead() {
        CompletableFuture<Void> readFuture = CompletableFuture.supplyAsync(() -> {
            try {
                return read();
            } catch (ChainException | ChainInterruptionException e) {
                throw new RuntimeException(e);
            }
        }, executor);

        readFuture.thenAccept((v) -> {
            post(() -> ((LibraryChainListener) listener).onValidated());
        }).exceptionally((e) -> {
            // Any read failure, whatever its cause, falls back to a full download instead of
            // reaching onException.
            Application.log().addGeneral(TAG, "Local library read failed - re-downloading", DebugLogLevel.WARN);

            post(() -> executeDownload(null));

            return null;
        });
    }

    private void executeValidate() {
        CompletableFuture<SimpleResponse> statusFuture = CompletableFuture.supplyAsync(() -> {
            try {
                SimpleResponse response = getStatus(null);

                postStatus(response);

                return response;
            } catch (ChainException e) {
                throw new RuntimeException(e);
            }
        }, executor);

        statusFuture.thenAccept((response) -> {
            long lastModified = response.getStatus().getLastModifiedDate().getTime();

            // The test is plain inequality, so a server time older than the stored one also
            // triggers a download.
            if (lastModified != Application.preferences().getLibraryLastUpdated()) {
                Application.log().addGeneral(TAG, "Database out of date .. starting database update", DebugLogLevel.INFO);

                post(() -> executeDownload(response));
            } else {
                post(() -> ((LibraryChainListener) listener).onValidated());
            }
        }).exceptionally((e) -> {
            handleThrowable(e);
            return null;
        });
    }

    private Void download(Long lastModified) throws ChainException, ChainInterruptionException {
        HttpURLConnection conn = null;
        BufferedInputStream reader = null;
        FileOutputStream writer = null;

        try {
            // A failure to open is only logged here; conn stays null, and the check below turns
            // that into a ChainException.
            URL requestUrl = new URL(Application.api().getEndpointManager().getEndpoints().getLibrary());

            conn = (HttpURLConnection) requestUrl.openConnection();
        } catch (IOException e) {
            Application.log().addNetwork(TAG, "Exception " + e.getMessage(), DebugLogLevel.WARN);
        }

        try {
            // A leftover library.new.json is removed first, so the file holds only this response.
            if (newLibraryDBFile.exists()) {
                if (newLibraryDBFile.delete()) {
                    Application.log().addGeneral(TAG, "old new library deleted", DebugLogLevel.INFO);
                }
            }

            JsonDatabaseRequest request = new JsonDatabaseRequest();

            String requestData = new Gson().toJson(request);

            // The JSON body is URL-encoded before sending, and Content-Length is the byte count of
            // that encoded form.
            String encodedURLParameter = URLEncoder.encode(requestData, "UTF-8");

            byte[] outputInBytes = encodedURLParameter.getBytes(StandardCharsets.UTF_8);

            if (conn == null) {
                throw new ChainException(TAG, "Unable to open connection");
            }

            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("x-ibroadcast-app", Api.getClient());
            conn.setRequestProperty("Content-Length", String.valueOf(outputInBytes.length));
            conn.setRequestProperty("User-Agent", Api.getUserAgent());

            if (!Application.preferences().getOAuthToken().isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + Application.preferences().getOAuthToken());
            }

            Application.log().addNetwork(TAG, "Requesting updated DB", DebugLogLevel.INFO);

            long startTime = System.currentTimeMillis();

            OutputStream os = conn.getOutputStream();

            os.write(outputInBytes);

            // Any status but 200 fails with the code and reason phrase. Because ChainException is
            // a Throwable, not an Exception, it passes the catch (Exception) below unchanged.
            int status = conn.getResponseCode();

            if (status != HttpURLConnection.HTTP_OK) {
                throw new ChainException(TAG, conn.getResponseCode(), conn.getResponseMessage());
            }

            Application.log().addNetwork(TAG, "Got updated DB " + (System.currentTimeMillis() - startTime) + "ms", DebugLogLevel.INFO);

            reader = new BufferedInputStream(conn.getInputStream());

            writer = new FileOutputStream(newLibraryDBFile);

            byte[] buffer = new byte[BUFFER_SIZE];

            int bytesRead;

            while ((bytesRead = reader.read(buffer)) != -1) {
                // The flag is checked once per 4096-byte buffer, so cancelling stops the copy at
                // the next chunk.
                if (isCancelled) {
                    throw new ChainInterruptionException();
                }

                writer.write(buffer, 0, bytesRead);
            }

            writer.close();
            reader.close();

            Application.log().addNetwork(TAG, "Saved updated library", DebugLogLevel.INFO);
        } catch (ChainInterruptionException e) {
            throw e;
        } catch (Exception e) {
            // Other failures are wrapped; an IOException here, such as a dropped connection,
            // yields a NETWORK-type ChainException.
            throw new ChainException(TAG, e);
        } finally {
            // Every way out, a refused status and a cancelled download included, releases the
            // connection and both streams. Closing an already closed stream does nothing.
            if (conn != null) {
                conn.disconnect();
            }

            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ioException) {
                    Application.log().addNetwork(TAG, "Unable to close output file stream: " + ioException.getMessage(), DebugLogLevel.WARN);
                }
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioException) {
                    Application.log().addNetwork(TAG, "Unable to close buffered input stream stream: " + ioException.getMessage(), DebugLogLevel.WARN);
                }
            }
        }

        // Reached only when the whole body was saved, so a failed or cancelled download keeps the
        // old time and the next validate tries again.
        Application.preferences().setLibraryLastUpdated(lastModified);

        return null;
    }

    private Void read() throws ChainException, ChainInterruptionException {
        File dbFile = libraryDBFile;

        // A freshly downloaded library takes precedence over the current one
        if (newLibraryDBFile.exists()) {
            dbFile = newLibraryDBFile;
        }

        File oldDBFile = libraryDBFile;

        boolean hadLibrary = oldDBFile.exists();

        // The old track count is taken only when a library was already loaded; otherwise it stays
        // 0 and onUpdated later reports 0.
        int oldTracks = 0;

        if (Application.db().getLoaded() && hadLibrary) {
            oldTracks = ProviderHelper.getEntrySet("tracks").size();
        }

        int finalOldTracks = oldTracks;

        Application.log().addNetwork(TAG, "Reading Library: " + dbFile.getName(), DebugLogLevel.INFO);

        try {
            InputStream inputStream = new BufferedInputStream(Files.newInputStream(dbFile.toPath()));

            Application.db().readJsonFromStream(inputStream);
        } catch (Throwable e) {
            // The file that failed is deleted and the stored time is reset to 0, so validate no
            // longer matches a nonzero server time and downloads again.
            if (dbFile.delete()) {
                Application.log().addGeneral(TAG, "Removed unstable library: " + dbFile.getName(), DebugLogLevel.ERROR);
            }

            Application.preferences().setLibraryLastUpdated(0L);

            throw new RuntimeException(e);
        }

        // The new file replaces library.json only after a successful load; a failed delete or
        // rename is only logged.
        if (dbFile == newLibraryDBFile) {
            if (oldDBFile.exists()) {
                if (!oldDBFile.delete()) {
                    Application.log().addGeneral(TAG, "Unable to delete old library", DebugLogLevel.WARN);
                }
            }

            if (!dbFile.renameTo(oldDBFile)) {
                Application.log().addGeneral(TAG, "Unable to rename new library", DebugLogLevel.WARN);
            }
        }

        // Pruning runs only when a library existed before this read, so a first download neither
        // prunes nor calls onUpdated.
        if (hadLibrary) {
            Application.log().addGeneral(TAG, "Checking play queue for removed tracks", DebugLogLevel.INFO);

            List<Long> invalidTracks = new ArrayList<>();

            for (Object trackId : Application.queue().getCombinedQueue(false, false)) {
                // Queue ids are matched against the tracks table as strings; missing ones are
                // collected as longs for removal.
                if (!Application.db().getTable("tracks").containsKey(trackId.toString())) {
                    invalidTracks.add(LongUtil.validateLong(trackId));
                }
            }

            Application.log().addGeneral(TAG, "Found " + invalidTracks.size() + " play queue tracks no longer in the DB", DebugLogLevel.INFO);

            int removed = Application.queue().remove(invalidTracks.toArray(), null);

            Application.log().addGeneral(TAG, "Removed " + removed + " track from the play queue", DebugLogLevel.INFO);

            // The playing track is unloaded if it was one of those removed from the queue.
            if (Application.player().getCurrentSong() != null && invalidTracks.contains(Application.player().getCurrentSong().getTrackId())) {
                Application.player().unloadTrack(true, true);
            }

            Application.log().addGeneral(TAG, "Checking Cache / Queue for removed tracks", DebugLogLevel.INFO);

            invalidTracks.clear();

            // invalidTracks, cleared above, is reused to collect cached tracks absent from the new
            // library.
            for (Long track : Application.cache().getAllTracks()) {
                if (!Application.db().getTable("tracks").containsKey(track.toString())) {
                    invalidTracks.add(track);
                }
            }

            Application.cache().remove(invalidTracks, false);
            Application.homeContentDataFile().filterHomes();

            Application.log().addGeneral(TAG, "Found " + invalidTracks.size() + " cached tracks no longer in the DB", DebugLogLevel.INFO);

            post(() -> {
                int newTracks = 0;

                // Counted on the main thread after loading: 100 tracks before and 105 now gives 5,
                // while 100 before and 97 now gives -3.
                if (finalOldTracks > 0) {
                    newTracks = ProviderHelper.getEntrySet("tracks").size() - finalOldTracks;
                }

                ((LibraryChainListener) listener).onUpdated(newTracks);
            });
        }

        return null;
    }

    /**
     * onUpdated fires only after a read that replaced an existing library; onValidated ends each
     * successful load, download or up-to-date check.
     */
    public interface LibraryChainListener extends StatusChainListener {
        void onUpdated(int newTracks);
        void onValidated();
    }
}
