/*
 * Builds a segmented choice bar from an array of MixedRadioGroupItem, drawing each item as a
 * clickable TextView or ImageView inside a horizontal scroll view, with a selector view placed
 * behind the chosen one. setItems stores the configuration and posts buildView, which recreates
 * every child view and then posts setSelector so that button positions are read after layout. Taps
 * are reported through MixedRadioGroupListener, and setSelector moves and resizes the selector,
 * recolors the new and previous choice, and scrolls the choice into view. When scrollable,
 * updateOverflow shows or hides arrow and fade views at each edge as the scroll offset changes.
 */
package com.galtario.controls;

import android.animation.ArgbEvaluator;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.res.ResourcesCompat;

import com.galtario.R;
import com.galtario.iblib.util.ColorUtil;
import com.galtario.iblib.util.MathUtil;

/**
 * Extends RelativeLayout so the edge indicators can be aligned to the parent's start and end on
 * top of the scroll view.
 */
public class MixedRadioGroup extends RelativeLayout {

    /**
     * These sizes are in dp: buildView converts HEIGHT and SELECTOR_MARGIN to pixels, and
     * buildChoices converts ICON_SIZE.
     */
    public final static int HEIGHT = 45;
    public final static int ICON_SIZE = 30;
    public final static int SELECTOR_MARGIN = 2;
    /**
     * ICON_MARGIN is in dp, and ICON_MARGIN_PIXELS is its pixel value, recomputed at the start of
     * each buildView, so 8 dp at a density of 2 gives 16 px on each side of an icon.
     */
    public int ICON_MARGIN = 8;
    public int ICON_MARGIN_PIXELS = 0;

    /**
     * This is static, so onConfigurationChanged compares against the orientation recorded by the
     * most recent buildView of any instance.
     */
    private static int layoutOrientation = Configuration.ORIENTATION_PORTRAIT;

    private HorizontalScrollView choicesLayout;
    private RelativeLayout choicesHolderLayout;
    private RelativeLayout selectorLayout;
    private ImageView leftMore, leftMoreBackground, rightMore, rightMoreBackground;

    /**
     * currentIndex is the chosen position, which setSelector clamps to the last item.
     * lastSelectedPosition is where the selector was last drawn, and it is -1 after each rebuild
     * so the next setSelector is not skipped.
     */
    MixedRadioGroupItem[] items;
    int currentIndex = 0;
    int lastSelectedPosition = -1;

    /**
     * These are pixel values set in buildView before the choices are built, because createSelector
     * and setSelector read them.
     */
    private int selectorMargin;
    private int viewHeight;

    boolean scrollable = false;
    boolean expandWidth = true;
    boolean divideCellsEvenly = false;
    boolean useLightTheme = false;

    /**
     * This is read on each tap, but the grey tint on the arrows and the selector only changes at
     * the next buildView.
     */
    boolean isDisabled = false;

    MixedRadioGroupListener listener;

    public MixedRadioGroup(Context context) {
        super(context);
    }

