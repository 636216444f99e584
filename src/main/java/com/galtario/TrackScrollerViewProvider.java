package com.galtario;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtario.iblib.util.ColorUtil;
import com.galtario.iblib.util.MathUtil;

import recyclerviewfastscroll.viewprovider.ScrollerViewProvider;

/**
 * Views of the fast scroller beside the long lists: a thin rounded handle in the theme's accent
 * colour, and a bubble with the section title (e.g. the first letter) that shows while the handle
 * is dragged, unless setShowBubble(false) turned it off for lists whose order has no letters.
 */
public class TrackScrollerViewProvider extends ScrollerViewProvider {

    private boolean showBubble = true;
    private TextView bubble;

    public void setShowBubble(boolean showBubble) {
        this.showBubble = showBubble;
    }

    @Override
    public View provideHandleView(ViewGroup container) {
        Context context = container.getContext();
        // The touch area is wider than the bar that is drawn.
        GradientDrawable bar = new GradientDrawable();
        bar.setColor(ColorUtil.getAttrColor(context, android.R.attr.colorAccent));
        bar.setCornerRadius(MathUtil.convertDpToPixel(2, context));
        View handle = new View(context);
        handle.setBackground(new InsetDrawable(bar, dp(20, context), 0, dp(4, context), 0));
        handle.setLayoutParams(new ViewGroup.LayoutParams(dp(28, context), dp(48, context)));
        return handle;
    }

    @Override
    public View provideBubbleView(ViewGroup container) {
        Context context = container.getContext();
        GradientDrawable background = new GradientDrawable();
        background.setColor(ColorUtil.getAttrColor(context, android.R.attr.colorAccent));
        background.setCornerRadius(MathUtil.convertDpToPixel(32, context));
        bubble = new TextView(context);
        bubble.setBackground(background);
        bubble.setGravity(Gravity.CENTER);
        bubble.setTextColor(Color.WHITE);
        bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        bubble.setMinWidth(dp(64, context));
        bubble.setMinHeight(dp(64, context));
        int padding = dp(12, context);
        bubble.setPadding(padding, 0, padding, 0);
        bubble.setVisibility(View.INVISIBLE);
        return bubble;
    }

    private static int dp(float dp, Context context) {
        return (int) MathUtil.convertDpToPixel(dp, context);
    }

    @Override
    public TextView provideBubbleTextView() {
        return bubble;
    }

    @Override
    public void onHandleGrabbed() {
        if (showBubble) {
            bubble.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onHandleReleased() {
        bubble.setVisibility(View.INVISIBLE);
    }
}
