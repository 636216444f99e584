/*
 * Presents the now-playing screen as a full-height draggable bottom sheet whose dismissal
 * navigates back. It holds the transport controls, a swipeable play queue, a timed volume popup, a
 * sleep-timer badge, a delayed buffering spinner, a fatal-notification overlay and per-track user
 * data cards. onViewCreated configures the sheet, then updateInsets and init find and wire the
 * views; init ends by calling notifyDataRefreshed, which the host keeps calling to refresh
 * controls and to reload the swiper and user data when the current track id changes. resetView
 * re-inflates the layout into the existing root and repeats the updateInsets-then-init sequence
 * after a configuration change or a car-mode toggle. Inset sizes, the last swiper height and the
 * last loaded track id live in fields and survive these rebuilds.
 */
package com.galtario.fragments;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.controls.FullPlayerLayout;
import com.galtario.controls.FullPlayerVolumeLayout;
import com.galtario.controls.PlayQueueSwiper;
import com.galtario.iblib.Application;
import com.galtario.iblib.SleepTimer;
import com.galtario.iblib.api.task.GetTrackUserDataTask;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.queue.RepeatState;
import com.galtario.iblib.trackUserData.TrackUserDataItem;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.FSPOptionType;
import com.galtario.iblib.types.FSPOptions;
import com.galtario.iblib.util.MathUtil;
import com.galtario.iblib.util.SystemUtil;
import com.galtario.types.OptionType;

import java.util.ArrayList;
import java.util.List;

public class FullscreenPlayerFragment extends BaseFragment {

    public static final String TAG = "FullscreenPlayerFragment";

    /**
     * Root returned by onCreateView; resetView keeps this root and only replaces the children of
     * the fullscreen_player_root view found through it, so later lookups through it reach the
     * re-inflated views.
     */
    private View view;

    private FullPlayerLayout fullPlayerLayout;
    private FullPlayerVolumeLayout fullPlayerVolumeLayout;
    private PlayQueueSwiper playQueueSwiper;

    private RelativeLayout layoutRoot;

    private LinearLayout trackUserDataLayout;
    private RelativeLayout playerContentLayout;

    private ImageView closeButton;
    private ImageView carButton;

    private RelativeLayout playQueueSwiperLayout;

    private FSPOptions fspOptions;

    //System bar sizes, cached whenever window insets are applied
    private int statusBarSize = 0;
    private int navBarSize = 0;

    /**
     * Behaviour taken from the fragment's root view in onViewCreated; BottomSheetBehavior.from
     * throws unless that view's layout params carry a BottomSheetBehavior.
     */
    private BottomSheetBehavior<View> bottomSheetBehavior;

    /**
     * Milliseconds a load must last before the buffering spinner appears; loads that finish sooner
     * never show it.
     */
    public static final int BUFFER_WAIT_DELAY = 1000;

    /**
     * Milliseconds the volume popup stays open after it is shown or last used before
     * volumeDisplayRunnable hides it.
     */
    private static final long VOLUME_DISPLAY_DELAY = 5000;

    private RelativeLayout bufferingWaitProgress;

    /**
     * Portrait height computed for the swiper layout in init's post-layout step; reapplied early
     * on the next init so a rebuilt view starts at the previous height rather than the layout
     * default.
     */
    private Integer lastSwiperHeight = null;
    private NestedScrollView nestedScrollView;

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; notifyDataRefreshed skips the
     * seekbar refresh while it is set, so player updates do not move the thumb under the user's
     * finger.
     */
    private boolean isTouchingVolumeSeek = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the container adds it. The themed wrappers and layout
        // params below are shared by every TextView and card loadUserData builds, so they must
        // exist before init triggers the first user-data load; names get 16dp margins on all
        // sides, values drop the top margin to sit under their name, and each card gets 8dp above
        // and below.
        view = layoutInflater.inflate(R.layout.fragment_fullscreen_player, container, false);

        //Prepare the text styles for the track user data items. //TODO we should do this at start up instead of everytime we create a view.

