/*
 * Orders track IDs by track length and keeps tracks of length 0 at the end in either direction.
 */
package com.galtario.iblib.database.comparator;

import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.util.LongUtil;

import java.util.Comparator;

public class LengthComparator implements Comparator<Object> {

    private final String sortOrder;

    public LengthComparator(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public int compare(Object o1, Object o2) {
        long id1 = LongUtil.validateLong(o1);
        Integer out1 = JsonLookup.getTrackLength(id1);
        long id2 = LongUtil.validateLong(o2);
        Integer out2 = JsonLookup.getTrackLength(id2);

        // The zero checks come before sortOrder, so a 0 always sorts after a nonzero length; two
        // zeros fall through and compare equal.
        if (out1.equals(0) && !out2.equals(0)) {
            return 1;
        }

        if (out2.equals(0) && !out1.equals(0)) {
            return -1;
        }

        if (sortOrder == null || sortOrder.equals("ASC")) {
            if (out1 < out2) {
                return -1;
            } else if (out1.equals(out2)) {
                return 0;
            }
        } else {
            if (out1 < out2) {
                return 1;
            } else if (out1.equals(out2)) {
                return 0;
            }
            return -1;
        }

        // Reached only in the ascending branch when out1 is longer; for example 240 against 180
        // gives 1.
        return 1;
    }
}
