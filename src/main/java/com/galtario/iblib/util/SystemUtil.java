/*
 * Queries device and system state through Android system services, global settings and build
 * constants, and applies a few window and widget tweaks. Many methods read the shared Application
 * context; activity- and window-based ones use the objects passed in. Several checks return a
 * fixed fallback when a system service is unavailable, and each picks its own default.
 * setWindowTheme combines the theme and night-mode preferences with isNightMode to choose how the
 * system bars are drawn.
 */
package com.galtario.iblib.util;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galtario.iblib.Application;
import com.galtario.iblib.NetworkConnectivity;
import com.galtario.iblib.R;
import com.galtario.iblib.debug.DebugLogLevel;

import java.io.File;

public abstract class SystemUtil {
    public static final String TAG = "SystemUtil";

    public static String getDeviceName() {
        try {
            //get the device name user set rather than the baked in name (in case they've renamed it).
            return Settings.Global.getString(Application.getContext().getContentResolver(), Settings.Global.DEVICE_NAME);
        } catch (Exception e) {
            //if we fail just return a generic Android Device
            return "Android Device";
        }
    }


    /**
     * True only when the audio manager exists and reports Bluetooth A2DP audio as on.
     */
    public static boolean isBluetoothActive() {
        AudioManager audioManager = getAudioManager();
        if (audioManager != null) {
            return audioManager.isBluetoothA2dpOn();
        }
        return false;
    }

