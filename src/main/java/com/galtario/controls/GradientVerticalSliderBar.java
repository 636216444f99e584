/*
 * Implements a vertical slider from 0 to 100 whose thumb the user drags, with a gradient image
 * under the thumb that reaches the bottom and grows more opaque as progress rises. A drag starts
 * only when the touch lands on the thumb or below its top edge; each move turns the finger's
 * travel into a progress value and fires the listener's touch and progress callbacks. setProgress
 * moves the thumb and redraws the gradient, while viewPost corrects the gradient's size after
 * layout, once at init and again on every configuration change.
 */
package com.galtario.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.graphics.ColorUtils;

import com.galtario.R;
import com.galtario.iblib.util.ColorUtil;

public class GradientVerticalSliderBar extends RelativeLayout
{
    /**
     * Every callback fires from onTouchEvent; onProgressChanged gets the raw thumb fraction, with
     * 0 at the top, and the inverted percent.
     */
    public interface EQSliderBarListener
    {
        void onProgressChanged(float percent, int progress);
        void onTouchDown();
        void onTouchUp();
        void onTouchMove();
    }

    View view;
    ImageView thumb;
    ImageView gradient;

    GradientDrawable gradientDrawable;

    int transparentColor;
    /**
     * Top colour of the gradient; each updateGradient writes a new alpha into it.
     */
    int startColor;
    int endColor;

    private EQSliderBarListener listener; // variable for listener
    // Listener setter
    public void setListener(EQSliderBarListener listener)
    {
        this.listener = listener;
    }

    /**
     * Range 0–100, where 100 puts the thumb at the top; the thumb only follows this value once
     * setProgress has run.
     */
    int progress = 50;
    boolean isTouching = false;

    /**
     * Finger and thumb positions saved at touch-down; moves are applied relative to them, so the
     * thumb keeps its offset under the finger.
     */
    float eventDownY = 0;
    float thumbDownY = 0;

    public GradientVerticalSliderBar(Context context)
    {
        super(context);
        init(context);
    }

    public GradientVerticalSliderBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public GradientVerticalSliderBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context)
    {
        setWillNotDraw(false);

        final int layout = R.layout.eq_slider_bar;
        view = inflate(context, layout, this);

        thumb = view.findViewById(R.id.eq_slider_bar_thumb);
        gradient = view.findViewById(R.id.eq_slider_bar_gradient);

        transparentColor = context.getColor(R.color.transparent);

        startColor = ColorUtil.getAttrColor(context, R.attr.themeColorPrimary);
        endColor = ColorUtil.getAttrColor(context, R.attr.themeColorBackground);

        // View sizes are usually still zero at this point, so the gradient size set here is
        // provisional until viewPost corrects it.
        updateGradient();

        viewPost();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        updateGradient();

        viewPost();
    }

    private void viewPost()
    {
        // Runs after the pending layout pass, when getWidth and getHeight return real sizes.
        this.post(() -> {
            RelativeLayout.LayoutParams layoutParams =
                    (LayoutParams) gradient.getLayoutParams();
            layoutParams.width = view.getWidth();
            // Take off half the thumb height so the shading matches the thumb
            layoutParams.height = view.getHeight() - (thumb.getHeight() / 2);
            gradient.setLayoutParams(layoutParams);
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // Only allow the slider thumb to be directly touched
            if (event.getY() >= thumb.getY())
            {
                isTouching = true;
                eventDownY = event.getY();
                thumbDownY = thumb.getY();

                if (listener != null)
                {
                    listener.onTouchDown();
                }

                return true;
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            // Up and cancel events end the drag and are consumed wherever they land.
            isTouching = false;

            if (listener != null)
            {
                listener.onTouchUp();
            }

            return true;
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            // Example: height 300 and thumb 40 give a 260 px track; with thumbDownY 130 and a 26
            // px drag upward, newPos is 104.
            float moved = event.getY() - eventDownY;

            float newPos = thumbDownY + moved;

            // 104 / 260 gives 0.4. Dragging past either end yields a fraction outside 0–1, and
            // setProgress clamps only the stored value.
            float percent = newPos / (view.getHeight() - thumb.getHeight());
            // Inverted, since the slider runs up/down.
            percent = 100 - (int) (percent * 100);

            setProgress((int)percent);

            if (listener != null)
            {
                listener.onTouchMove();
            }

            if (listener != null)
            {
                // The listener gets the unclamped fraction and percent, which may fall below 0 or
                // above 100.
                listener.onProgressChanged(newPos / (view.getHeight() - thumb.getHeight()), (int)percent);
            }

            return true;
        }

        return false;
    }

    public void setProgress(int percent)
    {
        // Out-of-range input is clamped to 0–100 before the thumb and gradient are updated.
        if (percent < 0)
        {
            percent = 0;
        }
        else if (percent > 100)
        {
            percent = 100;
        }

        progress = percent;
        updateThumb();
        updateGradient();
    }

    private void updateThumb()
    {
        // The thumb's top sits at track × (1 − progress/100): with a 260 px track, progress 60
        // gives y 104, progress 100 gives 0 and progress 0 gives 260.
        float y = view.getHeight() - thumb.getHeight() - ((float)progress / 100f * (view.getHeight() - thumb.getHeight()));
        thumb.setY(y);
    }

    public int getProgress()
    {
        return progress;
    }

    public boolean isTouching()
    {
        return isTouching;
    }

    private void updateGradient()
    {
        RelativeLayout.LayoutParams layoutParams =
                (LayoutParams) gradient.getLayoutParams();

        // The gradient runs from the thumb's middle down to the bottom: 300 − 104 − 20 = 176 px.
        layoutParams.height = (int)(view.getHeight() - thumb.getY()) - (thumb.getHeight() / 2);

        gradient.setLayoutParams(layoutParams);

        // Alpha is progress × 2.55 plus a floor of 25.5: progress 0 gives 25 after the int cast,
        // 60 gives 178, and 90 or more reaches 255.
        float alpha = (progress / 100f * 255f) + (255f * 0.1f);
        if (alpha > 255f)
        {
            alpha = 255f;
        }
        else if (alpha < 0f)
        {
            alpha = 0f;
        }

        // setAlphaComponent replaces the alpha rather than scaling it, so repeated updates do not
        // compound.
        startColor = ColorUtils.setAlphaComponent(startColor, (int)alpha);

        // A new drawable is built on each update, fading from the tinted primary colour at the top
        // to the background colour at the bottom.
        gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {startColor, endColor});

        gradient.setImageDrawable(gradientDrawable);
    }

    /**
     * Distance the thumb's top edge can travel, matching the divisor used in onTouchEvent.
     */
    private float getTrackHeight()
    {
        return view.getHeight() - thumb.getHeight();
    }
}
