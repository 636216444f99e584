package com.galtario.activities;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import com.galtario.ActionListener;
import com.galtario.BroadcastApplication;
import com.galtario.LibraryViewPager;
import com.galtario.NetworkNotificationState;
import com.galtario.OnKeyboardVisibilityListener;
import com.galtario.R;
import com.galtario.adapters.ViewPagerAdapter;
import com.galtario.adapters.holders.TabViewHolder;
import com.galtario.controls.MiniPlayer;
import com.galtario.controls.TripleStateCheckbox;
import com.galtario.fragments.BaseFragment;
import com.galtario.fragments.ContainerListFragment;
import com.galtario.fragments.FullscreenPlayerFragment;
import com.galtario.fragments.HomeContentFragment;
import com.galtario.fragments.LeanbackPlayerFragment;
import com.galtario.fragments.PlaylistListFragment;
import com.galtario.fragments.SearchTabFragment;
import com.galtario.fragments.SettingsTabFragment;
import com.galtario.fragments.SongListFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.model.Session;
import com.galtario.iblib.cache.tasks.ScanDirectoryTask;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.types.TabType;
import com.galtario.iblib.util.ColorUtil;
import com.galtario.types.OptionType;

import eightbitlab.com.blurview.BlurTarget;
import eightbitlab.com.blurview.BlurView;
import java.util.ArrayList;
import java.util.List;

public class ActionActivity extends SnackbarActivity implements ActionListener, OnKeyboardVisibilityListener, TabLayout.OnTabSelectedListener {

    protected LibraryViewPager viewPager;
    protected ViewPagerAdapter viewPagerAdapter;
    protected TabLayout tabLayout;
    protected ImageView tabLayoutBackground;
    protected RelativeLayout tabLayoutBackgroundShadow;

    protected MiniPlayer miniPlayer;

    protected RelativeLayout multiSelectLayout;
    protected TextView multiSelectCountTextView;
    protected TripleStateCheckbox multiSelectAllButton;
    protected ImageView multiSelectAddToPlaylistButton;
    protected ImageView multiSelectTagTracksButton;
    protected ImageView multiSelectMoreButton;
    protected ImageView multiSelectTrashTracksButton;
    protected ImageView multiSelectClearTracksButton;

    protected RelativeLayout fatalNotificationLayer;
    protected RelativeLayout fatalNotificationClearLayout;

    RelativeLayout settingsTabNotificationLayer;
    TextView settingsTabNotificationText;

    Handler hideVolumeHandler = null;
    /**
     * Clears the handler reference so the next volume update knows no hide is pending.
     */
    Runnable hideVolumeRunnable = () -> {
        View viewRoot = findViewById(R.id.controller_volume_layout);
        if (viewRoot != null) viewRoot.setVisibility(View.GONE);
        hideVolumeHandler = null;
    };

    protected class onPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position)
        {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
            switch (state)
            {
                case ViewPager.SCROLL_STATE_DRAGGING:
                    userDraggingTabView = true;
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:
                    // Syncs the tab strip only when a settle follows a user drag. Scrolls started
                    // in code never set the flag, so they leave tab selection alone.
                    if (userDraggingTabView)
                    {
                        userDraggingTabView = false;
                        // Selects a tab only when it differs from the page, so an already matching
                        // tab is not reselected.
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
        hideVolumeHandler.postDelayed(hideVolumeRunnable, 3000);
    }


    protected class onJukeboxTabLongClick implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v)
        {
            Application.log().addUI("ActionActivity", "Play Queue tab options - long click", DebugLogLevel.INFO);
            showJukeboxOptions();
            return true;
        }
    }

    /**
     * One holder per tab, indexed by TabType.toInt. The five TabType values used below must map to
     * 0..4.
     */
    TabViewHolder[] tabViews = new TabViewHolder[5];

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

    private long lastUserInteraction = 0;
    protected boolean lastUserInteractionIdle = false;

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

    private boolean isConfirmingAppBack = false;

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

}
