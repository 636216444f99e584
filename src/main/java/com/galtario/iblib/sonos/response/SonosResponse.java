package com.galtario.iblib.sonos.response;

/**
 * Base of the Sonos replies. Sonos bodies carry none of these fields: a parsed 200 reply keeps
 * success true, and SonosApi sets all three on a failure (code 0 when no reply was read).
 */
@SuppressWarnings("unused")
public class SonosResponse {

    private transient boolean success = true;

    private transient String message;

    private transient int code;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
