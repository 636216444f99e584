package com.galtario.activities;

import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.galtario.ActionListener;
import com.galtario.BroadcastApplication;
import com.galtario.LibraryViewPager;
import com.galtario.OnKeyboardVisibilityListener;
import com.galtario.R;
import com.galtario.SnackbarManager;
import com.galtario.adapters.ViewPagerAdapter;
import com.galtario.fragments.ConfirmationDialogFragment;
import com.galtario.fragments.DownloadCacheSettingsFragment;
import com.galtario.fragments.FullscreenPlayerFragment;
import com.galtario.fragments.PlaybackModeDialog;
import com.galtario.fragments.PlaylistListFragment;
import com.galtario.fragments.SongListFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.task.CacheContainerTask;
import com.galtario.iblib.api.task.RestoreTracksTask;
import com.galtario.iblib.api.task.TrashTrackTask;
import com.galtario.iblib.api.task.UncacheContainerTask;
import com.galtario.iblib.cache.MediaStoreManager;
import com.galtario.iblib.cache.tasks.ClearCacheTask;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.database.task.GetTracksTask;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.homeAudio.serializable.State;
import com.galtario.iblib.homeAudio.socket.Server;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.ratings.SetRatingTask;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.SystemPlaylistType;
import com.galtario.iblib.types.TabType;
import com.galtario.iblib.types.ViewSortPreference;
import com.galtario.iblib.types.ViewSortType;
import com.galtario.iblib.types.ViewSortTypeOrder;
import com.galtario.iblib.util.SystemUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Activity that implements support for action commands.
 */

public class ActionActivity extends SnackbarActivity implements ActionListener, OnKeyboardVisibilityListener, TabLayout.OnTabSelectedListener {

    protected LibraryViewPager viewPager;
    protected TabLayout tabLayout;
    protected ViewPagerAdapter viewPagerAdapter;

    /**
     * Gates openContainer; fragment transactions are skipped while false.
     */
    protected boolean isActivityResumed = false;
    /**
     * When set, playContainer asks whether to add to or replace a non-empty queue.
     */
    protected boolean lastUserInteractionIdle = false;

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
}
