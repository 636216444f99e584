package com.galtario.activities;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.ProductDetails;
import com.google.android.material.tabs.TabLayout;
import com.galtario.ActionListener;
import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.OnKeyboardVisibilityListener;
import com.galtario.R;
import com.galtario.SnackbarManager;
import com.galtario.adapters.ViewPagerAdapter;
import com.galtario.fragments.AppsFragment;
import com.galtario.fragments.ConfirmationDialogFragment;
import com.galtario.fragments.ContainerListFragment;
import com.galtario.fragments.DisplayTracksSelectionFragment;
import com.galtario.fragments.DozeTipsFragment;
import com.galtario.fragments.EditPagesFragment;
import com.galtario.fragments.FSPOptionSelectionFragment;
import com.galtario.fragments.FullscreenPlayerFragment;
import com.galtario.fragments.KeepAwakeSelectionFragment;
import com.galtario.fragments.MoreOptionsFragment;
import com.galtario.fragments.SearchTabFragment;
import com.galtario.fragments.SelectPlaybackRateDialog;
import com.galtario.fragments.SelectSubscriptionPlanFragment;
import com.galtario.fragments.SettingsTabFragment;
import com.galtario.fragments.ShortcutsFragment;
import com.galtario.fragments.SleepTimerFragment;
import com.galtario.fragments.TrackSubtitleSelectionFragment;
import com.galtario.fragments.UsageTipDialogFragment;
import com.galtario.fragments.UserDataFragment;
import com.galtario.iblib.ActivityDetectionReceiver;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.task.SendDebugLogTask;
import com.galtario.iblib.cache.tasks.ClearCacheOtherBitratesTask;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.homeAudio.socket.Server;
import com.galtario.iblib.queue.RepeatState;
import com.galtario.iblib.sonos.Sonos;
import com.galtario.iblib.trackUserData.TrackUserDataItem;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.util.StringUtil;
import com.galtario.iblib.util.SystemUtil;
import com.galtario.tasks.ResetShuffleTask;
import com.galtario.types.OptionType;
import java.util.List;
import java.util.Locale;

/**
 * Settings and menu actions end up here. The show* methods open a dialog or settings fragment.
 * Most set* methods write the preference first, then push the new value to the player, the media
 * service or the visible fragments.
 */
public class ActionActivity extends SnackbarActivity implements ActionListener, OnKeyboardVisibilityListener, TabLayout.OnTabSelectedListener {

    protected ViewPagerAdapter viewPagerAdapter;

    protected boolean isRestartingForTheme = false;

    private PendingIntent activityDetectionPendingEvent;

    @Override
    public void showTrackSubtitleSelection() {
        showSettingsFragment(new TrackSubtitleSelectionFragment(), "TrackSubtitleSelectionFragment");
    }

    @Override
    public void showDisplayTracksSelection() {
        showSettingsFragment(new DisplayTracksSelectionFragment(), "DisplayTracksSelectionFragment");
    }

    @Override
    public void showKeepAwakeSelection() {
        showSettingsFragment(new KeepAwakeSelectionFragment(), "KeepAwakeSelectionFragment");

    }

    @Override
    public void showFSPOptions() {
        showSettingsFragment(new FSPOptionSelectionFragment(), "FSPOptionSelectionFragment");

    }

    @Override
    public void showEditPages() {
        showSettingsFragment(new EditPagesFragment(), "PagesFragment");
    }

    @Override
    public void showUsageTips() {
        // Usage tips appear at most once per install because the flag is cleared before the dialog
        // is shown. TV devices never see them and keep the flag set.
        if (Application.preferences().getShowUsageTips() && !SystemUtil.isTVDevice()) {
            Application.preferences().setShowUsageTips(false);
            Application.log().addGeneral("ActionActivity", "Showing usage tips", DebugLogLevel.INFO);

            UsageTipDialogFragment usageTipDialogFragment = new UsageTipDialogFragment();
            // After usage tips, the chain goes to doze tips when they apply, and otherwise
            // straight to the motion permission prompt.
            usageTipDialogFragment.setListener(() -> {
                if (DozeTipsFragment.shouldShowTips()) {
                    // The doze tips flag is cleared before they are shown, so they also appear
                    // only once.
                    Application.preferences().setShowDozeTips(false);
                    showDozeTips();
                } else {
                    showMotionPermissionDialog();
                }
            });

            usageTipDialogFragment.show(getSupportFragmentManager(), "UsageTipDialogFragment");
        }
    }

