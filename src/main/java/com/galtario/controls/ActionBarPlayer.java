/*
 * Compact player bar that mirrors the player's current song and forwards user actions to the
 * hosting Context, which must implement ActionListener. update() looks up the playing track and
 * compares it with the song it drew last time. From that it chooses a label-only refresh or a full
 * refresh that also reloads the cover, then syncs the play and pause icons. Button taps go
 * straight to the listener, while touches on the root view pass through a GestureDetectorCompat
 * that calls back into this class for taps, flings and long presses.
 */
package com.galtario.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import com.galtario.ActionListener;
import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.GlideHelper;
import com.galtario.PlayerArtworkMode;
import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.queue.RepeatState;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.ImageSizeType;
import com.galtario.iblib.types.OptionDialogFragmentType;
import com.galtario.iblib.types.SortType;

import java.util.ArrayList;
import java.util.List;

public class ActionBarPlayer extends RelativeLayout implements GestureDetector.OnGestureListener {
    public static final String TAG = "ActionBarPlayer";
    /**
     * Song drawn by the previous update(), or null when nothing was shown; it is replaced only at
     * the end of update(), so each call compares against what is on screen.
     */
    private SongParcelable currentSong;
    View view;
    private ActionListener actionListener;
    private ImageView playerCover;
    private ImageView logoImageView;
    private TextView titleTextView;
    private TextView subtitleTextView;
    private RelativeLayout playButtonLayout;
    private ImageView playButton;
    private ImageView pauseButton;
    private RelativeLayout nextButtonLayout;
    private ImageView nextButton;
    private RelativeLayout controlsLayout;
    private ProgressBar progressBar;
    private LinearLayout deviceLayout;
    private GestureDetectorCompat gestureDetector;
    private PlayQueueView deviceView;


    public ActionBarPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ActionBarPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ActionBarPlayer(Context context) {
        super(context);
        init(context);
    }

