package com.galtario.activities;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewManager;
import com.galtario.ActionListener;
import com.galtario.AnswersManager;
import com.galtario.FeedbackNotification;
import com.galtario.LibraryViewPager;
import com.galtario.NetworkNotificationState;
import com.galtario.OnKeyboardVisibilityListener;
import com.galtario.R;
import com.galtario.SnackbarManager;
import com.galtario.adapters.ViewPagerAdapter;
import com.galtario.adapters.holders.TabViewHolder;
import com.galtario.controls.MiniPlayer;
import com.galtario.controls.TripleStateCheckbox;
import com.galtario.fragments.AudioQualitySettingsFragment;
import com.galtario.fragments.FullscreenPlayerFragment;
import com.galtario.fragments.ManageAccountFragment;
import com.galtario.fragments.PlaybackSettingsFragment;
import com.galtario.fragments.ProgressDialogFragment;
import com.galtario.fragments.SettingsTabFragment;
import com.galtario.iblib.ActivityDetectionReceiver;
import com.galtario.iblib.Application;
import com.galtario.iblib.BatteryUsage;
import com.galtario.iblib.NetworkConnectivity;
import com.galtario.iblib.SleepTimer;
import com.galtario.iblib.chain.LibraryChain;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.queue.task.AddToPlayQueueTask;
import com.galtario.iblib.sonos.Sonos;
import com.galtario.iblib.streamingBuffer.ProxyServer;
import com.galtario.iblib.types.MediaCommandType;
import com.galtario.iblib.types.TabType;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.IssueUtil;
import com.galtario.iblib.util.SystemUtil;

/**
 * Our main activity implements a number of listeners.
 */
public class ActionActivity extends SnackbarActivity implements ActionListener, OnKeyboardVisibilityListener, TabLayout.OnTabSelectedListener {

    private static final String TAG = "ActionActivity";

    /**
     * Static, so the value is shared by every instance in the process and outlives activity
     * recreation.
     */
    private static boolean hasActivityStarted = false;

    protected static final int VOLUME_HIDE_DISPLAY_DELAY = 3000;
    /**
     * The float literal matters: integer 1 / 20 would be 0. As a float this is 0.05, so a full
     * volume range takes 20 steps.
     */
    protected static final float VOLUME_INCREMENT = 1f / 20f;

    private static final int MAX_QUEUE = 2000000;

    /**
     * 2 × 86,400,000 ms = 172,800,000, which still fits in an int, so no L suffix is needed here.
     */
    private static final long APP_UPDATE_NOTIFICATION_DELAY = 172_800_000; // two days
    /**
     * The L suffix is required: 90 × 86,400,000 ms = 7,776,000,000, which is above the int maximum
     * of 2,147,483,647.
     */
    private static final long REVIEW_INTERVAL = 7_776_000_000L; // 90 days
    private static final long APP_TIMER_REFRESH_DELAY = 1000; // one second

    public static final int ACTIVITY_RECOGNITION_PERMISSIONS_REQUEST_CODE = 23498;
    public static final String POST_NOTIFICATION_PERMISSION = "android.permission.POST_NOTIFICATIONS";
    public static final String ACTIVITY_RECOGNITION_PERMISSION = "android.permission.ACTIVITY_RECOGNITION";
    FeedbackNotification feedbackNotification;
    ReviewManager manager;
    protected boolean chromecastSentVolume = false;
    RelativeLayout settingsTabNotificationLayer;
    TextView settingsTabNotificationText;
    protected boolean isActivityResumed = false;
    private boolean hasBackgroundUpdatedDB = false;
    private boolean hasBackgroundUpdatedCache = false;
    protected boolean isLoadingDB = false;
    private boolean hasPendingDozingDialog = false;
    private boolean isUserLoggingOut = false;
    ProgressDialogFragment progressDialog;
    LocalBroadcastManager mediaCommandManager;
    LibraryChain libraryChain = null;
    BatteryUsage batteryUsage = new BatteryUsage();
    private PendingIntent activityDetectionPendingEvent;
    private ActivityDetectionReceiver activityDetectionReceiver;
    AsyncExecutor updateRatingsTask = null;
    private AddToPlayQueueTask addToPlayQueueTask;
    CastSession selectedCastSession = null;
    private boolean lastSonosIsProcessing = false;
    private int lastVolumeLevel = 0;
    /**
     * Created during field initialization, so it posts to the looper of the thread that constructs
     * the activity.
     */
    Handler delayedSetStateHandler = new Handler();
    Runnable delayedSetStateRunnable = null;
    protected boolean isRestartingForTheme = false;
    private boolean softDismissFailureNotification = false;
    SettingsContentObserver settingsContentObserver;

