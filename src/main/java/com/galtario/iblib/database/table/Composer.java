/*
 * Names the composer table and its name, rating and tracks columns. Each column's toString yields
 * its lower-case key.
 */
package com.galtario.iblib.database.table;

public class Composer extends Table {
    public static final String NAME = "composer";

    public enum Columns {
        NAME("name"),
        RATING("rating"),
        TRACKS("tracks");

        private final String value;

        Columns(String value) {
            this.value = value;
        }

        @Override
        public String toString() {return value;}
    }

}
