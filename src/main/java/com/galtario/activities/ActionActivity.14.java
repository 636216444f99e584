package com.galtario.activities;

import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.tabs.TabLayout;
import com.galtario.ActionListener;
import com.galtario.BroadcastApplication;
import com.galtario.LibraryViewPager;
import com.galtario.OnKeyboardVisibilityListener;
import com.galtario.R;
import com.galtario.adapters.ViewPagerAdapter;
import com.galtario.adapters.holders.TabViewHolder;
import com.galtario.fragments.ActiveDownloadsFragment;
import com.galtario.fragments.BaseFragment;
import com.galtario.fragments.ContainerListFragment;
import com.galtario.fragments.DownloadCacheSettingsFragment;
import com.galtario.fragments.HomeContentFragment;
import com.galtario.fragments.MaintenanceModeDialogFragment;
import com.galtario.fragments.MoreOptionsFragment;
import com.galtario.fragments.MyDevicesSelectorFragment;
import com.galtario.fragments.PlaylistListFragment;
import com.galtario.fragments.SearchTabFragment;
import com.galtario.fragments.SongListFragment;
import com.galtario.fragments.WebDisplayFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.model.Session;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.serializable.State;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.TabType;
import com.galtario.iblib.util.SystemUtil;
import com.galtario.types.OptionType;
import java.util.ArrayList;
import java.util.List;

public class ActionActivity extends SnackbarActivity implements
		ActionListener, OnKeyboardVisibilityListener, TabLayout.OnTabSelectedListener {
    protected TabLayout tabLayout;
    protected LibraryViewPager viewPager;
    protected ViewPagerAdapter viewPagerAdapter;
    private boolean isUserLoggingOut = false;
    /**
     * One holder per tab, indexed by TabType.toInt(), so at most five tabs fit.
     */
    TabViewHolder[] tabViews = new TabViewHolder[5];
    private boolean userDraggingTabView = false;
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

    protected class onPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {

        }

        /**
         * Only a settle that follows a user drag syncs the tab to the page. Page changes made in
         * code go straight to settling without the flag, so the tab is not reselected for them.
         */
        @Override
        public void onPageScrollStateChanged(int state) {
            switch (state) {
                case ViewPager.SCROLL_STATE_SETTLING:
                    if (userDraggingTabView) {
                        userDraggingTabView = false;
                        // The tab is selected only when it differs from the page, so a swipe that
                        // lands back on the current page triggers no tab callback.
                        if (viewPager.getCurrentItem() != tabLayout.getSelectedTabPosition()) {
                            TabLayout.Tab tab = tabLayout.getTabAt(viewPager.getCurrentItem());
                            if (tab != null) {
                                tab.select();
                            }
                        }
                    }
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                    userDraggingTabView = true;
                    break;
                case ViewPager.SCROLL_STATE_IDLE:
                default:
                    break;
            }
        }
    }

    protected class onJukeboxTabLongClick implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            Application.log().addUI("ActionActivity", "Play Queue tab options - long click", DebugLogLevel.INFO);
            showJukeboxOptions();
            // Returning true consumes the long press, so no ordinary click follows on the queue
            // tab.
            return true;
        }
    }

	/**
	 * The queue tab's holder must be filled and hold a SongListFragment, otherwise this throws.
	 */
	public void scrollToCurrentTrack() {
		((SongListFragment) tabViews[TabType.QUEUE.toInt()].getFragment()).scrollToCurrentTrack();
	}

	private long lastUserInteraction = 0;
	protected boolean lastUserInteractionIdle = false;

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
        if (((Fragment)viewPagerAdapter.getFragments().get(tabLayout.getSelectedTabPosition())).getChildFragmentManager().getBackStackEntryCount() > level) {
            FragmentManager.BackStackEntry entry = ((Fragment)viewPagerAdapter.getFragments().get(tabLayout.getSelectedTabPosition())).getChildFragmentManager().getBackStackEntryAt(level);
            ((Fragment)viewPagerAdapter.getFragments().get(tabLayout.getSelectedTabPosition())).getChildFragmentManager().popBackStackImmediate(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }
}
