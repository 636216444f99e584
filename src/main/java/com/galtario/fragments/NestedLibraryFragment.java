/*
 * Hosts a two-page pager (page 0 a playlist list, page 1 the library list) that is switched by a
 * segmented radio group, and saves the last chosen tab in preferences. setupViewPager restores or
 * creates both pages, then wires the tab control, the view-options button and the sort dialog
 * listeners; most handlers end by calling updateMoreOptionsIcon so the button icon matches the
 * current page and the reorder state. The enablePlaylistSort flag is the shared state: changing
 * tabs clears it, reselecting or the options button toggles it, and every change is pushed to each
 * added PlaylistListFragment. Refresh, cache and tile-mode requests fan out over the adapter's
 * pages and, in some methods, over their child fragments.
 */
package com.galtario.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.LibraryViewPager;
import com.galtario.R;
import com.galtario.SnackbarManager;
import com.galtario.adapters.NestedViewPagerAdapter;
import com.galtario.controls.MixedRadioGroup;
import com.galtario.controls.MixedRadioGroupItem;
import com.galtario.controls.SortDialog;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.NestedTabType;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.types.SystemPlaylistType;
import com.galtario.options.OptionType;

import java.util.ArrayList;
import java.util.List;

public class NestedLibraryFragment extends BaseFragment {

    public static int TAB_GAP_DP = 1;
    public static int TAB_MIN_HEIGHT = 49;

    public static NestedLibraryFragment newInstance() {
        return new NestedLibraryFragment();
    }

    /**
     * Page positions. They must match the order in which setupViewPager adds the fragments
     * (playlists first, library second) and the radio group indices passed to onSelected and
     * onReselected.
     */
    private static final int PLAYLIST_TAB_INDEX = 0;
    private static final int LIBRARY_TAB_INDEX = 1;
    /**
     * True while the playlist page is in reorder mode. Only enablePlaylistSort and
     * saveAndClosePlaylistSort change it.
     */
    private boolean enablePlaylistSort = false;

    public boolean isSortingPlaylist() {
        return enablePlaylistSort;
    }

    /**
     * These are either found again by their saved tags after recreation or built fresh in
     * setupViewPager. notifyAdapterDataRefreshed casts them without a null check.
     */
    Fragment fragmentLibrary = null;
    Fragment fragmentPlaylist = null;

    protected NestedViewPagerAdapter viewPagerAdapter;
    protected SortDialog sortDialog;
    protected LibraryViewPager viewPager;
    protected RelativeLayout viewPagerLayout;

    protected RelativeLayout sortIconLayout;

    protected View view;

    private MixedRadioGroup tabControlRadioGroup;
    private ImageButton viewOptions;

    public MixedRadioGroup getTabControlRadioGroup() {
        return tabControlRadioGroup;
    }

    public NestedViewPagerAdapter getViewPagerAdapter() {
        return viewPagerAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated with attachToRoot false because the container attaches the returned
        // view itself.
        view = inflater.inflate(R.layout.fragment_nested_library, container, false);
        setupViewPager(view, savedInstanceState);

        return view;
    }

    /**
     * Forwards the refresh to each page, then to each added child fragment of that page. Every
     * page and added child must be a BaseFragment, or the cast throws ClassCastException. Nothing
     * happens before the adapter exists.
     */
    @Override
    public void notifyDataRefreshed(boolean forceRefresh) {

        if (viewPagerAdapter != null) {
            for (Fragment fragment : viewPagerAdapter.getFragments()) {
                if (fragment != null) {
                    ((BaseFragment) fragment).notifyDataRefreshed(forceRefresh);
                    if (fragment.getChildFragmentManager().getFragments() != null) {
                        for (Fragment childFragment : fragment.getChildFragmentManager().getFragments()) {
                            if (childFragment != null && childFragment.isAdded()) {
                                ((BaseFragment) childFragment).notifyDataRefreshed(forceRefresh);
                            }
                        }
                    }
                }

            }
        }

    }

