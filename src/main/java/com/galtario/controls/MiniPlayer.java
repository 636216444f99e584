package com.galtario.controls;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galtario.ActionListener;
import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.GlideHelper;
import com.galtario.R;
import com.galtario.RoundedCornersTile;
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
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.ColorUtil;
import com.galtario.iblib.util.MathUtil;
import com.galtario.types.OptionType;

import eightbitlab.com.blurview.BlurTarget;
import eightbitlab.com.blurview.BlurView;

import java.util.ArrayList;
import java.util.List;

public class MiniPlayer extends RelativeLayout implements GestureDetector.OnGestureListener{
    private View view;
    private ImageView artworkImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ProgressBar progressBar;
    private TextView titleTextView;
    private TextView subtitleTextView;
    private MyDevices myDevices;
    private GestureDetector gestureDetector; // Gesture detection helper
    private ActionListener actionListener;
    private boolean showing = false;
    private ImageButton myDevicesButton;
    private SongParcelable lastDisplayedSong;

    // from DP to pixels
    public static final int translationYDP = 50;
    /**
     * Field initializers run after the RelativeLayout constructor, so resources are available
     * here. 50dp becomes 50 × density pixels, e.g. 100px at density 2.0.
     */
    private final int translationY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, translationYDP, getResources().getDisplayMetrics());
    public static final String TAG = "MiniPlayer"; // Tag for logging
    private String artworkId = "";

    /**
     * Checks if the MiniPlayer is currently showing.
     * @return True if the MiniPlayer is showing, false otherwise.
     */
    public boolean isShowing() {
        return showing;
    }

    /**
     * Constructor for MiniPlayer.
     * @param context The context of the view.
     * @param attrs The attributes of the XML tag that is using the view.
     */
    public MiniPlayer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Singular constructor for MiniPlayer.
     * @param context The context of the view.
     */
    public MiniPlayer(Context context) {
        super(context);
        init(context);
    }

    /**
     * Constructor for MiniPlayer.
     * @param context The context of the view.
     * @param attrs The attributes of the XML tag that is using the view.
     * @param defStyleAttr An attribute in the current theme that contains a reference to a style resource that supplies default values for the view.
     */
    public MiniPlayer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Initializes the MiniPlayer.
     *
     * @param context The context of the application.
     */
    private void init(Context context) {

        view = inflate(context, R.layout.mini_player, this);

        // Construction throws when the context does not implement ActionListener, except in
        // edit mode.
        if (context instanceof ActionListener) {
            actionListener = (ActionListener) context;
        } else if (!view.isInEditMode()) {
            throw new RuntimeException("Parent must implement ActionListener");
        }



        gestureDetector = new GestureDetector(getContext(), this);

        // Set the touch event listener to the view
        view.setOnTouchListener((view, event) -> {
            // The detector gets every event first. onDown returns true, so it keeps receiving the
            // rest of the gesture. Anything it does not consume becomes a click.
            if (gestureDetector.onTouchEvent(event)) {
                return true;
            }
            return view.performClick();
        });

        // UI references
        artworkImage = view.findViewById(R.id.mini_player_artwork);
        playButton = view.findViewById(R.id.mini_player_control_play);
        pauseButton = view.findViewById(R.id.mini_player_control_pause);
        titleTextView = view.findViewById(R.id.mini_player_title);
        subtitleTextView = view.findViewById(R.id.mini_player_subtitle);
        progressBar = view.findViewById(R.id.mini_player_progress);
        myDevices = view.findViewById(R.id.mini_player_my_devices);
        ImageButton nextButton = view.findViewById(R.id.mini_player_control_next);
        ImageButton previousButton = view.findViewById(R.id.mini_player_control_previous);

        // skip the remaining setup in the layout editor
         if (view.isInEditMode()) return;

        //apply marquee
        if (!Application.preferences().getDisableMarquee()) {
            titleTextView.setSelected(true);
            subtitleTextView.setSelected(true);
        }


        // set button on click listeners
        playButton.setOnClickListener(v -> {
            BroadcastApplication.log().addUI(TAG, "Play", DebugLogLevel.INFO);
            AnswersManager.logEvent("play", "miniplayer", null);

            // Check if there are no items in the queue
            if (Application.queue().getTotalCount() == 0) {
                actionListener.showAddRandomTracksDialog();
                return;
            }

            actionListener.play();
        });


        pauseButton.setOnClickListener(v -> {
            BroadcastApplication.log().addUI(TAG, "Pause", DebugLogLevel.INFO);
            AnswersManager.logEvent("pause", "miniplayer", null);
            // if smart pause if needed
            if(Application.preferences().getSmartPause()){
                actionListener.smartPause();
            }

            // request the review flow
            actionListener.requestReviewFlow();
            actionListener.pause();
        });

        nextButton.setOnClickListener(v-> {
            BroadcastApplication.log().addUI(TAG, "Next", DebugLogLevel.INFO);
            AnswersManager.logEvent("next", "miniplayer", null);
            // A skip is recorded only when there is a current song with a track id.
            Long trackId = null;

            if(BroadcastApplication.queue().getCurrentSong() != null) {
                trackId = BroadcastApplication.queue().getCurrentSong().getTrackId();
            }

            if(trackId != null){
                Application.stats().addSkip(trackId);
            }

            // if in loop one mode then turn to full loop
            if(Application.preferences().getPlayerRepeat().equals(RepeatState.ONE.getId())) {
                Application.preferences().setPlayerRepeat(RepeatState.ALL.getId());
            }

            // Check if there are no items in the queue
            if (Application.queue().getTotalCount() == 0) {
                actionListener.showAddRandomTracksDialog();
                return;
            }

            actionListener.next();
        });

        previousButton.setOnClickListener(v-> {
            BroadcastApplication.log().addUI(TAG, "Previous", DebugLogLevel.INFO);
            actionListener.previous();

            AnswersManager.logEvent("previous", "miniplayer", null);
        });

        myDevicesButton = view.findViewById(R.id.mini_player_control_my_devices);
        myDevicesButton.setOnClickListener(v -> {
            Application.log().addUI(TAG, "My Devices", DebugLogLevel.INFO);
            actionListener.showMyDevicesSelector();
        });

        // highlight if not connected to self
        if(!HomeAudio.isConnectedToSelf()) {
            myDevicesButton.setColorFilter(ColorUtil.getAttrColor(view.getContext(), R.attr.themeColorPrimary));
        }

        // Start the view translated by the offset
        view.setTranslationY(translationY);
    }

    /**
     * Updates the MiniPlayer with the current song.
     */
    public void update() {
        // Until the database is loaded, updates are ignored and the views keep their previous
        // state.
        if(!Application.db().getLoaded()) return;

        // lastDisplayedSong is captured now. Overlapping tasks each compare against the song
        // displayed when they were created. The callback runs in onPostExecute.
        MiniPlayerUpdateTask task = new MiniPlayerUpdateTask(lastDisplayedSong, (song, sameSongAndArtworkUrl) -> {
            if(song == null) {
                setViewVisibility(titleTextView, GONE);
                setViewVisibility(subtitleTextView, GONE);
                setViewVisibility(myDevices, GONE);
                setViewVisibility(artworkImage, GONE);
                // With no current song, progress is reset before the player slides away.
                progressBar.setProgress(0);
                hide();
            }  else {
                setViewVisibility(titleTextView, VISIBLE);

                if(!HomeAudio.isConnectedToSelf()) {
                    setViewVisibility(myDevices, VISIBLE);
                    setViewVisibility(subtitleTextView, GONE);
                    myDevices.update();

                } else {
                    setViewVisibility(subtitleTextView, VISIBLE);
                    setViewVisibility(myDevices, GONE);
                }

                setViewVisibility(artworkImage, VISIBLE);

                // optimization only change the artwork if was changed
                if(!sameSongAndArtworkUrl) {
                    artworkId = JsonLookup.getArtworkId(song.getTrackId());
                    GlideHelper.loadRounded(artworkId, artworkImage, ImageSizeType.HUGE, RoundedCornersTile.RoundingType.FULL);
                }

                if (!HomeAudio.isConnectedToSelf()) {
                    // When playing on another device, the subtitle is hidden, so artist and title
                    // share one line, e.g. "Song • Artist".
                    String track = song.getTrackTitle() +" • " + song.getArtistName();
                    if(!track.equals(titleTextView.getText().toString())){
                        titleTextView.setText(track);
                    }

                } else {
                    // Text is set only when it differs, so periodic updates leave an unchanged
                    // text view alone.
                    if (!titleTextView.getText().equals(song.getTrackTitle())) {
                        titleTextView.setText(song.getTrackTitle());
                    }

                    if (!subtitleTextView.getText().equals(song.getArtistName())) {
                        subtitleTextView.setText(song.getArtistName());
                    }
                }


                long progress = BroadcastApplication.player().getPositionSeconds();
                // A negative position is clamped to 0 before the int cast.
                if (progress < 0) progress = 0;

                // The max and progress are both in seconds, so a 240-second track at 60 seconds
                // shows a quarter filled.
                progressBar.setMax(song.getDurationSeconds());
                progressBar.setProgress((int) progress);

                show();
            }

            // The tint is re-applied on every update so it follows connection changes. init only
            // sets the not-connected case.
            if(!HomeAudio.isConnectedToSelf()) {
                myDevicesButton.setColorFilter(ColorUtil.getAttrColor(view.getContext(), R.attr.themeColorPrimary));
            } else {
                myDevicesButton.setColorFilter(ColorUtil.getAttrColor(view.getContext(), R.attr.themeColorBody));
            }

            // if playing then show pause button
            if (Application.player().getPlayState()) {
                setViewVisibility(pauseButton, VISIBLE);
                setViewVisibility(playButton, GONE);
            } else {
                setViewVisibility(playButton, VISIBLE);
                setViewVisibility(pauseButton, GONE);
            }

            // Set the last displayed song
            lastDisplayedSong = song;

        });
        task.execute();
    }

    /**
     * Handles the single tap up event.
     */
    @Override
    public boolean onSingleTapUp(@NonNull MotionEvent e) {
        AnswersManager.logEvent("full_screen_player", "miniplayer", null);
        actionListener.showNowPlaying();

        // Returning false leaves the tap unconsumed by the detector after opening the full player.
        return false;
    }

    @Override
    public void onLongPress(@NonNull MotionEvent e) {
        // The options menu needs a displayed song to build its container, so a long press before
        // the first song does nothing.
        if ((lastDisplayedSong != null)) {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

            ContainerData containerData = new ContainerData(
                    SortType.ALBUM_NAME_A_Z,
                    ContainerType.TRACK,
                    null,
                    lastDisplayedSong.getTrackId(),
                    null,
                    null
            );

            List<OptionType> options = new ArrayList<>();
            options.add(OptionType.ADD_TO_PLAYLIST);
            options.add(OptionType.GO_TO_ALBUM);
            options.add(OptionType.GO_TO_ARTIST);
            options.add(OptionType.EDIT_TRACK);
            options.add(OptionType.EDIT_TAGS);
            options.add(OptionType.CHANGE_ARTWORK);
            options.add(OptionType.TRASH);
            options.add(OptionType.THUMB_RATING);

            // Options appear in the order they were added.
            actionListener.showMoreOptions(options.toArray(new OptionType[0]), containerData);
        }
    }

    /**
     * Scrolling is not handled.
     */
    @Override
    public boolean onScroll(@NonNull MotionEvent e1, @NonNull MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * Handles the fling event.
     */
    @Override
    public boolean onFling(@NonNull MotionEvent e1, @NonNull MotionEvent e2, float velocityX, float velocityY) {
        AnswersManager.logEvent("full_screen_player", "miniplayer", null);
        actionListener.showNowPlaying();
        return false;
    }

    /**
     * Called when a press occurs.
     * This method is called when a user presses down on the touch screen but does not release it immediately.
     */
    @Override
    public void onShowPress(@NonNull MotionEvent e) {
        //not used
    }

    /**
     * Handles the down event. This method is called when a user presses down on the touch screen.
     * @param event the MotionEvent object containing full information about the event
     * @return true if the event is consumed, false otherwise
     */
    @Override
    public boolean onDown(@NonNull MotionEvent event) {
        // Indicate that the event has been handled
        return true;
    }

    /**
     * Hides the MiniPlayer.
     */
    public void hide() {
        // This is a no-op when already hidden or before the first measure. With a zero height it
        // returns early and leaves showing true.
        if(!showing || view.getMeasuredHeight() == 0) return;

        showing = false;
        // The target is the current Y plus the offset, e.g. y 600 and offset 100px give 700. GONE
        // is applied only once the animation ends.
        view.animate()
                .translationY((int) view.getY() + translationY)
                .withEndAction(() -> setVisibility(GONE));
    }

    /**
     * Sets the blur target for the MiniPlayer.
     *
     * @param blurTarget      the target view for the blur effect
     * @param windowBackground the background drawable of the window
     * @param radius          the radius of the blur effect
     */
    public void setBlurTarget(BlurTarget blurTarget, Drawable windowBackground, float radius) {
        final BlurView tabBlurView = findViewById(R.id.tab_blur_view_miniplayer);
        // Blur is configured only when the preference is on. Otherwise the blur view is left
        // untouched.
        if(Application.preferences().getBlurEffect()) {
            tabBlurView.setupWith(blurTarget)
                    .setFrameClearDrawable(windowBackground)
                    .setBlurRadius(radius);

            // Corners are rounded by 8dp, converted to pixels.
            final float cornerRadius = MathUtil.convertDpToPixel(8, getContext());
            tabBlurView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                }
            });
            tabBlurView.setClipToOutline(true);
        }
    }

    /**
     * Shows the MiniPlayer.
     */
    public void show() {
        // There is no guard, so every update with a song calls this again. Visibility is set first
        // so the animation is seen.
        showing = true;

        setVisibility(VISIBLE); // Set the view visible
        view.animate().translationY(translationY); // Animate the view to its resting offset
    }

    /**
     * Sets the visibility of a view.
     *
     * @param view the view to set the visibility of
     * @param visibility   the visibility value to set
     */
    private void setViewVisibility(View view, int visibility) {
        // setVisibility is skipped when the value already matches.
        if(view.getVisibility() != visibility) view.setVisibility(visibility);
    }

    private static class MiniPlayerUpdateTask extends AsyncExecutor {

        private final MiniPlayerUpdateListener listener;
        private SongParcelable currentSong = null;
        /**
         * Defaults to true, so a missing current song never triggers an artwork load.
         */
        private boolean sameArtwork = true;
        private final SongParcelable lastDisplayedSong;


        public interface MiniPlayerUpdateListener {
            void onComplete(SongParcelable song, boolean sameSongAndArtworkUrl);
        }

        public MiniPlayerUpdateTask(SongParcelable lastDisplayedSong, MiniPlayerUpdateListener listener) {
            this.listener = listener;
            this.lastDisplayedSong = lastDisplayedSong;
        }

        @Override
        public void doInBackground() {
            super.doInBackground();

            if (Application.player().getCurrentSong() != null) {
                // The song is reloaded from the database by track id, so the displayed fields come
                // from JsonQuery rather than the player's object.
                currentSong = JsonQuery.getSongParcelable(Application.player().getCurrentSong().getTrackId());
            }

            if((lastDisplayedSong != null) && (currentSong != null)) {
                Long lastSongTrackId = lastDisplayedSong.getTrackId();
                String lastSongArtworkIds = lastDisplayedSong.getArtworkIds();

                // check if track changed and if artwork is still the same
                if((lastSongTrackId != null) && !lastSongTrackId.equals(currentSong.getTrackId())) {
                    sameArtwork = false;

                } else if((lastSongArtworkIds != null) && !lastSongArtworkIds.equals(JsonLookup.getArtworkId(lastSongTrackId))) {
                    sameArtwork = false;
                }

            } else if((lastDisplayedSong == null) && (currentSong != null)){
                sameArtwork = false;
            }
        }

        @Override
        public void onPostExecute() {
            super.onPostExecute();

            // With no listener, the result is dropped.
            if(listener != null) {
                listener.onComplete(currentSong, sameArtwork);
            }
        }
    }
}
