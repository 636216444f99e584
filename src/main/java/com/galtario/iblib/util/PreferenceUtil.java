/*
 * Derives UI labels and playback decisions from the stored preferences, together with the current
 * network state, the HomeAudio connection and the track cache.
 */
package com.galtario.iblib.util;

import android.content.Context;

import com.galtario.iblib.Application;
import com.galtario.iblib.NetworkConnectivity;
import com.galtario.iblib.R;
import com.galtario.iblib.cache.CacheItem;
import com.galtario.iblib.cache.CacheState;
import com.galtario.iblib.homeAudio.HomeAudio;

public class PreferenceUtil {


    public static boolean isStreamingOnly()
    {
        // The settings matter only when HomeAudio.isConnectedToSelf() is true. In that case
        // HAS_WIFI chooses between the Wi-Fi and cellular download-streaming setting, and the
        // result is that setting negated; otherwise the result is always true.
        if (HomeAudio.isConnectedToSelf())
        {
            return !(NetworkConnectivity.HAS_WIFI ? Application.preferences().getDownloadStreamingWifi() : Application.preferences().getDownloadStreamingCell());
        }

        return true;
    }

    public static String getShowTracksLabel(Context context)
    {
        // 2 is the all-tracks default. The download-only setting is checked first, so it wins when
        // both it and the not-downloaded setting are on.
        int showTracks = 2;
        if (Application.preferences().getDownloadOnly())
        {
            showTracks = 0;
        }
        else if (Application.preferences().getNonDownloadedOnly())
        {
            showTracks = 1;
        }

        switch (showTracks)
        {
            case 0:
                return context.getResources().getString(R.string.ib_display_tracks_downloaded_desc);
            case 1:
                return context.getResources().getString(R.string.ib_display_tracks_not_downloaded_desc);
            case 2:
            default:
                return context.getResources().getString(R.string.ib_display_tracks_all_desc);
        }
    }

    public static String getKeepAwakeLabel(Context context)
    {
        String[] awakeOptions = context.getResources().getStringArray(R.array.ib_keep_screen_awake_options);
        int selectedAwake = Application.preferences().getKeepAwake();
        // The stored value indexes the options array directly, so it must lie within the array's
        // bounds.
        return awakeOptions[selectedAwake];
    }

    public static boolean shouldShowDownloadIcon(Long trackId)
    {
        // With this setting on, every track shows the icon. Otherwise only a track whose cache
        // entry is not NOT_CACHED and is not a streaming preload shows it, and a track with no
        // cache entry does not.
        if (Application.preferences().getShowTrackDownloadIcons())
        {
            return true;
        }

        CacheItem item = Application.cache().getTrack(trackId);

        if (item != null)
        {
            if (item.getCacheState() != CacheState.NOT_CACHED)
            {
                return !item.isStreamingPreLoad();
            }
        }

        return false;
    }

    /**
     * True when the Wi-Fi setting is 1 while on Wi-Fi, or when the cell setting is 1 off Wi-Fi, as
     * the stream's quality is picked.
     */
    public static boolean isHLS() {
        return NetworkConnectivity.HAS_WIFI ? Application.preferences().getKBPSStreamingWifi().equals(1)
                : Application.preferences().getKBPSStreamingCell().equals(1);
    }
}
