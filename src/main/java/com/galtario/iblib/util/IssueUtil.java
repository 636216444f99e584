/*
 * Turns track problems into localized messages added to the application's issue history. Each
 * method formats a string resource with the track title from JsonLookup, and for some methods
 * display times or an attempt count. Any exception thrown while looking up the title, the resource
 * or the history is caught and logged at ERROR level, so reporting an issue doesn't propagate
 * failures to the caller.
 */
package com.galtario.iblib.util;

import com.galtario.iblib.Application;
import com.galtario.iblib.R;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.debug.DebugLogLevel;

import java.util.Locale;

public class IssueUtil {
    /**
     * Tag attached to every log entry from this class.
     */
    public static String TAG = "IssueUtil";

    /**
     * Format arguments fill in order: title, then expected time, then received time, each time
     * rendered by StringUtil.getDisplayTime with false.
     */
    public static void excessiveDuration(long trackId, int expected, int received) {
        try {
            // Locale.getDefault() makes any locale-dependent formatting follow the device locale.
            Application.issueHistory().add(String.format(Locale.getDefault(),
                    Application.getContext().getString(R.string.ib_issue_history_excessive_duration),
                    JsonLookup.getTrackTitle(trackId),
                    StringUtil.getDisplayTime(expected,false),
                    StringUtil.getDisplayTime(received,false)));
        } catch(Exception e) {
            Application.log().addGeneral(TAG, "Unable to report excessiveDuration: " + e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    /**
     * Only the track title is passed, so the resource takes a single argument.
     */
    public static void badFile(long trackId) {
        try {
            Application.issueHistory().add(String.format(Locale.getDefault(),
                    Application.getContext().getString(R.string.ib_issue_history_bad_file),
                    JsonLookup.getTrackTitle(trackId)));
        } catch(Exception e) {
            Application.log().addGeneral(TAG, "Unable to report badFile: " + e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    /**
     * Same title-only pattern as badFile, with a different message resource.
     */
    public static void incompleteDownload(long trackId) {
        try {
            Application.issueHistory().add(String.format(Locale.getDefault(),
                    Application.getContext().getString(R.string.ib_issue_history_not_completely_downloaded),
                    JsonLookup.getTrackTitle(trackId)));
        } catch(Exception e) {
            Application.log().addGeneral(TAG, "Unable to report incompleteDownload: " + e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    /**
     * Title-only report for a track whose format couldn't be validated.
     */
    public static void unsupportedFormat(long trackId) {
        try {
            Application.issueHistory().add(String.format(Locale.getDefault(),
                    Application.getContext().getString(R.string.ib_issue_history_unable_to_validate_track_unsupported),
                    JsonLookup.getTrackTitle(trackId)));
        } catch(Exception e) {
            Application.log().addGeneral(TAG, "Unable to report unsupportedFormat: " + e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    /**
     * Title-only report for a track judged corrupt during validation.
     */
    public static void corruptFile(long trackId) {
        try {
            Application.issueHistory().add(String.format(Locale.getDefault(),
                    Application.getContext().getString(R.string.ib_issue_history_unable_to_validate_track_corrupt),
                    JsonLookup.getTrackTitle(trackId)));
        } catch(Exception e) {
            Application.log().addGeneral(TAG, "Unable to report corruptFile: " + e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    /**
     * Title-only report of playback interrupted during a partial stream.
     */
    public static void partialStreaming(long trackId) {
        try {
            Application.issueHistory().add(String.format(Locale.getDefault(),
                    Application.getContext().getString(R.string.ib_issue_history_playback_interruption_partial_stream),
                    JsonLookup.getTrackTitle(trackId)));
        } catch(Exception e) {
            Application.log().addGeneral(TAG, "Unable to report partialStreaming: " + e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    /**
     * attempts follows the title as the second format argument, so the resource needs an integer
     * slot after the title.
     */
    public static void downloadFailedAfterAttempts(long trackId, int attempts) {
        try {
            Application.issueHistory().add(String.format(Locale.getDefault(),
                    Application.getContext().getString(R.string.ib_issue_history_unable_to_download_after_attempts),
                    JsonLookup.getTrackTitle(trackId), attempts));
        } catch(Exception e) {
            // playbackFailedAfterAttempts logs this same 'failedAfterAttempts' label, so the log
            // text alone doesn't show which report failed.
            Application.log().addGeneral(TAG, "Unable to report failedAfterAttempts: " + e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    /**
     * Same argument order as downloadFailedAfterAttempts: title, then attempt count.
     */
    public static void playbackFailedAfterAttempts(long trackId, int attempts) {
        try {
            Application.issueHistory().add(String.format(Locale.getDefault(),
                    Application.getContext().getString(R.string.ib_issue_history_unable_to_playback_track_after_attempts),
                    JsonLookup.getTrackTitle(trackId), attempts));
        } catch(Exception e) {
            Application.log().addGeneral(TAG, "Unable to report failedAfterAttempts: " + e.getMessage(), DebugLogLevel.ERROR);
        }
    }
}
