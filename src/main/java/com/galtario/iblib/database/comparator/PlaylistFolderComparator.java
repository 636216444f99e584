/*
 * Orders playlist keys by the playlist name JsonLookup returns for each key's text, ignoring case;
 * null sortOrder or ASC ascends and any other value descends.
 */
package com.galtario.iblib.database.comparator;

import com.galtario.iblib.database.provider.JsonLookup;

import java.util.Comparator;

public class PlaylistFolderComparator implements Comparator<Object> {

    private final String sortOrder;

    public PlaylistFolderComparator(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public int compare(Object o1, Object o2) {
        String a = JsonLookup.getPlaylistName(o1.toString());
        String b = JsonLookup.getPlaylistName(o2.toString());

        if (sortOrder == null || sortOrder.equals("ASC")) {
            return a.compareToIgnoreCase(b);
        } else {
            return b.compareToIgnoreCase(a);
        }
    }
}
