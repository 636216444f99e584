/*
 * Shows a user's rating for a track, album or artist as either five stars or a
 * thumbs-up/thumbs-down pair, inside a layout inflated from R.layout.user_rating. update picks the
 * mode from the item type and the rating-type preferences. It then calls activateStarRating or
 * activateThumbRating, which read the stored rating through JsonLookup and size, fill and show the
 * matching views. Taps do not save anything here: they are reported through UserRatingListener,
 * either as a new rating value or as a request to open a star-rating picker. The view lookups in
 * init must run before any of these, since every later method uses those fields.
 */
package com.galtario.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.util.ColorUtil;
import com.galtario.iblib.util.MathUtil;

/**
 * Size, read-only mode, star-selector mode and scale come from XML attributes; the two-argument
 * and three-argument constructors read them before inflating.
 */
public class UserRating extends RelativeLayout {

    public enum UserRatingSize {
        SMALL, LARGE
    }

    /**
     * onRatingsClicked receives 0 to clear a rating, 1 for thumb down, 5 for thumb up, or 1 to 5
     * from a tapped star; showStarRating asks the host to open a star picker.
     */
    public interface UserRatingListener {
        public void onRatingsClicked(Long rating);
        public void showStarRating(ContainerData containerData, boolean showRemove);
    }

    private UserRatingListener listener;

    /**
     * Base icon sizes, multiplied by scale and passed through MathUtil.convertPixelToDp before
     * use; stars at default size share the small thumb value of 18.
     */
    public static final Integer THUMB_DEFAULT_SIZE = 28;
    public static final Integer THUMB_SMALL_SIZE = 18;

    public static final Integer STAR_DEFAULT_SIZE = THUMB_SMALL_SIZE;
    public static final Integer STAR_SMALL_SIZE = 12;

    public static String TAG = "UserRating";
    /**
     * The last rating loaded from JsonLookup; it may be null, and every comparison below checks
     * for that.
     */
    Long rating = 0L;
    /**
     * Index i holds star i+1; filled and empty images share an index so that each position shows
     * exactly one of the pair.
     */
    ImageView[] ratingImage = new ImageView[5];
    ImageView[] ratingImageEmpty = new ImageView[5];
    ImageButton thumbDown, thumbUp;
    LinearLayout starLayout;
    LinearLayout thumbLayout;
    UserRatingSize userRatingSize = UserRatingSize.LARGE;
    boolean readOnly = false;
    boolean isStarSelector = false;
    boolean showRemove = false;

    /**
     * Multiplier on the base sizes, e.g. 1.5 turns the 12-unit small star into 18 before
     * conversion.
     */
    float scale = 1.0f;

    /**
     * Code-created instances skip initAttrs and keep the defaults: LARGE, editable, not a
     * selector, scale 1.
     */
    public UserRating(Context context) {
        super(context);
        this.init();
    }

    public UserRating(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
        this.init();
    }

    public UserRating(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(attrs);
        this.init();
    }

    public void setListener(UserRatingListener listener){
        this.listener = listener;
    }

    public Long getRating(){
        return rating;
    }

    /**
     * Each attribute is read from its own TypedArray, released by try-with-resources when its
     * block ends.
     */
    public void initAttrs(AttributeSet inAttrs) {
        String size;
        try (TypedArray attrs = getContext().obtainStyledAttributes(inAttrs, R.styleable.UserRating, 0, 0)) {
            size = attrs.getString(R.styleable.UserRating_user_rating_size);
        }

        // Only "small" in any letter case selects SMALL; a missing or other value keeps LARGE.
        if (size != null && size.equalsIgnoreCase("small")) {
            userRatingSize = UserRatingSize.SMALL;
        }

        try (TypedArray attrs = getContext().obtainStyledAttributes(inAttrs, R.styleable.UserRating, 0, 0)) {
            readOnly = attrs.getBoolean(R.styleable.UserRating_user_rating_read_only, false);
        }

        try (TypedArray attrs = getContext().obtainStyledAttributes(inAttrs, R.styleable.UserRating, 0, 0)) {
            isStarSelector = attrs.getBoolean(R.styleable.UserRating_user_rating_star_select, false);
        }

        try (TypedArray attrs = getContext().obtainStyledAttributes(inAttrs, R.styleable.UserRating, 0, 0)) {
            scale = attrs.getFloat(R.styleable.UserRating_user_rating_scale, 1);
        }

    }

