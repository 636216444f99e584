/*
 * Formats and normalizes text for display, sorting and search. It strips or moves leading articles
 * according to user preferences, folds accents, and turns seconds, byte counts, session data and
 * track lists into readable strings. Several helpers read the shared Application preferences at
 * each call, so their output follows the current ignore-prefix setting. getRuntime sums track
 * lengths with calculateTrackIdRuntime, formats the total with getDisplayTime and inserts it into
 * plural resources. The bitrate helpers read a rate from the first path segment of a track URL and
 * fall back to 128.
 */
package com.galtario.iblib.util;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;

import com.galtario.iblib.Application;
import com.galtario.iblib.R;
import com.galtario.iblib.api.model.Session;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;

import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public abstract class StringUtil {
    private static final String TAG = "StringUtil";
    /**
     * Matches one ASCII punctuation character; deDeterminer replaces each match with a space
     * before checking for articles.
     */
    private static final String punctuationRegex = "\\p{Punct}";

    /**
     * Default articles, used only when the preference list cannot be read; callers trim each entry
     * before matching, so the trailing spaces here don't matter.
     */
    public static final String[] determiners = {"The ", "the ", "A ", "a ", "An ", "an "};

    public static final Pattern punctuationPattern = Pattern.compile(punctuationRegex);

    /**
     * Matches runs of combining marks; after NFKD decomposition, removing them strips accents, so
     * "é" becomes "e".
     */
    public static final Pattern searchInputFilter = Pattern.compile("\\p{M}+");

    /**
     * Lowercases s. When the ignore-prefix preference is on, it also turns punctuation into spaces
     * and drops the first listed article that is followed by a space. Example with list "the,a":
     * "The Beatles!" becomes "the beatles " and then "beatles ". With the preference off, the text
     * is only lowercased and keeps its punctuation.
     */
    public static String deDeterminer(final String s) {
        final String lower = s.toLowerCase();
        String[] determinerPrefixes = determiners;
        try {
            // The comma-separated preference list replaces the defaults; if reading it throws, the
            // defaults stay and the failure is logged silently.
            determinerPrefixes = Application.preferences().getIgnorePrefixList().split(",");
        } catch (Exception e) {
            Application.log().silentFail(e);
        }
        String filtered = lower;
        if (Application.preferences().getIgnorePrefix()) {
            filtered = punctuationPattern.matcher(lower).replaceAll(" ");
            for (String word : determinerPrefixes) {
                // The trimmed entry plus one space must lead the text, so "the" strips "the wall"
                // but not "theory"; the first matching entry in list order wins.
                if (filtered.toLowerCase().startsWith(word.trim().toLowerCase().concat(" "))) {
                    return filtered.substring(word.trim().toLowerCase().concat(" ").length());
                }
            }
        }
        return filtered;
    }

    /**
     * Same as the other overload, but the caller supplies the article list and pattern, so they
     * aren't rebuilt for each string; the ignore-prefix preference is still read on every call.
     */
    public static String deDeterminer(final String s, final String[] determinerPrefixes, final Pattern preferencePattern) {
        final String lower = s.toLowerCase();
        String filtered = lower;
        if (Application.preferences().getIgnorePrefix()) {
            filtered = preferencePattern.matcher(lower).replaceAll(" ");
            for (String determinerPrefix : determinerPrefixes) {
                if (filtered.startsWith(determinerPrefix.trim().toLowerCase().concat(" "))) {
                    return filtered.substring(determinerPrefix.trim().toLowerCase().concat(" ").length());
                }
            }
        }
        return filtered;
    }

    // support of prefixes like "The"
    // show what was in the prefix at the end so we can sort while keeping the ordering and usability.
    public static String androidAutoSortBlocker(String s) {
        // The preference is checked before the null test, so with it off a null s comes back as
        // null, and with it on null or empty gives "". Matching ignores case, but the tail keeps
        // its original case: "The Wall" becomes "Wall, The" and "An Apple" becomes "Apple, An".
        if (Application.preferences().getIgnorePrefix()) {
            if (s == null || s.isEmpty()) {
                return "";
            }
            String lower = s.toLowerCase();
            if (lower.startsWith("the ")) {
                return s.substring(4) + ", The";
            } else if (lower.startsWith("a ")) {
                return s.substring(2) + ", A";
            } else if (lower.startsWith("an ")) {
                return s.substring(3) + ", An";
            }
        }
        return s;
    }

    /**
     * NFKD splits accented and compatibility characters into base letters plus combining marks,
     * which the filter then removes. Lowercasing in Locale.ROOT keeps the result independent of
     * device language. A null input is returned unchanged.
     */
    public static String normalize(String input) {
        if (input == null) {
            return input;
        }
        input = Normalizer.normalize(input, Normalizer.Form.NFKD);
        return searchInputFilter.matcher(input).replaceAll("").toLowerCase(Locale.ROOT).trim();
    }

    /**
     * time is in seconds. Hours are never padded, and minutes are padded to two digits whenever
     * hours show. Examples: 3725 gives "1:02:05"; 125 gives "2:05" without padding or "02:05" with
     * it; -125 gives "-2:05".
     */
    public static String getDisplayTime(long time, boolean minuteZeroPadding) {
        boolean negativeDuration = time < 0;
        if (negativeDuration) {
            time = Math.abs(time);
        }//work with the absolute value so it doesn't mess up our math
        long hours = time / 3600;
        long minutes = (time % 3600) / 60;
        long seconds = (time % 3600) % 60;
        String minuteDoubleZero = "%02d";
        if (!minuteZeroPadding) {
            minuteDoubleZero = "%1d";
        }
        String template;
        if (hours > 0) {
            template = (minuteZeroPadding ? "%01d" : "%1d") + ":%02d:%02d";
        } else {
            template = "" + minuteDoubleZero + ":%02d";
        }
        if (negativeDuration) {
            template = "-" + template;
        }//and we add the negative back in
        if (hours > 0) {
            return String.format(Locale.getDefault(), template, hours, minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), template, minutes, seconds);
        }
    }

    /**
     * Picks a 1024-based unit from the logarithm of the rate in base 1024, then scales by that
     * power. For example, 1536 gives a ratio near 1.05, so magnitude 1 and "1.50 KB/s"; 500 gives
     * "500.00 B/s". Zero or negative input returns "0" with no unit. The decimal separator follows
     * the default locale.
     */
    public static String getTransferSpeed(float bytesPerSecond) {
        String result = "0";
        if (bytesPerSecond <= 0) {
            return result;
        }
        final String[] sizes = {"B", "KB", "MB", "GB", "TB"};
        int magnitude = 0;
        try {
            magnitude = (int) (Math.log10(bytesPerSecond) / Math.log10(1024));
            magnitude = Math.max(0, Math.min(magnitude, sizes.length));
        } catch (Exception e) {
            Application.log().addGeneral(TAG, "Unable to get transfer speed unit type", DebugLogLevel.WARN);
        }
        double amount = bytesPerSecond / Math.pow(1024, magnitude);
        result = String.format(Locale.getDefault(), "%.2f %s/s", amount, sizes[magnitude]);
        return result;
    }

    /**
     * Same unit scaling as getTransferSpeed, applied to a byte count and without "/s": 1048576
     * gives magnitude 2, so "1.00 MB". Values of zero or below give "0".
     */
    public static String getFileSize(Long size) {
        String result = "0";
        if (size <= 0) {
            return result;
        }//in the case of an arbitrary -1 value
        final String[] sizes = {"B", "KB", "MB", "GB", "TB"};
        int magnitude = 0;
        try {
            magnitude = (int) (Math.log10(size) / Math.log10(1024));
            magnitude = Math.max(0, Math.min(magnitude, sizes.length));
        } catch (Exception e) {
            Application.log().addGeneral(TAG, "Unable to get file size", DebugLogLevel.WARN);
        }
        double amount = size / Math.pow(1024, magnitude);
        result = String.format(Locale.getDefault(), "%.2f %s", amount, sizes[magnitude]);
        return result;
    }

    /**
     * Parses the last login as "yyyy-MM-dd HH:mm:ss" and renders it relative to now with
     * DateUtils, abbreviated, at one-second granularity. A missing or unparsable value leaves
     * "Unknown"; the "Last Activity: " prefix is always added.
     */
    public static String calculateLastActivity(Session s) {
        String lastActivity = "Unknown";
        if (s.getLastLogin() != null) {
            try {
                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());//Dates are UTC
                // Without the UTC zone, parsing would use the device zone and shift the relative
                // time by the local offset.
                sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date lastActive = sdfDate.parse(s.getLastLogin());
                Date currentDate = new Date(System.currentTimeMillis());
                if (lastActive != null) {
                    lastActivity = DateUtils.getRelativeTimeSpanString(lastActive.getTime(), currentDate.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                }
            } catch (Exception e) {
                Application.log().addGeneral(TAG, "unable to convert date " + e.getMessage(), DebugLogLevel.WARN);
            }
        }
        return "Last Activity: " + lastActivity;
    }

    /**
     * Uses the location, else the remote address, else "Unknown", always prefixed with "from ".
     */
    public static String getLastLocation(Session s) {
        String lastLocation = "Unknown";
        if (s.getLocation() != null) {
            lastLocation = s.getLocation();
        } else if (s.getRemote_addr() != null) {
            lastLocation = s.getRemote_addr();
        }
        return "from " + lastLocation;
    }

    /**
     * Converts each entry to a track id with LongUtil.validateLong and adds its looked-up length;
     * getRuntime passes the total to getDisplayTime, which treats it as seconds.
     */
    public static int calculateTrackIdRuntime(List<Object> trackList) {
        int totalRuntime = 0;
        for (int x = 0; x < trackList.size(); x++) {
            Long trackId = LongUtil.validateLong(trackList.get(x));
            totalRuntime += JsonLookup.getTrackLength(trackId).intValue();
        }
        return totalRuntime;
    }

    /**
     * For albums, the track count selects the plural form, and a year of "0" or empty selects the
     * no-year resource. Other container types get only the bare duration. Example: 12 tracks
     * totalling 2700 pass 12, 12 and "45:00" (plus the year, if any) to the resource.
     */
    public static String getRuntime(Context c, List<Object> trackList, ContainerData containerData) {
        if (containerData.getContainerType().equals(ContainerType.ALBUM)) {
            String year = JsonLookup.getAlbumYear(containerData.getContainerId());
            if (year.equals("0") || year.isEmpty()) {
                return c.getResources().getQuantityString(R.plurals.runtime_album_no_year, trackList.size(), trackList.size(), StringUtil.getDisplayTime(StringUtil.calculateTrackIdRuntime(trackList), false));
            }
            return c.getResources().getQuantityString(R.plurals.runtime_album, trackList.size(), trackList.size(), year, StringUtil.getDisplayTime(StringUtil.calculateTrackIdRuntime(trackList), false));
        }

        return StringUtil.getDisplayTime(StringUtil.calculateTrackIdRuntime(trackList), false);
    }

    /**
     * The localized resource string serves as the DecimalFormat pattern, so the resource controls
     * the digit count and any literal text around the speed.
     */
    public static String getPlaybackSpeed(Context c, final double speed) {
        String s = c.getResources().getString(R.string.ib_playback_speed_current);
        DecimalFormat decimalFormat = new DecimalFormat(s);
        return decimalFormat.format(speed);
    }

    /**
     * A zero count uses its own plain string, because Android quantity strings in English pick the
     * "other" form for zero. Other counts pass strVal both as the quantity and as the format
     * argument.
     */
    public static String getQuantityStringWithZero(Context c, int strVal, int intResVal0, int intResValMany) {
        if (strVal == 0) {
            return c.getResources().getString(intResVal0);
        } else {
            return c.getResources().getQuantityString(intResValMany, strVal, strVal);
        }
    }

    //simple method - doesn't care about ordering or deduping.
    public static String appendArray(String base, String[] append) {
        StringBuilder sBuilder = new StringBuilder(base);
        for (String s : append) {
            sBuilder.append(", ").append(s);
        }
        return sBuilder.toString();
    }

    /**
     * Skips only entries equal to defaultRow, so ("Rock", ["Rock","Pop"]) gives "Rock, Pop";
     * repeats among the other entries are kept.
     */
    public static String appendAdditional(String defaultRow, String[] rowAdditional, boolean useAdditional) {
        if (useAdditional) {
            StringBuilder sBuilder = new StringBuilder(defaultRow);//copy the default so it doesn't get added more than once
            for (String s : rowAdditional) {
                if (!s.equals(defaultRow)) {//we take the default separately and append
                    sBuilder = new StringBuilder(appendArray(sBuilder.toString(), new String[]{s}));//call appendArray so it handles comma separation
                }
            }
            return sBuilder.toString();
        } else {
            return defaultRow;
        }
    }

    /**
     * Returns the first path segment as the rate, so a URL whose path starts with /320/ gives
     * "320". The null check must come before contains; any URL containing "/hls" gives "1", and an
     * empty or pathless URL gives "128".
     */
    public static String getRateFromTrackUrl(String trackUrl) {
        if (trackUrl == null) {
            return "128";
        } else if (trackUrl.contains("/hls")) {
            return "1";//this is the HLS stream. We consider this 1 kbps.
        } else if (trackUrl.isEmpty()) {
            return "128";
        } else {
            Uri trackUri = Uri.parse(trackUrl);
            if (!trackUri.getPathSegments().isEmpty()) {
                return trackUri.getPathSegments().get(0);
            } else {
                return "128";
            }
        }
    }

    /**
     * Only strings starting with "http" (which includes "https") are parsed; anything else gets
     * 128 directly.
     */
    public static Integer getIntRateFromTrackUrl(String trackUrl) {
        if (trackUrl.startsWith("http")) {
            String rateKbps = getRateFromTrackUrl(trackUrl);
            return getIntFromStringKbps(rateKbps);
        } else {
            return 128;
        }
    }

    /**
     * "orig" maps to 0; "320" gives 320; unparsable text such as "hls" logs an error and keeps the
     * default 128.
     */
    public static Integer getIntFromStringKbps(String stringKbps) {
        int kbps = 128;
        try {
            if (stringKbps.equals("orig")) {
                kbps = 0;
            } else {
                kbps = Integer.parseInt(stringKbps);
            }
        } catch (Exception e) {
            Application.log().addGeneral(TAG, "Error parsing bitrate: " + e.getMessage(), DebugLogLevel.ERROR);
        }
        return kbps;
    }

    /**
     * Joins the entries with no separator.
     */
    public static String debugArray (String[] arrayForDebug) {
        StringBuilder test = new StringBuilder();
        for (String s : arrayForDebug) {
            test.append(s);
        }
        return test.toString();
    }
}
