package com.galtario.activities;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.material.tabs.TabLayout;
import com.galtario.ActionListener;
import com.galtario.FeedbackNotification;
import com.galtario.OnKeyboardVisibilityListener;
import com.galtario.R;
import com.galtario.SnackbarManager;
import com.galtario.adapters.holders.TabViewHolder;
import com.galtario.fragments.ConfirmationDialogFragment;
import com.galtario.fragments.CreateNewPlaylistFragment;
import com.galtario.fragments.DeleteAccountDialogFragment;
import com.galtario.fragments.FullscreenPlayerFragment;
import com.galtario.fragments.PlaybackSettingsFragment;
import com.galtario.fragments.SettingsTabFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.model.Session;
import com.galtario.iblib.api.task.SendMessageTask;
import com.galtario.iblib.api.task.SetOtherDeviceKBPSTask;
import com.galtario.iblib.api.task.SetPreferenceTask;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.homeAudio.serializable.State;
import com.galtario.iblib.messaging.Message;
import com.galtario.iblib.messaging.Messages;
import com.galtario.iblib.sonos.Sonos;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ImageSizeType;
import com.galtario.iblib.types.SystemPlaylistType;
import com.galtario.iblib.types.TabType;
import com.galtario.iblib.util.SystemUtil;
import com.galtario.tasks.LoadBitmapTask;
import com.galtario.tasks.LoadCollageBitmapTask;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Settings callbacks from the fragments land here. Most store the value through
 * Application.preferences() first and then refresh whichever views or services show it.
 */
