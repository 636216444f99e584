/*
 * Names the cached date-added table. Its ALBUM_IDS column resolves to the key "albumsid", as in
 * the genre tables.
 */
package com.galtario.iblib.database.table;

public class DateAdded extends Table {
    public static final String NAME = "cached-date-added";

    public enum Columns {
        NAME("name"),
        TRACKS("tracks"),
        ALBUM_IDS("albumsid");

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
