/*
 * Holds at most one pending JsonDatabase in a single enum instance. setData stores it, hasData
 * checks for it, and getData hands it over and empties the slot, so each stored value can be taken
 * only once.
 */
package com.galtario.iblib.database;

public enum NewJsonDB {
    INSTANCE();

    private JsonDatabase jsonDatabase;

    public static boolean hasData(){
        return INSTANCE.jsonDatabase != null;
    }

    public static void setData(JsonDatabase jsonDatabase){
        INSTANCE.jsonDatabase = jsonDatabase;
    }

    public static JsonDatabase getData(){
        // Reading and clearing are two separate steps; a second call returns null until setData
        // runs again.
        JsonDatabase data = INSTANCE.jsonDatabase;
        INSTANCE.jsonDatabase = null;
        return data;
    }
}