    /**
     * The layout must contain every id looked up here, because the loops below dereference each
     * star view without a null check.
     */
    public void init() {
        inflate(getContext(), R.layout.user_rating, this);

        ratingImage[0] = findViewById(R.id.star_rating_1);
        ratingImage[1] = findViewById(R.id.star_rating_2);
        ratingImage[2] = findViewById(R.id.star_rating_3);
        ratingImage[3] = findViewById(R.id.star_rating_4);
        ratingImage[4] = findViewById(R.id.star_rating_5);

        ratingImageEmpty[0] = findViewById(R.id.star_rating_1_empty);
        ratingImageEmpty[1] = findViewById(R.id.star_rating_2_empty);
        ratingImageEmpty[2] = findViewById(R.id.star_rating_3_empty);
        ratingImageEmpty[3] = findViewById(R.id.star_rating_4_empty);
        ratingImageEmpty[4] = findViewById(R.id.star_rating_5_empty);

        // Filled stars start with the grey-tinted icon; updateStarRatingImages later decides which
        // of each pair is visible.
        for (ImageView imageView : ratingImage) {
            imageView.setImageDrawable(getStarIcon(false));
        }
        for (ImageView imageView : ratingImageEmpty) {
            imageView.setImageDrawable(getEmptyStarIcon());
        }

        thumbDown = findViewById(R.id.user_rating_thumb_down);
        thumbUp = findViewById(R.id.user_rating_thumb_up);

        starLayout = findViewById(R.id.user_rating_star_rating_layout);
        thumbLayout = findViewById(R.id.user_rating_thumb_rating_layout);
    }

    /**
     * Checks run in a fixed order: the global hide-ratings preference wins over everything, then
     * selector mode, then the item type.
     */
    public void update(ContainerData containerData){

        if(Application.preferences().getHideRatings()){
            setVisibility(View.GONE);
            return;
        }

        if(isStarSelector) {
            // Make sure we don't display this in error
            setVisibility(View.VISIBLE);
            activateStarRating(containerData);
            return;
        }

        // Besides the four rated item types, any item with selected track ids also shows the
        // control.
        if(containerData.getContainerType().equals(ContainerType.TRACK) || containerData.getContainerType().equals(ContainerType.ALBUM) || containerData.getContainerType().equals(ContainerType.ARTIST) || containerData.getContainerType().equals(ContainerType.ALBUM_ARTIST) || !containerData.getSelectedTrackIds().isEmpty()) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
            return;
        }

