/*
 * Orders album ids by album name, ignoring case: each side becomes a long and its name is fetched
 * through JsonLookup.
 */
package com.galtario.iblib.database.comparator;

import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.util.LongUtil;

import java.util.Comparator;

public class AlbumNameComparator implements Comparator<Object> {
    @Override
    public int compare(Object lhs, Object rhs) {
        long validAlbumLeft = LongUtil.validateLong(lhs);
        long validAlbumRight = LongUtil.validateLong(rhs);

        // Case is ignored, so "abc" and "ABC" return 0 and sort as equal.
        return JsonLookup.getAlbumName(validAlbumLeft).compareToIgnoreCase(JsonLookup.getAlbumName(validAlbumRight));
    }
}
