/*
 * Robolectric tests for the profile tab: each opens it with SettingsScreen.profile(), acts through
 * taps, toggles and radio choices, and compares what the views show with Application's database,
 * cache, preferences and achievements, and with the server state read through
 * StandInApplication.server(). Tests that change process-wide settings (the mono shortcut, the
 * night-mode shortcut and AppCompat's default night mode) undo them in finally blocks, so later
 * tests start from the same state. Values filled in by background work are polled with
 * SettingsScreen.await; values set when the tab opens are asserted at once.
 */
package com.galtario.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.galtario.R;
import com.galtario.StandInApplication;
import com.galtario.activities.LoginActivity;
import com.galtario.fragments.AchievementsFragment;
import com.galtario.fragments.ShortcutsFragment;
import com.galtario.fragments.WebDisplayFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.Shortcuts;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.util.StringUtil;
import com.galtario.start.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The profile tab (SettingsTabFragment) and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * Every stats row reuses one section button layout with a value TextView under a shared id, so
     * the lookup is scoped to the given row.
     */
    private static String value(SettingsScreen s, int id) {
        return ((TextView) s.view(id).findViewById(R.id.settings_section_button_value)).getText().toString();
    }

    /** 102: the stats rows show the library's counts, the artist count and size once their tasks end. */
    @Test
    public void libraryStats() {
        SettingsScreen s = SettingsScreen.profile();
        assertEquals(String.valueOf(JsonLookup.getLibraryTrackCount()), value(s, R.id.settings_tab_tracks_button));
        assertEquals(String.valueOf(Application.db().getTable("playlists").size()), value(s, R.id.settings_tab_playlists_button));
        assertEquals(String.valueOf(Application.db().getTable("albums").size()), value(s, R.id.settings_tab_albums_button));
        assertEquals(String.valueOf(Application.cache().getAllCached().size()), value(s, R.id.settings_tab_downloads_button));
        // The artist count and library size appear only after their tasks end, so these two rows
        // are awaited while the others are read at once.
        SettingsScreen.await(() -> value(s, R.id.settings_tab_artists_button).equals(String.valueOf(JsonLookup.getArtistCount())));
        SettingsScreen.await(() -> value(s, R.id.settings_tab_size_button).equals(StringUtil.getFileSize(JsonLookup.getLibrarySize())));
        // A library with no tracks would let every count match as 0, so a non-empty library is
        // required as well.
        assertTrue(JsonLookup.getLibraryTrackCount() > 0);
    }

    /** 103: a shortcut switched on in ShortcutsFragment appears on the tab, and its switch changes the setting. */
    @Test
    public void shortcutOnTheTabChangesItsSetting() {
        SettingsScreen s = SettingsScreen.profile();
        try {
            s.tap(R.id.settings_tab_add_shortcut_section_button);
            assertNotNull(s.shown(ShortcutsFragment.class));
            // toggle reports the switch's state after the tap, which must be on for mono to become
            // a shortcut.
            assertTrue(s.toggle(R.id.shortcut_settings_mono));
            assertTrue(Shortcuts.isShortcut(Shortcuts.TYPE_MONO));
            s.back();
            // The first child of the shortcuts layout is taken as the mono row that was just
            // switched on.
            View mono = ((android.view.ViewGroup) s.view(R.id.settings_tab_shortcuts_layout)).getChildAt(0);
            boolean before = Application.preferences().getPlayMono();
            mono.findViewById(R.id.settings_switch).performClick();
            // The result is compared with the value read just before the click, so the check holds
            // from either starting value.
            assertEquals(!before, Application.preferences().getPlayMono());
            assertEquals(View.VISIBLE, s.view(R.id.settings_tab_add_shortcut_image_button).getVisibility());
        } finally {
            Shortcuts.set(Shortcuts.TYPE_MONO, false);
        }
    }

    /** 104: the night-mode shortcut sets the theme and night mode in the preferences and in AppCompat. */
    @Test
    public void themeAndNightMode() {
        // AppCompat's default night mode applies to the whole process, so it is saved here and
        // restored in finally.
        int defaultMode = AppCompatDelegate.getDefaultNightMode();
        SettingsScreen s = SettingsScreen.profile();
        try {
            Shortcuts.set(Shortcuts.TYPE_NIGHT_MODE, true);
            // updateShortcuts is called after the shortcut is set, so the night-mode radio group
            // shows up on the tab.
            s.main.updateShortcuts();
            s.choose(R.id.settings_night_mode_radio_group, 2);
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, (int) Application.preferences().getNightMode());
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            assertEquals(0, (int) Application.preferences().getTheme());
            // Setting custom theme 1 must store theme 1 and turn AppCompat's night mode back to
            // MODE_NIGHT_NO.
            s.main.setCustomTheme(1);
            Screens.idle();
            assertEquals(1, (int) Application.preferences().getTheme());
            assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        } finally {
            Shortcuts.set(Shortcuts.TYPE_NIGHT_MODE, false);
            AppCompatDelegate.setDefaultNightMode(defaultMode);
        }
    }

    /** 105: the achievements screen lists the server's achievements, the earned one with its date. */
    @Test
    public void achievements() {
        SettingsScreen s = SettingsScreen.profile().tap(R.id.settings_tab_achievements_button);
        assertNotNull(s.shown(AchievementsFragment.class));
        GridView grid = s.view(R.id.achievements_grid);
        assertEquals(Application.achievements().getAchievements().length, grid.getAdapter().getCount());
        assertTrue(grid.getAdapter().getCount() > 0);
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals(Application.achievements().getAchievements()[0].getName(), ((TextView) first.findViewById(R.id.achievement_title)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.achievement_completed)).getText().toString().contains("2024"));
    }

    /** 106: log out, confirmed, opens the login screen, which clears the user and ends the server session. */
    @Test
    public void logOut() {
        SettingsScreen s = SettingsScreen.profile();
        // The device session id is saved first, so the test can show the server knows it before
        // logout and drops it afterwards.
        String session = Application.preferences().getDeviceSessionId();
        assertTrue(StandInApplication.server().sessions(Screens.EMAIL).contains(session));
        s.tap(R.id.settings_tab_logout_button).tap(R.id.confirmation_yes_no_ok_button);
        // Confirming logout must finish the main activity and start LoginActivity with the
        // logged_out_extra flag set.
        assertTrue(s.main.isFinishing());
        Intent login = Screens.startedActivity(LoginActivity.class, 5);
        assertTrue(login.getBooleanExtra("logged_out_extra", false));
        // Creating LoginActivity with that intent is the step expected to reset the stored user id
        // to 0.
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        assertEquals(0L, (long) Application.preferences().getUserId());
        SettingsScreen.await(() -> !StandInApplication.server().sessions(Screens.EMAIL).contains(session));
    }

    /** 107: version history opens the bundled page in the web screen; help opens the help centre in a browser tab. */
    @Test
    public void versionHistoryAndHelp() throws Exception {
        SettingsScreen s = SettingsScreen.profile().tap(R.id.settings_tab_version_history_button);
        assertNotNull(s.shown(WebDisplayFragment.class));
        String url = shadowOf((WebView) s.view(R.id.web_display_view)).getLastLoadedUrl();
        assertEquals("file:///android_asset/version_history.html", url);
        assertTrue(new String(s.main.getAssets().open("version_history.html").readAllBytes()).contains("<h1>"));
        s.back().tap(R.id.settings_tab_faq_button);
        // Help is opened in an external browser through an ACTION_VIEW intent instead of the
        // in-app web screen, so the started intent is checked.
        Intent browser = shadowOf(s.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Application.api().getEndpointManager().getEndpoints().getHelpCenter(), browser.getDataString());
        // A non-empty URL is also required, since an empty help-centre endpoint would otherwise
        // match an empty data string.
        assertFalse(browser.getDataString().isEmpty());
    }
}
