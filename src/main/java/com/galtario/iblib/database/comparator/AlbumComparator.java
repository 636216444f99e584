/*
 * Orders album IDs by album name, case-insensitively, after each name passes through
 * StringUtil.deDeterminer; names come from the albums table via JsonLookup.
 */
package com.galtario.iblib.database.comparator;

import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.table.Album;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.StringUtil;

import java.util.Comparator;

public class AlbumComparator implements Comparator<Object> {
    public static final String TAG = "AlbumComparator";

    private final String sortOrder;

    public AlbumComparator(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public int compare(Object o1, Object o2) {
        String out1 = "";
        String out2 = "";
        int ret = 0;

        try {
            String s1 = o1.toString();
            String s2 = o2.toString();

            // Empty values sort before any non-empty one whatever sortOrder is, and two empties
            // are equal.
            if (s1.isEmpty() && s2.isEmpty()) {
                return 0;
            }

            if (s1.isEmpty()) {
                return -1;
            }

            if (s2.isEmpty()) {
                return 1;
            }

            long id1 = LongUtil.validateLong(o1);
            // The ID is passed through getAlbumId first, and the toString of the result is the row
            // key for the name lookup.
            String name1 = JsonLookup.getString("albums", JsonLookup.getAlbumId(id1).toString(),
                                                Album.Columns.NAME);
            out1 = StringUtil.deDeterminer(name1);

            long id2 = LongUtil.validateLong(o2);
            String name2 = JsonLookup.getString("albums", JsonLookup.getAlbumId(id2).toString(),
                                                Album.Columns.NAME);
            out2 = StringUtil.deDeterminer(name2);

        } catch (Exception e) {
            // Any failure to parse or look up either ID makes the pair compare equal instead of
            // throwing out of the sort.
            Application.log().addGeneral(TAG, "Unable to compare album: " + e.getMessage(), DebugLogLevel.WARN);
            return 0;
        }

        // A null sortOrder means ascending, and any string other than ASC means descending. For
        // example, Beta against alpha with ASC is positive, so alpha comes first.
        if (sortOrder == null || sortOrder.equals("ASC")) {
            ret = out1.compareToIgnoreCase(out2);
        } else {
            ret = out2.compareToIgnoreCase(out1);
        }

        return ret;
    }
}
