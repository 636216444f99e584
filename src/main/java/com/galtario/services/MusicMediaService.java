/*
 * Runs the app's media browser service: it owns a static media session, serves a browse tree and
 * search results to media clients, and turns service intents, media-button broadcasts, session
 * callbacks and local command broadcasts into play, pause, skip and rate operations on the shared
 * player and queue. Startup runs onStartCommand or onGetRoot, then initialize, then the library
 * load, then startup, which replays any transport action deferred while the database was loading.
 * Most operations end in updatePlaybackState, which rebuilds the session metadata, playback state,
 * foreground notification and widget broadcast. The class is also the ResponseListener for the
 * play-queue socket, applying each incoming State to the local queue and player, while the static
 * hasCreated and isStopping flags are shared with the nested MediaReceiver.
 */
package com.galtario.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.car.app.connection.CarConnection;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.NotificationTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;
import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.SnackbarManager;
import com.galtario.activities.ActionActivity;
import com.galtario.activities.MainActivity;
import com.galtario.iblib.Application;
import com.galtario.iblib.Core;
import com.galtario.iblib.NetworkConnectivity;
import com.galtario.iblib.api.model.Preferences;
import com.galtario.iblib.api.model.Session;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.api.task.UpdateRatingsTask;
import com.galtario.iblib.cache.GlideRequestObject;
import com.galtario.iblib.chain.ChainException;
import com.galtario.iblib.chain.LibraryChain;
import com.galtario.iblib.chain.PlayQueueChain;
import com.galtario.iblib.chain.StatusChain;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.homeAudio.serializable.Position;
import com.galtario.iblib.homeAudio.serializable.State;
import com.galtario.iblib.homeAudio.socket.Listener;
import com.galtario.iblib.homeAudio.socket.ResponseListener;
import com.galtario.iblib.homeAudio.socket.Server;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.queue.QueueType;
import com.galtario.iblib.queue.RepeatState;
import com.galtario.iblib.queue.task.AddToPlayQueueTask;
import com.galtario.iblib.ratings.RatingsUtil;
import com.galtario.iblib.ratings.SetRatingTask;
import com.galtario.iblib.smartPause.Bookmark;
import com.galtario.iblib.sonos.Sonos;
import com.galtario.iblib.streamingBuffer.ProxyServer;
import com.galtario.iblib.suggestionEngine.HomeRowType;
import com.galtario.iblib.suggestionEngine.model.SuggestionEngineHome;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.FSPOptions;
import com.galtario.iblib.types.ImageSizeType;
import com.galtario.iblib.types.MediaCommandType;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.types.ViewSortPreference;
import com.galtario.iblib.types.ViewSortType;
import com.galtario.iblib.types.ViewSortTypeOrder;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.PreferenceUtil;
import com.galtario.iblib.util.StringUtil;
import com.galtario.iblib.util.SystemUtil;
import com.galtario.tasks.BookmarksCheckTask;
import com.galtario.tasks.LoadRandomContainerTask;
import com.galtario.tasks.MusicMediaServiceSearchTask;
import com.galtario.widget.PlaybackWidgetProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;

/**
 * Implements LifecycleOwner so the CarConnection LiveData observed in onCreate follows
 * lifecycleRegistry, which onCreate moves to STARTED and onDestroy to DESTROYED, and
 * ResponseListener so it can take play-queue socket events when no activity has claimed them.
 */
public class MusicMediaService extends MediaBrowserServiceCompat implements LifecycleOwner, ResponseListener {
    //region Debugging Details
    public static final String TAG = "MusicMediaService";
    //endregion


    //region Request Codes
    public static final int THUMBS_UP_REQUEST_CODE = 867;
    public static final int OPEN_AND_SHUFFLE_REQUEST_CODE = 7543;
    //endregion

    //region UI Timing
    public static final int MESSAGE_DISPLAY_DELAY = 3000; //3 seconds
    //endregion

    //region Media Details
    public static final String MY_MEDIA_ROOT_ID = "root";
    //endregion

    //region Notification Elements
    NotificationChannel notificationChannel;
    /**
     * Set in createNotificationChannel and nulled by releaseNotification; the notify paths check
     * it first, so after a release no notification is posted until createNotificationChannel runs
     * again.
     */
    NotificationManager notificationManager;
    static final String CHANNEL_DESCRIPTION = "Handles notifications for the playback window";
    /**
     * Used both to create the channel and by every NotificationCompat.Builder here;
     * releaseNotification deletes this channel, and updatePlaybackState recreates it when it is
     * missing while the manager is still set.
     */
    static final String CHANNEL_ID = "ibroadcast_playback_notification_channel_128321";
    static final String CHANNEL_NAME = "iBroadcast Playback Notification Channel";
    /**
     * One id is shared by startForeground, each notify call and the Glide NotificationTarget, so
     * every rebuild replaces the single foreground notification instead of adding another.
     */
    static final int FOREGROUND_NOTIFICATION_ID = 1337;
    /**
     * Kept different from THUMBS_UP_REQUEST_CODE because both rating PendingIntents target this
     * service with the same action extra; PendingIntent matching ignores extras, so equal codes
     * would make FLAG_UPDATE_CURRENT overwrite one button's thumb extras with the other's.
     */
    public static final int THUMBS_DOWN_REQUEST_CODE = 5309;
    //endregion

    //region Launch Options
    public static final String IS_STARTING_FROM_SERVICE = "is_starting_from_service";
    //endregion

    //region Play Completion State Values
    public static final String EXTRA_MEDIA_SEARCH_SUPPORTED = "android.media.browse.SEARCH_SUPPORTED";
    final String EXTRA_PLAY_COMPLETION_STATE = "android.media.extra.PLAYBACK_STATUS"; //Integer
    final int STATUS_NOT_PLAYED = 0;
    final int STATUS_PARTIALLY_PLAYED = 1;
    final int STATUS_FULLY_PLAYED = 2;
    //endregion

    //region Action Names
    public static final String CUSTOM_ACTION_THUMB_UP = "com.galtario.custom.action.thumb.up";
    /**
     * Thumb actions publish the action a press will perform: when a thumb is already filled, the
     * helpers publish THUMB_NONE, so pressing it again clears the rating to 0 rather than setting
     * it once more.
     */
    public static final String CUSTOM_ACTION_THUMB_DOWN = "com.galtario.custom.action.thumb.down";
    public static final String CUSTOM_ACTION_THUMB_NONE = "com.galtario.custom.action.thumb.none";
    public static final String CUSTOM_ACTION_SHUFFLE = "com.galtario.custom.action.toggle.shuffle";
    public static final String CUSTOM_ACTION_REPEAT = "com.galtario.custom.action.toggle.repeat";
    //endregion

    /* Media Controls */
    private static boolean hasCreated = false;
    /**
     * Static so the nested MediaReceiver can read them without an instance. hasCreated is set by
     * createNotificationChannel and cleared in onDestroy; isStopping is set on the stop paths and
     * cleared by createNotificationChannel. While isStopping is true, startForegroundService
     * returns at once and MediaReceiver drops button presses.
     */
    private static boolean isStopping = false;
    /**
     * Replaced each time createNotificationChannel runs and returned as-is for the root node in
     * onLoadChildren, so the root listing works before the database is loaded.
     */
    private static List<MediaBrowserCompat.MediaItem> rootMediaItems = new ArrayList<>();

    /**
     * Holds at most one transport action that arrived before the database loaded; a newer deferred
     * action overwrites an older one, and firePendingAction clears it when startup runs.
     */
    private static MusicMediaAction pendingAction = null;

    /* Media Session */
    private static MediaSessionCompat mediaSession = null;
    /**
     * Static like the session, replaced by a new instance each time createNotificationChannel runs
     * and nulled when the session is fully released.
     */
    private static MediaSessionCallback mediaSessionCallback;
    /**
     * Rebuilt from scratch by updatePlaybackState and the error-state methods; the two-argument
     * thumb helpers add custom actions to whatever builder is stored here, so they must run after
     * it is assigned.
     */
    private PlaybackStateCompat.Builder stateBuilder;

    /* Notifications */
    Notification shownNotification = null;
    /**
     * Records the play state seen by the last getRemoteViews call; it is written there whether or
     * not the notification is then posted.
     */
    boolean lastPlaying = false;
    /**
     * Last custom-layout view set built by getRemoteViews; null until the custom controls are
     * used. updateThumbImage and the rating-visibility step in updatePlaybackState change this
     * object in place.
     */
    private RemoteViews currentRemoteViews;


    /* Handle Art Loading */
    private Long lastTrackId = 0L;
    /**
     * lastTrackId and lastArtworkUrl form the key for cached artwork: updatePlaybackState starts a
     * new Glide load only when the track id or URL differs from these, and otherwise reuses
     * lastBitmapResource synchronously.
     */
    private String lastArtworkUrl = "";
    private Bitmap lastBitmapResource = null;
    /**
     * Holds the Glide target of the most recent artwork load started by updatePlaybackState.
     */
    private CustomTarget<Bitmap> notificationDrawableTarget = null;

    /* Handle Network Connectivity */
    NetworkConnectivity networkConnectivity = new NetworkConnectivity();


    /**
     * Becomes true inside initialize once a user email exists and is reset by
     * stopForegroundService; while true, further initialize calls only re-register the network
     * callback.
     */
    private boolean isInitialized = false;

    /* Network and Audio Output change detection */
    IntentFilter noisyReceiverFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    BecomingNoisyReceiver noisyReceiver = new BecomingNoisyReceiver();
    /**
     * These flags guard registration, since unregisterReceiver throws for a receiver that is not
     * registered; onDestroy and stopForegroundService check them before unregistering and reset
     * them afterwards.
     */
    boolean isNoisyReceiverRegistered = false;
    boolean isAudioDeviceCallbackRegistered = false;
    /**
     * Recomputed by checkActiveDevice on each device add or remove; true while any Bluetooth A2DP
     * or wired headset output is present.
     */
    boolean hasHeadset = false;

    /* Car Integration */
    Boolean getInitialFocus = null;
    /**
     * getInitialFocus is null until the first car connection update, false while a projection or
     * native car connection is reported, and true otherwise; isAndroidAuto is its negation once
     * known and enables the car-only shuffle and repeat actions.
     */
    boolean isAndroidAuto = false;

    /* Get activity lifecycle */
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    /* View Error Immediately */
    Long lastError = 0L;
    /**
     * SHOW_ERROR stores the time and message here; updatePlaybackState reports STATE_ERROR with
     * this message while fewer than MESSAGE_DISPLAY_DELAY milliseconds have passed since
     * lastError.
     */
    String lastErrorMessage = "";
    Handler errorDisplayHandler = new Handler();
    /**
     * Posted MESSAGE_DISPLAY_DELAY after an error so the state is rebuilt once the window has
     * closed: an error at t=10000 ms is rechecked near t=13000, where 13000-10000 is not below
     * 3000, so the normal playing or paused state replaces the error.
     */
    Runnable errorDisplayRunnable = this::updatePlaybackState;

    /**
     * The platform creates the service through this no-argument constructor; all setup happens in
     * onCreate and the methods it calls.
     */
    public MusicMediaService() {

    }

    /**
     * Exposes the static stop flag so other classes can tell whether a stop is under way.
     */
    public static boolean IsStopping() {
        return isStopping;
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        // Returns the registry that onCreate and onDestroy drive, which is what the CarConnection
        // observer is bound to.
        return lifecycleRegistry;
    }

