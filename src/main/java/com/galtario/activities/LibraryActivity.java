/*
 * Runs the app's five-tab main screen: a view pager of tab fragments (home, search, play queue,
 * library, settings) kept in step with a tab bar, plus banners for network and maintenance state
 * and a mini player. onCreate calls setupViewPager, which builds or restores the tab fragments,
 * wires the tabs and reselects the last tab saved in preferences; onSaveInstanceState saves the
 * fragment tags that setupViewPager looks up again. Back presses go through navigateBack, which
 * unwinds the activity back stack first, then the selected tab's child back stack, then asks for a
 * second press to exit. Touch-downs track idle time, and setNetworkNotification sends connection
 * messages either to the banner or to an open fullscreen player.
 */
package com.galtario.activities;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galtario.BroadcastApplication;
import com.galtario.LibraryViewPager;
import com.galtario.NetworkNotificationState;
import com.galtario.OnKeyboardVisibilityListener;
import com.galtario.R;
import com.galtario.adapters.ViewPagerAdapter;
import com.galtario.controls.MiniPlayer;
import com.galtario.controls.TripleStateCheckbox;
import com.galtario.fragments.BaseFragment;
import com.galtario.fragments.ContainerListFragment;
import com.galtario.fragments.FullscreenPlayerFragment;
import com.galtario.fragments.HomeContentFragment;
import com.galtario.fragments.LeanbackPlayerFragment;
import com.galtario.fragments.MaintenanceModeDialogFragment;
import com.galtario.fragments.MoreOptionsFragment;
import com.galtario.fragments.NestedLibraryFragment;
import com.galtario.fragments.SearchTabFragment;
import com.galtario.fragments.SettingsTabFragment;
import com.galtario.fragments.SongListFragment;
import com.galtario.fragments.WebDisplayFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.TabType;
import com.galtario.iblib.util.ColorUtil;
import com.galtario.options.OptionType;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is also its own keyboard visibility listener, registered in onCreate, so
 * onKeyboardVisibilityChanged hears every show/hide change the layout listener detects.
 */
public class LibraryActivity extends AppCompatActivity implements OnKeyboardVisibilityListener {

  public static final String TAG = "LibraryActivity";

  // 1 hour of inactivity while the player is not playing marks the user as idle
  private static int MAX_LAST_INTERACTION_TIMER = 3600000;

  /**
   * Wall-clock time in ms of the latest ACTION_DOWN touch; set in onCreate and on every
   * touch-down, and compared against MAX_LAST_INTERACTION_TIMER to decide idleness.
   */
  private long lastUserInteraction = 0;
  /**
   * Once dispatchTouchEvent sets this true it stays true until resetUserInteractionTimer clears
   * it; later touches do not reset it.
   */
  protected boolean lastUserInteractionIdle = false;

  protected MiniPlayer miniPlayer;

  protected LibraryViewPager viewPager;
  protected TabLayout tabLayout;

  protected ViewPagerAdapter viewPagerAdapter;

  protected RelativeLayout multiSelectLayout;
  protected TextView multiSelectCountTextView;
  protected TripleStateCheckbox multiSelectAllButton;
  protected ImageView multiSelectAddToPlaylistButton;
  protected ImageView multiSelectTagTracksButton;
  protected ImageView multiSelectMoreButton;

  protected ImageView homeTabIcon;
  protected ImageView searchTabIcon;
  protected ImageView jukeboxTabIcon;
  protected ImageView libraryTabIcon;
  protected ImageView settingsTabIcon;

  /**
   * Banner for connection messages; shown or hidden by setNetworkNotification and hidden by its
   * clear button.
   */
  protected RelativeLayout networkNotificationLayer;
  /**
   * Maintenance banner whose visibility follows the maintenance preference in
   * updateMaintenanceModeState; tapping it opens the maintenance dialog.
   */
  protected RelativeLayout maintenance_notification_layer;
  protected TextView maintenance_notification_text;

  /**
   * Badge views inside the settings tab's custom view, found in setupViewPager.
   */
  RelativeLayout settingsTabNotificationLayer;
  TextView settingsTabNotificationText;

  protected RelativeLayout networkNotificationClearLayout;

  /**
   * True between the pager reporting a user drag and the following settle, so only swipes, not
   * programmatic page changes, make the tab bar follow the pager.
   */
  private boolean userDraggingTabView = false;

  /**
   * True for 2000 ms after the first back press at the root; a second press inside that window
   * makes navigateBack return false.
   */
  private boolean isConfirmingAppBack = false;

  /**
   * Tab fragments, either found again through the tags saved in onSaveInstanceState or newly built
   * in setupViewPager; fragmentJukebox is cast to SongListFragment by the tab listener.
   */
  Fragment fragmentLibrary = null;
  Fragment fragmentHome = null;
  Fragment fragmentJukebox = null;
  Fragment fragmentSearch = null;
  Fragment fragmentSettings = null;

  @Override
  public void onKeyboardVisibilityChanged(boolean _state) {
    Application.log().addGeneral(TAG, "SOFT KEYBOARD " + _state, DebugLogLevel.INFO);
  }

