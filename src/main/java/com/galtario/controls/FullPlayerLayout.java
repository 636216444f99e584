/*
 * Builds the full-screen player screen, wires each of its controls to the ActionListener supplied
 * by the hosting context, and keeps the views in step with the player and preferences. init must
 * run first: it inflates the car or normal layout, finds the views, attaches listeners, and then
 * either hides rating views (car mode) or removes disabled controls and adds spacers
 * (setButtonOptions). After that, notifyDataRefreshed is called again and again to copy position,
 * track text, rating, shuffle, repeat and device state into the views. The lastTrackId and
 * lastBitrateTrackId fields let per-track work (text, rating, bitrate lookup) run once per track
 * rather than on every refresh. A bitrate lookup may run GetTrackEncodingDetails in the
 * background, and the getTrackEncodingDetailsTask field allows only one such lookup at a time.
 */
package com.galtario.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.galtario.ActionListener;
import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.cache.CacheItem;
import com.galtario.iblib.cache.CacheState;
import com.galtario.iblib.cache.MediaStoreManager;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.queue.RepeatState;
import com.galtario.iblib.ratings.RatingsUtil;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.FSPOptionType;
import com.galtario.iblib.types.FSPOptions;
import com.galtario.iblib.util.ColorUtil;
import com.galtario.iblib.util.MathUtil;
import com.galtario.iblib.util.PreferenceUtil;
import com.galtario.iblib.util.StringUtil;
import com.galtario.tasks.GetTrackEncodingDetails;

import java.io.File;
import java.util.Locale;

public class FullPlayerLayout extends LinearLayout {
    /**
     * Three-state thumb rating for the shown track: null means no thumb rating, true means thumbs
     * up, false means thumbs down. Only updateThumbImage writes it, and handleThumbUp and
     * handleThumbDown read it to decide whether a press sets or clears the rating.
     */
    private Boolean isThumbsUp = null;

    private RepeatButton repeatButton;
    private ImageButton shuffleButton;

    private View informationView;
    private TextView titleView;
    private TextView kbpsDisplay;
    private TextView albumView;
    private TextView artistView;
    private SeekBar positionSeekBar;
    private TextView positionTextView;
    private TextView remainingTextView;
    private ImageButton eqButton;
    private ImageButton sleepTimerButton;
    private ImageButton playQueueButton;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton previousButton;
    private ImageButton nextButton;

    /**
     * Per-control on/off settings. They are loaded in init and then consulted both when building
     * the layout and on every refresh.
     */
    private FSPOptions fspOptions;

    /**
     * True from onStartTrackingTouch to onStopTrackingTouch. While it is set, notifyDataRefreshed
     * leaves the seek bar's max and progress alone, so periodic refreshes do not pull the thumb
     * away from the user's finger.
     */
    private boolean isTouchingSeekBar = false;

    private RelativeLayout fastForwardLayout;
    private RelativeLayout fastRewindLayout;
    private RelativeLayout playbackRateLayout;

    /**
     * Root of the inflated layout, assigned in init. Several helpers call view.getContext() or
     * view.findViewById, so they only work after init has run.
     */
    View view;

    private TextView fastForwardText;
    private TextView fastRewindText;
    private TextView playbackRateText;

    private LinearLayout transportControlButtonsLayoutLeft;
    private LinearLayout transportControlButtonsLayoutRight;

    private ImageButton rateLeftButton;
    private ImageButton rateRightButton;

    private ImageButton volumeButton;

    private MyDevices myDevices;
    private LinearLayout optionButtonsLayout;

    private ImageView playbackSpeedButton;

    /**
     * Holds the running bitrate lookup, or null when none is running. processBitrate starts a new
     * lookup only while this is null, and the task's callback sets it back to null.
     */
    private GetTrackEncodingDetails getTrackEncodingDetailsTask = null;

    /**
     * Current track length and play position, both in whole seconds. The seek bar's max and
     * progress use the same seconds, which is why the seek handlers pass progress multiplied by
     * 1000.0 to setPosition.
     */
    private Integer duration = 0;
    private long position = 0;

    /**
     * Track whose bitrate label is settled; notifyDataRefreshed skips processBitrate while the
     * current track matches it. The branches that fall back to the "original" label, and the
     * buffer branch when it cannot start a lookup, leave it unchanged, so the lookup is tried
     * again on later refreshes.
     */
    private Long lastBitrateTrackId = null;
    /**
     * Track whose title, album, artist and rating were last drawn. It is reset to null when
     * nothing is playing, so the next track always redraws. refreshRating, showStarRating and the
     * cache lookup in processBitrate all read it.
     */
    private Long lastTrackId = null;

    private RelativeLayout starRatingLayout;
    private ImageView starRatingImageView;
    private TextView starRatingTextView;
    private View positionSeekBarLayout;

    public static String TAG = "FullPlayerLayout";

    /**
     * The hosting context cast in init; every control action is forwarded through it.
     */
    ActionListener actionListener;

    public FullPlayerLayout(Context context) {
        super(context);
    }

    public FullPlayerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullPlayerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns null before init, and also when the inflated layout has no volume button.
     */
    public ImageButton getVolumeButton() {
        return volumeButton;
    }

