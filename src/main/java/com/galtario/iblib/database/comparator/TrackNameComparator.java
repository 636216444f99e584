/*
 * Orders ids by their looked-up track title, ignoring case. The order is ascending when sortOrder
 * is null or "ASC" and descending otherwise. Descending swaps the arguments rather than negating
 * the result, so equal titles still compare as 0.
 */
package com.galtario.iblib.database.comparator;

import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.util.LongUtil;

import java.util.Comparator;

public class TrackNameComparator implements Comparator<Object> {
    public final static String TAG = "TrackNameComparator";
    private final String sortOrder;

    public TrackNameComparator(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public int compare(Object r1, Object r2) {

        long id1 = LongUtil.validateLong(r1);
        long id2 = LongUtil.validateLong(r2);

        String column1 = JsonLookup.getTrackTitle(id1);
        String column2 = JsonLookup.getTrackTitle(id2);

        if (sortOrder == null || sortOrder.equals("ASC")) {
            return column1.compareToIgnoreCase(column2);
        } else {
            return column2.compareToIgnoreCase(column1);
        }
    }
}
