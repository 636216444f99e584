/*
 * Names the artist_additional_map table, whose three columns are artist_id, type and phrase. Each
 * toString returns that lower-case key.
 */
package com.galtario.iblib.database.table;

public class ArtistAdditionalMap extends Table {
    public static final String NAME = "artist_additional_map";

    public enum Columns {
        ARTIST_ID("artist_id"),
        TYPE("type"),
        PHRASE("phrase")
        ;

        private final String value;

        Columns(String value) {
            this.value = value;
        }

        @Override
        public String toString() {return value;}
    }

}
