/*
 * Orders track ids by their track-number column read as a number. Empty ids, then empty numbers,
 * come first in both directions. Any failure is logged and treated as a tie.
 */
package com.galtario.iblib.database.comparator;

import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.table.Track;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.StringUtil;

import java.util.Comparator;

public class TrackComparator implements Comparator<Object> {
    public final static String TAG = "TrackComparator";

    private final String sortOrder;

    public TrackComparator(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public int compare(Object r1, Object r2) {
        try {
            String id1 = r1.toString();
            String id2 = r2.toString();

            // Empty ids sort first
            if (id1.isEmpty() && id2.isEmpty()) {
                return 0;
            } else if (id1.isEmpty()) {
                return -1;
            } else if (id2.isEmpty()) {
                return 1;
            }

            String trackNum1 = StringUtil.deDeterminer(JsonLookup.getString("tracks", id1, Track.Columns.TRACK));
            String trackNum2 = StringUtil.deDeterminer(JsonLookup.getString("tracks", id2, Track.Columns.TRACK));

            // Turns a hyphenated number into a decimal: "2-5" becomes "2.5" and parses to 2.5, so
            // it sorts after "2" and before "3".
            trackNum1 = trackNum1.replace("-", ".");
            trackNum2 = trackNum2.replace("-", ".");

            // As with ids, empty track numbers lead regardless of direction.
            if (trackNum1.isEmpty() && trackNum2.isEmpty()) {
                return 0;
            } else if (trackNum1.isEmpty()) {
                return -1;
            } else if (trackNum2.isEmpty()) {
                return 1;
            }

            Float int1 = Float.parseFloat(trackNum1);
            Float int2 = Float.parseFloat(trackNum2);
            if (sortOrder == null || sortOrder.equals("ASC")) {
                return int1.compareTo(int2);
            } else {
                return int2.compareTo(int1);
            }
        } catch (Exception e) {
            // Any failure, such as text that Float.parseFloat rejects, is logged as a warning and
            // the pair compares equal.
            Application.log().addGeneral(TAG,
                                         "Unable to compare integer: " + e.getMessage(),
                                         DebugLogLevel.WARN);
        }

        return 0;
    }
}
