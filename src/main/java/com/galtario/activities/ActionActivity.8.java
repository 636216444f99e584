package com.galtario.activities;
import android.os.AsyncTask;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.galtario.ActionListener;
import com.galtario.BroadcastApplication;
import com.galtario.OnKeyboardVisibilityListener;
import com.galtario.R;
import com.galtario.SnackbarManager;
import com.galtario.adapters.ViewPagerAdapter;
import com.galtario.adapters.holders.TabViewHolder;
import com.galtario.fragments.ActiveDownloadsFragment;
import com.galtario.fragments.BaseFragment;
import com.galtario.fragments.ConfirmationDialogFragment;
import com.galtario.fragments.PlaylistListFragment;
import com.galtario.fragments.SongListFragment;
import com.galtario.fragments.TrackDetailsFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.response.CreatePlaylistResponse;
import com.galtario.iblib.api.task.AppendPlaylistTask;
import com.galtario.iblib.api.task.CreateNewPlaylistTask;
import com.galtario.iblib.api.task.DeletePlaylistTask;
import com.galtario.iblib.api.task.RemoveFolderFromPlaylistTask;
import com.galtario.iblib.api.task.RemoveTracksFromPlaylistTask;
import com.galtario.iblib.api.task.ReorderPlaylistsTask;
import com.galtario.iblib.api.task.RepairTrackTask;
import com.galtario.iblib.api.task.UpdatePlaylistTask;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.task.SaveJsonTask;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.sharedPreferences.DefaultViewSort;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.types.TabType;
import com.galtario.iblib.types.ViewSortPreference;
import com.galtario.iblib.types.ViewSortType;
import com.galtario.iblib.types.ViewSortTypeOrder;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.SystemUtil;
import com.galtario.tasks.AlphabetizePlaylistsTask;
import com.galtario.tasks.ExportTrackTask;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Activity extending SnackbarActivity which clears the image cache, creates and modifies
 * playlists (reordering, removing from folders, deleting, etc), shows track details and
 * manages downloads
 *
 */
public class ActionActivity extends SnackbarActivity implements ActionListener, OnKeyboardVisibilityListener, TabLayout.OnTabSelectedListener {

    protected TabLayout tabLayout;
    protected ViewPagerAdapter viewPagerAdapter;

    /**
     * Slots are indexed by TabType.toInt(), so each tab's value must stay within 0 to 4.
     */
    TabViewHolder[] tabViews = new TabViewHolder[5];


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
        final ConfirmationDialogFragment confirmationDialogFragment = ConfirmationDialogFragment.newInstance("Delete Playlist", "Are you sure you want to delete the playlist \"" + JsonLookup.getPlaylistName(String.format(Locale.getDefault(), "%d", playlistId)) + "\"? This cannot be undone.");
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
}
