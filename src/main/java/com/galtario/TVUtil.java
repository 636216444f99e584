/*
 * Focus-change helpers for TV controls that restyle a view when it gains or loses focus.
 */
package com.galtario;

import android.view.View;
import android.widget.Button;

import androidx.core.content.res.ResourcesCompat;

import com.galtario.iblib.Application;

public class TVUtil {

    public static void handleControlButtonFocus(View v, Boolean hasFocus) {
        // A focused view gets the hover drawable, themed by the view's own context. Losing focus
        // clears the background entirely, including one set in the layout. A null hasFocus throws
        // on unboxing.
        if (hasFocus) {
            v.setBackground(ResourcesCompat.getDrawable(Application.getContext().getResources(), R.drawable.transport_control_tv_hover_background, v.getContext().getTheme()));
        } else {
            v.setBackground(null);
        }
    }

    /**
     * v must be a Button, or the cast throws ClassCastException.
     */
    public static void handleMenuButtonFocus(View v, Boolean hasFocus) {
        if (hasFocus) {
            ((Button) v).setTextColor(Application.getContext().getColor(R.color.headline));
        } else {
            ((Button) v).setTextColor(Application.getContext().getColor(R.color.headline));
        }
    }
}
