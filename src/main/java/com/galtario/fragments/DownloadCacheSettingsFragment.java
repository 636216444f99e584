/*
 * Builds the download cache settings screen: it inflates the layout, binds its views and wires
 * each button to the host's actionListener, which does the real work of downloads, cache clearing,
 * dialogs and permission checks. Storage figures all pass through updateStorageCache. It runs with
 * null at creation and on each data refresh, and with the slider value while the user drags. It
 * reads the cache location preference and the disk usage stat held by Application.cache(). On R
 * and later, a switch changes the MediaStore preference behind a confirmation dialog, and the
 * change is made in the callback of a ClearCacheTask.
 */
package com.galtario.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.SnackbarManager;
import com.galtario.controls.FragmentHeader;
import com.galtario.controls.SettingsSectionButton;
import com.galtario.controls.SwitchThemed;
import com.galtario.iblib.Application;
import com.galtario.iblib.cache.CacheManager;
import com.galtario.iblib.cache.MediaStoreManager;
import com.galtario.iblib.cache.tasks.ClearCacheTask;
import com.galtario.iblib.cache.tasks.ScanDirectoryTask;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.ColorUtil;
import com.galtario.iblib.util.FileUtil;

import java.io.File;
import java.util.List;

public class DownloadCacheSettingsFragment extends BaseFragment {

    /**
     * Tag passed to every log call in this fragment.
     */
    public static final String TAG = "DownloadCacheFragment";

    View view;
    TextView maxSpaceAllowedTextView;
    TextView maxSpaceAvailableTextView;
    ImageButton backButton;
    Button clearImageCache;
    Button validateCache;
    SeekBar maxSpaceAllowedSeekBar;
    SettingsSectionButton totalDeviceSpaceButton;
    SettingsSectionButton availableSpaceButton;
    SettingsSectionButton totalSpaceUsedButton;
    View showActiveDownloadsButton;
    Button stopAllDownloadsButton;
    Button clearDownloadedTracksButton;
    Button selectStorageButton;
    Button browseStorageButton;
    ColorStateList colorStateList;
    SwitchThemed mediaStoreSwitch;
    LinearLayout mediaStoreLayout;
    View mediaStoreLayoutSep;
    View optionsLayout;
    TextView cachePathTextView;
    TextView cachePathDetailTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        view = inflater.inflate(R.layout.fragment_download_cache_settings, container, false);

        // Header
        FragmentHeader fragmentHeader = (FragmentHeader)view.findViewById(R.id.download_cache_fragment_header);
        // Header actions such as back are forwarded unchanged to the host.
        fragmentHeader.setListener((v, actionType) -> actionListener.headerAction(actionType));

        // Views
        optionsLayout = view.findViewById(R.id.download_cache_settings_options_layout);
        maxSpaceAllowedTextView = (TextView)view.findViewById(R.id.fragment_download_current_max);
        maxSpaceAvailableTextView = (TextView)view.findViewById(R.id.fragment_download_current_available);

        totalDeviceSpaceButton = (SettingsSectionButton)view.findViewById(R.id.settings_total_device_space_button);
        // The "0" values are placeholders that updateStorageCache overwrites; if no disk usage
        // stat is loaded yet they stay at "0".
        totalDeviceSpaceButton.set(getResources().getString(R.string.ib_total_device_space), null, "0", null);
        availableSpaceButton = (SettingsSectionButton)view.findViewById(R.id.settings_available_space_button);
        availableSpaceButton.set(getResources().getString(R.string.ib_available_space), null, "0", null);
        totalSpaceUsedButton = (SettingsSectionButton)view.findViewById(R.id.settings_total_space_used_button);
        totalSpaceUsedButton.set(getResources().getString(R.string.ib_total_space_used), null, "0", null);

        cachePathTextView = (TextView)view.findViewById(R.id.settings_cache_path_label);
        cachePathDetailTextView = (TextView)view.findViewById(R.id.settings_cache_path_detail_label);