  private void setKeyboardVisibilityListener(final OnKeyboardVisibilityListener onKeyboardVisibilityListener) {

    // Leaves the keyboard's visibility as it is when the window gains focus; the listener below
    // only observes it.
    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

    // The first child of the content frame is the layout set by setContentView, so this must run
    // after that call or the child is null.
    final View parentView = ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
    parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      // Last reported state; it starts false, so the first report is sent only when the keyboard
      // is first seen open.
      private boolean alreadyOpen;
      private final int defaultKeyboardHeightDP = 100;
      // Threshold is 100 dp plus 48 dp, which is 148 dp of root height missing from the visible
      // frame.
      private final int EstimatedKeyboardDP = defaultKeyboardHeightDP + 48;
      private final Rect rect = new Rect();

      @Override
      public void onGlobalLayout() {

        DisplayMetrics metrics = parentView.getResources().getDisplayMetrics();

        int estimatedKeyboardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP, metrics);
        parentView.getWindowVisibleDisplayFrame(rect);
        // Root height minus visible frame height is the space covered by the keyboard plus any
        // system bars. Example: at density 2.0 the threshold is 296 px; a 2000 px root with a 1200
        // px visible frame gives 800 px, so the keyboard counts as shown.
        int heightDiff = parentView.getRootView().getHeight() - (rect.bottom - rect.top);
        boolean isShown = heightDiff >= estimatedKeyboardHeight;

        // Only changes are forwarded; repeated layouts with the same state are dropped.
        if (isShown == alreadyOpen) {
          return;
        }
        alreadyOpen = isShown;
        onKeyboardVisibilityListener.onKeyboardVisibilityChanged(isShown);
      }
    });
  }

  public void openSoftKeyboard(View _focusView) {
    Application.log().addGeneral(TAG, "openSoftKeyboard", DebugLogLevel.INFO);
    InputMethodManager inputMethodManager = getSystemService(InputMethodManager.class);
    // Falls back to the focused view, then to a new View, so showSoftInput never receives null.
    if (_focusView == null) {
      _focusView = getCurrentFocus();
    }
    if (_focusView == null) {
      _focusView = new View(this);
    }
    inputMethodManager.showSoftInput(_focusView, 0);
  }

  public void closeSoftKeyboard(View _focusView) {
    Application.log().addGeneral(TAG, "closeSoftKeyboard", DebugLogLevel.INFO);
    InputMethodManager inputMethodManager = getSystemService(InputMethodManager.class);
    // Hiding needs only a window token; tries the root content view first, then the focused view,
    // then a new View so the token lookup never runs on null.
    if (_focusView == null) {
      _focusView = findViewById(R.id.root_content);
    }
    if (_focusView == null) {
      _focusView = getCurrentFocus();
    }
    if (_focusView == null) {
      _focusView = new View(this);
    }
    inputMethodManager.hideSoftInputFromWindow(_focusView.getWindowToken(), 0);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Restore style from stored preference
    if (Application.preferences().getTheme().equals(0)) {
      // The theme is applied before setContentView so the layout inflates with it; a stored value
      // other than 0, 1 or 2 leaves the manifest theme in place.
      setTheme(R.style.AppTheme);
    }
    else if (Application.preferences().getTheme().equals(1)) {
      setTheme(R.style.AppTheme_Black);
    }
    else if (Application.preferences().getTheme().equals(2)) {
      setTheme(R.style.AppTheme_DynamicColors);
    }

    Application.initialize();

    setContentView(R.layout.activity_main);

    // Must follow setContentView because the listener reads the content view's first child.
    setKeyboardVisibilityListener(this);

    LayoutInflater cInflater = getLayoutInflater();
    View customView = cInflater.inflate(R.layout.action_bar, null);

    // getSupportActionBar() is null when the theme has no action bar; the custom view is then
    // inflated but never shown.
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayShowTitleEnabled(false);
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      getSupportActionBar().setDisplayUseLogoEnabled(false);
      getSupportActionBar().setCustomView(customView);
      getSupportActionBar().setDisplayShowCustomEnabled(true);
    }

    // Starts the idle clock at creation, so the first touch gap is measured from here.
    lastUserInteraction = System.currentTimeMillis();
    lastUserInteractionIdle = false;

    // Runs last because it needs the inflated layout and restores tab fragments from
    // savedInstanceState.
    setupViewPager(savedInstanceState);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Saves each tab fragment's tag under the key setupViewPager reads back. The index comes from
    // TabType.toInt, which must match the list order built in setupViewPager.
    if (viewPagerAdapter.getItem(TabType.HOME.toInt()) != null) {
      outState.putString("fragment_home", viewPagerAdapter.getItem(TabType.HOME.toInt()).getTag());
    }
    if (viewPagerAdapter.getItem(TabType.LIBRARY.toInt()) != null) {
      outState.putString("fragment_library", viewPagerAdapter.getItem(TabType.LIBRARY.toInt()).getTag());
    }
    if (viewPagerAdapter.getItem(TabType.JUKEBOX.toInt()) != null) {
      outState.putString("fragment_jukebox", viewPagerAdapter.getItem(TabType.JUKEBOX.toInt()).getTag());
    }
    if (viewPagerAdapter.getItem(TabType.SEARCH.toInt()) != null) {
      outState.putString("fragment_search", viewPagerAdapter.getItem(TabType.SEARCH.toInt()).getTag());
    }
    if (viewPagerAdapter.getItem(TabType.SETTINGS.toInt()) != null) {
      outState.putString("fragment_settings", viewPagerAdapter.getItem(TabType.SETTINGS.toInt()).getTag());
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {

      Application.log().addUI(TAG, "onKeyDown BACK", DebugLogLevel.INFO);

      // When navigateBack handled the press this returns without calling super, so the default
      // back handling is skipped; otherwise the press falls through to super.
      if (navigateBack()) {
        // Consume back button
        return false;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  public boolean navigateBack() {

    // Skips all navigation while finishing, so no fragment transactions start on a closing
    // activity.
    if (isFinishing()) {

      Application.log().addGeneral(TAG, "navigateBack skipped - isFinishing", DebugLogLevel.INFO);

      return false;
    }

    // Check for fullscreen back stack as these need a custom back navigation
    boolean mainBackStack = true;

    // Null when the activity back stack is empty or the top entry was added without a name;
    // mainBackStack then stays true and the normal pops below apply.
    String fullscreenTag = null;
    // The name is the string given to addToBackStack, such as "WebDisplayFragment" from
    // showMaintenanceModeDialog.
    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
      //noinspection ConstantConditions
      fullscreenTag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
    }

    if (fullscreenTag != null) {
      // The leanback player runs its own back navigation: only the first LeanbackPlayerFragment
      // found is told, and nothing is popped here.
      if (fullscreenTag.equals("LeanbackPlayerFragment")) {

        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
          if (fragment instanceof LeanbackPlayerFragment) {
            ((LeanbackPlayerFragment) fragment).onBackNavigation();
            break;
          }
        }
        // This back press has now been consumed
        return true;
      }
      // Every other named entry, such as "FullscreenPlayer" or "WebDisplayFragment", is popped in
      // the block below.
      if (!fullscreenTag.equals("SongListFragment") && !fullscreenTag.equals("ContainerListFragment")) {
        mainBackStack = false;
      }
      // Set state to home after viewing any full screen view
      if (fullscreenTag.equals("FullscreenPlayer")) {
        // Leaving the fullscreen player resets the stored last main view to 0 before its entry is
        // popped.
        Application.preferences().setLastMainView(0);
      }
    }

    // Pop off fullscreen fragments
    if (!mainBackStack) {
      // popBackStack only queues the pop; if it throws IllegalStateException, such as when the
      // manager's state is already saved, the press is reported as unhandled so onKeyDown passes
      // it on.
      try {
        getSupportFragmentManager().popBackStack();
        // Ensures this back press is consumed
        return true;
      }
      catch (IllegalStateException e) {
        Application.log().addGeneral(TAG, "IllegalStateException: unable to popBackStack", DebugLogLevel.WARN);
        return false;
      }
    }

    // Pop off any fullscreen containers
    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
      // Reached for list-fragment entries or unnamed ones; one entry is popped per press.
      getSupportFragmentManager().popBackStack();

      // Ensures this back press is consumed
      return true;
    }

    // Check for viewPager depth
    if (viewPagerAdapter.getFragments().get(tabLayout.getSelectedTabPosition()).getChildFragmentManager().getBackStackEntryCount() > 0) {

      // The selected tab position indexes the adapter's fragment list, which relies on tab order
      // matching list order.
      Fragment currentFragment = viewPagerAdapter.getFragments().get(tabLayout.getSelectedTabPosition());
      FragmentManager fragmentManager = currentFragment.getChildFragmentManager();
      // The top fragment is taken as the child fragment at index (back stack count − 1); with 2
      // entries that is index 1. Its cache updates are stopped before it is popped.
      Fragment topFragment = fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount() - 1);

      if (topFragment instanceof ContainerListFragment) {
        ((ContainerListFragment) topFragment).stopCacheUpdates();
      }
      else if (topFragment instanceof SongListFragment) {
        ((SongListFragment) topFragment).stopCacheUpdates();
      }
      else if (topFragment instanceof SearchTabFragment) {
        ((SearchTabFragment) topFragment).stopCacheUpdates();
      }

      // Pops one child entry per back press, so a deep tab takes several presses to reach its
      // root.
      currentFragment.getChildFragmentManager().popBackStack();

      // Ensures this back press is consumed
      return true;
    }

    // Double tap to exit
    if (!isConfirmingAppBack) {

      // Arms the exit window. The Handler is created on the main thread, so its Runnable clears
      // the flag on that thread 2000 ms later.
      isConfirmingAppBack = true;

      Toast.makeText(getApplicationContext(), "Press Back again to exit", Toast.LENGTH_SHORT).show();

      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          isConfirmingAppBack = false;
        }
      }, 2000);

      // Ensures this back press is consumed
      return true;
    }

    // A second press within the window returns false, so onKeyDown hands it to the default back
    // handling.
    return false;
  }

  protected void setupViewPager(Bundle savedInstanceState) {

    // Tags exist only after onSaveInstanceState; a tag whose fragment is no longer registered
    // leaves the field null, and a new instance is built below.
    if (savedInstanceState != null) {
      FragmentManager fragmentManager = getSupportFragmentManager();
      if (savedInstanceState.getString("fragment_home") != null) {
        fragmentHome = fragmentManager.findFragmentByTag(savedInstanceState.getString("fragment_home"));
      }
      if (savedInstanceState.getString("fragment_library") != null) {
        fragmentLibrary = fragmentManager.findFragmentByTag(savedInstanceState.getString("fragment_library"));
      }
      if (savedInstanceState.getString("fragment_jukebox") != null) {
        fragmentJukebox = fragmentManager.findFragmentByTag(savedInstanceState.getString("fragment_jukebox"));
      }
      if (savedInstanceState.getString("fragment_search") != null) {
        fragmentSearch = fragmentManager.findFragmentByTag(savedInstanceState.getString("fragment_search"));
      }
      if (savedInstanceState.getString("fragment_settings") != null) {
        fragmentSettings = fragmentManager.findFragmentByTag(savedInstanceState.getString("fragment_settings"));
      }
    }

    if (fragmentHome == null) {
      fragmentHome = new HomeContentFragment();
    }
    if (fragmentLibrary == null) {
      fragmentLibrary = NestedLibraryFragment.newInstance();
    }
    if (fragmentJukebox == null) {
      fragmentJukebox = SongListFragment.newInstance(ContainerData.createPlayQueueContainer(), false, false);
    }
    if (fragmentSearch == null) {
      fragmentSearch = new SearchTabFragment();
    }
    if (fragmentSettings == null) {
      fragmentSettings = new SettingsTabFragment();
    }

    // List order fixes page positions: 0 home, 1 search, 2 play queue, 3 library, 4 settings. Tabs
    // are added below in the same order, and TabType.toInt lookups and scrollToCurrentTrack depend
    // on it.
    List<Fragment> fragmentList = new ArrayList<>();
    fragmentList.add(fragmentHome);
    fragmentList.add(fragmentSearch);
    fragmentList.add(fragmentJukebox);
    fragmentList.add(fragmentLibrary);
    fragmentList.add(fragmentSettings);

    viewPager = findViewById(R.id.viewpager);
    // With five pages, a limit of 5 keeps every page resident instead of destroying distant ones,
    // so tab fragments and their child back stacks survive tab switches.
    viewPager.setOffscreenPageLimit(5);
    viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), fragmentList);
    viewPager.setAdapter(viewPagerAdapter);
    viewPager.addOnPageChangeListener(new onPageChangeListener());

    tabLayout = findViewById(R.id.tabs);
    tabLayout.setTabRippleColor(null);

    multiSelectLayout = findViewById(R.id.multi_select_actions);

    multiSelectCountTextView = findViewById(R.id.multi_select_count_text);
    multiSelectAllButton = findViewById(R.id.multi_select_toggle_all);

    multiSelectAddToPlaylistButton = findViewById(R.id.multi_select_add_to_playlist);
    multiSelectTagTracksButton = findViewById(R.id.multi_select_tag_tracks);
    multiSelectMoreButton = findViewById(R.id.multi_select_more);

    View homeTabView = LayoutInflater.from(this).inflate(R.layout.tab_view, null);
    homeTabIcon = homeTabView.findViewById(R.id.tab_icon);
    // Each icon starts with the body tint; the selected tab gets the primary tint later, from
    // setTabColor or the else branch at the end.
    homeTabIcon.setColorFilter(ColorUtil.getAttrColor(viewPager.getContext(), R.attr.themeColorBody));
    // The first tab added to an empty TabLayout becomes selected before the selection listener is
    // attached, so no onTabSelected fires for it.
    tabLayout.addTab(tabLayout.newTab().setCustomView(homeTabView));

    View searchTabView = LayoutInflater.from(this).inflate(R.layout.tab_view, null);
    searchTabIcon = searchTabView.findViewById(R.id.tab_icon);
    searchTabIcon.setColorFilter(ColorUtil.getAttrColor(viewPager.getContext(), R.attr.themeColorBody));
    tabLayout.addTab(tabLayout.newTab().setCustomView(searchTabView));

    View favouriteTabView = LayoutInflater.from(this).inflate(R.layout.tab_view, null);
    jukeboxTabIcon = favouriteTabView.findViewById(R.id.tab_icon);
    jukeboxTabIcon.setColorFilter(ColorUtil.getAttrColor(viewPager.getContext(), R.attr.themeColorBody));
    tabLayout.addTab(tabLayout.newTab().setCustomView(favouriteTabView));

    // Setting a long-click listener makes the custom view handle its own touches, so the click
    // listener below selects the tab itself through setTab.
    favouriteTabView.setOnLongClickListener(new onJukeboxTabLongClick());

    favouriteTabView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Application.log().addUI(TAG, "Play Queue tab selected", DebugLogLevel.INFO);
        setTab(TabType.JUKEBOX);
      }
    });

    View libraryTabView = LayoutInflater.from(this).inflate(R.layout.tab_view, null);
    libraryTabIcon = libraryTabView.findViewById(R.id.tab_icon);
    libraryTabIcon.setColorFilter(ColorUtil.getAttrColor(viewPager.getContext(), R.attr.themeColorBody));
    tabLayout.addTab(tabLayout.newTab().setCustomView(libraryTabView));

    View settingsTabView = LayoutInflater.from(this).inflate(R.layout.tab_view, null);
    settingsTabIcon = settingsTabView.findViewById(R.id.tab_icon);
    settingsTabIcon.setColorFilter(ColorUtil.getAttrColor(viewPager.getContext(), R.attr.themeColorBody));
    settingsTabNotificationLayer = settingsTabView.findViewById(R.id.tab_message_notification_layer);
    settingsTabNotificationText = settingsTabView.findViewById(R.id.message_notification_text);
    tabLayout.addTab(tabLayout.newTab().setCustomView(settingsTabView));

    // Attached only after all tabs exist, so building the tabs triggers no selection callbacks.
    tabLayout.addOnTabSelectedListener(new onTabSelectedListener());

    // Sets each tab icon's drawable once; tinting is handled separately.
    updateTabState(TabType.HOME);
    updateTabState(TabType.SEARCH);
    updateTabState(TabType.JUKEBOX);
    updateTabState(TabType.LIBRARY);
    updateTabState(TabType.SETTINGS);

    networkNotificationLayer = findViewById(R.id.network_notification_layer);

    // Must follow the lookup above because setNetworkNotification reads the banner; CONNECTED
    // hides it and stores the state unless a fatal stoppage is flagged.
    setNetworkNotification(NetworkNotificationState.CONNECTED);

    networkNotificationClearLayout = findViewById(R.id.network_notification_clear_layout);
    networkNotificationClearLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Application.log().addUI(TAG, "Clear network notification", DebugLogLevel.INFO);
        // Only hides the banner; the stored state is left unchanged, so a later hiccup or new
        // retry shows it again.
        networkNotificationLayer.setVisibility(View.GONE);
      }
    });

    maintenance_notification_layer = findViewById(R.id.maintenance_notification_layer);
    maintenance_notification_layer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        Application.log().addUI(TAG, "Show Maintenance Mode Dialog", DebugLogLevel.INFO);

        showMaintenanceModeDialog();

      }
    });
    maintenance_notification_text = findViewById(R.id.maintenance_notification_text);

    // Needs the maintenance views found just above.
    updateMaintenanceModeState();

    // Restore the last selected main tab
    TabType retrievedTab = TabType.fromId(Application.preferences().getLastMainTab());
    // After the tabs are added the selected position is 0, which is home. If the saved tab
    // differs, setTab selects it and the listener tints it; otherwise no callback fires, so home
    // is tinted here by hand.
    TabType selectedTab = TabType.fromId(tabLayout.getSelectedTabPosition());

    if (retrievedTab.toInt() != selectedTab.toInt()) {
      setTab(retrievedTab);
    }
    else {
      homeTabIcon.setColorFilter(ColorUtil.getAttrColor(viewPager.getContext(), R.attr.themeColorPrimary));
    }

    miniPlayer = findViewById(R.id.mini_player);
  }

  private void showJukeboxOptions() {
    OptionType[] options;
    // With tracks queued, the menu offers playback and queue actions; with an empty queue it
    // offers only ways to fill the queue with random content.
    if (Application.queue().getCount() > 0) {
      // The reordering entry is the opposite of the current preference, so choosing it toggles the
      // setting.
      options = new OptionType[]{
          OptionType.TOGGLE_REPEAT,
          OptionType.TOGGLE_SHUFFLE,
          OptionType.SHOW_RANDOM_OPTIONS,

          OptionType.DOWNLOAD_ALL_TRACKS,

          OptionType.ADD_PQ_TO_PLAYLIST,

          Application.preferences().getPlayQueueReordering() ? OptionType.DISABLE_PQ_REORDERING : OptionType.ENABLE_PQ_REORDERING,

          OptionType.MULTI_SELECT_OPTION_START_SELECTING,

          OptionType.CLEAR_JUKEBOX
      };
    }
    else {
      options = new OptionType[]{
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
    }
    // The menu works on the play queue container and is shown under the tag "MoreOptionsFragment".
    MoreOptionsFragment.newInstance(ContainerData.createPlayQueueContainer(), options).show(getSupportFragmentManager(), "MoreOptionsFragment");
  }

  /**
   * Sets only the drawable for the given tab; tint comes from setTabColor. Each drawable is
   * resolved against its icon's context theme so themed attributes match.
   */
  protected void updateTabState(TabType _selectedTabType) {
    switch (_selectedTabType) {
      case HOME:
        homeTabIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.i_tab_home, homeTabIcon.getContext().getTheme()));
        break;
      case LIBRARY:
        libraryTabIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.i_tab_library, libraryTabIcon.getContext().getTheme()));
        break;
      case JUKEBOX:
        jukeboxTabIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.i_tab_queue, jukeboxTabIcon.getContext().getTheme()));
        break;
      case SEARCH:
        searchTabIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.i_tab_search, searchTabIcon.getContext().getTheme()));
        break;
      case SETTINGS:
        settingsTabIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.i_tab_user, settingsTabIcon.getContext().getTheme()));
        break;
    }
  }

  /**
   * Restarts cache updates on reachable song lists. Activity-level ones are checked only when the
   * activity back stack is non-empty; then each tab fragment is checked by type, and then the song
   * lists in each tab's child manager.
   */
  protected void startDownloadMonitors() {
    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
      for (Fragment baseFragment : getSupportFragmentManager().getFragments()) {
        if (baseFragment instanceof SongListFragment) {
          ((SongListFragment) baseFragment).startCacheUpdates();
        }
      }
    }
    for (Fragment baseFragment : viewPagerAdapter.getFragments()) {
      if (baseFragment instanceof SongListFragment) {
        ((SongListFragment) baseFragment).startCacheUpdates();
      }
      else if (baseFragment instanceof SearchTabFragment) {
        ((SearchTabFragment) baseFragment).startCacheUpdates();
      }
      else if (baseFragment instanceof NestedLibraryFragment) {
        ((NestedLibraryFragment) baseFragment).startCacheUpdates();
      }
      // Runs for every tab, including those already matched above, so a tab's nested song lists
      // are also started.
      for (Fragment innerBaseFragment : baseFragment.getChildFragmentManager().getFragments()) {
        if (innerBaseFragment instanceof SongListFragment) {
          ((SongListFragment) innerBaseFragment).startCacheUpdates();
        }
      }
    }
  }

  /**
   * Matches the exact runtime class with equals, so subclasses are not notified, and each match is
   * cast to BaseFragment. Only activity-level fragments are searched, and only when the back stack
   * has entries.
   */
  protected void notifyFragmentDataRefreshed(Class<?> fragmentClass) {
    // Update fullscreen view
    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
      for (Fragment fragment : getSupportFragmentManager().getFragments()) {
        if (fragment.getClass().equals(fragmentClass)) {
          ((BaseFragment) fragment).notifyDataRefreshed(false);
        }
      }
    }
  }

  /**
   * Same lookup as notifyFragmentDataRefreshed, but calls updateCacheUI on each match.
   */
  protected void notifyFragmentUpdateUICache(Class<?> fragmentClass) {
    // Update fullscreen view
    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
      for (Fragment fragment : getSupportFragmentManager().getFragments()) {
        if (fragment.getClass().equals(fragmentClass)) {
          ((BaseFragment) fragment).updateCacheUI();
        }
      }
    }
  }

  /**
   * True only when the activity back stack is non-empty and a fragment of exactly this class is
   * registered with the activity's manager; fragments inside tabs do not count.
   */
  protected boolean isFragmentShowing(Class<?> fragmentClass) {
    // Check fullscreen views
    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
      for (Fragment fragment : getSupportFragmentManager().getFragments()) {
        if (fragment.getClass().equals(fragmentClass)) {
          return true;
        }
      }
    }
    return false;
  }

  protected void popBackAllFragments() {

    // popBackStack is asynchronous, so the count in the condition stays the same during the loop
    // and one pop is queued for each entry.
    for (int entry = 0; entry < getSupportFragmentManager().getBackStackEntryCount(); entry++) {
      getSupportFragmentManager().popBackStack();
    }
    for (Fragment tabContainer : viewPagerAdapter.getFragments()) {
      if (tabContainer != null) {
        // Does the same for each tab's child manager; null tab slots are skipped.
        if (tabContainer.getChildFragmentManager().getFragments() != null) {
          for (int entry = 0; entry < tabContainer.getChildFragmentManager().getBackStackEntryCount(); entry++) {
            tabContainer.getChildFragmentManager().popBackStack();
          }
        }
      }
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Only touch-downs count as interaction, so a whole drag or scroll is one interaction.
    if ((ev.getAction() == MotionEvent.ACTION_DOWN)) {
      // Mark the user as idle after a long pause while the player is not playing
      if (!BroadcastApplication.player().isPlaying()) {
        // Example: a touch at 0 ms and the next at 3,700,000 ms give a gap above 3,600,000, so the
        // idle flag is set. While the player is playing the gap is not checked.
        if ((System.currentTimeMillis() - lastUserInteraction) >= MAX_LAST_INTERACTION_TIMER) {
          BroadcastApplication.log().addGeneral(TAG, "Last user action was longer than " + MAX_LAST_INTERACTION_TIMER + "ms", DebugLogLevel.INFO);
          lastUserInteractionIdle = true;
        }
      }
      // Updated on every touch-down, idle or not, so the next gap is measured from this touch.
      lastUserInteraction = System.currentTimeMillis();
    }
    return super.dispatchTouchEvent(ev);
  }

  /**
   * Clears only the flag; lastUserInteraction is left as it is.
   */
  protected void resetUserInteractionTimer() {
    lastUserInteractionIdle = false;
  }

  public void updateMaintenanceModeState() {
    // Visibility is changed only when it differs. An empty maintenance text keeps whatever the
    // text view already shows.
    if (Application.preferences().getMaintenanceMode()) {
      if (maintenance_notification_layer.getVisibility() == View.GONE) {
        maintenance_notification_layer.setVisibility(View.VISIBLE);
      }
      if (Application.preferences().getMaintenanceModeText().length() > 0) {
        maintenance_notification_text.setText(Application.preferences().getMaintenanceModeText());
      }
    }
    else {
      if (maintenance_notification_layer.getVisibility() == View.VISIBLE) {
        maintenance_notification_layer.setVisibility(View.GONE);
      }
    }
  }

  public void showMaintenanceModeDialog() {

    // The dialog's OK and cancel callbacks only log; only the status action changes the screen.
    MaintenanceModeDialogFragment dialog = new MaintenanceModeDialogFragment();
    dialog.setListener(new MaintenanceModeDialogFragment.MaintenanceModeDialogListener() {
      @Override
      public void onShowStatus() {
        BroadcastApplication.log().addUI(TAG, "Maintenance Mode dialog Show Status", DebugLogLevel.INFO);

        // The id of root_content, the container whose content the status page replaces.
        int mainContentId = findViewById(R.id.root_content).getId();

        // Opens the service status page, titled "Service Status", as a full-screen web view.
        WebDisplayFragment webDisplayFragment = WebDisplayFragment.newInstance(
            "https://status.musicservice.example",
            "Service Status",
            false,
            false
        );
        // Closing calls navigateBack; the top entry is then "WebDisplayFragment", a name that
        // isn't a list fragment, so it is popped.
        webDisplayFragment.setListener(new WebDisplayFragment.WebViewListener() {
          @Override
          public void onClose() {
            navigateBack();
          }
        });
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.settings_in, R.anim.settings_out, R.anim.settings_in, R.anim.settings_out);
        transaction.replace(mainContentId, webDisplayFragment).addToBackStack("WebDisplayFragment").commit();
        // Runs the commit at once, so the page is in place before this callback returns.
        getSupportFragmentManager().executePendingTransactions();
      }

      @Override
      public void onOk() {
        BroadcastApplication.log().addUI(TAG, "Maintenance Mode dialog OK", DebugLogLevel.INFO);
      }

      @Override
      public void onCancel() {
        BroadcastApplication.log().addUI(TAG, "Maintenance Mode dialog cancelled", DebugLogLevel.INFO);
      }
    });
    dialog.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
  }

  /**
   * Player retry count recorded when the last RETRYING message was built; setNetworkNotification
   * uses it to drop repeats.
   */
  int lastRetryCount = 0;

  /**
   * A RETRYING call returns early when the player's retry count equals lastRetryCount and the
   * stored state is already RETRYING; every other state goes on.
   */
  public void setNetworkNotification(NetworkNotificationState _networkNotificationState) {

    // Avoid duplicate retry messages
    if (
        (_networkNotificationState.equals(NetworkNotificationState.RETRYING)) &&
            (lastRetryCount == Application.player().getErrorRetryCount()) &&
            (Application.preferences().getNetworkNotificationState().equals(_networkNotificationState.getId()))
    ) {
      return;
    }

    // NO_STATE changes nothing, neither the banner nor the stored state.
    if (_networkNotificationState.equals(NetworkNotificationState.NO_STATE)) {
      return;
    }

    // Fatal stoppage interrupts this flow
    if (Application.preferences().getFatalStoppage()) {
      // Under a fatal stoppage the banner is hidden and the new state is not stored.
      if (networkNotificationLayer.getVisibility() != View.GONE) {
        networkNotificationLayer.setVisibility(View.GONE);
      }
      return;
    }

    // The stored state id changes only when it differs, and the duplicate check above compares
    // against it.
    if (!Application.preferences().getNetworkNotificationState().equals(_networkNotificationState.getId())) {
      Application.log().addGeneral(TAG, "Setting network notification " + _networkNotificationState, DebugLogLevel.INFO);
      Application.preferences().setNetworkNotificationState(_networkNotificationState.getId());
    }

    FullscreenPlayerFragment fullscreenPlayerFragment = null;
    // The fullscreen player can only be on the activity back stack, so the search is skipped when
    // that is empty; the first match is used.
    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
      for (Fragment fragment : getSupportFragmentManager().getFragments()) {
        if (fragment instanceof FullscreenPlayerFragment) {
          fullscreenPlayerFragment = (FullscreenPlayerFragment) fragment;
          break;
        }
      }
    }

    switch (_networkNotificationState) {
      case PLAYBACK_HICCUP:
      case RETRYING:

        String notificationText = getString(_networkNotificationState.getTextResourceId());

        // The assignment runs only for RETRYING because && short-circuits. From a retry count of 5
        // the general server-trouble text replaces the retry text: a count of 4 keeps it, and 5
        // switches it.
        if (
            (_networkNotificationState.equals(NetworkNotificationState.RETRYING)) &&
                ((lastRetryCount = Application.player().getErrorRetryCount()) >= 5)
        ) {
          notificationText = getString(R.string.ib_network_notification_trouble_accessing_servers);
        }

        // When the fullscreen player is showing, the message goes to it instead of the banner, so
        // only one place shows it.
        if (!isFragmentShowing(FullscreenPlayerFragment.class)) {
          if (networkNotificationLayer.getVisibility() != View.VISIBLE) {
            networkNotificationLayer.setVisibility(View.VISIBLE);
          }
          ((TextView) networkNotificationLayer.findViewById(R.id.network_notification_text)).setText(notificationText);
        }
        else {
          if (fullscreenPlayerFragment != null) {
            fullscreenPlayerFragment.updateNetworkNotificationState(notificationText);
          }
        }

        // Hiccup and retry messages go into the notification history whichever place showed them.
        BroadcastApplication.notificationHistory().add(notificationText, null, true);

        break;

      case CONNECTED:

        if (networkNotificationLayer.getVisibility() != View.GONE) {
          networkNotificationLayer.setVisibility(View.GONE);
        }

        // Clear the notification shown in the fullscreen player
        if (isFragmentShowing(FullscreenPlayerFragment.class) && fullscreenPlayerFragment != null) {
          // Needs both checks: isFragmentShowing and the lookup above each require a non-empty
          // activity back stack.
          fullscreenPlayerFragment.updateNetworkNotificationState(null);
        }

        hideAirplaneModeInterruptionDialog();

        break;

      case AIRPLANE:

        // Only show the dialog if playing
        if (Application.player().getPlayState()) {

          // Reached only while playing; otherwise airplane mode changes nothing on screen, though
          // the state was already stored above. Unlike the other messages, this text is not added
          // to history.
          String airplaneText = getString(R.string.ib_network_notification_airplane);

          if (!isFragmentShowing(FullscreenPlayerFragment.class)) {
            if (networkNotificationLayer.getVisibility() != View.VISIBLE) {
              networkNotificationLayer.setVisibility(View.VISIBLE);
            }
            ((TextView) networkNotificationLayer.findViewById(R.id.network_notification_text)).setText(airplaneText);
          }
          else {
            if (fullscreenPlayerFragment != null) {
              fullscreenPlayerFragment.updateNetworkNotificationState(airplaneText);
            }
          }

          showAirplaneModeInterruptionDialog();
        }
        break;

      case CORRUPT_FILE:

        String corruptFileText = getString(R.string.ib_network_notification_corrupt_file);

        if (!isFragmentShowing(FullscreenPlayerFragment.class)) {
          if (networkNotificationLayer.getVisibility() != View.VISIBLE) {
            networkNotificationLayer.setVisibility(View.VISIBLE);
          }
          ((TextView) networkNotificationLayer.findViewById(R.id.network_notification_text)).setText(corruptFileText);
        }
        else {
          if (fullscreenPlayerFragment != null) {
            fullscreenPlayerFragment.updateNetworkNotificationState(corruptFileText);
          }
        }

        // Recorded in history like the hiccup and retry messages.
        BroadcastApplication.notificationHistory().add(corruptFileText, null, true);

        break;
    }
  }

  public void setTab(TabType _tabType) {
    // The tab index is the TabType's int; an index out of range gives null and nothing happens.
    // Selecting the tab that is already selected fires onTabReselected instead.
    TabLayout.Tab tab = tabLayout.getTabAt(_tabType.toInt());
    if (tab != null) {
      tab.select();
    }
  }

  protected class onTabSelectedListener implements TabLayout.OnTabSelectedListener {
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
      // false jumps without animation; since no drag is reported, onPageChangeListener does not
      // reselect the tab.
      viewPager.setCurrentItem(tab.getPosition(), false);
      TabType _selectedTabType = TabType.fromId(tab.getPosition());
      Application.log().addUI(TAG, "Tab selected " + _selectedTabType, DebugLogLevel.INFO);
      // setTabColor reads the stored last tab as the previous one, so it must run before the next
      // line overwrites that preference.
      setTabColor(_selectedTabType);
      Application.preferences().setLastMainTab(tab.getPosition());
      // Make sure the jukebox recovers any dragging state on tab changes
      ((SongListFragment) fragmentJukebox).resetDragState();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
      // Reselecting a tab first unwinds its whole child back stack in one step; only a tab already
      // at its root scrolls to the top. Settings has no reselect action.
      TabType _selectedTabType = TabType.fromId(tab.getPosition());
      Application.log().addUI(TAG, "Tab reselected " + _selectedTabType, DebugLogLevel.INFO);
      // Check external backstack as tab has not been updated yet with new view
      if (viewPagerAdapter.getFragments().get(tabLayout.getSelectedTabPosition()).getChildFragmentManager().getBackStackEntryCount() > 0) {
        // A stop of 0 pops every child entry of the selected tab.
        clearBackStack(0);
      }
      else {
        // Access the fragment in the viewPager
        if (_selectedTabType == TabType.LIBRARY) {
          ((NestedLibraryFragment) viewPagerAdapter.getFragments().get(tabLayout.getSelectedTabPosition())).scrollToTop();
        }
        else if (_selectedTabType == TabType.HOME) {
          ((HomeContentFragment) viewPagerAdapter.getFragments().get(tabLayout.getSelectedTabPosition())).scrollToTop();
        }
        else if (_selectedTabType == TabType.SEARCH) {
          ((SearchTabFragment) viewPagerAdapter.getFragments().get(tabLayout.getSelectedTabPosition())).scrollToTop();
        }
        else if (_selectedTabType == TabType.JUKEBOX) {
          ((SongListFragment) fragmentJukebox).resetDragState();
          // Reselecting the play queue clears any drag state, then scrolls to the playing track.
          scrollToCurrentTrack();
        }
      }
    }

    /**
     * The previous tab comes from the stored preference, not from the TabLayout; when it equals
     * the new tab no tint is reset, and the new tab always gets the primary tint.
     */
    private void setTabColor(TabType _selectedTabType) {

      TabType _prevTabType = TabType.fromId(Application.preferences().getLastMainTab());

      if (_selectedTabType.toInt() != _prevTabType.toInt()) {
        switch (_prevTabType) {
          case HOME:
            homeTabIcon.setColorFilter(ColorUtil.getAttrColor(viewPager.getContext(), R.attr.themeColorBody));
            break;
          case LIBRARY:
            libraryTabIcon.setColorFilter(ColorUtil.getAttrColor(viewPager.getContext(), R.attr.themeColorBody));
            break;
          case JUKEBOX:
            jukeboxTabIcon.setColorFilter(ColorUtil.getAttrColor(viewPager.getContext(), R.attr.themeColorBody));
            break;
          case SEARCH:
            searchTabIcon.setColorFilter(ColorUtil.getAttrColor(viewPager.getContext(), R.attr.themeColorBody));
            break;
          case SETTINGS:
            settingsTabIcon.setColorFilter(ColorUtil.getAttrColor(viewPager.getContext(), R.attr.themeColorBody));
            break;
        }
      }

      switch (_selectedTabType) {
        case HOME:
          homeTabIcon.setColorFilter(ColorUtil.getAttrColor(viewPager.getContext(), R.attr.themeColorPrimary));
          break;
        case LIBRARY:
          libraryTabIcon.setColorFilter(ColorUtil.getAttrColor(viewPager.getContext(), R.attr.themeColorPrimary));
          break;
        case JUKEBOX:
          jukeboxTabIcon.setColorFilter(ColorUtil.getAttrColor(viewPager.getContext(), R.attr.themeColorPrimary));
          break;
        case SEARCH:
          searchTabIcon.setColorFilter(ColorUtil.getAttrColor(viewPager.getContext(), R.attr.themeColorPrimary));
          break;
        case SETTINGS:
          settingsTabIcon.setColorFilter(ColorUtil.getAttrColor(viewPager.getContext(), R.attr.themeColorPrimary));
          break;
      }
    }
  }

  /**
   * Pops the selected tab's child back stack down to _stop entries. Example: with 3 entries and
   * _stop 1, entry 1's id is popped inclusively, removing entries 1 and 2 and leaving 1. With a
   * count of _stop or less nothing happens.
   */
  public void clearBackStack(int _stop) {

    if (viewPagerAdapter.getFragments().get(tabLayout.getSelectedTabPosition()).getChildFragmentManager().getBackStackEntryCount() <= _stop) {
      return;
    }

    FragmentManager.BackStackEntry backStackEntry = viewPagerAdapter.getFragments().get(tabLayout.getSelectedTabPosition()).getChildFragmentManager().getBackStackEntryAt(_stop);

    int firstFragmentIndex = backStackEntry.getId();

    // popBackStackImmediate runs at once, so callers see the shorter stack when this returns.
    viewPagerAdapter.getFragments().get(tabLayout.getSelectedTabPosition()).getChildFragmentManager().popBackStackImmediate(firstFragmentIndex, FragmentManager.POP_BACK_STACK_INCLUSIVE);
  }

  /**
   * Index 2 is the play queue page in the list built by setupViewPager.
   */
  public void scrollToCurrentTrack() {
    ((SongListFragment) viewPagerAdapter.getFragments().get(2)).scrollToCurrentTrack(true);
  }

  protected class onPageChangeListener implements ViewPager.OnPageChangeListener {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
      // A drag sets the flag; the settle after it selects the tab for the page the pager settles
      // on, if that differs. Settles after programmatic page changes find the flag false and are
      // ignored.
      if (state == ViewPager.SCROLL_STATE_DRAGGING) {
        userDraggingTabView = true;
      }
      else if (state == ViewPager.SCROLL_STATE_SETTLING) {
        if (userDraggingTabView) {
          userDraggingTabView = false;
          if (viewPager.getCurrentItem() != tabLayout.getSelectedTabPosition()) {
            TabLayout.Tab tab = tabLayout.getTabAt(viewPager.getCurrentItem());
            if (tab != null) {
              tab.select();
            }
          }
        }
      }
    }
  }

  protected class onJukeboxTabLongClick implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View v) {
      Application.log().addUI(TAG, "Play Queue tab options - long click", DebugLogLevel.INFO);
      LibraryActivity.this.showJukeboxOptions();
      // Returning true consumes the long press, so no click follows it.
      return true;
    }
  }

  public void hideAirplaneModeInterruptionDialog() {
  }

  public void showAirplaneModeInterruptionDialog() {
  }
}