    public static AudioManager getAudioManager() {
        return (AudioManager) Application.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Hides the keyboard using the focused view's window token; does nothing without an activity,
     * input service or focused view.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView != null) {
            imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
        }
    }

    /**
     * Checks visibility first because toggleSoftInput would hide a keyboard that is already
     * showing; SHOW_FORCED keeps it up until it is explicitly hidden.
     */
    public static void showSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (!isKeyboardShowing(activity.getWindow().getDecorView(), activity)) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }


    /**
     * Compares the bottom of the visible frame with the root height. With a 2000 px root, a frame
     * bottom of 1200 leaves an 800 px gap, above the 300 px threshold, so the result is true; a
     * bottom of 1900 leaves only 100 px, so it is false.
     */
    public static boolean isKeyboardShowing(View activityRootView, Activity activity) {
        Rect r = new Rect();
        activityRootView.getWindowVisibleDisplayFrame(r);
        int screenHeight = activityRootView.getRootView().getHeight();
        int heightDiff = screenHeight - r.bottom;

        boolean hasShows = heightDiff > screenHeight * 0.15;//roughly the height of a soft keyboard.
        return hasShows;
    }

    public static boolean isCarUiMode() {
        UiModeManager uiModeManager = (UiModeManager) Application.getContext().getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Masks the screen-size bits, so both LARGE and XLARGE count as a tablet; isLargeTablet below
     * accepts only XLARGE.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLargeTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * A missing setting defaults to 0, which reads as off.
     */
    public static boolean isAirplaneMode() {
        return Settings.Global.getInt(Application.getContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Case-insensitive substring check on the manufacturer string; isSamsungDevice does the same.
     */
    public static boolean isAmazonDevice() {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer != null && manufacturer.toLowerCase().contains("amazon")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSamsungDevice() {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer != null && manufacturer.toLowerCase().contains("samsung")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only SUCCESS counts, so states such as an update being required return false.
     */
    public static boolean hasGooglePlayServices() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(Application.getContext()) == com.google.android.gms.common.ConnectionResult.SUCCESS;
    }

    public static boolean isTVDevice() {
        UiModeManager uiModeManager = (UiModeManager) Application.getContext().getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Logs an error and returns false when PowerManager is missing; otherwise asks about this
     * app's own package.
     */
    public static boolean isIgnoringBatteryOptimizations() {
        PowerManager powerManager = (PowerManager) Application.getContext().getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            Application.log().addGeneral(TAG, "Unable to check battery optimization (null PowerManager)", DebugLogLevel.ERROR);
            return false;
        }
        return powerManager.isIgnoringBatteryOptimizations(Application.getContext().getPackageName());
    }

    /**
     * Only an explicit night configuration returns true; undefined and unknown values return
     * false.
     */
    public static boolean isNightMode() {
        switch (Application.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES: return true;
            case Configuration.UI_MODE_NIGHT_NO: return false;
            case Configuration.UI_MODE_NIGHT_UNDEFINED: return false;
            default: return false;
        }
    }

    public static boolean isLocked() {
        KeyguardManager km = (KeyguardManager) Application.getContext().getSystemService(Context.KEYGUARD_SERVICE);
        if (km == null) {
            return false;
        }
        return km.isKeyguardLocked();
    }

    /**
     * Assumes awake (true) when PowerManager is missing; otherwise reports whether the device is
     * interactive.
     */
    public static boolean isAwake() {
        PowerManager powerManager = (PowerManager) Application.getContext().getSystemService(Context.POWER_SERVICE);
        boolean awake = true;
        if (powerManager != null) {
            awake = powerManager.isInteractive();
        } else {
            Application.log().addGeneral(TAG, "Power manager not available for awake status", DebugLogLevel.ERROR);
        }
        return awake;
    }

    /**
     * Unlike isAwake, the missing-PowerManager fallback is true, so callers see the device as
     * dozing.
     */
    public static boolean isDozing() {
        PowerManager powerManager = (PowerManager) Application.getContext().getSystemService(Context.POWER_SERVICE);
        boolean dozeMode = true;
        if (powerManager != null) {
            dozeMode = powerManager.isDeviceIdleMode();
        } else {
            Application.log().addGeneral(TAG, "Power manager not available for awake status", DebugLogLevel.ERROR);
        }
        return dozeMode;
    }

    /**
     * True when the restrict-data preference is on and the shared connectivity flag reports no
     * Wi-Fi.
     */
    public static Boolean isBlockingData() {
        return Application.preferences().getRestrictData() && !NetworkConnectivity.HAS_WIFI;
    }

    /**
     * Sets the text colour on each EditText child, the field that shows the picked value, and
     * redraws the picker; a failure is logged and the loop goes on to the next child.
     */
    public static void numberPickerColorHackalacker(int theColor, NumberPicker picker) {
        final int count = picker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = picker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    ((EditText) child).setTextColor(theColor);
                    picker.invalidate();
                } catch (Exception e) {
                    Application.log().addGeneral(TAG, "Unable to set picker color " + e.getMessage(), DebugLogLevel.WARN);
                }
            }
        }
    }

    /**
     * Converts the width to dp as pixels divided by density: 1080 px at 2.625 gives about 411 dp,
     * so 2 columns; 1600 px at 2.0 gives 800 dp, so 4. With a null activity the metrics stay at
     * zero, so 0/0 gives NaN, every comparison fails, and the default 2 is returned.
     */
    public static int getTileColumns(Activity activity) {
        int defaultColumns = 2;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if(activity != null) {
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        }
        float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;

        if(screenWidthDp >= 1200) {
            return 6;
        }else if(screenWidthDp >= 1000) {
            return 5;
        }else if(screenWidthDp >= 800) {
            return 4;
        }else if(screenWidthDp >= 600) {
            return 3;
        }else {
            return defaultColumns;
        }
    }

    /**
     * On API 30 and later the height is the top of the given window's visible frame, so w must be
     * non-null there. Older versions read the system "status_bar_height" dimension and return 0 if
     * it is absent.
     */
    public static int getStatusBarHeight(Context c, Window w) {
        int result = 0;
        //Code for API 30+ edge to edge
        //Old versions still calculate the old way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect rectangle = new Rect();
            Window window = w;
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            result = rectangle.top;
        } else {
            int resourceId = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = c.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    public static void setWindowTheme(Window w) {
        if (w != null) {
            // Clearing the translucent flag and enabling system bar backgrounds lets the window
            // paint the bar colours set below.
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            w.setStatusBarColor(Color.TRANSPARENT);
            w.setNavigationBarColor(ColorUtil.getAttrColor(w.getContext(), R.attr.themeColorBackground));
            // Full-screen layout draws content under the transparent status bar;
            // getStatusBarHeight gives the inset needed to pad it.
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            // light theme with day colours gets dark system bar icons
            if (Application.preferences().getTheme().equals(0) &&
                    (Application.preferences().getNightMode().equals(1) ||
                            (Application.preferences().getNightMode().equals(-1) && !SystemUtil.isNightMode()))) {
                // Applied only when the theme preference is 0 and the night-mode preference is 1,
                // or -1 while the system is not in night mode; every other combination keeps the
                // default icons.
                option |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            w.getDecorView().setSystemUiVisibility(option);
        }
    }

    /**
     * Free bytes come from block size times available blocks, both as longs; any failure, such as
     * an invalid path, is logged and returns -1.
     */
    public static long getUsableSpace(File file) {
        try {
            StatFs stat = new StatFs(file.getPath());
            return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        } catch (Exception e) {
            Application.log().addGeneral(TAG, "Unable to get storage space " + e.getMessage(), DebugLogLevel.ERROR);
            return -1;
        }
    }

    /**
     * Builds a new pretty-printing Gson on each call and serializes the object's fields by
     * reflection.
     */
    public static String debugLogObject(Object objectForDebug) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(objectForDebug);
    }
}
