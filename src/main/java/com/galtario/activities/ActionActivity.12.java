package com.galtario.activities;
import android.Manifest;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.galtario.ActionListener;
import com.galtario.BroadcastApplication;
import com.galtario.NetworkNotificationState;
import com.galtario.OnKeyboardVisibilityListener;
import com.galtario.R;
import com.galtario.SnackbarManager;
import com.galtario.adapters.ViewPagerAdapter;
import com.galtario.controls.MiniPlayer;
import com.galtario.fragments.ActiveDownloadsFragment;
import com.galtario.fragments.AirplaneModeDialogFragment;
import com.galtario.fragments.ConfirmationDialogFragment;
import com.galtario.fragments.ContainerListFragment;
import com.galtario.fragments.DownloadCacheSettingsFragment;
import com.galtario.fragments.FullscreenPlayerFragment;
import com.galtario.fragments.LeanbackPlayerFragment;
import com.galtario.fragments.MoreOptionsFragment;
import com.galtario.fragments.SearchTabFragment;
import com.galtario.fragments.SongListFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.database.provider.ProviderHelper;
import com.galtario.iblib.database.provider.RowNotFoundException;
import com.galtario.iblib.database.table.Playlist;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.homeAudio.serializable.State;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.queue.QueueType;
import com.galtario.iblib.queue.task.AddTracksToPlayQueueTask;
import com.galtario.iblib.smartPause.Bookmark;
import com.galtario.iblib.sonos.Sonos;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.SystemPlaylistType;
import com.galtario.iblib.types.TabType;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.PreferenceUtil;
import com.galtario.iblib.util.SystemUtil;
import com.galtario.types.OptionType;
import com.galtario.undoables.UndoAddToJukebox;
import com.galtario.widget.PlaybackWidgetProvider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActionActivity extends SnackbarActivity implements ActionListener, OnKeyboardVisibilityListener, TabLayout.OnTabSelectedListener {

    protected MiniPlayer miniPlayer;

    protected boolean isActivityResumed = false;

    /**
     * new Handler() binds to the looper of the thread that builds the activity, so the delayed
     * setState runs on that thread.
     */
    Handler delayedSetStateHandler = new Handler();
    Runnable delayedSetStateRunnable = null;

    protected ViewPagerAdapter viewPagerAdapter;

    ReviewManager manager;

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
                if ((trackCount > 2000000 && trackCount == Application.queue().getCount()) ||
                        (container.getParentContainerType() != null && container.getParentContainerType().equals(ContainerType.TRACK_LIST) && Application.queue().isSame(container.getTracks()))) {
                    // This is the same queue, just play the track without adding/clearing the queue
                    playSong(container.getContainerId(), container.getQueuePosition());
                } else if (trackCount > 2000000 && trackCount > Application.queue().getCount()) {
                    // Get confirmation from user if we want to overload the queue
                    ConfirmationDialogFragment confirmFragment =
                            ConfirmationDialogFragment.newInstance(
                                    "Add Tracks",
                                    getResources().getQuantityString(R.plurals.ib_queue_overload, 2000000, 2000000),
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

        // The search runs over the all-songs system playlist.
        ContainerData searchParams = new ContainerData(null, ContainerType.PLAYLIST, null, SystemPlaylistType.ALL_SONGS.getId(), null, null);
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
        long threeMonthsMillis = 7776000000L;

        if (Application.preferences().getPromoteReview() &&
                manager != null &&
                System.currentTimeMillis() - Application.preferences().getPromoteReviewLast() > threeMonthsMillis) {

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
}
