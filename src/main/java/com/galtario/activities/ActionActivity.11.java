package com.galtario.activities;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.material.tabs.TabLayout;
import com.galtario.ActionListener;
import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.NetworkNotificationState;
import com.galtario.OnKeyboardVisibilityListener;
import com.galtario.R;
import com.galtario.SnackbarManager;
import com.galtario.fragments.BookmarkPromptDialog;
import com.galtario.fragments.ConfirmationDialogFragment;
import com.galtario.fragments.FeedbackFragment;
import com.galtario.fragments.FullscreenPlayerFragment;
import com.galtario.fragments.MoreOptionsFragment;
import com.galtario.fragments.MyDevicesFragment;
import com.galtario.fragments.MyDevicesSelectorFragment;
import com.galtario.fragments.TextInputDialog;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.model.Session;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.api.task.CreateTagTask;
import com.galtario.iblib.api.task.DeleteTagTask;
import com.galtario.iblib.api.task.ReadMessageTask;
import com.galtario.iblib.api.task.RevokeTokenTask;
import com.galtario.iblib.api.task.SendDebugLogTask;
import com.galtario.iblib.api.task.SendMessageTask;
import com.galtario.iblib.api.task.TagTracksTask;
import com.galtario.iblib.api.task.UpdateRatingsTask;
import com.galtario.iblib.chain.ChainException;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.database.task.SaveJsonTask;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.homeAudio.serializable.State;
import com.galtario.iblib.messaging.Message;
import com.galtario.iblib.messaging.Messages;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.queue.QueueType;
import com.galtario.iblib.queue.RepeatState;
import com.galtario.iblib.smartPause.Bookmark;
import com.galtario.iblib.sonos.Sonos;
import com.galtario.iblib.streamingBuffer.ProxyServer;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.types.OptionType;

/**
 * Carries out playback, messaging, rating, tagging and device actions requested through
 * ActionListener, and keeps Home Audio and the fullscreen player in step with them.
 */
public class ActionActivity extends SnackbarActivity implements ActionListener, OnKeyboardVisibilityListener, TabLayout.OnTabSelectedListener {

    AsyncExecutor updateRatingsTask = null;

    protected RelativeLayout fatalNotificationLayer;

    /**
     * Compared with the proxy error count of the current track to detect whether a retry is new.
     */
    int lastRetryCount = 0;

    /**
     * Guards dialogs that can only be shown while the activity is in the foreground.
     */
    protected boolean isActivityResumed = false;

