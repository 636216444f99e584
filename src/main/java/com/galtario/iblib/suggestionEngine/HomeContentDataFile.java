/*
 * Keeps the suggestion-engine home rows in memory and persists them as JSON in the home.ibdb data
 * file. setData replaces the rows and saves them at once, but getHomes reflects them only after
 * filterHomes rebuilds the filtered array, which starts empty. filterHomes keeps rows with usable
 * content and prunes unavailable tracks from the held data in place. load, clear and createNew
 * each leave the in-memory data non-null, falling back to an empty SuggestionEngineData.
 */
package com.galtario.iblib.suggestionEngine;

import com.google.gson.JsonElement;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.suggestionEngine.model.SuggestionEngineContainer;
import com.galtario.iblib.suggestionEngine.model.SuggestionEngineData;
import com.galtario.iblib.suggestionEngine.model.SuggestionEngineHome;
import com.galtario.iblib.util.DataFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class HomeContentDataFile extends DataFile {

    private SuggestionEngineData suggestionEngineData;
    private SuggestionEngineHome[] filteredHomes = new SuggestionEngineHome[0];

    public HomeContentDataFile() {
        super("home.ibdb");
    }

    /**
     * True when no data is held or it holds no rows.
     */
    public boolean needsData() {
        return ((this.suggestionEngineData == null) || (this.suggestionEngineData.getSuggestionEngineHome().length == 0));
    }

    /**
     * Does not refresh filteredHomes; call filterHomes afterwards, as the home content task does.
     */
    public void setData(SuggestionEngineData suggestionEngineData) {
        this.suggestionEngineData = suggestionEngineData;
        save();
    }

    public SuggestionEngineHome[] getHomes() {
        return filteredHomes;
    }

    /**
     * Requires data to be set or loaded first, since it dereferences suggestionEngineData. Rows
     * keep their original order: text and banner rows are always kept, track and container rows
     * only with at least one usable track, and rows with a null or other type are dropped.
     * Exceptions other than the caught NullPointerException propagate to the caller.
     */
    public void filterHomes() {
        List<SuggestionEngineHome> result = new ArrayList<>();

        for (int i = 0; i<suggestionEngineData.getSuggestionEngineHome().length; i++) {

            SuggestionEngineHome home = suggestionEngineData.getSuggestionEngineHome()[i];

            if (home.getRowType() != null) {
                if (home.getRowType().equals(HomeRowType.TEXT.getType())) {

                    result.add(home);

                } else if (home.getRowType().equals(HomeRowType.TRACK.getType())) {
                    // check in here that at least one of the tracks exist in the library

                    List<JsonElement> markedForDeletion = new ArrayList<>();
                    // Unavailable items are only collected during the scan and removed after it,
                    // so removal does not disturb the index-based walk over the row.
                    boolean hasValidTracks = false;
                    for (int it = 0; it < home.getItemCount(); it++) {

                        // get the separate track, array or playlist
                        String trackId;
                        try {
                            JsonElement trackElement = home.getItem(it);
                            // check if the element is actually at this index, or a null entry was found
                            if (trackElement != null) {
                                trackId = trackElement.getAsString();
                                if (!JsonLookup.isAvailable(trackId)) {
                                    // Collects each unavailable element once, even if the row
                                    // lists it twice.
                                    if (!markedForDeletion.contains(home.getItem(it))) {
                                        markedForDeletion.add(home.getItem(it));
                                    }
                                } else {
                                    // In download-only mode an available track that canAddTrack
                                    // rejects is neither counted nor removed; for example, a row
                                    // holding an unavailable A and such a B loses A and is dropped
                                    // entirely.
                                    if (Application.preferences().getDownloadOnly()) {
                                        if (!JsonLookup.canAddTrack(trackId, false))
                                            continue;
                                    }

                                    hasValidTracks = true;
                                }
                            }
                        } catch (NullPointerException npe) {
                            // A NullPointerException while reading one item skips only that item.
                            Application.log().addGeneral("DataFile", "Unable to parse ", DebugLogLevel.WARN);
                        }

                    }

                    // Remove any that are no-longer available
                    for (int de = 0; de < markedForDeletion.size(); de++) {
                        // Each removal is guarded on its own, so one failure does not stop the
                        // rest.
                        try {
                            home.removeItem(markedForDeletion.get(de));
                        } catch (Exception e) {
                            Application.log().addGeneral("DataFile", "Unable to remove home item " + e.getMessage(), DebugLogLevel.WARN);
                        }
                    }

                    if (hasValidTracks) {
                        result.add(home);
                    }

                } else if (home.getRowType().equals(HomeRowType.CONTAINER.getType())) {
                    // check in here that at least one of the tracks exist in the library

                    SuggestionEngineHome suggestionEngineHome = suggestionEngineData.getSuggestionEngineHome()[i];

                    boolean hasValidTracks = false;
                    // Stops at the first container holding a usable track, so the containers after
                    // it are neither checked nor pruned.
                    for (int c = 0; c < suggestionEngineHome.getItems().size(); c++) {

                        // get the separate track, array or playlist
                        SuggestionEngineContainer container = SuggestionEngineHome.decodeContainer(home.getItem(c));

                        if (container.getTracks() != null) {

                            // Ids of this container's tracks that are missing from the library;
                            // they are removed from the container once its scan ends.
                            List<String> markedForDeletion = new ArrayList<>();

                            for (int it = 0; it < container.getTracks().length; it++) {

                                // get the separate track, array or playlist
                                String trackId = container.getTracks()[it];
                                if (!JsonLookup.isAvailable(trackId)) {
                                    if (!markedForDeletion.contains(trackId)) {
                                        markedForDeletion.add(trackId);
                                    }
                                } else {
                                    // The same rule as for track rows in one condition: outside
                                    // download-only mode any available track counts, inside it
                                    // only tracks that canAddTrack accepts.
                                    if (!Application.preferences().getDownloadOnly() || JsonLookup.canAddTrack(trackId, false)) {
                                        hasValidTracks = true;
                                    }
                                }

                            }

                            // Remove any that are no-longer available
                            container.removeTracks(markedForDeletion);
                        }

                        if (hasValidTracks) {
                            break;
                        }

                    }

                    if (hasValidTracks) {
                        result.add(home);
                    }

                } else if (home.getRowType().equals(HomeRowType.BANNER.getType())) {
                    result.add(suggestionEngineData.getSuggestionEngineHome()[i]);
                }
            }

        }

        // Replaces the previous result wholesale; with no rows kept, getHomes returns an empty
        // array rather than null.
        filteredHomes = result.toArray(new SuggestionEngineHome[0]);

    }

    @Override
    public File save() {
        return save(this.getPath());
    }

    @Override
    public File save(String fileName) {
        // A null from the base save is passed on, and nothing is written.
        File file = super.save(fileName);

        if (file != null) {

            // Open file
            try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, true))) {

                // A missing data object is replaced by an empty one, so the file never holds a
                // JSON null and the in-memory state becomes non-null too.
                if (suggestionEngineData == null) {
                    suggestionEngineData = new SuggestionEngineData();
                }

                // The writer appends after whatever the base save left in the file, and load
                // parses only the first line, so the object must stay on a single line.
                Application.api().getGson().toJson(suggestionEngineData, bufferedWriter);

                bufferedWriter.newLine();
                bufferedWriter.flush();

                Application.log().addGeneral("DataFile", "Home data saved " + suggestionEngineData.getSuggestionEngineHome().length + " containers to " + file.getName(), DebugLogLevel.INFO);

            } catch (Exception ex) {
                Application.log().addGeneral("DataFile", "Error saving Home data: " + ex.getMessage(), DebugLogLevel.ERROR);
                return null;
            }

        } else {
            return null;
        }

        return file;
    }

    @Override
    public File load(String fileName) {
        File file = super.load(fileName);

        if (file != null) {

            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                // Only the first line is read; a null line from an empty file makes Gson return
                // null, which is handled below.
                line = br.readLine();

                suggestionEngineData = Application.api().getGson().fromJson(line, SuggestionEngineData.class);
                if (suggestionEngineData == null) {
                    suggestionEngineData = new SuggestionEngineData();
                }

                Application.log().addGeneral("DataFile", "Home data loaded " + suggestionEngineData.getSuggestionEngineHome().length + " containers", DebugLogLevel.INFO);


            } catch (Exception ex) {
                // A read or parse failure resets the data to empty through createNew and returns
                // its result.
                Application.log().addGeneral("DataFile", "Error loading Home data: " + ex.getMessage(), DebugLogLevel.ERROR);
                return createNew();
            }

        } else {
            return createNew();
        }

        return file;
    }

    @Override
    public void restore() {
        super.restore();
        // Writes the current in-memory data out again after the base restore.
        save();
    }

    @Override
    public boolean clear() {
        Application.log().addGeneral("DataFile", "Clearing", DebugLogLevel.INFO);
        // Resets the in-memory data before the base clear; filteredHomes keeps its last value
        // until filterHomes runs again.
        suggestionEngineData = new SuggestionEngineData();
        return super.clear();
    }

    @Override
    public File createNew() {
        Application.log().addGeneral("DataFile", "Creating new", DebugLogLevel.INFO);
        suggestionEngineData = new SuggestionEngineData();
        return super.createNew();
    }
}
