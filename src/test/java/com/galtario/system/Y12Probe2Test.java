package com.galtario.system;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.galtario.R;
import com.galtario.activities.MainActivity;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.types.ContainerType;
import com.galtario.start.Screens;
import com.galtario.widget.PlaybackWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Y12Probe2Test {
    static void p(Object o) { System.out.println("Y12 " + o); }
    static void settle(int ms) throws Exception { long end = System.currentTimeMillis() + ms; while (System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS); Host.service(); Thread.sleep(50);} }
    static Long rating() { return JsonLookup.getStarRating(Application.player().getCurrentSong().getTrackId(), ContainerType.TRACK); }

    @Test
    public void voiceWidgetShuffle() throws Exception {
        MainActivity main = Host.main();
        ShadowLog.stream = System.out;
        Intent voice = new Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH").setClass(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("query", "window seat");
        MainActivity m3 = Robolectric.buildActivity(MainActivity.class, voice).setup().get();
        settle(1500);
        ShadowLog.stream = null;
        p("voice song=" + Application.player().getCurrentSong() + " playing=" + Application.player().getPlayState());
        // widget with nothing loaded? (song may be set now)
        AppWidgetManager awm = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int wid = shadowOf(awm).createWidget(PlaybackWidgetProvider.class, R.layout.playback_widget_layout);
        settle(300);
        if (Application.player().getCurrentSong() != null) {
            p("rating before " + rating());
            View wv = shadowOf(awm).getViewFor(wid);
            wv.findViewById(R.id.playback_widget_control_thumbs_right).performClick(); settle(1500);
            p("after right thumb " + rating() + " server " + com.galtario.StandInApplication.server().library("ada@example.com").getAsJsonObject("tracks").get(String.valueOf(Application.player().getCurrentSong().getTrackId())));
            wv = shadowOf(awm).getViewFor(wid);
            wv.findViewById(R.id.playback_widget_control_thumbs_right).performClick(); settle(1500);
            p("after right thumb again " + rating());
            wv = shadowOf(awm).getViewFor(wid);
            wv.findViewById(R.id.playback_widget_control_thumbs_left).performClick(); settle(1500);
            p("after left thumb " + rating());
            Long t = Application.player().getCurrentSong().getTrackId();
            wv = shadowOf(awm).getViewFor(wid);
            wv.findViewById(R.id.playback_widget_control_next).performClick(); settle(1500);
            p("widget next " + t + " -> " + Application.player().getCurrentSong().getTrackId());
            wv = shadowOf(awm).getViewFor(wid);
            wv.findViewById(R.id.playback_widget_control_previous).performClick(); settle(1500);
            p("widget prev -> " + Application.player().getCurrentSong().getTrackId());
        }
    }

    @Test
    public void widgetShuffleWhenEmpty() throws Exception {
        MainActivity main = Host.main();
        AppWidgetManager awm = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int wid = shadowOf(awm).createWidget(PlaybackWidgetProvider.class, R.layout.playback_widget_layout);
        settle(300);
        View wv = shadowOf(awm).getViewFor(wid);
        p("empty widget: play vis " + wv.findViewById(R.id.playback_widget_control_play).getVisibility() + " disabled vis " + wv.findViewById(R.id.playback_widget_disabled_view).getVisibility());
        wv.findViewById(R.id.playback_widget_control_play).performClick();
        settle(500);
        p("showShuffle=" + Application.preferences().getShowShuffleOnResume());
        Intent started = Screens.startedActivity(com.galtario.activities.LoginActivity.class, 5);
        p("started " + started);
        main.finish();
        Robolectric.buildActivity(com.galtario.activities.LoginActivity.class, started).setup();
        MainActivity m2 = Robolectric.buildActivity(MainActivity.class, Screens.startedActivity(MainActivity.class, 20)).setup().get();
        settle(500);
        p("sheet " + m2.getSupportFragmentManager().findFragmentByTag("MoreOptionsFragment"));
    }

    @Test
    public void pinnedAndPrompts() throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(false);
        MainActivity main = Host.main();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest req = shadowOf(main).getLastRequestedPermission();
        p("req " + java.util.Arrays.toString(req.requestedPermissions) + " code " + req.requestCode);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) { }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        main.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{0});
        Intent s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        p("after grant service " + s + " " + (s == null ? null : s.getExtras()));
        main.pinPlaylistToHome(com.galtario.iblib.types.ContainerData.createPlaylistContainer(42L));
        android.content.pm.ShortcutManager sm = RuntimeEnvironment.getApplication().getSystemService(android.content.pm.ShortcutManager.class);
        settle(3000);
        p("pinned " + sm.getPinnedShortcuts());
        // storage
        main.showDownloadCacheSettings();
        settle(300);
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) p("frag " + f);
        androidx.fragment.app.Fragment dc = main.getSupportFragmentManager().findFragmentByTag("DownloadCacheFragment");
        View sw = dc == null ? null : dc.requireView().findViewById(R.id.settings_media_store_switch);
        p("switch " + sw);
    }
}