    /**
     * Precondition: ctx must implement ActionListener, otherwise a RuntimeException is thrown
     * before anything is inflated. Views that a layout may lack are null-checked below. Those used
     * without a check (play, pause, next, previous, seek bar, repeat, shuffle, both rating
     * buttons, star rating layout, my devices) must exist in both layouts, or init fails with a
     * NullPointerException.
     */
    public void init(Context ctx, OnClickListener volumeDialogOnClickListener) {
        if (!(ctx instanceof ActionListener)) {
            throw new RuntimeException("Parent must implement ActionListener");
        }

        this.actionListener = (ActionListener) ctx;

        if (Application.preferences().getCarMode()) {
            inflate(ctx, R.layout.fullscreen_player_car, this);
        } else {
            inflate(ctx, R.layout.fullscreen_player, this);
        }

        // The options must be loaded before any fspOptions.get call below, including the scrubber
        // check and setButtonOptions.
        fspOptions = new FSPOptions();
        fspOptions.load();

        view = findViewById(R.id.fullscreen_player_layout);
        optionButtonsLayout = view.findViewById(R.id.player_playback_buttons_layout);

        informationView = view.findViewById(R.id.player_info_layout);

        titleView = view.findViewById(R.id.player_title);

        if (titleView != null) {
            MathUtil.clampTextViewFontSize(titleView, 1.25f);
        }

        albumView = view.findViewById(R.id.player_album);

        if (albumView != null) {
            MathUtil.clampTextViewFontSize(albumView, 1.25f);
        }

        artistView = view.findViewById(R.id.player_artist);

        if (artistView != null) {
            MathUtil.clampTextViewFontSize(artistView, 1.25f);
        }

        // A TextView set to marquee ellipsizing scrolls only while it is selected, so selecting
        // these three views starts the scrolling unless the preference turns it off.
        if (!Application.preferences().getDisableMarquee()) {
            titleView.setSelected(true);
        }

        if (!Application.preferences().getDisableMarquee()) {
            albumView.setSelected(true);
        }

        if (!Application.preferences().getDisableMarquee()) {
            artistView.setSelected(true);
        }

        playButton = view.findViewById(R.id.player_play_button);
        playButton.setOnClickListener(v -> {
            BroadcastApplication.log().addUI(TAG, "Play", DebugLogLevel.INFO);

            // With an empty queue, Play offers to add random tracks instead of starting playback.
            // The Next button below does the same.
            if (Application.queue().getTotalCount() == 0) {
                actionListener.showAddRandomTracksDialog();
            } else {
                actionListener.play();
            }

            AnswersManager.logEvent("play", "full_screen_player", null);
        });

        pauseButton = view.findViewById(R.id.player_pause_button);
        pauseButton.setOnClickListener(v -> {
            BroadcastApplication.log().addUI(TAG, "Pause", DebugLogLevel.INFO);

            // When smart pause is on, smartPause is called first and pause is still called
            // afterwards. The review-flow request is made on every pause press.
            if (Application.preferences().getSmartPause()) {
                actionListener.smartPause();
            }

            actionListener.requestReviewFlow();
            actionListener.pause();
            AnswersManager.logEvent("pause", "full_screen_player", null);
        });

        nextButton = view.findViewById(R.id.player_next_button);
        nextButton.setOnClickListener(v -> {
            BroadcastApplication.log().addUI(TAG, "Next", DebugLogLevel.INFO);

            Long trackId;

            // The current song's id is read only to record a skip; no skip is recorded when
            // nothing is playing.
            if (BroadcastApplication.player().getCurrentSong() == null) {
                trackId = null;
            } else {
                trackId = BroadcastApplication.player().getCurrentSong().getTrackId();
            }

            if (trackId != null) {
                Application.stats().addSkip(trackId);
            }

            // Pressing Next while repeating one track changes the preference to repeat-all, so
            // that next() can move on. The repeat button picks up the change on the next
            // notifyDataRefreshed through setRepeatState.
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

        previousButton = view.findViewById(R.id.player_previous_button);
        previousButton.setOnClickListener(v -> {
            BroadcastApplication.log().addUI(TAG, "Previous", DebugLogLevel.INFO);

            actionListener.previous();
            AnswersManager.logEvent("previous", "full_screen_player", null);
        });

        positionSeekBar = view.findViewById(R.id.player_position_seekbar);
        positionSeekBarLayout = view.findViewById(R.id.player_seekbar_layout);

        positionTextView = view.findViewById(R.id.player_time_position);

        if (positionTextView != null) {
            MathUtil.clampTextViewFontSize(positionTextView, 1.0f);
        }

        remainingTextView = view.findViewById(R.id.player_time_remaining);

        if (remainingTextView != null) {
            MathUtil.clampTextViewFontSize(remainingTextView, 1.0f);

            // Tapping the remaining-time label toggles between total duration and countdown, then
            // calls notifyDataRefreshed so the label redraws at once instead of waiting for the
            // next refresh.
            remainingTextView.setOnClickListener(v -> {
                BroadcastApplication.log().addUI(TAG, "Use countdown duration: " + !Application.preferences().getCountDownDuration(), DebugLogLevel.INFO);
                Application.preferences().setCountDownDuration(!Application.preferences().getCountDownDuration());
                notifyDataRefreshed();
            });
        }

        kbpsDisplay = view.findViewById(R.id.player_track_kbps);

        if (kbpsDisplay != null) {
            MathUtil.clampTextViewFontSize(kbpsDisplay, 1.0f);
        }

        positionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the position label here. Programmatic setProgress calls
                // from notifyDataRefreshed arrive with fromUser false, and that method sets the
                // label itself.
                if (fromUser && positionTextView != null) {
                    positionTextView.setText(StringUtil.getDisplayTime(progress, false));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isTouchingSeekBar = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            BroadcastApplication.log().addUI(TAG, "Set Playback Position: " + seekBar.getProgress(), DebugLogLevel.INFO);

            // The seek is sent only when the finger lifts, not on every move. Progress is in
            // seconds and is scaled by 1000.0 for setPosition. The flag is cleared only after the
            // seek is sent.
            actionListener.setPosition(seekBar.getProgress() * 1000.0);
            isTouchingSeekBar = false;
            }
        });

        // A plain click also seeks to the bar's current progress, using the same scaling as a
        // drag.
        positionSeekBar.setOnClickListener(v -> {
        BroadcastApplication.log().addUI(TAG, "Set Playback Position: " + positionSeekBar.getProgress(), DebugLogLevel.INFO);
        actionListener.setPosition(positionSeekBar.getProgress() * 1000.0);
        });

        if (positionSeekBarLayout != null) {
            if (fspOptions.get(FSPOptionType.SCRUBBER).isEnabled()) {
                positionSeekBarLayout.setVisibility(VISIBLE);

                // In portrait, the spacer follows the seek bar visibility
                if (!getResources().getBoolean(R.bool.is_landscape) && !Application.preferences().getCarMode()) {
                    view.findViewById(R.id.player_position_seekbar_spacer).setVisibility(VISIBLE);
                }
            } else {
                positionSeekBarLayout.setVisibility(GONE);

                // In portrait, the spacer follows the seek bar visibility
                if (!getResources().getBoolean(R.bool.is_landscape) && !Application.preferences().getCarMode()) {
                    view.findViewById(R.id.player_position_seekbar_spacer).setVisibility(GONE);
                }
            }
        }

        repeatButton = view.findViewById(R.id.player_repeat_button);
        // Shows the stored repeat state before the listener is attached, so the first render
        // matches the preference.
        setRepeatState();

        // The cast turns the lambda into a RepeatButtonListener, which receives the new
        // RepeatState rather than a View. That state is handed to setRepeat and also picks the
        // analytics label.
        repeatButton.setOnClickListener((RepeatButton.RepeatButtonListener) state -> {
            BroadcastApplication.log().addUI(TAG, "Repeat", DebugLogLevel.INFO);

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
        });

        shuffleButton = view.findViewById(R.id.player_shuffle_button);
        // Takes the starting selected state and colour from the shuffle preference.
        updateShuffleButtonState();
        playbackSpeedButton = view.findViewById(R.id.player_playback_speed_icon);

        shuffleButton.setOnClickListener(v -> {
            BroadcastApplication.log().addUI(TAG, "Shuffle", DebugLogLevel.INFO);

            // The button's selected flag is the local source of truth: it is flipped and
            // recoloured first, and then its new value is passed to setShuffle.
            // notifyDataRefreshed later compares the flag with the preference and corrects it if
            // they differ.
            if (shuffleButton.isSelected()) {
                shuffleButton.setColorFilter(ColorUtil.getAttrColor(getContext(), R.attr.themeColorGreyscale));
                shuffleButton.setSelected(false);
                AnswersManager.logEvent("shuffle", "full_screen_player", "off");
            } else {
                shuffleButton.setColorFilter(ColorUtil.getAttrColor(getContext(), R.attr.themeColorPrimary));
                shuffleButton.setSelected(true);
                AnswersManager.logEvent("shuffle", "full_screen_player", "on");
            }

            actionListener.setShuffle(shuffleButton.isSelected());
        });

        eqButton = view.findViewById(R.id.player_eq_button);

        if (eqButton != null) {
            // Drawn grey first and switched to the primary colour only when EQ is enabled, so each
            // of the two states ends with the right tint.
            eqButton.setColorFilter(ColorUtil.getAttrColor(getContext(), R.attr.themeColorGreyscale));
            eqButton.setSelected(BroadcastApplication.preferences().getEQEnabled());

            if (Application.preferences().getEQEnabled()) {
                eqButton.setColorFilter(ColorUtil.getAttrColor(getContext(), R.attr.themeColorPrimary));
            }

            eqButton.setOnClickListener(view -> {
                BroadcastApplication.log().addUI(TAG, "EQ", DebugLogLevel.INFO);
                actionListener.showEQ();
            });
        }

        playQueueButton = view.findViewById(R.id.player_queue_button);

        if (playQueueButton != null) {
            playQueueButton.setColorFilter(ColorUtil.getAttrColor(getContext(), R.attr.themeColorGreyscale));

            // Opens the queue and then also triggers the back action, in that order.
            playQueueButton.setOnClickListener(view -> {
                Application.log().addUI(TAG, "Play Queue", DebugLogLevel.INFO);

                actionListener.navigateToQueue();
                actionListener.navigateBackAction();
            });
        }

        volumeButton = view.findViewById(R.id.player_volume_button);

        // Only the muted icon is set here; later changes arrive through updateMuted. The click
        // handler comes from the caller of init, which is how the caller can open its volume
        // dialog.
        if (volumeButton != null) {
            if (Application.player().isMuted()) {
                volumeButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.i_volume_muted, view.getContext().getTheme()));
            }

