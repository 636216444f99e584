/*
 * Keeps one enabled flag for each FSPOptionType and stores the whole set in preferences as a JSON
 * array string. load reads that string with the shared Gson instance and copies each stored
 * "enabled" value onto the option whose type name matches. When nothing has been stored yet, load
 * saves the defaults instead. The index-based readers (get(int), getOptions, getCount) use a
 * filtered copy that leaves out track rating when ratings are hidden. get(type), save and debug
 * work on the full array.
 */
package com.galtario.iblib.types;

import com.google.gson.JsonArray;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

import java.util.ArrayList;
import java.util.HashMap;

public class FSPOptions {
    public static String TAG = "FSPOptions";

    /**
     * The array order is the display order, so SCRUBBER, SLEEP_TIMER and CAR_MODE come before
     * FSP_CLOSE_CARET. Each of the 17 enum constants appears exactly once, and EQ alone starts
     * disabled.
     */
    private FSPOption[] options = new FSPOption[] {
        new FSPOption(FSPOptionType.NEXT, true),
        new FSPOption(FSPOptionType.PREVIOUS, true),
        new FSPOption(FSPOptionType.REPEAT, true),
        new FSPOption(FSPOptionType.SHUFFLE, true),
        new FSPOption(FSPOptionType.PLAYBACK_SPEED, true),
        new FSPOption(FSPOptionType.MY_DEVICES, true),
        new FSPOption(FSPOptionType.SHOW_PLAY_QUEUE, true),
        new FSPOption(FSPOptionType.TRACK_RATING, true),
        new FSPOption(FSPOptionType.FAST_FORWARD, true),
        new FSPOption(FSPOptionType.REWIND, true),
        new FSPOption(FSPOptionType.SHOW_BITRATE, true),
        new FSPOption(FSPOptionType.VOLUME, true),
        new FSPOption(FSPOptionType.EQ, false),
        new FSPOption(FSPOptionType.SCRUBBER, true),
        new FSPOption(FSPOptionType.SLEEP_TIMER, true),
        new FSPOption(FSPOptionType.CAR_MODE, true),
        new FSPOption(FSPOptionType.FSP_CLOSE_CARET, true),
    };

    /**
     * Searches the full array, so it finds track rating even while that option is hidden. It
     * returns null only when no entry has the given type, for example when type is null.
     */
    public FSPOption get(FSPOptionType type) {
        for (FSPOption option : options) {
            if (option.getType().equals(type)) {
                return option;
            }
        }
        return null;
    }

    /**
     * Builds a new filtered array on every call and rereads the hide-ratings preference each time,
     * so a change to that setting takes effect without a reload.
     */
    private FSPOption[] getAvailableOptions() {
        ArrayList<FSPOption> result = new ArrayList<>();
        for (FSPOption option : options) {
            // Track rating is hidden when the user has turned ratings off
            if (option.getType().equals(FSPOptionType.TRACK_RATING) && Application.preferences().getHideRatings()) {
                continue;
            } else {
                result.add(option);
            }
        }
        return result.toArray(new FSPOption[0]);
    }

    /**
     * The index points into the filtered array. With ratings hidden, index 7 gives FAST_FORWARD
     * instead of TRACK_RATING, and an index out of range throws ArrayIndexOutOfBoundsException.
     */
    public FSPOption get(int i) {
        return getAvailableOptions()[i];
    }

    public FSPOption[] getOptions() {
        return getAvailableOptions();
    }

    public int getCount() {
        // This is 17 normally and 16 when ratings are hidden.
        return getAvailableOptions().length;
    }

    public void load() {
        String settingJson = Application.preferences().getFSPOptions();

        if (settingJson.isEmpty()) {
            save();
            return;
        }

        try {
            JsonArray optionsList = Application.api().getGson().fromJson(settingJson,JsonArray.class);

            for (int i = 0; i < optionsList.size(); i++) {
                for (FSPOption option : options) {
                    // JsonElement.toString keeps the quotes around a string value, so they are
                    // stripped before the name is compared. Stored entries with an unknown type
                    // are ignored, and options missing from storage keep their current flags.
                    if (option.getType().toString().equals(optionsList.get(i).getAsJsonObject().get("type").toString().replace("\"", ""))) {
                        option.setEnabled(optionsList.get(i).getAsJsonObject().get("enabled").getAsBoolean());
                    }
                }
            }
        } catch (Exception e) {
            // Reached when the text is not a JSON array, or when an entry is not an object or
            // lacks "type" or "enabled". Flags already applied before the failure stay in place
            // and are written back.
            Application.log().addGeneral(TAG, "Unable to load FSP preferences " + e.getMessage(), DebugLogLevel.ERROR);
            Application.preferences().setFSPOptions(Application.api().getGson().toJson(options));
            return;
        }
    }

    public void save() {
        // Writes the full array, including a hidden track rating entry, so its flag survives while
        // it is hidden.
        Application.preferences().setFSPOptions(Application.api().getGson().toJson(options));
    }

    public HashMap<String, Boolean> debug() {
        HashMap<String, Boolean> result = new HashMap<>();
        for (FSPOption option : options) {
            result.put(option.getTitle(), option.isEnabled());
        }

        return result;
    }
}
