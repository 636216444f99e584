/*
 * Inflates a tappable equalizer entry with an icon tinted in the theme's greyscale colour. Each
 * tap on the control is logged and then passed to the EqualizerSettingListener, if one is set.
 */
package com.galtario.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.ColorUtil;

public class EqualizerSetting extends RelativeLayout {
    public static final String TAG = "EqualizerSetting";

    public interface EqualizerSettingListener {
        void onClick();
    }

    private EqualizerSettingListener listener;

    public void setListener(EqualizerSettingListener listener) {
        this.listener = listener;
    }

    public EqualizerSetting(Context context) {
        super(context);
        init();
    }

    public EqualizerSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EqualizerSetting(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        inflate(getContext(), R.layout.eq_setting, this);
        ImageView icon = getRootView().findViewById(R.id.eq_setting_icon);
        icon.setColorFilter(ColorUtil.getAttrColor(getContext(), R.attr.themeColorGreyscale));

        // The handler sits on the whole control, so a tap anywhere on it counts. With no listener
        // set, the tap is only logged.
        setOnClickListener(v -> {
            Application.log().addUI(TAG, "EQ", DebugLogLevel.INFO);
            if (listener != null) {
                listener.onClick();
            }
        });
    }
}
