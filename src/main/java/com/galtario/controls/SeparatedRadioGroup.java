/*
 * A row of mutually exclusive choices, shown as text labels or as icons, with a highlighted
 * selector drawn behind the chosen item. setItems stores the data and posts buildView, so the
 * views are built after layout, when getWidth is known. buildView creates a horizontal scroll view
 * holding the selector beneath a row of clickable items and, when the group scrolls on API 23+,
 * fading arrows at both edges. A tap on an item runs setSelector, which moves the selector,
 * animates item colours, scrolls the item into view and notifies the listener. Tapping the current
 * item only reports a reselection. A change of orientation removes every child view and rebuilds
 * them.
 */
package com.galtario.controls;

import android.animation.ArgbEvaluator;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.galtario.R;
import com.galtario.iblib.util.MathUtil;

public class SeparatedRadioGroup extends RelativeLayout {
    /**
     * In icon mode this value is used directly, in pixels, as the item width.
     */
    public static final int ICON_SIZE = 125;
    /**
     * Item height in dp, converted to pixels as viewHeight.
     */
    public static final int HEIGHT = 40;
    /**
     * Selector inset in dp on every side.
     */
    public static final int SELECTOR_PADDING = 2;

    public static final String CHOICES_LAYOUT_TAG = "choices_layout";
    public static final String CHOICES_TAG = "choices";

    public interface SeparatedRadioGroupListener {
        void onSelected(int index);
        void onReselected(int index);
    }

    private String[] items;
    private SeparatedRadioGroupListener listener;
    private HorizontalScrollView choicesLayout;
    private RelativeLayout choicesHolderLayout;
    private RelativeLayout selectorLayout;

    /**
     * Index the selector is on, or is placed on once the views are built.
     */
    private int currentIndex;
    private int viewHeight;
    private int itemWidth;
    /**
     * Index whose item is currently coloured as selected, with -1 meaning none. setSelector relies
     * on it to skip repeat calls and to find the item to fade out.
     */
    private int lastSelectedPosition = -1;
    private int selectorPadding;

    /**
     * A null array puts the group in text mode, and any other value puts it in icon mode.
     */
    private Integer[] icons;
    private boolean scrollable;
    private boolean showLabel;
    private ImageView leftMore;
    private ImageView rightMore;
    private ImageView leftMoreBackground;
    private ImageView rightMoreBackground;

    public SeparatedRadioGroup(Context context) {
        super(context);
    }

    public SeparatedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeparatedRadioGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Static, so it holds the orientation recorded by whichever instance last ran buildView.
     */
    private static int layoutOrientation = Configuration.ORIENTATION_PORTRAIT;

    public int getIndex() {
        return currentIndex;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The rebuild is posted so it runs after the new layout has given the view its new width.
        if (newConfig.orientation != layoutOrientation) {
            removeAllViews();

            final SeparatedRadioGroup self = this;
            self.post(new Runnable() {
                @Override
                public void run() {
                    buildView();
                }
            });
        }
    }

    public void setListener(SeparatedRadioGroupListener listener) {
        this.listener = listener;
    }

