/*
 * Android application class that owns the app-wide singletons and hands them out through static
 * accessors. onCreate sets the instance, preferences and debug log first, then creates the network
 * monitor, Api, KronosUtil and the Wi-Fi and wake locks, and reads the package version. initialize
 * later builds the remaining data and playback objects on demand and starts Core. destroyObjects
 * nulls most of those so that a following initialize rebuilds them, while ResetUserData and
 * logoutUser wipe user state through the same objects. Each accessor reads a static field, so it
 * returns null until the step that sets that field has run.
 */
package com.galtario.iblib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import com.bumptech.glide.Glide;
import com.galtario.iblib.achievements.Achievements;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.network.NetworkQualityMonitor;
import com.galtario.iblib.cache.CacheManager;
import com.galtario.iblib.cache.tasks.ClearCacheTask;
import com.galtario.iblib.database.JsonDatabase;
import com.galtario.iblib.debug.DebugLog;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.debug.IssueHistory;
import com.galtario.iblib.debug.TrimMemoryLog;
import com.galtario.iblib.equalizer.Equalizer;
import com.galtario.iblib.messaging.Messages;
import com.galtario.iblib.ndk.Player;
import com.galtario.iblib.notificationHistory.NotificationHistory;
import com.galtario.iblib.queue.Queue;
import com.galtario.iblib.ratings.Ratings;
import com.galtario.iblib.sharedPreferences.SharedPreferencesManager;
import com.galtario.iblib.smartPause.SmartPause;
import com.galtario.iblib.stats.Stats;
import com.galtario.iblib.suggestionEngine.HomeContentDataFile;
import com.galtario.iblib.trackUserData.TrackUserData;
import com.galtario.iblib.util.KronosUtil;

public class Application extends android.app.Application {

    public static final String TAG = "Application";
    public static final String MEDIA_SYNC_LITE_PACKAGE_NAME = "com.galtario.mediasynclite";

    private static final String WIFI_LOCK_NAME = "ibroadcast:playback_service_wifi_lock";
    private static final String WAKE_LOCK_NAME = "ibroadcast:playback_service_wake_lock";

    private static String versionName = "N\\A";
    private static int versionCode;

    private static IssueHistory issueHistory;

    /**
     * Set in onCreate; getContext dereferences it, so getContext can only be called after
     * onCreate.
     */
    private static Application application;
    private static KronosUtil kronosUtil;
    public static Context getContext() {
        return application.getApplicationContext();
    }
    public static KronosUtil kronos() {
        return kronosUtil;
    }
    private static Api api;
    public static Api api() {
        return api;
    }
    private static SharedPreferencesManager preferences;
    public static SharedPreferencesManager preferences() {
        return preferences;
    }
    private static DebugLog debugLog;
    public static DebugLog log() { return debugLog; }

    private static NetworkQualityMonitor networkQualityMonitor;
    public static NetworkQualityMonitor networkMonitor() {
        return networkQualityMonitor;
    }
    private static JsonDatabase database;
    public static JsonDatabase db() {
        return database;
    }
    /**
     * Replaces the shared database; code that kept the old reference keeps using the old instance.
     */
    public static void setDb(JsonDatabase db) {
        database = db;
    }
    public static Queue queue() {
        return queue;
    }
    private static Queue queue;
    public static CacheManager cache() {
        return cacheManager;
    }
    private static CacheManager cacheManager;
    public static Stats stats() {
        return stats;
    }
    private static Stats stats;
    private static Ratings ratings;
    public static Ratings ratings() {
        return ratings;
    }
    private static HomeContentDataFile homeContentDataFile;

    public static HomeContentDataFile homeContentDataFile() {
        return homeContentDataFile;
    }
    private static SmartPause smartPause;

    public static SmartPause smartPause() {
        return smartPause;
    }

    private static Equalizer equalizer;

    public static Equalizer equalizer() {
        return equalizer;
    }
    private static Player player;

    public static Player player() {
        return player;
    }

    private static Achievements achievements;

    public static Achievements achievements() {
        return achievements;
    }

    public static IssueHistory issueHistory() {
        return issueHistory;
    }

    private static TrackUserData trackUserData;

    public static TrackUserData trackUserData() {
        return trackUserData;
    }

    private static NotificationHistory notificationHistory;
    public static NotificationHistory notificationHistory() { return notificationHistory; }

    private static WifiManager.WifiLock wifiLock;

    private static PowerManager.WakeLock wakeLock;

