/*
 * Drives a full-screen TV player screen. It shows the current song's title, album, artist,
 * artwork, position and buffer, and passes button presses to actionListener (play, pause, next,
 * previous, seek, logout). onCreateView wires the views and listeners, builds the D-pad focus
 * graph and fills the screen once through notifyDataRefreshed, which later refreshes also go
 * through. notifyDataRefreshed either shows the empty-queue state or copies the song text and
 * calls updateStatus, which records lastSong and lastPlayState at its end. validateInputFocus
 * compares those recorded values and menuShowing with the player to decide whether play/pause
 * focus must move, and onBackNavigation toggles the overlay menu.
 */
package com.galtario.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.TVUtil;
import com.galtario.iblib.Application;
import com.galtario.iblib.cache.GlideRequestObject;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.queue.RepeatState;
import com.galtario.iblib.types.ImageSizeType;
import com.galtario.iblib.util.StringUtil;

public class LeanbackPlayerFragment extends BaseFragment {

    public static final String TAG = "LeanbackPlayerFragment";

    private View view;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private SeekBar positionSeekBar;
    private TextView titleView;
    private TextView albumView;
    private TextView artistView;
    private TextView positionTextView;
    private TextView remainingTextView;
    private Button menuButtonPlayer;
    private Button menuButtonLogout;
    private View menuView;
    private LinearLayout emptyQueueLayout;
    private ImageView albumArtworkImageView;
    
    /**
     * lastSong and lastPlayState hold what updateStatus saw on its previous run, so
     * validateInputFocus can tell whether the song or play state changed since then.
     */
    private SongParcelable lastSong;
    private Boolean lastPlayState = false;
    /**
     * Read by updateStatus and validateInputFocus, and set only when the player reports a song, so
     * it keeps the previous song while the queue is empty.
     */
    private SongParcelable currentSong;
    /**
     * True while the overlay menu is open; validateInputFocus does nothing while it is set.
     */
    private boolean menuShowing = false;

    @Override
    public void notifyDataRefreshed(boolean resetScroll) {

        // This local shadows the field; the field is only assigned in the non-null branch below.
        SongParcelable currentSong = BroadcastApplication.player().getCurrentSong();
        if (currentSong == null) {
            emptyQueueLayout.setVisibility(View.VISIBLE);
            titleView.setText(R.string.ib_nothing_playing);
            albumView.setText(R.string.ib_no_songs_in_queue);
            artistView.setText(R.string.ib_choose_something);
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            positionTextView.setText(R.string.ib_ph_time);
            remainingTextView.setText(R.string.ib_ph_time);
            // Clearing lastSong makes the next updateStatus take the new song as lastSong before
            // comparing.
            lastSong = null;
        } else {
            // Song Change Detected
            if (!titleView.getText().equals(currentSong.getTrackTitle())) {
                titleView.setText(currentSong.getTrackTitle());
            }

            if (!albumView.getText().equals(currentSong.getAlbumName())) {
                albumView.setText(currentSong.getAlbumName());
            }

            if (!artistView.getText().equals(currentSong.getArtistName())) {
                artistView.setText(currentSong.getArtistName());
            }

            // Must be set before updateStatus, which reads the field rather than this local.
            this.currentSong = currentSong;
            updateStatus();

            emptyQueueLayout.setVisibility(View.GONE);
        }

        // Runs for both the empty and the playing state, so focus is re-chosen on every refresh.
        requestFocus();
    }

