/*
 * Runs the full-screen player screen. It inflates the now-playing layout, connects the controls to
 * actionListener calls (play, pause, seek, volume, rating, repeat, shuffle, crossfade,
 * navigation), and repaints track text, the seek bar, buttons and a network banner from the
 * player, queue and preferences singletons. notifyDataRefreshed is the refresh entry point: it
 * stores the current song and then lets updateStatus sync position, play/pause and thumb state.
 * initViews rebinds every view field from whatever view currently holds, so it must follow each
 * assignment of view in onCreateView and onConfigurationChanged, and it ends by calling
 * notifyDataRefreshed. A GestureDetectorCompat routes flings to onFling, ArtSwiper calls back into
 * onNext and onPrevious, and isTouching, currentSong and isThumbsUp are shared between the
 * listeners and the refresh methods.
 */
package com.galtario.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;

import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.NetworkNotificationState;
import com.galtario.R;
import com.galtario.Wallpaper;
import com.galtario.WallpaperManager;
import com.galtario.controls.ArtSwiper;
import com.galtario.controls.PlayQueueView;
import com.galtario.controls.RepeatButton;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.queue.RepeatState;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.OptionDialogFragmentType;
import com.galtario.iblib.util.StringUtil;
import com.galtario.iblib.util.SystemUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the gesture listener for its own detector and as the ArtSwiper listener, so swipes on
 * the root view and on the art both end up as actionListener calls.
 */
public class NowPlayingFragment extends BaseFragment implements GestureDetector.OnGestureListener, ArtSwiper.ArtSwiperListener {
    /**
     * Fling thresholds read only by onFling, compared against raw MotionEvent coordinate
     * differences and detector velocities; a swipe must travel at least 150 along its axis, drift
     * less than 100 across it and move at least 100 per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 150;
    private static final int SWIPE_MAX_OFF_PATH = 100;
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;

    public static final Long STATUS_REFRESH_DELAY = 1000L;
    /**
     * Milliseconds the volume panel stays open after the last volume interaction before
     * volumeDisplayRunnable hides it, here five seconds.
     */
    private static final long VOLUME_DISPLAY_DELAY = 5000;

    private View informationLayout;
    private ImageView backgroundImage;
    private TextView titleView;
    private TextView albumView;
    private TextView artistView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private ImageButton shuffleButton;
    private ImageButton crossfadeButton;
    private ImageButton queueButton;
    private ImageButton volumeButton;
    private RepeatButton repeatButton;
    private TextView positionTextView;
    private TextView remainingTextView;
    private SeekBar positionSeekBar;
    private SeekBar volumeSeekBar;
    private ImageButton muteButton;
    private ImageButton unmuteButton;
    private RelativeLayout volumeBackgroundLayoutPortrait;
    private RelativeLayout volumeSeekbarLayout;
    private ProgressBar progressBar;
    private RelativeLayout networkNotificationLayer;
    private RelativeLayout networkNotificationLayerClearLayout;
    private ImageButton thumbsUpButton;
    private ImageButton thumbsDownButton;

    /**
     * Assigned only when the player reports a non-null song, so after playback ends it still holds
     * the last song; the thumb listeners and updateStatus read it.
     */
    private SongParcelable currentSong = null;
    private PlayQueueView playQueueView;
    /**
     * Root of the inflated layout; onConfigurationChanged replaces it with a fresh inflation,
     * after which initViews must run again.
     */
    private View view;
    ArtSwiper artSwiper;
    /**
     * The container from the first onCreateView call, kept so onConfigurationChanged can find the
     * FrameLayout at child index 1 and swap the layout inside it.
     */
    private ViewGroup container;
    private GestureDetectorCompat gestureDetector;
    private RelativeLayout artSwiperLayout;
    /**
     * Three-state rating shown by the thumb buttons: null for no rating, true for thumbs up, false
     * for thumbs down; updateThumbImage is the one place that assigns it.
     */
    private Boolean isThumbsUp = null;

    /**
     * Set while either seek bar is being dragged; updateStatus then leaves the position bar's max
     * and progress alone, so dragging the volume bar also freezes position updates.
     */
    private boolean isTouching;
    private float scratch = 0;
    private int artImageSize = 0;
    /**
     * Mirrors whether the volume panel is open; flipped by the volume button and cleared by
     * volumeDisplayRunnable, so a tap after an auto-hide opens the panel again.
     */
    private boolean isShowingVolumeControls = false;

    public static final String TAG = "NowPlayingFragment";
    private ImageButton eqButton;

    /**
     * A no-argument Handler binds to the looper of the thread constructing the fragment; every
     * shown use schedules or cancels volumeDisplayRunnable on it.
     */
    Handler volumeDisplayHandler = new Handler();
    Runnable volumeDisplayRunnable = new Runnable() {
        @Override
        public void run() {
            // Hides the panel only if it is still visible and resets the flag, so a late run after
            // the user already closed it does nothing.
            if (volumeSeekbarLayout.getVisibility() == View.VISIBLE) {
                volumeSeekbarLayout.setVisibility(View.GONE);
                isShowingVolumeControls = false;
            }
        }
    };