    /**
     * Created at class load rather than in onCreate, so onTrimMemory can use it without any setup
     * step.
     */
    private static TrimMemoryLog trimMemoryLog = new TrimMemoryLog();

    /**
     * Requires initialize to have run and destroyObjects not since, because every object is used without
     * a null check.
     */
    public static void ResetUserData() {
        achievements.clear();
        cacheManager.clearQueue();
        queue.clear();
        queue.clearBackup();
        stats.clear();
        ratings.clear();
        homeContentDataFile.clear();
        preferences.clear();
        Shortcuts.clear();
        database.clear();
        // After the old instance is cleared, a new one is assigned, so db() returns a new object
        // from here on, while references taken earlier still point to the cleared one.
        database = new JsonDatabase();
        ratings.clear();
        Messages.clear();
        // issueHistory and notificationHistory are started over with createNew rather than
        // cleared.
        issueHistory.createNew();
        smartPause.clear();
        trackUserData.clear();
        notificationHistory.createNew();
    }
    public static String getVersionName() {
        return versionName;
    }
    public static int getVersionCode() { return versionCode; }

    /**
     * Formats as "name (code)"; for example, name X and code 12 give "X (12)". generateVersion
     * returns this same string.
     */
    public static String getClientAgent() {
        return getVersionName() + " (" + getVersionCode() + ")";
    }
    public static String getDeviceVersion() {
        return "Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
    }
    /**
     * Needs preferences, which is created in onCreate. It joins the fixed prefix, client agent,
     * device version and user id with single spaces, for example "prefix X (12) Android 14 (34)
     * u1".
     */
    public static String getUserAgent() {
        return "iBroadcast android " +
                getClientAgent() +
                " " + getDeviceVersion() +
                " " + preferences().getUserId();
    }
    public static String generateVersion() {
        return getClientAgent();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // application must be set first so getContext works for anything built after it, and
        // debugLog must exist before the log call just below, because log() returns it.
        application = this;
        preferences = new SharedPreferencesManager();
        debugLog = new DebugLog();
        Application.log().addGeneral(
                TAG,
                "Application Start",
                DebugLogLevel.INFO);

        // Memory stats are only logged, so any failure is caught and logged and startup continues.
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) getContext().getSystemService(ACTIVITY_SERVICE);


            String message = "MEMORY - Heap (standard):  " + (activityManager.getMemoryClass()) + "mb ";
            message = message + "Heap (large):  " + (activityManager.getLargeMemoryClass()) + "mb ";
            activityManager.getMemoryInfo(mi);

            // Byte counts are divided by 1024 twice and rounded; for example, 4,000,000,000 bytes
            // gives 3814.7, logged as 3815mb.
            message = message + "Total :  " + Math.round((mi.totalMem / 1024.0f / 1024.0f)) + "mb ";
            message = message + "Available :  " + Math.round((mi.availMem / 1024.0f / 1024.0f)) + "mb ";

