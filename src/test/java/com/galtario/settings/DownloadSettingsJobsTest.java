/*
 * Robolectric tests for the audio quality and download cache settings, each run from the profile
 * tab through SettingsScreen and checked against Application.preferences(), Application.cache()
 * and the preferences the server stores for Screens.EMAIL. Tests that need tracks on the device
 * first call s.download with their own track id (31 to 35), then reach a section by tapping view
 * ids. Results that arrive later, such as server updates, cache removals and queue changes, are
 * polled with SettingsScreen.await instead of being asserted at once. Premium state is switched by
 * setting the preference flag directly, so one login covers both the free and the premium cases.
 */
package com.galtario.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.galtario.R;
import com.galtario.StandInApplication;
import com.galtario.fragments.ActiveDownloadsFragment;
import com.galtario.fragments.AudioQualitySettingsFragment;
import com.galtario.fragments.DownloadCacheSettingsFragment;
import com.galtario.fragments.GoPremiumDialogFragment;
import com.galtario.fragments.SDCardSelectDialogFragment;
import com.galtario.fragments.SubscribeDisplayFragment;
import com.galtario.iblib.Application;
import com.galtario.start.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Audio quality (behind the premium check) and the download cache screens. */
@RunWith(RobolectricTestRunner.class)
public class DownloadSettingsJobsTest {

    /**
     * Opens the settings screen from the profile tab and then the given section button; each tap
     * returns a SettingsScreen, which lets the calls chain.
     */
    private static SettingsScreen settings(int section) {
        return SettingsScreen.profile().tap(R.id.settings_button).tap(section);
    }

    /**
     * Each quality row (cell, wifi, download, other) holds a radio group with the same id, so the
     * lookup is scoped to that row's view; a search from the root could return another row's
     * group.
     */
    private static View group(SettingsScreen s, int setting) {
        return s.view(setting).findViewById(R.id.audio_quality_setting_radio_group);
    }

    /** 121 for a free account: a bitrate tap brings the premium prompt, whose "learn more" opens the premium page. */
    @Test
    public void freeAccountIsSentToThePremiumPrompt() {
        SettingsScreen s = settings(R.id.settings_tab_audio_quality_options_button);
        assertNotNull(s.shown(AudioQualitySettingsFragment.class));
        assertFalse(Application.preferences().getUserIsPremium());
        assertEquals(View.VISIBLE, s.view(R.id.audio_quality_settings_premium_layout).getVisibility());
        // The current cell bitrate is saved so the test can show that a free account's tap on
        // option 5 leaves it unchanged.
        int cell = Application.preferences().getKBPSStreamingCell();
        s.choose(group(s, R.id.audio_quality_settings_cell), 5);
        assertEquals(cell, (int) Application.preferences().getKBPSStreamingCell());
        assertNotNull(s.shown(GoPremiumDialogFragment.class));
        s.tap(R.id.go_premium_learn_more);
        assertNotNull(s.shown(SubscribeDisplayFragment.class));
    }