    View.OnClickListener detailsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Application.log().addUI(TAG, "detailsClickListener",
                    DebugLogLevel.INFO);
            // Guards against an empty player, where there is no track id to pass to the details
            // screen.
            if (Application.player().getCurrentSong() != null) {
                actionListener.showTrackDetails(Application.player().getCurrentSong().getTrackId(), true);
            }
        }
    };

    @Override
    public void notifyDataRefreshed() {
        // Reads the song from the player rather than the queue, unlike the long-click and album or
        // artist handlers further down.
        SongParcelable song = BroadcastApplication.player().getCurrentSong();
        if (song != null) {
            // Each text view is reassigned only when its shown text differs from the song's value,
            // so repeated refreshes for the same track leave the views untouched.
            if (!titleView.getText().equals(song.getTrackTitle())) {
                titleView.setText(song.getTrackTitle());
            }
            if (!albumView.getText().equals(song.getAlbumName())) {
                albumView.setText(song.getAlbumName());
            }
            if (!artistView.getText().equals(song.getArtistName())) {
                artistView.setText(song.getArtistName());
            }

            // currentSong must be stored before updateStatus, which takes the duration and the
            // rating lookup from it.
            currentSong = song;
            updateStatus();
        } else {
            // With no song, placeholder strings replace the track text, play is shown instead of
            // pause, both times show the placeholder time and the thumb buttons are hidden;
            // currentSong keeps its previous value.
            titleView.setText(R.string.ib_nothing_playing);
            albumView.setText(R.string.ib_no_songs_in_queue);
            artistView.setText(R.string.ib_choose_something);

            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);

            positionTextView.setText(R.string.ib_ph_time);
            remainingTextView.setText(R.string.ib_ph_time);
            thumbsDownButton.setVisibility(View.GONE);
            thumbsUpButton.setVisibility(View.GONE);
        }

        // In Chromecast mode the volume bar is re-read from the stored Chromecast volume on every
        // refresh; in local mode it is read only by initViews or set through setVolumeSeekbar.
        if (Application.preferences().getChromecastActive()) {
            updateVolumeSeekbar();
        }

        // The art, the queue strip, the repeat button and the network banner are refreshed whether
        // or not a song is present.
        artSwiper.update();
        playQueueView.update();
        setRepeatState();

        updateNetworkNotificationState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this fragment instance across activity recreation, so field values such as
        // container and the handler survive.
        this.setRetainInstance(true);
        // Reuses an existing root view if the fragment still has one, otherwise inflates the
        // layout without attaching it, since the returned view is attached by the framework.
        if (getView() != null) {
            view = getView();
        } else {
            view = inflater.inflate(R.layout.fragment_now_playing, container, false);
        }

        // The container is given the window background, made clickable and stretched to fill its
        // parent, so the player covers whatever sits beneath it and clicks on empty areas do not
        // reach lower views.
        container.setBackgroundColor(inflater.getContext().getResources()
                .getColor(R.color.windowBackground));
        container.setClickable(true);
        container.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        //keep a reference to this so we can update our layout later
        if (this.container == null) {
            this.container = container;
        }

        // initViews needs view assigned above; it binds all fields, wires listeners and performs a
        // first data refresh.
        initViews();
        Application.preferences().setLastMainView(1);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnswersManager.logEvent("show_view", "full_screen_player", null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //change the layout entirely
        FrameLayout frameLayout = (FrameLayout) container.getChildAt(1);
        if (frameLayout != null) {
            frameLayout.removeAllViews();
        }
        Context ctx = getContext();

        // Without a context or the frame, nothing is re-inflated and view keeps the old layout.
        if (ctx != null && frameLayout != null) {

            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                // Inflated with attachToRoot false against container for its layout params, then
                // added to the frame explicitly.
                view = inflater.inflate(R.layout.fragment_now_playing, container, false);
                frameLayout.addView(view);
            }
        }

        // Runs even when no new layout was inflated, so the listeners and fields are rebound to
        // whichever view is current.
        initViews();
    }

    private void initViews() {
        // The gesture detector is created later in this method; by the time a touch reaches this
        // listener the field is set.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // The chosen background comes from the stored preference id; a wallpaper whose drawable is
        // null leaves the layout's own background in place.
        Wallpaper wallpaper = WallpaperManager.findById(Application.preferences().getSelectedPlayerBackground());

        backgroundImage = view.findViewById(R.id.now_playing_background);
        if (wallpaper.getDrawable() != null) {
            backgroundImage.setBackground(getResources().getDrawable(wallpaper.getDrawable()));
        }

        artSwiper = (ArtSwiper) view.findViewById(R.id.now_playing_art_swiper);
        artSwiper.setListeners(this);

        artSwiperLayout = (RelativeLayout) view.findViewById(R.id.art_swiper_layout);
        gestureDetector = new GestureDetectorCompat(getContext(), this);

        playQueueView = view.findViewById(R.id.now_playing_play_queue_view);
        playQueueView.update();

        ImageView backButton = view.findViewById(R.id.now_playing_swipe_up_icon);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.log().addUI(TAG, "backButton",
                        DebugLogLevel.INFO);
                actionListener.navigateBack();
            }
        });

        titleView = view.findViewById(R.id.now_playing_title);
        // Selecting a text view lets a marquee-ellipsized label scroll; the preference can turn
        // that off, in which case the label stays still.
        if (!Application.preferences().getDisableMarquee()) {
            titleView.setSelected(true);
        }
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.log().addUI(TAG, "titleView",
                        DebugLogLevel.INFO);
                // Tapping the title opens the album, the same action as tapping the album line.
                showAlbum();
            }
        });
        titleView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return longClickTrack();
            }
        });

        albumView = view.findViewById(R.id.now_playing_album);
        if (!Application.preferences().getDisableMarquee()) {
            albumView.setSelected(true);
        }
        albumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.log().addUI(TAG, "albumView",
                        DebugLogLevel.INFO);
                showAlbum();
            }
        });
        albumView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return longClickTrack();
            }
        });

        artistView = view.findViewById(R.id.now_playing_artist);
        if (!Application.preferences().getDisableMarquee()) {
            artistView.setSelected(true);
        }
        artistView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.log().addUI(TAG, "artistView",
                        DebugLogLevel.INFO);
                showArtist();
            }
        });
        artistView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return longClickTrack();
            }
        });

        positionTextView = view.findViewById(R.id.now_playing_time_position);
        remainingTextView = view.findViewById(R.id.now_playing_time_remaining);

        informationLayout = view.findViewById(R.id.now_playing_information);
        informationLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return longClickTrack();
            }
        });

        playButton = view.findViewById(R.id.now_playing_controls_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BroadcastApplication.log().addUI(TAG, "playButton",
                        DebugLogLevel.INFO);
                // With an empty queue, play offers to add random tracks instead of starting
                // playback; either way the play event is logged.
                if (Application.queue().getTotalCount() == 0) {
                    actionListener.showAddRandomTracksDialog();
                } else {
                    actionListener.play();
                }
                AnswersManager.logEvent("play", "full_screen_player", null);
            }
        });

        pauseButton = view.findViewById(R.id.now_playing_controls_pause);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BroadcastApplication.log().addUI(TAG, "pauseButton",
                        DebugLogLevel.INFO);
                // With smart pause enabled, both smartPause and pause are called, in that order;
                // otherwise only pause.
                if (Application.preferences().getSmartPause()) {
                    actionListener.smartPause();
                }
                actionListener.pause();
                AnswersManager.logEvent("pause", "full_screen_player", null);
            }
        });

        nextButton = view.findViewById(R.id.now_playing_controls_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BroadcastApplication.log().addUI(TAG, "nextButton",
                        DebugLogLevel.INFO);
                // The skip is recorded against the track playing before next() is requested; with
                // no current song nothing is recorded.
                Long currentTrackId = BroadcastApplication.player().getCurrentSong()
                        == null ? null : BroadcastApplication.player().getCurrentSong().getTrackId();
                if (currentTrackId != null) {
                    Application.stats().addSkip(currentTrackId);
                }

                // Repeat-one is changed to repeat-all in preferences before moving on, the same
                // rule as in onNext and onPrevious.
                if (Application.preferences().getPlayerRepeat().equals(RepeatState.ONE.getId())) {
                    Application.preferences().setPlayerRepeat(RepeatState.ALL.getId());
                }

                // An empty queue opens the random tracks dialog instead of requesting the next
                // track, and no next event is logged.
                if (Application.queue().getTotalCount() == 0) {
                    actionListener.showAddRandomTracksDialog();
                } else {
                    AnswersManager.logEvent("next", "full_screen_player", null);
                    actionListener.next();
                }
            }
        });

        previousButton = view.findViewById(R.id.now_playing_controls_previous);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BroadcastApplication.log().addUI(TAG, "previousButton",
                        DebugLogLevel.INFO);
                actionListener.previous();
                AnswersManager.logEvent("previous", "full_screen_player", null);
            }
        });

        shuffleButton = view.findViewById(R.id.now_playing_controls_shuffle);
        shuffleButton.setSelected(BroadcastApplication.preferences().getPlayerShuffle());
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BroadcastApplication.log().addUI(TAG, "shuffleButton",
                        DebugLogLevel.INFO);
                // The button's selected state is toggled locally and the new value is passed on;
                // updateStatus later resyncs it from the shuffle preference if the two differ.
                if (shuffleButton.isSelected()) {
                    shuffleButton.setSelected(false);
                    AnswersManager.logEvent("shuffle", "full_screen_player", "off");
                } else {
                    shuffleButton.setSelected(true);
                    AnswersManager.logEvent("shuffle", "full_screen_player", "on");
                }
                actionListener.setShuffle(shuffleButton.isSelected());
            }
        });

        eqButton = (ImageButton) view.findViewById(R.id.now_playing_eq_button);
        // The EQ button and its spacer are always made visible here; the selected state reflects
        // the EQ preference only when the views are bound.
        eqButton.setVisibility(View.VISIBLE);
        eqButton.setSelected(BroadcastApplication.preferences().getEQEnabled());
        eqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BroadcastApplication.log().addUI(TAG, "eqButton",
                        DebugLogLevel.INFO);
                actionListener.showEQ();
            }
        });

        View eqSpacer = view.findViewById(R.id.now_playing_eq_spacer);
        eqSpacer.setVisibility(View.VISIBLE);

        queueButton = view.findViewById(R.id.now_playing_queue_button);
        queueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.log().addUI(TAG, "queue",
                        DebugLogLevel.INFO);
                // Requests the queue screen and then leaves this screen, in that order.
                actionListener.navigateToQueue();
                actionListener.navigateBack();
            }
        });

        volumeSeekbarLayout = view.findViewById(R.id.now_playing_volume_layout);
        volumeBackgroundLayoutPortrait = view.findViewById(R.id.now_playing_volume_controls_background);

        volumeButton = (ImageButton) view.findViewById(R.id.now_playing_volume_button);
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.log().addUI(TAG, "toggle volume view",
                        DebugLogLevel.INFO);
                // When the panel is open, the tap only hides it; any pending auto-hide stays
                // queued and finds the panel gone.
                if (isShowingVolumeControls) {
                    volumeSeekbarLayout.setVisibility(View.GONE);
                } else {
                    // The default volume background is used unless the wallpaper id is 1, which
                    // selects the light variant; any other id keeps the default.
                    int backgroundImage = R.drawable.volume_background;
                    if (wallpaper.getId() == 0) {
                        backgroundImage = R.drawable.volume_background;
                    } else if (wallpaper.getId() == 1) {
                        backgroundImage = R.drawable.volume_background_light;
                    }

                    // In landscape the background goes on the seek bar layout itself, in portrait
                    // on a separate background layout.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        volumeSeekbarLayout.setBackground(ResourcesCompat.getDrawable(getResources(), backgroundImage, null));
                    } else {
                        volumeBackgroundLayoutPortrait.setBackground(ResourcesCompat.getDrawable(getResources(), backgroundImage, null));
                    }
                    volumeSeekbarLayout.setVisibility(View.VISIBLE);
                    // Removing before posting keeps a single pending hide, so the panel closes
                    // five seconds after the latest open.
                    volumeDisplayHandler.removeCallbacks(volumeDisplayRunnable);
                    volumeDisplayHandler.postDelayed(volumeDisplayRunnable, VOLUME_DISPLAY_DELAY);
                }
                // Flipped after either branch so the flag tracks the panel state the tap produced.
                isShowingVolumeControls = !isShowingVolumeControls;
            }
        });


        crossfadeButton = view.findViewById(R.id.now_playing_controls_crossfade);
        crossfadeButton.setSelected(BroadcastApplication.preferences().getPlayerCrossfade());
        crossfadeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BroadcastApplication.log().addUI(TAG, "crossfadeButton",
                        DebugLogLevel.INFO);
                if (crossfadeButton.isSelected()) {
                    crossfadeButton.setSelected(false);
                    AnswersManager.logEvent("crossfade", "full_screen_player", "off");
                } else {
                    crossfadeButton.setSelected(true);
                    AnswersManager.logEvent("crossfade", "full_screen_player", "on");
                }
                actionListener.setCrossfade(crossfadeButton.isSelected(), true);
            }
        });

        repeatButton = view.findViewById(R.id.now_playing_repeat_button);
        setRepeatState();
        // The repeat button reports the new state it switched to; it is passed on and logged as
        // off, track or queue.
        repeatButton.setOnClickListener(new RepeatButton.RepeatButtonListener() {
            @Override
            public void onClick(RepeatState state) {
                BroadcastApplication.log().addUI(TAG, "repeatButton",
                        DebugLogLevel.INFO);
                actionListener.setRepeat(state, true);
                switch (state) {
                    case NONE:
                        AnswersManager.logEvent("repeat_queue", "full_screen_player", "off");
                        break;
                    case ONE:
                        AnswersManager.logEvent("repeat_queue", "full_screen_player", "track");
                        break;
                    case ALL:
                        AnswersManager.logEvent("repeat_queue", "full_screen_player", "queue");
                        break;
                }
            }
        });

        // The position bar works in whole seconds, because updateStatus sets its max to the song
        // duration in seconds.
        positionSeekBar = view.findViewById(R.id.now_playing_position);
        positionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops updateStatus from moving the thumb while the user drags it.
                isTouching = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                BroadcastApplication.log().addUI(TAG, "positionSeekBar set: " + seekBar.getProgress(),
                        DebugLogLevel.INFO);
                // Seconds are turned into milliseconds for setPosition; for example, progress 95
                // gives 95000.0.
                actionListener.setPosition(seekBar.getProgress() * 1000d);
                isTouching = false;
            }
        });
        // A click seeks to the bar's current progress in the same way as the end of a drag.
        positionSeekBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BroadcastApplication.log().addUI(TAG, "positionSeekBar setPosition: " + positionSeekBar.getProgress(),
                        DebugLogLevel.INFO);
                actionListener.setPosition(positionSeekBar.getProgress() * 1000d);
            }
        });

        volumeSeekBar = view.findViewById(R.id.now_playing_volume);
        // Reads the initial range and value before the listener is attached.
        updateVolumeSeekbar();
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isTouching = true;
                // The auto-hide is cancelled while dragging so the panel cannot close under the
                // finger; it is posted again on release.
                volumeDisplayHandler.removeCallbacks(volumeDisplayRunnable);

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                BroadcastApplication.log().addUI(TAG, "volumeSeekBar set (is CC):" + Application.preferences().getChromecastActive(),
                        DebugLogLevel.INFO);
                // Locally the progress is the music stream volume index as is, since the bar's max
                // is the stream maximum; in Chromecast mode the bar runs 0 to 100 and is sent as a
                // fraction, for example 37 becomes 0.37, and 0 is sent as 0.0.
                if (!Application.preferences().getChromecastActive()) {
                    actionListener.changeVolume(seekBar.getProgress(), true);
                } else {
                    if (seekBar.getProgress() > 0) {
                        actionListener.changeChromecastVolume((seekBar.getProgress() / 100d), false);
                    } else {
                        actionListener.changeChromecastVolume(0d, false);
                    }
                }
                // Restarts the five second auto-hide after the user lets go.
                volumeDisplayHandler.postDelayed(volumeDisplayRunnable, VOLUME_DISPLAY_DELAY);
                isTouching = false;
            }
        });

        muteButton = view.findViewById(R.id.now_playing_mute);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.log().addUI(TAG, "mute on",
                        DebugLogLevel.INFO);
                AnswersManager.logEvent("mute", "full_screen_player", "on");
                // This listener does not swap the mute and unmute buttons itself; updateMuteUI
                // does that from player().isMuted(). The auto-hide timer restarts so the panel
                // stays open after the tap.
                actionListener.setMute(true);
                volumeDisplayHandler.removeCallbacks(volumeDisplayRunnable);
                volumeDisplayHandler.postDelayed(volumeDisplayRunnable, VOLUME_DISPLAY_DELAY);
            }
        });

        unmuteButton = view.findViewById(R.id.now_playing_unmute);
        unmuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.log().addUI(TAG, "mute off",
                        DebugLogLevel.INFO);
                AnswersManager.logEvent("mute", "full_screen_player", "off");
                actionListener.setMute(false);
                volumeDisplayHandler.removeCallbacks(volumeDisplayRunnable);
                volumeDisplayHandler.postDelayed(volumeDisplayRunnable, VOLUME_DISPLAY_DELAY);
            }
        });

        progressBar = view.findViewById(R.id.now_playing_track_loading_progress);

        networkNotificationLayer = view.findViewById(R.id.now_playing_network_notification_layer);
        networkNotificationLayerClearLayout = view.findViewById(R.id.now_playing_network_notification_clear_layout);
        networkNotificationLayerClearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.log().addUI(TAG, "networkNotificationLayerClearLayout",
                        DebugLogLevel.INFO);
                // Tapping the clear area dismisses the banner; updateNetworkNotificationState may
                // show it again on a later refresh.
                if (networkNotificationLayer.getVisibility() != View.GONE) {
                    networkNotificationLayer.setVisibility(View.GONE);
                }
            }
        });

        thumbsDownButton = view.findViewById(R.id.now_playing_thumbs_down);
        thumbsDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Application.log().addUI(TAG, "thumbsDownButton",
                        DebugLogLevel.INFO);
                // Without a current song there is no track id to rate, so only a warning is
                // logged.
                if (currentSong != null) {

                    ContainerData data = new ContainerData(null, ContainerType.TRACK, null, currentSong.getTrackId(), null);

                    // A second tap on thumbs down while it is already active clears the rating to
                    // 0; otherwise it sets thumbs down with rating 1, which updateThumbState reads
                    // back as down because 1 is at most 2.
                    if (isThumbsUp != null && !isThumbsUp) {
                        updateThumbImage(null);
                        actionListener.setRating(data, 0L);
                    } else {
                        updateThumbImage(false);
                        actionListener.setRating(data, 1L);
                    }
                } else {
                    Application.log().addUI(TAG, "Current song null - unable to set rating",
                            DebugLogLevel.WARN);
                }
            }
        });
        thumbsUpButton = view.findViewById(R.id.now_playing_thumbs_up);
        thumbsUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Application.log().addUI(TAG, "thumbsUpButton",
                        DebugLogLevel.INFO);
                if (currentSong != null) {

                    ContainerData data = new ContainerData(null, ContainerType.TRACK, null, currentSong.getTrackId(), null);

                    // A second tap on thumbs up while it is already active clears the rating to 0;
                    // otherwise it sets thumbs up with rating 5, which updateThumbState reads back
                    // as up because 5 is at least 4.
                    if (isThumbsUp != null && isThumbsUp) {
                        updateThumbImage(null);
                        actionListener.setRating(data, 0L);
                    } else {
                        updateThumbImage(true);
                        actionListener.setRating(data, 5L);
                    }
                } else {
                    Application.log().addUI(TAG, "Current song null - unable to set rating",
                            DebugLogLevel.WARN);
                }
            }
        });

        // Thumb and mute state are synced before the full refresh; updateThumbState runs again
        // inside notifyDataRefreshed once currentSong has been set.
        updateThumbState();
        updateMuteUI();
        notifyDataRefreshed();
        // ArtSwiper.init is posted to the view's message queue, so it runs after initViews returns
        // rather than during it.
        view.post(new Runnable() {
            @Override
            public void run() {
                artSwiper.init(getLifecycleActivity());
            }
        });
    }

    /**
     * In Chromecast mode the stored volume is taken as a fraction and scaled to 0 to 100 with
     * truncation, so 0.429 becomes 42; otherwise the bar mirrors the music stream, for example max
     * 15 with current index 7.
     */
    public void updateVolumeSeekbar() {
        if (Application.preferences().getChromecastActive()) {
            volumeSeekBar.setMax(100);
            volumeSeekBar.setProgress((int) (Application.preferences().getChromecastLastVolume() * 100));
        } else {
            volumeSeekBar.setMax(SystemUtil.getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeSeekBar.setProgress(SystemUtil.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    /**
     * Sets the progress directly, so the caller must pass a value in the bar's current scale: a
     * stream index locally, or 0 to 100 for Chromecast.
     */
    public void setVolumeSeekbar(int volume) {
        volumeSeekBar.setProgress(volume);
    }

    public void setTrackLoading(boolean loading) {
        // Acts only when visibility differs from the target (VISIBLE for loading, GONE otherwise);
        // a loading request while the player neither has a play state nor is playing hides the bar
        // instead, so loading=true while paused leaves it GONE.
        if (progressBar.getVisibility() != (loading ? View.VISIBLE : View.GONE)) {
            if (loading && (Application.player().getPlayState() || Application.player().isPlaying())) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);

            }
        }
    }

    private void updateThumbState() {
        // Ratings come from JsonLookup: null or non-positive clears the thumbs, 1 or 2 shows down,
        // 4 or more shows up, and 3 matches no branch, leaving isThumbsUp and the icons as they
        // were.
        if (currentSong == null) {
            updateThumbImage(null);
        } else {
            Long starRating = JsonLookup.getStarRating(currentSong.getTrackId(), ContainerType.TRACK);
            if (starRating != null && starRating > 0) {
                if (starRating <= 2) {
                    updateThumbImage(false);
                } else if (starRating >= 4) {
                    updateThumbImage(true);
                }
            } else {
                updateThumbImage(null);
            }
        }
    }

    private void updateThumbImage(Boolean up) {
        // The state is stored even without a context, so toggles still work while detached, but
        // the icons change only when a context is available.
        isThumbsUp = up;
        if (getContext() != null) {
            if (up == null) {
                thumbsDownButton.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_icon_thumb_down, null));
                thumbsUpButton.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_icon_thumb_up, null));
            } else if (up) {
                thumbsDownButton.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_icon_thumb_down, null));
                thumbsUpButton.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_icon_thumb_up_fill, null));
            } else {
                thumbsDownButton.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_icon_thumb_down_fill, null));
                thumbsUpButton.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_icon_thumb_up, null));
            }
        }

        // Both buttons are made visible on every call, including the cleared state, which undoes
        // the hiding done for an empty player.
        if (thumbsUpButton.getVisibility() != View.VISIBLE) {
            thumbsUpButton.setVisibility(View.VISIBLE);
        }
        if (thumbsDownButton.getVisibility() != View.VISIBLE) {
            thumbsDownButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stored by onDown so onFling has a start point when the detector passes a null first event.
     */
    private MotionEvent lastDownEvent = null;

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning false reports the down as not handled by this listener; the event is kept for
        // onFling only.
        lastDownEvent = e;
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // Falls back to the stored down event; if both are still missing the fling is ignored.
        if (e1 == null) {
            e1 = lastDownEvent;
        }

        if (e1 == null || e2 == null) {
            return false;
        }

        // Screen y grows downward, so yDist is positive when the finger moved up.
        float dist = (e2.getX() - e1.getX());
        float yDist = (e1.getY() - e2.getY());

        // A mostly horizontal fling is consumed without any action; a mostly vertical one
        // navigates back only when upward. For example, y from 900 to 600 with 40 pixels of x
        // drift and velocityY of -1200 gives yDist 300, which counts as a swipe up.
        if ((Math.abs(yDist) < SWIPE_MAX_OFF_PATH) && Math.abs(velocityX) >= SWIPE_THRESHOLD_VELOCITY &&
                Math.abs(dist) >= SWIPE_MIN_DISTANCE) {
            return true;
        } else if ((Math.abs(dist) < SWIPE_MAX_OFF_PATH) && Math.abs(velocityY) >= SWIPE_THRESHOLD_VELOCITY &&
                Math.abs(yDist) >= SWIPE_MIN_DISTANCE) {

            if (yDist > 0) {
                Application.log().addUI(TAG, "swipe up",
                        DebugLogLevel.INFO);
                actionListener.navigateBack();
            }
            return true;
        }

        return false;
    }

    public void updateMuteUI() {
        // Skipped until initViews has bound the buttons. The button for the opposite action is
        // shown, unmute while muted, and the volume icon shows the muted or normal drawable.
        if (muteButton != null && unmuteButton != null) {
            if (Application.player().isMuted()) {
                muteButton.setVisibility(View.GONE);
                unmuteButton.setVisibility(View.VISIBLE);
                if (getContext() != null) {
                    volumeButton.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(),
                            R.drawable.btn_volume_muted, null));
                }
            } else {
                unmuteButton.setVisibility(View.GONE);
                muteButton.setVisibility(View.VISIBLE);
                if (getContext() != null) {
                    volumeButton.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(),
                            R.drawable.btn_volume, null));
                }
            }
        }
    }

    private void updateStatus() {
        // Duration falls back to 0 without a song; a negative player position is clamped to 0
        // before use.
        Integer duration = currentSong != null ? currentSong.getDurationSeconds() : 0;
        Long currentTime = BroadcastApplication.player().getPositionSeconds();
        Float bufferEnd = BroadcastApplication.player().getBufferEndPercent();

        if (currentTime < 0) {
            currentTime = 0L;
        }

        // While a drag is in progress the max and progress are left alone so the thumb does not
        // jump back under the finger.
        if (!isTouching) {
            positionSeekBar.setMax(duration);
            positionSeekBar.setProgress(currentTime.intValue());
        }

        // The buffer fraction scales the current max, so with max 240 and bufferEnd 0.5 the
        // secondary progress is 120; it is updated even while the user drags.
        positionSeekBar.setSecondaryProgress((int) (positionSeekBar.getMax() * bufferEnd));

        positionTextView.setText(StringUtil.getDisplayTime(currentTime, false));
        // This view shows the track's total duration, not the time left.
        remainingTextView.setText(StringUtil.getDisplayTime(duration, false));

        // INVISIBLE keeps the hidden button's layout space here, whereas the empty-player branch
        // of notifyDataRefreshed uses GONE for pause.
        if (Application.player().isPlaying()) {
            playButton.setVisibility(View.INVISIBLE);
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.INVISIBLE);
        }

        if (shuffleButton.isSelected() != BroadcastApplication.preferences().getPlayerShuffle()) {
            shuffleButton.setSelected(BroadcastApplication.preferences().getPlayerShuffle());
        }

        updateThumbState();
        updateNetworkNotificationState();
    }

    @Override
    public void onNext() {
        AnswersManager.logEvent("next", "full_screen_player", null);
        if (Application.preferences().getPlayerRepeat().equals(RepeatState.ONE.getId())) {
            Application.preferences().setPlayerRepeat(RepeatState.ALL.getId());
        }
        actionListener.next();
    }

    @Override
    public void onPrevious() {
        if (Application.preferences().getPlayerRepeat().equals(RepeatState.ONE.getId())) {
            Application.preferences().setPlayerRepeat(RepeatState.ALL.getId());
        }
        actionListener.previous();
    }

    public void updateNetworkNotificationState() {
        // Nothing changes when the stored id maps to no state or initViews has not yet bound the
        // layer.
        NetworkNotificationState state = NetworkNotificationState.fromId(Application.preferences().getNetworkNotificationState());
        if (state != null && networkNotificationLayer != null) {
            switch (state) {

                // A connected state only hides the banner.
                case CONNECTED:
                    if (networkNotificationLayer.getVisibility() != View.GONE) {
                        networkNotificationLayer.setVisibility(View.GONE);
                    }
                    return;
                // Waiting and retrying show the banner and always rewrite its text from the
                // state's resource.
                case WAITING:
                case RETRYING:
                    if (networkNotificationLayer.getVisibility() != View.VISIBLE) {
                        networkNotificationLayer.setVisibility(View.VISIBLE);
                    }
                    TextView textView = networkNotificationLayer.findViewById(R.id.now_playing_network_notification_text);
                    textView.setText(state.getTextResourceId());
                    return;
                case INVALID_FILE_FORMAT:
                case CORRUPT_FILE:
                case PLAYBACK_HICCUP:
                    // For an invalid format the message depends on the KBPS preference: 0 uses the
                    // state's own string, any other value the corrupt-file variant, both filled
                    // with the track title. The text is written only when the banner was hidden,
                    // so an already-visible banner keeps its text, and without a current song
                    // nothing changes.
                    if (state == NetworkNotificationState.INVALID_FILE_FORMAT) {
                        SongParcelable currentSong = Application.player().getCurrentSong();
                        if (currentSong != null) {
                            String notificationText = Application.preferences().getKBPS() == 0 ? getResources().getString(state.getTextResourceId(), currentSong.getTrackTitle()) :
                                    getResources().getString(R.string.ib_network_notification_invalid_file_format_corrupt, currentSong.getTrackTitle());
                            if (networkNotificationLayer.getVisibility() != View.VISIBLE) {
                                networkNotificationLayer.setVisibility(View.VISIBLE);
                                TextView text = networkNotificationLayer.findViewById(R.id.now_playing_network_notification_text);
                                text.setText(notificationText);
                            }
                        }
                        return;
                    } else if (state == NetworkNotificationState.CORRUPT_FILE) {
                        if (networkNotificationLayer.getVisibility() != View.VISIBLE) {
                            networkNotificationLayer.setVisibility(View.VISIBLE);
                            TextView text = networkNotificationLayer.findViewById(R.id.now_playing_network_notification_text);
                            text.setText(R.string.ib_network_notification_corrupt_file);
                        }
                    }

                    //fall back to the general path and use the state
                    if (networkNotificationLayer != null) {
                        if (networkNotificationLayer.getVisibility() != View.VISIBLE) {
                            networkNotificationLayer.setVisibility(View.VISIBLE);
                            TextView text = networkNotificationLayer.findViewById(R.id.now_playing_network_notification_text);
                            if (text != null) {
                                text.setText(state.getTextResourceId());
                            }
                        }
                    }
                    return;
                default:
                    return;
            }
        }
    }

    private void setRepeatState() {
        // Passes the stored repeat preference to the button, so it follows changes made elsewhere,
        // such as the repeat-one to repeat-all change on skip.
        repeatButton.setRepeatState(Application.preferences().getPlayerRepeat());
    }

    /**
     * Returning true consumes the long press; with no current song in the queue it returns false
     * so the press is not handled here. The dialog offers edit, trash, add to playlist and remove
     * from queue for the track, along with 0 and the current queue type as text.
     */
    private boolean longClickTrack() {
        //only allow long click by the full screen player if there is a current song
        SongParcelable song = Application.queue().getCurrentSong();
        if (song != null) {
            Application.log().addUI(TAG, "item options",
                    DebugLogLevel.INFO);
            List<OptionDialogFragmentType> options = new ArrayList<>();
            options.add(OptionDialogFragmentType.EDIT_TRACK);
            options.add(OptionDialogFragmentType.TRASH);
            options.add(OptionDialogFragmentType.ADD_TO_PLAYLIST);
            options.add(OptionDialogFragmentType.REMOVE_FROM_QUEUE);
            actionListener.showOptionsDialog(options.toArray(new OptionDialogFragmentType[0]),
                    new ContainerData(null, ContainerType.TRACK, null, song.getTrackId(), null),
                    0, Application.queue().getCurrentQueueType().toString());
            return true;
        }
        return false;
    }

    /**
     * The album id is looked up from the current queue song's track id and opened full screen;
     * with no song nothing happens.
     */
    private void showAlbum() {
        SongParcelable song = Application.queue().getCurrentSong();
        if (song != null) {
            Long albumId = JsonLookup.getAlbumId(song.getTrackId());
            ContainerData albumContainer = new ContainerData(null, ContainerType.ALBUM, null, albumId, null);
            actionListener.openContainerFullscreen(albumContainer);
        }
    }

    /**
     * Same as showAlbum but for the artist, with the id from JsonLookup.getArtistId.
     */
    private void showArtist() {
        SongParcelable song = Application.queue().getCurrentSong();
        if (song != null) {
            Long artistId = JsonLookup.getArtistId(song.getTrackId());
            ContainerData artistContainer = new ContainerData(null, ContainerType.ARTIST, null, artistId, null);
            actionListener.openContainerFullscreen(artistContainer);
        }
    }
}
