/*
 * Orders ids by their looked-up tags text, ignoring case, ascending when sortOrder is null or
 * "ASC".
 */
package com.galtario.iblib.database.comparator;

import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.util.LongUtil;

import java.util.Comparator;

public class TagsComparator implements Comparator<Object> {
    public final static String TAG = "TagsComparator";

    private final String sortOrder;

    public TagsComparator(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public int compare(Object r1, Object r2) {
        long id1 = LongUtil.validateLong(r1);
        long id2 = LongUtil.validateLong(r2);

        String tags1 = JsonLookup.getTags(id1);
        String tags2 = JsonLookup.getTags(id2);

        // Checked before sortOrder is read, so ids without tags stay last even in descending
        // order; two empty values fall through and compare equal.
        if (tags1.isEmpty() && !tags2.isEmpty()) {
            return 1;
        }

        if (tags2.isEmpty() && !tags1.isEmpty()) {
            return -1;
        }

        if (sortOrder == null || sortOrder.equals("ASC")) {
            return tags1.compareToIgnoreCase(tags2);
        } else {
            return tags2.compareToIgnoreCase(tags1);
        }
    }
}
