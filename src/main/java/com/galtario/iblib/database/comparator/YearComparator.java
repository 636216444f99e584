/*
 * Orders ids by year. For album, track and track-list containers it reads the track year directly;
 * for others it maps each id to its album and reads the album year. Empty year strings sort first
 * and years that parse to 0 sort last, both regardless of sortOrder.
 */
package com.galtario.iblib.database.comparator;

import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.util.LongUtil;

import java.util.Comparator;

public class YearComparator implements Comparator<Object> {
    public final static String TAG = "YearComparator";

    private final String sortOrder;

    private final ContainerType containerType;

    public YearComparator(String sortOrder, ContainerType containerType) {
        this.sortOrder = sortOrder;
        this.containerType = containerType;
    }

    @Override
    public int compare(Object r1, Object r2) {

        long id1;
        long id2;

        String yearStr1;
        String yearStr2;

        // ALBUM is included here, so in that container the ids go straight to the track-year
        // lookup.
        if (containerType.equals(ContainerType.ALBUM) || containerType.equals(ContainerType.TRACK) || containerType.equals(ContainerType.TRACK_LIST)) {
            id1 = LongUtil.validateLong(r1);
            id2 = LongUtil.validateLong(r2);

            yearStr1 = JsonLookup.getTrackYear(id1);
            yearStr2 = JsonLookup.getTrackYear(id2);
        } else {
            // Two lookups: the raw id becomes an album id, whose album year is then read.
            Long albumId1 = LongUtil.validateLong(JsonLookup.getAlbumId(LongUtil.validateLong(r1)));
            Long albumId2 = LongUtil.validateLong(JsonLookup.getAlbumId(LongUtil.validateLong(r2)));

            yearStr1 = JsonLookup.getAlbumYear(albumId1);
            yearStr2 = JsonLookup.getAlbumYear(albumId2);
        }

        int year1 = 0;
        int year2 = 0;

        try {
            // Returning here skips parsing, so empty years come first in both directions.
            if (yearStr1.isEmpty() && yearStr2.isEmpty()) {
                return 0;
            } else if (yearStr1.isEmpty()) {
                return -1;
            } else if (yearStr2.isEmpty()) {
                return 1;
            }
            year1 = parseYear(yearStr1);
            year2 = parseYear(yearStr2);
        } catch (Exception e) {
            // A null year string makes isEmpty throw; after the log both years stay 0, and the
            // pair compares equal.
            Application.log().addGeneral(TAG,
                                         "Unable to parse integer: " + e.getMessage(),
                                         DebugLogLevel.WARN);
        }

        // A year of 0, whether from a parse failure or a literal "0", goes after every other year
        // in both directions.
        if (year1 == 0 && year2!= 0) {
            return 1;
        }
        if (year2 == 0 && year1 != 0) {
            return -1;
        }

        if (sortOrder == null || sortOrder.equals("ASC")) {
            return Integer.compare(year1, year2);
        } else {
            return Integer.compare(year2, year1);
        }
    }

    /**
     * Text such as "abc" is logged and returns 0, which compare then places last.
     */
    private static int parseYear(String yearStr) {
        try {
            return Integer.parseInt(yearStr);
        } catch (Exception e) {
            Application.log().addGeneral(TAG,
                                         "Unable to parse integer: " + e.getMessage(),
                                         DebugLogLevel.WARN);
            return 0;
        }
    }
}