    @Override
    public void backAction() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.fragment_leanback_player, container, false);

        emptyQueueLayout = view.findViewById(R.id.leanback_player_empty_layout);

        titleView = view.findViewById(R.id.leanback_player_title);
        albumView = view.findViewById(R.id.leanback_player_album);
        artistView = view.findViewById(R.id.leanback_player_artist);
        positionTextView = view.findViewById(R.id.leanback_player_time_position);
        remainingTextView = view.findViewById(R.id.leanback_player_time_remaining);

        playButton = view.findViewById(R.id.leanback_player_controls_play);
        playButton.setOnClickListener(v -> {
            BroadcastApplication.log().addUI(TAG, "Play", DebugLogLevel.INFO);

            // With an empty queue the play button offers to add random tracks instead of starting
            // playback.
            if (Application.queue().getTotalCount() == 0) {
                actionListener.showAddRandomTracksDialog();
            } else {
                actionListener.play();
            }

            AnswersManager.logEvent("play", "full_screen_player", null);
        });
        playButton.setOnFocusChangeListener((v, hasFocus) -> TVUtil.handleControlButtonFocus(v, hasFocus));

        pauseButton = view.findViewById(R.id.leanback_player_controls_pause);
        pauseButton.setOnClickListener(v -> {
            BroadcastApplication.log().addUI(TAG, "Pause", DebugLogLevel.INFO);

            // With smart pause enabled both smartPause and pause are called, in that order.
            if (Application.preferences().getSmartPause()) {
                actionListener.smartPause();
            }

            actionListener.pause();

            AnswersManager.logEvent("pause", "full_screen_player", null);
        });
        pauseButton.setOnFocusChangeListener((v, hasFocus) -> TVUtil.handleControlButtonFocus(v, hasFocus));

        nextButton = view.findViewById(R.id.leanback_player_controls_next);
        nextButton.setOnClickListener(v -> {
            BroadcastApplication.log().addUI(TAG, "Next", DebugLogLevel.INFO);

            // Update skip count.
            Long trackId = BroadcastApplication.player().getCurrentSong() == null ? null : BroadcastApplication.player().getCurrentSong().getTrackId();
            // The skip is only counted when a current song exists.
            if (trackId != null) {
                Application.stats().addSkip(trackId);
            }

            // If repeat is set to a single track, switch it to repeat all.
            if (Application.preferences().getPlayerRepeat().equals(RepeatState.ONE.getId())) {
                Application.preferences().setPlayerRepeat(RepeatState.ALL.getId());
            }

            if (Application.queue().getTotalCount() == 0) {
                actionListener.showAddRandomTracksDialog();
            } else {
                actionListener.next();
            }

            AnswersManager.logEvent("next", "full_screen_player", null);
        });
        nextButton.setOnFocusChangeListener((v, hasFocus) -> TVUtil.handleControlButtonFocus(v, hasFocus));

        previousButton = view.findViewById(R.id.leanback_player_controls_previous);
        previousButton.setOnClickListener(v -> {
            BroadcastApplication.log().addUI(TAG, "Previous", DebugLogLevel.INFO);
            actionListener.previous();
            AnswersManager.logEvent("previous", "full_screen_player", null);
        });
        previousButton.setOnFocusChangeListener((v, hasFocus) -> TVUtil.handleControlButtonFocus(v, hasFocus));

        positionSeekBar = view.findViewById(R.id.leanback_player_position);
        // The seek bar counts seconds (updateStatus sets its max to the duration in seconds), and
        // the chosen value is scaled by 1000 before setPosition, e.g. progress 90 is sent as
        // 90000.0.
        positionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                BroadcastApplication.log().addUI(TAG, "Position seekbar set (onStopTrackingTouch)", DebugLogLevel.INFO);
                actionListener.setPosition(seekBar.getProgress() * 1000.0d);
            }
        });

        // Clicks on the seek bar send the same scaled value as releasing the thumb.
        positionSeekBar.setOnClickListener(v -> {
            BroadcastApplication.log().addUI(TAG, "Position seekbar set (onClick)", DebugLogLevel.INFO);
            actionListener.setPosition((positionSeekBar.getProgress() * 1000.0d));
        });

        // The thumb is fully transparent until the seek bar takes focus, then drawn opaque (255).
        positionSeekBar.getThumb().setAlpha(0);
        positionSeekBar.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                positionSeekBar.getThumb().setAlpha(255);
            } else {
                positionSeekBar.getThumb().setAlpha(0);
            }
        });

        menuView = view.findViewById(R.id.leanback_player_menu_layout);
        menuButtonPlayer = view.findViewById(R.id.leanback_player_menu_player);
        menuButtonPlayer.setOnFocusChangeListener(Util.FOCUS_CHANGE_INDICATOR);
        // The player button closes the menu through the same toggle used for back navigation.
        menuButtonPlayer.setOnClickListener(v -> onBackNavigation());

        menuButtonLogout = view.findViewById(R.id.leanback_player_menu_logout);
        menuButtonLogout.setOnFocusChangeListener(Util.FOCUS_CHANGE_INDICATOR);
        menuButtonLogout.setOnClickListener(v -> {
            actionListener.logout(null);
        });

        // Sets the base focus graph; validateInputFocus later changes the left/right targets of
        // next and previous to whichever of play or pause is visible.
        setDefaultFocus();

        albumArtworkImageView = view.findViewById(R.id.leanback_player_album_artwork_image_view);

        // Fills the screen once before the view is returned.
        notifyDataRefreshed(false);

        // Posted so the focus request runs after the view has been attached, not while it is still
        // being built.
        view.post(this::requestFocus);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes an open menu on pause; menuShowing is cleared first so validateInputFocus does
        // its work.
        if (menuView != null && menuView.getVisibility() == View.VISIBLE) {
            menuShowing = false;
            validateInputFocus();
            menuView.setVisibility(View.GONE);
        }
    }

    private void requestFocus() {
        // A non-empty queue puts focus on whichever of pause or play matches the play state; an
        // empty queue puts it on the empty-queue layout.
        if (Application.queue().getTotalCount() > 0) {
            if (Application.player().getPlayState()) {
                pauseButton.requestFocus();
            } else {
                playButton.requestFocus();
            }
        } else {
            emptyQueueLayout.requestFocus();
        }
    }

    private void updateStatus() {

        // Stays 0 when there is no song, which gives the seek bar a max of 0.
        Integer duration = 0;
        long position;

        // On the first run lastSong is seeded with the current song, so the check in
        // validateInputFocus below compares the song with itself.
        if (lastSong == null) {
            lastSong = currentSong;
        }

        if (currentSong != null) {
            duration = currentSong.getDurationSeconds();
        }

        position = BroadcastApplication.player().getPositionSeconds();
        float endBufferPercent = BroadcastApplication.player().getBufferEndPercent();


        // Ensure position isn't somehow < 0.
        position = position < 0
            ? 0
            : position;

        // Set the position slider.  If the slider has focus, don't update it!
        positionSeekBar.setMax(duration);
        // While the seek bar has focus the user is moving it with the D-pad, and overwriting
        // progress would jump the thumb back.
        if (!positionSeekBar.hasFocus()) {
            positionSeekBar.setProgress((int) position);
        }

        // The buffer value is used as a fraction of max: with max 200 and 0.5 the secondary
        // progress is 100.
        positionSeekBar.setSecondaryProgress((int) (positionSeekBar.getMax() * endBufferPercent));

        positionTextView.setText(StringUtil.getDisplayTime(position, false));
        // This label is given the song's full duration.
        remainingTextView.setText(StringUtil.getDisplayTime(duration.intValue(), false));

        // Set the visibility of the Play/Pause button.
        if (Application.player().getPlayState()) {
            if (playButton.getVisibility() == View.VISIBLE) {
                playButton.setVisibility(View.INVISIBLE);
            }
            if (pauseButton.getVisibility() == View.INVISIBLE) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton.getVisibility() == View.INVISIBLE) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton.getVisibility() == View.VISIBLE) {
                pauseButton.setVisibility(View.INVISIBLE);
            }
        }

        // Make sure our play/pause buttons have some focus.
        validateInputFocus();

        // Set the image view
        String currentSongUri = "";
        if (currentSong != null) {
            // The artwork URL joins the artwork endpoint, the song's artwork ids and the size
            // suffix.
            currentSongUri = Application.api().getEndpointManager().getEndpoints().getArtwork() + currentSong.getArtworkIds() + ImageSizeType.HUGE.getSuffix();
        }

        // The application context ties the load to the application rather than this fragment; DATA
        // caches the fetched source data on disk.
        Glide.with(BroadcastApplication.getContext()).load(currentSongUri)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .placeholder(R.mipmap.placeholder_1000_padded_30)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .apply(new GlideRequestObject(true))
                .into(albumArtworkImageView);

        lastSong = currentSong;
        lastPlayState = BroadcastApplication.player().getPlayState();
    }

    /**
     * Next and previous point at each other horizontally, and up/down from every control leads to
     * the seek bar. The seek bar's left and right point at itself, so horizontal presses stay on
     * it, while up goes to previous and down to next.
     */
    private void setDefaultFocus() {
        nextButton.setNextFocusRightId(R.id.leanback_player_controls_previous);
        nextButton.setNextFocusUpId(R.id.leanback_player_position);
        nextButton.setNextFocusDownId(R.id.leanback_player_position);

        previousButton.setNextFocusLeftId(R.id.leanback_player_controls_next);
        previousButton.setNextFocusUpId(R.id.leanback_player_position);
        previousButton.setNextFocusDownId(R.id.leanback_player_position);

        playButton.setNextFocusUpId(R.id.leanback_player_position);
        playButton.setNextFocusDownId(R.id.leanback_player_position);
        pauseButton.setNextFocusUpId(R.id.leanback_player_position);
        pauseButton.setNextFocusDownId(R.id.leanback_player_position);

        positionSeekBar.setNextFocusLeftId(R.id.leanback_player_position);
        positionSeekBar.setNextFocusRightId(R.id.leanback_player_position);
        positionSeekBar.setNextFocusUpId(R.id.leanback_player_controls_previous);
        positionSeekBar.setNextFocusDownId(R.id.leanback_player_controls_next);
    }

    private void validateInputFocus() {

        // Focus is left alone while the menu is open, so menu buttons keep it.
        if (!menuShowing) {
            boolean hasFocus = false;
            if (playButton.hasFocus() || pauseButton.hasFocus() || nextButton.hasFocus() || previousButton.hasFocus() || positionSeekBar.hasFocus()) {
                hasFocus = true;
            }

            // Don't unnecessarily change anything.
            if (hasFocus && lastPlayState == BroadcastApplication.player().getPlayState()) {
                if (currentSong == null || currentSong.getTrackId().equals(lastSong.getTrackId())) {
                    return;
                }
            }

            if (Application.player().getPlayState()) {
                playButton.setVisibility(View.INVISIBLE);
                pauseButton.setVisibility(View.VISIBLE);

                // Clean up focus.
                nextButton.setNextFocusLeftId(R.id.leanback_player_controls_pause);
                previousButton.setNextFocusRightId(R.id.leanback_player_controls_pause);

                // Focus only moves when none of the five controls held it.
                if (!hasFocus) {
                    pauseButton.requestFocus();
                }
            } else {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);

                // Clean up focus.
                nextButton.setNextFocusLeftId(R.id.leanback_player_controls_play);
                previousButton.setNextFocusRightId(R.id.leanback_player_controls_play);

                if (!hasFocus) {
                    playButton.requestFocus();
                }
            }
        }
    }

    public void onBackNavigation() {
        // Closing clears menuShowing before validateInputFocus, which returns at once while the
        // flag is set; opening gives focus to the player menu button.
        if (menuShowing) {
            menuShowing = false;
            validateInputFocus();
            menuView.setVisibility(View.GONE);
        } else {
            menuShowing = true;
            menuView.setVisibility(View.VISIBLE);
            menuButtonPlayer.requestFocus();
        }
    }
}
