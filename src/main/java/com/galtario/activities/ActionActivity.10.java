package com.galtario.activities;
import android.content.DialogInterface;
import android.content.Intent;
import androidx.fragment.app.Fragment;
import com.google.android.material.tabs.TabLayout;
import com.galtario.ActionListener;
import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.OnKeyboardVisibilityListener;
import com.galtario.R;
import com.galtario.SnackbarManager;
import com.galtario.fragments.ConfirmationDialogFragment;
import com.galtario.fragments.NotificationHistoryFragment;
import com.galtario.fragments.ProgressDialogFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.task.EmptyTrashTask;
import com.galtario.iblib.api.task.PlaySimilarTracksTask;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.homeAudio.serializable.State;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.notificationHistory.NotificationHistoryItem;
import com.galtario.iblib.notificationHistory.Undoable;
import com.galtario.iblib.queue.QueueAddMode;
import com.galtario.iblib.queue.QueueType;
import com.galtario.iblib.queue.task.AddToPlayQueueTask;
import com.galtario.iblib.queue.task.RemoveFromQueueTask;
import com.galtario.iblib.queue.task.SetPlayNextQueueTask;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.types.SystemPlaylistType;
import com.galtario.iblib.util.LongUtil;
import com.galtario.services.MusicMediaAction;
import com.galtario.services.MusicMediaService;
import com.galtario.tasks.LoadRandomContainerTask;
import com.galtario.undoables.UndoAddToJukebox;
import java.util.Collections;
import java.util.List;

/**
 * Carries out ActionListener requests against the shared queue and player, then pushes the
 * resulting state with setState. It keeps at most one AddToPlayQueueTask and one progress dialog
 * at a time.
 */