        headlineStyle = new ContextThemeWrapper(view.getContext(), R.style.fullscreen_player_user_data_name);
        textStyle = new ContextThemeWrapper(view.getContext(), R.style.fullscreen_player_user_data_value);
        backgroundStyle = new ContextThemeWrapper(view.getContext(), R.style.fullscreen_player_user_data_background);

        nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nameParams.setMargins((int)MathUtil.convertDpToPixel(16, view.getContext()), (int) MathUtil.convertDpToPixel(16, view.getContext()), (int) MathUtil.convertDpToPixel(16, view.getContext()), (int) MathUtil.convertDpToPixel(16, view.getContext()));

        valueParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        valueParams.setMargins((int)MathUtil.convertDpToPixel(16, view.getContext()), (int) MathUtil.convertDpToPixel(0, view.getContext()), (int) MathUtil.convertDpToPixel(16, view.getContext()), (int) MathUtil.convertDpToPixel(16, view.getContext()));

        backgroundParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        backgroundParams.setMargins((int)MathUtil.convertDpToPixel(0, view.getContext()), (int) MathUtil.convertDpToPixel(8, view.getContext()), (int) MathUtil.convertDpToPixel(0, view.getContext()), (int) MathUtil.convertDpToPixel(8, view.getContext()));

