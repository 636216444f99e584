/*
 * Orders Session objects in tiers: this device's session, the connected session, sessions flagged
 * by isChromecast or isChromecastSession, sessions whose client contains a fixed marker, connected
 * sessions, joinable sessions, then the rest. Each test returns as soon as either side qualifies,
 * so the order of the blocks in compare is the tier order. Ties within a tier mostly fall to
 * compareDate, which puts the most recent last login first. One date format, set to UTC in the
 * constructor, is reused for every parse.
 */
package com.galtario.iblib.database.comparator;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.model.Session;
import com.galtario.iblib.debug.DebugLogLevel;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SessionComparator implements Comparator<Object> {
    public final static String TAG = "SessionComparator";

    /**
     * Reads last-login text of the form year-month-day hour:minute:second; the constructor
     * switches it to UTC so both sides are read in the same zone.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private final String connectedSessionId;
    private final String thisDeviceSessionId;

    public SessionComparator(String connectedSessionId, String thisDeviceSessionId) {
        this.connectedSessionId = connectedSessionId;
        this.thisDeviceSessionId = thisDeviceSessionId;

        format.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * The casts are unchecked, so any element that is not a Session throws ClassCastException.
     */
    @Override public int compare(Object o1, Object o2) {
        Session session1 = (Session) o1;
        Session session2 = (Session) o2;

        // This device: goes first
        if (session1.getSessionUuid() != null) {
            if (session1.getSessionUuid().equals(thisDeviceSessionId)) {
                return -1;
            }
        }

        if (session2.getSessionUuid() != null) {
            if (session2.getSessionUuid().equals(thisDeviceSessionId)) {
                return 1;
            }
        }

        // Connected device: goes first
        if (session1.getSessionUuid() != null) {
            // Only reached when neither session is this device's, because the checks above have
            // already returned.
            if (session1.getSessionUuid().equals(connectedSessionId) && !session1.getSessionUuid().equals(thisDeviceSessionId)) {
                return -1;
            }
        }

        if (session2.getSessionUuid() != null) {
            if (session2.getSessionUuid().equals(connectedSessionId) && !session2.getSessionUuid().equals(thisDeviceSessionId)) {
                return 1;
            }
        }

        // Chromecast devices must go before Cast and non-cast devices
        if ((session1.isChromecast() || session1.isChromecastSession()) && (session2.isChromecast() || session2.isChromecastSession())) {

            // Within chromecasts, the most recent one goes first
            if (session1.isChromecastSession() && session2.isChromecastSession()) {
                // Both are flagged by isChromecastSession, so the later last login comes first.
                return compareDate(session1, session2);
            }

            // Order Chromecast devices
            if (session1.isChromecastSession() && !session2.isChromecastSession()) {
                return -1;
            } else if (!session1.isChromecastSession() && session2.isChromecastSession()) {
                return 1;
            } else {
                // Neither is flagged by isChromecastSession, so both qualified through
                // isChromecast alone; they are ordered by device name, case-sensitive.
                return session1.getDevice_name().compareTo(session2.getDevice_name());
            }
        } else if (session1.isChromecast() || session1.isChromecastSession()){
            return -1;
        } else if (session2.isChromecast() || session2.isChromecastSession()){
            return 1;
        }

        if (session1.getClient() != null) {
            // The client match ignores case because the client name is lowercased first.
            if (session1.getClient().toLowerCase().contains("sonos")) {
                if (session2.getClient() != null && session2.getClient().toLowerCase().contains("sonos")) {
                    return compareDate(session1, session2);
                }
                return -1;
            }
        }

        if (session2.getClient() != null) {
            if (session2.getClient().toLowerCase().contains("sonos")) {
                return 1;
            }
        }

        // Connected devices next
        if (session1.isConnected() && session2.isConnected()) {
            return compareDate(session1, session2);
        }

        if (session1.isConnected()) {
            return -1;
        } else if (session2.isConnected()) {
            return 1;
        }

        // Joinable devices next
        if (session1.isJoinable() && session2.isJoinable()) {
            return compareDate(session1, session2);
        }

        if (session1.isJoinable()) {
            return -1;
        } else if (session2.isJoinable()) {
            return 1;
        }

        // Order all other devices by date
        return compareDate(session1, session2);
    }

    /**
     * Returns a negative value when session1 should come first. A missing lastLogin sorts ahead of
     * any present one; two present values are parsed and compared in reverse, so the later login
     * gives a negative result and comes first.
     */
    private int compareDate(Session session1, Session session2) {

        try {
            String date1 = session1.getLastLogin();
            String date2 = session2.getLastLogin();

            int comparison = 0;
            if (date1 == null && date2 == null) {
                return 0;
            } else if (date1 == null) {
                return -1;
            } else if (date2 == null) {
                return 1;
            }

            Date d1 = format.parse(date1);
            Date d2 = format.parse(date2);

            if (d1 == null && d2 == null) {
                comparison = 0;
            } else if (d1 == null) {
                comparison = -1;
            } else if (d2 == null) {
                comparison = 1;
            } else {
                comparison = d2.compareTo(d1);
            }
            return comparison;
        } catch (Exception e) {
            // Text the format rejects is logged as an error and the pair is treated as equal.
            Application.log().addGeneral(TAG,
                                         "Unable to parse " + e.getMessage(),
                                         DebugLogLevel.ERROR);
        }
        return 0;
    }
}
