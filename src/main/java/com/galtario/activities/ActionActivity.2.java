package com.galtario.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.galtario.ActionListener;
import com.galtario.BroadcastApplication;
import com.galtario.FeedbackNotification;
import com.galtario.LibraryViewPager;
import com.galtario.OnKeyboardVisibilityListener;
import com.galtario.R;
import com.galtario.SnackbarManager;
import com.galtario.adapters.ViewPagerAdapter;
import com.galtario.adapters.holders.TabViewHolder;
import com.galtario.controls.FragmentHeader;
import com.galtario.controls.TripleStateCheckbox;
import com.galtario.fragments.BaseFragment;
import com.galtario.fragments.EditArtFragment;
import com.galtario.fragments.MyDevicesFragment;
import com.galtario.fragments.MyDevicesSelectorFragment;
import com.galtario.fragments.PlaylistListFragment;
import com.galtario.fragments.SearchTabFragment;
import com.galtario.iblib.ActivityDetectionReceiver;
import com.galtario.iblib.Application;
import com.galtario.iblib.BatteryUsage;
import com.galtario.iblib.cache.tasks.ScanDirectoryTask;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.homeAudio.SessionManager;
import com.galtario.iblib.sonos.Sonos;
import com.galtario.iblib.types.TabType;
import com.galtario.iblib.util.SystemUtil;
import com.galtario.services.MusicMediaAction;
import com.galtario.services.MusicMediaService;
import com.galtario.tasks.SetupDynamicShortcuts;
import com.galtario.types.OptionType;

/**
 * This is the main screen. It hosts the tab pager and the multi-select controls, binds
 * MusicMediaService, and registers the observers and receivers that releaseObjects later releases.
 */
public class ActionActivity extends SnackbarActivity implements ActionListener, OnKeyboardVisibilityListener, TabLayout.OnTabSelectedListener {

	protected boolean isActivityResumed = false;
	private boolean hasBackgroundUpdatedDB = false;
	private boolean hasBackgroundUpdatedCache = false;
	private boolean hasPendingDozingDialog = false;
	private boolean isUserLoggingOut = false;
	/**
	 * This is static, so it is shared by every instance. It is true from onCreate until onDestroy.
	 */
	private static boolean hasActivityStarted;
	BatteryUsage batteryUsage = new BatteryUsage();
	private int lastVolumeLevel = 0;
	protected boolean isRestartingForTheme = false;
	/**
	 * There is one holder per tab, indexed by TabType.toInt().
	 */
	TabViewHolder[] tabViews = new TabViewHolder[5];
	private long lastUserInteraction = 0;
	protected boolean lastUserInteractionIdle = false;

	ReviewManager manager;

	boolean openFeedback = false;
	FeedbackNotification feedbackNotification;

	private ActivityDetectionReceiver activityDetectionReceiver;
	LocalBroadcastManager mediaCommandManager;
	protected ImageView multiSelectAddToPlaylistButton;
	protected TripleStateCheckbox multiSelectAllButton;
	protected ImageView multiSelectClearTracksButton;
	protected ImageView multiSelectMoreButton;
	protected ImageView multiSelectTagTracksButton;
	protected ImageView multiSelectTrashTracksButton;
	protected TabLayout tabLayout;
	protected LibraryViewPager viewPager;
	protected ViewPagerAdapter viewPagerAdapter;
	Handler appTimerHandler = new Handler();
	private boolean isMusicMediaServiceBound = false;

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
		if(requestCode == 23498) {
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

	SettingsContentObserver settingsContentObserver;
	private PendingIntent activityDetectionPendingEvent;

	// Reports changes of the music stream volume made outside the app
	private class SettingsContentObserver extends ContentObserver {

		public SettingsContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			AudioManager audioManager = SystemUtil.getAudioManager();
			if(audioManager != null) {
				onVolumeHardwareChanged(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			}
		}
	}

}
