/*
 * Orders ids by their looked-up tag name, ignoring case. The order is ascending when sortOrder is
 * null or "ASC" and descending otherwise; each id is first converted through
 * LongUtil.validateLong.
 */
package com.galtario.iblib.database.comparator;

import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.util.LongUtil;

import java.util.Comparator;

public class TagNameComparator implements Comparator<Object> {
    private final String sortOrder;

    public TagNameComparator(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public int compare(Object r1, Object r2) {
        long id1 = LongUtil.validateLong(r1);
        long id2 = LongUtil.validateLong(r2);

        String tags1 = JsonLookup.getTagName(id1);
        String tags2 = JsonLookup.getTagName(id2);

        if (sortOrder == null || sortOrder.equals("ASC")) {
            return tags1.compareToIgnoreCase(tags2);
        } else {
            return tags2.compareToIgnoreCase(tags1);
        }
    }
}
