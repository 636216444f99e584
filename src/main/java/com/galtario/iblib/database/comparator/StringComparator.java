/*
 * Orders items by their toString text, ignoring case; ascending when sortOrder is null or "ASC",
 * descending for any other value.
 */
package com.galtario.iblib.database.comparator;

import java.util.Comparator;

public class StringComparator implements Comparator<Object> {
    private final String sortOrder;

    public StringComparator(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public int compare(Object r1, Object r2) {
        if (sortOrder == null || sortOrder.equals("ASC")) {
            return r1.toString().compareToIgnoreCase(r2.toString());
        } else {
            return r2.toString().compareToIgnoreCase(r1.toString());
        }
    }
}
