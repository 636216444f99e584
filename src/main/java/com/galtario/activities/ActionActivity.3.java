package com.galtario.activities;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.ProductDetails;
import com.google.android.material.tabs.TabLayout;
import com.galtario.ActionListener;
import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.OnKeyboardVisibilityListener;
import com.galtario.R;
import com.galtario.SnackbarManager;
import com.galtario.adapters.ViewPagerAdapter;
import com.galtario.fragments.AchievementsFragment;
import com.galtario.fragments.AudioQualitySettingsFragment;
import com.galtario.fragments.BaseFragment;
import com.galtario.fragments.ChangeEmailFragment;
import com.galtario.fragments.ChangePasswordFragment;
import com.galtario.fragments.ConfirmationDialogFragment;
import com.galtario.fragments.DebugLogFragment;
import com.galtario.fragments.DisplaySettingsFragment;
import com.galtario.fragments.DownloadCacheSettingsFragment;
import com.galtario.fragments.EQFragment;
import com.galtario.fragments.EQPresetsFragment;
import com.galtario.fragments.EditTagsFragment;
import com.galtario.fragments.HomeContentFragment;
import com.galtario.fragments.IssueHistoryFragment;
import com.galtario.fragments.LibrarySettingsFragment;
import com.galtario.fragments.ManageAccountFragment;
import com.galtario.fragments.NewVersionNotificationFragment;
import com.galtario.fragments.NotificationHistoryFragment;
import com.galtario.fragments.PlayQueueSettingsFragment;
import com.galtario.fragments.PlaybackSettingsFragment;
import com.galtario.fragments.RatingSettingsFragment;
import com.galtario.fragments.SDCardSelectDialogFragment;
import com.galtario.fragments.SelectSubscriptionPlanFragment;
import com.galtario.fragments.SettingsFragment;
import com.galtario.fragments.SharingOptionsDialogFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.response.SharePlaylistResponse;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.api.task.ArchiveTagTask;
import com.galtario.iblib.api.task.RevokePlaylistShareTask;
import com.galtario.iblib.api.task.SharePlaylistTask;
import com.galtario.iblib.chain.ChainException;
import com.galtario.iblib.chain.LibraryChain;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.equalizer.PresetBase;
import com.galtario.iblib.homeAudio.socket.Server;
import com.galtario.iblib.suggestionEngine.GetHomeContentTask;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.util.SystemUtil;
import com.galtario.services.MusicMediaAction;
import com.galtario.services.MusicMediaService;

/**
 * Activity that carries out ActionListener requests: logout, library and home refreshes, settings
 * screens pushed onto root_content, and dialogs for tags, sharing, EQ presets and app updates.
 */
public class ActionActivity extends SnackbarActivity implements ActionListener, OnKeyboardVisibilityListener, TabLayout.OnTabSelectedListener {
    protected TabLayout tabLayout;
    protected ViewPagerAdapter viewPagerAdapter;
    protected boolean isActivityResumed = false;
    /**
     * True while a library chain is loading. It blocks a second refreshLibrary call until the
     * chain validates, is cancelled or its exception is handled.
     */
    protected boolean isLoadingDB = false;
    private boolean hasPendingDozingDialog = false;
    private boolean isUserLoggingOut = false;
    /**
     * The running library chain, or null when none is running.
     */
    LibraryChain libraryChain = null;

    @Override
    public void logout(@Nullable String logoutMessage) {
        isUserLoggingOut = true;

        // Playback is unloaded and the server is stopped before finishing, so neither outlives the
        // session. The login screen is then started with a flag and an optional message, which may
        // be null.
        Application.player().unloadTrack(true, false);

        Server.kill();

        finish();

        // TV devices get their own login activity.
        Intent loginIntent = new Intent(getApplicationContext(), (SystemUtil.isTVDevice() ? LoginTVActivity.class : LoginActivity.class));
        loginIntent.putExtra("logged_out_extra", true);
        loginIntent.putExtra("logged_out_message", logoutMessage);
        startActivity(loginIntent);
    }

