/*
 * Orders Pair rows by the artist name found for the ID in each pair's second element, after
 * StringUtil.deDeterminer, ignoring case.
 */
package com.galtario.iblib.database.comparator;

import android.util.Pair;

import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.StringUtil;

import java.util.Comparator;

public class ArtistComparator implements Comparator<Object> {

    private final String sortOrder;

    public ArtistComparator(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public int compare(Object o1, Object o2) {

        // These unchecked casts make any element that is not an android.util.Pair throw
        // ClassCastException out of the sort. The first element of each pair is ignored.
        Pair<Object, Object> row1 = (Pair<Object, Object>) o1;
        Pair<Object, Object> row2 = (Pair<Object, Object>) o2;
        String out1 = StringUtil.deDeterminer(JsonLookup.getArtistNameFromId(LongUtil.validateLong(row1.second)));
        String out2 = StringUtil.deDeterminer(JsonLookup.getArtistNameFromId(LongUtil.validateLong(row2.second)));

        // Null or ASC ascends; anything else descends.
        if (sortOrder == null || sortOrder.equals("ASC")) {
            return out1.compareToIgnoreCase(out2);
        } else {
            return out2.compareToIgnoreCase(out1);
        }
    }
}