    // toolbar
    protected ViewPagerAdapter viewPagerAdapter;
    protected LibraryViewPager viewPager;
    protected TabLayout tabLayout;
    protected ImageView tabLayoutBackground;
    protected RelativeLayout tabLayoutBackgroundShadow;
    /**
     * Indexed by TabType.toInt(), so every tab index used must be below 5.
     */
    TabViewHolder[] tabViews = new TabViewHolder[5];

    // tab layer
    protected MiniPlayer miniPlayer;

    // fatal disconnect layer
    protected RelativeLayout fatalNotificationLayer;
    protected RelativeLayout fatalNotificationClearLayout;

    // maintenance notification layer
    protected RelativeLayout maintenance_notification_layer;
    protected TextView maintenance_notification_text;

    // multi-select
    protected RelativeLayout multiSelectLayout;
    protected TextView multiSelectCountTextView;
    protected TripleStateCheckbox multiSelectAllButton;
    protected ImageView multiSelectClearTracksButton;
    protected ImageView multiSelectTagTracksButton;
    protected ImageView multiSelectAddToPlaylistButton;
    protected ImageView multiSelectTrashTracksButton;
    protected ImageView multiSelectMoreButton;
    Fragment multiSelectFragment;

    private long lastUserInteraction = 0;
    protected boolean lastUserInteractionIdle = false;

    private boolean userDraggingTabView = false;
    private boolean isConfirmingAppBack = false;
    int lastRetryCount = 0;
    int settingsAlertCount = 0;

    public static boolean getHasActivityStarted() {
        return hasActivityStarted;
    }

    boolean openFeedback = false;

    Handler hideVolumeHandler = null;
    /**
     * After hiding, the handler is set to null so that callers can tell no hide is pending.
     */
    Runnable hideVolumeRunnable = () -> {
        View view = findViewById(R.id.controller_volume_layout);

        if (view != null) {
            view.setVisibility(View.GONE);
        }

        hideVolumeHandler = null;
    };

    Handler appTimerHandler = new Handler();
    /**
     * Updates app UI elements based on playback and network state
     */
    private Runnable appTimerRunnable = new Runnable() {
        public void run() {

            // Returning here skips the repost at the end, so the loop stops for good once the
            // activity is finishing.
            if (isFinishing()) {
                return;
            }

            boolean isFatalState = false;
            String message = "";

            // Maintenance mode takes precedence over every playback error check. If its text is
            // empty, the banner is shown with an empty message.
            if (Application.preferences().getMaintenanceMode()) {

                if (!Application.preferences().getMaintenanceModeText().isEmpty()) {
                    message = Application.preferences().getMaintenanceModeText();
                }

                isFatalState = true;
            } else {
                if (Application.player() != null) {
                    if (Application.player().getCurrentSong() != null) {
                        int errorCount = ProxyServer.getErrorCount(Application.player().getCurrentSong().getTrackId());

                        // Airplane mode wins only while playing and when the current track has
                        // proxy errors or a fatal stoppage is flagged. A soft dismiss hides the
                        // banner but still sets the message.
                        if (Application.player().getPlayState() && (errorCount > 0 || Application.preferences().getFatalStoppage()) && SystemUtil.isAirplaneMode()) {
                            isFatalState = !softDismissFailureNotification;
                            message = getString(NetworkNotificationState.AIRPLANE.getTextResourceId());
                        } else if (Application.preferences().getFatalStoppage() && !SystemUtil.isAirplaneMode()) {
                            isFatalState = true;
                            message = getString(NetworkNotificationState.PLAYBACK_HICCUP.getTextResourceId());
                        } else if (errorCount > 2) {
                            if (!softDismissFailureNotification) {
                                isFatalState = true;
                                message = getString(NetworkNotificationState.RETRYING.getTextResourceId());
                            }
                        } else {
                            // A healthy track clears the banner and resets both the soft dismiss
                            // and the persisted stoppage flag, so the next failure is shown again.
                            clearFatalStoppage();
                            softDismissFailureNotification = false;
                            Application.preferences().setFatalStoppage(false);
                        }
                    } else {
                        // With no current song the banner is cleared, but the soft-dismiss and
                        // stoppage flags are kept.
                        clearFatalStoppage();
                    }
                }
            }

            // When not fatal, an existing banner is left as is. Clearing happens only in the
            // branches above.
            if (isFatalState) {
                setFatalNotification(message);
            }

            if (SleepTimer.update()) {
                updateSleepTimerUI();
            }

            if (Application.preferences().getTriggerUpdateFromResponse()) {
                Application.log().addGeneral(TAG, "Updating from triggered response", DebugLogLevel.INFO);
                // The flag is reset before refreshing, so each trigger refreshes the settings
                // screens once. The cast expects the PROFILE tab to hold a SettingsTabFragment.
                Application.preferences().setTriggerUpdateFromResponse(false);
                ((SettingsTabFragment) tabViews[TabType.PROFILE.toInt()].getFragment()).notifyDataRefreshed(false);

                notifyFragmentDataRefreshed(ManageAccountFragment.class);
                notifyFragmentDataRefreshed(AudioQualitySettingsFragment.class);
                notifyFragmentDataRefreshed(PlaybackSettingsFragment.class);
            }

            if (appTimerHandler != null) {
                appTimerHandler.postDelayed(appTimerRunnable, APP_TIMER_REFRESH_DELAY);
            }
        }
    };