    /**
     * Skip to next track in the queue, honoring the repeat and low-rated track settings
     */
    @Override
    public void next() {

    	// Skipping counts as user interaction, so the timer is reset before anything else.
    	Application.log().addGeneral("ActionActivity", "NEXT()", DebugLogLevel.INFO);
    	//ensure that the controls bar remains visible for a while
    	resetUserInteractionTimer();
    	
        //check whether the current track is the last one in the queue
        Long currentTrackId = BroadcastApplication.player().getCurrentSong() == null ? null : BroadcastApplication.player().getCurrentSong().getTrackId();
        // Computed before requestNextTrack so it describes the track that was current when next
        // was pressed, not the one being moved to.
        boolean isLastInQueue = Application.queue().isLastTrack(currentTrackId);

        RepeatState repeat = RepeatState.getRepeatState(Application.preferences().getPlayerRepeat());

        // Repeat ONE never asks the queue for a new track; it reopens the current one. It calls
        // getTrackId on the current song, so a track must be loaded here.
        if(repeat.equals(RepeatState.ONE)){
            Application.log().addGeneral("ActionActivity", "Repeat the current track", DebugLogLevel.INFO);
            SongParcelable song = JsonQuery.getSongParcelable(Application.player().getCurrentSong().getTrackId());
            Application.player().scheduleSkipOpen(() -> Application.player().openAndPlay(song, true, null));
        }else{
            Long trackId = Application.queue().requestNextTrack();
            // A null id or an empty queue unloads the player instead of opening anything.
            if (trackId != null && Application.queue().getCount() > 0) {
                Long starRating = JsonLookup.getStarRating(trackId, ContainerType.TRACK);

                // The skip applies only when all three hold: the skip setting is on, the rating is
                // exactly 1 and ratings are not hidden. A null rating counts as not low-rated.
                if (Application.preferences().getSkipLowRatedTracks()
                        && starRating != null
                        && starRating == 1
                        && !Application.preferences().getHideRatings()) {
                    SnackbarManager.show(getResources().getString(R.string.ib_queue_skipping_low_rated_track), null, false);
                    if(Application.queue().getCurrentPlaylistIndex() < (Application.queue().getCount() - 1)){
                        // Recursion depth equals the number of consecutive low-rated tracks: each
                        // call requests the following track, shows the snackbar again and stops at
                        // the first track not rated 1 or at the end of the queue.
                        next();
                        return;
                    }else{
                        pause();
                        return;
                    }
                } else {
                    SongParcelable song = JsonQuery.getSongParcelable(trackId);
                    if(isLastInQueue){
                        // Only NONE and ALL are handled because ONE was handled above. NONE loads
                        // the returned track but leaves playback paused; ALL keeps playing.
                        switch (repeat){
                            case NONE:
                                {
                                    Application.log().addGeneral("ActionActivity", "Next: open (no repeat)", DebugLogLevel.INFO);
                                    Application.player().scheduleSkipOpen(() -> {
                                        Application.player().pause(false);
                                        Application.player().open(song, true, true, null);
                                    });
                                }
                                break;
                            case ALL:
                                Application.log().addGeneral("ActionActivity", "Next: open and play (repeat all)", DebugLogLevel.INFO);
                                Application.player().scheduleSkipOpen(() -> Application.player().openAndPlay(song, true, null));
                                break;
                        }
                    }else{
                        Application.log().addGeneral("ActionActivity", "Next: open and play (c)", DebugLogLevel.INFO);
                        Application.player().scheduleSkipOpen(() -> Application.player().openAndPlay(song, true, null));
                    }
                }
            } else {
                Application.player().unloadTrack(false, true);
            }
        }

        // Runs after every branch, including the unload and the low-rated early returns being
        // excluded, so the controls match the new state.
        updatePlayback();

        //Updates the seek bar
        updatePlaybackPosition();
        updateNotifyDataChanged(false);
        
        //notify Home Audio of the track change
        State state = HomeAudio.getCurrentState(true);
        // A newly opened track plays from its start, so Home Audio is given 0 rather than the old
        // track's position.
        state.setStartPosition(0.0);
        setState(state, false);
    }

    /**
     * If within the first 5 seconds of the track, skip to previous track, else reset position to the start
     */
    @Override
    public void previous() {
    	
        //ensure that the controls bar remains visible for a while
        resetUserInteractionTimer();

        long millis = Application.player().getPositionSeconds();
        // Zero means the start of the track.
        double position = 0;

        // The position is in seconds, so only the first five seconds step back. An UP_NEXT queue
        // never steps back; it always restarts the current track.
        if (millis < 5 && !Application.queue().getCurrentQueueType().equals(QueueType.UP_NEXT)) {

            Long trackId = Application.queue().requestPreviousTrack();

            if (trackId != null) {
                SongParcelable song = JsonQuery.getSongParcelable(trackId);
                
                //Open the data and play
                if (Application.player().isPlaying()) {
                    Application.log().addGeneral("ActionActivity", "previous: open and play", DebugLogLevel.INFO);
                    Application.player().scheduleSkipOpen(() -> Application.player().openAndPlay(song, true, null));
                }else{
                    Application.log().addGeneral("ActionActivity", "previous: open", DebugLogLevel.INFO);
                    Application.player().scheduleSkipOpen(() -> Application.player().open(song, true, true, null));
                }

                
            } else {
                Application.player().unloadTrack(false, true);
            }

            updatePlayback();
        }else{
            Application.log().addGeneral("ActionActivity", "previous: set position to 0", DebugLogLevel.INFO);
            Application.player().setPosition(position);
        }

        //Updates the seek bar
        updatePlaybackPosition();
        updateNotifyDataChanged(false);

        //notify Home Audio of track change
        State state = HomeAudio.getCurrentState(true);
        // position stays 0 in every branch of this method, so Home Audio always receives a start
        // position of 0.
        state.setStartPosition(position);
        setState(state, false);
    }

