package com.galtario.system;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;

import com.galtario.R;
import com.galtario.activities.MainActivity;
import com.galtario.iblib.Application;
import com.galtario.services.MusicMediaService;
import com.galtario.start.Screens;
import com.galtario.widget.PlaybackWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.appwidget.AppWidgetManager;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.content.pm.ShortcutInfoCompat;

@RunWith(RobolectricTestRunner.class)
public class Y12ProbeTest {
    static void p(Object o) { System.out.println("Y12 " + o); }
    static void settle(int ms) throws Exception { long end = System.currentTimeMillis() + ms; while (System.currentTimeMillis() < end) { Screens.idle(); Host.service(); Thread.sleep(50);} }

    @Test
    public void session() throws Exception {
        MainActivity main = Host.main();
        MediaBrowserCompat b = Host.browser();
        for (String id : new String[]{"shuffle", "home", "playlists", "genres", "artists", "albums", "albumartists", "tags", "queue", "artists_11", "albums_21", "genres_Indie", "tags_51", "albumartists_11"}) {
            try { p(id + " -> " + Host.children(b, id)); } catch (Throwable t) { p(id + " FAIL " + t); }
        }
        java.util.concurrent.atomic.AtomicReference<Object> s = new java.util.concurrent.atomic.AtomicReference<>();
        b.search("low tide", null, new MediaBrowserCompat.SearchCallback() {
            @Override public void onSearchResult(String q, android.os.Bundle e, java.util.List<MediaBrowserCompat.MediaItem> items) { s.set(items); }
            @Override public void onError(String q, android.os.Bundle e) { s.set("error"); }
        });
        Host.await(() -> s.get() != null);
        p("search -> " + s.get());
        MediaControllerCompat mc = Host.controller(b);
        Host.session("onPlayFromSearch", "signal fires", null);
        settle(1500);
        p("after search play: song=" + Application.player().getCurrentSong() + " playing=" + Application.player().getPlayState() + " q=" + java.util.Arrays.toString(Application.queue().getCombinedQueue(true,true)));
        Host.session("onPlayFromMediaId", "playlists_41", null);
        settle(2000);
        p("after playlist: song=" + Application.player().getCurrentSong() + " playing=" + Application.player().getPlayState() + " q=" + java.util.Arrays.toString(Application.queue().getCombinedQueue(true,true)) + " mcq=" + mc.getQueue());
        Host.session("onSkipToTrack", 2L);
        settle(1000);
        p("after skip: song=" + Application.player().getCurrentSong());
        Host.session("onCustomAction", MusicMediaService.CUSTOM_ACTION_THUMB_UP, null);
        settle(2000);
        p("after thumb: rating " + com.galtario.iblib.database.provider.JsonLookup.getStarRating(Application.player().getCurrentSong().getTrackId(), com.galtario.iblib.types.ContainerType.TRACK));
        boolean sh = Application.preferences().getPlayerShuffle();
        Host.session("onCustomAction", MusicMediaService.CUSTOM_ACTION_SHUFFLE, null);
        settle(300);
        p("shuffle " + sh + " -> " + Application.preferences().getPlayerShuffle());
        Integer rp = Application.preferences().getPlayerRepeat();
        Host.session("onCustomAction", MusicMediaService.CUSTOM_ACTION_REPEAT, null);
        settle(300);
        p("repeat " + rp + " -> " + Application.preferences().getPlayerRepeat());
        Host.session("onPause"); settle(500);
        p("paused? " + Application.player().getPlayState() + " state=" + mc.getPlaybackState());
        Host.session("onPlay"); settle(500);
        p("played? " + Application.player().getPlayState() + " state=" + mc.getPlaybackState() + " meta=" + mc.getMetadata());
        Host.session("onNext"); settle(1000);
        p("next -> " + Application.player().getCurrentSong());
        Host.session("onSeekTo", 3000L); settle(500);
        p("seek -> " + Application.player().getPositionMs());
        Host.session("onMediaButton", new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MEDIA_PAUSE)), 1, null);
        settle(500);
        p("session button pause -> playing=" + Application.player().getPlayState());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1337);
        p("notification " + n);
        if (n != null) for (Notification.Action a : n.actions) p("  action " + a.title + " " + a.actionIntent + " " + shadowOf(a.actionIntent).getSavedIntent());
        if (n != null) {
            for (Notification.Action a : n.actions) if ("Pause".contentEquals(a.title) || "Play".contentEquals(a.title)) { a.actionIntent.send(); }
            settle(1000);
            p("after notif play/pause: playing=" + Application.player().getPlayState());
        }
        // noisy
        Application.player().play(); settle(300);
        p("before noisy playing=" + Application.player().getPlayState());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        settle(500);
        p("after noisy playing=" + Application.player().getPlayState());
        // headset
        Intent mb = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        mb.putExtra(Intent.EXTRA_KEY_EVENT, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_HEADSETHOOK));
        RuntimeEnvironment.getApplication().sendBroadcast(mb);
        settle(800);
        p("after hook playing=" + Application.player().getPlayState());
        // shortcuts
        for (ShortcutInfoCompat si : ShortcutManagerCompat.getDynamicShortcuts(RuntimeEnvironment.getApplication())) p("shortcut " + si.getId() + " " + si.getIntent());
        // widget
        AppWidgetManager awm = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int wid = shadowOf(awm).createWidget(PlaybackWidgetProvider.class, R.layout.playback_widget_layout);
        settle(500);
        View wv = shadowOf(awm).getViewFor(wid);
        p("widget title=" + ((android.widget.TextView) wv.findViewById(R.id.playback_widget_title)).getText() + " play vis=" + wv.findViewById(R.id.playback_widget_control_play).getVisibility() + " pause vis=" + wv.findViewById(R.id.playback_widget_control_pause).getVisibility());
        p("thumbs vis " + wv.findViewById(R.id.playback_widget_control_thumbs_right).getVisibility());
        wv.findViewById(R.id.playback_widget_control_thumbs_right).performClick();
        settle(1500);
        p("after widget thumb; song rating? " + com.galtario.iblib.database.provider.JsonLookup.getStarRating(Application.player().getCurrentSong().getTrackId(), com.galtario.iblib.types.ContainerType.TRACK));
        wv = shadowOf(awm).getViewFor(wid);
        boolean playing = Application.player().getPlayState();
        wv.findViewById(playing ? R.id.playback_widget_control_pause : R.id.playback_widget_control_play).performClick();
        settle(1000);
        p("widget play/pause " + playing + " -> " + Application.player().getPlayState());
        wv.findViewById(R.id.playback_widget_small_artwork_layout).performClick();
        settle(300);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        p("widget open -> " + started);
    }

    @Test
    public void tv() throws Exception {
        Host.quietFirebase();
        RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television");
        android.app.UiModeManager ui = (android.app.UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(ui).setCurrentModeType(android.content.res.Configuration.UI_MODE_TYPE_TELEVISION);
        com.galtario.activities.LoginTVActivity login = Screens.launch(com.galtario.activities.LoginTVActivity.class).get();
        login.findViewById(R.id.leanback_landing_sign_in_button).performClick();
        android.widget.TextView code = login.findViewById(R.id.leanback_oauth_user_code);
        Screens.await(20, () -> code.getText().length() > 0);
        com.galtario.StandInApplication.server().approveDeviceCode(code.getText().toString(), Screens.EMAIL);
        MainActivity main = Screens.main().get();
        settle(1000);
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) p("frag " + f);
        View play = main.findViewById(R.id.leanback_player_controls_play);
        p("play view " + play + " queue=" + Application.queue().getTotalCount());
        play.performClick(); settle(500);
        androidx.fragment.app.DialogFragment sheet = (androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("MoreOptionsFragment");
        android.view.ViewGroup rows = sheet.requireView().findViewById(R.id.more_options_option_layout);
        String title = main.getString(com.galtario.types.OptionType.ADD_RANDOM_TRACKS.getTitle());
        for (int i = 0; i < rows.getChildCount(); i++) { View r = rows.getChildAt(i); if (r instanceof android.widget.TextView) { p("row " + ((android.widget.TextView) r).getText()); if (((android.widget.TextView) r).getText().toString().equals(title)) r.performClick(); } }
        settle(2500);
        p("tv after random: q=" + Application.queue().getTotalCount() + " song=" + Application.player().getCurrentSong() + " playing=" + Application.player().getPlayState());
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) p("frag3 " + f);
        View pause = main.findViewById(R.id.leanback_player_controls_pause);
        p("pause vis=" + pause.getVisibility() + " play vis=" + play.getVisibility() + " title=" + ((android.widget.TextView) main.findViewById(R.id.leanback_player_title)).getText());
        pause.performClick(); settle(500);
        p("tv paused -> playing=" + Application.player().getPlayState());
        play.performClick(); settle(500);
        p("tv play -> playing=" + Application.player().getPlayState());
        Long before = Application.player().getCurrentSong().getTrackId();
        main.findViewById(R.id.leanback_player_controls_next).performClick(); settle(1000);
        p("tv next " + before + " -> " + Application.player().getCurrentSong().getTrackId());
        main.findViewById(R.id.leanback_player_controls_previous).performClick(); settle(1000);
        p("tv prev -> " + Application.player().getCurrentSong().getTrackId());
        android.widget.SeekBar sb = main.findViewById(R.id.leanback_player_position);
        p("seek max=" + sb.getMax());
        sb.setProgress(3); sb.performClick(); settle(500);
        p("tv seek -> " + Application.player().getPositionMs());
        main.getOnBackPressedDispatcher().onBackPressed(); settle(300);
        p("menu vis=" + main.findViewById(R.id.leanback_player_menu_layout).getVisibility());
        main.findViewById(R.id.leanback_player_menu_logout).performClick(); settle(1000);
        Intent nxt; while ((nxt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) p("started " + nxt + " extras=" + nxt.getExtras());
        p("finishing=" + main.isFinishing() + " user=" + Application.preferences().getUserId());
    }

    @Test
    public void shortcutsAndPrompts() throws Exception {
        Host.quietFirebase();
        android.app.ActivityManager am = (android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setBackgroundRestricted(true);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(false);
        MainActivity main = Host.main();
        settle(1000);
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) p("pfrag " + f);
        p("last requested perms " + shadowOf(main).getLastRequestedPermission());
        p("usemediastore " + Application.preferences().getUseMediaStore());
        p("playservices " + com.galtario.iblib.util.SystemUtil.hasGooglePlayServices());
        Intent si = null;
        for (ShortcutInfoCompat x : ShortcutManagerCompat.getDynamicShortcuts(RuntimeEnvironment.getApplication())) if (x.getId().equals("launch_play_queue")) si = x.getIntent();
        main.finish();
        org.robolectric.android.controller.ActivityController<com.galtario.activities.LoginActivity> lc = org.robolectric.Robolectric.buildActivity(com.galtario.activities.LoginActivity.class, si).setup();
        p("launch data " + Application.preferences().getShortcutLaunchData());
        Intent mi = Screens.startedActivity(MainActivity.class, 20);
        MainActivity m2 = org.robolectric.Robolectric.buildActivity(MainActivity.class, mi).setup().get();
        settle(1000);
        p("tab " + ((com.google.android.material.tabs.TabLayout) m2.findViewById(R.id.tabs)).getSelectedTabPosition() + " data=" + Application.preferences().getShortcutLaunchData());
        Intent voice = new Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH").setClass(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("query", "window seat");
        MainActivity m3 = org.robolectric.Robolectric.buildActivity(MainActivity.class, voice).setup().get();
        settle(1500);
        p("voice song=" + Application.player().getCurrentSong() + " playing=" + Application.player().getPlayState());
        Intent pl = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), com.galtario.activities.LoginActivity.class).setData(android.net.Uri.parse("ibshortcut://launch_playlist/42"));
        org.robolectric.Robolectric.buildActivity(com.galtario.activities.LoginActivity.class, pl).setup();
        mi = Screens.startedActivity(MainActivity.class, 20);
        MainActivity m4 = org.robolectric.Robolectric.buildActivity(MainActivity.class, mi).setup().get();
        settle(2000);
        for (androidx.fragment.app.Fragment f : m4.getSupportFragmentManager().getFragments()) p("m4frag " + f);
        p("playlist song=" + Application.player().getCurrentSong() + " q=" + java.util.Arrays.toString(Application.queue().getCombinedQueue(true,true)) + " tab " + ((com.google.android.material.tabs.TabLayout) m4.findViewById(R.id.tabs)).getSelectedTabPosition());
    }
}
