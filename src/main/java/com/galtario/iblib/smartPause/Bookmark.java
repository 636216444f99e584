/*
 * Holds one saved playback point (position, pause time and device) that Gson reads and writes
 * under the keys position, paused_on and device.
 */
package com.galtario.iblib.smartPause;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class Bookmark {
    @SerializedName("position") Double position;
    /**
     * Exposed as getTimestamp/setTimestamp, while the JSON key stays paused_on.
     */
    @SerializedName("paused_on") Long paused_on;
    @SerializedName("device") String device;

    public Double getPosition() {
        // A missing position, such as absent "position" JSON, reads as 0.0 rather than null.
        return Objects.requireNonNullElse(position, 0.0);
    }

    public void setPosition(Double position) {
        this.position = position;
    }

    public Long getTimestamp() {
        return paused_on;
    }

    public void setTimestamp(Long timestamp) {
        this.paused_on = timestamp;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public Bookmark(Double position, Long timestamp, String device) {
        this.position = position;
        this.paused_on = timestamp;
        this.device = device;
    }
}
