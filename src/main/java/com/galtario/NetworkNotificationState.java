/*
 * Maps numeric load status codes to notification states, each of which carries a numeric id and a
 * string resource for its message text. fromLoadStatusCode picks the state, and
 * isStatusCodeSuccessful splits the states into the two treated as success and the rest.
 */
package com.galtario;

public enum NetworkNotificationState {
    NO_STATE(0, R.string.ib_network_notification_no_state),
    CONNECTED(1, R.string.ib_network_notification_connected),
    WAITING(2, R.string.ib_network_notification_waiting),
    RETRYING(3, R.string.ib_network_notification_retrying),
    ERROR(4, R.string.ib_network_notification_error),
    AIRPLANE(5, R.string.ib_network_notification_airplane),
    INVALID_FILE_FORMAT(6, R.string.ib_network_notification_invalid_file_format_original),
    CORRUPT_FILE(7, R.string.ib_network_notification_corrupt_file),
    PLAYBACK_HICCUP(9, R.string.ib_network_notification_hiccup);

    public static final String TAG = NetworkNotificationState.class.getSimpleName();

    private final int id;
    private final int textResourceId;

    public int getId() {
        return id;
    }

    public int getTextResourceId() {
        return textResourceId;
    }

    NetworkNotificationState(int id, int textResourceId) {
        this.id = id;
        this.textResourceId = textResourceId;
    }

    /**
     * Any code not listed, such as 200 or 404, maps to CONNECTED. AIRPLANE and PLAYBACK_HICCUP are
     * never returned here.
     */
    public static NetworkNotificationState fromLoadStatusCode(int loadStatusCode) {

		// 500 is checked before the switch and yields RETRYING, the same result as codes 3 to 5.
		if (loadStatusCode == 500) {
			return RETRYING;
		}

        switch (loadStatusCode) {
            case 1:
            case 2:
                return ERROR;
            case 1005:
                return INVALID_FILE_FORMAT;
            case 1008:
            case 2000:
                return CORRUPT_FILE;
            case 6:
            case 7:
                return WAITING;
            case 3:
            case 4:
            case 5:
                return RETRYING;
            default:
                return CONNECTED;
            // Though it is written after default, case 0 is still matched exactly, because a
            // switch checks every case label before falling to default.
            case 0:
                return NO_STATE;
        }
    }

    /**
     * Only CONNECTED and NO_STATE count as success. A null state throws NullPointerException when
     * the switch reads it.
     */
    public static boolean isStatusCodeSuccessful(NetworkNotificationState networkNotificationState) {
        switch(networkNotificationState) {
            case CONNECTED:
            case NO_STATE:
                return true;
        }
        return false;
    }
}
