package com.galtario.iblib.util;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Static helpers for display density and font scale.
 */
public abstract class MathUtil {

    /**
     * Scales a dp value by the display density, e.g. 8 dp at density 2 gives 16 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Callers pass a size in dp and use the result as whole pixels for sizes, paddings and
     * margins; rounds to the nearest pixel.
     */
    public static int convertPixelToDp(int size, Context context) {
        return Math.round(convertDpToPixel(size, context));
    }

    /**
     * Keeps the text from growing past maxScale times its size when the system font scale is
     * larger; smaller font scales are left as they are.
     */
    public static void clampTextViewFontSize(TextView textView, float maxScale) {
        if (textView == null) {
            return;
        }
        float fontScale = textView.getResources().getConfiguration().fontScale;
        if (fontScale > maxScale) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() / fontScale * maxScale);
        }
    }
}
