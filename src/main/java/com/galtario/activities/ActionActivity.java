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
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowInsets;
import androidx.activity.OnBackPressedCallback;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.galtario.BroadcastApplication;
import com.galtario.controls.FragmentHeader;
import com.galtario.fragments.BaseFragment;
import com.galtario.fragments.EditArtFragment;
import com.galtario.fragments.MyDevicesFragment;
import com.galtario.fragments.MyDevicesSelectorFragment;
import com.galtario.fragments.PlaylistListFragment;
import com.galtario.fragments.SearchTabFragment;
import com.galtario.iblib.cache.tasks.ScanDirectoryTask;
import com.galtario.iblib.homeAudio.SessionManager;
import com.galtario.services.MusicMediaAction;
import com.galtario.services.MusicMediaService;
import com.galtario.tasks.SetupDynamicShortcuts;
import com.galtario.types.OptionType;
import android.content.ActivityNotFoundException;
import android.net.Uri;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
import com.android.billingclient.api.ProductDetails;
import com.galtario.fragments.AchievementsFragment;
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
import com.galtario.fragments.NewVersionNotificationFragment;
import com.galtario.fragments.NotificationHistoryFragment;
import com.galtario.fragments.PlayQueueSettingsFragment;
import com.galtario.fragments.RatingSettingsFragment;
import com.galtario.fragments.SDCardSelectDialogFragment;
import com.galtario.fragments.SelectSubscriptionPlanFragment;
import com.galtario.fragments.SettingsFragment;
import com.galtario.fragments.SharingOptionsDialogFragment;
import com.galtario.iblib.api.response.SharePlaylistResponse;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.api.task.ArchiveTagTask;
import com.galtario.iblib.api.task.RevokePlaylistShareTask;
import com.galtario.iblib.api.task.SharePlaylistTask;
import com.galtario.iblib.chain.ChainException;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.equalizer.PresetBase;
import com.galtario.iblib.homeAudio.socket.Server;
import com.galtario.iblib.suggestionEngine.GetHomeContentTask;
import com.galtario.iblib.types.ContainerData;
import android.Manifest;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import com.galtario.fragments.AppsFragment;
import com.galtario.fragments.ContainerListFragment;
import com.galtario.fragments.DisplayTracksSelectionFragment;
import com.galtario.fragments.DozeTipsFragment;
import com.galtario.fragments.EditPagesFragment;
import com.galtario.fragments.FSPOptionSelectionFragment;
import com.galtario.fragments.KeepAwakeSelectionFragment;
import com.galtario.fragments.MoreOptionsFragment;
import com.galtario.fragments.SelectPlaybackRateDialog;
import com.galtario.fragments.ShortcutsFragment;
import com.galtario.fragments.SleepTimerFragment;
import com.galtario.fragments.TrackSubtitleSelectionFragment;
import com.galtario.fragments.UsageTipDialogFragment;
import com.galtario.fragments.UserDataFragment;
import com.galtario.iblib.api.task.SendDebugLogTask;
import com.galtario.iblib.cache.tasks.ClearCacheOtherBitratesTask;
import com.galtario.iblib.queue.RepeatState;
import com.galtario.iblib.trackUserData.TrackUserDataItem;
import com.galtario.iblib.util.StringUtil;
import com.galtario.tasks.ResetShuffleTask;
import java.util.List;
import java.util.Locale;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.view.WindowManager;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import com.galtario.fragments.CreateNewPlaylistFragment;
import com.galtario.fragments.DeleteAccountDialogFragment;
import com.galtario.iblib.api.model.Session;
import com.galtario.iblib.api.task.SendMessageTask;
import com.galtario.iblib.api.task.SetOtherDeviceKBPSTask;
import com.galtario.iblib.api.task.SetPreferenceTask;
import com.galtario.iblib.homeAudio.serializable.State;
import com.galtario.iblib.messaging.Message;
import com.galtario.iblib.messaging.Messages;
import com.galtario.iblib.types.ImageSizeType;
import com.galtario.iblib.types.SystemPlaylistType;
import com.galtario.tasks.LoadBitmapTask;
import com.galtario.tasks.LoadCollageBitmapTask;
import java.util.Date;
import android.view.MotionEvent;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.FragmentManager;
import com.galtario.controls.StarRatingSelector;
import com.galtario.fragments.AddMusicInfoFragment;
import com.galtario.fragments.AppendToPlaylistDialogFragment;
import com.galtario.fragments.FeedbackFragment;
import com.galtario.fragments.GoPremiumDialogFragment;
import com.galtario.fragments.LeanbackPlayerFragment;
import com.galtario.fragments.LinkSonosFragment;
import com.galtario.fragments.PlaySimilarTracksDialogFragment;
import com.galtario.fragments.SubscribeDisplayFragment;
import com.galtario.fragments.TextInputDialog;
import com.galtario.fragments.WebDisplayFragment;
import com.galtario.iblib.api.response.CreatePlaylistResponse;
import com.galtario.iblib.api.task.CreatePlaylistFolderTask;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.LongUtil;
import android.os.AsyncTask;
import com.bumptech.glide.Glide;
import com.galtario.fragments.PlaybackModeDialog;
import com.galtario.fragments.SongListFragment;
import com.galtario.iblib.api.task.CacheContainerTask;
import com.galtario.iblib.api.task.RestoreTracksTask;
import com.galtario.iblib.api.task.TrashTrackTask;
import com.galtario.iblib.api.task.UncacheContainerTask;
import com.galtario.iblib.cache.MediaStoreManager;
import com.galtario.iblib.cache.tasks.ClearCacheTask;
import com.galtario.iblib.database.task.GetTracksTask;
import com.galtario.iblib.ratings.SetRatingTask;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.ViewSortPreference;
import com.galtario.iblib.types.ViewSortType;
import com.galtario.iblib.types.ViewSortTypeOrder;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import com.galtario.fragments.ActiveDownloadsFragment;
import com.galtario.fragments.TrackDetailsFragment;
import com.galtario.iblib.api.task.AppendPlaylistTask;
import com.galtario.iblib.api.task.CreateNewPlaylistTask;
import com.galtario.iblib.api.task.DeletePlaylistTask;
import com.galtario.iblib.api.task.RemoveFolderFromPlaylistTask;
import com.galtario.iblib.api.task.RemoveTracksFromPlaylistTask;
import com.galtario.iblib.api.task.ReorderPlaylistsTask;
import com.galtario.iblib.api.task.RepairTrackTask;
import com.galtario.iblib.api.task.UpdatePlaylistTask;
import com.galtario.iblib.database.task.SaveJsonTask;
import com.galtario.iblib.sharedPreferences.DefaultViewSort;
import com.galtario.iblib.types.SortType;
import com.galtario.tasks.AlphabetizePlaylistsTask;
import com.galtario.tasks.ExportTrackTask;
import com.galtario.iblib.queue.QueueType;
import android.content.DialogInterface;
import com.galtario.iblib.api.task.EmptyTrashTask;
import com.galtario.iblib.api.task.PlaySimilarTracksTask;
import com.galtario.iblib.notificationHistory.NotificationHistoryItem;
import com.galtario.iblib.notificationHistory.Undoable;
import com.galtario.iblib.queue.QueueAddMode;
import com.galtario.iblib.queue.task.RemoveFromQueueTask;
import com.galtario.iblib.queue.task.SetPlayNextQueueTask;
import com.galtario.tasks.LoadRandomContainerTask;
import com.galtario.undoables.UndoAddToJukebox;
import com.galtario.fragments.BookmarkPromptDialog;
import com.galtario.iblib.api.task.CreateTagTask;
import com.galtario.iblib.api.task.DeleteTagTask;
import com.galtario.iblib.api.task.ReadMessageTask;
import com.galtario.iblib.api.task.RevokeTokenTask;
import com.galtario.iblib.api.task.TagTracksTask;
import com.galtario.iblib.api.task.UpdateRatingsTask;
import com.galtario.iblib.smartPause.Bookmark;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import com.google.android.play.core.review.ReviewInfo;
import com.galtario.fragments.AirplaneModeDialogFragment;
import com.galtario.iblib.database.provider.ProviderHelper;
import com.galtario.iblib.database.provider.RowNotFoundException;
import com.galtario.iblib.database.table.Playlist;
import com.galtario.iblib.queue.task.AddTracksToPlayQueueTask;
import com.galtario.iblib.util.PreferenceUtil;
import com.galtario.widget.PlaybackWidgetProvider;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.SeekBar;
import android.widget.Toast;
import androidx.viewpager.widget.ViewPager;
import com.galtario.iblib.util.ColorUtil;
import eightbitlab.com.blurview.BlurTarget;
import eightbitlab.com.blurview.BlurView;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galtario.fragments.MaintenanceModeDialogFragment;

/**
 * Our main activity implements a number of listeners.
 *
 * This is the main screen. It hosts the tab pager and the multi-select controls, binds
 * MusicMediaService, and registers the observers and receivers that releaseObjects later releases.
 *
 * Activity that carries out ActionListener requests: logout, library and home refreshes, settings
 * screens pushed onto root_content, and dialogs for tags, sharing, EQ presets and app updates.
 *
 * Settings and menu actions end up here. The show* methods open a dialog or settings fragment.
 * Most set* methods write the preference first, then push the new value to the player, the media
 * service or the visible fragments.
 *
 * Settings callbacks from the fragments land here. Most store the value through
 * Application.preferences() first and then refresh whichever views or services show it.
 *
 * Base activity that carries out UI actions requested through ActionListener: it shows dialogs,
 * pushes full-screen fragments into R.id.root_content and hands links to other apps. Most fragment
 * pushes are gated on isActivityResumed.
 *
 * Activity that implements support for action commands.
 *
 * Activity extending SnackbarActivity which clears the image cache, creates and modifies
 * playlists (reordering, removing from folders, deleting, etc), shows track details and
 * manages downloads
 *
 * Carries out ActionListener requests against the shared queue and player, then pushes the
 * resulting state with setState. It keeps at most one AddToPlayQueueTask and one progress dialog
 * at a time.
 *
 * Carries out playback, messaging, rating, tagging and device actions requested through
 * ActionListener, and keeps Home Audio and the fullscreen player in step with them.
 */
public class ActionActivity extends SnackbarActivity implements ActionListener, OnKeyboardVisibilityListener, TabLayout.OnTabSelectedListener {

    private static final String TAG = "ActionActivity";

    /**
     * This is static, so it is shared by every instance. It is true from onCreate until onDestroy.
     * The value is per process and outlives activity recreation.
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
    /**
     * Guards dialogs that can only be shown while the activity is in the foreground.
     * Decides in pause whether the service is started normally or as a foreground service.
     * Gates openContainer; fragment transactions are skipped while false.
     * While false, requests that check this flag are dropped without any message or queueing: web
     * pages, the Sonos link, premium, now playing, library update and re-authentication.
     */
    protected boolean isActivityResumed = false;
    private boolean hasBackgroundUpdatedDB = false;
    private boolean hasBackgroundUpdatedCache = false;
    /**
     * True while a library chain is loading. It blocks a second refreshLibrary call until the
     * chain validates, is cancelled or its exception is handled.
     */
    protected boolean isLoadingDB = false;
    private boolean hasPendingDozingDialog = false;
    private boolean isUserLoggingOut = false;
    ProgressDialogFragment progressDialog;
    LocalBroadcastManager mediaCommandManager;
    /**
     * The running library chain, or null when none is running.
     */
    LibraryChain libraryChain = null;
    BatteryUsage batteryUsage = new BatteryUsage();
    private PendingIntent activityDetectionPendingEvent;
    private ActivityDetectionReceiver activityDetectionReceiver;
    AsyncExecutor updateRatingsTask = null;
    /**
     * The add started by addToJukebox that is still running. A new add cancels it, and its own
     * callback clears it when done.
     */
    private AddToPlayQueueTask addToPlayQueueTask;
    CastSession selectedCastSession = null;
    private boolean lastSonosIsProcessing = false;
    private int lastVolumeLevel = 0;
    /**
     * Created during field initialization:
     * new Handler() binds to the looper of the thread that builds the activity, so the delayed
     * setState runs on that thread.
     */
    Handler delayedSetStateHandler = new Handler();
    Runnable delayedSetStateRunnable = null;
    protected boolean isRestartingForTheme = false;
    /**
     * Set by clearFatalStoppage to the opposite of the fatal-stoppage preference as it was before
     * clearing.
     */
    private boolean softDismissFailureNotification = false;
    SettingsContentObserver settingsContentObserver;

    // UI
    // toolbar
    protected ViewPagerAdapter viewPagerAdapter;
    protected LibraryViewPager viewPager;
    protected TabLayout tabLayout;
    protected ImageView tabLayoutBackground;
    protected RelativeLayout tabLayoutBackgroundShadow;
    /**
     * One holder per tab, indexed by TabType.toInt(), so at most five tabs fit. It needs one slot
     * per tab type: the five TabType values used below must map to 0..4.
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
    /**
     * When set, playContainer asks whether to add to or replace a non-empty queue.
     */
    protected boolean lastUserInteractionIdle = false;

    private boolean userDraggingTabView = false;
    private boolean isConfirmingAppBack = false;
    /**
     * Compared with the proxy error count of the current track to detect whether a retry is new.
     */
    int lastRetryCount = 0;
    /*
        Menu helpers
     */
    int settingsAlertCount = 0;

    public static boolean getHasActivityStarted() {
        return hasActivityStarted;
    }

    boolean openFeedback = false;

    Handler hideVolumeHandler = null;
    /**
     * Clears the handler reference so the next volume update knows no hide is pending.
     * The reference is cleared after the layout is hidden.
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
     * Reports changes of the music stream volume made outside the app: the current STREAM_MUSIC
     * level whenever the observed setting changes, whatever the value of selfChange.
     */
    private class SettingsContentObserver extends ContentObserver {
        public SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // This fires on any change to the observed settings, not only volume, and always
            // forwards the current music-stream volume. With no audio manager, nothing is
            // forwarded.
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
                    pause();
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
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity reaches STARTED. A grant refreshes the media service so its notification can
     * appear; a denial is only logged.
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

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if(intent != null) {
			openFeedback = intent.getBooleanExtra("feedback", false);
		}

		// The theme must be set before setContentView inflates the layout. Preference values
		// outside 0 to 3 leave the theme from the manifest in place.
		if(Application.preferences().getTheme().equals(0)) {
			setTheme(R.style.AppTheme);
		} else if(Application.preferences().getTheme().equals(1)) {
			setTheme(R.style.AppTheme_Black);
		} else if(Application.preferences().getTheme().equals(2)) {
			if(SystemUtil.isNightMode()) {
				setTheme(R.style.AppTheme_MaterialColorsNight);
			} else {
				setTheme(R.style.AppTheme_MaterialColors);
			}
		} else if(Application.preferences().getTheme().equals(3)) {
			if(SystemUtil.isNightMode()) {
				setTheme(R.style.AppTheme_DynamicColorsNight);
			} else {
				setTheme(R.style.AppTheme_DynamicColors);
			}
		}

		Application.initialize();
		setContentView(R.layout.activity_main);
		SystemUtil.setWindowTheme(this.getWindow());
		setKeyboardVisibilityListener(this);

		lastUserInteraction = System.currentTimeMillis();
		lastUserInteractionIdle = false;

