/*
 * Stores the play queue in a DataFile named "jukebox.ibdb" as up to three JSON lines: main queue,
 * play-next list and shuffled queue. save lets the superclass produce the file, then appends the
 * three QueueData objects through the application's Gson, and load reads them back line by line as
 * QueueDataFast and copies the ids into QueueData. restore, clear, createNew and a failed load all
 * reset the three parts to empty QueueData, and every path except save calls updatePlaylist, whose
 * body is empty here.
 */
package com.galtario.iblib.queue;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.DataFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class QueueDataFile extends DataFile {

    public static final String TAG = "QueueDataFile";

    /**
     * queueData stays null until load, save, restore, clear or createNew assigns it, so calling
     * this earlier dereferences null.
     */
    public CopyOnWriteArrayList<Long> getQueue() {

        return queueData.getTrackIds();
    }

    public CopyOnWriteArrayList<Long> getPlayNext() {
        return playNextData.getTrackIds();
    }

    public CopyOnWriteArrayList<Long> getPlaylist() {
        return playlist;
    }

    static final int RANDOM_COUNT_TO_ADD = 500;

    CopyOnWriteArrayList<Long> playlist;

    QueueData queueData;
    QueueData playNextData;
    QueueData queueDataShuffled;

    QueueDataFile() {
        super("jukebox.ibdb");
    }

    public void updatePlaylist(boolean shuffled) {

    }

    @Override
    public File save() {
        return save(getPath());
    }

    @Override
    public File save(String path) {
        // The queue lines are appended only when the superclass returns a file; a null result is
        // passed straight back.
        File result = super.save(path);
        if (result != null) {

            // The true flag opens the file in append mode, so whatever super.save left in it stays
            // ahead of the JSON lines.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(result, true))) {

                // Missing parts become empty QueueData before writing, so each line holds an
                // object rather than null and the size log below can dereference all three.
                if (queueData == null) {
                    queueData = new QueueData();
                }

                Application.api().getGson().toJson(this.queueData, writer);
                writer.newLine();
                writer.flush();

                if (playNextData == null) {
                    playNextData = new QueueData();
                }

                Application.api().getGson().toJson(this.playNextData, writer);
                writer.newLine();
                writer.flush();

                if (queueDataShuffled == null) {
                    queueDataShuffled = new QueueData();
                }

                Application.api().getGson().toJson(this.queueDataShuffled, writer);
                // No newline follows the last object; load's third readLine still returns it.
                writer.flush();

                Application.log().addGeneral(TAG, "Play queue saved " + queueData.getTrackIds().size() + " tracks, " + playNextData.getTrackIds().size() + " play next tracks, and " + queueDataShuffled.getTrackIds().size() + " shuffled items to " + result.getName(), DebugLogLevel.INFO);

                return result;

            } catch (IOException ex) {
                Application.log().addGeneral(TAG, "Error saving Queue data: " + ex.getMessage(), DebugLogLevel.ERROR);
            }
        }
        return null;
    }

    @Override
    public File load(String path) {
        File result = super.load(path);
        if (result != null) {
            try (BufferedReader reader = new BufferedReader(new FileReader(result))) {

                // Lines must be read in the order save writes them. A missing or empty first line
                // makes Gson return null, fastData.getTrackIds then throws, and the outer catch
                // falls back to createNew.
                String queue = reader.readLine();
                QueueDataFast fastData = Application.api().getGson().fromJson(queue, QueueDataFast.class);

                if(queueData == null) queueData = new QueueData();
                queueData.setTrackIds(fastData.getTrackIds());

                String playNext = reader.readLine();
                QueueDataFast playNextData = Application.api().getGson().fromJson(playNext, QueueDataFast.class);

                if(this.playNextData == null) this.playNextData = new QueueData();
                // A missing play-next line leaves the existing play-next ids as they were, or an
                // empty list if the object was just created.
                if(playNextData != null) {
                    this.playNextData.setTrackIds(playNextData.getTrackIds());
                }

                String shuffled = reader.readLine();

                QueueDataFast shuffledQueue = null;

                // A missing third line leaves shuffledQueue null, and a malformed one is logged
                // without failing the whole load.
                if(shuffled != null) {
                    try {
                        shuffledQueue = Application.api().getGson().fromJson(shuffled, QueueDataFast.class);
                    } catch (Exception ignored) {
                        Application.log().addGeneral(TAG, "Unable to load queue data shuffled", DebugLogLevel.ERROR);
                    }
                }

                // Ids from the file are applied only when no shuffled object exists yet; an
                // existing one keeps its current contents.
                if(this.queueDataShuffled == null) {
                    this.queueDataShuffled = new QueueData();
                    if(shuffledQueue != null) this.queueDataShuffled.setTrackIds(shuffledQueue.getTrackIds());
                }

                Application.log().addGeneral(TAG, "Play queue loaded " + queueData.getTrackIds().size() + " tracks, "+ this.playNextData.getTrackIds().size() +" play next tracks and " + (this.queueDataShuffled != null ? this.queueDataShuffled.getTrackIds().size() : "null shuffled queue") + " shuffled tracks", DebugLogLevel.INFO);

                updatePlaylist(true);

                return result;
            } catch (Exception ex) {
                // Any failure here, including a parse error on the first two lines, ends in
                // createNew, which resets all three parts and returns the superclass's new file.
                Application.log().addGeneral(TAG, "Error loading Queue data: " + ex.getMessage(), DebugLogLevel.ERROR);

                return createNew();
            }
        } else {
            return createNew();
        }
    }

    @Override
    public void restore() {
        super.restore();
        // The parts are reset after super.restore and before save, so the file written at the end
        // holds three empty queues.
        this.queueData = new QueueData();
        this.playNextData = new QueueData();
        this.queueDataShuffled = new QueueData();

        updatePlaylist(true);

        save();
    }

    @Override
    public boolean clear() {
        Application.log().addGeneral(TAG, "Clearing", DebugLogLevel.INFO);
        // Only the in-memory parts are reset here; what happens to the file is left to
        // super.clear, whose result is returned.
        this.queueData = new QueueData();
        this.playNextData = new QueueData();
        this.queueDataShuffled = new QueueData();

        updatePlaylist(true);

        return super.clear();
    }

    @Override
    public File createNew() {
        Application.log().addGeneral(TAG, "Creating new", DebugLogLevel.INFO);
        this.queueData = new QueueData();
        this.playNextData = new QueueData();
        this.queueDataShuffled = new QueueData();

        updatePlaylist(true);

        return super.createNew();
    }
}
