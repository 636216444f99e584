/*
 * Reports streaming usage through three fields: a boxed byte count under "bytes" and the strings
 * "rbytes" and "readable". Each has a setter, so callers can overwrite what the JSON supplied.
 */
package com.galtario.iblib.api.response;

import com.google.gson.annotations.SerializedName;

public class StreamingUsageResponse extends BaseResponse {

    @SerializedName("bytes")
    private Long bytes;

    @SerializedName("rbytes")
    private String rbytes;

    @SerializedName("readable")
    private String readable;

    public StreamingUsageResponse(boolean connectionFailure, boolean success, String message) {
        super(connectionFailure, success, message);
    }

    /**
     * Boxed, so it returns null when the JSON has no "bytes" key.
     */
    public Long getBytes() {
        return bytes;
    }

    public void setBytes(Long bytes) {
        this.bytes = bytes;
    }

    public String getRbytes() {
        return rbytes;
    }

    public void setRbytes(String rbytes) {
        this.rbytes = rbytes;
    }

    public String getReadable() {
        return readable;
    }

    public void setReadable(String readable) {
        this.readable = readable;
    }
}