            debugLog.addGeneral(
                    TAG,
                    message,
                    DebugLogLevel.INFO);
        }catch (Exception ex) {
            Application.log().addGeneral(
                    TAG,
                    "Unable to load memory stats: " + ex.getMessage(),
                    DebugLogLevel.ERROR);
        }

        networkQualityMonitor = new NetworkQualityMonitor();
        api = new Api();
        kronosUtil = new KronosUtil(this);

        // create WiFi lock to use while track is playing
        WifiManager mgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // getWifiLock and releaseWifiLock use wifiLock without a null check, so they rely on this
        // branch having run.
        if (mgr != null)
        {
            // WIFI_MODE_FULL_HIGH_PERF asks the system to keep Wi-Fi fully active while the lock
            // is held.
            wifiLock = mgr.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, WIFI_LOCK_NAME);
        }

        PowerManager mgr2 = (PowerManager) this.getSystemService(POWER_SERVICE);
        if (mgr2 != null)
        {
            // A partial wake lock keeps the CPU running while the screen may turn off; here it is
            // only created, not acquired.
            wakeLock = mgr2.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_NAME);
        }

        // Get the version.
        try {
            // If the lookup throws, versionName keeps its placeholder, versionCode stays 0, and
            // both carry into getClientAgent and getUserAgent.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException exphoto)
        {
            log().addGeneral(TAG, exphoto.getMessage(), DebugLogLevel.ERROR);
        }

    }

    /**
     * Each object is created only when null, so repeat calls keep existing instances and rebuild
     * whatever destroyObjects cleared. Core.start runs last, after every object exists.
     */
    public static void initialize() {
        // log() needs onCreate to have run, so initialize must not be called before the
        // application is created.
        log().addGeneral(
                TAG,
                "Validate application objects",
                DebugLogLevel.INFO);

        if (issueHistory == null) {
            log().addGeneral(
                    TAG,
                    "Application loading issue history",
                    DebugLogLevel.INFO);

            issueHistory = new IssueHistory();
        }

        if (database == null) {
            log().addGeneral(
                    TAG,
                    "Application loading DB",
                    DebugLogLevel.INFO);
            database = new JsonDatabase();
        }

        if (cacheManager == null) {
            log().addGeneral(
                    TAG,
                    "Application loading cache",
                    DebugLogLevel.INFO);
            cacheManager = new CacheManager();
        }

        if (queue == null) {
            log().addGeneral(
                    TAG,
                    "Application loading queue",
                    DebugLogLevel.INFO);
            queue = new Queue();
        }

        if (stats == null) {
            log().addGeneral(
                    TAG,
                    "Application loading stats",
                    DebugLogLevel.INFO);
            stats = new Stats();
        }

        if (ratings == null) {
            log().addGeneral(
                    TAG,
                    "Application loading ratings",
                    DebugLogLevel.INFO);
            ratings = new Ratings();
        }

        if (homeContentDataFile == null) {
            log().addGeneral(
                    TAG,
                    "Application loading home",
                    DebugLogLevel.INFO);
            homeContentDataFile = new HomeContentDataFile();
        }

        if (smartPause == null) {
            log().addGeneral(
                    TAG,
                    "Application loading smart pause",
                    DebugLogLevel.INFO);
            smartPause = new SmartPause();
        }

        if (equalizer == null) {
            log().addGeneral(
                    TAG,
                    "Application loading EQ",
                    DebugLogLevel.INFO);
            equalizer = new Equalizer();
        }

        if (player == null) {
            log().addGeneral(
                    TAG,
                    "Application loading player",
                    DebugLogLevel.INFO);
            player = new Player();
        }

        if (achievements == null) {
            log().addGeneral(
                    TAG,
                    "Application loading achievements",
                    DebugLogLevel.INFO);
            achievements = new Achievements();
        }

        if (trackUserData == null) {
            log().addGeneral(
                    TAG,
                    "Application track meta data",
                    DebugLogLevel.INFO);
            trackUserData = new TrackUserData();
        }

        if (notificationHistory == null) {
            log().addGeneral(
                    TAG,
                    "Application notification history",
                    DebugLogLevel.INFO);
            notificationHistory = new NotificationHistory();
        }

        // Core.start has its own started flag, so repeat calls to initialize do not start its
        // services again.
        Core.start();
    }

    public static void logoutUser() {
        Application.log().addGeneral(
                TAG,
                "Clearing Image Cache",
                DebugLogLevel.INFO);
        // Glide requires clearDiskCache to run off the main thread, so logoutUser must be called
        // from a background thread.
        Glide.get(getContext()).clearDiskCache();

        Application.log().addGeneral(
                TAG,
                "Resetting user data",
                DebugLogLevel.INFO);
        // ResetUserData needs initialize to have run, so logoutUser does too. The image cache is
        // cleared before user data and the file cache after it.
        Application.ResetUserData();

        Application.log().addGeneral(
                TAG,
                "Clearing Cache",
                DebugLogLevel.INFO);
        ClearCacheTask.clearCache();

        Application.log().addGeneral(
                TAG,
                "Cache Clear Complete",
                DebugLogLevel.INFO);
    }

    /**
     * Leaves api, preferences, debugLog, ratings and issueHistory in place, so a later initialize
     * reuses ratings and issueHistory and recreates the rest. Until then, the accessors for the
     * nulled fields return null.
     */
    public static void destroyObjects() {
        database = null;
        cacheManager = null;
        queue = null;
        stats = null;
        homeContentDataFile = null;
        smartPause = null;
        equalizer = null;
        player = null;
        achievements = null;
        trackUserData = null;
        notificationHistory = null;
    }

    /**
     * The isHeld check keeps at most one acquire outstanding, so a single releaseWifiLock frees
     * the lock even after repeated getWifiLock calls; a WifiLock counts acquires by default.
     */
    public static void getWifiLock(){
        if(!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    public static void releaseWifiLock() {
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only logs; no object is released here.
        debugLog.addGeneral(TAG, "SYSTEM: Low Memory", DebugLogLevel.INFO);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        trimMemoryLog.updateTrimLevel(level);
    }

}
