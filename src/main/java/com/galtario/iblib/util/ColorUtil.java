/*
 * Reads values from theme attributes of the given context. Both public methods share
 * resolveThemeAttr, which follows references, then either load the referenced color resource or
 * return its id.
 */
package com.galtario.iblib.util;

import android.content.Context;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

public class ColorUtil {
    public static int getAttrColor(Context context, int attr) {
        TypedValue typedValue = resolveThemeAttr(context, attr);
        if (typedValue.resourceId != 0) {
            return ContextCompat.getColor(context, typedValue.resourceId);
        }
        // No resource id means the attribute held a literal value, returned as is from data.
        return typedValue.data;
    }
    
    public static int getAttrColorRes(Context context, int attr) {
        TypedValue typedValue = resolveThemeAttr(context, attr);
        if (typedValue.resourceId != 0) {
            return typedValue.resourceId;
        }
        // 0 means the attribute resolved to a literal value with no resource behind it.
        return 0;
    }
    
    private static TypedValue resolveThemeAttr(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue;
    }
}
