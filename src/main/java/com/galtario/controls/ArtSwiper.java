/*
 * Shows album artwork for the playback queue as a five-slot carousel that the user drags
 * horizontally in portrait and vertically in landscape. init inflates the layout, routes touches
 * into a GestureDetector and posts setup, so the view is built once it has a size; setup creates
 * five ArtView children for queue offsets -2 to +2 and places them along the drag axis. Scrolling
 * moves the center view, and updateChildOtherArtViews lays out the other four around it and sets
 * their scale and alpha. On release, a drag longer than a third of the axis rotates the slot array
 * and notifies the listener; a shorter one springs back. update() animates the same rotation when
 * the current track changes elsewhere, or reloads every slot.
 */
package com.galtario.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.view.GestureDetectorCompat;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.queue.QueueType;
import com.galtario.iblib.types.ImageSizeType;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.MathUtil;
import com.galtario.iblib.util.SystemUtil;
import com.galtario.transformations.BlurTransformation;
import com.galtario.transformations.CropTransformation;

/**
 * The swiper is its own gesture listener and spring listener, so one instance handles drags,
 * spring frames and spring completion.
 */
public class ArtSwiper extends RelativeLayout implements GestureDetector.OnGestureListener, DynamicAnimation.OnAnimationUpdateListener, DynamicAnimation.OnAnimationEndListener {

    public static final String TAG = "ArtSwiper";
    /**
     * Track id whose artwork was last laid out across the slots. updateArtwork uses it to skip
     * repeat reloads, and onAnimationEnd uses it to decide whether to catch up after a spring.
     */
    private Long lastArtworkTrackId           = null;
    private ArtSwiperListener artSwiperListener;
    private GestureDetectorCompat gestureDetector;
    /**
     * Edge in pixels of each square artwork image. setup computes it before it creates any
     * ArtView, because the ArtView constructor sizes both images from it.
     */
    private int                   imageSize   = 0;

    /**
     * Slots 0 to 4 are far-left, left, center, right and far-right (queue offsets -2 to +2). A
     * rotation reassigns the array and leaves the children in rootLayout where they are. The array
     * is null until setup has run.
     */
    ArtView[] artViews;
    RelativeLayout rootLayout;

    /**
     * Holds the center view's coordinate from onDown. releaseArtDrag overwrites it with the
     * absolute distance dragged.
     */
    float dragDelta               = 0;
    /**
     * Set from the sign of the most recent scroll step only, so the last movement before release
     * picks the direction.
     */
    DragDirection dragDirection   = DragDirection.NEXT;
    boolean              isLandscape             = false;
    /**
     * Starts at 0L rather than null, so the first updateArtwork call with a real track id is not
     * skipped.
     */
    Long                 lastUpdatedTrackId      = 0L;
    /**
     * Set by setup when the width exceeds 480 px. It picks HUGE instead of LARGE artwork and the
     * 1000 instead of the 300 placeholder.
     */
    boolean              useHighResolutionImages = false;
    /**
     * Shuffle preference as last seen. update() compares it with the live preference to detect a
     * reorder.
     */
    boolean              isShuffled              = false;

    BlurTransformation blurTransformation;
    CropTransformation cropTransformation;

    /**
     * Rebuilt by addAnimationListeners for the current center view and aimed at
     * calculateCenterPosition. updateArtwork calls isRunning on it, so setup must have run first.
     */
    SpringAnimation springForwardAnimation;

    /**
     * Scale falls by 0.0002 per pixel from center and stops at MIN_SCALE: 1500 px gives 1 - 0.3 =
     * 0.70. Alpha rises by 0.002 per pixel, so at 500 px or more it reaches 1.
     */
    public static final float MIN_SCALE       = 0.70f;
    public static final float SCALE_MULTIPLIER = 0.0002f;
    public static final float ALPHA_MULTIPLIER = 0.002f;

    public static final float SCROLL_MIN = 3f;

    public static final float SWIPER_SCALE = 1.0f;
    /**
     * Passed through MathUtil.convertPixelToDp in setup. In portrait that much height is kept free
     * below the artwork strip.
     */
    public static final int CONTROL_AREA_HEIGHT = 250;
    private enum DragDirection {
        PREVIOUS,
        NEXT
    }

    /**
     * Called only from completeSwitch, after a user drag passes its threshold. Track changes that
     * update() animates do not call it.
     */
    public interface ArtSwiperListener {
        void onNext();
        void onPrevious();
    }

    public ArtSwiper(Context context) {
        super(context);
    }

