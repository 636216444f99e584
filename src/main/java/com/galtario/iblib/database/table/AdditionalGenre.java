/*
 * Names the cached additional-genre table. Note that ALBUM_IDS resolves to the key "albumsid", not
 * "album_ids".
 */
package com.galtario.iblib.database.table;

public class AdditionalGenre extends Table {
    public static final String NAME = "cached-additional-genre";

    public enum Columns {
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