    /**
     * Seeks the player and reports the new progress to Home Audio
     * @param position Number of milli-seconds into the track that should be used for the start position
     */
    @Override
    public void setPosition(Double position){
        // The player takes milliseconds while Home Audio takes seconds: 90000.0 becomes 90.0.
        BroadcastApplication.player().setPosition(position);
        //convert this to seconds for Home Audio
        HomeAudio.setProgress(position / 1000.);
    }

    /**
     * Displays a notification across the top of the application alerting user to an issue
     * @param message Message to show on notification, or null to hide the notification
     */
    public void setFatalNotification(String message) {
        if (message == null) {
            // Hiding an already hidden layer returns early, so neither the log nor the fullscreen
            // player update runs.
            if (fatalNotificationLayer.getVisibility() != View.VISIBLE) {
                //we're trying to hide and the notification is already hidden. Do nothing
                return;
            }
            Application.log().addGeneral("ActionActivity", "Hiding fatal notification", DebugLogLevel.INFO);
            fatalNotificationLayer.setVisibility(View.GONE);
        } else {
            if (fatalNotificationLayer.getVisibility() != View.VISIBLE) {
                //we're trying to show and it's not already visible
                fatalNotificationLayer.setVisibility(View.VISIBLE);
            }

            TextView fatalNotificationText = fatalNotificationLayer.findViewById(R.id.fatal_notification_text);
            // Avoids resetting identical text and logging the same message on every call.
            if (!fatalNotificationText.getText().equals(message)) {
                Application.log().addGeneral("ActionActivity", "Set Fatal notification: "+ message, DebugLogLevel.INFO);
                fatalNotificationText.setText(message);
            }
        }

        //signal the fullscreen player to update it's state as well
        if(isFragmentShowing(FullscreenPlayerFragment.class)){
            FullscreenPlayerFragment fullscreenPlayerFragment = null;
            // The fullscreen player is searched for only when the back stack is non-empty;
            // otherwise its state is left alone.
            if(getSupportFragmentManager().getBackStackEntryCount() > 0 ) {
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof FullscreenPlayerFragment) {
                        fullscreenPlayerFragment = ((FullscreenPlayerFragment) fragment);
                        break;
                    }
                }
            }