    public ArtSwiper(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ArtSwiper(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must be called before a drag can complete, because completeSwitch calls the listener without
     * checking it.
     */
    public void setListeners(ArtSwiperListener artSwiperListener){
        this.artSwiperListener = artSwiperListener;
    }

    /**
     * Only the orientation flag is recomputed here. removeAllViews detaches the inflated layout
     * and every art view from this swiper.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        isLandscape =  newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;

       removeAllViews();
    }

    /**
     * A null context does nothing. setup is posted to the UI thread's queue so that it runs after
     * the current pass, when the view normally has its measured width and height.
     */
    public void init(Context context) {

        if (context != null) {

            inflate(context, R.layout.art_swiper, this);

            cropTransformation = new CropTransformation();
            blurTransformation = new BlurTransformation();

            rootLayout = (RelativeLayout) findViewById(R.id.art_swiper_layout);
            rootLayout.setLongClickable(true);
            rootLayout.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // ACTION_UP is consumed before the detector sees it. releaseArtDrag then
                    // decides between completing the switch and springing back.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        releaseArtDrag();
                        return true;
                    } else if (gestureDetector.onTouchEvent(event)) {
                        return true;
                    } else {
                        // Events the detector does not consume go to RelativeLayout's own touch
                        // handling.
                        return ArtSwiper.super.onTouchEvent(event);
                    }

                }

            });

            gestureDetector = new GestureDetectorCompat(context, this);