    /**
     * Reports the current STREAM_MUSIC level whenever the observed setting changes, whatever the
     * value of selfChange.
     */
    private class SettingsContentObserver extends ContentObserver {
        public SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            AudioManager audioManager = SystemUtil.getAudioManager();
            if (audioManager != null) {
                onVolumeHardwareChanged(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
        }
    }

    // region MediaManagement
    // //////////////////////////////////////////////////////////////////////////////////////////

    private BroadcastReceiver mediaCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null || !intent.getAction().equals("com.galtario.iblib.media.command")) {
                return;
            }

            // The command type may be absent. Notification and loading-progress handling below
            // still runs before the null check.
            MediaCommandType mediaCommand = (MediaCommandType) intent.getSerializableExtra("com.galtario.iblib.media.command.type");
            // A missing status code reads as 0 and is mapped by
            // NetworkNotificationState.fromLoadStatusCode.
            int loadStatusCode = intent.getIntExtra("com.galtario.iblib.media.command.status.code", 0);

            NetworkNotificationState notificationState = NetworkNotificationState.fromLoadStatusCode(loadStatusCode);
            // Any unsuccessful status is shown as the airplane notice while airplane mode is on.
            if (!NetworkNotificationState.isStatusCodeSuccessful(notificationState) && SystemUtil.isAirplaneMode()) {
                setNetworkNotification(NetworkNotificationState.AIRPLANE);
            } else {
                setNetworkNotification(notificationState);
            }

            // Cast loading progress is shown only with a Chromecast token and while playback is
            // not on this device.
            if (!Application.preferences().getChromecastAuthToken().isEmpty()) {
                if (!HomeAudio.isConnectedToSelf()) {
                    updateLoadingProgress(Application.preferences().getChromecastTrackLoading());
                }
            }

            if (Sonos.isActive()) {
                if (Sonos.isProcessing()) {
                    // Progress is toggled only when the Sonos processing state changes, not on
                    // every broadcast.
                    if (!lastSonosIsProcessing) {
                        updateLoadingProgress(true);
                        lastSonosIsProcessing = true;
                    }
                } else {
                    if (lastSonosIsProcessing) {
                        updateLoadingProgress(false);
                        lastSonosIsProcessing = false;
                    }
                }
            }

            if (mediaCommand == null) {
                return;
            }

