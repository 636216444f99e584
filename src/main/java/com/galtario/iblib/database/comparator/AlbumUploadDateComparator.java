/*
 * Orders keys by the date-added value of the ID that the view table maps each key to, comparing
 * the date strings as text, ignoring case.
 */
package com.galtario.iblib.database.comparator;

import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.util.LongUtil;

import java.util.Comparator;
import java.util.Hashtable;

public class AlbumUploadDateComparator implements Comparator<Object> {
    private final String sortOrder;
    private final Hashtable<Object, Object> view;

    public AlbumUploadDateComparator(String sortOrder, Hashtable<Object, Object> view) {
        this.sortOrder = sortOrder;
        this.view = view;
    }

    @Override
    public int compare(Object o1, Object o2) {
        int ret = 0;
        // The keys are never compared directly; only the values that view maps them to are looked
        // up.
        long id1 = LongUtil.validateLong(view.get(o1));
        String out1 = JsonLookup.getDateAdded(id1);

        long id2 = LongUtil.validateLong(view.get(o2));
        String out2 = JsonLookup.getDateAdded(id2);

        // Null or ASC follows the string order of the dates; any other value reverses it.
        if (sortOrder == null || sortOrder.equals("ASC")) {
            ret = out1.compareToIgnoreCase(out2);
        } else {
            ret = out2.compareToIgnoreCase(out1);
        }

        return ret;
    }
}
