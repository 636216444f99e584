/*
 * Fragment overlay for picking a star rating for one container, opened by a tap or a long press.
 * newInstance packs the container and the long-press flag into arguments, and onCreateView reads
 * them back before wiring the views. A rating is chosen by tapping a star, by tapping the remove
 * icon (rating 0), or, after a long press, through the finger movements the host forwards to
 * notifyMotion. Every choice goes through saveWithClosingAnimation, which passes the rating to
 * actionListener and then runs the closing animation that navigates back.
 */
package com.galtario.controls;

import android.content.res.Resources;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galtario.R;
import com.galtario.StarRatingAnimation;
import com.galtario.fragments.BaseFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.util.ColorUtil;

public class StarRatingSelector extends BaseFragment {
    public static final String TAG = "StarRatingSelector";

    public static final String BUNDLE_CONTAINER_DATA = "containerData";
    public static final String BUNDLE_LONG_PRESSED = "longPressed";

    /**
     * ContainerData must be Serializable to go into the bundle. longPressed is what later enables
     * notifyMotion.
     */
    public static StarRatingSelector newInstance(ContainerData containerData, boolean longPressed) {
        StarRatingSelector fragment = new StarRatingSelector();
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_CONTAINER_DATA, containerData);
        bundle.putBoolean(BUNDLE_LONG_PRESSED, longPressed);
        fragment.setArguments(bundle);
        return fragment;
    }

    private View view;
    private ContainerData containerData;
    private boolean longPressed;

    /* ui elements */
    private UserRating userRating;
    ImageView removeImage;
    RelativeLayout selectorLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            containerData = (ContainerData) getArguments().getSerializable(BUNDLE_CONTAINER_DATA);
            longPressed = getArguments().getBoolean(BUNDLE_LONG_PRESSED);
        }

        view = inflater.inflate(R.layout.star_rating_selector, container, false);

        // Tapping the root view closes the selector without setting a rating.
        view.setOnClickListener((v) -> {
            Application.log().addUI(TAG, "view", DebugLogLevel.INFO);
            closeAnimation();
        });

        userRating = view.findViewById(R.id.star_rating_selector);
        userRating.update(containerData);
        userRating.setRatingsClickable(true);
        userRating.setListener(new UserRating.UserRatingListener() {
            @Override
            public void showStarRating(ContainerData containerData, boolean longClicked) {
            }

            @Override
            public void onRatingsClicked(Long rating) {
                saveWithClosingAnimation(rating);
            }
        });

        removeImage = view.findViewById(R.id.star_rating_remove);
        // Stars are cleared at once so the removal shows during the closing animation, then 0 is
        // saved as the rating.
        removeImage.setOnClickListener((v) -> {
            Application.log().addUI(TAG, "removeImage", DebugLogLevel.INFO);
            userRating.updateStarRatingImages(0L);
            saveWithClosingAnimation(0L);
        });

        selectorLayout = view.findViewById(R.id.star_rating_selector_layout);
        view.invalidate();

        return view;
    }

    /**
     * Acts only when the selector was opened by a long press. The host feeds this gesture's events
     * here, so moving the finger previews a rating and lifting it saves the rating under the
     * finger.
     */
    public void notifyMotion(MotionEvent event) {
        if (longPressed) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    Long rating = getRatingFromThumbPosition(event);
                    // A zero rating tints the remove icon. The 0xFF000000 multiplier zeroes its
                    // RGB channels and the theme greyscale color is added, so the icon takes that
                    // color. Any other rating clears the tint.
                    if (rating == 0) {
                        // color for remove icon
                        LightingColorFilter filter = new LightingColorFilter(0xFF000000, ColorUtil.getAttrColor(getContext(), R.attr.themeColorGreyscale));
                        removeImage.setColorFilter(filter);
                    } else {
                        removeImage.setColorFilter(null);
                    }
                    userRating.updateStarRatingImages(rating);
                    break;
                case MotionEvent.ACTION_UP:
                    saveWithClosingAnimation(getRatingFromThumbPosition(event));
                    break;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posted so the opening animation starts after the view is laid out and selectorLayout has
        // its size.
        this.view.post(() -> {
            isAnimating = true;
            new StarRatingAnimation(selectorLayout, false, () -> {
                isAnimating = false;
            }).start();
        });
    }

    public void saveWithClosingAnimation(Long rating) {
        actionListener.setRating(containerData, rating);
        closeAnimation();
    }

    private boolean isClosing = false;

    /**
     * isClosing is never reset. Further taps, clicks or a finger release while closing therefore
     * cannot start another animation or call navigateBackAction a second time.
     */
    public void closeAnimation() {
        // close
        if (isClosing) {
            return;
        }
        isClosing = true;
        isAnimating = true;
        new StarRatingAnimation(selectorLayout, true, () -> {
            isAnimating = false;
            actionListener.navigateBackAction();
        }).start();
    }

    /**
     * Maps the touch x to 0..5, assuming the scaled selectorLayout is centred on screen and split
     * into six equal slots. Example: a 1080px screen and a width of 600 at scale 1 give startX 240
     * and a slot width of 100. Then x=500 yields (500-240)/100 = 2.6, truncated to 2. x below 240
     * gives 0 and x above 840 gives 5.
     */
    private Long getRatingFromThumbPosition(MotionEvent event) {
        // deal with thumb coordinates
        float scaledWidth = selectorLayout.getWidth() * selectorLayout.getScaleX();
        float screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        float startX = (screenWidth - scaledWidth) / 2;
        float starWidth = scaledWidth / 6;

        if (event.getX() < startX) {
            return 0L;
        } else if (event.getX() > screenWidth - startX) {
            return 5L;
        } else {
            return ((Float) ((event.getX() - startX) / starWidth)).longValue();
        }
    }

    /**
     * Set true while an opening or closing animation runs, and back to false in each animation's
     * end callback.
     */
    boolean isAnimating = false;

    @Override
    public void backAction() {
    }

    @Override
    public void notifyDataRefreshed(boolean isDeleteAction) {

    }
}