            if (fullscreenPlayerFragment != null) {
                fullscreenPlayerFragment.updateFatalNotificationState(message);
            }
        }
    }

    /**
     * Set the appropriate fatal network notification based on the current state
     *
     * @param state The current network connectivity state
     */
    public void setNetworkNotification(NetworkNotificationState state) {
        SongParcelable trackToBePlayed = Application.player().getCurrentSong();

        // These checks run only while a track is loaded. With no track, every state, NO_STATE
        // included, goes on to the fatal-stoppage check and may be stored.
        if (trackToBePlayed != null) {
            //Don't show the notification if it is the same as the current state
            if (state.equals(NetworkNotificationState.RETRYING) && lastRetryCount == ProxyServer.getErrorCount(trackToBePlayed.getTrackId())) {
                if (Application.preferences().getNetworkNotificationState().equals(state.getId())) {
                    //the notification is the same, and the error count hasn't increased since the last call. Do not show
                    refreshLoadingProgress();
                    return;
                }

            }
            if(state.equals(NetworkNotificationState.NO_STATE)){
                //the state was changed, but it no longer relevant (player has been unloaded). Don't show anything
                refreshLoadingProgress();
                return;
            }
        }
        // A fatal stoppage takes precedence over every network state; nothing is stored or shown
        // while it is set.
        if (Application.preferences().getFatalStoppage()) {
            //we have a fatal notification for the entire application, do not show retry network notifications
            refreshLoadingProgress();
            return;
        }
        // The stored id is the last state acted on, so the same state twice in a row does nothing
        // the second time.
        if (!Application.preferences().getNetworkNotificationState().equals(state.getId())) {
            Application.log().addGeneral("ActionActivity", "Setting network notification " + state, DebugLogLevel.INFO);
            // The state is stored before the switch, so an AIRPLANE state received while not
            // playing is still recorded and will not raise the dialog again until the state
            // changes.
            Application.preferences().setNetworkNotificationState(state.getId());
            switch (state) {
                // States other than the three below are only recorded.
                default:
                    break;
                case CONNECTED:
                    hideAirplaneModeInterruptionDialog();
                    break;
                case AIRPLANE:
                    if(Application.player().getPlayState()){
                        setFatalNotification(getString(R.string.ib_network_notification_airplane));
                        showAirplaneModeInterruptionDialog();
                    }
                    break;
                case CORRUPT_FILE:
                    String message = getString(R.string.ib_network_notification_corrupt_file);
                    setFatalNotification(message);
                    BroadcastApplication.notificationHistory().add(message, null, true);
                    break;
            }
            // Every path through this method ends in refreshLoadingProgress, including the early
            // returns.
            refreshLoadingProgress();
        }
    }

    /**
     * @param visible If true, shows the loading progress bar, else hides it
     */
    @Override
    public void updateLoadingProgress(boolean visible){
        //signal the fullscreen player to show/hide the loading progress bar
        if(getSupportFragmentManager().getBackStackEntryCount() > 0 ) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof FullscreenPlayerFragment) {
                    // A fragment whose view is not created yet is skipped; the loop stops at the
                    // first fullscreen player either way.
                    if (fragment.getView() != null) {
                        FullscreenPlayerFragment fullscreenPlayerFragment = ((FullscreenPlayerFragment) fragment);
                        fullscreenPlayerFragment.setTrackLoading(visible);
                    }
                    break;
                }
            }
        }
    }

    //region Playback Rate

    /**
     * Increase the playback rate of the player according to application settings for playback rate
     */
    @Override
    public void fastForward() {
        Application.player().fastForward();
        setState(HomeAudio.getCurrentState(true), false);
    }

    /**
     * Decrease the playback rate of the player according to application settings for playback rate
     */
    @Override
    public void fastRewind() {
        Application.player().fastRewind();
        setState(HomeAudio.getCurrentState(true), false);
    }

    /**
     * @param playbackRate The player speed playbackRate to pass on to the BroadcastPlayer
     * @param stopProgressHandler If true, pushes the updated state to Home Audio
     */
    @Override
    public void setPlaybackRate(double playbackRate, boolean stopProgressHandler){
        // The speed is saved as a preference as well as applied to the player.
        Application.preferences().setPlaybackSpeed(playbackRate);
        Application.player().setPlaybackRate(playbackRate);
        if(stopProgressHandler){
            setState(HomeAudio.getCurrentState(true), false);
        }
        // The refresh is posted to the UI thread, so this method can be called from any thread.
        runOnUiThread(() -> notifyFragmentDataRefreshed(FullscreenPlayerFragment.class));
    }

    /**
     * @param smartPause Update application settings for smart pause state
     */
    @Override
    public void setSmartPause(boolean smartPause){
        Application.log().addGeneral("ActionActivity", "setting bookmark pause " + smartPause, DebugLogLevel.INFO);
        Application.preferences().setSmartPause(smartPause);
    }

    /**
     * @param promptResume Update application settings for smart pause prompt state
     */
    @Override
    public void setSmartPausePrompt(boolean promptResume){
        Application.log().addGeneral("ActionActivity", "setting bookmark prompt " + promptResume, DebugLogLevel.INFO);
        Application.preferences().setSmartPausePrompt(promptResume);
    }

    /** Bookmarks the current track position with the SmartPause singleton when smart pause is enabled
     */
    @Override
    public void smartPause(){
        if(Application.preferences().getSmartPause()){
            SongParcelable track = Application.player().getCurrentSong();
            if(track != null) {
                // The bookmark stores the position in milliseconds; nothing is saved when smart
                // pause is off or no track is loaded.
                Application.smartPause().pause(track.getTrackId(), Application.player().getPositionMs());
                AnswersManager.logEvent("smart_pause", "library", null);
            }
        }
    }

    /**
     * @param container Container currently interrupted
     * @param bookmarkTrackId Id of track to be played
     * @param bookmark Bookmark data for track
     * @param tracks Complete list of original container tracks, to be used if user chooses not to play from bookmark
     */
    @Override
    public void showSmartPauseDialog(ContainerData container, final Long bookmarkTrackId, final Bookmark bookmark, final Object[] tracks){
        if(Application.preferences().getSmartPausePrompt()){
            Application.log().addGeneral("ActionActivity", "Asking to resume bookmark for track " + bookmarkTrackId, DebugLogLevel.INFO);
            BookmarkPromptDialog dialog = BookmarkPromptDialog.newInstance(container, bookmarkTrackId);
            dialog.setListener(new BookmarkPromptDialog.BookmarkPromptListener() {
                @Override
                public void onYes(ContainerData container) {
                    playPausedContainer(container, bookmarkTrackId, bookmark, tracks);
                }

                @Override
                public void onNo(ContainerData container) {
                    //start this container from the beginning with its original track list
                    Application.log().addUI("ActionActivity", "Start from beginning smart pause", DebugLogLevel.INFO);
                    // The original track list replaces the container's tracks so playback starts
                    // from the beginning rather than from the bookmark.
                    container.setTracks(tracks);
                    playContainer(container);
                }

                @Override
                public void onTurnOff(ContainerData container) {
                    //Turn off smart pause and start this from the beginning
                    Application.log().addUI("ActionActivity", "turn off smart pause", DebugLogLevel.INFO);
                    // Turns the setting off before playing, so later containers are not
                    // bookmarked.
                    setSmartPause(false);
                    container.setTracks(tracks);
                    playContainer(container);
                }

                @Override
                public void onAlwaysResume(ContainerData container) {
                    //disable the prompt and resume from bookmark
                    Application.log().addUI("ActionActivity", "Always resume smart pause, disabling prompt", DebugLogLevel.INFO);
                    // Disables the prompt first, so later bookmarks resume without asking.
                    setSmartPausePrompt(false);
                    playPausedContainer(container, bookmarkTrackId, bookmark, tracks);
                }
            });
            // The dialog is shown only while the activity is resumed; a failure from show is
            // caught and logged, and the bookmark is then not acted on.
            if(isActivityResumed){
                Application.log().addGeneral("ActionActivity", "Unable to show dialog for bookmark prompt", DebugLogLevel.WARN);
                try{
                    dialog.show(getSupportFragmentManager(), "BookmarkPromptDialog");
                }catch(Exception e){
                    Application.log().addGeneral("ActionActivity", "Error showing bookmark prompt: "+ e.getMessage(), DebugLogLevel.ERROR);
                }
            }else{
                Application.log().addGeneral("ActionActivity", "Unable to show dialog for bookmark prompt", DebugLogLevel.WARN);
            }
        }else{
            Application.log().addGeneral("ActionActivity", "Resuming bookmark for track " + bookmarkTrackId, DebugLogLevel.INFO);
            playPausedContainer(container, bookmarkTrackId, bookmark, tracks);
        }
    }
    //endregion

    /**
     * Launch a new fragment displaying all of the connected devices
     */
    @Override
    public void showMyDevices() {
        int mContentId = findViewById(android.R.id.content).getId();

        // Show the MyDevicesFragment if it is not already being shown.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof MyDevicesFragment) {
                    return;
                }
            }
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.settings_in,
                R.anim.settings_out,
                R.anim.settings_in,
                R.anim.settings_out);

        ft.replace(mContentId, new MyDevicesFragment())
                .addToBackStack("MyDevicesFragment")
                .commit();
        // Runs the replace now, so a second call sees MyDevicesFragment in the fragment list and
        // returns instead of stacking another copy.
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Launches a new fragment to manage the current playback session
     */
    @Override
    public void showMyDevicesSelector() {
        MyDevicesSelectorFragment
                .newInstance()
                .show(getSupportFragmentManager(), "MyDevicesSelectorFragment");
    }

    /**
     * Revoke the current session and update the book keeping of the playback system
     *
     * @param session Session that should be revoked
     */
    @Override
    public void revokeToken(final Session session) {
        // The disconnects below run in the task callback, after the server has answered the
        // revoke.
        RevokeTokenTask revokeTokenTask = new RevokeTokenTask(session, response -> {
            if (session.isChromecast() || session.isChromecastSession()) {
                disconnectChromecast();
            }

            if (Sonos.isActive()) {
                Sonos.disconnect(true);
            }

            // Only revoking the session Home Audio is connected to moves playback back to the
            // local device session.
            if (HomeAudio.getConnectedSessionId().equals(session.getSessionUuid())) {
                //we disconnected the current session. Find the local device session
                Session deviceSession = HomeAudio.sessionManager.getDeviceSession();
                //request connection so Home Audio starts playback from the local device
                if (deviceSession != null) {
                    connectHomeAudio(deviceSession.getSessionUuid(), null);
                } else {
                    Application.log().addGeneral("ActionActivity", "Unable to location current device session", DebugLogLevel.WARN);
                }
            }
        });
        revokeTokenTask.execute();
    }

    //region User Messaging

    /**
     * @param message Message that should be send to the active user
     */
    @Override
    public void sendMessage(final Message message) {
        Application.log().addGeneral("ActionActivity", "Send Message " + message.getMessage(), DebugLogLevel.INFO);
        SendMessageTask sendMessageTask = new SendMessageTask(new SendMessageTask.SendMessageListener() {
            @Override
            public void onComplete() {
                //We've sent a message. Mark the message record as sent
                Messages.blackboxSent();
                // On success the debug log is also sent, tagged as feedback, and the menu values
                // are refreshed.
                Application.log().addIssueHistory();
                new SendDebugLogTask("feedback").execute();
                updateMenuValues();
            }
            @Override
            public void onFail(String error) {
                Application.log().addPQ("ActionActivity", "Send Message Error: " + error, DebugLogLevel.ERROR);
                //ask the user if they would like try again
                ConfirmationDialogFragment fragment = ConfirmationDialogFragment.newInstance(
                        "Retry Sending?",
                        getResources().getString(R.string.ib_retry_feedback),
                        "Retry",
                        "Cancel");
                fragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
                    @Override
                    public void onOk() {
                        BroadcastApplication.log().addUI("ActionActivity", "Resend feedback confirmation OK", DebugLogLevel.INFO);
                        // Each retry starts a new task with the same message, so the user may
                        // retry any number of times.
                        sendMessage(message);
                    }
                    @Override
                    public void onCancel() {
                        // The record is removed only while the activity is not finishing.
                        if (!isFinishing()) {
                            BroadcastApplication.log().addUI("ActionActivity", "Resend feedback confirmation cancelled", DebugLogLevel.INFO);
                            //they didn't want to try again. Just delete the record
                            Messages.remove(message);
                            notifyFragmentDataRefreshed(FeedbackFragment.class);
                        }
                    }
                    @Override
                    public void onDismiss() {
                        Application.log().addUI("ActionActivity", "Resend feedback confirmation dismissed", DebugLogLevel.INFO);
                    }
                });
                // A dialog cannot be shown from a finishing or destroyed activity, so the failure
                // is then only logged.
                if (!isFinishing() && !isDestroyed()) {
                    fragment.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
                }
            }
        }, message.getMessage());
        sendMessageTask.execute();
    }

    /**
     * @param id Id of message to be marked as read for the active user
     */
    @Override
    public void readMessage(long id) {
        Application.log().addPQ("ActionActivity", "Read Message " + id, DebugLogLevel.INFO);
        new ReadMessageTask(new ReadMessageTask.ReadMessageListener() {
            @Override
            public void onComplete(SimpleResponse response) {
                updateMenuValues();
            }

            @Override
            public void onFail(String error) {
                Application.log().addPQ("ActionActivity", "Read Message Error " + error, DebugLogLevel.ERROR);
            }
        }, id).execute();
    }
    //endregion

    //region Rating

    /** Post rating update to server */
    @Override
    public void sendRatings() {
        // Nothing is sent when no ratings are pending.
        if (Application.ratings().getCount() > 0) {
            Application.log().addUI("ActionActivity", "Send Ratings", DebugLogLevel.INFO);
            // The completion callback clears updateRatingsTask.
            UpdateRatingsTask task = new UpdateRatingsTask(() -> updateRatingsTask = null);
            task.execute();
        }
    }
    //endregion

    //region Tagging

    /** Delete the given tag from the active account
     * @param tag Tag record that should be deleted server side
     */
    @Override
    public void deleteTag(final ContainerData tag) {
        Application.log().addUI("ActionActivity", "Delete Tag " + tag.toString(), DebugLogLevel.INFO);
        // The server message is shown whether or not the delete succeeded, and the local JSON is
        // saved in both cases.
        DeleteTagTask task = new DeleteTagTask(tag.getContainerId(), (success, msg) -> {
            SnackbarManager.show(msg, null, false);
            new SaveJsonTask(null).execute();

            if (success) {
                //the tag was deleted on the server. Refresh the view
                runOnUiThread(() -> refreshData(false));
            }
        });
        task.execute();
    }

    /**
     * Opens a dialog after prompting the user for a new tag name. Will add the new tag to the active user
     * on the server
     */
    @Override
    public void createTag() {
        Application.log().addUI("ActionActivity", "Create Tag", DebugLogLevel.INFO);

        TextInputDialog dialog = TextInputDialog.newInstance("Add Tag", "Add", "Cancel", "");

        dialog.setListener(new TextInputDialog.TextInputListener() {
            @Override
            public void onOk(final String tagName) {
                Application.log().addUI("ActionActivity", "Add Tag " + tagName, DebugLogLevel.INFO);

                // The keyboard is hidden when the task completes, whatever the result; the view is
                // refreshed only on success.
                CreateTagTask task = new CreateTagTask(tagName, (success, msg) -> {
                    SnackbarManager.show(msg, null, false);
                    new SaveJsonTask(null).execute();
                    hideSoftKeyboard(null);

                    if (success) {
                        //the tag was created on the server. Refresh the view
                        runOnUiThread(() -> refreshData(false));
                    }
                });

                task.execute();
            }

            @Override
            public void onCancel() {
                Application.log().addUI("ActionActivity", "Cancel Create TAg", DebugLogLevel.INFO);
                hideSoftKeyboard(null);
            }
        });

        dialog.show(getSupportFragmentManager(), "TextInputDialog");
        // Shown after the dialog so the text field can receive input; both onOk and onCancel hide
        // it again.
        showSoftKeyboard(null);

    }

    /**
     * @param checkedTagIds Ids of tags that should be applied to this track on the server, as well as to the in memory representation
     * @param uncheckedTagIds Ids of tags that should be removed to this track on the server, as well as from the in memory representation
     * @param trackIds Ids of the tracks being tagged
     */
    @Override
    public void tagTracks(Object[] checkedTagIds, Object[] uncheckedTagIds, Object[] trackIds) {
        // Unlike the tag create and delete methods, the message is shown only on failure. The
        // local JSON is saved either way.
        TagTracksTask task = new TagTracksTask(checkedTagIds, uncheckedTagIds, trackIds, (success, msg) -> {
            if (!success) {
                SnackbarManager.show(msg, null, false);
            }
            new SaveJsonTask(null).execute();
            Application.log().addGeneral("ActionActivity", "Tag update complete, refreshing views", DebugLogLevel.INFO);

            if (success) {
                //the tags were updated on the server. Refresh the view
                runOnUiThread(() -> refreshData(false));
            }
        });
        task.execute();
    }
    //endregion

    //region ChainListener Callbacks

    /**
     * @param e Chain exception that should be handled by the application
     */
    @Override
    public boolean onHandleChainException(ChainException e) {
        // An auth failure starts re-authentication and returns false without a snackbar; every
        // other type shows its message and returns true.
        if(e.getType().equals(ChainException.Type.AUTH_FAILURE)){
            reAuthenticateSession();
            return false;
        }
        SnackbarManager.show(e.getDisplayMessage(), null, false);
        return true;
    }
    //endregion

    //region more options

    /**
     * @param types {@link OptionType} containing all of the menu options that should be shown for the given containerData
     * @param containerData The containerData associated with the given set of menu options. This is what will be acted on after selecting from the selected menu
     */
    @Override
    public void showMoreOptions(OptionType[] types, ContainerData containerData) {
        // show on a DialogFragment throws IllegalStateException once the state is saved, so the
        // menu is silently dropped then, and also when there are no options.
        if (!isFinishing() && !isDestroyed() && !getSupportFragmentManager().isStateSaved() && types.length > 0) {
            Application.log().addUI("ActionActivity", "Show more options (container): " + containerData.toString(), DebugLogLevel.INFO);
            MoreOptionsFragment
                    .newInstance(containerData, types)
                    .show(getSupportFragmentManager(), "MoreOptionsFragment");
        }
    }
    //endregion

}
