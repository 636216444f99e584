/*
 * Orders track IDs by genre name, ignoring case, and places tracks with an empty genre after those
 * that have one.
 */
package com.galtario.iblib.database.comparator;

import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.util.LongUtil;

import java.util.Comparator;

public class GenreComparator implements Comparator<Object> {

    private final String sortOrder;

    public GenreComparator(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public int compare(Object o1, Object o2) {
        long id1 = LongUtil.validateLong(o1);
        String out1 = JsonLookup.getGenre(id1);
        long id2 = LongUtil.validateLong(o2);
        String out2 = JsonLookup.getGenre(id2);

        // The empty-genre checks run before sortOrder is read, so empties go last in both
        // directions. Two empty genres fall through and compare equal.
        if (out1.isEmpty() && !out2.isEmpty()) {
            return 1;
        }

        if (out2.isEmpty() && !out1.isEmpty()) {
            return -1;
        }

        if (sortOrder == null || sortOrder.equals("ASC")) {
            return out1.compareToIgnoreCase(out2);
        } else {
            return out2.compareToIgnoreCase(out1);
        }
    }
}
