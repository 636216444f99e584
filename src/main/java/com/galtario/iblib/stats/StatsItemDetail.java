package com.galtario.iblib.stats;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An analytics item storing event detail data
 *
 */
public class StatsItemDetail
{
    @SerializedName("event") private String event;
    /**
     * Stored in UTC as "yyyy-MM-dd HH:mm:ss".
     */
    @SerializedName("ts") private String timestamp;
    @SerializedName("msg") private String message;
    @SerializedName("motion_code") private Integer motionCode;

    public String getEvent()
    {
        return event;
    }

    public String getTimestamp()
    {
        return timestamp;
    }

    public String getMessage()
    {
        return message;
    }

    public StatsItemDetail(final String event, final String message, final Integer motionCode)
    {
        this.event = event;
        this.motionCode = motionCode;

        // A null message leaves msg unset.
        if (message != null)
        {
            this.message = message;
        }

        //Store the timestamp as a string in UTC TZ
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // This is the time the object was built, not the time passed to Stats.setData, so the two
        // can differ.
        timestamp = sdf.format(System.currentTimeMillis());
    }
}