public class ActionActivity extends SnackbarActivity implements ActionListener,
        OnKeyboardVisibilityListener, TabLayout.OnTabSelectedListener {

    /**
     * The add started by addToJukebox that is still running. A new add cancels it, and its own
     * callback clears it when done.
     */
    private AddToPlayQueueTask addToPlayQueueTask;
    ProgressDialogFragment progressDialog;
    /**
     * Decides in pause whether the service is started normally or as a foreground service.
     */
    protected boolean isActivityResumed = false;
    /**
     * Set by clearFatalStoppage to the opposite of the fatal-stoppage preference as it was before
     * clearing.
     */
    private boolean softDismissFailureNotification = false;

    /**
     * Adds a container either to the play-next list or to the main queue. Unlike addToJukebox,
     * several of these adds can run at once because no task is tracked.
     */
    @Override
    public void addToJukeboxContext(final ContainerData data, final boolean forcePlay, final boolean autoPlay, final boolean playNext) {
        Application.log().addGeneral("ActionActivity", "addToJukeboxContext " + data.toString() + " is play next: " + playNext, DebugLogLevel.INFO);
        // Read before the task runs, because the task changes the queue size. A snackbar is shown
        // only if the queue already held tracks.
        int previousCount = Application.queue().getQueue().size();
        // Auto-navigation applies only when the queue was empty before this add.
        boolean autoNav = Application.preferences().getAutoNagivateFsp() && Application.queue().getCount() == 0;

        if(playNext){
            // Only when both the queue and play-next were empty does the first returned track
            // start playing.
            boolean isFirstTrack = previousCount == 0 && Application.queue().getPlayNext().isEmpty();
            new SetPlayNextQueueTask((message, tracks) -> {
                if(isFirstTrack && tracks.length > 0){
                    playSong(LongUtil.validateLong(tracks[0]), null);
                }
                State state = HomeAudio.getCurrentState(HomeAudio.isConnectedToSelf());
                setState(state, false);
                if(autoNav){
                    showNowPlaying();
                }
                Application.player().validateTransition();
            }, data).execute();
            return;
        }
        new AddToPlayQueueTask(autoPlay, data, (message, trackIds, playTrack, showUndoOption) -> {
            if (message != null && !message.isEmpty() && previousCount > 0) {
                SnackbarManager.show(message, showUndoOption ? new UndoAddToJukebox(getApplicationContext().getResources().getString(R.string.ib_undo), trackIds) : null, false);
            }
            if(trackIds.length == 0){
                SnackbarManager.show("No tracks found", null, false);
                return;
            }

            // playSong already pushes state, so the explicit setState below runs only when no
            // track was opened here.
            boolean isTrackOpened = false;
            if(BroadcastApplication.player().getCurrentSong() == null || forcePlay){
                if(trackIds.length == 1){
                    playSong(trackIds[0], null);
                    isTrackOpened = true;
                }
                else if(Application.preferences().getPlayerShuffle()){
                    if(!Application.queue().getPlaylist().isEmpty()) {
                        playSong(Application.queue().getPlaylist().get(0), null);
                        isTrackOpened = true;
                    }
                } else {
                    playSong(trackIds[0], null);
                    isTrackOpened = true;
                }
            }
            updateCacheUI();
            updatePlayback();
            updatePlaybackPosition();
            Application.player().validateTransition();
            if(Application.queue().getPlaylist().size() > 1 && !isTrackOpened) {
                State state = HomeAudio.getCurrentState(HomeAudio.isConnectedToSelf());
                setState(state, false);
            }
            if(autoNav){
                showNowPlaying();
            }
        }).execute();
    }

    /**
     * Adds a container to the play queue and decides which track, if any, starts. Starting a new
     * add cancels the previous one.
     */
    @Override
    public void addToJukebox(final ContainerData data, final boolean forcePlay, final boolean autoPlay, final boolean showUndoOption) {
        Application.log().addGeneral("ActionActivity", "addToJukebox " + data.toString(), DebugLogLevel.INFO);

        ContainerData containerData;
        // The data is demoted only for a TRACK when forcePlay is set or the play queue is
        // disabled. For example, a TRACK with forcePlay false and the play queue enabled is kept
        // as is, and any non-TRACK type is always kept.
        if(!forcePlay && (!data.getContainerType().equals(ContainerType.TRACK) || Application.preferences().getPlayQueueEnabled()) ||
                !data.getContainerType().equals(ContainerType.TRACK)) {
            containerData = data;
        } else {
            containerData = data.demote();
        }

        int previousCount = Application.queue().getQueue().size();
        boolean autoNav = Application.preferences().getAutoNagivateFsp() && Application.queue().getCount() == 0;
        // Only very large adds, over 2,000,000 tracks, get a cancellable progress dialog. The
        // listener reads the field when the dialog is cancelled, so it cancels the task assigned
        // below.
        if(data.getTracks() != null && data.getTracks().length > 2000000){
            showProgressDialog(R.string.ib_queue_loading, dialog -> {
                if (addToPlayQueueTask != null) {
                    Application.log().addUI("ActionActivity", "Cancelling - Add to Play Queue", DebugLogLevel.INFO);
                    addToPlayQueueTask.cancel();
                }
            });
        }

        // Cancel before replacing, so an earlier add can no longer start playback after this one.
        if(addToPlayQueueTask != null){
            addToPlayQueueTask.cancel();
            addToPlayQueueTask = null;
        }
        addToPlayQueueTask = new AddToPlayQueueTask(autoPlay, containerData, (message, tracks, playTrack, showUndoOption1) -> {
            // Runs on every completion, including the empty-result return below.
            hideProgressDialog();
            if (message != null && !message.isEmpty() && previousCount > 0) {
                SnackbarManager.show(message, showUndoOption1 ? new UndoAddToJukebox(getApplicationContext().getResources().getString(R.string.ib_undo), tracks) : null, false);
            }

            if(tracks.length == 0){
                SnackbarManager.show("No tracks found", null, false);
                return;
            }
            boolean isTrackOpened = false;
            // A TRACK with the play queue disabled is treated like forcePlay: the tapped track is
            // played and does not wait for the current song.
            if (playTrack || BroadcastApplication.player().getCurrentSong() == null || forcePlay || (data.getContainerType().equals(ContainerType.TRACK) && !Application.preferences().getPlayQueueEnabled())) {
                if (forcePlay || (data.getContainerType().equals(ContainerType.TRACK) && !Application.preferences().getPlayQueueEnabled())) {
                    // Finds the tapped track in the result. If several ids match, the last match
                    // wins. If there is no match or no container id, pos stays 0 and the first
                    // track plays.
                    int pos = 0;
                    for (int i = 0; i < tracks.length; i++) {
                        if(data.getContainerId() != null && data.getContainerId().equals(tracks[i])){
                            pos = i;
                        }
                    }

                    // With shuffle on, the track to play comes from the shuffled queue rather than
                    // from the returned order.
                    if(Application.preferences().getPlayerShuffle() && Application.queue().getQueueShuffled() != null) {
                        if(!Application.queue().getQueueShuffled().isEmpty()) {
                            if(playTrack){
                                if(data.getContainerType().equals(ContainerType.TRACK)){
                                    int id = Application.queue().getQueueShuffled().indexOf(data.getContainerId());
                                    if(id > 0){
                                        playSong(Application.queue().getQueueShuffled().get(id), null);
                                    }
                                }
                                else {
                                    playSong(tracks[0], null);
                                }
                            } else {
                                // move the tapped track to the front of the shuffled queue
                                if(data.getContainerType().equals(ContainerType.TRACK) && BroadcastApplication.player().getCurrentSong() == null){
                                    int id = Application.queue().getQueueShuffled().indexOf(data.getContainerId());
                                    Collections.swap(Application.queue().getQueueShuffled(), 0, id);
                                }
                                // After the swap, index 0 of the shuffled queue is the tapped
                                // track, so it plays first.
                                playSong(Application.queue().getQueueShuffled().get(0), null);
                            }
                            isTrackOpened = true;
                        }
                    }
                    else {
                        if(Application.preferences().getPlayerShuffle() && data.getContainerType().equals(ContainerType.TRACK) && BroadcastApplication.player().getCurrentSong() == null){
                            int id = Application.queue().getQueueShuffled().indexOf(data.getContainerId());
                            Collections.swap(Application.queue().getQueueShuffled(), 0, id);
                        }
                        playSong(tracks[pos], null);
                        isTrackOpened = true;
                    }
                }
                else if(tracks.length == 1){
                    playSong(tracks[0], null);
                    isTrackOpened = true;
                }
                else if(Application.preferences().getPlayerShuffle()){
                    if(!Application.queue().getQueueShuffled().isEmpty()) {
                        playSong(Application.queue().getQueueShuffled().get(0), null);
                        isTrackOpened = true;
                    }
                } else {
                    playSong(tracks[0], null);
                    isTrackOpened = true;
                }
            }
            updateCacheUI();
            updatePlayback();
            updatePlaybackPosition();
            Application.player().validateTransition();
            if(Application.queue().getPlaylist().size() > 1 && !isTrackOpened) {
                State state = HomeAudio.getCurrentState(HomeAudio.isConnectedToSelf());
                setState(state, false);
            }
            if(autoNav){
                showNowPlaying();
            }
            // Cleared last, so a cancel from the progress dialog after completion finds no task.
            addToPlayQueueTask = null;
        });
        addToPlayQueueTask.execute();
    }

    /**
     * Removes tracks from the given queue. If the current song was removed, the next queued track
     * is opened and keeps the earlier play or pause state.
     */
    @Override
    public void removeFromJukebox(final Long[] trackIds, final boolean showDialog, final Integer sub, final QueueType queueType) {
        Application.log().addGeneral("ActionActivity", "remove " + trackIds.length + " tracks - queuetype: " + queueType, DebugLogLevel.INFO);
        // Captured before removal, because removing the current song can stop playback.
        boolean isPlaying = Application.player().isPlaying();
        new RemoveFromQueueTask(message -> {
            if (showDialog) {
                SnackbarManager.show(message, null, false);
            }
            State state = HomeAudio.getCurrentState(true);
            if(Application.player().getCurrentSong() == null && Application.queue().getCount() > 0){
                Long trackId = Application.queue().peekNextTrack();
                if (trackId != null) {
                    SongParcelable song = JsonQuery.getSongParcelable(trackId);
                    Application.queue().setCurrentTrack(song, null);

                    if(isPlaying) {
                        Application.log().addGeneral("ActionActivity", "open and playing track after removal", DebugLogLevel.INFO);
                        Application.player().openAndPlay(song, true, null);
                    }
                    else {
                        Application.log().addGeneral("ActionActivity", "open track after removal", DebugLogLevel.INFO);
                        Application.player().open(song, true, true, null);
                    }
                }
                // The newly opened track starts from the beginning.
                state.setStartPosition(0.0);
            }
            else if(!HomeAudio.isConnectedToSelf()){
                // When connected to another device, the pushed state carries no timestamp, start
                // position or start time.
                state.setTimestamp(null);
                state.setStartPosition(null);
                state.setStartTime(null);
            }
            Application.player().validateTransition();
            setState(state, false);
            updateCacheUI();
            updatePlayback();
            updateNotifyDataChanged(false);
        }, trackIds, sub, queueType).execute();
    }

    /**
     * A null containerType logs as "All Tracks". The progress dialog stays up while the
     * confirmation is shown, and cancel or dismiss hides it.
     */
    @Override
    public void addRandomContainer(ContainerType containerType) {
        Application.log().addGeneral("ActionActivity", "adding random " + (containerType == null ? "All Tracks" : containerType.toString()), DebugLogLevel.INFO);
        showProgressDialog(R.string.ib_shuffling, null);
        new LoadRandomContainerTask(containerType, new LoadRandomContainerTask.LoadRandomContainerListener() {
            @Override
            public void onComplete(Long[] tracks) {
                // Over 2,000,000 tracks, the user must confirm before the tracks are queued.
                if (tracks.length > 2000000) {
                    ConfirmationDialogFragment f = ConfirmationDialogFragment.newInstance(
                            "Add Tracks",
                            getResources().getQuantityString(R.plurals.ib_queue_overload, 2000000, 2000000),
                            "Add Tracks", "Cancel");
                    f.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
                        @Override
                        public void onOk() {
                            BroadcastApplication.log().addUI("ActionActivity", "Overload queue dialog OK", DebugLogLevel.INFO);
                            playRandomTracks(tracks);
                        }

                        @Override
                        public void onCancel() {
                            hideProgressDialog();
                            BroadcastApplication.log().addUI("ActionActivity", "Overload queue dialog cancelled", DebugLogLevel.INFO);
                        }

                        @Override
                        public void onDismiss() {
                            hideProgressDialog();
                            BroadcastApplication.log().addUI("ActionActivity", "Overload queue dialog dismissed", DebugLogLevel.INFO);
                        }
                    });
                    f.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
                }
                else {
                    playRandomTracks(tracks);
                }
            }

            @Override
            public void onError(String message) {
                hideProgressDialog();
                SnackbarManager.show(message, null, false);
            }
        }).execute();
    }

    /**
     * Both lists are replaced before the playlist is rebuilt once and the transition is checked.
     */
    @Override
    public void reorderJukebox(Object[] items, Object[] playNext) {
        Application.queue().replace(items, QueueType.QUEUE);
        Application.queue().replace(playNext, QueueType.UP_NEXT);

        Application.queue().updatePlaylist(true);
        Application.player().validateTransition();

        State state = HomeAudio.getCurrentState(HomeAudio.isConnectedToSelf());
        setState(state, false);
    }

    /**
     * queueAddMode must not be null, because it is dereferenced in the log line. Any non-null
     * response shows its message, even when it failed.
     */
    @Override
    public void playSimilarTracks(Long trackId, Integer noOfTracks, String favorite, Boolean favorArtistsFirst, QueueAddMode queueAddMode) {
        Application.log().addGeneral("ActionActivity", "Play similar tracks - trackid: " + trackId + " favor: " + favorite + " similar artists: " + favorArtistsFirst + " add mode: " + queueAddMode.name(), DebugLogLevel.DEBUG);
        showProgressDialog(R.string.ib_finding_tracks, null);
        new PlaySimilarTracksTask(trackId, noOfTracks, favorite, favorArtistsFirst, response -> {
            hideProgressDialog();
            if (response != null) {
                SnackbarManager.show(response.getMessage(), null, false);
                if (response.isSuccess() && response.getTracks().length > 0) {
                    switch (queueAddMode) {
                        case PLAY:
                            // PLAY replaces the whole queue and starts its current song. The other
                            // modes only append and leave playback alone.
                            Application.queue().clear();
                            Application.queue().add(response.getTracks(), QueueType.QUEUE);
                            SongParcelable song = Application.queue().getCurrentSong();
                            Application.queue().setCurrentTrack(song, null);
                            Application.player().openAndPlay(song, true, null);
                        break;
                        case PLAY_NEXT:
                            Application.queue().add(response.getTracks(), QueueType.UP_NEXT);
                        break;
                        case APPEND:
                            Application.queue().add(response.getTracks(), QueueType.QUEUE);
                        break;
                    }
                }

            }
            else {
                SnackbarManager.show("Unable to find tracks", null, false);
            }
        }).execute();
    }

    @Override
    public void emptyTrash() {
        Application.log().addGeneral("ActionActivity", "Empty Trash", DebugLogLevel.INFO);
        ConfirmationDialogFragment f = ConfirmationDialogFragment.newInstance(
                getResources().getString(R.string.ib_option_empty_trash),
                getResources().getString(R.string.ib_trash_tracks_confirm));
        f.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
            @Override
            public void onOk() {
                Application.log().addUI("ActionActivity", "Empty Trash confirmation OK", DebugLogLevel.INFO);
                showProgressDialog(R.string.ib_emptying_tracks, null);
                ContainerData data = new ContainerData(SortType.PLAYLIST_A_Z, ContainerType.PLAYLIST, null, SystemPlaylistType.TRASH.getId(), null, null);
                // A null response is reported as a connection failure. The progress dialog is
                // hidden in every branch.
                new EmptyTrashTask(data, response -> {
                    if (response != null && response.isSuccess()) {
                        refreshData(false);
                    }
                    else if (response != null && response.getMessage() != null) {
                        SnackbarManager.show(response.getMessage(), null, false);
                        BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: " + response.getMessage(), DebugLogLevel.ERROR);
                    }
                    else {
                        SnackbarManager.show(R.string.ib_error_unable_to_connect_json, null, false);
                        BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: Unable to connect to server", DebugLogLevel.ERROR);

                    }
                    hideProgressDialog();
                }).execute();
            }

            @Override
            public void onCancel() {
                BroadcastApplication.log().addUI("ActionActivity", "Empty Trash confirmation cancelled", DebugLogLevel.INFO);
            }

            @Override
            public void onDismiss() {
                BroadcastApplication.log().addUI("ActionActivity", "Empty Trash confirmation dismissed", DebugLogLevel.INFO);
            }
        });

        f.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
    }

    @Override
    public void undo(NotificationHistoryItem item) {
        item.undo(this);
        notifyFragmentDataRefreshed(NotificationHistoryFragment.class);
    }

    /**
     * When a NotificationHistoryFragment is on the back stack, it is refreshed and the menu update
     * is skipped.
     */
    @Override
    public void addHistory(String message, Undoable undoObject, boolean persistent) {
        BroadcastApplication.notificationHistory().add(message, undoObject, persistent);
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment f : fragments) {
                if (f instanceof NotificationHistoryFragment) {
                    ((NotificationHistoryFragment) f).notifyDataRefreshed(false);
                    return;
                }
            }
        }
        updateMenuValues();
    }

    @Override
    public void clearFatalStoppage() {
        if (Application.preferences().getFatalStoppage()) {
            softDismissFailureNotification = false;
        } else {
            softDismissFailureNotification = true;
        }
        Application.preferences().setFatalStoppage(false);
        setFatalNotification(null);
    }

    /**
     * Any dialog already shown is dismissed first, so only one progress dialog exists.
     */
    @Override
    public void showProgressDialog(int messageId, DialogInterface.OnCancelListener onCancelListener) {
        hideProgressDialog();
        progressDialog = new ProgressDialogFragment(this, messageId);
        if (onCancelListener != null) {
            progressDialog.setOnCancelListener(onCancelListener);
        }
        progressDialog.show();
    }

    @Override
    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * With no current song, nothing is played and no state is pushed.
     */
    @Override
    public void play() {
        resetUserInteractionTimer();
        if (Application.player().getCurrentSong() == null) {
            Application.log().addGeneral("ActionActivity", "Attempted to play track with empty queue", DebugLogLevel.ERROR);
            return;
        }
        Application.player().play();
        setState(null, false);
    }

    /**
     * Opens and plays the song, then pushes a state that is unpaused and at position 0.
     */
    @Override
    public void playSong(Long songId, Integer position) {
        resetUserInteractionTimer();
        SongParcelable song = JsonQuery.getSongParcelable(songId);
        Application.queue().setCurrentTrack(song, position);
        Application.player().openAndPlay(song, true, null);
        updatePlayback();
        updatePlaybackPosition();
        AnswersManager.logPlayback(songId);

        State state = HomeAudio.getCurrentState(true);
        state.setStartPosition(0.0);
        state.setPause(false);
        setState(state, false);
    }

    @Override
    public void pause() {
        resetUserInteractionTimer();
        updateLoadingProgress(false);

        Intent playAction = new Intent(getApplicationContext(), MusicMediaService.class);
        playAction.putExtra("com.iBroadcast.MUSIC_MEDIA_ACTION", MusicMediaAction.PAUSE);
        // Android limits plain service starts from the background, so a foreground service is used
        // when the activity is not resumed. If that fails, the error is logged and the pause is
        // not delivered.
        if(isActivityResumed) {
            getApplicationContext().startService(playAction);
        }
        else {
            try {
                startForegroundService(playAction);
            }catch(Exception e){
                Application.log().addGeneral("ActionActivity", "UNABLE TO START FOREGROUND SERVICE: " + e.getMessage(), DebugLogLevel.ERROR);
            }
        }
    }

}