            switch (mediaCommand) {
                case PLAYER_STARTED:
                    boolean refreshLibraryViews = intent.getBooleanExtra("com.galtario.refresh.library.views", false);
                    onPlayerStarted(refreshLibraryViews);
                    break;
                case PLAY:
                    Application.log().addGeneral(TAG, "MediaReceiver: PLAY", DebugLogLevel.INFO);
                    play();
                    break;
                case PAUSE:
                    Application.log().addGeneral(TAG, "MediaReceiver: PAUSE", DebugLogLevel.INFO);
                    break;
                case NEXT:
                    Application.log().addGeneral(TAG, "MediaReceiver: NEXT", DebugLogLevel.INFO);
                    break;
                case PREVIOUS:
                    Application.log().addGeneral(TAG, "MediaReceiver: PREVIOUS", DebugLogLevel.INFO);
                    previous();
                    break;
                case VOLUME:
                    Application.log().addGeneral(TAG, "MediaReceiver: VOLUME", DebugLogLevel.INFO);
                    // If the extra is missing, the volume defaults to 1.
                    int setVolume = intent.getIntExtra("com.galtario.iblib.media.command.set.volume", 1);
                    changeVolume(setVolume, true);
                    break;
                case UPDATE:
                    boolean updatePlaybackState = intent.getBooleanExtra("com.galtario.iblib.media.command.state.playback", false);
                    boolean updateBufferState = intent.getBooleanExtra("com.galtario.iblib.media.command.state.buffer", false);
                    boolean updateTimeState = intent.getBooleanExtra("com.galtario.iblib.media.command.state.time", false);
                    boolean updateTrackState = intent.getBooleanExtra("com.galtario.iblib.media.command.state.track", false);
                    boolean updateSeekState = intent.getBooleanExtra("com.galtario.iblib.media.command.state.didseek", false);

                    // This runs only for UPDATE. It returns from onReceive, so no UI work happens
                    // on a finishing activity.
                    if (isFinishing()) {
                        return;
                    }

                    if (updatePlaybackState || updateTimeState || updateTrackState) {
                        updatePlayback();
                    }
                    if (updateTrackState || updatePlaybackState || updateSeekState) {
                        updatePlaybackPosition();
                    }

                    // A buffer-only update refreshes just the fullscreen player. Any other flag is
                    // already covered by the two calls above.
                    if (updateBufferState && !updatePlaybackState && !updateTimeState && !updateTrackState && !updateSeekState) {
                        notifyFragmentDataRefreshed(FullscreenPlayerFragment.class);
                    }
                    break;
                case GET_NEW_SUGGESTIONS:
                    refreshHome(true);
                    break;
                case STREAM_PARTIAL:
                    SongParcelable song = Application.player().getCurrentSong();

                    if (song != null) {
                        Application.log().addGeneral(TAG, "Removing track for partial stream", DebugLogLevel.WARN);
                        // Setting the stoppage flag makes the app timer show the playback hiccup
                        // banner on its next tick.
                        Application.preferences().setFatalStoppage(true);
                        IssueUtil.partialStreaming(song.getTrackId());
                        // The partial copy is dropped from the cache and the cache is persisted
                        // right away.
                        Application.cache().remove(song.getTrackId(), false);
                        Application.cache().save();

                        // Playback skips ahead only when this device is the playback target.
                        if (HomeAudio.isConnectedToSelf()) {
                            next();
                        }
                    }
                    break;
                case COPY_BUFFER:
                    String loadCbData = intent.getStringExtra("com.galtario.iblib.media.command.copy.buffer.source");
                    String saveCbData = intent.getStringExtra("com.galtario.iblib.media.command.copy.buffer.target");
                    String kbpsCbData = intent.getStringExtra("com.galtario.iblib.media.command.copy.buffer.kbps");
                    long trackId = intent.getLongExtra("com.galtario.track.id", 0);

                    // A track id of 0 means the extra was absent. Artwork is then not pre-cached,
                    // but the copy still starts.
                    if (trackId != 0) {
                        Application.cache().preCacheArtwork(trackId);
                    }

                    // The buffer copy runs on its own thread, so the receiver returns without
                    // waiting for it.
                    new Thread(new CopyBufferRunnable(loadCbData, saveCbData, kbpsCbData, trackId)).start();
                    break;
                case STATS_UPDATED:
                    // Posted to the UI thread because these calls update views.
                    runOnUiThread(() -> {
                        Application.log().addGeneral(TAG, "Updating stats display", DebugLogLevel.INFO);
                        showAppUpdateNotification();
                        updateMenuValues();
                    });

                    break;
                case RESTRICTED_DATA:
                    SnackbarManager.show(getResources().getString(R.string.ib_restrict_data_toast_playback), null, true);
                    updatePlayback();
                    break;
                case CLOSE_APP:
                    Application.log().addGeneral(TAG, "Close APP notification request", DebugLogLevel.INFO);
                    // Objects are released before finishAffinity closes this activity and the
                    // others below it in the same task.
                    releaseObjects();
                    finishAffinity();
                    break;
                case CHECK_SYSTEM_STATE:
                    String message = "Ignoring BG: " + SystemUtil.isIgnoringBatteryOptimizations() + " Play State: " + Application.player().getPlayState() + " foreground: " + isActivityResumed + " isLocked: " + SystemUtil.isLocked() + " isAwake: " + SystemUtil.isAwake() + " isDozing: " + SystemUtil.isDozing() + " network connected: " + NetworkConnectivity.IS_CONNECTED;
                    // The dozing dialog is shown only when battery optimization still applies,
                    // music is playing, and the activity is in the background.
                    // hasPendingDozingDialog stops a second dialog from stacking.
                    if (!SystemUtil.isIgnoringBatteryOptimizations() && Application.player().getPlayState() && !isActivityResumed) {
                        Application.log().addGeneral(TAG, message, DebugLogLevel.ERROR);
                        if (!hasPendingDozingDialog) {
                            showDozingDialog();
                        }
                    } else {
                        Application.log().addGeneral(TAG, message, DebugLogLevel.INFO);
                    }

                    break;
                case PLAYBACK_HICCUP:
                    setNetworkNotification(NetworkNotificationState.PLAYBACK_HICCUP);
                    AnswersManager.logEvent("playback_hiccup", "playback", null);
                    break;
                case PLAYBACK_NORMINAL:
                    setNetworkNotification(NetworkNotificationState.CONNECTED);
                    break;
                case REPORT_BAD_FILE:
                    // The extra is boxed into a Long, so the check must compare against 0L.
                    // Comparing with plain 0 would box to an Integer, and equals would then always
                    // be false. A missing extra reads as 0, and then no repair is requested.
                    Long trackId2 = intent.getLongExtra("com.galtario.track.id", 0);
                    String problem = intent.getStringExtra("com.galtario.problem");

                    if (!trackId2.equals(0L)) {
                        repairTrack(trackId2, Application.preferences().getKBPS(), problem);
                    }

                    break;
                case INCOMPLETE_DOWNLOAD:
                    long trackIdSong = intent.getLongExtra("com.galtario.track.id", 0);

                    IssueUtil.incompleteDownload(trackIdSong);
                    break;

                case RATE_TRACK_UPDATED:
                    refreshData(false);
                    updateWidget();

                    // Fragments are scanned only when the back stack is non-empty. The match is on
                    // the exact class, so subclasses are skipped.
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                            if (fragment.getClass().equals(FullscreenPlayerFragment.class)) {
                                ((FullscreenPlayerFragment) fragment).refreshRating();
                            }
                        }
                    }

                    break;
                case SHUFFLE_UPDATED:
                case REPEAT_UPDATED:
                    notifyFragmentDataRefreshed(FullscreenPlayerFragment.class);
                    break;
                case LIBRARY_UPDATED:
                    // A missing count reads as 0 changed tracks.
                    int trackCount = intent.getIntExtra("com.galtario.iblib.db.library.tracks.changed", 0);

                    onLibraryRefreshed(false, trackCount);

                    break;
            }
        }
    };

    /**
     * Launchers must be registered before the activity reaches STARTED, which field initialization
     * guarantees.
     */
    private ActivityResultLauncher<String> getNotificationPermissionResultLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    // Once notification permission is granted, the media service is updated so its
                    // notification can be posted.
                    updateMediaService();
                } else {
                    Application.log().addGeneral(TAG, "Permission denied by user", DebugLogLevel.WARN);
                }
            });

    private ActivityResultLauncher<String> requestMusicPermissions = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if (isGranted) {
                    Application.log().addGeneral(TAG, "Storage permission granted after request", DebugLogLevel.INFO);
                    // Scanning starts only after the storage permission is granted. A denial
                    // leaves the scan unstarted.
                    startScanDirectoryTask();
                } else {
                    Application.log().addGeneral(TAG, "Storage permission denied by user", DebugLogLevel.WARN);
                    SnackbarManager.show("iBroadcast does not have permission to access Files. Check iBroadcast permissions in System Settings.", null, true);
                }
            });


    private boolean isMusicMediaServiceBound = false;
    /**
     * Both callbacks only log; binding state is kept in isMusicMediaServiceBound.
     */
    private ServiceConnection musicServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Application.log().addGeneral(TAG, "MusicServiceConnection connected", DebugLogLevel.INFO);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Application.log().addGeneral(TAG, "MusicServiceConnection disconnected", DebugLogLevel.INFO);
        }
    };
}