    /**
     * 121-123 for a premium account (the preference the server's login would set): streaming bitrates and
     * "download streamed tracks" are kept; a new download bitrate offers to clear downloads at other bitrates,
     * which removes them; the bitrate for other devices reaches the server.
     */
    @Test
    public void premiumBitrates() throws Exception {
        SettingsScreen s = SettingsScreen.profile();
        // Track 31 is downloaded before premium is switched on, and the bitrate it was stored at
        // is read back for the download bitrate step below.
        s.download(31, false);
        int kbps = Application.cache().getKbps(31);
        Application.preferences().setUserIsPremium(true);
        s.tap(R.id.settings_button).tap(R.id.settings_tab_audio_quality_options_button);
        assertEquals(View.GONE, s.view(R.id.audio_quality_settings_premium_layout).getVisibility());
        // For streaming, option index 5 gives 320 kbps and index 3 gives 192, as the following
        // asserts require.
        s.choose(group(s, R.id.audio_quality_settings_cell), 5);
        assertEquals(320, (int) Application.preferences().getKBPSStreamingCell());
        s.choose(group(s, R.id.audio_quality_settings_wifi), 3);
        assertEquals(192, (int) Application.preferences().getKBPSStreamingWifi());
        View wifi = s.view(R.id.audio_quality_settings_wifi).findViewById(R.id.audio_quality_setting_download_streamed_switch);
        wifi.performClick();
        // The preference is compared with the switch's own checked state, so the check holds
        // whichever way the switch started.
        assertEquals(((android.widget.Checkable) wifi).isChecked(), Application.preferences().getDownloadStreamingWifi());

        // Chooses a download bitrate different from the one track 31 was stored at. For example, a
        // stored bitrate of 320 picks index 3, giving 256; any other bitrate picks index 4, giving
        // 320.
        s.choose(group(s, R.id.audio_quality_settings_download), kbps == 320 ? 3 : 4);
        assertEquals(kbps == 320 ? 256 : 320, (int) Application.preferences().getKBPS());
        // Confirming the offer to clear downloads at other bitrates must remove track 31, since
        // its bitrate no longer matches.
        s.tap(R.id.confirmation_yes_no_ok_button);
        SettingsScreen.await(() -> !Application.cache().containsTrack(31L));

        s.choose(group(s, R.id.audio_quality_settings_other), 2);
        // The bitrate for other devices goes to the server, which keeps "bitratepref" as a string,
        // so it is awaited and compared as "192".
        SettingsScreen.await(() -> "192".equals(StandInApplication.server().preferences(Screens.EMAIL).get("bitratepref").getAsString()));
        assertEquals(192, (int) Application.preferences().getOtherKBPS());
    }

    /** 124: the cache size is kept; validating drops a download whose file is gone. */
    @Test
    public void cacheSizeAndValidation() throws Exception {
        SettingsScreen s = SettingsScreen.profile();
        s.download(32, false);
        s.tap(R.id.settings_button).tap(R.id.settings_tab_download_cache_button);
        assertNotNull(s.shown(DownloadCacheSettingsFragment.class));
        android.widget.SeekBar size = s.view(R.id.settings_max_cache_seekbar);
        // setProgress alone does not call onStopTrackingTouch, so the listener is called directly
        // to make the screen store size 3.
        size.setProgress(3);
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        assertEquals(3, (int) Application.preferences().getCacheSize());
        // Deleting the file behind track 32 leaves a cache entry with no file, which the validate
        // button must drop.
        assertTrue(new File(Application.cache().getLocationUri(32L, true).getPath()).delete());
        s.tap(R.id.settings_validate_cache_button);
        SettingsScreen.await(() -> !Application.cache().containsTrack(32L));
    }

    /** 125: the active downloads list shows a pending download; one is cancelled from its row, then all are stopped. */
    @Test
    public void activeDownloads() throws Exception {
        SettingsScreen s = SettingsScreen.profile();
        // Tracks 33 and 34 are queued with the flag set to true, so at least two downloads are
        // expected to stay queued when the list opens.
        s.download(33, true);
        s.download(34, true);
        s.tap(R.id.settings_button).tap(R.id.settings_tab_download_cache_button).tap(R.id.settings_show_active_downloads_layout);
        assertNotNull(s.shown(ActiveDownloadsFragment.class));
        // The count is read rather than fixed, since the queue may hold more than these two; a
        // cancel must lower it by exactly one, for example from 2 to 1.
        int queued = Application.cache().queueCount();
        assertTrue(queued >= 2);
        s.row(R.id.active_downloads_list_view, 0, R.id.active_downloads_item_layout).tap(R.id.confirmation_yes_no_ok_button);
        SettingsScreen.await(() -> Application.cache().queueCount() == queued - 1);
        // Stop all, once confirmed, must empty the queue completely.
        s.tap(R.id.active_downloads_stop_all_downloads_button).tap(R.id.confirmation_yes_no_ok_button);
        SettingsScreen.await(() -> Application.cache().queueCount() == 0);
    }

