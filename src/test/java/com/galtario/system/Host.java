package com.galtario.system;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.galtario.activities.MainActivity;
import com.galtario.services.MusicMediaService;
import com.galtario.start.Screens;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Steps the system-job tests share: Ada logged in on the main screen, the intents sent to
 * MusicMediaService run as Android runs them, and a MediaBrowserCompat connected to the service as
 * Android Auto connects (the service's binder handed to Robolectric's bindService).
 */
final class Host {

    private Host() {
    }

    /**
     * Firebase sessions fail to bind their service under Robolectric, and Crashlytics' default
     * handler (installed as the app starts) then ends the JVM; a printing handler replaces it.
     */
    static void quietFirebase() {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> System.err.println("uncaught in " + t + ": " + e));
    }

    static MainActivity main() {
        quietFirebase();
        MainActivity main = Screens.loggedInMain().get();
        await(() -> com.galtario.iblib.Application.player().isHasStarted());
        return main;
    }

    static MusicMediaService service() {
        return Screens.runService();
    }

    static void await(BooleanSupplier condition) {
        Screens.await(20, condition);
    }

    static MediaBrowserCompat browser() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, MusicMediaService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        AtomicReference<Boolean> connected = new AtomicReference<>();
        MediaBrowserCompat browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                connected.set(true);
            }

            @Override
            public void onConnectionFailed() {
                connected.set(false);
            }
        }, null);
        browser.connect();
        await(() -> connected.get() != null);
        assertTrue(connected.get());
        return browser;
    }

    /**
     * Calls the service session's framework callback binder as the system's media session service
     * does for a controller such as Android Auto (Robolectric's MediaController does not reach it):
     * e.g. session("onPlayFromSearch", "low tide", null).
     */
    static void session(String method, Object... args) {
        MediaSessionCompat compat = ReflectionHelpers.getStaticField(MusicMediaService.class, "mediaSession");
        Object stub = ReflectionHelpers.getField(compat.getMediaSession(), "mCbStub");
        Object[] all = new Object[args.length + 3];
        all[0] = "com.google.android.projection.gearhead";
        all[1] = 1;
        all[2] = 10123;
        System.arraycopy(args, 0, all, 3, args.length);
        for (Method m : stub.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == all.length) {
                try {
                    m.invoke(stub, all);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
                Screens.idle();
                return;
            }
        }
        throw new AssertionError("no " + method);
    }

    static MediaControllerCompat controller(MediaBrowserCompat browser) {
        return new MediaControllerCompat(RuntimeEnvironment.getApplication(), browser.getSessionToken());
    }

    static List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat browser, String parentId) {
        AtomicReference<List<MediaBrowserCompat.MediaItem>> got = new AtomicReference<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                got.set(children);
            }
        });
        await(() -> got.get() != null);
        browser.unsubscribe(parentId);
        return got.get();
    }
}
