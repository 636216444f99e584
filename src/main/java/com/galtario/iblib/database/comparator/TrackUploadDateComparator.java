/*
 * Orders ids by their date-added text, compared as strings ignoring case. The result is
 * chronological only as far as that text sorts lexically. The order is ascending when sortOrder is
 * null or "ASC" and descending otherwise.
 */
package com.galtario.iblib.database.comparator;

import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.util.LongUtil;

import java.util.Comparator;

public class TrackUploadDateComparator implements Comparator<Object> {
    private final String sortOrder;

    public TrackUploadDateComparator(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override public int compare(Object r1, Object r2) {

        long id1 = LongUtil.validateLong(r1);
        long id2 = LongUtil.validateLong(r2);

        String column1 = JsonLookup.getDateAdded(id1);
        String column2 = JsonLookup.getDateAdded(id2);

        if (sortOrder == null || sortOrder.equals("ASC")) {
            return column1.compareToIgnoreCase(column2);
        } else {
            return column2.compareToIgnoreCase(column1);
        }
    }
}