    @Override
    public void refreshLibrary(boolean userActivated) {
        if (libraryChain != null) {
            libraryChain.cancel();
            libraryChain = null;
        }
        // Any running chain has already been cancelled and dropped above, even when this guard
        // then returns without starting a new one.
        if (isLoadingDB) {
            Application.log().addGeneral("ActionActivity", "Already refreshing library", DebugLogLevel.DEBUG);
            return;
        }
        isLoadingDB = true;

        Application.preferences().setLibraryLoadError("");

        libraryChain = new LibraryChain(new LibraryChain.LibraryChainListener() {
            @Override
            public void onUpdated(int numberOfTracksChanged) {
                Application.log().addGeneral("ActionActivity", "Library Updated - numberOfTracksChanged: " + numberOfTracksChanged, DebugLogLevel.INFO);
                onLibraryRefreshed(userActivated, numberOfTracksChanged);
            }

            @Override
            public void onValidated() {
                hideProgressDialog();
                isLoadingDB = false;
                libraryChain = null;
            }

            @Override
            public void onException(ChainException exception) {
                // Loading state and the progress dialog are reset only when onHandleChainException
                // returns true. Unlike onValidated and onCancelled, this path leaves libraryChain
                // set.
                if (onHandleChainException(exception)) {
                    isLoadingDB = false;

                    // The hide call is posted to the UI thread because this callback does not hide
                    // the dialog directly as the other callbacks do.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                        }
                    });
                }
            }

            @Override
            public void onCancelled() {
                isLoadingDB = false;
                Application.log().addGeneral("ActionActivity", "Update cancelled by user", DebugLogLevel.INFO);
                hideProgressDialog();
                libraryChain = null;
            }

            @Override
            public void onReceivedStatus(@NonNull SimpleResponse response) {
                updateMenuValues();
            }
        });

        libraryChain.load(true);
    }

    @Override
    public void manualLibraryRefresh() {
        // This callback runs when the progress dialog is dismissed by the user. The cleanup is
        // posted to the UI thread and also cancels the chain, so a later refresh is not blocked.
        showProgressDialog(R.string.ib_refreshing, di -> {
            SnackbarManager.show(R.string.ib_refreshing_cancelled, null, false);

            runOnUiThread(() -> {
                hideProgressDialog();

                if (libraryChain != null) {
                    libraryChain.cancel();
                    libraryChain = null;
                }

                isLoadingDB = false;
            });
        });

        if (libraryChain != null) {
            libraryChain.cancel();
            libraryChain = null;
        }

        // Clears the flag after the cancel so the isLoadingDB guard in refreshLibrary does not
        // skip this user-requested load.
        isLoadingDB = false;
        refreshLibrary(true);
    }

    @Override
    public void onLibraryRefreshed(boolean userActivated, int numberOfTracksChanged) {
        refreshData(false);

        // Home content is only refetched after a user-started refresh, and only when tab 0 is not
        // selected.
        if (userActivated && tabLayout.getSelectedTabPosition() != 0) {
            refreshHome(false);
        }

        if (userActivated && numberOfTracksChanged > 0) {
            // getQuantityString takes the count twice: once to pick the plural form and once as
            // the format argument, so 3 changed tracks picks the plural form and fills in 3. No
            // snackbar appears for 0 or a negative count.
            SnackbarManager.show(getResources().getQuantityString(R.plurals.tracksAdded, numberOfTracksChanged, numberOfTracksChanged), null, false);
        }

        Application.log().addGeneral("ActionActivity", "Refresh Library Completed", DebugLogLevel.INFO);
    }

    @Override
    public void refreshHome(boolean showProgress) {
        // When data use is blocked, a message is shown and no home content task runs.
        if (SystemUtil.isBlockingData()) {
            SnackbarManager.show((Application.getContext().getResources().getString(com.galtario.iblib.R.string.ib_restrict_data_toast)), null, true);
        } else {
            if (showProgress) {
                for (Fragment fragment : viewPagerAdapter.getFragments()) {
                    if (fragment != null && fragment.getClass().equals(HomeContentFragment.class)) {
                        ((HomeContentFragment) fragment).startRefresh();
                    }
                }
            }
            new GetHomeContentTask(showProgress,
                    (wasSuccessful) -> {
                        for (Fragment fragment : viewPagerAdapter.getFragments()) {
                            if (fragment != null && fragment.getClass().equals(HomeContentFragment.class)) {
                                // A failure only marks the fragment as failed when progress was
                                // shown. A silent failure still notifies the fragment as
                                // refreshed.
                                if (!wasSuccessful && showProgress) {
                                    ((HomeContentFragment) fragment).updateFailed();
                                } else {
                                    ((BaseFragment) fragment).notifyDataRefreshed(false);
                                }
                            }
                        }
                        updateNotifyDataChanged(false);

                        final Intent intent = new Intent(getBaseContext(), MusicMediaService.class);
                        intent.putExtra("com.iBroadcast.MUSIC_MEDIA_ACTION", MusicMediaAction.NOTIFY_CHILD_VIEWS);
                        intent.setAction("android.media.browse.MediaBrowserService");
                        // The service is only notified while resumed. The platform can refuse to
                        // start a foreground service, so errors are logged rather than thrown.
                        if (isActivityResumed) {
                            try {
                                startForegroundService(intent);
                            } catch (Exception ex) {
                                Application.log().addGeneral("ActionActivity", "UNABLE TO START FOREGROUND SERVICE: " + ex.getMessage(), DebugLogLevel.ERROR);
                            }
                        }
                    }
            ).execute();
        }
    }

    @Override
    public void showSettingsFragment(@NonNull BaseFragment fragment, @NonNull String tag) {
        // Fragment transactions are only started while resumed, since commit() after the state is
        // saved throws IllegalStateException. Calls made while paused are dropped, not queued.
        if (isActivityResumed) {
            int fragmentId = findViewById(R.id.root_content).getId();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The same enter and exit animations are used for both push and pop.
            transaction.setCustomAnimations(R.anim.settings_in, R.anim.settings_out, R.anim.settings_in, R.anim.settings_out);
            transaction.replace(fragmentId, fragment).addToBackStack(tag).commit();

            // Applies the replace before returning rather than on a later frame, so a check made
            // right after this call sees the new fragment.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void showDownloadCacheSettings() {
        // Each show method checks that its fragment is not already showing, so repeated taps do
        // not stack copies on the back stack.
        if (!isFragmentShowing(DownloadCacheSettingsFragment.class)) {
            showSettingsFragment(new DownloadCacheSettingsFragment(), "DownloadCacheFragment");
        }
    }

    @Override
    public void showLibraryOptions() {
        if (!isFragmentShowing(LibrarySettingsFragment.class)) {
            showSettingsFragment(new LibrarySettingsFragment(), "LibrarySettingsFragment");
        }
    }

    @Override
    public void showDisplayOptions() {
        if (!isFragmentShowing(DisplaySettingsFragment.class)) {
            showSettingsFragment(new DisplaySettingsFragment(), "DisplaySettingsFragment");
        }
    }

    @Override
    public void showRatingOptions() {
        if (!isFragmentShowing(RatingSettingsFragment.class)) {
            showSettingsFragment(new RatingSettingsFragment(), "RatingSettingsFragment");
        }
    }

    @Override
    public void showAudioQualityOptions() {
        if (!isFragmentShowing(AudioQualitySettingsFragment.class)) {
            showSettingsFragment(new AudioQualitySettingsFragment(), "AudioQualitySettingsFragment");
        }
    }

    @Override
    public void showSettings() {
        if (!isFragmentShowing(SettingsFragment.class)) {
            showSettingsFragment(new SettingsFragment(), "DisplaySettingsFragment");
        }
    }

    @Override
    public void showPlaybackSettings() {
        if (!isFragmentShowing(PlaybackSettingsFragment.class)) {
            showSettingsFragment(new PlaybackSettingsFragment(), "PlaybackSettingsFragment");
        }
    }

    @Override
    public void showPlayQueueSettings() {
        if (!isFragmentShowing(PlayQueueSettingsFragment.class)) {
            showSettingsFragment(new PlayQueueSettingsFragment(), "PlayQueueSettingsFragment");
        }
    }

    @Override
    public void showManageAccount(@Nullable ProductDetails sku, boolean showUpgradeDialog) {
        // The plan picker is popped first so the account screen is not stacked on top of it.
        if (isFragmentShowing(SelectSubscriptionPlanFragment.class)) {
            getSupportFragmentManager().popBackStackImmediate();
        }

        if (!isFragmentShowing(ManageAccountFragment.class)) {
            showSettingsFragment(new ManageAccountFragment(sku, showUpgradeDialog), "ManageAccountFragment");
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment.getClass().equals(ManageAccountFragment.class)) {
                        ((ManageAccountFragment) fragment).setSku(sku);
                    }
                }
            }
        }
    }

    @Override
    public void showChangeEmail() {
        if (!isFragmentShowing(ChangeEmailFragment.class)) {
            showSettingsFragment(new ChangeEmailFragment(), "ChangeEmailFragment");
        }
    }

    @Override
    public void showChangePassword() {
        if (!isFragmentShowing(ChangePasswordFragment.class)) {
            showSettingsFragment(new ChangePasswordFragment(), "ChangePasswordFragment");
        }
    }

    @Override
    public void showNotificationHistory() {
        if (!isFragmentShowing(NotificationHistoryFragment.class)) {
            showSettingsFragment(new NotificationHistoryFragment(), "NotificationHistoryFragment");
        }
    }

    @Override
    public void showIssueHistory() {
        if (!isFragmentShowing(IssueHistoryFragment.class)) {
            showSettingsFragment(new IssueHistoryFragment(), "NotificationHistoryFragment");
        }
    }

    @Override
    public void showDebugDialog() {
        BroadcastApplication.log().addUI("ActionActivity", "Show Debug Dialog",  DebugLogLevel.INFO);

        // Release type, preferences and device info are appended to the log before the log
        // fragment opens.
        Application.log().addReleaseType("PRODUCTION");
        BroadcastApplication.log().addPreferences();
        BroadcastApplication.log().addDevice("ActionActivity", BroadcastApplication.log().getDeviceInfo(), DebugLogLevel.INFO);

        showSettingsFragment(new DebugLogFragment(), "DebugLogFragment");
    }

    @Override
    public void showLogout() {
        BroadcastApplication.log().addUI("ActionActivity", "Logout",  DebugLogLevel.INFO);

        AnswersManager.logEvent("show_view", "logout", null);

        ConfirmationDialogFragment dialog = ConfirmationDialogFragment.newInstance("Logout", getResources().getString(R.string.ib_confirm_logout));
        dialog.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
            @Override
            public void onOk() {
                BroadcastApplication.log().addUI("ActionActivity", "Logout Confirm OK",  DebugLogLevel.INFO);

                // Logging out happens only on OK. Cancel and dismiss are just logged.
                logout(null);
            }

            @Override
            public void onCancel() {
                BroadcastApplication.log().addUI("ActionActivity", "Logout Confirm cancelled",  DebugLogLevel.INFO);
            }

            @Override
            public void onDismiss() {
                Application.log().addUI("ActionActivity", "Logout Confirm dismissed",  DebugLogLevel.INFO);
            }
        });
        dialog.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
    }

    @Override
    public void showEQ() {
        showSettingsFragment(new EQFragment(), "EQFragment");
    }

    @Override
    public void showEQPresetsDialog() {
        EQPresetsFragment eqPresetsFragment = EQPresetsFragment.newInstance();

        eqPresetsFragment.setListener(new EQPresetsFragment.EQPresetsDialogListener() {
            @Override
            public void onSelect(@Nullable PresetBase preset) {
                // The chosen preset's id is saved and its frequencies and gains are applied. Then
                // any shown EQ fragment is refreshed.
                Application.preferences().setEQCurrent(preset.getId());
                Application.equalizer().setEqualizer(preset.getChannelFrequencies(), preset.getDbs());
                notifyFragmentDataRefreshed(EQFragment.class);
            }

            @Override
            public void onCancel() {
                Application.log().addUI("ActionActivity", "EQ Presets dialog cancelled", DebugLogLevel.INFO);
            }
        });
        eqPresetsFragment.show(getSupportFragmentManager(), "EQPresetsFragment");
    }

    @Override
    public void showAchievements() {
        showSettingsFragment(new AchievementsFragment(), "AchievementsFragment");
    }

    @Override
    public void showEditTags(@NonNull ContainerData data) {
        BroadcastApplication.log().addUI("ActionActivity", "Edit Tags",  DebugLogLevel.INFO);

        showSettingsFragment(EditTagsFragment.newInstance(data), "EditTagsFragment");
    }

    @Override
    public void archiveTag(@NonNull ContainerData containerData, boolean archive) {
        BroadcastApplication.log().addUI("ActionActivity", "Archive Tag: " + containerData.toString(),  DebugLogLevel.INFO);

        // Hiding a tag asks for confirmation first. Un-hiding runs straight away.
        if (archive) {
            ConfirmationDialogFragment dialog = ConfirmationDialogFragment.newInstance(getResources().getString(R.string.ib_archive_tag), getResources().getString(R.string.ib_confirm_hide), getResources().getString(R.string.ib_hide_tag), getResources().getString(R.string.ib_cancel));
            dialog.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
                @Override
                public void onOk() {
                    showProgressDialog(R.string.ib_tag_archiving, null);
                    BroadcastApplication.log().addUI("ActionActivity", "Archive Tag Confirm OK",  DebugLogLevel.INFO);

                    // The task receives the container id as a string inside an Object array. Its
                    // callback only shows the returned message.
                    new ArchiveTagTask(new Object[]{containerData.getContainerId().toString()}, archive,
                            (wasSuccessful, message) ->
                                    SnackbarManager.show(message, null, false)
                    ).execute();
                }

                @Override
                public void onCancel() {
                    BroadcastApplication.log().addUI("ActionActivity", "Archive Tag Confirm cancelled",  DebugLogLevel.INFO);
                }

                @Override
                public void onDismiss() {
                    Application.log().addUI("ActionActivity", "Archive Tag Confirm dismissed",  DebugLogLevel.INFO);
                }
            });
            dialog.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
        } else {
            showProgressDialog(R.string.ib_tag_unarchiving, null);
            BroadcastApplication.log().addUI("ActionActivity", "Un-hiding Tag without confirmation",  DebugLogLevel.INFO);

            new ArchiveTagTask(new Object[]{containerData.getContainerId().toString()}, archive,
                    (wasSuccessful, message) ->
                            SnackbarManager.show(message, null, false)
            ).execute();
        }
    }

    @Override
    public void showAppUpdateNotification() {
        // This check uses getFragmentManager(), while the dialog below is shown through
        // getSupportFragmentManager().
        if (isActivityResumed && getFragmentManager().findFragmentByTag("NewVersionNotificationFragment") == null) {
            if (NewVersionNotificationFragment.shouldNotify()) {
                // Remind at most once every 48 hours
                if (System.currentTimeMillis() - Application.preferences().getLastAppVersionNotification() > 1000 * 60 * 60 * 48) {
                    NewVersionNotificationFragment dialog = new NewVersionNotificationFragment();
                    dialog.setListener(new NewVersionNotificationFragment.NewVersionNotificationListener() {
                        @Override
                        public void onGoToStore() {
                            try {
                                // Tries the market: scheme first. When no app can handle it, falls
                                // back to the web store URL.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                            }
                        }

                        @Override
                        public void onRemind() {
                            // Choosing remind stores the current time, which restarts the 48-hour
                            // wait.
                            Application.preferences().setLastAppVersionNotification(System.currentTimeMillis());
                        }

                        @Override
                        public void onIgnore() {
                            // Choosing ignore stores the current device version instead of a time.
                            Application.preferences().setIgnoreAppVersionNotification(Application.getDeviceVersion());
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "NewVersionNotificationFragment");
                }
            }
        }
    }

    @Override
    public void showSDCardSelect() {
        showSettingsFragment(new SDCardSelectDialogFragment(), "SDCardSelectDialogFragment");
    }

    @Override
    public void showSharingOptionsDialog(@NonNull ContainerData containerData) {
        // The id is dereferenced below for the lookup and both tasks, so a container without one
        // is logged and not shared.
        if (containerData.getContainerId() == null) {
            Application.log().addGeneral("ActionActivity", "Unable to share container without an id", DebugLogLevel.ERROR);
            return;
        }

        SharingOptionsDialogFragment dialog = new SharingOptionsDialogFragment();
        dialog.setPublicPlaylistId(JsonLookup.getPlaylistPublicId(containerData.getContainerId().toString()));
        dialog.setListener(new SharingOptionsDialogFragment.SharingOptionsListener() {
            @Override
            public void onVisit(@Nullable String publicPlaylistId) {
                Application.log().addUI("ActionActivity", "Sharing Options Dialog - Visit", DebugLogLevel.INFO);

                // The public page is opened only when a public playlist id is known.
                if (publicPlaylistId != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://playlists.galtario.com/" + publicPlaylistId));
                    startActivity(intent);
                } else {
                    Application.log().addUI("ActionActivity", "Unable to find playlist for container " + containerData, DebugLogLevel.INFO);
                }
            }

            @Override
            public void onRevoke() {
                Application.log().addUI("ActionActivity", "Sharing Options Dialog - Revoke", DebugLogLevel.INFO);

                new RevokePlaylistShareTask(containerData.getContainerId(),

                        new RevokePlaylistShareTask.RevokePlaylistShareListener() {
                            @Override
                            public void onCreated(@NonNull SimpleResponse response) {
                                Application.log().addGeneral("ActionActivity", "Share revoked", DebugLogLevel.INFO);
                                // After a share change succeeds, data is refreshed so the new
                                // share state is shown. Failures are only logged.
                                refreshData(false);
                            }

                            @Override
                            public void onFailed(@NonNull SimpleResponse response) {
                                Application.log().addGeneral("ActionActivity", "Share revoke failed", DebugLogLevel.WARN);
                            }
                        }).execute();
            }

            @Override
            public void onShare() {
                Application.log().addUI("ActionActivity", "Sharing Options Dialog - Share", DebugLogLevel.INFO);

                new SharePlaylistTask(containerData.getContainerId(),

                        new SharePlaylistTask.SharePlaylistListener() {
                            @Override
                            public void onCreated(@Nullable SharePlaylistResponse response) {
                                Application.log().addGeneral("ActionActivity", "Share enabled", DebugLogLevel.INFO);
                                refreshData(false);
                            }

                            @Override
                            public void onFailed(@Nullable SharePlaylistResponse response) {
                                Application.log().addGeneral("ActionActivity", "Share enable failed", DebugLogLevel.WARN);
                            }
                        }).execute();
            }

            @Override
            public void onCancel() {
                Application.log().addUI("ActionActivity", "Sharing Options Dialog - Cancel", DebugLogLevel.INFO);
            }
        });
        dialog.show(getSupportFragmentManager(), "SharingOptionsDialogFragment");
    }

    @Override
    public void showDozingDialog() {
        Application.log().addGeneral("ActionActivity", "Show Dozing Alert", DebugLogLevel.WARN);

        // While not resumed, the alert is only recorded in hasPendingDozingDialog and nothing is
        // shown.
        if (!isActivityResumed) {
            hasPendingDozingDialog = true;
            return;
        }

        SnackbarManager.show(getString(R.string.ib_dozing_dialog_message), null, true);
    }
}
