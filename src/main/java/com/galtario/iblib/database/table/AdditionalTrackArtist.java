/*
 * Names the cached additional-track-artist table and its name and tracks columns. Each toString
 * returns the lower-case key.
 */
package com.galtario.iblib.database.table;

public class AdditionalTrackArtist extends Table {
    public static final String NAME = "cached-additional-track-artist";

    public enum Columns {
        NAME("name"),
        TRACKS("tracks");

        private final String value;

        Columns(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

}
