/*
 * Orders track IDs by the disc number JsonLookup returns for each one's album ID, comparing the
 * numbers as Integer objects.
 */
package com.galtario.iblib.database.comparator;

import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.util.LongUtil;

import java.util.Comparator;

public class DiscComparator implements Comparator<Object> {
    public static final String TAG = "DiscComparator";

    private final String sortOrder;

    public DiscComparator(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public int compare(Object o1, Object o2) {
        long id1 = LongUtil.validateLong(o1);
        Integer out1 = JsonLookup.getAlbumDisc(JsonLookup.getAlbumId(id1));
        long id2 = LongUtil.validateLong(o2);
        Integer out2 = JsonLookup.getAlbumDisc(JsonLookup.getAlbumId(id2));

        if (sortOrder == null || sortOrder.equals("ASC")) {
            // compareTo unboxes both values, so a null disc number throws NullPointerException. A
            // null sortOrder sorts ascending.
            return out1.compareTo(out2);
        } else {
            return out2.compareTo(out1);
        }
    }
}