        // Rating type 0 selects thumb ratings
        if(containerData.getContainerType().equals(ContainerType.TRACK)) {
            // Tracks follow the track rating type; every other item that reached here follows the
            // album rating type.
            if (Application.preferences().getTrackRatingType().equals(0)) {
                activateThumbRating(containerData);
            } else {
                activateStarRating(containerData);
            }
        } else {
            if (Application.preferences().getAlbumRatingType().equals(0)) {
                activateThumbRating(containerData);
            } else {
                activateStarRating(containerData);
            }
        }
    }

    /**
     * Replaces any click handlers from an earlier call, so the latest containerData is the one
     * passed to the listener.
     */
    public void activateStarRating(ContainerData containerData) {

        rating = JsonLookup.getStarRating(containerData.getContainerId(), containerData.getContainerType());

        setVisibility(starLayout, View.VISIBLE);
        setVisibility(thumbLayout, View.GONE);

        updateStarRatingImages(rating);

        if (!readOnly) {
            // In selector mode the whole view gets no handler here; per-star taps come from
            // setRatingsClickable instead.
            if(!isStarSelector) {
                setOnClickListener(v -> {
                    Application.log().addUI(TAG, "Star Rating", DebugLogLevel.INFO);
                    if (listener != null) {
                        listener.showStarRating(containerData, false);
                    }
                });

                // A long press asks for the picker with its remove option (showRemove true);
                // returning true consumes the press so no plain click follows.
                setOnLongClickListener(v -> {
                    Application.log().addUI(TAG, "Star Rating - long press", DebugLogLevel.INFO);
                    if (listener != null) {
                        listener.showStarRating(containerData, true);
                    }
                    return true;
                });
            }
        }
    }

    /**
     * Sizes every star pair and shows positions below the rating as filled. For rating 3 on an
     * editable control, stars 1–3 are filled and 4–5 show empty outlines; when read-only, the
     * outlines for 4–5 are hidden as well.
     */
    public void updateStarRatingImages(Long rating) {
        // Convert the size values for the current display density
        int sizeValue;

        if (userRatingSize.equals(UserRatingSize.SMALL)) {
            sizeValue = (int) (STAR_SMALL_SIZE * scale);
            sizeValue = MathUtil.convertPixelToDp(sizeValue, getContext());
            // The cast requires this view's parent to supply RelativeLayout params; the 4-unit
            // right margin is kept only when there is a star to show.
            RelativeLayout.LayoutParams newParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
            if (rating != null && rating > 0) {
                newParams.rightMargin = (int) MathUtil.convertDpToPixel(4, getContext());
            } else {
                newParams.rightMargin = 0;
            }
            this.setLayoutParams(newParams);
        } else {
            sizeValue = (int) (STAR_DEFAULT_SIZE * scale);
            sizeValue = MathUtil.convertPixelToDp(sizeValue, getContext());
        }

        for (int i = 0; i < ratingImage.length; i++) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) ratingImage[i].getLayoutParams();
            params.height = sizeValue;
            params.width = sizeValue;

            ViewGroup.MarginLayoutParams paramsEmpty = (ViewGroup.MarginLayoutParams) ratingImageEmpty[i].getLayoutParams();
            paramsEmpty.height = sizeValue;
            paramsEmpty.width = sizeValue;

            // Only the large size spaces the stars apart; small stars keep whatever margin the
            // layout gives them.
            if (userRatingSize.equals(UserRatingSize.LARGE)) {
                params.rightMargin = (int) MathUtil.convertDpToPixel(4, getContext());
                paramsEmpty.rightMargin = (int) MathUtil.convertDpToPixel(4, getContext());
            }

            ratingImage[i].setLayoutParams(params);
            ratingImageEmpty[i].setLayoutParams(paramsEmpty);

            // A null rating fills no stars, so it looks the same as 0.
            if (rating != null && i < rating) {
                if (readOnly) {
                    ratingImage[i].setImageDrawable(getStarIcon(false));
                } else {
                    ratingImage[i].setImageDrawable(getStarIcon(true));
                }
                setVisibility(ratingImage[i], View.VISIBLE);
                setVisibility(ratingImageEmpty[i], View.GONE);
            } else {
                setVisibility(ratingImage[i], View.GONE);
                if (readOnly) {
                    setVisibility(ratingImageEmpty[i], View.GONE);
                } else {
                    setVisibility(ratingImageEmpty[i], View.VISIBLE);
                }
            }
        }
    }

    /**
     * Reads the same stored value as the star mode and maps it to thumbs: 1 fills thumb down, 5
     * fills thumb up, and any other value fills neither.
     */
    public void activateThumbRating(ContainerData containerData) {

        rating = JsonLookup.getStarRating(containerData.getContainerId(), containerData.getContainerType());

        int sizeValue;
        if (userRatingSize.equals(UserRatingSize.SMALL)) {
            sizeValue = (int) (THUMB_SMALL_SIZE * scale);
            sizeValue = MathUtil.convertPixelToDp(sizeValue, getContext());
        } else {
            sizeValue = (int) (THUMB_DEFAULT_SIZE * scale);
            sizeValue = MathUtil.convertPixelToDp(sizeValue, getContext());
        }

        thumbDown.getLayoutParams().height = sizeValue;
        thumbDown.getLayoutParams().width = sizeValue;
        thumbUp.getLayoutParams().height = sizeValue;
        thumbUp.getLayoutParams().width = sizeValue;

        // Both thumbs are reset to outlines first, so a fill left from an earlier call does not
        // remain.
        thumbDown.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_icon_thumb_down, getContext().getTheme()));
        thumbUp.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_icon_thumb_up, getContext().getTheme()));
        if (rating != null) {
            if (rating == 1) {
                thumbDown.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_icon_thumb_down_fill, getContext().getTheme()));
                setVisibility(thumbDown, View.VISIBLE);
                // Read-only mode shows only the chosen thumb and hides both when there is no 1 or
                // 5.
                if (readOnly) {
                    setVisibility(thumbUp, View.GONE);
                }
            } else if (rating == 5) {
                thumbUp.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_icon_thumb_up_fill, getContext().getTheme()));
                setVisibility(thumbUp, View.VISIBLE);
                if (readOnly) {
                    setVisibility(thumbDown, View.GONE);
                }
            } else {
                if (readOnly) {
                    setVisibility(thumbUp, View.GONE);
                    setVisibility(thumbDown, View.GONE);
                }
            }
        } else {
            if (readOnly) {
                setVisibility(thumbUp, View.GONE);
                setVisibility(thumbDown, View.GONE);
            }
        }

        if (!readOnly) {
            // A tap toggles: tapping the filled thumb sends 0 to clear it; otherwise it fills this
            // thumb, clears the opposite fill and sends 1 (or 5 for thumb up). The check uses the
            // rating field as it stands when the tap happens.
            thumbDown.setOnClickListener(v -> {
                if (rating != null && rating == 1) {
                    thumbDown.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_icon_thumb_down, getContext().getTheme()));
                    if (listener != null) {
                        listener.onRatingsClicked(0L);
                    }
                } else {
                    thumbDown.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_icon_thumb_down_fill, getContext().getTheme()));
                    if (rating != null && rating == 5) {
                        thumbUp.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_icon_thumb_up, getContext().getTheme()));

                    }
                    if (listener != null) {
                        listener.onRatingsClicked(1L);
                    }
                }
            });

            thumbUp.setOnClickListener(v -> {
                if (rating != null && rating == 5) {
                    thumbUp.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_icon_thumb_up, getContext().getTheme()));
                    if (listener != null) {
                        listener.onRatingsClicked(0L);
                    }
                } else {
                    thumbUp.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_icon_thumb_up_fill, getContext().getTheme()));
                    if (rating != null && rating == 1) {
                        thumbDown.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_icon_thumb_down, getContext().getTheme()));
                    }
                    if (listener != null) {
                        listener.onRatingsClicked(5L);
                    }
                }
            });
        }

        // Shown last, after the thumbs are prepared, and the star row is hidden so that only one
        // mode is visible.
        setVisibility(starLayout, View.GONE);
        setVisibility(thumbLayout, View.VISIBLE);
    }

    /**
     * LightingColorFilter multiplies by black, which zeroes the icon's own colour, then adds the
     * theme greyscale colour, so the star is drawn entirely in that grey with its alpha kept.
     */
    private Drawable getStarIcon(boolean background) {
        Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.i_star_full, getContext().getTheme());
        if(d != null){
            if(background){
                d.setColorFilter(new LightingColorFilter(Color.BLACK, ColorUtil.getAttrColor(getContext(), R.attr.themeColorGreyscale)));
            } else {
                d.setColorFilter(new LightingColorFilter(Color.BLACK, ColorUtil.getAttrColor(getContext(), R.attr.themeColorGreyscale)));
            }
        }
        return d;
    }

    public Drawable getEmptyStarIcon() {
        return ResourcesCompat.getDrawable(getResources(), R.drawable.i_star_empty, getContext().getTheme());
    }

    /**
     * Enabling maps star index i to rating i+1, so tapping the third star, filled or empty,
     * redraws the row as 3 and reports 3 to the listener.
     */
    public void setRatingsClickable(boolean state) {
        for (ImageView imageView : ratingImageEmpty) {
            imageView.setClickable(state);
        }
        for (ImageView imageView : ratingImage) {
            imageView.setClickable(state);
        }

        if (state) {
            for (int i = 0; i < ratingImage.length; i++) {
                int finalI = i;
                ratingImage[i].setOnClickListener(v -> {
                    Application.log().addUI(TAG, "Rate track " + (finalI + 1), DebugLogLevel.INFO);
                    long newRating = finalI + 1;
                    updateStarRatingImages(newRating);
                    if (listener != null) {
                        listener.onRatingsClicked(newRating);
                    }
                });
            }

            for (int i = 0; i < ratingImageEmpty.length; i++) {
                int finalI = i;
                ratingImageEmpty[i].setOnClickListener(v -> {
                    Application.log().addUI(TAG, "Rate track " + (finalI + 1), DebugLogLevel.INFO);
                    long newRating = finalI + 1;
                    updateStarRatingImages(newRating);
                    if (listener != null) {
                        listener.onRatingsClicked(newRating);
                    }
                });
            }
        }
    }

    /**
     * Skips setVisibility when the view already has the requested value.
     */
    private void setVisibility(View view, int newVisibility){
        if (view.getVisibility() != newVisibility) {
            view.setVisibility(newVisibility);
        }
    }

}
