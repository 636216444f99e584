package com.galtario.controls;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.RoundedCornersTile;
import com.galtario.iblib.Application;
import com.galtario.iblib.cache.GlideRequestObject;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.queue.QueueType;
import com.galtario.iblib.types.ImageSizeType;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.MathUtil;

public class PlayQueueSwiper extends FrameLayout implements DynamicAnimation.OnAnimationUpdateListener,
        DynamicAnimation.OnAnimationEndListener {

    public static String TAG = "PlayQueueSwiper";
    //Percentage of drag that will trigger a track change.
    public static final float DRAG_TRIGGER = 0.5f;

    /**
     * Scale is 1 minus 0.0002 per pixel from the centre, clamped to 0.7..1. At 500px it is 0.9,
     * and from 1500px on it stays at 0.7.
     */
    public static final float MIN_SCALE = 0.7f;
    public static final float SCALE_MULTIPLIER = 0.0002f;

    /**
     * This is the fraction of the smaller side used for the art size. Car mode uses the full side.
     */
    public static final float SIZE_MULTIPLIER = 0.9f;
    public static final float SIZE_MULTIPLIER_CAR_MODE = 1.0f;

    //Art views array
    PlayQueueSwiperView[] playQueueSwiperViews;

    //Size of the art views (1:1, so width == height)
    float viewSize;
    float viewWidth;
    /**
     * In portrait, setup may replace the measured height with one derived from the display.
     */
    float viewHeight;

    //Listener provided by the activity to receive next/previous trigger callbacks
    private PlayQueueSwiperListener playQueueSwiperListener;

    //Should we use high resolution images
    boolean useHighResolutionImages = false;

    //Track id of the current song when the art views were last refreshed.
    Long lastUpdatedTrackId;

    public enum DragDirection {
        NONE, PREVIOUS, NEXT, DOWN
    }

    // Drag support
    private float downX, downY;
    private boolean isDragging = false;
    private boolean handOffToParent = false;
    private int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

    // Displacement of all items from center (negative = left/next, positive = right/prev)
    float dragDelta = 0;
    /**
     * The drag offset is measured from this value, so a touch during the reset spring continues
     * from the stored offset rather than from zero.
     */
    private float gestureStartDragDelta; // dragDelta at the moment the gesture started
    DragDirection dragDirection = DragDirection.NONE;
    // True while update rotates the views for a queue that has already moved.
    private boolean queueMovedBeforeSwitch;
    private SpringAnimation springResetAnimation;

    public PlayQueueSwiper(Context context) {
        super(context);
    }

    public PlayQueueSwiper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayQueueSwiper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public float getViewSize() {
        return viewSize;
    }

    /**
     * Stores the listener and runs setup once the view has been laid out.
     *
     * @param playQueueSwiperListener The play queue swipe to callback to when triggered.
     */
    public void init(PlayQueueSwiperListener playQueueSwiperListener) {
        this.playQueueSwiperListener = playQueueSwiperListener;

        // setup reads measured sizes, so it runs later from the message queue. Until it has run,
        // playQueueSwiperViews is null, and update and completeSwitch do nothing.
        post(this::setup);
    }

    /**
     * Calculates the size and positions of the album art views, then creates five views and sets
     * their artwork.
     */
    private void setup() {

        // Widths over 480px load HUGE artwork and the larger placeholder.
        if (getWidth() > 480) {
            useHighResolutionImages = true;
        }

        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();

        // In portrait the height comes from the whole display, not this view. The swiper takes
        // 1.05 of the screen width, and the buttons keep at least 350dp. On a 1080x2000 screen
        // where 350dp is 1050px, the swiper gets 1134, the buttons 866, so the height is cut by
        // 184 to 950.
        if (!getResources().getBoolean(R.bool.is_landscape)) {
            int minNowPlayingButtonHeight = (int) MathUtil.convertDpToPixel(350, getContext());

            int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
            int queueSwiperHeight = (int) ((Resources.getSystem().getDisplayMetrics().widthPixels) * 1.05f);

            int buttonHeight = screenHeight - queueSwiperHeight;

            if (buttonHeight < minNowPlayingButtonHeight) {
                viewHeight = queueSwiperHeight - (minNowPlayingButtonHeight - buttonHeight);
            } else {
                viewHeight = queueSwiperHeight;

            }


        }

        float controlSize = Application.preferences().getCarMode() ? SIZE_MULTIPLIER_CAR_MODE : SIZE_MULTIPLIER;

        // The art is square and sized from the smaller side. Width 1080 and height 950 give 950 ×
        // 0.9 = 855.
        if (viewHeight > viewWidth) {
            viewSize = viewWidth * controlSize;
        } else {
            viewSize = viewHeight * controlSize;
        }

        //Get the initial queue.
        Object[] queue = Application.queue().getUniqueCombinedQueue(false);

        playQueueSwiperViews = new PlayQueueSwiperView[5];

        for (int i = 0; i < playQueueSwiperViews.length; i++) {

            //If there are no tracks in the queue, create an empty view
            if (queue.length == 0) {
                playQueueSwiperViews[i] = new PlayQueueSwiperView(getContext(), null);
            }
            //If there is only one track, create the art view
            else if (queue.length == 1) {
                // Every offset returns queue[0] when there is one track, so only the centre slot
                // is given it to avoid showing the same art on both sides.
                if (i == 2) {
                    playQueueSwiperViews[i] = new PlayQueueSwiperView(getContext(),
                            getSongParcelableByPosition(queue, getArtViewPosition(i)));
                } else {
                    playQueueSwiperViews[i] = new PlayQueueSwiperView(getContext(), null);
                }
            }
            //If there are more than one tracks, create as normal.
            else {
                playQueueSwiperViews[i] = new PlayQueueSwiperView(getContext(),
                        getSongParcelableByPosition(queue, getArtViewPosition(i)));
            }

            //Set the initial position
            if (getResources().getBoolean(R.bool.is_landscape)) {
                playQueueSwiperViews[i].setX(calculateCenterX(0));
            } else playQueueSwiperViews[i].setY(calculateCenterY(0));

            //Add each view
            addView(playQueueSwiperViews[i]);
        }

        if (getResources().getBoolean(R.bool.is_landscape)) {

            playQueueSwiperViews[0].setY(calculateFarLeftPosition(0));
            playQueueSwiperViews[1].setY(calculateLeftPosition(0));
            playQueueSwiperViews[2].setY(calculateCenterY(0));
            playQueueSwiperViews[3].setY(calculateRightPosition(0));
            playQueueSwiperViews[4].setY(calculateFarRightPosition(0));
        } else {

            playQueueSwiperViews[0].setX(calculateFarLeftPosition(0));
            playQueueSwiperViews[1].setX(calculateLeftPosition(0));
            playQueueSwiperViews[2].setX(calculateCenterX(0));
            playQueueSwiperViews[3].setX(calculateRightPosition(0));
            playQueueSwiperViews[4].setX(calculateFarRightPosition(0));
        }

        // Scale comes from each view's current position, so it must run after positioning.
        scaleViews();

        // With an empty queue only the centre slot stays visible, showing the placeholder.
        if (queue.length == 0) {
            hideSideViews();
        } else {
            showSideViews();
        }
    }

    /**
     * This must be called from the activity when the queue updates.
     */
    public void update() {
        //Check to see if the queue has updated.
        if (playQueueSwiperViews != null) {

            SongParcelable songParcelable = Application.queue().getCurrentSong();
            Long currentTrackId;

            if (songParcelable != null && songParcelable.getTrackId() != null) {
                currentTrackId = songParcelable.getTrackId();
            } else {
                currentTrackId = null;
            }

            // Return early only when a non-null id is unchanged. A null current id always falls
            // through and refreshes the views.
            if (lastUpdatedTrackId != null && lastUpdatedTrackId.equals(currentTrackId)) {
                return;
            } else {
                lastUpdatedTrackId = currentTrackId;
            }

            DragDirection changedDirection = null;

            // If the new current track is already shown one slot away, rotate the views as if
            // dragged rather than reloading all five. This only happens when the queue holds more
            // than one track.
            if (playQueueSwiperViews[3].songParcelable != null && playQueueSwiperViews[3].songParcelable.getTrackId().equals(currentTrackId))
                changedDirection = DragDirection.NEXT;

            else if (playQueueSwiperViews[1].songParcelable != null && playQueueSwiperViews[1].songParcelable.getTrackId().equals(currentTrackId))
                changedDirection = DragDirection.PREVIOUS;

            //Change the queue position with a drag.
            if (changedDirection != null && Application.queue().getCount() > 1) {

                //Set the direction
                dragDirection = changedDirection;
                // Unlike releaseDrag, this does not call the listener, because the queue has
                // already moved.
                queueMovedBeforeSwitch = true;
                completeSwitch();
                queueMovedBeforeSwitch = false;
            }
            //Refresh the views
            else {

                Object[] queue = Application.queue().getUniqueCombinedQueue(false);

                for (int i = 0; i < playQueueSwiperViews.length; i++) {

                    //If there are no tracks in the queue, create an empty view
                    if (queue.length == 0) {
                        playQueueSwiperViews[i].update(null);
                    }
                    //If there is only one track, create the art view
                    else if (queue.length == 1) {
                        if (i == 2) {
                            playQueueSwiperViews[i].update(getSongParcelableByPosition(queue, getArtViewPosition(i)));
                        } else {
                            playQueueSwiperViews[i].update(null);
                        }
                    }
                    //If there are more than one tracks, create as normal.
                    else {
                        playQueueSwiperViews[i].update(getSongParcelableByPosition(queue, getArtViewPosition(i)));
                    }
                }

                if (queue.length == 0) {
                    hideSideViews();
                } else {
                    showSideViews();
                }
            }
        }
    }

    // Intercept events so we can focus on the artwork drag
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Movement past touchSlop along the swipe axis that outweighs cross-axis movement claims
        // the gesture. Cross-axis movement hands it to the parent. The swipe axis is horizontal in
        // portrait and vertical in landscape.
        int action = ev.getActionMasked();
        boolean isLandscape = getResources().getBoolean(R.bool.is_landscape);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                isDragging = false;
                handOffToParent = false;
                // Clear any disallow left by the last gesture so the parent can judge the new one.
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;

                if (!isLandscape) {
                    if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    } else if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                        handOffToParent = true;
                        getParent().requestDisallowInterceptTouchEvent(false);
                        return false;
                    }
                } else {
                    if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    } else if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                        handOffToParent = true;
                        getParent().requestDisallowInterceptTouchEvent(false);
                        return false;
                    }
                }
        }
        return super.onInterceptTouchEvent(ev);
    }

    // Swipe gestures to change between tracks
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Once handed off, the rest of the gesture is ignored. onInterceptTouchEvent clears the
        // flag on the next ACTION_DOWN.
        if (handOffToParent) return false;

        int action = ev.getActionMasked();
        boolean isLandscape = getResources().getBoolean(R.bool.is_landscape);

        switch (action) {

            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();

                gestureStartDragDelta = dragDelta;
                isDragging = false;

                // Stop any reset animation now we are dragging again
                if (springResetAnimation != null) {
                    springResetAnimation.cancel();
                }

                // Let the parent intercept until the drag direction is known
                getParent().requestDisallowInterceptTouchEvent(false);
                // Returning true on ACTION_DOWN is what makes this view receive the later MOVE and
                // UP events.
                return true;

            case MotionEvent.ACTION_MOVE:
                // check for isDragging first, since this can be called many times during drag
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;

                if (!isDragging) {

                    if (!isLandscape) {

                        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {

                            isDragging = true;
                            getParent().requestDisallowInterceptTouchEvent(true);

                        } else if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {

                            // Let the parent handle this vertical swipe instead
                            handOffToParent = true;
                            getParent().requestDisallowInterceptTouchEvent(false);
                            return false;
                        }
                    } else {

                        if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {

                            isDragging = true;
                            getParent().requestDisallowInterceptTouchEvent(true);

                        } else if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {

                            // Let the parent handle this horizontal swipe instead
                            handOffToParent = true;
                            getParent().requestDisallowInterceptTouchEvent(false);
                            return false;
                        }
                    }
                }

                if (isDragging) {

                    // In landscape this holds the vertical movement, since the views stack
                    // vertically.
                    float deltaX = isLandscape ? dy : dx;

                    applyDragOffset(deltaX);

                    if (!isLandscape) {

                        // Movement left or up means NEXT, right or down means PREVIOUS. Zero
                        // movement counts as PREVIOUS in portrait and NEXT in landscape.
                        dragDirection = deltaX < 0 ? DragDirection.NEXT : DragDirection.PREVIOUS;

                    } else {

                        dragDirection = deltaX > 0 ? DragDirection.PREVIOUS : DragDirection.NEXT;
                    }

                    return true;
                }
                return super.onTouchEvent(ev);

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // ACTION_CANCEL releases like ACTION_UP, so a cancelled drag past the threshold
                // still switches track.
                if (isDragging) {
                    handleScrollRelease();
                    getParent().requestDisallowInterceptTouchEvent(false);
                    isDragging = false;
                    return true;
                }
                return super.onTouchEvent(ev);

        }
        return super.onTouchEvent(ev);
    }

    private void applyDragOffset(float deltaX) {

        // This is absolute from the gesture start, so repeated MOVE events don't add up.
        dragDelta = gestureStartDragDelta + deltaX;

        if (getResources().getBoolean(R.bool.is_landscape)) {

            playQueueSwiperViews[0].setY(calculateFarLeftPosition(dragDelta));
            playQueueSwiperViews[1].setY(calculateLeftPosition(dragDelta));
            playQueueSwiperViews[2].setY(calculateCenterY(dragDelta));
            playQueueSwiperViews[3].setY(calculateRightPosition(dragDelta));
            playQueueSwiperViews[4].setY(calculateFarRightPosition(dragDelta));

        } else {

            playQueueSwiperViews[0].setX(calculateFarLeftPosition(dragDelta));
            playQueueSwiperViews[1].setX(calculateLeftPosition(dragDelta));
            playQueueSwiperViews[2].setX(calculateCenterX(dragDelta));
            playQueueSwiperViews[3].setX(calculateRightPosition(dragDelta));
            playQueueSwiperViews[4].setX(calculateFarRightPosition(dragDelta));
        }

        scaleViews();
    }

    /**
     * The spring runs from dragDelta to the centre position. Each update places all five views one
     * viewSize apart around the value. A new ACTION_DOWN cancels it.
     */
    private void triggerResetAnimation() {

        SpringForce springForce;
        FloatValueHolder floatValueHolder;

        if (getResources().getBoolean(R.bool.is_landscape)) {

            floatValueHolder = new FloatValueHolder(calculateCenterY(0));
            springForce = new SpringForce(calculateCenterY(0))
                    .setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY)
                    .setStiffness(SpringForce.STIFFNESS_HIGH);

        } else {

            floatValueHolder = new FloatValueHolder(calculateCenterX(0));
            springForce = new SpringForce(calculateCenterX(0))
                    .setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY)
                    .setStiffness(SpringForce.STIFFNESS_HIGH);
        }

        springResetAnimation = new SpringAnimation(floatValueHolder);
        springResetAnimation.setSpring(springForce);
        springResetAnimation.addUpdateListener(this);
        springResetAnimation.addEndListener(this);
        springResetAnimation.setStartValue(floatValueHolder.getValue() + dragDelta);
        springResetAnimation.start();

        // The offset follows the spring in onAnimationUpdate, while the views are still moving on
        // screen.
    }

    private void disallowParentsIntercept(boolean disallow) {
        ViewParent parent = getParent();
        while (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
            parent = parent.getParent();
        }
    }

    /**
     * When scrolling the item positions are being transmitted, factor in the current pos.
     *
     * @param distanceX The x distance.
     */
    public void handleScrolling(float distanceX, DragDirection dragDirection) {

        this.dragDirection = dragDirection;

        // Unlike applyDragOffset, this is incremental: each call subtracts its distance from the
        // running dragDelta. dragDelta changes even before setup has created the views.
        dragDelta -= distanceX;

        if (playQueueSwiperViews == null) {
            return;
        }

        if (getResources().getBoolean(R.bool.is_landscape)) {

            playQueueSwiperViews[0].setY(calculateFarLeftPosition(dragDelta));
            playQueueSwiperViews[1].setY(calculateLeftPosition(dragDelta));
            playQueueSwiperViews[2].setY(calculateCenterY(dragDelta));
            playQueueSwiperViews[3].setY(calculateRightPosition(dragDelta));
            playQueueSwiperViews[4].setY(calculateFarRightPosition(dragDelta));
        } else {

            playQueueSwiperViews[0].setX(calculateFarLeftPosition(dragDelta));
            playQueueSwiperViews[1].setX(calculateLeftPosition(dragDelta));
            playQueueSwiperViews[2].setX(calculateCenterX(dragDelta));
            playQueueSwiperViews[3].setX(calculateRightPosition(dragDelta));
            playQueueSwiperViews[4].setX(calculateFarRightPosition(dragDelta));
        }
        //Scale the views while dragging
        scaleViews();
    }

    public void handleScrollRelease() {
        releaseDrag();
    }

    @Override
    public void onAnimationUpdate(DynamicAnimation dynamicAnimation, float v, float v1) {

        dragDelta = v - (getResources().getBoolean(R.bool.is_landscape) ? calculateCenterY(0) : calculateCenterX(0));

        if (getResources().getBoolean(R.bool.is_landscape)) {

            playQueueSwiperViews[0].setY(v - viewSize * 2);
            playQueueSwiperViews[1].setY(v - viewSize);
            playQueueSwiperViews[2].setY(v);
            playQueueSwiperViews[3].setY(viewSize + v);
            playQueueSwiperViews[4].setY(v + viewSize * 2);

        } else {

            playQueueSwiperViews[0].setX(v - viewSize * 2);
            playQueueSwiperViews[1].setX(v - viewSize);
            playQueueSwiperViews[2].setX(v);
            playQueueSwiperViews[3].setX(viewSize + v);
            playQueueSwiperViews[4].setX(v + viewSize * 2);
        }

        scaleViews();
    }

    @Override
    public void onAnimationEnd(DynamicAnimation dynamicAnimation, boolean b, float v, float v1) {

        // DynamicAnimation also calls this on cancel, so the views are left at the last value
        // rather than jumping.
        if (getResources().getBoolean(R.bool.is_landscape)) {

            playQueueSwiperViews[0].setY(v - viewSize * 2);
            playQueueSwiperViews[1].setY(v - viewSize);
            playQueueSwiperViews[2].setY(v);
            playQueueSwiperViews[3].setY(viewSize + v);
            playQueueSwiperViews[4].setY(v + viewSize * 2);

        } else {

            playQueueSwiperViews[0].setX(v - viewSize * 2);
            playQueueSwiperViews[1].setX(v - viewSize);
            playQueueSwiperViews[2].setX(v);
            playQueueSwiperViews[3].setX(viewSize + v);
            playQueueSwiperViews[4].setX(v + viewSize * 2);
        }

        scaleViews();
    }

    /**
     * When the drag stops, either move to the next/prev track or go back to the center.
     */
    private void releaseDrag() {
        //Only move if we've dragged more than half of the view size
        if (Math.abs(dragDelta) > (viewSize * DRAG_TRIGGER)) {
            //Complete the track change
            completeSwitch();

            //Call the play queue switch in the activity.
            if (playQueueSwiperListener != null) {
                // Any direction other than NEXT, NONE included, is reported as previous.
                if (dragDirection == DragDirection.NEXT) {
                    playQueueSwiperListener.onNext();
                } else {
                    playQueueSwiperListener.onPrevious();
                }
            }
        }
        //Return to the center without changing the queue
        else {
            triggerResetAnimation();
        }
    }

    /**
     * When we switch from one position to another, we rotate the array and update the view that
     * wrapped around.
     */
    private void completeSwitch() {

        //If the views haven't been set up yet, return.
        if (playQueueSwiperViews == null) {
            return;
        }

        Object[] queue = Application.queue().getUniqueCombinedQueue(false);
        PlayQueueSwiperView[] swiperViews = new PlayQueueSwiperView[5];

        //We need position in queue
        Integer indicesOutsideRange = null;
        if (Application.queue().getCurrentSong() != null &&
                Application.queue().getCurrentSong().getTrackId() != null) { //There are tracks in the queue.

            //If we have gone outside the range of indexes, we need to loop
            Integer position = getPositionInQueue();

            // Work out the track's index after the move, wrapping at both ends. With 5 tracks,
            // NEXT from 4 gives 0 and PREVIOUS from 0 gives 4. This stays null when there is no
            // current track, so no slots are blanked.
            if (queueMovedBeforeSwitch) {
                indicesOutsideRange = position;
            } else if (dragDirection.equals(DragDirection.NEXT)) {
                indicesOutsideRange = position + 1;
            } else indicesOutsideRange = position - 1;

            if (indicesOutsideRange > (queue.length - 1) && dragDirection.equals(DragDirection.NEXT)) {
                indicesOutsideRange = 0;
            } else if (indicesOutsideRange < 0 && dragDirection.equals(DragDirection.PREVIOUS)) {
                indicesOutsideRange = queue.length - 1;
            }
        }

        // NEXT rotates left, and the old slot 0 wraps to slot 4 to get new artwork. PREVIOUS
        // rotates right, and the old slot 4 wraps to slot 0. The other views keep their artwork
        // and move down one index.
        if (dragDirection.equals(DragDirection.NEXT)) { //Shift the array left

            swiperViews[0] = playQueueSwiperViews[1];
            swiperViews[1] = playQueueSwiperViews[2];
            swiperViews[2] = playQueueSwiperViews[3];
            swiperViews[3] = playQueueSwiperViews[4];
            swiperViews[4] = playQueueSwiperViews[0];

            //Swap the artwork for the new farRight
            swiperViews[4].update(getSongParcelableByPosition(queue, queueMovedBeforeSwitch ? 2 : 3));
        } else { //Shift the array right

            swiperViews[0] = playQueueSwiperViews[4];
            swiperViews[0].update(getSongParcelableByPosition(queue, queueMovedBeforeSwitch ? -2 : -3));
            swiperViews[1] = playQueueSwiperViews[0];
            swiperViews[2] = playQueueSwiperViews[1];
            swiperViews[3] = playQueueSwiperViews[2];
            swiperViews[4] = playQueueSwiperViews[3];
        }

        //Because we're telling the queue to ignore duplicates, if we are at zero and moving prev, we
        //may be moving to the last index but in this case we want two blank views.
        if (indicesOutsideRange != null) {
            // Reaching index 0 leaves nothing before it, so both slots before the centre go blank.
            // Reaching the last index blanks both slots after it. With only 2 tracks either branch
            // may apply.
            if (indicesOutsideRange == 0) {
                swiperViews[0].update(null);
                swiperViews[1].update(null);
            }
            //If we are at the last item and are moving next, we need two blank views.
            else if (indicesOutsideRange == (queue.length - 1)) {
                swiperViews[3].update(null);
                swiperViews[4].update(null);
            }
        }

        // From here the array order again matches the on-screen order, which scaleViews and the
        // position helpers rely on.
        playQueueSwiperViews = swiperViews;

        if (getResources().getBoolean(R.bool.is_landscape)) {

            //Set up delta for the reset after switching
            if (dragDirection == DragDirection.NEXT) {
                dragDelta = -(calculateCenterY(0) - playQueueSwiperViews[2].getY());
            } else {
                dragDelta = playQueueSwiperViews[2].getY() - calculateCenterY(0);
            }

        } else {

            //Set up delta for the reset after switching
            if (dragDirection == DragDirection.NEXT) {
                // For NEXT, dragDelta becomes the new centre view's offset from the centre. That
                // view sat one slot along, so the offset is viewSize plus the old dragDelta. With
                // viewSize 855 and an old dragDelta of -500, it becomes 355 and the spring settles
                // it back to the centre.
                dragDelta = -(calculateCenterX(0) - playQueueSwiperViews[2].getX());
            } else {
                // For NEXT, dragDelta becomes the new centre view's offset from the centre. That
                // view sat one slot along, so the offset is viewSize plus the old dragDelta. With
                // viewSize 855 and an old dragDelta of -500, it becomes 355 and the spring settles
                // it back to the centre.
                dragDelta = playQueueSwiperViews[2].getX() - calculateCenterX(0);
            }
        }

        //Snap back to the center
        triggerResetAnimation();
    }

    private void scaleViews() {

        for (PlayQueueSwiperView v : playQueueSwiperViews) {

            float distanceFromCenter;
            if (getResources().getBoolean(R.bool.is_landscape)) {
                distanceFromCenter = Math.abs(calculateCenterY(0) - v.getY());
            } else distanceFromCenter = Math.abs(calculateCenterX(0) - v.getX());

            float scale = 1.0f - (SCALE_MULTIPLIER * distanceFromCenter);

            if (scale < MIN_SCALE) {
                scale = MIN_SCALE;
            } else if (scale > 1.0f) {
                scale = 1.0f;
            }

            v.setImageViewScale(scale);
        }
    }

    /**
     * These functions help to keep the code more readable.
     *
     * @return X Position.
     */
    private float calculateCenterX(float dragDelta) {
        // This gives the left edge that centres a viewSize box. Width 1080 and viewSize 855 give
        // 112.5 plus the offset.
        return (viewWidth / 2) - (viewSize / 2) + dragDelta;
    }

    private float calculateCenterY(float dragDelta) {
        return (viewHeight / 2) - (viewSize / 2) + dragDelta;
    }

    /**
     * In landscape the left positions are used as positions above the centre, and the right ones
     * as positions below.
     */
    private float calculateLeftPosition(float dragDelta) {
        if (getResources().getBoolean(R.bool.is_landscape)) {
            return calculateCenterY(0) - viewSize + dragDelta;
        } else return calculateCenterX(0) - viewSize + dragDelta;
    }

    private float calculateRightPosition(float dragDelta) {
        if (getResources().getBoolean(R.bool.is_landscape)) {
            return calculateCenterY(0) + viewSize + dragDelta;
        } else
            return calculateCenterX(0) + viewSize + dragDelta;
    }

    private float calculateFarLeftPosition(float dragDelta) {
        if (getResources().getBoolean(R.bool.is_landscape)) {
            return calculateCenterY(0) - (viewSize * 2) + dragDelta;
        } else
            return calculateCenterX(0) - (viewSize * 2) + dragDelta;
    }

    private float calculateFarRightPosition(float dragDelta) {
        if (getResources().getBoolean(R.bool.is_landscape)) {
            return calculateCenterY(0) + (viewSize * 2) + dragDelta;
        } else
            return calculateCenterX(0) + (viewSize * 2) + dragDelta;
    }

    private void hideSideViews() {
        playQueueSwiperViews[0].setVisibility(INVISIBLE);
        playQueueSwiperViews[1].setVisibility(INVISIBLE);
        playQueueSwiperViews[3].setVisibility(INVISIBLE);
        playQueueSwiperViews[4].setVisibility(INVISIBLE);
    }

    private void showSideViews() {

        playQueueSwiperViews[0].setVisibility(VISIBLE);
        playQueueSwiperViews[1].setVisibility(VISIBLE);
        playQueueSwiperViews[3].setVisibility(VISIBLE);
        playQueueSwiperViews[4].setVisibility(VISIBLE);
    }

    /**
     * An UP_NEXT queue, or a missing playlist index, counts as position 0.
     */
    private int getPositionInQueue() {

        if (Application.queue().getCurrentQueueType().equals(QueueType.UP_NEXT)) {
            return 0;
        }

        if (Application.queue().getCurrentPlaylistIndex() != null) {
            return Application.queue().getCurrentPlaylistIndex();
        } else return 0;
    }

    /**
     * This method returns the song parcelable from the array based on the provided position / offset.
     *
     * @param queue    The queue as an object[] .
     * @param position The position to assign.
     * @return The SongParcelable at the provided position in the array.
     */
    private SongParcelable getSongParcelableByPosition(Object[] queue, int position) {

        if (queue.length == 0) {
            return null;
        }

        if (queue.length == 1) {
            return JsonQuery.getSongParcelable(LongUtil.validateLong(queue[0]));
        }

        // Non-negative offsets wrap, so 7 in a 5-track queue gives queue[2]. A negative offset
        // counts back from the end, so -2 gives queue[3]. An offset of -5 or lower gives null
        // instead of wrapping. With one track, every offset returns queue[0].
        if (position >= 0) {
            return JsonQuery.getSongParcelable(LongUtil.validateLong(queue[position % queue.length]));
        } else if (Math.abs(position) >= queue.length) {
            return null;
        }
        return JsonQuery.getSongParcelable(LongUtil.validateLong(queue[queue.length - Math.abs(position) % queue.length]));
    }

    /**
     * The position of the art view within the views array (not queue)
     *
     * @param i The position in the views queue.
     * @return The position to assign.
     */
    private int getArtViewPosition(int i) {
        // Slot 2 is the current track at offset 0, and slots 0 to 4 map to offsets -2 to 2. Any
        // other index also maps to 0.
        switch (i) {
            case 0:
                return -2;
            case 1:
                return -1;
            case 2:
                return 0;
            case 3:
                return 1;
            case 4:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * An interface to return callbacks to.
     */
    public interface PlayQueueSwiperListener {
        void onNext();

        void onPrevious();
    }

    /**
     * The image size is taken from viewSize when the view is built, so these views must be created
     * after setup has computed it.
     */
    private class PlayQueueSwiperView extends RelativeLayout {

        private ImageView imageView;
        // Last artwork path loaded, so the same image isn't requested again.
        private String currentArtworkPath;
        private SongParcelable songParcelable;

        public PlayQueueSwiperView(Context context, SongParcelable songParcelable) {
            super (context);

            imageView = new ImageView(context);

            LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.width = (int) viewSize;
            layoutParams.height = (int) viewSize;

            imageView.setLayoutParams(layoutParams);
            addView(imageView);

            update(songParcelable);
        }


        /**
         * Updates the image based on a received queue position
         *
         * @param songParcelable The track from the queue.
         */
        public void update(SongParcelable songParcelable) {

            // The track is kept so the outer update can compare slot 1 and slot 3 with the new
            // current track.
            this.songParcelable = songParcelable;

            String url;

            //Pick the resolution based on the view width
            if (useHighResolutionImages) {
                if (songParcelable != null) {
                    url =
                            Application.api().getEndpointManager().getEndpoints().getArtwork() +
                                    songParcelable.getArtworkIds() +
                                    ImageSizeType.HUGE.getSuffix();
                } else {
                    url = "";
                }
            } else {
                if (songParcelable != null) {
                    url =
                            Application.api().getEndpointManager().getEndpoints().getArtwork() +
                                    songParcelable.getArtworkIds() +
                                    ImageSizeType.LARGE.getSuffix();
                } else {
                    url = "";
                }
            }

            // Without a track the placeholder is always shown. currentArtworkPath then becomes
            // empty, so the next real URL is never skipped.
            if (url.isEmpty()) {
                imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.mipmap.placeholder_300, getContext().getTheme()));
            } else {
                // If the URL has not changed, nothing is reloaded, which keeps the image from
                // flickering when views rotate or refresh.
                if (!url.equals(currentArtworkPath)) {

                    Glide.with(BroadcastApplication.getContext())
                            .load(url)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .placeholder(
                                    useHighResolutionImages ? R.mipmap.placeholder_1000_padded_30
                                            : R.mipmap.placeholder_300_padded_30)
                            .format(DecodeFormat.PREFER_ARGB_8888)
                            .apply(new GlideRequestObject(true))
                            .transform(new FitCenter(),
                                    new RoundedCornersTile(
                                            RoundedCornersTile.RoundingType.FULL))
                            .into(imageView);
                }
            }
            currentArtworkPath = url;
        }

        /**
         * Only the image is scaled, not the container, so slot spacing and positions stay
         * unchanged.
         */
        public void setImageViewScale(float scale) {
            imageView.setScaleX(scale);
            imageView.setScaleY(scale);
        }
    }
}
