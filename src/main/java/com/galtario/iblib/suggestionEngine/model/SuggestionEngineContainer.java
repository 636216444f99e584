/*
 * Holds one suggestion container: a title, a subtitle, artwork, an icatid value and the track ids
 * as strings. It is filled either by Gson from JSON or directly by the constructor. removeTracks
 * can prune the track array in place after the object is built.
 */
package com.galtario.iblib.suggestionEngine.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SuggestionEngineContainer {

    public String getArtwork() {
        return artwork;
    }

    @SerializedName("artwork")
    private String artwork;

    public String[] getTracks() {
        return tracks;
    }

    @SerializedName("tracks")
    private String[] tracks;

    public String getTitle() {
        return title;
    }

    @SerializedName("title")
    private String title;

    public String getSubtitle() {
        return subtitle;
    }

    @SerializedName("subtitle")
    private String subtitle;

    public String getiCatid() {
        return icatid;
    }

    @SerializedName("icatid")
    private String icatid;

    public SuggestionEngineContainer(String title, String artwork, String subtitle, String[] tracks, String icatid) {
        this.title = title;
        this.artwork = artwork;
        this.subtitle = subtitle;
        this.tracks = tracks;
        this.icatid = icatid;
    }

    /**
     * Rebuilds tracks without the given values, and tracks must be non-null here. List.remove
     * drops only the first equal entry per call, and values that are not present are ignored.
     * Example: tracks {"a","b","a"} with removeTracks ["a"] becomes {"b","a"}.
     */
    public void removeTracks(List<String> removeTracks) {
        List<String> trackList = new ArrayList<>(Arrays.asList(tracks));
        for (int i=0; i < removeTracks.size(); i++) {
            trackList.remove(removeTracks.get(i));
        }
        tracks = trackList.toArray(new String[0]);
    }
}
