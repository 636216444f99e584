/*
 * Shows a mute button and a volume seekbar and passes their events to listeners supplied by the
 * caller. The constructors only call super, so init must run before any other method, or the
 * button and seekbar fields are still null. The seekbar scale depends on where volume is
 * controlled: a fixed 0–100 range built from the stored cast volume, or the system volume range
 * fetched in the background.
 */
package com.galtario.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.util.ColorUtil;
import com.galtario.iblib.util.task.GetSystemVolumeTask;

public class FullPlayerVolumeLayout extends LinearLayout
{
    private View view;

    private ImageButton muteButton;
    private SeekBar volumeSeekbar;

    public FullPlayerVolumeLayout(Context context)
    {
        super(context);
    }

    public FullPlayerVolumeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public FullPlayerVolumeLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inflates the layout into this view, wires the caller's listeners, then seeds the seekbar
     * with the current volume.
     */
    public void init(Context context, OnClickListener muteListener, SeekBar.OnSeekBarChangeListener seekbarListener)
    {
        final int layout = R.layout.fullscreen_player_volume;
        inflate(context, layout, this);

        view = this.findViewById(R.id.fullscreen_player_volume_layout);

        muteButton = view.findViewById(R.id.fullscreen_player_mute_button);
        muteButton.setOnClickListener(muteListener);

        volumeSeekbar = view.findViewById(R.id.fullscreen_player_volume_seekbar);
        volumeSeekbar.setOnSeekBarChangeListener(seekbarListener);

        updateVolumeSeekbar();
    }

    public void updateMuted(boolean isMuted)
    {
        // Muting tints the button with the primary colour and drops the bar to zero. Unmuting only
        // changes the tint and leaves the bar where it is until updateVolumeSeekbar or
        // setVolumeSeekBar moves it.
        if (isMuted)
        {
            muteButton.setColorFilter(
                    ColorUtil.getAttrColor(getContext(), R.attr.themeColorPrimary));
            volumeSeekbar.setProgress(0);
        }
        else
        {
            muteButton.setColorFilter(
                    ColorUtil.getAttrColor(getContext(), R.attr.themeColorGreyscale));
        }
    }

    public void updateVolumeSeekbar()
    {
        if (Application.preferences().getChromecastActive() && !Application.preferences().getCCVolumeControl())
        {
            // The stored cast volume is read as a 0–1 fraction on a 0–100 bar; for example 0.37
            // becomes progress 37, and the int cast drops any remaining fraction.
            volumeSeekbar.setMax(100);
            volumeSeekbar.setProgress(
                    (int)(Application.preferences().getChromecastLastVolume() * 100));
        }
        else
        {
            // The task reports the current and maximum system volume; the max is set first because
            // a SeekBar clamps progress to its current max.
            new GetSystemVolumeTask((volume, maxVolume) -> {
                volumeSeekbar.setMax(maxVolume);
                volumeSeekbar.setProgress(volume);
            }).execute();
        }
    }

    /**
     * The value is taken in whatever scale the bar's current max uses.
     */
    public void setVolumeSeekBar(int volume)
    {
        volumeSeekbar.setProgress(volume);
    }
}