    /**
     * Posting defers the work until after the layout pass for the new configuration, so
     * playButton.getX() reports the button's new offset within its parent; the subtitle width is
     * then set to that offset in pixels.
     */
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        view.post(new Runnable() {
            @Override
            public void run() {
                float playButtonX = playButton.getX();
                subtitleTextView.setWidth((int)playButtonX);
                view.invalidate();
            }
        });
    }

    private void init(Context context) {
        view = inflate(context, R.layout.action_bar_player, this);

        // Construction fails with a RuntimeException in any Context that is not an ActionListener,
        // because every tap and gesture handler calls through actionListener.
        if (!(context instanceof ActionListener)) {
            throw new RuntimeException("Parent must implement OnInteractionListener");
        }

        this.actionListener = (ActionListener) context;
        controlsLayout = (RelativeLayout) findViewById(R.id.player_information_layout);

        // Selecting the layout passes the selected state to its child views, and marquee TextViews
        // scroll only while selected or focused, so this preference leaves the text still when
        // set.
        if (!Application.preferences().getDisableMarquee()) {
            controlsLayout.setSelected(true);
        }

        logoImageView = (ImageView) findViewById(R.id.action_bar_player_logo);
        titleTextView = (TextView) findViewById(R.id.action_bar_player_title);
        subtitleTextView = (TextView) findViewById(R.id.action_bar_player_subtitle);

        playButtonLayout = (RelativeLayout) findViewById(R.id.action_bar_player_play_layout);
        playButton = (ImageView) findViewById(R.id.action_bar_player_play);
        pauseButton = (ImageView) findViewById(R.id.action_bar_player_pause);

        nextButtonLayout = (RelativeLayout) findViewById(R.id.action_bar_player_next_layout);
        nextButton = (ImageView) findViewById(R.id.action_bar_player_next);

        deviceView = (PlayQueueView) findViewById(R.id.action_bar_device_view);
        deviceLayout = (LinearLayout) findViewById(R.id.action_bar_player_device_layout);

        progressBar = (ProgressBar) findViewById(R.id.action_bar_track_loading_progress);
        playerCover = (ImageView) findViewById(R.id.action_bar_player_cover);

        // The listener reads gestureDetector only when a touch arrives, so creating the detector
        // on the following statement is enough.
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        gestureDetector = new GestureDetectorCompat(getContext(), this);

        playButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // getPlayState() true is treated as playing, so the same button pauses; with smart
                // pause enabled, smartPause() runs before the ordinary pause().
                if (Application.player().getPlayState()) {
                    BroadcastApplication.log().addUI(TAG, "pauseButton", DebugLogLevel.INFO);

                    AnswersManager.logEvent("pause", "miniplayer", null);

                    if (Application.preferences().getSmartPause())
                        actionListener.smartPause();

                    actionListener.pause();
                } else {
                    BroadcastApplication.log().addUI(TAG, "playButton", DebugLogLevel.INFO);

                    AnswersManager.logEvent("play", "miniplayer", null);

                    // An empty queue gives play nothing to start, so the random-tracks dialog is
                    // shown instead; next does the same below.
                    if (Application.queue().getTotalCount() == 0)
                        actionListener.showAddRandomTracksDialog();
                    else
                        actionListener.play();
                }
            }
        });

        nextButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BroadcastApplication.log().addUI(TAG, "nextButton", DebugLogLevel.INFO);

                AnswersManager.logEvent("next", "miniplayer", null);

                // The skip is recorded against the queue's current track before advancing; with no
                // current song the stats are left alone.
                Long trackId =
                        BroadcastApplication.queue().getCurrentSong() == null ? null :
                                BroadcastApplication.queue().getCurrentSong().getTrackId();

                if (trackId != null) {
                    Application.stats().addSkip(trackId);
                }

                // Pressing next while repeat-one is stored switches the preference to repeat-all
                // before advancing.
                if (Application.preferences().getPlayerRepeat().equals(RepeatState.ONE.getId())) {
                    Application.preferences().setPlayerRepeat(RepeatState.ALL.getId());
                }

                if (Application.queue().getTotalCount() == 0)
                    actionListener.showAddRandomTracksDialog();
                else {
                    actionListener.next();
                }

            }
        });

        // The device view is made non-clickable, so it does not take taps as its own clicks.
        deviceView.setClickable(false);
    }

    public void setMarquee() {
    }

    /**
     * Update the action bar player
     */
    public void update() {
        // Nothing changes, not even currentSong, until the database reports it is loaded, since
        // the song lookup below reads from it.
        if (!Application.db().getLoaded())
            return;

        SongParcelable selectedSong = null;

        // The player's track id is resolved to a full SongParcelable through JsonQuery; a null
        // player song leaves selectedSong null and leads to the empty-state branch.
        if (Application.player().getCurrentSong() != null)
            selectedSong = JsonQuery.getSongParcelable(Application.player().getCurrentSong().getTrackId());

        // Artwork counts as unchanged only when both songs exist and the old artwork ids are
        // non-null and equal the new ones; e.g. old "a" and new "a" gives false, while an old null
        // id keeps it true and forces a cover reload.
        boolean artworkChanged = true;

        if (currentSong != null && selectedSong != null) {
            String currentArtworkIds = currentSong.getArtworkIds();

            if (currentArtworkIds != null) {
                if (currentArtworkIds.equals(selectedSong.getArtworkIds())) {
                    artworkChanged = false;
                }
            }
        }

        // Same track with unchanged artwork refreshes only the title, subtitle and device row. Any
        // other non-null song takes the full path below, which also reloads the cover.
        if (currentSong != null && selectedSong != null && (currentSong.getTrackId().equals(selectedSong.getTrackId())) && !artworkChanged) {
            setLabels(selectedSong);
        } else if (selectedSong != null) {
            if (controlsLayout.getVisibility() != View.VISIBLE)
                controlsLayout.setVisibility(View.VISIBLE);

            if (logoImageView.getVisibility() != View.INVISIBLE)
                logoImageView.setVisibility(View.INVISIBLE);

            if (!titleTextView.getText().equals(selectedSong.getTrackTitle()))
                titleTextView.setText(selectedSong.getTrackTitle());

            setLabels(selectedSong);

            // In thumbnail mode the cover is shown and loaded at LARGE size from the artwork id
            // looked up for the track; other modes take the cover out of layout with GONE.
            if (PlayerArtworkMode.getCurrent().equals(PlayerArtworkMode.THUMBNAIL)) {
                if (playerCover.getVisibility() != View.VISIBLE) {
                    playerCover.setVisibility(View.VISIBLE);
                }

                GlideHelper.load(JsonLookup.getArtworkId(selectedSong.getTrackId()), playerCover, ImageSizeType.LARGE);
            } else {
                if (playerCover.getVisibility() != View.GONE) {
                    playerCover.setVisibility(View.GONE);
                }
            }
        } else {
            // With no song the logo replaces the labels; controls go INVISIBLE rather than GONE so
            // they keep their space, as does the cover in thumbnail mode.
            if (logoImageView.getVisibility() != View.VISIBLE)
                logoImageView.setVisibility(View.VISIBLE);

            if (controlsLayout.getVisibility() != View.INVISIBLE)
                controlsLayout.setVisibility(View.INVISIBLE);

            if (PlayerArtworkMode.getCurrent().equals(PlayerArtworkMode.THUMBNAIL)) {
                if (playerCover.getVisibility() != View.INVISIBLE) {
                    playerCover.setVisibility(View.INVISIBLE);
                }
            } else {
                if (playerCover.getVisibility() != View.GONE) {
                    playerCover.setVisibility(View.GONE);
                }
            }
        }

        updateStatus();

        // Stored last, null included, so the next call compares against the song just drawn.
        currentSong = selectedSong;
    }

    /**
     * The second line depends on HomeAudio.isConnectedToSelf(): when true the artist subtitle
     * shows and the device row is removed, otherwise the subtitle is removed and the device row
     * shows; deviceView.update() runs either way.
     */
    private void setLabels(SongParcelable selectedSong) {
        if (!titleTextView.getText().equals(selectedSong.getTrackTitle()))
            titleTextView.setText(selectedSong.getTrackTitle());

        if (HomeAudio.isConnectedToSelf()) {
            if (subtitleTextView.getVisibility() != View.VISIBLE)
                subtitleTextView.setVisibility(View.VISIBLE);

            if (deviceLayout.getVisibility() != View.GONE)
                deviceLayout.setVisibility(View.GONE);

            if (!subtitleTextView.getText().equals(selectedSong.getArtistName()))
                subtitleTextView.setText(selectedSong.getArtistName());
        } else {
            if (subtitleTextView.getVisibility() != View.GONE)
                subtitleTextView.setVisibility(View.GONE);

            if (deviceLayout.getVisibility() != View.VISIBLE)
                deviceLayout.setVisibility(View.VISIBLE);
        }

        deviceView.update();
    }

    /**
     * Play and pause swap with INVISIBLE rather than GONE, so both keep their place in the layout
     * and playButton.getX() stays meaningful while it is hidden.
     */
    private void updateStatus() {
        if (Application.player().getPlayState()) {
            if (pauseButton.getVisibility() != View.VISIBLE) {
                pauseButton.setVisibility(View.VISIBLE);
            }

            if (playButton.getVisibility() != View.INVISIBLE) {
                playButton.setVisibility(View.INVISIBLE);
            }
        } else {
            if (playButton.getVisibility() != View.VISIBLE) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton.getVisibility() != View.INVISIBLE) {
                pauseButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Work happens only when the current visibility differs from the target for isLoading, and the
     * spinner appears only if the player is also playing; e.g. isLoading true while stopped
     * compares VISIBLE against GONE, then sets GONE again, so nothing shows.
     */
    public void setTrackLoading(boolean isLoading) {
        if (progressBar.getVisibility() != (isLoading ? View.VISIBLE : View.GONE)) {
            if (isLoading && (Application.player().getPlayState() || Application.player().isPlaying()))
                progressBar.setVisibility(View.VISIBLE);
            else
                progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Returning true makes the touch listener consume ACTION_DOWN, so the root view keeps
     * receiving the rest of the gesture that taps, flings and long presses need.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    /**
     * A single tap opens the full now-playing screen; returning false reports the tap as unhandled
     * to the touch listener.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event) {

        //call the listener to show the now playing screen
        AnswersManager.logEvent("full_screen_player", "miniplayer", null);
        actionListener.showNowPlaying();
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent event, MotionEvent event2, float distanceX, float distanceY) {


        return false;
    }

    /**
     * Reads the song from the player directly, and with none nothing happens; otherwise it
     * vibrates and asks the listener for a dialog on this single track with seven option types, in
     * the order added, using album-name sorting.
     */
    @Override
    public void onLongPress(MotionEvent event) {
        SongParcelable selectedSong = Application.player().getCurrentSong();

        if (selectedSong != null) {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            ContainerData containerData = new ContainerData(SortType.ALBUM_NAME_A_Z, ContainerType.TRACK, null, selectedSong.getTrackId(), null);
            List<OptionDialogFragmentType> filteredTypes = new ArrayList<>();
            filteredTypes.add(OptionDialogFragmentType.ADD_TO_PLAYLIST);
            filteredTypes.add(OptionDialogFragmentType.GO_TO_ALBUM);
            filteredTypes.add(OptionDialogFragmentType.GO_TO_ARTIST);
            filteredTypes.add(OptionDialogFragmentType.EDIT_TRACK);
            filteredTypes.add(OptionDialogFragmentType.EDIT_TAGS);
            filteredTypes.add(OptionDialogFragmentType.TRASH);
            filteredTypes.add(OptionDialogFragmentType.THUMB_RATING);
            actionListener.showOptionsDialog(filteredTypes.toArray(new OptionDialogFragmentType[0]), containerData);
        }

    }

    /**
     * Any fling, whatever its direction or velocity, opens now playing just as a single tap does;
     * scrolls above are not acted on.
     */
    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        AnswersManager.logEvent("full_screen_player", "miniplayer", null);
        actionListener.showNowPlaying();
        return false;
    }

}
