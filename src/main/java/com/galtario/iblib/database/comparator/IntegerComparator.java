/*
 * Orders row keys by an integer column: each key's value is read from the named table and column
 * through JsonLookup and parsed with Integer.parseInt.
 */
package com.galtario.iblib.database.comparator;

import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.debug.DebugLogLevel;

import java.util.Comparator;

public class IntegerComparator implements Comparator<Object> {
    public static final String TAG = "IntegerComparator";

    private final String tableName;
    private final Enum<?> columnName;
    private final String sortOrder;

    public IntegerComparator(String tableName, Enum<?> columnName, String sortOrder) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.sortOrder = sortOrder;
    }

    @Override
    public int compare(Object o1, Object o2) {
        Integer out1 = null;
        Integer out2 = null;

        try {
            String s1 = o1.toString();
            String s2 = o2.toString();

            // Empty keys sort first and compare equal to each other, before any lookup and
            // whatever sortOrder is.
            if (s1.isEmpty() && s2.isEmpty()) {
                return 0;
            }

            if (s1.isEmpty()) {
                return -1;
            }

            if (s2.isEmpty()) {
                return 1;
            }

            out1 = Integer.parseInt(JsonLookup.getString(tableName, s1, columnName));
            out2 = Integer.parseInt(JsonLookup.getString(tableName, s2, columnName));
        } catch (Exception e) {
            // A failed lookup, or a value that is not a valid integer such as an empty or decimal
            // string, logs a warning and makes the pair compare equal.
            Application.log().addGeneral(TAG, "Unable to compare integer: " + e.getMessage(), DebugLogLevel.WARN);
            return 0;
        }

        // Only an explicit "ASC" sorts ascending here; null sorts descending
        if (sortOrder != null && sortOrder.equals("ASC")) {
            if (out1 < out2) {
                return -1;
            } else if (out1.equals(out2)) {
                return 0;
            }
            return 1;
        } else {
            if (out1 < out2) {
                return 1;
            } else if (out1.equals(out2)) {
                return 0;
            }
        }

        // Reached only in the descending branch when out1 is larger, so the larger value comes
        // first; for example 7 against 3 gives -1.
        return -1;
    }
}
