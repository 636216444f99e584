/*
 * Names the albums table and its eight columns. ARTIST_ADDITIONAL maps to the plural key
 * "artists_additional", and each toString returns that key.
 */
package com.galtario.iblib.database.table;

public class Album extends Table {
    public static final String NAME = "albums";

    public enum Columns {
        NAME("name"),
        RATING("rating"),
        TRACKS("tracks"),
        TRASHED("trashed"),
        ARTIST_ID("artist_id"),
        DISC("disc"),
        YEAR("year"),
        ARTIST_ADDITIONAL("artists_additional");

        private final String value;

        Columns(String value) {
            this.value = value;
        }

        @Override
        public String toString() {return value;}
    }
}