    /** 126: clearing downloaded tracks deletes them; clearing the image cache empties Glide's disk cache. */
    @Test
    public void clearDownloadsAndImages() throws Exception {
        SettingsScreen s = SettingsScreen.profile();
        s.download(35, false);
        File file = new File(Application.cache().getLocationUri(35L, true).getPath());
        // "image_manager_disk_cache" under the app's cache directory is Glide's default disk cache
        // folder.
        File images = new File(s.main.getCacheDir(), "image_manager_disk_cache");
        // mkdirs returns false when the folder already exists, so isDirectory covers that case.
        assertTrue(images.mkdirs() || images.isDirectory());
        // The probe file is a marker, and its removal shows that clearing the image cache reached
        // this folder.
        assertTrue(new File(images, "probe.0").createNewFile());
        s.tap(R.id.settings_button).tap(R.id.settings_tab_download_cache_button);
        s.tap(R.id.settings_clear_downloaded_tracks_button).tap(R.id.confirmation_yes_no_ok_button);
        SettingsScreen.await(() -> !Application.cache().containsTrack(35L) && !file.exists());
        s.tap(R.id.settings_clear_image_cache_button).tap(R.id.confirmation_yes_no_ok_button);
        SettingsScreen.await(() -> !new File(images, "probe.0").exists());
    }

    /**
     * 127-129: storage choices. With the host's one storage volume the select button stays hidden and the
     * selection screen lists that volume as chosen; shared Music (MediaStore) is switched on and off; with a
     * file manager installed, "browse" opens the download folder in it.
     */
    @Test
    public void storageMediaStoreAndFolder() {
        // A ResolveInfo is registered for a VIEW intent of type "resource/folder" at the cache
        // location, so the browse button finds an app that can open the folder.
        Intent folder = new Intent(Intent.ACTION_VIEW);
        SettingsScreen s = SettingsScreen.profile();
        folder.setDataAndType(Uri.parse(Application.preferences().getCacheLocation()), "resource/folder");
        ResolveInfo files = new ResolveInfo();
        files.activityInfo = new ActivityInfo();
        files.activityInfo.packageName = "org.example.files";
        files.activityInfo.name = "Browse";
        shadowOf(s.main.getPackageManager()).addResolveInfoForIntent(folder, files);
        s.tap(R.id.settings_button).tap(R.id.settings_tab_download_cache_button);
        assertEquals(View.GONE, s.view(R.id.settings_select_storage_button).getVisibility());
        // The select button is hidden when there is only one volume, so the selection dialog is
        // opened by calling the activity method directly.
        s.main.showSDCardSelect();
        Screens.idle();
        assertNotNull(s.shown(SDCardSelectDialogFragment.class));
        ListView volumes = s.view(R.id.sd_card_select_list_view);
        assertEquals(1, volumes.getAdapter().getCount());
        // With one volume listed, row 0's selected icon being visible shows that this volume is
        // the current choice.
        assertEquals(View.VISIBLE, volumes.getAdapter().getView(0, null, volumes).findViewById(R.id.sd_card_selected_icon).getVisibility());
        s.back();

        // Each switch tap brings a confirmation. Once switched on, the MediaStore location is
        // "external_primary", which is MediaStore's name for the primary external volume.
        s.tap(R.id.settings_media_store_switch).tap(R.id.confirmation_yes_no_ok_button);
        SettingsScreen.await(() -> Application.preferences().getUseMediaStore());
        assertEquals("external_primary", Application.preferences().getMediaStoreCacheLocation());
        s.tap(R.id.settings_media_store_switch).tap(R.id.confirmation_yes_no_ok_button);
        SettingsScreen.await(() -> !Application.preferences().getUseMediaStore());

        s.tap(R.id.settings_browse_storage_button);
        Intent chooser;
        // Activities started earlier in the test are still queued, so started intents are taken
        // off one by one until the chooser is reached.
        do {
            chooser = shadowOf(s.main).getNextStartedActivity();
        } while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        // The chooser carries the real VIEW intent in EXTRA_INTENT, and that intent's data must be
        // the cache location.
        Intent opened = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Application.preferences().getCacheLocation(), opened.getData().toString());
    }
}
