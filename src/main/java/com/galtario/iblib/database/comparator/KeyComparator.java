/*
 * Orders any objects by their toString text, ignoring case; null sortOrder or ASC ascends,
 * anything else descends. For example, B against a with ASC is positive.
 */
package com.galtario.iblib.database.comparator;

import java.util.Comparator;

public class KeyComparator implements Comparator<Object> {

    private final String sortOrder;

    public KeyComparator(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public int compare(Object o1, Object o2) {
        if (sortOrder == null || sortOrder.equals("ASC")) {
            return o1.toString().compareToIgnoreCase(o2.toString());
        } else {
            return o2.toString().compareToIgnoreCase(o1.toString());
        }
    }
}
