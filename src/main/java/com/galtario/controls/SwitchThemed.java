/*
 * SwitchCompat that uses the app's own track and thumb drawables, resolved against the context
 * theme, whichever constructor creates it. Everything else is left to SwitchCompat.
 */
package com.galtario.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;

import com.galtario.R;

public class SwitchThemed extends SwitchCompat {

    public SwitchThemed(Context context) {
        super(context);
        init(context);
    }

    public SwitchThemed(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwitchThemed(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Runs after super, so these drawables replace any track or thumb set through XML attributes.
     */
    private void init(Context context) {
        setTrackDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.switch_track, context.getTheme()));
        setThumbDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.switch_thumb, context.getTheme()));
    }
}