            volumeButton.setOnClickListener(volumeDialogOnClickListener);
        }

        rateLeftButton = view.findViewById(R.id.player_rate_left_button);
        rateLeftButton.setOnClickListener(v -> {
        Application.log().addUI(TAG, "Left rating button", DebugLogLevel.INFO);

        // With swapped ratings the left button acts as thumbs up. updateThumbImage applies the
        // same swap when choosing icons, so the filled icon always sits on the button that sets
        // that rating.
        if (Application.preferences().getSwapRatings()) {
            handleThumbUp();
        } else {
            handleThumbDown();
        }
        });

        rateLeftButton.setColorFilter(ColorUtil.getAttrColor(getContext(), R.attr.themeColorGreyscale));

        rateRightButton = view.findViewById(R.id.player_rate_right_button);
        rateRightButton.setOnClickListener(v -> {
        Application.log().addUI(TAG, "Right rating button", DebugLogLevel.INFO);

        if (Application.preferences().getSwapRatings()) {
            handleThumbDown();
        } else {
            handleThumbUp();
        }
        });

        rateRightButton.setColorFilter(ColorUtil.getAttrColor(getContext(), R.attr.themeColorGreyscale));

        starRatingLayout = view.findViewById(R.id.player_star_rating_layout);
        starRatingImageView = view.findViewById(R.id.player_star_rating_image);
        starRatingTextView = view.findViewById(R.id.player_star_rating_text);

        MathUtil.clampTextViewFontSize(starRatingTextView, 1.25f);

        // Opens the rating editor for lastTrackId, the track currently shown.
        starRatingLayout.setOnClickListener(v -> {
        Application.log().addUI(TAG, "Show Star Rating", DebugLogLevel.INFO);

        showStarRating();
        });

        fastForwardLayout = view.findViewById(R.id.player_fast_forward_layout);

        if (fastForwardLayout != null) {
            // Fast forward and rewind only forward the request; the step shown in their labels
            // comes from the skip-ahead preference in notifyDataRefreshed.
            fastForwardLayout.setOnClickListener(v -> {
            Application.log().addUI(TAG, "Fast Forward", DebugLogLevel.INFO);
            actionListener.fastForward();
            });

            fastForwardText = view.findViewById(R.id.player_fast_forward_text);
            MathUtil.clampTextViewFontSize(fastForwardText, 1.25f);
        }

        fastRewindLayout = view.findViewById(R.id.player_fast_rewind_layout);

        if (fastRewindLayout != null) {
            fastRewindLayout.setOnClickListener(v -> {
            Application.log().addUI(TAG, "Fast Rewind", DebugLogLevel.INFO);
            actionListener.fastRewind();
            });

            fastRewindText = view.findViewById(R.id.player_fast_rewind_text);
            MathUtil.clampTextViewFontSize(fastRewindText, 1.25f);
        }

        playbackRateText = view.findViewById(R.id.player_playback_rate_text);
        playbackRateLayout = view.findViewById(R.id.player_rate_layout);

        if (playbackRateLayout != null) {
            MathUtil.clampTextViewFontSize(playbackRateText, 1.0f);

            // The rate text is drawn grey and shows the current speed, which notifyDataRefreshed
            // updates.
            playbackRateLayout.setOnClickListener(v -> {
            Application.log().addUI(TAG, "Show playback rate adjustment", DebugLogLevel.INFO);
            actionListener.showPlaybackRateDialog();
            });

            playbackRateText.setTextColor(ColorUtil.getAttrColor(getContext(), R.attr.themeColorGreyscale));
        }

        myDevices = view.findViewById(R.id.player_my_devices);
        myDevices.setOnClickListener(v -> {
        BroadcastApplication.log().addUI(TAG, "My Devices", DebugLogLevel.INFO);
        actionListener.showMyDevicesSelector();
        });

        sleepTimerButton = view.findViewById(R.id.player_sleep_button);

        if (sleepTimerButton != null) {
            sleepTimerButton.setOnClickListener(v -> {
            BroadcastApplication.log().addUI(TAG, "Sleep Timer", DebugLogLevel.INFO);
                actionListener.showSleepTimer();
            });
        }

        // In car mode controls are hidden with visibility instead of being removed, and
        // setButtonOptions with its spacers is skipped. Rating type 1 keeps only the star layout;
        // any other type keeps only the two thumb buttons.
        if (Application.preferences().getCarMode()) {
            if (!shouldShowRatings()) {
                rateLeftButton.setVisibility(GONE);
                rateRightButton.setVisibility(GONE);
                starRatingLayout.setVisibility(GONE);
            } else {
                if (Application.preferences().getTrackRatingType().equals(1)) {
                    rateLeftButton.setVisibility(GONE);
                    rateRightButton.setVisibility(GONE);
                } else {
                    starRatingLayout.setVisibility(GONE);
                }
            }
        } else {
            setButtonOptions();
        }
    }

    /**
     * Called repeatedly to mirror player state. Position, buffer, play/pause, shuffle, repeat,
     * labels and device visibility are refreshed on every call, while title, artist and rating are
     * redrawn only when the track id differs from lastTrackId.
     */
    public void notifyDataRefreshed() {
        SongParcelable track = BroadcastApplication.player().getCurrentSong();

        if (track != null) {
            position = BroadcastApplication.player().getPositionSeconds();
            duration = track.getDurationSeconds();

            float bufferingPercent = BroadcastApplication.player().getBufferEndPercent();

            // Negative positions from the player are clamped to zero before they reach the seek
            // bar and labels.
            if (position < 0) {
                position = 0;
            }

            if (!isTouchingSeekBar) {
                positionSeekBar.setMax(duration);
                positionSeekBar.setProgress((int) position);
            }

            // The buffered fraction is scaled to the bar's max. For example, a max of 200 s with a
            // buffer end of 0.5 gives a secondary progress of 100. While the user is dragging, the
            // previous max is used because setMax was skipped.
            positionSeekBar.setSecondaryProgress((int) (positionSeekBar.getMax() * bufferingPercent));

            if (positionTextView != null) {
                positionTextView.setText(StringUtil.getDisplayTime(position, false));
            }

            if (remainingTextView != null) {
                Integer durationToRender;

                // In countdown mode the remaining time is passed as a negative number. For
                // example, duration 240 and position 90 give -150. If position runs past duration,
                // the value is clamped to 0 rather than shown as positive.
                if (Application.preferences().getCountDownDuration()) {
                    durationToRender = duration - (int) position;

                    if (durationToRender < 0) {
                        durationToRender = 0;
                    } else {
                        durationToRender = -durationToRender;
                    }
                } else {
                    durationToRender = duration;
                }

                remainingTextView.setText(StringUtil.getDisplayTime(durationToRender, false));
            }

            setPlaying();

            // Long.equals against a null lastTrackId is false, so the first track after
            // nothing-playing always redraws. The kbps label is cleared so the previous track's
            // bitrate is not shown during a new lookup.
            if (!track.getTrackId().equals(lastTrackId)) {
                titleView.setText(track.getTrackTitle());
                albumView.setText(track.getAlbumName());

                String artistName = JsonLookup.getArtistName(track.getTrackId());
                String[] additionalArtists = JsonLookup.getTrackAdditionalArtists(track.getTrackId());

                artistName = StringUtil.appendAdditional(artistName, additionalArtists, Application.preferences().getShowAdditionalArtists());

                artistView.setText(artistName);
                setKBPSLabel("");

                // lastTrackId must be updated before refreshRating, because refreshRating reads
                // the rating for lastTrackId.
                lastTrackId = track.getTrackId();

                refreshRating();
            }

            // Runs the bitrate lookup only when the option is on and this track's label is not yet
            // settled. Because the text block above ran first, lastTrackId already equals this
            // track when processBitrate reads the cache.
            if (fspOptions.get(FSPOptionType.SHOW_BITRATE).isEnabled()) {
                if (!track.getTrackId().equals(lastBitrateTrackId)) {
                    processBitrate(track);
                }
            }

            // Rating visibility is reapplied on every refresh because the nothing-playing branch
            // hides all rating views. Type 1 shows the star layout; other types show the thumbs.
            if (shouldShowRatings()) {
                if (Application.preferences().getTrackRatingType().equals(1)) {
                    rateLeftButton.setVisibility(GONE);
                    rateRightButton.setVisibility(GONE);

                    starRatingLayout.setVisibility(VISIBLE);
                } else {
                    rateLeftButton.setVisibility(VISIBLE);
                    rateRightButton.setVisibility(VISIBLE);

                    starRatingLayout.setVisibility(GONE);
                }
            }

            // Brings back fast forward and rewind, which the nothing-playing branch hides.
            if (fastForwardLayout != null && fspOptions.get(FSPOptionType.FAST_FORWARD).isEnabled()) {
                fastForwardLayout.setVisibility(VISIBLE);
            }

            if (fastRewindLayout != null && fspOptions.get(FSPOptionType.REWIND).isEnabled()) {
                fastRewindLayout.setVisibility(VISIBLE);
            }
        } else {
            // Nothing is playing: placeholder text is shown, and lastTrackId is cleared so the
            // next track forces a full redraw.
            titleView.setText(R.string.ib_nothing_playing);
            albumView.setText(R.string.ib_no_songs_in_queue);
            artistView.setText("");
            lastTrackId = null;

            setPlaying();

            if (positionTextView != null) {
                positionTextView.setText(R.string.ib_ph_time);
            }

            if (remainingTextView != null) {
                remainingTextView.setText(R.string.ib_ph_time);
            }

            setKBPSLabel("");

            if (shouldShowRatings()) {
                rateLeftButton.setVisibility(GONE);
                rateRightButton.setVisibility(GONE);
                starRatingLayout.setVisibility(GONE);
            }

            if (fspOptions.get(FSPOptionType.FAST_FORWARD).isEnabled()) {
                if (fastForwardLayout != null) {
                    fastForwardLayout.setVisibility(GONE);
                }
            }

            if (fspOptions.get(FSPOptionType.REWIND).isEnabled() && fastRewindLayout != null) {
                fastRewindLayout.setVisibility(GONE);
            }
        }

        // The shuffle button is resynced only when its selected flag no longer matches the
        // preference, for example after shuffle was changed somewhere other than this button.
        if (shuffleButton.isSelected() != BroadcastApplication.preferences().getPlayerShuffle()) {
            updateShuffleButtonState();
        }

        setRepeatState();

        if (fastForwardText != null) {
            // Both the fast-forward and the rewind labels show the skip-ahead duration preference.
            fastForwardText.setText(String.format(Locale.getDefault(), "%d", Application.preferences().getSkipAheadDuration()));
        }

        if (fastRewindText != null) {
            fastRewindText.setText(String.format(Locale.getDefault(), "%d", Application.preferences().getSkipAheadDuration()));
        }

        if (playbackRateText != null) {
            playbackRateText.setText(StringUtil.getPlaybackSpeed(view.getContext(), Application.preferences().getPlaybackSpeed()));
        }

        // My Devices is hidden in car mode, and also when its option is off while connected to
        // this device. In every other case it is shown and told to update.
        if ((!fspOptions.get(FSPOptionType.MY_DEVICES).isEnabled() && HomeAudio.isConnectedToSelf()) || Application.preferences().getCarMode()) {
            myDevices.setVisibility(GONE);
        } else {
            myDevices.setVisibility(VISIBLE);
            myDevices.update();
        }
    }

    /**
     * Only recolours the button: primary colour when the timer is on, grey when it is off. It does
     * nothing if the layout has no sleep button or the sleep-timer option is off.
     */
    public void setSleepTimerEnabled(boolean isEnabled) {
        if (sleepTimerButton != null && fspOptions.get(FSPOptionType.SLEEP_TIMER).isEnabled()) {
            if (isEnabled) {
                sleepTimerButton.setColorFilter(ColorUtil.getAttrColor(getContext(), R.attr.themeColorPrimary));
            } else {
                sleepTimerButton.setColorFilter(ColorUtil.getAttrColor(getContext(), R.attr.themeColorGreyscale));
            }
        }
    }

    /**
     * Reads the stored rating for lastTrackId. Type 0 maps it to thumbs up, thumbs down or
     * neither; any other type draws it as a star rating.
     */
    public void refreshRating() {
        Long starRating = JsonLookup.getStarRating(lastTrackId, ContainerType.TRACK);

        if (Application.preferences().getTrackRatingType().equals(0)) {
            if (RatingsUtil.isThumbsUp(starRating)) {
                updateThumbImage(true);
            } else if (RatingsUtil.isThumbsDown(starRating)) {
                updateThumbImage(false);
            } else {
                updateThumbImage(null);
            }
        } else {
            updateStarImage(starRating);
        }
    }

    /**
     * Swaps between the muted and normal volume icons; both states use the grey tint.
     */
    public void updateMuted(boolean isMuted) {
        if (volumeButton == null) {
            return;
        }

        if (isMuted) {
            volumeButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.i_volume_muted, view.getContext().getTheme()));
            volumeButton.setColorFilter(ColorUtil.getAttrColor(getContext(), R.attr.themeColorGreyscale));
        } else {
            volumeButton.setColorFilter(ColorUtil.getAttrColor(getContext(), R.attr.themeColorGreyscale));
            volumeButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.i_volume, view.getContext().getTheme()));
        }
    }

    /**
     * Works as a toggle. If the track is already thumbed down, the rating is cleared to 0;
     * otherwise it is set to 1. The icon is updated before setRating is called, so the UI changes
     * immediately. With no current song only a warning is logged.
     */
    private void handleThumbDown() {
        Application.log().addUI(TAG, "fullscreen_player_thumbs_down_button", DebugLogLevel.INFO);

        SongParcelable track = Application.player().getCurrentSong();

        if (track != null) {
            ContainerData containerData = new ContainerData(null, ContainerType.TRACK, null, track.getTrackId(), null, null);

            if (isThumbsUp != null && !isThumbsUp) {
                updateThumbImage(null);
                actionListener.setRating(containerData, 0L);
            } else {
                updateThumbImage(false);
                actionListener.setRating(containerData, 1L);
            }
        } else {
            Application.log().addUI(TAG, "Current song null - unable to set rating", DebugLogLevel.WARN);
        }
    }

    /**
     * Mirrors handleThumbDown. If already thumbed up, the rating is cleared to 0; otherwise it is
     * set to 5.
     */
    private void handleThumbUp() {
        Application.log().addUI(TAG, "fullscreen_player_thumbs_up_button", DebugLogLevel.INFO);

        SongParcelable track = Application.player().getCurrentSong();

        if (track != null) {
            ContainerData containerData = new ContainerData(null, ContainerType.TRACK, null, track.getTrackId(), null, null);

            if (isThumbsUp != null && isThumbsUp) {
                updateThumbImage(null);
                actionListener.setRating(containerData, 0L);
            } else {
                updateThumbImage(true);
                actionListener.setRating(containerData, 5L);
            }
        } else {
            Application.log().addUI(TAG, "Current song null - unable to set rating", DebugLogLevel.WARN);
        }
    }

    private void showStarRating() {
        ContainerData containerData = ContainerData.createTrackContainer(lastTrackId);
        actionListener.showEditRating(containerData, false);
    }

    /**
     * A positive rating shows its number next to a full star in the primary colour. Zero or less
     * shows an empty star with no number.
     */
    private void updateStarImage(Long starRating) {
        if (starRating > 0) {
            starRatingTextView.setText(String.format(Locale.getDefault(), starRating.toString()));
            starRatingImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.i_star_full, view.getContext().getTheme()));
            starRatingImageView.setColorFilter(ColorUtil.getAttrColor(getContext(), R.attr.themeColorPrimary));
        } else {
            starRatingTextView.setText("");
            starRatingImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.i_star_empty, view.getContext().getTheme()));
            starRatingImageView.setColorFilter(ColorUtil.getAttrColor(getContext(), R.attr.themeColorBody));
        }
    }

    /**
     * Stores the new state for the toggle checks, then picks which physical button receives the
     * thumbs-down icon. With swapped ratings that is the right button.
     */
    private void updateThumbImage(Boolean isThumbsUp) {
        this.isThumbsUp = isThumbsUp;

        if (Application.preferences().getSwapRatings()) {
            setThumbImage(rateRightButton, rateLeftButton, isThumbsUp);
        } else {
            setThumbImage(rateLeftButton, rateRightButton, isThumbsUp);
        }
    }

    /**
     * The first argument always gets a thumbs-down icon and the second a thumbs-up icon; only one
     * of them is filled, chosen by newState. Both buttons' layout params must be
     * MarginLayoutParams for the casts below. Their top margins are reset to 2 dp and 4 dp on each
     * call.
     */
    private void setThumbImage(ImageButton thumbDownButton, ImageButton thumbUpButton, Boolean newState) {
        if(getContext() != null) {
            if (newState == null) {
                Application.log().addGeneral(TAG, "No ratings, showing default thumb icons", DebugLogLevel.INFO);
                thumbDownButton.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.i_thumbs_down, view.getContext().getTheme()));
                thumbUpButton.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.i_thumbs_up, view.getContext().getTheme()));
            } else if (newState) {
                Application.log().addGeneral(TAG, "Is thumbed up, showing thumb up state", DebugLogLevel.INFO);
                thumbDownButton.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.i_thumbs_down, view.getContext().getTheme()));
                thumbUpButton.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.i_thumbs_up_filled, view.getContext().getTheme()));
            } else {
                Application.log().addGeneral(TAG, "Is thumbed down, showing thumb down state", DebugLogLevel.INFO);
                thumbDownButton.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.i_thumbs_down_filled, view.getContext().getTheme()));
                thumbUpButton.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.i_thumbs_up, view.getContext().getTheme()));
            }

            ViewGroup.MarginLayoutParams params = (MarginLayoutParams) thumbDownButton.getLayoutParams();
            params.topMargin = (int) MathUtil.convertDpToPixel(2.0f, getContext());
            thumbDownButton.setLayoutParams(params);

            params = (MarginLayoutParams) thumbUpButton.getLayoutParams();
            params.topMargin = (int) MathUtil.convertDpToPixel(4.0f, getContext());
            thumbUpButton.setLayoutParams(params);
        }
    }

    private void setPlaying() {
        // Exactly one of play and pause is visible, depending on the player's play state.
        if (Application.player().getPlayState()) {
            playButton.setVisibility(GONE);
            pauseButton.setVisibility(VISIBLE);
        } else {
            playButton.setVisibility(VISIBLE);
            pauseButton.setVisibility(GONE);
        }
    }

    private void updateShuffleButtonState() {
        shuffleButton.setSelected(BroadcastApplication.preferences().getPlayerShuffle());

        if (Application.preferences().getPlayerShuffle()) {
            shuffleButton.setColorFilter(ColorUtil.getAttrColor(getContext(), R.attr.themeColorPrimary));
        } else {
            shuffleButton.setColorFilter(ColorUtil.getAttrColor(getContext(), R.attr.themeColorGreyscale));
        }
    }

    /**
     * Called only from init outside car mode. Disabled controls are removed first so the child
     * counts used for spacing include only the remaining views. Running it a second time would
     * insert more spacers.
     */
    private void setButtonOptions() {
        if (!fspOptions.get(FSPOptionType.REPEAT).isEnabled()) {
            optionButtonsLayout.removeView(repeatButton);
        }

        if (!fspOptions.get(FSPOptionType.SHUFFLE).isEnabled()) {
            optionButtonsLayout.removeView(shuffleButton);
        }

        if (!fspOptions.get(FSPOptionType.PLAYBACK_SPEED).isEnabled()) {
            optionButtonsLayout.removeView(playbackRateLayout);
        }

        if (!fspOptions.get(FSPOptionType.EQ).isEnabled()) {
            optionButtonsLayout.removeView(eqButton);
        }

        if (!fspOptions.get(FSPOptionType.SLEEP_TIMER).isEnabled()) {
            optionButtonsLayout.removeView(sleepTimerButton);
        }

        if (!fspOptions.get(FSPOptionType.SHOW_PLAY_QUEUE).isEnabled()) {
            optionButtonsLayout.removeView(playQueueButton);
        }

        if (!fspOptions.get(FSPOptionType.VOLUME).isEnabled()) {
            optionButtonsLayout.removeView(volumeButton);
        }

        int optionButtonsLayoutChildCount = optionButtonsLayout.getChildCount();

        // When every option button has been removed, the row and its portrait spacer are hidden.
        // Otherwise spacers are inserted between the remaining buttons.
        if (optionButtonsLayoutChildCount == 0) {
            optionButtonsLayout.setVisibility(GONE);

            // In portrait, the spacer follows the option buttons visibility
            if (!view.getResources().getBoolean(R.bool.is_landscape)) {
                view.findViewById(R.id.player_option_buttons_spacer).setVisibility(GONE);
            }
        } else {
            // Add spacers so the buttons are distributed across the control bar.
            spaceView(optionButtonsLayoutChildCount, optionButtonsLayout);

            optionButtonsLayout.setVisibility(VISIBLE);

            // In portrait, the spacer follows the option buttons visibility
            if (!view.getResources().getBoolean(R.bool.is_landscape)) {
                view.findViewById(R.id.player_option_buttons_spacer).setVisibility(VISIBLE);
            }
        }

        transportControlButtonsLayoutLeft = view.findViewById(R.id.player_controls_button_layout_left);
        transportControlButtonsLayoutRight = view.findViewById(R.id.player_controls_button_layout_right);

        if (!fspOptions.get(FSPOptionType.REWIND).isEnabled()) {
            transportControlButtonsLayoutLeft.removeView(fastRewindLayout);
        }

        if (!fspOptions.get(FSPOptionType.PREVIOUS).isEnabled()) {
            transportControlButtonsLayoutLeft.removeView(previousButton);
        }

        if (!fspOptions.get(FSPOptionType.NEXT).isEnabled()) {
            transportControlButtonsLayoutRight.removeView(nextButton);
        }

        if (!fspOptions.get(FSPOptionType.FAST_FORWARD).isEnabled()) {
            transportControlButtonsLayoutRight.removeView(fastForwardLayout);
        }

        // Ratings hidden removes all rating views. Type 1 removes only the right thumb and keeps
        // the star layout; the left thumb stays in place, and notifyDataRefreshed toggles its
        // visibility. Other types remove the star layout.
        if (!shouldShowRatings()) {
            transportControlButtonsLayoutLeft.removeView(rateLeftButton);
            transportControlButtonsLayoutRight.removeView(rateRightButton);
            transportControlButtonsLayoutRight.removeView(starRatingLayout);
        } else {
            if (Application.preferences().getTrackRatingType().equals(1)) {
                transportControlButtonsLayoutRight.removeView(rateRightButton);
            } else {
                transportControlButtonsLayoutRight.removeView(starRatingLayout);
            }
        }

        int leftButtonLayoutChildCount = transportControlButtonsLayoutLeft.getChildCount();
        int rightButtonLayoutChildCount = transportControlButtonsLayoutRight.getChildCount();

        spaceView(leftButtonLayoutChildCount, transportControlButtonsLayoutLeft);
        spaceView(rightButtonLayoutChildCount, transportControlButtonsLayoutRight);
    }

    // Add spacers to a ViewGroup to make child views distributed across its width.
    private void spaceView(int numberOfChildViews, LinearLayout viewGroup) {
        // Inserts one spacer between each pair of neighbouring children, which is n - 1 spacers
        // for n children. For n = 3, a spacer goes in at index 1 (A S B C) and then at index 3 (A
        // S B S C). The loop ends when i reaches 2n - 2. Zero or one child gets no spacers.
        if (numberOfChildViews > 1) {
            for (int i = 1; i < numberOfChildViews + numberOfChildViews - 2; i += 2) {
                viewGroup.addView(generateSpacer(), i);
            }
        }
    }

    /**
     * Width 0 with weight 1 makes all spacers split the row's leftover width equally, which
     * spreads the buttons evenly. The WRAP_CONTENT values passed to the constructor are
     * overwritten by the width and height set afterwards.
     */
    private View generateSpacer() {
        View view = new View(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
        layoutParams.width = 0;
        layoutParams.height = 1;
        view.setLayoutParams(layoutParams);

        return view;
    }

    private void setKBPSLabel(String kbps) {
        // A null check is used because not every layout has a kbps label.
        if (kbpsDisplay != null) {
            kbpsDisplay.setText(kbps);
        }
    }

    /**
     * Sources are tried in order. While casting, the label is left blank. HLS shows the "auto"
     * label. Next come the cached track's stored kbps or X-Bitrate value, then the cached file. If
     * there is no cache item, or it has a non-zero kbps but is not cached, the current playback
     * buffer file is used.
     */
    private void processBitrate(SongParcelable songParcelable) {
        if (kbpsDisplay != null) {
            kbpsDisplay.setVisibility(VISIBLE);
        }

        if (HomeAudio.sessionManager.isConnectedSessionCasting()) {
            lastBitrateTrackId = songParcelable.getTrackId();
            return;
        } else if (PreferenceUtil.isHLS()) {
            setKBPSLabel(getResources().getString(R.string.ib_kbps_quality_auto));
            lastBitrateTrackId = songParcelable.getTrackId();
            return;
        }

        // Looks up lastTrackId, which at this point equals songParcelable's id because
        // notifyDataRefreshed updates it before calling here.
        CacheItem cacheItem = Application.cache().getTrack(lastTrackId);

        // First try the information stored with the cached track
        if (cacheItem != null) {
            // Without a stored kbps value, use the X-Bitrate data if present, otherwise read the cached file.
            if (cacheItem.getKbps() == 0) {
                if (cacheItem.getxBitrate() != null) {
                    setKBPSLabel(getResources().getString(R.string.ib_kbps, cacheItem.getxBitrate()));
                    lastBitrateTrackId = songParcelable.getTrackId();
                } else if (cacheItem.getCacheState().equals(CacheState.CACHED)) {
                    String filePath;

                    if (Application.preferences().getUseMediaStore()) {
                        filePath = MediaStoreManager.getPath(songParcelable.getTrackId().toString(), false);
                    } else {
                        // The location URI string has "file:" removed to turn it into a plain
                        // file-system path for File.
                        filePath = Application.cache().getLocationUri(songParcelable.getTrackId(), false).toString().replace("file:", "");
                    }

                    if (filePath != null) {
                        File originalFileCheck = new File(filePath);

                        // The file is cached, but it might not exist yet. If it doesn't, show the original label.
                        if (originalFileCheck.exists() && getTrackEncodingDetailsTask == null) {
                            Application.log().addGeneral(TAG, "Processing bitrate for " + songParcelable.getTrackId(), DebugLogLevel.INFO);
                            getBitrateFromFile(filePath, songParcelable.getTrackId());
                        } else {
                            setKBPSLabel(getResources().getString(R.string.ib_kbps_original));
                        }
                    } else {
                        setKBPSLabel(getResources().getString(R.string.ib_kbps_original));
                    }
                } else {
                    setKBPSLabel(getResources().getString(R.string.ib_kbps_original));
                }
                // Returning here skips the buffer-file fallback whenever the cached kbps is 0.
                return;
            } else {
                // A non-zero kbps counts only for a fully cached track. Other cache states fall
                // through to the buffer file.
                if (cacheItem.getCacheState().equals(CacheState.CACHED)) {
                    setKBPSLabel(getResources().getString(R.string.ib_sample_rate_kbps_transcoded, cacheItem.getKbps()));
                    lastBitrateTrackId = songParcelable.getTrackId();
                    return;
                }
            }
        }

        // Otherwise read the encoding details from the current playback buffer file.
        String bufferPath = Application.player().getBufferPath();

        if (bufferPath != null) {
            File originalFileCheck = new File(bufferPath);

            // If the buffer file is missing or a lookup is already running, nothing changes and
            // the track stays unsettled, so a later refresh tries again.
            if (originalFileCheck.exists() && getTrackEncodingDetailsTask == null) {
                getBitrateFromFile(bufferPath, songParcelable.getTrackId());
            }
        }
    }

    /**
     * The callback picks the label. A lossy file with a valid bitrate shows kbps; a lossy file
     * without one shows sample rate and bitrate; a lossless file uses the sample-rate format; a
     * failed read shows the "original" label. The passed trackId is marked settled in every case.
     * The field is assigned before execute so that processBitrate's guard sees the running task.
     */
    private void getBitrateFromFile(String filePath, long trackId) {
        getTrackEncodingDetailsTask = new GetTrackEncodingDetails(filePath, (isSuccessful, isBitrateValid, bitrate, sampleRate, isLossy) -> {
            if (isSuccessful) {
                if (isLossy) {
                    if (isBitrateValid) {
                        setKBPSLabel(getResources().getString(R.string.ib_kbps, bitrate));
                    } else {
                        setKBPSLabel(getResources().getString(R.string.ib_sample_rate_kbps, sampleRate, bitrate));
                    }
                } else {
                    setKBPSLabel(getResources().getString(R.string.ib_sample_rate_bit_depth, sampleRate, bitrate));
                }
            } else {
                setKBPSLabel(getResources().getString(R.string.ib_kbps_original));
            }

            lastBitrateTrackId = trackId;

            // Clear the task so a new lookup can be started.
            getTrackEncodingDetailsTask = null;
        });

        getTrackEncodingDetailsTask.execute();
    }

    private boolean shouldShowRatings() {
        // Ratings show only when the track-rating option is enabled and the hide-ratings
        // preference is off.
        return fspOptions.get(FSPOptionType.TRACK_RATING).isEnabled() && !Application.preferences().getHideRatings();
    }

    private void setRepeatState() {
        // Reads the repeat preference on each call, which picks up changes made elsewhere, such as
        // Next switching repeat-one to repeat-all.
        repeatButton.setRepeatState(Application.preferences().getPlayerRepeat());
    }
}
