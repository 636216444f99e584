package com.galtario;

import android.provider.Settings;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.endpoints.EndpointManager;
import com.galtario.iblib.sharedPreferences.SharedPreferencesManager;
import com.galtario.stubs.server.StubServer;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.Map;

/**
 * The manifest's BroadcastApplication, started the way the host starts a process for each test: the
 * client setting points every endpoint at the stand-in server (stubs/server, one per JVM) before the app
 * starts, the device has a name, the objects of an earlier test's process are dropped, and Firebase's init provider runs as
 * Android runs the manifest's providers (Robolectric does not).
 */
public class StandInApplication extends BroadcastApplication {

    private static StubServer server;

    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = StubServer.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    @Override
    public void onCreate() {
        getSharedPreferences(SharedPreferencesManager.Preferences.NAME, MODE_PRIVATE).edit()
                .putString(EndpointManager.SERVER_BASE_URL_PREFERENCE, server().baseUrl()).commit();
        // a phone has a device name, which Robolectric leaves unset
        Settings.Global.putString(getContentResolver(), Settings.Global.DEVICE_NAME, "Robolectric phone");
        Application.destroyObjects();
        // Android gives each process a handler for uncaught exceptions (it logs and ends the process);
        // without one, Crashlytics ends the whole test JVM with no report
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        Robolectric.setupContentProvider(FirebaseInitProvider.class, getPackageName() + ".firebaseinitprovider");
        super.onCreate();
    }

    /**
     * Robolectric ends each test by terminating the app: the tasks (AsyncExecutor) and the library and
     * status chains (on pool threads) it started end first, so that they post to this test's looper and
     * not into the next test's objects.
     */
    @Override
    public void onTerminate() {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && appWorkRunning()) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        super.onTerminate();
    }

    private static boolean appWorkRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            String name = thread.getKey().getName();
            boolean pool = name.startsWith("pool-") || name.startsWith("ForkJoinPool");
            for (StackTraceElement frame : thread.getValue()) {
                if (pool && frame.getClassName().startsWith("com.galtario.iblib.")
                        || frame.getClassName().startsWith("com.galtario.iblib.util.AsyncExecutor")) {
                    return true;
                }
            }
        }
        return false;
    }
}
