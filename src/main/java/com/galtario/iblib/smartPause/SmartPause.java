package com.galtario.iblib.smartPause;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.task.GetBookmarksTask;
import com.galtario.iblib.api.task.SetBookmarksTask;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.DataFile;
import com.galtario.iblib.util.SystemUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SmartPause extends DataFile {
    public static final String TAG = "SmartPause";

    /**
     * Keyed by track id. Null until load, createNew or save assigns it, so methods that read it
     * check for null first.
     */
    private ConcurrentHashMap<Long, Bookmark> bookmarks;

    /**
     * Construct the class reference by setting the data file path.
     */
    public SmartPause() {
        super("pause.ibdb");
    }

    /**
     * Stores a paused position
     * @param trackId
     * @param position
     */
    public void pause(Long trackId, Double position) {
        // Bail if there's a problem
        if (bookmarks == null) {
            Application.log().addGeneral(TAG, "Unable to save position to null bookmarks object " +trackId + " at " + position, DebugLogLevel.INFO);
            return;
        }

        Application.log().addGeneral(TAG, "Updating pause position for " + trackId + " at " + position, DebugLogLevel.INFO);

        // Whole seconds since the epoch. This is the same unit as the last-updated preference and
        // the server date compared in sync.
        long unixTimeSeconds = System.currentTimeMillis() / 1000;
        // The stored position is a thousandth of the argument, so 90500 becomes 90.5. A later
        // pause of the same track replaces its bookmark.
        bookmarks.put(trackId, new Bookmark(position / 1000, unixTimeSeconds, SystemUtil.getDeviceName()));
        // Stamping the local last-updated time makes the next sync treat this device as newer than
        // the server.
        Application.preferences().setBookmarksLastUpdated(unixTimeSeconds);
        save();

        sendBookmarks();
    }

    /**
     * Gets the bookmark of a paused track, or null if there is none.
     * @param trackId
     */
    public Bookmark getPaused(Long trackId) {
        if (bookmarks == null) {
            return null;
        }
        return bookmarks.get(trackId);
    }

    /**
     * Clears a paused track
     * @param trackId
     */
    public void clearPaused(Long trackId) {
        Application.log().addGeneral(TAG, "Clearing pause position for " + trackId, DebugLogLevel.INFO);
        if (bookmarks == null) {
            return;
        }
        bookmarks.remove(trackId);
        Application.preferences().setBookmarksLastUpdated(System.currentTimeMillis() / 1000L);
        save();

        sendBookmarks();
    }

    /**
     * Clear local bookmark data.
     */
    @Override
    public synchronized boolean clear() {
        if (bookmarks != null) {
            bookmarks.clear();
        }
        return super.clear();
    }

    /**
     * Gets bookmarks
     */
    public ConcurrentHashMap<Long, Bookmark> getBookmarks() {
        // Returns the live map rather than a copy, or null before anything has been loaded.
        if (bookmarks != null) {
            return bookmarks;
        }

        return null;
    }

    @Override
    public File save() {
        return save(getPath());
    }

    @Override
    public File save(String filePath) {
        File file = super.save(filePath);
        if (file != null) {
            // Append mode keeps whatever super.save already put in the file.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, true))) {
                // Make sure bookmarks exists
                if (bookmarks == null) {
                    bookmarks = new ConcurrentHashMap<>();
                }

                Application.log().addGeneral(TAG, "Saving pause position " + bookmarks.size() + " track positions", DebugLogLevel.INFO);

                // Write out the information
                Application.api().getGson().toJson(bookmarks, writer);

                // Flush; the try closes the writer
                writer.flush();

                return file;
            } catch (Exception e) {
                // Log it
                Application.log().addGeneral(SmartPause.TAG, "Error saving Smart Pause data: " + e.getMessage(), DebugLogLevel.ERROR);

                // Bail
                return null;
            }
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public File load(String filePath) {
        File file = super.load(filePath);
        if (file != null) {
            // Read the stored data
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {

                // Only the first line is parsed, so the JSON must fit on one line. An empty file
                // gives a null line, which Gson turns into null and so an empty map.
                String input = reader.readLine();
                Type type= new TypeToken<ConcurrentHashMap<Long,Bookmark>>(){}.getType();
                // If the file is empty, use an empty map
                if ((bookmarks = Application.api().getGson().fromJson(input, type)) == null) {
                    bookmarks = new ConcurrentHashMap<>();
                }

                // Log how many tracks we've got bookmarked
                Application.log().addGeneral(SmartPause.TAG, "Loaded " + bookmarks.size() + " bookmarked track positions", DebugLogLevel.INFO);

                return file;
            } catch (JsonSyntaxException e) {
                // This is probably due to a legacy smart pause being read as bookmark, try loading the old file.
                if (e.getMessage() != null && e.getMessage().contains("Expected BEGIN_OBJECT")) {
                    Application.log().addGeneral(SmartPause.TAG, "Upgrading smart pause to bookmarks", DebugLogLevel.INFO);
                    convertSmartPauseToBookmarks(filePath);
                    // Save this to disk as bookmarks for the next load.
                    save();
                } else {
                    Application.log().addGeneral(SmartPause.TAG, "Error loading Smart Pause data: " + e.getMessage(), DebugLogLevel.ERROR);
                    // Create a new file
                    return createNew();
                }
            } catch (Exception e) {
                Application.log().addGeneral(SmartPause.TAG, "Error loading Smart Pause data: " + e.getMessage(), DebugLogLevel.ERROR);
                // Create a new file
                return createNew();
            }

            // Also reached after a successful legacy upgrade, so callers get null even though
            // bookmarks are filled.
            return null;
        }

        // Create a new file
        return createNew();
    }

    @Override
    public File createNew() {
        Application.log().addGeneral(SmartPause.TAG, "Creating new", DebugLogLevel.INFO);
        // Create a storage file
        bookmarks = new ConcurrentHashMap<>();
        // Saving immediately leaves an empty "{}" map on disk, so the next load parses cleanly.
        return save();
    }

    @SuppressWarnings("unchecked")
    public void convertSmartPauseToBookmarks(String filePath) {
        File file = super.load(filePath);
        if (file != null) {
            ConcurrentHashMap<Long, Double> legacySmartBookmarks = null;
            // Read the stored legacy data
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {

                String input = reader.readLine();
                Type type= new TypeToken<ConcurrentHashMap<Long,Double>>(){}.getType();
                // If the file is empty, use an empty map
                if ((legacySmartBookmarks = Application.api().getGson().fromJson(input, type)) == null) {
                    legacySmartBookmarks = new ConcurrentHashMap<>();
                }

                // Log how many tracks we've got bookmarked
                Application.log().addGeneral(SmartPause.TAG, "Loaded " + legacySmartBookmarks.size() + " legacy paused track (bookmark) positions", DebugLogLevel.INFO);

            } catch (Exception e) {
                Application.log().addGeneral(SmartPause.TAG, "Error loading upgrading Smart Pause (bookmark) data: " + e.getMessage(), DebugLogLevel.ERROR);
            }

            // Make sure bookmarks exists
            if (bookmarks == null) {
                bookmarks = new ConcurrentHashMap<>();
            }

            // Copy the old smart bookmarks to the bookmarks list
            if (legacySmartBookmarks != null) {
                // Set the bookmark stuff
                for (Map.Entry<Long, Double> legacyBookmark : legacySmartBookmarks.entrySet()) {
                    // Same thousandth scaling as pause. Every converted entry gets the current
                    // time and this device's name.
                    bookmarks.put(legacyBookmark.getKey(), new Bookmark(legacyBookmark.getValue() / 1000, System.currentTimeMillis() / 1000L, SystemUtil.getDeviceName()));
                }
            }

            // Log it
            Application.log().addGeneral(SmartPause.TAG, "Moved " + bookmarks.size() + " legacy paused (bookmark) track positions", DebugLogLevel.INFO);
        }
    }

    /**
     * Syncs bookmarks with the server by comparing the server and local
     * last-updated dates.
     *
     * @param serverDate
     */
    public void sync(Long serverDate) {
        if (bookmarks == null) {
            Application.log().addGeneral(TAG, "Bookmarks null - unable to sync", DebugLogLevel.WARN);
            return;
        } else {
            Application.log().addGeneral(TAG, "Sync Bookmarks Server: " + serverDate + " LOCAL: " + Application.preferences().getBookmarksLastUpdated(), DebugLogLevel.DEBUG);
        }

        // Both dates at zero with local entries means the bookmarks were never synced, so they are
        // pushed instead of being left alone as equal.
        if (serverDate.equals(0L)
                && Application.preferences().getBookmarksLastUpdated().equals(0L)
                && !bookmarks.isEmpty()){
            Application.log().addGeneral(TAG, "Updating legacy bookmarks", DebugLogLevel.INFO);

            sendBookmarks();
            return;
        }

        // If server has new bookmarks update from the server otherwise send the bookmarks to the server.
        if (serverDate < Application.preferences().getBookmarksLastUpdated()) {
            Application.log().addGeneral(TAG, "Server is out of date, sending " + bookmarks.size() + " bookmarks", DebugLogLevel.INFO);
            sendBookmarks();
        } else
        if (serverDate > Application.preferences().getBookmarksLastUpdated()) {
            Application.log().addGeneral(TAG, "Device is out of date, getting bookmarks", DebugLogLevel.INFO);
            updateBookmarks();
        } else {
            Application.log().addGeneral(TAG, "Got bookmark sync request but bookmark dates are the same", DebugLogLevel.INFO);
        }
    }

    /**
     * Sends the loaded bookmarks up to the server
     */
    private void sendBookmarks() {
        // Runs asynchronously. A failure is only logged, and local bookmarks and the last-updated
        // time are left unchanged.
        new SetBookmarksTask((bSuccess, response) -> {
            if (!bSuccess && response != null) {
                Application.log().addGeneral(TAG, "Error getting bookmarks from server: " + response.getMessage(), DebugLogLevel.INFO);
            }
        }).execute();
    }

    /**
     * Gets the latest set of bookmarks from the server and replaces the local ones in memory.
     */
    private void updateBookmarks() {
        new GetBookmarksTask((bSuccess, response) -> {
            // The whole local map is replaced only when both the map and the server's modified
            // time are present. Adopting that time makes the next sync see equal dates.
            if (response.getBookmarks() != null && response.getStatus().getBookmarksLastModified() != null) {
                Application.log().addGeneral(TAG, "Received " + response.getBookmarks().size() + " bookmarks from server", DebugLogLevel.INFO);
                bookmarks = response.getBookmarks();
                Application.preferences().setBookmarksLastUpdated(response.getStatus().getBookmarksLastModified());
                save();
            } else {
                Application.log().addGeneral(TAG, "No bookmarks available from server", DebugLogLevel.WARN);
            }
        }).execute();
    }
}