		// On API 35 and above the stable bottom inset becomes the bottom margin of the main
		// layout. The stable insets are then consumed so they are not applied a second time.
		if (Build.VERSION.SDK_INT >= 35) {
			findViewById(R.id.main_layout).setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				@Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
					View res = findViewById(R.id.main_layout);
					CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) res.getLayoutParams();
					params.bottomMargin = insets.getStableInsetBottom();
					res.setLayoutParams(params);
					return insets.consumeStableInsets();
				}
			});
		}

		setupViewPager(savedInstanceState);
		OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {

			@Override
			public void handleOnBackPressed() {
				Application.log().addUI("ActionActivity", "handleOnBackPressed BACK", DebugLogLevel.INFO);
				// When navigateBack handles nothing, this callback disables itself and
				// re-dispatches the press so the default back handling runs instead of looping
				// back into this callback. It stays disabled afterwards.
				if(!navigateBack()) {
					setEnabled(false);
					onBackPressed();
				}
			}
		};
		getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

		Application.preferences().setFatalStoppage(false);
		Application.preferences().setSelectingMultiple(false);

		ActionActivity.hasActivityStarted = true;
		isRestartingForTheme = false;

		SnackbarManager.setListener(this);
		settingsContentObserver = new SettingsContentObserver(new Handler());
		// The observer watches all of Settings.System, including descendants. It is unregistered
		// in releaseObjects.
		getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsContentObserver);

		// The flag keeps onCreate from binding twice. It is reset only after unbinding in
		// releaseObjects.
		if(!isMusicMediaServiceBound) {
			Intent serviceIntent = new Intent(this, MusicMediaService.class);
			serviceIntent.setAction("android.media.browse.MediaBrowserService");

			// BIND_AUTO_CREATE creates the service if it is not running. The UPDATE_QUEUE start is
			// sent only when the bind succeeded, and a refused foreground start is only logged.
			isMusicMediaServiceBound = bindService(serviceIntent, musicServiceConnection, Context.BIND_AUTO_CREATE);
			Application.log().addGeneral("ActionActivity", "MediaBrowserService Bound: " + isMusicMediaServiceBound, DebugLogLevel.DEBUG);
			if(isMusicMediaServiceBound) {
				Application.log().addGeneral("ActionActivity", "updateJukeboxUI() Sending MusicMediaAction.UPDATE_QUEUE", DebugLogLevel.INFO);
				Intent playbackIntent = new Intent(this, MusicMediaService.class);
				playbackIntent.putExtra("com.iBroadcast.MUSIC_MEDIA_ACTION", MusicMediaAction.UPDATE_QUEUE);
				playbackIntent.setAction("android.media.browse.MediaBrowserService");
				try {
					startForegroundService(playbackIntent);
				} catch(Exception e) {
					Application.log().addGeneral("ActionActivity", "UNABLE TO START FOREGROUND SERVICE: " + e.getMessage(), DebugLogLevel.ERROR);
				}
			} else {
				Application.log().addGeneral("ActionActivity", "Unable to send MusicMediaAction.UPDATE_QUEUE - Music service not bound", DebugLogLevel.ERROR);
			}
		}

		this.mediaCommandManager = LocalBroadcastManager.getInstance(Application.getContext());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.galtario.iblib.media.command");
		mediaCommandManager.registerReceiver(mediaCommandReceiver, intentFilter);

		batteryUsage.register(this);
		setMuteVisibility(Application.player().isMuted());

		// appTimerHandler is set to null in releaseObjects, which is why it is null-checked here.
		if(appTimerHandler != null) {
			appTimerHandler.post(appTimerRunnable);
		} else {
			Application.log().addGeneral("ActionActivity", "Unable to start app timer - null", DebugLogLevel.ERROR);
		}

		// Activity detection is set up only on the first player start and only with Play Services.
		// API 31 and above require a mutability flag on PendingIntents, so FLAG_IMMUTABLE is added
		// there.
		if(!Application.player().isHasStarted() && SystemUtil.hasGooglePlayServices()) {
			int onVersionClearFlags = 0;
			if(Build.VERSION.SDK_INT >= 31) {
				onVersionClearFlags |= PendingIntent.FLAG_IMMUTABLE;
			}
			activityDetectionPendingEvent = PendingIntent.getBroadcast(this, 0, new Intent(ActivityDetectionReceiver.RECEIVER_ACTION), onVersionClearFlags);
			activityDetectionReceiver = new ActivityDetectionReceiver();
			ContextCompat.registerReceiver(Application.getContext(), activityDetectionReceiver, new IntentFilter(ActivityDetectionReceiver.RECEIVER_ACTION), ContextCompat.RECEIVER_EXPORTED);
		}

		AudioManager audioManager = SystemUtil.getAudioManager();
		// This is the starting music-stream volume, taken before any observer change arrives.
		lastVolumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		HomeAudio.sessionManager.setListener(new SessionManager.SessionManagerListener() {
			@Override
			public void onUpdated() {
				if(SystemUtil.hasGooglePlayServices()) {
					// Fragment refreshes touch views, so they are moved onto the UI thread.
					runOnUiThread(() -> {
						notifyFragmentDataRefreshed(MyDevicesFragment.class);
						notifyFragmentDataRefreshed(MyDevicesSelectorFragment.class);
					});
				}
			}

			@Override
			public void onEndChromecast() {
				disconnectChromecast();
			}

			@Override
			public void onEndSonos() {
				disconnectSonos();
			}
		});

		Sonos.discover();

		multiSelectAllButton.setListener(new TripleStateCheckbox.TripleStateCheckboxListener() {
			@Override
			public void selectAll() {
				Application.log().addUI("ActionActivity", "Select All", DebugLogLevel.INFO);
				multiSelectAll();
			}

			@Override
			public void selectNone() {
				Application.log().addUI("ActionActivity", "Select None", DebugLogLevel.INFO);
				multiSelectAll();
			}
		});

		multiSelectAddToPlaylistButton.setOnClickListener(view -> multiSelectAction(null, OptionType.MULTI_SELECT_OPTION_ADD_TO_PLAYLIST));
		multiSelectTagTracksButton.setOnClickListener(view -> multiSelectAction(null, OptionType.MULTI_SELECT_OPTION_EDIT_TAGS));
		multiSelectMoreButton.setOnClickListener(view -> multiSelectAction(null, null));
		multiSelectTrashTracksButton.setOnClickListener(view -> multiSelectAction(null, OptionType.MULTI_SELECT_OPTION_TRASH));
		multiSelectClearTracksButton.setOnClickListener(view -> multiSelectAction(null, OptionType.MULTI_SELECT_OPTION_REMOVE_FROM_QUEUE));

		new SetupDynamicShortcuts().execute();
		requestNotificationPermissions();

		updateKeepAwake();

		// The directory scan runs only when storage permission is held. The cache UI updates only
		// on success.
		if(checkStoragePermissions()) {
			new ScanDirectoryTask(success -> {
				if(success) {
					updateCacheUI();
				}
			}).execute();
		}

		manager = ReviewManagerFactory.create(this);
		feedbackNotification = new FeedbackNotification(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		boolean acceptingAction = true;
		// Now Playing is not shown again when the top back stack entry is already
		// FullscreenPlayerFragment. Posting waits until the pager can take the navigation.
		if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
			String name = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
			if(name != null) {
				if(name.equals("FullscreenPlayerFragment")) {
					acceptingAction = false;
				}
			}
		}

		if(!SystemUtil.isTVDevice() && acceptingAction && Application.preferences().getLastMainView().equals(1) && !isFragmentShowing(EditArtFragment.class)) {
			viewPager.post(this::showNowPlaying);
		}
	}

	@Override
	public void onDestroy() {
		Application.log().addGeneral("ActionActivity", "onDestroy", DebugLogLevel.DEBUG);
		ActionActivity.hasActivityStarted = false;
		// Receivers, observers, the timer and the service are released before the superclass tears
		// the activity down.
		releaseObjects();
		super.onDestroy();
	}

	public void releaseObjects() {
		getApplicationContext().getContentResolver().unregisterContentObserver(settingsContentObserver);

		stopDownloads(false);
		if(BroadcastApplication.cache() != null) {
			BroadcastApplication.cache().stop(false);
		}
		hideProgressDialog();

		if(appTimerHandler != null) {
			BroadcastApplication.log().addGeneral("ActionActivity", "remove app timer callback", DebugLogLevel.INFO);
			appTimerHandler.removeCallbacks(appTimerRunnable);
			appTimerHandler = null;
		}

		if(mediaCommandManager != null) {
			BroadcastApplication.log().addGeneral("ActionActivity", "unregister media command manager", DebugLogLevel.INFO);
			mediaCommandManager.unregisterReceiver(mediaCommandReceiver);
		}

		BroadcastApplication.log().addGeneral("ActionActivity", "unregisterReceiver - batteryUsage", DebugLogLevel.INFO);
		batteryUsage.unregister(this);

		if(activityDetectionPendingEvent != null) {
			BroadcastApplication.log().addGeneral("ActionActivity", "stop - activityDetectionPendingEvent", DebugLogLevel.INFO);
			ActivityDetectionReceiver.stop(this, activityDetectionPendingEvent);
		}

		// A theme restart recreates the activity, so playback and the service binding are kept.
		// Only a real teardown pauses the player and stops the service.
		if(!isRestartingForTheme) {
			if(Application.player().getPlayState()) {
				Application.player().pause(false);
				// The last state change is stored in seconds, e.g. 1500 ms from kronos is saved as
				// 1.5.
				Application.preferences().setLastStateChange((Application.kronos().getTimeMS().longValue() / 1000.0));
			}

			resetWidget();

			if(isMusicMediaServiceBound) {
				BroadcastApplication.log().addGeneral("ActionActivity", "unbinding playback service", DebugLogLevel.INFO);
				// unbindService throws when the connection is not bound, so that case is logged as
				// a warning instead of crashing teardown.
				try {
					unbindService(musicServiceConnection);
				} catch(Exception e) {
					Application.log().addGeneral("ActionActivity", "Tried to unbind previously unbound service connection", DebugLogLevel.WARN);
				}

				BroadcastApplication.log().addGeneral("ActionActivity", "stopping playback service", DebugLogLevel.INFO);

				Intent playbackIntent = new Intent(this, MusicMediaService.class);
				playbackIntent.putExtra("com.iBroadcast.MUSIC_MEDIA_ACTION", MusicMediaAction.STOP_FOREGROUND);
				stopService(playbackIntent);

				isMusicMediaServiceBound = false;
			}
		}

		// The cached track user data is cleared only for premium users.
		if(Application.preferences().getUserIsPremium()) {
			BroadcastApplication.log().addGeneral("ActionActivity", "clearing user data cache", DebugLogLevel.INFO);
			Application.trackUserData().clear();
		}
		feedbackNotification.release();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		isActivityResumed = true;
		Application.networkMonitor().foreground();
		Application.player().foreground();

		// This restores the tab saved in preferences whenever it differs from the one the
		// TabLayout currently shows.
		TabType lastTab = TabType.fromId(Application.preferences().getLastMainTab());
		TabType currentTab = TabType.fromId(tabLayout.getSelectedTabPosition());
		if(lastTab.toInt() != currentTab.toInt()) {
			setTab(lastTab);
		}

		// The dozing dialog is held back until the activity is resumed, then shown once.
		if(hasPendingDozingDialog) {
			hasPendingDozingDialog = false;
			showDozingDialog();
		}

		refreshLoadingProgress();
		// The search query extra is read again on every resume. It is acted on only once the
		// player has started.
		if(Application.player().isHasStarted()) {
			Intent startingIntent = getIntent();
			String searchQuery = startingIntent.getStringExtra("query");
			if(searchQuery != null) {
				playFromSearch(searchQuery);
			}
		}

		Application.log().addGeneral("ActionActivity", "Bluetooth active: " + SystemUtil.isBluetoothActive(), DebugLogLevel.INFO);
		// The legacy shortcut extra is converted to the newer launch-data form. For example, id 42
		// becomes "launch_playlist/42", and a missing id gives "launch_playlist/0".
		if(getIntent().hasExtra("com.galtario.launch.playlist")) {
			Application.log().addGeneral("ActionActivity", "Handling legacy shortcut", DebugLogLevel.INFO);
			Application.preferences().setShortcutLaunchData("launch_playlist/" + getIntent().getLongExtra("id", 0L));
		}

		showUsageTips();
		if(!Application.preferences().getShortcutLaunchData().isEmpty()) {
			// The launch action needs a laid-out pager. Before layout it is posted instead of run
			// directly.
			if(viewPager.isLaidOut()) {
				handleLaunchActionOnResume();
			} else {
				viewPager.post(this::handleLaunchActionOnResume);
			}
		}

		updatePlayback();
		updateKeepAwake();

		if(openFeedback) {
			openFeedback = false;
			showFeedbackDialog();

		}

		// This is posted so it runs after the resume work above. When both flags are pending, only
		// the database refresh runs and the cache flag stays set until onPause clears it.
		viewPager.post(() -> {
			if(hasBackgroundUpdatedDB) {
				hasBackgroundUpdatedDB = false;
				refreshData(false);
			} else if(hasBackgroundUpdatedCache) {
				hasBackgroundUpdatedCache = false;
				updateCacheUI();
			}
		});
	}

	/**
	 * isActivityResumed goes false first, so refreshes arriving from now on are deferred. Flags
	 * set before this point are discarded.
	 */
	@Override
	protected void onPause() {
		isActivityResumed = false;
		hasBackgroundUpdatedDB = false;
		hasBackgroundUpdatedCache = false;
		Application.networkMonitor().background();
		Application.player().background();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// This must match the request code used when asking for the activity permission. A grant
		// starts detection with the PendingIntent built in onCreate.
		if(requestCode == ACTIVITY_RECOGNITION_PERMISSIONS_REQUEST_CODE) {
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				ActivityDetectionReceiver.start(this, activityDetectionPendingEvent);
			} else {
				Application.log().addGeneral("ActionActivity", "Activity permission returned without permission", DebugLogLevel.INFO);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This request code is checked without looking at resultCode, so any return from that
		// screen refreshes data and the cache UI.
		if(requestCode == 4326) {
			SnackbarManager.show("Downloaded tracks cleared", null, false);
			refreshData(false);
			updateCacheUI();
		}
	}

	@Override
	public void refreshData(boolean byUser) {
		// While paused, the refresh is only flagged and runs in onPostResume. During logout it is
		// dropped entirely.
		if(isUserLoggingOut || !isActivityResumed) {
			if(!isUserLoggingOut) {
				hasBackgroundUpdatedDB = true;
			}
			return;
		}

		// Every non-null fragment in the adapter, and every added child fragment, must extend
		// BaseFragment, or these casts throw ClassCastException. Children are only visited for
		// fragments that are added.
		for(Fragment fragment : viewPagerAdapter.getFragments()) {
			if(fragment != null) {
				((BaseFragment) fragment).notifyDataRefreshed(byUser);

				if(fragment.isAdded() && fragment.getChildFragmentManager().getFragments() != null) {
					for(Fragment subFragment : fragment.getChildFragmentManager().getFragments()) {
						if(subFragment != null && subFragment.isAdded()) {
							((BaseFragment) subFragment).notifyDataRefreshed(byUser);
						}
					}
				}
			}
		}

		updatePlayback();
	}

	@Override
	public void updateCacheUI() {
		// This uses the same deferral as refreshData: it is flagged while paused, ignored while
		// logging out, and run on the UI thread otherwise.
		if(isUserLoggingOut || !isActivityResumed) {
			if(!isUserLoggingOut) {
				hasBackgroundUpdatedCache = true;
			}
			return;
		}

		runOnUiThread(new UpdateCacheUIRunnable());
	}

	@Override
	public void updateMediaService() {
		Application.log().addGeneral("ActionActivity", "Updating media session and notification", DebugLogLevel.INFO);
		Intent playbackIntent = new Intent(this, MusicMediaService.class);
		playbackIntent.putExtra("com.iBroadcast.MUSIC_MEDIA_ACTION", MusicMediaAction.UPDATE_PLAYBACK);
		playbackIntent.setAction("android.media.browse.MediaBrowserService");

		// The foreground start is skipped while not resumed. Failures are logged rather than
		// rethrown.
		if(isActivityResumed) {
			try {
				startForegroundService(playbackIntent);
			} catch(Exception e) {
				Application.log().addGeneral("ActionActivity", "UNABLE TO START FOREGROUND SERVICE: " + e.getMessage(), DebugLogLevel.ERROR);
			}
		}
	}

	@Override
	public void navigateToQueue() {
		setTab(TabType.QUEUE);
	}

	@Override
	public void navigateBackAction() {
		// Back is handled in priority order: first leave multi-select, then end playlist sorting,
		// then navigate.
		if(Application.preferences().isSelectingMultiple()) {
			multiSelectAction(null, OptionType.MULTI_SELECT_OPTION_STOP_SELECTING);
		} else if(((PlaylistListFragment) tabViews[TabType.PLAYLIST.toInt()].getFragment()).isSorting()) {
			((PlaylistListFragment) tabViews[TabType.PLAYLIST.toInt()].getFragment()).enablePlaylistSort(false);
		} else {
			navigateBack();
		}
	}

	@Override
	public void headerAction(FragmentHeader.HeaderActionType actionType) {
		if(actionType.equals(FragmentHeader.HeaderActionType.STOP_SELECTING)) {
			multiSelectAction(null, OptionType.MULTI_SELECT_OPTION_STOP_SELECTING);
		} else if(actionType.equals(FragmentHeader.HeaderActionType.BACK)) {
			// Header BACK leaves multi-select first and then still navigates back, unlike
			// navigateBackAction, which stops after leaving multi-select.
			if(Application.preferences().isSelectingMultiple()) {
				multiSelectAction(null, OptionType.MULTI_SELECT_OPTION_STOP_SELECTING);
			}
			navigateBack();
		} else if(actionType.equals(FragmentHeader.HeaderActionType.MY_DEVICES)) {
			showMyDevices();
		} else if(actionType.equals(FragmentHeader.HeaderActionType.MUTE)) {
			setMute(!Application.player().isMuted());
		}
	}

	@Override
	public void libraryPagesChanged() {
		for(Fragment fragment : viewPagerAdapter.getFragments()) {
			if(fragment instanceof SearchTabFragment) {
				((SearchTabFragment) fragment).libraryPagesChanged();
			}
		}
	}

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
        // This check uses getSupportFragmentManager(), the same manager the dialog below is shown
        // through.
        if (isActivityResumed && getSupportFragmentManager().findFragmentByTag("NewVersionNotificationFragment") == null) {
            if (NewVersionNotificationFragment.shouldNotify()) {
                // Remind at most once every 48 hours
                if (System.currentTimeMillis() - Application.preferences().getLastAppVersionNotification() > APP_UPDATE_NOTIFICATION_DELAY) {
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
                                    ACTIVITY_RECOGNITION_PERMISSIONS_REQUEST_CODE);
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
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, BroadcastApplication.log().toUri(getApplicationContext()));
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

    /**
     * Asks for a folder name and creates the folder through CreatePlaylistFolderTask, passing
     * childPlaylistId along with it.
     */
    @Override
    public void showCreateNewPlaylistFolderDialog(final Long childPlaylistId) {
        Application.log().addGeneral("ActionActivity", "showCreateNewPlaylistFolderDialog", DebugLogLevel.INFO);
        final TextInputDialog dialog = TextInputDialog.newInstance("Create Playlist Folder",
                "Create", "Cancel", "");

        dialog.setListener(new TextInputDialog.TextInputListener() {
            @Override
            public void onOk(String text) {
                Application.log().addUI("ActionActivity", "Create folder playlist", DebugLogLevel.INFO);
                final CreatePlaylistFolderTask createPlaylistFolderTask = new CreatePlaylistFolderTask(text, childPlaylistId,
                        new CreatePlaylistFolderTask.CreatePlaylistFolderListener() {
                            @Override
                            public void onCreated(CreatePlaylistResponse response) {
                                // On success the server's message is shown and data is refreshed.
                                // Failures show the server message when there is one.
                                if (response != null && response.isSuccess()) {
                                    SnackbarManager.show(response.getMessage(), null, false);
                                    refreshData(false);
                                }
                                else if (response != null && response.getMessage() != null) {
                                    SnackbarManager.show(response.getMessage(), null, false);
                                    BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: " + response.getMessage(), DebugLogLevel.ERROR);
                                } else {
                                    SnackbarManager.show(R.string.ib_error_unable_to_connect_json, null, false);
                                    BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: Unable to connect to server", DebugLogLevel.ERROR);
                                }
                            }

                            @Override
                            public void onFailed(CreatePlaylistResponse response) {
                                if (response != null && response.getMessage() != null) {
                                    SnackbarManager.show(response.getMessage(), null, false);
                                    BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: " + response.getMessage(), DebugLogLevel.ERROR);
                                } else {
                                    SnackbarManager.show(R.string.ib_error_unable_to_connect_json, null, false);
                                    BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: Unable to connect to server", DebugLogLevel.ERROR);
                                }
                            }
                        });
                createPlaylistFolderTask.execute();
            }

            @Override
            public void onCancel() {
                Application.log().addUI("ActionActivity", "Cancel create folder playlist", DebugLogLevel.INFO);
                hideSoftKeyboard(null);
            }
        });

        dialog.show(getSupportFragmentManager(), TextInputDialog.class.getSimpleName());

        // The keyboard is raised right after the dialog is shown. Cancel lowers it again.
        showSoftKeyboard(null);
    }

    @Override
    public void showPlaySimilarTracksDialog(Long trackId) {
        Application.log().addGeneral("ActionActivity", "showPlaySimilarTracksDialog " + trackId, DebugLogLevel.INFO);
        PlaySimilarTracksDialogFragment.newInstance(trackId)
                .show(getSupportFragmentManager(), PlaySimilarTracksDialogFragment.class.getSimpleName());
    }

    @Override
    public void showAddToPlaylistDialog(ContainerData containerData) {
        Application.log().addGeneral("ActionActivity", "showAddToPlaylistDialog " + containerData.toString(), DebugLogLevel.INFO);
        AppendToPlaylistDialogFragment.newInstance(containerData)
                .show(getSupportFragmentManager(), AppendToPlaylistDialogFragment.class.getSimpleName());
    }

    @Override
    public void showRenamePlaylistDialog(ContainerData containerData) {
        Application.log().addGeneral("ActionActivity", "showRenamePlaylistDialog " + containerData.toString(), DebugLogLevel.INFO);
        final TextInputDialog dialog = TextInputDialog.newInstance("Rename Playlist",
                "Rename", "Cancel",
                JsonLookup.getPlaylistName(containerData.getContainerId().toString()));
        dialog.setListener(new TextInputDialog.TextInputListener() {
            @Override
            public void onOk(String text) {
                Application.log().addUI("ActionActivity", "Save Rename Playlist", DebugLogLevel.INFO);
                updatePlaylist(containerData.getContainerId(), null, text);
            }

            @Override
            public void onCancel() {
                Application.log().addUI("ActionActivity", "Cancel Rename Playlist", DebugLogLevel.INFO);
                hideSoftKeyboard(null);
            }
        });
        dialog.show(getSupportFragmentManager(), TextInputDialog.class.getSimpleName());

        showSoftKeyboard(null);
    }

    @Override
    public void showCacheOptionsDialog(final ContainerData containerData) {
        // Button roles are crossed. The positive button cancels the download, and the negative
        // button opens the active downloads list.
        final ConfirmationDialogFragment fragment = ConfirmationDialogFragment.newInstance("Download Options",
                "This item is pending download. Would you like to cancel it?",
                "Cancel\nDownload", "Show Active\nDownloads");
        fragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
            @Override
            public void onOk() {
                Application.log().addUI("ActionActivity", "Cancel download " + containerData.toString(), DebugLogLevel.INFO);
                // getTracks returns Object[]; LongUtil.toList converts it so cancelDownload
                // receives Long ids.
                Object[] tracks = JsonQuery.getTracks(containerData, null, true, true, false);
                cancelDownload(LongUtil.toList(tracks).toArray(new Long[0]), false);
            }

            @Override
            public void onCancel() {
                Application.log().addUI("ActionActivity", "Show active downloads", DebugLogLevel.INFO);
                AnswersManager.logEvent("show_active_download", "context", null);
                showActiveDownloads();
            }

            @Override
            public void onDismiss() {
                Application.log().addUI("ActionActivity", "Download Options dialog dismissed", DebugLogLevel.INFO);
            }
        });

        fragment.show(getSupportFragmentManager(), ConfirmationDialogFragment.class.getSimpleName());
    }

    @Override
    public void showDownloadedOptionsDialog(final ContainerData containerData) {
        // Only the positive button removes the cached tracks. Cancel and dismiss only log.
        final ConfirmationDialogFragment fragment = ConfirmationDialogFragment.newInstance("Remove Downloads",
                "Remove these tracks from the device.",
                "Remove Download", "Cancel");
        fragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
            @Override
            public void onOk() {
                Application.log().addUI("ActionActivity", "Remove downloaded " + containerData.toString(), DebugLogLevel.INFO);
                uncacheContainer(containerData);
            }

            @Override
            public void onCancel() {
                Application.log().addUI("ActionActivity", "Cancel", DebugLogLevel.INFO);

            }

            @Override
            public void onDismiss() {
                Application.log().addUI("ActionActivity", "Remove Downloads dialog dismissed", DebugLogLevel.INFO);
            }
        });

        fragment.show(getSupportFragmentManager(), ConfirmationDialogFragment.class.getSimpleName());
    }

    @Override
    public void reAuthenticateSession() {
        BroadcastApplication.log().addGeneral("ActionActivity", "Unable to authenticate session", DebugLogLevel.INFO);
        if (isActivityResumed) {
            // OAuth sessions and TV devices log out at once with the expired-session message
            // instead of showing a dialog.
            if (OAuth.hasOAuth() || SystemUtil.isTVDevice()) {
                logout(getResources().getString(R.string.ib_expired_session));
            } else {

                // Builds and shows the dialog on the main thread, even when a session failure is
                // reported from another thread.
                runOnUiThread(() -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("BUNDLE_HEADER", getResources().getString(R.string.ib_expired_session_title));
                    bundle.putString("BUNDLE_MESSAGE", getResources().getString(R.string.ib_expired_session));
                    bundle.putString("BUNDLE_OK_TEXT", getResources().getString(R.string.ib_expired_session_button));
                    bundle.putBoolean("BUNDLE_HIDE_CANCEL", true);
                    // This dialog is configured through a Bundle so the cancel button can be
                    // hidden.
                    final ConfirmationDialogFragment fragment = ConfirmationDialogFragment.newInstance(bundle);
                    // OK, cancel and dismiss all lead to logout, so this dialog only informs the
                    // user. BUNDLE_HIDE_CANCEL leaves a single button.
                    fragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
                        @Override
                        public void onOk() {
                            logout(null);
                        }

                        @Override
                        public void onCancel() {
                            logout(null);
                        }

                        @Override
                        public void onDismiss() {
                            logout(null);
                        }
                    });
                    fragment.show(getSupportFragmentManager(), ConfirmationDialogFragment.class.getSimpleName());
                });
            }
        }
    }

    @Override
    public void showWebPage(String url, String title, Boolean hideHeader) {
        int viewId = findViewById(R.id.root_content).getId();

        if (isActivityResumed) {
            final WebDisplayFragment fragment = WebDisplayFragment.newInstance(url, title, false, hideHeader);
            // Closing the page navigates back, which pops this back-stack entry.
            fragment.setListener(this::navigateBack);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // The four animations are enter, exit, pop-enter and pop-exit. The same pair is used
            // when pushing and when popping back.
            transaction.setCustomAnimations(R.anim.settings_in, R.anim.settings_out, R.anim.settings_in, R.anim.settings_out);
            transaction.replace(viewId, fragment)
                    .addToBackStack(WebDisplayFragment.class.getSimpleName())
                    .commit();

            // Runs the commit synchronously, so the fragment is attached before this method
            // returns.
            fm.executePendingTransactions();
        }
    }

    @Override
    public void showWebBrowser(String url) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsIntent customTabsIntent = builder.build();
        Intent intent;

        // If launching the custom tab throws, the fallback offers a chooser. It reuses the
        // custom-tab intent with the URL set as its data.
        try {
            customTabsIntent.launchUrl(this, Uri.parse(url));
        } catch (Exception e) {
            Application.log().addGeneral("ActionActivity", "Unable to launch website, offering chooser: " + e.getMessage(), DebugLogLevel.WARN);

            intent = customTabsIntent.intent;
            intent.setData(Uri.parse(url));

            startActivity(Intent.createChooser(intent, "Open with..."));
        }
    }

    @Override
    public void showSonosLink(LinkSonosFragment.LinkSonosListener link) {

        int viewId = findViewById(R.id.root_content).getId();

        if (isActivityResumed) {
            final LinkSonosFragment fragment = LinkSonosFragment.newInstance();
            fragment.setListener(link);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setCustomAnimations(R.anim.settings_in, R.anim.settings_out, R.anim.settings_in, R.anim.settings_out);
            transaction.replace(viewId, fragment)
                    .addToBackStack(LinkSonosFragment.class.getSimpleName())
                    .commit();

           fm.executePendingTransactions();
        }
    }

    @Override
    public void showFeedbackDialog() {
        // A feedback screen that is already showing is not opened again.
        if (!isFragmentShowing(FeedbackFragment.class)) {
            showSettingsFragment(new FeedbackFragment(), FeedbackFragment.class.getSimpleName());
        }
    }

    @Override
    public void showAddRandomTracksDialog() {
        // show the more options dialog
        OptionType[] options = new OptionType[]{
                OptionType.ADD_RANDOM_TRACKS,
                OptionType.ADD_RANDOM_ALL_TRACKS,
                OptionType.ADD_RANDOM_ALBUM,
                OptionType.ADD_RANDOM_ALBUM_ARTIST,
                OptionType.ADD_RANDOM_TRACK_ARTIST,
                OptionType.ADD_RANDOM_PLAYLIST,
                OptionType.ADD_RANDOM_GENRE,
                OptionType.ADD_RANDOM_DATE_UPLOADED,
                OptionType.ADD_RANDOM_TAG
        };

        // The random-track options are built against the play-queue container and appear in the
        // order of the array above.
        MoreOptionsFragment.newInstance(ContainerData.createPlayQueueContainer(), options)
                .show(getSupportFragmentManager(), MoreOptionsFragment.class.getSimpleName());
    }

    @Override
    public void showGoPremiumDialog() {
        // Only one premium prompt at a time, matched by tag. Accepting it opens the premium
        // website.
        if (getSupportFragmentManager().findFragmentByTag(GoPremiumDialogFragment.class.getSimpleName()) == null) {
            GoPremiumDialogFragment fragment = new GoPremiumDialogFragment();
            fragment.setListener(this::showPremiumWebsite);
            fragment.show(getSupportFragmentManager(), GoPremiumDialogFragment.class.getSimpleName());
        }
    }

    @Override
    public void showPremiumWebsite() {
        int viewId = findViewById(R.id.root_content).getId();

        if (isActivityResumed) {
            SubscribeDisplayFragment fragment = new SubscribeDisplayFragment();
            fragment.setListener(this::navigateBack);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setCustomAnimations(R.anim.settings_in, R.anim.settings_out, R.anim.settings_in, R.anim.settings_out);
            transaction.replace(viewId, fragment)
                    .addToBackStack(SubscribeDisplayFragment.class.getSimpleName())
                    .commit();

           fm.executePendingTransactions();
        }
    }


    @Override
    public void showAddMusicInfo() {
        Application.log().addGeneral("ActionActivity", "show AddMusicInfoFragment dialog", DebugLogLevel.INFO);
        AnswersManager.logEvent("add_music", "library", null);

        // The add-music screen is not opened a second time while it is showing.
        if (!isFragmentShowing(AddMusicInfoFragment.class)) {
            showSettingsFragment(new AddMusicInfoFragment(), AddMusicInfoFragment.class.getSimpleName());
        }
    }

    @Override
    public void showMediaSyncLite() {
        // The launch intent is null when the package is not installed, and then the store listing
        // is opened instead.
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.galtario.mediasynclite");
        if (intent == null) {
            try {
                // The market: scheme needs a store app to handle it. Without one,
                // ActivityNotFoundException falls through to the https store page.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.galtario.mediasynclite")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.galtario.mediasynclite")));
            }
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void showUpdateLibraryDialog(final long lastUpdated) {
        // Only one confirmation dialog is allowed at a time, matched by its tag. A second request
        // is logged and dropped.
        if (isShowingDialog(ConfirmationDialogFragment.class.getSimpleName())) {
            BroadcastApplication.log().addGeneral("ActionActivity", "a confirmation dialog is already showing", DebugLogLevel.WARN);
        } else if (isActivityResumed) {
            final ConfirmationDialogFragment fragment = ConfirmationDialogFragment.newInstance("Library Update",
                    "Your library has been changed, would you like to update it?",
                    "Yes, Update", "No");

            fragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
                @Override
                public void onOk() {  // update!
                    BroadcastApplication.log().addUI("ActionActivity", "Manual library update confirm OK", DebugLogLevel.INFO);
                    manualLibraryRefresh();
                    refreshHome(false);
                }

                @Override
                public void onCancel() {
                    BroadcastApplication.log().addUI("ActionActivity", "Manual library update confirm cancelled", DebugLogLevel.INFO);
                    // Declining or dismissing still stores lastUpdated as the library's
                    // last-updated time. The OK path runs a refresh and does not store it here.
                    Application.preferences().setLibraryLastUpdated(lastUpdated);
                }

                @Override
                public void onDismiss() {
                    BroadcastApplication.log().addUI("ActionActivity", "Manual library update confirm dismissed", DebugLogLevel.INFO);
                    Application.preferences().setLibraryLastUpdated(lastUpdated);
                }
            });

            fragment.show(getSupportFragmentManager(), ConfirmationDialogFragment.class.getSimpleName());
        }
    }

    @Override
    public boolean isShowingDialog(String fragmentTag) {
        // The match is by tag only, against the manager returned by getSupportFragmentManager.
        return getSupportFragmentManager().findFragmentByTag(fragmentTag) != null;
    }

    @Override
    public void showEditArt(ContainerData containerData) {
        int viewId = findViewById(R.id.root_content).getId();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_down);
        // Uses add rather than replace, so the current content stays in place underneath the
        // editor.
        transaction.add(viewId, EditArtFragment.newInstance(containerData))
                .addToBackStack(EditArtFragment.class.getSimpleName())
                .commit();

        fm.executePendingTransactions();
    }

    @Override
    public void showEditRating(ContainerData containerData, boolean allowClear) {
        int viewId = findViewById(R.id.root_content).getId();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
        // Also uses add, so the rating selector overlays the current screen. It is popped off the
        // back stack with the same fade animations.
        transaction.add(viewId, StarRatingSelector.newInstance(containerData, allowClear))
                .addToBackStack(StarRatingSelector.class.getSimpleName())
                .commit();

        fm.executePendingTransactions();
    }

    @Override
    public void notifyEditRatingMotion(MotionEvent event) {
        // StarRatingSelector is only ever added through a back-stacked transaction, so an empty
        // back stack means there is nothing to forward to.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                // Uses exact class equality, so a subclass of StarRatingSelector would not receive
                // the event.
                if (fragment.getClass().equals(StarRatingSelector.class)) {
                    // Forwards the motion on the main thread. Every matching fragment gets the
                    // same event.
                    runOnUiThread(() -> {
                        ((StarRatingSelector)fragment).notifyMotion(event);
                    });
                }
            }
        }
    }

    @Override
    public void showNowPlaying() {
        // Skips the push when the fullscreen player is already showing, so it is never stacked
        // twice.
        if (isActivityResumed && !isFragmentShowing(FullscreenPlayerFragment.class)) {
            int viewId = findViewById(R.id.root_content).getId();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_down);
            transaction.replace(viewId, new FullscreenPlayerFragment())
                    .addToBackStack(FullscreenPlayerFragment.class.getSimpleName())
                    .commit();

            fm.executePendingTransactions();
        }
    }

    @Override
    public void showLeanbackPlayer() {
        // Unlike the other pushes, this one has no resume check and no custom animations.
        int viewId = findViewById(R.id.root_content).getId();
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction()
                .replace(viewId, new LeanbackPlayerFragment())
                .addToBackStack(LeanbackPlayerFragment.class.getSimpleName())
                .commit();

        fm.executePendingTransactions();
    }

    @Override
    public void playContainer(final ContainerData containerData) {
        // When not connected to itself, play straight away and skip all queue prompts. The second
        // flag is the inverse of the play-queue preference.
        if (!HomeAudio.isConnectedToSelf()) {
            doPlayContainer(containerData, !Application.preferences().getPlayQueueEnabled(), false, false, false);
        } else {
            // After an idle period, ask whether to add to or replace a non-empty play queue
            if (containerData.getContainerType() != ContainerType.JUKEBOX
                    && containerData.getParentContainerType() != ContainerType.JUKEBOX
                    && lastUserInteractionIdle
                    && !BroadcastApplication.queue().getPlaylist().isEmpty() && Application.preferences().getPlayQueueEnabled()) {
                ConfirmationDialogFragment dialogFragment = ConfirmationDialogFragment.newInstance("Play Queue", "There are " + BroadcastApplication.queue().getPlaylist().size() + " track(s) currently in the play queue. Would you like to add these tracks or replace them?", "Add", "Replace");
                dialogFragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
                    // The positive button is labelled "Add" and the negative "Replace". So onOk
                    // appends and onCancel replaces the queue.
                    @Override
                    public void onOk() {
                        BroadcastApplication.log().addUI("ActionActivity", "Add to PQ Dialog - Adding tracks", DebugLogLevel.INFO);
                        doPlayContainer(containerData, false, false, false, false);
                    }

                    @Override
                    public void onCancel() {
                        BroadcastApplication.log().addUI("ActionActivity", "Add to PQ Dialog - Replacing tracks", DebugLogLevel.INFO);
                        doPlayContainer(containerData, false, true, true, false);
                    }

                    // Dismissing the dialog plays nothing.
                    @Override
                    public void onDismiss() {
                        BroadcastApplication.log().addUI("ActionActivity", "Add to PQ Dialog - Add tracks confirmation dismissed", DebugLogLevel.INFO);
                    }
                });
                dialogFragment.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
            } else {
                // Tracks are only queried when the caller did not supply them. The demoted
                // container is queried only for a single TRACK while the play queue is disabled.
                if (containerData.getTracks() == null) {
                    containerData.setTracks(JsonQuery.getTracks((containerData.getContainerType().equals(ContainerType.TRACK)
                            && !Application.preferences().getPlayQueueEnabled()
                            && containerData.getContainerType().equals(ContainerType.TRACK))
                            ? containerData.demote()
                            : containerData, null, true, true, false
                    ));
                }
                // A track list whose tracks equal the current queue is played directly, with no
                // prompt.
                if (containerData.getParentContainerType() != null
                        && containerData.getParentContainerType().equals(ContainerType.TRACK_LIST)
                        && Application.queue().isSame(containerData.getTracks())) {
                    doPlayContainer(containerData, false, false, false, false);
                } else {
                    // No prompt is needed when the container covers the whole library or every
                    // track is already queued. Jukebox-parented containers never take this path.
                    if ((containerData.getParentContainerType() == null || !containerData.getParentContainerType().equals(ContainerType.JUKEBOX))
                            && (JsonLookup.getLibraryTrackCount() == containerData.getTracks().length
                            || Application.queue().containsTracksCount(containerData.getTracks()) == containerData.getTracks().length)) {
                        doPlayContainer(containerData, false, false, false, false);
                    } else {
                        // Ask how to play only with the play queue and ask-on-add both enabled, a
                        // non-empty queue, and no jukebox container or parent.
                        if (containerData.getContainerType() != ContainerType.JUKEBOX
                                && containerData.getParentContainerType() != ContainerType.JUKEBOX
                                && Application.preferences().getPlayQueueEnabled() && Application.preferences().getAskOnAdd() && !Application.queue().getPlaylist().isEmpty()) {
                            PlaybackModeDialog playbackModeDialog = PlaybackModeDialog.newInstance();
                            playbackModeDialog.setListener(new PlaybackModeDialog.PlaybackModeListener() {
                                @Override
                                public void onReplaceQueue() {
                                    doPlayContainer(containerData, false, true, true, false);
                                }

                                @Override
                                public void onAddToJukebox() {
                                    doPlayContainer(containerData, false, false, false, false);
                                }
                            });
                            playbackModeDialog.show(getSupportFragmentManager(), "PlaybackModeDialog");
                        } else {
                            if (Application.preferences().getPlayQueueEnabled()) {
                                doPlayContainer(containerData, false, false, false, false);
                            } else {
                                // With the play queue disabled, the third flag is set only for
                                // non-jukebox parents when the queue already holds tracks.
                                doPlayContainer(containerData, true,
                                        (containerData.getParentContainerType() == null
                                                || !containerData.getParentContainerType().equals(ContainerType.JUKEBOX))
                                                && Application.queue().getCount() > 0,
                                        false, false
                                );
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void shufflePlay(ContainerData containerData) {
        Application.log().addGeneral("ActionActivity", "shufflePlay " + containerData.toString(), DebugLogLevel.INFO);
        ContainerData shuffleData = containerData.copy();
        shuffleData.setViewSortPreference(new ViewSortPreference(ViewSortType.SHUFFLE, ViewSortTypeOrder.ASC, System.currentTimeMillis()));
        List<Object> tracks;
        // Selected track ids take precedence and are shuffled as given. Otherwise the container is
        // queried with the SHUFFLE sort preference set on shuffleData.
        if (!containerData.getSelectedTrackIds().isEmpty()) {
            tracks = new ArrayList<>(containerData.getSelectedTrackIds());
        } else {
            tracks = new ArrayList<>(Arrays.asList(JsonQuery.getTracks(shuffleData, null, true, true, false)));
        }
        // The list is shuffled again on the client, so the played order is random even if the
        // query already returned a shuffled order.
        Collections.shuffle(tracks);
        shuffleData.setTracks(tracks.toArray(new Object[0]));
        doPlayContainer(shuffleData, true, true, false, true);

    }

    @Override
    public void openContainer(ContainerData containerData, ContainerType senderContainerType) {
        Application.log().addGeneral("ActionActivity", "openContainer " + containerData.toString(), DebugLogLevel.INFO);
        SystemUtil.hideSoftKeyboard(this);
        if (senderContainerType != null) {
            // This sets the sender on the caller's containerData object itself.
            containerData.setSenderContainerType(senderContainerType);
            Application.log().addGeneral("ActionActivity", "set sender " + containerData, DebugLogLevel.INFO);
        }
        // Leave the fullscreen player first, so the new list becomes visible under the current
        // tab.
        if (isFragmentShowing(FullscreenPlayerFragment.class)) {
            navigateBack();
        }
        // Queue and profile tabs cannot host container lists, so the library tab is selected
        // before adding the fragment.
        if (viewPager.getCurrentItem() == TabType.QUEUE.toInt() || viewPager.getCurrentItem() == TabType.PROFILE.toInt()) {
            setTab(TabType.LIBRARY);
        }
        // The system "create new playlist" entry opens the chooser instead of a list.
        if (containerData.getContainerId() != null && containerData.getContainerType().equals(ContainerType.PLAYLIST) && SystemPlaylistType.isSystemPlaylist(containerData.getContainerId())
                && SystemPlaylistType.getById(containerData.getContainerId()) == SystemPlaylistType.CREATE_NEW_PLAYLIST) {
            showChooseNewPlaylist();
        } else if (isActivityResumed) {
            View view = viewPagerAdapter.getFragments().get(tabLayout.getSelectedTabPosition()).getView();
            // The selected tab's fragment may not have a view yet. In that case nothing is opened.
            if (view != null) {
                int contentId = view.getId();
                FragmentManager fm = viewPagerAdapter.getFragments().get(tabLayout.getSelectedTabPosition()).getChildFragmentManager();
                viewPagerAdapter.getFragments().get(tabLayout.getSelectedTabPosition()).getChildFragmentManager().dump("", null, new PrintWriter(System.out, true), null);
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setCustomAnimations(R.anim.settings_in, R.anim.settings_out, R.anim.settings_in, R.anim.settings_out);
                // A failed commit is only logged. The caller gets no indication that nothing
                // opened.
                try {
                    if (containerData.getContainerType().equals(ContainerType.PLAYLIST_FOLDER)) {
                        PlaylistListFragment playlistListFragment = PlaylistListFragment.newInstance(containerData);
                        // Playlist folders go on the back stack as "ContainerListFragment";
                        // everything else as "SongListFragment".
                        transaction.add(contentId, playlistListFragment)
                                .addToBackStack("ContainerListFragment")
                                .commit();
                    } else {
                        SongListFragment songListFragment = SongListFragment.newInstance(containerData, true);
                        transaction.add(contentId, songListFragment)
                                .addToBackStack("SongListFragment")
                                .commit();
                    }
                } catch (Exception e) {
                    Application.log().addGeneral("ActionActivity", "Unable to add songlistfragment", DebugLogLevel.ERROR);
                }
            }
        }
    }

    @Override
    public void trashContainer(final ContainerData containerData) {
        showProgressDialog(R.string.ib_trashing_tracks, null);
        Application.log().addGeneral("ActionActivity", "trashContainer " + containerData.toString(), DebugLogLevel.INFO);
        // Read before the task starts, so the choice between openAndPlay and open below follows
        // whether playback was running when the trash was requested, not the player state after
        // the response.
        boolean isPlaying = Application.player().isPlaying();
        new TrashTrackTask(containerData, restResponse -> {
            // Called for every response, including failures and null.
            Application.player().validateTransition();
            if (restResponse != null && restResponse.isSuccess()) {
                SnackbarManager.show(restResponse.getMessage(), null, false);
                // The replacement track is the queue's current song if it has one, otherwise the
                // next queued track.
                if (Application.player().getCurrentSong() == null
                        && Application.queue().getCount() > 0) {
                    Long nextTrack = null;
                    if (Application.queue().getCurrentSong() != null) {
                        nextTrack = Application.queue().getCurrentSong().getTrackId();
                    } else {
                        nextTrack = Application.queue().peekNextTrack();
                    }
                    if (nextTrack != null) {
                        SongParcelable song = JsonQuery.getSongParcelable(nextTrack);
                        Application.queue().setCurrentTrack(song, null);
                        if (isPlaying) {
                            Application.log().addGeneral("ActionActivity", "open and playing track after removal", DebugLogLevel.INFO);
                            Application.player().openAndPlay(song, true, null);
                        } else {
                            Application.log().addGeneral("ActionActivity", "open track after removal", DebugLogLevel.INFO);
                            Application.player().open(song, true, true, null);
                        }
                    }
                    // Runs whenever the player had no current song and the queue is non-empty,
                    // even if nextTrack is null. The state always restarts at position 0.
                    State state = HomeAudio.getCurrentState(false);
                    state.setStartPosition(0.0);
                    setState(state, false);
                }
                refreshData(false);
            } else {
                // A null response is treated as a connection failure.
                if (restResponse != null && restResponse.getMessage() != null) {
                    SnackbarManager.show(restResponse.getMessage(), null, false);
                    BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: " + restResponse.getMessage(), DebugLogLevel.ERROR);
                } else {
                    SnackbarManager.show(R.string.ib_error_unable_to_connect_json, null, false);
                    BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: Unable to connect to server", DebugLogLevel.ERROR);
                }
            }
            // Hidden on both the success and the failure path.
            hideProgressDialog();
        }).execute();
    }

    @Override
    public void restoreTracks(ContainerData containerData) {
        Application.log().addGeneral("ActionActivity", "restoreTracks " + containerData.toString(), DebugLogLevel.INFO);
        new GetTracksTask(containerData, restoredTrackIds -> {
            // The plural count is the number of ids returned. The dialog is shown even when that
            // number is zero.
            ConfirmationDialogFragment dialog = ConfirmationDialogFragment.newInstance(getResources().getString(R.string.ib_restore_tracks), getResources().getQuantityString(R.plurals.restore_tracks_confirm, restoredTrackIds.length, restoredTrackIds.length));

            dialog.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
                @Override
                public void onOk() {
                    showProgressDialog(R.string.ib_restoring_tracks, null);
                    RestoreTracksTask restoreTracksTask = new RestoreTracksTask(restoredTrackIds, restResponse -> {

                        if (restResponse != null && restResponse.isSuccess()) {
                            SnackbarManager.show(restResponse.getMessage(), null, false);
                            refreshData(false);
                        } else {
                            if (restResponse != null && restResponse.getMessage() != null) {
                                SnackbarManager.show(restResponse.getMessage(), null, false);
                                BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: " + restResponse.getMessage(), DebugLogLevel.ERROR);
                            } else {
                                SnackbarManager.show(R.string.ib_error_unable_to_connect_json, null, false);
                                BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: Unable to connect to server", DebugLogLevel.ERROR);
                            }
                        }
                        hideProgressDialog();
                    });

                    restoreTracksTask.execute();
                }

                // Cancelling or dismissing restores nothing.
                @Override
                public void onCancel() {

                }

                @Override
                public void onDismiss() {

                }
            });

            dialog.show(getSupportFragmentManager(), "ConfirmationDialogFragment");

        }).execute();
    }

    @Override
    public void updateViewSort(ContainerData containerData) {
        for (Fragment fragment : getUIFragments()) {
            if (fragment instanceof SongListFragment) {
                SongListFragment songListFragment = (SongListFragment) fragment;
                // Jukebox song lists keep their own order. Every other song list takes the same
                // sort preference.
                if (!songListFragment.getContainerData().getContainerType().equals(ContainerType.JUKEBOX)) {
                    songListFragment.setViewSortPreference(containerData.getViewSortPreference());
                }
            }
        }
    }

    @Override
    public void refreshContainerView(ContainerData containerData) {
        for (Fragment fragment : getUIFragments()) {
            if (fragment instanceof SongListFragment) {
                SongListFragment songListFragment = (SongListFragment) fragment;
                if (!songListFragment.getContainerData().getContainerType().equals(ContainerType.JUKEBOX)) {
                    songListFragment.notifyAdapterDataRefreshed();
                }
            }
        }
    }

    @Override
    public void setRating(ContainerData containerData, final Long rating) {
        // The rating is compared by unboxing, so it must be non-null when the container is a
        // TRACK. A rating of 1 on the current song skips it right away, before SetRatingTask has
        // saved anything.
        if (containerData.getContainerType().equals(ContainerType.TRACK) && rating == 1
                && Application.player().getCurrentSong() != null
                && Application.player().getCurrentSong().getTrackId().equals(containerData.getContainerId())
        ) {
            if (Application.preferences().getSkipLowRatedTracks()) {
                SnackbarManager.show(R.string.ib_saved_low_rated_track, null, false);
                next();
            } else {
                SnackbarManager.show(R.string.ib_saved_no_skip, null, false);
            }
        }
        new SetRatingTask(containerData, rating, () -> {
            sendRatings();
            updateCacheUI();
            updateMediaService();
            updateWidget();
            // FullscreenPlayerFragment can only be present when the back stack is non-empty.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment.getClass().equals(FullscreenPlayerFragment.class)) {
                        ((FullscreenPlayerFragment) fragment).refreshRating();
                    }
                }
            }
        }).execute();
    }

    @Override
    public boolean cacheContainer(ContainerData containerData) {
        // While data is blocked, running downloads are stopped, the Server socket is closed and
        // false is returned. True only means the task was started.
        if (SystemUtil.isBlockingData()) {
            Application.cache().stop(false);
            Server.close();
            updateCacheUI();
            SnackbarManager.show(getResources().getString(R.string.ib_restrict_data_toast_download), null, true);
            return false;
        } else {
            containerData = containerData.copy();
            // A playlist id that JsonLookup reports as a folder is sent as PLAYLIST_FOLDER. A
            // container already typed PLAYLIST_FOLDER is sent as PLAYLIST. Only the copy is
            // changed.
            if (containerData.getContainerType().equals(ContainerType.PLAYLIST) && JsonLookup.isPlaylistFolder(containerData.getContainerId())) {
                containerData.setContainerType(ContainerType.PLAYLIST_FOLDER);
            } else if (containerData.getContainerType().equals(ContainerType.PLAYLIST_FOLDER)) {
                containerData.setContainerType(ContainerType.PLAYLIST);
            }
            new CacheContainerTask(containerData, this::updateCacheUI).execute();
        }
        return true;
    }

    @Override
    public void cacheTracks(Long[] trackIds) {
        // Same blocking rule as cacheContainer, but the cache UI is not refreshed and there is no
        // result.
        if (SystemUtil.isBlockingData()) {
            Application.cache().stop(false);
            Server.close();
            SnackbarManager.show(getResources().getString(R.string.ib_restrict_data_toast), null, false);
        } else {
            new CacheContainerTask(trackIds, this::updateCacheUI).execute();
        }
    }

    @Override
    public void uncacheContainer(ContainerData containerData) {
        Application.log().addGeneral("ActionActivity", "uncacheContainer " + containerData.toString(), DebugLogLevel.INFO);
        // Unlike caching, uncaching runs whether or not data is blocked.
        containerData = containerData.copy();
        if (containerData.getContainerType().equals(ContainerType.PLAYLIST) && JsonLookup.isPlaylistFolder(containerData.getContainerId())) {
            containerData.setContainerType(ContainerType.PLAYLIST_FOLDER);
        } else if (containerData.getContainerType().equals(ContainerType.PLAYLIST_FOLDER)) {
            containerData.setContainerType(ContainerType.PLAYLIST);
        }
        new UncacheContainerTask(containerData, this::updateCacheUI).execute();

    }

    @Override
    public void uncacheTracks(Long[] trackIds) {
        // A null array is ignored. An empty array still starts a task.
        if (trackIds != null) {
            Application.log().addGeneral("ActionActivity", "uncacheTracks count: " + trackIds.length, DebugLogLevel.INFO);
            new UncacheContainerTask(trackIds, this::updateCacheUI).execute();
        }
    }

    @Override
    public void stopDownloads(boolean confirm) {
        // The confirmed path clears both the download queue and the auto-sync queue. The
        // unconfirmed path clears only the download queue, and only if a cache exists.
        if (confirm) {
            ConfirmationDialogFragment dialog = ConfirmationDialogFragment.newInstance("Stop All Downloads", "Are you sure you want to stop all downloads?");
            dialog.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
                @Override
                public void onOk() {
                    BroadcastApplication.log().addUI("ActionActivity", "Stop all downloads OK", DebugLogLevel.INFO);
                    BroadcastApplication.cache().clearQueue();
                    BroadcastApplication.cache().getAutoSyncQueue().clear();
                    updateCacheUI();
                }

                @Override
                public void onCancel() {
                    BroadcastApplication.log().addUI("ActionActivity", "Stop all downloads cancelled", DebugLogLevel.INFO);
                }

                @Override
                public void onDismiss() {
                    BroadcastApplication.log().addUI("ActionActivity", "Stop all downloads dismissed", DebugLogLevel.INFO);
                }
            });
            dialog.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
        } else {
            if (BroadcastApplication.cache() != null) {
                BroadcastApplication.cache().clearQueue();
            }
        }
    }

    @Override
    public void doClearMediaStoreCache() {
        // Only runs on Android R (API 30) and later. On older versions neither the cache nor the
        // UI is touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            MediaStoreManager.clear(ActionActivity.this, () -> {
                Application.cache().clearCache();
                completeCacheClearing();
            });
        }
    }

    @Override
    public void clearCache() {

        ConfirmationDialogFragment dialog = ConfirmationDialogFragment.newInstance(getResources().getString(R.string.ib_clear_downloaded_tracks), getResources().getString(R.string.ib_clear_cache_confirm));
        dialog.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
            @Override
            public void onOk() {
                // Playback is paused and the download queue emptied before any files are removed.
                Application.log().addPlayer("ActionActivity", "pause for cache clearing", DebugLogLevel.INFO);
                Application.player().pause(false);
                stopDownloads(false);

                // The MediaStore path clears the app cache only after MediaStore.clear calls back.
                if (Application.preferences().getUseMediaStore()) {
                    doClearMediaStoreCache();
                } else {
                    // Only this path shows a completion message.
                    ClearCacheTask clearCacheTask = new ClearCacheTask(() -> {
                        SnackbarManager.show("Downloaded tracks cleared", null, false);
                        completeCacheClearing();
                    });
                    clearCacheTask.execute();
                }
            }

            @Override
            public void onCancel() {
                Application.log().addUI("ActionActivity", "Clear downloaded tracks dialog cancelled", DebugLogLevel.INFO);
            }

            @Override
            public void onDismiss() {
                Application.log().addUI("ActionActivity", "Clear downloaded tracks dialog dismissed", DebugLogLevel.INFO);
            }
        });

        dialog.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
    }

    private void completeCacheClearing() {
        refreshData(false);
        updateCacheUI();
        // Glide's disk cache must be cleared off the main thread, so it runs on the AsyncTask
        // pool. Refreshing data and the cache UI does not wait for it to finish.
        AsyncTask.execute(() -> Glide.get(getBaseContext()).clearDiskCache());
        // DownloadCacheSettingsFragment is looked for only when the back stack is non-empty.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof DownloadCacheSettingsFragment) {
                    ((DownloadCacheSettingsFragment) fragment).notifyDataRefreshed(false);
                }
            }
        }
    }

    /**
     * Performs repair track within library
     * @param trackId track Id
     * @param index - used for repair track
     * @param path - sent with the repair request, "N/A" if missing
     */
    @Override
    public void repairTrack(final Long trackId, final Integer index, String path) {

        if (index.equals(0)) {
            Application.log().addGeneral("ActionActivity", "Skipping request for original track repair", DebugLogLevel.ERROR);
            return;
        } else {
            Application.log().addGeneral("ActionActivity", "repairTrack " + trackId + " at " + index, DebugLogLevel.INFO);
        }

        // A null path is replaced so the request always carries a path value.
        if (path == null) {
            path = "N/A";
        }

        new RepairTrackTask(trackId, index, path, response -> {

            if (response != null && response.isSuccess()) {
                Application.log().addGeneral("ActionActivity", "repairTrack OK", DebugLogLevel.INFO);
            } else if (response != null) {
                Application.log().addGeneral("ActionActivity", "repairTrack failed: " + response.getMessage(), DebugLogLevel.ERROR);
            } else {
                Application.log().addGeneral("ActionActivity", "repairTrack failed: no message", DebugLogLevel.ERROR);
            }

            // This message appears whenever data is blocked, whether the repair succeeded or
            // failed.
            if (SystemUtil.isBlockingData()) {
                SnackbarManager.show(String.format(getResources().getString(R.string.ib_restrict_data_cannot_retry), JsonLookup.getTrackTitle(trackId)), null, true);
            }
        }).execute();
    }

    /**
     * Clear all stored images back to baseline
     */
    @Override
    public void clearImageCache() {


        final ConfirmationDialogFragment confirmationDialogFragment = ConfirmationDialogFragment.newInstance(getResources().getString(R.string.ib_clear_image_cache), getResources().getString(R.string.ib_clear_image_cache_confirm));
        confirmationDialogFragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
            @Override
            public void onOk() {
                BroadcastApplication.log().addUI("ActionActivity", "Clear image cache dialog OK", DebugLogLevel.INFO);
                SnackbarManager.show(R.string.ib_clear_image_cache_toast, null, false);
                // Glide only clears its disk cache off the main thread, so the clear runs on a
                // background executor.
                AsyncTask.execute(() -> {
                    Glide.get(BroadcastApplication.getContext()).clearDiskCache();

                    // The refresh touches views, so it is posted back to the UI thread, and only
                    // after the disk cache is cleared.
                    runOnUiThread(() -> refreshData(true));

                });
            }

            @Override
            public void onCancel() {
                Application.log().addUI("ActionActivity", "Clear image cache dialog cancelled", DebugLogLevel.INFO);
            }

            @Override
            public void onDismiss() {
                Application.log().addUI("ActionActivity", "Clear image cache dialog dismissed", DebugLogLevel.INFO);
            }
        });
        confirmationDialogFragment.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
    }

    /**
     * Show active download progress
     */
    @Override
    public void showActiveDownloads() {
        showSettingsFragment(new ActiveDownloadsFragment(), "ActiveDownloadsFragment");
    }

    /**
     *
     * @param trackIds list of tracks to cancel download of
     * @param shouldConfirm - confirmation dialog with Yes/Cancel button - set to true if triggered in UI
     */
    @Override
    public void cancelDownload(final Long[] trackIds, boolean shouldConfirm) {



        // Without confirmation the downloads are cancelled at once; with it, nothing is cancelled
        // unless OK is pressed.
        if (shouldConfirm) {
            final ConfirmationDialogFragment confirmationDialogFragment = ConfirmationDialogFragment.newInstance("Stop Downloading Track", "Are you sure you want to stop downloading this track?");
            confirmationDialogFragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
                @Override
                public void onOk() {
                    Application.log().addGeneral("ActionActivity", "Cancel downloading " + trackIds.length + " tracks", DebugLogLevel.INFO);
                    // The track id array is converted to a list for the download cache.
                    Application.cache().cancelDownloads(LongUtil.toList(trackIds));
                }

                @Override
                public void onCancel() {
                    BroadcastApplication.log().addUI("ActionActivity", "Cancel download confirmation cancelled", DebugLogLevel.INFO);
                }

                @Override
                public void onDismiss() {
                    BroadcastApplication.log().addUI("ActionActivity", "Cancel download confirmation dismissed", DebugLogLevel.INFO);
                }
            });
            confirmationDialogFragment.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
        } else {
            Application.log().addGeneral("ActionActivity", "cancelDownloading " + trackIds.length + " tracks", DebugLogLevel.INFO);
            Application.cache().cancelDownloads(LongUtil.toList(trackIds));
        }
    }
    
    /**
     * Show track details in a new fragment
     * 
     * @param trackId
     *            Track Id
     * @param fromPlayer
     *            show over the root content instead of the selected tab's list
     */
    @Override
    public void showTrackDetails(long trackId, boolean fromPlayer) {
        // pop the back stack
        for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
            // popBackStack only queues a pop, so the entry count stays the same while this loop
            // runs. With 3 entries the loop queues 3 pops, which clears the whole back stack
            // before the details fragment is shown.
            getSupportFragmentManager().popBackStack();
        }

        if (fromPlayer) {
            // The id of R.id.root_content is used as the container; from the player, the details
            // replace the root content instead of stacking on a tab.
            int contentViewId = findViewById(R.id.root_content).getId();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The four animations are enter, exit, pop enter and pop exit, so going back plays the
            // same slide in reverse.
            transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_down);
            transaction.replace(contentViewId, TrackDetailsFragment.newInstance(trackId)).addToBackStack("TrackDetailsFragment").commit();
        }
        else {
            // The details are added on top of the selected tab's list inside that tab's child
            // manager, so going back returns to the list. If that fragment has no view yet,
            // nothing is shown, but the back stack is still cleared.
            Fragment currentFragment = viewPagerAdapter.getFragments().get(tabLayout.getSelectedTabPosition());
            View view = currentFragment.getView();

            if (view != null) {
                int contentSongListId = view.findViewById(R.id.list_container).getId();

                FragmentTransaction transaction = viewPagerAdapter.getFragments().get(tabLayout.getSelectedTabPosition()).getChildFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_down);
                transaction.add(contentSongListId, TrackDetailsFragment.newInstance(trackId)).addToBackStack("TrackDetailsFragment").commit();
            }
        }
        // This runs the queued pops and the new transaction at once, in the order they were
        // queued. The details fragment is therefore shown on an empty back stack before this
        // method returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Export the requested track
     * 
     * @param track
     *            Local track to export
     */
    @Override
    public void exportTrack(ContainerData track) {
        Application.log().addGeneral("ActionActivity", "Export Track: " + track.toString(), DebugLogLevel.INFO);
        // The message is posted to the UI thread, so the snackbar can be shown whichever thread
        // the task reports from.
        new ExportTrackTask(track, message -> runOnUiThread(() -> SnackbarManager.show(message, null, false))).execute();
    }

    /**
     * Create a new playlist (with optional tracks)
     * 
     * @param playlistName
     *            Playlist name
     * @param isPublic
     *            Playlist is publicly shared
     * @param description
     *            Playlist description
     * @param folderId
     *            Folder id if playlist should be in folder
     */
    @Override
    public void createNewPlaylist(String playlistName, boolean isPublic, String description, Long folderId, Long[] trackIds, final String callback) {
        // The dialog's callback only hides the dialog. The task keeps running, and its result is
        // still handled.
        showProgressDialog(R.string.playlist_creating, (dialog) -> hideProgressDialog());

        new CreateNewPlaylistTask(playlistName, isPublic, description, callback, folderId, trackIds, new CreateNewPlaylistTask.CreatePlaylistListener() {
            @Override
            public void onCreated(CreatePlaylistResponse response) {
                hideProgressDialog();


                // The new playlist is played only when the queue is empty, so creating a playlist
                // never interrupts playback already queued.
                if (Application.queue().getCount() == 0) {
                    // The container points at the id the server returned for the new playlist,
                    // sorted A to Z.
                    ContainerData container = new ContainerData(SortType.PLAYLIST_A_Z, ContainerType.PLAYLIST, null, response.getPlaylistId(), null, null);
                    doPlayContainer(container, false, false, false, false);
                }

                // Data is refreshed whether or not playback was started.
                refreshData(false);
            }

            @Override
            public void onFailed(CreatePlaylistResponse response) {
                // A null response, or one with no message, falls back to the generic connection
                // error.
                hideProgressDialog();

                if (response != null && response.getMessage() != null) {
                    SnackbarManager.show(response.getMessage(), null, false);
                    BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: " + response.getMessage(), DebugLogLevel.ERROR);
                } else {
                    SnackbarManager.show(R.string.ib_error_unable_to_connect_json, null, false);
                    BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: Unable to connect to server", DebugLogLevel.ERROR);
                }
            }
        }).execute();
    }

    @Override
    public void appendPlaylist(long playlistId, final List<Long> trackIds, final boolean fromPlaylistView) {
        showProgressDialog(R.string.ib_saving_playlist, (dialog) -> hideProgressDialog());

        new AppendPlaylistTask(playlistId, trackIds, fromPlaylistView, response -> {
            hideProgressDialog();

            if (response != null && response.isSuccess()) {
                // After the server accepts the change, the local JSON is saved. The playlist and
                // song lists are then told to reload.
                new SaveJsonTask(null).execute();
                notifyFragmentDataRefreshed(PlaylistListFragment.class);
                notifyFragmentDataRefreshed(SongListFragment.class);
                SnackbarManager.show(response.getMessage(), null, false);
            } else if (response != null && response.getMessage() != null) {
                SnackbarManager.show(response.getMessage(), null, false);
                BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: " + response.getMessage(), DebugLogLevel.ERROR);
            } else {
                SnackbarManager.show(R.string.ib_error_unable_to_connect_json, null, false);
                BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: Unable to connect to server", DebugLogLevel.ERROR);
            }
        }).execute();
    }

    /**
     * Update a playlist
     * 
     * @param playlistId
     *            Playlist Id
     * @param trackIds
     *            A new list of track Ids
     */
    @Override
    public void updatePlaylist(long playlistId, List<Long> trackIds, final String name) {
        showProgressDialog(R.string.ib_saving_playlist, (dialog) -> hideProgressDialog());

        // -1 marks a null list, so the log shows "<null>" there and 0 for an empty list.
        long count = trackIds != null ? trackIds.size() : -1;
        Application.log().addGeneral("ActionActivity", "Update playlist " + playlistId + " tracks " + (count != -1 ? count : "<null>"), DebugLogLevel.INFO);

        new UpdatePlaylistTask(playlistId, trackIds, name, response -> {
            hideProgressDialog();

            if (response != null && response.isSuccess()) {
                new SaveJsonTask(null).execute();
                notifyFragmentDataRefreshed(PlaylistListFragment.class);
                notifyFragmentDataRefreshed(SongListFragment.class);
                SnackbarManager.show(response.getMessage(), null, false);
                // After a save made during multi-select, the selection state is reset to nothing
                // selected.
                if (Application.preferences().isSelectingMultiple()) {
                    setMultiSelectAllState(0, 0, getMultiSelectMaxCount());
                }
            } else if (response != null && response.getMessage() != null) {
                SnackbarManager.show(response.getMessage(), null, false);
                BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: " + response.getMessage(), DebugLogLevel.ERROR);
            } else {
                SnackbarManager.show(R.string.ib_error_unable_to_connect_json, null, false);
                BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: Unable to connect to server", DebugLogLevel.ERROR);
            }
        }).execute();
    }

    /**
     * Remove a list of tracks from a playlist
     * 
     * @param playlistId
     *            Playlist Id
     * @param trackIds
     *            Track Ids to remove
     */
    @Override
    public void removeFromPlaylist(long playlistId, final List<Long> trackIds) {
        showProgressDialog(R.string.ib_saving_playlist, (dialog) -> hideProgressDialog());

        long count = trackIds != null ? trackIds.size() : -1;
        Application.log().addGeneral("ActionActivity", "Remove from playlist " + playlistId + " tracks " + (count != -1 ? count : "<null>"), DebugLogLevel.INFO);

        new RemoveTracksFromPlaylistTask(playlistId, trackIds, response -> {
            hideProgressDialog();

            if (response != null && response.isSuccess()) {
                new SaveJsonTask(null).execute();
                notifyFragmentDataRefreshed(PlaylistListFragment.class);
                notifyFragmentDataRefreshed(SongListFragment.class);
                SnackbarManager.show(response.getMessage(), null, false);
            } else if (response != null && response.getMessage() != null) {
                SnackbarManager.show(response.getMessage(), null, false);
                BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: " + response.getMessage(), DebugLogLevel.ERROR);
            } else {
                SnackbarManager.show(R.string.ib_error_unable_to_connect_json, null, false);
                BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: Unable to connect to server", DebugLogLevel.ERROR);
            }
        }).execute();
    }

    /**
     * Delete a playlist
     * 
     * @param playlistId
     *            Playlist Id
     */
    @Override
    public void deletePlaylist(final long playlistId) {
        // The name shown in the prompt is looked up by the playlist id, formatted as a decimal
        // string.
        final ConfirmationDialogFragment confirmationDialogFragment = ConfirmationDialogFragment.newInstance("Delete Playlist", "Are you sure you want to delete the playlist \"" + JsonLookup.getPlaylistName(String.format(Locale.US, "%d", playlistId)) + "\"? This cannot be undone.");
        confirmationDialogFragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
            @Override
            public void onOk() {
                showProgressDialog(R.string.ib_deleting_playlist, (dialog) -> hideProgressDialog());
                new DeletePlaylistTask(playlistId, response -> {
                    hideProgressDialog();

                    if (response != null && response.isSuccess()) {
                        new SaveJsonTask(null).execute();
                        refreshData(false);
                        SnackbarManager.show(response.getMessage(), null, false);
                    } else if (response != null && response.getMessage() != null) {
                        SnackbarManager.show(response.getMessage(), null, false);
                        BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: " + response.getMessage(), DebugLogLevel.ERROR);
                    } else {
                        SnackbarManager.show(R.string.ib_error_unable_to_connect_json, null, false);
                        BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: Unable to connect to server", DebugLogLevel.ERROR);
                    }
                }).execute();
            }

            @Override
            public void onCancel() {
                BroadcastApplication.log().addUI("ActionActivity", "Delete playlist confirmation cancelled", DebugLogLevel.INFO);
            }

            @Override
            public void onDismiss() {
                BroadcastApplication.log().addUI("ActionActivity", "Delete playlist confirmation dismissed", DebugLogLevel.INFO);
            }
        });
        confirmationDialogFragment.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
    }

    /**
     * Reorder playlists to the positions described in the list
     * 
     * @param playlistIds
     *            List of Playlist Ids where the list index is the playlist index
     */
    @Override
    public void reorderPlaylists(List<Long> playlistIds) {
        // No progress dialog is shown here. On success the only effect is the local save; failures
        // show a snackbar.
        new ReorderPlaylistsTask(playlistIds, response -> {
            if (response != null && response.isSuccess()) {
                new SaveJsonTask(null).execute();
            } else if (response != null && response.getMessage() != null) {
                SnackbarManager.show(response.getMessage(), null, false);
                BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: " + response.getMessage(), DebugLogLevel.ERROR);
            } else {
                SnackbarManager.show(R.string.ib_error_unable_to_connect_json, null, false);
                BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: Unable to connect to server", DebugLogLevel.ERROR);
            }
        }).execute();
    }

    /**
     * Enable reordering on Playlist Tracks
     * 
     * @param playlistId
     *            Playlist to reorder
     */
    @Override
    public void enablePlaylistReorder(ContainerData playlistId) {
        // Reordering saves the playlist's whole track list, so it is refused while either
        // visibility filter is on. A filtered list would leave out the hidden tracks.
        if (Application.preferences().getDownloadOnly() || Application.preferences().getNonDownloadedOnly()) {
            SnackbarManager.show("Unable to reorder when Track Visibility is not set to All", null, false);
        } else {
            // The playlist tab's slot must already be filled before this runs.
            FragmentManager manager = tabViews[TabType.PLAYLIST.toInt()].getFragment().getChildFragmentManager();
            // The reorder flag is set only when a child fragment is on the playlist tab's back
            // stack. It goes to the first SongListFragment found; otherwise nothing changes.
            if ( manager.getBackStackEntryCount() > 0) {
                List<Fragment> fragmentList = manager.getFragments();
                for (Fragment fragment : fragmentList) {
                    if (fragment instanceof SongListFragment) {
                        ((SongListFragment) fragment).setReorderTracks(true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reorder playlist tracks to the positions described in the list
     * 
     * @param playlistId
     *            Playlist to reorder
     * @param trackIds
     *            New playlist list of Track Ids
     */
    @Override
    public void reorderPlaylistTracks(ContainerData playlistId, List<Object> trackIds) {

        final List<Long> input = new ArrayList<>();
        for (Object trackId : trackIds) {
            // Entries may arrive as any Object type, so each one is converted to a Long before it
            // is sent.
            input.add(LongUtil.validateLong(trackId));
        }

        long count = trackIds != null ? trackIds.size() : -1;
        Application.log().addGeneral("ActionActivity", "Reordering playlist " + playlistId.getContainerId() + " tracks " + (count != -1 ? count : "<null>"), DebugLogLevel.INFO);

        // The stored sort for this container type and the container's own sort are both reset to
        // default ascending. The list then shows tracks in the order just saved instead of
        // re-sorting them.
        DefaultViewSort.setPreference(playlistId.getContainerType(), ViewSortType.DEFAULT, ViewSortTypeOrder.ASC);
        playlistId.setViewSortPreference(new ViewSortPreference());

        // The new order is saved by sending the full list with the playlist's current name through
        // updatePlaylist. That shows the same progress dialog and refreshes the same way.
        updatePlaylist(playlistId.getContainerId(), input, JsonLookup.getPlaylistName(playlistId.getContainerId().toString()));
    }

    /**
     * Hide the empty playlists
     * @param hideEmptyPlaylists hide Empty playlists (if true)
     */
    @Override
    public void hideEmptyPlaylists(boolean hideEmptyPlaylists) {
        Application.preferences().setHideEmptyPlaylists(hideEmptyPlaylists);
        // Data is refreshed before the menu is updated, so the menu reflects the new hide setting
        // along with the list.
        refreshData(false);
        updateMenuValues();
    }

    /**
     * Collapse albums and refresh the child fragments of every tab
     * @param collapse albums should be collapsed
     */
    @Override
    public void collapseAlbums(boolean collapse) {
        Application.preferences().setCollapseAlbums(collapse);

        // Every added child fragment of every tab must be a BaseFragment, because each one is cast
        // before it is notified.
        for (Fragment fragment : viewPagerAdapter.getFragments()) {
            if (fragment != null && fragment.isAdded() && fragment.getChildFragmentManager().getFragments() != null ) {
                for (Fragment subFragment : fragment.getChildFragmentManager().getFragments()) {
                    if (subFragment != null && subFragment.isAdded()) {
                        ((BaseFragment) subFragment).notifyDataRefreshed(true);
                    }
                }
            }
        }
    }

    /**
     * Remove the playlist from the folder
     * @param playlistId playlist Id
     * @param folderId folder Id
     */
    @Override
    public void removePlaylistFromFolder(Long playlistId, Long folderId) {
  
        // This task reports a success flag and an error string instead of a response object. A
        // failure with no error string shows the generic connection error.
        new RemoveFolderFromPlaylistTask(playlistId, folderId, (success, error) -> {
            if (success) {
                new SaveJsonTask(null).execute();
                refreshData(false);
            } else if (error != null) {
                SnackbarManager.show(error, null, false);
                BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: " + error, DebugLogLevel.ERROR);
            } else {
                SnackbarManager.show(R.string.ib_error_unable_to_connect_json, null, false);
                BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: Unable to connect to server", DebugLogLevel.ERROR);
            }
        }).execute();
    }

    /**
     * Alphabetize playlists after confirmation, resetting their order
     */
    @Override
    public void alphabetizePlaylists() {
        // This overload also sets the button labels to Yes and Cancel.
        final ConfirmationDialogFragment confirmationDialogFragment = ConfirmationDialogFragment.newInstance("Reset Playlist Order", "Are you sure you want to reset playlist order?","Yes", "Cancel");
        confirmationDialogFragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
            @Override
            public void onOk() {
                new AlphabetizePlaylistsTask(response -> {
                    // The data is refreshed before the result is checked, so the list reloads even
                    // when the reset fails.
                    refreshData(false);


                    if (response != null && response.isSuccess()) {
                        SnackbarManager.show(response.getMessage(), null, false);
                    } else if (response != null && response.getMessage() != null) {
                        SnackbarManager.show(response.getMessage(), null, false);
                        BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: " + response.getMessage(), DebugLogLevel.ERROR);
                    } else {
                        SnackbarManager.show(R.string.ib_error_unable_to_connect_json, null, false);
                        BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: Unable to connect to server", DebugLogLevel.ERROR);
                    }
                }).execute();
            }

            @Override
            public void onCancel() {
                BroadcastApplication.log().addUI("ActionActivity", "Reset playlist order cancelled", DebugLogLevel.INFO);
            }

            @Override
            public void onDismiss() {
                BroadcastApplication.log().addUI("ActionActivity", "Reset playlist order dismissed", DebugLogLevel.INFO);
            }
        });
        confirmationDialogFragment.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
    }

    /**
     * Enable the playlist view to have the playlist ordering feature
     */
    @Override
    public void showPlaylistOrdering() {
        // The playlist tab's fragment must be a PlaylistListFragment, because it is cast directly.
        PlaylistListFragment playlistListFragment = (PlaylistListFragment) tabViews[TabType.PLAYLIST.toInt()].getFragment();
        playlistListFragment.enablePlaylistSort(true);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Selection mode is ended before switching, so it never carries over to another tab's
        // fragment.
        if (Application.preferences().isSelectingMultiple()) {
            multiSelectAction(null, OptionType.MULTI_SELECT_OPTION_STOP_SELECTING);
        }
        // The false argument switches pages without the scroll animation.
        viewPager.setCurrentItem(tab.getPosition(), false);

        TabType tabType = TabType.fromId(tab.getPosition());
        Application.log().addUI("ActionActivity", "Tab selected " + tabType, DebugLogLevel.INFO);
        // Remove the selection from the other tabs.
        for (TabViewHolder t : tabViews) {
            t.colorUnselected(viewPager.getContext());
        }
        tabViews[tab.getPosition()].colorSelected(viewPager.getContext());
        // The position is stored so the same tab can be reopened later.
        Application.preferences().setLastMainTab(tab.getPosition());
        ((SongListFragment) tabViews[TabType.QUEUE.toInt()].getFragment()).resetDragState();

    }

    /**
     * When we reselect we always want to clear the backstack and go right to the top.
     *
     * @param tab Tab reselected
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        if (Application.preferences().isSelectingMultiple()) {
            multiSelectAction(null, OptionType.MULTI_SELECT_OPTION_STOP_SELECTING);
        }
        TabType tabType = TabType.fromId(tab.getPosition());
        Application.log().addUI("ActionActivity", "Tab reselected " + tabType, DebugLogLevel.INFO);

        // A tab with pushed fragments is popped back to its root. Only a tab already at its root
        // scrolls to the top.
        if (viewPagerAdapter.getFragments().get(tabLayout.getSelectedTabPosition()).getChildFragmentManager().getBackStackEntryCount() > 0) {
            clearBackStack(0);
        } else if (tab.getPosition() == TabType.LIBRARY.toInt()) {
            ((SearchTabFragment) viewPagerAdapter.getFragments().get(tabLayout.getSelectedTabPosition())).scrollToTop();
        } else if (tab.getPosition() == TabType.HOME.toInt()) {
            ((HomeContentFragment) viewPagerAdapter.getFragments().get(tabLayout.getSelectedTabPosition())).scrollToTop();
        } else if (tab.getPosition() == TabType.QUEUE.toInt()) {
            ((SongListFragment) tabViews[TabType.QUEUE.toInt()].getFragment()).resetDragState();
            // On the queue tab, the drag state is reset and then the list scrolls to the current
            // track.
            scrollToCurrentTrack();
        } else if (tab.getPosition() == TabType.PLAYLIST.toInt()) {
            ((PlaylistListFragment) viewPagerAdapter.getFragments().get(tabLayout.getSelectedTabPosition())).scrollToTop();
        }
    }

    /**
     * Get the maximum number of tracks you can select
     *
     * @return Get the maximum number of tracks you can select
     */
    private int getMultiSelectMaxCount() {
        // The fragment's selection state is refreshed before its maximum is read. Fragments of any
        // other type give 0.
        if (multiSelectFragment instanceof SongListFragment) {
            ((SongListFragment) multiSelectFragment).updateMultiSelect();
            return ((SongListFragment) multiSelectFragment).getMultiSelectMax();
        }
        if (multiSelectFragment instanceof PlaylistListFragment) {
            ((PlaylistListFragment) multiSelectFragment).updateMultiSelect();
            return ((PlaylistListFragment) multiSelectFragment).getMultiSelectMax();
        }
        if (multiSelectFragment instanceof SearchTabFragment) {
            ((SearchTabFragment) multiSelectFragment).updateMultiSelect();
            return ((SearchTabFragment) multiSelectFragment).getMultiSelectMax();
        }
        return 0;
    }

    /**
     * Pass this action through to the actual fragment if the user activates it
     *
     * @param containerData Container data
     * @param optionType    Perform an action from the current multi-select
     */
    @Override
    public void multiSelectAction(ContainerData containerData, OptionType optionType) {
        // Starting a selection needs a non-null containerData, because its container type is read
        // below. Passing null is only done together with STOP_SELECTING.
        if (optionType != null && optionType.equals(OptionType.MULTI_SELECT_OPTION_START_SELECTING)) {
            // Start selecting
            multiSelectFragment = getMultiSelectFragment();
            Application.log().addGeneral("ActionActivity", "Starting Multi-select: " + multiSelectFragment.getClass(), DebugLogLevel.INFO);
            Application.preferences().setSelectingMultiple(true);
            multiSelectLayout.setVisibility(View.VISIBLE);

            // A taller bottom margin is used when the mini player is showing, so the bar sits
            // above it.
            if (miniPlayer.isShowing()) {
                ((RelativeLayout.LayoutParams) multiSelectLayout.getLayoutParams()).setMargins(0, 0, 0,
                        (int) getResources().getDimension(R.dimen.multi_select_bottom_padding_tall));
            } else {
                ((RelativeLayout.LayoutParams) multiSelectLayout.getLayoutParams()).setMargins(0, 0, 0,
                        (int) getResources().getDimension(R.dimen.multi_select_bottom_padding));
            }

            // Jukebox content, or content whose parent is the jukebox, gets the clear button
            // instead of trash. Exactly one of the two is ever visible.
            if (containerData.getContainerType().equals(ContainerType.JUKEBOX) ||
                    containerData.getParentContainerType() != null && containerData.getParentContainerType().equals(ContainerType.JUKEBOX)) {
                multiSelectTrashTracksButton.setVisibility(View.GONE);
                multiSelectClearTracksButton.setVisibility(View.VISIBLE);
            } else {
                multiSelectClearTracksButton.setVisibility(View.GONE);
                multiSelectTrashTracksButton.setVisibility(View.VISIBLE);
            }


            // The counter always starts at 0 of the maximum, with the select-all box in state 0.
            setMultiSelectAllState(0, 0, getMultiSelectMaxCount());
            return;
        } else if (optionType != null && optionType.equals(OptionType.MULTI_SELECT_OPTION_STOP_SELECTING)) {
            Application.log().addGeneral("ActionActivity", "Stopping Multi-select", DebugLogLevel.INFO);

            Application.preferences().setSelectingMultiple(false);
            multiSelectLayout.setVisibility(View.GONE);
            if (multiSelectFragment instanceof SongListFragment) {
                ((SongListFragment) multiSelectFragment).updateMultiSelect();
            } else if (multiSelectFragment instanceof PlaylistListFragment) {
                ((PlaylistListFragment) multiSelectFragment).updateMultiSelect();
            } else if (multiSelectFragment instanceof SearchTabFragment) {
                ((SearchTabFragment) multiSelectFragment).notifyAdapterDataRefreshed();
            }
            ((SongListFragment) tabViews[TabType.QUEUE.toInt()].getFragment()).notifyAdapterDataRefreshed();
            // Cleared last, so the refresh calls above still reach the fragment that was
            // selecting.
            multiSelectFragment = null;
            return;
        } else if (multiSelectFragment == null) {
            // Any other action with no active selection ends selection mode. The recursive call
            // takes the STOP branch and returns, so this cannot recurse further.
            multiSelectAction(null, OptionType.MULTI_SELECT_OPTION_STOP_SELECTING);
            return;
        }

        // The ids and container data are read from whichever fragment started the selection, which
        // may no longer be the visible one.
        Object[] items = null;
        // Get the current fragment.
        if (multiSelectFragment instanceof SongListFragment) {
            items = ((SongListFragment) multiSelectFragment).getMultiSelectedIds();
            // The setters below are applied to the object returned by copy().
            containerData = ((SongListFragment) multiSelectFragment).getContainerData().copy();
        } else if (multiSelectFragment instanceof PlaylistListFragment) {
            items = ((ContainerListFragment) multiSelectFragment).getMultiSelectedIds();
            containerData = ((ContainerListFragment) multiSelectFragment).getContainerData().copy();
        } else if (multiSelectFragment instanceof SearchTabFragment) {
            items = ((SearchTabFragment) multiSelectFragment).getMultiSelectedIds();
            ContainerData sData = ((SearchTabFragment) multiSelectFragment).getMultiSelectContainerData();
            if (sData != null) {
                containerData = sData.copy();
            }
        }

        // Check for nulls.
        if (items == null) {
            // This shouldn't happen but log it here if it does.
            Application.log().addGeneral("ActionActivity", "Unable to get tracks with null ids for multiselect options", DebugLogLevel.WARN);
            return;
        }

        if (containerData == null) {
            // This shouldn't happen but log it here if it does.
            Application.log().addGeneral("ActionActivity", "Unable to get tracks with null container data for multiselect options", DebugLogLevel.WARN);
            return;
        }

        // Containers picked outside a song list, other than a track list, are stored as selected
        // ids and then expanded to track ids through JsonQuery. Selections from a song list or a
        // track list are already track ids and are stored directly. In both branches an empty
        // selection leaves the lists untouched, and the check further down rejects it.
        if (!(multiSelectFragment instanceof SongListFragment) && !containerData.getContainerType().equals(ContainerType.TRACK_LIST)) {
            // Get selected Ids so we can populate the track list with them.
            if (items.length > 0) {
                List<Object> tracks = new ArrayList<>();
                for (Object o : items) {
                    // Null ids are dropped before they are stored.
                    if (o != null) {
                        tracks.add(o);
                    }
                }
                containerData.setSelectedIds(tracks);

                // Load the tracklist
                Object[] selectedIds = JsonQuery.getTracks(containerData, null, true, true, false);
                List<Long> selectedTrackIds = new ArrayList<>();
                for (Object o : selectedIds) {
                    selectedTrackIds.add(LongUtil.validateLong(o));
                }

                containerData.setSelectedTrackIds(selectedTrackIds);
            }
        } else {
            if (items.length > 0) {
                List<Long> tracks = new ArrayList<>();
                for (Object o : items) {
                    if (o != null) {
                        tracks.add(LongUtil.validateLong(o));
                    }
                }
                containerData.setSelectedTrackIds(tracks);
            }
        }

        // A null option means the user asked for the menu, so the options dialog is built from the
        // selection resolved above. Remove-from-playlist is offered only inside a specific
        // playlist, which is one with a container id.
        if (optionType == null) {
            Application.log().addUI("ActionActivity", "Show Multiselect Options: " + containerData, DebugLogLevel.INFO);
            // No action given, so show the options dialog.
            List<OptionType> optionList = new ArrayList<>();
            optionList.add(OptionType.MULTI_SELECT_OPTION_PLAY);
            optionList.add(OptionType.MULTI_SELECT_OPTION_SHUFFLE_PLAY);
            optionList.add(OptionType.MULTI_SELECT_OPTION_PLAY_NEXT);
            optionList.add(OptionType.MULTI_SELECT_OPTION_ADD_TO_QUEUE);
            if (containerData.getContainerType().equals(ContainerType.PLAYLIST) && containerData.getContainerId() != null) {
                optionList.add(OptionType.MULTI_SELECT_OPTION_REMOVE_FROM_PLAYLIST);
            }
            optionList.add(OptionType.MULTI_SELECT_OPTION_STOP_SELECTING);
            MoreOptionsFragment fragment = MoreOptionsFragment.newInstance(containerData, optionList.toArray(new OptionType[0]));
            fragment.show(getSupportFragmentManager(), "MoreOptionsFragment");
            return;
        }


        // Both id lists must have content before any action runs. Otherwise a snackbar is shown
        // and nothing happens.
        if ((containerData.getSelectedIds() == null || containerData.getSelectedIds().isEmpty()) && (containerData.getSelectedTrackIds() == null || containerData.getSelectedTrackIds().isEmpty())) {
            // Nothing is selected.
            SnackbarManager.show(R.string.ib_option_no_items_multi_select, null, false);
            return;
        }

        // Perform the actual action!
        Application.log().addUI("ActionActivity", "Multi-select Action " + optionType + " " + containerData, DebugLogLevel.INFO);
        switch (optionType) {
            case MULTI_SELECT_OPTION_TRASH:
                String title;
                String message;
                if (containerData.getContainerType().equals(ContainerType.TRACK)) {
                    title = getString(R.string.ib_option_trash_track);
                    message = getString(R.string.ib_option_trash_track_desc);
                } else {
                    title = getString(R.string.ib_option_trash_tracks);
                    message = getString(R.string.ib_option_trash_tracks_desc);
                }
                // Copy of the data for use in the dialog listener.
                final ContainerData finalData = containerData.copy();
                ConfirmationDialogFragment fragment = ConfirmationDialogFragment.newInstance(title, message);
                fragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
                    @Override
                    public void onOk() {
                        Application.log().addUI("ActionActivity", "OK", DebugLogLevel.INFO);
                        AnswersManager.logEvent("trash_track", "context", null);
                        trashContainer(finalData);
                    }

                    @Override
                    public void onCancel() {
                        Application.log().addUI("ActionActivity", "Trash tracks dialog cancelled", DebugLogLevel.INFO);
                    }

                    @Override
                    public void onDismiss() {
                        Application.log().addUI("ActionActivity", "Trash tracks dialog dismissed", DebugLogLevel.INFO);
                    }
                });
                fragment.show(getSupportFragmentManager(), "trash_tracks_dialog");
                // This runs as soon as the dialog is shown, before the user confirms or cancels.
                multiSelectAll();

                break;
            case MULTI_SELECT_OPTION_SHUFFLE_PLAY:
                shufflePlay(containerData);
                break;
            case MULTI_SELECT_OPTION_PLAY:
                containerData.setTracks(containerData.getSelectedTrackIds().toArray(new Long[0]));
                playContainer(containerData);
                break;
            case MULTI_SELECT_OPTION_PLAY_NEXT:
                containerData.setTracks(containerData.getSelectedTrackIds().toArray(new Long[0]));
                addToJukeboxContext(containerData, false, false, true);
                break;
            case MULTI_SELECT_OPTION_ADD_TO_QUEUE:
                containerData.setTracks(containerData.getSelectedTrackIds().toArray(new Long[0]));
                addToJukeboxContext(containerData, false, false, false);
                break;
            case MULTI_SELECT_OPTION_REMOVE_FROM_QUEUE:
                Long[] selectedTracks = containerData.getSelectedTrackIds().toArray(new Long[0]);
                removeFromJukebox(selectedTracks, true, null, null);
                multiSelectAll();
                break;
            case MULTI_SELECT_OPTION_DOWNLOAD_TRACKS:
                cacheContainer(containerData);
                break;
            case MULTI_SELECT_OPTION_EXPORT_TRACKS:
                exportTrack(containerData);
                break;
            case MULTI_SELECT_OPTION_ADD_TO_PLAYLIST:
                showAddToPlaylistDialog(containerData);
                break;
            case MULTI_SELECT_OPTION_REMOVE_FROM_PLAYLIST:
                // The playlist is rewritten with every track that is not selected, kept in query
                // order. For example, tracks [1,2,3,4] with [2,4] selected are saved as [1,3]. The
                // contains check is linear, so the cost grows with playlist size times selection
                // size.
                containerData.setContentsSearch("");
                items = JsonQuery.getTracks(containerData, null, false, false, true);

                // Keep every track of the playlist that is not selected.
                List<Long> tracks = new ArrayList<>();
                for (Object id : items) {
                    if (!containerData.getSelectedTrackIds().contains(LongUtil.validateLong(id))) {
                        tracks.add(LongUtil.validateLong(id));
                    }
                }

                updatePlaylist(containerData.getContainerId(), tracks, null);
                break;
            case MULTI_SELECT_OPTION_REMOVE_FROM_SELECTED_TYPE:
                if (containerData.getContainerType().equals(ContainerType.PLAYLIST)) {

                    // A playlist container with no id is the list of playlists, so the selected
                    // ids are playlist ids and each one is deleted. With an id, the selected
                    // tracks are removed from that one playlist.
                    if (containerData.getContainerId() == null) {
                        // Delete the playlist itself...
                        for (int i = 0; i < containerData.getSelectedIds().size(); i++) {
                            deletePlaylist(LongUtil.validateLong(containerData.getSelectedIds().get(i)));
                        }

                    } else {
                        // Remove tracks from playlist
                        removeFromPlaylist(containerData.getContainerId(), containerData.getSelectedTrackIds());
                    }

                } else if (containerData.getContainerType().equals(ContainerType.JUKEBOX)) {
                    removeFromJukebox(containerData.getSelectedTrackIds().toArray(new Long[0]), true, null, null);

                    if (multiSelectFragment instanceof SongListFragment) {
                        ((SongListFragment) multiSelectFragment).updateMultiSelect();
                    }
                }
                break;
            case MULTI_SELECT_OPTION_EDIT_TAGS:
                showEditTags(containerData);
                break;
            default:
                break;
        }
    }

    /**
     * Select all tracks in multi-select mode.
     */
    @Override
    public void multiSelectAll() {
        Fragment multiSelectAllFragment = getMultiSelectFragment();
        if (multiSelectAllFragment instanceof SongListFragment) {
            ((SongListFragment) multiSelectAllFragment).selectAll();
        } else if (multiSelectAllFragment instanceof PlaylistListFragment) {
            ((PlaylistListFragment) multiSelectAllFragment).selectAll();
        } else if (multiSelectAllFragment instanceof SearchTabFragment) {
            ((SearchTabFragment) multiSelectAllFragment).selectAll();
        }
    }

    /**
     * Update the multi select state
     */
    @Override
    public void updateMultiSelect() {
        Fragment multiSelectAllFragment = getMultiSelectFragment();
        if (multiSelectAllFragment instanceof SongListFragment) {
            ((SongListFragment) multiSelectAllFragment).updateMultiSelect();
        } else if (multiSelectAllFragment instanceof PlaylistListFragment) {
            ((PlaylistListFragment) multiSelectAllFragment).updateMultiSelect();
        } else if (multiSelectAllFragment instanceof SearchTabFragment) {
            ((SearchTabFragment) multiSelectAllFragment).updateMultiSelect();
        }
    }

    @Override
    public void setMultiSelectAllState(int state, int count, int max) {
        multiSelectAllButton.setState(state);
        multiSelectCountTextView.setText(getResources().getString(R.string.ib_multi_select_count, count, max));
    }

    /**
     * Returns the fragment that selection acts on. That is the top child of the visible tab's back
     * stack if one exists, otherwise the tab's root fragment.
     */
    public Fragment getMultiSelectFragment() {
        // Returns null while the selected tab's fragment has no view yet.
        if (viewPagerAdapter.getFragments().get(tabLayout.getSelectedTabPosition()).getView() != null) {

            // The stack depth is checked on the selected tab, but the fragment is then looked up
            // among all visible fragments.
            if (viewPagerAdapter.getFragments().get(tabLayout.getSelectedTabPosition()).getChildFragmentManager().getBackStackEntryCount() > 0) {
                for (Fragment f : getSupportFragmentManager().getFragments()) {
                    if (f != null && f.isVisible()) {
                        // Find the top fragment of whichever tab we are currently in
                        if (f instanceof HomeContentFragment) {
                            if (f.getChildFragmentManager().getBackStackEntryCount() > 0) {
                                // Takes the child fragment whose index is one less than the back
                                // stack depth. With 2 entries that is index 1.
                                return f.getChildFragmentManager().getFragments().get((f.getChildFragmentManager().getBackStackEntryCount() - 1));
                            }
                        } else if (f instanceof SearchTabFragment) {
                            if (f.getChildFragmentManager().getBackStackEntryCount() > 0) {
                                return f.getChildFragmentManager().getFragments().get((f.getChildFragmentManager().getBackStackEntryCount() - 1));
                            }
                        } else if (f instanceof PlaylistListFragment) {
                            if (f.getChildFragmentManager().getBackStackEntryCount() > 0) {
                                return f.getChildFragmentManager().getFragments().get((f.getChildFragmentManager().getBackStackEntryCount() - 1));
                            }
                        }
                    }
                }
            }
            // With no back stack, the target is the root fragment held for the selected tab.
            return tabViews[tabLayout.getSelectedTabPosition()].getFragment();

        }
        return null;
    }

    /**
     * Clear the queue, or the whole jukebox.
     *
     * @param force          Reset the state afterwards when not reconnecting
     * @param clearJukebox   Clear the whole jukebox instead of the queue only
     * @param updatePlayback Update the playback and the widget afterwards
     */
    @Override
    public void clearJukebox(boolean force, boolean clearJukebox, boolean updatePlayback) {
        if (clearJukebox) {
            Application.queue().clear();
            Application.player().unloadTrack(true, true);
        } else {
            // When only the queue is cleared, the loaded track is unloaded only if playback comes
            // from the queue.
            Application.queue().clearQueueOnly();
            if (Application.queue().getCurrentQueueType().equals(QueueType.QUEUE)) {
                Application.player().unloadTrack(true, true);
            }
        }

        // The UI is refreshed on the UI thread, because this method can be entered from another
        // thread.
        runOnUiThread(() -> {
            updateCacheUI();

            if (updatePlayback) {
                updatePlayback();
                updateWidget();
            }
        });

        // State is reset only when forced and no server reconnection is in progress.
        if (!Server.getIsReconnecting()) {
            if (force) {
                setState(null, false);
            }
        }
    }

    /**
     * Adds a container either to the play-next list or to the main queue. Unlike addToJukebox,
     * several of these adds can run at once because no task is tracked.
     */
    @Override
    public void addToJukeboxContext(final ContainerData data, final boolean forcePlay, final boolean autoPlay, final boolean playNext) {
        Application.log().addGeneral("ActionActivity", "addToJukeboxContext " + data.toString() + " is play next: " + playNext, DebugLogLevel.INFO);
        // Read before the task runs, because the task changes the queue size. A snackbar is shown
        // only if the queue already held tracks.
        int previousCount = Application.queue().getQueue().size();
        // Auto-navigation applies only when the queue was empty before this add.
        boolean autoNav = Application.preferences().getAutoNagivateFsp() && Application.queue().getCount() == 0;

        if(playNext){
            // Only when both the queue and play-next were empty does the first returned track
            // start playing.
            boolean isFirstTrack = previousCount == 0 && Application.queue().getPlayNext().isEmpty();
            new SetPlayNextQueueTask((message, tracks) -> {
                if(isFirstTrack && tracks.length > 0){
                    playSong(LongUtil.validateLong(tracks[0]), null);
                }
                State state = HomeAudio.getCurrentState(HomeAudio.isConnectedToSelf());
                setState(state, false);
                if(autoNav){
                    showNowPlaying();
                }
                Application.player().validateTransition();
            }, data).execute();
            return;
        }
        new AddToPlayQueueTask(autoPlay, data, (message, trackIds, playTrack, showUndoOption) -> {
            if (message != null && !message.isEmpty() && previousCount > 0) {
                SnackbarManager.show(message, showUndoOption ? new UndoAddToJukebox(getApplicationContext().getResources().getString(R.string.ib_undo), trackIds) : null, false);
            }
            if(trackIds.length == 0){
                SnackbarManager.show("No tracks found", null, false);
                return;
            }

            // playSong already pushes state, so the explicit setState below runs only when no
            // track was opened here.
            boolean isTrackOpened = false;
            if(BroadcastApplication.player().getCurrentSong() == null || forcePlay){
                if(trackIds.length == 1){
                    playSong(trackIds[0], null);
                    isTrackOpened = true;
                }
                else if(Application.preferences().getPlayerShuffle()){
                    if(!Application.queue().getPlaylist().isEmpty()) {
                        playSong(Application.queue().getPlaylist().get(0), null);
                        isTrackOpened = true;
                    }
                } else {
                    playSong(trackIds[0], null);
                    isTrackOpened = true;
                }
            }
            updateCacheUI();
            updatePlayback();
            updatePlaybackPosition();
            Application.player().validateTransition();
            if(Application.queue().getPlaylist().size() > 1 && !isTrackOpened) {
                State state = HomeAudio.getCurrentState(HomeAudio.isConnectedToSelf());
                setState(state, false);
            }
            if(autoNav){
                showNowPlaying();
            }
        }).execute();
    }

    /**
     * Adds a container to the play queue and decides which track, if any, starts. Starting a new
     * add cancels the previous one.
     */
    @Override
    public void addToJukebox(final ContainerData data, final boolean forcePlay, final boolean autoPlay, final boolean showUndoOption) {
        Application.log().addGeneral("ActionActivity", "addToJukebox " + data.toString(), DebugLogLevel.INFO);

        ContainerData containerData;
        // The data is demoted only for a TRACK when forcePlay is set or the play queue is
        // disabled. For example, a TRACK with forcePlay false and the play queue enabled is kept
        // as is, and any non-TRACK type is always kept.
        if(!forcePlay && (!data.getContainerType().equals(ContainerType.TRACK) || Application.preferences().getPlayQueueEnabled()) ||
                !data.getContainerType().equals(ContainerType.TRACK)) {
            containerData = data;
        } else {
            containerData = data.demote();
        }

        int previousCount = Application.queue().getQueue().size();
        boolean autoNav = Application.preferences().getAutoNagivateFsp() && Application.queue().getCount() == 0;
        // Only very large adds, over 2,000,000 tracks, get a cancellable progress dialog. The
        // listener reads the field when the dialog is cancelled, so it cancels the task assigned
        // below.
        if(data.getTracks() != null && data.getTracks().length > MAX_QUEUE){
            showProgressDialog(R.string.ib_queue_loading, dialog -> {
                if (addToPlayQueueTask != null) {
                    Application.log().addUI("ActionActivity", "Cancelling - Add to Play Queue", DebugLogLevel.INFO);
                    addToPlayQueueTask.cancel();
                }
            });
        }

        // Cancel before replacing, so an earlier add can no longer start playback after this one.
        if(addToPlayQueueTask != null){
            addToPlayQueueTask.cancel();
            addToPlayQueueTask = null;
        }
        addToPlayQueueTask = new AddToPlayQueueTask(autoPlay, containerData, (message, tracks, playTrack, showUndoOption1) -> {
            // Runs on every completion, including the empty-result return below.
            hideProgressDialog();
            if (message != null && !message.isEmpty() && previousCount > 0) {
                SnackbarManager.show(message, showUndoOption1 ? new UndoAddToJukebox(getApplicationContext().getResources().getString(R.string.ib_undo), tracks) : null, false);
            }

            if(tracks.length == 0){
                SnackbarManager.show("No tracks found", null, false);
                return;
            }
            boolean isTrackOpened = false;
            // A TRACK with the play queue disabled is treated like forcePlay: the tapped track is
            // played and does not wait for the current song.
            if (playTrack || BroadcastApplication.player().getCurrentSong() == null || forcePlay || (data.getContainerType().equals(ContainerType.TRACK) && !Application.preferences().getPlayQueueEnabled())) {
                if (forcePlay || (data.getContainerType().equals(ContainerType.TRACK) && !Application.preferences().getPlayQueueEnabled())) {
                    // Finds the tapped track in the result. If several ids match, the last match
                    // wins. If there is no match or no container id, pos stays 0 and the first
                    // track plays.
                    int pos = 0;
                    for (int i = 0; i < tracks.length; i++) {
                        if(data.getContainerId() != null && data.getContainerId().equals(tracks[i])){
                            pos = i;
                        }
                    }

                    // With shuffle on, the track to play comes from the shuffled queue rather than
                    // from the returned order.
                    if(Application.preferences().getPlayerShuffle() && Application.queue().getQueueShuffled() != null) {
                        if(!Application.queue().getQueueShuffled().isEmpty()) {
                            if(playTrack){
                                if(data.getContainerType().equals(ContainerType.TRACK)){
                                    int id = Application.queue().getQueueShuffled().indexOf(data.getContainerId());
                                    if(id >= 0){
                                        playSong(Application.queue().getQueueShuffled().get(id), null);
                                    }
                                }
                                else {
                                    playSong(tracks[0], null);
                                }
                            } else {
                                // move the tapped track to the front of the shuffled queue
                                if(data.getContainerType().equals(ContainerType.TRACK) && BroadcastApplication.player().getCurrentSong() == null){
                                    int id = Application.queue().getQueueShuffled().indexOf(data.getContainerId());
                                    Collections.swap(Application.queue().getQueueShuffled(), 0, id);
                                }
                                // After the swap, index 0 of the shuffled queue is the tapped
                                // track, so it plays first.
                                playSong(Application.queue().getQueueShuffled().get(0), null);
                            }
                            isTrackOpened = true;
                        }
                    }
                    else {
                        if(Application.preferences().getPlayerShuffle() && data.getContainerType().equals(ContainerType.TRACK) && BroadcastApplication.player().getCurrentSong() == null){
                            int id = Application.queue().getQueueShuffled().indexOf(data.getContainerId());
                            Collections.swap(Application.queue().getQueueShuffled(), 0, id);
                        }
                        playSong(tracks[pos], null);
                        isTrackOpened = true;
                    }
                }
                else if(tracks.length == 1){
                    playSong(tracks[0], null);
                    isTrackOpened = true;
                }
                else if(Application.preferences().getPlayerShuffle()){
                    if(!Application.queue().getQueueShuffled().isEmpty()) {
                        playSong(Application.queue().getQueueShuffled().get(0), null);
                        isTrackOpened = true;
                    }
                } else {
                    playSong(tracks[0], null);
                    isTrackOpened = true;
                }
            }
            updateCacheUI();
            updatePlayback();
            updatePlaybackPosition();
            Application.player().validateTransition();
            if(Application.queue().getPlaylist().size() > 1 && !isTrackOpened) {
                State state = HomeAudio.getCurrentState(HomeAudio.isConnectedToSelf());
                setState(state, false);
            }
            if(autoNav){
                showNowPlaying();
            }
            // Cleared last, so a cancel from the progress dialog after completion finds no task.
            addToPlayQueueTask = null;
        });
        addToPlayQueueTask.execute();
    }

    /**
     * Removes tracks from the given queue. If the current song was removed, the next queued track
     * is opened and keeps the earlier play or pause state.
     */
    @Override
    public void removeFromJukebox(final Long[] trackIds, final boolean showDialog, final Integer sub, final QueueType queueType) {
        Application.log().addGeneral("ActionActivity", "remove " + trackIds.length + " tracks - queuetype: " + queueType, DebugLogLevel.INFO);
        // Captured before removal, because removing the current song can stop playback.
        boolean isPlaying = Application.player().isPlaying();
        new RemoveFromQueueTask(message -> {
            if (showDialog) {
                SnackbarManager.show(message, null, false);
            }
            State state = HomeAudio.getCurrentState(true);
            if(Application.player().getCurrentSong() == null && Application.queue().getCount() > 0){
                Long trackId = Application.queue().peekNextTrack();
                if (trackId != null) {
                    SongParcelable song = JsonQuery.getSongParcelable(trackId);
                    Application.queue().setCurrentTrack(song, null);

                    if(isPlaying) {
                        Application.log().addGeneral("ActionActivity", "open and playing track after removal", DebugLogLevel.INFO);
                        Application.player().openAndPlay(song, true, null);
                    }
                    else {
                        Application.log().addGeneral("ActionActivity", "open track after removal", DebugLogLevel.INFO);
                        Application.player().open(song, true, true, null);
                    }
                }
                // The newly opened track starts from the beginning.
                state.setStartPosition(0.0);
            }
            else if(!HomeAudio.isConnectedToSelf()){
                // When connected to another device, the pushed state carries no timestamp, start
                // position or start time.
                state.setTimestamp(null);
                state.setStartPosition(null);
                state.setStartTime(null);
            }
            Application.player().validateTransition();
            setState(state, false);
            updateCacheUI();
            updatePlayback();
            updateNotifyDataChanged(false);
        }, trackIds, sub, queueType).execute();
    }

    /**
     * A null containerType logs as "All Tracks". The progress dialog stays up while the
     * confirmation is shown, and cancel or dismiss hides it.
     */
    @Override
    public void addRandomContainer(ContainerType containerType) {
        Application.log().addGeneral("ActionActivity", "adding random " + (containerType == null ? "All Tracks" : containerType.toString()), DebugLogLevel.INFO);
        showProgressDialog(R.string.ib_shuffling, null);
        new LoadRandomContainerTask(containerType, new LoadRandomContainerTask.LoadRandomContainerListener() {
            @Override
            public void onComplete(Long[] tracks) {
                // Over 2,000,000 tracks, the user must confirm before the tracks are queued.
                if (tracks.length > MAX_QUEUE) {
                    ConfirmationDialogFragment f = ConfirmationDialogFragment.newInstance(
                            "Add Tracks",
                            getResources().getQuantityString(R.plurals.ib_queue_overload, MAX_QUEUE, MAX_QUEUE),
                            "Add Tracks", "Cancel");
                    f.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
                        @Override
                        public void onOk() {
                            BroadcastApplication.log().addUI("ActionActivity", "Overload queue dialog OK", DebugLogLevel.INFO);
                            playRandomTracks(tracks);
                        }

                        @Override
                        public void onCancel() {
                            hideProgressDialog();
                            BroadcastApplication.log().addUI("ActionActivity", "Overload queue dialog cancelled", DebugLogLevel.INFO);
                        }

                        @Override
                        public void onDismiss() {
                            hideProgressDialog();
                            BroadcastApplication.log().addUI("ActionActivity", "Overload queue dialog dismissed", DebugLogLevel.INFO);
                        }
                    });
                    f.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
                }
                else {
                    playRandomTracks(tracks);
                }
            }

            @Override
            public void onError(String message) {
                hideProgressDialog();
                SnackbarManager.show(message, null, false);
            }
        }).execute();
    }

    /**
     * Both lists are replaced before the playlist is rebuilt once and the transition is checked.
     */
    @Override
    public void reorderJukebox(Object[] items, Object[] playNext) {
        Application.queue().replace(items, QueueType.QUEUE);
        Application.queue().replace(playNext, QueueType.UP_NEXT);

        Application.queue().updatePlaylist(true);
        Application.player().validateTransition();

        State state = HomeAudio.getCurrentState(HomeAudio.isConnectedToSelf());
        setState(state, false);
    }

    /**
     * queueAddMode must not be null, because it is dereferenced in the log line. Any non-null
     * response shows its message, even when it failed.
     */
    @Override
    public void playSimilarTracks(Long trackId, Integer noOfTracks, String favorite, Boolean favorArtistsFirst, QueueAddMode queueAddMode) {
        Application.log().addGeneral("ActionActivity", "Play similar tracks - trackid: " + trackId + " favor: " + favorite + " similar artists: " + favorArtistsFirst + " add mode: " + queueAddMode.name(), DebugLogLevel.DEBUG);
        showProgressDialog(R.string.ib_finding_tracks, null);
        new PlaySimilarTracksTask(trackId, noOfTracks, favorite, favorArtistsFirst, response -> {
            hideProgressDialog();
            if (response != null) {
                SnackbarManager.show(response.getMessage(), null, false);
                if (response.isSuccess() && response.getTracks().length > 0) {
                    switch (queueAddMode) {
                        case PLAY:
                            // PLAY replaces the whole queue and starts its current song. The other
                            // modes only append and leave playback alone.
                            Application.queue().clear();
                            Application.queue().add(response.getTracks(), QueueType.QUEUE);
                            SongParcelable song = Application.queue().getCurrentSong();
                            Application.queue().setCurrentTrack(song, null);
                            Application.player().openAndPlay(song, true, null);
                        break;
                        case PLAY_NEXT:
                            Application.queue().add(response.getTracks(), QueueType.UP_NEXT);
                        break;
                        case APPEND:
                            Application.queue().add(response.getTracks(), QueueType.QUEUE);
                        break;
                    }
                }

            }
            else {
                SnackbarManager.show("Unable to find tracks", null, false);
            }
        }).execute();
    }

    @Override
    public void emptyTrash() {
        Application.log().addGeneral("ActionActivity", "Empty Trash", DebugLogLevel.INFO);
        ConfirmationDialogFragment f = ConfirmationDialogFragment.newInstance(
                getResources().getString(R.string.ib_option_empty_trash),
                getResources().getString(R.string.ib_trash_tracks_confirm));
        f.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
            @Override
            public void onOk() {
                Application.log().addUI("ActionActivity", "Empty Trash confirmation OK", DebugLogLevel.INFO);
                showProgressDialog(R.string.ib_emptying_tracks, null);
                ContainerData data = new ContainerData(SortType.PLAYLIST_A_Z, ContainerType.PLAYLIST, null, SystemPlaylistType.TRASH.getId(), null, null);
                // A null response is reported as a connection failure. The progress dialog is
                // hidden in every branch.
                new EmptyTrashTask(data, response -> {
                    if (response != null && response.isSuccess()) {
                        refreshData(false);
                    }
                    else if (response != null && response.getMessage() != null) {
                        SnackbarManager.show(response.getMessage(), null, false);
                        BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: " + response.getMessage(), DebugLogLevel.ERROR);
                    }
                    else {
                        SnackbarManager.show(R.string.ib_error_unable_to_connect_json, null, false);
                        BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: Unable to connect to server", DebugLogLevel.ERROR);

                    }
                    hideProgressDialog();
                }).execute();
            }

            @Override
            public void onCancel() {
                BroadcastApplication.log().addUI("ActionActivity", "Empty Trash confirmation cancelled", DebugLogLevel.INFO);
            }

            @Override
            public void onDismiss() {
                BroadcastApplication.log().addUI("ActionActivity", "Empty Trash confirmation dismissed", DebugLogLevel.INFO);
            }
        });

        f.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
    }

    @Override
    public void undo(NotificationHistoryItem item) {
        item.undo(this);
        notifyFragmentDataRefreshed(NotificationHistoryFragment.class);
    }

    /**
     * When a NotificationHistoryFragment is on the back stack, it is refreshed and the menu update
     * is skipped.
     */
    @Override
    public void addHistory(String message, Undoable undoObject, boolean persistent) {
        BroadcastApplication.notificationHistory().add(message, undoObject, persistent);
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment f : fragments) {
                if (f instanceof NotificationHistoryFragment) {
                    ((NotificationHistoryFragment) f).notifyDataRefreshed(false);
                    return;
                }
            }
        }
        updateMenuValues();
    }

    @Override
    public void clearFatalStoppage() {
        if (Application.preferences().getFatalStoppage()) {
            softDismissFailureNotification = false;
        } else {
            softDismissFailureNotification = true;
        }
        Application.preferences().setFatalStoppage(false);
        setFatalNotification(null);
    }

    /**
     * Any dialog already shown is dismissed first, so only one progress dialog exists.
     */
    @Override
    public void showProgressDialog(int messageId, DialogInterface.OnCancelListener onCancelListener) {
        hideProgressDialog();
        progressDialog = new ProgressDialogFragment(this, messageId);
        if (onCancelListener != null) {
            progressDialog.setOnCancelListener(onCancelListener);
        }
        progressDialog.show();
    }

    @Override
    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * With no current song, nothing is played and no state is pushed.
     */
    @Override
    public void play() {
        resetUserInteractionTimer();
        if (Application.player().getCurrentSong() == null) {
            Application.log().addGeneral("ActionActivity", "Attempted to play track with empty queue", DebugLogLevel.ERROR);
            return;
        }
        Application.player().play();
        setState(null, false);
    }

    /**
     * Opens and plays the song, then pushes a state that is unpaused and at position 0.
     */
    @Override
    public void playSong(Long songId, Integer position) {
        resetUserInteractionTimer();
        SongParcelable song = JsonQuery.getSongParcelable(songId);
        Application.queue().setCurrentTrack(song, position);
        Application.player().openAndPlay(song, true, null);
        updatePlayback();
        updatePlaybackPosition();
        AnswersManager.logPlayback(songId);

        State state = HomeAudio.getCurrentState(true);
        state.setStartPosition(0.0);
        state.setPause(false);
        setState(state, false);
    }

    @Override
    public void pause() {
        resetUserInteractionTimer();
        updateLoadingProgress(false);

        Intent playAction = new Intent(getApplicationContext(), MusicMediaService.class);
        playAction.putExtra("com.iBroadcast.MUSIC_MEDIA_ACTION", MusicMediaAction.PAUSE);
        // Android limits plain service starts from the background, so a foreground service is used
        // when the activity is not resumed. If that fails, the error is logged and the pause is
        // not delivered.
        if(isActivityResumed) {
            getApplicationContext().startService(playAction);
        }
        else {
            try {
                startForegroundService(playAction);
            }catch(Exception e){
                Application.log().addGeneral("ActionActivity", "UNABLE TO START FOREGROUND SERVICE: " + e.getMessage(), DebugLogLevel.ERROR);
            }
        }
    }

    /**
     * Skip to next track in the queue, honoring the repeat and low-rated track settings
     */
    @Override
    public void next() {

    	// Skipping counts as user interaction, so the timer is reset before anything else.
    	Application.log().addGeneral("ActionActivity", "NEXT()", DebugLogLevel.INFO);
    	//ensure that the controls bar remains visible for a while
    	resetUserInteractionTimer();
    	
        //check whether the current track is the last one in the queue
        Long currentTrackId = BroadcastApplication.player().getCurrentSong() == null ? null : BroadcastApplication.player().getCurrentSong().getTrackId();
        // Computed before requestNextTrack so it describes the track that was current when next
        // was pressed, not the one being moved to.
        boolean isLastInQueue = Application.queue().isLastTrack(currentTrackId);

        RepeatState repeat = RepeatState.getRepeatState(Application.preferences().getPlayerRepeat());

        // Repeat ONE never asks the queue for a new track; it reopens the current one. It calls
        // getTrackId on the current song, so a track must be loaded here.
        if(repeat.equals(RepeatState.ONE)){
            Application.log().addGeneral("ActionActivity", "Repeat the current track", DebugLogLevel.INFO);
            SongParcelable song = JsonQuery.getSongParcelable(Application.player().getCurrentSong().getTrackId());
            Application.player().scheduleSkipOpen(() -> Application.player().openAndPlay(song, true, null));
        }else{
            Long trackId = Application.queue().requestNextTrack();
            // A null id or an empty queue unloads the player instead of opening anything.
            if (trackId != null && Application.queue().getCount() > 0) {
                Long starRating = JsonLookup.getStarRating(trackId, ContainerType.TRACK);

                // The skip applies only when all three hold: the skip setting is on, the rating is
                // exactly 1 and ratings are not hidden. A null rating counts as not low-rated.
                if (Application.preferences().getSkipLowRatedTracks()
                        && starRating != null
                        && starRating == 1
                        && !Application.preferences().getHideRatings()) {
                    SnackbarManager.show(getResources().getString(R.string.ib_queue_skipping_low_rated_track), null, false);
                    if(Application.queue().getCurrentPlaylistIndex() < (Application.queue().getCount() - 1)){
                        // Recursion depth equals the number of consecutive low-rated tracks: each
                        // call requests the following track, shows the snackbar again and stops at
                        // the first track not rated 1 or at the end of the queue.
                        next();
                        return;
                    }else{
                        pause();
                        return;
                    }
                } else {
                    SongParcelable song = JsonQuery.getSongParcelable(trackId);
                    if(isLastInQueue){
                        // Only NONE and ALL are handled because ONE was handled above. NONE loads
                        // the returned track but leaves playback paused; ALL keeps playing.
                        switch (repeat){
                            case NONE:
                                {
                                    Application.log().addGeneral("ActionActivity", "Next: open (no repeat)", DebugLogLevel.INFO);
                                    Application.player().scheduleSkipOpen(() -> {
                                        Application.player().pause(false);
                                        Application.player().open(song, true, true, null);
                                    });
                                }
                                break;
                            case ALL:
                                Application.log().addGeneral("ActionActivity", "Next: open and play (repeat all)", DebugLogLevel.INFO);
                                Application.player().scheduleSkipOpen(() -> Application.player().openAndPlay(song, true, null));
                                break;
                        }
                    }else{
                        Application.log().addGeneral("ActionActivity", "Next: open and play (c)", DebugLogLevel.INFO);
                        Application.player().scheduleSkipOpen(() -> Application.player().openAndPlay(song, true, null));
                    }
                }
            } else {
                Application.player().unloadTrack(false, true);
            }
        }

        // Runs after every branch, including the unload and the low-rated early returns being
        // excluded, so the controls match the new state.
        updatePlayback();

        //Updates the seek bar
        updatePlaybackPosition();
        updateNotifyDataChanged(false);
        
        //notify Home Audio of the track change
        State state = HomeAudio.getCurrentState(true);
        // A newly opened track plays from its start, so Home Audio is given 0 rather than the old
        // track's position.
        state.setStartPosition(0.0);
        setState(state, false);
    }

    /**
     * If within the first 5 seconds of the track, skip to previous track, else reset position to the start
     */
    @Override
    public void previous() {
    	
        //ensure that the controls bar remains visible for a while
        resetUserInteractionTimer();

        long millis = Application.player().getPositionSeconds();
        // Zero means the start of the track.
        double position = 0;

        // The position is in seconds, so only the first five seconds step back. An UP_NEXT queue
        // never steps back; it always restarts the current track.
        if (millis < 5 && !Application.queue().getCurrentQueueType().equals(QueueType.UP_NEXT)) {

            Long trackId = Application.queue().requestPreviousTrack();

            if (trackId != null) {
                SongParcelable song = JsonQuery.getSongParcelable(trackId);
                
                //Open the data and play
                if (Application.player().isPlaying()) {
                    Application.log().addGeneral("ActionActivity", "previous: open and play", DebugLogLevel.INFO);
                    Application.player().scheduleSkipOpen(() -> Application.player().openAndPlay(song, true, null));
                }else{
                    Application.log().addGeneral("ActionActivity", "previous: open", DebugLogLevel.INFO);
                    Application.player().scheduleSkipOpen(() -> Application.player().open(song, true, true, null));
                }

                
            } else {
                Application.player().unloadTrack(false, true);
            }

            updatePlayback();
        }else{
            Application.log().addGeneral("ActionActivity", "previous: set position to 0", DebugLogLevel.INFO);
            Application.player().setPosition(position);
        }

        //Updates the seek bar
        updatePlaybackPosition();
        updateNotifyDataChanged(false);

        //notify Home Audio of track change
        State state = HomeAudio.getCurrentState(true);
        // position stays 0 in every branch of this method, so Home Audio always receives a start
        // position of 0.
        state.setStartPosition(position);
        setState(state, false);
    }

    /**
     * Seeks the player and reports the new progress to Home Audio
     * @param position Number of milli-seconds into the track that should be used for the start position
     */
    @Override
    public void setPosition(Double position){
        // The player takes milliseconds while Home Audio takes seconds: 90000.0 becomes 90.0.
        BroadcastApplication.player().setPosition(position);
        //convert this to seconds for Home Audio
        HomeAudio.setProgress(position / 1000.);
    }

    /**
     * Displays a notification across the top of the application alerting user to an issue
     * @param message Message to show on notification, or null to hide the notification
     */
    public void setFatalNotification(String message) {
        if (message == null) {
            // Hiding an already hidden layer returns early, so neither the log nor the fullscreen
            // player update runs.
            if (fatalNotificationLayer.getVisibility() != View.VISIBLE) {
                //we're trying to hide and the notification is already hidden. Do nothing
                return;
            }
            Application.log().addGeneral("ActionActivity", "Hiding fatal notification", DebugLogLevel.INFO);
            fatalNotificationLayer.setVisibility(View.GONE);
        } else {
            if (fatalNotificationLayer.getVisibility() != View.VISIBLE) {
                //we're trying to show and it's not already visible
                fatalNotificationLayer.setVisibility(View.VISIBLE);
            }

            TextView fatalNotificationText = fatalNotificationLayer.findViewById(R.id.fatal_notification_text);
            // Avoids resetting identical text and logging the same message on every call.
            if (!fatalNotificationText.getText().equals(message)) {
                Application.log().addGeneral("ActionActivity", "Set Fatal notification: "+ message, DebugLogLevel.INFO);
                fatalNotificationText.setText(message);
            }
        }

        //signal the fullscreen player to update it's state as well
        if(isFragmentShowing(FullscreenPlayerFragment.class)){
            FullscreenPlayerFragment fullscreenPlayerFragment = null;
            // The fullscreen player is searched for only when the back stack is non-empty;
            // otherwise its state is left alone.
            if(getSupportFragmentManager().getBackStackEntryCount() > 0 ) {
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof FullscreenPlayerFragment) {
                        fullscreenPlayerFragment = ((FullscreenPlayerFragment) fragment);
                        break;
                    }
                }
            }

            if (fullscreenPlayerFragment != null) {
                fullscreenPlayerFragment.updateFatalNotificationState(message);
            }
        }
    }

    /**
     * Set the appropriate fatal network notification based on the current state
     *
     * @param state The current network connectivity state
     */
    public void setNetworkNotification(NetworkNotificationState state) {
        SongParcelable trackToBePlayed = Application.player().getCurrentSong();

        // These checks run only while a track is loaded. With no track, every state, NO_STATE
        // included, goes on to the fatal-stoppage check and may be stored.
        if (trackToBePlayed != null) {
            //Don't show the notification if it is the same as the current state
            if (state.equals(NetworkNotificationState.RETRYING) && lastRetryCount == ProxyServer.getErrorCount(trackToBePlayed.getTrackId())) {
                if (Application.preferences().getNetworkNotificationState().equals(state.getId())) {
                    //the notification is the same, and the error count hasn't increased since the last call. Do not show
                    refreshLoadingProgress();
                    return;
                }

            }
            if(state.equals(NetworkNotificationState.NO_STATE)){
                //the state was changed, but it no longer relevant (player has been unloaded). Don't show anything
                refreshLoadingProgress();
                return;
            }
        }
        // A fatal stoppage takes precedence over every network state; nothing is stored or shown
        // while it is set.
        if (Application.preferences().getFatalStoppage()) {
            //we have a fatal notification for the entire application, do not show retry network notifications
            refreshLoadingProgress();
            return;
        }
        // The stored id is the last state acted on, so the same state twice in a row does nothing
        // the second time.
        if (!Application.preferences().getNetworkNotificationState().equals(state.getId())) {
            Application.log().addGeneral("ActionActivity", "Setting network notification " + state, DebugLogLevel.INFO);
            // The state is stored before the switch, so an AIRPLANE state received while not
            // playing is still recorded and will not raise the dialog again until the state
            // changes.
            Application.preferences().setNetworkNotificationState(state.getId());
            switch (state) {
                // States other than the three below are only recorded.
                default:
                    break;
                case CONNECTED:
                    hideAirplaneModeInterruptionDialog();
                    break;
                case AIRPLANE:
                    if(Application.player().getPlayState()){
                        setFatalNotification(getString(R.string.ib_network_notification_airplane));
                        showAirplaneModeInterruptionDialog();
                    }
                    break;
                case CORRUPT_FILE:
                    String message = getString(R.string.ib_network_notification_corrupt_file);
                    setFatalNotification(message);
                    BroadcastApplication.notificationHistory().add(message, null, true);
                    break;
            }
            // Every path through this method ends in refreshLoadingProgress, including the early
            // returns.
            refreshLoadingProgress();
        }
    }

    /**
     * @param visible If true, shows the loading progress bar, else hides it
     */
    @Override
    public void updateLoadingProgress(boolean visible){
        //signal the fullscreen player to show/hide the loading progress bar
        if(getSupportFragmentManager().getBackStackEntryCount() > 0 ) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof FullscreenPlayerFragment) {
                    // A fragment whose view is not created yet is skipped; the loop stops at the
                    // first fullscreen player either way.
                    if (fragment.getView() != null) {
                        FullscreenPlayerFragment fullscreenPlayerFragment = ((FullscreenPlayerFragment) fragment);
                        fullscreenPlayerFragment.setTrackLoading(visible);
                    }
                    break;
                }
            }
        }
    }

    //region Playback Rate

    /**
     * Increase the playback rate of the player according to application settings for playback rate
     */
    @Override
    public void fastForward() {
        Application.player().fastForward();
        setState(HomeAudio.getCurrentState(true), false);
    }

    /**
     * Decrease the playback rate of the player according to application settings for playback rate
     */
    @Override
    public void fastRewind() {
        Application.player().fastRewind();
        setState(HomeAudio.getCurrentState(true), false);
    }

    /**
     * @param playbackRate The player speed playbackRate to pass on to the BroadcastPlayer
     * @param stopProgressHandler If true, pushes the updated state to Home Audio
     */
    @Override
    public void setPlaybackRate(double playbackRate, boolean stopProgressHandler){
        // The speed is saved as a preference as well as applied to the player.
        Application.preferences().setPlaybackSpeed(playbackRate);
        Application.player().setPlaybackRate(playbackRate);
        if(stopProgressHandler){
            setState(HomeAudio.getCurrentState(true), false);
        }
        // The refresh is posted to the UI thread, so this method can be called from any thread.
        runOnUiThread(() -> notifyFragmentDataRefreshed(FullscreenPlayerFragment.class));
    }

    /**
     * @param smartPause Update application settings for smart pause state
     */
    @Override
    public void setSmartPause(boolean smartPause){
        Application.log().addGeneral("ActionActivity", "setting bookmark pause " + smartPause, DebugLogLevel.INFO);
        Application.preferences().setSmartPause(smartPause);
    }

    /**
     * @param promptResume Update application settings for smart pause prompt state
     */
    @Override
    public void setSmartPausePrompt(boolean promptResume){
        Application.log().addGeneral("ActionActivity", "setting bookmark prompt " + promptResume, DebugLogLevel.INFO);
        Application.preferences().setSmartPausePrompt(promptResume);
    }

    /** Bookmarks the current track position with the SmartPause singleton when smart pause is enabled
     */
    @Override
    public void smartPause(){
        if(Application.preferences().getSmartPause()){
            SongParcelable track = Application.player().getCurrentSong();
            if(track != null) {
                // The bookmark stores the position in milliseconds; nothing is saved when smart
                // pause is off or no track is loaded.
                Application.smartPause().pause(track.getTrackId(), Application.player().getPositionMs());
                AnswersManager.logEvent("smart_pause", "library", null);
            }
        }
    }

    /**
     * @param container Container currently interrupted
     * @param bookmarkTrackId Id of track to be played
     * @param bookmark Bookmark data for track
     * @param tracks Complete list of original container tracks, to be used if user chooses not to play from bookmark
     */
    @Override
    public void showSmartPauseDialog(ContainerData container, final Long bookmarkTrackId, final Bookmark bookmark, final Object[] tracks){
        if(Application.preferences().getSmartPausePrompt()){
            Application.log().addGeneral("ActionActivity", "Asking to resume bookmark for track " + bookmarkTrackId, DebugLogLevel.INFO);
            BookmarkPromptDialog dialog = BookmarkPromptDialog.newInstance(container, bookmarkTrackId);
            dialog.setListener(new BookmarkPromptDialog.BookmarkPromptListener() {
                @Override
                public void onYes(ContainerData container) {
                    playPausedContainer(container, bookmarkTrackId, bookmark, tracks);
                }

                @Override
                public void onNo(ContainerData container) {
                    //start this container from the beginning with its original track list
                    Application.log().addUI("ActionActivity", "Start from beginning smart pause", DebugLogLevel.INFO);
                    // The original track list replaces the container's tracks so playback starts
                    // from the beginning rather than from the bookmark.
                    container.setTracks(tracks);
                    playContainer(container);
                }

                @Override
                public void onTurnOff(ContainerData container) {
                    //Turn off smart pause and start this from the beginning
                    Application.log().addUI("ActionActivity", "turn off smart pause", DebugLogLevel.INFO);
                    // Turns the setting off before playing, so later containers are not
                    // bookmarked.
                    setSmartPause(false);
                    container.setTracks(tracks);
                    playContainer(container);
                }

                @Override
                public void onAlwaysResume(ContainerData container) {
                    //disable the prompt and resume from bookmark
                    Application.log().addUI("ActionActivity", "Always resume smart pause, disabling prompt", DebugLogLevel.INFO);
                    // Disables the prompt first, so later bookmarks resume without asking.
                    setSmartPausePrompt(false);
                    playPausedContainer(container, bookmarkTrackId, bookmark, tracks);
                }
            });
            // The dialog is shown only while the activity is resumed; a failure from show is
            // caught and logged, and the bookmark is then not acted on.
            if(isActivityResumed){
                Application.log().addGeneral("ActionActivity", "Unable to show dialog for bookmark prompt", DebugLogLevel.WARN);
                try{
                    dialog.show(getSupportFragmentManager(), "BookmarkPromptDialog");
                }catch(Exception e){
                    Application.log().addGeneral("ActionActivity", "Error showing bookmark prompt: "+ e.getMessage(), DebugLogLevel.ERROR);
                }
            }else{
                Application.log().addGeneral("ActionActivity", "Unable to show dialog for bookmark prompt", DebugLogLevel.WARN);
            }
        }else{
            Application.log().addGeneral("ActionActivity", "Resuming bookmark for track " + bookmarkTrackId, DebugLogLevel.INFO);
            playPausedContainer(container, bookmarkTrackId, bookmark, tracks);
        }
    }
    //endregion

    /**
     * Launch a new fragment displaying all of the connected devices
     */
    @Override
    public void showMyDevices() {
        int mContentId = findViewById(android.R.id.content).getId();

        // Show the MyDevicesFragment if it is not already being shown.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof MyDevicesFragment) {
                    return;
                }
            }
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.settings_in,
                R.anim.settings_out,
                R.anim.settings_in,
                R.anim.settings_out);

        ft.replace(mContentId, new MyDevicesFragment())
                .addToBackStack("MyDevicesFragment")
                .commit();
        // Runs the replace now, so a second call sees MyDevicesFragment in the fragment list and
        // returns instead of stacking another copy.
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Launches a new fragment to manage the current playback session
     */
    @Override
    public void showMyDevicesSelector() {
        MyDevicesSelectorFragment
                .newInstance()
                .show(getSupportFragmentManager(), "MyDevicesSelectorFragment");
    }

    /**
     * Revoke the current session and update the book keeping of the playback system
     *
     * @param session Session that should be revoked
     */
    @Override
    public void revokeToken(final Session session) {
        // The disconnects below run in the task callback, after the server has answered the
        // revoke.
        RevokeTokenTask revokeTokenTask = new RevokeTokenTask(session, response -> {
            if (session.isChromecast() || session.isChromecastSession()) {
                disconnectChromecast();
            }

            if (Sonos.isActive()) {
                Sonos.disconnect(true);
            }

            // Only revoking the session Home Audio is connected to moves playback back to the
            // local device session.
            if (HomeAudio.getConnectedSessionId().equals(session.getSessionUuid())) {
                //we disconnected the current session. Find the local device session
                Session deviceSession = HomeAudio.sessionManager.getDeviceSession();
                //request connection so Home Audio starts playback from the local device
                if (deviceSession != null) {
                    connectHomeAudio(deviceSession.getSessionUuid(), null);
                } else {
                    Application.log().addGeneral("ActionActivity", "Unable to location current device session", DebugLogLevel.WARN);
                }
            }
        });
        revokeTokenTask.execute();
    }

    //region User Messaging

    /**
     * @param message Message that should be send to the active user
     */
    @Override
    public void sendMessage(final Message message) {
        Application.log().addGeneral("ActionActivity", "Send Message " + message.getMessage(), DebugLogLevel.INFO);
        SendMessageTask sendMessageTask = new SendMessageTask(new SendMessageTask.SendMessageListener() {
            @Override
            public void onComplete() {
                //We've sent a message. Mark the message record as sent
                Messages.blackboxSent();
                // On success the debug log is also sent, tagged as feedback, and the menu values
                // are refreshed.
                Application.log().addIssueHistory();
                new SendDebugLogTask("feedback").execute();
                updateMenuValues();
            }
            @Override
            public void onFail(String error) {
                Application.log().addPQ("ActionActivity", "Send Message Error: " + error, DebugLogLevel.ERROR);
                //ask the user if they would like try again
                ConfirmationDialogFragment fragment = ConfirmationDialogFragment.newInstance(
                        "Retry Sending?",
                        getResources().getString(R.string.ib_retry_feedback),
                        "Retry",
                        "Cancel");
                fragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
                    @Override
                    public void onOk() {
                        BroadcastApplication.log().addUI("ActionActivity", "Resend feedback confirmation OK", DebugLogLevel.INFO);
                        // Each retry starts a new task with the same message, so the user may
                        // retry any number of times.
                        sendMessage(message);
                    }
                    @Override
                    public void onCancel() {
                        // The record is removed only while the activity is not finishing.
                        if (!isFinishing()) {
                            BroadcastApplication.log().addUI("ActionActivity", "Resend feedback confirmation cancelled", DebugLogLevel.INFO);
                            //they didn't want to try again. Just delete the record
                            Messages.remove(message);
                            notifyFragmentDataRefreshed(FeedbackFragment.class);
                        }
                    }
                    @Override
                    public void onDismiss() {
                        Application.log().addUI("ActionActivity", "Resend feedback confirmation dismissed", DebugLogLevel.INFO);
                    }
                });
                // A dialog cannot be shown from a finishing or destroyed activity, so the failure
                // is then only logged.
                if (!isFinishing() && !isDestroyed()) {
                    fragment.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
                }
            }
        }, message.getMessage());
        sendMessageTask.execute();
    }

    /**
     * @param id Id of message to be marked as read for the active user
     */
    @Override
    public void readMessage(long id) {
        Application.log().addPQ("ActionActivity", "Read Message " + id, DebugLogLevel.INFO);
        new ReadMessageTask(new ReadMessageTask.ReadMessageListener() {
            @Override
            public void onComplete(SimpleResponse response) {
                updateMenuValues();
            }

            @Override
            public void onFail(String error) {
                Application.log().addPQ("ActionActivity", "Read Message Error " + error, DebugLogLevel.ERROR);
            }
        }, id).execute();
    }
    //endregion

    //region Rating

    /** Post rating update to server */
    @Override
    public void sendRatings() {
        // Nothing is sent when no ratings are pending.
        if (Application.ratings().getCount() > 0) {
            Application.log().addUI("ActionActivity", "Send Ratings", DebugLogLevel.INFO);
            // The completion callback clears updateRatingsTask.
            UpdateRatingsTask task = new UpdateRatingsTask(() -> updateRatingsTask = null);
            task.execute();
        }
    }
    //endregion

    //region Tagging

    /** Delete the given tag from the active account
     * @param tag Tag record that should be deleted server side
     */
    @Override
    public void deleteTag(final ContainerData tag) {
        Application.log().addUI("ActionActivity", "Delete Tag " + tag.toString(), DebugLogLevel.INFO);
        // The server message is shown whether or not the delete succeeded, and the local JSON is
        // saved in both cases.
        DeleteTagTask task = new DeleteTagTask(tag.getContainerId(), (success, msg) -> {
            SnackbarManager.show(msg, null, false);
            new SaveJsonTask(null).execute();

            if (success) {
                //the tag was deleted on the server. Refresh the view
                runOnUiThread(() -> refreshData(false));
            }
        });
        task.execute();
    }

    /**
     * Opens a dialog after prompting the user for a new tag name. Will add the new tag to the active user
     * on the server
     */
    @Override
    public void createTag() {
        Application.log().addUI("ActionActivity", "Create Tag", DebugLogLevel.INFO);

        TextInputDialog dialog = TextInputDialog.newInstance("Add Tag", "Add", "Cancel", "");

        dialog.setListener(new TextInputDialog.TextInputListener() {
            @Override
            public void onOk(final String tagName) {
                Application.log().addUI("ActionActivity", "Add Tag " + tagName, DebugLogLevel.INFO);

                // The keyboard is hidden when the task completes, whatever the result; the view is
                // refreshed only on success.
                CreateTagTask task = new CreateTagTask(tagName, (success, msg) -> {
                    SnackbarManager.show(msg, null, false);
                    new SaveJsonTask(null).execute();
                    hideSoftKeyboard(null);

                    if (success) {
                        //the tag was created on the server. Refresh the view
                        runOnUiThread(() -> refreshData(false));
                    }
                });

                task.execute();
            }

            @Override
            public void onCancel() {
                Application.log().addUI("ActionActivity", "Cancel Create TAg", DebugLogLevel.INFO);
                hideSoftKeyboard(null);
            }
        });

        dialog.show(getSupportFragmentManager(), "TextInputDialog");
        // Shown after the dialog so the text field can receive input; both onOk and onCancel hide
        // it again.
        showSoftKeyboard(null);

    }

    /**
     * @param checkedTagIds Ids of tags that should be applied to this track on the server, as well as to the in memory representation
     * @param uncheckedTagIds Ids of tags that should be removed to this track on the server, as well as from the in memory representation
     * @param trackIds Ids of the tracks being tagged
     */
    @Override
    public void tagTracks(Object[] checkedTagIds, Object[] uncheckedTagIds, Object[] trackIds) {
        // Unlike the tag create and delete methods, the message is shown only on failure. The
        // local JSON is saved either way.
        TagTracksTask task = new TagTracksTask(checkedTagIds, uncheckedTagIds, trackIds, (success, msg) -> {
            if (!success) {
                SnackbarManager.show(msg, null, false);
            }
            new SaveJsonTask(null).execute();
            Application.log().addGeneral("ActionActivity", "Tag update complete, refreshing views", DebugLogLevel.INFO);

            if (success) {
                //the tags were updated on the server. Refresh the view
                runOnUiThread(() -> refreshData(false));
            }
        });
        task.execute();
    }
    //endregion

    //region ChainListener Callbacks

    /**
     * @param e Chain exception that should be handled by the application
     */
    @Override
    public boolean onHandleChainException(ChainException e) {
        // An auth failure starts re-authentication and returns false without a snackbar; every
        // other type shows its message and returns true.
        if(e.getType().equals(ChainException.Type.AUTH_FAILURE)){
            reAuthenticateSession();
            return false;
        }
        SnackbarManager.show(e.getDisplayMessage(), null, false);
        return true;
    }
    //endregion

    //region more options

    /**
     * @param types {@link OptionType} containing all of the menu options that should be shown for the given containerData
     * @param containerData The containerData associated with the given set of menu options. This is what will be acted on after selecting from the selected menu
     */
    @Override
    public void showMoreOptions(OptionType[] types, ContainerData containerData) {
        // show on a DialogFragment throws IllegalStateException once the state is saved, so the
        // menu is silently dropped then, and also when there are no options.
        if (!isFinishing() && !isDestroyed() && !getSupportFragmentManager().isStateSaved() && types.length > 0) {
            Application.log().addUI("ActionActivity", "Show more options (container): " + containerData.toString(), DebugLogLevel.INFO);
            MoreOptionsFragment
                    .newInstance(containerData, types)
                    .show(getSupportFragmentManager(), "MoreOptionsFragment");
        }
    }
    //endregion

    @Override
    public void showMoreOptions(OptionType[] availableOptions, ContainerData container, Integer position, String activityName) {
        // An empty option list shows nothing.
        if (availableOptions.length > 0) {
            // Show more options dialog
            Application.log().addUI("ActionActivity", "Show more options (PQ): " + container.toString(), DebugLogLevel.INFO);
            MoreOptionsFragment fragment = MoreOptionsFragment.newInstance(container, availableOptions);
            fragment.show(getSupportFragmentManager(), "MoreOptionsFragment");
        }
    }

    @Override
    public void showSortView(ContainerData container) {

        List<OptionType> availableOptions = new ArrayList<>();
        availableOptions.add(OptionType.SORT_VIEW_DEFAULT);
        availableOptions.add(OptionType.SORT_VIEW_RATING);

        // With a null container the dialog still opens, offering only default and rating sorts.
        if (container != null && container.getContainerType() != null) {
            // Only offer the year sort if the container type isn't the year itself
            if (!container.getContainerType().equals(ContainerType.RELEASE_YEAR)) {
                availableOptions.add(OptionType.SORT_VIEW_YEAR);
            }

            switch (container.getContainerType()) {
                case ARTIST:
                case ALBUM_ARTIST:
                case DATE_ADDED:
                case TAGS:
                case GENRE:
                case HOME:
                    // With albums collapsed, these container types offer only default, rating and
                    // year sorts.
                    if (!Application.preferences().getCollapseAlbums()) {
                        availableOptions.add(OptionType.SORT_VIEW_TRACK_NAME);
                        availableOptions.add(OptionType.SORT_VIEW_PLAYS);
                        availableOptions.add(OptionType.SORT_VIEW_LENGTH);
                        availableOptions.add(OptionType.SORT_VIEW_GENRE);
                        availableOptions.add(OptionType.SORT_VIEW_SHUFFLE);
                    }
                    break;
                case RELEASE_YEAR:
                case ALBUM:
                case PLAYLIST:
                case TRACK:
                    availableOptions.add(OptionType.SORT_VIEW_TRACK_NAME);
                    // Only playlists add artist and album name sorts.
                    if (container.getContainerType().equals(ContainerType.PLAYLIST)) {
                        availableOptions.add(OptionType.SORT_VIEW_ARTIST_TRACK_NAME);
                        availableOptions.add(OptionType.SORT_VIEW_ALBUM_NAME);
                    }
                    availableOptions.add(OptionType.SORT_VIEW_PLAYS);
                    availableOptions.add(OptionType.SORT_VIEW_LENGTH);
                    availableOptions.add(OptionType.SORT_VIEW_GENRE);
                    availableOptions.add(OptionType.SORT_VIEW_SHUFFLE);
                    break;
                default:
                    // Do nothing
                    break;
            }
            
            Application.log().addUI("ActionActivity", "Show Sort View: " + container, DebugLogLevel.INFO);
        }

        OptionType[] availableSortOptions = availableOptions.toArray(new OptionType[0]);
        MoreOptionsFragment moreOptionsFragment = MoreOptionsFragment.newInstance(container, availableSortOptions);
        moreOptionsFragment.show(getSupportFragmentManager(), "MoreOptionsFragment");
    }

    private void sendStateDelayed(State state) {
        // removeCallbacksAndMessages(null) drops every pending post on this handler, so each call
        // restarts the 2000 ms window; five calls 500 ms apart send only the last state, 2000 ms
        // after the fifth call.
        if (delayedSetStateRunnable != null) {
            // Cancel any delayed state updates which would overwrite this state
            delayedSetStateHandler.removeCallbacksAndMessages(null);
        }

        // Delay sending the state so we only send once and not for each update
        delayedSetStateRunnable = () -> setState(state, true);
        delayedSetStateHandler.postDelayed(delayedSetStateRunnable, 2000);
    }

    private void doPlayContainer(final ContainerData container, final boolean forcePlayNow, final boolean clearJukebox, final boolean sendUpdate, final boolean clearPlayNext) {
        Application.log().addGeneral("ActionActivity", "doPlayContainer " + container.toString(), DebugLogLevel.INFO);

        if (container.getContainerType() == ContainerType.JUKEBOX) {
            // Clear the jukebox if requested and play the next track
            if (clearJukebox) {
                clearJukebox(sendUpdate, clearPlayNext, false);
            }

            Long trackId = Application.queue().peekNextTrack();
            if (trackId != null) {
                playSong(trackId, container.getQueuePosition());
            }
        } else if (container.getParentContainerType() == ContainerType.JUKEBOX) {
            // Clear the jukebox if requested and play the selected track
            if (clearJukebox) {
                clearJukebox(sendUpdate, clearPlayNext, false);
            }

            SongParcelable song = JsonQuery.getSongParcelable(container.getContainerId());
            SongParcelable currentSong = Application.player().getCurrentSong();

            // The player is only restarted when the selected queue entry differs from the current
            // song by track id.
            if (currentSong == null || !currentSong.getTrackId().equals(song.getTrackId())) {
                // Only change the song if it's not the current song
                playSong(container.getContainerId(), container.getQueuePosition());
            }
        } else {
            int trackCount;
            if (container.getTracks() != null) {
                if (Application.preferences().getPlayQueueEnabled()) {
                    // Include the existing queue count for the overload limit check
                    trackCount = container.getTracks().length + Application.queue().getCount();
                } else {
                    // With PQ disabled ignore the existing queue count, because these songs will replace the queue
                    trackCount = container.getTracks().length;
                }

                container.setTracks(container.getTracks());

                final Boolean playNow = forcePlayNow;

                // The first test can only hold when trackCount already equals the queue size, and
                // the second holds when a track list is opened from tracks that are already
                // queued; either way the queue is left as is and only the chosen track starts.
                if ((trackCount > MAX_QUEUE && trackCount == Application.queue().getCount()) ||
                        (container.getParentContainerType() != null && container.getParentContainerType().equals(ContainerType.TRACK_LIST) && Application.queue().isSame(container.getTracks()))) {
                    // This is the same queue, just play the track without adding/clearing the queue
                    playSong(container.getContainerId(), container.getQueuePosition());
                } else if (trackCount > MAX_QUEUE && trackCount > Application.queue().getCount()) {
                    // Get confirmation from user if we want to overload the queue
                    ConfirmationDialogFragment confirmFragment =
                            ConfirmationDialogFragment.newInstance(
                                    "Add Tracks",
                                    getResources().getQuantityString(R.plurals.ib_queue_overload, MAX_QUEUE, MAX_QUEUE),
                                    "Add Tracks",
                                    "Cancel");

                    confirmFragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
                        @Override
                        public void onOk() {
                            BroadcastApplication.log().addUI("ActionActivity", "Overload queue confirm OK", DebugLogLevel.INFO);
                            // The jukebox is cleared only after the user confirms, so cancelling
                            // or dismissing leaves the current queue untouched.
                            if (clearJukebox) {
                                clearJukebox(sendUpdate, clearPlayNext, false);
                            }
                            addToJukebox(container, playNow, !Application.preferences().getPlayQueueEnabled(), false); // We've cleared the jukebox, leave sending state update to addToJukebox.
                        }

                        @Override
                        public void onCancel() {
                            BroadcastApplication.log().addUI("ActionActivity", "Overload queue confirm cancelled", DebugLogLevel.INFO);
                        }

                        @Override
                        public void onDismiss() {
                            BroadcastApplication.log().addUI("ActionActivity", "Overload queue confirm dismissed", DebugLogLevel.INFO);
                        }
                    });

                    confirmFragment.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
                } else {
                    if (clearJukebox) {
                        clearJukebox(sendUpdate, clearPlayNext, false);
                    }
                    addToJukebox(container, forcePlayNow, !Application.preferences().getPlayQueueEnabled(), false); // We've cleared the jukebox, leave sending state update to addToJukebox.
                }
            } else {
                if (clearJukebox) {
                    clearJukebox(sendUpdate, clearPlayNext, false);
                }
                addToJukebox(container, forcePlayNow, !Application.preferences().getPlayQueueEnabled(), false); // We've cleared the jukebox, leave sending state update to addToJukebox.
            }
        }

        // This runs in every branch, including when only the confirmation dialog has been shown
        // and nothing is playing yet.
        resetUserInteractionTimer();
    }

    /**
     * Play a search query from the launch intent or restore the previous track, and refresh the views if needed
     *
     * @param playerAlreadyStarted if already started, the views are refreshed
     */
    private void onPlayerStarted(boolean playerAlreadyStarted) {

        Intent intent = getIntent();
        String queryString = intent.getStringExtra(SearchManager.QUERY);

        // A search query in the launch intent takes precedence; otherwise the previous track is
        // restored only when no song is loaded.
        if (queryString != null) {
            // Play the search query
            playFromSearch(queryString);
        } else {
            if (Application.player().getCurrentSong() == null) {
                Application.player().restorePreviousTrack();
            }
        }

        if (playerAlreadyStarted) {
            Application.log().addGeneral("ActionActivity", "Loaded from service, refreshing views", DebugLogLevel.INFO);
            refreshData(false);
        }
    }

    private void playFromSearch(String query) {
        Application.log().addGeneral("ActionActivity", "Playing from search: " + query, DebugLogLevel.INFO);

        // The search runs over all songs as a track list, whose search matches track titles.
        ContainerData searchParams = new ContainerData(null, ContainerType.TRACK_LIST, null, SystemPlaylistType.ALL_SONGS.getId(), null, null);
        searchParams.setSearchTerms(query);

        Object[] tracks = JsonQuery.getTracks(searchParams, null, true, true, false);
        if (tracks != null) {
            Application.log().addGeneral("ActionActivity", "Found: " + tracks.length + " tracks ", DebugLogLevel.DEBUG);
            // An empty result leaves the queue untouched; otherwise the queue is replaced and the
            // first hit plays.
            if (tracks.length > 0) {
                Application.queue().clear();
                Application.queue().add(tracks, QueueType.QUEUE);
                SongParcelable song = JsonQuery.getSongParcelable(LongUtil.validateLong(tracks[0]));
                Application.log().addGeneral("ActionActivity", "Playing: " + song.getTrackTitle() + " from search", DebugLogLevel.INFO);
                Application.player().openAndPlay(song, true, null);
            }
        }
    }

    /**
     * Adds the given tracks to the play queue and plays the first one
     *
     * @param trackIds {@link Long} Array of trackId to play from
     */
    private void playRandomTracks(Long[] trackIds) {
        // Read before the tracks are added, because adding changes the queue count; the player
        // view only opens if the queue was empty beforehand.
        boolean autoNavigateToNowPlaying = Application.preferences().getAutoNagivateFsp() && Application.queue().getCount() == 0;

        // Start caching the first new track when the last queued track is the current, uncached song
        if (!PreferenceUtil.isStreamingOnly() && !Application.queue().getPlaylist().isEmpty()) {
            Long lastQueuedTrackId = (Long) Application.queue().getPlaylist().get(Application.queue().getPlaylist().size() - 1);
            if (!Application.cache().containsTrack(lastQueuedTrackId)
                    && Application.player().getCurrentSong() != null
                    && Application.player().getCurrentSong().getTrackId().equals(lastQueuedTrackId)) {
                Application.cache().add(trackIds[0], true, false, false, false);
            }
        }

        new AddTracksToPlayQueueTask(trackIds, (undoMessage, addedTrackIds) -> {
            hideProgressDialog();
            if (undoMessage != null) {
                SnackbarManager.show(undoMessage, new UndoAddToJukebox(getApplicationContext().getResources().getString(R.string.ib_undo), addedTrackIds), false);
            }

            if (Application.preferences().getPlayerShuffle()) {
                // Swap the first added track to the front of the shuffled queue
                int trackPosition = Application.queue().getQueueShuffled().indexOf(addedTrackIds[0]);
                Collections.swap(Application.queue().getQueueShuffled(), 0, trackPosition);
            }

            SongParcelable song = JsonQuery.getSongParcelable(trackIds[0]);
            Application.log().addGeneral("ActionActivity", "playing track after adding tracks to queue", DebugLogLevel.DEBUG);
            Application.player().openAndPlay(song, true, null);
            setState(null, false);

            if (autoNavigateToNowPlaying) {
                showNowPlaying();
            }
        }).execute();
    }

    protected void updateWidget() {
        Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // The explicit component limits the broadcast to this widget provider.
        updateIntent.setComponent(new ComponentName(getApplicationContext(), PlaybackWidgetProvider.class));
        sendBroadcast(updateIntent);
    }

    protected void resetWidget() {
        Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.setComponent(new ComponentName(getApplicationContext(), PlaybackWidgetProvider.class));
        // The "reset" extra is the only difference from updateWidget.
        updateIntent.putExtra("reset", true);
        sendBroadcast(updateIntent);
    }

    protected void updatePlayback() {
        if (miniPlayer != null) {
            miniPlayer.update();
        }

        notifyFragmentDataRefreshed(FullscreenPlayerFragment.class);
        notifyFragmentDataRefreshed(LeanbackPlayerFragment.class);
    }

    private void refreshLoadingProgress() {
        // The loading indicator shows only when the player has been waiting while in the playing
        // state, and never in airplane mode.
        updateLoadingProgress(Application.player().hasBeenWaiting() && Application.player().getPlayState() && !SystemUtil.isAirplaneMode());
    }

    /**
     * Update the seek bars and mini player with position of the current playing track
     */
    protected void updatePlaybackPosition() {
        // A new thread is started on every call, so work done in the runnable runs off the calling
        // thread.
        new Thread(new UpdatePlaybackPositionRunnable()).start();
    }

    @Override
    public void updateNotifyDataChanged(boolean refreshFragments) {
        new Thread(new UpdateNotifyDataChangeRunnable(refreshFragments)).start();
    }

    /**
     * Collects the fragments that need a data refresh. Errors while walking the fragment managers
     * are logged, and whatever was gathered up to then is returned.
     */
    protected List<Fragment> getUIFragments() {
        final List<Fragment> uiFragments = new ArrayList<>();

        // Primary fragments and their child fragments
        try {
            for (final Fragment fragment : viewPagerAdapter.getFragments()) {
                if (fragment != null && fragment.isAdded()) {
                    // Get main fragment
                    if (fragment instanceof SongListFragment) {
                        uiFragments.add(fragment);
                    } else if (fragment instanceof ContainerListFragment) {
                        uiFragments.add(fragment);
                    } else if (fragment instanceof SearchTabFragment) {
                        uiFragments.add(fragment);
                    }

                    // Get child fragments
                    if (fragment.getChildFragmentManager().getFragments() != null) {
                        for (final Fragment childFragment : fragment.getChildFragmentManager().getFragments()) {
                            if (childFragment != null && childFragment.isAdded()) {
                                // Only include song lists from child fragments
                                if (childFragment instanceof SongListFragment) {
                                    uiFragments.add(childFragment);
                                }
                            }
                        }
                    }
                }
            }

            // The download screens are only looked for when something is on the back stack.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof ActiveDownloadsFragment) {
                        uiFragments.add(fragment);
                    } else if (fragment instanceof DownloadCacheSettingsFragment) {
                        uiFragments.add(fragment);
                    }
                }
            }
        } catch (Exception e) {
            Application.log().addGeneral("ActionActivity", "Unable to getFragments for updates " + e.getMessage(), DebugLogLevel.ERROR);
        }

        return uiFragments;
    }

    /**
     * Show the airplane mode interruption dialog
     */
    public void showAirplaneModeInterruptionDialog() {
        // Shown only while the activity is resumed and a song is loaded; the tag lookup keeps a
        // second copy from opening over an existing one.
        if (isActivityResumed && Application.player().getCurrentSong() != null && getSupportFragmentManager().findFragmentByTag("AirplaneModeDialogFragment") == null) {
            BroadcastApplication.notificationHistory().add(getString(R.string.ib_network_notification_airplane), null, true);

            AirplaneModeDialogFragment dialog = new AirplaneModeDialogFragment();
            dialog.setListener(new AirplaneModeDialogFragment.AirplaneModeDialogListener() {
                @Override
                public void onSkip() {
                    Application.log().addUI("ActionActivity", "Airplane mode dialog: SKIP", DebugLogLevel.INFO);

                    // Clear the network notification state
                    Application.preferences().setNetworkNotificationState(NetworkNotificationState.NO_STATE.getId());

                    SongParcelable song = Application.player().getCurrentSong();
                    if (song != null) {
                        SnackbarManager.show(getResources().getString(R.string.ib_network_notification_airplane_mode_skipping, song.getTrackTitle()), null, true);
                    } else {
                        SnackbarManager.show(getResources().getString(R.string.ib_network_notification_airplane), null, false);
                    }

                    // Skipping moves on to the next track, and cancelling pauses, so both choices
                    // end the stalled playback.
                    next();
                }

                @Override
                public void onCancel() {
                    Application.log().addUI("ActionActivity", "Airplane mode dialog: CANCEL", DebugLogLevel.INFO);
                    pause();
                }
            });

            dialog.show(getSupportFragmentManager(), "AirplaneModeDialogFragment");
        }
    }

    /**
     * Hide the airplane mode interruption dialog
     */
    public void hideAirplaneModeInterruptionDialog() {
        AirplaneModeDialogFragment dialog = (AirplaneModeDialogFragment) this.getSupportFragmentManager().findFragmentByTag("AirplaneModeDialogFragment");
        if (dialog != null) {
            dialog.close();
        }
    }

    private void handleLaunchActionOnResume() {
        ContainerData container;
        Application.log().addUI("ActionActivity", "Handling launch icon shortcut: " + Application.preferences().getShortcutLaunchData(), DebugLogLevel.INFO);
        try {
            // Matching is by prefix, and "search" opens the same library tab as "library"; any
            // other value does nothing but is still cleared below.
            if (Application.preferences().getShortcutLaunchData().startsWith("search")) {
                // Show the library tab
                setTab(TabType.LIBRARY);
            } else if (Application.preferences().getShortcutLaunchData().startsWith("library")) {
                setTab(TabType.LIBRARY);
            } else if (Application.preferences().getShortcutLaunchData().startsWith("play_queue")) {
                setTab(TabType.QUEUE);
            } else if (Application.preferences().getShortcutLaunchData().startsWith("launch_playlist")) {
                // Expects "launch_playlist/<id>"; with no id after the slash the split index fails
                // and the outer catch logs it.
                Long playlistId = LongUtil.validateLong(Application.preferences().getShortcutLaunchData().split("/")[1]);

                try {
                    // The built-in playlists are exempt from the lookup, since they have no row to
                    // look up.
                    if (!playlistId.equals(SystemPlaylistType.ALL_SONGS.getId()) && !playlistId.equals(SystemPlaylistType.DOWNLOADED_SONGS.getId())) {
                        // Throws RowNotFoundException if the playlist no longer exists
                        ProviderHelper.getColumn("playlists", playlistId.toString(), Playlist.Columns.NAME).toString();
                    }

                    container = ContainerData.createPlaylistContainer(playlistId);
                    // Folders reuse the playlist container but are retyped so they play as
                    // folders.
                    if (JsonLookup.isPlaylistFolder(playlistId)) {
                        container.setContainerType(ContainerType.PLAYLIST_FOLDER);
                    }

                    Application.log().addGeneral("ActionActivity", "Playing playlist from launch widget: " + container, DebugLogLevel.INFO);
                    playContainer(container);
                    setTab(TabType.QUEUE);
                } catch (RowNotFoundException rnfe) {
                    // Show playlist no longer available error
                    SnackbarManager.show("Playlist is no longer available", null, false);
                }
            }
        } catch (Exception e) {
            Application.log().addGeneral("ActionActivity", "Unable to handle launch action on resume: " + e.getMessage(), DebugLogLevel.ERROR);
        }
        // Cleared on every path, including errors, so a shortcut action is handled once and is not
        // replayed on a later resume.
        Application.preferences().setShortcutLaunchData("");
    }

    @Override
    public boolean checkStoragePermissions() {
        // Below Android 10, or when MediaStore is not used, no permission is checked and true is
        // returned. False means a request is now pending and the caller has to try again after the
        // result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Application.preferences().getUseMediaStore()) {
            // Android 13 and later use the audio-only permission; Android 10 to 12 use the general
            // storage read permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    Application.log().addGeneral("ActionActivity", "Storage permission not granted (READ_MEDIA_AUDIO), requesting permission", DebugLogLevel.INFO);
                    requestMusicPermissions.launch(Manifest.permission.READ_MEDIA_AUDIO);
                    return false;
                } else {
                    Application.log().addGeneral("ActionActivity", "Storage permission granted", DebugLogLevel.INFO);
                }
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Application.log().addGeneral("ActionActivity", "Storage permission not granted (READ_EXTERNAL_STORAGE), requesting permission", DebugLogLevel.INFO);
                    requestMusicPermissions.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
                    return false;
                } else {
                    Application.log().addGeneral("ActionActivity", "Storage permission granted", DebugLogLevel.INFO);
                }
            }
        }

        return true;
    }

    /**
     * Request the review flow, when review promotion is enabled
     */
    @Override
    public void requestReviewFlow() {

        // Only request review every 90 days
        if (Application.preferences().getPromoteReview() &&
                manager != null &&
                System.currentTimeMillis() - Application.preferences().getPromoteReviewLast() > REVIEW_INTERVAL) {

            // The timestamp is saved before the flow is requested, so a failed request still waits
            // another 90 days before retrying.
            Application.preferences().setPromoteReviewLast(System.currentTimeMillis());

            manager.requestReviewFlow().addOnCompleteListener(request -> {
                if (request.isSuccessful()) {
                    ReviewInfo reviewInfo = request.getResult();
                    manager.launchReviewFlow(this, reviewInfo).addOnCompleteListener(task -> {
                        // The flow has finished, no matter the result
                        Application.log().addGeneral("ActionActivity", "Review flow complete.", DebugLogLevel.INFO);
                    });
                } else {
                    // There was some problem, log the error
                    Application.log().addGeneral("ActionActivity", "Review flow error: " + (request.getException() != null ? request.getException().getMessage() : "<null>"), DebugLogLevel.ERROR);
                }
            });
        }
    }

    /**
     * Plays the provided Smart Pause {@link ContainerData} from the paused track and resumes at the bookmarked position.
     *
     * @param pausedContainer {@link ContainerData} to get track from.
     * @param pausedTrackId   {@link Long} of the paused track.
     * @param pausedBookmark  {@link Bookmark} for the smart pause
     * @param cachedTrackIds  track ids to set on the container before playing
     */
    private void playPausedContainer(ContainerData pausedContainer, Long pausedTrackId, Bookmark pausedBookmark, Object[] cachedTrackIds) {
        ContainerData container = pausedContainer;
        // Passing a container that is already a track container keeps it unchanged.
        if (!container.getContainerType().equals(ContainerType.TRACK)) {
            // Play from the paused track
            container = container.inherit(ContainerType.TRACK, pausedTrackId);
        }

        Application.player().unloadTrack(false, true);

        container.setTracks(cachedTrackIds);

        // The jukebox is cleared only when the play queue is off; no state update is sent here
        // because setState follows once the position has been set.
        doPlayContainer(container, true, !Application.preferences().getPlayQueueEnabled(), false, false);

        // Bookmarks hold seconds and the player takes milliseconds: 93.5 s becomes 93500.0 ms.
        double position = pausedBookmark.getPosition() * 1000.0; // ms
        Application.log().addUI("ActionActivity", "Resume smart pause: " + position, DebugLogLevel.INFO);
        // The seek comes after doPlayContainer so it applies to the newly opened track.
        Application.player().setPosition(position);

        setState(null, false);

        if (Sonos.getJoinedGroup() != null) {
            // Send the resumed position to the joined group
            Sonos.setProgress(HomeAudio.getCurrentState(true), position / 1000);
        }
    }

    protected class onPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position)
        {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        /**
         * Only a settle that follows a user drag syncs the tab to the page. Page changes made in
         * code go straight to settling without the flag, so the tab is not reselected for them.
         */
        @Override
        public void onPageScrollStateChanged(int state)
        {
            switch (state)
            {
                case ViewPager.SCROLL_STATE_DRAGGING:
                    userDraggingTabView = true;
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:
                    if (userDraggingTabView)
                    {
                        userDraggingTabView = false;
                        // The tab is selected only when it differs from the page, so a swipe that
                        // lands back on the current page triggers no tab callback.
                        if (viewPager.getCurrentItem() != tabLayout.getSelectedTabPosition())
                        {
                            TabLayout.Tab tab = tabLayout.getTabAt(viewPager.getCurrentItem());
                            if (tab != null)
                            {
                                tab.select();
                            }
                        }
                    }
                    break;
            }
        }
    }

    protected void updateVolumeLayout(Float volume)
    {
        View viewRoot = findViewById(R.id.controller_volume_layout);
        if (viewRoot == null) return;

        viewRoot.setVisibility(View.VISIBLE);
        SeekBar seekBar = findViewById(R.id.controller_volume_seekbar);
        // Scales a volume in the 0..1 range to a whole percent, truncating, so 0.427 becomes 42. A
        // null volume throws on unboxing.
        seekBar.setProgress((Float.valueOf(volume * 100)).intValue());

        Session connectedSession = HomeAudio.sessionManager.getConnectedSession();
        String deviceName = (connectedSession != null) ? connectedSession.getDevice_name() : "DEVICE";

        TextView deviceNameTextView = viewRoot.findViewById(R.id.controller_volume_name);
        if (deviceNameTextView != null) deviceNameTextView.setText(deviceName);
        // Cancels the pending hide before scheduling a new one, so a run of volume changes keeps
        // the layout visible until 3000 ms after the last change.
        if (hideVolumeHandler != null) hideVolumeHandler.removeCallbacks(hideVolumeRunnable);

        hideVolumeHandler = new Handler();
        hideVolumeHandler.postDelayed(hideVolumeRunnable, VOLUME_HIDE_DISPLAY_DELAY);
    }


    protected class onJukeboxTabLongClick implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v)
        {
            Application.log().addUI("ActionActivity", "Play Queue tab options - long click", DebugLogLevel.INFO);
            showJukeboxOptions();
            // Returning true consumes the long press, so no ordinary click follows on the queue
            // tab.
            return true;
        }
    }

    private void startScanDirectoryTask()
    {
        // Refreshes the cache UI and disk usage only when the scan reports success. Failures
        // change nothing.
        new ScanDirectoryTask(scanSuccess ->
        {
            if (scanSuccess)
            {
                updateCacheUI();
                Application.cache().loadDiskUsageStat();
            }
        }).execute();
    }

    private void updateSleepTimerUI()
    {
        //noinspection ConstantConditions
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            // Only searches for the full-screen player when the back stack has entries, and
            // updates every instance found.
            for (Fragment fragmentInLibrary : getSupportFragmentManager().getFragments())
            {
                if (fragmentInLibrary instanceof FullscreenPlayerFragment)
                {
                    FullscreenPlayerFragment player = (FullscreenPlayerFragment) fragmentInLibrary;
                    player.updateSleepTimer();
                }
            }
        }
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
        Application.log().addGeneral("ActionActivity", "SOFT KEYBOARD " + keyboardVisible, DebugLogLevel.INFO);
    }

    /**
     * Saves each tab fragment's tag under a fixed key. setupViewPager reads the same keys to reuse
     * restored fragments instead of creating duplicates. Keys must match in both places.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState)
    {
        //noinspection ConstantConditions
        if (viewPagerAdapter.getItem(TabType.HOME.toInt()) != null)
        {
            //noinspection ConstantConditions
            outState.putString("fragment_home", viewPagerAdapter.getItem(TabType.HOME.toInt()).getTag());
        }

        //noinspection ConstantConditions
        if (viewPagerAdapter.getItem(TabType.LIBRARY.toInt()) != null)
        {
            //noinspection ConstantConditions
            outState.putString("fragment_library", viewPagerAdapter.getItem(TabType.LIBRARY.toInt()).getTag());
        }

        //noinspection ConstantConditions
        if (viewPagerAdapter.getItem(TabType.PLAYLIST.toInt()) != null)
        {
            //noinspection ConstantConditions
            outState.putString("fragment_playlist", viewPagerAdapter.getItem(TabType.PLAYLIST.toInt()).getTag());
        }

        //noinspection ConstantConditions
        if (viewPagerAdapter.getItem(TabType.QUEUE.toInt()) != null)
        {
            //noinspection ConstantConditions
            outState.putString("fragment_queue", viewPagerAdapter.getItem(TabType.QUEUE.toInt()).getTag());
        }

        //noinspection ConstantConditions
        if (viewPagerAdapter.getItem(TabType.PROFILE.toInt()) != null)
        {
            //noinspection ConstantConditions
            outState.putString("fragment_profile", viewPagerAdapter.getItem(TabType.PROFILE.toInt()).getTag());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Only ACTION_DOWN counts as a user action. Moves and ups do not refresh the timestamp.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            if (!BroadcastApplication.player().isPlaying())
            {
                // Check if a set timeout period has elapsed since the last user action
                if ((System.currentTimeMillis() - lastUserInteraction) >= 3600000L)
                {
                    BroadcastApplication.log().addGeneral("ActionActivity", "Last user action was longer than 3600000ms", DebugLogLevel.INFO);
                    lastUserInteractionIdle = true;
                }
            }

            // Refreshed on every touch down, including while playing, so the idle gap is always
            // measured from the latest touch.
            lastUserInteraction = System.currentTimeMillis();
        }

        return super.dispatchTouchEvent(event);
    }


    private void setKeyboardVisibilityListener(final OnKeyboardVisibilityListener onKeyboardVisibilityListener) {
        // SOFT_INPUT_STATE_UNCHANGED leaves the keyboard as it was when the window gained focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        final View parentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final int defaultKeyboardHeightDP = 100;
            private final int EstimatedKeyboardDP = defaultKeyboardHeightDP + 48;
            private final Rect rect = new Rect();
            private boolean alreadyOpen;
            @Override
            public void onGlobalLayout() {
                int estimatedKeyboardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP, parentView.getResources().getDisplayMetrics());
                parentView.getWindowVisibleDisplayFrame(rect);
                // The keyboard counts as shown when the root view is taller than the visible frame
                // by at least 148 dp. At a density of 2.625 that is 388 px, since the cast drops
                // the .5.
                boolean isShown = parentView.getRootView().getHeight() - (rect.bottom - rect.top) >= estimatedKeyboardHeight;
                // Reports only changes, so repeated layout passes with the keyboard in the same
                // state do not call the listener again.
                if (isShown == alreadyOpen) return;
                alreadyOpen = isShown;
                onKeyboardVisibilityListener.onKeyboardVisibilityChanged(isShown);
            }
        });
    }

    public void openSoftKeyboard(@Nullable View viewToFocus)
    {
        Application.log().addGeneral("ActionActivity", "openSoftKeyboard", DebugLogLevel.INFO);
        InputMethodManager im = getSystemService(InputMethodManager.class);
        if (viewToFocus == null)
        {
            viewToFocus = getCurrentFocus();
        }

        // Never passes null. When nothing is focused, a fresh View of this activity is used
        // instead.
        im.showSoftInput(viewToFocus != null ? viewToFocus : new View(this), 0);
    }

    public void closeSoftKeyboard(@Nullable View viewForWindow)
    {
        Application.log().addGeneral("ActionActivity", "closeSoftKeyboard", DebugLogLevel.INFO);

        InputMethodManager im = getSystemService(InputMethodManager.class);
        if (viewForWindow == null)
        {
            // Fallback order is the caller's view, then root_content, then the focused view, then
            // a fresh View.
            viewForWindow = findViewById(R.id.root_content);
        }

        if (viewForWindow == null)
        {
            viewForWindow = getCurrentFocus();
        }

        im.hideSoftInputFromWindow((viewForWindow != null ? viewForWindow : new View(this)).getWindowToken(), 0);
    }

    /**
     * Back handling order: skip while finishing, then leave multi-select, then the top activity
     * back stack entry, then the current tab's child stack, then the exit confirmation. Returns
     * false only when nothing was handled here.
     */
    public boolean navigateBack()
    {
        if (ActionActivity.this.isFinishing())
        {
            Application.log().addGeneral("ActionActivity", "navigateBack skipped - isFinishing", DebugLogLevel.INFO);
            return false;
        }

        // While multi-selecting, Back only ends selection and pops nothing.
        if (Application.preferences().isSelectingMultiple())
        {
            //noinspection ConstantConditions
            multiSelectAction(null, OptionType.MULTI_SELECT_OPTION_STOP_SELECTING);
            return true;
        }

        boolean handleBackNav = false;

        //noinspection ConstantConditions
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            String tag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();

            if (tag != null)
            {
                if (tag.equals("LeanbackPlayerFragment"))
                {
                    // Takes the fragment at the top back stack index as the player. A wrong type
                    // or index is caught below, and the press still counts as handled.
                    Fragment player = getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getBackStackEntryCount() - 1);

                    try
                    {
                        ((LeanbackPlayerFragment) player).onBackNavigation();
                    }
                    catch (Exception e)
                    {
                        Application.log().addGeneral("ActionActivity", "Error occurred while attempting to navigate back (LeanbackPlayerFragment): " + e.getMessage(), DebugLogLevel.ERROR);
                    }

                    return true;
                }

                // SongListFragment and ContainerListFragment entries skip backAction and are
                // popped by the plain branch below.
                handleBackNav = !tag.equals("SongListFragment") && !tag.equals("ContainerListFragment");

                if (tag.equals("FullscreenPlayerFragment"))
                {
                    // Leaving the full-screen player resets the last main view to 0.
                    Application.preferences().setLastMainView(0);
                }
            }
        }

        if (handleBackNav)
        {
            try
            {
                List<Fragment> library = getSupportFragmentManager().getFragments();

                if (!library.isEmpty())
                {
                    Fragment fragmentInLibrary = library.get(library.size() - 1);
                    if (fragmentInLibrary instanceof BaseFragment)
                    {
                        ((BaseFragment) fragmentInLibrary).backAction();
                    }
                }

                // popBackStack throws IllegalStateException once the fragment state is saved. In
                // that case the press is reported as not handled.
                getSupportFragmentManager().popBackStack();
            }
            catch (IllegalStateException e)
            {
                Application.log().addGeneral("ActionActivity", "IllegalStateException: unable to popBackStack", DebugLogLevel.WARN);
                return false;
            }

            return true;
        }
        else if (getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            getSupportFragmentManager().popBackStack();
            return true;
        }
        else if (viewPagerAdapter.getFragments().get(tabLayout.getSelectedTabPosition()).getChildFragmentManager().getBackStackEntryCount() > 0)
        {
            // Work back through current tab.
            Fragment fragmentInLibrary = viewPagerAdapter.getFragments().get(tabLayout.getSelectedTabPosition());
            FragmentManager fragmentManager = fragmentInLibrary.getChildFragmentManager();
            // Only the top child fragment stops its cache updates before it is popped.
            Fragment fragmentInManager = fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount() - 1);
            if (fragmentInManager instanceof ContainerListFragment)
            {
                ((ContainerListFragment) fragmentInManager).stopCacheUpdates();
            }
            else if (fragmentInManager instanceof SongListFragment)
            {
                ((SongListFragment) fragmentInManager).stopCacheUpdates();
            }
            else if (fragmentInManager instanceof SearchTabFragment)
            {
                ((SearchTabFragment) fragmentInManager).stopCacheUpdates();
            }

            fragmentInLibrary.getChildFragmentManager().popBackStack();
            return true;
        }
        else if (!isConfirmingAppBack)
        {
            isConfirmingAppBack = true;
            int exitDuration = 2000;
            Toast.makeText(getApplicationContext(), "Press Back again to exit", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(() -> isConfirmingAppBack = false, exitDuration);
            return true;
        }

        return false;
    }

    protected void setupViewPager(Bundle savedInstanceState)
    {
        Fragment cacheFragment = null;
        Fragment libraryFragment = null;
        Fragment playlistFragment = null;
        Fragment jukeboxFragment = null;
        Fragment settingsFragment = null;

        // Restores tab fragments by the tags saved in onSaveInstanceState. Any key that is missing
        // or whose tag no longer resolves falls back to a new instance below.
        if (savedInstanceState != null)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();

            if (savedInstanceState.getString("fragment_home") != null)
            {
                cacheFragment = fragmentManager.findFragmentByTag(savedInstanceState.getString("fragment_home"));
            }

            if (savedInstanceState.getString("fragment_library") != null)
            {
                libraryFragment = fragmentManager.findFragmentByTag(savedInstanceState.getString("fragment_library"));
            }

            if (savedInstanceState.getString("fragment_playlist") != null)
            {
                playlistFragment = fragmentManager.findFragmentByTag(savedInstanceState.getString("fragment_playlist"));
            }

            if (savedInstanceState.getString("fragment_queue") != null)
            {
                jukeboxFragment = fragmentManager.findFragmentByTag(savedInstanceState.getString("fragment_queue"));
            }

            if (savedInstanceState.getString("fragment_profile") != null)
            {
                settingsFragment = fragmentManager.findFragmentByTag(savedInstanceState.getString("fragment_profile"));
            }
        }

        if (cacheFragment == null) cacheFragment = new HomeContentFragment();
        if (libraryFragment == null) libraryFragment = new SearchTabFragment();
        if (playlistFragment == null)
        {
            ContainerData newPlaylistContainer = new ContainerData(SortType.PLAYLIST_A_Z, SortType.PLAYLIST_A_Z.getContainerType(), null, null, null, null);
            playlistFragment = PlaylistListFragment.newInstance(newPlaylistContainer);
        }
        if (jukeboxFragment == null)
        {
            ContainerData newPlayQueueContainer = ContainerData.createPlayQueueContainer();
            jukeboxFragment = SongListFragment.newInstance(newPlayQueueContainer, false);
        }
        if (settingsFragment == null) settingsFragment = new SettingsTabFragment();

        viewPager = findViewById(R.id.viewpager);
        // A limit of 5 covers all five tabs, so no tab page is destroyed when it is off screen.
        viewPager.setOffscreenPageLimit(5);

        for (int i = 0; i < tabViews.length; i++)
        {
            tabViews[i] = new TabViewHolder(viewPager.getContext());
        }

        tabViews[TabType.HOME.toInt()].set(viewPager.getContext(), R.drawable.i_tab_home, R.string.ib_tab_home, cacheFragment);
        tabViews[TabType.LIBRARY.toInt()].set(viewPager.getContext(), R.drawable.i_tab_library, R.string.ib_tab_library, libraryFragment);
        tabViews[TabType.PLAYLIST.toInt()].set(viewPager.getContext(), R.drawable.i_tab_playlists, R.string.ib_tab_playlists, playlistFragment);
        tabViews[TabType.QUEUE.toInt()].set(viewPager.getContext(), R.drawable.i_tab_queue, R.string.ib_tab_queue, jukeboxFragment);
        tabViews[TabType.PROFILE.toInt()].set(viewPager.getContext(), R.drawable.i_tab_user, R.string.ib_tab_profile, settingsFragment);

        // Index 0 starts highlighted before any tab is selected.
        tabViews[0].colorSelected(viewPager.getContext());

        // The fragment list follows tabViews order, so adapter positions equal TabType indexes.
        List<Fragment> fragments = new ArrayList<>();
        for (TabViewHolder holder : tabViews)
        {
            fragments.add(holder.getFragment());
        }

        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.addOnPageChangeListener(new onPageChangeListener());

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setTabRippleColor(null);
        tabLayoutBackground = findViewById(R.id.tab_layout_background);

        Drawable windowBackground = getWindow().getDecorView().getBackground();
        BlurTarget tabBlurTarget = findViewById(R.id.tab_blur_target);
        BlurView tabBlurView = findViewById(R.id.tab_blur_view);
        // With blur on, the tab bar blurs the target content. With blur off, it gets a solid theme
        // background instead.
        if (Application.preferences().getBlurEffect())
        {
            tabBlurView.setupWith(tabBlurTarget).setFrameClearDrawable(windowBackground).setBlurRadius(5.0F);
        }
        else
        {
            tabLayoutBackground.setBackgroundColor(ColorUtil.getAttrColor(viewPager.getContext(), R.attr.themeColorBackground));
        }

        tabLayoutBackgroundShadow = findViewById(R.id.tab_layout_background_shadow);

        multiSelectLayout = findViewById(R.id.multi_select_actions);

        multiSelectCountTextView = findViewById(R.id.multi_select_count_text);

        multiSelectAllButton = findViewById(R.id.multi_select_toggle_all);
        multiSelectAddToPlaylistButton = findViewById(R.id.multi_select_add_to_playlist);
        multiSelectTagTracksButton = findViewById(R.id.multi_select_tag_tracks);
        multiSelectMoreButton = findViewById(R.id.multi_select_more);
        multiSelectTrashTracksButton = findViewById(R.id.multi_select_trash_tracks);
        multiSelectClearTracksButton = findViewById(R.id.multi_select_clear_tracks);

        // Tabs are added in the same order as the adapter's fragments, so tab and page positions
        // line up.
        for (TabViewHolder tabHolder : tabViews)
        {
            tabLayout.addTab(tabLayout.newTab().setCustomView(tabHolder.getLayout()));
        }

        tabViews[TabType.QUEUE.toInt()].getLayout().setOnLongClickListener(new onJukeboxTabLongClick());
        // Taps on the queue tab's custom view go through setTab. Long press opens the queue
        // options.
        tabViews[TabType.QUEUE.toInt()].getLayout().setOnClickListener(view -> {
            Application.log().addUI("ActionActivity", "Play Queue tab selected", DebugLogLevel.INFO);
            setTab(TabType.QUEUE);
        });

        settingsTabNotificationLayer = tabViews[TabType.PROFILE.toInt()].getLayout().findViewById(R.id.tab_message_notification_layer);
        settingsTabNotificationText = tabViews[TabType.PROFILE.toInt()].getLayout().findViewById(R.id.message_notification_text);

        tabLayout.addOnTabSelectedListener(this);

        fatalNotificationLayer = findViewById(R.id.fatal_notification_layer);
        fatalNotificationLayer.setOnClickListener(view -> {
            Application.log().addUI("ActionActivity", "Fatal notification - [More Info]", DebugLogLevel.INFO);
            showIssueHistory();
        });

        fatalNotificationClearLayout = findViewById(R.id.fatal_notification_clear_layout);
        fatalNotificationClearLayout.setOnClickListener(view -> {
            Application.log().addUI("ActionActivity", "Fatal notification - Close", DebugLogLevel.INFO);
            clearFatalStoppage();
        });
        // Starts in the connected state until a network change says otherwise.
        setNetworkNotification(NetworkNotificationState.CONNECTED);

        miniPlayer = findViewById(R.id.mini_player);
        // Uses the same target, background and 5.0 radius as the tab bar, so both blurs match.
        miniPlayer.setBlurTarget(tabBlurTarget, windowBackground, 5.0F);
    }

    private void showJukeboxOptions() {
        OptionType[] options = null;
        // A non-empty queue offers queue actions. An empty queue offers only ways to fill it with
        // random content.
        if (Application.queue().getCount() > 0) {
            options = new OptionType[8];
            options[0] = OptionType.TOGGLE_REPEAT;
            options[1] = OptionType.TOGGLE_SHUFFLE;
            options[2] = OptionType.SHOW_RANDOM_OPTIONS;
            options[3] = OptionType.DOWNLOAD_ALL_TRACKS;
            options[4] = OptionType.ADD_PQ_TO_PLAYLIST;
            // This offers the opposite of the current reordering preference, so the entry always
            // acts as a toggle.
            options[5] = Application.preferences().getPlayQueueReordering() ? OptionType.DISABLE_PQ_REORDERING : OptionType.ENABLE_PQ_REORDERING;
            options[6] = OptionType.MULTI_SELECT_OPTION_START_SELECTING;
            options[7] = OptionType.CLEAR_JUKEBOX;
        } else {
            options = new OptionType[9];
            options[0] = OptionType.ADD_RANDOM_TRACKS;
            options[1] = OptionType.ADD_RANDOM_ALL_TRACKS;
            options[2] = OptionType.ADD_RANDOM_ALBUM;
            options[3] = OptionType.ADD_RANDOM_ALBUM_ARTIST;
            options[4] = OptionType.ADD_RANDOM_TRACK_ARTIST;
            options[5] = OptionType.ADD_RANDOM_PLAYLIST;
            options[6] = OptionType.ADD_RANDOM_GENRE;
            options[7] = OptionType.ADD_RANDOM_DATE_UPLOADED;
            options[8] = OptionType.ADD_RANDOM_TAG;
        }

        MoreOptionsFragment moreOptionsFragment = MoreOptionsFragment.newInstance(ContainerData.createPlayQueueContainer(), options);
        moreOptionsFragment.show(this.getSupportFragmentManager(), "MoreOptionsFragment");
    }

	private class UpdateCacheUIRunnable implements Runnable {
		@Override
		public void run() {
			if (!isUserLoggingOut) {
				for (Fragment fragment : getUIFragments()) {
					// Each fragment gets at most one call, from the first branch that matches.
					if (fragment instanceof PlaylistListFragment)
						((ContainerListFragment) fragment).updateCacheUI();
					else if (fragment instanceof ActiveDownloadsFragment)
						((ActiveDownloadsFragment) fragment).updateCacheUI();
					else if (fragment instanceof DownloadCacheSettingsFragment)
						((DownloadCacheSettingsFragment) fragment).updateCacheUI();
					else if (fragment instanceof SongListFragment)
						((SongListFragment) fragment).updateCacheUI();
					else if (fragment instanceof SearchTabFragment)
						((SearchTabFragment) fragment).updateCacheUI();
				}
			}
		}
	}

    /**
     * Back-stack fragments are scanned only when the back stack is not empty. In the pager, only
     * the top fragments and their direct children are reached, and deeper descendants never start
     * cache updates.
     */
    protected void startDownloadMonitors() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            SongListFragment songListFragment;
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof SongListFragment) {
                    songListFragment = (SongListFragment)fragment;
                    songListFragment.startCacheUpdates();
                }
            }
        }
        for (Fragment fragment : viewPagerAdapter.getFragments()) {
            if (fragment instanceof SongListFragment) {
                SongListFragment songListFragment = (SongListFragment)fragment;
                songListFragment.startCacheUpdates();
            } else if (fragment instanceof SearchTabFragment) {
                SearchTabFragment searchTabFragment = (SearchTabFragment)fragment;
                searchTabFragment.startCacheUpdates();
            }
            for (Fragment childFragment : fragment.getChildFragmentManager().getFragments()) {
                if (childFragment instanceof SongListFragment) {
                    SongListFragment songListFragment = (SongListFragment)childFragment;
                    songListFragment.startCacheUpdates();
                }
            }
        }
    }

    /**
     * Fragments are collected on the calling thread, and the refresh calls run later on the UI
     * thread. Only pager fragments and their direct children that are added are included.
     */
    private class UpdateNotifyDataChangeRunnable implements Runnable {
        boolean fullRefresh;
        List<Fragment> fragmentList;
        public UpdateNotifyDataChangeRunnable(boolean fullRefresh) {
            this.fullRefresh = fullRefresh;
            fragmentList = new ArrayList<>();
        }
        @Override
        public void run() {
            for (Fragment fragment : viewPagerAdapter.getFragments()) {
                if (fragment != null && fragment.isAdded()) {
                    if (fragment instanceof SongListFragment) {
                        fragmentList.add(fragment);
                    } else if (fragment instanceof HomeContentFragment) {
                        fragmentList.add(fragment);
                    }
                    if (fragment.getChildFragmentManager().getFragments() != null) {
                        for (Fragment childFragment : fragment.getChildFragmentManager().getFragments()) {
                            if (childFragment != null && childFragment.isAdded()) {
                                if (childFragment instanceof SongListFragment) {
                                    fragmentList.add(childFragment);
                                }
                            }
                        }
                    }
                }
            }
            runOnUiThread(() -> {
                if (fragmentList != null) {
                    for (Fragment fragment : fragmentList) {
                        if (fragment instanceof SongListFragment) {
                            SongListFragment songListFragment = (SongListFragment) fragment;
                            if (songListFragment.getContainerData() != null) {
                                // Queue lists, or any list on a full refresh, reload their data.
                                // Other song lists only redraw their rows. Lists without container
                                // data are skipped.
                                if (songListFragment.getContainerData().getContainerType().equals(ContainerType.JUKEBOX) || fullRefresh) {
                                    songListFragment.notifyDataRefreshed(false);
                                } else {
                                    songListFragment.refreshViews();
                                }
                            }
                        } else if (fragment instanceof HomeContentFragment) {
                            HomeContentFragment homeContentFragment = (HomeContentFragment) fragment;
                            homeContentFragment.notifyDataRefreshed(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * The list is rebuilt on every run. Top-level song and container lists are collected even when
     * not added, while child song lists must be added.
     */
    private class UpdatePlaybackPositionRunnable implements Runnable {
        List<Fragment> fragmentList;
        @Override
        public void run() {
            fragmentList = new ArrayList<>();
            for (Fragment fragment : viewPagerAdapter.getFragments()) {
                if (fragment != null) {
                    if (fragment instanceof SongListFragment) {
                        fragmentList.add(fragment);
                    } else if (fragment instanceof ContainerListFragment) {
                        fragmentList.add(fragment);
                    }
                }
                if (fragment != null && fragment.isAdded()) {
                    if (fragment.getChildFragmentManager().getFragments() != null) {
                        for (Fragment childFragment : fragment.getChildFragmentManager().getFragments()) {
                            if (childFragment != null && childFragment.isAdded()) {
                                if (childFragment instanceof SongListFragment) {
                                    fragmentList.add(childFragment);
                                }
                            }
                        }
                    }
                }
            }

            runOnUiThread(() -> {
                for (int i = 0; i < fragmentList.size(); i++) {
                    // SongListFragment is tested first, so a fragment matching both types only
                    // gets its current song updated.
                    if (fragmentList.get(i) instanceof SongListFragment) {
                        ((SongListFragment) fragmentList.get(i)).updateCurrentSong();
                    } else if (fragmentList.get(i) instanceof ContainerListFragment) {
                        ((ContainerListFragment) fragmentList.get(i)).updateCacheUI();
                    }
                }
            });
        }
    }

    /**
     * Home audio, Sonos and Chromecast hooks do nothing here, and subclasses supply the behaviour.
     */
    @Override
    public void connectHomeAudio(String publicKey, Long timeout) {
        //to be overridden
    }

    @Override
    public void disconnectSonos() {
        //to be overridden
    }

    @Override
    public void connectSonos(Session session) {
        //to be overridden
    }

    @Override
    public void triggerChromecastScan() {
        //to be overridden
    }

    @Override
    public void disconnectChromecast() {
        //to be overridden
    }

    @Override
    public void connectChromecast(Session session) {
        //to be overridden
    }

    /**
     * Matching is by exact class. This returns false whenever the back stack is empty, even if
     * such a fragment is attached.
     */
    protected boolean isFragmentShowing(Class<?> fragmentClass) {
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				if (fragment.getClass().equals(fragmentClass)) {
					return true;
				}
			}
		}
		return false;
	}

    /**
     * A dialog found under the tag "MyDevicesSelectorFragment" is refreshed, and the method
     * returns without scanning the back stack or the pager. Matching is by exact class, so
     * subclasses are not refreshed. Failed casts or refreshes are logged and never thrown.
     */
    protected void notifyFragmentDataRefreshed(Class<?> fragmentClass) {
        if (fragmentClass.equals(MyDevicesSelectorFragment.class)) {
            BottomSheetDialogFragment deviceFragment = (BottomSheetDialogFragment) getSupportFragmentManager().findFragmentByTag("MyDevicesSelectorFragment");
            if (deviceFragment != null) {
                ((MyDevicesSelectorFragment) deviceFragment).notifyDataRefreshed(false);
                return;
            }
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment.getClass().equals(fragmentClass)) {
                    try {
                        BaseFragment remoteDataFragment = (BaseFragment) fragment;
                        remoteDataFragment.notifyDataRefreshed(false);
                    } catch (Exception e) {
                        Application.log().addGeneral("ActionActivity", "Unable to refresh class: " + fragment.getClass(), DebugLogLevel.ERROR);
                    }
                }
            }
        }
        for (Fragment fragment : viewPagerAdapter.getFragments()) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment.getClass().equals(fragmentClass)) {
                    try {
                        BaseFragment remoteDataFragment = (BaseFragment) fragment;
                        remoteDataFragment.notifyDataRefreshed(false);
                    } catch (Exception e) {
                        Application.log().addGeneral("ActionActivity", "Unable to refresh class: " + fragment.getClass(), DebugLogLevel.ERROR);
                    }
                    // Every added child of a matching pager fragment is refreshed, whatever its
                    // own class.
                    if (fragment.isAdded()) {
                        if (fragment.getChildFragmentManager().getFragments() != null) {
                            for (Fragment childFragment : fragment.getChildFragmentManager().getFragments()) {
                                if (childFragment != null && childFragment.isAdded()) {
                                    try {
                                        BaseFragment remoteDataFragment = (BaseFragment) childFragment;
                                        remoteDataFragment.notifyDataRefreshed(false);
                                    } catch (Exception e) {
                                        Application.log().addGeneral("ActionActivity", "Unable to refresh class: " + fragment.getClass(), DebugLogLevel.ERROR);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

	/**
	 * The queue tab's holder must be filled and hold a SongListFragment, otherwise this throws.
	 */
	public void scrollToCurrentTrack() {
		((SongListFragment) tabViews[TabType.QUEUE.toInt()].getFragment()).scrollToCurrentTrack();
	}

    /**
     * This clears the idle flag and stamps wall-clock time in milliseconds as the latest
     * interaction.
     */
    protected void resetUserInteractionTimer() {
        lastUserInteractionIdle = false;
        lastUserInteraction = System.currentTimeMillis();
    }

    public void showMaintenanceModeDialog() {
        MaintenanceModeDialogFragment maintModeFragment = new MaintenanceModeDialogFragment();
        maintModeFragment.setListener(new MaintenanceModeDialogFragment.MaintenanceModeDialogListener() {
            @Override
            public void onShowStatus() {
                BroadcastApplication.log().addUI("ActionActivity", "Maintenance Mode dialog Show Status", DebugLogLevel.INFO);

                // This is the id of R.id.root_content itself, and it throws if the layout has no
                // such view.
                int containerId = ((View) ActionActivity.this.findViewById(R.id.root_content)).getId();
                WebDisplayFragment webDisplayFragment = WebDisplayFragment.newInstance("https://status.musicbox.example", "Musicbox Status", false, false);
                // Closing the web view pops it again through the activity's back navigation.
                webDisplayFragment.setListener(() -> ActionActivity.this.navigateBack());
                FragmentTransaction ft = ActionActivity.this.getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.settings_in, R.anim.settings_out, R.anim.settings_in, R.anim.settings_out);
                ft.replace(containerId, webDisplayFragment).addToBackStack("WebDisplayFragment").commit();
                // Running the commit now puts the status page in place before the dialog callback
                // returns.
                ActionActivity.this.getSupportFragmentManager().executePendingTransactions();
            }

            @Override
            public void onOk() {
                BroadcastApplication.log().addUI("ActionActivity", "Maintenance Mode dialog OK", DebugLogLevel.INFO);
            }

            @Override
            public void onCancel() {
                BroadcastApplication.log().addUI("ActionActivity", "Maintenance Mode dialog cancelled", DebugLogLevel.INFO);
            }
        });
        // The dialog is tagged "ConfirmationDialogFragment", so lookups by that tag find it and
        // not a fragment named after its class.
        maintModeFragment.show(this.getSupportFragmentManager(), "ConfirmationDialogFragment");
    }

    /**
     * This does nothing here, and subclasses supply the handling of incoming state.
     */
    public void setState(State state, boolean fromApi) {
        // to be overridden
	}

	/**
	 * A tab type with no tab at its index is ignored.
	 */
	public void setTab(TabType tabType) {
        TabLayout.Tab t = tabLayout.getTabAt(tabType.toInt());
        if (t != null) {
            t.select();
        }
	}
	
	/*
	 * Pops the selected tab's child back stack so that only its first
	 * {@code level} entries remain.
	 */
	public void clearBackStack(int level) {
        // Popping the entry at index level inclusively removes it and everything above it. With 4
        // entries and level 1, entries 1 to 3 go and one remains; level 0 empties the stack. Level
        // must be zero or more, and the adapter's fragment order must match the tab positions.
        if (viewPagerAdapter.getFragments().get(tabLayout.getSelectedTabPosition()).getChildFragmentManager().getBackStackEntryCount() > level) {
            FragmentManager.BackStackEntry entry = viewPagerAdapter.getFragments().get(tabLayout.getSelectedTabPosition()).getChildFragmentManager().getBackStackEntryAt(level);
            viewPagerAdapter.getFragments().get(tabLayout.getSelectedTabPosition()).getChildFragmentManager().popBackStackImmediate(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }
}