    /**
     * Requires setupViewPager to have run. Otherwise both fields are null and the call throws
     * NullPointerException.
     */
    public void notifyAdapterDataRefreshed() {
        ((LibraryFragment) fragmentLibrary).notifyAdapterDataRefreshed();
        ((PlaylistListFragment) fragmentPlaylist).notifyAdapterDataRefreshed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the tags of page 0 (playlists) and page 1 (library) under the keys that
        // setupViewPager reads. This lets the same fragment instances be found after recreation
        // instead of new ones being created.
        if (viewPagerAdapter.getItem(0) != null) {
            outState.putString("fragment_playlist", viewPagerAdapter.getItem(0).getTag());
        }
        if (viewPagerAdapter.getItem(1) != null) {
            outState.putString("fragment_library", viewPagerAdapter.getItem(1).getTag());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only the most recently created sort dialog is held, so only that one is dismissed here.
        if (this.sortDialog != null)
            this.sortDialog.dismiss();
    }

    /**
     * Requires an attached activity. The pages are registered with the activity's support fragment
     * manager because the adapter below is built on it, so restoring by tag must search that
     * manager and not this fragment's child manager.
     */
    protected void setupViewPager(View transectionView, Bundle savedInstanceState) {

        // Restore the tab fragments that were saved by tag
        if (savedInstanceState != null) {

            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (savedInstanceState.getString("fragment_library") != null) {
                fragmentLibrary = fm.findFragmentByTag(savedInstanceState.getString("fragment_library"));
            }

            if (savedInstanceState.getString("fragment_playlist") != null) {
                fragmentPlaylist = fm.findFragmentByTag(savedInstanceState.getString("fragment_playlist"));
            }
        }

        if (fragmentLibrary == null) {
            // A fresh library page takes the saved library sort order and that sort's container
            // type. The remaining four ContainerData fields stay null.
            ContainerData libraryData = new ContainerData(
                    Application.preferences().getSortingOrder(NestedTabType.LIBRARY),
                    Application.preferences().getSortingOrder(NestedTabType.LIBRARY).getContainerType(),
                    null,
                    null,
                    null,
                    null
            );

            fragmentLibrary = LibraryFragment.newInstance(libraryData);
        }

        if (fragmentPlaylist == null) {
            // A fresh playlist page always starts sorted A to Z, whatever was chosen before.
            ContainerData containerData = new ContainerData(
                    SortType.PLAYLIST_A_Z,
                    SortType.PLAYLIST_A_Z.getContainerType(),
                    null,
                    null,
                    null,
                    null
            );

            fragmentPlaylist = PlaylistListFragment.newInstance(containerData);
        }

        // Insertion order fixes the page indices: playlists at 0 and library at 1.
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(fragmentPlaylist);
        fragments.add(fragmentLibrary);

        viewPager = (LibraryViewPager) transectionView.findViewById(R.id.nested_viewpager);
        // With only two pages, a limit of 3 keeps both pages alive while off screen. Because of
        // this, the fan-out methods reach both pages and not just the visible one.
        viewPager.setOffscreenPageLimit(3);

        this.viewPagerAdapter = new NestedViewPagerAdapter(getActivity().getSupportFragmentManager(), fragments);
        viewPager.setAdapter(this.viewPagerAdapter);

        viewPagerLayout = (RelativeLayout) transectionView.findViewById(R.id.nested_tabs_layout);
        tabControlRadioGroup = (MixedRadioGroup) transectionView.findViewById(R.id.nested_view_radio_group);


        List<MixedRadioGroupItem> rgItems = new ArrayList<MixedRadioGroupItem>();
        // One radio item per NestedTabType label. The persisted last tab is preselected.
        for (String label : NestedTabType.getLabelArray(getContext())) {
            rgItems.add(new MixedRadioGroupItem(label));
        }
        tabControlRadioGroup.setItems(rgItems.toArray(new MixedRadioGroupItem[0]), Application.preferences().getLastLibraryTab(), false, true, true, false);
        tabControlRadioGroup.setListener(new MixedRadioGroup.MixedRadioGroupListener() {
            @Override
            public void onSelected(int i) {
                Application.log().addUI("BaseFragment", "Nested TAB Selected " + i, DebugLogLevel.INFO);

                // Any multi-selection is stopped before switching, so a selection never carries
                // over to the other page.
                if (Application.preferences().isSelectingMultiple()) {
                    actionListener.multiSelectAction(null, OptionType.MULTI_SELECT_OPTION_STOP_SELECTING);
                }

                Application.preferences().setLastLibraryTab(i);

                // Changing tabs always ends playlist reordering. Going through enablePlaylistSort
                // also shows the "off" snackbar and updates each playlist fragment.
                if (enablePlaylistSort) {
                    enablePlaylistSort(false);
                }

                viewPager.setCurrentItem(i);
                updateMoreOptionsIcon();
            }

            @Override
            public void onReselected(int i) {
                Application.log().addUI("BaseFragment", "Nested TAB Reselected " + i, DebugLogLevel.INFO);

                // A tap on the already selected tab acts as a shortcut. On the playlist tab it
                // toggles reorder mode; on the library tab it opens the sort dialog.
                switch (i) {
                    case PLAYLIST_TAB_INDEX:
                        enablePlaylistSort(!enablePlaylistSort);
                        updateMoreOptionsIcon();
                        break;
                    case LIBRARY_TAB_INDEX:
                        // Each reselect replaces the sortDialog field with a new dialog. onDestroy
                        // and onClickListener then act on this newest one.
                        sortDialog = new SortDialog(getContext(), sortDialogListener, displayModeListener);
                        sortDialog.show();
                        break;
                }
            }
        });

        viewOptions = (ImageButton) transectionView.findViewById(R.id.nested_view_options);
        viewOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The page is taken from the radio group's index rather than from the pager.
                int selectedTabIndex = tabControlRadioGroup.getIndex();

                Application.log().addUI("BaseFragment", "View options " + selectedTabIndex, DebugLogLevel.INFO);

                if (Application.preferences().isSelectingMultiple()) {
                    actionListener.multiSelectAction(null, OptionType.MULTI_SELECT_OPTION_STOP_SELECTING);
                }

                switch (selectedTabIndex) {
                    case PLAYLIST_TAB_INDEX:

                        // In reorder mode the icon is a close mark, so this tap ends reordering.
                        // Otherwise a menu opens offering to reorder or reset the playlist order.
                        if (enablePlaylistSort) {
                            enablePlaylistSort(false);
                            updateMoreOptionsIcon();
                        } else {
                            OptionType[] options = new OptionType[2];
                            options[0] = OptionType.REORDER_PLAYLISTS;
                            options[1] = OptionType.RESET_PLAYLIST_ORDER;
                            if (getActivity() != null) {
                                MoreOptionsFragment moreOptionsFragment = MoreOptionsFragment.newInstance(ContainerData.createPlayQueueContainer(), options);
                                moreOptionsFragment.show(getActivity().getSupportFragmentManager(), "MoreOptionsFragment");
                            }
                        }

                        break;
                    case LIBRARY_TAB_INDEX:
                        sortDialog = new SortDialog(v.getContext(), sortDialogListener, displayModeListener);
                        sortDialog.show();
                        break;
                }
            }
        });

        // The library tab's label is replaced with the name of the current library sort, so the
        // tab always shows the active sort.
        tabControlRadioGroup.setItem(new MixedRadioGroupItem(getResources().getString(BroadcastApplication.preferences().getSortingOrder(NestedTabType.LIBRARY).getTextResourceId())), NestedTabType.LIBRARY.toInt());
        // Moves the pager to the same persisted tab that the radio group was given above, then
        // sets the matching icon.
        viewPager.setCurrentItem(Application.preferences().getLastLibraryTab());
        updateMoreOptionsIcon();
    }

    /**
     * Only ContainerListFragment pages switch tile mode; other pages and null slots are skipped.
     */
    public void changeTileMode() {

        for (Fragment fragment : viewPagerAdapter.getFragments()) {
            if (fragment != null && fragment instanceof ContainerListFragment) {
                ((ContainerListFragment) fragment).changeTileMode();
            }
        }
    }

    /**
     * Song lists of the JUKEBOX container type get a full data refresh, while other song lists
     * only redraw. Song lists without container data are skipped. Library and playlist pages only
     * redraw their cache state, and only once their adapter exists.
     */
    public void refreshViews() {
        for (Fragment fragment : viewPagerAdapter.getFragments()) {
            if (fragment != null) {
                if (fragment instanceof SongListFragment) {
                    SongListFragment songLfrag = (SongListFragment) fragment;
                    if (songLfrag.getContainerData() != null) {
                        if (songLfrag.getContainerData().getContainerType().equals(ContainerType.JUKEBOX)) {
                            songLfrag.notifyDataRefreshed(false);
                        } else {
                            songLfrag.refreshViews();
                        }
                    }
                } else if (fragment instanceof LibraryFragment) {
                    if (((LibraryFragment) fragment).adapter != null) {
                        ((LibraryFragment) fragment).updateCacheUI();
                    }
                } else if (fragment instanceof PlaylistListFragment) {
                    if (((PlaylistListFragment) fragment).adapter != null) {
                        ((PlaylistListFragment) fragment).updateCacheUI();
                    }
                }
            }

        }
    }

    /**
     * updateCacheUI posts this to the UI thread. A container whose id is the downloaded-songs
     * system playlist gets a full data refresh; any other library or playlist container only
     * redraws its cache state.
     */
    private class UpdateCacheUIRunnable implements Runnable {
        @Override
        public void run() {
            for (Fragment fragment : getUIFragments()) {
                if (fragment instanceof LibraryFragment || fragment instanceof PlaylistListFragment) {
                    final ContainerListFragment containerListFragment = (ContainerListFragment) fragment;
                    if (containerListFragment.containerData.getContainerId() != null
                            && containerListFragment.containerData.getContainerId().equals(SystemPlaylistType.DOWNLOADED_SONGS.getId())) {
                        containerListFragment.notifyDataRefreshed(false);
                    } else {
                        containerListFragment.updateCacheUI();
                    }
                }

            }
        }
    }

    /**
     * Collects the added pages that are song, container or nested library fragments, plus the
     * added SongListFragment children of every added page. If anything throws, including a null
     * adapter before setup, the error is logged and the list gathered so far is returned, which
     * may be empty.
     */
    protected List<Fragment> getUIFragments() {

        List<Fragment> uiFrags = new ArrayList<>();
        try {

            for (Fragment fragment : viewPagerAdapter.getFragments()) {

                if (fragment != null && fragment.isAdded()) {

                    if (fragment instanceof SongListFragment) {
                        uiFrags.add(fragment);
                    } else if (fragment instanceof ContainerListFragment) {
                        uiFrags.add(fragment);
                    } else if (fragment instanceof NestedLibraryFragment) {
                        uiFrags.add(fragment);
                    }

                    if (fragment.getChildFragmentManager().getFragments() != null) {
                        for (Fragment fragmentSong : fragment.getChildFragmentManager().getFragments()) {
                            if (fragmentSong != null && fragmentSong.isAdded()) {
                                if (fragmentSong instanceof SongListFragment) {
                                    uiFrags.add(fragmentSong);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Application.log().addGeneral("BaseFragment", "Unable to getFragments for updates " + e.getMessage(), DebugLogLevel.ERROR);
        }

        return uiFrags;
    }

    @Override
    public void updateCacheUI() {

        // Skipped while detached (null activity). The runnable touches views, so it must run on
        // the UI thread.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new UpdateCacheUIRunnable());
        }
    }

    /**
     * Acts only when this fragment's own child back stack has entries. It turns on track
     * reordering for the first SongListFragment among the child fragments and stops there.
     */
    public void enableTrackReorder() {

        FragmentManager childFragMgr = getChildFragmentManager();
        if (childFragMgr.getBackStackEntryCount() <= 0) {
            return;
        }

        for (Fragment fragment : childFragMgr.getFragments()) {
            if (fragment instanceof SongListFragment) {
                ((SongListFragment) fragment).setReorderTracks(true);
                break;
            }
        }
    }

    public void enablePlaylistSort(boolean enablePlaylistSort) {

        // The snackbar shows only on an actual change, so repeated calls with the same value stay
        // silent. The flag is still stored and pushed to the playlist pages either way.
        if (enablePlaylistSort != this.enablePlaylistSort) {
            SnackbarManager.show(getResources().getString(enablePlaylistSort ? R.string.ib_playlist_reordering_on : R.string.ib_playlist_reordering_off), null, false);
        }

        this.enablePlaylistSort = enablePlaylistSort;

        for (Fragment fragment : getUIFragments()) {
            if (fragment instanceof PlaylistListFragment) {
                ((PlaylistListFragment) fragment).enablePlaylistSort(NestedLibraryFragment.this.enablePlaylistSort);
            }
        }
    }

    /**
     * Toggles reorder mode. For example, false becomes true with an "on" snackbar, and the icon
     * turns into a close mark.
     */
    public void showPlaylistSort() {
        enablePlaylistSort(!enablePlaylistSort);
        updateMoreOptionsIcon();
    }

    /**
     * Does nothing unless reordering is on. Unlike enablePlaylistSort(false), it asks each
     * playlist fragment to save and close its reordering instead of only switching it off.
     */
    public void saveAndClosePlaylistSort() {
        if (enablePlaylistSort) {
            enablePlaylistSort = false;
            SnackbarManager.show(getResources().getString(R.string.ib_playlist_reordering_off), null, false);
            for (Fragment fragment : getUIFragments()) {
                if (fragment instanceof PlaylistListFragment) {
                    ((PlaylistListFragment) fragment).saveAndClosePlaylistSort();
                }
            }
            updateMoreOptionsIcon();
        }
    }

    /**
     * Display-mode choice from the sort dialog. Index 0 selects tiles and any other index selects
     * the list; each choice is logged and reported as an analytics event before being passed to
     * actionListener.
     */
    public MixedRadioGroup.MixedRadioGroupListener displayModeListener = new MixedRadioGroup.MixedRadioGroupListener() {
        @Override
        public void onSelected(int i) {

            if (i == 0) {
                Application.log().addUI("BaseFragment", "Tile View", DebugLogLevel.INFO);
                AnswersManager.logEvent("display_mode", "library_display_options", "tile");
                actionListener.setTile(true);
            }
            else {
                Application.log().addUI("BaseFragment", "List View", DebugLogLevel.INFO);
                AnswersManager.logEvent("display_mode", "library_display_options", "list");
                actionListener.setTile(false);
            }

        }

        @Override
        public void onReselected(int i) {

        }
    };

    /**
     * The icon follows the pager's current item. It shows a close mark only on the playlist page
     * in reorder mode and the more-dots icon otherwise. Any other index leaves the icon unchanged.
     */
    private void updateMoreOptionsIcon() {

        int selectedTabIndex = viewPager.getCurrentItem();

        switch (selectedTabIndex) {
            case PLAYLIST_TAB_INDEX:
                if (enablePlaylistSort) {
                    viewOptions.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_close, viewPager.getContext().getTheme()));
                } else {
                    viewOptions.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_more_dots, viewPager.getContext().getTheme()));
                }
                break;
            case LIBRARY_TAB_INDEX:
                viewOptions.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_more_dots, viewPager.getContext().getTheme()));
                break;
        }
    }

    /**
     * Starts cache updates on each page, then on the container fragments held by this fragment's
     * own child manager.
     */
    public void startCacheUpdates() {

        for (Fragment fragment : viewPagerAdapter.getFragments()) {
            if (fragment instanceof SongListFragment) {
                ((SongListFragment) fragment).startCacheUpdates();
            } else if (fragment instanceof ContainerListFragment) {
                ((ContainerListFragment) fragment).startCacheUpdates();
            }
        }

        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof ContainerListFragment) {
                ((ContainerListFragment) fragment).startCacheUpdates();
            }
        }
    }

    /**
     * Relies on the page order set in setupViewPager. The casts fail if page 0 is not a
     * PlaylistListFragment or page 1 is not a LibraryFragment.
     */
    public void scrollToTop() {
        int selectedTabIndex = viewPager.getCurrentItem();

        switch (selectedTabIndex) {
            case PLAYLIST_TAB_INDEX:
                ((PlaylistListFragment) viewPagerAdapter.getFragments().get(0)).scrollToTop();
                break;
            case LIBRARY_TAB_INDEX:
                ((LibraryFragment) viewPagerAdapter.getFragments().get(1)).scrollToTop();
                break;
        }
    }

    /**
     * Applies a sort chosen in the dialog. It relabels the library tab, resorts page 1 and
     * reapplies tile mode. It does not store the sort in preferences, unlike onClickListener.
     */
    private final SortDialog.SortDialogListener sortDialogListener = new SortDialog.SortDialogListener() {
        @Override
        public void onSelect(SortType sortType) {

            tabControlRadioGroup.setItem(new MixedRadioGroupItem(getResources().getString(sortType.getTextResourceId())), NestedTabType.LIBRARY.toInt());

            final ContainerListFragment containerListFragment = (ContainerListFragment) viewPagerAdapter.getFragments().get(1);

            containerListFragment.changeSortType(sortType);

            changeTileMode();

            updateMoreOptionsIcon();
        }
    };

    /**
     * Handles a tap on a sort entry. The tapped view's tag must hold a numeric sort id, or
     * parseInt throws.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            SortType currentSort = Application.preferences().getSortingOrder(NestedTabType.LIBRARY);
            SortType newSort = SortType.fromId(Integer.parseInt(v.getTag().toString()));

            // Reselecting the current sort inverts it, except for the added-date sorts
            if (!newSort.equals(SortType.ADDED_DATE_ASC) && !newSort.equals(SortType.ADDED_DATE_DESC)) {

                if (newSort.equals(currentSort)) {
                    newSort = newSort.getInverse();
                }
            }

            // The library sort is saved before the dialog updates, so setupViewPager and the tab
            // label use the new order on the next build.
            BroadcastApplication.preferences().setSortingOrder(NestedTabType.LIBRARY, newSort);

            Application.preferences().setHasSortedOnce(true);
            sortDialog.dismiss();

            // The mark on the old sort is cleared before the new one is marked. The page and the
            // tab label are then updated to match the stored sort.
            sortDialog.selectItem(currentSort, false);
            sortDialog.selectItem(newSort, true);

            tabControlRadioGroup.setItem(new MixedRadioGroupItem(getResources().getString(newSort.getTextResourceId())), NestedTabType.LIBRARY.toInt());
            final ContainerListFragment containerListFragment = (ContainerListFragment) viewPagerAdapter.getFragments().get(1);
            containerListFragment.changeSortType(newSort);

            changeTileMode();
            updateMoreOptionsIcon();
        }
    };
}