        return view;
    }

    /**
     * Contexts whose themes style the name text, value text and card background of user data
     * entries; passing them to view constructors applies each theme's default attributes.
     */
    ContextThemeWrapper headlineStyle;
    ContextThemeWrapper textStyle;
    ContextThemeWrapper backgroundStyle;

    LinearLayout.LayoutParams nameParams;
    LinearLayout.LayoutParams valueParams;
    LinearLayout.LayoutParams backgroundParams;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // The rebuild is posted to the view's message queue instead of run inline; resetView
        // repeats the added check because the fragment can be detached before the post runs.
        super.onConfigurationChanged(newConfig);

        if (isAdded() && getView() != null) {
            getView().post(this::resetView);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bottomSheetBehavior = BottomSheetBehavior.from(view);

        // Hideable with collapsed skipped means a downward drag goes from expanded straight to
        // hidden; fit-to-contents off with a zero expanded offset lets the expanded sheet fill the
        // parent from its top edge, and the maximum width removes the sheet's width cap.
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setFitToContents(false);
        bottomSheetBehavior.setSkipCollapsed(true);
        bottomSheetBehavior.setDraggable(true);
        bottomSheetBehavior.setExpandedOffset(0);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.setMaxWidth(Integer.MAX_VALUE);

        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Hiding by drag is treated as closing the player; the isAdded check avoids
                // calling the listener after the fragment is detached.
                if (newState == BottomSheetBehavior.STATE_HIDDEN && isAdded()) {
                    actionListener.navigateBackAction();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });


        // updateInsets must run before init: it looks up playerContentLayout, which
        // updateContentLayout needs once the notifyDataRefreshed call inside init posts a layout
        // update.
        updateInsets();

        init();

        Application.preferences().setLastMainView(1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    Runnable volumeDisplayRunnable = new Runnable() {
        @Override
        public void run() {
            // Hides the volume popup when its timer fires; clearing isShowingVolumeControls lets
            // the next showVolume call open it again.
            if (fullPlayerVolumeLayout.getVisibility() == View.VISIBLE) {
                fullPlayerVolumeLayout.setVisibility(View.GONE);
                isShowingVolumeControls = false;
            }
        }
    };

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the fragment.
     */
    Handler volumeDisplayHandler = new Handler();

    @Override
    public void notifyDataRefreshed(boolean forced) {

        //Don't bother if we are not yet added
        if (!isAdded()) {
            return;
        }

        // trackId stays null when nothing is playing; the comparison below treats that as a change
        // only if an id was recorded before.
        Long trackId = null;

        if (Application.player().getCurrentSong() != null) {
            trackId = Application.player().getCurrentSong().getTrackId();
        }

        if (!isTouchingVolumeSeek) {
            fullPlayerVolumeLayout.updateVolumeSeekbar();
        }

        fullPlayerLayout.notifyDataRefreshed();


        updateSleepTimer();

        // Reacts only when the playing track id differs from the one user data was last loaded
        // for, or when playback went from an id to none. Since init resets the recorded id to 0L,
        // the first refresh after a rebuild with track 42 playing compares 42 to 0 and reloads.
        // The content layout update is posted so it measures after the swiper and user-data
        // changes are laid out.
        if ((trackId != null && !trackId.equals(lastTrackUserDataTrackId)) || (lastTrackUserDataTrackId != null && trackId == null)) {
            if (playQueueSwiper != null) {
                playQueueSwiper.update();
            }
            loadUserData();
            view.post(this::updateContentLayout);
        }
    }

    private void updateContentLayout() {
        ViewGroup.LayoutParams lp = playerContentLayout.getLayoutParams();

        // Converted from 50 pixels by MathUtil; it scales the amount trimmed from the content
        // height below.
        int bottomOfTrackLayout = MathUtil.convertPixelToDp(50, view.getContext());

        int contentHeight = view.getHeight() - navBarSize - statusBarSize;

        // When the content height reaches or exceeds the display height reported for this context,
        // it is trimmed by the reserve times 2 minus the ratio of current to stable density.
        // Example: view 2400 with bars of 100 and 50 gives 2250; with heightPixels 2200 the
        // difference is -50, so a reserve of 20 at ratio 1.0 yields 2230, and at ratio 1.25 yields
        // 2235.
        if (view.getContext().getResources().getDisplayMetrics().heightPixels - contentHeight <= 0) {
            float densityScalingRatio = 1.0f;

            // If the density lookup throws, the ratio stays 1.0 and the full reserve is
            // subtracted; the failure is only logged.
            try {
                densityScalingRatio = ((float) Resources.getSystem().getConfiguration().densityDpi) / ((float) DisplayMetrics.DENSITY_DEVICE_STABLE);
            } catch (Exception e) {
                Application.log().addGeneral(TAG, "Unable to acquire display scale: " + e.getMessage(), DebugLogLevel.WARN);
            }

            contentHeight -= (int) (bottomOfTrackLayout * (2f - densityScalingRatio));
        }

        lp.height = contentHeight;
        playerContentLayout.setLayoutParams(lp);
    }

    private void updateInsets() {
        // Also rebinds playerContentLayout, so after resetView it points at the newly inflated
        // content view.
        playerContentLayout = view.findViewById(R.id.fullscreen_player_content);

        layoutRoot = view.findViewById(R.id.fullscreen_player_scrollview_content);

        ViewCompat.setOnApplyWindowInsetsListener(layoutRoot, (v, insetsCompat) -> {
            Insets insets = insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
            // The listener stores the top and bottom system bar insets in the size fields while
            // applying them as padding, then posts updateContentLayout so the height is recomputed
            // with the new sizes.
            v.setPadding(v.getPaddingLeft(), statusBarSize = insets.top, v.getPaddingRight(), navBarSize = insets.bottom);

            v.post(this::updateContentLayout);

            return insetsCompat;
        });
    }

    private void init() {
        //Make sure the scrollview scrolls to the very top and can handle onLongClick

        NestedScrollView nestedScrollView = view.findViewById(R.id.fullscreen_player_scrollview);

        // Kept in a field so loadUserData can scroll back to the top when a new track's data
        // loads, and so the gesture callback can trigger haptics.
        this.nestedScrollView = nestedScrollView;

        if (nestedScrollView != null) {
            nestedScrollView.setClipToPadding(false);
            nestedScrollView.setFillViewport(true);
            nestedScrollView.setPadding(0, 0, 0, 0);
            nestedScrollView.setClickable(true);
            nestedScrollView.setLongClickable(true);
            nestedScrollView.setHapticFeedbackEnabled(true);

            // onDown returns true so the detector keeps following the gesture and can report a
            // long press; the touch listener returns false so the scroll view still receives each
            // event and keeps scrolling.
            GestureDetectorCompat gestureDetectorCompat = new GestureDetectorCompat(nestedScrollView.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent e) {
                    FullscreenPlayerFragment.this.nestedScrollView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    longClickTrack();
                }

                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }
            });



            nestedScrollView.setOnTouchListener((view, motionEvent) -> {
                gestureDetectorCompat.onTouchEvent(motionEvent);
                return false;
            });
        }

        // Options are reloaded on every init, so a rebuild through resetView picks up changes to
        // whether the close and car buttons show.
        fspOptions = new FSPOptions();
        fspOptions.load();

        closeButton = view.findViewById(R.id.fullscreen_player_close_button);

        closeButton.setOnClickListener(v -> {
            Application.log().addUI(TAG, "Close Button", DebugLogLevel.INFO);

            actionListener.navigateBackAction();
        });

        if (!fspOptions.get(FSPOptionType.FSP_CLOSE_CARET).isEnabled()) {
            closeButton.setVisibility(View.GONE);
        }

        carButton = view.findViewById(R.id.fullscreen_player_car_button);

        carButton.setOnClickListener(v -> {
            Application.log().addUI(TAG, "Car Button", DebugLogLevel.INFO);
            toggleCarMode();
        });

        if (!fspOptions.get(FSPOptionType.CAR_MODE).isEnabled()) {
            carButton.setVisibility(View.GONE);
        }

        playQueueSwiperLayout = view.findViewById(R.id.fullscreen_player_play_queue_swiper_layout);

        // Restores the height computed by a previous init before the layout pass, in portrait
        // only; the posted block below recomputes it.
        if (lastSwiperHeight != null) {
            if (!getResources().getBoolean(R.bool.is_landscape)) {
                playQueueSwiperLayout.getLayoutParams().height = lastSwiperHeight;
            }
        }


        playQueueSwiper = view.findViewById(R.id.fullscreen_player_play_queue_swiper);

        fullPlayerLayout = view.findViewById(R.id.fullscreen_player_control);

        // The callback passed here opens the volume popup when the player layout's volume control
        // is pressed.
        fullPlayerLayout.init(getContext(), view -> {
            Application.log().addUI(TAG, "Show Volume Control", DebugLogLevel.INFO);

            showVolume();
        });

        fullPlayerVolumeLayout = view.findViewById(R.id.fullscreen_player_volume_control);

        // The first callback flips mute based on the player's current state and restarts the hide
        // timer, so toggling keeps the popup open for another full delay.
        fullPlayerVolumeLayout.init(getContext(), view -> {

            if (Application.player().isMuted()) {
                Application.log().addUI(TAG, "Mute off", DebugLogLevel.INFO);

                AnswersManager.logEvent("mute", "full_screen_player", "off");
                actionListener.setMute(false);

            } else {
                Application.log().addUI(TAG, "Mute on", DebugLogLevel.INFO);

                AnswersManager.logEvent("mute", "full_screen_player", "on");
                actionListener.setMute(true);
            }

            volumeDisplayHandler.removeCallbacks(volumeDisplayRunnable);
            volumeDisplayHandler.postDelayed(volumeDisplayRunnable, VOLUME_DISPLAY_DELAY);
        }, new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The pending hide is cancelled while dragging; onStopTrackingTouch posts it
                // again.
                isTouchingVolumeSeek = true;
                volumeDisplayHandler.removeCallbacks(volumeDisplayRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                double volLevel;

                // With Chromecast active and getCCVolumeControl false, progress is sent as a
                // fraction (35 becomes 0.35, 0 stays 0.0); otherwise the raw progress goes to
                // changeVolume.
                if (Application.preferences().getChromecastActive() && !Application.preferences().getCCVolumeControl()) {
                    volLevel = 0.000;

                    if (seekBar.getProgress() > 0) {
                        volLevel = seekBar.getProgress() / 100.0;
                    }

                    BroadcastApplication.log().addUI(TAG, "Set Chromecast Volume", DebugLogLevel.INFO);

                    actionListener.changeChromecastVolume(volLevel, true);

                } else {
                    BroadcastApplication.log().addUI(TAG, "Set System Volume", DebugLogLevel.INFO);

                    actionListener.changeVolume(seekBar.getProgress(), true);

                    // A non-zero level also clears mute when HomeAudio reports being connected to
                    // itself.
                    if (seekBar.getProgress() > 0 && HomeAudio.isConnectedToSelf()) {
                        actionListener.setMute(false);
                    }
                }

                // Both mute icons follow the released position, zero shows muted and anything else
                // unmuted, whichever volume path was taken.
                if (seekBar.getProgress() == 0) {
                    fullPlayerLayout.updateMuted(true);
                    fullPlayerVolumeLayout.updateMuted(true);
                } else {
                    fullPlayerLayout.updateMuted(false);
                    fullPlayerVolumeLayout.updateMuted(false);
                }

                volumeDisplayHandler.postDelayed(volumeDisplayRunnable, VOLUME_DISPLAY_DELAY);

                // Cleared last so notifyDataRefreshed resumes updating the seekbar only after the
                // new volume has been sent.
                isTouchingVolumeSeek = false;
            }
        });

        fullPlayerVolumeLayout = view.findViewById(R.id.fullscreen_player_volume_control);
        // Starts hidden; measure(0, 0) passes unspecified specs so the popup has measured
        // dimensions before it is first shown.
        fullPlayerVolumeLayout.setVisibility(View.GONE);
        fullPlayerVolumeLayout.measure(0, 0);
        fullPlayerVolumeLayout.requestLayout();

        trackUserDataLayout = view.findViewById(R.id.fullscreen_player_user_track_data_layout);

        // Reset so the refresh below treats the current playback state as a change and loads user
        // data into the fresh layout.
        lastTrackUserDataTrackId = 0L;

        bufferingWaitProgress = view.findViewById(R.id.fullscreen_player_buffering_wait_progress);

        sleepTimerLayout = (LinearLayout) view.findViewById(R.id.fullscreen_player_sleep_timer_layout);

        sleepTimerLayout.setOnClickListener(v ->
                actionListener.showSleepTimer()
        );

        sleepTimerText = view.findViewById(R.id.fullscreen_sleep_timer_text);

        // Runs after the controls, volume popup, sleep timer views and user-data layout are found,
        // all of which it touches.
        notifyDataRefreshed(false);

        fatalNotificationLayer = view.findViewById(R.id.fatal_notification_layer);
        fatalNotificationLayer.findViewById(R.id.fatal_notification_clear_layout).setOnClickListener(v -> {
            Application.log().addUI(TAG, "Notification Layer", DebugLogLevel.INFO);
            fatalNotificationLayer.setVisibility(View.GONE);
            actionListener.clearFatalStoppage();
        });

        //Below requires proper sizing, so wait for a layout pass, to make sure we get the correct size.
        view.post(() -> {
            // Needed because the fragment may be detached before the posted action runs.
            if (!isAdded())
                return;

            if (Application.preferences().getCarMode()) {
                carButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_car_blue, view.getContext().getTheme()));

            } else {
                carButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_car, view.getContext().getTheme()));
            }

            // Sizes come from the whole display through Resources.getSystem, not from this view.
            final int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

            if (!getResources().getBoolean(R.bool.is_landscape)) {
                final int minButtonHeight = (int) MathUtil.convertDpToPixel(350, view.getContext());
                // In portrait the swiper is 1.05 times the display width, shrunk so at least 350dp
                // remain for the controls. Example: on a 1080x2000 display where 350dp comes to
                // 962px, the swiper starts at 1134, leaving 866; the shortfall of 96 reduces it to
                // 1038.
                int calculatedSwipeHeight = (int) ((float) Resources.getSystem().getDisplayMetrics().widthPixels * 1.05f);

                int remainingScreenHeight = screenHeight - calculatedSwipeHeight;

                if (remainingScreenHeight < minButtonHeight) {
                    calculatedSwipeHeight += (remainingScreenHeight - minButtonHeight);
                }

                lastSwiperHeight = calculatedSwipeHeight;
                playQueueSwiperLayout.getLayoutParams().height = calculatedSwipeHeight;
            }

            playQueueSwiper.init(new PlayQueueSwiper.PlayQueueSwiperListener() {
                @Override
                public void onNext() {
                    AnswersManager.logEvent("next", "full_screen_player", null);

                    // A swipe under repeat-one switches the stored repeat setting to repeat-all
                    // before skipping; other repeat states are left alone.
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
            });
        });

        // Large tablets in portrait get fixed 300-pixel side margins on the controls; the values
        // are raw pixels, not dp.
        if (SystemUtil.isLargeTablet(view.getContext()) && !getResources().getBoolean(R.bool.is_landscape)) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fullPlayerLayout.getLayoutParams();

            params.leftMargin = 300;
            params.rightMargin = 300;

            fullPlayerLayout.setLayoutParams(params);
        }
    }

    private boolean isShowingVolumeControls = false;

    private LinearLayout sleepTimerLayout;
    private TextView sleepTimerText;

    public void updateSleepTimer() {
        // Any remaining time shows the badge with the timer's display string and tells the
        // controls the timer is on; zero or less hides it.
        if (SleepTimer.getTimeRemainingMS() > 0) {
            sleepTimerLayout.setVisibility(View.VISIBLE);
            sleepTimerText.setText(SleepTimer.getDisplayString());

            fullPlayerLayout.setSleepTimerEnabled(true);
        } else {
            sleepTimerLayout.setVisibility(View.GONE);

            fullPlayerLayout.setSleepTimerEnabled(false);
        }
    }

    RelativeLayout fatalNotificationLayer;

    public void updateFatalNotificationState(String pollingMessage) {
        // A null message hides the layer. The text is written only when the layer changes from
        // GONE to VISIBLE, so while it stays visible later messages leave the first text in place,
        // and a layer in INVISIBLE state is changed by neither branch.
        if (pollingMessage == null) {
            if (fatalNotificationLayer.getVisibility() == View.VISIBLE) {
                Application.log().addGeneral(TAG, "Hiding fatal notification", DebugLogLevel.INFO);
                fatalNotificationLayer.setVisibility(View.GONE);
            }
        } else {
            if (fatalNotificationLayer.getVisibility() == View.GONE) {
                fatalNotificationLayer.setVisibility(View.VISIBLE);
                Application.log().addGeneral(TAG, "Update Fatal notification: " + pollingMessage, DebugLogLevel.INFO);
                ((TextView) fatalNotificationLayer.findViewById(R.id.fatal_notification_text)).setText(pollingMessage);
            }
        }
    }

    public void showVolume() {
        int[] location = new int[2];
        // In portrait the popup's y is the button's on-screen top minus the measured height of the
        // volume layout, placing it above the button; x follows the button's x within its parent
        // in both orientations.
        fullPlayerLayout.getVolumeButton().getLocationOnScreen(location);

        if (!getResources().getBoolean(R.bool.is_landscape)) {
            fullPlayerVolumeLayout.setY(location[1] - view.findViewById(R.id.fullscreen_player_volume_layout).getMeasuredHeight());
        }

        fullPlayerVolumeLayout.setX(fullPlayerLayout.getVolumeButton().getX());

        // Visibility is toggled only while the flag is clear, and the flag is then synced from the
        // actual visibility, so once the popup is open further calls just reposition it until the
        // timer hides it.
        if (!isShowingVolumeControls) {
            if (fullPlayerVolumeLayout.getVisibility() == View.GONE) {
                fullPlayerVolumeLayout.setVisibility(View.VISIBLE);

                volumeDisplayHandler.removeCallbacks(volumeDisplayRunnable);

                volumeDisplayHandler.postDelayed(volumeDisplayRunnable, VOLUME_DISPLAY_DELAY);
            } else {
                fullPlayerVolumeLayout.setVisibility(View.GONE);
            }
        }

        isShowingVolumeControls = fullPlayerVolumeLayout.getVisibility() == View.VISIBLE;
    }

    public void updateVolumeSeekbar() {
        fullPlayerVolumeLayout.updateVolumeSeekbar();
    }

    public void setVolumeSeekBar(int volumePercentage) {
        fullPlayerVolumeLayout.setVolumeSeekBar(volumePercentage);
    }

    public void refreshRating() {
        fullPlayerLayout.refreshRating();
    }

    public void updateMuteUI() {
        // Returns early when init has not yet found the popup or the fragment is detached.
        if (fullPlayerVolumeLayout == null || !isAdded())
            return;

        fullPlayerVolumeLayout.updateMuted(Application.player().isMuted());
        fullPlayerVolumeLayout.updateVolumeSeekbar();

        fullPlayerLayout.updateMuted(Application.player().isMuted());
    }

    Handler bufferingWaitHandler = null;

    private boolean isBuffering = false;

    public void setTrackLoading(boolean loading) {
        isBuffering = loading;

        // A non-null handler means a show is already pending, so repeated loading calls do not
        // restart the wait. Example: a load ending after 600ms removes the pending show and the
        // spinner never appears.
        if (loading) {
            if (bufferingWaitHandler == null) {
                bufferingWaitHandler = new Handler();
                bufferingWaitHandler.postDelayed(bufferingWaitRunnable, BUFFER_WAIT_DELAY);
            }
        } else {

            if (bufferingWaitHandler != null) {
                bufferingWaitHandler.removeCallbacks(bufferingWaitRunnable);
                bufferingWaitHandler = null;
            }

            if (bufferingWaitProgress.getVisibility() != View.GONE) {
                bufferingWaitProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the spinner only if loading is still in progress when the delay ends, then clears the
     * handler so the next load can schedule a new wait.
     */
    private final Runnable bufferingWaitRunnable = () -> {
        if (isBuffering) {
            if (bufferingWaitProgress.getVisibility() != View.VISIBLE) {
                bufferingWaitProgress.setVisibility(View.VISIBLE);
            }
        }

        bufferingWaitHandler = null;
    };

    private void toggleCarMode() {
        boolean newCarMode = !Application.preferences().getCarMode();

        Application.log().addUI(TAG, "Toggling car mode: " + newCarMode, DebugLogLevel.INFO);

        Application.preferences().setCarMode(newCarMode);
        // After saving the new mode, the host updates keep-awake and resetView rebuilds the screen
        // so the car icon and user-data visibility follow the new mode.
        actionListener.updateKeepAwake();
        resetView();
    }

    private void resetView() {
        if (!isAdded() || isRemoving() || getContext() == null) {
            Application.log().addGeneral(TAG, "Attemping to create FSP view while closing", DebugLogLevel.WARN);
            return;
        }

        ViewGroup viewGroup = view.findViewById(R.id.fullscreen_player_root);

        // The old children are dropped and the same layout is inflated into the root, so every
        // view reference must be looked up again: updateInsets rebinds the content view and sets
        // its listener before requestApplyInsets asks for a fresh inset pass, and init rebinds and
        // rewires the rest.
        viewGroup.removeAllViews();

        LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_fullscreen_player, viewGroup, true);

        updateInsets();

        view.requestApplyInsets();

        init();
    }

    private void longClickTrack() {
        // The queue's current song supplies the id for the options sheet, while the player's
        // current song decides between download and uncache; when the player has none, neither
        // option is offered.
        SongParcelable track = Application.queue().getCurrentSong();

        if (track != null) {
            Application.log().addUI(TAG, "item options", DebugLogLevel.INFO);

            List<OptionType> options = new ArrayList<>();

            options.add(OptionType.PLAY_NEXT);
            options.add(OptionType.REMOVE_FROM_QUEUE);
            options.add(OptionType.ADD_TO_PLAYLIST);

            if (Application.player().getCurrentSong() != null) {
                if (Application.cache().containsTrackFinished(Application.player().getCurrentSong().getTrackId())) {
                    options.add(OptionType.UNCACHE_DOWNLOAD_TRACK);
                } else {
                    options.add(OptionType.DOWNLOAD_TRACK);
                }
            }

            options.add(OptionType.GO_TO_ARTIST);
            options.add(OptionType.GO_TO_ALBUM);
            options.add(OptionType.EDIT_TRACK);
            options.add(OptionType.EDIT_TAGS);
            options.add(OptionType.CHANGE_ARTWORK);
            options.add(OptionType.EXPORT_TRACK);
            options.add(OptionType.TRASH);
            options.add(OptionType.FSP_OPTIONS);

            ContainerData containerData = new ContainerData(null,
                    ContainerType.TRACK,
                    null,
                    track.getTrackId(),
                    null,
                    null);

            actionListener.showMoreOptions(options.toArray(new OptionType[0]), containerData.inherit(ContainerType.TRACK, track.getTrackId()));
        }
    }

    /**
     * Most recent user data request; its callback checks this field to drop results once it is
     * cancelled or cleared.
     */
    GetTrackUserDataTask getTrackUserDataTask = null;
    /**
     * Track id of the last user-data load, compared by notifyDataRefreshed; init resets it to 0L.
     */
    private Long lastTrackUserDataTrackId = 0L;

    private void loadUserData() {
        // Non-premium users and car mode hide the cards without recording the track id.
        if (!Application.preferences().getUserIsPremium() || Application.preferences().getCarMode()) {
            trackUserDataLayout.setVisibility(View.GONE);
            return;
        }

        if (Application.player().getCurrentSong() != null) {
            Long currentTrackId = Application.player().getCurrentSong().getTrackId();

            if (currentTrackId == null) {
                trackUserDataLayout.setVisibility(View.GONE);
                return;
            }

            if (lastTrackUserDataTrackId.equals(currentTrackId)) {
                return;
            }

            // For a new track the scroll resets to the top, old cards are removed and any running
            // request is cancelled before a new one starts.
            nestedScrollView.scrollTo(0, 0);
            lastTrackUserDataTrackId = currentTrackId;

            trackUserDataLayout.removeAllViews();

            if (getTrackUserDataTask != null) {
                getTrackUserDataTask.cancel();
                getTrackUserDataTask = null;
            }

            getTrackUserDataTask = new GetTrackUserDataTask(currentTrackId, trackUserDataItems -> {
                // The layout is hidden first and shown again only when an item with a non-null id
                // is added.
                trackUserDataLayout.setVisibility(View.GONE);

                if (getTrackUserDataTask == null || getTrackUserDataTask.isCancelled()) {
                    return; //Exit if we have been superceded by a more recent request.
                }

                if (trackUserDataItems != null) {
                    for (TrackUserDataItem item : trackUserDataItems) {
                        if (item.getId() != null) {
                            if (trackUserDataLayout.getVisibility() != View.VISIBLE) {
                                trackUserDataLayout.setVisibility(View.VISIBLE);
                            }

                            TextView nameTextView = new TextView(headlineStyle);
                            nameTextView.setLayoutParams(nameParams);
                            nameTextView.setText(item.getName());

                            TextView valueTextView = new TextView(textStyle);
                            valueTextView.setLayoutParams(valueParams);
                            valueTextView.setText(item.getValue());

                            LinearLayout userDataLayout = new LinearLayout(backgroundStyle);
                            userDataLayout.setOrientation(LinearLayout.VERTICAL);
                            userDataLayout.setLayoutParams(backgroundParams);


                            // Lyrics cards get the title "Lyrics" and go to index 0, ahead of
                            // other cards; inside the card, adding the value and then the name at
                            // index 0 still leaves the name above the value. Other items append in
                            // list order.
                            if (item.getType() != null && item.getType().equalsIgnoreCase("lyrics")) {
                                nameTextView.setText("Lyrics");

                                userDataLayout.addView(valueTextView, 0);
                                userDataLayout.addView(nameTextView, 0);

                                trackUserDataLayout.addView(userDataLayout, 0);
                            } else {

                                userDataLayout.addView(nameTextView);
                                userDataLayout.addView(valueTextView);

                                trackUserDataLayout.addView(userDataLayout);
                            }
                        }
                    }
                } else {
                    // A null result clears the cards and keeps the layout hidden.
                    trackUserDataLayout.removeAllViews();
                    trackUserDataLayout.setVisibility(View.GONE);
                }
            });
            getTrackUserDataTask.execute();
        } else {
            trackUserDataLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Back is not handled here; the close button and a hidden sheet close the player through
     * navigateBackAction.
     */
    @Override
    public void backAction() {

    }
}
