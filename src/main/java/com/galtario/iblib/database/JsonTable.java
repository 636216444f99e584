/*
 * A string-keyed map whose values are nested JsonTable objects or Object[] rows; getTable and
 * getRow cast on read, so asking for the wrong kind throws ClassCastException.
 */
package com.galtario.iblib.database;

import java.util.HashMap;

public class JsonTable extends HashMap<String, Object> {

    public JsonTable() {
        super();
    }

    /**
     * Returns null when the key is absent, because casting null succeeds.
     */
    public JsonTable getTable(String key) {
        return (JsonTable)get(key);
    }

    public Object[] getRow(String key) {
        return (Object[])get(key);
    }

    public void setRow(String key, Object[] value) {
        put(key, value);
    }

    public void removeRow(String key) {
        remove(key);
    }
}