    @Override
    public void showDozeTips() {
        Application.log().addGeneral("ActionActivity", "Showing doze tips", DebugLogLevel.INFO);

        DozeTipsFragment dozeTipsFragment = new DozeTipsFragment();
        // Closing doze tips continues to the motion permission prompt, so both paths of the chain
        // end there.
        dozeTipsFragment.setListener(this::showMotionPermissionDialog);
        showSettingsFragment(dozeTipsFragment, "DozeTipsFragment");
    }

    @Override
    public void showMotionPermissionDialog() {
        // Motion detection is offered only on non-TV devices that have Google Play Services;
        // elsewhere the tip chain ends silently.
        if (!SystemUtil.isTVDevice() && SystemUtil.hasGooglePlayServices()) {
            // If the permission is already granted, detection starts straight away with no dialog.
            if (checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) {
                ActivityDetectionReceiver.start(this, activityDetectionPendingEvent);
            } else if (!Application.preferences().getHasRequestedActivityPermissionNotification()) {
                Application.preferences().setHasRequestedActivityPermissionNotification(true);
                // When the system reports that a rationale should be shown, no dialog appears
                // here, and the flag set above means this branch is not entered again.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.ACTIVITY_RECOGNITION)) {
                    ConfirmationDialogFragment confirmationDialogFragment = ConfirmationDialogFragment.newInstance(getResources().getString(R.string.ib_collect_motion),
                            getResources().getString(R.string.ib_activity_recognition_reason),
                            getResources().getString(R.string.ib_ok),
                            getResources().getString(R.string.ib_cancel));

                    confirmationDialogFragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
                        @Override
                        public void onOk() {
                            Application.log().addUI("ActionActivity", "Request ACTIVITY_RECOGNITION permission",
                                    DebugLogLevel.INFO);
                            // 23498 is the request code for the activity recognition permission
                            ActivityCompat.requestPermissions(ActionActivity.this,
                                    new String[]{Manifest.permission.ACTIVITY_RECOGNITION},
                                    23498);
                        }

                        @Override
                        public void onCancel() {
                            BroadcastApplication.log().addUI("ActionActivity", "ACTIVITY_RECOGNITION Dialog - Cancel", DebugLogLevel.INFO);
                        }

                        @Override
                        public void onDismiss() {
                            Application.log().addUI("ActionActivity", "ACTIVITY_RECOGNITION Dialog  - Dismiss", DebugLogLevel.INFO);
                        }
                    });

                    confirmationDialogFragment.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
                }
            }
        }
    }

    @Override
    public void showApps() {
        Application.log().addGeneral("ActionActivity", "Showing apps", DebugLogLevel.INFO);

        showSettingsFragment(new AppsFragment(), "AppsFragment");
    }

    @Override
    public void showSimpleDialog(String title, String message) {
        // These keys are read by ConfirmationDialogFragment. Hiding cancel leaves a single OK
        // button.
        Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_HEADER", title);
        bundle.putString("BUNDLE_MESSAGE", message);
        bundle.putString("BUNDLE_OK_TEXT", getResources().getString(R.string.ib_ok));
        bundle.putBoolean("BUNDLE_HIDE_CANCEL", true);

        ConfirmationDialogFragment confirmationDialogFragment = ConfirmationDialogFragment.newInstance(bundle);
        confirmationDialogFragment.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
    }

    @Override
    public void showShortcuts() {
        showSettingsFragment(new ShortcutsFragment(), "ShortcutsFragment");
    }

    @Override
    public void showChooseNewPlaylist() {
        OptionType[] options = new OptionType[]{
                OptionType.CREATE_NEW_PLAYLIST,
                OptionType.CREATE_NEW_PLAYLIST_FOLDER
        };
        // The play queue container is the target, and only the two creation options are listed.
        MoreOptionsFragment.newInstance(ContainerData.createPlayQueueContainer(), options).show(getSupportFragmentManager(), "MoreOptionsFragment");
    }

    @Override
    public void showSubscriptionPlans(List<ProductDetails> productDetails) {
        showSettingsFragment(new SelectSubscriptionPlanFragment(productDetails), SelectSubscriptionPlanFragment.TAG);
    }

    @Override
    public void showPlaybackRateDialog() {
        SelectPlaybackRateDialog dialog = new SelectPlaybackRateDialog(new SelectPlaybackRateDialog.SelectPlaybackRateListener() {
            @Override
            public void onSetRate(double rate) {
                setPlaybackRate(rate, true);
            }

            @Override
            public void onDismiss() {
                Application.log().addUI("ActionActivity", "Playback Rate dialog dismissed", DebugLogLevel.INFO);
            }
        });

        dialog.show(getSupportFragmentManager(), "SelectPlaybackRateDialog");
    }

    @Override
    public void showClearOtherBitRates() {
        // A stored bitrate of 0 is shown as "original". Any other value is formatted through
        // ib_kbps and then placed into the description.
        String currentBitrate = Application.preferences().getKBPS().equals(0) ? "original" : String.format(getResources().getString(R.string.ib_kbps), Application.preferences().getKBPS());
        String description = String.format(Locale.getDefault(), getResources().getString(R.string.ib_bitrate_clear_other_tracks_desc), currentBitrate);

        ConfirmationDialogFragment confirmationDialogFragment = ConfirmationDialogFragment.newInstance(
                getResources().getString(R.string.ib_bitrate_clear_other_tracks),
                description,
                getResources().getString(R.string.ib_yes),
                getResources().getString(R.string.ib_no));

        confirmationDialogFragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
            @Override
            public void onOk() {
                Application.log().addUI("ActionActivity", "Clearing cached tracks not in the selected bitrate", DebugLogLevel.INFO);
                // The callback receives the number of tracks removed. A count of zero uses its own
                // string instead of the plural form. The lists and cache display are then
                // refreshed to match.
                new ClearCacheOtherBitratesTask(count -> {
                    SnackbarManager.show(StringUtil.getQuantityStringWithZero(getBaseContext(), count, R.string.ib_rate_clear_other_tracks_complete_zero, R.plurals.ib_rate_clear_other_tracks_complete), null, false);
                    refreshData(false);
                    updateCacheUI();
                }).execute();
            }

            @Override
            public void onCancel() {
                Application.log().addUI("ActionActivity", "Cancel clearing cached tracks not in the selected bitrate", DebugLogLevel.INFO);
            }

            @Override
            public void onDismiss() {
                Application.log().addUI("ActionActivity", "Dismiss clearing cached tracks not in the selected bitrate", DebugLogLevel.INFO);
            }
        });
        confirmationDialogFragment.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
    }

    @Override
    public void showClearDebugLogDialog() {
        ConfirmationDialogFragment confirmationDialogFragment = ConfirmationDialogFragment.newInstance(getResources().getString(R.string.ib_debug_log),
                getResources().getString(R.string.ib_clear_log_display),
                getResources().getString(R.string.ib_yes),
                getResources().getString(R.string.ib_cancel));

        confirmationDialogFragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
            @Override
            public void onOk() {
                BroadcastApplication.log().clear();
            }

            @Override
            public void onCancel() {
                BroadcastApplication.log().addUI("ActionActivity", "Clear debug log cancelled", DebugLogLevel.INFO);
            }

            @Override
            public void onDismiss() {
                Application.log().addUI("ActionActivity", "Clear debug lo dismissed", DebugLogLevel.INFO);
            }
        });
        confirmationDialogFragment.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
    }

    @Override
    public void showSendDebugLogDialog(boolean isWearCommand) {
        // A wear command skips the confirmation and opens a share chooser with the log file
        // directly.
        if (isWearCommand) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_STREAM, BroadcastApplication.log().toUri(getApplicationContext()));
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.dialog_fragment_network_log_send_to)));
        } else {
            ConfirmationDialogFragment confirmationDialogFragment = ConfirmationDialogFragment.newInstance(getResources().getString(R.string.ib_debug_log),
                    getResources().getString(R.string.ib_send_log_confirm),
                    getResources().getString(R.string.ib_yes),
                    getResources().getString(R.string.ib_cancel));
            confirmationDialogFragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {

                @Override
                public void onOk() {
                    // Issue history is appended to the log before the send task starts, so the
                    // sent log includes it.
                    Application.log().addIssueHistory();
                    new SendDebugLogTask("manual").execute();
                }

                @Override
                public void onCancel() {
                    BroadcastApplication.log().addUI("ActionActivity", "Send debug log cancelled", DebugLogLevel.INFO);
                }

                @Override
                public void onDismiss() {
                    Application.log().addUI("ActionActivity", "Send debug lo dismissed", DebugLogLevel.INFO);
                }
            });
            confirmationDialogFragment.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
        }
    }

    @Override
    public void showSleepTimer() {
        // A non-empty Chromecast token blocks the sleep timer; the user gets a snackbar instead of
        // the picker.
        if (!Application.preferences().getChromecastAuthToken().isEmpty()) {
            Application.log().addGeneral("ActionActivity", "Sleep timer blocked by Chromecast activity", DebugLogLevel.WARN);
            SnackbarManager.show(R.string.ib_set_sleep_timer_chromecast, null, false);
        } else {
            SleepTimerFragment sleepTimerFragment = SleepTimerFragment.newInstance(new SleepTimerFragment.TimeSelectListener() {
                @Override
                public void onOk(Long milliseconds) {
                    AnswersManager.logEvent("sleep_timer", "playback_options", "on");
                    updateMenuValues();
                    updateSleepTimerUI();
                }

                @Override
                public void onCancel() {
                    // For analytics, cancelling the picker is logged as turning the timer off.
                    // Like onOk, it refreshes the menu and timer display. Dismissing leaves both
                    // as they are.
                    AnswersManager.logEvent("sleep_timer", "playback_options", "off");
                    updateMenuValues();
                    updateSleepTimerUI();
                }

                @Override
                public void onDismiss() {
                }
            });

            sleepTimerFragment.show(getSupportFragmentManager(), "SleepTimerFragment");
        }
    }

    @Override
    public void showUserTrackData(TrackUserDataItem track) {
        BroadcastApplication.log().addUI("ActionActivity", "Show user track data: " + track.getName(), DebugLogLevel.INFO);
        showSettingsFragment(UserDataFragment.newInstance(track), "UserDataFragment");
    }

    @Override
    public void setTile(boolean isTile) {
        BroadcastApplication.log().addUI("ActionActivity", "Set Library to Tile: " + isTile, DebugLogLevel.INFO);

        // The preference is saved before the loop, so each fragment's changeTileMode can read the
        // new value. Only container list and search fragments react.
        BroadcastApplication.preferences().setTileMode(isTile);
        for (Fragment fragment : viewPagerAdapter.getFragments()) {
            if (fragment instanceof ContainerListFragment) {
                ((ContainerListFragment) fragment).changeTileMode();
            } else if (fragment instanceof SearchTabFragment) {
                ((SearchTabFragment) fragment).changeTileMode();
            }
        }
    }

    @Override
    public void setShuffle(boolean isShuffle) {
        // The preference is saved before the shuffle task runs, so the reshuffle works from the
        // new setting.
        BroadcastApplication.preferences().setPlayerShuffle(isShuffle);
        updateMediaService();

        // The player transition is revalidated and the home audio state pushed before the UI
        // refresh. The refresh is posted with runOnUiThread because this callback may run off the
        // main thread.
        ResetShuffleTask resetShuffleTask = new ResetShuffleTask(() -> {

            Application.player().validateTransition();
            setState(HomeAudio.getCurrentState(HomeAudio.isConnectedToSelf()), false);
            runOnUiThread(this::updatePlayback);
        });

        // A failure to start the task is only logged. The shuffle preference and media service
        // stay updated.
        try {
            resetShuffleTask.execute();
        } catch (Exception e) {
            Application.log().addGeneral("ActionActivity", "Unable to reset cache " + e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    @Override
    public void setResetShuffle(boolean isResetShuffle) {
        BroadcastApplication.preferences().setPlayerResetShuffle(isResetShuffle);
    }

    @Override
    public void setCrossfade(boolean isConnectedToSonos, Integer updateSeconds) {
        Application.log().addGeneral("ActionActivity", getResources().getString(R.string.ib_toggle_crossfade, "ON"), DebugLogLevel.INFO);

        // Crossfade and gapless exclude each other. Both the live player and the stored preference
        // are switched, so the setting survives a restart.
        Application.player().setGapless(false);
        Application.preferences().setGapless(false);
        BroadcastApplication.preferences().setPlayerCrossfade(true);
        Application.player().setCrossfade(true);

        // A null updateSeconds keeps the stored crossfade time and the current interval.
        if (updateSeconds != null) {
            Application.preferences().setPlayerCrossfadeTime(updateSeconds);
            Application.player().updateCrossfadeInterval();
        }

        // Sonos is sent the new state only when it is active and the caller reports a Sonos
        // connection.
        if (Sonos.isActive() && isConnectedToSonos) {
            Sonos.processStateChange(HomeAudio.getCurrentState(HomeAudio.isConnectedToSelf()));
        }
    }

    @Override
    public void setGapless() {
        Application.log().addGeneral("ActionActivity", getResources().getString(R.string.ib_toggle_gapless, "ON"), DebugLogLevel.INFO);

        // This mirrors setCrossfade: crossfade is turned off in the player and preferences before
        // gapless is turned on.
        Application.player().setCrossfade(false);
        Application.preferences().setPlayerCrossfade(false);

        BroadcastApplication.preferences().setGapless(true);
        Application.player().setGapless(true);
    }

    @Override
    public void setTrimGapless(boolean isTrimGapless) {
        Application.preferences().setTrimGapless(isTrimGapless);
        Application.player().setTrimGapless(isTrimGapless);
    }

    @Override
    public void setRepeat(RepeatState newState, boolean isConnectedSonos) {
        // Choosing the current repeat state does nothing, which avoids extra list refreshes and
        // media service updates.
        if (newState.getId() != Application.preferences().getPlayerRepeat()) {
            BroadcastApplication.preferences().setPlayerRepeat(newState.getId());
            updateNotifyDataChanged(false);

            if (isConnectedSonos) {
                setState(HomeAudio.getCurrentState(HomeAudio.isConnectedToSelf()), false);
            }

            updateMediaService();
            Application.player().validateTransition();
        }
    }

    @Override
    public void setShowDownloadedOnly(boolean isDownloadedOnly) {
        // Downloaded-only and non-downloaded-only exclude each other, so the other filter is
        // cleared first.
        Application.preferences().setNonDownloadedOnly(false);

        BroadcastApplication.log().addUI("ActionActivity", "Show Downloaded Only " + isDownloadedOnly, DebugLogLevel.INFO);

        // The size is taken before filtering so the snackbar shows only when tracks were actually
        // removed. For example, 10 tracks before and 7 after shows it; 10 and 10 does not.
        int oldSize = Application.queue().getPlaylist().size();
        BroadcastApplication.preferences().setDownloadOnly(isDownloadedOnly);

        if (isDownloadedOnly) {
            BroadcastApplication.queue().removeUncachedTracks();
            BroadcastApplication.queue().updatePlaylist(true);
            // A current song that is not fully cached is unloaded. The player moves to the next
            // track only if the filtered queue still has entries.
            if (BroadcastApplication.player().getCurrentSong() != null && !BroadcastApplication.cache().containsTrackFinished(BroadcastApplication.player().getCurrentSong().getTrackId())) {
                BroadcastApplication.player().unloadTrack(true, true);

                if (BroadcastApplication.queue().getCount() > 0) {
                    next();
                }
            }
        }

        if (isDownloadedOnly && oldSize > Application.queue().getPlaylist().size()) {
            SnackbarManager.show(R.string.ib_non_downloaded_removed, null, false);

            // When home audio is hosted on this device, the filtered queue is pushed to the
            // connected listeners.
            if (HomeAudio.isConnectedToSelf()) {
                setState(HomeAudio.getCurrentState(false), false);
            }
        }

        refreshData(false);
        Application.homeContentDataFile().filterHomes();
    }

    @Override
    public void setShowNonDownloadedOnly(boolean isNondownloadedOnly) {
        // The downloaded-only filter is cleared so both filters are never on at the same time.
        Application.preferences().setDownloadOnly(false);
        BroadcastApplication.log().addUI("ActionActivity", "Show Non-Downloaded Only " + isNondownloadedOnly, DebugLogLevel.INFO);
        BroadcastApplication.preferences().setNonDownloadedOnly(isNondownloadedOnly);
        refreshData(false);
        Application.homeContentDataFile().filterHomes();
    }

    @Override
    public void setPlaybackMode(boolean isPlaybackMode) {
        BroadcastApplication.preferences().setPlayQueueEnabled(isPlaybackMode);
    }

    @Override
    public void setReplayGain(boolean isEnabled) {
        BroadcastApplication.preferences().setReplayGain(isEnabled);
        BroadcastApplication.player().enableReplayGain(isEnabled);

        notifyFragmentDataRefreshed(SettingsTabFragment.class);
    }

    @Override
    public void enableEQ(boolean isEnabled) {
        Application.preferences().setEQEnabled(isEnabled);
        Application.player().setEqualizerEnabled(isEnabled);

        notifyFragmentDataRefreshed(FullscreenPlayerFragment.class);
    }

    @Override
    public void setDevMode(boolean isEnabled) {
        if (isEnabled) {
            SnackbarManager.show("Activating DEV mode", null, false);
        } else {
            SnackbarManager.show("Deactivating DEV mode", null, false);
        }

        Application.preferences().setDevMode(isEnabled);
        // The current home audio session is reconnected so the dev mode change applies to it.
        connectHomeAudio(HomeAudio.getConnectedSessionId(), null);
    }

    @Override
    public void setDisableMarquee(boolean isDisableMarquee) {
        Application.preferences().setDisableMarquee(isDisableMarquee);
    }

    @Override
    public void setBlurEffect(boolean isBlurEffect) {
        Application.preferences().setBlurEffect(isBlurEffect);
    }

    @Override
    public void setTransparentWidget(boolean isTransparentWidget) {
        Application.preferences().setTransparentWidget(isTransparentWidget);
        updateWidget();
    }

    @Override
    public void setRestrictData(boolean isRestrictData) {
        Application.preferences().setRestrictData(isRestrictData);

        // Restricting data stops cache downloads and closes the socket server. Lifting the
        // restriction restarts downloads and reconnects to the session stored in preferences.
        if (isRestrictData) {
            Application.cache().stop(true);
            Server.close();
        } else {
            Application.cache().attemptDownloadRestart();
            connectHomeAudio(Application.preferences().getConnectedSessionId(), null);
        }
    }

    @Override
    public void useMediaControls(boolean isEnabled) {
        Application.preferences().setUseMediaControls(isEnabled);
        // Notification permission is requested before the media service is rebuilt with the new
        // setting.
        requestNotificationPermissions();
        updateMediaService();
    }

    @Override
    public void setHideLockscreenArtwork(boolean isHidden) {
        Application.preferences().setHideLockscreenArtwork(isHidden);
        updateMediaService();
    }

    @Override
    public void setAutoNagivateFps(boolean isEnabled) {
        Application.preferences().setAutoNagivateFsps(isEnabled);
    }

    @Override
    public void showTrackNumbers(boolean isEnabled) {
        Application.preferences().setShowTrackNumbers(isEnabled);
    }

    @Override
    public void showTrackNumbersAsFloat(boolean isEnabled) {
        Application.preferences().setShowTrackNumbersAsFloat(isEnabled);
    }

    @Override
    public void setShowAdditionalArtists(boolean isEnabled) {
        Application.preferences().setShowAdditionalArtists(isEnabled);
        // The library pages are rebuilt as well, because additional artists change what they list.
        refreshData(false);
        libraryPagesChanged();
    }

    @Override
    public void setShowAdditionalGenres(boolean isEnabled) {
        // The library pages are rebuilt as well, because additional genres change what they list.
        Application.preferences().setShowAdditionalGenres(isEnabled);
        refreshData(false);
        libraryPagesChanged();
    }

    @Override
    public void setShowTrackDownloadIcons(boolean isEnabled) {
        Application.preferences().setShowTrackDownloadIcons(isEnabled);
        refreshData(false);
    }

    @Override
    public void setNightMode(int nightMode) {
        // The theme preference is reset before the night mode is applied.
        Application.preferences().setTheme(0);

        AppCompatDelegate.setDefaultNightMode(nightMode);
        Application.preferences().setNightMode(nightMode);
        // The flag is set before recreate() so the new instance can tell that this restart came
        // from a theme change.
        isRestartingForTheme = true;
        recreate();
    }
}
