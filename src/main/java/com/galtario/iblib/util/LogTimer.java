/*
 * Logs how long ago each event in a fixed set of named events last happened. Each logLabel call
 * reports the elapsed time for every label, then restamps the label that was logged.
 */
package com.galtario.iblib.util;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

import java.util.Locale;

public class LogTimer
{
    public String TAG;
    private String[] labels;
    /**
     * Holds the time of each label's last logLabel call, at the same index as labels; 0 means the
     * label has not been logged yet.
     */
    private long[] values;

    public LogTimer(String tag, String[] labels)
    {
        this.TAG = tag;
        this.labels = labels;
        this.values = new long[labels.length];
    }

    /**
     * The first matching label is used, and a label not in the array is ignored.
     */
    public void logLabel(String label)
    {
        for (int i = 0; i < labels.length; i++)
        {
            if (labels[i].equals(label))
            {
                logValue(i);
                return;
            }
        }
    }

    private void logValue(int which)
    {
        // Reporting before stamping makes this label show the time since its previous event rather
        // than 0.
        reportTimeLog(which);
        values[which] = System.currentTimeMillis();
    }

    private void reportTimeLog(int which)
    {
        StringBuilder timings = new StringBuilder(":: " + labels[which].toUpperCase() + ":: Last event - ");

        for (int i = 0; i < labels.length; i++)
        {
            timings.append(labels[i]).append(": ").append(formatTime(getReportValue(i)));
        }
        Application.log().addGeneral(TAG, timings.toString(), DebugLogLevel.INFO);
    }

    private long getReportValue(int which)
    {
        if (values[which] == 0)
        {
            // A label never logged reports 0, which prints as "0 seconds".
            return 0;
        }
        else
        {
            return System.currentTimeMillis() - values[which];
        }
    }

    public static String formatTime(long length)
    {
        // For example, 3725000 ms gives "1 hours 2 minutes 5 seconds". Larger units that are 0 are
        // left out, seconds always appear, and leftover milliseconds are dropped.
        long seconds = (length / 1000) % 60;
        long minutes = ((length / 1000) / 60) % 60;
        long hours = (((length / 1000) / 60) / 60) % 24;
        long days = (((length / 1000) / 60) / 60) / 24;

        String time = "";

        if (days > 0)
        {
            time += String.format(Locale.getDefault(), "%d days ", days);
        }
        if (hours > 0)
        {
            time += String.format(Locale.getDefault(), "%d hours ", hours);
        }
        if (minutes > 0)
        {
            time += String.format(Locale.getDefault(), "%d minutes ", minutes);
        }
        time += String.format(Locale.getDefault(), "%d seconds ", seconds);

        return time;
    }
}
