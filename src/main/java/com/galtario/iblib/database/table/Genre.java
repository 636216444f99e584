/*
 * Names the cached genre table ("cached-genre") and its columns. ALBUM_IDS maps to the key
 * "albumsid".
 */
package com.galtario.iblib.database.table;

public class Genre extends Table {
    public static final String NAME = "cached-genre";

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