public class ActionActivity extends SnackbarActivity implements ActionListener, OnKeyboardVisibilityListener, TabLayout.OnTabSelectedListener
{
    FeedbackNotification feedbackNotification;
    RelativeLayout settingsTabNotificationLayer;
    TextView settingsTabNotificationText;

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity reaches STARTED. A grant refreshes the media service so its notification can
     * appear; a denial is only logged.
     */
    private ActivityResultLauncher<String> getNotificationPermissionResultLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if ( isGranted )
                {
                    updateMediaService();
                }
                else
                {
                    Application.log().addGeneral("ActionActivity", "Permission denied by user", DebugLogLevel.WARN);
                }
            });

    @Override
    public void setCustomTheme(int themeId)
    {
        Application.preferences().setTheme(themeId);

        // Theme 1 forces light mode, and 2 or 3 follow the system and also store that night mode.
        // Any other id is saved as the theme but leaves night mode as it was.
        if ( themeId == 1 )
        {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        else if ( themeId == 2 || themeId == 3 )
        {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            Application.preferences().setNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }

        // Set before recreate() so the restart can be told apart from a normal one.
        isRestartingForTheme = true;
        this.recreate();
    }

    @Override
    public void hideRatings(boolean hide)
    {
        Application.preferences().setHideRatings(hide);
        refreshData(false);
        updateMediaService();
        updateWidget();
    }

    @Override
    public void hideRatingsPlayer(boolean hide)
    {
        Application.preferences().setHideRatingsPlayer(hide);
        refreshData(false);
        updateMediaService();
        updateWidget();
    }

    @Override
    public void setTrackRatingType(int type)
    {
        Application.preferences().setTrackRatingType(type);
        refreshData(false);
    }

    @Override
    public void setAlbumRatingType(int type)
    {
        Application.preferences().setAlbumRatingType(type);
        refreshData(false);
    }

    @Override
    public void setPlayQueueReordering(boolean enable)
    {
        Application.preferences().setPlayQueueReordering(enable);
        updateNotifyDataChanged(false);
    }

    @Override
    public void setOneQueue(boolean onequeue)
    {
        // The server takes "1" or "0". On failure a snackbar appears only when an error object is
        // present; otherwise the failure is only logged.
        new SetPreferenceTask("onequeue", onequeue ? "1" : "0", (success, error) -> {

                if ( success )
                {
                    Application.log().addGeneral("ActionActivity", "One Queue updated", DebugLogLevel.INFO);
                }
                else
                {
                    if ( error != null )
                    {
                        Application.log().addGeneral("ActionActivity", "Unable to update One Queue preference: " + error.getMessage(), DebugLogLevel.INFO);
                        SnackbarManager.show(error.getMessage(), null, false);
                    }
                    else
                    {
                        Application.log().addGeneral("ActionActivity", "Unable to update One Queue preference (no error)", DebugLogLevel.INFO);
                    }
                }

        }).execute();
    }

    @Override
    public void setRadio(boolean enable)
    {
        new SetPreferenceTask("radio", enable ? "1" : "0", (success, error) -> {

            if ( success )
            {
                Application.log().addGeneral("ActionActivity", "Radio preference updated", DebugLogLevel.INFO);
            }
            else
            {
                if ( error != null )
                {
                    Application.log().addGeneral("ActionActivity", "Unable to update Radio preference: " + error.getMessage(), DebugLogLevel.INFO);
                    SnackbarManager.show(error.getMessage(), null, false);
                }
                else
                {
                    Application.log().addGeneral("ActionActivity", "Unable to update Radio preference (no error)", DebugLogLevel.INFO);
                }
            }

        }).execute();
    }

    @Override
    public void showArtistArtwork(boolean show)
    {
        Application.preferences().setShowArtworkArtwork(show);
        refreshData(true);
    }

    @Override
    public void setSkipAheadDuration(Integer seconds)
    {
        Application.preferences().setSkipAheadDuration(seconds);
    }

    @Override
    public void setRecordPlayThreshold(Integer seconds)
    {
        Application.preferences().setRecordPlayThreshold(seconds);
        // Stored first, then pushed to the player so the new threshold applies to the current
        // track too.
        Application.player().updateReportThreshold();
    }

    @Override
    public void swapRatings(boolean swapRatings)
    {
        Application.preferences().setSwapRatings(swapRatings);
        updateMediaService();
        updatePlayback();
    }

    @Override
    public void setSkipLowRatedTracks(boolean skipLowRatedTracks)
    {
        Application.preferences().setSkipLowRatedTracks(skipLowRatedTracks);
    }

    protected boolean chromecastSentVolume = false;

    @Override
    public void onVolumeHardwareChanged(int volume)
    {
        // Shares lastVolumeLevel with changeVolume, so a hardware event for the level changeVolume
        // just set is dropped here.
        if (volume != lastVolumeLevel) {
            lastVolumeLevel = volume;

            // The fraction comes from the live stream volume, not from the argument. For example,
            // 7 of a 15-step maximum gives about 0.467.
            float d = SystemUtil.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC) / (float) SystemUtil.getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Volume is forwarded only while this activity is resumed, or while a cast is active
            // with cast volume control enabled.
            if ( isActivityResumed || (Application.preferences().getChromecastActive() && Application.preferences().getCCVolumeControl()) )
            {
                Application.log().addGeneral("ActionActivity", "Volume, hardware changed " + volume, DebugLogLevel.INFO);

                State state = new State();
                state.setVolume(d);

                // Chromecast sends back its volume, so only send the volume to it,
                // if the volume is not from a cast.
                if ( HomeAudio.isConnectedToSelf() )
                {
                    sendStateDelayed(state);
                }
                else
                {
                    // The flag is one-shot. The echo it marks is swallowed once and the flag is
                    // cleared, so the next hardware change is sent again.
                    if ( !chromecastSentVolume )
                    {
                        setState(state, true);

                        if ( Application.preferences().getChromecastActive() ) {
                            // Kept so changeChromecastVolume can skip a value that equals the last
                            // one.
                            Application.preferences().setChromecastLastVolume(d);
                        }
                    }
                    else
                    {
                        chromecastSentVolume = false;
                    }
                }

                onVolumeChanged(volume);
            }
        }
    }

    @Override
    public void onVolumeChanged(int newVolumeLevel)
    {
        // Only fragments on the back stack are searched, and only the first fullscreen player
        // found is updated.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            List<Fragment> allFragments = getSupportFragmentManager().getFragments();

            for (Fragment fragment : allFragments)
            {
                if (fragment instanceof FullscreenPlayerFragment)
                {
                    FullscreenPlayerFragment fullscreenPlayerFragment = (FullscreenPlayerFragment)fragment;
                    fullscreenPlayerFragment.setVolumeSeekBar(newVolumeLevel);
                    break;
                }
            }
        }
    }

    protected boolean isActivityResumed = false;

    private int lastVolumeLevel = 0;

    @Override
    public void changeVolume(int volume, boolean playback)
    {
        // lastVolumeLevel is updated before the stream is set. The hardware callback this causes
        // then carries the same level and is ignored. If there is no AudioManager, the level is
        // still recorded but nothing else happens.
        if (volume != lastVolumeLevel)
        {
            Application.log().addGeneral("ActionActivity", "changeVolume " + volume, DebugLogLevel.INFO);
            lastVolumeLevel = volume;

            AudioManager audio = SystemUtil.getAudioManager();

            if (audio != null)
            {
                // Flags 0 change the level without showing the system volume UI.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

                if (playback)
                {
                    State state = new State();
                    // Read back after setting, so any clamping by the device is what gets sent.
                    float d = audio.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) SystemUtil.getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    state.setVolume(d);
                    setState(state, true);
                }

                onVolumeChanged(volume);
            }
        }
    }

    @Override
    public void changeChromecastVolume(Double volume, boolean playback)
    {
        // Exact Double comparison against the stored cast volume. The new value is stored even
        // when playback is false and no state is sent.
        if (!volume.equals(Application.preferences().getChromecastLastVolume()))
        {
            Application.log().addGeneral("ActionActivity", "changeChromecastVolume " + volume, DebugLogLevel.INFO);
            Application.preferences().setChromecastLastVolume(volume);

            if (playback)
            {
                State state = new State();
                state.setVolume(volume.floatValue());
                setState(state, true);
            }
        }
    }

    @Override
    public void setMono(boolean setMonoOn)
    {
        Application.log().addGeneral("ActionActivity", "set mono " + setMonoOn, DebugLogLevel.INFO);

        Application.preferences().setPlayMono(setMonoOn);
        Application.player().setMono(setMonoOn);
        notifyFragmentDataRefreshed(SettingsTabFragment.class);
    }

    @Override
    public void setMute(boolean enabled)
    {
        Application.log().addGeneral("ActionActivity", "set mute " + enabled, DebugLogLevel.INFO);

        Application.player().setMuted(enabled);
        setMuteVisibility(enabled);
        updatePlaybackPosition();
    }

    @Override
    public void setMuteVisibility(boolean visible)
    {
        PlaybackSettingsFragment playbackSettingsFragment = null;
        FullscreenPlayerFragment fullscreenPlayerFragment = null;

        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            List<Fragment> allFragments = getSupportFragmentManager().getFragments();

            for (Fragment fragment : allFragments)
            {
                if (fragment instanceof PlaybackSettingsFragment)
                {
                    playbackSettingsFragment = (PlaybackSettingsFragment)fragment;
                }
                else if (fragment instanceof FullscreenPlayerFragment)
                {
                    fullscreenPlayerFragment = (FullscreenPlayerFragment)fragment;
                }
            }
        }

        if (playbackSettingsFragment != null)
        {
            playbackSettingsFragment.updateMuteUI();
        }

        if (fullscreenPlayerFragment != null)
        {
            fullscreenPlayerFragment.updateMuteUI();
        }
    }

    @Override
    public void hideSoftKeyboard(View view)
    {
        closeSoftKeyboard(view);
    }

    @Override
    public void showSoftKeyboard(View view)
    {
        openSoftKeyboard(view);
    }

    protected boolean isRestartingForTheme = false;

    /**
     * Indexed by TabType.toInt(), so it needs one slot per tab type.
     */
    TabViewHolder[] tabViews = new TabViewHolder[5];

    /*
        Menu helpers
     */
    int settingsAlertCount = 0;

    @Override
    public void updateMenuValues()
    {
        // Assumes the profile tab's fragment already exists.
        SettingsTabFragment fragment = (SettingsTabFragment)tabViews[TabType.PROFILE.toInt()].getFragment();
        fragment.notifyDataRefreshed(false);

        int userTabAlerts = Messages.countUnread();

        // The counter starts at 0. A first call with no unread messages therefore changes nothing
        // and does not hide the feedback notification.
        if (userTabAlerts != settingsAlertCount)
        {
            settingsAlertCount = userTabAlerts;

            if (settingsAlertCount == 0)
            {
                if (settingsTabNotificationLayer.getVisibility() != View.GONE)
                {
                    settingsTabNotificationLayer.setVisibility(View.GONE);
                }

                Application.log().addGeneral("ActionActivity", "Hiding feedback notification", DebugLogLevel.INFO);
                feedbackNotification.hideFeedbackNotification();
            }
            else
            {
                if (settingsTabNotificationLayer.getVisibility() != View.VISIBLE)
                {
                    settingsTabNotificationLayer.setVisibility(View.VISIBLE);
                }

                // Formatted with the default locale so the digits match the device.
                settingsTabNotificationText.setText(String.format(Locale.getDefault(), "%d", settingsAlertCount));

                Application.log().addGeneral("ActionActivity", "Showing feedback notification", DebugLogLevel.INFO);
                feedbackNotification.showFeedbackNotification(this);
            }
        }
    }

    @Override
    public void updateShortcuts()
    {
        SettingsTabFragment fragment = (SettingsTabFragment)tabViews[TabType.PROFILE.toInt()].getFragment();
        fragment.setupShortcuts();
    }

    @Override
    public void setIgnorePrefix(boolean ignore)
    {
        Application.preferences().setIgnorePrefix(ignore);
        refreshData(false);
    }

    @Override
    public void linkSonos(String accessToken, String refreshToken, Long expiration)
    {
        // Before new tokens are stored, a connected session whose client name contains "sonos"
        // (case-insensitive) has its token revoked. Discovered sessions are then cleared. The new
        // tokens are stored whether or not Sonos was active.
        if ( Sonos.isActive() )
        {
            Session sonosSession = HomeAudio.sessionManager.getConnectedSession();

            if ( sonosSession.getClient() != null && sonosSession.getClient().toLowerCase().contains("sonos") )
            {
                revokeToken(sonosSession);
            }

            Sonos.removeDiscoveredSessions();
        }

        Application.preferences().setSonosAccessToken(accessToken);
        Application.preferences().setSonosRefreshToken(refreshToken);
        Application.preferences().setSonosExpiration(expiration);
    }

    @Override
    public void setOtherDeviceBitrate(String value)
    {
        new SetOtherDeviceKBPSTask(value, (success, response) ->
            SnackbarManager.show(response, null, false)

        ).execute();
    }

    @Override
    public void pinPlaylistToHome(ContainerData containerData)
    {
        final ShortcutManager shortcutManager = getBaseContext().getSystemService(ShortcutManager.class);

        final Intent showPlayQueueIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());

        if ( showPlayQueueIntent == null )
        {
            Application.log().addGeneral("ActionActivity", "Unable to create intent", DebugLogLevel.ERROR);
        }
        else
        {
            // The data URI carries the container id, which gives each playlist its own launch
            // intent.
            showPlayQueueIntent.setData(Uri.parse("ibshortcut://launch_playlist/" + containerData.getContainerId()));

            String playlistName = "";
            Long playlistId = containerData.getContainerId();

            // System playlists get localized names; other names come from JsonLookup.
            if (playlistId.equals(SystemPlaylistType.DOWNLOADED_SONGS.getId())) {
                playlistName = getResources().getString(R.string.playlist_downloaded);
            } else if (playlistId.equals(SystemPlaylistType.ALL_SONGS.getId())) {
                playlistName = getResources().getString(R.string.playlist_all);
            } else {
                playlistName = JsonLookup.getPlaylistName(playlistId.toString());
            }

            // Effectively-final copy so the callbacks below can capture it.
            final String fPlaylistName = playlistName;

            String artworkId = JsonLookup.getPlaylistArtworkId(containerData.getContainerId().toString());

            if ( artworkId != null )
            {
                // Artwork URL is the endpoint base, then the artwork id, then the large-size
                // suffix.
                String artworkUrl = Application.api().getEndpointManager().getEndpoints().getArtwork() + artworkId + ImageSizeType.LARGE.getSuffix();

                new LoadBitmapTask(getBaseContext(), artworkUrl, bitmap -> {

                    IconCompat icon = null;

                    // A failed artwork load falls back to the generic playlist icon.
                    if ( bitmap != null )
                    {
                        icon = IconCompat.createWithAdaptiveBitmap(bitmap);
                    }
                    else
                    {
                        icon = IconCompat.createWithResource(getBaseContext(), R.drawable.i_playlist);
                    }

                    // The shortcut id "launch_playlist_<id>" is the same in all three paths.
                    // Pinning the same playlist again therefore reuses one id.
                    ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(getBaseContext(), "launch_playlist_" + containerData.getContainerId())
                            .setShortLabel(fPlaylistName)
                            .setLongLabel("View Playlist")
                            .setIcon(icon.toIcon(getBaseContext()))
                            .setIntent(showPlayQueueIntent)
                            .build();

                    shortcutManager.requestPinShortcut(shortcutInfo, null);

                }).execute();
            }
            else
            {
                LoadCollageBitmapTask.CreateCollageListener listener = new LoadCollageBitmapTask.CreateCollageListener()
                {
                    @Override
                    public void onCompleted(Bitmap bitmap)
                    {
                        // The collage bitmap is used as is; failures arrive through onFailed
                        // instead.
                        IconCompat icon = IconCompat.createWithAdaptiveBitmap(bitmap);

                        ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(getBaseContext(), "launch_playlist_" + containerData.getContainerId())
                                .setShortLabel(fPlaylistName)
                                .setLongLabel("View Playlist")
                                .setIcon(icon.toIcon(getBaseContext()))
                                .setIntent(showPlayQueueIntent)
                                .build();

                        shortcutManager.requestPinShortcut(shortcutInfo, null);
                    }

                    @Override
                    public void onFailed(String error)
                    {
                        Application.log().addGeneral("ActionActivity", "Unable to load artwork " + error, DebugLogLevel.ERROR);

                        IconCompat icon = IconCompat.createWithResource(getBaseContext(), R.drawable.i_playlist);

                        ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(getBaseContext(), "launch_playlist_" + containerData.getContainerId())
                                .setShortLabel(fPlaylistName)
                                .setLongLabel("View Playlist")
                                .setIcon(icon.toIcon(getBaseContext()))
                                .setIntent(showPlayQueueIntent)
                                .build();

                        shortcutManager.requestPinShortcut(shortcutInfo, null);
                    }
                };

                // With no artwork id, a 300x300 collage is built for the icon.
                new LoadCollageBitmapTask(300, 300, containerData, listener).execute();
            }
        }
    }

    @Override
    public void requestDeleteAccount()
    {
        DeleteAccountDialogFragment deleteAccountDialogFragment = new DeleteAccountDialogFragment();

        deleteAccountDialogFragment.setListener(new DeleteAccountDialogFragment.DeleteAccountDialogListener()
        {
            @Override public void onOk()
            {
                // Get initial confirmation
                Application.log().addUI("ActionActivity", "Delete Account Request Confirm (OK) ", DebugLogLevel.INFO);

                // Id -1L, sent from the current user to IB_USER_ID. Nothing is deleted here; only
                // this message is sent.
                Message message = new Message(-1L, Messages.IB_USER_ID, Application.preferences().getUserId(), new Date(), null, "Please remove my account, music and all other relevant data (sent via Android app)");

                new SendMessageTask(new SendMessageTask.SendMessageListener() {

                    @Override
                    public void onComplete()
                    {
                        // The confirmation appears only after the message is sent. It has a single
                        // "OK" button, and its callbacks only log.
                        ConfirmationDialogFragment confirmationDialogFragment = ConfirmationDialogFragment.newInstance(
                                getResources().getString(R.string.ib_delete_account),
                                getResources().getString(R.string.ib_delete_account_confirmation),
                                "OK",
                                null);

                        confirmationDialogFragment.setListener(new ConfirmationDialogFragment.ConfirmationListener()
                        {
                            @Override public void onOk()
                            {
                                Application.log().addUI("ActionActivity", "Delete Account Request Confirm (OK) ", DebugLogLevel.INFO);
                            }

                            @Override public void onCancel()
                            {
                                Application.log().addUI("ActionActivity", "Delete Account Request dialog cancelled", DebugLogLevel.INFO);
                            }

                            @Override public void onDismiss()
                            {
                                Application.log().addUI("ActionActivity", "Delete Account Request dialog dismissed", DebugLogLevel.INFO);
                            }
                        });

                        confirmationDialogFragment.show(getSupportFragmentManager(), "ConfirmationDialogFragment");

                    }

                    @Override
                    public void onFail(String error)
                    {
                        // A failed send leaves no dialog, only the snackbar.
                        Application.log().addPQ("ActionActivity", "Send Message Error: " + error, DebugLogLevel.ERROR);
                        SnackbarManager.show("Unable to send message", null, false);
                    }
                }, message.getMessage()).execute();
            }

            @Override public void onCancel()
            {
                Application.log().addUI("ActionActivity", "Delete Account Request Confirm (Cancel) ", DebugLogLevel.INFO);
            }

            @Override public void onDismiss()
            {
                Application.log().addUI("ActionActivity", "Delete Account Request Confirm (Dismiss) ", DebugLogLevel.INFO);
            }
        });

        // Both dialogs in this flow use the same fragment tag.
        deleteAccountDialogFragment.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
    }

    @Override
    public void requestNotificationPermissions()
    {
        // TV devices are never asked for notification permission.
        if(SystemUtil.isTVDevice())
        {
            return;
        }

        NotificationManagerCompat compat = NotificationManagerCompat.from(this);

        boolean areNotificationsEnabled = compat.areNotificationsEnabled();

        // A request is made only while notifications are disabled.
        if(!areNotificationsEnabled)
        {
            // Permission may already be granted while notifications are switched off in system
            // settings. In that case nothing is requested.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED)
            {
                Application.log().addGeneral("ActionActivity", "Has notification permission", DebugLogLevel.INFO);
                return;
            }

            // When a rationale is due, the prompt is not shown; the case is only logged.
            if(shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))
            {
                Application.log().addGeneral("ActionActivity",
                        this.getResources().getString(R.string.ib_notification_permission_failed),
                        DebugLogLevel.WARN);

            }
            else
            {
                getNotificationPermissionResultLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    @Override
    public void updateKeepAwake()
    {
        // && binds tighter than ||. The screen stays on when keep-awake is 2, or when it is 1 with
        // the fullscreen player showing and car mode on.
        if (Application.preferences().getKeepAwake().equals(2) ||
                Application.preferences().getKeepAwake().equals(1) &&
                        isFragmentShowing(FullscreenPlayerFragment.class) &&
                        Application.preferences().getCarMode())
        {
            Application.log().addGeneral("ActionActivity", "Setting System Keep Awake: ON", DebugLogLevel.DEBUG);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            Application.log().addGeneral("ActionActivity", "Setting System Keep Awake: OFF", DebugLogLevel.DEBUG);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void showCreateNewPlaylistDialog(List<Long> ids)
    {
        // Only while resumed: commit() after the state has been saved would throw.
        if(isActivityResumed)
        {
            View root = findViewById(R.id.root_content);
            int fragmentContainerId = root.getId();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            fragmentTransaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down,
                    R.anim.slide_in_up, R.anim.slide_out_down);

            // With ids the dialog is created for those tracks; null opens an empty new playlist.
            if (ids != null) {
                fragmentTransaction.replace(fragmentContainerId, CreateNewPlaylistFragment.newInstance(ids)).addToBackStack("CreateNewPlaylistFragment").commit();
            } else {
                fragmentTransaction.replace(fragmentContainerId, new CreateNewPlaylistFragment()).addToBackStack("CreateNewPlaylistFragment").commit();
            }

            // Runs the transaction now, so the fragment exists when this method returns.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

}