    public MixedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MixedRadioGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only an orientation change triggers a rebuild, and the rebuild is posted rather than run
        // here. Resetting lastSelectedPosition makes the next setSelector redraw instead of
        // returning early.
        if (newConfig.orientation != layoutOrientation){
            removeAllViews();
            lastSelectedPosition = -1;
            post(this::buildView);
        }
    }

    public void setListener(MixedRadioGroupListener listener) {
        this.listener = listener;
    }

    /**
     * items must not be null, since buildView reads items.length. No views exist until the posted
     * buildView runs, so setSelector called right after this returns does nothing.
     */
    public void setItems(MixedRadioGroupItem[] items, int currentIndex, boolean scrollable, boolean expandWidth, boolean divideCellsEvenly, boolean useLightTheme) {
        this.items = items;
        this.currentIndex = currentIndex;
        this.scrollable = scrollable;
        this.expandWidth = expandWidth;
        this.divideCellsEvenly = divideCellsEvenly;
        this.useLightTheme = useLightTheme;
        setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.separated_radio_group_background, getContext().getTheme()));
        post(this::buildView);
    }

    /**
     * Replaces the stored item and, if the choices are already built, relabels the view at index.
     * The child is cast to TextView, so only text choices can be relabelled this way, and an icon
     * item is drawn only after the next buildView.
     */
    public void setItem(MixedRadioGroupItem item, int index){
        this.items[index] = item;

        LinearLayout layout = findViewWithTag(CHOICES_TAG);

        if (layout == null){
            return;
        }

        TextView view = (TextView) layout.getChildAt(index);
        view.setText(item.label);
    }

    public int getIndex(){
        return this.currentIndex;
    }

    public void setDisabled(boolean isDisabled){
        this.isDisabled = isDisabled;
    }

    /**
     * Each call removes all child views and rebuilds them from the current fields, so repeated
     * calls leave a single set of views.
     */
    public void buildView(){

        removeAllViews();
        lastSelectedPosition = -1;
        Resources resources = getResources();
        layoutOrientation = resources.getConfiguration().orientation;
        // Convert the margin icon (in dp) to pixels
        ICON_MARGIN_PIXELS = (int) MathUtil.convertDpToPixel(ICON_MARGIN, getContext());

        // Ensure we have items
        if(items.length == 0){
            return;
        }

        selectorMargin = (int)MathUtil.convertDpToPixel(SELECTOR_MARGIN, getContext());
        viewHeight = (int)MathUtil.convertDpToPixel(HEIGHT, getContext());

        // The header layout. This will contain the things that might need to scroll
        choicesLayout = buildChoices();
        this.addView(choicesLayout);

        // The arrow and fade views are created only in this branch, which is why updateOverflow,
        // which uses them, is only called when scrollable is true.
        if (scrollable) {
            leftMoreBackground = new ImageView(getContext());
            if (useLightTheme) {
                leftMoreBackground.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.more_left_fade_light, getContext().getTheme()));
            }else{
                leftMoreBackground.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.more_left_fade, getContext().getTheme()));
            }
            leftMore = new ImageView(getContext());
            Drawable leftMoreImage = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_more_left, getContext().getTheme());
            if (leftMoreImage != null && isDisabled){
                leftMoreImage.setColorFilter(ColorUtil.getAttrColor(getContext(), R.attr.themeColorGreyscale), PorterDuff.Mode.SRC_IN);
            }
            leftMore.setImageDrawable(leftMoreImage);

            // The fade and the arrow share these params, so they overlap as a viewHeight-sized
            // square at the start edge.
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_START);
            params.addRule(RelativeLayout.CENTER_VERTICAL);

            params.width = viewHeight;
            params.height = viewHeight;
            leftMore.setLayoutParams(params);
            leftMore.setScaleX(1.0f);
            leftMore.setScaleY(1.0f);

            leftMoreBackground.setLayoutParams(params);
            this.addView(leftMoreBackground);
            this.addView(leftMore);

            rightMoreBackground = new ImageView(getContext());
            if (useLightTheme) {
                rightMoreBackground.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.more_right_fade_light, getContext().getTheme()));
            }else{
                rightMoreBackground.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.more_right_fade, getContext().getTheme()));
            }
            rightMore = new ImageView(getContext());
            Drawable rightMoreImage = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_more_right, getContext().getTheme());
            if (rightMoreImage != null && isDisabled){
                rightMoreImage.setColorFilter(ColorUtil.getAttrColor(getContext(), R.attr.themeColorGreyscale), PorterDuff.Mode.SRC_IN);
            }
            rightMore.setImageDrawable(rightMoreImage);

            LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params2.addRule(RelativeLayout.ALIGN_PARENT_END);
            params2.addRule(RelativeLayout.CENTER_VERTICAL);

            params2.width = viewHeight;
            params2.height = viewHeight;
            rightMore.setLayoutParams(params2);
            rightMore.setScaleX(1.0f);
            rightMore.setScaleY(1.0f);

            rightMoreBackground.setLayoutParams(params2);
            this.addView(rightMoreBackground);
            this.addView(rightMore);

            // Measuring without constraints gives the natural width of all the choices. If that is
            // narrower than the screen, there is nothing to scroll to and all four indicators are
            // hidden.
            measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int width = getMeasuredWidth();
            if (width < getContext().getResources().getDisplayMetrics().widthPixels) {
                // Don't need overflow indicators
                leftMore.setVisibility(View.GONE);
                leftMoreBackground.setVisibility(View.GONE);
                rightMore.setVisibility(View.GONE);
                rightMoreBackground.setVisibility(View.GONE);
            }

            // At scrollX 0 the left indicator hides, and the right one depends on the holder width
            // left past this view.
            updateOverflow(0);
        }

        // Set the selector after the view is laid out
        post(() -> setSelector(currentIndex, false));
    }

    /**
     * Returns a scroll view holding a RelativeLayout whose first child is the selector and whose
     * second is a LinearLayout of choice views tagged CHOICES_TAG. The selector is added first so
     * it is drawn beneath the labels, and the holder and selector are also kept in fields for
     * setSelector and updateOverflow.
     */
    private HorizontalScrollView buildChoices(){
        HorizontalScrollView choicesLayout = new HorizontalScrollView(getContext());
        LinearLayout.LayoutParams choicesLayoutParams = new LinearLayout.LayoutParams(expandWidth ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        choicesLayout.setLayoutParams(choicesLayoutParams);
        choicesLayout.setHorizontalScrollBarEnabled(false);
        choicesLayout.setVerticalScrollBarEnabled(false);

        if (!scrollable){
            // Disable scrolling entirely
            choicesLayout.setOnTouchListener((v, event) -> true);
        }

        choicesHolderLayout = new RelativeLayout(getContext());
        choicesHolderLayout.setTag(CHOICES_LAYOUT_TAG);

        // The holder wraps its content when scrolling or not expanding, so it can grow wider than
        // this view; otherwise it fills the width.
        RelativeLayout.LayoutParams holderParams = (scrollable || !expandWidth ? new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) : new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        choicesHolderLayout.setLayoutParams(holderParams);
        choicesLayout.addView(choicesHolderLayout);

        selectorLayout = createSelector();
        choicesHolderLayout.addView(selectorLayout);

        LinearLayout labelLayout = new LinearLayout(getContext());
        labelLayout.setTag(CHOICES_TAG);
        labelLayout.setLayoutParams(scrollable || !expandWidth ? new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) : new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        labelLayout.setVerticalGravity(Gravity.CENTER);
        choicesHolderLayout.addView(labelLayout);

        for(int labelIndex = 0; labelIndex < items.length; labelIndex++){
            // Items without a label become icons that are ICON_SIZE wide and viewHeight tall, with
            // ICON_MARGIN_PIXELS on each side.
            if (items[labelIndex].isIcon()) {
                ImageView labelImage = new ImageView(getContext());
                labelImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), items[labelIndex].icon, getContext().getTheme()));
                RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams((int) MathUtil.convertDpToPixel(ICON_SIZE, getContext()), viewHeight);
                labelParams.leftMargin = ICON_MARGIN_PIXELS;
                labelParams.rightMargin = ICON_MARGIN_PIXELS;
                labelParams.height = viewHeight;
                labelImage.setLayoutParams(labelParams);
                labelImage.setColorFilter(ColorUtil.getAttrColor(labelImage.getContext(), R.attr.themeColorGreyscale));
                labelImage.setClickable(true);
                labelImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

                final int position = labelIndex;

                // Without a listener a tap does nothing, not even moving the selector. When
                // disabled only onDisabled is reported, and a tap on the current choice reports
                // onReselected. Any other tap animates the selector first and then reports
                // onSelected, so currentIndex is already updated when the listener runs.
                labelImage.setOnClickListener(v -> {
                    if (listener != null) {
                        if (isDisabled) {
                            listener.onDisabled();
                            return;
                        }

                        if (lastSelectedPosition == position) {
                            listener.onReselected(position);
                            return;
                        }

                        // Ensure we switch
                        setSelector(position, true);
                        listener.onSelected(position);
                    }
                });

                labelImage.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                labelImage.requestLayout();
                labelLayout.addView(labelImage);
            }else{
                TextView labelText = new TextView(getContext());
                labelText.setSingleLine(true);
                labelText.setTextSize(16);
                labelText.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                labelText.setText(items[labelIndex].label);
                // Even cells split the group's width at build time by the item count, so 900 px
                // across 3 items gives 300 px each.
                if (!scrollable && divideCellsEvenly) {
                    labelText.setWidth(getWidth() / items.length);
                }
                labelText.setPadding((int) MathUtil.convertDpToPixel(16, getContext()), 0, (int) MathUtil.convertDpToPixel(16, getContext()), 0);
                labelText.setHeight(viewHeight);
                labelText.setGravity(Gravity.CENTER);
                labelText.setTextColor(ColorUtil.getAttrColor(labelText.getContext(), R.attr.themeColorGreyscale));
                labelText.setClickable(true);

                final int position = labelIndex;

                // Follows the same tap rules as the icon listener above.
                labelText.setOnClickListener(v -> {
                    if (listener != null) {
                        if (isDisabled) {
                            listener.onDisabled();
                            return;
                        }

                        if (lastSelectedPosition == position) {
                            listener.onReselected(position);
                            return;
                        }

                        // Ensure we switch
                        setSelector(position, true);
                        listener.onSelected(position);
                    }
                });

                labelText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                labelLayout.addView(labelText);
            }
        }

        // Every scroll change re-evaluates the edge indicators against the new offset.
        if (scrollable) {
            choicesLayout.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                updateOverflow(scrollX);
            });
        }


        return choicesLayout;
    }

    /**
     * The height is viewHeight minus the margin at top and bottom: 45 dp at density 2 is 90 px,
     * and with a 4 px margin that gives 82 px. When disabled, the background is tinted with
     * themeColorGreyscale.
     */
    private RelativeLayout createSelector(){
        RelativeLayout indicatorLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(selectorMargin, selectorMargin, selectorMargin, selectorMargin);
        params.height = viewHeight - (selectorMargin * 2);
        indicatorLayout.setLayoutParams(params);

        Drawable selectorDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.separated_radio_button_background, getContext().getTheme());
        if (selectorDrawable != null && isDisabled){
            selectorDrawable.setColorFilter(ColorUtil.getAttrColor(getContext(), R.attr.themeColorGreyscale), PorterDuff.Mode.SRC_IN);
        }

        indicatorLayout.setBackground(selectorDrawable);
        indicatorLayout.setLayoutTransition(new LayoutTransition());

        return indicatorLayout;
    }

    /**
     * scrollAmount is the holder width still hidden to the right, so a 1200 px holder in an 800 px
     * view scrolled to 150 leaves 250 and the right indicator shows, while at 400 it is 0 and
     * hides. The left indicator hides only at scrollX 0. Indicators are switched on only while the
     * holder is wider than this view.
     */
    private void updateOverflow(int scrollX){
        int scrollAmount = choicesHolderLayout.getWidth() - getWidth() - scrollX;
        if (scrollX == 0){
            leftMore.setVisibility(View.GONE);
            leftMoreBackground.setVisibility(View.GONE);
        }else{
            if (choicesHolderLayout.getWidth() > getWidth()) {
                leftMore.setVisibility(View.VISIBLE);
                leftMoreBackground.setVisibility(View.VISIBLE);
            }
        }

        if (scrollAmount == 0){
            rightMore.setVisibility(View.GONE);
            rightMoreBackground.setVisibility(View.GONE);
        }else{
            if (choicesHolderLayout.getWidth() > getWidth()) {
                rightMore.setVisibility(View.VISIBLE);
                rightMoreBackground.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * An animated call for the already selected position returns at once, while a non-animated one
     * redraws. Negative positions and calls made before the selector exists do nothing, and
     * positions past the end are clamped to the last item.
     */
    public void setSelector(int position, boolean animate){
        if (lastSelectedPosition == position && animate) {
            // Already selected, nothing to animate
            return;
        }

        // If our view handles isn't ready then we can't continue
        if (selectorLayout == null || position < 0){
            return;
        }

        // Track index
        currentIndex = position;

        // Ensure we have something
        if (currentIndex >= items.length){
            currentIndex = items.length - 1;
        }

        MixedRadioGroupItem currentItem = items[currentIndex];

        if (animate) {
            selectorLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        }else{
            selectorLayout.getLayoutTransition().enableTransitionType(LayoutTransition.APPEARING);
        }

        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) selectorLayout.getLayoutParams();
        // Margins are reset before the offset is added, so each call places the selector from
        // scratch instead of accumulating offsets.
        param.setMargins(selectorMargin, selectorMargin, selectorMargin, selectorMargin);
        param.height = viewHeight - (selectorMargin * 2);

        View currentButton, lastButton;
        if (currentItem.isIcon()) {
            // After a rebuild lastSelectedPosition is -1, and getChildAt returns null for it, so
            // only the new choice is recolored.
            lastButton = getView(lastSelectedPosition);
            currentButton = getView(currentIndex);
        }else{
            lastButton = getView(lastSelectedPosition);
            currentButton = getView(currentIndex);
        }


        // The selector follows the button's laid-out x. A text button at x 200 with width 150 and
        // a 4 px margin gives leftMargin 204 and width 142. An icon adds ICON_MARGIN_PIXELS on
        // each side, so a 60 px icon with 16 px margins gives width 60 + 32 - 8 = 84.
        if (scrollable || !divideCellsEvenly) {
            param.addRule(RelativeLayout.START_OF, currentButton.getId());
            if (currentItem.isIcon()) {
                param.leftMargin += ((int) currentButton.getX() - ICON_MARGIN_PIXELS);
                param.width = (currentButton.getMeasuredWidth() + (ICON_MARGIN_PIXELS * 2)) - (selectorMargin * 2);
            } else {
                param.leftMargin += ((int) currentButton.getX());
                param.width = currentButton.getMeasuredWidth() - (selectorMargin * 2);
            }
        }else{
            // With even cells the offset comes from the index, not from the button position, so
            // text index 2 of 3 in 900 px gives 600 plus the margin.
            if (currentItem.isIcon()){
                param.leftMargin += (currentIndex * (currentButton.getMeasuredWidth() + (ICON_MARGIN_PIXELS * 2)));
                param.width = (currentButton.getMeasuredWidth() + (ICON_MARGIN_PIXELS * 2)) - (selectorMargin * 2);
            }else {
                param.leftMargin += (currentIndex * getItemWidth(currentIndex));
                param.width = currentButton.getMeasuredWidth() - (selectorMargin * 2);
            }
        }

        selectorLayout.setLayoutParams(param);

        if (!isDisabled) {
            // The new choice animates from themeColorGreyscale to themeColorPrimary; without
            // animation it is set to primary directly.
            @ColorInt int colorTo = ColorUtil.getAttrColor(selectorLayout.getContext(), R.attr.themeColorGreyscale);
            @ColorInt int colorFrom = ColorUtil.getAttrColor(selectorLayout.getContext(), R.attr.themeColorPrimary);

            // Color our new item
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorTo, colorFrom);

            if (animate) {
                if (currentItem.isIcon()) {
                    colorAnimation.addUpdateListener(animator -> ((ImageView) currentButton).setColorFilter((Integer)animator.getAnimatedValue()));
                }else{
                    colorAnimation.addUpdateListener(animator -> ((TextView) currentButton).setTextColor((Integer)animator.getAnimatedValue()));
                }
                colorAnimation.start();
            } else {
                if (currentItem.isIcon()) {
                    ((ImageView) currentButton).setColorFilter(colorFrom);
                } else {
                    ((TextView) currentButton).setTextColor(colorFrom);
                }
            }

            // The previous choice goes back from primary to greyscale, unless it is the same view
            // as the new one.
            if (lastButton != null && lastButton != currentButton) {
                if (animate) {
                    // Color our last item
                    colorFrom = ColorUtil.getAttrColor(selectorLayout.getContext(), R.attr.themeColorPrimary);
                    colorTo = ColorUtil.getAttrColor(selectorLayout.getContext(), R.attr.themeColorGreyscale);

                    colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);

                    if (lastButton instanceof TextView){
                        colorAnimation.addUpdateListener(animator -> ((TextView) lastButton).setTextColor((Integer)animator.getAnimatedValue()));
                    }else {
                        colorAnimation.addUpdateListener(animator -> ((ImageView) lastButton).setColorFilter((Integer)animator.getAnimatedValue()));
                    }

                    colorAnimation.start();
                } else {
                    if (lastButton instanceof TextView) {
                        ((TextView) lastButton).setTextColor(colorTo);
                    }else{
                        ((ImageView) lastButton).setColorFilter(colorTo);
                    }
                }
            }
        }else{
            // When disabled there is no animation: the selected choice takes themeColorBackground,
            // and the previous choice keeps its color.
            if (currentButton instanceof TextView) {
                ((TextView) currentButton).setTextColor(ColorUtil.getAttrColor(selectorLayout.getContext(), R.attr.themeColorBackground));
            }else{
                ((ImageView) currentButton).setColorFilter(ColorUtil.getAttrColor(selectorLayout.getContext(), R.attr.themeColorBackground));
            }
        }

        // Extra space kept beside the selected choice when scrolling to it
        int padding = MathUtil.convertPixelToDp(32, getContext());
        // A button starting left of the visible area is scrolled to sit padding past the left
        // edge. One ending past the right edge is scrolled by its overshoot plus padding, so in an
        // 800 px viewport at scrollX 0, a button from 700 to 900 scrolls by 100 plus padding.
        if (currentButton.getLeft() < choicesLayout.getScrollX()){
            // Ensure the selected choice is visible, if needed
            choicesLayout.smoothScrollTo(currentButton.getLeft() - padding, choicesLayout.getScrollY());
        }else if (currentButton.getLeft() + currentButton.getWidth() > choicesLayout.getWidth() + choicesLayout.getScrollX()){
            choicesLayout.smoothScrollTo(choicesLayout.getScrollX() + ((currentButton.getLeft() + currentButton.getWidth()) - (choicesLayout.getWidth() + choicesLayout.getScrollX())) + padding, choicesLayout.getScrollY());
        }

        // Track the last position that was selected
        lastSelectedPosition = currentIndex;
    }

    /**
     * The child index matches the item index, because buildChoices adds exactly one view per item
     * in order.
     */
    private View getView(int index) {
        // Search for the choices layout
        LinearLayout layout = choicesLayout.findViewWithTag(CHOICES_TAG);

        return layout.getChildAt(index);
    }

    /**
     * This is used only for the even-cell text offset in setSelector, where a text item gets an
     * equal share of the current width.
     */
    private int getItemWidth(int index) {
        if (items[index].isIcon()) {
            return ICON_SIZE;
        }else{
            return getWidth() / items.length;
        }
    }

    /**
     * onSelected fires after the selector has moved, onReselected fires for a tap on the current
     * choice, and onDisabled fires for any tap while disabled.
     */
    public interface MixedRadioGroupListener {
        void onSelected(int position);
        void onReselected(int position);
        void onDisabled();
    }

    /**
     * CHOICES_LAYOUT_TAG marks the holder, and CHOICES_TAG marks the LinearLayout of choices that
     * setItem and getView look up.
     */
    public static final String CHOICES_LAYOUT_TAG = "choices_layout";
    public static final String CHOICES_TAG = "choices";

}
