/*
 * Names the artists table and its columns. Each column's toString returns the key, for example
 * ICATID returns "icatid".
 */
package com.galtario.iblib.database.table;

public class Artist extends Table {
    public static final String NAME = "artists";

    public enum Columns {
        NAME("name"),
        RATING("rating"),
        TRACKS("tracks"),

        ARTWORK_ID("artwork_id"),
        ICATID("icatid"),
        TRASHED("trashed");

        private final String value;

        Columns(String value) {
            this.value = value;
        }

        @Override
        public String toString() {return value;}
    }

}
