package com.galtario.iblib.stats;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;

/**
 * A single stats item storing day, event and detail information.
 *
 */
public class StatsItem
{
    /**
     * The JSON keys are fixed here, so renaming fields leaves the saved and uploaded format
     * unchanged.
     */
    @SerializedName("day") private String day;
    /**
     * Maps a track id, as a string, to its number of PLAY events for the day.
     */
    @SerializedName("plays") private HashMap<String, Integer> plays;
    @SerializedName("detail") private HashMap<String, List<StatsItemDetail>> detail;

    public String getDay()
    {
        return day;
    }

    public HashMap<String, List<StatsItemDetail>> getDetail()
    {
        return detail;
    }

    public HashMap<String, Integer> getPlays()
    {
        return plays;
    }

    /**
     * Gson starts from this constructor, so fields missing from the JSON keep empty maps.
     */
    public StatsItem()
    {
        day = "";
        plays = new HashMap<>();
        detail = new HashMap<>();
    }

    public StatsItem(final String day, final HashMap<String, List<StatsItemDetail>> detail)
    {
        this.day = day;
        // A day with no play yet gets an empty count map instead of null.
        this.plays = new HashMap<>();
        this.detail = detail;
    }

    public StatsItem(final String day, final HashMap<String, Integer> plays, final HashMap<String, List<StatsItemDetail>> detail)
    {
        this.day = day;
        this.plays = plays;
        this.detail = detail;
    }
}
