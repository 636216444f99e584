/*
 * Orders artist IDs by the name JsonLookup.getArtistName returns, ignoring case. Unlike
 * AlbumComparator there is no empty-value or exception handling, so lookup failures reach the
 * caller of the sort.
 */
package com.galtario.iblib.database.comparator;

import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.util.LongUtil;

import java.util.Comparator;

public class ArtistNameComparator implements Comparator<Object> {

    public static final String TAG = "ArtistNameComparator";

    private final String sortOrder;

    public ArtistNameComparator(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public int compare(Object o1, Object o2) {

        long id1 = LongUtil.validateLong(o1);
        long id2 = LongUtil.validateLong(o2);

        String out1 = JsonLookup.getArtistName(id1);
        String out2 = JsonLookup.getArtistName(id2);

        // A null sortOrder counts as ASC.
        if (sortOrder == null || sortOrder.equals("ASC")) {
            return out1.compareToIgnoreCase(out2);
        } else {
            return out2.compareToIgnoreCase(out1);
        }
    }
}
