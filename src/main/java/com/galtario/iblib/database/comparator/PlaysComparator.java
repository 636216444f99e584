/*
 * Orders track IDs by the play count from JsonLookup.getTrackPlays: fewest first for null or ASC,
 * most first otherwise.
 */
package com.galtario.iblib.database.comparator;

import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.util.LongUtil;

import java.util.Comparator;

public class PlaysComparator implements Comparator<Object> {

    private final String sortOrder;

    public PlaysComparator(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public int compare(Object o1, Object o2) {
        long id1 = LongUtil.validateLong(o1);
        Integer out1 = JsonLookup.getTrackPlays(id1);
        long id2 = LongUtil.validateLong(o2);
        Integer out2 = JsonLookup.getTrackPlays(id2);

        if (sortOrder == null || sortOrder.equals("ASC")) {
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

        // Reached only in the descending branch when out1 has more plays, so it sorts first; for
        // example 12 against 5 gives -1.
        return -1;
    }
}