            this.post(new Runnable() {

                @Override
                public void run() {
                    setup();
                }

            });
        } 
    }

    /**
     * Before setup, artViews is null, so the shuffle check is skipped. updateArtwork returns on
     * its own when there are no views.
     */
    public void update() {
        if (artViews != null) {
            if (isShuffled != Application.preferences().getPlayerShuffle()) {
                reloadArtwork();
                this.isShuffled = Application.preferences().getPlayerShuffle();
            }
        }
        updateArtwork();
    }

    public void reloadArtwork() {
        // Each slot gets the queue entry at its offset from getArtViewPosition. With one song,
        // only the center is filled, because getSongParcelableByPosition returns that song for
        // every offset and would otherwise repeat it in all five slots.
        Object[] songs = Application.queue().getUniqueCombinedQueue(false);

        for (int i = 0; i < artViews.length; i++) {
            if (songs.length == 0) {
                artViews[i].load(null);
            } else if (songs.length == 1) {
                if (i == 2) {
                    artViews[i].load(getSongParcelableByPosition(songs, getArtViewPosition(i)));
                } else {
                    artViews[i].load(null);
                }
            } else {
                artViews[i].load(getSongParcelableByPosition(songs, getArtViewPosition(i)));
            }

            // This runs on each loop pass but gives the same result every time, because it depends
            // only on songs.length.
            if (songs.length == 0) {
                hideSideViews();
            } else {
                showSideViews();
            }
        }
    }



        /**
         * Either animates a one-slot rotation, when the new current track is already shown beside
         * the center, or reloads all five slots. Nothing happens while the player is
         * transitioning, before setup, or when the track has not changed.
         */
        private void updateArtwork() {

            // lastUpdatedTrackId is left untouched, so a later call after the transition still
            // does the work.
            if (Application.player().isTransitioning()) {
                return; // If we are transitioning, no need to update yet. It will happen when it takes affect
            }

            if (artViews == null || artViews.length == 0) {
                return;
            }

            Long currentSongTrackId = null;
            if (Application.queue().getCurrentSong() != null) {
                currentSongTrackId = Application.queue().getCurrentSong().getTrackId();
            }

            // Long.equals treats a null current id as different from any stored id, so a track
            // change from a song to no song still goes through.
            if (this.lastUpdatedTrackId != null && this.lastUpdatedTrackId.equals(currentSongTrackId)) {

                return;
            }

            this.lastUpdatedTrackId = currentSongTrackId;
            DragDirection swipeDirection = null;

            // If the new track is in the right slot, playback moved forward, so the carousel
            // rotates as NEXT. If it is in the left slot, it rotates as PREVIOUS. Otherwise
            // swipeDirection stays null and a full reload follows.
            if (artViews[3].songParcelable != null && artViews[3].songParcelable.getTrackId().equals(currentSongTrackId)) {
                swipeDirection = DragDirection.NEXT;
            } else if (artViews[1].songParcelable != null && artViews[1].songParcelable.getTrackId().equals(currentSongTrackId)) {
                swipeDirection = DragDirection.PREVIOUS;
            }

            Object[] songs           = Application.queue().getUniqueCombinedQueue(false);
            Integer  currentPosition = getPositionInQueue();

            // Check if we should artSwiper, else do a regular reset
            if (swipeDirection != null && !springForwardAnimation.isRunning() && Application.queue().getCount() > 1) {

                // lastArtworkTrackId is only overwritten when it already holds a different id.
                // While it is null it stays null, so a later full reload is not skipped.
                if (lastArtworkTrackId != null && !lastArtworkTrackId.equals(currentSongTrackId)) {
                    lastArtworkTrackId = currentSongTrackId;
                }

                // The rotation runs only if no spring is running and the queue has more than one
                // entry. For NEXT, every view shifts one slot toward index 0, and the old far-left
                // view is reused as the new far-right and loaded with offset +2. PREVIOUS mirrors
                // this.
                ArtView[] swipedViews = new ArtView[5];

                if (swipeDirection.equals(DragDirection.NEXT)) {
                    swipedViews[0] = artViews[1];
                    swipedViews[1] = artViews[2];
                    swipedViews[2] = artViews[3];
                    swipedViews[3] = artViews[4];
                    swipedViews[4] = artViews[0];
                    swipedViews[4].load(getSongParcelableByPosition(songs, getArtViewPosition(4)));
                } else {
                    swipedViews[0] = artViews[4];
                    swipedViews[0].load(getSongParcelableByPosition(songs, getArtViewPosition(0)));
                    swipedViews[1] = artViews[0];
                    swipedViews[2] = artViews[1];
                    swipedViews[3] = artViews[2];
                    swipedViews[4] = artViews[3];
                }

                // At the first queue position, the two slots before the center are emptied. At the
                // last position, the two after it are emptied. The wrapped-around songs are
                // therefore not shown.
                if (currentPosition == 0) { // At the beginning
                    swipedViews[0].load(null);
                    swipedViews[1].load(null);
                } else if (currentPosition == songs.length - 1) { // The End
                    swipedViews[3].load(null);
                    swipedViews[4].load(null);
                }

                // The new center view still sits at its old neighbour coordinate. The spring built
                // next slides it to the center, and its update callbacks bring the others along.
                artViews = swipedViews;

                // This must come after artViews is reassigned, so the spring targets the new
                // artViews[2].
                addAnimationListeners();
                springForwardAnimation.start();

                return;

            }

            // A full reload for a track whose artwork is already laid out is skipped.
            if (lastArtworkTrackId != null && lastArtworkTrackId.equals(currentSongTrackId)) {

                return;
            }

            lastArtworkTrackId = currentSongTrackId;

            // Uses the same slot-to-offset mapping and one-song rule as reloadArtwork.
            for (int i = 0; i < artViews.length; i++) {
                if (songs.length == 0) {
                    artViews[i].load(null);
                } else if (songs.length == 1) {
                    if (i == 2) {
                        artViews[i].load(getSongParcelableByPosition(songs, getArtViewPosition(i)));
                    } else {
                        artViews[i].load(null);
                    }
                } else {
                    artViews[i].load(getSongParcelableByPosition(songs, getArtViewPosition(i)));
                }
            }

            if (songs.length == 0) {
                hideSideViews();
            } else {
                showSideViews();
            }

        }



    /**
     * The center slot stays visible so that its placeholder still shows when the queue is empty.
     */
    private void hideSideViews() {
        artViews[0].setVisibility(View.INVISIBLE);
        artViews[1].setVisibility(View.INVISIBLE);
        artViews[3].setVisibility(View.INVISIBLE);
        artViews[4].setVisibility(View.INVISIBLE);
    }

    private void showSideViews() {
        artViews[0].setVisibility(View.VISIBLE);
        artViews[1].setVisibility(View.VISIBLE);
        artViews[3].setVisibility(View.VISIBLE);
        artViews[4].setVisibility(View.VISIBLE);

    }

    /**
     * The previous spring is detached and cancelled so that its callbacks stop moving a view that
     * may no longer be the center. A new spring then animates the current center's translation
     * toward calculateCenterPosition.
     */
    private void addAnimationListeners(){
        if (springForwardAnimation != null) {
            springForwardAnimation.removeUpdateListener(this);
            springForwardAnimation.removeEndListener(this);
            springForwardAnimation.cancel();
        }

        if (isLandscape) {
            springForwardAnimation = new SpringAnimation(artViews[2], DynamicAnimation.TRANSLATION_Y, calculateCenterPosition());
        } else {
            springForwardAnimation = new SpringAnimation(artViews[2], DynamicAnimation.TRANSLATION_X, calculateCenterPosition());
        }

        // No bounce and low stiffness make the view settle slowly without overshooting the center.
        springForwardAnimation.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
        springForwardAnimation.getSpring().setStiffness(SpringForce.STIFFNESS_LOW);

        springForwardAnimation.addUpdateListener(this);
        springForwardAnimation.addEndListener(this);
    }

    /**
     * Orientation comes from the is_landscape resource here; onConfigurationChanged reads it from
     * Configuration instead.
     */
    private void setup() {

        isShuffled = Application.preferences().getPlayerShuffle();
        isLandscape =  getContext().getResources().getBoolean(R.bool.is_landscape);

        if (this.getWidth() > 480) {
            useHighResolutionImages = true;
        }

        // The numerator and denominator use the same dimension, so ratio equals SWIPER_SCALE (1.0)
        // whenever that dimension is nonzero, and width is the view width in both orientations. If
        // the dimension is zero, ratio is NaN and the int cast gives 0.
        float ratio        = (float) SWIPER_SCALE * (isLandscape ? this.getHeight() : this.getWidth()) / (isLandscape ? this.getHeight() : this.getWidth());
        int   width        = isLandscape ? (int) (this.getWidth() * ratio) : (int) (this.getWidth() * ratio);

        // In portrait the strip is a square as tall as it is wide, unless that leaves less than
        // controlWidth below it. For example, with height 1200, width 1080 and controlWidth 250,
        // only 120 is left, so width becomes 1200 - 250 = 950.
        if(!isLandscape) {
            int controlWidth = MathUtil.convertPixelToDp(CONTROL_AREA_HEIGHT, getContext());
            //Ensure control height exists
            if (controlWidth > this.getHeight() - width) {
                width = this.getHeight() - controlWidth;
            }
        }

        // getLayoutParams is only non-null once the swiper has a parent. Portrait gives a
        // full-width strip of height width; landscape gives width by full height.
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        if (isLandscape) {
            layoutParams.width = width;
            layoutParams.height = this.getHeight();
        } else {
            layoutParams.width = this.getWidth();
            layoutParams.height = width;
        }

        this.setLayoutParams(layoutParams);

        if (isLandscape) {

            // In landscape the image edge is the height when the view is wider than tall, and
            // otherwise the computed width.
            imageSize = this.getHeight() < this.getWidth() ? this.getHeight(): width;
        } else {
            imageSize = width;
        }


        Object[] songs = Application.queue().getUniqueCombinedQueue(false);

        // When setup runs again, the old views are dropped and rootLayout is cleared before five
        // new ones are made.
        if (artViews != null) {
            for (int i = 0; i < artViews.length; i++) {
                artViews[i] = null;
            }
            artViews = null;
            rootLayout.removeAllViews();
        }

        artViews = new ArtView[5];

        for (int i = 0; i < artViews.length; i++) {

            if (songs.length == 0) {
                artViews[i] = new ArtView(getContext(), null);
            } else if (songs.length == 1) {
                if (i == 2) {
                    artViews[i] = new ArtView(getContext(), getSongParcelableByPosition(songs, getArtViewPosition(i)));
                } else {
                    artViews[i] = new ArtView(getContext(), null);
                }
            } else {
                artViews[i] = new ArtView(getContext(), getSongParcelableByPosition(songs, getArtViewPosition(i)));
            }
            rootLayout.addView(artViews[i]);
        }

        // The slots are placed along the drag axis only: Y in landscape, X in portrait.
        if (isLandscape) {

            artViews[0].setY(calculateFarLeftPosition());
            artViews[1].setY(calculateLeftPosition());
            artViews[2].setY(calculateCenterPosition());
            artViews[3].setY(calculateRightPosition());
            artViews[4].setY(calculateFarRightPosition());
        } else {
            artViews[0].setX(calculateFarLeftPosition());
            artViews[1].setX(calculateLeftPosition());
            artViews[2].setX(calculateCenterPosition());
            artViews[3].setX(calculateRightPosition());
            artViews[4].setX(calculateFarRightPosition());
        }

        addAnimationListeners();

        if (songs.length == 0) {
            hideSideViews();
        } else {
            showSideViews();
        }
        // A zero move leaves the center where it is but lays out the other slots around it and
        // applies their scale and alpha.
        updateArtViewPosition(0);

    }

    /**
     * Positive offsets wrap with modulo, and negative ones count back from the end. For five ids:
     * 2 and 7 both give songs[2], -1 gives songs[4], and -5 or lower gives null. With a single id,
     * every offset gives that id.
     */
    public SongParcelable getSongParcelableByPosition(Object[] songs, int position) {

        if (songs.length == 0) {
            return null;
        }
        if (songs.length == 1) {
            return JsonQuery.getSongParcelable(LongUtil.validateLong(songs[0]));
        }
        if (position >= 0) {
            return JsonQuery.getSongParcelable(LongUtil.validateLong(songs[(position) % songs.length]));
        } else if (Math.abs(position) >= songs.length) {

            return null;
        }
        return JsonQuery.getSongParcelable(LongUtil.validateLong(songs[(songs.length - Math.abs(position)) % songs.length]));
    }

    //0 is far left, 1 is left, 2 is center, 3 is right, 4 is far right.

    /**
     * @return position value for art in view
     */
    private float calculateCenterPosition() {
        // Half the axis length minus half the image edge. For a 1080 px wide portrait strip with a
        // 1080 px image this is 0.
        float position = isLandscape ? (this.getHeight() / 2f) - imageSize / 2f : (this.getWidth() / 2f) - imageSize / 2f; //For Portrait, calculates to 0 (As long as container width and padding are same)
        if (position == Float.NaN) {
            Application.log().addGeneral(TAG, "Calculated NaN value for center position", DebugLogLevel.WARN);
            position = 0;
        }
        return position;
    }

    /**
     * Offset of the left slot relative to the center, scaled by height/width. For a square 1080 px
     * view with a 1080 px image: (-1080 + 540) * 1 = -540. The right slot is +540, and the far
     * slots are double, ±1080.
     */
    private float calculateLeftPosition() {
        float ratio = (float) this.getHeight() / this.getWidth();
        return (isLandscape ? -this.getHeight() + imageSize / 2f : -this.getWidth() + imageSize / 2f) * ratio;
    }

    private float calculateRightPosition() {
        float ratio = (float) this.getHeight() / this.getWidth();
        return (isLandscape ? this.getHeight() - imageSize / 2f : this.getWidth() - imageSize / 2f) * ratio;
    }

    private float calculateFarLeftPosition() {
        return calculateLeftPosition() * 2;
    }

    private float calculateFarRightPosition() {
        return calculateRightPosition() * 2;
    }

    /**
     * The parameter is applied along whichever axis is active, not only Y. The center moves by it,
     * then the other slots follow.
     */
    private void updateArtViewPosition(float distanceY) {

        if (isLandscape) {
            artViews[2].setY(artViews[2].getY() + distanceY);
        } else {
            artViews[2].setX(artViews[2].getX() + distanceY);
        }

        updateChildOtherArtViews();
    }

    /**
     * Before setup, artViews is null and the release is ignored. Example: on a 1080 px portrait
     * strip the threshold is 360. A drag from X 0 to -400 gives 400 > 360 and completes the
     * switch, while -300 springs back to center.
     */
    private void releaseArtDrag() {

        if (artViews == null) {
            return;
        }

        if (isLandscape) {
            dragDelta = Math.abs(dragDelta - artViews[2].getY());
            if (dragDelta > this.getHeight() / 3f) {
                completeSwitch(dragDirection);
            } else {
                springForwardAnimation.start();
            }
        } else {
            dragDelta = Math.abs(dragDelta - artViews[2].getX());
            if (dragDelta > this.getWidth() / 3f) {
                completeSwitch(dragDirection);
            } else {
                springForwardAnimation.start();
            }
        }
    }

    /**
     * An UP_NEXT queue, or a missing playlist index, counts as position 0.
     */
    private int getPositionInQueue() {

        if (Application.queue().getCurrentQueueType().equals(QueueType.UP_NEXT)) {
            return 0;
        } else if (Application.queue().getCurrentPlaylistIndex() != null) {
            return Application.queue().getCurrentPlaylistIndex();
        } else {
            return 0;
        }
    }

    /**
     * Computes the index of the song that becomes current, wrapping around. With 5 songs at index
     * 4, NEXT gives 5, which wraps to 0, so the new center is treated as the beginning and the
     * slots before it are emptied.
     */
    private void completeSwitch(DragDirection dragDirection) {

        Object[] songs     = Application.queue().getUniqueCombinedQueue(false);
        ArtView[] newViews = new ArtView[5];
        Integer currentSongPosition;

        if (Application.queue().getCurrentSong() == null || Application.queue().getCurrentSong().getTrackId() == null) {
            currentSongPosition = null;
        } else {

            Integer currentPosition    = getPositionInQueue();
            if (dragDirection.equals(DragDirection.NEXT)) {
                currentSongPosition = currentPosition + 1;
            } else {
                currentSongPosition = currentPosition - 1;
            }

            if (currentSongPosition > songs.length - 1 && dragDirection.equals(DragDirection.NEXT)) {
                currentSongPosition = 0;
            } else if (currentSongPosition < 0 && dragDirection.equals(DragDirection.PREVIOUS)) {
                currentSongPosition = songs.length - 1;
            }
        }

        if (dragDirection.equals(DragDirection.NEXT)) {
            newViews[0] = artViews[1];
            newViews[1] = artViews[2];
            newViews[2] = artViews[3];
            newViews[3] = artViews[4];
            newViews[4] = artViews[0];
            // The recycled slot is loaded with offset 3, and -3 below. That is one step beyond the
            // ±2 from getArtViewPosition, because the listener that moves the queue on is only
            // called at the end of this method.
            newViews[4].load(getSongParcelableByPosition(songs, 3));
        } else {
            newViews[0] = artViews[4];
            newViews[0].load(getSongParcelableByPosition(songs, -3));
            newViews[1] = artViews[0];
            newViews[2] = artViews[1];
            newViews[3] = artViews[2];
            newViews[4] = artViews[3];
        }

        if (currentSongPosition != null) {
            if (currentSongPosition == 0) { // At the beginning
                newViews[0].load(null);
                newViews[1].load(null);
            } else if (currentSongPosition == songs.length - 1) { // At the end
                newViews[3].load(null);
                newViews[4].load(null);
            }
        }

        artViews = newViews;

        addAnimationListeners();
        // The spring slides the new center in from its old neighbour position.
        springForwardAnimation.start();

        if (dragDirection == DragDirection.NEXT) {
            artSwiperListener.onNext();
        } else {
            artSwiperListener.onPrevious();
        }
    }

    /**
     * Places the four outer slots at fixed offsets from the center's current coordinate, adjusted
     * by the center's margins, then scales every slot. It then sets a margin on the center from
     * its displacement: 100 px away gives offset 0.2 and margin 40, 250 px gives the peak of 100,
     * 400 px gives 40 again, and 500 px or more gives 0.
     */
    private void updateChildOtherArtViews() {

        RelativeLayout.LayoutParams params = (LayoutParams) artViews[2].getLayoutParams();
        
        if (isLandscape) {
            artViews[0].setY(calculateFarLeftPosition() + artViews[2].getY() - params.topMargin);
            artViews[1].setY(calculateLeftPosition() + artViews[2].getY() - params.topMargin);
            artViews[3].setY(calculateRightPosition() + artViews[2].getY() + params.bottomMargin);
            artViews[4].setY(calculateFarRightPosition() + artViews[2].getY() + params.bottomMargin);
        } else {
            artViews[0].setX(calculateFarLeftPosition() + artViews[2].getX() - params.rightMargin);
            artViews[1].setX(calculateLeftPosition() + artViews[2].getX() - params.rightMargin);
            artViews[3].setX(calculateRightPosition() + artViews[2].getX() + params.leftMargin);
            artViews[4].setX(calculateFarRightPosition() + artViews[2].getX() + params.leftMargin);
        }


        for (ArtView v : artViews) {
            setArtViewScale(v);
        }

        float disOffset = isLandscape ? (calculateCenterPosition() - artViews[2].getY()) : (calculateCenterPosition() - artViews[2].getX());

        disOffset = Math.abs(disOffset);

        float offset = disOffset * ALPHA_MULTIPLIER;

        // A center at or before its rest coordinate (moved left or up) sets the leading margin. A
        // center past it sets the trailing margin.
        if (calculateCenterPosition() - (isLandscape ? artViews[2].getY() : artViews[2].getX()) >= 0) {

            int margin;
            if (offset < 0.5f) {
                margin = (int) (offset * 200f);
            } else {
                margin = (int) ((1 - offset) * 200f);
            }

            if (margin < 0) {
                margin = 0;
            }
            if (isLandscape) {
                params.topMargin = margin;
            } else {
                params.leftMargin = margin;
            }
        } else if (calculateCenterPosition() - (isLandscape ? artViews[2].getY() : artViews[2].getX()) < 0) {

            int margin;
            if (offset < 0.5f) {
                margin = (int) (offset * 200f);
            } else {
                margin = (int) ((1 - offset) * 200f);
            }

            if (margin < 0) {
                margin = 0;
            }
            if (isLandscape) {
                params.bottomMargin = margin;
            } else {
                params.rightMargin = margin;
            }
        }

        artViews[2].setLayoutParams(params);

    }

    /**
     * Scale and alpha follow the view's distance from the center position. A neighbour 540 px away
     * gets scale 1 - 0.108 = 0.892; its alpha of 1.08 is clamped to 1, so the blurred copy shows
     * at 0.5 and the sharp image at 0. The centered view shows only the sharp image at full size.
     */
    private void setArtViewScale(ArtView v) {

        float scaleValue = 1;
        scaleValue -= isLandscape ? Math.abs((calculateCenterPosition() - v.getY())) * SCALE_MULTIPLIER : Math.abs((calculateCenterPosition() - v.getX())) * SCALE_MULTIPLIER;

        if (scaleValue < MIN_SCALE) {
            scaleValue = MIN_SCALE;
        }  else if (scaleValue > SWIPER_SCALE) {
            scaleValue = SWIPER_SCALE;
        }

        float alpha = isLandscape ? Math.abs((calculateCenterPosition() - v.getY())) * ALPHA_MULTIPLIER : Math.abs((calculateCenterPosition() - v.getX())) * ALPHA_MULTIPLIER;
        if (alpha < 0) {
            alpha = 0;
        }  else if (alpha > 1) {
            alpha = 1;
        }

        v.blurredImageView.setAlpha(alpha > 0.5f ? 0.5f: alpha);
        v.imageView.setAlpha(1 - alpha);

        if (isLandscape) {
            // A view within a sixth of the axis length of center is brought to the front, so the
            // slot nearest the center draws above the others.
            if (Math.abs((calculateCenterPosition() - v.getY())) < this.getHeight() / 6f) {
                v.bringToFront();
            }
        } else {
            if (Math.abs((calculateCenterPosition() - v.getX())) < this.getWidth() / 6f) {
                v.bringToFront();
            }
        }

        try {
            // If the positions are NaN, the distance and scale are NaN too, and scaling is
            // skipped.
            if (!Float.isNaN(scaleValue)) {
                v.setScaleX(scaleValue);
                v.setScaleY(scaleValue);

            }

        } catch (Exception e) {
            Application.log().addGeneral(TAG, "Unable to scale artwork: " + e.getMessage(), DebugLogLevel.WARN);
        }

    }

    /**
     * Returning true keeps the detector reporting scroll events for this gesture. The starting
     * coordinate recorded here is later compared with the release position.
     */
    @Override
    public boolean onDown(MotionEvent e) {

        if (Application.queue().getCount() <= 0){
            dragDelta = artViews == null ? 0 : (isLandscape ? artViews[2].getY() : artViews[2].getX());
            return true;
        }

        if (artViews != null) {
            if (isLandscape) {
                dragDelta = artViews[2].getY();
            } else {
                dragDelta = artViews[2].getX();
            }
        }
        return true;
    }

    /**
     * Flings are not handled separately; releaseArtDrag decides on ACTION_UP.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * GestureDetector reports distance as previous minus current, so a negative value means the
     * finger moved right or down, giving PREVIOUS. The center is moved by the negated distance so
     * that it follows the finger. With an empty queue, drags are consumed but nothing moves.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        if (Application.queue().getCount() <= 0){
            return true;
        }

        if (isLandscape) {

            if (distanceY < 0) {
                dragDirection = DragDirection.PREVIOUS;
            } else {
                dragDirection = DragDirection.NEXT;
            }

            updateArtViewPosition(-distanceY);

        } else {
            if (distanceX < 0) {
                dragDirection = DragDirection.PREVIOUS;
            } else {
                dragDirection = DragDirection.NEXT;

            }

            updateArtViewPosition(-distanceX);
        }

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    /**
     * On every spring frame the other slots are repositioned around the animated center.
     */
    @Override
    public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {

        updateChildOtherArtViews();

    }

    /**
     * While the spring runs, updateArtwork takes the full-reload path instead of rotating. Here it
     * catches up if the current track is not the one whose artwork was last laid out, then a zero
     * move lays out the slots again.
     */
    @Override
    public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {

        if (Application.queue().getCurrentSong() != null) {
            Long currentTrackId = Application.queue().getCurrentSong().getTrackId();
            if (lastArtworkTrackId == null || !lastArtworkTrackId.equals(currentTrackId)) {
                this.updateArtwork();
            }
        }

        updateArtViewPosition(0);
    }

    /**
     * Maps slot index to queue offset. Index 2, and any other value, gives 0.
     */
    public int getArtViewPosition(int index) {
        switch (index) {
            case 0:
                return -2;

            case 1:
                return -1;

            case 3:
                return 1;

            case 4:
                return 2;
        }

        return 0;
    }

    /**
     * A square tile holding the sharp artwork with a blurred copy above it (added second, so drawn
     * on top). setArtViewScale sets the mix of the two by alpha.
     */
    private class ArtView extends RelativeLayout {

        private ImageView     imageView;
        private ImageView     blurredImageView;
        private SongParcelable songParcelable;
        /**
         * The URL last requested for this tile, used to skip reloading the same artwork. It is
         * stored even when empty.
         */
        private String        currentArtworkPath;

        /**
         * The first Glide request returns these targets, and later loads reuse them, so a new
         * request replaces the old one on the same ImageView.
         */
        Target<Bitmap> cropTarget;
        Target<Bitmap> blurTarget;

        public ArtView(Context context, SongParcelable songParcelable) {
            super(context);

            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            blurredImageView = new ImageView(context);
            blurredImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            this.setGravity(Gravity.CENTER);

            addView(imageView);
            addView(blurredImageView);
            // Both images share one LayoutParams, sized as an imageSize square.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageSize, imageSize);
            imageView.setLayoutParams(params);
            blurredImageView.setLayoutParams(params);
            load(songParcelable);
        }

        /**
         * Resolves the tile's artwork URL from the endpoint base, the song's artwork ids and a
         * size suffix, then loads the sharp and blurred images. A null song shows placeholders.
         */
        public void load(SongParcelable songParcelable) {
            this.songParcelable = songParcelable;
            
            // The blurred copy always uses the LARGE size, whatever useHighResolutionImages says.
            String bitmap = "";

            String artworkUrl = "";
            if (useHighResolutionImages) {

                if (songParcelable != null) {

                    artworkUrl = Application.api().getEndpointManager().getEndpoints().getArtwork() + songParcelable.getArtworkIds() + ImageSizeType.HUGE.getSuffix();
                }
            } else {
                if (songParcelable != null) {

                    artworkUrl = Application.api().getEndpointManager().getEndpoints().getArtwork() + songParcelable.getArtworkIds() + ImageSizeType.LARGE.getSuffix();
                }
            }

            if (songParcelable != null) {

            	bitmap = Application.api().getEndpointManager().getEndpoints().getArtwork() + songParcelable.getArtworkIds() + ImageSizeType.LARGE.getSuffix();
            }

            // The URL is empty only for a null song. Pending requests are cleared before
            // placeholders are set, so a late result cannot overwrite them.
            if (artworkUrl.length() == 0) {

                Glide.with(BroadcastApplication.getContext()).clear(cropTarget);
                Glide.with(BroadcastApplication.getContext()).clear(blurTarget);
                imageView.setImageDrawable(getContext().getResources().getDrawable(useHighResolutionImages ? R.mipmap.placeholder_1000_padded_30 : R.mipmap.placeholder_300_padded_30));
                blurredImageView.setImageDrawable(getContext().getResources().getDrawable(!useHighResolutionImages ? R.mipmap.placeholder_300_padded_30 : R.mipmap.placeholder_1000_padded_30));


            } else if (!artworkUrl.equals(currentArtworkPath)) {


                // Reached only when the URL differs from the last one requested.
                // DiskCacheStrategy.ALL caches both the source and the transformed image. When
                // data is restricted and the network is metered, onlyRetrieveFromCache stops
                // network fetches.
                if (cropTarget == null) {

                    cropTarget = Glide.with(BroadcastApplication.getContext())
                    .asBitmap()
                    .load(artworkUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(!useHighResolutionImages ? R.mipmap.placeholder_300_padded_30 : R.mipmap.placeholder_1000_padded_30)
                    .transform(cropTransformation)
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .apply(new RequestOptions().onlyRetrieveFromCache(Application.preferences().getRestrictData() && SystemUtil.isDataMetered()))
                    .into(imageView);
                } else {

                    Glide.with(BroadcastApplication.getContext())
                            .asBitmap()
                            .load(artworkUrl)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(!useHighResolutionImages ? R.mipmap.placeholder_300_padded_30 : R.mipmap.placeholder_1000_padded_30)
                            .transform(cropTransformation)
                            .format(DecodeFormat.PREFER_ARGB_8888)
                            .apply(new RequestOptions().onlyRetrieveFromCache(Application.preferences().getRestrictData() && SystemUtil.isDataMetered()))
                            .into(cropTarget);
                }

                if (blurTarget == null) {

                    // The blurred copy is cropped and then blurred, and only the transformed
                    // result is disk-cached. Its onlyRetrieveFromCache expression is true exactly
                    // when data is restricted and the network is metered, the same rule as the
                    // sharp image.
                    blurTarget = Glide.with(BroadcastApplication.getContext())
                    .asBitmap()
                    .load(bitmap)
                    .transform(cropTransformation, blurTransformation)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .apply(new RequestOptions().onlyRetrieveFromCache(!Application.preferences().getRestrictData() || !SystemUtil.isDataMetered() ? false : true))
                    .into(blurredImageView);
                }else {

                    Glide.with(BroadcastApplication.getContext())
                            .asBitmap()
                            .load(bitmap)
                            .transform(cropTransformation, blurTransformation)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .format(DecodeFormat.PREFER_ARGB_8888)
                            .apply(new RequestOptions().onlyRetrieveFromCache(!Application.preferences().getRestrictData() || !SystemUtil.isDataMetered() ? false : true))
                            .into(blurTarget);
                }
            }

            // Stored even when empty, so the next non-null song always starts a new load.
            currentArtworkPath = artworkUrl;
        }
    }
}