        maxSpaceAllowedSeekBar = (SeekBar)view.findViewById(R.id.settings_max_cache_seekbar);
        // The slider has eleven positions, 0 to 10. Its progress is saved as-is with setCacheSize,
        // read back with getCacheSize, and passed as percent to CacheManager.getMaxSpaceAllowed.
        maxSpaceAllowedSeekBar.setMax(10);
        maxSpaceAllowedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // updateStorageCache(null) calls setProgress, which also fires this callback with
                // fromUser false. The check stops that from overwriting the max label that was
                // just computed from the saved setting.
                if (fromUser) {
                    updateStorageCache(progress);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // The preference is written only on release, so positions passed during a drag
                // update the labels without being saved.
                BroadcastApplication.log().addUI(TAG, "maxSpaceAllowedSeekBar changed " + seekBar.getProgress(), DebugLogLevel.INFO);

                // Save new setting
                Application.preferences().setCacheSize(seekBar.getProgress());

                // Update display and log stat
                updateStorageCache(seekBar.getProgress());
                AnswersManager.logEvent("cache_size", "download_cache", null);
            }

        });

        // Color state list for unchecked and checked states
        colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{ android.R.attr.state_checked }
                },
                new int[] {
                        ColorUtil.getAttrColor(getContext(), R.attr.themeColorGreyscale),
                        ColorUtil.getAttrColor(getContext(), R.attr.themeColorPrimary) }
        );

        // Show queued & downloading tracks view
        showActiveDownloadsButton = view.findViewById(R.id.settings_show_active_downloads_layout);
        showActiveDownloadsButton.setOnClickListener(v -> {
            BroadcastApplication.log().addUI(TAG, "showActiveDownloadsButton", DebugLogLevel.INFO);
            AnswersManager.logEvent("show_active_download", "download_cache", null);
            // The active downloads view is opened by the host, not by this fragment.
            actionListener.showActiveDownloads();
        });

        // Stop all downloads
        stopAllDownloadsButton = (Button)view.findViewById(R.id.settings_stop_all_downloads_button);
        stopAllDownloadsButton.setOnClickListener(v -> {
            BroadcastApplication.log().addUI(TAG, "stopAllDownloadsButton", DebugLogLevel.INFO);
            AnswersManager.logEvent("stop_downloading", "download_cache", null);
            // Passes true here, while the validate path passes false; the flag's effect is decided
            // by the listener.
            actionListener.stopDownloads(true);
        });

        // Clear all downloaded tracks
        clearDownloadedTracksButton = (Button)view.findViewById(R.id.settings_clear_downloaded_tracks_button);
        clearDownloadedTracksButton.setOnClickListener(v -> {
            BroadcastApplication.log().addUI(TAG, "Clear Downloaded Tracks", DebugLogLevel.INFO);
            AnswersManager.logEvent("clear_downloaded_tracks", "download_cache", null);
            actionListener.clearCache();
        });

        // Clear image cache
        clearImageCache = (Button)view.findViewById(R.id.settings_clear_image_cache_button);
        clearImageCache.setOnClickListener(v -> {
            BroadcastApplication.log().addUI(TAG, "Clear Cached Images", DebugLogLevel.INFO);
            actionListener.clearImageCache();
        });

        // Storage selector (only when an SD card or more than one storage volume is present)
        selectStorageButton = (Button)view.findViewById(R.id.settings_select_storage_button);
        // Visibility is decided once, when the view is created. For example, with no SD card and a
        // single volume name the button is hidden and gets no click listener.
        if (BroadcastApplication.cache().isSDCardPresent() ||
                MediaStoreManager.getVolumeNames().size() > 1) {
            selectStorageButton.setVisibility(View.VISIBLE);
            selectStorageButton.setOnClickListener(v -> {
                BroadcastApplication.log().addUI(TAG, "selectStorageButton", DebugLogLevel.INFO);
                actionListener.showSDCardSelect();
            });
        } else {
            selectStorageButton.setVisibility(View.GONE);
        }

        // Validate files in cache
        validateCache = (Button)view.findViewById(R.id.settings_validate_cache_button);
        // Validation runs in order: stop downloads, show the progress dialog, then start the scan.
        // The dialog is hidden in the scan callback whatever the result.
        validateCache.setOnClickListener(v -> {
            Application.log().addUI(TAG, "Validate Cache", DebugLogLevel.INFO);

            // Stop all downloading
            actionListener.stopDownloads(false);

            // Show progress dialog
            actionListener.showProgressDialog(R.string.ib_validating_cache, null);

            // Manually rescan directory
            ScanDirectoryTask scanDirectoryTask = new ScanDirectoryTask(success -> {

                Application.log().addGeneral(TAG, "Manual directory scan complete", DebugLogLevel.INFO);
                Application.log().addGeneral(TAG, "Manual cache validation complete", DebugLogLevel.INFO);

                // Hide progress dialog
                actionListener.hideProgressDialog();

                // Confirmation
                SnackbarManager.show(R.string.ib_validating_cache_complete, null, false);

                // Data and disk stats are reloaded only on success; after a failure the screen
                // keeps its previous figures.
                if (success) {

                    // Refresh data
                    actionListener.refreshData(false);

                    // Reload disk usage stats
                    Application.cache().loadDiskUsageStat();
                }

            });
            // Starts the scan; the lambda above runs when the task reports back with its success
            // flag.
            scanDirectoryTask.execute();
        });

        // Browse storage button - only visible if the device has a file manager app installed
        browseStorageButton = (Button)view.findViewById(R.id.settings_browse_storage_button);
        browseStorageButton.setVisibility(View.VISIBLE);
        // hasFileManager resolves an intent built from the cache location. If no activity matches,
        // the button is hidden and gets no listener.
        if (hasFileManager()) {
            browseStorageButton.setVisibility(View.VISIBLE);
            browseStorageButton.setOnClickListener(v -> {

                BroadcastApplication.log().addUI(TAG, "browseStorageButton", DebugLogLevel.INFO);

                // Open external file manager
                openCacheDirectory();
            });
        } else {
            browseStorageButton.setVisibility(View.GONE);
        }

        // Storage selection switch (only for R and later)
        mediaStoreSwitch = view.findViewById(R.id.settings_media_store_switch);
        // Below R the switch gets no listener, and its layout is hidden further down.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {

            // The initial switch state mirrors the saved preference.
            mediaStoreSwitch.setChecked(Application.preferences().getUseMediaStore());
            // Inside this listener the code treats getUseMediaStore() as the current setting and,
            // in onOk, isChecked() as the state the user asked for. onCancel and onDismiss flip
            // the switch back.
            mediaStoreSwitch.setOnClickListener(v -> {

                BroadcastApplication.log().addUI(TAG, "mediaStoreSwitch", DebugLogLevel.INFO);

                // Confirmation dialog
                Bundle bundle = new Bundle();
                bundle.putString("BUNDLE_HEADER", getResources().getString(R.string.ib_media_store));
                // If the preference is currently on, the dialog asks to deactivate; otherwise it
                // asks to activate.
                if (Application.preferences().getUseMediaStore()) {
                    bundle.putString("BUNDLE_MESSAGE", getResources().getString(R.string.ib_media_store_deactivate_confirm));
                } else {
                    bundle.putString("BUNDLE_MESSAGE", getResources().getString(R.string.ib_media_store_activate_confirm));
                }
                bundle.putString("BUNDLE_OK_TEXT", getResources().getString(R.string.ib_ok));
                bundle.putString("BUNDLE_CANCEL_TEXT", getResources().getString(R.string.ib_cancel));
                ConfirmationDialogFragment confirmationDialogFragment = ConfirmationDialogFragment.newInstance(bundle);
                confirmationDialogFragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {

                    @Override
                    public void onOk() {

                        BroadcastApplication.log().addUI(TAG, "mediaStoreSwitch dialog OK", DebugLogLevel.INFO);

                        // Clear cache then execute change in storage method
                        if (mediaStoreSwitch.isChecked()) {
                            // The cache is cleared first, and only in the task's callback does the
                            // preference switch to MediaStore. This way existing cached files are
                            // removed under the old storage method.
                            ClearCacheTask clearCacheTask = new ClearCacheTask(() -> {

                                // Use MediaStore storage on the primary external volume
                                Application.preferences().setUseMediaStore(true);
                                // The MediaStore location is always set to the primary external
                                // volume name when turning this on.
                                Application.preferences().setMediaStoreCacheLocation("external_primary");

                                // Check storage permissions
                                actionListener.checkStoragePermissions();


                            });
                            clearCacheTask.execute();
                        } else {
                            // Turning MediaStore off follows the same pattern: clear the cache,
                            // then clear the preference, then ask the host to clear the MediaStore
                            // cache.
                            ClearCacheTask clearCacheTask = new ClearCacheTask(() -> {

                                // Stop using MediaStore storage
                                Application.preferences().setUseMediaStore(false);

                                // Clear MediaStore cache
                                actionListener.doClearMediaStoreCache();

                            });
                            clearCacheTask.execute();
                        }
                    }

                    @Override
                    public void onCancel() {

                        BroadcastApplication.log().addUI(TAG, "mediaStoreSwitch dialog cancelled", DebugLogLevel.INFO);
                        // Flipping the switch back makes it match the preference, which was left
                        // unchanged.
                        mediaStoreSwitch.setChecked(!mediaStoreSwitch.isChecked());
                    }

                    @Override
                    public void onDismiss() {
                        BroadcastApplication.log().addUI(TAG, "mediaStoreSwitch dialog dismissed", DebugLogLevel.INFO);
                        mediaStoreSwitch.setChecked(!mediaStoreSwitch.isChecked());
                    }
                });
                FragmentActivity activity = getActivity();
                // If the fragment is detached, the dialog is not shown and no preference is
                // changed.
                if (activity != null) {
                    confirmationDialogFragment.show(activity.getSupportFragmentManager(), "ConfirmationDialogFragment");
                }
            });

        }

        // MediaStore API only visible for R and later
        mediaStoreLayout = (LinearLayout)view.findViewById(R.id.settings_media_store_layout);
        mediaStoreLayoutSep = view.findViewById(R.id.settings_media_store_layout_sep);
        // The whole MediaStore section and its separator are hidden on versions where the switch
        // was not wired.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            mediaStoreLayout.setVisibility(View.GONE);
            mediaStoreLayoutSep.setVisibility(View.GONE);
        }

        // The first fill uses null, so the max label comes from the saved setting and the slider
        // is moved to the saved value.
        updateStorageCache(null);

        return view;

    }

    @Override
    public void notifyDataRefreshed(boolean success) {
        // After the host refreshes data, the figures are read again using the saved setting.
        updateStorageCache(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnswersManager.logEvent("show_view", "download_cache", null);
    }

    /**
     * A null percent shows the maximum from the saved setting and syncs the slider. A non-null
     * percent previews that slider value and leaves the slider alone. The total comes from
     * File.getTotalSpace on the cache location's partition, which gives 0 if the path names no
     * partition.
     */
    private void updateStorageCache(Integer percent) {

        // Total storage space
        File baseDownloadDirectory = new File(BroadcastApplication.preferences().getCacheLocation());
        long totalStorageSpace = baseDownloadDirectory.getTotalSpace();

        // Check if disk usage stat is set
        FileUtil.DiskUsageStat diskUsageStat = Application.cache().getDiskUsageStat();
        // If the disk usage stat has not been loaded, nothing on screen changes and the labels
        // keep their earlier values.
        if(diskUsageStat != null) {

            long totalUsage = diskUsageStat.getTotalUsage();
            int totalFiles = diskUsageStat.getFileCount();
            long totalFreeSpace = diskUsageStat.getTotalFreeSpace();

            // Max allowed
            long maxSpaceAllowed;
            // The user's live slider value takes priority; otherwise CacheManager derives the
            // maximum from the total space alone.
            if(percent != null) {
                maxSpaceAllowed = CacheManager.getMaxSpaceAllowed(percent, totalStorageSpace);
            }
            else {
                maxSpaceAllowed = CacheManager.getMaxCacheAvailable(totalStorageSpace);
            }

            maxSpaceAllowedTextView.setText(FileUtil.getFileSpaceLabel(maxSpaceAllowed, true));
            maxSpaceAvailableTextView.setText(FileUtil.getFileSpaceLabel(totalStorageSpace, true));

            // Location
            if (Application.preferences().getUseMediaStore()) {
                cachePathTextView.setText(FileUtil.getCacheMediaStorageLabel(BroadcastApplication.preferences().getMediaStoreCacheLocation()));
                cachePathDetailTextView.setText(FileUtil.getCacheMediaStorageDescription(BroadcastApplication.preferences().getMediaStoreCacheLocation()));
            } else {
                cachePathTextView.setText(FileUtil.getCacheStorageLabel(BroadcastApplication.preferences().getCacheLocation()));
                cachePathDetailTextView.setText(BroadcastApplication.preferences().getCacheLocation());
            }

            // Current operating level
            if (percent == null) {
                // Only the null-percent path moves the slider, so it is never reset in the middle
                // of a drag.
                int percentLevel = BroadcastApplication.preferences().getCacheSize().intValue();
                maxSpaceAllowedSeekBar.setProgress(percentLevel);
            }

            // Total storage space
            totalDeviceSpaceButton.setValue(FileUtil.getFileSpaceLabel(totalStorageSpace, false));

            // Free space
            availableSpaceButton.setValue(FileUtil.getFileSpaceLabel(totalFreeSpace, false));

            // Cache storage usage
            totalSpaceUsedButton.setValue(getResources().getQuantityString(R.plurals.tracks, totalFiles, totalFiles) +  ", " + FileUtil.getFileSpaceLabel(totalUsage, false));
        }

    }

    // Check if a device has a file manager app installed
    private boolean hasFileManager() {
        // The intent pairs ACTION_VIEW and the folder MIME type with the cache path. The method
        // returns false when the fragment is detached, and otherwise true only if at least one
        // activity resolves.
        Intent fileManagerIntent = new Intent(Intent.ACTION_VIEW);
        fileManagerIntent.setDataAndType(Uri.parse(BroadcastApplication.preferences().getCacheLocation()), "resource/folder");
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        } else {
            // MATCH_DEFAULT_ONLY limits the result to activities in CATEGORY_DEFAULT, which are
            // the ones an implicit startActivity can reach.
            List< ResolveInfo > fileManagerList = activity.getPackageManager().queryIntentActivities(fileManagerIntent, PackageManager.MATCH_DEFAULT_ONLY);
            return !fileManagerList.isEmpty();
        }
    }

    // Open external directory
    private void openCacheDirectory() {

        Application.log().addUI(TAG, "Open Cache Directory", DebugLogLevel.INFO);

        // Intent to open the cache directory in a file manager
        Intent fileManagerIntent = new Intent(Intent.ACTION_VIEW);
        // Repeats the hasFileManager query at click time, so a file manager removed after the
        // screen was built is still caught.
        fileManagerIntent.setDataAndType(Uri.parse(BroadcastApplication.preferences().getCacheLocation()), "resource/folder");
        if(getActivity() != null) {

            List< ResolveInfo > fileManagerList = getActivity().getPackageManager().queryIntentActivities(fileManagerIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // A chooser is shown even when a single app matches, so the user always picks the app.
            if (!fileManagerList.isEmpty()) {

                // Choosing intent
                startActivity(Intent.createChooser(fileManagerIntent, "Open folder"));

            }
            else {

                // No file manager installed
                Application.log().addUI(TAG, "Unable to find file manager", DebugLogLevel.INFO);

                // Message with 'OK' button
                Bundle bundle = new Bundle();
                bundle.putString("BUNDLE_HEADER", getResources().getString(R.string.ib_no_file_manager_header));
                bundle.putString("BUNDLE_MESSAGE", getResources().getString(R.string.ib_no_file_manager));
                // Only OK is shown, and all three callbacks are empty because nothing follows the
                // message.
                bundle.putBoolean("BUNDLE_HIDE_CANCEL", true);
                ConfirmationDialogFragment confirmationDialogFragment = ConfirmationDialogFragment.newInstance(bundle);
                confirmationDialogFragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
                    @Override
                    public void onOk() {

                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onDismiss() {

                    }
                });
                confirmationDialogFragment.show(getActivity().getSupportFragmentManager(), "ConfirmationDialogFragment");

            }

        }

    }

    /**
     * No screen-specific back handling; this override does nothing.
     */
    @Override
    public void backAction() {

    }

}