    /**
     * The index is applied only when the posted buildView runs, and the background is set right
     * away.
     */
    public void setItems(String[] items, int currentIndex,boolean isScrollable) {
        this.items = items;
        this.currentIndex = currentIndex;
        this.scrollable = isScrollable;

        final SeparatedRadioGroup self = this;

        self.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.separated_radio_group_background, null));
        self.post(new Runnable() {
            @Override
            public void run() {
                buildView();
            }
        });
    }

    /**
     * showLabel is stored but not read by any method in this class.
     */
    public void setItems(String[] items, Integer[] icons, boolean showLabel, int currentIndex, boolean isScrollable) {
        this.items = items;
        this.currentIndex = currentIndex;
        this.scrollable = isScrollable;
        this.icons = icons;
        this.showLabel = showLabel;
        final SeparatedRadioGroup self = this;

        self.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.separated_radio_group_background, null));

        self.post(new Runnable() {
            @Override
            public void run() {
                buildView();
            }
        });
    }

    /**
     * Updates the array and, in text mode once the views exist, the matching label in place
     * without a rebuild.
     */
    public void setItem(String item, int position) {
        items[position] = item;
        LinearLayout layout = findViewWithTag(CHOICES_TAG);
        if(layout != null)
            ((TextView)layout.getChildAt(position)).setText(item);
    }

    private void buildView() {
        layoutOrientation = getResources().getConfiguration().orientation;
        // Orientation is recorded even before setItems or for an empty item array. Zero items
        // builds nothing, which also avoids dividing by zero below.
        if(this.items == null || this.items.length == 0) return;

        selectorPadding = (int)MathUtil.convertDpToPixel(SELECTOR_PADDING, getContext());

        // In text mode the width is shared evenly, with the remainder dropped: a 900 px group with
        // 3 items gives 300 px each.
        if(icons == null) itemWidth = getWidth() / items.length;
        else itemWidth = ICON_SIZE;

        viewHeight = (int)MathUtil.convertDpToPixel(HEIGHT, getContext());

        choicesLayout = buildChoices();
        addView(choicesLayout);

        if(scrollable && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Each arrow and its fade background share one set of layout params, a viewHeight
            // square pinned to one edge and centred vertically. The arrow icon is scaled to 65%
            // inside it.
            leftMoreBackground = new ImageView(getContext());
            leftMoreBackground.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.more_left_fade, null));

            leftMore = new ImageView(getContext());
            leftMore.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.i_more_left, null));
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.width = viewHeight;
            layoutParams.height = viewHeight;
            leftMore.setLayoutParams(layoutParams);
            leftMore.setScaleX(0.65f);
            leftMore.setScaleY(0.65f);

            leftMoreBackground.setLayoutParams(layoutParams);
            addView(leftMoreBackground);
            addView(leftMore);

            rightMoreBackground = new ImageView(getContext());
            rightMoreBackground.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.more_right_fade, null));
            rightMore = new ImageView(getContext());
            rightMore.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.i_more_right, null));
            RelativeLayout.LayoutParams right = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            right.addRule(RelativeLayout.ALIGN_PARENT_END);
            right.addRule(RelativeLayout.CENTER_VERTICAL);
            right.width = viewHeight;
            right.height = viewHeight;
            rightMore.setLayoutParams(right);
            rightMore.setScaleX(0.65f);
            rightMore.setScaleY(0.65f);

            rightMoreBackground.setLayoutParams(right);
            addView(rightMoreBackground);
            addView(rightMore);
            // Sets the initial arrow state for a scroll offset of 0, hiding the left arrow.
            updateOverflow(0);
        }
        
        // lastSelectedPosition is reset to -1, so the fresh items are coloured even for an unchanged
        // index. The selector is placed after the next layout pass, once the items have positions.
        lastSelectedPosition = -1;
        post(() -> setSelector(currentIndex));
    }

    /**
     * Builds the scroll view holding a RelativeLayout with the selector added first, so it is
     * drawn beneath the LinearLayout of items that follows.
     */
    private HorizontalScrollView buildChoices(){
        final SeparatedRadioGroup self = this;
        HorizontalScrollView choices = new HorizontalScrollView(getContext());
        LinearLayout.LayoutParams choicesLP = new LinearLayout.LayoutParams(
                icons== null ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        choices.setLayoutParams(choicesLP);
        choices.setHorizontalScrollBarEnabled(false);
        choices.setVerticalScrollBarEnabled(false);

        if(!scrollable) {
            // Consumes the touches that reach the scroll view itself, so a non-scrollable group
            // cannot be dragged, while the items keep their own click listeners.
            choices.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        }
        choicesHolderLayout = new RelativeLayout(getContext());
        choicesHolderLayout.setTag(CHOICES_LAYOUT_TAG);
        if(!scrollable && icons != null)
            choicesHolderLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        else
            choicesHolderLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        choices.addView(choicesHolderLayout);

        selectorLayout = createSelector(currentIndex);
        choicesHolderLayout.addView(selectorLayout);

        // Add the actual choices
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setTag(CHOICES_TAG);
        if(!scrollable && icons != null)
            linearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        else
            linearLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        choicesHolderLayout.addView(linearLayout);
        for(int i = 0; i < items.length; i++) {
            if(icons == null) {
                TextView textView = new TextView(getContext());
                textView.setSingleLine(true);
                textView.setTextSize(16);
                textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                textView.setText(items[i]);
                // Fixed widths apply only when the items share the group's width, and scrollable
                // items keep their natural width.
                if(!scrollable)
                    textView.setWidth(itemWidth);
                textView.setPadding((int)MathUtil.convertDpToPixel(16,getContext()),0,(int)MathUtil.convertDpToPixel(16,getContext()),0);
                textView.setHeight(viewHeight);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(getResources().getColor(R.color.greyscale));
                textView.setClickable(true);

                final int i1 = i;
                // A tap on the selected item reports onReselected and leaves the selector. With no
                // listener set, a tap does nothing at all, not even moving the selector.
                textView.setOnClickListener((View v) -> {
                    if(listener != null) {
                        if(lastSelectedPosition == i1) {
                            listener.onReselected(i1);
                            return;
                        }
                        setSelector(i1);
                        self.listener.onSelected(i1);
                    }
                });
                // Measuring with unspecified specs fills in the measured width that setSelector
                // reads in scrollable mode.
                textView.measure(0,0);
                linearLayout.addView(textView);
            }
            else {
                ImageView imageView = new ImageView(getContext());
                imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), icons[i], null));

                imageView.setPadding(
                        MathUtil.convertPixelToDp(14,getContext()),
                        0,
                        MathUtil.convertPixelToDp(12,getContext()),
                        0
                );
                // Icons are square cells, viewHeight on each side.
                imageView.setLayoutParams(new LinearLayout.LayoutParams(viewHeight, viewHeight));
                imageView.setColorFilter(getResources().getColor(R.color.greyscale));
                imageView.setClickable(true);

                final int i1 = i;
                imageView.setOnClickListener((View v) -> {
                    if(listener != null) {
                        if(lastSelectedPosition == i1) {
                            listener.onReselected(i1);
                            return;
                        }
                        setSelector(i1);
                        self.listener.onSelected(i1);
                    }
                });

                imageView.measure(0,0);
                imageView.requestLayout();
                linearLayout.addView(imageView);
            }
        }


        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && scrollable) {
            // Keeps the edge arrows in step with each scroll position.
            choices.setOnScrollChangeListener(new OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    updateOverflow(scrollX);
                }
            });
        }


        return choices;
    }

    private RelativeLayout createSelector(int selectorPosition) {
        RelativeLayout selector = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(selectorPadding, selectorPadding, selectorPadding, selectorPadding);
        layoutParams.height = viewHeight;
        // Non-scrollable: a text selector is inset by the padding on both sides of its cell. With
        // 300 px items and 5 px padding it is 290 px wide, and at index 2 its left margin is 5 +
        // 600 = 605. In scrollable mode the width stays wrap-content until setSelector sets it.
        if(!scrollable  ) {
            if(icons!= null) layoutParams.width = viewHeight;
            else layoutParams.width = itemWidth - selectorPadding * 2;
            layoutParams.leftMargin += itemWidth * selectorPosition;
        }

        selector.setLayoutParams(layoutParams);
        selector.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.separated_radio_button_background, null));
        selector.setLayoutTransition(new LayoutTransition());

        return selector;
    }

    private void updateOverflow(int scrollAmount) {

        // Width of the content that lies right of the visible area: 1200 px of content in an 800
        // px group scrolled by 400 leaves 0, which hides the right arrow.
        int scrollRemaining = (choicesHolderLayout.getWidth() - getWidth()) - scrollAmount;
        // if full left.
        if(scrollAmount == 0) {
            leftMore.setVisibility(View.GONE);
            leftMoreBackground.setVisibility(View.GONE);
        }
        else if(choicesHolderLayout.getWidth() > getWidth()){
            leftMore.setVisibility(View.VISIBLE);
            leftMoreBackground.setVisibility(View.VISIBLE);
        }

        // if full right.
        if(scrollRemaining == 0) {
            rightMore.setVisibility(View.GONE);
            rightMoreBackground.setVisibility(View.GONE);
        }
        else if(choicesHolderLayout.getWidth() > getWidth()) {
            rightMore.setVisibility(View.VISIBLE);
            rightMoreBackground.setVisibility(View.VISIBLE);
        }
    }

    private void setSelector(int position) {
        // A repeat call for the index already coloured does nothing, which also keeps a rebuild
        // from re-animating until buildView resets the index to -1.
        if(lastSelectedPosition == position) return;
        currentIndex = position;
        selectorLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        // Set the margin and the size.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) selectorLayout.getLayoutParams();
        // The margins are reset before the offset is added with +=, or each move would add to the
        // previous offset.
        layoutParams.setMargins(selectorPadding, selectorPadding, selectorPadding, selectorPadding);

        TextView offText = null;
        ImageView offImage = null;
        TextView onText = null;
        ImageView onImage = null;
        View onItem = null;
        View offItem = null;

        if( icons == null) {
            // With lastSelectedPosition at -1, getChildAt returns null, so the first selection has
            // no item to fade out.
            offText = getTextView(lastSelectedPosition);
            onText = getTextView(currentIndex);
            onItem = onText;
            offItem = offText;
        }
        else {
            offImage = getImageView(lastSelectedPosition);
            onImage = getImageView(currentIndex);
            onItem = onImage;
            offItem = offImage;
        }

        // Scrollable items have varied widths, so the selector copies the item's x position and
        // measured width. Fixed cells use index times cell width instead.
        if(scrollable) {
            layoutParams.addRule(RelativeLayout.START_OF, onItem.getId());
            layoutParams.leftMargin += onItem.getX();
            layoutParams.width = onItem.getMeasuredWidth();
        }
        else {
            if(icons != null)
                layoutParams.leftMargin += viewHeight * currentIndex;
            else
                layoutParams.leftMargin += itemWidth * currentIndex;
        }
        selectorLayout.setLayoutParams(layoutParams);

        int colorFrom = getResources().getColor(R.color.greyscale);
        int colorTo = getResources().getColor(R.color.primary);

        // ArgbEvaluator blends the newly selected item from greyscale to the primary colour, and
        // the previous item is blended back below.
        ValueAnimator onItemColorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        if(icons == null) {
            View finalOnItem = onItem;
            onItemColorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    ((TextView)finalOnItem).setTextColor((int) animator.getAnimatedValue());
                }
            });
        }
        else {
            View finalOnItem1 = onItem;
            onItemColorAnimation.addUpdateListener((ValueAnimator animator) -> {
                ((ImageView)finalOnItem1).setColorFilter((int) animator.getAnimatedValue());
            });
        }
        onItemColorAnimation.start();

        if(offItem != null) {
            colorFrom = getResources().getColor(R.color.primary);
            colorTo = getResources().getColor(R.color.greyscale);

            ValueAnimator offItemColourAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            if(icons == null) {
                View finalOffItem = offItem;
                offItemColourAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        ((TextView) finalOffItem).setTextColor((int) animator.getAnimatedValue());
                    }
                });
            } else {
                View finalOffItem1 = offItem;
                offItemColourAnimation.addUpdateListener((ValueAnimator animator) -> {
                    ((ImageView) finalOffItem1).setColorFilter((int) animator.getAnimatedValue());
                });
            }
            offItemColourAnimation.start();

        }

        int pad = MathUtil.convertPixelToDp(32, getContext());
        int scrollX = choicesLayout.getScrollX();
        // Brings the item fully into view with a margin. In an 800 px group at scroll 0, an item
        // at left 750 that is 120 px wide overhangs by 70, so it scrolls to 70 + pad.
        if(onItem.getLeft() < scrollX)
        {
            choicesLayout.smoothScrollTo((onItem.getLeft() - pad),choicesLayout.getScrollY());
        }
        else if((onItem.getLeft() + onItem.getWidth()) > (choicesLayout.getWidth()+ scrollX)) {

            int difference = (onItem.getLeft() + onItem.getWidth()) - (choicesLayout.getWidth() + scrollX);
            choicesLayout.smoothScrollTo((int) (choicesLayout.getScrollX() + difference + pad), choicesLayout.getScrollY());
        }

        // Recorded last so that the next call can fade this item out and taps can detect a
        // reselection.
        lastSelectedPosition = currentIndex;
    }

    /**
     * Looks the item row up by its tag each time, so the lookup works after a rebuild. It returns
     * null for an out-of-range index such as -1.
     */
    private TextView getTextView(int index) {
        return (TextView) ((LinearLayout)choicesLayout.findViewWithTag(CHOICES_TAG)).getChildAt(index);
    }

    private ImageView getImageView(int index) {
        return (ImageView) ((LinearLayout)choicesLayout.findViewWithTag(CHOICES_TAG)).getChildAt(index);
    }
}
