/*
 * Keeps a fixed set of six toggles, each a type string with an enabled flag, in a static array
 * built lazily on first use. load creates every type disabled, copies enabled flags from the JSON
 * saved in preferences and writes the merged list back. set changes a flag and saves; clear
 * empties the saved JSON and rebuilds, leaving all entries disabled. getCount and isShortcut only
 * read the array.
 */
package com.galtario.iblib;

import java.util.ArrayList;
import java.util.List;

public class Shortcuts {
    
    public static final String TYPE_SHOW_ONLY_DOWNLOADED   = "show_only_downloaded";
    public static final String TYPE_NIGHT_MODE              = "night_mode";

    /* Player Settings */
    public static final String TYPE_EQ_SETTINGS             = "eq_settings";
    public static final String TYPE_REPLAY_GAIN             = "replay_gain";
    public static final String TYPE_AUDIO_QUALITY           = "audio_quality";
    public static final String TYPE_MONO                    = "mono";
    
    public static class Shortcut {
        public String type = "";
        public boolean enabled = false;

        public Shortcut() {
            super();
        }

        public Shortcut(String type) {
            this.type = type;
        }
    }

    /**
     * Null until the first access; every public method calls load first when it is null.
     */
    public static Shortcut[] shortcuts;

    public static int getCount() {
        if(shortcuts == null)
            load();

        int count = 0;

        for(Shortcut shortcut : shortcuts)
            if(shortcut.enabled)
                count++;

        return count;
    }

    /**
     * A type not in the list returns false.
     */
    public static boolean isShortcut(final String type) {
        if(shortcuts == null)
            load();

        for(final Shortcut shortcut : shortcuts) {
            if (shortcut.type.equals(type))
                return shortcut.enabled;
        }

        return false;
    }

    /**
     * A type not in the list changes nothing, but the list is still saved.
     */
    public static void set(final String type, final boolean state) {
        if(shortcuts == null)
            load();

        for(final Shortcut shortcut : shortcuts) {
            if (shortcut.type.equals(type))
                shortcut.enabled = state;
        }

        save();
    }
    
    private static void load() {
        List<Shortcut> shortcuts = new ArrayList<>();
        shortcuts.add(new Shortcut(TYPE_SHOW_ONLY_DOWNLOADED));
        shortcuts.add(new Shortcut(TYPE_NIGHT_MODE));

        shortcuts.add(new Shortcut(TYPE_EQ_SETTINGS));
        shortcuts.add(new Shortcut(TYPE_REPLAY_GAIN));
        shortcuts.add(new Shortcut(TYPE_AUDIO_QUALITY));
        shortcuts.add(new Shortcut(TYPE_MONO));

        Shortcuts.shortcuts = shortcuts.toArray(new Shortcut[] {});

        // Restore saved shortcut states from preferences
        String json = Application.preferences().getShortcuts();
        if(!json.isEmpty()) {
            // Saved entries whose type is not in the fixed list are ignored, and listed types
            // missing from the saved JSON stay disabled.
            Shortcut[] list = Application.api().getGson().fromJson(json, Shortcut[].class);
            for(Shortcut savedShortcut : list) {
                for(Shortcut shortcut : Shortcuts.shortcuts) {
                    if(shortcut.type.equals(savedShortcut.type))
                        shortcut.enabled = savedShortcut.enabled;
                }
            }
        }

        // Rewriting right after loading drops unknown saved types and adds newly listed ones to
        // the stored JSON.
        save();
    }

    private static void save() {
        String json = Application.api().getGson().toJson(shortcuts);
        Application.preferences().setShortcuts(json);
    }

    /**
     * load then finds an empty string, so every entry comes back disabled and that state is saved.
     */
    public static void clear() {
        Application.preferences().setShortcuts("");
        load();
    }
}
