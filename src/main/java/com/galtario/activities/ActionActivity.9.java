package com.galtario.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.google.android.material.tabs.TabLayout;
import com.galtario.ActionListener;
import com.galtario.AnswersManager;
import com.galtario.LibraryViewPager;
import com.galtario.OnKeyboardVisibilityListener;
import com.galtario.R;
import com.galtario.SnackbarManager;
import com.galtario.adapters.ViewPagerAdapter;
import com.galtario.adapters.holders.TabViewHolder;
import com.galtario.controls.MiniPlayer;
import com.galtario.controls.TripleStateCheckbox;
import com.galtario.fragments.ConfirmationDialogFragment;
import com.galtario.fragments.ContainerListFragment;
import com.galtario.fragments.HomeContentFragment;
import com.galtario.fragments.MoreOptionsFragment;
import com.galtario.fragments.PlaylistListFragment;
import com.galtario.fragments.SearchTabFragment;
import com.galtario.fragments.SongListFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.socket.Server;
import com.galtario.iblib.queue.QueueType;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.TabType;
import com.galtario.iblib.util.LongUtil;
import com.galtario.types.OptionType;
import java.util.ArrayList;
import java.util.List;

public class ActionActivity extends SnackbarActivity implements ActionListener, OnKeyboardVisibilityListener, TabLayout.OnTabSelectedListener {
    // UI

    protected MiniPlayer miniPlayer;
    protected RelativeLayout multiSelectLayout;
    protected TextView multiSelectCountTextView;
    protected TripleStateCheckbox multiSelectAllButton;
    protected ViewPagerAdapter viewPagerAdapter;
    protected LibraryViewPager viewPager;
    protected TabLayout tabLayout;
    TabViewHolder[] tabViews = new TabViewHolder[5];
    Fragment multiSelectFragment;
    protected ImageView multiSelectClearTracksButton;
    protected ImageView multiSelectTrashTracksButton;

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

}
