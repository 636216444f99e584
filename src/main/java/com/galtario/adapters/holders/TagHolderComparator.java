/*
 * Orders TagHolders by tag name, ignoring case, and places holders whose id validates to zero
 * first. Names are looked up through JsonLookup only when both ids are nonzero.
 */
package com.galtario.adapters.holders;

import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.util.LongUtil;

import java.util.Comparator;

public class TagHolderComparator implements Comparator<TagHolder> {

    @Override
    public int compare(TagHolder first, TagHolder second) {

        long firstId = LongUtil.validateLong(first.id);
        long secondId = LongUtil.validateLong(second.id);

        // Example: ids 0 and 5 give -1, so the zero id sorts first, and two zero ids compare equal
        // without any name lookup.
        if (firstId == 0L) { return secondId == 0L ? 0 : -1; }
        else if (secondId == 0L) { return 1; }
        else return JsonLookup.getTagName(firstId).compareToIgnoreCase(JsonLookup.getTagName(secondId));
    }

}
