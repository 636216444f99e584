/*
 * Names the cached additional-album-artist table and its two columns. Each column's toString
 * returns its lower-case key instead of the constant name.
 */
package com.galtario.iblib.database.table;

public class AdditionalAlbumArtist extends Table {
    public static final String NAME = "cached-additional-album-artist";

    public enum Columns {
        NAME("name"),
        ALBUMS("albums");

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