    /**
     * Both callbacks ignore the device arrays they receive and rescan the full output list, so
     * hasHeadset reflects the current set of outputs rather than the change alone.
     */
    private AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            checkActiveDevice();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            checkActiveDevice();
        }
    };

    /**
     * Rebuilds hasHeadset from the current output devices and logs each matching headset. The
     * previous value is kept in isSet so "Headset inactive" is logged only on a true-to-false
     * change: with a wired headset unplugged and no Bluetooth output left, isSet is true,
     * hasHeadset ends false, and the message is written.
     */
    private void checkActiveDevice() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

        boolean isSet = hasHeadset;
        // Reset before the scan so a removed headset clears the flag; it only becomes true again
        // if the loop finds a matching output.
        hasHeadset = false;

        for (AudioDeviceInfo audioDevice : audioDevices) {
            if (audioDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || audioDevice.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                Application.log().addGeneral(TAG, "Headset active: "+audioDevice.getProductName(), DebugLogLevel.INFO);
                hasHeadset = true;
            }
        }

        if(isSet && !hasHeadset){
            Application.log().addGeneral(TAG, "Headset inactive", DebugLogLevel.INFO);
        }
    }



    //region Message Handler
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Without an intent there is no action extra to read, so the method returns before
        // initializing or entering the foreground.
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }

        Application.log().addGeneral(TAG, "onStartCommand: "+(intent.hasExtra("com.iBroadcast.MUSIC_MEDIA_ACTION") ? intent.getSerializableExtra("com.iBroadcast.MUSIC_MEDIA_ACTION") : "no extra"), DebugLogLevel.DEBUG);

        // The extra carries a MusicMediaAction; MediaReceiver.startService and the rating
        // PendingIntents built in this class put it there under this key.
        if (intent.hasExtra("com.iBroadcast.MUSIC_MEDIA_ACTION")) {

            MusicMediaAction musicMediaAction = (MusicMediaAction) intent.getSerializableExtra("com.iBroadcast.MUSIC_MEDIA_ACTION");

            // STOP_FOREGROUND skips initialize, so a stop request does not start the player or the
            // library load just before shutting down.
            if (musicMediaAction != null && !musicMediaAction.equals(MusicMediaAction.STOP_FOREGROUND)) {
                initialize();
            }

            // Playback actions are deferred until the DB is loaded.
            if (musicMediaAction != null
                && isDeferrablePlaybackAction(musicMediaAction)
                && (Application.db() == null || !Application.db().getLoaded())
            ) {
                // PLAY, PAUSE, NEXT and PREVIOUS wait for the database: the action is stored and
                // the service still enters the foreground, because a service started through
                // startForegroundService must call startForeground promptly. After the library
                // load, startup calls firePendingAction, so a PLAY key on a cold start plays once
                // the library and the previous track are restored.
                Application.log().addGeneral(TAG, "DB not loaded - deferring action: " + musicMediaAction, DebugLogLevel.INFO);
                pendingAction = musicMediaAction;
                startForegroundService(false);
                return Service.START_NOT_STICKY;
            }

            if (musicMediaAction != null) {
                switch (musicMediaAction) {
                    case PLAY:
                        play();
                        break;
                    case PAUSE:
                        pause();
                        break;
                    case NEXT:
                        next(true);
                        break;
                    case PREVIOUS:
                        previous();
                        break;
                    case RATE_TRACK:
                        // -1 marks "no explicit rating given", and a track id of 0 means "rate the
                        // current song"; both defaults are resolved below.
                        long rating = intent.getLongExtra("com.iBroadcast.rating", -1);
                        long trackId = intent.getLongExtra("com.galtario.track.id", 0);

                        // Falls back to the current song; when nothing is loaded the id stays 0
                        // and setRating is still called, but setRating does nothing without a
                        // current song.
                        if(trackId == 0){
                            SongParcelable songParcelable = Application.player().getCurrentSong();
                            if(songParcelable == null){
                                Application.log().addGeneral(TAG, "Unable to rate track with id of 0 and current track is null", DebugLogLevel.ERROR);
                            }else{
                                trackId = songParcelable.getTrackId();
                            }
                        }


                        // Thumb extras map to ratings as down=1, up=5 and none=0, checked in that
                        // order, and the custom notification's thumb icons are updated at once; an
                        // intent with none of these extras leaves the rating at -1.
                        if (rating == -1) {
                            if (intent.getBooleanExtra("com.iBroadcast.thumb.down", false)) {
                                updateThumbImage(currentRemoteViews, false);
                                rating = 1;
                            } else if (intent.getBooleanExtra("com.iBroadcast.thumb.up", false)) {
                                updateThumbImage(currentRemoteViews, true);
                                rating = 5;
                            } else if (intent.getBooleanExtra("com.iBroadcast.thumb.none", false)) {
                                updateThumbImage(currentRemoteViews, null);
                                rating = 0;
                            }
                        }

                        // A rating still at -1 means neither an explicit value nor a thumb extra
                        // was sent, so nothing is stored and the request is logged as an error.
                        if (rating != -1) {
                            setRating(rating, trackId);
                        } else {
                            Application.log().addGeneral(TAG, "Unable to rate track with values of -1", DebugLogLevel.ERROR);
                        }

                        break;
                    case UPDATE_QUEUE:
                        // The queue publish and state rebuild are skipped until the database
                        // reports loaded.
                        if(Application.db().getLoaded()){
                            updateQueue();
                            updatePlaybackState();
                        }

                        break;
                    case UPDATE_PLAYBACK:
                        updatePlaybackState();
                        break;
                    case STOP_FOREGROUND:
                        // With an active session, startForegroundService(true) marks the service
                        // as stopping; when MediaReceiver has already set isStopping before
                        // sending this action, that call returns at once and only
                        // stopForegroundService runs.
                        if (mediaSession != null && mediaSession.isActive()) {
                            startForegroundService(true);
                        }
                        stopForegroundService();
                        // Returns early so the trailing startForegroundService(false) below is not
                        // reached after the service has stopped itself.
                        return Service.START_NOT_STICKY;
                    case OPEN_AND_SHUFFLE:
                        Intent activityIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                        if (activityIntent != null) {
                            // The launch intent's package is cleared, and the shuffle-on-resume
                            // preference is set before starting it so the activity can read it
                            // when it resumes.
                            activityIntent.setPackage(null);
                            Application.preferences().setShowShuffleOnResume(true);
                            startActivity(activityIntent);
                        }

                        break;
                    // Tells connected browsers to reload the home and playlists nodes, the two
                    // nodes whose content depends on loaded library data.
                    case NOTIFY_CHILD_VIEWS:
                        notifyChildrenChanged("home");
                        notifyChildrenChanged("playlists");
                        break;
                    default:
                        Application.log().addGeneral(TAG, "DEFAULT "+musicMediaAction, DebugLogLevel.DEBUG);
                        break;
                }
            }
        }

        // Every path that does not return earlier ends by entering the foreground, which also
        // covers the startForeground requirement of services started with startForegroundService.
        startForegroundService(false);
        return Service.START_NOT_STICKY;
    }
    //endregion

    //region Service lifecycle
    @Override

    public void onCreate() {
        super.onCreate();

        // On Android 12 (API 31) and later the media-controls preference is forced on, so
        // buildForegroundNotification uses the MediaStyle layout rather than the custom
        // RemoteViews layout.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            Application.preferences().setUseMediaControls(true);
        }

        // LiveData delivers only to observers whose lifecycle is at least STARTED, so this must
        // precede the CarConnection observe call below.
        lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);

        // Clears the shutdown flag that onFailure checks before reconnecting the play-queue
        // socket.
        Server.setIsShuttingDown(false);

        // Besides the channel, this call sets hasCreated, creates and activates the media session
        // and registers the local command receiver.
        createNotificationChannel();

        CarConnection carConnection = new CarConnection(Application.getContext());
        // Each connection-type change, including the initial value, goes to
        // onConnectionStateUpdated on the main thread.
        carConnection.getType().observe(this, this::onConnectionStateUpdated);

    }

    private void onConnectionStateUpdated(Integer connectionType) {
        if (connectionType != null) {

            // The first update is recognised by getInitialFocus still being null, before the
            // switch below assigns it.
            boolean isInitalUpdate = getInitialFocus == null;
            boolean previousIsAndroidAuto = isAndroidAuto;

            // Projection and native car connections clear getInitialFocus; every other type,
            // including not connected, sets it. A projection update therefore gives
            // getInitialFocus=false and isAndroidAuto=true.
            switch (connectionType) {
                case CarConnection.CONNECTION_TYPE_PROJECTION:
                case CarConnection.CONNECTION_TYPE_NATIVE:
                    getInitialFocus = false;
                    break;
                default:
                    getInitialFocus = true;
            }

            isAndroidAuto = !getInitialFocus;


            // On the first update outside a car, audio focus is requested again when playback is
            // local and the player reports playing.
            if (isInitalUpdate && getInitialFocus && Application.player() != null && HomeAudio.isConnectedToSelf() && Application.player().getPlayState()) {
                Application.player().requestAudioFocus();
            }

            // The state is rebuilt on every update outside a car, and in a car only when the car
            // flag changed, because the shuffle and repeat custom actions depend on isAndroidAuto.
            if (getInitialFocus || previousIsAndroidAuto != isAndroidAuto) {
                Application.log().addGeneral(TAG, "Is Android Auto Connected: " + isAndroidAuto, DebugLogLevel.INFO);
                updatePlaybackState();
            }
        }
    }

    /**
     * Sets up more than the channel: it clears isStopping, sets hasCreated, reloads the root
     * items, registers the local command receiver, creates the static session when none exists,
     * wires its callback and media-button receiver, publishes the session token once and activates
     * the session before creating the channel. It runs from onCreate and again from
     * updatePlaybackState when the channel is missing, so each step is written to tolerate a
     * repeat.
     */
    public void createNotificationChannel() {

        isStopping = false;
        hasCreated = true;

        rootMediaItems = MusicMediaData.getRootMediaItems();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galtario.iblib.media.command");
        // Listens for the app's local media command action; mediaCommandReceiver handles the
        // session, error, update and next commands that arrive on it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mediaCommandReceiver, intentFilter);

        try {
            // The session is static and outlives a single service instance; a session kept by
            // releaseMediaSession(false) is reused here, and a new one is made only after a full
            // release nulled it.
            if (mediaSession == null) {
                mediaSession = new MediaSessionCompat(getApplicationContext(), "MusicService");
            }
        } catch (Exception ex) {
            // A failure returns before the flags, callback, token and channel are set up, so no
            // notification channel is created on this call.
            Application.log().addGeneral(TAG, "Unable to create media session for Music Service: " + ex.getMessage(), DebugLogLevel.ERROR);
            return;
        }

        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // A new callback object is attached on each call, replacing the one a previous call
        // installed.
        mediaSessionCallback = new MediaSessionCallback();
        mediaSession.setCallback(mediaSessionCallback);

        // Media-button events for this session are delivered explicitly to MediaReceiver through a
        // broadcast PendingIntent.
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        ComponentName componentName = new ComponentName(getApplicationContext(), MediaReceiver.class);
        mediaButtonIntent.setComponent(componentName);

        // PendingIntents must state their mutability on Android 12 and later, so FLAG_MUTABLE is
        // used there and no flag below it.
        int mutableFlags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mutableFlags = PendingIntent.FLAG_MUTABLE;
        } else {
            mutableFlags = 0;
        }
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, mutableFlags);
        mediaSession.setMediaButtonReceiver(mediaPendingIntent);
        // The browser service accepts its session token once, and setting it a second time throws,
        // so a repeat call keeps the token published first.
        if (getSessionToken() == null) {
            setSessionToken(mediaSession.getSessionToken());
        }
        mediaSession.setActive(true);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // IMPORTANCE_DEFAULT with lights, vibration and sound turned off keeps track-change
        // updates silent, and public lockscreen visibility shows the controls on the lock screen;
        // creating a channel whose id exists only updates it.
        notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setDescription(CHANNEL_DESCRIPTION);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notificationChannel.setSound(null, null);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            Application.log().addGeneral(TAG, "Unable to create notification channel", DebugLogLevel.DEBUG);
        }
    }
    //endregion

    private void startMediaSession() {
        Application.log().addGeneral(TAG, "startMediaSession", DebugLogLevel.DEBUG);
        // Reactivates the existing session for START_MEDIA_SESSION; it does not create a session
        // when none exists.
        if (mediaSession != null && !mediaSession.isActive()) {
            mediaSession.setActive(true);
        }
    }

    private void endMediaSession() {
        Application.log().addGeneral(TAG, "endMediaSession", DebugLogLevel.DEBUG);
        // Deactivates the session for END_MEDIA_SESSION but keeps the object, so startMediaSession
        // can reactivate it later.
        if (mediaSession != null) {
            mediaSession.setActive(false);
        }
    }


    //region Start background process
    private void initialize() {
        // Runs the full start once per initialized period: without a stored email it shows the
        // login error state and leaves isInitialized false so a later call retries after sign-in;
        // otherwise it starts the application and player, registers the noisy receiver and audio
        // device callback, and loads the library before calling startup. Later calls only
        // re-register the network callback.
        if (!isInitialized) {
            if (Application.preferences().getUserEmail().isEmpty()) {
                showLoginRequirementState();
            } else {
                // Set before the asynchronous library load, so calls arriving during the load take
                // the registerNetwork branch instead of starting a second load.
                isInitialized = true;
                Application.initialize();


                // The player is started once; a player that has already started is left running.
                if (!Application.player().isHasStarted()) {
                    Application.log().addPlayer(TAG, "Starting player", DebugLogLevel.INFO);
                    Application.player().startPlayer();
                }

                if (!isNoisyReceiverRegistered) {
                    BroadcastApplication.log().addGeneral(TAG, "registerReceiver - noisyReceiver", DebugLogLevel.INFO);
                    isNoisyReceiverRegistered = true;
                    registerReceiver(noisyReceiver, noisyReceiverFilter);
                }

                if (!isAudioDeviceCallbackRegistered) {
                    BroadcastApplication.log().addGeneral(TAG, "registerReceiver - audioDeviceCallback", DebugLogLevel.INFO);
                    isAudioDeviceCallbackRegistered = true;
                    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    // A null handler makes the callbacks run on the main looper's handler; the
                    // checkActiveDevice call after it sets hasHeadset right away.
                    audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);
                    checkActiveDevice();
                }

                // With the library not loaded, LibraryChain loads it; validation and failure both
                // lead to startup, the failure path first loading a blank database from the app
                // assets so deferred actions and browser refreshes still run.
                if (!Application.db().getLoaded()) {
                    Application.log().addGeneral(TAG, "DB not loaded. Loading database", DebugLogLevel.DEBUG);

                    // The crash-reporting and analytics user ids are set from the stored user id,
                    // except on devices flagged by SystemUtil.
                    if(!SystemUtil.isAmazonDevice()){
                        FirebaseCrashlytics.getInstance().setUserId(String.valueOf(Application.preferences().getUserId()));
                        AnswersManager.setUserId(String.valueOf(Application.preferences().getUserId()));
                    }

                    new LibraryChain(new LibraryChain.LibraryChainListener() {
                        @Override
                        public void onUpdated(int numberOfTracksChanged) {
                            Application.log().addGeneral(TAG, "Library Updated (initialize) - numberOfTracksChanged: " + numberOfTracksChanged, DebugLogLevel.INFO);

                            // Each library change is broadcast locally as LIBRARY_UPDATED; this
                            // service's own command receiver takes no action for that type.
                            Intent intent = new Intent("com.galtario.iblib.media.command");
                            intent.putExtra("com.galtario.iblib.media.command.type", MediaCommandType.LIBRARY_UPDATED);
                            LocalBroadcastManager.getInstance(Application.getContext()).sendBroadcast(intent);
                        }

                        @Override
                        public void onValidated() {
                            startup();
                        }

                        @Override
                        public void onException(ChainException e) {
                            Application.log().addGeneral(TAG, "Unable to load library (loading blank): " + e, DebugLogLevel.ERROR);
                            Application.db().loadBlank(getAssets());
                            startup();
                        }
                    }).load(false);
                } else {
                    startup();
                }
            }
        } else {
            // An already initialized service only re-registers the network connectivity callback.
            registerNetwork();
        }
    }
    //endregion

    //region Start Library Update Process
    public static void connectHomeAudio(String sessionId, Long retries) {

        // Static so the network callback and socket listener can reconnect without a service
        // instance. The chain hands back a session id through onReadyToConnect, which opens the
        // websocket for it; a null retry count makes a plain connect, and a value makes a
        // reconnect with that count, as setState does with 5 and registerNetwork with 0.
        PlayQueueChain playQueueChain = new PlayQueueChain(new PlayQueueChain.PlayQueueChainListener() {

            @Override
            public void onReadyToConnect(String sessionId) {
                Server.connectWebsocket(sessionId);
            }

            @Override
            public void onUpdated(int numberOfTracksChanged) {

                // Library changes seen while joining the session are broadcast with the number of
                // changed tracks as an extra.
                Application.log().addGeneral(TAG, "Library Updated (connectHomeAudio) - numberOfTracksChanged: " + numberOfTracksChanged, DebugLogLevel.INFO);

                Intent intent = new Intent("com.galtario.iblib.media.command");
                intent.putExtra("com.galtario.iblib.media.command.type", MediaCommandType.LIBRARY_UPDATED);
                intent.putExtra("com.galtario.iblib.db.library.tracks.changed", numberOfTracksChanged);
                LocalBroadcastManager.getInstance(Application.getContext()).sendBroadcast(intent);
            }

            @Override
            public void onValidated() {
                Application.log().addGeneral(TAG, "Library Validated", DebugLogLevel.INFO);
            }

            // Chain failures are not logged or retried here; onFailure and the network callback
            // are the paths that reconnect.
            @Override
            public void onException(ChainException e) {

            }
        });

        if (retries != null) {
            playQueueChain.reconnectSession(sessionId, retries);
        } else {
            playQueueChain.connectSession(sessionId);
        }
    }
    //endregion

    //region Network Connectivity Updates (Helps rejoin a session)
    private void registerNetwork() {
        // Acts only when the network becomes connected. When SystemUtil reports data as blocked,
        // the cache stops and the socket closes; otherwise downloads restart, or the download
        // queue is cleared in streaming-only mode, and the play-queue session is rejoined unless
        // it is connected or a join is already in progress.
        networkConnectivity.register(getApplicationContext(), isConnected -> {
            if (isConnected) {
                if (SystemUtil.isBlockingData()) {
                    Application.log().addGeneral(TAG, "stopping network services, restricted data and metered connection", DebugLogLevel.WARN);
                    Application.cache().stop(true);
                    Server.close();
                } else {

                    if (PreferenceUtil.isStreamingOnly()) {
                        Application.cache().clearQueue();
                    } else {
                        Application.cache().attemptDownloadRestart();
                    }

                    Application.db().getLoaded();

                    if (!Server.isConnected() && !HomeAudio.getIsJoining()) {
                        if (HomeAudio.wifiKilledChromecastSession != null) {
                            // A session saved in HomeAudio when the network dropped is rejoined
                            // once: the id is stored in preferences, connected without retries,
                            // and then cleared so the next change takes the normal path.
                            Server.setIsReconnecting(true);
                            HomeAudio.setIsJoining(false);
                            Application.preferences().setChromecastSessionId(HomeAudio.wifiKilledChromecastSession);
                            connectHomeAudio(HomeAudio.wifiKilledChromecastSession, null);
                            HomeAudio.wifiKilledChromecastSession = null;
                        } else {
                            Application.log().addGeneral(TAG, "Reconnecting due to network change", DebugLogLevel.INFO);
                            // With no saved session, the currently connected session id is
                            // reconnected with a retry count of 0.
                            connectHomeAudio(HomeAudio.getConnectedSessionId(), 0L);
                        }


                    } else {
                        // Logs why nothing was done, joining the reason and both flags with " | ".
                        StringJoiner stringJoiner = new StringJoiner(" | ");
                        stringJoiner.add("Network change detected but already in use");
                        stringJoiner.add("Server.isConnected() " + Server.isConnected());
                        stringJoiner.add("HomeAudio.getIsJoining() " + HomeAudio.getIsJoining());
                        Application.log().addGeneral(TAG, stringJoiner.toString(), DebugLogLevel.INFO);
                    }
                }
            }
        });
    }
    //endregion

    //region Startup
    private void startup() {

        // The service claims the socket's response listener only while MainActivity has not
        // started; when it has, the listener field is left unchanged.
        if (!MainActivity.getHasActivityStarted()) {
            Application.log().addNetwork(TAG, "MusicMediaService setting ResponseListener", DebugLogLevel.INFO);
            Listener.responseListener = this;
        }

        registerNetwork();

        // A started player with no current song restores the previously loaded track, which lets a
        // deferred PLAY below play something.
        if (Application.player().isHasStarted() && Application.player().getCurrentSong() == null) {
            Application.player().restorePreviousTrack();
        }

        // Browsers are told to reload home and playlists now that library data is available;
        // onLoadChildren returned empty lists for them while the database was loading.
        notifyChildrenChanged("home");
        notifyChildrenChanged("playlists");

        // Runs last so a deferred action sees the restored track; play() does nothing when the
        // player has no current song.
        firePendingAction();
    }

    /**
     * Returns true for playback transport actions that are held until the local DB is loaded.
     */
    private static boolean isDeferrablePlaybackAction(@NonNull MusicMediaAction action) {
        // Other actions are not deferred: RATE_TRACK runs at once, and UPDATE_QUEUE has its own
        // database check.
        return action == MusicMediaAction.PLAY
            || action == MusicMediaAction.PAUSE
            || action == MusicMediaAction.NEXT
            || action == MusicMediaAction.PREVIOUS;
    }

    /**
     * Runs an action that was deferred while the DB was loading. The pendingAction field is
     * cleared before the action runs.
     */
    private void firePendingAction() {
        // The field is read into a local and cleared before the switch, so a failing action or a
        // later startup call does not run it a second time.
        MusicMediaAction action = pendingAction;
        if (action == null) {
            return;
        }
        pendingAction = null;
        Application.log().addGeneral(TAG, "Firing deferred media action: " + action, DebugLogLevel.INFO);
        // Only the four deferrable actions are ever stored, so the default branch does nothing.
        switch (action) {
            case PLAY:
                play();
                break;
            case PAUSE:
                pause();
                break;
            case NEXT:
                next(true);
                break;
            case PREVIOUS:
                previous();
                break;
            default:
                break;
        }
    }
    //endregion

    //region Cleanup
    @Override
    public void onDestroy() {
        // Moving to DESTROYED makes LiveData remove the CarConnection observer registered in
        // onCreate.
        lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
        BroadcastApplication.log().addGeneral(TAG, "unregisterReceiver - networkReceiver", DebugLogLevel.INFO);
        networkConnectivity.unregister();

        // Cleared so MediaReceiver routes later PLAY keys through a service restart instead of
        // assuming a live instance.
        hasCreated = false;

        // Each registration flag is checked before unregistering and reset afterwards, because
        // stopForegroundService may have unregistered the noisy receiver already.
        if (isNoisyReceiverRegistered) {
            BroadcastApplication.log().addGeneral(TAG, "unregisterReceiver - noisyReceiver", DebugLogLevel.INFO);
            unregisterReceiver(noisyReceiver);
            isNoisyReceiverRegistered = false;
        }

        if (isAudioDeviceCallbackRegistered) {
            BroadcastApplication.log().addGeneral(TAG, "unregisterReceiver - AudioDeviceCallback", DebugLogLevel.INFO);
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
            isAudioDeviceCallbackRegistered = false;
        }

        BroadcastApplication.log().addGeneral(TAG, "PQ Ending PQ Server", DebugLogLevel.INFO);
        // Stops the play-queue socket server before the session and notification are released.
        Server.kill();
        // The command receiver is removed before releasing, so no local command reaches a session
        // that is being torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mediaCommandReceiver);
        // The no-argument release keeps the static session object for the next service instance;
        // only stopForegroundService releases it fully.
        releaseMediaSession();
        releaseNotification();
        super.onDestroy();
    }

    /**
     * The parameter shadows the static flag, which is read through the class name: once the
     * service is stopping, further calls return at once until createNotificationChannel clears it.
     * A notification is built when none exists and a session is present, and on Android 10 and
     * later the foreground start declares the media playback type.
     */
    private void startForegroundService(boolean isStopping) {
        if (MusicMediaService.isStopping) {
            return;
        }
        MusicMediaService.isStopping = isStopping;

        Application.log().addGeneral(TAG, "startForegroundService - isStopping: " + isStopping, DebugLogLevel.DEBUG);

        try {

            // A stop without a shown notification skips building one, so startForeground is
            // attempted with a null notification and its exception is caught below.
            if(isStopping && shownNotification == null){
                Application.log().addGeneral(TAG, "Stopping without shown notification", DebugLogLevel.DEBUG);
            } else {
                if (shownNotification == null && mediaSession != null) {
                    Application.log().addGeneral(TAG, "Notification unavailable creating new", DebugLogLevel.DEBUG);
                    shownNotification = buildForegroundNotification(null);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(FOREGROUND_NOTIFICATION_ID, shownNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(FOREGROUND_NOTIFICATION_ID, shownNotification);
            }
        } catch (Exception ex) {
            // Failures are logged only when a notification existed; a failure with no notification
            // passes silently.
            if(shownNotification != null){
                Application.log().addGeneral(TAG, "Unable to startForegroundService: " + ex.getMessage(), DebugLogLevel.ERROR);
            }
        }
    }

    /**
     * Tears down in order: mark stopping, reset isInitialized so the next start reinitializes,
     * pause local playback, reset the widget, unregister receivers, fully release the session,
     * drop the foreground state, stop the service and delete the notification channel.
     */
    private void stopForegroundService() {
        Application.log().addGeneral(TAG, "stopForegroundService", DebugLogLevel.DEBUG);
        isStopping = true;
        isInitialized = false;

        if (Application.player() != null && Application.player().isHasStarted() && Application.player().isPlaying()) {
            Application.player().pause(true);
        }

        // The widget provider receives an update broadcast with a reset extra so it can clear its
        // playback display.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setComponent(new ComponentName(getApplicationContext(), PlaybackWidgetProvider.class));
        intent.putExtra("reset", true);
        sendBroadcast(intent);

        if (isNoisyReceiverRegistered) {
            BroadcastApplication.log().addGeneral(TAG, "unregisterReceiver - noisyReceiver", DebugLogLevel.INFO);
            unregisterReceiver(noisyReceiver);
            isNoisyReceiverRegistered = false;
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mediaCommandReceiver);
        // Passing true releases the session and nulls the static fields, so the next
        // createNotificationChannel builds a new session.
        releaseMediaSession(true);
        // stopForeground(true) also removes the foreground notification.
        stopForeground(true);
        stopSelf();
        releaseNotification();

    }

    /**
     * Default release used by onDestroy: it deactivates the session but keeps the object.
     */
    public void releaseMediaSession() {
        releaseMediaSession(false);
    }

    /**
     * Both forms deactivate the session and detach the callback; with clearCallback true the
     * media-button receiver is also removed, the session is released and both static fields are
     * nulled. Core is stopped and the player cleaned up in either case.
     */
    public void releaseMediaSession(boolean clearCallback) {

        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.setCallback(null);

            if (clearCallback) {
                mediaSession.setMediaButtonReceiver(null);
                mediaSession.release();
                mediaSession = null;
                mediaSessionCallback = null;
            }
        }
        Core.stop();

        if(Application.player() != null){
            Application.player().cleanup();
        }

    }

    public void releaseNotification() {
        // Cancels the notification, deletes the channel and nulls the manager; with the manager
        // null, updatePlaybackState neither recreates the channel nor posts until
        // createNotificationChannel fetches the manager again.
        if (notificationManager != null && shownNotification != null) {
            Application.log().addGeneral(TAG, "releaseNotification", DebugLogLevel.DEBUG);
            notificationManager.cancel(FOREGROUND_NOTIFICATION_ID);
            notificationManager.deleteNotificationChannel(CHANNEL_ID);
            notificationManager = null;
        } else {
            Application.log().addGeneral(TAG, "notification is null, unable to release", DebugLogLevel.DEBUG);
        }

        if (shownNotification != null) {
            shownNotification = null;
        }

        Application.log().addGeneral(TAG, "releaseNotification - - - - Stopped foreground notification service", DebugLogLevel.INFO);
    }
    //endregion

    //region Load Child Methods
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // The four listed client packages are matched as substrings of the lowercased package name
        // and get "root_id" with no extras. Since that id is not MY_MEDIA_ROOT_ID, a browse of it
        // goes to generateMediaItemList, where "root_id" splits to "root" and "id", matches no
        // prefix and yields an empty list; initialize is not run for these clients.
        if(clientPackageName.toLowerCase().contains("bluetooth")){
            Application.log().addGeneral(TAG, "Rejecting root request for bluetooth", DebugLogLevel.DEBUG);
            return new BrowserRoot("root_id", null);
        }

        if(clientPackageName.toLowerCase().contains("com.google.android.googlequicksearchbox")){
            Application.log().addGeneral(TAG, "Rejecting root request for googlequicksearchbox", DebugLogLevel.DEBUG);
            return new BrowserRoot("root_id", null);
        }

        if(clientPackageName.toLowerCase().contains("com.fossil.wearables.fossil")){
            Application.log().addGeneral(TAG, "Rejecting root request for com.fossil.wearables.fossil", DebugLogLevel.DEBUG);
            return new BrowserRoot("root_id", null);
        }

        if(clientPackageName.toLowerCase().contains("com.google.android.wearable.app")){
            Application.log().addGeneral(TAG, "Rejecting root request for com.google.android.wearable.app", DebugLogLevel.DEBUG);
            return new BrowserRoot("root_id", null);
        }

        Application.log().addGeneral(TAG, "Get root request from " + clientPackageName, DebugLogLevel.DEBUG);
        // A request for recent media gets the same empty root and does not trigger initialize.
        if (rootHints != null && rootHints.getBoolean(BrowserRoot.EXTRA_RECENT)) {
            Application.log().addGeneral(TAG, "SystemIU request for recent media", DebugLogLevel.DEBUG);
            Bundle extras = new Bundle();
            extras.putBoolean(BrowserRoot.EXTRA_RECENT, false);
            return new BrowserRoot("root_id", null);
        }

        // Other clients start the player and library load, so opening the app in a media browser
        // begins playback setup.
        initialize();

        // The search-supported extra lets clients offer search, which onSearch serves.
        Bundle extras = new Bundle();
        extras.putBoolean(EXTRA_MEDIA_SEARCH_SUPPORTED, true);
        return new BrowserRoot(MY_MEDIA_ROOT_ID, extras);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        Application.log().addGeneral(TAG, "onLoadChildren: " + parentId, DebugLogLevel.INFO);

        // The root node is served from the cached rootMediaItems without the database; every other
        // node needs a loaded database and otherwise returns an empty list, which startup later
        // refreshes for home and playlists.
        if (MY_MEDIA_ROOT_ID.equals(parentId)) {
            result.sendResult(rootMediaItems);
        } else {
            if (Application.db() != null && Application.db().getLoaded()) {
                result.sendResult(generateMediaItemList(parentId));
            } else {
                Application.log().addGeneral(TAG, "onLoadChildren waiting for DB refresh", DebugLogLevel.INFO);
                result.sendResult(new ArrayList<>());
            }
        }
    }
    //endregion

    //region Search
    @Override
    public void onSearch(@NonNull String query, Bundle extras, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        Application.log().addGeneral(TAG, "onSearch: " + query, DebugLogLevel.INFO);

        // Detaching lets the result be sent later from the search task's callback; sending null on
        // failure tells the client the search failed.
        result.detach();

        new MusicMediaServiceSearchTask(query, extras, (success, mediaItems) -> {

            if (success) {
                result.sendResult(mediaItems);
            } else {
                result.sendResult(null);
            }

        }).execute();
    }
    //endregion

    //region Generate Generic Media Items
    public List<MediaBrowserCompat.MediaItem> generateMediaItemList(String parentId) {

        // Fixed node names map directly to MusicMediaData lists; other ids are "prefix_value"
        // pairs where only the first two parts are used, for example "albums_42" gives
        // getAlbumMediaItems(42) and "genresIndex_B" gives getGenresMediaItems("B"). Prefixes are
        // compared case-sensitively, so "albumsindex" and "artistsIndex" must be produced in
        // exactly those cases, and an id matching nothing falls through to an empty list.
        String[] params;
        switch (parentId) {
            case "shuffle":
                return MusicMediaData.getShuffleItems();
            case "home":
                return MusicMediaData.getHomeMediaItems();
            case "playlists":
                return MusicMediaData.getPlaylistsMediaItems();
            case "genres":
                return MusicMediaData.getGenresMediaItems(null);
            case "artists":
                return MusicMediaData.getArtistsMediaItems(null);
            case "albums":
                return MusicMediaData.getAlbumsMediaItems(null);
            case "albumartists":
                return MusicMediaData.getAlbumArtistMediaItems(null);
            case "tags":
                return MusicMediaData.getTagsMediaItems();
            case "queue":
                return MusicMediaData.getQueueMediaItems();
            case "options":
                return MusicMediaData.getOptionItems(null);
            case "options_get_suggestions":
                return MusicMediaData.getOptionItems("options_get_suggestions");
            default:
                params = parentId.split("_");

                if (params.length > 0) {
                    switch (params[0]) {
                        case "artists":
                            // The prefixes that read params[1] without a length check rely on the
                            // bare names ("artists", "albums", and so on) having been caught by
                            // the exact cases above.
                            return MusicMediaData.getArtistsMediaItems(LongUtil.validateLong(params[1]).longValue());
                        case "artistsIndex":
                            return MusicMediaData.getArtistsMediaItems(params[1]);
                        case "genresIndex":
                            return MusicMediaData.getGenresMediaItems(params.length > 1 ? params[1] : "");
                        case "genres":
                            return MusicMediaData.getGenreMediaItems(params.length > 1 ? params[1] : "");
                        case "albums":
                            return MusicMediaData.getAlbumMediaItems(LongUtil.validateLong(params[1]));
                        case "albumsindex":
                            return MusicMediaData.getAlbumsMediaItems(params[1]);
                        case "albumartists":
                            return MusicMediaData.getAlbumArtistsMediaItems(LongUtil.validateLong(params[1]));
                        case "albumartistsIndex":
                            return MusicMediaData.getAlbumArtistMediaItems(params[1]);
                        case "tags":
                            return MusicMediaData.getTagMediaItems(params.length > 1 ? params[1] : "");
                        case "home":
                            // The value is parsed with Integer.parseInt as an index into the home
                            // rows, so "home_3" loads the fourth row's items.
                            return MusicMediaData.getHomeMediaItems(Integer.parseInt(params[1]));
                    }
                }
        }

        return new ArrayList<>();
    }
    //endregion

    //region Update Queue
    private void updateQueue() {
        // Publishes the current queue to the session for clients that show it; without a session
        // nothing happens.
        if (mediaSession != null) {
            mediaSession.setQueue(MusicMediaData.getQueueItems());
        }
    }
    //endregion

    //region Update Playback State
    private void updatePlaybackState() {
        // A channel deleted while the manager is still set is recreated; this rerun of
        // createNotificationChannel also sets up the session and receiver again.
        if (notificationManager != null && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            Application.log().addGeneral(TAG, "channel notification is NULL - creating notification channel", DebugLogLevel.WARN);
            createNotificationChannel();
        }

        if (mediaSession == null || Application.player() == null) {
            return;
        }

        SongParcelable songParcelable = Application.player().getCurrentSong();
        // Defaults used when no song is loaded or the database is not ready: "No song loaded", an
        // empty artist, track 1 of 1, a fixed year and zero duration.
        Long id = 0L;
        String trackName = "No song loaded";
        String artistName = "";
        String albumArtist = "";
        String albumName = "";
        String artworkUrl = null;
        long duration = 0;

        long trackNumber = 1;
        long trackCount = 1;
        long year = 2019;

        // Song details are read only after createNotificationChannel has run and the database is
        // loaded; before the load the title reads "Loading song information".
        if (songParcelable != null && hasCreated) {
            if (Application.db().getLoaded()) {
                id = songParcelable.getTrackId();
                trackName = JsonLookup.getTrackTitle(songParcelable.getTrackId());
                // The displayed artist has the track's additional artists appended when the
                // show-additional-artists preference is on.
                artistName = StringUtil.appendAdditional(
                    JsonLookup.getArtistName(id),
                    JsonLookup.getTrackAdditionalArtists(id),
                    Application.preferences().getShowAdditionalArtists()
                );
                albumArtist = JsonLookup.getAlbumArtistName(songParcelable.getTrackId());
                albumName = JsonLookup.getAlbumName(songParcelable.getTrackId());
                artworkUrl = MusicMediaData.getArtworkUrl(songParcelable.getTrackId());
                duration = JsonLookup.getTrackLength(songParcelable.getTrackId());

                // A position that fails to parse keeps trackNumber at 1, and because trackCount is
                // assigned after the parse in the same try, it stays 1 as well.
                try {
                    trackNumber = Long.parseLong(JsonLookup.getTrackPosition(songParcelable.getTrackId()));
                    trackCount = Application.queue().getCount();
                } catch (Exception ex) {
                    Application.log().addGeneral(TAG, "Unable to parse track position", DebugLogLevel.WARN);
                }

                try {
                    year = Long.parseLong(JsonLookup.getTrackYear(songParcelable.getTrackId()));
                } catch (Exception ex) {
                    Application.log().addGeneral(TAG, "Unable to parse track year", DebugLogLevel.WARN);
                }

                // While the streaming proxy has errors for this track and airplane mode is off,
                // both artist fields show the retrying text instead of names.
                if (ProxyServer.getErrorCount(id) > 0 && !SystemUtil.isAirplaneMode()) {
                    artistName = getResources().getString(R.string.ib_lost_connection_retrying);
                    albumArtist = getResources().getString(R.string.ib_lost_connection_retrying);
                }

            } else {
                trackName = "Loading song information";
            }
        }

        // Summary text for the playback-state log line only.
        String serviceState = " track: " + trackName + " (" + id + ") by " + artistName + " year: " + year + " duration: " + duration + " artwork: " + artworkUrl;

        MediaMetadataCompat.Builder mb = new MediaMetadataCompat.Builder();
        mb.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, trackName);
        mb.putString(MediaMetadataCompat.METADATA_KEY_TITLE, trackName);
        mb.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artistName);
        mb.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, albumArtist);
        mb.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName);
        mb.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, albumName);
        mb.putLong(MediaMetadataCompat.METADATA_KEY_YEAR, year);
        mb.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackNumber);
        mb.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, trackCount);
        mb.putLong("android.media.IS_EXPLICIT", 0);
        mb.putLong("android.media.extra.DOWNLOAD_STATUS", 1);
        // Track length is stored in seconds and metadata takes milliseconds: 215 becomes 215000.
        mb.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, TimeUnit.MILLISECONDS.convert(duration, TimeUnit.SECONDS));
        mb.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artworkUrl);
        mb.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, artworkUrl);


        // With lockscreen artwork hidden or no URL, metadata is set at once with null art, the
        // placeholder bitmap is kept for the notification's large icon, and lastTrackId is updated
        // so the next call with artwork starts a new load.
        if (Application.preferences().getHideLockscreenArtwork() || artworkUrl == null) {
            lastTrackId = id;
            try {
                lastBitmapResource = BitmapFactory.decodeResource(getResources(), R.mipmap.placeholder_300);
                mb.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, null);
                mb.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, null);
                Application.log().addGeneral(TAG, "Setting media session meta data (No Artwork) for track " + trackName + " (" + lastTrackId + ")", DebugLogLevel.INFO);
                mediaSession.setMetadata(mb.build());
                if (notificationManager != null) {
                    shownNotification = buildForegroundNotification(lastBitmapResource);
                    notificationManager.notify(FOREGROUND_NOTIFICATION_ID, shownNotification);
                }
            } catch (Exception ex) {
                Application.log().addGeneral(TAG, "Unable to set media session metadata for empty artwork: " + ex.getMessage(), DebugLogLevel.ERROR);
            }
        } else {
            // A new track or URL starts an asynchronous Glide load, and the metadata is set only
            // when the bitmap or the failure callback arrives, so clients keep the previous
            // metadata until then; the builder mb is captured by the callbacks and built with the
            // bitmap added.
            if (!lastTrackId.equals(id) || !lastArtworkUrl.equals(artworkUrl)) {
                lastTrackId = id;
                lastArtworkUrl = artworkUrl;
                final String songName = trackName;

                notificationDrawableTarget = Glide
                    .with(this)
                    .asBitmap()
                    .load(artworkUrl)
                    .apply(new GlideRequestObject(true))
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            lastBitmapResource = resource;
                            try {
                                mb.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, resource);
                                mb.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, resource);
                                Application.log().addGeneral(TAG, "Setting media session meta data (Artwork Ready) for track " + songName + " (" + lastTrackId + ")", DebugLogLevel.INFO);
                                mediaSession.setMetadata(mb.build());
                                if (notificationManager != null) {
                                    shownNotification = buildForegroundNotification(lastBitmapResource);
                                    notificationManager.notify(FOREGROUND_NOTIFICATION_ID, shownNotification);
                                }
                            } catch (Exception ex) {
                                Application.log().addGeneral(TAG, "Unable to set media session metadata for loaded resource with a new target: " + ex.getMessage(), DebugLogLevel.ERROR);
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            Application.log().addGeneral(TAG, "Failed to load notification image", DebugLogLevel.ERROR);
                            // A failed load falls back to the placeholder bitmap for the metadata
                            // art and the notification.
                            lastBitmapResource = BitmapFactory.decodeResource(getResources(), R.mipmap.placeholder_300);
                            mb.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, lastBitmapResource);
                            mb.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, lastBitmapResource);
                            Application.log().addGeneral(TAG, "Setting media session meta data (Artwork Filed to Load) for track " + songName + " (" + lastTrackId + ")", DebugLogLevel.INFO);
                            mediaSession.setMetadata(mb.build());
                            if (notificationManager != null) {
                                shownNotification = buildForegroundNotification(lastBitmapResource);
                                notificationManager.notify(FOREGROUND_NOTIFICATION_ID, shownNotification);
                            }
                        }
                    });
            } else {
                // Same track and URL: the cached bitmap, when present, is attached and the
                // metadata is set synchronously without a new load.
                try {
                    if (lastBitmapResource != null) {
                        mb.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, lastBitmapResource);
                        mb.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, lastBitmapResource);
                    }
                    mediaSession.setMetadata(mb.build());
                } catch (Exception ex) {
                    Application.log().addGeneral(TAG, "Unable to set media session metadata for previously loaded resource: " + ex.getMessage(), DebugLogLevel.ERROR);
                }
            }
        }

        // A fresh builder on each call keeps custom actions from piling up across updates; the
        // thumb helpers below add to this builder.
        stateBuilder = new PlaybackStateCompat.Builder().setActions(getPlayStateActions());

        String debugMsg;
        long bufferWithPosition = Application.player().getBufferEndMs();
        // Playing while the player is still opening is reported as BUFFERING, playing otherwise as
        // PLAYING at speed 1, and anything else as PAUSED at speed 0 so clients stop advancing the
        // position; all three carry the same buffered end.
        if (Application.player().getPlayState() && Application.player().isOpening()) {
            debugMsg = "BUFFERING - buffer %: " + Application.player().getBufferEndPercent() + serviceState;
            stateBuilder.setState(
                PlaybackStateCompat.STATE_BUFFERING,
                (long) Application.player().getPositionMs(),
                1.0f
            );
            stateBuilder.setBufferedPosition(bufferWithPosition);
        } else if (Application.player().getPlayState()) {
            debugMsg = "PLAYING - buffer %: " + Application.player().getBufferEndPercent() + " position: " + Application.player().getPositionMs() + serviceState;
            stateBuilder.setState(
                PlaybackStateCompat.STATE_PLAYING,
                (long) Application.player().getPositionMs(),
                1.0f
            );
            stateBuilder.setBufferedPosition(bufferWithPosition);
        } else {
            debugMsg = "PAUSED - buffer %: " + Application.player().getBufferEndPercent() + " position: " + Application.player().getPositionMs() + serviceState;
            stateBuilder.setState(
                PlaybackStateCompat.STATE_PAUSED,
                (long) Application.player().getPositionMs(),
                0.0f
            );
            stateBuilder.setBufferedPosition(bufferWithPosition);
        }

        Bundle extras = new Bundle();

        boolean isThumbUp = false;
        boolean isThumbDown = false;

        // The track's star rating decides which thumb is shown filled; with no song both stay
        // unfilled.
        if (songParcelable != null) {
            Long rating = JsonLookup.getStarRating(songParcelable.getTrackId(), ContainerType.TRACK);
            if (RatingsUtil.isThumbsUp(rating)) {
                isThumbUp = true;
            } else if (RatingsUtil.isThumbsDown(rating)) {
                isThumbDown = true;
            }
        }

        // The custom layout's thumb buttons are made invisible when ratings are hidden globally or
        // in the player.
        if (currentRemoteViews != null && (Application.preferences().getHideRatings() || Application.preferences().getHideRatingsPlayer())) {
            currentRemoteViews.setViewVisibility(R.id.media_controls_thumbs_left, View.INVISIBLE);
            currentRemoteViews.setViewVisibility(R.id.media_controls_thumbs_right, View.INVISIBLE);
        }

        FSPOptions fspOptions = new FSPOptions();
        fspOptions.load();

        try {
            // Custom actions appear in the order they are added: thumbs down then up by default,
            // reversed when ratings are swapped, and none when ratings are hidden.
            if (!Application.preferences().getHideRatings() && !Application.preferences().getHideRatingsPlayer()) {
                if (Application.preferences().getSwapRatings()) {
                    addThumbsUpAction(isThumbUp, extras);
                } else {
                    addThumbsDownAction(isThumbDown, extras);
                }

                if (Application.preferences().getSwapRatings()) {
                    addThumbsDownAction(isThumbDown, extras);
                } else {
                    addThumbsUpAction(isThumbUp, extras);
                }
            }

            if (isAndroidAuto) {
                stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(
                    CUSTOM_ACTION_SHUFFLE,
                    "toggleShuffle",
                    Application.preferences().getPlayerShuffle()
                        ? R.drawable.ic_shuffle_auto_on
                        : R.drawable.ic_shuffle_auto_off
                ).setExtras(extras).build());

                // The repeat preference picks the icon: 1 shows repeat-all, 2 repeat-one, and any
                // other value the plain repeat icon.
                int repeatMode = Application.preferences().getPlayerRepeat();

                int repeatIcon;
                switch (repeatMode) {
                    case 1:
                        repeatIcon = R.drawable.ic_repeat_all_auto;
                        break;
                    case 2:
                        repeatIcon = R.drawable.ic_repeat_one_auto;
                        break;
                    default:
                        repeatIcon = R.drawable.ic_repeat_auto;
                        break;
                }

                stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(
                    CUSTOM_ACTION_REPEAT,
                    "toggleRepeat",
                    repeatIcon
                ).setExtras(extras).build());
            }

            // An error within the display window overrides the state just built with STATE_ERROR
            // at position 0 and the stored message; the actions added above are kept.
            if (System.currentTimeMillis() - lastError < MESSAGE_DISPLAY_DELAY) {
                stateBuilder.setState(PlaybackStateCompat.STATE_ERROR, 0, 1.0f);
                stateBuilder.setErrorMessage(0, lastErrorMessage);
            }

            Application.log().addGeneral(TAG, "Setting playback state: " + debugMsg, DebugLogLevel.INFO);
            mediaSession.setPlaybackState(stateBuilder.build());

            // The notification is rebuilt with the last bitmap and posted; any exception here,
            // including one from a released notification manager, is logged, and the widget
            // broadcast below still runs.
            shownNotification = buildForegroundNotification(lastBitmapResource);
            notificationManager.notify(FOREGROUND_NOTIFICATION_ID, shownNotification);
        } catch (Exception ex) {
            Application.log().addGeneral(TAG, "Unable to update notification: " + ex.getMessage(), DebugLogLevel.WARN);
        }

        // The widget provider gets an update broadcast on every call, whether or not the session
        // update above succeeded.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setComponent(new ComponentName(getApplicationContext(), PlaybackWidgetProvider.class));
        sendBroadcast(intent);
    }
    //endregion

    //region Remote View Generator (Notification Content)
    private Notification buildForegroundNotification(Bitmap bitmap) {

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

        // Ongoing and not auto-cancelling, so a swipe or tap does not remove the playback
        // notification.
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setSmallIcon(R.drawable.ic_ibmono);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);

        // Asks the platform to show the foreground notification immediately rather than deferring
        // its display.
        notificationBuilder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);

        String artworkId = null;
        String trackTitle = "iBroadcast";
        String artistName = "No Track Loaded";

        SongParcelable songParcelable = Application.player().getCurrentSong();
        if (songParcelable != null) {
            trackTitle = songParcelable.getTrackTitle();
            artistName = songParcelable.getArtistName();

            // The artwork id is looked up only when the song lists artwork ids; otherwise
            // setRemoteViewsImage shows the placeholder.
            if (songParcelable.getArtworkIds() != null && !songParcelable.getArtworkIds().isEmpty()) {
                artworkId = JsonLookup.getArtworkId(songParcelable.getTrackId());
            }

            // The same retrying text as the metadata replaces the artist while the proxy reports
            // errors outside airplane mode.
            if (ProxyServer.getErrorCount(songParcelable.getTrackId()) > 0 && !SystemUtil.isAirplaneMode()) {
                artistName = getResources().getString(R.string.ib_lost_connection_retrying);
            }
        }

        // With media controls off, the custom layout is used for both the collapsed and expanded
        // views; from Android 12 onCreate turns media controls on, so this branch is not taken
        // there.
        if (!Application.preferences().getUseMediaControls()) {
            currentRemoteViews = getRemoteViews(
                R.layout.media_controls_layout,
                trackTitle,
                artistName
            );
            notificationBuilder.setCustomContentView(currentRemoteViews);
            notificationBuilder.setCustomBigContentView(currentRemoteViews);
        }

        // The tap target is the app's launch intent with its package cleared; a missing launch
        // intent reaches PendingIntent.getActivity as null.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());

        if (intent != null) {
            intent.setPackage(null);
        }

        // Start the main activity, not the dismissal action
        int mutableFlags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mutableFlags = PendingIntent.FLAG_MUTABLE;
        } else {
            mutableFlags = 0;
        }

        // Add a tap destination to the notification
        PendingIntent notifyTapInfoPendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            mutableFlags
        );
        notificationBuilder.setContentIntent(notifyTapInfoPendingIntent);


        if (Application.preferences().getUseMediaControls()) {
            FSPOptions fspOptions = new FSPOptions();
            fspOptions.load();

            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
            mediaStyle.setMediaSession(mediaSession.getSessionToken());
            // Compact indexes point into the action order built below: with ratings shown it is
            // thumb, previous, play or pause, next, thumb, so 1, 2, 3 select the transport
            // buttons; with ratings hidden only the three transport actions exist, at 0, 1, 2. In
            // a car with ratings shown all five indexes are requested.
            if (isAndroidAuto) {
                if (Application.preferences().getHideRatings() || Application.preferences().getHideRatingsPlayer()) {
                    mediaStyle.setShowActionsInCompactView(0, 1, 2);
                } else {
                    mediaStyle.setShowActionsInCompactView(0, 1, 2, 3, 4);
                }
            } else {
                if (Application.preferences().getHideRatings() || Application.preferences().getHideRatingsPlayer()) {
                    mediaStyle.setShowActionsInCompactView(0, 1, 2);
                } else {
                    mediaStyle.setShowActionsInCompactView(1, 2, 3);
                }
            }

            notificationBuilder.setStyle(mediaStyle);

            notificationBuilder.setContentTitle(trackTitle);
            notificationBuilder.setContentText(artistName);

            // The bitmap passed in, either cached artwork or the placeholder, becomes the large
            // icon; with null no large icon is set.
            if (bitmap != null) {
                notificationBuilder.setLargeIcon(bitmap);
            }

            // true = thumb up, false = thumb down, null = no rating
            Boolean thumbState = null;

            // Outline icons by default; the thumb that matches the current rating switches to its
            // filled variant.
            int thumbUpIcon = R.drawable.ic_remote_icon_thumb_up;
            int thumbDownIcon = R.drawable.ic_remote_icon_thumb_down;

            if (songParcelable != null) {
                Long rating = JsonLookup.getStarRating(songParcelable.getTrackId(), ContainerType.TRACK);
                if (RatingsUtil.isThumbsUp(rating)) {
                    thumbState = true;
                    thumbUpIcon = R.drawable.ic_remote_icon_thumb_up_fill;
                } else if (RatingsUtil.isThumbsDown(rating)) {
                    thumbState = false;
                    thumbDownIcon = R.drawable.ic_remote_icon_thumb_down_fill;
                }
            }

            // The leading thumb is down by default and up when ratings are swapped; the trailing
            // thumb added after next is the other one.
            if (!Application.preferences().getHideRatings() && !Application.preferences().getHideRatingsPlayer()) {
                if (Application.preferences().getSwapRatings()) {
                    addThumbsUpAction(notificationBuilder, thumbState, thumbUpIcon);
                } else {
                    addThumbsDownAction(notificationBuilder, thumbState, thumbDownIcon);
                }
            }

            // Transport buttons send media key events through MediaButtonReceiver PendingIntents,
            // which the session callback handles.
            notificationBuilder.addAction(
                R.drawable.cast_ic_expanded_controller_skip_previous,
                "Previous",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));

            // A single middle button shows Pause while playing and Play otherwise.
            if (Application.player().getPlayState()) {
                notificationBuilder.addAction(
                    R.drawable.cast_ic_expanded_controller_pause,
                    "Pause",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PAUSE)
                );
            } else {
                notificationBuilder.addAction(
                    R.drawable.cast_ic_expanded_controller_play,
                    "Play",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY)
                );
            }

            notificationBuilder.addAction(
                R.drawable.cast_ic_expanded_controller_skip_next,
                "Next",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
            );


            if (!Application.preferences().getHideRatings() && !Application.preferences().getHideRatingsPlayer()) {
                if (Application.preferences().getSwapRatings()) {
                    addThumbsDownAction(notificationBuilder, thumbState, thumbDownIcon);
                } else {
                    addThumbsUpAction(notificationBuilder, thumbState, thumbUpIcon);
                }
            }
        }

        Notification notification = notificationBuilder.build();

        // Artwork for the custom layout is loaded after build because the Glide NotificationTarget
        // needs the built Notification to re-post it when the image arrives.
        if (!Application.preferences().getUseMediaControls()) {
            setRemoteViewsImage(currentRemoteViews, artworkId, notification);
        }

        return notification;
    }
    //endregion

    //region Action Helpers
    private void addThumbsUpAction(Boolean up, Bundle extras) {
        // For the playback-state thumb: when the track is already thumbs-up the action becomes
        // THUMB_NONE with the filled icon, so pressing it clears the rating; otherwise THUMB_UP
        // with the outline icon. The Boolean is unboxed, so a null argument would throw.
        stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(
                up ? CUSTOM_ACTION_THUMB_NONE : CUSTOM_ACTION_THUMB_UP,
                "thumbsUp",
                up ? R.drawable.ic_remote_icon_thumb_up_fill : R.drawable.ic_remote_icon_thumb_up)
                .setExtras(extras)
                .build()
        );
    }

    private void addThumbsDownAction(Boolean down, Bundle extras) {
        stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(
                down ? CUSTOM_ACTION_THUMB_NONE : CUSTOM_ACTION_THUMB_DOWN,
                "thumbsDown",
                down ? R.drawable.ic_remote_icon_thumb_down_fill : R.drawable.ic_remote_icon_thumb_down)
                .setExtras(extras)
                .build());
    }

    /**
     * Notification thumb button: the intent sends RATE_TRACK back to this service with thumb.none
     * when the track is already thumbs-up, and thumb.up otherwise, including when there is no
     * rating.
     */
    private void addThumbsUpAction(NotificationCompat.Builder notificationBuilder, Boolean rating, int iconUpId) {
        Intent ratingIntent = new Intent(this, MusicMediaService.class);
        ratingIntent.putExtra("com.iBroadcast.MUSIC_MEDIA_ACTION", MusicMediaAction.RATE_TRACK);
        if (rating != null && rating) {
            ratingIntent.putExtra("com.iBroadcast.thumb.none", true);
        } else {
            ratingIntent.putExtra("com.iBroadcast.thumb.up", true);
        }

        // FLAG_UPDATE_CURRENT replaces the stored extras on each rebuild, so the button carries
        // the rating state of the latest notification.
        int flagsMutable = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flagsMutable = flagsMutable | PendingIntent.FLAG_MUTABLE;
        }

        // A foreground-service PendingIntent lets the press start this service even when it is not
        // running.
        PendingIntent pendingIntent = PendingIntent.getForegroundService(this, THUMBS_UP_REQUEST_CODE, ratingIntent, flagsMutable);
        notificationBuilder.addAction(iconUpId, "Thumb Up", pendingIntent);
    }


    private void addThumbsDownAction(NotificationCompat.Builder notificationBuilder, Boolean rating, int iconDownId) {
        Intent ratingIntent = new Intent(this, MusicMediaService.class);
        ratingIntent.putExtra("com.iBroadcast.MUSIC_MEDIA_ACTION", MusicMediaAction.RATE_TRACK);
        // Mirrors the thumbs-up helper: an existing thumbs-down (rating false) sends thumb.none,
        // and any other state, including null, sends thumb.down.
        if (rating != null && !rating) {
            ratingIntent.putExtra("com.iBroadcast.thumb.none", true);
        } else {
            ratingIntent.putExtra("com.iBroadcast.thumb.down", true);
        }

        int flagsMutable = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flagsMutable = flagsMutable | PendingIntent.FLAG_MUTABLE;
        }

        PendingIntent pendingIntent = PendingIntent.getForegroundService(this, THUMBS_DOWN_REQUEST_CODE, ratingIntent, flagsMutable);
        notificationBuilder.addAction(iconDownId, "Thumb Down", pendingIntent);
    }
    //endregion

    //region Update Player Controls from Remote View (Notification Content)
    private RemoteViews getRemoteViews(int layoutToInflate, String songTitle, String artistTitle) {
        // Builds the custom layout: title and artist text, the play or pause button for the
        // current state, a status icon, transport and close buttons, and thumb buttons whose
        // position depends on the swap preference.
        RemoteViews remoteViews = new RemoteViews(getPackageName(), layoutToInflate);
        remoteViews.setTextViewText(R.id.media_controls_title, songTitle);
        remoteViews.setTextViewText(R.id.media_controls_artist, artistTitle);

        // Only the button for the next action is visible and wired: while playing, Pause is shown
        // and Play is gone, and the reverse while paused.
        boolean isPlaying = BroadcastApplication.player().getPlayState();
        if (isPlaying) {
            lastPlaying = true;

            /* Set Play Status */
            remoteViews.setOnClickPendingIntent(R.id.media_controls_pause, MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PAUSE));
            remoteViews.setViewVisibility(R.id.media_controls_play, View.GONE);
            remoteViews.setViewVisibility(R.id.media_controls_pause, View.VISIBLE);

        } else {
            lastPlaying = false;

            /* Set Pause Status */
            remoteViews.setOnClickPendingIntent(R.id.media_controls_play, MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY));
            remoteViews.setViewVisibility(R.id.media_controls_pause, View.GONE);
            remoteViews.setViewVisibility(R.id.media_controls_play, View.VISIBLE);
        }

        // The muted icon is the default; for local playback the status view is shown only while
        // muted, and for a remote session the icon is chosen from the session's lowercased client
        // string, with an unknown client keeping the muted icon.
        remoteViews.setImageViewResource(R.id.media_controls_icon, R.drawable.ic_muted_white);
        if (HomeAudio.isConnectedToSelf()) {
            // Local playback: show the mute indicator only while muted.
            if (Application.player().isMuted()) {
                remoteViews.setViewVisibility(R.id.media_controls_mute_status, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.media_controls_mute_status, View.GONE);
            }
        } else {
            // A remote device is active: show the icon of its client type.
            Session connectedSession = HomeAudio.sessionManager.getConnectedSession();
            if (connectedSession != null && connectedSession.getClient() != null) {
                switch (connectedSession.getClient().toLowerCase()) {
                    case "chromecast":
                        remoteViews.setImageViewResource(R.id.media_controls_icon, R.drawable.ic_cast_white_24dp);
                        break;
                    case "android":
                    case "ios":
                        remoteViews.setImageViewResource(R.id.media_controls_icon, R.drawable.ic_phone_android_24px_white);
                        break;
                    case "website":
                        remoteViews.setImageViewResource(R.id.media_controls_icon, R.drawable.ic_computer_24px_white);
                        break;
                }
            }
            // For remote sessions the status view is shown whatever the client type.
            remoteViews.setViewVisibility(R.id.media_controls_mute_status, View.VISIBLE);
        }

        /* Set Forward Control */
        remoteViews.setOnClickPendingIntent(R.id.media_controls_next, MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));

        /* Set Previous Control */
        remoteViews.setOnClickPendingIntent(R.id.media_controls_previous, MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));

        /* Set Close Control */
        remoteViews.setOnClickPendingIntent(R.id.media_controls_close, MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP));

        boolean isThumbUp = false;
        boolean isThumbDown = false;

        SongParcelable songParcelable = Application.player().getCurrentSong();
        // Thumb icons are updated only when ratings are shown; the flags set here also pick the
        // none-or-rate extras for the intents below.
        if (songParcelable != null && !Application.preferences().getHideRatings() && !Application.preferences().getHideRatingsPlayer()) {
            Long rating = JsonLookup.getStarRating(songParcelable.getTrackId(), ContainerType.TRACK);
            if (RatingsUtil.isThumbsUp(rating)) {
                isThumbUp = true;
                updateThumbImage(remoteViews, true);
            } else if (RatingsUtil.isThumbsDown(rating)) {
                isThumbDown = true;
                updateThumbImage(remoteViews, false);
            } else {
                updateThumbImage(remoteViews, null);
            }
        }

        // Same extras rule as the notification helpers: an active thumb sends thumb.none to clear
        // it, an inactive one sends its own rating.
        Intent thumbDown = new Intent(this, MusicMediaService.class);
        thumbDown.putExtra("com.iBroadcast.MUSIC_MEDIA_ACTION", MusicMediaAction.RATE_TRACK);
        if (isThumbDown) {
            thumbDown.putExtra("com.iBroadcast.thumb.none", true);
        } else {
            thumbDown.putExtra("com.iBroadcast.thumb.down", true);
        }

        int flagsMutable = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flagsMutable = flagsMutable | PendingIntent.FLAG_MUTABLE;
        }


        PendingIntent pendingIntentDown = PendingIntent.getForegroundService(this, THUMBS_DOWN_REQUEST_CODE, thumbDown, flagsMutable);

        Intent thumbUp = new Intent(this, MusicMediaService.class);
        thumbUp.putExtra("com.iBroadcast.MUSIC_MEDIA_ACTION", MusicMediaAction.RATE_TRACK);
        if (isThumbUp) {
            thumbUp.putExtra("com.iBroadcast.thumb.none", true);
        } else {
            thumbUp.putExtra("com.iBroadcast.thumb.up", true);
        }

        flagsMutable = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flagsMutable = flagsMutable | PendingIntent.FLAG_MUTABLE;
        }

        PendingIntent pendingIntentUp = PendingIntent.getForegroundService(this, THUMBS_UP_REQUEST_CODE, thumbUp, flagsMutable);

        /* Set Control Visibility */
        FSPOptions fspOptions = new FSPOptions();
        fspOptions.load();
        // Swapped ratings put up on the left and down on the right; the default puts down on the
        // left and up on the right. INVISIBLE rather than GONE keeps the buttons' space when
        // ratings are hidden.
        if (Application.preferences().getSwapRatings()) {
            remoteViews.setViewVisibility(R.id.media_controls_thumbs_right, Application.preferences().getHideRatings() || Application.preferences().getHideRatingsPlayer() ? View.INVISIBLE : View.VISIBLE);
            remoteViews.setViewVisibility(R.id.media_controls_thumbs_left, Application.preferences().getHideRatings() || Application.preferences().getHideRatingsPlayer() ? View.INVISIBLE : View.VISIBLE);
            remoteViews.setOnClickPendingIntent(R.id.media_controls_thumbs_right, pendingIntentDown);
            remoteViews.setOnClickPendingIntent(R.id.media_controls_thumbs_left, pendingIntentUp);
        } else {
            remoteViews.setViewVisibility(R.id.media_controls_thumbs_left, Application.preferences().getHideRatings() || Application.preferences().getHideRatingsPlayer() ? View.INVISIBLE : View.VISIBLE);
            remoteViews.setViewVisibility(R.id.media_controls_thumbs_right, Application.preferences().getHideRatings() || Application.preferences().getHideRatingsPlayer() ? View.INVISIBLE : View.VISIBLE);
            remoteViews.setOnClickPendingIntent(R.id.media_controls_thumbs_left, pendingIntentDown);
            remoteViews.setOnClickPendingIntent(R.id.media_controls_thumbs_right, pendingIntentUp);
        }

        return remoteViews;
    }
    //endregion

    //region Artwork Loader
    private void setRemoteViewsImage(RemoteViews remoteViews, String artworkId, Notification notification) {
        // No artwork id means the placeholder is set directly and no network load is started.
        if (artworkId == null || artworkId.isEmpty()) {
            remoteViews.setImageViewResource(R.id.media_controls_image, R.mipmap.placeholder_300);
            return;
        }

        // The image is loaded only when notification permission is granted, since the
        // NotificationTarget posts the notification again itself once the bitmap arrives;
        // otherwise the layout keeps the image it was inflated with.
        if (ActivityCompat.checkSelfPermission(MusicMediaService.this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {

            NotificationTarget simpleTarget = new NotificationTarget(
                MusicMediaService.this,
                R.id.media_controls_image,
                remoteViews,
                notification,
                FOREGROUND_NOTIFICATION_ID
            );

            try {
                // The URL is the artwork endpoint, then the artwork id, then the large-size
                // suffix.
                String artworkUrl = Application.api().getEndpointManager().getEndpoints().getArtwork() + artworkId + ImageSizeType.LARGE.getSuffix();
                Application.log().addGeneral(TAG, "Fetching image (setRemoteViewsImage): " + artworkUrl, DebugLogLevel.DEBUG);

                Glide
                    .with(this)
                    .asBitmap()
                    .load(artworkUrl)
                    .apply(new GlideRequestObject(true))
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(final GlideException e, final Object model, final Target<Bitmap> target, final boolean isFirstResource) {
                            Application.log().addGeneral(TAG, "Glide was unable to load image from network", DebugLogLevel.WARN);
                            remoteViews.setImageViewResource(R.id.media_controls_image, R.mipmap.placeholder_300);
                            // Returning false lets Glide still deliver the failure to the target
                            // after the placeholder is set.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(final Bitmap resource, final Object model, final Target<Bitmap> target, final DataSource dataSource, final boolean isFirstResource) {
                            // Returning false lets the NotificationTarget receive the bitmap and
                            // re-post the notification.
                            return false;
                        }
                    })
                    .into(simpleTarget);
            } catch (Exception ex) {
                Application.log().addGeneral(TAG, "Unable to load notification graphic " + ex.getMessage(), DebugLogLevel.ERROR);
                Application.log().silentFail(ex);
            }
        }
    }

    private void updateThumbImage(RemoteViews remoteViews, Boolean thumbUp) {
        // Null when no custom layout has been built yet, in which case there are no icons to
        // change.
        if (remoteViews == null) {
            return;
        }

        FSPOptions fspOptions = new FSPOptions();
        fspOptions.load();

        // Swapped layout: up on the left, down on the right; default: up on the right, down on the
        // left. The filled icon marks the given rating, for example true in the default layout
        // fills the right thumb and leaves the left outline, and null leaves both outline.
        if (Application.preferences().getSwapRatings()) {
            if (thumbUp == null) {
                remoteViews.setImageViewResource(R.id.media_controls_thumbs_left, R.drawable.ic_remote_icon_thumb_up);
                remoteViews.setImageViewResource(R.id.media_controls_thumbs_right, R.drawable.ic_remote_icon_thumb_down);
            } else {
                if (thumbUp) {
                    remoteViews.setImageViewResource(R.id.media_controls_thumbs_left, R.drawable.ic_remote_icon_thumb_up_fill);
                    remoteViews.setImageViewResource(R.id.media_controls_thumbs_right, R.drawable.ic_remote_icon_thumb_down);
                } else {
                    remoteViews.setImageViewResource(R.id.media_controls_thumbs_left, R.drawable.ic_remote_icon_thumb_up);
                    remoteViews.setImageViewResource(R.id.media_controls_thumbs_right, R.drawable.ic_remote_icon_thumb_down_fill);
                }
            }
        } else {
            if (thumbUp == null) {
                remoteViews.setImageViewResource(R.id.media_controls_thumbs_right, R.drawable.ic_remote_icon_thumb_up);
                remoteViews.setImageViewResource(R.id.media_controls_thumbs_left, R.drawable.ic_remote_icon_thumb_down);
            } else {
                if (thumbUp) {
                    remoteViews.setImageViewResource(R.id.media_controls_thumbs_right, R.drawable.ic_remote_icon_thumb_up_fill);
                    remoteViews.setImageViewResource(R.id.media_controls_thumbs_left, R.drawable.ic_remote_icon_thumb_down);
                } else {
                    remoteViews.setImageViewResource(R.id.media_controls_thumbs_right, R.drawable.ic_remote_icon_thumb_up);
                    remoteViews.setImageViewResource(R.id.media_controls_thumbs_left, R.drawable.ic_remote_icon_thumb_down_fill);
                }
            }
        }
    }
    //endregion

    //region Media State Updaters
    public void showLoginRequirementState() {
        // Publishes an authentication-expired error so car and browser clients show the sign-in
        // message; with no session nothing is shown.
        if (mediaSession != null) {
            stateBuilder = new PlaybackStateCompat.Builder().setActions(getPlayStateActions());
            stateBuilder.setState(PlaybackStateCompat.STATE_ERROR, 0, 1.0f);
            stateBuilder.setErrorMessage(
                PlaybackStateCompat.ERROR_CODE_AUTHENTICATION_EXPIRED,
                "Please login to your iBroadcast account before using Android Auto"
            );
            mediaSession.setPlaybackState(stateBuilder.build());
        }
    }

    /**
     * Reports a failed voice or search request as an application error naming the query; unlike
     * the login state this builder sets no actions.
     */
    private void showSearchNotFound(String query) {
        if (mediaSession != null) {
            stateBuilder = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_ERROR, 0, 1.0f)
                .setErrorMessage(
                    PlaybackStateCompat.ERROR_CODE_APP_ERROR,
                    "Unable to find tracks for '" + query + "'"
                );
            mediaSession.setPlaybackState(stateBuilder.build());
        }
    }

    private long getPlayStateActions() {
        // The capability bitmask published with each state; clients enable their buttons and voice
        // search from these flags.
        return PlaybackStateCompat.ACTION_PLAY |
            PlaybackStateCompat.ACTION_PAUSE |
            PlaybackStateCompat.ACTION_PLAY_PAUSE |
            PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
            PlaybackStateCompat.ACTION_SEEK_TO |
            PlaybackStateCompat.ACTION_SET_REPEAT_MODE |
            PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE;
    }
    //endregion

    //region Playback Controller
    private void play() {
        // Requires a loaded database and a current song; otherwise the request is ignored without
        // a state update. setState afterwards pushes the change to the play-queue session.
        if (Application.db() != null && Application.db().getLoaded() && Application.player().getCurrentSong() != null) {
            Application.player().play();
            updatePlaybackState();
            setState();
        }
    }

    private void pause() {
        // Pauses only while the player reports playing, so a pause while paused leaves the state
        // untouched.
        if (Application.player() != null && Application.player().getPlayState()) {
            Application.player().pause(true);
            updatePlaybackState();
            setState();
        }
    }

    /** Runs the action through the player's skip scheduling when scheduled, otherwise right away. */
    private void openOrSchedule(final boolean scheduled, final Runnable action) {
        if (scheduled) {
            Application.player().scheduleSkipOpen(action);
        } else {
            action.run();
        }
    }

    /**
     * With repeat ONE and a loaded song the current track is reopened. Otherwise the queue
     * supplies the next track: a low-rated one is skipped, an empty queue unloads the player, the
     * last track wraps on repeat ALL and is loaded paused on repeat NONE, and any other track
     * plays. scheduled is true for button presses and false for end-of-file and rating skips.
     */
    private void next(final boolean scheduled) {
        Application.log().addGeneral(TAG, "NEXT()", DebugLogLevel.DEBUG);

        if (Application.player() == null) {
            Application.log().addGeneral(TAG, "next - Player unavailable", DebugLogLevel.ERROR);
            return;
        }

        Long currentTrackId = Application.player().getCurrentSong() == null ? null : Application.player().getCurrentSong().getTrackId();
        boolean isLastTrack = Application.queue().isLastTrack(currentTrackId);

        Application.log().addGeneral(TAG, "IsLastTrack: " + isLastTrack, DebugLogLevel.DEBUG);
        RepeatState repeatState = RepeatState.getRepeatState(Application.preferences().getPlayerRepeat());

        if (repeatState.equals(RepeatState.ONE) && Application.player().getCurrentSong() != null) {
            Application.log().addGeneral(TAG, "Repeat the current track", DebugLogLevel.DEBUG);
            SongParcelable currentTrack = JsonQuery.getSongParcelable(Application.player().getCurrentSong().getTrackId());
            openOrSchedule(scheduled, () -> Application.player().openAndPlay(currentTrack, true, null));
        } else {
            Long nextTrackId = Application.queue().requestNextTrack();
            Long rating = JsonLookup.getStarRating(nextTrackId, ContainerType.TRACK);

            // With skip-low-rated on and ratings visible, a next track rated 1 is skipped by
            // recursing while the queue index is below the last position, and the player pauses at
            // the end. For index 3 of 5, 3 < 4 so next runs again; this path returns before the
            // queue and state refresh below.
            if (Application.preferences().getSkipLowRatedTracks() && rating != null && rating == 1 && !Application.preferences().getHideRatings()) {
                SnackbarManager.show(getResources().getString(R.string.ib_queue_skipping_low_rated_track), null, false);
                if (Application.queue().getCurrentPlaylistIndex() < Application.queue().getCount() - 1) {
                    next(scheduled);
                } else {
                    pause();
                }

                return;
            }


            // No next track or an empty queue unloads the player and saves the queue.
            if (nextTrackId == null || Application.queue().getCount() <= 0) {
                Application.log().addGeneral(TAG, "Next: unload track", DebugLogLevel.DEBUG);
                Application.player().unloadTrack(false, true);
                Application.queue().save();
            } else {
                SongParcelable nextTrack = JsonQuery.getSongParcelable(nextTrackId);

                if (isLastTrack) {
                    switch (repeatState) {
                        case ALL:
                            Application.log().addGeneral(TAG, "Next: open and play (a)", DebugLogLevel.DEBUG);
                            openOrSchedule(scheduled, () -> Application.player().openAndPlay(nextTrack, true, null));
                            break;
                        // On the last track with repeat NONE the player pauses first and then
                        // loads the next track without playing it.
                        case NONE:
                            openOrSchedule(scheduled, () -> {
                                Application.player().pause(false);
                                Application.player().open(nextTrack, true, true, null);
                            });

                            break;
                    }
                } else {

                    Application.log().addGeneral(TAG, "Next: open and play (b)", DebugLogLevel.DEBUG);
                    openOrSchedule(scheduled, () -> Application.player().openAndPlay(nextTrack, true, null));
                }
            }
        }

        // The queue, state and socket are refreshed after every path that reaches the end.
        updateQueue();
        updatePlaybackState();
        setState();
    }

    private void previous() {
        Application.log().addGeneral(TAG, "PREVIOUS()", DebugLogLevel.DEBUG);

        if (Application.player() == null) {
            Application.log().addGeneral(TAG, "previous - Player unavailable", DebugLogLevel.ERROR);
            return;
        }

        // Within the first 5 seconds, and outside an up-next queue, previous moves to the earlier
        // track; otherwise it restarts the current one. At 3 s it goes back a track, at 12 s it
        // seeks to 0, and in an up-next queue it seeks to 0 at any position.
        if (Application.player().getPositionSeconds() < 5
            && !Application.queue().getCurrentQueueType().equals(QueueType.UP_NEXT)
        ) {
            Long previousTrackId = Application.queue().requestPreviousTrack();

            if (previousTrackId != null) {
                SongParcelable previousTrack = JsonQuery.getSongParcelable(previousTrackId);

                // The previous track keeps the current play state: opened and played while
                // playing, opened paused otherwise, both through the skip scheduler.
                if (Application.player().isPlaying()) {
                    Application.log().addGeneral(TAG, "previous: open and play", DebugLogLevel.DEBUG);
                    Application.player().scheduleSkipOpen(
                        () -> Application.player().openAndPlay(previousTrack, true, null)
                    );
                } else {
                    Application.log().addGeneral(TAG, "previous: open", DebugLogLevel.DEBUG);
                    Application.player().scheduleSkipOpen(
                        () -> Application.player().open(previousTrack, true, true, null)
                    );
                }

                AnswersManager.logPlayback(previousTrack.getTrackId());
            } else {
                // With no earlier track the player is unloaded and the queue saved.
                Application.player().unloadTrack(false, true);
                Application.queue().save();
            }
        } else {
            Application.log().addGeneral(TAG, "previous: set position to 0", DebugLogLevel.DEBUG);
            Application.player().setPosition(0D);
        }

        updateQueue();
        updatePlaybackState();
        setState();
    }
    //endregion

    //region Media Request Handlers
    private void setState() {
        // Pushes local state through HomeAudio, then reconnects the play-queue socket with 5
        // retries when it is not connected and no ActionActivity has started.
        HomeAudio.setState(null, false);

        if (Server.isConnected() || ActionActivity.getHasActivityStarted()) {
            return;
        }

        Application.log().addGeneral(TAG, "Setting responseListener to MediaMusicService and reconnecting PQ", DebugLogLevel.INFO);
        // The service claims the response listener before reconnecting so incoming state reaches
        // onProcessState.
        Listener.responseListener = this;
        Server.setIsShuttingDown(false);
        connectHomeAudio(HomeAudio.getConnectedSessionId(), 5L);
    }
    //endregion

    //region Update Ratings
    private void setRating(Long rating, Long trackId) {
        // Requires a loaded song even though a track id is passed, so ratings sent while nothing
        // is loaded are dropped.
        if (Application.player().getCurrentSong() != null) {
            ContainerData add = new ContainerData(null, ContainerType.TRACK, null, trackId, null, null);

            // A thumbs-down (rating 1) on the playing track with skip-low-rated on skips
            // immediately, unscheduled, before the rating is stored.
            if (add.getContainerType().equals(ContainerType.TRACK) && rating == 1 && Application.player().getCurrentSong() != null && Application.player().getCurrentSong().getTrackId().equals(add.getContainerId()) && Application.preferences().getSkipLowRatedTracks()) {
                next(false);
            }

            // After the rating task completes, pending ratings, when the ratings store reports a
            // non-zero count, are sent; on completion the state is rebuilt so the thumbs refresh
            // and RATE_TRACK_UPDATED is broadcast.
            new SetRatingTask(add, rating, () -> {
                if (Application.ratings().getCount() > 0) {
                    Application.log().addUI(TAG, "Send Ratings", DebugLogLevel.INFO);

                    new UpdateRatingsTask(() -> {
                        updatePlaybackState();

                        Intent intent = new Intent("com.galtario.iblib.media.command");
                        intent.putExtra("com.galtario.iblib.media.command.type", MediaCommandType.RATE_TRACK_UPDATED);
                        LocalBroadcastManager.getInstance(Application.getContext()).sendBroadcast(intent);
                    }).execute();

                }
            }).execute();
        }
    }
    //endregion

    //region Add Media to Queue and Open Media Request Based on Previous Media State
    private void addTracksToQueue(ContainerData add) {

        // Queues the container's tracks, then decides whether to start playback: only when the
        // queue was overwritten, nothing is loaded, or a single track was added with the play
        // queue disabled. Otherwise the queue and state are refreshed and, for playlists longer
        // than one, the change is synced through setState.
        new AddToPlayQueueTask(true, add, (message, tracks, overwriteCurrentQueue, isShuffle) -> {

            // An empty result shows a message and returns without refreshing the queue or state.
            if (tracks.length == 0) {
                SnackbarManager.show("No tracks found", null, false);
                return;
            }

            boolean playerUpdated = false;
            if (overwriteCurrentQueue || BroadcastApplication.player().getCurrentSong() == null || (add.getContainerType().equals(ContainerType.TRACK) && !Application.preferences().getPlayQueueEnabled())) {

                if (add.getContainerType().equals(ContainerType.TRACK) && !Application.preferences().getPlayQueueEnabled()) {
                    // Finds where the requested track sits in the returned list, defaulting to 0;
                    // with tracks [10, 20, 30] and container id 20 the index is 1, so track 20
                    // plays when shuffle is off.
                    int trackFoundIndex = 0;
                    for (int i = 0; i < tracks.length; i++) {
                        Long track = (Long) tracks[i];

                        if (add.getContainerId() != null && add.getContainerId().equals(track)) {
                            trackFoundIndex = i;
                        }
                    }

                    if (Application.preferences().getPlayerShuffle() && Application.queue().getQueueShuffled() != null) {
                        if (!Application.queue().getQueueShuffled().isEmpty()) {
                            // With shuffle on and the queue overwritten, the requested track is
                            // located in the shuffled order and played; for a non-track container
                            // the first shuffled entry plays.
                            if (overwriteCurrentQueue) {

                                if (add.getContainerType().equals(ContainerType.TRACK)) {
                                    playSong(
                                        Application.queue().getQueueShuffled().get(Application.queue().getQueueShuffled().indexOf(add.getContainerId()))
                                    );
                                } else {
                                    playSong(Application.queue().getQueueShuffled().get(0));
                                }
                            } else {
                                // When appending a track while nothing is loaded, it is swapped to
                                // the front of the shuffled order so the first-entry play below
                                // starts it.
                                if (add.getContainerType().equals(ContainerType.TRACK) && BroadcastApplication.player().getCurrentSong() == null) {
                                    Collections.swap(
                                        Application.queue().getQueueShuffled(), 0,
                                        Application.queue().getQueueShuffled().indexOf(add.getContainerId())
                                    );
                                }

                                playSong(Application.queue().getQueueShuffled().get(0));
                            }

                            playerUpdated = true;
                        }
                    } else {
                        playSong(tracks[trackFoundIndex]);
                        playerUpdated = true;
                    }


                } else {

                    // For containers, a single track plays directly; several tracks play tracks[0]
                    // when shuffle is off or the queue was overwritten, and otherwise the first
                    // shuffled entry. An empty shuffled list leaves playerUpdated false.
                    if (tracks.length == 1) {
                        playSong(tracks[0]);
                        playerUpdated = true;
                    } else {

                        if (Application.preferences().getPlayerShuffle()) {
                            if (!Application.queue().getQueueShuffled().isEmpty()) {
                                if (overwriteCurrentQueue) {
                                    playSong(tracks[0]);
                                } else {
                                    playSong(Application.queue().getQueueShuffled().get(0));
                                }

                                playerUpdated = true;
                            }
                        } else {
                            playSong(tracks[0]);
                            playerUpdated = true;
                        }
                    }
                }
            }

            updateQueue();
            updatePlaybackState();

            // The socket is synced only for playlists longer than one and when this callback did
            // not start playback itself.
            if (Application.queue().getPlaylist().size() > 1) {
                if(!playerUpdated){
                    setState();
                }
            }
        }).execute();
    }

    private void playSong(Long id) {
        SongParcelable songParcelable = JsonQuery.getSongParcelable(id);
        // The queue's current track is set before opening, and the song is opened from the start
        // with playback on.
        Application.queue().setCurrentTrack(songParcelable, null);
        Application.player().openAndPlay(songParcelable, true, null);

        // With smart pause on, a stored bookmark seeks the track after it opens; the bookmark
        // holds seconds and the player takes milliseconds, so 42.5 becomes 42500.
        if (Application.preferences().getSmartPause()) {
            new BookmarksCheckTask(
                ContainerData.createTrackContainer(id), null,
                (resultId, bookmark, message) -> {
                    if (resultId != null) {
                        Double resumeFromPoint = bookmark.getPosition() * 1000;
                        Application.log().addUI(TAG, "Resume smart pause: " + resumeFromPoint, DebugLogLevel.INFO);
                        Application.player().setPosition(resumeFromPoint);
                    }
                }
            ).execute();
        }

        updateQueue();
        updatePlaybackState();
        AnswersManager.logPlayback(id);
    }
    //endregion

    //region Broadcast Listeners (Manage Core Playback State)
    public class BecomingNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Audio-becoming-noisy (such as headphones being unplugged) pauses only local
            // playback: when the socket is disconnected or the connected session is this device.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                BroadcastApplication.log().addGeneral(TAG, "Becoming Noisy", DebugLogLevel.INFO);

                if (!Server.isConnected() || HomeAudio.isConnectedToSelf()) {
                    pause();
                }
            }
        }
    }

    private BroadcastReceiver mediaCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles local media commands from elsewhere in the app; an intent without a command
            // type is ignored.
            if (intent.getAction() != null && intent.getAction().equals("com.galtario.iblib.media.command")) {
                MediaCommandType mediaCommandType = (MediaCommandType) intent.getSerializableExtra("com.galtario.iblib.media.command.type");

                if (mediaCommandType == null) {
                    return;
                }

                switch (mediaCommandType) {
                    case END_MEDIA_SESSION:
                        endMediaSession();
                        break;
                    case START_MEDIA_SESSION:
                        startMediaSession();
                        break;
                    case SHOW_ERROR:
                        // The error is recorded but not shown here; it appears if a state rebuild
                        // runs within the display window, and errorDisplayRunnable rebuilds once
                        // the window ends.
                        lastError = System.currentTimeMillis();
                        lastErrorMessage = intent.getStringExtra("com.galtario.iblib.media.command.error.msg");
                        errorDisplayHandler.postDelayed(errorDisplayRunnable, MESSAGE_DISPLAY_DELAY);
                        break;
                    case UPDATE:
                        boolean hasUpdatedPlaybackState = intent.getBooleanExtra("com.galtario.iblib.media.command.state.playback", false);
                        boolean hasUpdatedTrack = intent.getBooleanExtra("com.galtario.iblib.media.command.state.track", false);
                        boolean seeked = intent.getBooleanExtra("com.galtario.iblib.media.command.state.didseek", false);

                        // A track change republishes the queue; a track, play-state or seek change
                        // rebuilds the playback state.
                        if (hasUpdatedTrack) {
                            updateQueue();
                        }

                        if (hasUpdatedTrack || hasUpdatedPlaybackState || seeked) {
                            updatePlaybackState();
                        }
                        break;
                    case NEXT:
                        Application.log().addGeneral(TAG, "MediaReceiver: NEXT eof: " + intent.hasExtra("com.galtario.iblib.media.command.was.eof"), DebugLogLevel.INFO);
                        // Skips without the eof extra go through the scheduled skip path.
                        boolean isFirstBtnNext = !intent.hasExtra("com.galtario.iblib.media.command.was.eof");
                        next(isFirstBtnNext);
                        break;
                    default:
                        break;
                }
            }
        }
    };
    //endregion

    //region Media Session Callback Handler
    public class MediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public boolean onMediaButtonEvent(Intent intent) {

            // Handles play and pause keys here on key-down; key-ups, other keys such as next and
            // previous, and play-pause or headset-hook below API 27 go to the default handling,
            // which calls onSkipToNext and the other callbacks.
            KeyEvent ke = intent == null ? null : (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (ke == null || ke.getAction() != KeyEvent.ACTION_DOWN) {
                return super.onMediaButtonEvent(intent);
            }

            int keyCode = ke.getKeyCode();
            boolean isHid = keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_HEADSETHOOK;
            if (isHid && Build.VERSION.SDK_INT < 27) {
                return super.onMediaButtonEvent(intent);
            }

            if (keyCode != KeyEvent.KEYCODE_MEDIA_PLAY && keyCode != KeyEvent.KEYCODE_MEDIA_PAUSE && !isHid) {
                return super.onMediaButtonEvent(intent);
            }

            // Repeats of a held key are consumed without acting, so holding a button does not
            // toggle playback repeatedly.
            if (ke.getRepeatCount() != 0) {
                return true;
            }

            boolean isPlaying = Application.player() != null && Application.player().getPlayState();
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    Application.log().addUI(TAG, "onMediaButtonEvent: PLAY (playState: " + isPlaying + ")", DebugLogLevel.INFO);
                    onPlay();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    Application.log().addUI(TAG, "onMediaButtonEvent: PAUSE (playState: " + isPlaying + ")", DebugLogLevel.INFO);
                    // PAUSE while not playing starts playback, so a pause key behaves as a toggle;
                    // play-pause and headset-hook toggle the same way in the default branch.
                    if (isPlaying) {
                        onPause();
                    } else {
                        onPlay();
                    }
                    return true;
                default:
                    Application.log().addUI(TAG, "onMediaButtonEvent: PLAY_PAUSE (playState: " + isPlaying + ")", DebugLogLevel.INFO);
                    if (isPlaying) {
                        onPause();
                    } else {
                        onPlay();
                    }
                    return true;
            }
        }

        @Override
        public void onPrepare() {
            // The prepare callbacks only log; no player or queue state changes on prepare.
            Application.log().addGeneral(TAG, "onPrepare", DebugLogLevel.DEBUG);

        }

        @Override
        public void onPrepareFromMediaId(String mediaId, Bundle extras) {
            Application.log().addGeneral(TAG, "onPrepareFromMediaId " + mediaId, DebugLogLevel.DEBUG);
        }

        @Override
        public void onPrepareFromSearch(String query, Bundle extras) {
            Application.log().addGeneral(TAG, "onPrepareFromSearch " + query, DebugLogLevel.DEBUG);
        }

        @Override
        public void onPrepareFromUri(Uri uri, Bundle extras) {
            Application.log().addGeneral(TAG, "onPrepareFromUri " + uri.toString(), DebugLogLevel.DEBUG);
        }

        @Override
        public void onPlay() {
            Application.log().addUI(TAG, "onPlay", DebugLogLevel.DEBUG);
            play();
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            //  Content ID Formats
            //  Genres: genres_%genre_id%_artist_name (4th position only included if artist view)
            //  Playlists: playlists_%playlist_id%
            //  Artists: artists_%artist_id% (artist sorted albums returned)
            //  Albums: albums_%album_id%
            //  Queue: queue_%track_id%
            Application.log().addUI(TAG, "onPlayFromMediaId " + mediaId, DebugLogLevel.DEBUG);
            String[] params;
            Long trackId = null;
            ContainerData add;

            // With the reset-shuffle preference on, shuffle is turned off before each play-from-id
            // request.
            if (Application.preferences().getPlayerResetShuffle()) {
                Application.preferences().setPlayerShuffle(false);
            }

            // Ids containing an underscore are parsed by prefix; any other id is taken as a bare
            // track id below.
            if (mediaId.contains("_")) {
                params = mediaId.split("_");

                switch (params[0]) {
                    case "queue":
                        // "queue_77" sets track 77 as current and syncs, and trackId stays set so
                        // the block after the switch opens and plays it.
                        trackId = LongUtil.validateLong(params[1]);
                        SongParcelable songParcelable = JsonQuery.getSongParcelable(trackId);
                        Application.queue().setCurrentTrack(songParcelable, null);

                        updateQueue();
                        setState();
                        break;
                    case "genres":
                        add = new ContainerData(SortType.GENRE_A_Z, ContainerType.GENRE, null, null, null, null);

                        // Genre ids carry an optional artist name as the third part, used as a
                        // filter argument; the matching tracks are attached and the container is
                        // retyped as TRACK with the genre id before queueing.
                        if (params.length > 2) {
                            add.getFilterArgs().add(params[2]);
                        } else {
                            add.getFilterArgs().add("");
                        }

                        add.setTracks(JsonQuery.getTracks(add, null, true, false, false));
                        add.setContainerType(ContainerType.TRACK);
                        add.setContainerId(LongUtil.validateLong(params[1]));
                        addTracksToQueue(add);
                        setState();
                        break;
                    case "playlists":
                        Long playlistId = LongUtil.validateLong(params[1]);
                        ContainerData addPlaylist = new ContainerData(SortType.PLAYLIST_A_Z, ContainerType.PLAYLIST, null, playlistId, null, null);

                        // A playlist id that names a folder is queued as a folder container.
                        if (JsonLookup.isPlaylistFolder(playlistId)) {
                            addPlaylist.setContainerType(ContainerType.PLAYLIST_FOLDER);
                        }

                        addTracksToQueue(addPlaylist);
                        setState();
                        break;
                    case "albums":
                        add = new ContainerData(SortType.ALBUM_NAME_A_Z, ContainerType.ALBUM, null, LongUtil.validateLong(params[1]), null, null);
                        addTracksToQueue(add);
                        setState();
                        break;
                    case "artists":
                        add = new ContainerData(SortType.ARTIST_NAME_A_Z, ContainerType.ARTIST, null, LongUtil.validateLong(params[1]), null, null);
                        // Artist and album-artist containers are sorted by year ascending before
                        // queueing.
                        add.setViewSortPreference(new ViewSortPreference(ViewSortType.YEAR, ViewSortTypeOrder.ASC, 0L));
                        addTracksToQueue(add);
                        setState();
                        break;
                    case "albumartists":
                        add = new ContainerData(SortType.ALBUM_ARTIST_NAME_A_Z, ContainerType.ALBUM_ARTIST, null, LongUtil.validateLong(params[1]), null, null);
                        add.setViewSortPreference(new ViewSortPreference(ViewSortType.YEAR, ViewSortTypeOrder.ASC, 0L));
                        addTracksToQueue(add);
                        setState();
                        break;
                    case "tags":
                        // Tag ids use the third part both as the initial id and as the filter
                        // argument, then the container becomes TRACK with the second part as its
                        // id: "tags_5_9" filters by "9" and ends with container id 5.
                        add = new ContainerData(SortType.TAGS_ASC, ContainerType.TAGS, null, LongUtil.validateLong(params[2]), null, null);
                        add.getFilterArgs().add(params[2]);
                        add.setTracks(JsonQuery.getTracks(add, null, true, false, false));
                        add.setContainerType(ContainerType.TRACK);
                        add.setContainerId(LongUtil.validateLong(params[1]));
                        addTracksToQueue(add);
                        setState();
                        break;
                    case "shuffle":
                        ContainerType containerType;
                        // The shuffle kind maps to a container type, an unknown kind becoming
                        // TRACK; a random container is loaded asynchronously, its tracks are
                        // queued, and its first track is opened and played right away.
                        switch (params[1]) {
                            case "dateuploaded":
                                containerType = ContainerType.DATE_ADDED;
                                break;
                            case "genre":
                                containerType = ContainerType.GENRE;
                                break;
                            case "album":
                                containerType = ContainerType.ALBUM;
                                break;
                            case "playlist":
                                containerType = ContainerType.PLAYLIST;
                                break;
                            case "trackartist":
                                containerType = ContainerType.ARTIST;
                                break;
                            case "albumartist":
                                containerType = ContainerType.ALBUM_ARTIST;
                                break;
                            default:
                                containerType = ContainerType.TRACK;
                                break;
                        }

                        new LoadRandomContainerTask(containerType, new LoadRandomContainerTask.LoadRandomContainerListener() {
                            @Override
                            public void onComplete(Long[] tracks) {

                                ContainerData add = ContainerData.createPlayQueueContainer();
                                add.setTracks(tracks);
                                addTracksToQueue(add);

                                SongParcelable song = JsonQuery.getSongParcelable(tracks[0]);
                                Application.log().addGeneral(TAG, "playing track after adding tracks to queue", DebugLogLevel.DEBUG);
                                Application.player().openAndPlay(song, true, null);
                                setState();
                            }

                            @Override
                            public void onError(String errorMessage) {
                                SnackbarManager.show(errorMessage, null, false);
                            }
                        }).execute();

                        break;
                    case "home":
                        // params[1] indexes the home rows and params[2] the selected item within
                        // the row.
                        SuggestionEngineHome suggestionEngineHome = Application.homeContentDataFile().getHomes()[Integer.parseInt(params[1])];
                        if (suggestionEngineHome.getRowType() != null && suggestionEngineHome.getRowType().equals(HomeRowType.TRACK.getType())) {
                            Application.log().addGeneral(TAG, "PLAYING TRACK " + params[1] + " " + params[2], DebugLogLevel.DEBUG);
                            List<String> trackIds = new ArrayList<>();

                            // Start at the selected item and wrap around to the items before it
                            int startIndex = Integer.parseInt(params[2]);
                            // Track rows queue from the selected item to the end and then wrap to
                            // the items before it: with five items and a start of 2 the order is
                            // 2, 3, 4, 0, 1; null items are skipped.
                            for (int i = startIndex; i < suggestionEngineHome.getItemCount(); i++) {
                                JsonElement item = suggestionEngineHome.getItem(i);
                                if (item != null) {
                                    trackIds.add(item.getAsString());
                                }
                            }
                            for (int i = 0; i < startIndex; i++) {
                                JsonElement item = suggestionEngineHome.getItem(i);
                                if (item != null) {
                                    trackIds.add(item.getAsString());
                                }
                            }

                            if (!trackIds.isEmpty()) {
                                add = ContainerData.createHomeContainer(null);
                                add.setTracks(trackIds.toArray());
                                addTracksToQueue(add);
                            }
                        } else if (suggestionEngineHome.getRowType() != null && suggestionEngineHome.getRowType().equals(HomeRowType.CONTAINER.getType())) {
                            // Container rows query tracks with the row and item indexes as filter
                            // arguments and queue them only when some are found.
                            Application.log().addGeneral(TAG, "PLAYING CONTAINER " + params[1] + " " + params[2], DebugLogLevel.DEBUG);
                            ContainerData addHomeContainer = ContainerData.createHomeContainer(null);
                            addHomeContainer.setFilterArgs(Arrays.asList(params[1], params[2]));
                            Object[] containerTracks = JsonQuery.getTracks(addHomeContainer, null, false, true, false);

                            if (containerTracks.length > 0) {
                                addHomeContainer.setTracks(containerTracks);
                                addTracksToQueue(addHomeContainer);
                            }
                        }
                        setState();
                        break;
                }
            } else {
                // A bare id is parsed as a track id and played below.
                trackId = LongUtil.validateLong(mediaId);
            }

            // Ids that resolved to a single track are opened and played directly, after which the
            // queue and state are refreshed.
            if (trackId != null) {
                Application.player().openAndPlay(JsonQuery.getSongParcelable(trackId), true, null);
                updateQueue();
                updatePlaybackState();
            }
        }

        // Response to request from Android device's assistant.
        @Override
        public void onPlayFromSearch(String request, Bundle extras) {
            // A null request is treated as empty. An empty query plays the loaded track, or queues
            // and plays random tracks when nothing is loaded; a non-empty query replaces the queue
            // with the search results and plays the first.
            String parsed = request != null ? MusicMediaData.prepSearchString(request) : "";
            Application.log().addUI(TAG, "onPlayFromSearch (parsed request): `" + parsed + "` (raw query): `" + request + "`", DebugLogLevel.INFO);

            if (parsed.isEmpty()) {
                if (Application.player() != null && Application.player().getCurrentSong() != null) {
                    // Play Something: play the currently loaded track
                    Application.log().addGeneral(TAG, "Empty query; playing currently loaded track", DebugLogLevel.DEBUG);
                    Application.player().play();
                } else {
                    // Play Something: queue and play a random selection of tracks
                    Application.log().addGeneral(TAG, "Empty query; loading random tracks", DebugLogLevel.DEBUG);

                    new LoadRandomContainerTask(ContainerType.TRACK, new LoadRandomContainerTask.LoadRandomContainerListener() {
                        @Override
                        public void onComplete(Long[] tracks) {

                            ContainerData add = ContainerData.createPlayQueueContainer();
                            add.setTracks(tracks);
                            addTracksToQueue(add);

                            SongParcelable song = JsonQuery.getSongParcelable(tracks[0]);
                            Application.log().addGeneral(TAG, "playing track after adding tracks to queue", DebugLogLevel.DEBUG);
                            Application.player().openAndPlay(song, true, null);
                        }

                        @Override
                        public void onError(String errorMessage) {
                            SnackbarManager.show(errorMessage, null, false);
                        }
                    }).execute();
                }

            } else {
                // No results set the not-found error state and return without refreshing the queue
                // or state.
                Object[] searchData = MusicMediaData.search(parsed);
                if (searchData != null && searchData.length > 0) {
                    Application.log().addGeneral(TAG, "Found " + searchData.length + " songs", DebugLogLevel.DEBUG);
                    // The current queue is cleared before the results are added, so a voice search
                    // replaces what was queued.
                    Application.queue().clear();
                    Application.queue().add(searchData, QueueType.QUEUE);
                    SongParcelable song = JsonQuery.getSongParcelable(LongUtil.validateLong(searchData[0]));
                    Application.queue().setCurrentTrack(song, null);
                    Application.player().openAndPlay(song, true, null);
                } else {
                    Application.log().addGeneral(TAG, "artistSongs null or empty: " + parsed, DebugLogLevel.DEBUG);
                    showSearchNotFound(parsed);
                    return;
                }
            }
            updateQueue();
            updatePlaybackState();
        }

        // Playing from a uri is only logged.
        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            // Playing from a uri is logged without changing playback.
            Application.log().addUI(TAG, "onPlayFromUri " + uri.toString(), DebugLogLevel.DEBUG);
        }

        @Override
        public void onSkipToQueueItem(long id) {
            // Queue item media ids have the form queue_%track_id%
            Application.log().addUI(TAG, "onSkipToQueueItem " + id, DebugLogLevel.DEBUG);
            // The queue item id is used as an index into the list MusicMediaData.getQueueItems()
            // returns at the time of the call.
            List<MediaSessionCompat.QueueItem> queueItems = MusicMediaData.getQueueItems();
            String mediaId = queueItems.get((int) id).getDescription().getMediaId();
            if (mediaId == null) {
                Application.log().addUI(TAG, "invalid media id <null>", DebugLogLevel.ERROR);
                return;
            }

            String[] params = mediaId.split("_");
            Long trackId = LongUtil.validateLong(params[1]);
            SongParcelable songParcelable = JsonQuery.getSongParcelable(trackId);
            Double resumeFromPoint = null;
            Application.queue().setCurrentTrack(songParcelable, null);

            // With smart pause on, a saved bookmark supplies the start position handed to
            // openAndPlay, in milliseconds as playSong's resume has it. Without one, null is passed.
            if (Application.preferences().getSmartPause()) {
                Bookmark bookmark = Application.smartPause().getPaused(trackId);

                if (bookmark != null) {
                    resumeFromPoint = bookmark.getPosition() * 1000;
                    if (resumeFromPoint != null) {
                        Application.log().addUI(TAG, "Resume smart pause: " + resumeFromPoint, DebugLogLevel.INFO);
                    }
                }
            }

            Application.player().openAndPlay(songParcelable, true, resumeFromPoint);
            updateQueue();
            updatePlaybackState();
        }

        @Override
        public void onPause() {
            // Pauses, then with smart pause on records a bookmark for the current song at its
            // position in milliseconds; the bookmark is recorded even when the player was already
            // paused.
            Application.log().addUI(TAG, "onPause", DebugLogLevel.DEBUG);
            if (Application.player() != null) {
                pause();

                if (Application.preferences().getSmartPause()) {
                    SongParcelable song = Application.player().getCurrentSong();
                    if (song != null) {
                        Application.smartPause().pause(song.getTrackId(), Application.player().getPositionMs());
                        AnswersManager.logEvent("smart_pause", "library", null);
                    }
                }
            }
        }

        @Override
        public void onSkipToNext() {
            Application.log().addUI(TAG, "onSkipToNext", DebugLogLevel.DEBUG);
            next(true);
        }

        @Override
        public void onSkipToPrevious() {
            Application.log().addUI(TAG, "onSkipToPrevious", DebugLogLevel.DEBUG);
            previous();
        }

        @Override
        public void onFastForward() {
            Application.log().addUI(TAG, "onFastForward", DebugLogLevel.DEBUG);
        }

        @Override
        public void onRewind() {
            Application.log().addUI(TAG, "onRewind", DebugLogLevel.DEBUG);
        }

        @Override
        public void onStop() {
            Application.log().addUI(TAG, "onStop", DebugLogLevel.DEBUG);
            // Stop from a client only pauses; the service and session stay up.
            pause();
        }

        @Override
        public void onSeekTo(long pos) {
            Application.log().addUI(TAG, "onSeekTo " + pos, DebugLogLevel.DEBUG);
            // The session passes milliseconds, matching the player's setPosition; setState then
            // syncs the play-queue session.
            Application.player().setPosition((double) pos);
            setState();
        }

        @Override
        public void onSetRating(RatingCompat rating) {
            // Session rating requests are logged only; ratings go through the thumb custom actions
            // instead.
            Application.log().addUI(TAG, "onSetRating", DebugLogLevel.DEBUG);
        }

        @Override
        public void onSetRating(RatingCompat rating, Bundle extras) {
            Application.log().addUI(TAG, "onSetRating", DebugLogLevel.DEBUG);
        }

        @Override
        public void onSetCaptioningEnabled(boolean enabled) {
            Application.log().addUI(TAG, "onSetCaptioningEnabled " + enabled, DebugLogLevel.DEBUG);
        }

        @Override
        public void onSetRepeatMode(int repeatMode) {
            Application.log().addUI(TAG, "onSetRepeatMode " + repeatMode, DebugLogLevel.DEBUG);
        }

        @Override
        public void onSetShuffleMode(int shuffleMode) {
            Application.log().addUI(TAG, "onSetShuffleMode " + shuffleMode, DebugLogLevel.DEBUG);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            Application.log().addUI(TAG, "onCustomAction " + action, DebugLogLevel.DEBUG);

            // Every custom action, including shuffle and repeat, needs a player and a loaded song
            // and is ignored otherwise.
            if (Application.player() == null) {
                Application.log().addGeneral(TAG, "Attempting onCustomAction with a player which is unavailable", DebugLogLevel.ERROR);
                return;
            }

            SongParcelable song = Application.player().getCurrentSong();
            if (song == null) {
                Application.log().addGeneral(TAG, "Current song is null, unable to set rating", DebugLogLevel.ERROR);
                return;
            }

            switch (action) {
                // Thumb actions update the custom layout icons at once, then store the rating:
                // down as 1, up as 5, none as 0.
                case CUSTOM_ACTION_THUMB_DOWN:
                    Application.log().addGeneral(TAG, "CUSTOM_ACTION_THUMB_DOWN", DebugLogLevel.INFO);
                    updateThumbImage(currentRemoteViews, false);
                    setRating(1L, song.getTrackId());
                    break;
                case CUSTOM_ACTION_THUMB_UP:
                    Application.log().addGeneral(TAG, "CUSTOM_ACTION_THUMB_UP", DebugLogLevel.INFO);
                    updateThumbImage(currentRemoteViews, true);
                    setRating(5L, song.getTrackId());
                    break;
                case CUSTOM_ACTION_THUMB_NONE:
                    Application.log().addGeneral(TAG, "CUSTOM_ACTION_THUMB_NONE", DebugLogLevel.INFO);
                    updateThumbImage(currentRemoteViews, null);
                    setRating(0L, song.getTrackId());
                    break;
                case CUSTOM_ACTION_SHUFFLE:
                    // Shuffle is toggled in preferences, the shuffled order is reset, and the
                    // change is broadcast so other screens follow it.
                    Application.preferences().setPlayerShuffle(!Application.preferences().getPlayerShuffle());
                    Application.queue().resetShuffle();

                    Intent intentShuffle = new Intent("com.galtario.iblib.media.command");
                    intentShuffle.putExtra("com.galtario.iblib.media.command.type", MediaCommandType.SHUFFLE_UPDATED);
                    LocalBroadcastManager.getInstance(Application.getContext()).sendBroadcast(intentShuffle);

                    break;
                case CUSTOM_ACTION_REPEAT:
                    // Repeat advances to RepeatState's next state and is broadcast the same way.
                    BroadcastApplication.preferences().setPlayerRepeat(
                        RepeatState.getNextState(Application.preferences().getPlayerRepeat()).getId()
                    );

                    Intent intentRepeat = new Intent("com.galtario.iblib.media.command");
                    intentRepeat.putExtra("com.galtario.iblib.media.command.type", MediaCommandType.REPEAT_UPDATED);
                    LocalBroadcastManager.getInstance(Application.getContext()).sendBroadcast(intentRepeat);

                    break;
            }

            // The rebuild republishes the custom actions so the shuffle, repeat and thumb icons
            // reflect the new state.
            updateQueue();
            updatePlaybackState();
        }

        @Override
        public void onAddQueueItem(MediaDescriptionCompat description) {
            // Queue edits from clients are logged only; the queue is not changed here.
            Application.log().addUI(TAG, "onAddQueueItem", DebugLogLevel.DEBUG);
        }

        @Override
        public void onAddQueueItem(MediaDescriptionCompat description, int index) {
            Application.log().addUI(TAG, "onAddQueueItem", DebugLogLevel.DEBUG);
        }

        @Override
        public void onRemoveQueueItem(MediaDescriptionCompat description) {
            Application.log().addUI(TAG, "onRemoveQueueItem", DebugLogLevel.DEBUG);
        }
    }
    //endregion

    //region Media Intent Receiver
    public static class MediaReceiver extends BroadcastReceiver {

        // Failures to (re)start the service are logged and the request is dropped.
        private void startService(Context context, MusicMediaAction intendedAction) {
            Intent playIntent = new Intent(context, MusicMediaService.class);
            playIntent.putExtra("com.iBroadcast.MUSIC_MEDIA_ACTION", intendedAction);
            try {
                // STOP_FOREGROUND starts the service normally, every other action as a foreground
                // service, which onStartCommand answers with startForeground; an exception from
                // either start call is logged and the key press is dropped.
                if (intendedAction.equals(MusicMediaAction.STOP_FOREGROUND)) {
                    context.startService(playIntent);
                } else {
                    context.startForegroundService(playIntent);
                }
            } catch (Exception ex) {
                Application.log().addGeneral(TAG, "Unable to (re)start service for media button (" + intendedAction + "): " + ex, DebugLogLevel.WARN);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ACTION_MEDIA_BUTTON key-down events are handled; other actions are logged and
            // key-ups ignored.
            if (intent.getAction() == null) {
                return;
            }

            if (!intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
                Application.log().addUI(TAG, "UNKNOWN MEDIA ACTION " + intent.getAction(), DebugLogLevel.INFO);
                return;
            }

            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }

            // Keys are dropped while the service is stopping so a press during shutdown does not
            // start it again.
            if (isStopping) {
                Application.log().addUI(TAG, "Media service already stopping: " + event.getKeyCode(), DebugLogLevel.INFO);
                return;
            }

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    Application.log().addUI(TAG, "KEYCODE_MEDIA_PAUSE", DebugLogLevel.INFO);

                    startService(context, MusicMediaAction.PAUSE);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    Application.log().addUI(TAG, "KEYCODE_MEDIA_PLAY", DebugLogLevel.INFO);
                    // PLAY restarts a service that is not created, where onStartCommand defers it
                    // until the database loads; a created service gets PLAY only when its player
                    // has started, and the press is ignored otherwise.
                    if (!hasCreated) {
                        Application.log().addGeneral(TAG, "Service not created - restarting for PLAY", DebugLogLevel.INFO);
                        startService(context, MusicMediaAction.PLAY);
                    } else if (Application.player() != null && Application.player().isHasStarted()) {
                        startService(context, MusicMediaAction.PLAY);
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    Application.log().addUI(TAG, "KEYCODE_MEDIA_PLAY_PAUSE", DebugLogLevel.INFO);
                    // Play-pause and headset-hook restart the service with PLAY when it is not
                    // created, and otherwise send PAUSE while playing and PLAY when not.
                    if (!hasCreated) {
                        Application.log().addGeneral(TAG, "Service not created - restarting for PLAY", DebugLogLevel.INFO);
                        startService(context, MusicMediaAction.PLAY);
                    } else if (Application.player() != null && Application.player().getPlayState()) {
                        startService(context, MusicMediaAction.PAUSE);
                    } else {
                        startService(context, MusicMediaAction.PLAY);
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    Application.log().addUI(TAG, "KEYCODE_MEDIA_STOP", DebugLogLevel.INFO);
                    // A stop with no created service is skipped. Otherwise isStopping is set
                    // first, so later presses are dropped and startForegroundService returns
                    // early, then CLOSE_APP is broadcast and STOP_FOREGROUND is sent.
                    if (!hasCreated) {
                        Application.log().addGeneral(TAG, "NOT CREATED - SKIPPING", DebugLogLevel.WARN);
                        return;
                    }

                    isStopping = true;
                    Intent appIntent = new Intent("com.galtario.iblib.media.command");
                    appIntent.putExtra("com.galtario.iblib.media.command.type", MediaCommandType.CLOSE_APP);
                    LocalBroadcastManager.getInstance(Application.getContext()).sendBroadcast(appIntent);
                    AnswersManager.logEvent("stop", "remotecommandcenter", null);
                    startService(context, MusicMediaAction.STOP_FOREGROUND);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    Application.log().addUI(TAG, "KEYCODE_MEDIA_NEXT", DebugLogLevel.INFO);
                    if (!hasCreated) {
                        Application.log().addGeneral(TAG, "Service not created - restarting for NEXT", DebugLogLevel.INFO);
                    }

                    // Repeat ONE is changed to ALL before a skip, because next() under ONE would
                    // reopen the current track instead of moving; NEXT and PREVIOUS are sent even
                    // when the service is not created.
                    if (Application.preferences().getPlayerRepeat().equals(RepeatState.ONE.getId())) {
                        Application.preferences().setPlayerRepeat(RepeatState.ALL.getId());
                    }

                    startService(context, MusicMediaAction.NEXT);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    Application.log().addUI(TAG, "KEYCODE_MEDIA_PREVIOUS", DebugLogLevel.INFO);
                    if (!hasCreated) {
                        Application.log().addGeneral(TAG, "Service not created - restarting for PREVIOUS", DebugLogLevel.INFO);
                    }

                    if (Application.preferences().getPlayerRepeat().equals(RepeatState.ONE.getId())) {
                        Application.preferences().setPlayerRepeat(RepeatState.ALL.getId());
                    }

                    startService(context, MusicMediaAction.PREVIOUS);
                    break;
                default:
                    Application.log().addUI(TAG, "UNKNOWN MEDIA KEYCODE " + event.getKeyCode(), DebugLogLevel.INFO);
                    break;
            }
        }
    }
    //endregion

    //region Response Listener Methods (PQ communication)
    @Override
    public void onConnected() {
        // On socket connection, stats are sent, the connecting session is cleared and the starting
        // flag is reset.
        Application.stats().sendStatsUpdate();
        HomeAudio.sessionManager.setConnectingSession(null);

        if (Server.isIsStarting()) {
            Server.setIsStarting(false);
        }


    }

    @Override
    public void onPlaybackTimeout() {

    }

    @Override
    public void onProcessState(final State state, State previousState) {
        Application.log().addNetwork(TAG, "onProcessState", DebugLogLevel.INFO);

        // While the connected session reports isChromecast() and isChromecastSession() and the
        // getChromecastTrackLoading preference is on, the incoming state is dropped entirely.
        if (HomeAudio.sessionManager.getConnectedSession() != null && HomeAudio.sessionManager.getConnectedSession().isChromecast() && HomeAudio.sessionManager.getConnectedSession().isChromecastSession() && Application.preferences().getChromecastTrackLoading()) {
            // drop
        } else {


            if (state.getOneQueue() != null) {
                Application.log().addPQ(TAG, "onProcessState - onequeue:" + state.getOneQueue(), DebugLogLevel.DEBUG);
                Application.preferences().setOneQueue(state.getOneQueue());
            }

            boolean needsReload = false;
            boolean needsRefresh = false;
            boolean haveSoftlyReloaded = false;

            // The incoming tracks are compared with the local queue, in shuffled order when
            // shuffle is on: incoming [1, 2, 3] against shuffled [2, 1, 3] sets needsReload.
            if (state.getTracks() != null) {
                if (Application.preferences().getPlayerShuffle()) {
                    needsReload = !Arrays.equals(state.getTracks(), Application.queue().getQueueShuffled().toArray(new Long[0]));
                } else {
                    needsReload = !Arrays.equals(state.getTracks(), Application.queue().getQueue().toArray(new Long[0]));
                }

                // An empty track list before the first state fetch, from a remote session with no
                // play-next entries, is answered by resending local state (soft reload);
                // otherwise, outside a session handover and with no play-next, the song id is
                // cleared.
                if (state.getTracks().length == 0) {
                    if (!HomeAudio.hasFirstGet() && !HomeAudio.isConnectedToSelf() && (state.getPlayNext() == null || (state.getPlayNext() != null && state.getPlayNext().length == 0))) {
                        Application.log().addPQ(TAG, "onProcessState - resend state", DebugLogLevel.DEBUG);
                        haveSoftlyReloaded = true;
                    } else {
                        if (!HomeAudio.isComingFromAnotherSession() && (state.getPlayNext() == null || state.getPlayNext().length == 0) && state.getTracks().length == 0) {
                            Application.log().addPQ(TAG, "onProcessState - clear Jukebox", DebugLogLevel.DEBUG);
                            state.setSongId(null);
                        }
                    }
                } else {
                    // needsRefresh marks an empty local playlist so the incoming track is opened
                    // below even if it matches; a differing list replaces the queue.
                    needsRefresh = Application.queue().getPlaylist().isEmpty();

                    if (needsReload) {
                        Application.log().addPQ(TAG, "onProcessState - replace Jukebox " + state.getTracks().length + " tracks", DebugLogLevel.DEBUG);
                        Application.queue().replace(state.getTracks(), QueueType.QUEUE);
                        Application.queue().updatePlaylist(true);
                    }
                }
            } else if (previousState.getTracks() == null && !HomeAudio.hasFirstGet() && !Sonos.isActive()) {
                Application.log().addPQ(TAG, "onProcessState - resend state (null tracks)", DebugLogLevel.DEBUG);
                haveSoftlyReloaded = true;
            }

            // An empty play-next array clears the local play-next list, a non-empty one replaces
            // it, and null leaves it.
            if (state.getPlayNext() != null && state.getPlayNext().length == 0) {
                Application.queue().clearPlayNext();
            } else if (state.getPlayNext() != null) {
                Application.queue().setPlayNext(state.getPlayNext());
            }

            // Without a pause flag the current play state is kept; with one, the flag decides, and
            // a server that is still starting forces pause.
            boolean shouldPause = !Application.player().getPlayState();
            if (state.getPause() != null) {
                if (state.getPause() || (Server.isIsStarting())) {
                    shouldPause = true;
                } else {
                    shouldPause = false;
                }
            }

            // After a soft reload none of the track, index, pause or position changes below are
            // applied; local state is sent back at the end instead.
            if (!haveSoftlyReloaded) {
                Long trackId = state.getTrackFromData();

                boolean needsPlay = false;

                Double position = null;

                // The start time and start position give the current position in seconds,
                // converted here to milliseconds.
                if (state.getStartPosition() != null && state.getTrackFromData() != null) {
                    position = new Position(state.getStartTime(), state.getStartPosition()).getPosition() * 1000;
                }

                if (trackId != null && trackId != 0) {
                    SongParcelable songParcelable = JsonQuery.getSongParcelable(trackId);

                    boolean isNewTrack;
                    // The track counts as new unless a song is loaded with the same track id.
                    if (Application.player().getCurrentSong() != null && (Application.player().getCurrentSong() == null || songParcelable.getTrackId().equals(Application.player().getCurrentSong().getTrackId()))) {
                        isNewTrack = false;
                    } else {
                        isNewTrack = true;
                    }

                    // A new track, or any track when the local playlist was empty, becomes current
                    // and is opened paused or played according to shouldPause at the computed
                    // position.
                    if (needsRefresh || isNewTrack) {
                        Application.queue().setCurrentTrack(songParcelable, null);

                        if (shouldPause) {
                            Application.log().addGeneral(TAG, "process state: open (reloadTrack): " + songParcelable.getTrackTitle() + " " + songParcelable.getTrackId(), DebugLogLevel.DEBUG);
                            Application.player().open(songParcelable, true, true, position);
                        } else {
                            Application.log().addGeneral(TAG, "process state: open and play (reloadTrack): " + songParcelable.getTrackTitle() + " " + songParcelable.getTrackId(), DebugLogLevel.DEBUG);
                            Application.player().openAndPlay(songParcelable, true, position);
                        }

                        needsPlay = true;
                    }
                } else {
                    // With no track id during a reconnect or start, a non-empty local playlist and
                    // local playback, the queue's next track is opened paused.
                    if ((Server.getIsReconnecting() || Server.isIsStarting()) && !Application.queue().getPlaylist().isEmpty() && HomeAudio.isConnectedToSelf()) {
                        SongParcelable songParcelable = JsonQuery.getSongParcelable(Application.queue().requestNextTrack());

                        Application.log().addPQ(TAG, "onProcessState - open track (no song id provided) " + songParcelable.getTrackTitle() + " " + songParcelable.getTrackId(), DebugLogLevel.DEBUG);
                        Application.queue().setCurrentTrack(songParcelable, null);

                        Application.log().addGeneral(TAG, "process state: open", DebugLogLevel.DEBUG);
                        Application.player().open(songParcelable, true, true, position);
                        needsPlay = true;
                    }
                }

                // A play index that differs from the local one moves the queue there; a remote
                // session plays the song, while local playback opens it paused.
                if (state.getStateData() != null && !state.getStateData().getPlayIndex().equals(Application.queue().getCurrentPlaylistIndex())) {

                    Application.queue().setCurrentPlaylistIndex(state.getStateData().getPlayIndex());
                    Application.queue().updatePlaylist(true);

                    if (!HomeAudio.isConnectedToSelf()) {
                        Application.player().openAndPlay(Application.queue().getCurrentSong(), true, position);
                    } else {
                        Application.player().open(Application.queue().getCurrentSong(), true, true, position);
                    }

                    needsPlay = true;
                }

                // The pause flag is applied only when the desired state equals the current play
                // state, that is when they disagree: pause=true while playing pauses, and
                // pause=false while paused plays unless a track was just opened or a handover to
                // local playback is in progress.
                if (state.getPause() != null && (shouldPause == Application.player().getPlayState())) {
                    if (state.getPause()) {
                        Application.log().addPQ(TAG, "onProcessState - pause from state", DebugLogLevel.DEBUG);
                        Application.player().pause(false);
                    } else if (!needsPlay && (!HomeAudio.isComingFromAnotherSession() || !HomeAudio.isConnectedToSelf())) {
                        Application.log().addPQ(TAG, "onProcessState - play from state", DebugLogLevel.DEBUG);
                        Application.player().play();
                    }
                }

                // A position alone is applied by seeking only when nothing was opened and the
                // queue was not replaced.
                if (!needsPlay && !needsReload && position != null) {
                    Application.log().addPQ(TAG, "onProcessState - set position " + position, DebugLogLevel.DEBUG);
                    BroadcastApplication.player().setPosition(position);
                }
            }

            // Marks the first state fetch as done and ends any session handover, which changes how
            // the empty-track checks above behave next time.
            HomeAudio.setFirstGet(true);
            HomeAudio.setComingFromAnotherSession(false);

            // After a soft reload outside one-queue mode, the current song, or the queue's next
            // track when none is loaded, is set as current and local state is sent back through
            // setState.
            if (!Application.preferences().getOneQueue() && haveSoftlyReloaded) {
                if (!Application.queue().getPlaylist().isEmpty()) {
                    SongParcelable songParcelable;

                    if (Application.player().getCurrentSong() != null) {
                        songParcelable = JsonQuery.getSongParcelable(Application.player().getCurrentSong().getTrackId());
                    } else {
                        songParcelable = JsonQuery.getSongParcelable(Application.queue().requestNextTrack());
                    }

                    Application.queue().setCurrentTrack(songParcelable, null);
                }

                setState();
            }
        }
    }

    @Override
    public void onFailure() {
        // Failures during shutdown are ignored; otherwise the socket is marked disconnected and a
        // plain reconnect of the current session starts.
        if (Server.getIsShuttingDown()) {
            return;
        }

        Server.setConnected(false);
        Server.setIsReconnecting(false);
        connectHomeAudio(HomeAudio.getConnectedSessionId(), null);
    }

    @Override
    public void onReconnect(long timeStamp) {

    }

    @Override
    public void updatePreferences(Preferences preferences) {
        // Only the radio and one-queue preferences are copied from the server's preferences.
        if (preferences == null) {
            Application.log().addGeneral(TAG, "Got preference request but preferences is null", DebugLogLevel.WARN);
            return;
        }

        Application.log().addGeneral(TAG, "Updating Preferences", DebugLogLevel.INFO);
        Application.preferences().setUseRadio(preferences.useRadio());
        Application.preferences().setOneQueue(preferences.isOneQueue());
    }

    @Override
    public void updateStatus() {
        // Fetches the server status and, on success, connects the play-queue session with this
        // device's session id; failures are logged.
        new StatusChain(new StatusChain.StatusChainListener() {
            @Override
            public void onException(ChainException argException) {
                Application.log().addGeneral(TAG, argException.getDisplayMessage(), DebugLogLevel.ERROR);
            }

            @Override
            public void onReceivedStatus(SimpleResponse simpleResponse) {
                connectHomeAudio(Application.preferences().getDeviceSessionId(), null);
            }
        }).get(null);
    }

    /**
     * These remaining listener events have empty bodies, so they cause no change while this
     * service is the response listener.
     */
    @Override
    public void updateHome() {

    }

    @Override
    public void updateLibrary() {

    }

    @Override
    public void showUpdateLibrary(long numberOfTracksChanged) {

    }

    @Override
    public void updateSessions() {

    }

    @Override
    public void reAuthenticateSession() {

    }

    @Override
    public void messageProcessed() {

    }
    //endregion
}
