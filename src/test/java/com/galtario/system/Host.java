package com.galtario.system;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.galtario.StandInApplication;
import com.galtario.activities.LoginActivity;
import com.galtario.activities.MainActivity;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.services.MusicMediaService;
import com.galtario.start.Screens;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Steps the system-job tests share: Ada logged in, the intents sent to MusicMediaService run as
 * Android runs them, a MediaBrowserCompat connected to the service as Android Auto connects, the
 * service session's callbacks called as the system's session service calls them, and media-button
 * broadcasts as a headset sends them.
 */
final class Host {

    static final long ROAD_TRIP = 41;   // playlist 31, 34, 36
    static final long LATE_NIGHT = 42;  // playlist 35, 33

    private Host() {
    }

    static MainActivity main() {
        MainActivity main = Screens.loggedInMain().get();
        await(() -> com.galtario.iblib.Application.player().isHasStarted());
        return main;
    }

    /** The login screen started from this intent, then the MainActivity it starts for the stored user. */
    static MainActivity launch(Intent intent) {
        Robolectric.buildActivity(LoginActivity.class, intent).setup();
        return Robolectric.buildActivity(MainActivity.class, Screens.startedActivity(MainActivity.class, 20)).setup().get();
    }

    /** The next started activity of this class, once the intents sent to the service have run. */
    static Intent started(Class<?> cls) {
        AtomicReference<Intent> found = new AtomicReference<>();
        await(() -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                    found.set(next);
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** Polls for up to 20 s, advancing the main looper's clock (skips are debounced) and running service intents. */
    static void await(BooleanSupplier condition) {
        Screens.await(20, () -> {
            Screens.runService();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    static Long song() {
        SongParcelable song = com.galtario.iblib.Application.player().getCurrentSong();
        return song == null ? null : song.getTrackId();
    }

    /** True once this track is open and playing. */
    static boolean playingTrack(long trackId) {
        return Long.valueOf(trackId).equals(song()) && playing() && !com.galtario.iblib.Application.player().isOpening();
    }

    /** Waits until the server holds this rating of the track and the app has no rating left to send. */
    static void awaitRating(long trackId, long rating) {
        await(() -> serverRating(trackId) == rating && com.galtario.iblib.Application.ratings().getCount() == 0);
    }

    static boolean playing() {
        return com.galtario.iblib.Application.player().getPlayState();
    }

    static List<Long> queue() {
        List<Long> ids = new ArrayList<>();
        for (Object id : com.galtario.iblib.Application.queue().getCombinedQueue(true, true)) {
            ids.add(Long.valueOf(id.toString()));
        }
        return ids;
    }

    /** Ada's rating of the track as the stand-in server holds it. */
    static long serverRating(long trackId) {
        JsonObject tracks = StandInApplication.server().library(Screens.EMAIL).getAsJsonObject("tracks");
        return tracks.getAsJsonArray(String.valueOf(trackId)).get(tracks.getAsJsonObject("map").get("rating").getAsInt()).getAsLong();
    }

    /** A headset or Bluetooth key press as Android broadcasts it to the app's MEDIA_BUTTON receiver. */
    static void button(int keyCode) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }

    static MediaBrowserCompat browser() {
        Application app = RuntimeEnvironment.getApplication();
        Screens.service();
        AtomicReference<Boolean> connected = new AtomicReference<>();
        MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, MusicMediaService.class),
                new MediaBrowserCompat.ConnectionCallback() {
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

    /** The media ids of a node's children, as a browsing client receives them. */
    static List<String> children(MediaBrowserCompat browser, String parentId) {
        AtomicReference<List<MediaBrowserCompat.MediaItem>> got = new AtomicReference<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                got.set(children);
            }
        });
        await(() -> got.get() != null);
        browser.unsubscribe(parentId);
        List<String> ids = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : got.get()) {
            ids.add(item.getMediaId());
        }
        return ids;
    }

    /**
     * Calls the service session's callback binder as the system's media session service does for a
     * controller such as Android Auto (Robolectric's MediaController does not reach it), e.g.
     * session("onPlayFromSearch", "low tide", null).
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
}
